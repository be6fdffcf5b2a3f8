package com.beltedor.mainsrc;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Loads five tables from one resource. Each section starts with a category count, and each
 * category with its own entry count, all as big-endian shorts.
 */
public final class DataLoader {
    static short[][][] positionTable;
    static short[][][] itemStatTable;
    static short[][][] quintTable;
    static short[][] bitmapData;
    static short[][][] routeTable;

    public static void load() {
        try {
            DataInputStream data =
                    new DataInputStream(EngineUtils.openResource("kk.bin"));
            // The five reads must keep this order. The stream has no section markers, so each
            // reader starts where the previous one stopped.
            DataInputStream in = new DataInputStream(data);
            // Category 0: triple table
            positionTable = readTriples(in);
            // Category 1: item stat records (14 values per entry)
            itemStatTable = readItemStats(in);
            // Category 2: quintet tables
            quintTable = readQuints(in);
            // Category 3: byte data (element count doubled)
            bitmapData = readByteData(in);
            // Category 4: triple table
            routeTable = readRoutes(in);
            in.close();
        } catch (Exception exception) {
            // Any read error, including a negative count, ends loading here. Tables read before
            // the failure keep their new values; later ones are not assigned.
            exception.printStackTrace();
        }

    }

    /**
     * Reads a table from the stream. Each entry is a 2D table of
     * shorts with 3 values per row.
     *
     * @param in the data stream to read from
     * @return categorized triple data
     */
    private static short[][][] readTriples(DataInputStream in) throws IOException {
        // Counts are signed shorts, so at most 32767 categories; a negative count throws
        // NegativeArraySizeException.
        short categoryCount = in.readShort();
        short[][][] result = new short[categoryCount][][];

        for (int i = 0; i < categoryCount; i++) {
            short entryCount = in.readShort();
            short[][] entry = new short[entryCount][];

            for (int j = 0; j < entryCount; j++) {
                // Rows are always exactly three shorts; the file stores no row length.
                short[] coords = new short[3];
                for (int k = 0; k < 3; k++) {
                    coords[k] = in.readShort();
                }
                entry[j] = coords;
            }
            result[i] = entry;
        }
        return result;
    }

    /**
     * Reads item stat records from the stream. Each record has 14 stat values.
     * Stat index 4 has angle correction applied:
     * if negative, add 360 first, then: value = 256 - degrees * 256 / 360.
     *
     * @param in the data stream to read from
     * @return categorized item stat data
     */
    private static short[][][] readItemStats(DataInputStream in) throws IOException {
        short categoryCount = in.readShort();
        short[][][] result = new short[categoryCount][][];

        for (int i = 0; i < categoryCount; i++) {
            short entryCount = in.readShort();
            short[][] entries = new short[entryCount][];

            for (int j = 0; j < entryCount; j++) {
                // 14 stat values per item
                short[] stats = new short[14];
                stats[0] = in.readShort();
                stats[1] = in.readShort();
                stats[2] = in.readShort();
                stats[3] = in.readShort();

                // Stat 4: angle with correction
                stats[4] = in.readShort();
                if (stats[4] < 0) {
                    stats[4] += 360;
                }
                // Maps degrees to 256 steps running the other way, in int arithmetic. 90 gives 256
                // - 64 = 192, -90 becomes 270 and gives 64, and 0 gives 256.
                stats[4] = (short) (256 - stats[4] * 256 / 360);

                stats[5] = in.readShort();
                stats[6] = in.readShort();
                stats[7] = in.readShort();
                stats[8] = in.readShort();
                stats[9] = in.readShort();
                stats[10] = in.readShort();
                stats[11] = in.readShort();
                stats[12] = in.readShort();
                stats[13] = in.readShort();

                entries[j] = stats;
            }
            result[i] = entries;
        }
        return result;
    }

    /**
     * Reads quintet tables (5 shorts per row) from the stream.
     *
     * @param in the data stream to read from
     * @return categorized quintet data
     */
    private static short[][][] readQuints(DataInputStream in) throws IOException {
        short categoryCount = in.readShort();
        short[][][] result = new short[categoryCount][][];

        for (int i = 0; i < categoryCount; i++) {
            short entryCount = in.readShort();
            short[][] entries = new short[entryCount][];

            for (int j = 0; j < entryCount; j++) {
                short[] values = new short[5];
                for (int k = 0; k < 5; k++) {
                    values[k] = in.readShort();
                }
                entries[j] = values;
            }
            result[i] = entries;
        }
        return result;
    }

    /**
     * Reads byte data from the stream. Each element is stored as a
     * byte widened to short, and the element count is doubled.
     *
     * @param in the data stream to read from
     * @return categorized data
     */
    private static short[][] readByteData(DataInputStream in) throws IOException {
        short categoryCount = in.readShort();
        short[][] result = new short[categoryCount][];

        for (int i = 0; i < categoryCount; i++) {
            // The stored count is half the number of bytes that follow: a stored 5 means 10 bytes.
            int elementCount = in.readShort() << 1;
            short[] values = new short[elementCount];

            for (int j = 0; j < elementCount; j++) {
                // readByte is signed, so every widened value lies in -128..127.
                values[j] = in.readByte();
            }
            result[i] = values;
        }
        return result;
    }

    /**
     * Reads route tables (3 shorts per row) from the stream.
     *
     * @param in the data stream to read from
     * @return categorized route data
     */
    private static short[][][] readRoutes(DataInputStream in) throws IOException {
        // Same layout as readTriples, but read as its own section after the byte data.
        short categoryCount = in.readShort();
        short[][][] result = new short[categoryCount][][];

        for (int i = 0; i < categoryCount; i++) {
            short entryCount = in.readShort();
            short[][] entries = new short[entryCount][];

            for (int j = 0; j < entryCount; j++) {
                short[] coords = new short[3];
                for (int k = 0; k < 3; k++) {
                    coords[k] = in.readShort();
                }
                entries[j] = coords;
            }
            result[i] = entries;
        }
        return result;
    }
}
