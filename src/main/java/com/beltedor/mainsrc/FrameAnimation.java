/*
 * Plays one clip from Game.animations a set number of times, drawn either at a fixed world point
 * shifted by the camera or at a position the caller passes in plus an offset. The two-entry frame
 * array is the playback cursor that ResourceTable.nextFrame advances, and both entries back at
 * zero mark a wrapped cycle. drawAndAdvance is meant to be called once per tick, and its result
 * tells the caller whether to drop the instance.
 */
package com.beltedor.mainsrc;

public final class FrameAnimation {
	public short[] frame;
	short spriteSet;
	boolean relativeToCamera;
	int offsetX;
	int offsetY;
	public int repeatCount;
	int opacity;
	short frameOffset;
	int startX;
	int startY;

	public FrameAnimation(short spriteSet, short frameOffset, int startX, int startY, int repeatCount) {
		this.frame = new short[2];
		this.spriteSet = 0;
		this.frameOffset = 0;
		this.startX = -100;
		this.startY = -100;
		this.opacity = 0;
		this.offsetX = 0;
		this.offsetY = 0;
		this.spriteSet = spriteSet;
		this.frameOffset = frameOffset;
		this.resetFrame();
		this.startX = startX;
		this.startY = startY;
		this.offsetX = 0;
		this.offsetY = 0;
		this.relativeToCamera = false;
		this.repeatCount = repeatCount;
		this.opacity = 100;
	}

	private void resetFrame() {
		this.frame[1] = this.frame[0] = 0;
	}

	/**
	 * Reuses the instance for a new clip; unlike the constructor it sets the start point to 0,0
	 * and leaves opacity and offsets as they were.
	 */
	public final void reset(short tileIndex, short flags, int depth) {
		this.spriteSet = tileIndex;
		this.frameOffset = flags;
		this.resetFrame();
		this.startX = 0;
		this.startY = 0;
		this.relativeToCamera = false;
		this.repeatCount = depth;
	}

	public final boolean isFinished() {
		return this.frame[0] == 0 && this.frame[1] == 0;
	}

	/**
	 * Returns true to remove. A repeatCount of -1 loops forever, and a positive count drops by one
	 * per wrapped cycle, so 2 gives keep after the first cycle and remove after the second. An
	 * opacity other than 100 skips drawing but keeps the instance.
	 */
	public final boolean drawAndAdvance(Graphics graphics, int posX, int posY) {
		boolean shouldRemove = true;
		if (this.repeatCount != 0) {
			if (this.opacity == 100) {
				ResourceTable animation = Game.animations[this.spriteSet];
				if (this.relativeToCamera) {
					animation.draw(graphics, this.frameOffset, this.frame[0], this.startX - Game.cameraX, this.startY - Game.cameraY, false);
				} else {
					animation.draw(graphics, this.frameOffset, this.frame[0], posX + this.offsetX, posY + this.offsetY, false);
				}
				Game.animations[this.spriteSet].nextFrame(this.frameOffset, this.frame);
				if (this.isFinished()) {
					if (this.repeatCount != -1) {
						this.repeatCount--;
					}
					if (this.repeatCount == 0) {
						shouldRemove = true;
					} else {
						shouldRemove = false;
					}
				} else {
					shouldRemove = false;
				}
			} else {
				shouldRemove = false;
			}
		} else {
			shouldRemove = true;
		}
		return shouldRemove;
	}
}
