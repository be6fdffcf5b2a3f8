/*
 * Sends text drawing either to the bitmap font in TextMetrics or to Graphics.drawString with the
 * given colour, depending on useSystemFont.
 */
package com.beltedor.mainsrc;

public final class TextRenderer {
public static boolean useSystemFont = true;

   public static void drawText(Graphics graphics, String text, int x, int y, int anchor, int color) {

      // Empty strings draw nothing on either path.
      if(!"".equals(text)) {
         if(useSystemFont) {
            TextMetrics.drawText(graphics, text, x, y, anchor, color);
         } else {
            graphics.setColor(color);
            // Anchors 3, 6 and 10 become 17, 20 and 24 and the text is raised 10 pixels; all other
            // anchors pass through unchanged.
            switch(anchor) {
            case 3:
               y -= 10;
               anchor = 17;
               break;
            case 6:
               y -= 10;
               anchor = 20;
               break;
            case 10:
               y -= 10;
               anchor = 24;
               break;
            default:
               break;
            }

            graphics.drawString(text, x, y, anchor);
         }

      }
   }

   /**
    * Unlike drawText, this does not skip empty strings and passes the anchor through unchanged.
    */
   public static void drawTextAligned(Graphics graphics, String text, int x, int y, int anchor, int color) {

      if(useSystemFont) {
         TextMetrics.drawText(graphics, text, x, y, anchor, color);
      } else {
         graphics.setColor(color);
         graphics.drawString(text, x, y, anchor);
      }
   }

}
