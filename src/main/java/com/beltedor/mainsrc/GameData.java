/*
 * Reads the ry.bin resource once into public static tables that other code indexes by entry
 * number. load walks the file strictly in order: first an offset table, then a header of names,
 * then sections for type-2 items, equipment, items, block H, unit types, item lists and skills,
 * each opening with a count. Each reader consumes exactly the bytes of its own section, so the
 * calls must stay in file order and any change to the format must be mirrored here. Counts read in
 * the header, above all unitStatCount, are kept for the unit-type reader.
 */
package com.beltedor.mainsrc;

import java.io.DataInputStream;
import java.io.IOException;

public final class GameData {

   /**
    * The length equals unitStatCount; both are set by readHeader.
    */
   public static String[] unitStatNames;
   public static String[] namesF;
   public static String[] namesG;
   public static String[] namesH;
   /**
    * Holds four shorts per namesH entry, at the same index.
    */
   public static short[][] rects4;
   public static String[][] type2ItemText;
   public static short[][] type2ItemInfo;
   public static short[][] listsL;
   public static short[][] listsM;
   public static short[][] type2ItemStats;
   public static String[][] equipmentText;
   public static short[][] equipmentInfo;
   public static short[][] listsQ;
   public static short[][] equipmentStats;
   public static String[][] itemText;
   public static short[][] itemInfo;
   public static short[][] itemStats;
   public static short[][] listsV;
   public static String[][] labelsW;
   public static short[][] listsX;
   public static short[][] listsY;
   public static String[][] unitText;
   public static short[][] tableA;
   /**
    * Indexed [unit][stat row][4], with unitStatCount rows for every unit.
    */
   public static short[][][] unitGrowth;
   public static short[][] tableC;
   public static short[][] unitEquipment;
   public static short[][] unitElements;
   public static String[][] itemListText;
   public static short[][] tableG;
   public static short[][] itemListType2Items;
   public static short[][] itemListEquipment;
   public static short[][] itemListItems;
   public static String[][] skillText;
   public static short[][] skillInfo;
   public static short[][] tableM;
   public static short[][] skillStats;
   /**
    * countA is the length of namesG, unitStatCount the length of unitStatNames, and countC the
    * length of namesH and rects4.
    */
   public static int countA;
   public static int unitStatCount;
   public static int countC;
   /**
    * The first byte of the header, stored as read.
    */
   public static int flagD;


   public static void load() {
      Runtime.getRuntime().freeMemory();

      try {
         DataInputStream stream = new DataInputStream(EngineUtils.openResource("ry.bin"));
         // Offset table at the head of the file; read but not used.
         int[] offsets = new int[stream.readByte() + 1];

         // A count byte n gives n + 1 ints, so a count of 3 reads 16 bytes.
         for(int i = 0; i < offsets.length; ++i) {
            offsets[i] = stream.readInt();
         }

         // This must come before readUnitTypes, which sizes unitGrowth from unitStatCount.
         readHeader(stream);
         // Each section starts where the previous reader stopped, so reordering these calls
         // misreads every later section.
         readType2Items(stream);
         readEquipment(stream);
         readItems(stream);
         readBlockH(stream);
         readUnitTypes(stream);
         readItemLists(stream);
         readSkills(stream);
         stream.close();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Reads a byte-counted list of shorts. The count is signed, so a byte above 127 reads as
    * negative and creating the array throws.
    */
   private static short[] readShortArray(DataInputStream stream) throws IOException {
      short[] values = new short[stream.readByte()];

      for(int i = 0; i < values.length; ++i) {
         values[i] = stream.readShort();
      }

      return values;
   }

   /**
    * The count byte gives pairs, so a count of 3 reads 6 shorts, stored flat one pair after
    * another.
    */
   private static short[] readDoubledShortArray(DataInputStream stream) throws IOException {
      short[] values = new short[stream.readByte() << 1];

      for(int i = 0; i < values.length; ++i) {
         values[i] = stream.readShort();
      }

      return values;
   }


   /**
    * Fills the name tables and keeps unitStatCount, countA and countC for later use. The length of namesF
    * is kept only in the array. Each namesH entry is followed by its own four rects4 shorts.
    */
   private static void readHeader(DataInputStream stream) throws IOException {
      flagD = stream.readByte();
      unitStatNames = new String[unitStatCount = stream.readByte()];

      for(int i = 0; i < unitStatCount; ++i) {
         unitStatNames[i] = stream.readUTF();
      }

      namesF = new String[stream.readByte()];

      for(int i = 0; i < namesF.length; ++i) {
         namesF[i] = stream.readUTF();
      }

      namesG = new String[countA = stream.readByte()];

      for(int i = 0; i < countA; ++i) {
         namesG[i] = stream.readUTF();
      }

      namesH = new String[countC = stream.readByte()];
      // The rects4 rows are allocated up front so the loop can fill all four columns for each
      // entry.
      rects4 = new short[countC][4];

      for(int i = 0; i < countC; ++i) {
         namesH[i] = stream.readUTF();
         rects4[i][0] = stream.readShort();
         rects4[i][1] = stream.readShort();
         rects4[i][2] = stream.readShort();
         rects4[i][3] = stream.readShort();
      }

   }

   /**
    * Each entry holds 3 labels, 12 shorts and three lists. type2ItemStats is read before listsM, following
    * the file's byte order.
    */
   private static void readType2Items(DataInputStream stream) throws IOException {
      int count = stream.readByte();
      // The count is stored as an unsigned byte.
      if(count < 0) {
         // A stored 0xC8 reads as -56 and becomes 200 here; the other section readers take their
         // count byte as signed.
         count += 256;
      }

      // The inner rows of the ragged tables are filled by the loop below.
      type2ItemText = new String[count][3];
      type2ItemInfo = new short[count][12];
      listsL = new short[count][];
      listsM = new short[count][];
      type2ItemStats = new short[count][];

      for(int i = 0; i < count; ++i) {
         type2ItemText[i][0] = stream.readUTF();
         type2ItemText[i][1] = stream.readUTF();
         type2ItemText[i][2] = stream.readUTF();
         type2ItemInfo[i][0] = stream.readShort();
         type2ItemInfo[i][1] = stream.readShort();
         type2ItemInfo[i][2] = stream.readShort();
         type2ItemInfo[i][3] = stream.readShort();
         type2ItemInfo[i][4] = stream.readShort();
         type2ItemInfo[i][5] = stream.readShort();
         type2ItemInfo[i][6] = stream.readShort();
         type2ItemInfo[i][7] = stream.readShort();
         type2ItemInfo[i][8] = stream.readShort();
         type2ItemInfo[i][9] = stream.readShort();
         type2ItemInfo[i][10] = stream.readShort();
         type2ItemInfo[i][11] = stream.readShort();
         // listsL, type2ItemStats and listsM are all byte-counted, and listsM holds pairs.
         listsL[i] = readShortArrayAlt(stream);
         type2ItemStats[i] = readShortArray(stream);
         listsM[i] = readDoubledShortArray(stream);
      }

   }

   /**
    * Each equipment entry holds 3 strings, 9 shorts and two byte-counted lists, listsQ and then
    * equipmentStats; the entry count byte is signed.
    */
   private static void readEquipment(DataInputStream stream) throws IOException {
      int count = stream.readByte();
      equipmentText = new String[count][3];
      equipmentInfo = new short[count][9];
      listsQ = new short[count][];
      equipmentStats = new short[count][];

      for(int i = 0; i < count; ++i) {
         equipmentText[i][0] = stream.readUTF();
         equipmentText[i][1] = stream.readUTF();
         equipmentText[i][2] = stream.readUTF();
         equipmentInfo[i][0] = stream.readShort();
         equipmentInfo[i][1] = stream.readShort();
         equipmentInfo[i][2] = stream.readShort();
         equipmentInfo[i][3] = stream.readShort();
         equipmentInfo[i][4] = stream.readShort();
         equipmentInfo[i][5] = stream.readShort();
         equipmentInfo[i][6] = stream.readShort();
         equipmentInfo[i][7] = stream.readShort();
         equipmentInfo[i][8] = stream.readShort();
         listsQ[i] = readShortArrayAlt(stream);
         equipmentStats[i] = readShortArray(stream);
      }

   }

   /**
    * Each item entry holds 3 strings, 8 shorts, a byte-counted stats list and a byte-counted list
    * of pairs.
    */
   private static void readItems(DataInputStream stream) throws IOException {
      int count = stream.readByte();
      itemText = new String[count][3];
      itemInfo = new short[count][8];
      itemStats = new short[count][];
      listsV = new short[count][];

      for(int i = 0; i < count; ++i) {
         itemText[i][0] = stream.readUTF();
         itemText[i][1] = stream.readUTF();
         itemText[i][2] = stream.readUTF();
         itemInfo[i][0] = stream.readShort();
         itemInfo[i][1] = stream.readShort();
         itemInfo[i][2] = stream.readShort();
         itemInfo[i][3] = stream.readShort();
         itemInfo[i][4] = stream.readShort();
         itemInfo[i][5] = stream.readShort();
         itemInfo[i][6] = stream.readShort();
         itemInfo[i][7] = stream.readShort();
         itemStats[i] = readShortArray(stream);
         listsV[i] = readDoubledShortArray(stream);
      }

   }

   /**
    * Each entry holds one string and two lists whose counts are shorts, not bytes. Only column 0
    * of labelsW is filled, so column 1 stays null.
    */
   private static void readBlockH(DataInputStream stream) throws IOException {
      int count = stream.readByte();
      labelsW = new String[count][2];
      listsX = new short[count][8];
      listsY = new short[count][];

      for(int i = 0; i < count; ++i) {
         labelsW[i][0] = stream.readUTF();
         int length = stream.readShort();
         // Replaces the 8-short row allocated above with one of the stored length.
         listsX[i] = new short[length];

         int j;
         for(j = 0; j < length; ++j) {
            listsX[i][j] = stream.readShort();
         }

         // A count of pairs: a stored 4 reads 8 shorts.
         length = stream.readShort() << 1;
         listsY[i] = new short[length];

         for(j = 0; j < length; ++j) {
            listsY[i][j] = stream.readShort();
         }
      }

   }

   /**
    * unitGrowth has unitStatCount rows per entry. The stored row count must not exceed unitStatCount or indexing
    * throws, and rows past it stay zero.
    */
   private static void readUnitTypes(DataInputStream stream) throws IOException {
      int count = stream.readByte();
      unitText = new String[count][2];
      tableA = new short[count][15];
      // Uses unitStatCount from readHeader, so every unit gets the same number of four-short rows.
      unitGrowth = new short[count][unitStatCount][4];
      tableC = new short[count][5];
      unitEquipment = new short[count][];
      unitElements = new short[count][];

      for(int i = 0; i < count; ++i) {
         unitText[i][0] = stream.readUTF();
         unitText[i][1] = stream.readUTF();
         tableA[i][0] = stream.readShort();
         tableA[i][1] = stream.readShort();
         tableA[i][2] = stream.readShort();
         tableA[i][3] = stream.readShort();
         tableA[i][4] = stream.readShort();
         tableA[i][5] = stream.readShort();
         tableA[i][6] = stream.readShort();
         tableA[i][7] = stream.readShort();
         tableA[i][8] = stream.readShort();
         tableA[i][9] = stream.readShort();
         tableA[i][10] = stream.readShort();
         tableA[i][11] = stream.readShort();
         tableA[i][12] = stream.readShort();
         tableA[i][13] = stream.readShort();
         tableA[i][14] = stream.readShort();
         // The row count is a short read for each unit, and each row is four shorts.
         int length = stream.readShort();

         for(int j = 0; j < length; ++j) {
            unitGrowth[i][j][0] = stream.readShort();
            unitGrowth[i][j][1] = stream.readShort();
            unitGrowth[i][j][2] = stream.readShort();
            unitGrowth[i][j][3] = stream.readShort();
         }

         tableC[i][0] = stream.readShort();
         tableC[i][1] = stream.readShort();
         tableC[i][2] = stream.readShort();
         tableC[i][3] = stream.readShort();
         tableC[i][4] = stream.readShort();
         // A short count of pairs, doubled as in readDoubledShortArray but with a two-byte count.
         length = stream.readShort() << 1;
         unitEquipment[i] = new short[length];

         int j;
         for(j = 0; j < length; ++j) {
            unitEquipment[i][j] = stream.readShort();
         }

         // Byte-counted and read last for each unit.
         unitElements[i] = readShortArrayAlt(stream);
      }

   }

   /**
    * Each entry holds 2 strings, 2 shorts and three short-counted lists, in the order type-2
    * items, equipment, items.
    */
   private static void readItemLists(DataInputStream stream) throws IOException {
      int count = stream.readByte();
      itemListText = new String[count][2];
      tableG = new short[count][2];
      itemListType2Items = new short[count][];
      itemListEquipment = new short[count][];
      itemListItems = new short[count][];

      for(int i = 0; i < count; ++i) {
         itemListText[i][0] = stream.readUTF();
         itemListText[i][1] = stream.readUTF();
         tableG[i][0] = stream.readShort();
         tableG[i][1] = stream.readShort();
         // The length is a signed short; a negative count makes array creation throw, which ends
         // the load.
         short length = stream.readShort();
         itemListType2Items[i] = new short[length];

         int j;
         for(j = 0; j < length; ++j) {
            itemListType2Items[i][j] = stream.readShort();
         }

         length = stream.readShort();
         itemListEquipment[i] = new short[length];

         for(j = 0; j < length; ++j) {
            itemListEquipment[i][j] = stream.readShort();
         }

         length = stream.readShort();
         itemListItems[i] = new short[length];

         for(j = 0; j < length; ++j) {
            itemListItems[i][j] = stream.readShort();
         }
      }

   }

   /**
    * Each skill holds 2 strings, 16 shorts and two byte-counted lists, tableM and then skillStats.
    */
   private static void readSkills(DataInputStream stream) throws IOException {
      int count = stream.readByte();
      skillText = new String[count][2];
      skillInfo = new short[count][16];
      tableM = new short[count][];
      skillStats = new short[count][];

      for(int i = 0; i < count; ++i) {
         skillText[i][0] = stream.readUTF();
         skillText[i][1] = stream.readUTF();
         skillInfo[i][0] = stream.readShort();
         skillInfo[i][1] = stream.readShort();
         skillInfo[i][2] = stream.readShort();
         skillInfo[i][3] = stream.readShort();
         skillInfo[i][4] = stream.readShort();
         skillInfo[i][5] = stream.readShort();
         skillInfo[i][6] = stream.readShort();
         skillInfo[i][7] = stream.readShort();
         skillInfo[i][8] = stream.readShort();
         skillInfo[i][9] = stream.readShort();
         skillInfo[i][10] = stream.readShort();
         skillInfo[i][11] = stream.readShort();
         skillInfo[i][12] = stream.readShort();
         skillInfo[i][13] = stream.readShort();
         skillInfo[i][14] = stream.readShort();
         skillInfo[i][15] = stream.readShort();
         tableM[i] = readShortArrayAlt(stream);
         skillStats[i] = readShortArray(stream);
      }

   }

   /**
    * Uses the same format as readShortArray: a count byte followed by that many shorts.
    */
   private static short[] readShortArrayAlt(DataInputStream stream) throws IOException {
      short[] values = new short[stream.readByte()];

      for(int i = 0; i < values.length; ++i) {
         values[i] = stream.readShort();
      }

      return values;
   }
}
