/*
 * Loads task definitions from a binary stream into a shared static array indexed by each record's
 * byte id, with up to four optional numeric ranges per task. Entries stay null until loadTasks
 * fills them, and read errors escape unchecked.
 */
package com.beltedor.mainsrc;

import java.io.DataInputStream;

/** Static task definition table. */
public final class TaskInfo {

    /**
     * Byte ids 0 to 126 fit; a negative id or 127 throws out of bounds.
     */
    public static TaskInfo[] tasks = new TaskInfo[127];
    public static int selectedId = -1;

    public static String labelText1 = "\u4efb\u52a1\u7b80\u4ecb:";
    public static String labelText2 = "\u4efb\u52a1\u5956\u52b1:";

    public byte type = -1;
    public String name, description, target, reward;

    /**
     * Min fields keep -32768 unless their block's flag byte is 1.
     */
    public short minA = -32768, maxA;
    public byte modeA;
    public short minB = -32768, maxB;
    public byte modeB;
    public short minC = -32768, maxC;
    public short minD = -32768, maxD;

    public short sortOrder;

    /** Reads the task records; each optional block is present when its flag byte is 1. */
    public static void loadTasks(DataInputStream in) {
        try {
            int count = in.readShort();
            for (int i = 0; i < count; i++) {
                byte idx = in.readByte();
                byte type = in.readByte();
                // A repeated id replaces the earlier entry.
                TaskInfo t = tasks[idx] = new TaskInfo();
                t.type = type;
                t.name = in.readUTF();
                t.description = in.readUTF();
                t.target = in.readUTF();
                t.reward = in.readUTF();
                // Blocks A and B read min, mode, max, so this order must match the stream layout.
                if (in.readByte() == 1) { t.minA = in.readShort(); t.modeA = in.readByte(); t.maxA = in.readShort(); }
                if (in.readByte() == 1) { t.minB = in.readShort(); t.modeB = in.readByte(); t.maxB = in.readShort(); }
                if (in.readByte() == 1) { t.minC = in.readShort(); t.maxC = in.readShort(); }
                if (in.readByte() == 1) { t.minD = in.readShort(); t.maxD = in.readShort(); }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /** Rethrows any throwable without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Erasure makes the cast unchecked, so the original throwable, even a checked IOException,
        // propagates unchanged.
        throw (T) thrown;
    }
}
