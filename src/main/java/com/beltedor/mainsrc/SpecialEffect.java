/*
 * Keeps short-lived animated effects in two static pools: a 90-entry pool filled at its first free
 * entry, and a 9-entry pool addressed by slot. updateAll, called with the target Graphics, moves,
 * draws and advances every live effect and clears those that report removal. type picks the
 * motion, and life counts the remaining animation cycles, with -1 never counting down.
 */
package com.beltedor.mainsrc;

public final class SpecialEffect {
	short[] frame;
	short spriteSet;
	short frameOffset;
	byte life;
	int posX;
	int posY;
	int speedX;
	int speedY;
	int accelX;
	int accelY;
	int maxY;
	int stopY;
	SpriteActor owner;
	byte type;
	private boolean hitTriggered;
	public static SpecialEffect[] activeEffects = new SpecialEffect[90];
	public static SpecialEffect[] slotEffects = new SpecialEffect[9];
	public static int frameTick = 0;

	private SpecialEffect(short spriteSet, short frameOffset, int posX, int posY, SpriteActor attachedObject, byte type, byte delay) {
		this.frame = new short[2];
		this.spriteSet = 0;
		this.frameOffset = 0;
		this.posX = 0;
		this.posY = 0;
		this.speedX = 0;
		this.speedY = 0;
		this.accelX = 0;
		this.accelY = 0;
		this.maxY = 0;
		this.stopY = 0;
		this.owner = null;
		this.type = 0;
		this.life = 0;
		this.spriteSet = spriteSet;
		this.frameOffset = frameOffset;
		this.posX = posX;
		this.posY = posY;
		this.owner = attachedObject;
		this.type = type;
		this.life = delay;
		this.hitTriggered = false;
	}

	/**
	 * Replaces whatever occupies slotID. With an owner the effect follows it as type 1; without
	 * one it is type 2, moving with speed and acceleration still at 0.
	 */
	public static void spawn(byte slotID, short spriteSet, short frameOffset, int posX, int posY, SpriteActor owner) {
		SpecialEffect specialEffect = owner != null
			? new SpecialEffect(spriteSet, frameOffset, posX, posY, owner, (byte) 1, (byte) 1)
			: new SpecialEffect(spriteSet, frameOffset, posX, posY, owner, (byte) 2, (byte) 1);
		slotEffects[slotID] = specialEffect;
	}

	public static void updateAll(Graphics graphics) {
		int count = activeEffects.length;
		int i = count - 1;
		while(i >= 0) {
			if (activeEffects[i] != null && activeEffects[i].updateFrame(graphics)) {
				activeEffects[i] = null;
			}
			i--;
		}

		count = slotEffects.length;
		i = count - 1;
		while (i >= 0) {
			if (slotEffects[i] != null && slotEffects[i].updateFrame(graphics)) {
				slotEffects[i] = null;
			}
			i--;
		}
	}

	public static void drawEffect(short spriteSet, short frameOffset, int posX, int posY) {
		SpecialEffect specialEffect = new SpecialEffect(spriteSet, frameOffset, posX, posY, null, (byte) 0, (byte) 1);
		int i;
		// When all 90 entries are taken, the new effect is dropped.
		for (i = 0; i < 90; i++) {
			if (activeEffects[i] == null) {
				break;
			}
		}
		if(i < 90) {
			activeEffects[i] = specialEffect;
		}
	}

	public static void spawnDigit(short spriteSet, short frame, int x, int y) {
		// A life of -1 keeps the effect running past each cycle until the hit hold below removes
		// it.
		SpecialEffect specialEffect = new SpecialEffect(spriteSet, frame, x, y, null, (byte) 0, (byte) -1);
		int i;
		for (i = 0; i < 90; i++) {
			if (activeEffects[i] == null) {
				break;
			}
		}
		if (i < 90) {
			activeEffects[i] = specialEffect;
		}
	}

	public final boolean isFinished() {
		return this.frame[0] == 0 && this.frame[1] == 0;
	}

	private boolean updateFrame(Graphics graphics) {
		boolean shouldRemove = true;
		// An effect with life 0 is removed without being drawn.
		if (this.life != 0) {
			boolean removeNow = false;

			switch (this.type) {
				case 1:
					if (this.owner != null) {
						// The owner's world position is turned into screen space by subtracting
						// the camera.
						this.posX = this.owner.attributes[8] - Game.cameraX;
						this.posY = this.owner.attributes[9] - Game.cameraY;
					}
					if (this.type == -1) {
						frameTick = frameTick + 1;
						if (frameTick % 20 == 0 && frameTick <= 100) {
							this.owner.canInteract(Game.player, 100);
						}
						if (frameTick == 100) {

							this.type = 1;
						}
					}
					break;
				case 2:
					// Position uses the speed from before this tick's acceleration, so speed 2
					// with accel 1 moves 2, then 3, then 4.
					this.posX = this.posX + this.speedX;
					this.posY = this.posY + this.speedY;
					this.speedX = this.speedX + this.accelX;
					this.speedY = this.speedY + this.accelY;
					break;
				case 3:
					this.posX = this.posX + this.speedX;
					this.posY = this.posY + this.speedY;
					this.speedX = this.speedX + this.accelX;
					// Type 3 stops changing speedY only when it equals stopY exactly.
					if (this.speedY != this.stopY) {
						this.speedY = this.speedY + this.accelY;
					}
					break;
				default:
					break;
			}

			Game.animations[this.spriteSet].draw(graphics, this.frameOffset, this.frame[0], this.posX, this.posY, false);
			Game.animations[this.spriteSet].nextFrame(this.frameOffset, this.frame);

			// a permanent hit effect holds its last frame until the tick cycle ends
			if (this.life == -1 && this.hitTriggered) {
				// A held effect pins frame[0] to the last frame, tokenFlags[frameOffset] - 1,
				// while Game.player.loadProgress % 50 is below 49. It is removed once that value
				// reaches 49, for example at 149.
				if (Game.player.loadProgress % 50 < 49) {
					this.frame[0] = (short) (Game.animations[Game.spriteSet].tokenFlags[this.frameOffset] - 1);
				} else {
					this.hitTriggered = false;
					this.life = 0;
					removeNow = true;
				}
			}

			// A wrapped cycle of a Game.spriteSet effect with frameOffset from 10 to 32 arms the
			// hold; life then counts down, and the effect is removed at 0.
			if (this.isFinished()) {
				if (this.spriteSet == Game.spriteSet) {
					if (this.frameOffset >= 10 && this.frameOffset <= 32) {
						this.hitTriggered = true;
					}
				}
				if (this.life != -1) {
					this.life = (byte) (this.life - 1);
				}
				if (this.life == 0) {
					removeNow = true;
				}
			}

			shouldRemove = removeNow;
		}

		return shouldRemove;
	}
}
