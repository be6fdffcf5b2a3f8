/*
 * Saves one hero and several global game tables to a single binary file, and restores them from
 * it. saveGame and loadGame open either the external save file or the app-private "save.yssg", and
 * then hand the stream to writeState or readState. The layout is purely positional: no field names
 * or version are stored, so readState must consume every value in exactly the order writeState
 * emits it, and any change has to be made in both. writeState reads from Game.player, while
 * readState builds a fresh Player into heroes[0] and writes directly into static fields of Game,
 * SlotScreen, TaskInfo, GameTimers and MainMenuScreen. Any exception is printed and swallowed, so
 * callers never learn whether a save or load failed.
 */
package com.beltedor.mainsrc;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;

public final class SaveManager {

    /**
     * Has length 1. readState always fills index 0, and deleteSave clears index mode-1, so any
     * mode other than 1 would index out of bounds.
     */
    public static Player[] heroes;
    public static byte mode;
    /**
     * First value in the file, written and restored as-is.
     */
    public static boolean saved;
    public static int stage;
    public static String[] paths;

    static {
        SaveManager.mode = 1;
        SaveManager.heroes = new Player[1];
        SaveManager.saved = false;
        SaveManager.paths = null;
    }

    /**
     * Does nothing; the static initializer has already set every default.
     */
    public static void init() {
    }

    /**
     * Forgets the current slot's hero and empties the save file, which then reads as no save.
     */
    public static final void deleteSave() {
        SaveManager.heroes[SaveManager.mode - 1] = null;
        try {
            // The storage check picks the file location in the same way saveGame and loadGame do.
            // If the storage state differs between calls, they work on different files.
            if (Environment.getExternalStorageState().equals("mounted")) {
                // A FileOutputStream opened without append truncates the file to zero bytes. The
                // next readState then fails at its first readBoolean with an EOFException, which
                // loadGame catches.
                new FileOutputStream(MotorEngineActivityMidlet.instance.saveFile).close();
            } else {
                // Mode 0 is Context.MODE_PRIVATE, which also truncates the private file.
                MotorEngineActivityMidlet.instance.openFileOutput("save.yssg", 0).close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rejects a negative count, or one above limit, before it is used to size an array or drive a
     * loop. For example, with limit 10 a count of 11 throws, which aborts readState.
     */
    private static int readCount(final DataInputStream dataInputStream, final int limit) throws IOException {
        final int count = dataInputStream.readInt();
        if (count < 0 || count > limit) {
            throw new IOException("Invalid count in save data: " + count);
        }
        return count;
    }

    // Reads the fields in the same order writeState writes them.
    private static void readState(final DataInputStream dataInputStream) throws IOException {
        SaveManager.saved = dataInputStream.readBoolean();
        // heroes[0] is replaced before any hero field is read. If a later read throws, heroes[0]
        // keeps a partly filled Player, and the static tables already read keep their new values.
        SaveManager.heroes[0] = null;
        SaveManager.heroes[0] = new Player();
        SaveManager.heroes[0].levelProgress = dataInputStream.readInt();
        System.out.println("读取的主角当前经验：" + SaveManager.heroes[0].levelProgress);
        SaveManager.heroes[0].levelThreshold = dataInputStream.readInt();
        SaveManager.heroes[0].flags = dataInputStream.readByte();
        SaveManager.heroes[0].completed = dataInputStream.readBoolean();
        SaveManager.heroes[0].modeSelected = dataInputStream.readBoolean();
        SaveManager.heroes[0].aggroActive = dataInputStream.readBoolean();
        // Each id takes 4 bytes, so the count may not exceed the remaining bytes divided by 4.
        // With 40 bytes left, at most 10 ids are accepted.
        SaveManager.heroes[0].nearbyActorIds = new int[readCount(dataInputStream, dataInputStream.available() / 4)];
        for (int i = 0; i < SaveManager.heroes[0].nearbyActorIds.length; ++i) {
            SaveManager.heroes[0].nearbyActorIds[i] = dataInputStream.readInt();
        }
        SaveManager.heroes[0].animTick = dataInputStream.readInt();
        // If the new Player already has counters, the count may not exceed that array's
        // length and values fill it in place. Otherwise the array is sized from the file, bounded
        // by the remaining bytes.
        final int attributeCount = readCount(dataInputStream, SaveManager.heroes[0].counters == null
                ? dataInputStream.available() / 2 : SaveManager.heroes[0].counters.length);
        if (SaveManager.heroes[0].counters == null) {
            SaveManager.heroes[0].counters = new short[attributeCount];
        }
        for (int j = 0; j < attributeCount; ++j) {
            SaveManager.heroes[0].counters[j] = dataInputStream.readShort();
        }
        // This count is not bounded. Each entry holds an attributes array and then a stats array,
        // and the map key is not stored in the file but rebuilt from item.getKey() after the
        // arrays are read.
        for (int equippedCount = dataInputStream.readInt(), k = 0; k < equippedCount; ++k) {
            final Item item = new Item();
            item.attributes = EngineUtils.readArray(dataInputStream);
            item.stats = EngineUtils.readArray(dataInputStream);
            SaveManager.heroes[0].equipped.put(String.valueOf(item.getKey()), item);
        }
        // Inventory entries carry only attributes, matching what writeState writes for them.
        for (int inventoryCount = dataInputStream.readInt(), l = 0; l < inventoryCount; ++l) {
            final Item item = new Item();
            item.attributes = EngineUtils.readArray(dataInputStream);
            SaveManager.heroes[0].inventory.put(String.valueOf(item.getKey()), item);
        }
        // The count may not exceed the new Player's skills array. Slots past the count keep
        // whatever that Player already holds. bonus is not in the file, so each restored node
        // keeps its constructor value of 0.
        for (int skillCount = readCount(dataInputStream, SaveManager.heroes[0].skills.length), n = 0; n < skillCount; ++n) {
            // The constructor argument is replaced at once by setLevel. The six setters run in the
            // same order writeState uses for the six getters.
            final SkillNode skillNode = new SkillNode(n);
            skillNode.setLevel(dataInputStream.readShort());
            skillNode.setPoints(dataInputStream.readShort());
            skillNode.setEnabled(dataInputStream.readBoolean());
            skillNode.setAccumulated(dataInputStream.readShort());
            skillNode.setMaxLevel(dataInputStream.readShort());
            skillNode.setRange(dataInputStream.readShort());
            SaveManager.heroes[0].skills[n] = skillNode;
        }
        // Attributes and derived stats are shorts, so each count is bounded by the remaining bytes
        // divided by 2.
        final int talentCount = readCount(dataInputStream, dataInputStream.available() / 2);
        SaveManager.heroes[0].attributes = new short[talentCount];
        for (int n2 = 0; n2 < talentCount; ++n2) {
            SaveManager.heroes[0].attributes[n2] = dataInputStream.readShort();
        }
        final int derivedCount = readCount(dataInputStream, dataInputStream.available() / 2);
        SaveManager.heroes[0].derivedStats = new short[derivedCount];
        for (int n3 = 0; n3 < derivedCount; ++n3) {
            SaveManager.heroes[0].derivedStats[n3] = dataInputStream.readShort();
        }
        // companionCount is stored apart from the number of companion entries that follow, and the
        // two may differ.
        SaveManager.heroes[0].companionCount = dataInputStream.readInt();
        for (int companionTotal = dataInputStream.readInt(), n4 = 0; n4 < companionTotal; ++n4) {
            final int companionIndex = dataInputStream.readInt();
            final General general = new General();
            general.index = companionIndex;
            general.counters = EngineUtils.readArray(dataInputStream);
            general.attributes = EngineUtils.readArray(dataInputStream);
            // counters needs at least 18 entries here. A value of 5 at index 17 marks the
            // companion as neutral.
            general.isNeutral = (general.counters[17] == 5);
            SaveManager.heroes[0].companions.put(String.valueOf(companionIndex), general);
        }
        // The mount is saved as a companion index and resolved through the companions map just
        // filled. A save with no mount wrote 0, so this looks up key "0".
        SaveManager.heroes[0].activeMount = (General) SaveManager.heroes[0].companions.get(String.valueOf(dataInputStream.readInt()));
        // The number of masks is not stored. The loop runs over the new Player's slotMasks length,
        // which must equal the length when the file was written.
        for (int n5 = 0; n5 < SaveManager.heroes[0].slotMasks.length; ++n5) {
            SaveManager.heroes[0].slotMasks[n5] = EngineUtils.readIntArray(dataInputStream);
        }
        Game.difficulty = dataInputStream.readByte();
        SlotScreen.lastMenu = dataInputStream.readByte();
        // These fixed-size tables (13x2 bytes, 80 ints and 15 ints) have their sizes hard-coded
        // here and in writeState, and the backing arrays must be at least that large.
        for (int n6 = 0; n6 < 13; ++n6)
            for (int n7 = 0; n7 < 2; ++n7) {
                SlotScreen.stageUnlocks[n6][n7] = dataInputStream.readByte();
            }
        for (int n8 = 0; n8 < 80; ++n8) {
            SlotScreen.stageCounts[n8] = dataInputStream.readInt();
        }
        for (int n9 = 0; n9 < 15; ++n9) {
            SlotScreen.slotIconIndex[n9] = dataInputStream.readInt();
        }
        Game.currentChapter = dataInputStream.readInt();
        // Only a positive chapter also sets selectedId, chapterType and chapterCode. A value of 0
        // or less leaves them as they were.
        if (Game.currentChapter > 0) {
            TaskInfo.selectedId = Game.currentChapter;
            Game.chapterType = 2;
            Game.chapterCode = 194;
        }
        // writeState always writes the count 100, so bgShorts must have at least 100 entries, or
        // readCount rejects the count.
        for (int bgCount = readCount(dataInputStream, Game.bgShorts.length), n10 = 0; n10 < bgCount; ++n10) {
            Game.bgShorts[n10] = dataInputStream.readShort();
        }
        // Only non-null task slots consume a short, as on write, so the same task slots must be
        // null when loading as when saving.
        for (int taskCount = readCount(dataInputStream, TaskInfo.tasks.length), n11 = 0; n11 < taskCount; ++n11) {
            if (TaskInfo.tasks[n11] != null) {
                TaskInfo.tasks[n11].sortOrder = dataInputStream.readShort();
            }
        }
        Game.giftFlag = dataInputStream.readBoolean();
        for (int n12 = 0; n12 < 4; ++n12) {
            GameTimers.elapsedTimes[n12] = dataInputStream.readInt();
        }
        for (int n13 = 0; n13 < 18; ++n13) {
            GameTimers.flags[n13] = dataInputStream.readBoolean();
        }
        // gold is stored after the timer data rather than with the other hero fields.
        SaveManager.heroes[0].gold = dataInputStream.readInt();
        for (int savedCount = dataInputStream.readInt(), n14 = 0; n14 < savedCount; ++n14) {
            final Item item = new Item();
            item.attributes = EngineUtils.readArray(dataInputStream);
            // Entries are added to the existing static maps without clearing them first. Entries
            // already present and absent from the file therefore remain.
            MainMenuScreen.savedEntries.put(String.valueOf(item.getKey()), item);
        }
        for (int entryCount = dataInputStream.readInt(), n15 = 0; n15 < entryCount; ++n15) {
            final Item item = new Item();
            item.attributes = EngineUtils.readArray(dataInputStream);
            item.stats = EngineUtils.readArray(dataInputStream);
            MainMenuScreen.entriesById.put(String.valueOf(item.getKey()), item);
        }
    }

    /**
     * Writes from Game.player. The order of writes here defines the file layout that
     * readState follows.
     */
    private static void writeState(final DataOutputStream dataOutputStream) throws IOException {
        dataOutputStream.writeBoolean(SaveManager.saved);
        dataOutputStream.writeInt(Game.player.levelProgress);
        System.out.print("存储的主角当前经验：" + Game.player.levelProgress);
        dataOutputStream.writeInt(Game.player.levelThreshold);
        dataOutputStream.writeByte(Game.player.flags);
        dataOutputStream.writeBoolean(Game.player.completed);
        dataOutputStream.writeBoolean(Game.player.modeSelected);
        dataOutputStream.writeBoolean(Game.player.aggroActive);
        // A null id array is written as count 0, and readState turns it back into an empty array
        // rather than null.
        if (Game.player.nearbyActorIds != null) {
            dataOutputStream.writeInt(Game.player.nearbyActorIds.length);
            for (int i = 0; i < Game.player.nearbyActorIds.length; ++i) {
                dataOutputStream.writeInt(Game.player.nearbyActorIds[i]);
            }
        } else {
            dataOutputStream.writeInt(0);
        }
        dataOutputStream.writeInt(Game.player.animTick);
        // counters, skills, attributes and derivedStats must be non-null. Each is written with
        // its length first.
        dataOutputStream.writeInt(Game.player.counters.length);
        for (int j = 0; j < Game.player.counters.length; ++j) {
            dataOutputStream.writeShort(Game.player.counters[j]);
        }
        // Each map is written as its size followed by its entries in enumeration order. The keys
        // themselves are not written.
        final Enumeration keys = Game.player.equipped.keys();
        dataOutputStream.writeInt(Game.player.equipped.size());
        while (keys.hasMoreElements()) {
            final Item item = (Item) Game.player.equipped.get(keys.nextElement());
            EngineUtils.writeArray(item.attributes, dataOutputStream);
            EngineUtils.writeArray(item.stats, dataOutputStream);
        }
        final Enumeration inventoryKeys = Game.player.inventory.keys();
        dataOutputStream.writeInt(Game.player.inventory.size());
        while (inventoryKeys.hasMoreElements()) {
            EngineUtils.writeArray(((Item) Game.player.inventory.get(inventoryKeys.nextElement())).attributes, dataOutputStream);
        }
        dataOutputStream.writeInt(Game.player.skills.length);
        for (int k = 0; k < Game.player.skills.length; ++k) {
            final SkillNode skillNode = Game.player.skills[k];
            dataOutputStream.writeShort(skillNode.getLevel());
            dataOutputStream.writeShort(skillNode.getPoints());
            dataOutputStream.writeBoolean(skillNode.isEnabled());
            dataOutputStream.writeShort(skillNode.getAccumulated());
            dataOutputStream.writeShort(skillNode.getMaxLevel());
            dataOutputStream.writeShort(skillNode.getRange());
        }
        dataOutputStream.writeInt(Game.player.attributes.length);
        for (int l = 0; l < Game.player.attributes.length; ++l) {
            dataOutputStream.writeShort(Game.player.attributes[l]);
        }
        dataOutputStream.writeInt(Game.player.derivedStats.length);
        for (int n = 0; n < Game.player.derivedStats.length; ++n) {
            dataOutputStream.writeShort(Game.player.derivedStats[n]);
        }
        final Enumeration companionKeys = Game.player.companions.keys();
        // companionCount is written before the actual number of entries, and readState reads the
        // two in this order.
        dataOutputStream.writeInt(Game.player.companionCount);
        dataOutputStream.writeInt(Game.player.companions.size());
        while (companionKeys.hasMoreElements()) {
            final String s = (String) companionKeys.nextElement();
            final General general = (General) Game.player.companions.get(s);
            // Companion keys must parse as ints. Otherwise parseInt throws, the save stops
            // part-way, and saveGame catches the exception.
            dataOutputStream.writeInt(Integer.parseInt(s));
            EngineUtils.writeArray(general.counters, dataOutputStream);
            EngineUtils.writeArray(general.attributes, dataOutputStream);
        }
        // When there is no mount, 0 stands in its place in the file.
        if (Game.player.activeMount != null) {
            dataOutputStream.writeInt(Game.player.activeMount.index);
        } else {
            dataOutputStream.writeInt(0);
        }
        for (int n2 = 0; n2 < Game.player.slotMasks.length; ++n2) {
            EngineUtils.writeArray(Game.player.slotMasks[n2], dataOutputStream);
        }
        dataOutputStream.writeByte(Game.difficulty);
        dataOutputStream.writeByte(SlotScreen.lastMenu);
        for (int n3 = 0; n3 < 13; ++n3)
            for (int n4 = 0; n4 < 2; ++n4) {
                dataOutputStream.writeByte(SlotScreen.stageUnlocks[n3][n4]);
            }
        for (int n5 = 0; n5 < 80; ++n5) {
            dataOutputStream.writeInt(SlotScreen.stageCounts[n5]);
        }
        for (int n6 = 0; n6 < 15; ++n6) {
            dataOutputStream.writeInt(SlotScreen.slotIconIndex[n6]);
        }
        dataOutputStream.writeInt(Game.currentChapter);
        // The count is always 100, whatever the length of bgShorts.
        dataOutputStream.writeInt(100);
        for (int n7 = 0; n7 < 100; ++n7) {
            dataOutputStream.writeShort(Game.bgShorts[n7]);
        }
        // The full array length is written, but only non-null tasks add a short. readState skips
        // the same null slots.
        dataOutputStream.writeInt(TaskInfo.tasks.length);
        for (int n8 = 0; n8 < TaskInfo.tasks.length; ++n8) {
            if (TaskInfo.tasks[n8] != null) {
                dataOutputStream.writeShort(TaskInfo.tasks[n8].sortOrder);
            }
        }
        // From here on heroes[0] refers to the same Player object as Game.player.
        SaveManager.heroes[0] = Game.player;
        dataOutputStream.writeBoolean(Game.giftFlag);
        for (int n9 = 0; n9 < 4; ++n9) {
            dataOutputStream.writeInt(GameTimers.elapsedTimes[n9]);
        }
        for (int n10 = 0; n10 < 18; ++n10) {
            dataOutputStream.writeBoolean(GameTimers.flags[n10]);
        }
        dataOutputStream.writeInt(Game.player.gold);
        final Enumeration savedKeys = MainMenuScreen.savedEntries.keys();
        dataOutputStream.writeInt(MainMenuScreen.savedEntries.size());
        while (savedKeys.hasMoreElements()) {
            EngineUtils.writeArray(((Item) MainMenuScreen.savedEntries.get(savedKeys.nextElement())).attributes, dataOutputStream);
        }
        final Enumeration entryKeys = MainMenuScreen.entriesById.keys();
        dataOutputStream.writeInt(MainMenuScreen.entriesById.size());
        while (entryKeys.hasMoreElements()) {
            final Item item = (Item) MainMenuScreen.entriesById.get(entryKeys.nextElement());
            EngineUtils.writeArray(item.attributes, dataOutputStream);
            EngineUtils.writeArray(item.stats, dataOutputStream);
        }
    }

    /**
     * Opening the stream truncates the previous save before writing begins. If writeState throws
     * midway, the file keeps only the bytes written so far.
     */
    public static void saveGame() {
        FileOutputStream openFileOutput = null;
        DataOutputStream dataOutputStream = null;
        if (Environment.getExternalStorageState().equals("mounted")) {
            try {
                openFileOutput = new FileOutputStream(MotorEngineActivityMidlet.instance.saveFile);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return;
            }
        } else {
            try {
                openFileOutput = MotorEngineActivityMidlet.instance.openFileOutput("save.yssg", 0);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return;
            }
        }
        dataOutputStream = new DataOutputStream(openFileOutput);
        try {
            writeState(dataOutputStream);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // DataOutputStream adds no buffer, so the bytes are already in the file stream
                // when it is closed.
                openFileOutput.close();
                dataOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A missing file ends with FileNotFoundException and returns without touching any state.
     */
    public static void loadGame() {
        FileInputStream openFileInput = null;
        DataInputStream dataInputStream = null;
        if (Environment.getExternalStorageState().equals("mounted")) {
            try {
                System.out.print("读取的文件路径是：" + MotorEngineActivityMidlet.instance.saveFile.toString());
                openFileInput = new FileInputStream(MotorEngineActivityMidlet.instance.saveFile);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return;
            }
        } else {
            try {
                openFileInput = MotorEngineActivityMidlet.instance.openFileInput("save.yssg");
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return;
            }
        }
        dataInputStream = new DataInputStream(openFileInput);
        try {
            // A short or corrupt file throws inside readState. Fields read before the failure keep
            // their new values.
            readState(dataInputStream);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                openFileInput.close();
                dataInputStream.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
