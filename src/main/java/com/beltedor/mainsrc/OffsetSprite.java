/*
 * Animation player that draws its current action and sequence at a settable offset, mirrored when
 * direction is -1.
 */
package com.beltedor.mainsrc;

/**
 * Animation player drawn with a position offset.
 */
public final class OffsetSprite extends ActionPlayer {
    private int offsetX;
    private int offsetY;

    public OffsetSprite(ResourceTable s) {
        super(s);
    }

    /**
     * The byte argument is ignored; this form zeroes both offsets and starts action 0 at once.
     */
    public OffsetSprite(ResourceTable s, byte unused) {
        super(s);
        this.offsetX = 0;
        this.offsetY = 0;
        start(0);
    }

    public void setOffsetX(int v) {
        this.offsetX = v;
    }

    public void setOffsetY(int v) {
        this.offsetY = v;
    }

    public void draw(Graphics g) {
        boolean flip = direction == -1;
        draw(g, actionId, sequenceIndex, offsetX, offsetY, flip);
    }
}
