/*
 * Test helpers that bring a Host into stage 0, move it through the in-game menu, and read screen
 * colours by logical pixel. start is the entry point the other suites use before openTab or keys.
 * pixel and block take a fresh screenshot on every call, so each read reflects the current frame.
 */
package com.beltedor.mainsrc;

import android.graphics.Bitmap;

/** The player's way into a running stage and around the in-game menu, on top of Host. */
final class InStage {
    private InStage() {
    }

    /** Starts the program, Start, chapter 0, stage 0, skips the story: the hero stands in stage 0. */
    static Host start() {
        Host host = Host.started("RSK");
        // After newGame has waited for play, another 300 ms lets the stage run before the caller
        // acts.
        NewGameTest.newGame(host);
        host.waitMs(300);
        return host;
    }

    /** From play, the left soft key and then right until tab (1 character .. 6 system) shows. */
    static void openTab(Host host, int tab) {
        host.key("LSK");
        // Only RIGHT changes the tab, so tab must be one the ring reaches (1 to 6) or this loop
        // never ends.
        while (SlotScreen.classVal != tab) {
            host.key("RIGHT");
        }
    }

    /** Keys one after another. */
    static void keys(Host host, String... names) {
        for (String name : names) {
            host.key(name);
        }
    }

    /** The colour of logical pixel (x, y) on the device's screen. */
    static int pixel(Host host, int x, int y) throws Exception {
        Bitmap shot = host.screenshot(null);
        // Each logical pixel covers 2x2 device pixels, and this samples the lower-right one:
        // logical (68, 106) reads device (137, 213). Alpha is masked off.
        return shot.getPixel(2 * x + 1, 2 * y + 1) & 0xFFFFFF;
    }

    /** The colours of the logical w x h block at (x, y), row by row. */
    static int[] block(Host host, int x, int y, int w, int h) throws Exception {
        Bitmap shot = host.screenshot(null);
        int[] colours = new int[w * h];
        for (int k = 0; k < colours.length; ++k) {
            // k walks the block row by row, with k % w the column and k / w the row: with w = 32,
            // k = 33 is column 1 of row 1. Unlike pixel, alpha is kept here, so callers mask it
            // themselves.
            colours[k] = shot.getPixel(2 * (x + k % w) + 1, 2 * (y + k / w) + 1);
        }
        return colours;
    }
}
