/*
 * Turns a face, style and size triple into Android Paint settings and keeps line metrics for each
 * instance. The static block builds eight typefaces, four styles for the default family and four
 * for monospace, and records which style bits each one lacks so that applyStyle can fake them.
 * Each constructor call measures through the shared measurePaint under its lock, so the static
 * block must run first. create checks its arguments and returns the shared default for the
 * all-zero case.
 */
package com.beltedor.mainsrc;

import android.graphics.Paint;
import android.graphics.Typeface;

public final class Font {
   public static int styleUnderlined = 4;
   public static int styleItalic = 2;
   public static int styleBold = 1;
   public static int styleFlag1B = 1;
   public static int sizeSmall = 8;
   public static int styleZeroB = 0;
   public static int sizeLarge = 16;
   public static int stylePlain = 0;
   public static int styleZero = 0;
   public static int styleI = 0;
   public static int faceMonospace = 32;
   public static int faceProportional = 64;

   /**
    * Indexed by sizeIndex >> 3: size 0 gives 14, size 8 gives 11 and size 16 gives 18.
    */
   private static float[] sizeTable = new float[]{14.0F, 11.0F, 18.0F};
   /**
    * Slots 0-3 hold the default family and slots 4-7 hold monospace, each with style bits 0-3.
    */
   private static Typeface[] typefaceTable = new Typeface[8];
   private static byte[] styleTable = new byte[8];
   static Paint measurePaint;
   private byte lineHeight;
   private byte baseline;
   private byte baseFlags;
   private byte styleFlags;
   private byte sizeIndex;
   private static Font defaultFont;

   private Font(int face, int style, int size) {

      this.baseFlags = (byte)face;
      this.styleFlags = (byte)style;
      this.sizeIndex = (byte)size;
      // measurePaint is static and applyStyle changes it, so measuring must hold its lock.
      synchronized(measurePaint) {
         Paint paint = this.applyStyle(measurePaint);
         int ascent = Math.round(paint.ascent());
         // Ascent is negative, so descent minus ascent is the full height, and its negation is the
         // baseline offset from the top.
         this.lineHeight = (byte)(Math.round(paint.descent()) - ascent);
         this.baseline = (byte)(-ascent);
      }
   }

   public static Font create(int face, int style, int size) {
      // The face must be 0, 32 or 64.
      if(face != stylePlain && face != faceMonospace && face != faceProportional) {
         throw new IllegalArgumentException();
      } else if((style & -2) != 0) {
         throw new IllegalArgumentException();
      } else if(size != stylePlain && size != 8 && size != 16) {
         throw new IllegalArgumentException();
      } else {
         // The all-zero combination returns the one shared instance; any other combination builds
         // and measures a new Font.
         return face == stylePlain && style == 0 && size == 0?defaultFont:new Font(face, style, size);
      }
   }

   public static Font getDefault() {

      return defaultFont;
   }

   public final int getLineHeight() {

      return this.lineHeight;
   }

   public final int getBaseline() {

      return this.baseline;
   }

   /**
    * Distances from the baseline with Android's signs: the ascent is negative, the descent
    * positive.
    */
   public final int getAscent() {

      return -this.baseline;
   }

   public final int getDescent() {

      return this.lineHeight - this.baseline;
   }

   public final int measureWidth(String text, int end) {
      return Math.round(this.applyStyle(measurePaint).measureText(text, 0, end));
   }

   final Paint applyStyle(Paint paint) {
      // Monospace face 32 with style 1 gives 1 | 4 = 5; face 64 lacks bit 32 and so shares slots
      // 0-3 with face 0.
      int index = this.styleFlags & 3 | (this.baseFlags & 32) >> 3;
      byte fakeStyle = styleTable[index];
      paint.setTypeface(typefaceTable[index]);
      paint.setTextSize(sizeTable[this.sizeIndex >> 3]);
      paint.setFakeBoldText((fakeStyle & 1) != 0);
      // Fake bit 1 skews the text by 0.25, and fake bit 0 on the line above turns on fake bold.
      paint.setTextSkewX((fakeStyle & 2) == 0?0.0F:0.25F);
      return paint;
   }

   static {
      int i = 0;

      String family;
      for(family = null; i < 8; ++i) {
         // The family stays null for slots 0-3 and becomes monospace from slot 4 on.
         if((i & 4) != 0) {
            family = "monospace";
         }

         typefaceTable[i] = Typeface.create(family, i & 3);
         // Styles the typeface lacks are faked on the paint.
         styleTable[i] = (byte)(i & 3 & ~typefaceTable[i].getStyle());
      }

      measurePaint = new Paint();
      measurePaint.setAntiAlias(true);
      // This must come after measurePaint is set, because the constructor measures with it.
      defaultFont = new Font(0, 0, 0);
   }
}
