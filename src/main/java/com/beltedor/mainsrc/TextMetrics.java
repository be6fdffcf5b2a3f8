/*
 * Draws text with a bitmap font loaded by init: a glyph width, a sorted list of character codes
 * and one square bitmap for each code. measureText gives half the glyph width to characters below
 * 127 and the full width to all others, and drawText uses the same rule to place each glyph, so
 * the two must change together. drawText paints set bits into a fresh ARGB buffer and draws it
 * with drawRgb. When TextRenderer.useSystemFont is false, init loads nothing and each character
 * measures a flat 14.
 */
package com.beltedor.mainsrc;

import java.io.DataInputStream;

public final class TextMetrics {
   private static byte[] glyphBits;
   /**
    * Must be sorted in ascending order for the binary search in drawText.
    */
   private static short[] glyphCodes;
  public static byte glyphWidth;
   private static int[] glyphBuffer;
   protected static final int[] palette = new int[]{12320512, 11206417, 10092322, 8978227, 7864132, 6750037, 5635942, 4521847, 3407752, 2293657, 1179562, 65467};

   public static final int measureText(String text) {
      int width = 0;
      if(text != null) {
         if(!TextRenderer.useSystemFont) {
            width = text.length() * 14;
         } else {
            for(int i = text.length() - 1; i >= 0; --i) {
               // With glyphWidth 16, "aB" plus one CJK character measures 8 + 8 + 16 = 32.
               if(text.charAt(i) < 127) {
                  width += glyphWidth >> 1;
               } else {
                  width += glyphWidth;
               }
            }
         }
      }

      return width;
   }

   public static void init() {
      if(TextRenderer.useSystemFont) {
         DataInputStream stream = new DataInputStream(EngineUtils.openResource(GameConstants.fontFileName));

         try {
            glyphWidth = stream.readByte();
            glyphCodes = new short[stream.readShort()];

            int i;
            for(i = 0; i < glyphCodes.length; ++i) {
               glyphCodes[i] = stream.readShort();
            }

            // Each glyph takes glyphWidth rows of ((glyphWidth - 1) >> 3) + 1 bytes, so width 16
            // gives 2 bytes per row and 32 bytes per glyph.
            i = glyphCodes.length * glyphWidth * (((glyphWidth - 1 >> 3) + 1));
            glyphBits = new byte[i];

            for(i = 0; i < glyphCodes.length; ++i) {
               stream.readFully(glyphBits, i * (glyphBits.length / glyphCodes.length), glyphBits.length / glyphCodes.length);
            }

            stream.close();
         } catch (Exception e) {
            // On failure the message is printed, and the fields read so far keep their values.
            System.out.println("字库初始化失败！");
         }
      }
   }

   protected static void drawText(Graphics graphics, String text, int x, int y, int anchor, int color) {
      int offset = measureText(text);
      // Bit 1 centres the text (half the width), bit 8 right-aligns it (full width), and otherwise
      // x is the left edge.
      if ((anchor & 1) != 0) {
         offset >>= 1;
      } else if ((anchor & 8) == 0) {
         offset = 0;
      }

      x -= offset;
      offset = glyphWidth;
      // Bits 2 and 64 move the text up half a glyph, bit 32 moves it up a full glyph, and
      // otherwise y is the top.
      if ((anchor & 2) != 0) {
         offset >>= 1;
      } else if ((anchor & 32) == 0) {
         if ((anchor & 64) != 0) {
            offset >>= 1;
         } else {
            offset = 0;
         }
      }

      y -= offset;
      int previousChar = -1;
      int length = text.length();
      int width = measureText(text);
      glyphBuffer = null;
      // One int per pixel, width by glyphWidth, made fresh on each call so unset pixels stay 0 and
      // transparent.
      glyphBuffer = new int[glyphWidth * width];
      // A colour with zero alpha is made opaque.
      if ((color & -16777216) == 0) {
         color |= -16777216;
      }

      int penX = 0;

      for(int index = 0; index < length; ++index) {
         if (index != 0) {
            previousChar = text.charAt(index - 1);
         }

         short code = (short) text.charAt(index);
         int low = 0;
         int high = glyphCodes.length - 1;

         // Binary search for the glyph of the current character.
         int glyph = -1;
         while(low <= high) {
            glyph = low + high >> 1;
            if(glyphCodes[glyph] == code) {
               break;
            }

            if(glyphCodes[glyph] > code) {
               high = glyph - 1;
               continue;
            }

            if(glyphCodes[glyph] < code) {
               low = glyph + 1;
            }
         }

         // The pen moves by the width of the previous character, matching measureText.
         if (previousChar == -1) {
            penX = 0;
         } else if (previousChar < 127) {
            penX += glyphWidth >> 1;
         } else {
            penX += glyphWidth;
         }

         int bytesPerRow = (glyphWidth - 1 >> 3) + 1;
         // A character missing from the font leaves its cell blank.
         if(low > high) {
            continue;
         }

         for(int row = glyphWidth - 1; row >= 0; --row) {
            int rowStart = row * width;

            for(int column = 0; column < bytesPerRow; ++column) {
               int byteIndex = row * bytesPerRow + column;

               // The last byte of a row holds only glyphWidth - 8 pixels, so width 12 uses all 8
               // bits of the first byte and 4 of the second.
               for(int bit = 0; bit < 8 && (bytesPerRow - 1 != column || bit < glyphWidth - 8); ++bit) {
                  // Glyph data is located at glyphWidth * 2 bytes per glyph, which matches the
                  // layout from init when each row takes 2 bytes.
                  int bitsIndex = (glyphWidth << 1) * glyph + byteIndex;
                  if((glyphBits[bitsIndex] & 128 >> bit) != 0) {
                     glyphBuffer[(column << 3) + bit + rowStart + penX] = color;
                  }
               }
            }
         }
      }

      // The buffer row length is the text width, so each glyph lands at its pen offset within one
      // strip.
      graphics.drawRgb(glyphBuffer, width, x, y, width, glyphWidth);
   }
}
