/*
 * Stores a rectangle as short origin and size plus its precomputed right and bottom edges, where
 * values beyond the short range wrap when cast.
 */
package com.beltedor.mainsrc;

public final class Rect2 {
    short bottom;
    short right;

    short x;
    short y;


    short width;
    short height;

    /**
     * Right and bottom are derived once here, so x=10 and width=20 give right=30; changing x or
     * width afterwards does not update them.
     */
    public Rect2(final int x, final int y, final int width, final int height) {
        this.x = (short) x;
        this.y = (short) y;
        this.right = (short) (x + width);
        this.bottom = (short) (y + height);
        this.width = (short) width;
        this.height = (short) height;
    }
}
