/*
 * Runs the title menu and its sub-screens. updateScreen reads keys and switches on the static
 * screen code, renderScreen draws for that same code, and handleTouch turns touches into key
 * presses that updateScreen then reads. initMenu loads the menu sprite, renderScreen needs it on
 * screen 0, and releaseResources drops it again. A story sequence runs beside the menu:
 * loadStoryImages first, then drawStory each frame with advanceStory reading input, until
 * Game.finishStory. The class also keeps two item tables and layout boxes from which animated
 * panels and a sliding cursor are drawn.
 */
package com.beltedor.mainsrc;

import android.graphics.Bitmap;

import java.util.Enumeration;
import java.util.Hashtable;

public final class MainMenuScreen {
  /**
   * Index of the menu item to restore when a sub-screen returns to screen 0; each confirm sets it
   * before leaving.
   */
  public static int savedSelection = 0;
  /**
   * True while a prompt is shown over the menu; navigation is frozen and handleTouch maps only the
   * two prompt buttons.
   */
  private static boolean inDialog = false;
  private static boolean dialogIsError = false;
  private static String pendingMessage;
  /**
   * Set on init and on each cursor move; it suppresses the highlight for exactly one rendered
   * frame at actionId 4.
   */
  private static boolean refreshPending = false;
  public static Bitmap mmCharImage = null;
  public static Bitmap barImage = null;
  /**
   * Height of one row in the mmCharImage strip; the highlight for item n is cut from source y
   * n*27, so item 3 starts at 81.
   */
  private static int rowHeight = 27;
  private static int rowWidth = 98;
  public static int selectedItem = 0;
  private static final String[] soundOptions = new String[] {"声音开启", "声音关闭"};
  public static Bitmap helpImage = null;
  public static Bitmap shoufeiBackground = null;
  public static Bitmap backImage = null;
  public static String[] helpLines = null;
  /**
   * Order matters: updateScreen switches on the index, so 0 starts a game, 1 continues, 3 to 6
   * open sub-screens, and the empty slot at 2 is skipped by navigation.
   */
  public static String[] menuItems =
      new String[] {
        "开始游戏",
        "继续游戏",
        "",
        "设置", "帮助", "关于",
        "退出"
      };

  /**
   * Created once from "we.bin" by initMenu and reused on later calls; it is null again after
   * releaseResources.
   */
  static OffsetSprite menu;
  static ResourceTable[] resources;
  /**
   * Opacity of the full-screen overlay drawn while the menu sprite runs actions 0 to 2; fadeState
   * selects whether it falls or rises.
   */
  public static short fadeAlpha = 0;
  public static byte fadeState = 0;
  public static short fadeTimer = 0;
  private static boolean menuDirty = false;
  /**
   * Sub-screen code: 0 menu, 1 and 3 slot screen, 4 sound choice, 5 help image, 6 about text, 7
   * exit prompt.
   */
  public static byte screen = 0;
  public static boolean animDone = false;
  /**
   * Half-height of the growing button panel; it only grows here, and once it reaches half the box
   * height each later call just sets animDone.
   */
  public static int animHeight = 8;
  public static int buttonAlpha = 179;
  public static int buttonColor = 852012;
  public static int buttonOuterColor = 3678465;
  public static int buttonInnerColor = 16765782;
  public static boolean continueGame = false;
  /**
   * Cursor step offset; reaching cursorLimit restarts the slide at -2 or +2 depending on layout,
   * and it then moves one step per call back to 0.
   */
  public static byte cursorOffset = 0;
  public static byte cursorLimit = 100;

  /**
   * Each row is {unused -1, x, y, width, height}. Row 0 is the panel box, row 1 the cursor box.
   * The last layout has only a panel row, and drawCursor needs a row 1.
   */
  private static int[][][] layouts =
      new int[][][] {
        {
          new int[] {-1, 8, GameConstants.screenHeight - 62, GameConstants.screenWidth - 16, 60},
          new int[] {-1, 2, GameConstants.screenHeight - 62 - 18, 86, 16}
        },
        {
          new int[] {-1, 8, GameConstants.screenHeight - 62, GameConstants.screenWidth - 16, 60},
          new int[] {-1, GameConstants.screenWidth - 112, GameConstants.screenHeight - 62 - 18, 110,16}
        },
        {
          new int[] {-1, 0, GameConstants.screenHeight -58, GameConstants.screenWidth,58},
          new int[] {-1, 0, GameConstants.screenHeight -58 - 16, 16,16}
        },
        {new int[] {-1, 14, GameConstants.centerY - 40, GameConstants.screenWidth-28, 80}},
      };

  private static String storyIntro = "如同深邃的黑暗中，一旦发现光芒，蛾子就会飞过去。然而，这是已经跟蛾子自身的意识无关，它已经无法逃脱这光芒。" +
          "而对那些生活在海上的海贼们来说，这光芒来自于大海的尽头，来自于那个叫“黄金之城”的地方，同时也来自于一种名为梦想的东西。";
  private static String storyPart2 = "而到达“黄金之城”的钥匙掌握在一个的男人手中！这个男人就是人们称之为“海盗之王”“四海的主人”的摩根船长！他以四海为家，发誓绝不踏上大陆！「" +
          "当我在海上驰骋时，大家叫我船长摩根。当我在海上驰骋时，抗拒着上帝的法则。当我在海上驰骋时，四处游荡，找寻猎物。有一天我累了，于是我就在了这里！」" +
          "最终摩根厌倦了海上的永无休止的厮杀，留在了诺亚海港，谁知在这里他被手下出卖，被皇家的海盗搜捕队攻击，摩根被捕，后被处以绞刑。";
  private static String storyPart3 = "两个年轻人在自己成年之时决定为了各自理想，踏上了去寻找海盗王摩根留下的黄金之城的道路。邪恶的红胡子海盗团，性格怪异的沙漠狮王，面善的剑豪，还有一些未知的朋友一些未知的世界。" +
          "那是一片一望无际的大海，那是男人展示自己力量和胆量的舞台。";

  /**
   * Overlay alpha for the story fades; it can go below 0 or above 255 for one frame, which is the
   * signal to change step.
   */
  private static short fadeLevel = 255;

  public static void initMenu() {
    // Each call starts with the cursor on the first item, not on savedSelection.
    selectedItem = 0;
    // A prompt left open by an earlier menu does not come back with a new one.
    inDialog = false;
    // Hides the highlight on the first frame after entry.
    refreshPending = true;
    if (resources == null) {
      resources = new ResourceTable[1];
    }
    if (menu == null) {
      // Fills resources[0] in place, which the sprite is then built from.
      ResourceTable.loadFromResource("we.bin", new int[1], resources, Game.context);
      menu = new OffsetSprite(resources[0]);
    }
    // Restarts the intro animation at action 0 and centres it; renderScreen then chains actions 1
    // to 4.
    menu.start(0);
    menu.setOffsetX(GameConstants.screenWidth / 2);
    menu.setOffsetY(GameConstants.screenHeight / 2);
    fadeTimer = 0;
    // Fully opaque overlay so the menu fades in from black during actions 0 and 1.
    fadeAlpha = 255;
    fadeState = 0;
    menuDirty = false;
    mmCharImage = EngineUtils.loadImage("MMchar", mmCharImage);
    barImage = EngineUtils.loadImage("Bar", barImage);
  }

  /**
   * Keyed by the string form of getKey; a second item with the same key replaces the first. Always
   * returns true.
   */
  public static boolean registerEntry(final Item item) {
    entriesById.put(String.valueOf(item.getKey()), item);
    return true;
  }

  public static Hashtable savedEntries = new Hashtable();
  public static Hashtable entriesById = new Hashtable();

  /**
   * Merges by name, not by key: if any saved entry has the same name, count is added to its
   * attributes[2] and o itself is not stored. Otherwise o's count is set and it is stored under
   * its key. Always returns true.
   */
  public static boolean addEntry(final Item o, final int count) {
    Enumeration enumeration = savedEntries.keys();
    while (enumeration.hasMoreElements()) {
      String stringKey = (String) enumeration.nextElement();
      Item entry = (Item) savedEntries.get(stringKey);
      if (Item.isSameName(entry, o)) {
        entry.attributes[2] += count;
        return true;
      }
    }
    // Overwrites any count o already carried, so a new entry holds exactly count.
    o.attributes[2] = (short) count;
    savedEntries.put(String.valueOf(o.getKey()), o);
    return true;
  }

  /**
   * Maps four consecutive ids to layout tables; any other id gives null, which drawButton and
   * drawCursor dereference at once, so callers must pass one of these four.
   */
  public static final int[][] getLayout(final int id) {
    switch (id) {
      case 327680:
        return layouts[0];
      case 327681:
        return layouts[1];
      case 327682:
        return layouts[2];
      case 327683:
        return layouts[3];
      default:
        return null;
    }
  }

  public static void releaseResources() {
    if (null != resources) {
      // Lets the resource table release what it marked before the references are dropped below.
      ResourceTable.refreshMarked(new int[1], resources, Game.context);
    }
    resources = null;
    menu = null;
    fadeTimer = 0;
    fadeAlpha = 0;
    fadeState = 0;
    menuDirty = false;
    // Requests a collection before the two menu bitmaps are cleared; their references are still
    // held at this point.
    System.gc();
    mmCharImage = null;
    barImage = null;
  }

  /**
   * Used by the sound screen: restores the menu cursor and drops the three images that screen
   * loaded.
   */
  private static void resetToMenu() {
    selectedItem = savedSelection;
    screen = 0;
    Game.musicImage = null;
    Game.yesImage = null;
    Game.noImage = null;
  }

  /**
   * Like resetToMenu but keeps any images and resets the slot screen's frame instead.
   */
  public static void leave() {
    selectedItem = savedSelection;
    screen = 0;
    SlotScreen.resetFrame();
  }

  public static void loadHelpImage() {
    // Clears shared images first so only the help image is held while screen 5 is open.
    Game.clearImages();
    MainMenuScreen.helpImage =
        EngineUtils.loadImage("gamehelp", MainMenuScreen.helpImage);
  }

  public static void drawHelp(final Graphics graphics) {
    Game.drawBackdrop(graphics, 0);
    Game.drawHud(graphics);
    // Help image is drawn with its corner at the origin, over the backdrop and HUD.
    graphics.drawImageAligned(MainMenuScreen.helpImage, 0, 0, 20);
  }

  public static void closeHelp() {
    screen = 0;
    helpImage = null;
  }
  /**
   * Draws one frame of a four-part story. storyPhase picks the part, and storyStep drives the
   * fade: 1 fades the black overlay out, -1 scrolls the text, 2 fades it back in, and 0 moves to
   * the next phase on the next frame. Each text part scrolls up one pixel per frame.
   */
  public static void drawStory(final Graphics graphics) {
    Game.drawBackdrop(graphics, 0);
    switch (storyPhase) {
      case 0:
        // The text top starts at y 160 and rises one pixel per frame; the returned wrapped height
        // sets when the scroll ends.
        storyTextHeight = EngineUtils.drawWrappedText(graphics,
                        storyIntro,
                        160 - (++storyTimer),
                        new short[] {
                                -1,
                                25,
                                80,
                                (short) (GameConstants.screenWidth - 50),
                                (short) (GameConstants.screenHeight - 160)
                        },
                        17,16764536);
        // The cover image is drawn at the top and again, flipped by transform 3, at the bottom to
        // frame the text band.
        graphics.drawImageAligned(Game.dialogCover, GameConstants.centerX, 80,
                        17);
        graphics.drawImageTransformed(
                Game.dialogCover,
                0,
                0,
                Game.dialogCover.getWidth(),
                Game.dialogCover.getHeight(),
                3,
                GameConstants.centerX,
                GameConstants.screenHeight - 80,
                33);
        // The part ends once the text has risen 80 pixels past its own height. Then the fade-out
        // starts at step 1 with no text pass in phase 1 until that fade finishes.
        if (storyTimer >= storyTextHeight + 80) {
          storyTimer = 0;
          storyPhase = 1;
          storyStep = 1;
        }
        break;
      case 1:
        // Step 0 means the previous fade-in ended; this frame only switches to phase 2 and starts
        // the next fade-out.
        if (storyStep == 0) {
          storyTimer = 0;
          storyPhase = 2;
          storyStep = 1;
          return;
        } else {
          if (storyStep == -1) {
            // The bound uses the height returned on the previous frame, and on the first frame of
            // this part it uses phase 0's height.
            if (storyTimer <= storyTextHeight - 80) {
              storyTextHeight = EngineUtils.drawWrappedText(graphics
                            ,storyPart2
                            ,120 - (++storyTimer),
                            new short[] {
                                    -1,
                                    20,
                        (short) (GameConstants.centerY + 20),
                        (short) (GameConstants.screenWidth - 40),
                        (short) (GameConstants.centerY - 40)
                            },
                    17,16764536);
              graphics.drawImageAligned(Game.dialogCover,
                        GameConstants.centerX,
                        GameConstants.centerY + 20,
                        17);
              graphics.drawImageTransformed(Game.dialogCover,
                        0,
                        0,
                        Game.dialogCover.getWidth(),
                        Game.dialogCover.getHeight(),
                        3,
                        GameConstants.centerX,
                        GameConstants.screenHeight - 20,
                        33);
            } else { storyStep = 2; }
        } graphics.drawImageAligned(storyImage1,GameConstants.centerX
                        ,GameConstants.centerY / 2
                        ,3);
        break;
        }
      case 2:
        if (storyStep == 0) {
          storyTimer = 0;
          storyPhase = 3;
          storyStep = 1;
          return;
        } else if (storyStep == -1) {
          // The caption stays up for 41 frames after the fade-out before the fade-in starts.
          if (++storyTimer > 40) { storyStep = 2; }
        } TextRenderer.drawText(graphics
                        , "多年后..."
                        , GameConstants.centerX
                        , GameConstants.centerY
                        , 33
                        , 16764536);
                        break;
      case 3:
          if (storyStep == 0) {
              storyTimer = 0;
              storyPhase = 4;
              storyStep = 1;
              return;
          } else {
              if (storyStep == -1) {
                  // Same scroll-and-bound scheme as phase 1, with the third text and the second
                  // picture.
                  if (storyTimer <= storyTextHeight - 80) {
                      storyTextHeight = EngineUtils.drawWrappedText(graphics
                              , storyPart3
                              , 120 - (++storyTimer),
                              new short[] {
                                  -1,
                                  20,
                                  (short) (GameConstants.centerY + 20),
                                  (short) (GameConstants.screenWidth - 40),
                                  (short) (GameConstants.centerY - 40)
                              },
                              17,16764536);
                      graphics.drawImageAligned(Game.dialogCover,
                              GameConstants.centerX,
                              GameConstants.centerY + 20,
                              17);
                      graphics.drawImageTransformed(Game.dialogCover,
                              0,
                              0,
                              Game.dialogCover.getWidth(),
                              Game.dialogCover.getHeight(),
                              3,
                              GameConstants.centerX,
                              GameConstants.screenHeight - 20,
                              33);
                  } else { storyStep = 2; }
              } graphics.drawImageAligned(storyImage2
                      , GameConstants.centerX
                      , GameConstants.centerY / 2
                      , 3);
                      break;
          }
      case 4:
        // Reached when drawStory advances past the last part; advanceStory also ends the story
        // once the phase reaches 5.
        Game.finishStory();
        break;
      default:
          break;
    }
        switch (storyStep) {
      case 1:
        // Fade-out: 5 per frame from 255 is 52 frames to reach 0, and one more to reach -5, which
        // switches to step -1.
        fadeLevel -= 5;
        if (fadeLevel >= 0) {
                    EngineUtils.drawPanel(graphics, 0, 0, GameConstants.screenWidth,
                            GameConstants.screenHeight, fadeLevel, -16777216);
        } else { storyStep = -1; }
        break;
      case 2:
        // Fade-in: from -5 it takes 53 frames to pass 255, and then a final full fill precedes
        // step 0.
        fadeLevel += 5;
        if (fadeLevel <= 255) {
                    EngineUtils.drawPanel(graphics, 0, 0, GameConstants.screenWidth,
                            GameConstants.screenHeight, fadeLevel, -16777216);
        } else { graphics.fillRect(0, 0, GameConstants.screenWidth,GameConstants.screenHeight);
          storyStep = 0;
        }
        break;
      default:
          break; }
  }
    private static Bitmap storyImage1;
    private static Bitmap storyImage2; // 故事图片2
    private static byte storyPhase = 0; // 故事阶段
    private static byte storyStep = 0; // 动画步骤
    private static int storyTextHeight; // 文本布局高度
    private static int storyTimer = 0; // 文本抬升定时器

    /**
     * Resets only the phase; storyStep, storyTimer and fadeLevel keep their last values.
     */
    public static void clearStoryImages() {
        storyImage1 = null;
        storyImage2 = null;
        storyPhase = 0;
    }

    public static void loadStoryImages() {
        storyImage1 = EngineUtils.loadImage("story_1", storyImage1);
        storyImage2 = EngineUtils.loadImage("story_2", storyImage2);
        // The cover image is a shared Game field, so loading it here replaces any cover held
        // before.
        Game.dialogCover = EngineUtils.loadImage("dialogCover" , Game.dialogCover);
    }

    /**
     * A press of key 16 skips to the next part at once, starting its fade-out from full black.
     */
    public static void advanceStory() {
      if (Input.isPressed(16)) {
          fadeLevel = 255;
          storyStep = 1;
          storyTimer = 0;
          storyPhase = (byte) (storyPhase + 1);
      }
      if (storyPhase >= 5) {
          Game.finishStory();
      }
    }

    /**
     * Handles input for the current sub-screen once per call. On screen 0 the up and down keys
     * wrap around the item list and skip empty slots, and confirm and back act on selectedItem.
     * Other screens hand off to SlotScreen or return to the menu.
     */
    public static void updateScreen() {
    int targetIndex;
    switch (screen) {
      case 0:
        final String[] items = menuItems;
        targetIndex = selectedItem;
        // While a prompt is open the cursor stays on the item that raised it.
        if (!inDialog && Input.isPressed(10)) {
          targetIndex++;
          // Wraps past the last item back to 0; with seven items, moving down from 6 lands on 0.
          targetIndex %= items.length;
            // skip empty menu slots
            for (; ((null == items[targetIndex]) || (items[targetIndex] == "")); targetIndex++, targetIndex %= items.length) {
            }
          refreshPending = true;
        } else if (!inDialog && Input.isPressed(5)) {
          targetIndex--;
            // Adding the length before the modulo keeps the index non-negative when stepping up
            // from 0, so 0 goes to 6.
            for (targetIndex = (targetIndex + items.length) % items.length;
                 ((null == items[targetIndex]) || (items[targetIndex] == "")); targetIndex--, targetIndex %= items.length) {
            }
          refreshPending = true;
        }
        selectedItem = targetIndex;
        if (Input.isPressed(327680)) {
          switch (selectedItem) {
              case 0:
                  // While the delete prompt is open, confirming deletes the save of the current
                  // slot and its hero. With no prompt open, an empty slot
                  // starts a new game and an occupied slot raises the prompt first.
                  if (inDialog) {
                      inDialog = false;
                      pendingMessage = null;
                      SaveManager.deleteSave();
                  } else {
                      // mode is used 1-based here, so it must be at least 1 for this index.
                      if (((null == SaveManager.heroes[SaveManager.mode - 1]))) {
                              SlotScreen.tutorialFlag = 0;
                              savedSelection = 0;
                              screen = 1;
                              Game.prepareSlots();
                              SlotScreen.resetToStart();
                      } else {
                          pendingMessage = "是否删除存档？";
                          inDialog = true; }
                  }
                  break;

              case 1:
                  if (((inDialog))) {
                      inDialog = false;
                      dialogIsError = false;
                  } else if ((null != SaveManager.heroes[SaveManager.mode - 1])) {
                      SlotScreen.tutorialFlag = 1;
                      savedSelection = 1;
                      screen = 3;
                      Game.prepareSlots();
                      SlotScreen.resetToStart();
                  } else {
                      pendingMessage = "游戏没有存档！";
                      inDialog = true;
                      dialogIsError = true;
                  }
                  break;
              case 2:
                  // Item 2 has an empty label and navigation skips it, so this branch runs only if
                  // selectedItem is set to 2 elsewhere.
                  Game.setState((byte) 20);
                  break;
              case 3:
                  savedSelection = 3;
                  screen = 4;
                  Game.clearImages();
                  // Loaded before screen 4 draws them; resetToMenu nulls them again on either
                  // answer.
                  Game.musicImage = EngineUtils.loadImage("music",
                          Game.musicImage);
                  Game.yesImage = EngineUtils.loadImage("yes",
                          Game.yesImage);
                  Game.noImage = EngineUtils.loadImage("no",
                          Game.noImage);
                  break;
              case 4:
                  savedSelection = 4;
                  screen = 5;
                  loadHelpImage();
                  break;
              case 5:
                  savedSelection = 5;
                  screen = 6;
                  Game.clearImages();
                  shoufeiBackground = EngineUtils.loadImage("shoufei/shoufeibackground",
                          shoufeiBackground);
                  backImage = EngineUtils.loadImage("shoufei/BACK",
                          backImage);
                  // Wraps the about text to the screen width minus 100; screen 6's back key drops
                  // the lines again.
                  helpLines = EngineUtils.loadLines(
                          GameConstants.aboutText,
                          GameConstants.screenWidth - 100);
                  break;
              case 6:
                  savedSelection = 6;
                  Game.clearImages();
                  screen = 7;
                  break;
              default:
                  break;
          } } else if (Input.isPressed(131072)) {
              switch (selectedItem) {
                  case 0:
                  if (((inDialog))) {
                      inDialog = false;
                      pendingMessage = null;
                  }
                  break;
              default:
                  break;
          }
        }
        break;
      case 1:
      case 3:
            SlotScreen.handleInput();
        break;
      case 4:
        if (Input.isPressed(327680)) {
                // Confirm turns music on and starts the first player only if it was off; if it was
                // already on, it just returns to the menu.
                if (Game.musicOn == false) {
                    Game.musicOn = true;
                    Game.soundManager.setMusicPlayer(Game.soundManager.musicPlayers[0]);
                    Game.soundManager.playMusic();
                }
            resetToMenu();
        } else if (Input.isPressed(131072)) {
                Game.musicOn = false;
                Game.soundManager.stopMusic();
                resetToMenu();
        }
        break;
      case 5:
        if (Input.isPressed(131072)) {
          closeHelp();
        }
        break;
      case 6:
            if (Input.isPressed(131072)) {
                screen = 0;
                shoufeiBackground = null;
                backImage = null;
                helpLines = null;
          }
        break;
      case 7:
        if (Input.isPressed(327680)) {
                screen = 0;
                selectedItem = 0;
                // The cursor goes back to item 0 before the game exits.
                Game.exitGame();
          }
        if (Input.isPressed(131072)) {
                screen = 0;
                selectedItem = savedSelection;
          }
        break;
        }
    }

  public static void handleTouch(int x, int y) {
        // While a prompt is open, only its two buttons respond, and the touch goes no further.
        if (inDialog) {
            if (EngineUtils.inRect(x, y, new short[] {100, 140, 140, 170})) {
                Game.pressKey(327680);
            } else if (EngineUtils.inRect(x, y, new short[] {260, 140, 300, 170})) {
                Game.pressKey(131072);
            }
            return;
        }
    switch (screen) {
      case 0:
                // Three adjacent boxes share one band and touch at x 147 and 253; each injects a
                // key code through Game.pressKey.
                if (EngineUtils.inRect(x, y, new short[] {42, 199, 147, 240}))
                    Game.pressKey(3);
                else if (EngineUtils.inRect(x, y, new short[] {147, 199, 253, 240}))
                    Game.pressKey(5);
                else if (EngineUtils.inRect(x, y, new short[] {253, 199, 358, 240}))
                    Game.pressKey(4);
                break;
      case 1:
      case 3: SlotScreen.handleTouch(x, y);
        break;
      case 4:
      case 5:
      case 6:
      case 7:
                // On screens 4 to 7, the bottom-left and bottom-right 40-pixel corners act as the
                // two soft keys.
                if (EngineUtils.inRect(x, y, new short[] {
                        0,
            (short) (GameConstants.screenHeight - 40),
                        40,
                        GameConstants.screenHeight
                })) {
                    Game.pressKey(6);
                } else if (EngineUtils.inRect(x, y,
                        new short[] {
                                (short) (GameConstants.screenWidth - 40),
                                (short) (GameConstants.screenHeight - 40),
                                GameConstants.screenWidth,
                                GameConstants.screenHeight
                        })) {
                    Game.pressKey(7);
                }
                break;
      default:
                break;
        }
    }

    /**
     * Draws the current sub-screen and then, if a prompt is open, the confirm dialog on top. On
     * screen 0 it also advances the menu sprite and its overlay fade.
     */
    public static void renderScreen(Graphics graphics) {
        switch (screen) {
            case 0:
                Game.drawBackdrop(graphics, 0);
                ResourceTable.scripts = Game.context;
                menu.draw(graphics);
                menu.update();
                // Each sprite action hands over to the next once flag 0x4 is set, so the intro
                // runs 0 to 4 and rests at 4.
                if (menu.actionId == 0 && menu.hasFlag(0x4)) {
                    menu.start(1);
                } else if (menu.actionId == 1 && menu.hasFlag(0x4)) {
                    menu.start(2);
                    // Action 2 starts from a full overlay so it can fade out before the flashing
                    // begins.
                    fadeAlpha = 255;
                    fadeState = 0;
                    fadeTimer = 0;
                } else if (menu.actionId == 2 && menu.hasFlag(0x4)) {
                    menu.start(3);
                } else if (menu.actionId == 3 && menu.hasFlag(0x4)) {
                    menu.start(4);
                }
                if (menu.actionId <= 1) {
                    if (fadeState == 0) {
                        // Ping-pong fade: 8 per frame from 255 takes 32 frames to clamp at 0, then
                        // it rises back to 255 and repeats.
                        fadeAlpha -= 8;
              if (fadeAlpha <= 0) {
                fadeAlpha = 0;
                fadeState = 1;
              }
            } else if (fadeState == 1) {
              fadeAlpha += 8;
                        if (fadeAlpha >= 255) {
                fadeAlpha = 255;
                fadeState = 0;
              }
            }
          } else if (menu.actionId == 2) {
            if (fadeState == 0) {
              fadeAlpha -= 8;
              if (fadeAlpha <= 0) {
                fadeAlpha = 0;
                fadeState = 1;
              }
            }
            // After the fade-out, states 1 and 2 swap each frame between full and zero alpha,
            // because each step is 255.
            menuDirty = true;
            Game.drawBackdrop(graphics, 16777215);
            if (fadeState == 2) {
              fadeAlpha -= 255;
              if (fadeAlpha <= 0) {
                fadeAlpha = 0;
                fadeState = 1;
              }
            } else if (fadeState == 1) {
              fadeAlpha += 255;
                        if (fadeAlpha >= 255) {
                fadeAlpha = 255;
                fadeState = 2;
              }
            }
            } else { menuDirty = false; }
                // The overlay only covers actions 0 to 2; at action 4 the menu is drawn without
                // it.
                if (menu.actionId <= 2) {
                    EngineUtils.drawPanel(graphics, 0, 0, GameConstants.screenWidth, GameConstants.screenHeight,
                            fadeAlpha, -16777216);
                } if (menu.actionId == 4) {
            if (!refreshPending) {
                        // Cuts the highlight for selectedItem from the strip, 98 by 27 pixels per
                        // row, and centres it 23 pixels above the bottom edge.
                        graphics.drawImageTransformed(mmCharImage, 0, selectedItem * rowHeight, rowWidth
                                        , rowHeight, 0, GameConstants.centerX,
                                GameConstants.screenHeight - 23,
                                3);
            } refreshPending = false; } break;
            case 1:
            case 3:
                Game.drawBackdrop(graphics, 0);
                SlotScreen.render(graphics);
                break;
            case 4:
                Game.drawBackdrop(graphics, 0);
                Game.drawHud(graphics);
                graphics.drawImageAligned(Game.musicImage,
                        GameConstants.screenWidth / 2,
                        GameConstants.screenHeight / 2,
                        3);
                graphics.drawImageAligned(Game.yesImage,
                        0,
                        GameConstants.screenHeight,
                        36);
                graphics.drawImageAligned(Game.noImage,
                        GameConstants.screenWidth,
                        GameConstants.screenHeight,
                        40);
        break;
            case 5: drawHelp(graphics);
                break;
            case 6: Game.drawBackdrop(graphics, 0);
                Game.drawHud(graphics);
                graphics.drawImageAligned(shoufeiBackground,
                        GameConstants.screenWidth,
                        GameConstants.screenHeight,
                        40);
                graphics.drawImageAligned(backImage,
                        GameConstants.screenWidth,
                        GameConstants.screenHeight,
                        40);
                if (null != helpLines) {
                    // The lines are centred on half the screen width; the graphics object is not
                    // passed to this call.
                    EngineUtils.drawLines(helpLines, GameConstants.screenWidth / 2);
                } break;
            case 7:
                Game.drawBackdrop(graphics, 0);
                EngineUtils.drawShadowedText(graphics
                        , "是否退出游戏?"
                        , GameConstants.screenWidth / 2
                        , GameConstants.screenHeight / 2,
                        33,
                        240895, -1);
                Game.drawSoftKeys(graphics, "确定", "返回");
                break;
            default:
                break;
        }
    // The prompt is drawn after any screen, so it covers whatever the switch drew.
    if ((inDialog)) {
            UiRenderer.drawConfirmDialog(graphics, pendingMessage, dialogIsError);
        }
  }

  /**
   * Draws the panel row of the given layout id; the id must be one getLayout knows.
   */
  public static final void drawButton(final Graphics graphics, final int layout) {
    drawLayoutButton(graphics, getLayout(layout)[0]);
  }

  public static final void drawLayoutButton(final Graphics graphics, final int[] pref) {
    // The panel is centred on the box's vertical middle with half-height animHeight and widened 4
    // pixels on each side. For layout 0 with height 60, the middle is y+30 and the panel grows 8,
    // 24, 30.
    EngineUtils.drawPanel(graphics, (pref[1] - 4), pref[2] + (pref[4] / 2) - animHeight - 2, pref[3] + 8, animHeight * 2, buttonAlpha, buttonColor);
    graphics.setColor(buttonOuterColor);
    // The outer outline sits one pixel outside the panel and the inner one lies on its edge,
    // giving a two-colour border.
    graphics.drawRectOutline((pref[1] - 4) - 1, (pref[2] + (pref[4] / 2)) - animHeight - 2 - 1, (pref[3] + 8) + 1, (animHeight * 2) + 1);
    graphics.setColor(buttonInnerColor);
    graphics.drawRectOutline((pref[1] - 4), pref[2] + (pref[4] / 2) - animHeight - 2, (pref[3] + 8) - 1, (animHeight * 2) - 1);
    if (animHeight < (pref[4] >> 1)) {
        animHeight += 16;
        // Clamps so the final step lands exactly on half the box height instead of overshooting by
        // up to 15.
        animHeight = (animHeight < (pref[4] >> 1)) ? animHeight : (pref[4] >> 1);
    } else {
      animDone = true;
    }
  }

  /**
   * Draws the cursor icon and label from row 1 of the layout. The horizontal slide moves by half
   * the box width per step of cursorOffset.
   */
  public static void drawCursor(final Graphics graphics, final int layout) {
    final int[] pref = getLayout(layout)[1];
    switch (layout) {
      case 327680:
        // For this layout the slide restarts at -2 and climbs to 0, and any positive value
        // collapses to 0 at once.
        if (cursorOffset == cursorLimit) {
          cursorOffset = -2;
        } else {
          cursorOffset++;
          cursorOffset = (cursorOffset < 0) ? cursorOffset : 0;
        }
        break;
      case 327681:
        // Mirror of the first layout: it restarts at +2 and falls to 0, and any negative value
        // collapses to 0.
        if (cursorOffset == cursorLimit) {
          cursorOffset = 2;
        } else {
          cursorOffset--;
          cursorOffset = (cursorOffset > 0) ? cursorOffset : 0;
        }
        break;
      default:
        break;
    }
    // For layout 0 the cursor box is 86 wide, so the step is 43, and at offset -2 the icon sits at
    // 2 - 86 = -84.
    final int iconWidth = pref[3] >> 1;
    graphics.drawImageAligned(Game.cursorImage,
            pref[1] + iconWidth * cursorOffset,
            pref[2] + pref[4],
            36);
    // The label is drawn one step right of the icon, at the box top, while the icon is anchored at
    // the box bottom.
    TextRenderer.drawText(graphics,
            Game.cursorText,
            pref[1] + iconWidth + iconWidth * cursorOffset,
            pref[2],
            17,
            Game.cursorColor);
    }
}
