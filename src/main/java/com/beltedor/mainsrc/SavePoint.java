/*
 * Acts as a stationary actor: its movement, AI and setup hooks do nothing, and hasNextFrame
 * reports false. On each runStateMachine tick it first picks frame 0, 1 or 2 for class kind 16 by
 * comparing attribute 15 with Game.bgShorts[9]. Then, if canSave is set and the player stands
 * inside its bounds while input 262144 is pressed, it either requests an exit or records stage
 * progress, saves and opens the slot screen.
 */
package com.beltedor.mainsrc;

public final class SavePoint extends SpriteActor {
   public static boolean autoSave;
   /**
    * Stays false unless the constructor sets it, and only then can the actor save.
    */
   boolean canSave = false;

   public SavePoint() {
   }

   public SavePoint(boolean canSave) {

      this.canSave = canSave;
   }

   @Override
   public final byte[][] getFrameMap() {
      return null;
   }

   @Override
   public final void onInit() {

   }

   @Override
   public final void onStateChanged() {

   }

   @Override
   public final void updateAiDirection() {

   }

   @Override
   public final boolean hasNextFrame() {

      return false;
   }

   @Override
   public final void render(Graphics graphics, int x, int y) {
      // Units of type 12 are not drawn while Game.phase is 8 or 9.
      if(12 != Game.classKinds[this.attributes[0]] || (Game.phase != 8 && Game.phase != 9)) {
         ResourceTable animation = this.getAnimation();
         if (animation != null) {
            animation.draw(graphics, this.attributes[7], this.animState[0], x, y, this.hasFlag(1));
            // Flag 8192 hides the selection mark, which is painted 50 pixels above the actor.
            if (!this.hasFlag(8192)) {
               this.paintSelection(graphics, x, y - 50);
            }

            // The animation advances only while flags 8 and 4 are both clear.
            if (!this.hasFlag(8) && !this.hasFlag(4)) {
               this.updateAnimation();
            }

         }
      }
   }

   @Override
   public final void setMoveDirection(short direction) {
   }

   @Override
   public final boolean runStateMachine() {
      // attributes[15] equal to bgShorts[9] gives frame 1, below it gives 2 and above it gives 0;
      // for example, 3 against 5 picks 2.
      if(16 == Game.classKinds[this.attributes[0]]) {
         if(this.attributes[15] == Game.bgShorts[9] && this.attributes[7] != 1) {
            this.attributes[7] = 1;
         } else if(this.attributes[15] < Game.bgShorts[9] && this.attributes[7] != 2) {
            this.attributes[7] = 2;
         } else if(this.attributes[7] != 0 && this.attributes[15] > Game.bgShorts[9]) {
            this.attributes[7] = 0;
         }
      }

      if(this.canSave && EngineUtils.inRect(Game.player.attributes[8], Game.player.attributes[9], this.getBoundsArray()) && Input.isPressed(262144)) {
         // autoSave starts true, so on stage 2 the press asks the game to exit instead of saving.
         if(Game.stageIndex == 2 && autoSave) {
            Game.exitRequested = true;

         } else {
            // useFlag is set before saving, so while it stays set later presses skip the save and
            // only switch screens.
            if(!SlotScreen.useFlag) {
               SlotScreen.useFlag = true;
               if(Game.stageIndex <= 2) {
                  if(Game.stageIndex == 2 && SlotScreen.stageUnlocks[1][1] <= 0) {
                     SlotScreen.stageUnlocks[1][0] = 1;
                     SlotScreen.stageUnlocks[1][1] = 0;
                  } else if(Game.stageIndex == 1 && SlotScreen.stageUnlocks[0][1] <= 1) {
                     SlotScreen.stageUnlocks[0][1] = 2;
                  } else if(SlotScreen.stageUnlocks[0][1] <= 0) {
                     SlotScreen.stageUnlocks[0][1] = 1;
                  }
               } else if(Game.stageIndex != 56) {
                  // Stages from 3 on form groups of six. Stage 14 gives group (14 - 3) / 6 + 1 = 2
                  // at position 5, the last one, which opens group 3 if that group's progress is
                  // at most 0.
                  byte stage = (byte) ((Game.stageIndex - 3) / 6 + 1);
                  if((byte) ((Game.stageIndex - 3) % 6) == 5 && SlotScreen.stageUnlocks[stage + 1][1] <= 0) {
                     SlotScreen.stageUnlocks[stage + 1][0] = 1;
                     SlotScreen.stageUnlocks[stage + 1][1] = 0;
                  } else if(Game.stageIndex == stage * 6 - 3 + SlotScreen.stageUnlocks[stage][1]) {
                     ++SlotScreen.stageUnlocks[stage][1];
                  }
               }

               // Saving after the unlock update stores the new progress.
               SaveManager.saveGame();
               SlotScreen.hasMessage = true;
               SlotScreen.messageText = "游戏已保存！";
            }

            SlotScreen.setFrame(23);
            Game.setState((byte)17);
         }
      }
      // Always returns false, whichever branch ran.
      return false;
   }

   static {
      autoSave = true;
   }
}
