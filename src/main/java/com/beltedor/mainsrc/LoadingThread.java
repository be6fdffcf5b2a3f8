/*
 * Repeats Game.loadStep until Game.progress reaches 100, printing any exception and carrying on.
 */
package com.beltedor.mainsrc;

final class LoadingThread extends Thread {

    @Override
    public final void run() {
        while (Game.progress < 100) {
            try {
                Game.loadStep();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
