package com.beltedor.mainsrc;

/**
 * Key state as bit masks: 1 up, 2 down, 4 left, 8 right, 16 key 0, 32..8192 keys 1..9, 65536 left
 * soft key, 131072 right soft key, 262144 fire. A composite mask matches any of its keys.
 */
public final class Input {
    public static boolean isPressed(int mask) {
        return false;
    }

    public static boolean isKeyDown(int mask) {
        return false;
    }

    public static boolean isKeyHeld(int mask) {
        return false;
    }

    public static boolean isKeyPressed(int mask) {
        return false;
    }

    public static boolean hasKeyEvent() {
        return false;
    }

    public static boolean anyPressed() {
        return false;
    }
}
