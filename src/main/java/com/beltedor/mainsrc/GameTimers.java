/*
 * Keeps static game timing state, four elapsed-time counters and eighteen flags, which addElapsed
 * advances and reset clears.
 */
package com.beltedor.mainsrc;

public final class GameTimers {
	
	public static int[] elapsedTimes = new int[4];	
	public static boolean[] flags = new boolean[18];
	
	
	public static boolean isFinished() {
		return false;
	}
	
	public static boolean addElapsed(int delta) {
		elapsedTimes[0] += delta;
		if(elapsedTimes[0] >= 1000 * 3600 * 10) {
			Player player = Game.player;
		}
		else if(elapsedTimes[0] >= 1000 * 3600 * 5) {
			Player player = Game.player;
		}
		else if(elapsedTimes[0] >= 1000 * 3600) {
			Player player = Game.player;
		}
		else if(elapsedTimes[0] >= 1000 * 60 * 15) {
			Player player = Game.player;
		}

		return false;
	}
	
	public static void reset() {		
		// reset replaces both arrays, so any references taken earlier keep the old values.
		elapsedTimes = new int[4];
		flags = new boolean[18];
	}
}
