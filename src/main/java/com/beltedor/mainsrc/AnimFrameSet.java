package com.beltedor.mainsrc;

public final class AnimFrameSet extends SpriteActor {

    @Override
    public final byte[][] getFrameMap() {
        return null;
    }

    @Override
    public final boolean hasNextFrame() {
        return false;
    }

    @Override
    public final void onStateChanged() {
    }

    /**
     * Replaces counters; only slots 14..19 are seeded, from attributes[15..20]; the rest start at
     * zero.
     */
    @Override
    public final void onInit() {
        counters = new short[20];
        counters[14] = attributes[15];
        counters[15] = attributes[16];
        counters[16] = attributes[17];
        counters[17] = attributes[18];
        counters[18] = attributes[19];
        counters[19] = attributes[20];
    }
}
