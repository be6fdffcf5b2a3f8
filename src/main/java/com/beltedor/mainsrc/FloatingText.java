/*
 * A short-lived popup at a world point, made of a label strip cut from tipImage, an optional
 * number drawn digit by digit, and optional text. Instances sit in Game.floatingTexts, and draw
 * both renders one and moves it. draw returns true once the popup has run 12 frames.
 */
package com.beltedor.mainsrc;

import android.graphics.Bitmap;

public final class FloatingText {
  public static Bitmap numberImage = EngineUtils.loadImage("suzi", FloatingText.numberImage);
  public static Bitmap tipImage = EngineUtils.loadImage("tishiwenzi", FloatingText.tipImage);
  int posX;
  int posY;
  int type;
  String text;
  int value;
  int velocityY;
  int gravity;
  boolean followsCamera;
  int frameCount;

  public FloatingText(int _type, int _value, int x, int y) {
    this.text = "";
    this.velocityY = -10;
    this.gravity = 1;
    this.type = _type;
    this.value = _value;
    // Shifted 25 left and 55 up so the popup sits above the given point.
    this.posX = x - 25;
    this.posY = y - 55;
  }

  public FloatingText(int _type, String _str, int x, int y, boolean _followCamera) {
    this.text = "";
    this.velocityY = -10;
    this.gravity = 1;
    int i;
    // These two messages are not repeated while one is still showing. The constructor returns
    // before setting any field, so the object keeps an empty text and type 0.
    if (_str.equals("生命值已满!")) {
      for (i = 0; i < Game.floatingTexts.size(); ++i) {
        FloatingText v = (FloatingText) Game.floatingTexts.elementAt(i);
        if (v.text.equals("生命值已满!")) {
          return;
        }
      }
    }
    if (_str.equals("体力充沛!")) {
      for (i = 0; i < Game.floatingTexts.size(); ++i) {
        FloatingText v = (FloatingText) Game.floatingTexts.elementAt(i);
        if (v.text.equals("体力充沛!")) {
          return;
        }
      }
    }
    this.type = _type;
    this.followsCamera = _followCamera;
    this.text = _str;
    if (!this.followsCamera) {
      this.posX = x - 25;
      this.posY = y - 55;
    } else {
      // Camera-following popups use a fixed screen spot and ignore x and y.
      this.posX = 5;
      this.posY = 120;
    }
  }

  public final boolean isDigitType() {
    return this.type == 0 || this.type == 1 || this.type == 2 || this.type == 3 || this.type == 6 || this.type == 7 || this.type == 8 || this.type == 9 || this.type == 14 || this.type == 15;
  }

  public final boolean draw(Graphics g) {
    if (this.type != 13) {
      if (this.followsCamera) {
        // Each type has its own 13-pixel-high row in tipImage; type 13 draws no label.
        g.drawImageTransformed(FloatingText.tipImage, 0, this.type * 13, 56, 13, 0, this.posX, this.posY, 0);
      } else {
        g.drawImageTransformed(FloatingText.tipImage, 0, this.type * 13, 56, 13, 0, this.posX - Game.cameraX, this.posY - Game.cameraY, 0);
      }
    }
    int rank = 0;
    int rest = this.value;
    // Digits are drawn from right to left starting at posX+47, 7 pixels apart. Example: 305 puts 5
    // at +47, 0 at +40 and 3 at +33. A value of 0 or below draws no digits.
    while (rest > 0) {
      g.drawImageTransformed(FloatingText.numberImage, rest % 10 * 7, this.type == 0 || this.type == 2 ? 0 : 10, 7, 10, 0, this.posX + 47 - rank * 7 - Game.cameraX, this.posY + 2 - Game.cameraY, 0);
      rest /= 10;
      ++rank;
    }
    if (!this.text.equals("")) {
      if (this.followsCamera) {
        EngineUtils.drawShadowedText(g, this.text, this.type == 4 || this.type == 5 ? this.posX + 58 : this.posX + 34, this.posY + 1, 0, this.type == 4 ? 10286121 : 16580352, this.type == 4 ? 539944 : 2167055);
      } else {
        EngineUtils.drawShadowedText(g, this.text, this.type == 4 || this.type == 5 ? this.posX + 58 - Game.cameraX : this.posX + 34 - Game.cameraX, this.posY - Game.cameraY + 1, 0, this.type == 4 ? 10286121 : 16580352, this.type == 4 ? 539944 : 2167055);
      }
    }
    // Upward steps run 10, 9, ..., 2 and then 1 for the last three frames, 57 pixels in all over
    // 12 frames. The 13th call returns true.
    if (++this.frameCount <= 12) {
      this.posY += this.velocityY;
      if (this.velocityY != -1) {
        this.velocityY += this.gravity;
      }
      return false;
    } else {
      return true;
    }
  }
}
