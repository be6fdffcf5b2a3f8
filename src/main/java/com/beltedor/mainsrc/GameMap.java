/*
 * Loads a stage grid of columns × rows cells, kept as three parallel byte arrays, and maps
 * world-pixel positions onto its cells. After read fills it, getCell, setCell and isBlocked go
 * through cellAt, draw paints what a camera sees, and reset clears Game.map's occupant layer.
 */
package com.beltedor.mainsrc;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * A stage's tile map in three layers: 0 the tiles (colour indexes into GameConstants.palette), 1
 * which actor stands on a cell, 2 the tile types (0 floor, 1 blocked, 2 and 3 push x by +3 and -3).
 * Positions are in world pixels.
 */
public final class GameMap {
    public int columns;
    public int rows;
    public int tileWidth;
    public int tileHeight;
    public byte[] tiles;
    public byte[] occupants;
    public byte[] tileTypes;
    private int spawnX;
    private int spawnY;

    /** Layout: columns, rows, tile width and height, the tiles, the tile types, the spawn point. */
    public static GameMap read(DataInputStream in) throws IOException {
        GameMap map = new GameMap();
        map.columns = in.readShort();
        map.rows = in.readShort();
        map.tileWidth = in.readShort();
        map.tileHeight = in.readShort();
        map.tiles = new byte[map.columns * map.rows];
        in.readFully(map.tiles);
        map.tileTypes = new byte[map.tiles.length];
        in.readFully(map.tileTypes);
        // The occupant layer is not in the stream; it starts all zero, sized like the tile layer.
        map.occupants = new byte[map.tiles.length];
        map.spawnX = in.readShort();
        map.spawnY = in.readShort();
        return map;
    }

    /**
     * Any layer other than 0 or 1 selects the tile types.
     */
    private byte[] layer(byte layer) {
        return layer == 0 ? tiles : layer == 1 ? occupants : tileTypes;
    }

    /** The cell under x, y, or -1 outside the map. */
    private int cellAt(int x, int y) {
        // The pixel-size check keeps the column below columns and the row below rows. With
        // 16-pixel tiles and 10 columns, x 35, y 20 gives cell 1 * 10 + 2 = 12.
        if (x < 0 || y < 0 || x >= getWidth() || y >= getHeight()) {
            return -1;
        }
        return y / tileHeight * columns + x / tileWidth;
    }

    /** The value of layer at x, y; 1 (blocked) outside the map. */
    public int getCell(byte layer, int x, int y) {
        int cell = cellAt(x, y);
        // Every layer reads 1 off the map, so isBlocked treats everything beyond the edges as
        // wall.
        return cell < 0 ? 1 : layer(layer)[cell];
    }

    public void setCell(byte layer, int x, int y, byte value) {
        int cell = cellAt(x, y);
        if (cell >= 0) {
            layer(layer)[cell] = value;
        }
    }

    public int getWidth() {
        return columns * tileWidth;
    }

    public int getHeight() {
        return rows * tileHeight;
    }

    public boolean isBlocked(int x, int y) {
        return getCell((byte) 2, x, y) == 1;
    }

    public int getSpawnX() {
        return spawnX;
    }

    public int getSpawnY() {
        return spawnY;
    }

    /** Draws the tiles the camera at cameraX, cameraY sees. */
    public void draw(Graphics g, int cameraX, int cameraY) {
        // The first row is the one holding cameraY, clamped to 0, and the loop stops at the first
        // row whose top reaches the screen's bottom; columns work the same. With cameraY 40 and
        // 16-pixel tiles, row 2 comes first, drawn at y -8.
        for (int row = Math.max(0, cameraY / tileHeight); row < rows && row * tileHeight < cameraY + GameConstants.screenHeight; ++row) {
            for (int column = Math.max(0, cameraX / tileWidth); column < columns && column * tileWidth < cameraX + GameConstants.screenWidth; ++column) {
                // The & 15 keeps the index in 0..15 for any byte, so -3 gives 13.
                g.setColor(GameConstants.palette[tiles[row * columns + column] & 15]);
                g.fillRect(column * tileWidth - cameraX, row * tileHeight - cameraY, tileWidth, tileHeight);
            }
        }
    }

    /** Nobody stands anywhere on the current map. */
    public static void reset() {
        if (Game.map != null) {
            // A new zeroed array empties every cell at once; with no map loaded nothing happens.
            Game.map.occupants = new byte[Game.map.tiles.length];
        }
    }
}
