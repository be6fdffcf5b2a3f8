/*
 * Models a companion general that follows the player, walks to enemies and strikes them, and
 * levels up from a polynomial growth table. The static roster holds templates that copyByElement
 * clones, and each unit keeps its state in the inherited attributes and counters arrays. onInit
 * must run first to derive unit row, element, level threshold and stats and to enter state 1.
 * runStateMachine then moves the unit between state 1 (search), state 3 (move) and states 4 to 6
 * (attack).
 */
package com.beltedor.mainsrc;

import android.graphics.Bitmap;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class General extends SpriteActor {
	public static Vector interactables = new Vector();
	public static Hashtable roster = new Hashtable(6);
	public static int speed = 7;
	public static boolean[] activeEffects = new boolean[5];
	public final static String[] elementNames = {
		new String("属性未知"),
		new String("金"),
		new String("木"),
		new String("水"),
		new String("火"),
		new String("土"),
		new String("无"),
	};
	public final static byte[] elementRelations = {
		0, 1, 3, 4, 2, -1
	};
	public final static String[] skillEffects = {
		new String("未知"),
		new String("士气，主将提高20%伤害。"),
		new String("裸衣，主将防御力减半，攻击力翻倍。"),
		new String("刚烈，主将受到的敌方伤害全部反馈给敌方。"),
		new String("八卦，主将造成伤害的10%转换为主角生命。"),
		new String("无双，主将的怒气值无限。"),
		new String("未定义"),
	};
	public final static String[] generalDescriptions = {
		new String("未知"),
		new String("士兵：在试玩关卡中自动开启，技能为士气。"),
		new String("许褚：在名扬长坂坡关卡完成后开启，技能为裸衣。"),
		new String("夏侯敦：在当阳之役关卡完成后开启，技能为刚烈。"),
		new String("司马懿：在万箭穿心关卡完成后开启，技能为八卦。"),
		new String("吕布：在决战吕布关卡完成后开启，技能为无双。"),
	};
	public final static short actionTable[][] = {
		{0}, {0},
		{1}, {2}, {3}, {4}, {5}, {6}, {7}, {8}, {9},
		{}, {11}, {12}, {13}, {14}, {14}, {15}, {16}, {17}, {18}, {},
		{20}, {21}, {22}, {24}, {24}
	};
	public static Bitmap assetImage = null;
	public boolean isNeutral;
	public int index;
	private boolean hasHit;
	private byte attackMode;
	public boolean owned = false;
	public boolean summoned = false;
	public final short[] stats = new short[12];
	public int velX;
	public int velY;
	public int targetX;
	public int targetY;

	public General() {
		super();
		super.counters = new short[29];
		this.velX = 0;
		this.velY = 0;
		this.targetX = 0;
		this.targetY = 0;
		this.owned = false;
	}

	/**
	 * Returns a clone of the first roster general whose counters[17] equals element, or null when
	 * none matches. Hashtable enumeration order is unspecified, so with several matches which one
	 * is cloned is not fixed. The attributes array is copied first, so the clone does not share it
	 * with the template.
	 */
	public final static General copyByElement(int element) {
		Enumeration enumeration = General.roster.elements();
		while (enumeration.hasMoreElements()) {
			General source = (General) enumeration.nextElement();
			if (source.counters[17] != element) {
				continue;
			}

			General copy = new General();
			copy.attributes = new short[source.attributes.length];
			System.arraycopy(source.attributes, 0, copy.attributes, 0, source.attributes.length);
			copy.setAttributes(copy.attributes);
			return copy;
		}
		return null;
	}

	/**
	 * Each of the 12 stats is c*L^3/100 + s*L^2/100 + l*L/100 + k/100, with each term truncated on
	 * its own, L from counters[0] and the coefficients from growth row counters[27]. For L=2 and
	 * row {10,20,300,500} that is 0 + 0 + 6 + 5 = 11. The int result is cast to short.
	 */
	private void recomputeStats() {
		short level = this.counters[0];
		for (int i = 0; i < 12; i++) {
			short cubic = GameData.unitGrowth[this.counters[27]][i][0];
			short square = GameData.unitGrowth[this.counters[27]][i][1];
			short linear = GameData.unitGrowth[this.counters[27]][i][2];
			short constant = GameData.unitGrowth[this.counters[27]][i][3];
			int stat = (cubic * level * level * level) / 100 + (square * level * level) / 100 + (linear * level) / 100 + constant / 100;
			this.stats[i] = (short) stat;
		}
		this.counters[2] = this.counters[3] = this.stats[1];
		this.counters[4] = this.counters[5] = this.stats[3];
		this.counters[6] = this.stats[4];
		this.counters[7] = this.stats[5];
		this.counters[8] = this.stats[6];
		this.counters[1] = this.stats[7];
	}

	/**
	 * Uses the same polynomial on stat row 11 of growth row counters[14]; the result is the value
	 * counters[15] must reach before runStateMachine calls levelUp.
	 */
	private short getMaxTroops() {
		short level = this.counters[0];
		short cubic = GameData.unitGrowth[this.counters[14]][11][0];
		short square = GameData.unitGrowth[this.counters[14]][11][1];
		short linear = GameData.unitGrowth[this.counters[14]][11][2];
		short constant = GameData.unitGrowth[this.counters[14]][11][3];
		int i;
		return (short) ((i = (cubic * level * level * level) / 100 + (square * level * level) / 100) + (level * linear) / 100 + constant / 100);
	}

	@Override
	public final void onStateChanged() {
		if (this.attributes[3] == 100) {
			super.setAnimFrame((short) 1);
		} else if (this.attributes[3] < actionTable.length) {
			super.setAnimFrame(actionTable[this.attributes[3]][0]);
		}
	}

	@Override
	public final void render(Graphics g, int x, int y) {
		if (this.hasFlag(16) && !this.hasFlag(8192) && !Game.interactionLocked && !Game.paused) {
			ResourceTable animation;
			if ((animation = this.getAnimation()) != null) {
				// assetImage is static, so the marker loads on the first draw and every general
				// shares it.
				if (assetImage == null) {
					assetImage = EngineUtils.loadImage("jiangImg", assetImage);
				}

				// The frame is drawn mirrored when attributes has no index 16 or attributes[16] is
				// 1.
				animation.draw(g, this.attributes[7], this.animState[0], x, y, this.attributes.length <= 16 || this.attributes[16] == 1);
				// marker image placed relative to the hit box
				short[] hitBox = this.getHitBoxMirrored();
				g.drawImageAligned(assetImage, x, hitBox[1] + (y - hitBox[3]), 33);
				if (!this.hasFlag(8192)) {
					this.paintSelection(g, x, y - 50);
				}
			}
		}
	}

	public final String getGeneralName() {
		short generalId = this.counters[14];
		return GameData.unitText[generalId][0];
	}

	@Override
	public final void onInit() {
		if (this.counters == null) {
			this.counters = new short[29];
		}
		// counters[14] and counters[27] both take the unit id from attributes[17]; recomputeStats
		// reads growth through counters[27], while getMaxTroops and getGeneralName use
		// counters[14].
		this.counters[14] = this.attributes[17];
		this.counters[27] = this.counters[14];
		this.counters[15] = 0;
		// The element is -1 when the unit lists no elements, 5 when it lists exactly five, and
		// otherwise its first listed element; a value of 5 also sets isNeutral.
		this.counters[17] = (GameData.unitElements[this.counters[14]].length == 0 
			? -1 
			: (GameData.unitElements[this.counters[14]].length == 5 
				? 5 
				: GameData.unitElements[this.counters[14]][0]));
		this.isNeutral = this.counters[17] == 5;
		this.counters[16] = this.getMaxTroops();
		if (Game.player != null) {
			short dx = (short) (EngineUtils.random(11) - 5);
			short dy = (short) (EngineUtils.random(11) - 5);
			this.attributes[8] = (short) (dx + Game.player.attributes[8]);
			this.attributes[9] = (short) (dy + Game.player.attributes[9]);
			this.velX = 0;
			this.velY = 0;
		}
		this.recomputeStats();
		this.attributes[7] = 1;
		// A speed of 0 becomes 8 so that state 3 movement cannot stall; the field is static, so
		// this affects every general.
		speed = speed == 0 ? 8 : speed;
		this.attributes[4] = 0;
		this.setAction((short) 1);
		this.onStateChanged();
	}

	@Override
	public final byte[][] getFrameMap() {
		return null;
	}

	@Override
	public final boolean hasNextFrame() {
		return false;
	}

	@Override
	public final boolean runStateMachine() {
		// The body runs only for an active unit when the game is not both interaction-locked and
		// paused, and the method always returns false.
		if (this.hasFlag(16) && !this.hasFlag(8192) && (!Game.interactionLocked || !Game.paused)) {
			if (this.counters[15] >= this.counters[16]) {
				this.levelUp();
			}
			// In state 1 the first enemy in Game.enemyIndices order that is solid and hasNextFrame
			// becomes the target with attackMode 1; the break skips every later enemy.
			if (this.attributes[3] == 1) {
				boolean targetFound = false;
				for (int i = 0; i < Game.enemyCount; i++) {
					SpriteActor gameObject;
					if ((gameObject = Game.actors[Game.enemyIndices[i]]) != null && gameObject.isSolid() && gameObject.hasNextFrame()) {
						this.setAction((short) 3);
						this.onStateChanged();
						this.targetX = gameObject.attributes[8];
						this.targetY = gameObject.attributes[9];
						if (this.attributes[8] < this.targetX) {
							this.aiDirection = 1;
						} else {
							this.aiDirection = 0;
						}

						this.pendingFrame = isOne(this.attributes[16]);
						if (this.attributes[15] != this.pendingFrame) {
							this.updateAiDirection();
							this.restoreDirection();
						}
						this.attackMode = 1;
						targetFound = true;
						break;
					}
				}

				// no target: walk back to the player when too far away
				if (!targetFound) {
					// With no target the general heads back only when it is more than 31 units
					// from the player, using attackMode 0 so that it stops within 30.
					int dx = this.attributes[8] - Game.player.attributes[8];
					int dy = this.attributes[9] - Game.player.attributes[9];
					if (EngineUtils.sqrt(dx * dx + dy * dy) > 31) {
						this.setAction((short) 3);
						this.onStateChanged();
						this.targetX = Game.player.attributes[8];
						this.targetY = Game.player.attributes[9];
						this.attackMode = 0;
					}
				}
			}
			switch (this.attributes[3]) {
				case 3:
					this.attributes[8] += this.velX;
					this.attributes[9] += this.velY;
					int dx;
					int dy;
					int distSq = (dx = this.targetX - this.attributes[8]) * dx + ((dy = this.targetY - this.attributes[9]) * dy);
					// The arrival radius depends on attackMode: 30 when returning to the player,
					// 25 when approaching an enemy, and 6 otherwise. An enemy approach at speed 7
					// therefore ends once the square root of the remaining squared distance drops
					// below 25.
					if (EngineUtils.sqrt(distSq) < (this.attackMode == 0
								? 30
								: (this.attackMode == 1
									? 25
									: 6))) {
						this.attributes[9] = (short) this.targetY;
						this.velX = 0;
						this.velY = 0;
						switch (this.attackMode) {
							case 0:
								this.setAction((short) 1);
								if (Game.waitingForInput) {
									Game.waitingForInput = false;
								}
								break;
							case 1:
								// While Game.waitingForInput is set, reaching the enemy starts
								// state 5 and puts a special effect tied to this general in slot
								// 4; the flag is cleared when that animation goes idle. Otherwise
								// the general faces the target and starts attack state 4.
								if (Game.waitingForInput) {
									this.setAction((short) 5);
									SpecialEffect.spawn((byte) 4, Game.spriteSet, (short) 67, 0, 0, this);
									break;
								}
								if (this.attributes[8] < this.targetX) {
									this.aiDirection = 1;
								} else {
									this.aiDirection = 0;
								}
								this.pendingFrame = isOne(this.attributes[16]);
								if (this.attributes[15] != this.pendingFrame) {
									this.updateAiDirection();
									this.restoreDirection();
								}
								this.setAction((short) 4);
								break;
						}
						this.targetX = 0;
						this.targetY = 0;
						break;
					}
					// Until arrival the heading is recomputed every tick, and facing follows the
					// sign of velX.
					int angle = EngineUtils.angleOf(this.targetX - this.attributes[8], this.targetY - this.attributes[9]);
					this.velX = EngineUtils.sinScaled(speed, angle);
					this.velY = EngineUtils.cosScaled(speed, angle);
					if (this.velX < 0) {
						this.attributes[16] = 1;
					} else {
						this.attributes[16] = 0;
					}
					this.pendingFrame = isOne(this.attributes[16]);
					if (this.attributes[15] != this.pendingFrame) {
						this.updateAiDirection();
						this.restoreDirection();
					}
					break;
				case 4:
				case 5:
				case 6:
					// Hits are tested only on the tick where the attack animation reaches its end
					// and stepAnimation reports true, so each enemy in range is checked once per
					// swing.
					if(this.isAnimEnd() && this.stepAnimation()) {
						this.hasHit = false;
						for (int i = 0; i < Game.enemyCount; i++) {
							SpriteActor enemy;
							short attackBox[];
							if ((enemy = Game.actors[Game.enemyIndices[i]]) != null && this.isNear(enemy) && enemy.isSolid() && enemy.hasNextFrame()) {
								// Rect kind 2 of the current frame serves as the attack box and is
								// moved from sprite-local to world coordinates before the overlap
								// test.
								attackBox = Game.animations[this.attributes[6]].getRect((byte) 2, this.attributes[7], this.animState[0]);
								EngineUtils.translate(attackBox, this.attributes[8], this.attributes[9]);
								if (EngineUtils.rectsOverlap(attackBox, enemy.getHitBoxMirrored())) {
									// Damage is counters[6] plus random(10)*counters[6]/100, so
									// with counters[6]=50 and a roll of 4 it is 50 + 2 = 52. A
									// frame delay above 4 also shakes the screen.
									enemy.pendingFrame = greaterAsShort(enemy.attributes[8], this.attributes[8]);
									enemy.setAction((short) (this.getDelay() + 13));
									int delay = Game.animations[this.attributes[6]].getDelay(this.attributes[7], this.animState[0]);
									enemy.canInteract(this, (EngineUtils.random(10) * this.counters[6]) / 100 + this.counters[6]);
									EngineUtils.random(5);
									if (delay > 4) {
										Game.shakeScreen(5, 400);
									}
									this.hasHit = true;
								}
							}
						}
					}
					if (this.isAnimIdle()) {
						if (this.attributes[3] == 5) {
							Game.waitingForInput = false;
						}
						this.setAction((short) 1);
					}
					break;
				default:
					break;
			}
		}
		return false;
	}

	/**
	 * Raises the level by one, zeroes counters[15], and recomputes the threshold and stats. It
	 * then stores the player's active mount in player.companions under the string of its index,
	 * replacing any entry with that key.
	 */
	public final void levelUp() {
		this.counters[0]++;
		this.counters[15] = 0;
		this.counters[16] = this.getMaxTroops();
		this.recomputeStats();
		Game.player.companions.put(String.valueOf(Game.player.activeMount.index), Game.player.activeMount);
	}
}
