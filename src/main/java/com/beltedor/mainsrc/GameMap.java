package com.beltedor.mainsrc;

/**
 * A stage's tile map.
 */
public final class GameMap {
    public int columns;
    public int tileWidth;
    public int tileHeight;
    public byte[] tiles;
    public byte[] tileTypes;

    public int getCell(byte layer, int x, int y) {
        return 0;
    }

    public void setCell(byte layer, int x, int y, byte value) {
    }

    public int getWidth() {
        return 0;
    }

    public int getHeight() {
        return 0;
    }

    public boolean isBlocked(int x, int y) {
        return false;
    }

    public int getSpawnX() {
        return 0;
    }

    public int getSpawnY() {
        return 0;
    }

    public static void reset() {
    }
}
