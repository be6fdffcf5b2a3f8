package com.beltedor.mainsrc;

public final class Rect2 {
    short bottom;
    short right;

    short x;
    short y;


    short width;
    short height;

    /**
     * Stores origin, size and far edges, each cut to short; for example (10,20,30,40) gives right
     * 40 and bottom 60.
     */
    public Rect2(final int n, final int n2, final int n3, final int n4) {
        this.x = (short) n;
        this.y = (short) n2;
        this.right = (short) (n + n3);
        this.bottom = (short) (n2 + n4);
        this.width = (short) n3;
        this.height = (short) n4;
    }
}
