/*
 * Drives one enemy. onInit loads its counters and stats from level data, then starts the enemy on
 * a scripted route, in AI mode, or, for wave enemies, through the shared static wave and slot
 * counters. runStateMachine runs each tick: it applies any timed item effect and any fall, then
 * either follows the route or picks a nextAction from zones and cooldowns around the enemy, and
 * finally runs the handler for the action in attributes[3]. Action changes here go through
 * setAction, which restarts the per-action tick count and refreshes frame and speed through
 * onStateChanged. Hits arrive through canInteract, which computes damage, starts item effects and
 * calls addHealth, and death leads to onHit for experience and drops. render draws the sprite,
 * health bar and effect animations, and can step the state machine itself.
 */
package com.beltedor.mainsrc;

/** Enemy NPC. */
public final class Enemy extends SpriteActor {
	/**
	 * Row n holds the animation frame for action n. onStateChanged reads element 0 of the row for
	 * attributes[3], so any action that reaches that lookup needs a non-empty row. Actions 12 and
	 * 26 share frame 11, and action 100 bypasses the table with frame 1.
	 */
	public static final short[][] stateFrames = {
			{0}, // 0
			{0}, // 1
			{1}, // 2
			{2}, // 3
			{3}, // 4
			{4}, // 5
			{5}, // 6
			{6}, // 7
			{7}, // 8
			{8}, // 9
			{9}, // 10
			{}, // 11
			{11}, // 12
			{12}, // 13
			{13}, // 14
			{14}, // 15
			{14}, // 16
			{15}, // 17
			{16}, // 18
			{17}, // 19
			{18}, // 20
			{}, // 21
			{20}, // 22
			{21}, // 23
			{3}, // 24
			{24},
			{11}, // 26, a death like 12
			{27}, // 27
			{28}, // 28
			{29}, // 29
			{30}, // 30
			{31}, // 31
			{32}, // 32
	};
	/**
	 * Incremented in onInit each time spawnedInWave reaches waveSize. While waveSize is 0 it sets
	 * the draw range: up to 5 draws 2 to 4 and 6 to 10 draws 4 to 6. Past 10 nothing is drawn, so
	 * a zero waveSize then hides every wave enemy.
	 */
	public static int waveCount;
	/**
	 * Target number of wave enemies; 0 means not yet drawn, and onInit draws a size only while it
	 * is 0.
	 */
	public static int waveSize;
	/**
	 * Wave enemies shown so far, compared with waveSize in onInit.
	 */
	public static int spawnedInWave;
	/**
	 * Wave enemies that lost the coin flip. Once it reaches 6 - waveSize the flip is skipped, so
	 * with a waveSize of 4, two misses make every later wave enemy appear until the wave is full.
	 */
	public static int missedSpawns;
	/**
	 * Set once, when a class kind 18 enemy first drops below half health in addHealth. Until then
	 * onStateChanged gives that enemy frames 28 to 31 while its health is at least half.
	 */
	private boolean alerted;
	public boolean wasHit;
	/**
	 * True from onInit when a route is assigned; the first route tick in runStateMachine applies
	 * the current waypoint frame and clears it.
	 */
	private boolean hasPath;
	/**
	 * The seven cooldown fields drive the AI decision in runStateMachine. -1 means inactive. A
	 * branch that fires resets the others to -1 and sets its own field to a start value of 15, 5,
	 * 2 or 1. While it is the only non-negative field, the branch is taken again and counts it
	 * down, so the enemy stays committed to one kind of move.
	 */
	public int cooldownUp;
	public int cooldownDown;
	public int cooldownLeft;
	public int cooldownRight;
	public int cooldownBack;
	public int cooldownDiagonal;
	public int cooldownIdle;
	/**
	 * One row per route step, built in onInit: index into DataLoader.bitmapData, repeat count,
	 * repeats done, current step within that path, and animation frame.
	 */
	public short[][] waypoints;
	/**
	 * Incremented when a wave enemy walking left gets within counters[1] of x = 0 and is hidden.
	 */
	public static int killCount;
	/**
	 * Y positions of the six wave slots; a value of 0 or less marks a slot as free for onInit to
	 * claim.
	 */
	public static int[] slotY;
	/**
	 * X of the wave enemy that most recently claimed a slot.
	 */
	public static int slotX;
	/**
	 * Enemy holding each wave slot, parallel to slotY.
	 */
	public static Enemy[] slotOwners;
	/**
	 * Route replays done so far, checked against counters[36] when the last waypoint finishes.
	 */
	int loopCount;
	/**
	 * Doubles incoming damage in canInteract and shifts the damage digits in addHealth to frames
	 * 51 to 60. The timed damage ticks clear it before they remove health.
	 */
	boolean isBoosted;
	/**
	 * Set by fireAtPlayer only when its strike lands on the player. While it is set,
	 * runStateMachine does not add getFrameX to animState[1] at the end of the animation.
	 */
	boolean fireReady;
	/** Ground y position restored when a fall ends; drops spawn just below it. */
	public short groundY;
	/** Set when this enemy is airborne or falling. */
	public boolean isFalling;
	/**
	 * Added to y on each falling tick. canInteract loads it from the current frame's getDamage
	 * value, and a non-zero value starts a fall.
	 */
	public short fallSpeed;
	/**
	 * Added to fallSpeed after each falling tick; loaded from the frame's getSpeed value.
	 */
	public short fallAccel;
	/**
	 * Decision made by the AI part of runStateMachine and read by the action handlers and onIdle.
	 * 0 holds or idles. 1 to 8 and 9 to 16 give pendingFrame values 0 to 7, so 3 and 11 both give
	 * 0. 17, 18 and 19 lead to actions 8, 4 plus randomTurn, and 24. Wave enemies keep the value
	 * set at spawn.
	 */
	private int nextAction;
	/**
	 * True when pendingFrame is the exact opposite of the current direction attributes[15], in the
	 * pairs 0/1, 2/3, 4/7 and 5/6. Action 3 and onIdle then fall back to action 1 instead of
	 * moving.
	 */
	private boolean facingTarget;
	/**
	 * Offset added to 4 to pick the action for decision 18; setAction resets it to 0 whenever the
	 * action being left is 1.
	 */
	private int randomTurn;
	/**
	 * Guards onHit so experience is granted on the first death tick only; later ticks handle the
	 * drops.
	 */
	private boolean hasAttacked;
	/**
	 * Effect animations built in onInit. Death uses frame 66 and charge 69, which canInteract
	 * resets to 69 or 70. Release uses 70, shield 71, follow 72 and spin 73. Aura uses 68 and
	 * exists only when counters[49] is 1.
	 */
	FrameAnimation deathEffect;
	FrameAnimation chargeEffect;
	FrameAnimation releaseEffect;
	FrameAnimation shieldEffect;
	FrameAnimation followEffect;
	FrameAnimation spinEffect;
	FrameAnimation auraEffect;
	/**
	 * Length in ticks of the current hit effect window. actionTimer counts up to it in
	 * runStateMachine and render, and render draws the mode effect while the two differ.
	 */
	short actionDuration;
	/**
	 * Health removed every Game.frameTimeUnit ticks of the window once chargeDone is set.
	 * canInteract sets it, with a minimum of 1 for an item proc.
	 */
	short dashSpeed;
	short actionTimer;
	/**
	 * These three hold the negation of drawAndAdvance for the charge, release and shield effects
	 * in render.
	 */
	boolean chargeDone;
	boolean releaseDone;
	boolean shieldDone;
	/**
	 * Set from the follow effect in attack mode 2. While it is set and the charge is not done,
	 * runStateMachine returns before moving, and the second rule in hasNextFrame does not apply.
	 */
	boolean pending;
	/**
	 * Effect mode chosen in canInteract: 0 is a charge with timed damage, 1 a release and 2 a
	 * shield with follow and spin. It is -1 after death or when the player's counters[22] is -1.
	 */
	byte attackMode;
	/**
	 * Ticks since the last live hit. Above 5, the next hit first restores counters[15] from
	 * counters[14].
	 */
	public int idleTicks;
	public static final short[] defaultSpeeds = { 0, 30 };
	/**
	 * Twelve values from computeStats. Index 1 feeds health, 3 counters[4] and [5], 4 attack power
	 * and 5 the defense subtracted in canInteract. Index 6 feeds counters[8], 7 counters[1], and
	 * 11 the experience granted in onHit.
	 */
	public final short[] stats;
	/**
	 * Sector cached by the counters[24] zone branch of the AI. It is -1 until first set and
	 * refreshed only while cooldownLeft is above 10, so the enemy keeps one heading for the rest
	 * of that count.
	 */
	int lastSector;

	/**
	 * All cooldowns start inactive at -1; onInit repeats this reset, so both paths leave them
	 * inactive.
	 */
	public Enemy() {
		this.alerted = false;
		this.wasHit = false;
		this.hasPath = false;
		this.cooldownUp = -1;
		this.cooldownDown = -1;
		this.cooldownLeft = -1;
		this.cooldownRight = -1;
		this.cooldownBack = -1;
		this.cooldownDiagonal = -1;
		this.cooldownIdle = -1;
		this.stats = new short[12];
		this.lastSector = -1;
	}

	static {
		// Wave and slot state is static and shared by all enemies; the slot arrays have six
		// entries to match the slot loop in onInit.
		Enemy.waveCount = 0;
		Enemy.waveSize = 0;
		Enemy.spawnedInWave = 0;
		Enemy.missedSpawns = 0;
		Enemy.killCount = 0;
		Enemy.slotY = new int[6];
		Enemy.slotX = 0;
		Enemy.slotOwners = new Enemy[6];
	}

	/** Maps the direction towards the given point to one of eight sectors. */
	private short getSector(final int pointX, final int pointY) {
		// Buckets EngineUtils.angleOf of the offset to the point into 32-wide bands from 16 to 240.
		// Anything at or below 16 or above 240 is sector 1, and a value of 100 gives sector 6.
		final int angle = EngineUtils.angleOf(pointX - this.attributes[8],
				pointY - this.attributes[9]);
		if (16 < angle && angle <= 48) {
			return 7;
		}
		if (48 < angle && angle <= 80) {
			return 3;
		}
		if (80 < angle && angle <= 112) {
			return 6;
		}
		if (112 < angle && angle <= 144) {
			return 0;
		}
		if (144 < angle && angle <= 176) {
			return 4;
		}
		if (176 < angle && angle <= 208) {
			return 2;
		}
		if (208 < angle && angle <= 240) {
			return 5;
		}
		return 1;
	}

	/**
	 * Acts only at the end of an animation step, and only when stepAnimation also returns true.
	 * Each other solid enemy in Game.enemyIndices whose mirrored hitbox overlaps this rotated
	 * hitbox is turned, put into action getDelay() + 13 and hit with power 5 - counters[6]. With a
	 * power of 20 that is -15, which the target's canInteract turns into a 1-point hit unless its
	 * defense is below -15. Actions 15, 16 and 20 call it.
	 */
	private void attackNearbyEnemies() {
		if (this.isAnimEnd()) {
			if (this.stepAnimation()) {
				for (int i = 0; i < Game.enemyCount; ++i) {
					final SpriteActor other = Game.actors[Game.enemyIndices[i]];
					if (other != null && other != this && this.isNear(other) && other.isSolid()
							&& other.hasNextFrame()
							&& EngineUtils.rectsOverlap(this.getHitBoxRotated(),
									other.getHitBoxMirrored())) {
						other.pendingFrame = greaterAsShort(other.attributes[8],
								this.attributes[8]);
						other.aiDirection = this.attributes[16];
						other.setAction((short) (this.getDelay() + 13));
						other.canInteract(this, -(this.counters[6] - 5));
					}
				}
				this.alertAllies();
			}
		}
	}

	/**
	 * Calls canInteract with power 0 on every object in Game.objectIndices that is near, passes
	 * hasNextFrame and overlaps this rotated hitbox. It runs after each strike check in
	 * attackNearbyEnemies and fireAtPlayer.
	 */
	private void alertAllies() {
		for (int i = 0; i < Game.objectCount; ++i) {
			final SpriteActor other = Game.actors[Game.objectIndices[i]];
			if (other != null && this.isNear(other) && other.hasNextFrame()
					&& EngineUtils.rectsOverlap(this.getHitBoxRotated(),
							other.getHitBoxMirrored())) {
				other.canInteract(this, 0);
			}
		}
	}

	/**
	 * Strike on the player at the end of an animation step. fireReady is cleared first and set
	 * again only when the player overlaps and is hit, so it reports whether this step landed. The
	 * player gets a pendingFrame opposite to this enemy's attributes[16], action getDelay() + 23
	 * and the full counters[6] power. A frame getDelay above 1 also shakes the screen.
	 */
	private void fireAtPlayer() {
		if (this.isAnimEnd()) {
			if (this.stepAnimation()) {
				this.fireReady = false;
				if (Game.player != null && Game.player.hasNextFrame()
						&& this.isNear(Game.player)
						&& EngineUtils.rectsOverlap(this.getHitBoxRotated(),
								Game.player.getHitBoxMirrored())) {
					Game.player.aiDirection = greaterAsShort(
							Game.player.attributes[8], this.attributes[8]);
					Game.player.pendingFrame = (short) ((this.attributes[16] == 0) ? 1 : 0);
					Game.player
							.setAction((short) (this.getDelay() + 23));
					final int hitCount = Game.animations[this.attributes[6]]
							.getDelay(this.attributes[7],
									this.animState[0]);
					Game.player.canInteract(this, this.counters[6]);
					if (hitCount > 1) {
						Game.shakeScreen(1, 400);
					}
					this.fireReady = true;
				}
				this.alertAllies();
			}
		}
	}

	/**
	 * Picks the frame for the action in attributes[3]. Action 100 uses frame 1, and actions past
	 * the table keep the current frame. An unalerted class kind 18 enemy with health at least half
	 * its maximum uses 28 for action 1, 29 for 2 and 3, 30 for 4 to 6 and 31 for 13 and 14, and
	 * keeps its frame for other actions. With a maximum of 101 the half is 50, so health 50 still
	 * counts.
	 */
	@Override
	public final void onStateChanged() {
		if (this.attributes[3] == 100) {
			super.setAnimFrame((short) 1);
		} else if (this.attributes[3] < Enemy.stateFrames.length) {
			if (Game.classKinds[this.attributes[0]] == 18
					&& !this.alerted
					&& this.counters[2] >= this.counters[3] / 2) {
				if (this.attributes[3] == 1) {
					super.setAnimFrame((short) 28);
				} else if (this.attributes[3] == 2 || this.attributes[3] == 3) {
					super.setAnimFrame((short) 29);
				} else if (this.attributes[3] == 4 || this.attributes[3] == 5
						|| this.attributes[3] == 6) {
					super.setAnimFrame((short) 30);
				} else if (this.attributes[3] == 13
						|| this.attributes[3] == 14) {
					super.setAnimFrame((short) 31);
				}
			} else {
				super.setAnimFrame(Enemy.stateFrames[this.attributes[3]][0]);
			}
		}
	}

	/**
	 * Applies a health change, clamps it, then draws the digits of its absolute value 15 pixels
	 * apart and 52 pixels above the enemy. Each character minus 48 gives the digit, so -37 draws
	 * frames 44 and 48, or 54 and 58 while boosted.
	 */
	@Override
	public final void addHealth(final int amount) {
		this.counters[2] += amount;
		this.clampCounters();
		final String value = String.valueOf(Math.abs(amount));
		// Damage digits use frames from 41, or from 51 while boosted.
		final short baseFrame = 41;
		short digitBase;
		if (this.isBoosted) {
			digitBase = (short) (baseFrame + 10);
		} else {
			digitBase = (short) (baseFrame + 0);
		}
		for (int i = 0; i < value.length(); ++i) {
			SpecialEffect.drawEffect(
					Game.spriteSet,
					(short) (value.charAt(i) + digitBase - 48),
					this.attributes[8] + i * 15
							- Game.cameraX,
					this.attributes[9] - 52
							- Game.cameraY);
		}
		// A kind 18 enemy that drops below half for the first time goes to action 32 even if this
		// change also emptied its health, so the death check is skipped on that call.
		if (Game.classKinds[this.attributes[0]] == 18
				&& !this.alerted
				&& this.counters[2] < this.counters[3] / 2) {
			this.alerted = true;
			this.setAction((short) 32);
		} else if (this.counters[2] <= 0 && this.attributes[3] != 20) {
			this.setAction((short) 12);
			this.setFlag(16384);
		}
	}

	/**
	 * Draws the current frame, mirrored when attributes[16] is 0, then overlays the health bar and
	 * effect animations at the world position minus the camera.
	 */
	@Override
	public final void render(Graphics g, final int x, final int y) {
		final ResourceTable animation = getAnimation();
		if (animation != null) {
			animation.draw(g,
					this.attributes[7],
					this.animState[0],
					x,
					y, this.attributes[16] == 0);
			// When ignoreCollision, active or invisible is set and no level-up is pending, render
			// steps the timed effect window itself, and on frame 11 it runs the whole state
			// machine. active is cleared here and set again only while pending holds.
			if ((this.ignoreCollision || this.active || this.invisible)
					&& !Game.player.levelUpPending) {
				if (this.attributes[7] == 11) {
					this.runStateMachine();
				}
				this.active = false;
				if (this.actionTimer < this.actionDuration) {
					++this.actionTimer;
					if (this.chargeDone) {
						if (this.actionTimer % Game.frameTimeUnit == 0L) {
							this.isBoosted = false;
							this.addHealth(-this.dashSpeed);
						}
					} else {
						if (this.pending) {
							this.active = true;
						}
					}
				}
			}
			// Hidden enemies, flag 8192, get neither a health bar nor the selection mark.
			if (!this.hasFlag(8192)) {
				final int health = this.counters[2];
				final int maxHealth = this.counters[3];
				// The bar is skipped on difficulty 9 and at zero health. It sits 20 pixels above
				// the hitbox height: a 44 by 6 outer box, a 42 by 4 inner box, a 40 by 2 track and
				// a red fill of health * 40 / maxHealth. Health 30 of 120 fills 10 pixels.
				if (Game.difficulty != 9 && health > 0) {
					final short[] box = this.getHitBoxMirrored();
					final int barX = this.attributes[8]
							- Game.cameraX;
					final int barY = this.attributes[9]
							- Game.cameraY
							- (box[3] - box[1]) - 20;
					g.setColor(4863554);
					g.fillRect(barX - 22, barY - 3, 44, 6);
					g.setColor(16768117);
					g.fillRect(barX - 21, barY - 2, 42, 4);
					g.setColor(4863554);
					g.fillRect(barX - 20, barY - 1, 40, 2);
					g.setColor(16711680);
					g.fillRect(barX - 20, barY - 1, health * 40 / maxHealth, 2);
					g.setClip(0, 0, GameConstants.screenWidth,
							GameConstants.screenHeight);
				}
				this.paintSelection(g, x, y - 50);
			}
			// While the effect window is open, attackMode chooses the effect to draw and advance,
			// and each result feeds the done flag that runStateMachine and render read.
			if (this.actionTimer != this.actionDuration) {
				switch (this.attackMode) {
				case 0: {
					this.chargeDone = !this.chargeEffect.drawAndAdvance(g,
							this.attributes[8]
									- Game.cameraX,
							this.attributes[9]
									- Game.cameraY - 39);
					break;
				}
				case 1: {
					this.releaseDone = !this.releaseEffect.drawAndAdvance(g,
							this.attributes[8]
									- Game.cameraX,
							this.attributes[9]
									- Game.cameraY);
					// When releaseDone is false, duration and timer are both zeroed, which closes
					// the window for mode 1.
					if (!this.releaseDone) {
						this.actionDuration = 0;
						this.actionTimer = 0;
						break;
					}
					break;
				}
				case 2: {
					this.shieldDone = !this.shieldEffect.drawAndAdvance(g,
							this.attributes[8]
									- Game.cameraX,
							this.attributes[9]
									- Game.cameraY);
					// The follow effect is drawn only while shieldDone is false, and its result
					// sets pending.
					if (!this.shieldDone) {
						this.pending = !this.followEffect.drawAndAdvance(g,
								this.attributes[8]
										- Game.cameraX,
								this.attributes[9]
										- Game.cameraY);
						break;
					}
					break;
				}
				}
			} else {
				// Once the timer has reached the duration, attack mode 2 keeps drawing the spin
				// effect.
				switch (this.attackMode) {
				case 2: {
					this.spinEffect.drawAndAdvance(g,
							this.attributes[8]
									- Game.cameraX,
							this.attributes[9]
									- Game.cameraY);
					break;
				}
				}
			}
			// The death effect plays on every frame from the tick health reaches 0.
			if (this.counters[2] <= 0) {
				this.deathEffect.drawAndAdvance(g,
						this.attributes[8]
								- Game.cameraX,
						this.attributes[9]
								- Game.cameraY);
			}
			// The aura exists only when counters[49] is 1, matching its creation in onInit.
			if (this.counters[49] == 1) {
				this.auraEffect.drawAndAdvance(g,
						this.attributes[8]
								- Game.cameraX,
						this.attributes[9]
								- Game.cameraY);
			}
		}
	}

	/**
	 * Takes a hit from sprite with the given power. It returns true only for a hit on a live,
	 * unflagged enemy, and only such a hit triggers the item effects.
	 */
	@Override
	public final boolean canInteract(final SpriteActor sprite, final int power) {
		boolean result = false;
		// The current frame's getDamage and getSpeed values set up a fall. A non-zero start speed
		// lifts a grounded enemy into the falling state, with attributes[4] = 100 and the present
		// y kept as ground. This runs before the flag check, so it also happens to dying or hidden
		// enemies.
		this.fallSpeed = (short) Game.animations[this.attributes[6]]
				.getDamage(this.attributes[7]);
		this.fallAccel = (short) Game.animations[this.attributes[6]]
				.getSpeed(this.attributes[7]);
		if (!this.isFalling && this.fallSpeed != 0) {
			this.isFalling = true;
			this.attributes[4] = 100;
			this.groundY = this.attributes[9];
		}
		// Flags 8192 and 16384 are set on hidden or dying enemies, and a hit on one of them only
		// restarts action 12.
		if (!this.hasFlag(8192) && !this.hasFlag(16384)) {
			// Any hit ends route following and hands the enemy to the AI.
			if (this.counters[37] == 0) {
				this.counters[37] = 1;
			}
			// Damage is power minus the defense counters[7], doubled while boosted, and 0 or less
			// still costs 1 health. A positive hit adds 20% while activeEffects[0] is on;
			// otherwise activeEffects[3] heals the player by 120% instead. It also adds the
			// player's damageBonus percent and a combo share. With damage 50, effect 0,
			// damageBonus 20 and comboLevel 2 without a multiplier, the bonus is 10 + 10 + 1, so
			// 71 is removed.
			int damage = power
					- this.counters[7];
			if (this.isBoosted) {
				damage <<= 1;
			}
			if (damage <= 0) {
				this.addHealth(-1);
			} else {
				int bonus = 0;
				if (General.activeEffects[0]) {
					bonus += damage / 5;
				} else if (General.activeEffects[3]) {
					Game.player.addHealth(damage + damage / 5);
				}
				if (Game.player.damageBonus > 0) {
					bonus += Game.player.damageBonus * damage / 100;
				}
				// comboLevel uses integer division, so an accumulator of 250 with a period of 10
				// gives 2, while 99 gives 0 and adds nothing.
				final int comboLevel = Game.player.moveAccumulator / Game.player.movePeriod / 10;
				if (comboLevel != 0) {
					if (Game.player.comboDamageMultiplier > 0) {
						bonus += comboLevel * damage * Game.player.comboDamageMultiplier / 100;
					} else {
						bonus += comboLevel * damage / 100;
					}
				}
				damage = bonus + damage;
				this.addHealth(-damage);
			}
			Player.scoreDirty = true;
			// A killing hit closes any effect window and returns false.
			if (this.counters[2] <= 0) {
				this.attackMode = -1;
				this.actionTimer = 0;
				this.pending = false;
			} else {
				// When finished is set, a default charge lasts 5 frameTimeUnit periods and removes
				// half the player's power per period. The check on the player's counters[22] below
				// cancels it when that value is -1.
				if (this.finished) {
					this.chargeEffect.reset(
							Game.spriteSet,
							(short) 70, -1);
					this.actionDuration = (short) (5L * Game.frameTimeUnit);
					this.dashSpeed = (short) (Game.player.counters[6] / 2);
					this.attackMode = 0;
				}
				if (Game.player.counters[22] == -1) {
					this.attackMode = -1;
					this.dashSpeed = 0;
				} else {
					// The equipped item is looked up with counters[22] as a string key.
					// attributes[7] is passed to EngineUtils.chance and attributes[8] picks the
					// effect. Kind 1 always takes the heal branch, healing the hero by damage *
					// attributes[7] / 100, so 40 damage at 25 heals 10.
					final Item item = (Item) Game.player.equipped.get(String
							.valueOf(Game.player.counters[22]));
					final short procChance = item.attributes[7];
					if (procChance != 0 && EngineUtils.chance(procChance)
							&& item.attributes[8] != 1) {
						// Any other item effect value leaves the mode unchanged but still restarts
						// the timer.
						switch (item.attributes[8]) {
						case 0:
							this.chargeEffect.reset(
									Game.spriteSet,
									(short) 69, -1);
							// Case 0 lasts attributes[9] periods and removes stats[4] * chance /
							// 100 per period, at least 1, so stats[4] of 30 at chance 25 gives 7.
							this.actionDuration = (short) (item.attributes[9] * Game.frameTimeUnit);
							this.dashSpeed = (short) (item.stats[4] * procChance / 100);
							this.dashSpeed = ((this.dashSpeed == 0) ? ((short) 1)
									: this.dashSpeed);
							this.attackMode = 0;
							break;

						case 1:
							// Case 1 removes twice stats[4] at once and shows the release effect
							// for 10 ticks.
							this.addHealth(-item.stats[4] * 2);
							this.releaseEffect.reset(Game.spriteSet,
									(short) 70, 1);
							this.actionDuration = 10;
							this.attackMode = 1;
							break;

						case 2:
							this.shieldEffect.reset(Game.spriteSet,
									(short) 71, 1);
							this.followEffect.reset(Game.spriteSet,
									(short) 72, -1);
							this.spinEffect.reset(Game.spriteSet,
									(short) 73, 1);
							// Case 2 starts the shield, follow and spin effects for attributes[10]
							// periods.
							this.actionDuration = (short) (item.attributes[10] * Game.frameTimeUnit);
							this.attackMode = 2;
							break;

						}
						this.actionTimer = 0;
					} else if (item.attributes[8] == 1) {
						Game.player.addHealth(damage * procChance / 100);
					}
				}
				Player.scoreDirty = true;
				// After more than 5 idle ticks, counters[15] is first refilled from counters[14];
				// every live hit then reduces it by the attacker's counters[6].
				if (this.idleTicks > 5) {
					this.counters[15] = this.counters[14];
				}
				this.idleTicks = 0;
				this.counters[15] -= sprite.counters[6];
				result = true;
			}
		} else {
			this.setAction((short) 12);
		}
		return result;
	}

	/**
	 * counters is rebuilt with 51 entries from the level data in attributes, so any values set
	 * before onInit are dropped.
	 */
	@Override
	public final void onInit() {
		this.counters = new short[51];
		this.pendingFrame = this.attributes[15];
		this.aiDirection = this.attributes[16];
		// counters[16] and [17] are the width and height of the first AI zone. The width is
		// doubled from attributes[25], and 0 or less falls back to 600 by 200. The other zones, in
		// pairs from [18,19] to [26,27], have no fallback.
		this.counters[16] = (short) (this.attributes[25] * 2);
		this.counters[17] = this.attributes[26];
		if (this.counters[16] <= 0) {
			this.counters[16] = 600;
		}
		if (this.counters[17] <= 0) {
			this.counters[17] = 200;
		}
		this.counters[18] = this.attributes[27];
		this.counters[19] = this.attributes[28];
		this.counters[20] = this.attributes[29];
		this.counters[21] = this.attributes[30];
		this.counters[22] = this.attributes[31];
		this.counters[23] = this.attributes[32];
		this.counters[24] = this.attributes[33];
		this.counters[25] = this.attributes[34];
		this.counters[26] = this.attributes[35];
		this.counters[27] = this.attributes[36];
		this.counters[28] = this.attributes[37];
		this.counters[31] = this.attributes[40];
		this.counters[32] = this.attributes[41];
		this.counters[29] = this.attributes[38];
		this.counters[30] = this.attributes[39];
		// counters[44] and [45] select the growth row and the level. They must be set before
		// computeStats below, which also overwrites counters[1] to [8].
		this.counters[13] = this.attributes[23];
		this.counters[33] = this.attributes[42];
		this.counters[34] = this.attributes[43];
		this.counters[38] = this.attributes[44];
		this.counters[39] = this.attributes[47];
		this.counters[40] = this.attributes[48];
		this.counters[41] = this.attributes[49];
		this.counters[42] = this.attributes[50];
		this.counters[43] = this.attributes[51];
		this.counters[47] = this.attributes[52];
		this.counters[44] = this.attributes[45];
		this.counters[45] = this.attributes[46];
		this.counters[46] = this.attributes[55];
		this.counters[48] = this.attributes[56];
		this.counters[49] = this.attributes[53];
		this.counters[50] = (short) (this.attributes[54] - 1);
		this.cooldownUp = -1;
		this.cooldownDown = -1;
		this.cooldownLeft = -1;
		this.cooldownRight = -1;
		this.cooldownBack = -1;
		this.cooldownIdle = -1;
		this.cooldownDiagonal = -1;
		this.computeStats();
		this.deathEffect = new FrameAnimation(Game.spriteSet, (short) 66,
				0, 0, 0);
		this.chargeEffect = new FrameAnimation(Game.spriteSet,
				(short) 69, 0, 0, 0);
		this.releaseEffect = new FrameAnimation(Game.spriteSet,
				(short) 70, 0, 0, 0);
		this.shieldEffect = new FrameAnimation(Game.spriteSet, (short) 71,
				0, 0, 0);
		this.followEffect = new FrameAnimation(Game.spriteSet, (short) 72,
				0, 0, 0);
		this.spinEffect = new FrameAnimation(Game.spriteSet, (short) 73,
				0, 0, 0);
		if (this.counters[49] == 1) {
			this.auraEffect = new FrameAnimation(Game.spriteSet,
					(short) 68, 0, 0, -1);
		}
		// attributes[21] picks a route in DataLoader.routeTable. Each route row gives a path, a
		// repeat count and a frame, and every step starts with no repeats done at step 1.
		// counters[37] of 0 means route mode; without a route the enemy starts in AI mode with
		// action counters[38].
		if (this.attributes[21] != -1) {
			this.hasPath = true;
			this.waypoints = new short[DataLoader.routeTable[this.attributes[21]].length][5];
			for (int i = 0; i < this.waypoints.length; ++i) {
				for (int j = 0; j < this.waypoints[0].length; ++j) {
					this.waypoints[i][0] = DataLoader.routeTable[this.attributes[21]][i][0];
					this.waypoints[i][1] = DataLoader.routeTable[this.attributes[21]][i][1];
					this.waypoints[i][2] = 0;
					this.waypoints[i][3] = 1;
					this.waypoints[i][4] = DataLoader.routeTable[this.attributes[21]][i][2];
				}
			}
			this.setAnimFrame(this.waypoints[0][4]);
			this.counters[37] = 0;
		} else {
			this.counters[37] = 1;
			this.setAction(this.counters[38]);
		}
		// counters[34] of 2 marks a wave enemy. It takes the first free slot if there is one, then
		// either appears and walks left or is hidden with flag 8192 set and flags 16 and 8
		// cleared.
		if (this.counters[34] == 2) {
			for (int slot = 0; slot < 6; ++slot) {
				if (Enemy.slotY[slot] <= 0) {
					Enemy.slotY[slot] = this.attributes[9];
					Enemy.slotX = this.attributes[8];
					Enemy.slotOwners[slot] = this;
					break;
				}
			}
			// waveSize is drawn only while it is 0: from 2 to 4 while waveCount is 0 to 5, and
			// from 4 to 6 while it is 6 to 10.
			if (Enemy.waveCount <= 5 && Enemy.waveSize == 0) {
				Enemy.waveSize = EngineUtils.randomRange(2, 4);
			} else if (Enemy.waveCount > 5 && Enemy.waveCount <= 10
					&& Enemy.waveSize == 0) {
				Enemy.waveSize = EngineUtils.randomRange(4, 6);
			}
			if (Enemy.spawnedInWave < Enemy.waveSize) {
				// Each candidate appears on a coin flip, or always once missedSpawns has reached 6
				// - waveSize. It starts in action 3 with decision 11 or in action 2 with decision
				// 3, and both paths walk it left at a fixed row. The spawn that fills the wave
				// advances waveCount.
				if (EngineUtils.randomRange(0, 1) == 0
						|| Enemy.missedSpawns >= 6 - Enemy.waveSize) {
					this.setVisibleFlags();
					this.counters[37] = 1;
					if (EngineUtils.randomRange(0, 1) == 0) {
						this.setAction((short) 3);
						this.nextAction = 11;
					} else {
						this.setAction((short) 2);
						this.nextAction = 3;
					}
					if (++Enemy.spawnedInWave == Enemy.waveSize) {
						++Enemy.waveCount;
					}
					return;
				}
				++Enemy.missedSpawns;
			}
			// Reached by a wave enemy that lost the flip, came when the wave was full, or found no
			// waveSize drawn.
			this.setFlag(8192);
			this.clearFlag(16);
			this.clearFlag(8);
		}
	}

	@Override
	public final void setAction(final short action) {
		this.previousAction = this.attributes[3];
		this.attributes[3] = action;
		this.savedState = 0;
		this.updateAiDirection();
		this.restoreDirection();
		switch (this.previousAction) {
		case 1: {
			this.randomTurn = 0;
			break;
		}
		}
		// Action 10 leaves route mode, and actions 13 to 16 play the coin sound.
		switch (this.attributes[3]) {
		case 10: {
			this.counters[37] = 1;
			break;
		}
		case 13:
		case 14:
		case 15:
		case 16: {
			SoundManager.playSound(SoundManager.sfxCoin);
			break;
		}
		}
		this.onStateChanged();
		this.counters[1] = (short) this.getAnimDuration();
	}

	@Override
	public final byte[][] getFrameMap() {
		return null;
	}

	/**
	 * Reports whether this enemy can still be struck; attackNearbyEnemies uses it to filter
	 * targets. Negative health and actions 12 and 26 always give false.
	 */
	@Override
	public final boolean hasNextFrame() {
		boolean result = true;
		if ((this.counters != null && this.counters[2] < 0)
				|| this.attributes[3] == 12 || this.attributes[3] == 26) {
			result = false;
		} else if ((!this.hasFlag(16) || !this.hasFlag(8)
				|| this.hasFlag(8192)
				|| this.attributes[3] == 12
				|| (this.attributes[3] == 13 && this.getFrameIndex()
						- this.getFrameTiming() >= 8)
				|| (this.attributes[3] == 14 && this.getFrameIndex()
						- this.getFrameTiming() >= 8)
				|| (this.attributes[3] == 15 && this.getFrameIndex()
						- this.getFrameTiming() >= 0)
				|| (this.attributes[3] == 16 && this.getFrameIndex()
						- this.getFrameTiming() >= 0)
				|| this.attributes[3] == 22 || this.attributes[3] == 26
				|| this.attributes[3] == 20 || this.attributes[3] == 32)
				&& !this.pending) {
			result = false;
		}
		return result;
	}

	@Override
	public final boolean runStateMachine() {
		this.active = false;
		// Once chargeDone is set, every frameTimeUnit ticks of the window remove dashSpeed health,
		// so a unit of 10 over 50 ticks makes 5 hits. Before that, a set pending freezes the enemy
		// by returning early.
		if (this.actionTimer < this.actionDuration) {
			++this.actionTimer;
			if (this.chargeDone) {
				if (this.actionTimer % Game.frameTimeUnit == 0L) {
					this.isBoosted = false;
					this.addHealth(-this.dashSpeed);
				}
			} else {
				if (this.pending) {
					this.active = true;
					return false;
				}
			}
		}
		// y moves only when it would stay at 0 or above. The fall ends on reaching groundY, and
		// only actions 14 and 15 are snapped back onto it. Those two actions are also held at y =
		// 20 with speed 1 when they rise that high.
		if (this.isFalling) {
			if (this.attributes[9] + this.fallSpeed >= 0) {
				this.attributes[9] += this.fallSpeed;
			}
			this.fallSpeed += this.fallAccel;
			if (this.attributes[9] >= this.groundY) {
				if (this.attributes[3] == 15
						|| this.attributes[3] == 14) {
					this.attributes[9] = this.groundY;
				}
				this.attributes[4] = 0;
				this.isFalling = false;
			} else if (this.attributes[9] <= 20
					&& (this.attributes[3] == 15 || this.attributes[3] == 14)) {
				this.attributes[9] = 20;
				this.fallSpeed = 1;
			}
		} else {
			// On the ground, groundY follows y, so the landing check compares against the height
			// the enemy last stood at.
			this.groundY = this.attributes[9];
		}
		// Stun forces action 1 in every action except 12 to 16, 22 and 26.
		if (this.stunned && this.attributes[3] != 12
				&& this.attributes[3] != 13
				&& this.attributes[3] != 14
				&& this.attributes[3] != 15
				&& this.attributes[3] != 16 && this.attributes[3] != 22
				&& this.attributes[3] != 26) {
			this.setAction((short) 1);
		}
		// In route mode, counters[37] is 0 and counters[35] indexes the current waypoint.
		if (this.counters[37] == 0) {
			if (this.hasPath) {
				// Frame 27 from a waypoint is never applied on the first route tick.
				if (this.waypoints[this.counters[35]][4] != 27) {
					this.setAnimFrame(this.waypoints[this.counters[35]][4]);
				}
				this.hasPath = false;
			}
			if (this.counters[37] != 1) {
				// Follow the current path, clamped to the map.
				final short[][] paths = DataLoader.bitmapData;
				// A path in DataLoader.bitmapData is a list of x, y offset pairs. step starts at
				// 1, so pair 0 is never used, and each tick adds one pair to the position.
				final short pathIndex = this.waypoints[this.counters[35]][0];
				final short step = this.waypoints[this.counters[35]][3];
				int nextX = this.attributes[8] + paths[pathIndex][step << 1];
				final short currentY = this.attributes[9];
				int nextY = paths[pathIndex][(step << 1) + 1] + currentY;
				// A target at or beyond a map edge is replaced by a point half a screen in from
				// that edge; with a screen 240 wide, an x of 0 or less becomes 120.
				if (nextX <= 0) {
					nextX = GameConstants.screenWidth >> 1;
				} else if (nextX >= Game.map.getWidth()) {
					nextX = Game.map.getWidth() - (GameConstants.screenWidth >> 1);
				}
				if (nextY <= 0) {
					nextY = GameConstants.screenHeight >> 1;
				} else if (nextY >= Game.map.getHeight()) {
					nextY = Game.map.getHeight() - (GameConstants.screenHeight >> 1);
				}
				this.setPosition((short) nextX, (short) nextY);
				++this.waypoints[this.counters[35]][3];
				// After the last pair, the path repeats until its repeat count is reached, then
				// the next waypoint starts with its own frame. After the final waypoint, a
				// counters[36] of -1 loops forever. A larger value replays while it exceeds
				// loopCount + 1, and otherwise AI mode starts with action counters[38]. With
				// counters[36] at 3 the route replays at loopCount 0 and 1, so it runs three
				// times.
				if (this.waypoints[this.counters[35]][3] >= paths[this.waypoints[this.counters[35]][0]].length / 2) {
					++this.waypoints[this.counters[35]][2];
					if (this.waypoints[this.counters[35]][2] < this.waypoints[this.counters[35]][1]) {
						this.waypoints[this.counters[35]][3] = 1;
					} else {
						++this.counters[35];
						if (this.counters[35] < this.waypoints.length) {
							this.waypoints[this.counters[35]][2] = 0;
							this.setAnimFrame(this.waypoints[this.counters[35]][4]);
						} else if (this.counters[36] == -1) {
							this.counters[35] = 0;
							for (int i = 0; i < this.waypoints.length; ++i) {
								for (int j = 0; j < this.waypoints[0].length; ++j) {
									this.waypoints[i][2] = 0;
									this.waypoints[i][3] = 1;
								}
							}
						} else if (this.counters[36] > this.loopCount + 1) {
							this.counters[35] = 0;
							for (int i = 0; i < this.waypoints.length; ++i) {
								for (int j = 0; j < this.waypoints[0].length; ++j) {
									this.waypoints[i][2] = 0;
									this.waypoints[i][3] = 1;
								}
							}
							++this.loopCount;
							return false;
						} else {
							this.counters[37] = 1;
							this.setAction(this.counters[38]);
						}
					}
				}
			}
		} else if (!this.checkPickup()) {
			++this.savedState;
			++this.idleTicks;
			// Wave enemies skip the decision and keep the nextAction they spawned with.
			if (this.counters[34] != 2) {
				this.nextAction = 0;
				// distance is the straight-line gap to the player through EngineUtils.sqrt.
				// Several branches treat distance <= 16 with dy <= 4 as close range.
				final int distance = EngineUtils.sqrt(Math
						.abs((this.attributes[8] - Game.player.attributes[8])
								* (this.attributes[8] - Game.player.attributes[8])
								+ (this.attributes[9] - Game.player.attributes[9])
								* (this.attributes[9] - Game.player.attributes[9])));
				Math.abs(this.attributes[8] - Game.player.attributes[8]);
				final int dy = Math.abs(this.attributes[9]
						- Game.player.attributes[9]);
				// Off screen, meaning outside viewRect with its first and third values pushed out
				// by 10, only the down cooldown runs and the enemy heads for the player. The first
				// roll picks nextAction 9 to 16 by sector, a second picks 1 to 8, and otherwise it
				// takes decision 18.
				if (!EngineUtils.inRect(this.attributes[8],
						this.attributes[9],
						new short[] {
								(short) (Game.viewRect[0] - 10),
								Game.viewRect[1],
								(short) (Game.viewRect[2] + 10),
								Game.viewRect[3] })) {
					this.cooldownUp = -1;
					this.cooldownLeft = -1;
					this.cooldownRight = -1;
					this.cooldownBack = -1;
					this.cooldownDiagonal = -1;
					this.cooldownIdle = -1;
					if (this.cooldownDown < 0) {
						this.cooldownDown = 15;
					} else if (this.cooldownDown >= 0) {
						--this.cooldownDown;
					}
					final short sector = this.getSector(
							Game.player.attributes[8],
							Game.player.attributes[9]);
					if (EngineUtils.rollPercent(80)) {
						if (Game.map.isBlocked(
								this.attributes[8] + 16,
								this.attributes[9])
								|| Game.map.isBlocked(
										this.attributes[8] - 16,
										this.attributes[9])) {
							this.nextAction = 2;
						}
						switch (sector) {
						case 0: {
							this.nextAction = 11;
							break;
						}
						case 1: {
							this.nextAction = 12;
							break;
						}
						case 2: {
							this.nextAction = 9;
							break;
						}
						case 3: {
							this.nextAction = 10;
							break;
						}
						case 4: {
							this.nextAction = 13;
							break;
						}
						case 5: {
							this.nextAction = 14;
							break;
						}
						case 6: {
							this.nextAction = 15;
							break;
						}
						case 7: {
							this.nextAction = 16;
							break;
						}
						}
					} else if (EngineUtils.rollPercent(80)) {
						switch (sector) {
						case 0: {
							this.nextAction = 3;
							break;
						}
						case 1: {
							this.nextAction = 4;
							break;
						}
						case 2: {
							this.nextAction = 1;
							break;
						}
						case 3: {
							this.nextAction = 2;
							break;
						}
						case 4: {
							this.nextAction = 5;
							break;
						}
						case 5: {
							this.nextAction = 6;
							break;
						}
						case 6: {
							this.nextAction = 7;
							break;
						}
						case 7: {
							this.nextAction = 8;
							break;
						}
						}
					} else {
						this.nextAction = 18;
					}
				} else if ((this.cooldownDown >= 0 && this.cooldownUp < 0
						&& this.cooldownLeft < 0 && this.cooldownRight < 0
						&& this.cooldownBack < 0 && this.cooldownDiagonal < 0 && this.cooldownIdle < 0)
						|| EngineUtils.rectsOverlap(
								new short[] {
									(short) (Game.player.attributes[8] - 5),
									(short) (Game.player.attributes[9] - 20),
									(short) (Game.player.attributes[8] + 5),
									Game.player.attributes[9] },
								new short[] {
									(short) (this.attributes[8] - this.counters[16] / 2),
									(short) (this.attributes[9] - this.counters[17] / 2),
									(short) (this.attributes[8] + this.counters[16] / 2),
									(short) (this.attributes[9] + this.counters[17] / 2) })
						&& EngineUtils.chance(this.counters[28])
						&& this.cooldownUp < 0 && this.cooldownLeft < 0
						&& this.cooldownRight < 0 && this.cooldownBack < 0
						&& this.cooldownDiagonal < 0 && this.cooldownIdle < 0) {
					// Close to the player, this zone switches to the back cooldown and a random
					// turn, decision 18. Otherwise it commits to the down cooldown and walks
					// toward the player by sector with decisions 1 to 8.
					if (distance <= 16 && dy <= 4) {
						this.cooldownDown = -1;
						this.cooldownUp = -1;
						this.cooldownLeft = -1;
						this.cooldownRight = -1;
						this.cooldownIdle = -1;
						this.cooldownDiagonal = -1;
						if (this.cooldownBack < 0) {
							this.cooldownBack = 1;
						} else if (this.cooldownBack >= 0) {
							--this.cooldownBack;
						}
						this.nextAction = 18;
						this.randomTurn = EngineUtils.random(3);
					} else {
						this.cooldownUp = -1;
						this.cooldownLeft = -1;
						this.cooldownRight = -1;
						this.cooldownBack = -1;
						this.cooldownDiagonal = -1;
						this.cooldownIdle = -1;
						if (this.cooldownDown < 0) {
							this.cooldownDown = 15;
						} else if (this.cooldownDown >= 0) {
							--this.cooldownDown;
						}
						switch (this.getSector(
								Game.player.attributes[8],
								Game.player.attributes[9])) {
						case 0: {
							this.nextAction = 3;
							break;
						}
						case 1: {
							this.nextAction = 4;
							break;
						}
						case 2: {
							this.nextAction = 1;
							break;
						}
						case 3: {
							this.nextAction = 2;
							break;
						}
						case 4: {
							this.nextAction = 5;
							break;
						}
						case 5: {
							this.nextAction = 6;
							break;
						}
						case 6: {
							this.nextAction = 7;
							break;
						}
						case 7: {
							this.nextAction = 8;
							break;
						}
						}
					}
				} else if ((this.cooldownUp >= 0 && this.cooldownDown < 0
						&& this.cooldownLeft < 0 && this.cooldownRight < 0
						&& this.cooldownBack < 0 && this.cooldownDiagonal < 0 && this.cooldownIdle < 0)
						|| EngineUtils.rectsOverlap(
								new short[] {
									(short) (Game.player.attributes[8] - 5),
									(short) (Game.player.attributes[9] - 20),
									(short) (Game.player.attributes[8] + 5),
									Game.player.attributes[9] },
								new short[] {
									(short) (this.attributes[8] - this.counters[18] / 2),
									(short) (this.attributes[9] - this.counters[19] / 2),
									(short) (this.attributes[8] + this.counters[18] / 2),
									(short) (this.attributes[9] + this.counters[19] / 2) })
						&& EngineUtils.chance(this.counters[31])
						&& this.cooldownDown < 0 && this.cooldownLeft < 0
						&& this.cooldownRight < 0 && this.cooldownBack < 0
						&& this.cooldownDiagonal < 0 && this.cooldownIdle < 0) {
					this.cooldownDown = -1;
					this.cooldownLeft = -1;
					this.cooldownRight = -1;
					this.cooldownBack = -1;
					this.cooldownIdle = -1;
					this.cooldownDiagonal = -1;
					if (this.cooldownUp < 0) {
						this.cooldownUp = 15;
					} else if (this.cooldownUp >= 0) {
						--this.cooldownUp;
					}
					// Only sectors 0 to 3 set a facing. For sectors 4 to 7 facing stays -1 and
					// nextAction keeps the 0 set before the decision.
					int facing = -1;
					switch (this.getSector(
							Game.player.attributes[8],
							Game.player.attributes[9])) {
					case 0: {
						facing = 1;
						break;
					}
					case 1: {
						facing = 0;
						break;
					}
					case 2: {
						facing = 3;
						break;
					}
					case 3: {
						facing = 2;
						break;
					}
					}
					switch (facing) {
					case 0: {
						this.nextAction = 3;
						break;
					}
					case 1: {
						this.nextAction = 4;
						break;
					}
					case 2: {
						this.nextAction = 1;
						break;
					}
					case 3: {
						this.nextAction = 2;
						break;
					}
					}
				} else if ((this.cooldownBack >= 0 && this.cooldownUp < 0
						&& this.cooldownLeft < 0 && this.cooldownRight < 0
						&& this.cooldownDown < 0 && this.cooldownDiagonal < 0 && this.cooldownIdle < 0)
						|| EngineUtils.rectsOverlap(
								new short[] {
									(short) (Game.player.attributes[8] - 5),
									(short) (Game.player.attributes[9] - 20),
									(short) (Game.player.attributes[8] + 5),
									Game.player.attributes[9] },
								new short[] {
									(short) (this.attributes[8] - this.counters[20] / 2),
									(short) (this.attributes[9] - this.counters[21] / 2),
									(short) (this.attributes[8] + this.counters[20] / 2),
									(short) (this.attributes[9] + this.counters[21] / 2) })
						&& EngineUtils.chance(this.counters[32])
						&& this.cooldownUp < 0 && this.cooldownLeft < 0
						&& this.cooldownRight < 0 && this.cooldownDown < 0
						&& this.cooldownDiagonal < 0 && this.cooldownIdle < 0) {
					// Far from the player, this zone starts a 5-tick back cooldown with a random
					// turn. Close by, it hands over to the up cooldown and leaves nextAction at 0.
					if (distance > 16 || dy > 4) {
						this.cooldownDown = -1;
						this.cooldownUp = -1;
						this.cooldownLeft = -1;
						this.cooldownRight = -1;
						this.cooldownIdle = -1;
						this.cooldownDiagonal = -1;
						if (this.cooldownBack < 0) {
							this.cooldownBack = 5;
						} else if (this.cooldownBack >= 0) {
							--this.cooldownBack;
						}
						this.nextAction = 18;
						this.randomTurn = EngineUtils.random(3);
					} else {
						this.cooldownDown = -1;
						this.cooldownBack = -1;
						this.cooldownLeft = -1;
						this.cooldownRight = -1;
						this.cooldownIdle = -1;
						this.cooldownDiagonal = -1;
						if (this.cooldownUp < 0) {
							this.cooldownUp = 15;
						} else if (this.cooldownUp >= 0) {
							--this.cooldownUp;
						}
					}
				} else if ((this.cooldownRight >= 0 && this.cooldownUp < 0
						&& this.cooldownLeft < 0 && this.cooldownBack < 0
						&& this.cooldownDown < 0 && this.cooldownDiagonal < 0 && this.cooldownIdle < 0)
						|| EngineUtils.rectsOverlap(
								new short[] {
									(short) (Game.player.attributes[8] - 5),
									(short) (Game.player.attributes[9] - 20),
									(short) (Game.player.attributes[8] + 5),
									Game.player.attributes[9] },
								new short[] {
									(short) (this.attributes[8] - this.counters[22] / 2),
									(short) (this.attributes[9] - this.counters[23] / 2),
									(short) (this.attributes[8] + this.counters[22] / 2),
									(short) (this.attributes[9] + this.counters[23] / 2) })
						&& EngineUtils.chance(this.counters[29])
						&& this.cooldownUp < 0 && this.cooldownLeft < 0
						&& this.cooldownBack < 0 && this.cooldownDown < 0
						&& this.cooldownDiagonal < 0 && this.cooldownIdle < 0) {
					this.cooldownDown = -1;
					this.cooldownUp = -1;
					this.cooldownLeft = -1;
					this.cooldownBack = -1;
					this.cooldownIdle = -1;
					this.cooldownDiagonal = -1;
					// The sector toward the player is stored in pendingFrame only on the first
					// tick. Decision 17, which leads to action 8, has no case in the later
					// pendingFrame switch, so the stored value is kept.
					if (this.cooldownRight < 0) {
						this.pendingFrame = this.getSector(
								Game.player.attributes[8],
								Game.player.attributes[9]);
						this.cooldownRight = 5;
					} else if (this.cooldownRight >= 0) {
						--this.cooldownRight;
					}
					this.nextAction = 17;
				} else if ((this.cooldownLeft >= 0 && this.cooldownUp < 0
						&& this.cooldownRight < 0 && this.cooldownBack < 0
						&& this.cooldownDown < 0 && this.cooldownDiagonal < 0 && this.cooldownIdle < 0)
						|| EngineUtils.rectsOverlap(
								new short[] {
									(short) (Game.player.attributes[8] - 5),
									(short) (Game.player.attributes[9] - 20),
									(short) (Game.player.attributes[8] + 5),
									Game.player.attributes[9] },
								new short[] {
									(short) (this.attributes[8] - this.counters[24] / 2),
									(short) (this.attributes[9] - this.counters[25] / 2),
									(short) (this.attributes[8] + this.counters[24] / 2),
									(short) (this.attributes[9] + this.counters[25] / 2) })
						&& EngineUtils.chance(this.counters[30])
						&& this.cooldownUp < 0 && this.cooldownRight < 0
						&& this.cooldownBack < 0 && this.cooldownDown < 0
						&& this.cooldownDiagonal < 0 && this.cooldownIdle < 0) {
					if (distance <= 16 && dy <= 4) {
						this.cooldownDown = -1;
						this.cooldownUp = -1;
						this.cooldownLeft = -1;
						this.cooldownRight = -1;
						this.cooldownIdle = -1;
						this.cooldownDiagonal = -1;
						if (this.cooldownBack < 0) {
							this.cooldownBack = 1;
						} else if (this.cooldownBack >= 0) {
							--this.cooldownBack;
						}
						this.nextAction = 18;
						this.randomTurn = EngineUtils.random(3);
					} else {
						this.cooldownDown = -1;
						this.cooldownUp = -1;
						this.cooldownRight = -1;
						this.cooldownBack = -1;
						this.cooldownIdle = -1;
						this.cooldownDiagonal = -1;
						if (this.cooldownLeft < 0) {
							this.cooldownLeft = 15;
						} else if (this.cooldownLeft >= 0) {
							--this.cooldownLeft;
						}
						// With a start of 15, the sector is refreshed only while the count is 15
						// down to 11, which is five ticks. Until it is first set, a lastSector of
						// -1 matches no case and nextAction stays 0.
						if (this.cooldownLeft > 10) {
							this.lastSector = this.getSector(
									Game.player.attributes[8],
									Game.player.attributes[9]);
						}
						switch (this.lastSector) {
						case 0: {
							this.nextAction = 11;
							break;
						}
						case 1: {
							this.nextAction = 12;
							break;
						}
						case 2: {
							this.nextAction = 9;
							break;
						}
						case 3: {
							this.nextAction = 10;
							break;
						}
						case 4: {
							this.nextAction = 13;
							break;
						}
						case 5: {
							this.nextAction = 14;
							break;
						}
						case 6: {
							this.nextAction = 15;
							break;
						}
						case 7: {
							this.nextAction = 16;
							break;
						}
						}
					}
				} else if ((this.cooldownDiagonal >= 0 && this.cooldownUp < 0
						&& this.cooldownLeft < 0 && this.cooldownBack < 0
						&& this.cooldownDown < 0 && this.cooldownRight < 0 && this.cooldownIdle < 0)
						|| EngineUtils.rectsOverlap(
								new short[] {
									(short) (Game.player.attributes[8] - 5),
									(short) (Game.player.attributes[9] - 20),
									(short) (Game.player.attributes[8] + 5),
									Game.player.attributes[9] },
								new short[] {
									(short) (this.attributes[8] - this.counters[26] / 2),
									(short) (this.attributes[9] - this.counters[27] / 2),
									(short) (this.attributes[8] + this.counters[26] / 2),
									(short) (this.attributes[9] + this.counters[27] / 2) })
						&& EngineUtils.chance(this.counters[33])
						&& this.cooldownUp < 0 && this.cooldownLeft < 0
						&& this.cooldownBack < 0 && this.cooldownDown < 0
						&& this.cooldownRight < 0 && this.cooldownIdle < 0) {
					this.cooldownDown = -1;
					this.cooldownUp = -1;
					this.cooldownLeft = -1;
					this.cooldownBack = -1;
					this.cooldownIdle = -1;
					this.cooldownRight = -1;
					if (this.cooldownDiagonal < 0) {
						this.cooldownDiagonal = 5;
					} else if (this.cooldownDiagonal >= 0) {
						--this.cooldownDiagonal;
					}
					// Decision 19 leads to action 24, which fires a bullet or strikes, with
					// pendingFrame aimed at the player's sector.
					this.pendingFrame = this.getSector(
							Game.player.attributes[8],
							Game.player.attributes[9]);
					this.nextAction = 19;
				} else if (distance <= 16 && dy <= 4) {
					this.cooldownDown = -1;
					this.cooldownLeft = -1;
					this.cooldownRight = -1;
					this.cooldownBack = -1;
					this.cooldownIdle = -1;
					this.cooldownDiagonal = -1;
					if (this.cooldownUp < 0) {
						this.cooldownUp = 15;
					} else if (this.cooldownUp >= 0) {
						--this.cooldownUp;
					}
				} else {
					this.cooldownDown = -1;
					this.cooldownUp = -1;
					this.cooldownLeft = -1;
					this.cooldownBack = -1;
					this.cooldownDiagonal = -1;
					this.cooldownRight = -1;
					if (this.cooldownIdle < 0) {
						this.cooldownIdle = 2;
					} else if (this.cooldownIdle >= 0) {
						--this.cooldownIdle;
					}
					this.nextAction = 0;
				}
			}
			this.facingTarget = false;
			// aiDirection comes from isGroundType of the player's sector. The switch turns
			// decisions 1 to 16 into a pendingFrame, and decisions 0 and 17 to 19 leave
			// pendingFrame unchanged.
			this.aiDirection = this.isGroundType(this.getSector(
					Game.player.attributes[8],
					Game.player.attributes[9]));
			switch (this.nextAction) {
			case 1:
			case 9: {
				this.pendingFrame = 2;
				break;
			}
			case 2:
			case 10: {
				this.pendingFrame = 3;
				break;
			}
			case 3:
			case 11: {
				this.pendingFrame = 0;
				break;
			}
			case 4:
			case 12: {
				this.pendingFrame = 1;
				break;
			}
			case 5:
			case 13: {
				this.pendingFrame = 4;
				break;
			}
			case 6:
			case 14: {
				this.pendingFrame = 5;
				break;
			}
			case 7:
			case 15: {
				this.pendingFrame = 6;
				break;
			}
			case 8:
			case 16: {
				this.pendingFrame = 7;
				break;
			}
			}
			// facingTarget is set when the wanted direction is the exact opposite of
			// attributes[15].
			if (this.pendingFrame == 2 && this.attributes[15] == 3) {
				this.facingTarget = true;
			} else if (this.pendingFrame == 3 && this.attributes[15] == 2) {
				this.facingTarget = true;
			} else if (this.pendingFrame == 0 && this.attributes[15] == 1) {
				this.facingTarget = true;
			} else if (this.pendingFrame == 1 && this.attributes[15] == 0) {
				this.facingTarget = true;
			} else if (this.pendingFrame == 4 && this.attributes[15] == 7) {
				this.facingTarget = true;
			} else if (this.pendingFrame == 7 && this.attributes[15] == 4) {
				this.facingTarget = true;
			} else if (this.pendingFrame == 5 && this.attributes[15] == 6) {
				this.facingTarget = true;
			} else if (this.pendingFrame == 6 && this.attributes[15] == 5) {
				this.facingTarget = true;
			}
			// counters[44], which is also the growth row, pins both directions to 1 when it is 5.
			if (this.counters[44] == 5) {
				this.pendingFrame = 1;
				this.aiDirection = this.pendingFrame;
			}
			if (this.isAnimEnd()) {
				this.applyScrollOffset();
			}
			// Action handlers; most of them return to action 1 once the animation goes idle.
			switch (this.attributes[3]) {
			case 0: {
				if (this.savedState > 40) {
					this.setAction((short) 1);
					break;
				}
				break;
			}
			case 1: {
				switch (this.nextAction) {
				// After 40 ticks in action 1 with no decision, the enemy goes to action 2 when
				// rollPercent(70) passes and to action 23 otherwise.
				case 0: {
					if (this.savedState > 40) {
						if (EngineUtils.rollPercent(70)) {
							this.setAction((short) 2);
						} else {
							this.setAction((short) 23);
						}
					}
					this.moveBy(-1, 0, 0);
					break;
				}
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
				case 8: {
					// The enemy first turns toward pendingFrame and starts action 2 only once it
					// already faces that way.
					if (this.attributes[15] != this.pendingFrame) {
						this.updateAiDirection();
						this.restoreDirection();
						break;
					}
					this.setAction((short) 2);
					break;
				}
				case 9:
				case 10:
				case 11:
				case 12:
				case 13:
				case 14:
				case 15:
				case 16: {
					this.setAction((short) 3);
					break;
				}
				case 17: {
					this.setAction((short) 8);
					break;
				}
				case 18: {
					this.setAction((short) (this.randomTurn + 4));
					break;
				}
				case 19: {
					this.setAction((short) 24);
					break;
				}
				}
				break;
			}
			case 2: {
				this.onIdle();
				break;
			}
			case 3: {
				if (this.facingTarget) {
					this.setAction((short) 1);
					break;
				}
				switch (this.nextAction) {
				case 0: {
					this.setAction((short) 1);
					break;
				}
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
				case 8: {
					if (this.attributes[15] != this.pendingFrame) {
						this.updateAiDirection();
						this.restoreDirection();
					}
					this.moveBy(this.attributes[15],
							this.counters[1], this.counters[1]);
					break;
				}
				case 9:
				case 10:
				case 11:
				case 12:
				case 13:
				case 14:
				case 15:
				case 16: {
					if (this.attributes[15] != this.pendingFrame) {
						this.updateAiDirection();
						this.restoreDirection();
					}
					// Wave enemies are forced to direction 0 and move in x only. Once x is within
					// counters[1] of 0 they are added to killCount and hidden.
					if (this.counters[34] == 2) {
						this.attributes[15] = 0;
						this.attributes[16] = 0;
						this.moveBy(this.attributes[15],
								this.counters[1], 0);
						if (this.attributes[8] <= this.counters[1]) {
							++Enemy.killCount;
							this.setFlag(8192);
							this.clearFlag(16);
							this.clearFlag(8);
							break;
						}
						break;
					} else {
						this.moveBy(this.attributes[15],
								this.counters[1], this.counters[1]);
						break;
					}
				}
				case 17: {
					this.setAction((short) 8);
					break;
				}
				case 18: {
					this.setAction((short) 7);
					break;
				}
				case 19: {
					this.setAction((short) 24);
					break;
				}
				}
				break;
			}
			case 4:
			case 5:
			case 6: {
				// Actions 4 to 6 face by isOne of attributes[16], keep moving and strike at each
				// animation end, then follow the decision once the animation is idle.
				this.pendingFrame = this.isOne(this.attributes[16]);
				this.restoreDirection();
				this.moveBy(this.attributes[15],
						this.counters[1], this.counters[1]);
				if (this.isAnimEnd()) {
					this.fireAtPlayer();
				}
				switch (this.nextAction) {
				case 0: {
					if (this.isAnimIdle()) {
						this.setAction((short) 1);
						break;
					}
					break;
				}
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
				case 8: {
					if (this.isAnimIdle()) {
						this.setAction((short) 2);
					}
					if (this.attributes[15] != this.pendingFrame) {
						this.updateAiDirection();
						this.restoreDirection();
						break;
					}
					break;
				}
				case 9:
				case 10:
				case 11:
				case 12:
				case 13:
				case 14:
				case 15:
				case 16: {
					if (this.isAnimIdle()) {
						this.setAction((short) 3);
					}
					if (this.attributes[15] != this.pendingFrame) {
						this.updateAiDirection();
						this.restoreDirection();
						break;
					}
					break;
				}
				case 17: {
					this.setAction((short) 8);
					break;
				}
				case 18: {
					if (this.isAnimIdle()) {
						this.setAction((short) 1);
						break;
					}
					break;
				}
				case 19: {
					this.setAction((short) 24);
					break;
				}
				}
				break;
			}
			case 7: {
				if (this.isAnimIdle()) {
					this.setAction((short) 1);
				}
				this.moveBy(this.attributes[15],
						this.counters[1], this.counters[1]);
				if (this.isAnimEnd()) {
					this.fireAtPlayer();
					break;
				}
				break;
			}
			case 8: {
				if (this.isAnimIdle()) {
					this.setAction((short) 1);
				}
				this.moveBy(this.attributes[15],
						this.counters[1], this.counters[1]);
				if (this.isAnimEnd()) {
					this.fireAtPlayer();
					break;
				}
				break;
			}
			case 9: {
				// Action 9 faces 1 when isGroundType of the player's sector is 0, and 0 otherwise.
				this.pendingFrame = (short) ((this.isGroundType(this.getSector(
						Game.player.attributes[8],
						Game.player.attributes[9])) == 0) ? 1 : 0);
				this.restoreDirection();
				if (this.isAnimIdle()) {
					this.setAction((short) 1);
				}
				this.moveBy(this.attributes[15],
						this.counters[1], this.counters[1]);
				break;
			}
			case 10: {
				// Action 10 lasts until 30 ticks pass or the player's lockedTarget becomes -1. It
				// then also resets the player to action 0.
				if (this.savedState > 30 || Game.player.lockedTarget == -1) {
					this.setAction((short) 1);
					Game.player.setAction((short) 0);
					break;
				}
				break;
			}
			// Actions 12 and 26 run onHit every tick until it hides the enemy.
			case 12:
			case 26: {
				this.onHit();
				break;
			}
			case 13: {
				// Landing needs both an idle animation and a finished fall, and y is then snapped
				// to groundY. Action 13 moves by getAnimDuration. At each animation end with a
				// non-zero getFrameY, it takes that value as its new counters[1].
				if (this.isAnimIdle() && !this.isFalling) {
					this.attributes[9] = this.groundY;
					this.setAction((short) 1);
				}
				this.moveBy(this.attributes[15],
						this.getAnimDuration(), this.counters[1]);
				if (this.isAnimEnd() && this.getFrameY() != 0) {
					this.counters[1] = (short) this.getFrameY();
					break;
				}
				break;
			}
			case 14: {
				if (this.isAnimIdle() && !this.isFalling) {
					this.attributes[9] = this.groundY;
					this.setAction((short) 1);
				}
				this.moveBy(this.attributes[15],
						this.getAnimDuration(), this.counters[1]);
				break;
			}
			case 15: {
				if (this.isAnimIdle() && !this.isFalling) {
					this.setAction((short) 22);
					this.attributes[9] = this.groundY;
				}
				this.attackNearbyEnemies();
				this.moveBy(this.attributes[15],
						this.counters[1], this.counters[1]);
				// Action 15 also shifts x by getAnimDuration, down for direction 0 and up for
				// direction 1. An x at or below 0 becomes 8, and one at or past the map width
				// becomes width - 8.
				if (this.attributes[15] == 0) {
					this.attributes[8] -= this.getAnimDuration();
				} else if (this.attributes[15] == 1) {
					this.attributes[8] += this.getAnimDuration();
				}
				if (this.attributes[8] <= 0) {
					this.attributes[8] = 8;
					break;
				}
				if (this.attributes[8] >= Game.map.getWidth()) {
					this.attributes[8] = (short) (Game.map.getWidth() - 8);
					break;
				}
				break;
			}
			case 16: {
				if (this.isAnimIdle()) {
					this.setAction((short) 22);
				}
				this.attackNearbyEnemies();
				this.moveBy(this.attributes[15],
						this.counters[1], this.counters[1]);
				break;
			}
			case 17:
			case 18: {
				if (this.isAnimIdle()) {
					this.setAction((short) 10);
					break;
				}
				break;
			}
			case 19: {
				if (this.isAnimIdle()) {
					this.setAction((short) 22);
				}
				this.moveBy(this.attributes[15],
						this.counters[1], this.counters[1]);
				if (this.isAnimEnd()) {
					this.getFrameY();
					break;
				}
				break;
			}
			case 20: {
				// A dying enemy in action 20 moves to action 26 and gets flag 16384 here, because
				// addHealth skips the death change during action 20.
				if (this.isAnimIdle()) {
					if (this.counters[2] <= 0) {
						this.setAction((short) 26);
						this.setFlag(16384);
					} else {
						this.setAction((short) 22);
					}
				}
				this.attackNearbyEnemies();
				this.moveBy(this.attributes[15],
						this.counters[1], this.counters[1]);
				break;
			}
			case 22: {
				if (this.isAnimIdle()) {
					this.setAction((short) 1);
				}
				this.moveBy(-1, 0, 0);
				break;
			}
			case 23: {
				if (this.savedState > 40) {
					this.setAction((short) 1);
					break;
				}
				break;
			}
			case 24: {
				if (this.isAnimEnd()) {
					// An attributes[22] of 0 or more fires that bullet id from the hitbox's left
					// edge at the enemy's y. It passes |hitTop - y| and faces by attributes[16] ==
					// 0. A negative id strikes through fireAtPlayer instead.
					if (this.attributes[22] >= 0) {
						final short hitLeft = this.getHitBoxRotated()[0];
						final short hitTop = this.getHitBoxRotated()[1];
						BulletSpawner.spawnBullet("Enemy "
								+ this.attributes[1]
								+ ": bulletID=" + this.attributes[22],
								this.attributes[22],
								this.attributes[16] == 0, hitLeft,
								this.attributes[9], Math.abs(hitTop
										- this.attributes[9]), this);
					} else {
						this.fireAtPlayer();
					}
				}
				if (this.isAnimIdle()) {
					this.setAction((short) 1);
					break;
				}
				break;
			}
			case 32: {
				if (this.isAnimIdle()) {
					this.setAction((short) 1);
				}
				break;
			}
			case 100: {
				this.onWalk();
				break;
			}
			}
			// The horizontal frame offset is added to animState[1] at each animation end unless
			// the last strike landed.
			if (this.isAnimEnd() && !this.fireReady) {
				this.animState[1] += this.getFrameX();
			}
		}
		return false;
	}

	/**
	 * Recomputes the twelve stats from row counters[44] of GameData.unitGrowth at level
	 * counters[45], so both must be set before the call. Each term is divided by 100 on its own,
	 * so truncation happens per term. Coefficients 2, 0, 150 and 1000 at level 10 give 20 + 0 + 15
	 * + 10 = 45.
	 */
	public final void computeStats() {
		final short level = this.counters[45];
		// Each stat is a cubic polynomial of the level with coefficients in hundredths.
		for (short i = 0; i < this.stats.length; ++i) {
			// The sum is masked to 16 bits and cast, so a total above 32767 wraps to a negative
			// short.
			this.stats[i] = (short) (((GameData.unitGrowth[this.counters[44]][i][0]
					* (level * level * level) / 100)
					+ (GameData.unitGrowth[this.counters[44]][i][1]
							* (level * level) / 100)
					+ (GameData.unitGrowth[this.counters[44]][i][2]
							* level / 100) + (GameData.unitGrowth[this.counters[44]][i][3] / 100)) & 0xFFFF);
		}
		// Health and its maximum are both reset to stats[1], so a call mid-fight restores full
		// health. stats[5] becomes the defense counters[7] used in canInteract.
		this.counters[2] = this.counters[3] = this.stats[1];
		this.counters[4] = this.counters[5] = this.stats[3];
		this.counters[6] = this.stats[4];
		this.counters[7] = this.stats[5];
		this.counters[8] = this.stats[6];
		this.counters[1] = this.stats[7];
	}

	@Override
	public final void onHit() {
		// Runs every tick of actions 12 and 26. The first call grants experience. Later calls wait
		// for an idle animation, then roll drops and hide the enemy. The enemy keeps moving at
		// counters[1] throughout.
		if (this.isAnimEnd()) {
			SpecialEffect.drawEffect(
					Game.spriteSet,
					(short) 66,
					this.attributes[8] - Game.cameraX,
					this.attributes[9] - 10 - Game.cameraY);
		}
		if (!this.hasAttacked) {
			int expAmount = this.stats[11];
			// With a mount, the mount gains half the base experience in counters[15], and the
			// player gets counters[23] percent extra. A base of 40 at 25 gives the mount 20 and
			// the player 50.
			if (Game.player.activeMount != null) {
				Game.player.activeMount.counters[15] += expAmount / 2;
				expAmount += Game.player.activeMount.counters[23]
						* this.stats[11] / 100;
			}
			// When the player's counters[0] is at least 15 above this enemy's level counters[45]
			// and no menu or dialog is open, progress grows by only 1. A level 30 player gets 1
			// from a level 15 enemy.
			if (Game.player.counters[0] - 15 >= this.counters[45]
					&& !Game.menuOpen
					&& !Game.dialogOpen) {
				++Game.player.levelProgress;
			} else {
				Game.player.levelProgress += expAmount;
			}
			this.savedState = 2;
			this.hasAttacked = true;
		} else if (this.isAnimIdle()) {
			Player.lootDropped = true;
			// The equipment drop chance is the player's counters[32], plus the mount's
			// counters[22] when mounted, plus this enemy's counters[42].
			final short luck = Game.player.counters[32];
			final int dropChance = (Game.player.activeMount != null) ? (luck + Game.player.activeMount.counters[22])
					: luck;
			// dropOffset stays -1 unless a special drop is placed, so the equipment drop lands at
			// x + 0, or at x + 4 beside a special drop.
			int dropOffset = -1;
			// The special drop is rolled with EngineUtils.chance(7) when counters[39] is not -1.
			// counters[39] is then replaced by a random row from 0 to 7 of specialDropTable.
			if (this.counters[39] != -1 && EngineUtils.chance(7)) {
				final SpriteActor pooledSprite = Game
						.findSprite(EnemySprite.itemSpriteType);
				if (pooledSprite instanceof EnemySprite) {
					final EnemySprite enemySprite = (EnemySprite) Game
							.spawnCopy(pooledSprite);
					enemySprite.setPosition(
							(short) (this.attributes[8] + (dropOffset = 0)),
							(short) (this.groundY + 3));
					this.counters[39] = (short) EngineUtils.randomRange(0, 7);
					enemySprite.attributes[7] = GameData.itemInfo[this.counters[39]][0];
					enemySprite.counters[14] = 2;
					enemySprite.counters[15] = this.counters[39];
					General.interactables.addElement(enemySprite);
				}
			}
			if (EngineUtils.chance(dropChance + this.counters[42])
					&& this.counters[41] != -1) {
				final SpriteActor itemTemplate = Game
						.findSprite(EnemySprite.itemSpriteType);
				if (itemTemplate instanceof EnemySprite) {
					++dropOffset;
					final EnemySprite itemSprite = (EnemySprite) Game
							.spawnCopy(itemTemplate);
					if (itemSprite != null) {
						itemSprite.setPosition(
								(short) (this.attributes[8] + dropOffset * 4),
								(short) (this.groundY + 3));
						itemSprite.attributes[7] = GameData.equipmentInfo[this.counters[41]][0];
						itemSprite.counters[14] = 1;
						itemSprite.counters[15] = this.counters[41];
						General.interactables.addElement(itemSprite);
					}
				}
			}
			// Half the time, an enemy with a non-zero counters[46] also leaves a bouncer at its
			// own x.
			if (EngineUtils.chance(50) && this.counters[46] != 0) {
				final SpriteActor bouncerTemplate = Game
						.findSprite(EnemySprite.bouncerSpriteType);
				if (bouncerTemplate instanceof Bouncer) {
					final Bouncer bouncer = (Bouncer) Game
							.spawnCopy(bouncerTemplate);
					if (bouncer != null) {
						bouncer.setPosition(this.attributes[8],
								(short) (this.groundY + 3));
						General.interactables.addElement(bouncer);
					}
				}
			}
			// Hiding comes only after the drops, on the first idle tick after the experience tick.
			this.setFlag(8192);
			this.clearFlag(16);
			this.clearFlag(8);
		}
		this.moveBy(this.attributes[15], this.counters[1],
				this.counters[1]);
	}

	@Override
	public final void onIdle() {
		if (this.facingTarget) {
			this.setAction((short) 1);
			return;
		}
		switch (this.nextAction) {
		case 0: {
			this.setAction((short) 1);
			break;
		}
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8: {
			if (this.attributes[15] != this.pendingFrame) {
				this.updateAiDirection();
				this.restoreDirection();
			}
			if (this.counters[34] == 2) {
				this.attributes[15] = 0;
				this.attributes[16] = 0;
				this.moveBy(this.attributes[15],
						this.counters[1], 0);
				if (this.attributes[8] <= this.counters[1]) {
					++Enemy.killCount;
					this.setFlag(8192);
					this.clearFlag(16);
					this.clearFlag(8);
					break;
				}
				break;
			} else {
				this.moveBy(this.attributes[15],
						this.counters[1], this.counters[1]);
				break;
			}
		}
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 16: {
			this.setAction((short) 3);
			break;
		}
		case 17: {
			this.setAction((short) 8);
			break;
		}
		case 18: {
			this.setAction((short) (this.randomTurn + 4));
			break;
		}
		case 19: {
			this.setAction((short) 24);
			break;
		}
		}
	}

	@Override
	public final void onWalk() {
		final int direction;
		if (this.attributes[8] < this.targetX) {
			direction = 1;
		} else if (this.attributes[8] > this.targetX) {
			direction = 0;
		} else if (this.attributes[9] < this.targetY) {
			direction = 3;
		} else if (this.attributes[9] > this.targetY) {
			direction = 2;
		} else {
			direction = 1;
		}
		if (direction != this.attributes[15]) {
			this.setMoveDirection((short) direction);
			this.aiDirection = this.isGroundType((short) direction);
			this.updateAiDirection();
		}
		// A move that moveBy reports as failed adds to stepCount. When cachedX or cachedY is past
		// the target in the direction of travel, that coordinate is snapped to the target.
		if (!this.moveBy(this.attributes[15], 0, 0)) {
			++this.stepCount;
		}
		switch (this.attributes[15]) {
		case 0: {
			if (this.cachedX < this.targetX) {
				this.attributes[8] = this.targetX;
				break;
			}
			break;
		}
		case 1: {
			if (this.cachedX > this.targetX) {
				this.attributes[8] = this.targetX;
				break;
			}
			break;
		}
		case 2: {
			if (this.cachedY < this.targetY) {
				this.attributes[9] = this.targetY;
				break;
			}
			break;
		}
		case 3: {
			if (this.cachedY > this.targetY) {
				this.attributes[9] = this.targetY;
				break;
			}
			break;
		}
		}
		// Four failed moves or arrival end the walk with action 1 facing nextState. A set flag
		// 2048 is cleared and pendingCount is reduced by 1.
		if (this.stepCount >= 4
				|| (this.attributes[8] == this.targetX && this.attributes[9] == this.targetY)) {
			this.setAction((short) 1);
			this.setMoveDirection(this.nextState);
			this.aiDirection = this.isGroundType(this.nextState);
			this.updateAiDirection();
			if (this.hasFlag(2048)) {
				this.clearFlag(2048);
				--this.pendingCount;
			}
		}
	}
}
