/*
 * Describes one inventory entry as two short arrays: attributes holds the type, table index, key,
 * level and effect settings, and stats holds the values shown or used. Most getters switch on
 * attributes[0] (0, 1 or 2) and read row attributes[1] of the matching GameData table, so both
 * values must stay within those tables' bounds. create fills a new item from GameData and
 * Game.modeChoice, and listByCategory builds one level's list through create. getInfo assembles
 * display text from the getters and the static name tables.
 */
package com.beltedor.mainsrc;

public final class Item {
    //attributes:
    //0-type
    //1-index
    //3-key
    //4-level
    //11-index into requiredLevels
    //
    //for item:
    //stats[0-11] is the initial stats.
    //
    public final static int[] levelMultipliers = {
        1, 3
    };

    /**
     * 获取该道具的名字。
     *
     * @return 道具名。
     */
    public final String getName() {
        StringBuffer buffer = new StringBuffer();
        // Each type reads column 0 of its own text table at row attributes[1]. Any type outside 0
        // to 2 gets the fixed default name.
        switch (attributes[0]) {
        case 0:
            buffer.append(GameData.equipmentText[attributes[1]][0]);
            break;

        case 1:
            buffer.append(GameData.itemText[attributes[1]][0]);
            break;

        case 2:
            buffer.append(GameData.type2ItemText[attributes[1]][0]);
            break;

        default:
            buffer.append("未命名");
        }
        return buffer.toString();
    }

    /**
     * 获取该道具的描述。
     *
     * @return 道具描述的字符串。
     */
    public final String getDescription() {
        String description;
        // Type 0 items of kind 0 build a line from stats[4] and two sums (stats 7, 11 and 9 of 5,
        // 0 and 3 give 8). Other type 0 kinds, and types 1 and 2, read column 1 of their text
        // table instead.
        switch (attributes[0]) {
        case 2:
            description = GameData.type2ItemText[attributes[1]][1];
            break;

        case 0:
            description = getKind() == 0
                 ? "\u653B\u51FB+ " +
                 stats[4] + "&" +
                 "\u7279\u6548" + "\u653B\u51FB " +
                 (stats[7] + stats[11] + stats[9]) +
                 "&\u7279\u6548\u51E0\u7387 " +
                 (stats[6] + stats[10] + stats[8])
                 : GameData.equipmentText[attributes[1]][1];
            break;

        case 1:
            description = GameData.itemText[attributes[1]][1];
            break;

        case 3:
        default:
            description = "\u65E0\u63CF\u8FF0";
        }
        return description;
    }

    public final String getCode() {
        String code;
        // Reads column 2 of the type's text table. Types other than 0 to 2 fall back to the same
        // fixed text that getDescription uses for them.
        switch (attributes[0]) {
        case 0:
            // equipment
            code = GameData.equipmentText[attributes[1]][2];
            break;

        case 1:
            code = GameData.itemText[attributes[1]][2];
            break;

        case 2:
            code = GameData.type2ItemText[attributes[1]][2];
            break;

        case 3:
        default:
            code = "\u65E0\u63CF\u8FF0";
        }
        return code;
    }

    /**
     * The three stone tables have four entries each, at matching positions. upgradeMessages is a
     * separate set of three messages.
     */
    public static final String[] stoneNames =
            new String[] {"攻击石", "防御石", "暴击石", "宝箱之石"};

    public static final String[] upgradeStatNames =
            new String[] {"攻击力", "防御力", "暴击率", "宝箱等级"};

    public static final String[] stoneEffectTexts =
            new String[] {"攻击+10%", "防御+4", "暴击+2%", "宝箱升一级"};
    public static final String[] upgradeMessages =
            new String[] {"\u8BE5\u6B66\u5668\u5DF2\u5230\u9876\u7EA7\u002C\u4E0D\u80FD\u5347\u7EA7\u4E86\u002E", "\u5B9D\u77F3\u4E0D\u8DB3\u002C\u4E0D\u80FD\u5347\u7EA7\u002E", "\u606D\u559C\u4F60\u002C\u5347\u7EA7\u6210\u529F\u4E86\u0021"};
    /**
     * describe indexes this by stat position, so it needs at least 12 entries (the length of
     * stats) and no fewer than any itemStats row.
     */
    public static String[] statNames =
            new String[] {"\u751F\u547D\u503C", "\u6700\u5927\u751F\u547D\u503C", "\u4F53\u529B\u503C", "\u6700\u5927\u4F53\u529B\u503C", "\u653B\u51FB\u529B", "\u9632\u5FA1\u529B", "\u66B4\u51FB\u7387", "\u79FB\u52A8\u901F\u7387", "\u7279\u6B8A\u6548\u679C\u6982\u7387", "\u653B\u51FB\u52A0\u6210", "\u9632\u5FA1\u52A0\u6210", "\u7ECF\u9A8C"};
    /**
     * Indexed by attributes[11], which create sets from Game.modeChoice. Like
     * levelMultipliers it has two entries, so that level must be 0 or 1.
     */
    public static short[] requiredLevels = new short[] {0, 30};

    /**
     * 测试两个对象是否等价。
     *
     * @param object 比较的对象。
     * @return 若两个对象相等，返回true，否则返回false。
     */
    @Override
    public final boolean equals(Object object) {
        // The same reference, or an Item with equal getName text, counts as equal, so items of
        // different types or levels that share a name match. Anything that is not an Item,
        // including null, gives false because instanceof is false for null.
        return (object instanceof Item ? this ==
                object ||
                getName().equals( ( (Item) object).getName()) : false);
    }

    /**
     * create sets attributes[5] to 10 for type 0 and to 6 for type 1. getInfo reads attributes[7]
     * to [10] as the effect percent, the effect choice and the two timings.
     */
    public short[] attributes = new short[12];
    /**
     * For type 0 this array is the item's own scaled copy. getStats hands it out directly, so
     * writes through its result change this item.
     */
    public short[] stats = new short[12];

    public final short getType() {
        return attributes[0];
    }

    public final short getIndex() {
        return attributes[1];
    }

    public final short getKind() {
        short val = -1;

        // Types 0 and 1 read column 3 of their info row, while type 2 reads column 1. Any other
        // type gives -1.
        switch (attributes[0]) {
        case 0:
            val = GameData.equipmentInfo[attributes[1]][3];
            break;

        case 1:
            val = GameData.itemInfo[attributes[1]][3];
            break;

        case 2:
            val = GameData.type2ItemInfo[attributes[1]][1];
        }
        return val;
    }

    public final short getIcon() {
        short val = 0;

        // Reads column 0 of the info row. Type 3 gives 0, and any type outside 0 to 3 gives -1.
        switch (attributes[0]) {
        case 0:
            val = GameData.equipmentInfo[attributes[1]][0];
            break;

        case 1:
            val = GameData.itemInfo[attributes[1]][0];
            break;

        case 2:
            val = GameData.type2ItemInfo[attributes[1]][0];
            break;

        case 3:
            break;

        default:
            val = -1;
            break;
        }

        return val;
    }

    public final short getTier() {
        short val = -1;

        // Reads column 2 of the info row, or gives -1 for types other than 0, 1 and 2.
        // getRequiredLevel adds its offset to this value.
        switch (attributes[0]) {
        default:
            break;

        case 0:
            val = GameData.equipmentInfo[attributes[1]][2];
            break;

        case 1:
            val = GameData.itemInfo[attributes[1]][2];
            break;

        case 2:
            val = GameData.type2ItemInfo[attributes[1]][2];
        }

        return val;
    }

    /**
     * Unit price, column 4 of the type's row; -1 for types other than 0, 1 and 2. Selling pays
     * half.
     */
    public final short getPrice() {
        short val = -1;

        switch (attributes[0]) {
        case 0:
            val = GameData.equipmentInfo[attributes[1]][4];
            break;

        case 1:
            val = GameData.itemInfo[attributes[1]][4];
            break;

        case 2:
            val = GameData.type2ItemInfo[attributes[1]][4];
        }

        return val;
    }

    /**
     * The hero level the item needs, as getInfo shows it.
     */
    public final int getRequiredLevel() {
        // Example: tier 5 with attributes[11] of 1 gives 5 + 30 = 35; with 0 it stays 5. A type
        // whose tier is -1 gives -1 plus the offset.
        return getTier() + requiredLevels[attributes[11]];
    }

    public final short[] getStats() {
        short[] result = null;
        // Types 1 and 2 return the GameData row itself, so writing into the result changes that
        // row for every item with the same index. Types outside 0 to 2 get null.
        switch (attributes[0]) {
        default:
            break;

        case 0:
            result = stats;
            break;

        case 1:
            result = GameData.itemStats[attributes[1]];
            break;

        case 2:
            result = GameData.type2ItemStats[attributes[1]];
            break;
        }

        return result;
    }

    public final short getMaxLevel() {
        short val = -1;
        // Type 2 reads column 6, while types 0 and 1 read column 1. Other types give -1.
        switch (attributes[0]) {
        case 0:
            val = GameData.equipmentInfo[attributes[1]][1];
            break;

        case 1:
            val = GameData.itemInfo[attributes[1]][1];
            break;

        case 2:
            val = GameData.type2ItemInfo[attributes[1]][6];
        }

        return val;
    }

    public final short getKey() {
        return attributes[3];
    }

    final String getInfo(boolean isNewCard) {

        StringBuffer s = new StringBuffer();

        int i;

        // isNewCard picks the layout. True separates fields with "&" and leads with the required
        // level; false uses two spaces and leads with the name and attributes[4]. Type 0 lists
        // each nonzero stat, with a percent sign after indexes 6, 8, 9 and 10. Type 1 output
        // depends on getKind, and any other type gives an empty string.
        switch (attributes[0]) {
            //equipment
        case 0:
            if (isNewCard) { // "&"-separated form
                s.append("\u9700\u8981\u7b49\u7ea7");
                s.append(getRequiredLevel());
                // Each nonzero stat is listed with its statNames entry. Positive values get an
                // explicit plus, and negative values keep their own minus sign.
                for (i = 0; i < stats.length; i++) {
                    if (stats[i] != 0) {
                        s.append("&");
                        s.append(statNames[i]);
                        s.append(stats[i] > 0 ? "+" : "");
                        s.append(stats[i]);
                        if (i == 6 || i == 8 || i == 9 || i == 10) {
                            s.append("%");
                        }
                    }
                }
                // The effect line appears only when attributes[7] is nonzero. The effect details
                // appear only when column 3 of the equipmentInfo row is 0, the value getKind returns
                // for type 0. attributes[8] picks the effect, and the durations come from
                // attributes[9] and attributes[10].
                if (attributes[7] != 0) {
                    s.append("&\u9664\u79FB\u52A8\u901F\u7387\u5916\u6240\u6709\u5C5E\u6027\u989D\u5916\u90FD\u52A0\u6210\u4E86");
                    s.append(attributes[7]);
                    s.append("%");
                    if (GameData.equipmentInfo[attributes[1]][3] == 0) {
                        switch (attributes[8]) {
                        case 0: //POISON
                            s.append(
                                    "&\u9644\u52A0\u6BD2\u6548\u679C\u002C\u4F7F\u654C\u4EBA\u53D7\u5230\u6301\u7EED\u4F24\u5BB3\u002C\u89E6\u53D1\u51E0\u7387\u003A");
                            s.append(attributes[7]);
                            s.append("%");
                            s.append("&\u6301\u7EED\u65F6\u95F4\u003A");
                            s.append(attributes[9]);
                            s.append("\u79D2");
                            s.append("&\u6BCF\u79D2\u4F24\u5BB3\u003A");
                            // Poison damage per second is stats[4] times attributes[7] over 100,
                            // shown as at least 1. For example, 30 and 3 give 90 / 100 = 0, so 1
                            // is shown.
                            s.append(stats[4] * attributes[7] / 100 == 0
                                     ? 1 : stats[4] * attributes[7] / 100);
                            break;

                        case 1: //BOMB
                            s.append(
                                    "&\u9644\u52A0\u7206\u70B8\u6548\u679C\u002C\u77AC\u95F4\u5BF9\u654C\u4EBA\u9020\u6210\u9AD8\u989D\u4F24\u5BB3\u002C\u89E6\u53D1\u51E0\u7387\u003A");
                            s.append(attributes[7]);
                            s.append("&\u9020\u6210");
                            // Bomb damage is twice stats[4], so 40 shows 80.
                            s.append(stats[4] * 2);
                            s.append("\u70B9\u4F24\u5BB3\u002E");
                            break;

                        case 2: //ICE
                            s.append(
                                    "&\u9644\u52A0\u51B0\u51BB\u6548\u679C\u002C\u4E00\u5B9A\u51E0\u7387\u4F7F\u654C\u4EBA\u51B0\u51BB\u002C\u89E6\u53D1\u51E0\u7387\u003A");
                            s.append(attributes[7]);
                            s.append("&\u6301\u7EED\u65F6\u95F4\u003A");
                            s.append(attributes[10]);
                            s.append("\u79D2");
                            s.append("&\u6BCF\u79D2\u4F24\u5BB3\u003A");
                            // Ice uses the same product as poison but has no floor of 1, so 30 and
                            // 3 show 0.
                            s.append(stats[4] * attributes[7] / 100);
                            break;

                        default:
                            break;
                        }
                    }
                }
            }
            else {
                // In the non-card layout the stat and effect lines match the card layout, but each
                // starts with two spaces instead of "&", after a header of the name and
                // attributes[4].
                s.append(getName());
                s.append("(\u7B49\u7ea7");
                s.append(attributes[4]);
                s.append(")");
                s.append("  \u9700\u8981\u7b49\u7ea7");
                s.append(getRequiredLevel());
                for (i = 0; i < stats.length; i++) {
                    if (stats[i] != 0) {
                        s.append("  ");
                        s.append(statNames[i]);
                        s.append(stats[i] > 0 ? "+" : "");
                        s.append(stats[i]);
                        if (i == 6 || i == 8 || i == 9 || i == 10) {
                            s.append("%");
                        }
                    }
                }
                if (attributes[7] != 0) {
                    s.append("  \u9664\u79FB\u52A8\u901F\u7387\u5916\u6240\u6709\u5C5E\u6027\u989D\u5916\u90FD\u52A0\u6210\u4E86");
                    s.append(attributes[7]);
                    s.append("%");
                    if (GameData.equipmentInfo[attributes[1]][3] == 0) {
                        switch (attributes[8]) {
                        case 0: //POISON
                            s.append(
                                    "  \u9644\u52A0\u6BD2\u6548\u679C\u002C\u4F7F\u654C\u4EBA\u53D7\u5230\u6301\u7EED\u4F24\u5BB3\u002C\u89E6\u53D1\u51E0\u7387\u003A");
                            s.append(attributes[7]);
                            s.append("%");
                            s.append("  \u6301\u7EED\u65F6\u95F4\u003A");
                            s.append(attributes[9]);
                            s.append("\u79D2");
                            s.append("  \u6BCF\u79D2\u4F24\u5BB3\u003A");
                            // This applies the same floor of 1 as the card layout, with the test
                            // written the other way round.
                            s.append(stats[4] * attributes[7] / 100 != 0
                                     ? stats[4] * attributes[7] / 100 : 1);
                            break;

                        case 1: //BOMB
                            s.append(
                                    "  \u9644\u52A0\u7206\u70B8\u6548\u679C\u002C\u77AC\u95F4\u5BF9\u654C\u4EBA\u9020\u6210\u9AD8\u989D\u4F24\u5BB3\u002C\u89E6\u53D1\u51E0\u7387\u003A");
                            s.append(attributes[7]);
                            s.append("  \u9020\u6210");
                            s.append(stats[4] * 2);
                            s.append("\u70B9\u4F24\u5BB3\u002E");
                            break;

                        case 2: //ICE
                            s.append(
                                    "  \u9644\u52A0\u51B0\u51BB\u6548\u679C\u002C\u4E00\u5B9A\u51E0\u7387\u4F7F\u654C\u4EBA\u51B0\u51BB\u002C\u89E6\u53D1\u51E0\u7387\u003A");
                            s.append(attributes[7]);
                            s.append("  \u6301\u7EED\u65F6\u95F4\u003A");
                            s.append(attributes[10]);
                            s.append("\u79D2");
                            s.append("  \u6BCF\u79D2\u4F24\u5BB3\u003A");
                            s.append(stats[4] * attributes[7] / 100);
                            break;

                        default:
                            break;
                        }
                    }
                }
            }
            break;
        case 1:
            // Kinds 1, 2 and 4 show name and description. Any other kind lists the nonzero values
            // of its itemStats row.
            switch (getKind()) {
            case 2:
            case 1:
            case 4:
                s.append(getName());
                s.append("  ");
                s.append(getDescription());
                break;

            case 0:
            default:
                // In the card layout each listed value gets "&" before the two spaces, whereas
                // type 0 uses "&" alone.
                int statCount = GameData.itemStats[attributes[1]].length;
                s.append("  ");
                s.append(getName());
                for (i = 0; i < statCount; i++) {
                    if (GameData.itemStats[attributes[1]][i] != 0) {
                        if (isNewCard) {
                            s.append("&");
                        }
                        s.append("  ");
                        s.append(statNames[i]);
                        s.append(GameData.itemStats[attributes[1]][i] > 0 ?
                                "+" : "");
                        s.append(GameData.itemStats[attributes[1]][i]);
                        if (i == 6 || i == 8 || i == 9 || i == 10) {
                            s.append("%");
                        }
                    }
                }
                break;
            }
            break;
        default:
            break;
        }
        return s.toString();
    }

    private static final int[][] elementRelations = {
        {
            50, 41
        },
        {
            40, 41
        },
        {
            30, 31
        },
        {
            30, 21
        },
        {
            30, 26
        },
        {
            30, 31
        }
    };

    /**
     * Creates an item with the specified type and index.
     * For equipment items, initializes stat values and
     * applies level scaling if applicable.
     *
     * @param type the item type
     * @param index the item index
     * @return the created Item
     */
    public static Item create(short type, short index) {
        Item item = new Item();
        item.attributes[0] = type;
        item.attributes[1] = index;

        // The key packs the type above bit 12 and the index below it: type 2 with index 5 gives
        // 8192 | 5 = 8197. Indexes of 4096 or more would overlap the type bits.
        item.attributes[3] = (short) ( (type << 12) | index);

        if (item.attributes[0] == 0) {
            // Copies the first 12 values of the source row, so that row needs at least 12 entries
            // or arraycopy throws. Working on a copy keeps the later scaling off the shared table.
            System.arraycopy(GameData.equipmentStats[item.attributes[1]],
                             0,
                             item.stats,
                             0,
                             item.stats.length);
            item.attributes[4] = 1;
            item.attributes[5] = 10;
        }
        else if (item.attributes[0] == 1) {
            System.arraycopy(GameData.itemStats[item.attributes[1]],
                             0,
                             item.stats,
                             0,
                             item.stats.length);
            item.attributes[4] = 1;
            item.attributes[5] = 6;
        }
        // Stored before scaling, so getRequiredLevel uses the same mode that picked the
        // multiplier.
        item.attributes[11] = Game.modeChoice;
        switch (type) {
        case 0:
            // Only type 0 is scaled. Each stat except index 7 is multiplied by
            // levelMultipliers[Game.modeChoice], so with choice 1 a stat of 40 becomes 120. The
            // compound assignment narrows back to short, so products above 32767 wrap.
            for (int i = item.stats.length - 1; i >= 0; i--) {
                if (i != 7) {
                    item.stats[i] *= levelMultipliers[Game.modeChoice];
                }
            }
            return item;

        }
        return item;
    }

    /**
     * Compares two items by their names.
     *
     * @param a the first item
     * @param b the second item
     * @return true if both items have the same name
     */
    public static final boolean isSameName(Item a, Item b) {
        return a.getName().equals(b.getName());
    }

    /**
     * Creates a collection of items at the specified level.
     * For each of the item types 0, 1 and 2, calls
     * {@link #create} for every item listed at the given level.
     *
     * @param level the level tier
     * @return array of created Items for that level
     */
    public static final Item[] listByCategory(byte level) {
        // Type 0 ids come first, then type 1, then type 2, each in list order. level must be a
        // valid row of all three lists.
        int consumeCount = GameData.itemListEquipment[level].length;
        int equipCount = GameData.itemListItems[level].length;
        int invCount = GameData.itemListType2Items[level].length;
        Item[] invitem = new Item[consumeCount + equipCount + invCount];
        int next = 0;

        for (int i = 0; i < consumeCount; i++) {
            invitem[next++] = create((short) 0, GameData.itemListEquipment[level][i]);
        }

        for (int i = 0; i < equipCount; i++) {
            invitem[next++] = create((short) 1, GameData.itemListItems[level][i]);
        }
        for (int i = 0; i < invCount; i++) {
            invitem[next++] = create((short) 2, GameData.itemListType2Items[level][i]);
        }
        return invitem;
    }
}
