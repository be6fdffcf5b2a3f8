/*
 * Generates every file the game loads from src/main/assets: sprite tables and sheets, menu
 * layouts, game data, the bitmap font, 57 stages, placeholder pictures, a MIDI tune and Ogg
 * effects. main runs the writers in an order they rely on. gameData's allocIcons fills iconCol
 * before anims paints icon tables 12 and 15, and anims fills tables[] before ui copies sheets
 * 0..16 into cmm.bin. Binary output goes through Buf and write. Sprites are built with Anim, which
 * shares equal cells, frames and boxes and shelf-packs its cells into one PNG sheet, fed by P
 * (parts) and Body (figures). Menu items live in the dk short table, and each stage is gathered in
 * a Stage before stage() serialises it.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

/**
 * Writes the game's data files and placeholder art into src/main/assets/.
 * Run from the project root: java tools/MakeAssets.java
 * Needs only the JDK (headless AWT, ImageIO, javax.sound.midi) and the WenQuanYi Micro Hei font;
 * the .ogg effects are encoded with oggenc when it is installed, otherwise the existing files stay.
 *
 * Formats: the layouts the game's readers expect (ry.bin, kk.bin, dk.bin, cmm.bin, we.bin, font.bin, task.bin,
 * anim.bin, stageN.bin). Art is placeholder: one solid shape a picture or frame part, coloured by kind and state,
 * with words only on buttons and labels.
 */
public class MakeAssets {
    /**
     * Resolved against the working directory, so the tool must be started from the project root.
     */
    static final Path OUT = Paths.get("src/main/assets");
    /**
     * Faces of the WenQuanYi collection: [0] sets all UI text and the wide glyphs, [1] the ASCII
     * glyphs; it must be loaded before font() runs or any text is measured.
     */
    static Font[] wqy;

    public static void main(String[] args) throws Exception {
        // Set before any AWT class starts, so fonts and images work with no display.
        System.setProperty("java.awt.headless", "true");
        // The .ttc holds several faces and the code indexes [0] and [1], so a file with a single
        // face would fail in font().
        wqy = Font.createFonts(new File("/usr/share/fonts/truetype/wqy/wqy-microhei.ttc"));
        // Also creates OUT itself; images() writes into the shoufei folder.
        Files.createDirectories(OUT.resolve("shoufei"));
        font();
        gameData();
        routes();
        tasks();
        anims();
        ui();
        menuIntro();
        // Stages 0..56; stage() derives the chapter and the place in it from the index alone.
        for (int s = 0; s < 57; s++) write("stage" + s + ".bin", stage(s));
        images();
        sounds();
    }

    // ------------------------------------------------------------------ bytes

    /** Big-endian writer (java.io.DataOutputStream) that never throws checked exceptions. */
    static final class Buf {
        /**
         * b and raw write straight into bytes while s, i and u go through out; DataOutputStream
         * adds no buffer of its own, so the two paths stay in call order.
         */
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);

        /**
         * Keeps only the low byte of each value, e.g. b(-1) gives 0xFF and b(300) gives 0x2C; this
         * also caps l1's one-byte count at 255 values.
         */
        Buf b(int... v) { for (int x : v) bytes.write(x); return this; }
        /**
         * Writes the low 16 bits big-endian, so 40000 goes out as 0x9C40 and reads back as a
         * negative signed short.
         */
        Buf s(int... v) { try { for (int x : v) out.writeShort(x); } catch (IOException e) { throw new UncheckedIOException(e); } return this; }
        Buf i(int v) { try { out.writeInt(v); } catch (IOException e) { throw new UncheckedIOException(e); } return this; }
        /**
         * writeUTF puts a two-byte length and then modified UTF-8, so a Chinese character takes
         * three bytes; a string over 65535 bytes ends the run with an UncheckedIOException.
         */
        Buf u(String... v) { try { for (String x : v) out.writeUTF(x); } catch (IOException e) { throw new UncheckedIOException(e); } return this; }
        Buf raw(byte[] d) { bytes.write(d, 0, d.length); return this; }
        /** s1 count then shorts (GameData's byte-counted lists). */
        Buf l1(int... v) { b(v.length); return s(v); }
        /** s2 count then shorts. */
        Buf l2(int... v) { s(v.length); return s(v); }
        int size() { return bytes.size(); }
        byte[] get() { return bytes.toByteArray(); }
    }

    static void write(String name, byte[] data) throws IOException {
        // Overwrites an existing file of the same name.
        Files.write(OUT.resolve(name), data);
    }

    // ------------------------------------------------------------------ font.bin

    /**
     * 12x12 1-bit glyphs (the text boxes wrap at 12 px a character), two bytes a row, codes sorted
     * as signed shorts, bottom row left empty.
     */
    static void font() throws IOException {
        List<Integer> codes = new ArrayList<>();
        // The character set: printable ASCII, general punctuation, CJK symbols, the unified
        // ideographs and the full-width forms, 95 + 112 + 64 + 20992 + 240 = 21503 codes in all.
        int[][] ranges = {{32, 126}, {0x2000, 0x206F}, {0x3000, 0x303F}, {0x4E00, 0x9FFF}, {0xFF00, 0xFFEF}};
        for (int[] r : ranges) for (int c = r[0]; c <= r[1]; c++) codes.add(c);
        // Comparing as signed shorts puts codes from 0x8000 up first: 0x8000..0x9FFF (from
        // -32768), then 0xFF00..0xFFEF (from -256), then 32 up to 0x7FFF, which is ascending order
        // for the values as they read back as signed shorts.
        codes.sort((x, y) -> Short.compare((short) (int) x, (short) (int) y));
        int size = 12;
        // Header: the glyph size byte and the code count, then every code, then 12 row shorts per
        // glyph in the same order, 24 bytes a glyph.
        Buf o = new Buf().b(size).s(codes.size());
        for (int c : codes) o.s(c);
        // ASCII uses face [1] at 11 pt, everything else face [0] at 12 pt.
        Font wide = wqy[0].deriveFont(12f), narrow = wqy[1].deriveFont(11f);
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        for (int c : codes) {
            boolean ascii = c < 127;
            g.setColor(Color.BLACK);
            // Clears the cell for each glyph so no pixel of the previous one carries over.
            g.fillRect(0, 0, size, size);
            Font f = ascii ? narrow : wide;
            // A code the face cannot show still gets its 12 rows, all zero, so glyph n always
            // matches code n.
            if (f.canDisplay(c)) {
                g.setFont(f);
                g.setColor(Color.WHITE);
                // Baseline at y 10 of the 12-pixel cell.
                g.drawString(String.valueOf((char) c), 0, 10);
            }
            for (int y = 0; y < size; y++) {
                int row = 0;
                for (int x = 0; x < size; x++) {
                    // A pixel is set where the blue channel passes 110; with anti-aliasing off,
                    // drawn pixels are white and the rest black. Row 11 is always cleared, and
                    // ASCII glyphs keep only columns 0..5.
                    boolean on = y < size - 1 && (!ascii || x < size / 2) && (img.getRGB(x, y) & 0xFF) > 110;
                    // Column x maps to bit 15 - x, so x 0 is 0x8000 and x 3 is 0x1000; columns
                    // stop at 11, so the low four bits stay zero.
                    if (on) row |= 0x8000 >> x;
                }
                o.s(row);
            }
        }
        write("font.bin", o.get());
    }

    // ------------------------------------------------------------------ ry.bin (GameData)

    static final String[] SET = {"青铜", "白银", "黄金", "玄铁", "龙鳞"};
    /**
     * Joined with SET into a set piece's name, e.g. set 2 and slot 0 give 黄金剑.
     */
    static final String[] SLOT = {"剑", "盔", "甲", "靴", "戒"};
    static final String[] STARTER = {"木剑", "布帽", "布衣", "草鞋", "铜环"};
    /** Rows 30, 31: the weapons of classes 1 and 2, which class 0 may not wear. */
    static final String[] CLASS_WEAPON = {"双枪", "拳套"};
    /**
     * Block F has these 30 rows plus the two class weapons; block G has 48 rows.
     */
    static final int EQUIP_ROWS = 30, ITEM_ROWS = 48;
    /** Icon ids (actions of animations 12 and 15); 10, 25 and 40 are taken by the passive skill, see block K. */
    static final int[] PASSIVE_ICONS = {10, 25, 40, 78};
    /**
     * Filled by allocIcons before gameData writes any row; equipIcon's two extra entries are the
     * class weapons.
     */
    static int[] equipIcon = new int[EQUIP_ROWS + 2], itemIcon = new int[ITEM_ROWS], skillIcon = new int[11];
    /** icon id -> colour (0 = free): potions, ores, stones and the rest each in their own colour, an equipment piece in its set's, darker by slot. */
    static int[] iconCol = new int[100];
    /**
     * One colour per set, in SET order.
     */
    static final int[] SET_COL = {0xFFC08040, 0xFFD8D8E8, 0xFFFFD030, 0xFF8090A8, 0xFF40D0A0};

    /**
     * Hands out icon ids first come first served, skipping any id already coloured. The passive
     * ids are reserved first, so equipment rows take 0..9, 11..24 and 26..31, items 32..39, 41..77
     * and 79..81, skills 82..91 and the class weapons 92 and 93. Everything must fit in iconCol's
     * 100 entries, or the search runs off the array.
     */
    static void allocIcons() {
        int next = 0;
        for (int id : PASSIVE_ICONS) iconCol[id] = 0xFF9050E0;
        for (int r = 0; r < EQUIP_ROWS; r++) {
            while (iconCol[next] != 0) next++;
            // Set rows take their set's colour darkened 12 % per slot, starters a brown darkened
            // by their slot; e.g. row 7 (set 2, slot 1) mixes 0xFFFFD030 12 % toward black, giving
            // 0xFFE0B72A.
            iconCol[next] = mix(r < 25 ? SET_COL[r % 5] : 0xFFA08060, 0xFF000000, (r < 25 ? r / 5 : r - 25) * 12);
            equipIcon[r] = next;
        }
        for (int r = 0; r < ITEM_ROWS; r++) {
            while (iconCol[next] != 0) next++;
            // Item colours follow block G's row ranges: HP potions, rage potions, both, boosts,
            // materials, one colour per stone and per ore, the crystal, the rare materials, then
            // the egg and the feed.
            if (r < 4) iconCol[next] = 0xFFE03030;
            else if (r < 8) iconCol[next] = 0xFF3070F0;
            else if (r < 10) iconCol[next] = 0xFFC040E0;
            else if (r < 14) iconCol[next] = 0xFF30C060;
            else if (r < 23) iconCol[next] = 0xFFB09070;
            else if (r < 26) iconCol[next] = new int[]{0xFFE04040, 0xFF4080F0, 0xFFF0C020}[r - 23];
            else if (r < 32) iconCol[next] = new int[]{0xFFC07040, 0xFF909090, 0xFFD0D0E0, 0xFFF0C040, 0xFF506070, 0xFF8040A0}[r - 26];
            else if (r == 32) iconCol[next] = 0xFF60E0F0;
            else if (r < 46) iconCol[next] = 0xFF80A060;
            else iconCol[next] = r == 46 ? 0xFFF0E0C0 : 0xFFE0A040;
            itemIcon[r] = next;
        }
        // One colour for each class's three skills, in chainRow order, then the ultimate at [9].
        int[] col = {0xFF2060E0, 0xFF2060E0, 0xFF2060E0, 0xFF20A0E0, 0xFF20A0E0, 0xFF20A0E0, 0xFF5050D0, 0xFF5050D0, 0xFF5050D0, 0xFFE04020};
        for (int k = 0; k < 10; k++) {
            while (iconCol[next] != 0) next++;
            iconCol[next] = col[k];
            skillIcon[k] = next;
        }
        // The class weapons are allocated last, after the skills.
        for (int r = EQUIP_ROWS; r < EQUIP_ROWS + 2; r++) {
            while (iconCol[next] != 0) next++;
            iconCol[next] = 0xFF70A0C0;
            equipIcon[r] = next;
        }
    }

    /**
     * Turns (index, value) pairs into a 12-stat row; unset stats stay 0, a repeated index keeps
     * the last value, and an index over 11 throws.
     */
    static int[] stats12(int... pairs) {
        int[] s = new int[12];
        for (int k = 0; k < pairs.length; k += 2) s[pairs[k]] = pairs[k + 1];
        return s;
    }

    static void gameData() throws IOException {
        // Must run first: the equipment and item rows below write the ids it assigns.
        allocIcons();
        Buf o = new Buf();
        o.b(0).i(0);                                    // offset table: N = 0, one ignored int
        o.b(0);                                         // flagD
        String[] statNames = {"体力", "体力上限", "怒气", "怒气上限", "攻击", "防御", "暴击", "移速", "特效", "攻加成", "防加成", "所需经验"};
        // Each name is one index of every 12-value row below, e.g. index 4 is 攻击 and index 1 is
        // 体力上限.
        o.b(statNames.length).u(statNames);            // unitStatCount = 12 stat rows per unit type
        o.b(0).b(0).b(0);                               // namesF, namesG, namesH: empty
        o.b(0);                                         // block E (type-2 items): none

        // Block F: equipment. Rows 0..24 are five sets (set = row % 5, slot = row / 5, as SlotScreen counts sets),
        // rows 25..29 the starter pieces. equipmentInfo: icon, max level, tier (required level), slot 0..4, price.
        o.b(EQUIP_ROWS + 2);
        // Set rows run by slot: row = slot × 5 + set, e.g. row 12 is set 2 in slot 2.
        for (int r = 0; r < EQUIP_ROWS; r++) {
            boolean starter = r >= 25;
            // t is 1..5 for set rows; starter rows have set -1 and take fixed values instead.
            int set = starter ? -1 : r % 5, slot = starter ? r - 25 : r / 5, t = set + 1;
            String name = starter ? STARTER[slot] : SET[set] + SLOT[slot];
            String desc = starter ? "新手用的普通装备" : SET[set] + "套装部件，同套装备齐三件可激活套装效果";
            o.u(name, desc, "0");
            // Set pieces need level 1, 6, 11, 16 or 21 and cost 150·t² + 50·slot, e.g. set 2
            // armour (t 3, slot 2) costs 1350 + 100 = 1450.
            int tier = starter ? 1 : 1 + set * 5, price = starter ? 60 : 150 * t * t + 50 * slot;
            // Icon, max level 10, required level, slot, price, then four zero shorts: nine in all,
            // one more than an item row of block G.
            o.s(equipIcon[r], 10, tier, slot, price, 0, 0, 0, 0);
            o.l1();                                     // listsQ
            int[] st;
            switch (slot) {
                // Per slot, one main stat and one side stat grow with the set: slot 0 attack and
                // crit, slot 1 max HP and defence, slot 2 max HP and more defence, slot 3 speed
                // and defence, slot 4 max rage and crit; e.g. a set-4 slot-0 piece gets attack 38
                // and crit 4.
                case 0: st = stats12(4, starter ? 4 : 6 + set * 8, 6, starter ? 0 : set); break;
                case 1: st = stats12(1, starter ? 10 : 20 + set * 30, 5, starter ? 1 : 1 + set); break;
                case 2: st = stats12(1, starter ? 10 : 10 + set * 20, 5, starter ? 2 : 3 + set * 3); break;
                case 3: st = stats12(7, starter ? 1 : 2 + set / 2, 5, starter ? 1 : 1 + set); break;
                default: st = stats12(3, starter ? 5 : 10 + set * 10, 6, starter ? 1 : 2 + set * 2); break;
            }
            o.l1(st);                                   // equipmentStats: 12 base stats
        }
        for (int k = 0; k < 2; k++) {
            // Row 30 is named for 职业二 and row 31 for 职业三, in CLASS_WEAPON's order.
            o.u(CLASS_WEAPON[k], "职业" + (k == 0 ? "二" : "三") + "专用的武器", "0");
            // Slot 0, required level 1, price 80; classes 1 and 2 list these rows in block I,
            // class 0 does not.
            o.s(equipIcon[EQUIP_ROWS + k], 10, 1, 0, 80, 0, 0, 0, 0);
            o.l1();
            o.l1(stats12(4, 5, 6, 1));
        }

        // Block G: consumables and materials. itemInfo: icon, max level, tier, kind, price.
        // kind 0 potions (bag tab 1), 2 refinable ores (tab 2), 3 stones/materials (tab 3), 4 pet things (tab 4).
        String[] names = {
            "止血散", "金疮药", "回春丹", "九转丹",           // 0-3 HP
            "清心散", "凝神丹", "怒气丹", "战意丹",           // 4-7 rage
            "大补丸", "仙灵丹",                               // 8-9 both
            "强身丹", "聚气丹", "猛虎丹", "铁甲丹",           // 10-13 temporary boosts
            "狼牙", "虎皮", "蛇胆", "鹰羽", "熊掌", "铁片", "木材", "布匹", "丝绸", // 14-22 materials
            "攻击石", "防御石", "暴击石",                     // 23-25 upgrade stones
            "铜矿石", "铁矿石", "银矿石", "金矿石", "玄铁矿", "陨铁矿", // 26-31 refinable ore
            "地脉晶石",                                       // 32 crystal used to refine and appraise
            "药草", "灵芝", "人参", "何首乌", "雪莲", "琥珀", "玛瑙", "珍珠", "珊瑚", "翡翠", "水晶", "宝箱之石", "古卷", // 33-45
            "灵兽蛋", "灵兽饲料"                              // 46-47
        };
        // ITEM_ROWS must equal names.length, or the loop reads past the names.
        o.b(ITEM_ROWS);
        for (int r = 0; r < ITEM_ROWS; r++) {
            int kind, price;
            int[] st = new int[12];
            String desc;
            String code = "0";
            // Each branch sets the kind, price, description and the stats the item gives; e.g. row
            // 2 restores 400 HP through st[0] and costs 150. Boost rows raise one stat each (row
            // 10 max HP by 50, 11 max rage by 30, 12 attack by 5, 13 defence by 5), and ore rows
            // carry their ore level 0..5 as the third string, e.g. row 28 gets "2".
            if (r < 4) { kind = 0; st[0] = new int[]{50, 150, 400, 1000}[r]; price = new int[]{20, 60, 150, 400}[r]; desc = "恢复体力" + st[0] + "点"; }
            else if (r < 8) { kind = 0; st[2] = new int[]{30, 80, 200, 500}[r - 4]; price = new int[]{20, 60, 150, 400}[r - 4]; desc = "恢复怒气" + st[2] + "点"; }
            else if (r < 10) { kind = 0; st[0] = r == 8 ? 300 : 800; st[2] = r == 8 ? 100 : 300; price = r == 8 ? 200 : 500; desc = "同时恢复体力和怒气"; }
            else if (r < 14) { kind = 0; st[new int[]{1, 3, 4, 5}[r - 10]] = new int[]{50, 30, 5, 5}[r - 10]; price = 120; desc = "本关内临时提升能力"; }
            else if (r < 23) { kind = 3; price = 30 + 10 * (r - 14); desc = "可以卖给商店的材料"; }
            else if (r < 26) { kind = 3; price = 300; desc = "用于强化装备的宝石"; }
            else if (r < 32) { kind = 2; price = 100 * (r - 25); desc = "可强化为更高级的矿石，或鉴定出装备"; code = String.valueOf(r - 26); }
            else if (r == 32) { kind = 3; price = 500; desc = "强化和鉴定矿石时消耗"; }
            else if (r < 46) { kind = 3; price = 50 + 20 * (r - 33); desc = "珍贵的材料，可以兑换金币"; }
            else if (r == 46) { kind = 4; price = 1000; desc = "可以孵化出灵兽"; }
            else { kind = 4; price = 50; desc = "喂养灵兽，使其升级"; }
            o.u(names[r], desc, code);
            // Icon, max level 1, tier 1, kind, price, then three zero shorts.
            o.s(itemIcon[r], 1, 1, kind, price, 0, 0, 0);
            o.l1(st);                                   // itemStats: 12 values
            o.b(0);                                     // listsV: no pairs
        }
        o.b(0);                                         // block H: none

        // Block I: unit types. 0-2 hero classes, 3 soldier, 4 elite, 5 sorcerer (PlayerUnit), 6 enemy general (boss),
        // 7-11 the five lieutenants (elements 0..4). unitGrowth rows: {c3, c2, c1, c0}, value = c3*L^3/100 + c2*L^2/100 + c1*L/100 + c0/100.
        String[][] units = {
            {"职业一", "近战"}, {"职业二", "远战"}, {"职业三", "迅捷"},
            {"山贼", "普通敌兵"}, {"精兵", "强壮的敌兵"}, {"术士", "会施法的敌人"}, {"敌将", "敌军首领"},
            {"士兵", "副将"}, {"许褚", "副将"}, {"夏侯惇", "副将"}, {"司马懿", "副将"}, {"吕布", "副将"}};
        // Rows come in rows()'s five-value groups; e.g. a class's stat 11 at level L is (2000·L² +
        // 5000·L + 5000) / 100, so 120, 230 and 380 for L 1..3, the exp values the trial chests
        // hand out.
        int[][][] growth = new int[units.length][][];
        growth[0] = rows(1, 0, 100, 2000, 8000, 3, 0, 0, 500, 9500, 4, 0, 10, 200, 1000, 5, 0, 0, 100, 300, 6, 0, 0, 0, 500, 7, 0, 0, 0, 800, 11, 0, 2000, 5000, 5000);
        growth[1] = rows(1, 0, 80, 1600, 7000, 3, 0, 0, 600, 9400, 4, 0, 12, 240, 1000, 5, 0, 0, 60, 200, 6, 0, 0, 0, 800, 7, 0, 0, 0, 900, 11, 0, 2000, 5000, 5000);
        growth[2] = rows(1, 0, 90, 1800, 7500, 3, 0, 0, 550, 9450, 4, 0, 11, 220, 1100, 5, 0, 0, 80, 250, 6, 0, 0, 0, 1000, 7, 0, 0, 0, 900, 11, 0, 2000, 5000, 5000);
        growth[3] = rows(1, 0, 100, 1500, 3000, 4, 0, 0, 150, 400, 5, 0, 0, 50, 100, 7, 0, 0, 0, 300, 11, 0, 10, 300, 1000);
        growth[4] = rows(1, 0, 200, 2500, 6000, 4, 0, 0, 220, 600, 5, 0, 0, 80, 200, 6, 0, 0, 0, 500, 7, 0, 0, 0, 400, 11, 0, 20, 500, 2000);
        growth[5] = rows(1, 0, 150, 2000, 4000, 4, 0, 0, 250, 800, 5, 0, 0, 40, 100, 7, 0, 0, 0, 200, 11, 0, 20, 500, 1500);
        growth[6] = rows(1, 0, 800, 8000, 30000, 4, 0, 10, 300, 1200, 5, 0, 0, 100, 400, 6, 0, 0, 0, 1000, 7, 0, 0, 0, 500, 11, 0, 100, 2000, 10000);
        for (int e = 0; e < 5; e++)
            growth[7 + e] = rows(1, 0, 100, 2000, 20000, 3, 0, 0, 500, 10000, 4, 0, 10, 200, 1500 + e * 300, 5, 0, 0, 100, 500, 6, 0, 0, 0, 500, 7, 0, 0, 0, 700, 11, 0, 100, 1000, 2000);
        o.b(units.length);
        // Per unit: name and kind text, 15 skill-row shorts (zero except for the classes), a count
        // and the 12 growth rows as 48 shorts, tableC, the equipment list and the element list.
        for (int u = 0; u < units.length; u++) {
            o.u(units[u]);
            short[] a = new short[15];
            // classSkillRow has 16 entries; only the first 15 are written here.
            if (u < 3) for (int k = 0; k < 15; k++) a[k] = (short) classSkillRow(u)[k];
            for (short v : a) o.s(v);
            o.s(12);
            // Each growth[u][k] is a 4-int row passed to s as varargs, so this writes 4 shorts per
            // stat.
            for (int k = 0; k < 12; k++) o.s(growth[u][k]);
            o.s(0, 0, 0, 0, 0);                         // tableC
            if (u < 3) {                                // unitEquipment: equipment rows this class may wear (pairs); not rows 30, 31 for class 0
                // Class 0 lists rows 0..29 with count 15, classes 1 and 2 rows 0..31 with count
                // 16; the count is the number of pairs, half the rows.
                int rowsD = u == 0 ? EQUIP_ROWS : EQUIP_ROWS + 2;
                o.s(rowsD / 2);
                for (int r = 0; r < rowsD; r++) o.s(r);
            } else o.s(0);
            if (u >= 7) o.l1(u - 7); else o.l1();       // unitElements: a lieutenant's element
        }

        // Block J: item lists per level. Rows 0-5: what appraising ore of that level can give (type-0 rows only,
        // because the result is added as equipment); row 6: the shop; row 7: the exchange list (nine materials).
        int[][] appraise = {{25, 26, 27, 28, 29, 0, 5, 10, 15, 20}, {0, 5, 10, 15, 20, 1, 6, 11, 16, 21}, {1, 6, 11, 16, 21, 2, 7, 12, 17, 22},
                            {2, 7, 12, 17, 22, 3, 8, 13, 18, 23}, {3, 8, 13, 18, 23, 4, 9, 14, 19, 24}, {4, 9, 14, 19, 24}};
        // Eight lists: six appraisal levels, the shop and the exchange.
        o.b(8);
        // Each list: name, text, two zero shorts, then three short-counted lists; the second holds
        // block F rows and the third block G rows.
        for (int r = 0; r < 6; r++) o.u("鉴定" + r, "矿石鉴定结果").s(0, 0).l2().l2(appraise[r]).l2();
        // The shop sells the starters and sets 0 and 1 from block F, and potions, boosts, stones,
        // the crystal and feed from block G.
        o.u("商店", "商店出售的货物").s(0, 0).l2()
         .l2(25, 26, 27, 28, 29, 0, 5, 10, 15, 20, 1, 6, 11, 16, 21)
         .l2(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 23, 24, 25, 32, 47);
        // The exchange lists only the first nine rare materials, rows 33..41.
        o.u("兑换", "材料兑换金币").s(0, 0).l2().l2().l2(33, 34, 35, 36, 37, 38, 39, 40, 41);

        // Block K: skills. A skill's level is a row index. Rows 0-2 are the class rows that Player.onInit reads
        // (even columns = the 8 starting rows: active skills in 0,2,4 and the shared ultimate in 6, passives at row 0);
        // they double as passive levels 0-2, and row 3 is the passive's top level. Row 4 is a "max level" text row.
        // Rows 5-7 the ultimate (row 8 text), rows 10.. three chains of 3 levels per class, each followed by a text row
        // and a spare row: SkillNode takes a row ending in 9 for a top level, so no level may sit on one.
        List<int[]> kRows = new ArrayList<>();
        // kRows, kText and kPath grow together; index k of each is skill row k, so they must
        // always be added to as one.
        List<String[]> kText = new ArrayList<>();
        List<int[]> kPath = new ArrayList<>();
        String[] passiveText = {"尚未修炼，学会后每级提升体力、攻击和防御", "体力+30 攻击+3 防御+2", "体力+60 攻击+6 防御+4", "体力+90 攻击+9 防御+6"};
        for (int c = 0; c < 3; c++) {
            // Rows 0..2: class c's row, which also serves as passive level c.
            kRows.add(classSkillRow(c));
            kText.add(new String[]{"被动：体魄", passiveText[c]});
            // Passive gains: none at level 0, then +30 max HP, +3 attack and +2 defence per level,
            // e.g. level 2 gives 60, 6 and 4.
            kPath.add(c == 0 ? new int[12] : stats12(1, 30 * c, 4, 3 * c, 5, 2 * c));
        }
        // Row 3: the passive's top level (type 2, next -1, cost 5).
        kRows.add(skillRow(78, 2, -1, 5, 0));
        kText.add(new String[]{"被动：体魄", passiveText[3]});
        kPath.add(stats12(1, 90, 4, 9, 5, 6));
        addMaxRow(kRows, kText, kPath);
        String[][] skillNames = {{"旋风斩", "破军击", "裂地斩"}, {"连珠射", "穿云箭", "火雨"}, {"影袭", "毒刃", "瞬杀"}};
        // The ultimate chain takes rows 5..9 with rage base 40, so its levels cost 42, 44 and 46
        // rage.
        addChain(kRows, kText, kPath, "无双乱舞", skillIcon[9], 40);
        // Class c's skill j starts at chainRow(c, j), e.g. class 1 skill 2 at 10 + 5·5 = 35; the
        // rows come out in that order because the loop runs class by class.
        for (int c = 0; c < 3; c++)
            for (int j = 0; j < 3; j++) addChain(kRows, kText, kPath, skillNames[c][j], skillIcon[c * 3 + j], 10 + 5 * j);
        // 55 rows: five fixed, then ten chains of five.
        o.b(kRows.size());
        for (int k = 0; k < kRows.size(); k++) {
            o.u(kText.get(k));
            o.s(kRows.get(k));
            o.l1();                                     // tableM
            o.l1(kPath.get(k));                         // skillStats: 12 values ([4] flat damage, [9] attack % for actives)
        }
        write("ry.bin", o.get());
    }

    static int[][] rows(int... v) {
        int[][] r = new int[12][4];
        // Groups of five: stat index, then c3, c2, c1, c0; stats not listed keep {0, 0, 0, 0}, and
        // the argument count must be a multiple of five.
        for (int k = 0; k < v.length; k += 5) r[v[k]] = new int[]{v[k + 1], v[k + 2], v[k + 3], v[k + 4]};
        return r;
    }

    /** Base row of class c's active skill j (j 0..2); each chain is 3 levels, a text row and a spare row. */
    static int chainRow(int c, int j) { return 10 + (c * 3 + j) * 5; }

    /** Block K row of class c, also passive level c: [6] = 5 is the ultimate's base row and the passive's cost. */
    static int[] classSkillRow(int c) {
        // Even columns hold the three chain starts and the ultimate's row 5; [1] = 2 also reads as
        // the passive type in skillRow's layout.
        return new int[]{chainRow(c, 0), 2, chainRow(c, 1), 0, chainRow(c, 2), 0, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    }

    /** [0] icon, [1] type (2 = passive), [2] next (-1 = top level), [6] cost, [9] rage cost. */
    static int[] skillRow(int icon, int type, int next, int cost, int rage) {
        // All 16 columns start at 0 apart from the five set here.
        int[] r = new int[16];
        r[0] = icon; r[1] = type; r[2] = next; r[6] = cost; r[9] = rage;
        return r;
    }

    static void addMaxRow(List<int[]> rows, List<String[]> text, List<int[]> path) {
        // Icon 78, one of the passive ids, with type 0, next -1 and no cost.
        rows.add(skillRow(78, 0, -1, 0, 0));
        text.add(new String[]{"满级", "已达到最高等级"});
        path.add(new int[12]);
    }

    static void addChain(List<int[]> rows, List<String[]> text, List<int[]> path, String name, int icon, int rage) {
        for (int lv = 1; lv <= 3; lv++) {
            // Level lv: next 0 below the top and -1 at lv 3; cost 1, 1, 2; rage base + 2·lv.
            // Damage is 10·lv + 5·lv² (15, 40, 75) and the attack bonus 25 + 25·lv % (50, 75,
            // 100).
            rows.add(skillRow(icon, 1, lv < 3 ? 0 : -1, lv == 1 ? 1 : lv - 1, rage + 2 * lv));
            text.add(new String[]{name, name + lv + "级：伤害+" + (10 * lv + 5 * lv * lv) + "，附加攻击力" + (25 + 25 * lv) + "%，消耗怒气" + (rage + 2 * lv)});
            path.add(stats12(4, 10 * lv + 5 * lv * lv, 9, 25 + 25 * lv));
        }
        // Two filler rows keep each chain five rows long, so levels never land on a row ending in
        // 9.
        addMaxRow(rows, text, path);
        addMaxRow(rows, text, path);
    }

    // ------------------------------------------------------------------ kk.bin (DataLoader), task.bin

    /** Routes for Enemy attributes[21]: route 0 patrols left/right, route 1 up/down. Paths are (dx, dy) byte pairs; pair 0 is skipped. */
    static void routes() throws IOException {
        // The volley table follows: one volley of three arrows, each a 14-short record.
        Buf o = new Buf().s(0);                         // position table: empty
        // Item-stat table = BulletSpawner's volleys (Enemy attributes[22]). Volley 0: three arrows of action 40,
        // 8 px a tick for 40 ticks, at 0, 15 and -15 degrees, the owner's attack + 0, hit level 1.
        o.s(1).s(3);
        for (int deg : new int[]{0, 15, -15}) o.s(40, 0, 8, 40, deg, 0, 1, 0, 0, 0, 0, 0, 0, 0);
        o.s(0);                                         // quint table: empty
        // Steps of 2 px: left, right, up, down.
        int[][] paths = {{-2, 0}, {2, 0}, {0, -2}, {0, 2}};
        o.s(paths.length);
        for (int[] p : paths) {
            // 21 pairs per path: the skipped pair 0, then 20 steps of 2 px, 40 px a pass.
            o.s(21);
            o.b(0, 0);
            // & 0xFF turns -2 into 0xFE; b would keep only the low byte anyway.
            for (int k = 0; k < 20; k++) o.b(p[0] & 0xFF, p[1] & 0xFF);
        }
        o.s(2);
        // Route 0 runs path 0 three times (120 px left) and path 1 three times back; route 1 goes
        // up 80 px and down again; both use action 1.
        o.s(2).s(0, 3, 1).s(1, 3, 1);                  // {path, repeats, animation action}
        o.s(2).s(2, 2, 1).s(3, 2, 1);
        write("kk.bin", o.get());
    }

    static void tasks() throws IOException {
        // Three tasks; their count-prefixed list fields differ from task to task, so the bytes
        // must match the reader field for field.
        Buf o = new Buf().s(3);
        o.b(0, 0).u("击退山贼", "山贼在村外作乱，去把他们赶走。", "击败10个敌人", "金币300").b(1).s(0).b(0).s(10).b(0).b(0).b(0);
        // 26 is block G's copper ore row and 5 the amount the goal text names.
        o.b(1, 1).u("收集矿石", "收集铜矿石交给铁匠。", "铜矿石5个", "攻击石1个").b(1).s(0).b(1).s(5).b(1).s(26).b(0).s(5).b(0).b(0);
        o.b(2, 0).u("挑战敌将", "打败守关的敌将。", "击败敌将", "经验500").b(0).b(0).b(1).s(0, 1).b(1).s(3, 56);
        write("task.bin", o.get());
    }

    // ------------------------------------------------------------------ ResourceTable containers

    /** A placeholder image cell: a solid rectangle or a line of text. */
    static final class Cell {
        /**
         * Sizes in pixels; x and y are set only when sheetBody packs the sheet.
         */
        final int w, h;
        final int color;
        final String text;
        final float size;
        int x, y;

        Cell(int w, int h, int color, String text, float size) { this.w = w; this.h = h; this.color = color; this.text = text; this.size = size; }

        /**
         * A rectangle fills w × h in its ARGB colour; text is drawn centred in the cell with
         * drawText's outline, which textSize left room for.
         */
        void paint(Graphics2D g) {
            if (text == null) {
                g.setColor(new Color(color, true));
                g.fillRect(x, y, w, h);
            } else {
                drawText(g, text, size, color, x + w / 2, y + h / 2, true);
            }
        }
    }

    /** One table of the ResourceTable layout with its own sheet of cells. */
    static final class Anim {
        /**
         * The sheet this table's cells live on; every cell is written as sheet << 16 | index.
         */
        final int sheet;
        final int[] ids;
        /**
         * Keyed by content, so equal rectangles or texts share one cell; insertion order gives the
         * cell index and the order sheetBody lays them out.
         */
        final LinkedHashMap<String, Cell> cells = new LinkedHashMap<>();
        final List<int[]> frames = new ArrayList<>();
        final Map<String, Integer> frameKeys = new HashMap<>();
        /**
         * Index 0 of each box list is the "none" entry set up in the constructor, so a frame given
         * 0 gets no usable box.
         */
        final List<short[]> boxA = new ArrayList<>(), boxB = new ArrayList<>();
        final List<int[]> actions = new ArrayList<>();
        byte[] sheetBody;

        Anim(int sheet, int... ids) {
            this.sheet = sheet;
            // With no ids the table names only its own sheet.
            this.ids = ids.length == 0 ? new int[]{sheet} : ids;
            box(boxA, 0, 0, 0, 0);
            // Box 0 of boxA is empty at the origin; box 0 of boxB is far off, so frames with
            // attack box 0 hit nothing.
            box(boxB, -3000, -3000, -3000, -3000);     // no attack box: far away, never overlaps
        }

        static int box(List<short[]> list, int... b) {
            // Linear search for an equal box; a new one is added and its index returned. Values
            // are cut to shorts.
            for (int k = 0; k < list.size(); k++) if (Arrays.equals(list.get(k), toShorts(b))) return k;
            list.add(toShorts(b));
            return list.size() - 1;
        }

        int cell(int w, int h, int color, String text, float size) {
            String key = w + "x" + h + ":" + Integer.toHexString(color) + ":" + text + ":" + size;
            Cell c = cells.get(key);
            // The key holds size, colour, text and text size, e.g. "64x64:ff0e1630:null:0.0"; the
            // index is then found by walking the map in order.
            if (c == null) cells.put(key, c = new Cell(w, h, color, text, size));
            int k = 0;
            for (Cell x : cells.values()) { if (x == c) return k; k++; }
            return -1;
        }

        /** Frame from parts {cell, x, y} with a body box and an attack box (index 0 = none). */
        int frame(int a, int b, List<int[]> parts) {
            // Frames are shared when their boxes and parts match in order; the same parts in
            // another order make another frame.
            StringBuilder key = new StringBuilder(a + "/" + b);
            for (int[] p : parts) key.append('|').append(p[0]).append(',').append(p[1]).append(',').append(p[2]);
            Integer f = frameKeys.get(key.toString());
            if (f != null) return f;
            int[] fr = new int[2 + parts.size() * 3];
            fr[0] = a; fr[1] = b;
            // A frame is [boxA, boxB, then cell, x, y per part].
            for (int k = 0; k < parts.size(); k++) System.arraycopy(parts.get(k), 0, fr, 2 + k * 3, 3);
            frames.add(fr);
            frameKeys.put(key.toString(), frames.size() - 1);
            return frames.size() - 1;
        }

        /** Action: speed, fall speed, fall acceleration, then steps {frame, ticks, event short}. */
        int action(int speed, int fall, int accel, int... steps) {
            // An action is [speed, fall, accel, then frame, ticks, event per step].
            int[] a = new int[3 + steps.length];
            a[0] = speed; a[1] = fall; a[2] = accel;
            System.arraycopy(steps, 0, a, 3, steps.length);
            actions.add(a);
            return actions.size() - 1;
        }

        /**
         * Gaps below index are left null; pad must fill them before table() reads the list, or it
         * throws a NullPointerException.
         */
        void setAction(int index, int speed, int fall, int accel, int... steps) {
            while (actions.size() <= index) actions.add(null);
            int[] a = new int[3 + steps.length];
            a[0] = speed; a[1] = fall; a[2] = accel;
            System.arraycopy(steps, 0, a, 3, steps.length);
            actions.set(index, a);
        }

        /** Table body as ResourceTable.readFrom reads it. */
        byte[] table() {
            // Header: sheet count and ids, then a zero short and a zero byte per id.
            Buf o = new Buf().s(ids.length).s(ids);
            for (int k = 0; k < ids.length; k++) o.s(0);
            for (int k = 0; k < ids.length; k++) o.b(0);
            o.s(cells.size());
            for (int k = 0; k < cells.size(); k++) o.i(sheet << 16 | k);
            o.s(frames.size());
            // Box indexes go out as single bytes, so each box list must stay below 256 entries.
            for (int[] f : frames) o.b(f[0], f[1]);
            for (int[] f : frames) o.b((f.length - 2) / 3);
            int parts = 0;
            // Each frame's first part index, then the total written twice; e.g. frames of 1, 28
            // and 2 parts give 0, 1, 29, then 31 and 31.
            for (int[] f : frames) { o.s(parts); parts += (f.length - 2) / 3; }
            o.s(parts);
            o.s(parts);
            // Cell in the top 14 bits, then x and y as 9-bit two's complement, so offsets must lie
            // in -256..255; e.g. cell 3 at (-10, -44) packs to 0x000FEDD4.
            for (int[] f : frames)
                for (int k = 2; k < f.length; k += 3) o.i(f[k] << 18 | (f[k + 1] & 0x1FF) << 9 | f[k + 2] & 0x1FF);
            o.s(actions.size());
            for (int k = 0; k < actions.size(); k++) o.b(0);
            for (int[] a : actions) o.b((a.length - 3) / 3);
            int steps = 0;
            // Action starts count shorts, two per step; e.g. actions of 2 and 3 steps give 0 and
            // 4, then 10, then the step total 5.
            for (int[] a : actions) { o.s(steps * 2); steps += (a.length - 3) / 3; }
            o.s(steps * 2);
            o.s(steps);
            // Frame index in the low 10 bits and ticks, clamped to 1..31, above it; e.g. frame 7
            // for 6 ticks gives 0x1807, and 0 ticks is written as 1.
            for (int[] a : actions)
                for (int k = 3; k < a.length; k += 3) o.s(a[k] & 0x3FF | Math.min(31, Math.max(1, a[k + 1])) << 10, a[k + 2]);
            o.s(boxA.size(), boxB.size());
            for (short[] b : boxA) for (short v : b) o.s(v);
            for (short[] b : boxB) for (short v : b) o.s(v);
            o.s(actions.size());
            // Low bytes only, so a fall speed of -7 goes out as 0xF9.
            for (int[] a : actions) o.b(a[0] & 0xFF, a[1] & 0xFF, a[2] & 0xFF, 0, 0);
            return o.get();
        }

        /** SpriteSheet body: flag 0, per-cell sizes and positions, no palette, then the PNG. */
        byte[] sheetBody() {
            // Cached: the first call fixes each cell's x and y, and later calls (ui() asks again
            // for sheets 0..16) return the same bytes.
            if (sheetBody != null) return sheetBody;
            List<Cell> list = new ArrayList<>(cells.values());
            // At least 256 wide, wider only when one cell plus its gutters needs more.
            int width = 256;
            for (Cell c : list) width = Math.max(width, c.w + 2);
            List<Cell> order = new ArrayList<>(list);
            // Shelf packing, tallest first; List.sort is stable, so cells of equal height keep
            // their order.
            order.sort((p, q) -> q.h - p.h);
            int x = 1, y = 1, rowH = 0;
            for (Cell c : order) {
                // Starts a new shelf when the cell and a 1-px gutter would pass the width; every
                // cell keeps 1 px clear on all sides.
                if (x + c.w + 1 > width) { x = 1; y += rowH + 1; rowH = 0; }
                c.x = x; c.y = y;
                x += c.w + 1;
                rowH = Math.max(rowH, c.h);
            }
            // Height is the last shelf's bottom plus the gutter, at least 1.
            BufferedImage img = new BufferedImage(width, Math.max(1, y + rowH + 1), BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = img.createGraphics();
            // Painted in index order; the packing leaves no overlaps, so the order does not change
            // the picture.
            for (Cell c : list) c.paint(g);
            Buf o = new Buf().b(0).s(list.size());
            for (Cell c : list) o.s(c.w, c.h);
            for (Cell c : list) o.s(c.x, c.y);
            byte[] png = png(img);
            // After the sizes and positions: a zero byte, a zero short, the PNG length and the
            // PNG.
            o.b(0).s(0).i(png.length).raw(png);
            return sheetBody = o.get();
        }
    }

    static short[] toShorts(int... v) {
        short[] s = new short[v.length];
        // Casting keeps the low 16 bits, so values outside the short range wrap.
        for (int k = 0; k < v.length; k++) s[k] = (short) v[k];
        return s;
    }

    /** Event short of a step: event code (1..7 = hit), hit level, signed x/y step. */
    static int ev(int event, int level) { return event & 15 | (level & 15) << 4; }

    /** Container: tableCount, sheetCount, table offsets, tables, sheet offsets, sheets (null = empty body). */
    static byte[] container(List<byte[]> tables, byte[][] sheets) {
        // Each section has an int offset table: 0, then each body's end, e.g. bodies of 10 and 20
        // bytes give 0, 10, 30.
        Buf o = new Buf().s(tables.size(), sheets.length);
        int off = 0;
        o.i(0);
        for (byte[] t : tables) o.i(off += t.length);
        for (byte[] t : tables) o.raw(t);
        off = 0;
        o.i(0);
        // A null sheet adds nothing, so its start equals its end and it reads as empty; this keeps
        // sheet numbers equal to array indexes, e.g. we.bin's sheet 127.
        for (byte[] s : sheets) o.i(off += s == null ? 0 : s.length);
        for (byte[] s : sheets) if (s != null) o.raw(s);
        return o.get();
    }

    /** Parts builder: solid rectangles and text, relative to the anchor. */
    static final class P {
        final Anim a;
        final List<int[]> parts = new ArrayList<>();
        P(Anim a) { this.a = a; }

        /** A rectangle, tiled edge to edge with cells of at most 64x64 (no overlap, so see-through colours stay even). */
        P r(int color, int x, int y, int w, int h) {
            // Tiles from the top-left, with the last row and column cut short; e.g. a 400 × 216
            // rectangle gives 7 × 4 = 28 parts but only four distinct cells (64×64, 16×64, 64×24,
            // 16×24), since equal tiles share one.
            for (int yy = 0; yy < h; yy += 64)
                for (int xx = 0; xx < w; xx += 64) parts.add(new int[]{a.cell(Math.min(64, w - xx), Math.min(64, h - yy), color, null, 0), x + xx, y + yy});
            return this;
        }

        /** Text centred at (cx, cy). */
        P t(String s, float size, int color, int cx, int cy) {
            // Measured with textSize so the cell matches the image drawn into it; the part's
            // top-left is the centre minus half the size, rounded toward zero.
            int[] wh = textSize(s, size);
            int cell = a.cell(wh[0], wh[1], color, s, size);
            parts.add(new int[]{cell, cx - wh[0] / 2, cy - wh[1] / 2});
            return this;
        }

        /**
         * frame() copies the parts, so a P may take more parts and call f again to make a further
         * frame.
         */
        int f(int boxA, int boxB) { return a.frame(boxA, boxB, parts); }
        int f() { return f(0, 0); }
    }

    // ------------------------------------------------------------------ text and images

    static Font uiFont(float size) { return wqy[0].deriveFont(size); }

    static int[] textSize(String s, float size) {
        BufferedImage img = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        FontMetrics fm = img.createGraphics().getFontMetrics(uiFont(size));
        // 4 px of extra width and 2 px of extra height leave room for drawText's 1-px outline.
        return new int[]{fm.stringWidth(s) + 4, fm.getAscent() + fm.getDescent() + 2};
    }

    /** Anti-aliased text with a dark outline, centred at (cx, cy) when centred, else top-left at (cx, cy). */
    static void drawText(Graphics2D g, String s, float size, int color, int cx, int cy, boolean centred) {
        // In a centred call the baseline is placed so the ascent-plus-descent box is centred on
        // cy.
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setFont(uiFont(size));
        FontMetrics fm = g.getFontMetrics();
        int x = centred ? cx - fm.stringWidth(s) / 2 : cx, y = centred ? cy - (fm.getAscent() + fm.getDescent()) / 2 + fm.getAscent() : cy + fm.getAscent();
        g.setColor(new Color(0xC0000000, true));
        // Eight copies at 1-px offsets in 75 % black make the outline before the text goes on top.
        for (int dx = -1; dx <= 1; dx++) for (int dy = -1; dy <= 1; dy++) if (dx != 0 || dy != 0) g.drawString(s, x + dx, y + dy);
        g.setColor(new Color(color, true));
        g.drawString(s, x, y);
    }

    static BufferedImage img(int w, int h) { return new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB); }

    static void fill(Graphics2D g, int color, int x, int y, int w, int h) {
        g.setColor(new Color(color, true));
        g.fillRect(x, y, w, h);
    }

    static byte[] png(BufferedImage img) {
        try {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            ImageIO.write(img, "png", b);
            return b.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static void save(String name, BufferedImage img) throws IOException { write(name + ".png", png(img)); }

    /**
     * Per-channel weighted average, pct 0 giving c and 100 giving with; alpha is forced to opaque,
     * so see-through colours lose their alpha here.
     */
    static int mix(int c, int with, int pct) {
        int r = ((c >> 16 & 255) * (100 - pct) + (with >> 16 & 255) * pct) / 100;
        int g = ((c >> 8 & 255) * (100 - pct) + (with >> 8 & 255) * pct) / 100;
        int b = ((c & 255) * (100 - pct) + (with & 255) * pct) / 100;
        return 0xFF000000 | r << 16 | g << 8 | b;
    }

    // ------------------------------------------------------------------ anim.bin

    static final int WHITE = 0xFFFFFFFF, YELLOW = 0xFFFFE040;
    /**
     * Filled by anims(); ui() reads tables 0..16 from it, so anims must run first.
     */
    static Anim[] tables = new Anim[46];

    /**
     * Tables 0..45: table t uses sheet t. Hero tables list their sheet six times so
     * Player.applyGrowth may address parts 0..5. Actions are padded to 100, so no reachable index is missing.
     * Every hit event sits on the last step of its action, where the actors test isAnimEnd(); the hit level of
     * that step picks the victim's reaction (enemy 13+level, hero 23+level; level 2 and 3 knock enemies up).
     * cmm.bin carries copies of sheets 0..16, so these tables also draw while ResourceTable.scripts is the
     * menu's texture array.
     */
    static void anims() throws IOException {
        // Sheet c for class c.
        for (int c = 0; c < 3; c++) tables[c] = hero(c);
        // Soldier with half width 10, general with 14 and a taller body.
        tables[3] = enemy(3, 0xFFD02828, 10, false);
        tables[4] = enemy(4, 0xFF901018, 14, true);
        tables[5] = brawler();
        tables[6] = sorcerer();
        tables[7] = hazard();
        tables[8] = barrel();
        tables[9] = general();
        tables[10] = villager();
        tables[11] = savePoint();
        tables[12] = icons(12, true);
        tables[13] = coin();
        tables[14] = effects();
        tables[15] = icons(15, false);
        tables[16] = chest();
        tables[17] = rider();
        // Tables 18..44 are plain grey squares with a body box and one 4-tick action, padded to
        // 100.
        for (int t = 18; t < 45; t++) {
            Anim a = new Anim(t);
            int f = new P(a).r(0xFF808080, -8, -16, 16, 16).f(a.box(a.boxA, -8, -16, 8, 0), 0);
            a.action(0, 0, 0, f, 4, 0);
            tables[t] = pad(a, 100);
        }
        tables[45] = overlay();
        List<byte[]> bodies = new ArrayList<>();
        byte[][] sheets = new byte[46][];
        // Table t and sheet t are written at the same index.
        for (int t = 0; t < 46; t++) { bodies.add(tables[t].table()); sheets[t] = tables[t].sheetBody(); }
        write("anim.bin", container(bodies, sheets));
    }

    /** Repeats action 0 until the table has n actions. */
    static Anim pad(Anim a, int n) {
        // First swaps setAction's null gaps for action 0, then appends action 0 until there are n;
        // the copies share one array, which table() only reads.
        for (int k = 0; k < a.actions.size(); k++) if (a.actions.get(k) == null) a.actions.set(k, a.actions.get(0));
        while (a.actions.size() < n) a.actions.add(a.actions.get(0));
        return a;
    }

    /** A figure facing right, feet at (0,0): one rectangle a frame in its kind colour, each state in its own shade. s = half width. */
    static final class Body {
        /**
         * s is the half width and h the height; the body box covers that rectangle with the feet
         * at y 0.
         */
        final Anim a;
        final int col, s, h, bodyBox;

        Body(Anim a, int col, int s, int h) {
            this.a = a; this.col = col; this.s = s; this.h = h;
            bodyBox = a.box(a.boxA, -s, -h, s, 0);
        }

        /**
         * The drawn rectangle moves by (dx, dy) but the body box stays put; e.g. a hero (s 10, h
         * 44) striking is drawn from x -8 to 12.
         */
        int pose(int c, int dx, int dy, int attackBox) { return new P(a).r(c, -s + dx, -h + dy, 2 * s, h).f(bodyBox, attackBox); }
        /**
         * 55 % of the way to yellow.
         */
        int attack() { return mix(col, YELLOW, 55); }
        int stand() { return pose(col, 0, 0, 0); }
        int walk(int k) { return pose(col, 0, k == 0 ? -1 : 0, 0); }
        int windup() { return pose(mix(col, 0xFF000000, 20), -2, 0, 0); }
        /**
         * Reaches from s - 4 to s + reach ahead, from 4 px under the head to 2 px above the feet;
         * e.g. class 1 (reach 60) gets x 6..70, y -40..-2.
         */
        int strike(int reach) { return pose(attack(), 2, 0, a.box(a.boxB, s - 4, -h + 4, s + reach, -2)); }
        /**
         * Reaches to both sides, from 8 px above the head to 4 px under the feet.
         */
        int spin(int reach) { return pose(attack(), 0, 0, a.box(a.boxB, -s - reach, -h - 8, s + reach, 4)); }
        int blast(int reach) { return pose(attack(), 0, 0, a.box(a.boxB, -s - 10, -h - 20, s + reach, 8)); }
        int hurt() { return pose(mix(col, WHITE, 60), -3, 0, 0); }
        int cast() { return pose(mix(col, 0xFF000000, 45), 0, 0, 0); }
        int jump(int up) { return pose(col, 0, -up, 0); }
        int down(boolean dead) {
            // Lying down: h wide and s + 2 tall, centred on x 0, with its own body box; the dead
            // version is greyed 60 %.
            return new P(a).r(dead ? mix(col, 0xFF404040, 60) : col, -h / 2, -s - 2, h, s + 2).f(a.box(a.boxA, -h / 2, -s - 2, h / 2, 0), 0);
        }
        int victory() { return pose(mix(col, YELLOW, 25), 0, 0, 0); }
        /** The armoured boss's stance, in steel; its attack box is where Enemy action 24 (which keeps this frame) fires from. */
        int guard() { return pose(mix(col, 0xFFE0E0F0, 50), 0, 0, a.box(a.boxB, s - 4, -30, s + 40, -2)); }
    }

    static Anim hero(int c) {
        Anim a = new Anim(c, c, c, c, c, c, c);
        int[] cols = {0xFF2860E0, 0xFF20A0E8, 0xFF4848C8};
        Body b = new Body(a, cols[c], 10, 44);
        // Class 1 strikes reach 60 px ahead, the others 34.
        int stand = b.stand(), w0 = b.walk(0), w1 = b.walk(1), wind = b.windup(), hit = b.strike(c == 1 ? 60 : 34), hurt = b.hurt();
        int spin = b.spin(36), blast = b.blast(70), cast = b.cast(), down = b.down(false), dead = b.down(true), vic = b.victory();
        int jump = b.jump(10);
        a.setAction(0, 0, 0, 0, stand, 6, 0);
        a.setAction(1, 8, 0, 0, w0, 3, 0, w1, 3, 0);                     // walk
        a.setAction(2, 14, 0, 0, w0, 2, 0, w1, 2, 0);                    // run
        // ev packs the event in the low nibble and the level above it, so ev(1, k - 5) gives 0x01,
        // 0x11 and 0x21 for the three combo hits.
        for (int k = 5; k <= 7; k++) a.setAction(k, 0, 0, 0, wind, 2, 0, hit, 3, ev(1, k - 5)); // combo, third hit knocks up
        a.setAction(8, 0, 0, 0, wind, 3, 0, hit, 3, ev(1, 0));            // attack without rage
        a.setAction(9, 16, 0, 0, w0, 2, 0, wind, 2, 0, hit, 2, ev(1, 1)); // dash attack
        a.setAction(11, 0, 0, 0, cast, 3, 0, spin, 3, 0, spin, 4, ev(1, 1));      // skill 1 (key 1)
        a.setAction(12, 0, 0, 0, cast, 3, 0, wind, 2, 0, hit, 4, ev(1, 2));       // skill 2 (key 3)
        a.setAction(13, 0, 0, 0, cast, 3, 0, jump, 3, 0, blast, 4, ev(1, 2));     // skill 3 (key 7)
        a.setAction(14, 0, 0, 0, cast, 4, 0, cast, 4, 0, blast, 3, 0, blast, 4, ev(1, 3)); // ultimate (key 9)
        a.setAction(18, 0, 0, 0, cast, 3, 0, wind, 3, 0);
        a.setAction(19, 0, 0, 0, down, 3, 0, stand, 2, 0);                // pick up
        a.setAction(20, 0, 0, 0, jump, 3, 0, hit, 3, ev(1, 1));
        a.setAction(22, 0, 0, 0, down, 4, 0, w0, 3, 0);                   // get up
        a.setAction(23, 4, 0, 0, hurt, 3, 0, hurt, 2, 0);                 // hit reactions 23..26
        a.setAction(24, 6, 0, 0, hurt, 3, 0, hurt, 3, 0);
        a.setAction(25, 6, 0, 0, hurt, 4, 0, hurt, 4, 0);
        a.setAction(26, 8, 0, 0, hurt, 2, 0, down, 6, 0, down, 6, 0);
        a.setAction(27, 8, 0, 0, hurt, 2, 0, down, 8, 0);
        a.setAction(31, 8, 0, 0, hurt, 2, 0, down, 8, 0);
        a.setAction(32, 0, 0, 0, hurt, 4, 0, down, 8, 0, dead, 12, 0);    // death (state 33)
        a.setAction(33, 0, 0, 0, hurt, 4, 0, down, 8, 0, dead, 12, 0);
        a.setAction(34, 0, 0, 0, hurt, 4, 0, down, 8, 0, dead, 12, 0);
        a.setAction(36, 0, 0, 0, stand, 8, 0, wind, 4, 0, hit, 6, 0, stand, 6, 0, cast, 8, 0); // class preview
        a.setAction(37, 24, 0, 0, w0, 2, 0, hit, 2, ev(1, 1));           // dash
        a.setAction(38, 0, 0, 0, cast, 4, 0, blast, 4, ev(1, 3));         // screen attack
        for (int k = 39; k <= 41; k++) a.setAction(k, 0, 0, 0, vic, 6, 0, stand, 4, 0);
        a.setAction(93, 0, 0, 0, stand, 4, 0, jump, 4, 0, vic, 8, 0, vic, 8, 0); // result screen win pose
        // Indexes never set (3, 4, 10, 15..17, 21, 28..30, 35, 42..92, 94..99) become copies of
        // the stand action.
        return pad(a, 100);
    }

    /** Enemy soldier (table 3) or enemy general (table 4, actions 28-31 armoured, 32 enrage). Actions follow Enemy.stateFrames. */
    static Anim enemy(int t, int col, int s, boolean boss) {
        Anim a = new Anim(t);
        // Generals stand 58 px tall, soldiers 42.
        Body b = new Body(a, col, s, boss ? 58 : 42);
        int stand = b.stand(), w0 = b.walk(0), w1 = b.walk(1), wind = b.windup(), hit = b.strike(boss ? 40 : 30), hurt = b.hurt();
        int down = b.down(false), dead = b.down(true), jump = b.jump(12), cast = b.cast(), guard = b.guard();
        a.setAction(0, 0, 0, 0, stand, 6, 0, w1, 6, 0);                  // idle (states 0, 1)
        a.setAction(1, 3, 0, 0, w0, 4, 0, w1, 4, 0);                     // walk (state 2)
        a.setAction(2, 4, 0, 0, w0, 3, 0, w1, 3, 0);                     // run (state 3)
        a.setAction(3, 0, 0, 0, wind, 5, 0, hit, 3, ev(1, 0));           // attacks (states 4..8, 24)
        a.setAction(4, 0, 0, 0, wind, 5, 0, hit, 3, ev(1, 1));
        a.setAction(5, 0, 0, 0, wind, 6, 0, hit, 4, ev(1, 2));
        a.setAction(6, 5, 0, 0, w0, 3, 0, wind, 3, 0, hit, 3, ev(1, 1));
        a.setAction(7, 3, 0, 0, jump, 4, 0, hit, 3, ev(1, 2));
        a.setAction(8, 4, 0, 0, hurt, 3, 0, w1, 3, 0);                   // evade (state 9)
        a.setAction(9, 0, 0, 0, hurt, 10, 0);                            // held (state 10)
        a.setAction(11, 0, 0, 0, hurt, 3, 0, down, 6, 0, dead, 8, 0);    // death (state 12)
        a.setAction(12, 2, 0, 0, hurt, 3, 0, hurt, 3, 0);                // light hit (state 13)
        a.setAction(13, 3, 0, 0, hurt, 3, 0, hurt, 3, 0, w1, 3, 0);      // medium hit (state 14)
        // The only action with fall values: -7 and 1, written as the bytes 0xF9 and 0x01.
        a.setAction(14, 2, -7, 1, hurt, 3, 0, down, 3, 0, down, 3, 0, down, 3, 0); // knocked up (states 15, 16)
        a.setAction(20, 0, 0, 0, down, 4, 0, w1, 4, 0);                  // get up (state 22)
        a.setAction(21, 0, 0, 0, stand, 10, 0, w0, 10, 0);               // look around (state 23)
        a.setAction(26, 0, 0, 0, cast, 4, 0, stand, 4, 0);               // appear (spawner)
        a.setAction(28, 0, 0, 0, guard, 6, 0);                           // armoured boss frames
        a.setAction(29, 4, 0, 0, guard, 4, 0, w0, 4, 0);
        a.setAction(30, 0, 0, 0, guard, 5, 0, hit, 4, ev(1, 1));
        a.setAction(31, 2, 0, 0, guard, 3, 0, guard, 3, 0);
        a.setAction(32, 0, 0, 0, cast, 5, 0, guard, 5, 0, cast, 5, 0);   // enrage (state 32)
        // Action 40 is the arrow the kk.bin volley names; its frames carry no body box, only this
        // attack box.
        int arrow = a.box(a.boxB, -10, -4, 10, 4);                        // a BulletSpawner projectile, drawn at its height
        a.setAction(40, 0, 0, 0, new P(a).r(0xFFB0B0B8, -10, -2, 21, 4).f(0, arrow), 2, 0, new P(a).r(YELLOW, -10, -2, 21, 4).f(0, arrow), 2, 0);
        return pad(a, 100);
    }

    /** Brawler: a rolling boulder. 0 still, 1 hit, 2 roll (hits on each loop), 3 slam, 4/5 stagger, 6 roll away, 7 counter. */
    static Anim brawler() {
        Anim a = new Anim(5);
        // The roll box covers the whole body; the slam box reaches 40 px ahead and 4 px above the
        // top.
        int col = 0xFFE07020, boxA = a.box(a.boxA, -15, -30, 15, 0), roll = a.box(a.boxB, -16, -30, 16, 0), slam = a.box(a.boxB, -10, -34, 40, 0);
        int st = new P(a).r(col, -15, -30, 30, 30).f(boxA, 0);
        int roll1 = new P(a).r(mix(col, YELLOW, 55), -15, -30, 30, 30).f(boxA, roll);
        int hurt = new P(a).r(mix(col, WHITE, 60), -15, -30, 30, 30).f(boxA, 0);
        int hit = new P(a).r(mix(col, YELLOW, 55), -15, -30, 30, 30).f(boxA, slam);
        a.setAction(0, 0, 0, 0, st, 6, 0);
        a.setAction(1, 0, 0, 0, hurt, 3, 0, st, 3, 0);
        a.setAction(2, 6, 0, 0, roll1, 2, 0, roll1, 2, ev(1, 1));
        a.setAction(3, 0, 0, 0, st, 4, 0, hit, 4, ev(1, 2));
        a.setAction(4, 2, 0, 0, hurt, 4, 0);
        a.setAction(5, 3, 0, 0, hurt, 6, 0);
        a.setAction(6, 4, 0, 0, roll1, 3, 0, roll1, 3, 0);
        a.setAction(7, 0, 0, 0, st, 3, 0, hit, 4, ev(1, 1));
        return pad(a, 100);
    }

    /** PlayerUnit (an enemy caster). 0 idle, 1 recover, 2-4 cast, 5 chase strike, 6/7 leap and lunge strikes, 8 death. */
    static Anim sorcerer() {
        Anim a = new Anim(6);
        Body b = new Body(a, 0xFFC02870, 10, 44);
        int stand = b.stand(), cast = b.cast(), hurt = b.hurt(), dead = b.down(true);
        int area = a.box(a.boxB, -14, -20, 14, 4);
        // The warning marks the ground with no boxes; only the bolt frame can hit.
        int warn = new P(a).r(0x80FF4040, -14, -3, 28, 5).f(0, 0);
        int bolt = new P(a).r(0xFFFF60C0, -6, -40, 12, 40).f(0, area);
        a.setAction(0, 0, 0, 0, stand, 8, 0);
        a.setAction(1, 0, 0, 0, stand, 6, 0, cast, 4, 0);
        for (int k = 2; k <= 4; k++) a.setAction(k, 0, 0, 0, cast, 6, 0, cast, 6, 0);
        a.setAction(5, 0, 0, 0, warn, 2, 0, bolt, 2, ev(1, 1));
        a.setAction(6, 0, 0, 0, warn, 4, 0, warn, 4, 0, warn, 4, 0, bolt, 3, ev(1, 2));
        a.setAction(7, 0, 0, 0, warn, 3, 0, warn, 3, 0, warn, 3, 0, bolt, 3, ev(1, 1));
        a.setAction(8, 0, 0, 0, hurt, 4, 0, dead, 10, 0);
        return pad(a, 100);
    }

    /** ShooterUnit: ground spikes (trap, class 6) and the spikes that burst around the hero (class 5). Hit on the last step. */
    static Anim hazard() {
        Anim a = new Anim(7);
        int area = a.box(a.boxB, -12, -22, 12, 4);
        // The warning and the spikes have their own body boxes; only the spikes frame carries the
        // attack box.
        int warn = new P(a).r(0xFFA06030, -12, -4, 24, 4).f(a.box(a.boxA, -12, -4, 12, 0), 0);
        int spikes = new P(a).r(0xFFFF6020, -12, -22, 24, 22).f(a.box(a.boxA, -12, -22, 12, 0), area);
        a.setAction(0, 0, 0, 0, warn, 10, 0, spikes, 6, ev(1, 2));
        a.setAction(1, 0, 0, 0, warn, 10, 0, spikes, 6, ev(1, 2));
        a.setAction(2, 0, 0, 0, warn, 6, 0);
        return pad(a, 100);
    }

    /** ShooterUnit lanes (class 17): a rider running left, 12 px per two-tick loop, hitting on the loop's last step. */
    static Anim rider() {
        Anim a = new Anim(17);
        int body = a.box(a.boxA, -16, -30, 16, 0), hit = a.box(a.boxB, -16, -16, 16, 8);
        int[] frames = {new P(a).r(0xFF805030, -16, -30, 32, 30).f(body, hit), new P(a).r(mix(0xFF805030, YELLOW, 55), -16, -30, 32, 30).f(body, hit)};
        a.setAction(0, 0, 0, 0, frames[0], 4, 0);
        // Both frames carry the hit box, but the hit event is on the second step only.
        a.setAction(1, 12, 0, 0, frames[0], 1, 0, frames[1], 1, ev(1, 2));
        return pad(a, 100);
    }

    /** Chaser: a barrel. 0 idle, 1 hit (state 6), 2 burst that hits enemies (state 8). */
    static Anim barrel() {
        Anim a = new Anim(8);
        int col = 0xFF8B5A2B, boxA = a.box(a.boxA, -10, -24, 10, 0);
        int idle = new P(a).r(col, -10, -24, 20, 24).f(boxA, 0);
        int shake = new P(a).r(mix(col, WHITE, 40), -9, -24, 20, 24).f(boxA, 0);
        // The burst has no body box (0) and an attack box 60 px wide.
        int boom = new P(a).r(0xC0FFE040, -30, -40, 60, 44).f(0, a.box(a.boxB, -30, -40, 30, 4));
        int smoke = new P(a).r(0x80808080, -20, -30, 40, 30).f();
        a.setAction(0, 0, 0, 0, idle, 8, 0);
        a.setAction(1, 0, 0, 0, shake, 2, 0, idle, 2, 0, shake, 2, 0);
        a.setAction(2, 0, 0, 0, shake, 3, 0, smoke, 2, 0, boom, 4, ev(1, 2));   // the hit is on the last step
        return pad(a, 100);
    }

    /** General (lieutenants): green. 0 idle, 1 walk, 2 run, 3-5 attacks (General.actionTable). */
    static Anim general() {
        Anim a = new Anim(9);
        Body b = new Body(a, 0xFF28A848, 10, 46);
        int stand = b.stand(), w0 = b.walk(0), w1 = b.walk(1), wind = b.windup(), hit = b.strike(36), spin = b.spin(30), hurt = b.hurt();
        a.setAction(0, 0, 0, 0, stand, 6, 0);
        a.setAction(1, 3, 0, 0, w0, 4, 0, w1, 4, 0);
        a.setAction(2, 7, 0, 0, w0, 2, 0, w1, 2, 0);
        a.setAction(3, 0, 0, 0, wind, 3, 0, hit, 3, ev(1, 1));
        a.setAction(4, 0, 0, 0, wind, 3, 0, spin, 4, ev(1, 2));
        a.setAction(5, 0, 0, 0, wind, 3, 0, hit, 3, ev(1, 0));
        a.setAction(11, 0, 0, 0, hurt, 4, 0);
        return pad(a, 100);
    }

    /** Wanderer / IdleUnit: 0 villager idle, 1 villager walk, 2 torch, 3 banner. */
    static Anim villager() {
        Anim a = new Anim(10);
        Body b = new Body(a, 0xFF60C860, 9, 40);
        int stand = b.stand(), w0 = b.walk(0), w1 = b.walk(1);
        // The torch flickers between two shades every 3 ticks.
        int t1 = new P(a).r(0xFFFF8020, -5, -40, 10, 40).f(), t2 = new P(a).r(0xFFFFA040, -5, -40, 10, 40).f();
        int flag = new P(a).r(0xFF30B050, -2, -56, 24, 56).f();
        a.setAction(0, 0, 0, 0, stand, 8, 0);
        a.setAction(1, 3, 0, 0, w0, 4, 0, w1, 4, 0);
        a.setAction(2, 0, 0, 0, t1, 3, 0, t2, 3, 0);
        a.setAction(3, 0, 0, 0, flag, 8, 0);
        return pad(a, 100);
    }

    /** SavePoint: 0 waiting crystal, 1 active, 2 used. */
    static Anim savePoint() {
        Anim a = new Anim(11);
        int c = 0xFF40E0E0, boxA = a.box(a.boxA, -8, -30, 8, 0);
        int c1 = new P(a).r(c, -8, -30, 16, 30).f(boxA, 0), c2 = new P(a).r(mix(c, WHITE, 40), -8, -30, 16, 30).f(boxA, 0);
        int used = new P(a).r(0xFF307070, -8, -20, 16, 20).f(boxA, 0);
        a.setAction(0, 0, 0, 0, c1, 8, 0, c2, 8, 0);
        a.setAction(1, 0, 0, 0, c2, 3, 0, c1, 3, 0);
        a.setAction(2, 0, 0, 0, used, 8, 0);
        return pad(a, 100);
    }

    /** Bouncer: a spinning coin. */
    static Anim coin() {
        Anim a = new Anim(13);
        int boxA = a.box(a.boxA, -10, -14, 10, 4);
        int f1 = new P(a).r(0xFFFFD020, -5, -12, 10, 10).f(boxA, 0), f2 = new P(a).r(0xFFE0A010, -2, -12, 4, 10).f(boxA, 0);
        // The only action, 0; pad copies it into 1..99.
        a.action(0, 0, 0, f1, 4, 0, f2, 2, 0);
        return pad(a, 100);
    }

    /** AnimFrameSet: a chest. 0 closed, 1 open. The body box reaches below its foot so a hero standing on it is inside. */
    static Anim chest() {
        Anim a = new Anim(16);
        int boxA = a.box(a.boxA, -12, -18, 12, 6);
        int closed = new P(a).r(0xFF9A6A28, -12, -18, 24, 18).f(boxA, 0), open = new P(a).r(0xFF6A4A18, -12, -12, 24, 12).f(boxA, 0);
        // action() appends, so closed is action 0 and open action 1.
        a.action(0, 0, 0, closed, 8, 0);
        a.action(0, 0, 0, open, 8, 0);
        return pad(a, 100);
    }

    /** Transform overlay (animation 45): 0 idle banner, 1 attack banner. */
    static Anim overlay() {
        Anim a = new Anim(45);
        int f0 = new P(a).r(0xC0806010, -40, -12, 80, 24).f(), f1 = new P(a).r(0xC0C08010, -40, -12, 80, 24).f();
        // Idle banner is action 0, attack banner action 1, both appended in order.
        a.action(0, 0, 0, f0, 6, 0);
        a.action(0, 0, 0, f1, 3, 0, f0, 3, 0);
        return pad(a, 100);
    }

    /** Icons (table 15, UI) and dropped items (table 12, standing on the ground): one action per icon id, a square in its colour. */
    static Anim icons(int t, boolean drop) {
        Anim a = new Anim(t);
        int boxA = drop ? a.box(a.boxA, -12, -16, 12, 6) : 0;
        // Ids allocIcons left free are drawn grey; dropped items sit 19 px up with a body box, UI
        // icons are centred. This makes exactly 100 actions, so no pad is needed.
        for (int k = 0; k < 100; k++) a.action(0, 0, 0, new P(a).r(iconCol[k] == 0 ? 0xFF606870 : iconCol[k], -8, drop ? -19 : -8, 16, 16).f(boxA, 0), 6, 0);
        return a;
    }

    /** Effects (Game.spriteSet): digits, sparks, level-up, death puff, skill ring, weapon effects, dialog animations. */
    static Anim effects() {
        Anim a = new Anim(14);
        // Action 0 is a 4-px white dot.
        int small = new P(a).r(WHITE, -2, -2, 4, 4).f();
        a.setAction(0, 0, 0, 0, small, 2, 0);
        for (int d = 0; d < 10; d++) {
            String s = String.valueOf(d);
            // Combo digits alternate two shades every 3 ticks.
            int big = new P(a).t(s, 24, 0xFFFFD020, 8, 12).f();          // combo count (10-19), drawn 20 px apart
            a.setAction(10 + d, 0, 0, 0, big, 3, 0, new P(a).t(s, 24, 0xFFFFF0A0, 8, 12).f(), 3, 0);
            a.setAction(20 + d, 0, 0, 0, new P(a).t(s, 11, 0xFFFFA040, 3, 6).f(), 4, 0); // tens of the combo (20-29)
            int[] rise = new int[12];
            // Damage digits rise 4 px a step over four 2-tick steps; the event shorts stay 0.
            for (int k = 0; k < 4; k++) {                                  // damage digits 41-50 rise and fade
                rise[k * 3] = new P(a).t(s, 16, WHITE, 0, -k * 4).f();
                rise[k * 3 + 1] = 2;
            }
            a.setAction(41 + d, 0, 0, 0, rise);
            // setAction copies the steps, so the same array is reused for the critical digits,
            // which rise 5 px a step.
            for (int k = 0; k < 4; k++) rise[k * 3] = new P(a).t(s, 20, 0xFFFF5030, 0, -k * 5).f();
            a.setAction(51 + d, 0, 0, 0, rise);                            // critical damage digits 51-60
        }
        a.setAction(30, 0, 0, 0, new P(a).t("[", 11, 0xFFFFA040, 3, 6).f(), 4, 0);
        a.setAction(31, 0, 0, 0, new P(a).t("]", 11, 0xFFFFA040, 3, 6).f(), 4, 0);
        a.setAction(32, 0, 0, 0, new P(a).t("连打", 16, 0xFFFFD020, 12, 12).f(), 4, 0);
        for (int k = 33; k <= 40; k++) {                                   // hit sparks 33-38, critical sparks 39-40
            boolean crit = k >= 39;
            // Spark sizes cycle 10, 12, 14 over actions 33..38; critical sparks are 18.
            int c = crit ? 0xFFFFD020 : WHITE, r = crit ? 18 : 10 + (k - 33) % 3 * 2;
            int f1 = new P(a).r(c, -r / 2, -r / 2 - 24, r, r).f();
            int f2 = new P(a).r(c, -r, -r - 24, 2 * r, 2 * r).f();
            // Masking with 0x80FFFFFF halves the alpha, e.g. 0xFFFFFFFF becomes 0x80FFFFFF, for
            // the fading third step.
            int f3 = new P(a).r(c & 0x80FFFFFF, -r, -r - 24, 2 * r, 2 * r).f();
            a.setAction(k, 0, 0, 0, f1, 1, 0, f2, 1, 0, f3, 1, 0);
        }
        a.setAction(61, 0, 0, 0, new P(a).t("暴击!", 28, 0xFFFF4020, 0, 0).f(), 2, 0, new P(a).t("暴击!", 30, 0xFFFFE040, 0, 0).f(), 3, 0);
        int[] up = new int[18];
        for (int k = 0; k < 6; k++) {
            // Six 3-tick steps starting 70 px up, rising 3 px each and alternating yellow and
            // white.
            up[k * 3] = new P(a).t("升级!", 18, k % 2 == 0 ? 0xFFFFE040 : WHITE, 0, -70 - k * 3).f();
            up[k * 3 + 1] = 3;
        }
        a.setAction(62, 0, 0, 0, up);
        a.setAction(66, 0, 0, 0, new P(a).r(0xC0FFFFFF, -8, -16, 16, 16).f(), 2, 0, new P(a).r(0x80C0C0C0, -14, -24, 28, 24).f(), 2, 0, new P(a).r(0x40A0A0A0, -20, -30, 40, 30).f(), 2, 0);
        a.setAction(67, 0, 0, 0, new P(a).r(0xA0FFE040, -20, -50, 40, 50).f(), 2, 0, new P(a).r(0x80FFFFFF, -28, -58, 56, 60).f(), 2, 0, new P(a).r(0x50FFE040, -36, -66, 72, 70).f(), 2, 0);
        a.setAction(68, 0, 0, 0, new P(a).r(0x60FF2020, -18, -4, 36, 6).f(), 4, 0, new P(a).r(0x90FF4020, -20, -5, 40, 8).f(), 4, 0);
        a.setAction(69, 0, 0, 0, new P(a).r(0xC040E040, -4, -4, 8, 8).f(), 3, 0, new P(a).r(0xC040E040, 2, -8, 6, 6).f(), 3, 0, new P(a).r(0xC040E040, -6, -10, 6, 6).f(), 3, 0);
        a.setAction(70, 0, 0, 0, new P(a).r(0xD0FFA020, -12, -30, 24, 24).f(), 2, 0, new P(a).r(0xA0FF6010, -20, -38, 40, 38).f(), 2, 0, new P(a).r(0x60FF4010, -26, -44, 52, 44).f(), 2, 0);
        a.setAction(71, 0, 0, 0, new P(a).r(0x6080E0FF, -14, -48, 28, 48).f(), 3, 0, new P(a).r(0x8080E0FF, -15, -50, 30, 50).f(), 3, 0);
        a.setAction(72, 0, 0, 0, new P(a).r(0xC0A0F0FF, -3, -56, 6, 6).f(), 3, 0, new P(a).r(0xC0A0F0FF, -3, -60, 6, 6).f(), 3, 0);
        a.setAction(73, 0, 0, 0, new P(a).r(0x80FFFFFF, -18, -30, 36, 30).f(), 2, 0, new P(a).r(0x50FFFFFF, -22, -34, 44, 34).f(), 2, 0);
        // 94 and 95 are the dialog animations; stage() gives each DialogBox entry 95.
        a.setAction(94, 0, 0, 0, new P(a).r(0xC0203050, -60, -16, 120, 32).f(), 6, 0, new P(a).r(0xC0405070, -60, -16, 120, 32).f(), 6, 0);
        a.setAction(95, 0, 0, 0, new P(a).r(0xC0203050, -50, -14, 100, 28).f(), 6, 0, new P(a).r(0xC0405070, -50, -14, 100, 28).f(), 6, 0);
        return pad(a, 100);
    }

    // ------------------------------------------------------------------ cmm.bin and dk.bin (menus)

    static final int BG = 0xFF0E1630, PANEL = 0xFF1A2848;
    static final int BTN = 0xFF2C4878, HI = 0xFFC06A10, HI_BLINK = 0xFFD08A30;
    static final int SLOT_FILL = 0xFF0A1226, LABEL = 0xFFFFE080;
    /**
     * The single table of cmm.bin; every *A helper adds its actions to it.
     */
    static Anim ui;
    /**
     * Maps a helper's key to its action, so each distinct request builds its frames once.
     */
    static final Map<String, Integer> uiActs = new HashMap<>();

    /** One cached UI action; frames alternate every 6 ticks when there are several. */
    static int uiAct(String key, java.util.function.Supplier<int[]> frames) {
        // A cached key returns at once; the Supplier runs only for new keys.
        Integer k = uiActs.get(key);
        if (k != null) return k;
        int[] fr = frames.get();
        int[] steps = new int[fr.length * 3];
        // Each frame shows for 6 ticks with no event; a single frame makes a still action.
        for (int i = 0; i < fr.length; i++) { steps[i * 3] = fr[i]; steps[i * 3 + 1] = 6; }
        int a = ui.action(0, 0, 0, steps);
        uiActs.put(key, a);
        return a;
    }

    static P up(int w, int h) { return new P(ui); }
    /**
     * Rectangles are centred on the item's anchor, from (-w/2, -h/2).
     */
    static int bgA(int w, int h) { return uiAct("bg" + w + "," + h, () -> new int[]{up(w, h).r(BG, -w / 2, -h / 2, w, h).f()}); }
    static int panelA(int w, int h) { return uiAct("pn" + w + "," + h, () -> new int[]{up(w, h).r(PANEL, -w / 2, -h / 2, w, h).f()}); }
    static int dialogA(int w, int h) { return uiAct("dl" + w + "," + h, () -> new int[]{up(w, h).r(0xF0182848, -w / 2, -h / 2, w, h).f()}); }
    static int dimA(int w, int h) { return uiAct("dm" + w + "," + h, () -> new int[]{up(w, h).r(0x90000000, -w / 2, -h / 2, w, h).f()}); }
    static int barA(int w, int h) { return uiAct("br" + w + "," + h, () -> new int[]{up(w, h).r(0xFF0A1020, -w / 2, -h / 2, w, h).f()}); }
    static int trackA(int w, int h) { return uiAct("tr" + w + "," + h, () -> new int[]{up(w, h).r(0xFF3A5080, -w / 2, -h / 2, w, h).f()}); }
    static int btnA(int w, int h, String s) {
        // Label size is min(14, h - 4): 14 pt on every button height used here (18 and up).
        return uiAct("bt" + w + "," + h + s, () -> new int[]{up(w, h).r(BTN, -w / 2, -h / 2, w, h).t(s, Math.min(14, h - 4), WHITE, 0, 0).f()});
    }
    /** Highlighted (selected) state: orange, blinking lighter. */
    static int hiA(int w, int h, String s) {
        // The two frames alternate every 6 ticks, which makes the blink.
        return uiAct("hi" + w + "," + h + s, () -> new int[]{
            up(w, h).r(HI, -w / 2, -h / 2, w, h).t(s, Math.min(14, h - 4), WHITE, 0, 0).f(),
            up(w, h).r(HI_BLINK, -w / 2, -h / 2, w, h).t(s, Math.min(14, h - 4), WHITE, 0, 0).f()});
    }
    /** "On" state of a setting: green. */
    static int onA(int w, int h, String s) {
        return uiAct("on" + w + "," + h + s, () -> new int[]{up(w, h).r(0xFF1E7040, -w / 2, -h / 2, w, h).t(s, 14, WHITE, 0, 0).f()});
    }
    /** The selection over a cell, shifted by (dx, dy): a see-through blinking yellow/white rectangle. */
    static int hollowA(int w, int h, int dx, int dy) {
        // One pixel larger than the cell on every side, moved by (dx, dy), in see-through yellow
        // and then white.
        return uiAct("ho" + w + "," + h + "," + dx + "," + dy, () -> new int[]{
            up(w, h).r(0x60FFD040, -w / 2 - 1 + dx, -h / 2 - 1 + dy, w + 2, h + 2).f(),
            up(w, h).r(0x60FFFFFF, -w / 2 - 1 + dx, -h / 2 - 1 + dy, w + 2, h + 2).f()});
    }
    static int slotA(int w, int h, String hint) {
        return uiAct("sl" + w + "," + h + hint, () -> {
            P p = up(w, h).r(SLOT_FILL, -w / 2, -h / 2, w, h);
            // An empty hint draws only the slot; hints over two characters use 13 pt, shorter ones
            // 11 pt.
            if (!hint.isEmpty()) p.t(hint, hint.length() > 2 ? 13 : 11, 0xFF6080B0, 0, 0);
            return new int[]{p.f()};
        });
    }
    static int labelA(int w, int h, String s) {
        return uiAct("lb" + w + "," + h + s, () -> new int[]{up(w, h).r(0xFF24365E, -w / 2, -h / 2, w, h).t(s, 13, LABEL, 0, 0).f()});
    }
    /**
     * Text only, with no rectangle behind it.
     */
    static int titleA(String s, float size) { return uiAct("tt" + s + size, () -> new int[]{up(0, 0).t(s, size, YELLOW, 0, 0).f()}); }
    static int lockA(int w, int h) {
        return uiAct("lk" + w + "," + h, () -> new int[]{up(w, h).r(0xA0202020, -w / 2, -h / 2, w, h).t("未开启", 12, 0xFFC0C0C0, 0, 0).f()});
    }
    static int lampA(boolean on) { return uiAct("lp" + on, () -> new int[]{up(12, 12).r(on ? YELLOW : 0xFF505A70, -6, -6, 12, 12).f()}); }
    static int cardA(int w, int h, String big, String small) {
        return uiAct("cd" + w + "," + h + big + small, () -> {
            P p = up(w, h).r(BTN, -w / 2, -h / 2, w, h);
            // Cards over 60 px tall get two lines (26 pt, 12 pt) near the top, e.g. the 111-px
            // stage cards; shorter ones get one 16-pt line in the middle.
            if (h > 60) p.t(big, 26, WHITE, 0, -h / 2 + 22).t(small, 12, LABEL, 0, -h / 2 + 44);
            else p.t(big, 16, WHITE, 0, 0);
            return new int[]{p.f()};
        });
    }

    /**
     * 31 groups of 18-short items; ui() fills every one, and writing dk.bin would fail on a group
     * left null.
     */
    static short[][][] dk = new short[31][][];

    static void group(int g, int n) {
        dk[g] = new short[n][18];
        // Defaults: [2] -1 (no effect drawn), [3] 0, [14] 4 and [16] -1 (no highlight); items only
        // placed by it() keep them.
        for (short[] r : dk[g]) { r[2] = -1; r[3] = 0; r[16] = -1; r[14] = 4; }
    }

    /** Item in screen coordinates (the layout space is screen + (-80, +40)). */
    static short[] it(int g, int i, int sx, int sy, int w, int h) { return rel(g, i, sx - 80, sy + 40, w, h); }

    /** Item in raw layout coordinates (used by the pop-ups drawn beside a cell, which are offsets). */
    static short[] rel(int g, int i, int x, int y, int w, int h) {
        // [9..12] hold the rectangle as x, y, w, h.
        short[] r = dk[g][i];
        r[9] = (short) x; r[10] = (short) y; r[11] = (short) w; r[12] = (short) h;
        return r;
    }

    /**
     * eff draws an action ([2] 0, [3] action); lay sets the highlight action in [16]; mode sets
     * [14].
     */
    static short[] eff(short[] r, int action) { r[2] = 0; r[3] = (short) action; return r; }
    static short[] lay(short[] r, int action) { r[16] = (short) action; return r; }
    static short[] mode(short[] r, int m) { r[14] = (short) m; return r; }
    /** Paged item: its effect is read through another item, but it is not drawn itself. */
    static short[] ref(short[] r, int action) { r[2] = -1; r[3] = (short) action; return r; }

    static void ui() throws IOException {
        // Sheet 17, with ids naming all 18 sheets of cmm.bin.
        ui = new Anim(17, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17);
        // Action 0 is an empty frame, so items with [3] 0 draw nothing.
        ui.action(0, 0, 0, ui.frame(0, 0, new ArrayList<>()), 6, 0);   // action 0: nothing
        String[] tabs = {"状态", "物品", "装备", "技能", "副将", "系统"};

        group(0, 8);                                                    // tab bar of the in-game menu
        // it() subtracts 80 from x and adds 40 to y, e.g. screen (0, 24) becomes layout (-80, 64).
        eff(it(0, 0, 0, 0, 400, 24), barA(400, 24));
        // Tabs are items 2..7, 66 px apart; item 1 keeps its defaults.
        for (int k = 0; k < 6; k++) lay(eff(it(0, k + 2, 4 + k * 66, 2, 62, 20), btnA(62, 20, tabs[k])), hiA(62, 20, tabs[k]));

        group(1, 31);                                                   // status
        eff(it(1, 0, 0, 24, 400, 216), bgA(400, 216));
        String[] st = {"等级", "经验值", "体力", "怒气", "攻击", "防御", "速度", "暴击", "金币"};
        int[] sy = {36, 56, 78, 100, 128, 150, 172, 194, 216};
        // Nine stat labels at the heights in sy; items 22..30 place the values beside them.
        for (int k = 0; k < 9; k++) eff(it(1, k + 1, 14, sy[k], 44, 16), labelA(44, 16, st[k]));
        eff(it(1, 10, 230, 34, 160, 170), panelA(160, 170));
        it(1, 21, 250, 34, 80, 160);
        it(1, 22, 64, 36, 60, 16);
        it(1, 23, 64, 54, 130, 14);
        it(1, 24, 64, 76, 80, 14);
        it(1, 25, 64, 98, 80, 14);
        for (int k = 0; k < 4; k++) it(1, 26 + k, 64, 128 + k * 22, 60, 16);
        it(1, 30, 64, 216, 80, 16);

        group(2, 65);                                                   // bag
        eff(it(2, 0, 0, 24, 400, 216), bgA(400, 216));
        eff(it(2, 1, 8, 52, 288, 108), panelA(288, 108));
        eff(it(2, 2, 8, 164, 384, 52), panelA(384, 52));
        eff(it(2, 3, 300, 218, 40, 16), labelA(40, 16, "金币"));
        it(2, 62, 344, 218, 50, 16);
        String[] cat = {"药品", "矿石", "宝石", "灵兽"};
        for (int k = 0; k < 4; k++) lay(eff(it(2, 9 + k, 10 + k * 66, 28, 62, 20), btnA(62, 20, cat[k])), hiA(62, 20, cat[k]));
        for (int k = 0; k < 24; k++) {
            // 8 × 3 cells, 34 px apart; item 37 + k draws the slot and 13 + k its highlight, e.g.
            // k 10 sits at (82, 90).
            int x = 14 + k % 8 * 34, y = 56 + k / 8 * 34;
            eff(it(2, 37 + k, x, y, 30, 30), slotA(30, 30, ""));
            lay(it(2, 13 + k, x, y, 30, 30), hollowA(30, 30, 0, 0));
        }
        mode(it(2, 61, 14, 168, 372, 44), 1);
        eff(it(2, 64, 288, 56, 4, 98), trackA(4, 98));

        group(3, 71);                                                   // equipment
        eff(it(3, 0, 0, 24, 400, 216), bgA(400, 216));
        eff(it(3, 1, 8, 28, 120, 118), panelA(120, 118));
        it(3, 29, 8, 28, 90, 110);
        for (int k = 0; k < 5; k++) eff(it(3, 30 + k, 134, 28 + k * 24, 22, 22), slotA(22, 22, SLOT[k]));
        eff(it(3, 2, 162, 28, 230, 118), panelA(230, 118));
        String[] eq = {"体力", "怒气", "攻击", "防御", "护甲", "暴击"};
        for (int k = 0; k < 6; k++) {
            eff(it(3, 3 + k, 166, 32 + k * 19, 50, 16), labelA(50, 16, eq[k]));
            // The first two value fields sit 3 px right and 4 px lower than the rest.
            it(3, 41 + 2 * k, k < 2 ? 223 : 220, k < 2 ? 36 + k * 19 : 32 + k * 19, 60, 16);
            it(3, 42 + 2 * k, 290, 32 + k * 19, 60, 16);
        }
        for (int k = 0; k < 8; k++) {
            int x = 8 + k * 34;
            eff(it(3, 53 + k, x, 152, 30, 30), slotA(30, 30, ""));
            lay(it(3, 20 + k, x, 152, 30, 30), hollowA(30, 30, 0, 0));
        }
        eff(it(3, 63, 282, 152, 4, 30), trackA(4, 30));
        eff(it(3, 9, 296, 154, 40, 16), labelA(40, 16, "金币"));
        it(3, 62, 340, 154, 54, 16);
        for (int k = 0; k < 3; k++) {
            // Lit and unlit lamps share the same three places, items 65..67 and 68..70.
            lay(it(3, 65 + k, 8 + k * 14, 192, 12, 12), lampA(true));
            lay(it(3, 68 + k, 8 + k * 14, 192, 12, 12), lampA(false));
        }
        eff(it(3, 10, 52, 190, 40, 16), labelA(40, 16, "套装"));
        it(3, 61, 100, 188, 292, 15);
        it(3, 38, 100, 203, 292, 15);
        it(3, 40, 100, 218, 292, 15);

        group(4, 33);                                                   // skills
        eff(it(4, 0, 0, 24, 400, 216), bgA(400, 216));
        eff(it(4, 1, 12, 30, 44, 16), labelA(44, 16, "主动"));
        eff(it(4, 2, 12, 84, 44, 16), labelA(44, 16, "被动"));
        for (int k = 0; k < 8; k++) {
            int x = 12 + k % 4 * 40, y = k < 4 ? 48 : 102;
            eff(it(4, 22 + k, x, y, 32, 32), slotA(32, 32, ""));
            lay(it(4, 13 + k, x, y, 32, 32), hollowA(32, 32, 0, 0));
        }
        eff(it(4, 3, 180, 30, 56, 16), labelA(56, 16, "技能点"));
        it(4, 21, 240, 34, 40, 12);
        eff(it(4, 4, 8, 142, 262, 94), panelA(262, 94));
        mode(it(4, 30, 14, 146, 252, 86), 1);
        eff(it(4, 5, 276, 56, 116, 150), panelA(116, 150));
        it(4, 31, 276, 56, 78, 148);
        eff(it(4, 6, 276, 216, 40, 16), labelA(40, 16, "金币"));
        it(4, 32, 320, 216, 70, 16);

        group(5, 39);                                                   // lieutenants
        eff(it(5, 0, 0, 24, 400, 216), bgA(400, 216));
        String[] gen = {"兵", "许", "夏", "司", "吕", "?"};
        for (int k = 0; k < 6; k++) {
            int x = 12 + k * 46;
            // Five lieutenant slots show their initial; all six places get a lock overlay
            // (33..38).
            if (k < 5) lay(eff(it(5, 17 + k, x, 30, 40, 40), slotA(40, 40, gen[k])), hollowA(40, 40, 0, 0));
            lay(it(5, 33 + k, x, 30, 40, 40), lockA(40, 40));
        }
        eff(it(5, 1, 12, 78, 120, 120), panelA(120, 120));
        it(5, 25, 12, 78, 120, 120);
        lay(it(5, 32, 80, 82, 48, 16), onA(48, 16, "出战中"));
        eff(it(5, 2, 140, 78, 252, 120), panelA(252, 120));
        String[] gl = {"等级", "攻击", "经验值", "属性"};
        for (int k = 0; k < 4; k++) eff(it(5, 3 + k, 146, 84 + k * 20, 44, 16), labelA(44, 16, gl[k]));
        it(5, 26, 194, 84, 60, 16);
        it(5, 27, 194, 104, 60, 16);
        it(5, 28, 194, 126, 140, 10);
        it(5, 29, 194, 144, 120, 16);
        mode(it(5, 24, 146, 162, 240, 34), 1);
        lay(eff(it(5, 22, 12, 206, 60, 22), btnA(60, 22, "出战")), hiA(60, 22, "出战"));
        lay(eff(it(5, 23, 80, 206, 60, 22), btnA(60, 22, "回营")), hiA(60, 22, "回营"));
        eff(it(5, 7, 290, 216, 40, 16), labelA(40, 16, "金币"));
        it(5, 30, 334, 216, 60, 16);

        group(6, 17);                                                   // system menu
        eff(it(6, 0, 0, 24, 400, 216), bgA(400, 216));
        // Item numbers are not in display order: item 16 is drawn seventh, above item 13.
        int[] sys = {7, 8, 9, 10, 11, 12, 16, 13};
        String[] sysText = {"商店", "仓库", "自动喝药：开", "自动喝药：关", "音乐：开", "音乐：关", "游戏帮助", "回到主菜单"};
        for (int k = 0; k < 8; k++) {
            short[] r = eff(it(6, sys[k], 110, 30 + k * 25, 180, 22), btnA(180, 22, sysText[k]));
            // The four setting toggles highlight in green, the other buttons in orange.
            lay(r, k >= 2 && k <= 5 ? onA(180, 22, sysText[k]) : hiA(180, 22, sysText[k]));
        }
        eff(it(6, 1, 300, 216, 40, 16), labelA(40, 16, "金币"));
        it(6, 14, 344, 216, 50, 16);

        String[][] sub = {{"商店", "购买", "出售"}, {"仓库", "存放", "提取"}};
        for (int g = 14; g <= 15; g++) {                                // shop / warehouse sub-menus
            String[] t = sub[g - 14];
            group(g, 4);
            eff(it(g, 0, 140, 76, 120, 80), dialogA(120, 80));
            eff(it(g, 1, 140, 80, 120, 16), titleA(t[0], 14));
            lay(eff(it(g, 2, 150, 100, 100, 20), btnA(100, 20, t[1])), hiA(100, 20, t[1]));
            lay(eff(it(g, 3, 150, 126, 100, 20), btnA(100, 20, t[2])), hiA(100, 20, t[2]));
        }

        group(7, 56);                                                   // shop
        eff(it(7, 0, 0, 0, 400, 240), bgA(400, 240));
        String[] shopTabs = {"药品", "武器", "头盔", "铠甲", "战靴", "饰品"};
        for (int k = 0; k < 6; k++) lay(eff(it(7, 10 + k, 8 + k * 54, 28, 50, 20), btnA(50, 20, shopTabs[k])), hiA(50, 20, shopTabs[k]));
        eff(it(7, 1, 8, 4, 120, 20), titleA("商店", 16));
        eff(it(7, 4, 334, 28, 60, 20), panelA(60, 20));
        it(7, 55, 334, 30, 60, 16);
        eff(it(7, 2, 8, 52, 300, 78), panelA(300, 78));
        for (int k = 0; k < 16; k++) {
            // 8 × 2 cells, 36 px apart.
            int x = 12 + k % 8 * 36, y = 56 + k / 8 * 36;
            lay(eff(it(7, 16 + k, x, y, 32, 32), slotA(32, 32, "")), hollowA(32, 32, 0, 0));
        }
        eff(it(7, 53, 300, 56, 4, 68), trackA(4, 68));
        eff(it(7, 3, 316, 60, 40, 16), labelA(40, 16, "单价"));
        it(7, 50, 316, 78, 76, 16);
        eff(it(7, 5, 316, 100, 40, 16), labelA(40, 16, "金币"));
        it(7, 52, 316, 118, 76, 16);
        eff(it(7, 6, 8, 134, 384, 102), panelA(384, 102));
        mode(it(7, 51, 14, 138, 372, 94), 1);

        group(8, 13);                                                   // refine / upgrade dialog
        eff(it(8, 0, 60, 40, 280, 160), dialogA(280, 160));
        eff(it(8, 1, 60, 44, 280, 18), titleA("强化", 14));
        eff(it(8, 9, 76, 66, 32, 32), slotA(32, 32, ""));
        mode(it(8, 10, 116, 66, 216, 34), 1);
        mode(it(8, 11, 76, 104, 256, 46), 1);
        mode(it(8, 12, 76, 152, 256, 20), 1);
        eff(it(8, 2, 100, 176, 60, 20), btnA(60, 20, "确定"));
        eff(it(8, 3, 240, 176, 60, 20), btnA(60, 20, "返回"));

        group(9, 10);                                                   // appraise
        eff(it(9, 0, 60, 40, 280, 160), dialogA(280, 160));
        eff(it(9, 1, 60, 44, 280, 18), titleA("鉴定", 14));
        eff(it(9, 2, 100, 150, 100, 12), trackA(100, 12));      // under the progress fill (drawn at raw layout coordinates)
        eff(it(9, 3, 176, 106, 160, 24), uiAct("pale", () -> new int[]{up(160, 24).r(0xFFF0E8C0, -80, -12, 160, 24).f()}));
        it(9, 6, 180, 110, 100, 12);
        lay(it(9, 7, 100, 70, 200, 20), hiA(200, 20, "鉴定中……"));
        lay(it(9, 8, 100, 70, 200, 20), onA(200, 20, "鉴定完成"));
        eff(it(9, 9, 76, 100, 32, 32), slotA(32, 32, ""));

        group(10, 5);                                                   // bag pop-ups, drawn beside the item cell
        group(11, 5);
        group(12, 5);
        group(13, 5);
        popup(10, new String[]{"使用", "取消"}, 48, 3, 0);
        popup(11, new String[]{"强化", "鉴定", "取消"}, 48, 3, 0);
        popup(12, new String[]{"装备", "强化", "取消"}, 52, -1, -20);
        popup(13, new String[]{"升级", "洗点", "取消"}, 48, 5, 0);

        group(16, 12);                                                  // save slots
        eff(it(16, 0, 60, 36, 280, 168), bgA(280, 168));
        eff(it(16, 1, 60, 40, 280, 18), titleA("选择存档", 16));
        String[] slots = {"", "存档二", "存档三"};
        // The first slot has an empty hint, so it shows no text.
        for (int k = 0; k < 3; k++) lay(eff(it(16, 5 + k, 80, 64 + k * 36, 240, 30), slotA(240, 30, slots[k])), hiA(240, 30, slots[k]));
        it(16, 11, 60, 176, 280, 16);

        group(17, 50);                                                  // material exchange (frame -16)
        eff(it(17, 0, 0, 0, 400, 240), bgA(400, 240));
        eff(it(17, 1, 140, 4, 120, 20), titleA("材料兑换", 16));
        eff(it(17, 4, 316, 40, 70, 16), labelA(70, 16, "拥有"));
        eff(it(17, 5, 316, 100, 70, 16), labelA(70, 16, "金币"));
        eff(it(17, 6, 306, 200, 90, 16), titleA("十个换金币", 12));
        for (int k = 0; k < 8; k++) {
            int y = 30 + k * 24;
            lay(eff(it(17, 7 + k, 8, y, 280, 22), panelA(280, 22)), hollowA(280, 22, 0, 0));
            it(17, 15 + k, 12, y, 22, 22);
            it(17, 23 + k, 40, y + 2, 160, 18);
            it(17, 31 + k, 200, y + 2, 80, 18);
            it(17, 41 + k, 8, y, 280, 22);
        }
        it(17, 39, 316, 58, 70, 18);
        it(17, 40, 316, 118, 70, 18);
        eff(it(17, 49, 292, 30, 6, 190), trackA(6, 190));
        group(18, 8);                                                   // buy amount / reward choice
        // 480 wide from screen x -40, reaching past both sides of the 400-px screen.
        eff(it(18, 0, -40, 0, 480, 240), dimA(480, 240));
        eff(it(18, 1, 100, 50, 200, 140), dialogA(200, 140));
        for (int k = 0; k < 4; k++) it(18, 4 + k, 110, 58 + k * 22, 180, 16);
        lay(eff(it(18, 2, 110, 156, 84, 24), btnA(84, 24, "金币")), hiA(84, 24, "金币"));
        lay(eff(it(18, 3, 206, 156, 84, 24), btnA(84, 24, "物品")), hiA(84, 24, "物品"));
        group(19, 1);

        group(20, 5);                                                   // yes/no dialog (buttons match the touch boxes)
        eff(it(20, 0, 90, 60, 220, 110), dialogA(220, 110));
        eff(it(20, 1, 111, 138, 43, 24), btnA(43, 24, "确定"));
        eff(it(20, 2, 246, 138, 43, 24), btnA(43, 24, "返回"));
        mode(it(20, 4, 100, 66, 200, 68), 1);

        group(21, 32);                                                  // chapter list (rows match SlotScreen.confirmRects)
        eff(it(21, 0, 104, 26, 192, 206), bgA(192, 206));
        eff(it(21, 1, 141, 28, 118, 20), titleA("选择战役", 16));
        String[] chapters = {"序章", "第一章", "第二章", "第三章", "第四章", "第五章", "第六章", "第七章", "第八章", "第九章", "外传一", "外传二"};
        for (int k = 0; k < 12; k++) {
            // Twelve chapter cards share four rows; only the first four are drawn themselves, the
            // rest are paged references, e.g. k 5 shares the row at y 88.
            int y = 50 + k % 4 * 38;
            short[] r = it(21, 2 + k, 141, y, 118, 34);
            if (k < 4) eff(r, cardA(118, 34, chapters[k], "")); else ref(r, cardA(118, 34, chapters[k], ""));
        }
        for (int k = 0; k < 4; k++) {
            int y = 50 + k * 38;
            it(21, 19 + k, 141 + 60, y + 22, 55, 9);
            lay(it(21, 23 + k, 141, y, 118, 34), hollowA(118, 34, 0, 0));
            lay(it(21, 27 + k, 141, y, 118, 34), lockA(118, 34));
        }
        eff(it(21, 31, 262, 56, 24, 150), trackA(24, 150));
        eff(it(21, 14, 111, 200, 43, 24), btnA(43, 24, "确定"));
        eff(it(21, 15, 246, 200, 43, 24), btnA(43, 24, "返回"));

        group(22, 25);                                                  // stage list (cards match SlotScreen.listRects)
        eff(it(22, 0, 56, 26, 288, 206), bgA(288, 206));
        eff(it(22, 11, 150, 28, 100, 20), titleA("选择战场", 16));
        int[] cx = {121, 178, 235}, cw = {45, 46, 45};
        for (int k = 0; k < 6; k++) {
            short[] r = it(22, 3 + k, cx[k % 3], 61, cw[k % 3], 111);
            // Cards 4..6 reuse the three columns as paged references.
            int a = cardA(cw[k % 3], 111, String.valueOf(k + 1), "战场");
            if (k < 3) eff(r, a); else ref(r, a);
        }
        for (int k = 0; k < 3; k++) {
            it(22, 15 + k, cx[k] + 18, 104, 9, 60);
            lay(it(22, 19 + k, cx[k], 61, cw[k], 111), hollowA(cw[k], 111, 0, 0));
            lay(it(22, 22 + k, cx[k], 61, cw[k], 111), lockA(cw[k], 111));
        }
        it(22, 18, 200, 196, 10, 10);
        eff(it(22, 1, 62, 100, 50, 40), btnA(50, 40, "上页"));
        eff(it(22, 2, 292, 100, 46, 40), btnA(46, 40, "下页"));
        eff(it(22, 9, 111, 200, 43, 24), btnA(43, 24, "确定"));
        eff(it(22, 10, 246, 200, 43, 24), btnA(43, 24, "返回"));

        group(23, 6);                                                   // stage end
        eff(it(23, 0, 120, 64, 160, 106), dialogA(160, 106));
        eff(it(23, 1, 120, 70, 160, 18), titleA("关卡完成", 16));
        String[] end = {"进入下一关", "返回选关"};
        for (int k = 0; k < 2; k++) {
            eff(it(23, 2 + k, 140, 96 + k * 34, 120, 24), btnA(120, 24, end[k]));
            lay(it(23, 4 + k, 140, 96 + k * 34, 120, 24), hiA(120, 24, end[k]));
        }

        group(24, 11);                                                  // stage result
        eff(it(24, 0, 60, 26, 280, 190), dialogA(280, 190));
        eff(it(24, 1, 60, 30, 280, 18), titleA("战斗结算", 16));
        it(24, 4, 72, 50, 90, 130);
        String[] res = {"用时", "最大连击", "受到伤害", "评价"};
        int[] resItem = {2, 3, 9, 10};
        for (int k = 0; k < 4; k++) {
            eff(it(24, resItem[k], 190, 48 + k * 40, 130, 16), labelA(130, 16, res[k]));
            if (k < 3) it(24, 5 + k, 190, 66 + k * 40, 130, 16);
        }
        it(24, 8, 190, 186, 130, 12);

        group(25, 25);                                                  // paid shop (icons at 13..22, names under 3..12)
        eff(it(25, 0, 0, 0, 400, 240), bgA(400, 240));
        it(25, 13, 184, 30, 32, 32);
        it(25, 3, 60, 30, 280, 34);
        it(25, 14, 184, 110, 32, 32);
        mode(it(25, 4, 60, 68, 280, 76), 1);
        // Gold and skill-point packs down the left (their labels run to eight characters), lieutenants on the right.
        int[][] pos = {{72, 8}, {72, 64}, {72, 120}, {72, 176}, {268, 40}, {336, 40}, {268, 120}, {336, 120}};
        for (int k = 0; k < 8; k++) {
            it(25, 15 + k, pos[k][0], pos[k][1], 32, 32);
            it(25, 5 + k, pos[k][0] - 16, pos[k][1], 64, 34);
        }
        it(25, 23, 184, 168, 32, 32);
        it(25, 24, 152, 168, 96, 34);

        group(26, 7);                                                   // class select
        eff(it(26, 0, -40, 0, 480, 240), bgA(480, 240));
        eff(it(26, 1, 140, 14, 120, 20), titleA("选择职业", 16));
        it(26, 4, 60, 40, 120, 16);
        eff(it(26, 5, 60, 60, 120, 120), panelA(120, 120));
        eff(it(26, 3, 190, 40, 196, 160), panelA(196, 160));
        mode(it(26, 6, 196, 44, 184, 150), 1);
        eff(it(26, 2, 40, 204, 320, 20), titleA("左右键切换职业，确定键开始", 13));
        String[][] modes = {{"商店", "购买", "出售"}, {"仓库", "存放", "提取"}};
        for (int g = 27; g <= 28; g++) {                                // shop mode (frame -22) and storage mode
            String[] t = modes[g - 27];
            group(g, 4);
            eff(it(g, 0, 140, 76, 120, 80), dialogA(120, 80));
            eff(it(g, 1, 140, 80, 120, 16), titleA(t[0], 14));
            lay(eff(it(g, 2, 150, 100, 100, 20), btnA(100, 20, t[1])), hiA(100, 20, t[1]));
            lay(eff(it(g, 3, 150, 126, 100, 20), btnA(100, 20, t[2])), hiA(100, 20, t[2]));
        }
        group(29, 3);                                                   // world map (frame -24): the marker lands at screen (144..254, 51..171)
        eff(it(29, 0, 0, 24, 400, 216), bgA(400, 216));
        eff(it(29, 1, 150, 28, 100, 16), titleA("地图", 14));
        eff(it(29, 2, 136, 46, 128, 132), uiAct("map", () -> new int[]{up(128, 132).r(0xFF4A7A3A, -64, -66, 128, 132).f()}));

        group(30, 4);                                                   // mode select
        eff(it(30, 0, 0, 0, 400, 240), bgA(400, 240));
        eff(it(30, 1, 140, 40, 120, 20), titleA("选择模式", 16));
        lay(eff(it(30, 2, 130, 90, 140, 28), btnA(140, 28, "普通模式")), hiA(140, 28, "普通模式"));
        lay(eff(it(30, 3, 130, 130, 140, 28), btnA(140, 28, "挑战模式")), hiA(140, 28, "挑战模式"));

        // dk.bin: a zero short, the group count, then per group its item count and 18 shorts per
        // item.
        Buf o = new Buf().s(0).s(dk.length);
        for (short[][] g : dk) {
            o.s(g.length);
            for (short[] r : g) for (short v : r) o.s(v);
        }
        write("dk.bin", o.get());
        pad(ui, ui.actions.size());
        byte[][] sheets = new byte[18][];
        // Needs anims() first; sheetBody returns the same cached bytes that went into anim.bin.
        for (int t = 0; t < 17; t++) sheets[t] = tables[t].sheetBody();   // copies of anim.bin sheets 0..16, see the note below
        sheets[17] = ui.sheetBody();
        // One table and 18 sheets.
        write("cmm.bin", container(List.of(ui.table()), sheets));
    }

    /**
     * A pop-up menu drawn to the right of a cell (rects are offsets from the cell's top-right corner).
     * Its highlight (field 16) is drawn by drawPartAt at another anchor, so it is shifted by (dx, dy) onto the button.
     */
    static void popup(int g, String[] items, int bw, int dx, int dy) {
        // Height 8 + 22 per item, e.g. 74 for three; the panel starts 2 px right of the cell
        // corner and the buttons sit 6 px in.
        int h = 8 + items.length * 22;
        eff(rel(g, 0, 2, 0, bw + 8, h), panelA(bw + 8, h));
        for (int k = 0; k < items.length; k++)
            lay(eff(rel(g, 2 + k, 6, 4 + k * 22, bw, 18), btnA(bw, 18, items[k])), hollowA(bw, 18, dx, dy));
    }

    // ------------------------------------------------------------------ we.bin (main menu intro)

    /** Table 0 on sheet 127, drawn centred on the screen: 0-3 play once (logo, shine, flash, menu bar), 4 is the resting menu. */
    static void menuIntro() throws IOException {
        // The only table of we.bin, on sheet 127.
        Anim a = new Anim(127);
        // grow 1..4 scales the logo's width by grow/4 and its height by 12 px a step while keeping
        // it centred on y -70; e.g. grow 2 is 150 × 36 at (-75, -88).
        java.util.function.IntFunction<P> title = grow -> new P(a)
            .r(0xFF705010, -150 * grow / 4, -100 + (4 - grow) * 6, 300 * grow / 4, 60 - (4 - grow) * 12);
        int t1 = title.apply(1).f(), t2 = title.apply(2).f(), t3 = title.apply(3).f(), full = title.apply(4).f();
        int shine = new P(a).r(0xFF907030, -150, -100, 300, 60).f();
        // A fresh full logo on each call, with the menu bar at 79 + dy and two buttons; dy 40, 20,
        // 0 slides the bar up into place.
        java.util.function.BiFunction<Integer, Boolean, P> menu = (dy, bright) -> title.apply(4).r(0xE0101830, -200, 79 + dy, 400, 41)
            .r(bright ? HI_BLINK : BTN, -152, 84 + dy, 96, 32).t("上一项", 14, WHITE, -104, 100 + dy)
            .r(bright ? HI_BLINK : BTN, 56, 84 + dy, 96, 32).t("下一项", 14, WHITE, 104, 100 + dy);
        a.action(0, 0, 0, t1, 5, 0, t2, 5, 0, t3, 5, 0, full, 8, 0);
        a.action(0, 0, 0, full, 6, 0, shine, 3, 0, full, 6, 0);
        a.action(0, 0, 0, shine, 3, 0, full, 3, 0, shine, 3, 0);
        a.action(0, 0, 0, menu.apply(40, false).f(), 3, 0, menu.apply(20, false).f(), 3, 0, menu.apply(0, false).f(), 3, 0);
        a.action(0, 0, 0, menu.apply(0, false).f(), 10, 0, menu.apply(0, true).f(), 10, 0);
        // Copies action 0 into 5..7.
        pad(a, 8);
        // Only index 127 is filled; container writes the others as empty bodies so the sheet keeps
        // number 127.
        byte[][] sheets = new byte[128][];
        sheets[127] = a.sheetBody();
        write("we.bin", container(List.of(a.table()), sheets));
    }

    // ------------------------------------------------------------------ stageN.bin

    /*
     * Actor records (attributes). Common: [0] class, [1] id (= index), [2] flags (8 alive, 16 visible, 256 solid,
     * 512 counted by a SpawnerUnit, 8192 hidden), [3] state, [4] z, [5] interaction id (-1 none), [6] animation,
     * [7] action, [8]/[9] x/y (feet), [10..13] bounds {x1, y1, x2, y2} in world pixels, [15] direction, [16] mirror.
     *  0 Player (28):       [23..27] -> counters 15, 16, 12, 17 (rage cost of a combo hit), 18 (rage regained per second).
     *  1/2 Enemy (57):      [17] spawner condition (0 at launch, 1 when in view, 2 when actor [19] is gone, 3 after [18] s,
     *                       4 when actor [19] has less than [18] HP), [21] route (kk.bin) or -1, [22] bullet volley (kk.bin) or -1, [23] evade %,
     *                       [25]x2/[26] approach box, [31]/[32] jump-attack box, [33]/[34] close box, [35]/[36] special box,
     *                       [37] approach %, [38] jump-attack %, [39] close %, [42] special %, [43] 0 (2 = escaping wave),
     *                       [44] first action 1, [45] block-I row, [46] level, [47] potion drop (0 on, -1 off),
     *                       [49] equipment drop row or -1, [50] drop bonus %, [53] aura 1/0, [55] coin drop 1/0.
     *  3 Brawler (25):      [21] HP, [22] attack, [23] counter %, [24] 0 = starts rolling, 1 = waits.
     *  4 PlayerUnit (42):   [24]/[25] far box, [26]/[27] near box, [28] chase %, [30] block-I row, [31] level.
     *  5/6/17 ShooterUnit (17):[15] damage (counters[6]); the bounds must overlap the view for it to act (17: a lane
 *                       rider, animation 17, starting hidden with flag 8 only; its y is its lane).
     *  7 Chaser (17):       [15] HP; the bounds are the area the hero is pushed out of.
     *  8 General (20):      [17] block-I row (7..11 = elements 0..4). Templates: hidden (8192), ids 6..10.
     *  9 Wanderer (18), 10 IdleUnit (17): [7] action of animation 10 (0/1 villager, 2 torch, 3 banner);
     *                       a Wanderer's [17] is the keyframe track (of scene 0) that walks it.
     *  11 SavePoint (17):   the bounds are where OK saves and ends the stage.
     *  12 SpawnerUnit (34): bounds = arena; [5] the DialogBox it waits for at launch, [16] 1 (launch resets the cheat
     *                       flags), [17] 0, [18]/[19] timers 0, [21] 1 s finish delay, [22..33] ids of its children
     *                       (-1 = none). Starts with flags 0; the hero walking into the bounds launches it.
     *  13 SpawnTrigger (35):[19]/[20] success time range (ticks, minutes; -1 off), [21]/[22], [23]/[24], [25]/[26]
     *                       live counts of groups A (enemies), B (objects), C (lieutenants) for success, [27]..[34] the same
     *                       for failure (any one fails).
     *  14 TriggerUnit (18): bounds = area; the hero walking in starts the scene it owns (Stage.sceneOwner).
     *  15 DialogBox (19+3n):[15] 1 typing, [16] 0, [17] n entries, [18] end text, then per entry: prompt text,
     *                       key text (the keys to press: '0'-'9'), animation of animation 14 (95).
     *  16 AnimFrameSet (21):[15] gold, [16] exp, [17] block-G row or -1, [18] count, [19] block-F row or -1, [20] count.
     *  26 EnemySprite, 27 Bouncer (17): hidden templates (8192) copied for drops.
     */
    static final class Stage {
        /**
         * recs holds records in id order; texts are indexed by the ids text() returns; tracks and
         * trackActors grow together.
         */
        final List<short[]> recs = new ArrayList<>();
        final List<String> texts = new ArrayList<>();
        final List<byte[]> tracks = new ArrayList<>();
        final List<Short> trackActors = new ArrayList<>();
        short sceneOwner = -1;                                           // the TriggerUnit that starts scene 0

        short[] add(int cls, int len, int flags, int anim, int action, int x, int y) {
            short[] r = new short[len];
            // The id is the record's index, so records refer to each other by it; [5] -1 means no
            // interaction.
            r[0] = (short) cls; r[1] = (short) recs.size(); r[2] = (short) flags; r[5] = -1;
            r[6] = (short) anim; r[7] = (short) action; r[8] = (short) x; r[9] = (short) y;
            // Default bounds: 24 × 44 around the feet.
            bounds(r, x - 12, y - 44, x + 12, y);
            // Records over 16 shorts default [15] and [16] to 1; callers that use them for other
            // fields overwrite them afterwards.
            if (len > 16) { r[15] = 1; r[16] = 1; }
            recs.add(r);
            return r;
        }

        static short[] bounds(short[] r, int x1, int y1, int x2, int y2) {
            r[10] = (short) x1; r[11] = (short) y1; r[12] = (short) x2; r[13] = (short) y2;
            return r;
        }

        int text(String s) { texts.add(s); return texts.size() - 1; }

        short[] enemy(boolean boss, int row, int level, int x, int y, int route) {
            // Alive, visible and solid; a general (class 2) uses table 4, a soldier (class 1)
            // table 3.
            short[] r = add(boss ? 2 : 1, 57, 8 | 16 | 256, boss ? 4 : 3, 0, x, y);
            r[15] = 0; r[16] = 0;
            r[21] = (short) route; r[22] = -1; r[23] = 10;
            r[25] = 110; r[26] = 140; r[31] = 90; r[32] = 40; r[33] = 120; r[34] = 50;
            r[37] = 60; r[38] = (short) (boss ? 8 : 4); r[39] = 30;
            // Only generals fire the volley and get a special box, 3 % special and the aura.
            if (boss) { r[22] = 0; r[35] = 360; r[36] = 80; r[42] = 3; r[53] = 1; }   // shoots volley 0 from beyond the approach box
            r[44] = 1; r[45] = (short) row; r[46] = (short) level; r[47] = 0;
            r[49] = -1; r[50] = 5; r[55] = 1;
            return r;
        }
    }

    /**
     * The trial's chests (stages 0-2): gold (600 in all, for a skill reset), exp (the level-1, 2 and 3 thresholds, so each
     * chest gives a level and the trial ends at level 4 with the 5 skill points a passive costs), then the block-G row and
     * count (copper ore to refine and appraise, the crystals both spend, a defence stone to enhance) and the block-F row
     * and count (three pieces of the bronze set: sword, helm, armour).
     */
    static final int[][] TRIAL_CHEST = {{100, 120, 26, 2, 0, 1}, {200, 230, 32, 2, 5, 1}, {300, 380, 24, 1, 10, 1}};

    static byte[] stage(int s) {
        // Stages 0..2 are the trial (chapter 0); the rest run six to a chapter, e.g. s 20 is
        // chapter 3, local 5.
        int chapter = s < 3 ? 0 : (s - 3) / 6 + 1, local = s < 3 ? s : (s - 3) % 6;
        // Local 5 is 40 columns (640 px); the others 60 for even s and 70 for odd, always 15 rows
        // of 16 px.
        int cols = local == 5 ? 40 : s % 2 == 0 ? 60 : 70, rowsN = 15, w = cols * 16;
        byte[] tiles = new byte[cols * rowsN], types = new byte[cols * rowsN];
        for (int y = 0; y < rowsN; y++)
            for (int x = 0; x < cols; x++) {
                int k = y * cols + x;
                // Rows 0..5 get type 1, the type the rocks below set; rows 9..11 use tile 4 and
                // the other open rows tile 9.
                if (y < 5) { tiles[k] = 8; types[k] = 1; }
                else if (y == 5) { tiles[k] = 12; types[k] = 1; }
                else tiles[k] = (byte) (y >= 9 && y <= 11 ? 4 : 9);
            }
        if (local != 5)                                                  // a few rocks and a current that pushes right
            for (int k = 0; k < 3; k++) {
                // Three two-tile rocks, placed from s and k; e.g. s 4, k 0 lands on columns 16..17
                // of row 11.
                int rx = 14 + k * 14 + (s * 5 + k * 3) % 6, ry = 7 + (s + k * 2) % 6;
                for (int d = 0; d < 2; d++) { tiles[ry * cols + rx + d] = 7; types[ry * cols + rx + d] = 1; }
            }
        // Every stage with s % 3 == 1 also gets a 4 × 2 patch of type 2, columns 22..25, rows
        // 12..13.
        if (s % 3 == 1)
            for (int y = 12; y <= 13; y++) for (int x = 22; x < 26; x++) { tiles[y * cols + x] = 13; types[y * cols + x] = 2; }

        Stage st = new Stage();
        // e.g. s 20: 1 + 3·2 + 5/2 = 9.
        int lv = s < 3 ? 1 : 1 + chapter * 2 + local / 2;              // the trial stages: level 1 foes
        // Records 0..10 keep fixed ids (hero, two templates, save point, banners, lieutenant
        // templates 6..10), so their order must not change.
        short[] hero = st.add(0, 28, 8 | 16 | 256, 0, 0, 40, 174);
        // [26] and [27] feed counters 17 and 18: 2 rage per combo hit, 5 rage back a second.
        hero[26] = 2; hero[27] = 5;
        st.add(26, 17, 8192, 12, 0, 0, 0);                              // 1: dropped-item template
        st.add(27, 17, 8192, 13, 0, 0, 0);                              // 2: coin template
        short[] save = st.add(11, 17, 8 | 16, 11, 0, w - 60, 170);      // 3: save point, ends the stage
        // The save area spans 80 px ending 20 px before the right edge, from y 100 down.
        Stage.bounds(save, w - 100, 100, w - 20, 240);
        st.add(10, 17, 8 | 16, 10, 3, 20, 110);                         // 4, 5: banners
        st.add(10, 17, 8 | 16, 10, 3, w - 24, 110);
        for (int e = 0; e < 5; e++) {                                   // 6..10: lieutenant templates (General.roster)
            short[] g = st.add(8, 20, 8192, 9, 1, 0, 0);
            g[17] = (short) (7 + e);
        }
        // Text 0 is the stage title, e.g. 第3关 for s 2.
        st.text("第" + (s + 1) + "关");

        // Dialog on stage 0 and each chapter's first stage; a wave arena on stage 2 and each
        // chapter's fourth.
        boolean dialog = s == 0 || local == 0, spawner = s == 2 || local == 3;
        if (dialog) {                                                    // the trigger at the start plays scene 0
            // Alive but not visible, with no animation.
            short[] t = st.add(14, 18, 8, -1, 0, 110, 170);
            Stage.bounds(t, 90, 96, 130, 240);
            t[15] = 0; t[16] = -1; t[17] = -1;
            st.sceneOwner = t[1];
            short[] v = st.add(9, 18, 8 | 16, 10, 0, 300, 140);           // villager, walked by the scene's track
            byte[] tr = new byte[27];
            int[][] keys = {{0, 1, 300, 140, 0}, {10, 1, 380, 140, 1}, {20, 0, 380, 140, 8}};   // flag 8 ends the track
            for (int k = 0; k < 3; k++) {
                // 9 bytes a key: time as a big-endian short, the second value, -1, x and y as
                // big-endian shorts, then flags; e.g. key 1 is 00 0A 01 FF 01 7C 00 8C 01.
                int o = k * 9;
                tr[o] = (byte) (keys[k][0] >> 8); tr[o + 1] = (byte) keys[k][0]; tr[o + 2] = (byte) keys[k][1]; tr[o + 3] = -1;
                tr[o + 4] = (byte) (keys[k][2] >> 8); tr[o + 5] = (byte) keys[k][2]; tr[o + 6] = (byte) (keys[k][3] >> 8); tr[o + 7] = (byte) keys[k][3];
                tr[o + 8] = (byte) keys[k][4];
            }
            st.tracks.add(tr);
            st.trackActors.add(v[1]);
            st.add(10, 17, 8 | 16, 10, 2, 340, 118);                    // torch
        }
        // Enemies start at x 260 when an arena follows, else 320.
        int ex = spawner ? 260 : 320;
        // Boss stages have two, the others 3 plus one per two chapters, at most 6.
        int count = local == 5 ? 2 : 3 + Math.min(3, chapter / 2);
        // The line stops short of the arena, the boss or the end; e.g. s 2 (w 960): end 400, step
        // min(70, 140 / 3) = 46, so enemies at 260, 306 and 352.
        int end = spawner ? w - 560 : local == 5 ? w - 260 : w - 160, step = Math.min(70, (end - ex) / count);
        for (int k = 0; k < count; k++) {
            // From local 3 on, every second one is an elite.
            boolean elite = local >= 3 && k % 2 == 1;
            // Route 0 for the first enemy of local 0 and 3, route 1 for the second of local 3, -1
            // otherwise; y steps 37 px, wrapping every 90.
            short[] e = st.enemy(false, elite ? 4 : 3, lv, ex + k * step, 140 + (k * 37) % 90, k == 0 && local % 3 == 0 ? 0 : k == 1 && local == 3 ? 1 : -1);
            // A starter piece chosen by stage, e.g. s 7 drops row 27.
            if (k == count - 1 && s > 0) e[49] = (short) (25 + (s % 5));      // an equipment drop
            // A 100 % drop bonus.
            if (s == 0 && k == 0) { e[49] = 25; e[50] = 100; }                // the tutorial's first soldier always drops a sword
        }
        if (s == 0 || local == 0 || local == 2 || s == 1) {               // barrels
            for (int k = 0; k < 2; k++) {
                short[] b = st.add(7, 17, 8 | 16, 8, 0, 230 + k * 300, 200 - k * 60);
                // [15] is the barrel's HP; its bounds are a 24 × 10 strip at its feet.
                b[15] = 20;
                Stage.bounds(b, b[8] - 12, b[9] - 8, b[8] + 12, b[9] + 2);
            }
        }
        if (s == 1 || local == 1) {                                      // spike traps and a chest
            for (int k = 0; k < 2; k++) {
                short[] t = st.add(6, 17, 8 | 16, 7, 0, 420 + k * 200, 150 + k * 50);
                // Damage 8 + 4 per chapter; the bounds reach 220 px to each side over the full
                // height, so the trap acts while that overlaps the view.
                t[15] = (short) (8 + chapter * 4); t[16] = 1;
                Stage.bounds(t, t[8] - 220, 0, t[8] + 220, 240);
            }
            if (s > 2) {                                                 // stage 1's chest is a trial chest, below
                short[] c = st.add(16, 21, 8 | 16, 16, 0, w - 160, 130);
                // Gold, 30 exp, two of item row s % 10 and one starter piece.
                c[15] = (short) (100 + 50 * chapter); c[16] = 30; c[17] = (short) (s % 10); c[18] = 2; c[19] = (short) (25 + s % 5); c[20] = 1;
            }
            for (int k = 0; k < 6; k++)                                  // an escaping wave: 2 to 6 of them run for the left edge
                st.enemy(false, 3, lv, w - 330 + k * 30, 120 + k * 18, -1)[43] = 2;
        }
        if (chapter > 0 && local == 1) {                                 // win and lose checks: beat every enemy in 90 s
            short[] g = st.add(13, 35, 8, -1, 0, 0, 0);
            // All limits start off (-1) before the two below are set.
            for (int k = 19; k < 35; k++) g[k] = -1;
            g[21] = 0; g[22] = 0;                                        // success: group A (enemies) down to none
            g[27] = 1800; g[28] = 20;                                    // failure: 1800 ticks (90 s) up to 20 min (at most 27)
        }
        if (s == 1 || local == 2) {                                      // rolling boulder
            short[] b = st.add(3, 25, 8 | 16 | 256, 5, 0, w - 240, 190);
            // HP 60 + 60 per chapter, attack 8 + 5 per chapter, counter 20 %; trial boulders wait
            // (1), later ones roll at once.
            b[15] = 0; b[16] = 0; b[21] = (short) (60 + chapter * 60); b[22] = (short) (8 + chapter * 5); b[23] = 20; b[24] = (short) (s < 3 ? 1 : 0);
        }
        if (spawner) {                                                   // a wave arena: children appear by their conditions
            // The arena is 400 px wide and ends 160 px before the right edge; e.g. stage 2 (w
            // 960): x 400..800, children at 520..760.
            int x0 = w - 560;
            List<Short> kids = new ArrayList<>();
            for (int k = 0; k < 5; k++) {
                // Even children are soldiers and odd ones elites, except on stage 2, where all are
                // soldiers.
                short[] e = st.enemy(false, k % 2 == 0 || s == 2 ? 3 : 4, lv, x0 + 120 + k * 60, 130 + k * 20, -1);   // the trial's: no elites
                // Only solid and spawner-counted: neither alive (8) nor visible (16) until the
                // spawner brings them.
                e[2] = 256 | 512;
                e[17] = (short) k;                                       // 0 at launch, 1 in view, 2 after kid 0 dies,
                // [19] takes an actor id from kids, so the watched child must be added before the
                // one watching it.
                if (k == 2) e[19] = kids.get(0);                         // 3 after 4 s, 4 when kid 1's HP is below 40
                if (k == 3) e[18] = 4;
                if (k == 4) { e[18] = 40; e[19] = kids.get(1); }
                kids.add(e[1]);
            }
            short[] d;                                                   // the key prompt the arena waits for
            if (s == 2) {
                // 19 shorts plus 3 per entry: 25 for two entries, 22 for one.
                d = st.add(15, 25, 8, -1, 0, 0, 0);
                d[17] = 2;
                // Each entry: prompt text, the key to press, and animation 95.
                d[19] = (short) st.text("按5键攻击前方的敌人"); d[20] = (short) st.text("5"); d[21] = 95;
                d[22] = (short) st.text("按1键施放技能"); d[23] = (short) st.text("1"); d[24] = 95;
            } else {
                d = st.add(15, 22, 8, -1, 0, 0, 0);
                d[17] = 1;
                d[19] = (short) st.text("前方有敌人，按5键准备战斗"); d[20] = (short) st.text("5"); d[21] = 95;
            }
            d[15] = 1; d[16] = 0; d[18] = (short) st.text("做得好！向右前进吧");
            // Flags 0 and no animation: it stays idle until the hero enters its bounds.
            short[] sp = st.add(12, 34, 0, -1, 0, x0 + 200, 170);
            Stage.bounds(sp, x0, 96, x0 + 400, 240);
            // Waits for prompt d at launch, with a 1 s finish delay in [21].
            sp[5] = d[1]; sp[15] = 0; sp[16] = 1; sp[21] = 1;
            // Twelve child slots; the unused ones are -1.
            for (int k = 0; k < 12; k++) sp[22 + k] = k < kids.size() ? kids.get(k) : -1;
        }
        if (s == 2 || local == 4) {                                      // casters and bursting spikes
            for (int k = 0; k < (local == 4 ? 2 : 1); k++) {
                short[] u = st.add(4, 42, 8 | 16 | 256, 6, 0, w - 300 + k * 80, 150 + k * 40);
                // Far box 300 × 200, near box 80 × 50, 50 % chase, block-I row 5.
                u[15] = 0; u[16] = 0; u[24] = 300; u[25] = 200; u[26] = 80; u[27] = 50; u[28] = 50; u[30] = 5; u[31] = (short) lv;
                if (s == 2) u[30] = 3;                                   // the trial's caster has a soldier's stats
            }
            if (local == 4) {
                // Its bounds, x 640..800, must overlap the view for it to act.
                short[] r = st.add(5, 17, 8, 7, 0, 700, 170);
                r[15] = (short) (6 + chapter * 3); r[16] = 1;
                Stage.bounds(r, 640, 96, 800, 240);
                for (int k = 0; k < 4; k++) {                           // riders charging along four lanes (rows 7, 9, 11, 13: no rocks)
                    // Lanes at y 120, 152, 184 and 216; flag 8 only, so they start hidden; bounds
                    // cover w - 560..w - 160.
                    short[] l = st.add(17, 17, 8, 17, 0, w - 100, 120 + k * 32);
                    l[15] = (short) (8 + chapter * 3);
                    Stage.bounds(l, w - 560, 96, w - 160, 240);
                }
            }
        }
        if (s < 3) {                                                     // the trial's chest, in the corner behind the save point
            int[] t = TRIAL_CHEST[s];
            // Behind the save point, in the stage's last 12 px.
            short[] c = st.add(16, 21, 8 | 16, 16, 0, w - 12, 238);
            for (int k = 0; k < 6; k++) c[15 + k] = (short) t[k];
        }
        if (local == 5) {                                                // the enemy general and a chest behind him
            // The boss two levels above the stage, with one elite in front.
            st.enemy(true, 6, lv + 2, w - 200, 170, -1);
            st.enemy(false, 4, lv, w - 260, 130, -1);
            short[] c = st.add(16, 21, 8 | 16, 16, 0, w - 120, 210);
            // Gold 300 + 100 per chapter, one crystal (row 32) and one set piece; e.g. chapter 3
            // gives row 3 + 5 = 8, set 3 in slot 1.
            c[15] = (short) (300 + 100 * chapter); c[16] = 100; c[17] = 32; c[18] = 1; c[19] = (short) (chapter % 5 + 5 * Math.min(4, chapter / 2)); c[20] = 1;
        }

        // Header: columns, rows and tile size, the tile and type bytes, then two more shorts.
        Buf o = new Buf().s(cols, rowsN, 16, 16).raw(tiles).raw(types).s(16, 12);
        List<Integer> animIds = new ArrayList<>();
        // The animation tables the records use, sorted, without duplicates or those below 3, 14
        // and 15; records with animation -1 drop out by the same test.
        for (short[] r : st.recs) if (r[6] >= 3 && r[6] != 14 && r[6] != 15 && !animIds.contains((int) r[6])) animIds.add((int) r[6]);
        animIds.sort(null);
        o.s(animIds.size());
        for (int id : animIds) o.s(id);
        o.s(st.recs.size());
        // Each record goes out with its length first, since records differ in size.
        for (short[] r : st.recs) { o.s(r.length); for (short v : r) o.s(v); }
        // One scene: its owner trigger (-1 on stages without one) and track count, then per track
        // its actor id, byte length and bytes.
        o.s(1).s(st.sceneOwner, st.tracks.size());                       // one scene: owner trigger, then per track its actor
        for (int k = 0; k < st.tracks.size(); k++) { o.s(st.trackActors.get(k), st.tracks.get(k).length); o.raw(st.tracks.get(k)); }
        o.s(st.texts.size());
        for (String t : st.texts) o.u(t);
        return o.get();
    }

    // ------------------------------------------------------------------ images

    /** 5x7 digits (and / + -) for the small number strips. */
    static final String[] PIX = {
        "01110100011001110101110011000101110", "00100011000010000100001000010001110", "01110100010000100010001000100011111",
        "11111000100010000010000011000101110", "00010001100101010010111110001000010", "11111100001111000001000011000101110",
        "00110010001000011110100011000101110", "11111000010001000100010000100001000", "01110100011000101110100011000101110",
        "01110100011000101111000010001001100", "00001000100001000100010000100010000", "00000001000010011111001000010000000",
        "00000000000000011111000000000000000"};

    /**
     * Character k of the 35 is column k % 5, row k / 5; pixels outside the image are skipped.
     */
    static void pix(BufferedImage im, int glyph, int x, int y, int color) {
        for (int k = 0; k < 35; k++)
            if (PIX[glyph].charAt(k) == '1') {
                int px = x + k % 5, py = y + k / 5;
                if (px >= 0 && py >= 0 && px < im.getWidth() && py < im.getHeight()) im.setRGB(px, py, color);
            }
    }

    static BufferedImage digitStrip(int color, int extra) {
        BufferedImage im = img(77, 7);
        // Digits at a 7-px pitch from x 1, the extra sign at x 70; e.g. 3 starts at x 22.
        for (int d = 0; d < 10; d++) pix(im, d, d * 7 + 1, 0, color);
        pix(im, extra, 70, 0, color);
        return im;
    }

    /** An image of one solid colour (0 = clear) with, if s is given, a word centred on it. */
    static BufferedImage labelImg(int w, int h, int fill, String s, float size, int color) {
        BufferedImage im = img(w, h);
        Graphics2D g = im.createGraphics();
        // Fill 0 leaves the image transparent.
        if (fill != 0) fill(g, fill, 0, 0, w, h);
        if (s != null) drawText(g, s, size, color, w / 2, h / 2, true);
        return im;
    }

    static BufferedImage solid(int w, int h, int fill) { return labelImg(w, h, fill, null, 0, 0); }

    /** An image of n solid squares of side s, dx apart across and dy down. */
    static BufferedImage squares(int w, int h, int n, int x, int y, int dx, int dy, int s, int color) {
        BufferedImage im = img(w, h);
        Graphics2D g = im.createGraphics();
        for (int k = 0; k < n; k++) fill(g, color, x + k * dx, y + k * dy, s, s);
        return im;
    }

    static void images() throws IOException {
        String[] menu = {"开始游戏", "继续游戏", "", "设置", "帮助", "关于", "退出"};
        BufferedImage mm = img(98, 189);
        Graphics2D g = mm.createGraphics();
        // Seven 27-px bands; the third is left empty.
        for (int k = 0; k < 7; k++)
            if (!menu[k].isEmpty()) { fill(g, HI, 0, k * 27, 98, 27); drawText(g, menu[k], 15, WHITE, 49, k * 27 + 13, true); }
        save("MMchar", mm);
        save("Bar", solid(20, 24, 0xFF80A8E0));
        save("gamehelp", solid(400, 240, BG));
        save("story_1", solid(200, 100, 0xFF2050A0));
        save("story_2", solid(200, 100, 0xFF806020));
        save("dialogCover", solid(400, 20, 0x80000000));
        save("music", labelImg(120, 40, PANEL, "开启音乐？", 16, WHITE));
        save("yes", labelImg(40, 40, 0xFF2E8040, "是", 20, WHITE));
        save("no", labelImg(40, 40, 0xFF903030, "否", 20, WHITE));
        save("shoufei/shoufeibackground", solid(400, 240, BG));
        save("shoufei/BACK", labelImg(40, 40, BTN, "返回", 12, WHITE));
        save("maptar", solid(9, 19, 0xFFFF3030));
        for (int k = 0; k < 10; k++) save("shoufei/" + k, solid(32, 32, k < 3 ? 0xFFB08010 : k < 6 ? 0xFF2050B0 : 0xFF208040));
        save("suishenshop", labelImg(32, 32, 0xFF8B5A2B, "店", 18, WHITE));
        save("jiangImg", solid(16, 16, 0xFF30C050));
        BufferedImage suzi = img(70, 20);
        // Green digits on y 1, yellow on y 11, at a 7-px pitch.
        for (int d = 0; d < 10; d++) { pix(suzi, d, d * 7 + 1, 1, 0xFF60FF60); pix(suzi, d, d * 7 + 1, 11, 0xFFFFD040); }
        save("suzi", suzi);
        String[] tips = {"生命+", "怒气+", "经验+", "金币+", "获得", "获得", "技能点+", "等级+", "体力+", "怒气不足", "升级", "暴击", "闪避", "", "防御+", "攻击+"};
        BufferedImage tw = img(56, 208);
        g = tw.createGraphics();
        // Sixteen lines at a 13-px pitch, drawn from their top-left; the fourteenth is empty and
        // 怒气不足 is red.
        for (int k = 0; k < 16; k++) if (!tips[k].isEmpty()) drawText(g, tips[k], 11, k == 9 ? 0xFFFF6060 : 0xFFFFF0A0, 2, k * 13 - 2, false);
        save("tishiwenzi", tw);
        save("luopan", squares(36, 36, 1, 1, 1, 0, 0, 34, 0xFFC09040));
        save("shan1", solid(16, 16, YELLOW));
        save("shan2", solid(16, 16, WHITE));
        save("UI_shuzired", digitStrip(0xFFFF4040, 12));
        save("UI_shuzigreen", digitStrip(0xFF40FF40, 11));
        save("digits", digitStrip(WHITE, 10));
        BufferedImage mouse = img(64, 16);
        g = mouse.createGraphics();
        // Shift binds tighter than |, so alpha is (255 - 55k) << 24: the squares fade 255, 200,
        // 145, 90 and shrink 14, 12, 10, 8.
        for (int k = 0; k < 4; k++) fill(g, 0xFFE040 | 255 - k * 55 << 24, k * 16, 0, 14 - k * 2, 14 - k * 2);
        save("mouse", mouse);
        // Five 8-px squares in a row, 11 px apart; wuxing2 stacks them 12 px apart.
        save("wuxing1", squares(55, 9, 5, 1, 0, 11, 0, 8, 0xFFFFD020));
        save("wuxing2", squares(9, 60, 5, 0, 1, 0, 12, 8, 0xFFFFD020));
        save("zhedang1", solid(45, 111, 0x70000000));
        save("zhedang2", solid(112, 28, 0x70000000));
        save("logo", solid(240, 60, 0xFF705010));
        save("press", labelImg(400, 20, 0xC0000000, "左软键：开启声音        右软键：关闭声音", 13, WHITE));
        save("stage", solid(200, 80, 0xFF304880));
        int[] fc = {0xFFC03030, 0xFF3060C0, 0xFF30A050, 0xFFC0A020, 0xFF9040C0, 0xFF30A0B0};
        for (int k = 0; k < 6; k++) save("frame" + k, solid(40, 40, fc[k]));
        save("iconA", squares(24, 24, 1, 8, 8, 0, 0, 9, YELLOW));
        save("iconB", squares(24, 24, 1, 6, 6, 0, 0, 12, 0xFF60C0FF));
        save("channel", solid(300, 120, PANEL));
        save("equipped", solid(10, 10, 0xFF208040));
        save("lock", solid(32, 32, 0xA0202020));
        save("cursor", squares(16, 16, 1, 2, 2, 0, 0, 12, YELLOW));
        save("loadbar", solid(60, 8, 0xFF202020));
        save("loadfill", solid(56, 6, 0xFFFFA030));
        for (int k = 0; k < 2; k++) save(k == 0 ? "hud_hp" : "hud_rage", labelImg(45, 44, k == 0 ? 0xFFB02828 : 0xFF2850B0, k == 0 ? "血" : "怒", 12, WHITE));
    }

    // ------------------------------------------------------------------ sounds

    static void sounds() throws Exception {
        // 96 ticks a quarter note.
        Sequence seq = new Sequence(Sequence.PPQ, 96);
        Track t = seq.createTrack();
        // General MIDI program 73 (flute, counted from 0) on channel 0 and 33 (finger electric
        // bass) on channel 1.
        t.add(new MidiEvent(new ShortMessage(ShortMessage.PROGRAM_CHANGE, 0, 73, 0), 0));
        t.add(new MidiEvent(new ShortMessage(ShortMessage.PROGRAM_CHANGE, 1, 33, 0), 0));
        int[] melody = {69, 72, 74, 76, 74, 72, 69, 67, 69, 72, 76, 79, 77, 76, 74, 72};
        int[] bass = {45, 45, 41, 41, 43, 43, 45, 45};
        // Sixteen quarter notes held 90 ticks at velocity 96; the bass plays eight half notes held
        // 160 ticks at velocity 80; both last 1536 ticks.
        for (int k = 0; k < melody.length; k++) note(t, 0, melody[k], k * 96, 90, 96);
        for (int k = 0; k < bass.length; k++) note(t, 1, bass[k], k * 192, 160, 80);
        // Written as a type 0 file.
        MidiSystem.write(seq, 0, OUT.resolve("gamerun.mid").toFile());

        Path tmp = Files.createTempDirectory("sfx");
        for (int k = 0; k < 6; k++) {
            // 22050 samples a second for 0.12..0.30 s, e.g. effect 1 gets 22050 × 25 / 100 = 5512.
            int n = 22050 * new int[]{12, 25, 20, 10, 30, 30}[k] / 100;
            byte[] pcm = new byte[n * 2];
            // Seeded by k, so the noise is the same on every run.
            java.util.Random rnd = new java.util.Random(k);
            for (int i = 0; i < n; i++) {
                // The envelope ramps up over the first 80 samples and down over the last 40 %.
                double time = i / 22050.0, env = Math.min(1, (n - i) / (n * 0.4)) * Math.min(1, i / 80.0), v;
                switch (k) {
                    case 0: v = (rnd.nextDouble() * 2 - 1) * (1 - time * 6); break;                   // swing
                    // A 110 Hz tone switched every 2756 samples (about 1/8 s) between full level
                    // and a tenth.
                    case 1: v = Math.sin(2 * Math.PI * 110 * time) * ((i / 2756) % 2 == 0 ? 1 : 0.1); break; // steps
                    case 2: v = Math.sin(2 * Math.PI * (500 - 1500 * time) * time); break;             // spring
                    case 3: v = Math.sin(2 * Math.PI * 150 * time) * 0.7 + (rnd.nextDouble() - 0.5) * 0.6; break; // hit
                    case 4: v = Math.signum(Math.sin(2 * Math.PI * (300 - 600 * time) * time)) * 0.5; break; // hurt
                    default: v = Math.sin(2 * Math.PI * (time < 0.1 ? 880 : time < 0.2 ? 1109 : 1319) * time); break; // chime
                }
                // Peak 12000 of 32767, written as 16-bit little-endian.
                int sample = (int) (v * env * 12000);
                pcm[2 * i] = (byte) sample;
                pcm[2 * i + 1] = (byte) (sample >> 8);
            }
            Path wav = tmp.resolve("s" + k + ".wav");
            Buf h = new Buf();
            // A 44-byte PCM WAV header: RIFF size 36 + data, a 16-byte fmt chunk (format 1, mono,
            // 22050 Hz, 44100 bytes a second, block 2, 16 bits), then the data chunk.
            h.raw("RIFF".getBytes()).raw(le(36 + pcm.length)).raw("WAVEfmt ".getBytes()).raw(le(16)).b(1, 0, 1, 0).raw(le(22050)).raw(le(44100)).b(2, 0, 16, 0)
             .raw("data".getBytes()).raw(le(pcm.length)).raw(pcm);
            Files.write(wav, h.get());
            try {
                // -s gives each stream a fixed serial, 4000 + k; -q 1 sets a low quality.
                Process p = new ProcessBuilder("oggenc", "-Q", "-q", "1", "-s", String.valueOf(4000 + k), "-o", OUT.resolve("gamepool" + k + ".ogg").toString(), wav.toString()).inheritIO().start();
                // A non-zero exit is only reported; the loop goes on to the next effect.
                if (p.waitFor() != 0) System.err.println("oggenc failed; gamepool" + k + ".ogg kept");
            } catch (IOException e) {
                // Starting oggenc failed, so the remaining effects are skipped too.
                System.err.println("oggenc not found; the existing .ogg files are kept");
                break;
            }
        }
    }

    /**
     * Little-endian, as WAV needs, unlike Buf's own big-endian writers.
     */
    static byte[] le(int v) { return new byte[]{(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)}; }

    static void note(Track t, int ch, int key, long at, int len, int vel) throws Exception {
        // The note-off comes len ticks after the note-on, at velocity 0.
        t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, ch, key, vel), at));
        t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, ch, key, 0), at + len));
    }
}
