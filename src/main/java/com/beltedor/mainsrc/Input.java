/*
 * Gathers key and touch events into bit masks as they arrive and hands the loop a stable per-frame
 * view. press and release change the live fields under the class lock, and nextFrame copies them
 * into the frame fields and clears the latch. The queries read only the frame fields, so they see
 * nothing new until nextFrame runs.
 */
package com.beltedor.mainsrc;

/**
 * Key state as bit masks: 1 up, 2 down, 4 left, 8 right, 16 key 0, 32..8192 keys 1..9, 65536 left
 * soft key, 131072 right soft key, 262144 fire. A composite mask matches any of its keys. Keys and
 * touches arrive on the UI thread; the loop takes one frame's view of them with nextFrame.
 */
public final class Input {
    /** Ticks a key must stay down before isKeyHeld reports it. */
    private static final int HOLD_TICKS = 8;
    /**
     * down holds the keys down now, touched the keys a touch put down, and latched the presses
     * since the last nextFrame.
     */
    private static int down;
    private static int touched;
    private static int latched;
    private static boolean changed;
    private static int frameDown;
    private static int framePressed;
    private static boolean frameChanged;
    private static int heldKeys;
    private static int heldTicks;

    static synchronized void press(int mask) {
        // Only a key of mask not already down counts as a press, so repeated events for a held key
        // add none.
        if ((down & mask) != mask) {
            latched |= mask;
            changed = true;
        }
        down |= mask;
    }

    static synchronized void release(int mask) {
        // Releasing keys that were all up raises no event.
        if ((down & mask) != 0) {
            changed = true;
        }
        down &= ~mask;
    }

    /** A touch presses mask until the finger lifts. */
    static synchronized void pressTouch(int mask) {
        touched |= mask;
        press(mask);
    }

    static synchronized void releaseTouch() {
        // Lifts every key a touch pressed, including keyboard presses of the same keys; with
        // nothing touched it does nothing.
        release(touched);
        touched = 0;
    }

    /** Starts a frame: the keys pressed since the last one become this frame's presses. */
    static synchronized void nextFrame() {
        framePressed = latched;
        latched = 0;
        frameChanged = changed;
        changed = false;
        // ORing in the presses lets a key pressed and let go between two frames read as down for
        // one frame.
        frameDown = down | framePressed;
        // The count grows only while the same non-empty set stays down, and any change restarts
        // it. A key held alone reaches 8 on its ninth frame, when isKeyHeld turns true.
        if (down != 0 && down == heldKeys) {
            ++heldTicks;
        } else {
            heldKeys = down;
            heldTicks = 0;
        }
    }

    /** True if a key of mask went down since the last frame. */
    public static boolean isPressed(int mask) {
        return (framePressed & mask) != 0;
    }

    /** True while a key of mask is down, including one pressed and let go within the frame. */
    public static boolean isKeyDown(int mask) {
        return (frameDown & mask) != 0;
    }

    /** True once a key of mask has stayed down for a while. */
    public static boolean isKeyHeld(int mask) {
        return (heldKeys & mask) != 0 && heldTicks >= HOLD_TICKS;
    }

    /** True if any key went down or up since the last frame. */
    public static boolean hasKeyEvent() {
        return frameChanged;
    }

    public static boolean anyPressed() {
        return framePressed != 0;
    }
}
