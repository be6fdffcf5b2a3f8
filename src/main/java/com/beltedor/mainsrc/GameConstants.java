/*
 * Holds global display and resource settings set once in the static block: four fonts, a 400 by
 * 240 screen size with its centre, a palette, an about text and resource file names. The screen
 * size fields are not final, so the centre values come only from the initial size and are not
 * recomputed if screenWidth or screenHeight changes later.
 */
package com.beltedor.mainsrc;

public final class GameConstants
{
    public static final Font styleDefault;
    public static final Font styleHighlight;
    public static final Font styleNone;
    public static final Font styleDialog;
    public static short screenWidth;
    public static short screenHeight;
    public static short centerX;
    public static short centerY;
    public static final int[] lengths;
    public static String aboutText;
    public static final int[] palette;
    public static String saveFileName;
    public static String fontFileName;
    
    static {
        styleDefault = Font.create(0, 1, 8);
        styleHighlight = Font.create(Font.stylePlain, Font.styleZero, Font.sizeSmall);
        styleNone = Font.create(0, 1, 0);
        styleDialog = Font.create(64, 1, 16);
        GameConstants.screenWidth = 400;
        GameConstants.screenHeight = 240;
        // Shifting right by one halves the size: centerX 200, centerY 120.
        GameConstants.centerX = (short)(GameConstants.screenWidth >> 1);
        GameConstants.centerY = (short)(GameConstants.screenHeight >> 1);
        lengths = new int[] { 20, 33, 17 };
        // Literal with '|' characters between its segments.
        GameConstants.aboutText = "\u5173\u4e8e||\u6e38\u620f\u540d\u79f0\uff1a\u98ce\u4e91\u4e09\u56fd\u89c1\u9f99\u795e\u5175|\u6e38\u620f\u7c7b\u578b\uff1a\u5192\u9669|\u516c\u53f8\u540d\u79f0\uff1a\u793a\u4f8b\u6e38\u620f\u5de5\u4f5c\u5ba4|\u5ba2\u670d\u7535\u8bdd\uff1a000-00000000|\u514d\u8d23\u58f0\u660e\uff1a\u672c\u6e38\u620f\u7684\u7248\u6743\u5f52\u793a\u4f8b\u6e38\u620f\u5de5\u4f5c\u5ba4\u6240\u6709\uff0c\u6e38\u620f\u4e2d\u7684\u6587\u5b57\u3001\u56fe\u7247\u7b49\u5185\u5bb9\u5747\u4e3a\u6e38\u620f\u7248\u6743\u6240\u6709\u8005\u7684\u4e2a\u4eba\u6001\u5ea6\u6216\u7acb\u573a\uff0c\u793a\u4f8b\u8fd0\u8425\u5546\u5bf9\u6b64\u4e0d\u627f\u62c5\u4efb\u4f55\u6cd5\u5f8b\u8d23\u4efb\u3002|\u7248\u672c\u53f7\uff1a1.0";
        // Sixteen int entries, each within 0 to 16777215.
        palette = new int[] { 65535, 0, 255, 16711935, 8421504, 32768, 65280, 8388608, 128, 8421376, 8388736, 16711680, 12632256, 32896, 16777215, 16776960 };
        GameConstants.saveFileName = "aaa.bin";
        GameConstants.fontFileName = "font.bin";
    }
}
