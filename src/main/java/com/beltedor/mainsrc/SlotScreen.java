/*
 * Drives two menu systems from static state: the start-up flow of frame 16 (save slot, class,
 * mode, chapter and stage choice), held in currentScreen and run by render, handleInput and
 * handleTouch, and the in-game menu frames picked by classVal and run by renderFrame and
 * updateFrame. setFrame is the one switch between frames: it records the old classVal, lets
 * releaseFrame clear that frame's fields and then lets initFrame prepare the new one. Each frame's
 * render method is drawn every tick and writes values that the matching update method reads next,
 * such as selectedItem, shopItem, shownCompanion, appraisedItem, exchangeKey and pageCount, so an
 * update acts on what was drawn last. Most update paths first check hasMessage; while a message is
 * up, the next press of 131072 or 327680, used throughout as back and confirm, only dismisses it.
 */
package com.beltedor.mainsrc;

import android.graphics.Bitmap;

import java.util.Enumeration;

/**
 * Holds only static members and is not instantiated here. Every screen shares the same fields, so
 * state left by one frame stays until releaseFrame, resetFrame or the next initFrame resets it.
 */
public final class SlotScreen {
    /**
     * Set to 1 for the storage variant of the shop-mode frame (-22). renderShopMode then draws
     * layout 28 instead of 27, and updateShopMode adds 2 to the chosen row, so rows 0 and 1 become
     * shopAction 2 and 3. releaseFrame(-22) returns it to 0.
     */
    public static byte storageMode;
    /**
     * Counts draws while the result screen is in resultState 1. renderFrame increments it once per
     * draw and reveals a further line after 10, 20, 30 and 40 draws. initFrame(24) zeroes it.
     */
    public static short resultTimer;
    /**
     * Number of rating icons the result screen counts up to. starCount climbs one per draw until
     * it reaches this value, and resultDone then opens the input. releaseFrame(24) clears it.
     */
    public static short giftFrames;
    /**
     * The reward ids and the gold are read when the reward row is confirmed in resultState 4.
     * rewardItemId is tried first and rewardEquipId only when the item id is -1, so -1 marks none;
     * rewardGold is paid when rewardChoice is 0. releaseFrame(24) sets all three to 0, not -1.
     */
    public static short rewardItemId;
    public static short rewardEquipId;
    public static short rewardGold;
    public static short rewardExp;
    public static short rewardItemCount;
    public static short rewardEquipCount;
    public static Item rewardEquip;
    public static byte lastMenu;
    /**
     * Sub-state shared by two frames. The bag frame (2) uses 0 for tab focus, 1 for the category
     * list, 2 for the item grid, 3 for the action menu, 4 for the upgrade confirm, 5 for the
     * appraise confirm and 6 for the appraisal bar. The equipment frame (3) uses 0 for tab focus,
     * 1 for the grid, 3 for the action menu and 5 for the strengthen panel. buildInventoryLists
     * and buildEquipmentList both reset it to 0.
     */
    public static byte bagState;
    /**
     * Written by renderInventory and renderEquipment when the cell being drawn equals itemIndex,
     * so the update handlers act on the item under the cursor at the previous draw. It still holds
     * an earlier item when the cursor sits on an empty cell, which is why the handlers compare
     * itemIndex with the list length before using it.
     */
    public static Item selectedItem;
    /**
     * Page counter reused by several screens with different page sizes: four chapters per page on
     * the chapter list, 24 cells in the bag, 8 in the equipment grid and 16 in the shop.
     * releaseFrame for frames 2, 3 and 7 and resetFrame put it back to 0.
     */
    public static int pageIndex;
    public static byte skillState;
    public static byte skillSubState;
    public static byte skillMenuState;
    public static boolean hasMessage;
    /**
     * Step of the frame-16 start-up flow: 0 and 2 slide panels in, 1 is the save-slot list, 3 the
     * class choice, 4 the mode choice, 5 the chapter list, 6 the stage list of one chapter and 7
     * the confirm drawn over the chapter list. handleTouch turns touches into key presses only for
     * 5, 6 and 7.
     */
    public static byte currentScreen;
    /**
     * Bounce offset for drawCursorAt, stepping from 0 to 5 and back to 0, one step per draw.
     */
    private static byte cursorBounce;
    /**
     * Number of ids that initFrame(5) read from General.roster, and so the used length of
     * companionIds.
     */
    private static byte companionCount;
    /**
     * Companion whose stats renderCompanion draws. initFrame(5) sets it to the lowest roster id;
     * the cursor handlers and renderCompanion itself later replace it with the companion under
     * unitCursor.
     */
    private static General shownCompanion;
    /**
     * Quantity on the shop's confirm panel. It is set to 1 when the panel opens and changed by
     * left and right only on tab 0, so equipment trades always use 1.
     */
    private static short tradeAmount;
    private static byte shopModeCursor;
    /**
     * Phase of the result frame (24): 0 is the slide-in and the victory animation, 1 the
     * statistics, 2 the retry question, 3 the slide of the reward panel, 4 the reward choice and 5
     * the reward shown. renderFrame and updateFrame each switch on it.
     */
    static byte resultState;
    /**
     * Reward row 0 or 1 in resultState 4. Row 0 pays rewardGold and row 1 gives the item or
     * equipment reward; left and right both flip it with (rewardChoice + 1) % 2.
     */
    private static byte rewardChoice;
    /**
     * Result of an appraisal. renderInventory draws a random pick only while this is null, so the
     * item stays the same on every later draw, and updateFrame grants exactly the item shown
     * before setting this back to null.
     */
    private static Item appraisedItem;
    private static int bagOffset;
    /**
     * Page total that the grid renderers compute on each draw as the list length over the page
     * size, rounded up; updateShop reads it to stop paging down.
     */
    private static int pageCount;
    public static byte systemState;
    public static byte systemSubState;
    /**
     * Items of category 7 listed by the exchange frame (-16), filled by initFrame(-16) and dropped
     * by clearShopCache.
     */
    public static Item[] exchangeItems;
    public static Item spareItem;
    public static int spareValue;
    public static Item lastItem;
    public static int lastValue;
    /**
     * classVal before the last setFrame call, used only to decide which frame releaseFrame clears.
     */
    private static int prevClass;
    /**
     * Selected save slot, 0 to 2. handleInput copies slot + 1 into SaveManager.mode on every call,
     * so SaveManager.heroes[SaveManager.mode - 1] is the hero of the selected slot.
     */
    private static byte saveSlotIndex;
    private static byte modeChoice;
    /**
     * Cursor over the stages of the current chapter, 0 to 5 and capped at 2 in chapter 0. Together
     * with stageOffset it decides which of the three visible stage slots is highlighted: slot
     * (lastFrameIndex - stageOffset) % 3.
     */
    private static byte lastFrameIndex;
    /**
     * Index into classNames, classDescriptions and Game.animations on the class screen, cycled
     * through 0 to 2.
     */
    public static byte heroClass;
    /**
     * Inventory key of the exchange row under the cursor. renderExchange refreshes it and
     * updateFrame takes the ten materials from this key.
     */
    private static int exchangeKey;
    /**
     * Chapter under the cursor, 0 to 9 on the chapter list. Its row on screen is chapterIndex % 4
     * and its page chapterIndex / 4; it also indexes stageUnlocks and stageNames.
     */
    public static byte chapterIndex;
    /**
     * First stage shown in the three-slot stage window. The movement code keeps lastFrameIndex
     * within stageOffset to stageOffset + 2.
     */
    public static int stageOffset;
    /**
     * Stays 0 until updateStageEnd sets it to 1 on returning to the stage list. While it is 0,
     * confirm on a slot or a stage starts a new game and the delete option is offered; once it is
     * 1, confirm continues the saved game or starts the chosen stage.
     */
    public static byte tutorialFlag;
    /**
     * True while the delete-save confirm is over the slot list. The next confirm deletes the save,
     * and back only closes the confirm.
     */
    public static boolean confirmPending;
    public static byte mapState;
    /**
     * Sheet for the map cursor. Per drawCursorAt, rows 0 to 11 are the bouncing arrow and rows 12
     * to 18 the base, both 9 pixels wide. initFrame(-24) loads it.
     */
    public static Bitmap mapBitmap;
    public static byte companionState;
    public static byte companionSubState;
    public static byte companionAction;
    /**
     * Roster ids as ints, sorted ascending by initFrame(5); row i of the companion list shows
     * companionIds[i].
     */
    public static int[] companionIds;
    /**
     * Shop frame state: 0 is the tab row, 1 the item grid and 2 the confirm panel.
     */
    public static byte shopState;
    /**
     * What the shop does, judged by updateShop: 0 buys from the catalogue, 1 sells from the player
     * for half price, 2 moves units from the player into MainMenuScreen storage and 3 moves them
     * back to the player. It also picks the label from shopPrices and the data source in
     * renderShop and buildShopLists.
     */
    public static byte shopAction;
    /**
     * Shop tab, 0 to 5. Tab 0 holds items and tabs 1 to 5 hold equipment by slot, matching the
     * rows of shopLists.
     */
    public static int shopTab;
    /**
     * Row of GameData.itemListItems and GameData.itemListEquipment used when buying; the store
     * entry of the system frame sets it to 6.
     */
    public static byte shopIndex;
    /**
     * One row per chapter. [0] is 1 when the chapter is open and [1] is the highest open stage
     * within it; the stage list compares [1] with stageOffset + i when drawing and with
     * lastFrameIndex on confirm. There are thirteen rows, though the chapter cursor moves only
     * over 0 to 9.
     */
    public static byte[][] stageUnlocks = new byte[13][2];
    /**
     * Per global stage number, the count of rating icons on the stage list. A stage slot draws a
     * strip of wuxingIcon2 that is stageCounts[t] * 12 pixels tall, so a count of 3 gives a
     * 36-pixel strip.
     */
    public static int[] stageCounts = new int[80];
    /**
     * Per chapter, the count of rating icons drawn on an open chapter row. The strip cut from
     * wuxingIcon1 is slotIconIndex[c] * 11 pixels wide, so a count of 2 gives 22 pixels.
     */
    public static int[] slotIconIndex = new int[15];
    public static final String[] classNames = new String[]{"\u5251\u58eb", "\u67aa\u624b", "\u523a\u5ba2"};
    public static final String[] classDescriptions = new String[]{"\u5251\u58eb,\u624b\u6301\u5927\u5251,\u8fd1\u6218\u653b\u51fb,\u653b\u51fb\u529b\u5f3a,\u9632\u5fa1\u529b\u5f3a,\u79fb\u52a8\u901f\u5ea6\u5f31,\u62db\u5f0f\u653b\u51fb\u6162,\u4f53\u529b\u9ad8.",
            "\u67aa\u624b,\u624b\u6301\u53cc\u67aa,\u8fdc\u7a0b\u653b\u51fb,\u653b\u51fb\u529b\u5f31,\u9632\u5fa1\u529b\u5f31,\u79fb\u52a8\u901f\u5ea6\u5f3a,\u62db\u5f0f\u653b\u51fb\u5feb,\u4f53\u529b\u5f31.",
            "\u523a\u5ba2,\u624b\u5e26\u62f3\u5957,\u8fd1\u6218\u653b\u51fb,\u653b\u51fb\u529b\u4e00\u822c,\u9632\u5fa1\u529b\u5f31,\u79fb\u52a8\u901f\u5ea6\u5f3a,\u653b\u51fb\u62db\u5f0f\u5feb,\u4f53\u529b\u4e00\u822c."};
    /**
     * Text drawn in layout 20 over the slot list while confirmPending is set, and null otherwise.
     */
    public static String confirmText = null;
    /**
     * Four rectangles, one per chapter row of a page, passed to EngineUtils.inRect. handleTouch
     * accepts a tap only on the row matching chapterIndex % 4, so a tap confirms the highlighted
     * chapter and taps on the other rows do nothing.
     */
    private static short[][] confirmRects = new short[][]{{141, 50, 259, 84}, {141, 88, 259, 123}, {141, 114, 259, 162}, {141, 152, 259, 201}};
    /**
     * The three stage-slot rectangles; handleTouch matches them against the highlighted slot
     * (lastFrameIndex - stageOffset) % 3.
     */
    private static short[][] listRects = new short[][]{{122, 61, 165, 172}, {178, 61, 224, 172}, {234, 61, 281, 172}};
    /**
     * False until the slide-in of the chapter or stage panel finishes; render draws only the slide
     * while it is false. Every move between the chapter list and the stage list clears it, so the
     * slide plays again.
     */
    private static boolean panelReady = false;
    /**
     * Pairs of map coordinates that renderMap reads as menuTexts[stageIndex * 2] and
     * menuTexts[stageIndex * 2 + 1] while the player has no position yet. renderMap adds 64 and 91
     * to place them in the map panel.
     */
    public static final int[] menuTexts = new int[]{52, 59, 74, 106, 74, 106, 74, 106, 0, 0, 79, 113, 79, 113, 79, 113, 80, 83, 88, 87, 95, 77, 98, 81, 99, 87, 93, 87, 90, 84, 86, 88, 86, 95, 90, 98, 93, 103, 87, 44, 94, 44, 97, 36, 101, 29, 99, 23, 97, 18, 93, 12, 87, 9, 79, 11, 76, 19, 80, 28, 30, 84, 21, 79, 10, 80, 9, 87, 13, 93, 14, 102, 19, 110, 25, 113, 25, 105, 24, 97, 22, 87, 31, 22, 27, 18, 27, 11, 24, 5, 18, 9, 15, 18, 8, 23, 6, 32, 8, 43, 19, 42, 19, 32, 53, 58, 53, 58, 53, 58, 53, 58, 53, 58, 53, 58, 53, 58, 53, 58, 53, 58, 53, 58, 74, 106, 74, 106, 74, 106, 74, 106, 74, 106};
    /**
     * Companion row under the cursor, or -1 while the tab itself has focus; it moves over 0 to 4
     * with wrap.
     */
    private static byte unitCursor = -1;
    /**
     * Copy of unitCursor, taken on every tick while the companion action menu is open.
     */
    public static byte selectedCompanion = 0;
    /**
     * Row 0 or 1 of the companion action menu: row 0 deploys and row 1 asks about dismissing.
     */
    private static byte companionMenuCursor = -1;
    /**
     * True while the prompt for a locked companion is shown (any row but 0). Confirm there opens
     * the paid shop frame 25.
     */
    private static boolean unlockPrompt = false;
    /**
     * Labels indexed by shopAction. They are drawn as the shop title and on the confirm panel, and
     * they prefix the success message.
     */
    private static final String[] shopPrices = new String[]{"\u4e70 \u5165", "\u5356 \u51fa", "\u5b58 \u5165", "\u53d6 \u51fa"};
    /**
     * Absolute index into shopLists[shopTab], not a page-relative one; the cell drawn is
     * itemCursor % 16. -1 means the tab row has focus.
     */
    public static int itemCursor = -1;
    /**
     * Rebuilt by renderShop on each draw from the source that shopAction selects; updateShop
     * confirms and trades this object.
     */
    public static Item shopItem = null;
    /**
     * Six id lists, one per tab, rebuilt by buildShopLists. The entries are catalogue ids when
     * buying and inventory or storage keys otherwise.
     */
    private static short[][] shopLists = new short[6][];
    public static boolean useFlag = false;
    /**
     * Row 0 or 1 on the stage-end frame: 0 continues and 1 goes back to the stage list.
     */
    private static int stageEndCursor = 0;
    /**
     * Header text of the stage list, indexed by chapterIndex.
     */
    private static String[] stageNames = new String[]{"\u521d\u51fa\u8305\u5e90", "\u5175\u968f\u516c\u5b59\u74d2",
            "\u540d\u626c\u957f\u5742\u5761", "\u4e94\u864e\u4e0a\u5c06", "\u673a\u5173\u7b97\u5c3d",
            "\u5f53\u9633\u4e4b\u5f79", "\u5043\u65d7\u606f\u9f13", "\u667a\u53d6\u4e94\u884c\u9635",
            "\u4e71\u7bad\u7a7f\u5fc3", "\u51b3\u6218\u5415\u5e03", "\u767e\u6b65\u7a7f\u626c",
            "\u5343\u519b\u4e07\u9a6c", "\u4e5d\u6b7b\u4e00\u751f"};
    public static final String[] skillNames = new String[]{"\u94a2\u5236", "\u671b\u6708", "\u6daf\u89d2", "\u8c6a\u9f99", "\u4e5d\u5929\u9f99\u9b42", "\u65e0\u6280\u80fd"};
    /**
     * Five rows of three lines, one row per set counted in setCounts; renderEquipment draws row i
     * for a set with at least three pieces.
     */
    public static final String[][] skillEffects = new String[][]{new String[]{"\u9632\u5fa1\u529b\u589e\u52a010", "\u6012\u6c14\u503c\u4e0a\u9650\u589e\u52a05", "\u66b4\u51fb\u7387\u589e\u52a05%"}, new String[]{"\u751f\u547d\u4e0a\u9650\u589e\u52a0100", "\u6012\u6c14\u503c\u4e0a\u9650\u589e\u52a0100", "\u83b7\u5f972\u500d\u8fde\u51fb\u6570"}, new String[]{"\u666e\u901a\u4f24\u5bb3\u589e\u52a030%", "\u6012\u6c14\u503c\u4e0a\u9650\u589e\u52a0200", "\u83b7\u5f972\u500d\u8fde\u51fb\u4f24\u5bb3\u52a0\u6210"}, new String[]{"\u83b7\u5f975\u500d\u8fde\u51fb\u6570", "\u83b7\u5f975\u500d\u8fde\u51fb\u4f24\u5bb3\u52a0\u6210", "\u66b4\u51fb\u7387\u589e\u52a020%"}, new String[]{"\u751f\u547d\u4e0a\u9650\u589e\u52a01000", "\u83b7\u5f9710\u500d\u8fde\u51fb\u6570", "\u6240\u6709\u6280\u80fd\u65e0\u51b7\u5374\u65f6\u95f4"}};
    /**
     * Pieces per set among equipment with attributes[6] == 1 and attributes[1] below 25; a piece's
     * set is attributes[1] % 5. buildEquipmentList rebuilds it.
     */
    public static int[] setCounts = new int[5];
    /**
     * Held counts of item templates 23, 24 and 25. They are filled when the strengthen panel
     * opens, and each strengthening needs a count above 0.
     */
    public static int[] stoneCounts = new int[3];
    /**
     * Extra stats granted by an active set. Every successful equip rebuilds it from zero before
     * the set bonus is applied.
     */
    public static short[] bonusStats = new short[12];
    /**
     * 20 while layout 20 is being drawn and 0 for other layouts; drawLayout sets it before any
     * part is drawn.
     */
    public static int infoOffset = 0;
    /**
     * Set once the result icons have finished counting; until then updateFrame ignores confirm in
     * resultState 1.
     */
    private static boolean resultDone = false;
    /**
     * Reward object created in resultState 4 and shown in state 5. It stays null after a gold
     * reward, and state 5 then shows the message instead.
     */
    static Item rewardItem = null;
    private static boolean resultReady = false;
    /**
     * Rating icons drawn so far on the result screen, raised by one per draw.
     */
    private static int starCount = 0;
    /**
     * Animation state passed to each draw call. Element 0 is the frame index, as result state 1
     * sets it to the last frame. Assigning a new zeroed array restarts an animation, and the code
     * does so whenever the shown animation changes.
     */
    static short[] selectionRect = new short[2];
    /**
     * Bag category 0 to 3, or -1 before a category is chosen; it selects itemLists[categoryIndex].
     */
    public static int categoryIndex = -1;
    /**
     * Absolute cell index in the bag or equipment grid, or -1 for none. The cell on screen is
     * itemIndex % 24 in the bag and itemIndex % 8 in the equipment grid.
     */
    public static int itemIndex = -1;
    /**
     * Row of the bag or equipment action menu, or -1 while the menu is closed.
     */
    public static int actionIndex = -1;
    /**
     * Held count of item template 32, taken when the upgrade or appraise confirm opens and shown
     * on it.
     */
    private static int crystalCount = 0;
    /**
     * Width in pixels of the appraisal bar filled so far. updateFrame adds 1 per tick up to the
     * width of part 6 of frame 9.
     */
    private static int appraiseProgress = 0;
    /**
     * itemLists[0] to [3] hold bag keys of kinds 0, 2, 3 and 4, and itemLists[4] holds equipment
     * keys. Each builder replaces the whole array, so the bag lists and the equipment list are
     * never filled at the same time.
     */
    private static int[][] itemLists = new int[5][];
    /**
     * Bounds of the bag cell confirmed last, stored on confirm.
     */
    public static short[] actionBounds = new short[4];
    /**
     * True while the prompt to buy skill points is up. It hides the other skill overlays, and
     * confirm there opens the paid shop frame 25.
     */
    private static boolean skillPointPrompt = false;
    /**
     * Skill slot 0 to 7, or -1 when none. Slots 0 to 3 form the top row and 4 to 7 the bottom row.
     */
    private static byte slotSelection = -1;
    /**
     * Row 0 to 2 of the skill action menu: row 0 calls tryLevelUp, row 1 leads to the 500-gold
     * reset and row 2 closes the menu.
     */
    private static byte slotSubSelection = -1;
    /**
     * Shortcut slot 0 to 3 passed to changeSlot in skill menu state 2.
     */
    private static byte slotDetailSelection = -1;
    public static String messageText = "";
    /**
     * System menu row, 0 to 7 indexing systemFrames, or -1 while the tab has focus.
     */
    public static byte systemCursor = -1;
    /**
     * Row 0 or 1 of the store and storage pickers, or -1 when they are closed.
     */
    public static byte storeCursor = -1;
    /**
     * Sprite part of the system layout for each system row.
     */
    private static byte[] systemFrames = new byte[]{7, 8, 9, 10, 11, 12, 16, 13};
    /**
     * Frame values that setFrame recognises. A value outside this list is still switched to, after
     * a warning on standard output.
     */
    private static int[] frameIds = new int[]{0, 1, 3, 2, 4, 5, 6, 24, 16, 7, 20, 28, 21, 22, 23, 25};
    /**
     * Current menu frame. renderFrame and updateFrame switch on it; changing it through setFrame
     * is what makes releaseFrame and initFrame run.
     */
    public static int classVal = 1;
    private static String exchangeSuccessText = "\u5151\u6362\u6210\u529f";
    private static String exchangeFailText = "\u5151\u6362\u5931\u8d25\uff0c\u7d20\u6750\u4e0d\u591f";
    /**
     * Gold paid per exchange row. With nine rows and eight visible, exchangeScroll can only be 0
     * or 1.
     */
    private static final short[] exchangePrices = new short[]{300, 300, 600, 400, 400, 800, 800, 500, 500};
    /**
     * Highlighted exchange row on screen, 0 to 7; the list row is exchangeScroll + exchangeCursor.
     */
    private static int exchangeCursor = 0;
    private static int exchangeScroll = 0;
    static StringBuffer textBuffer = new StringBuffer();
    private static int priceSlots = 3;
    public static byte[] pendingSlots = new byte[]{-1, -1, -1, -1, -1};
    /**
     * isBusy reports the game busy while this is 0 or more. Confirm clears it unless dialogLocked
     * is set.
     */
    public static byte pendingDialog = -1;
    public static boolean dialogLocked = false;
    public static int dialogChoice = -1;
    public static int dialogTarget = -1;
    private static String dialogText = "";
    private static int highlightColor = 16712194;
    private static int shadeColor = 26094;
    private static int frameColor = 5561855;
    private static short[] priceLevels = new short[4];
    private static final String[] serviceNames = new String[]{"\u7231\u5a1c\u8f85\u52a9", "\u5feb\u901f\u5347\u7ea7", "\u6280\u80fd\u6d17\u70b9",
            "\u8d2d\u4e70\u5b9d\u7bb1\u4e4b\u77f3", "\u53cc\u500d\u7ecf\u9a8c", "\u9886\u53d6\u793c\u5305"};
    private static boolean[] giftsClaimed = new boolean[3];
    private static String[] giftTexts = new String[]{"\u6fc0\u6d3b\u6e38\u620f\u5373\u53ef\u514d\u8d39\u83b7\u5f97\uff1a&\u5b9d\u7bb1\u4e4b\u77f3*1&\u5ba0\u7269\u86cb*1&\u5ba0\u7269\u53e3\u7cae*5&\u662f\u5426\u9886\u53d6?",
            "&\u5b9d\u77f3\u5927\u793c\u5305\uff1a&\u653b\u51fb\u77f3*10&\u9632\u5fa1\u77f3*10&\u66b4\u51fb\u77f3*5&\u662f\u5426\u9886\u53d6?",
            "&\u5b9d\u7bb1\u5927\u793c\u5305\uff1a&\u7ec8\u6781\u5b9d\u7bb1*5&\u662f\u5426\u9886\u53d6?"};
    /**
     * ItemPurchase.itemNames index for each of the ten paid icons.
     */
    public static final byte[] iconIds = new byte[]{2, 3, 4, 5, 6, 7, 10, 11, 12, 13};
    /**
     * Ten paid-shop images, loaded once by initFrame(25) from "shoufei/0" to "shoufei/9"; they
     * stay loaded after the frame is left.
     */
    public static Bitmap[] paidIcons = null;
    public static Bitmap shopIcon = null;
    /**
     * Scratch bounds reused by renderPaidShop; each getBounds result is assigned before it is
     * used.
     */
    static short[] cachedRect = new short[4];

    /**
     * Prepares frame 16. Unless Game.state is 19, it opens the chapter list on slot 0: an empty
     * hero for SaveManager.mode opens only chapter 0 at stage 0, and an existing one is loaded
     * through SaveManager.loadGame. In every case panelReady is cleared so the panel slides in,
     * and the Bar image is loaded if it is null; releaseFrame(16) drops it again.
     */
    public static void resetToStart() {
        if (Game.state != 19) {
            modeChoice = 0;
            saveSlotIndex = 0;
            currentScreen = 5;
            if (SaveManager.heroes[SaveManager.mode - 1] == null) {
                chapterIndex = 0;
                pageIndex = 0;
                stageUnlocks[chapterIndex][0] = 1;
                stageUnlocks[chapterIndex][1] = 0;
            } else {
                chapterIndex = 0;
                SaveManager.loadGame();
            }
        }
        panelReady = false;
        if (MainMenuScreen.barImage == null) {
            MainMenuScreen.barImage = EngineUtils.loadImage("Bar", MainMenuScreen.barImage);
        }
        Game.prepareMenu();
    }

    /**
     * Switches the menu frame. The search only decides whether to warn, because both paths copy
     * classVal into prevClass and store newFrame. releaseFrame runs only when the frame changes,
     * but initFrame always runs, so calling setFrame(2) while already on frame 2 rebuilds the bag
     * lists without clearing the cursor fields. Example: going from 2 to 3 clears the bag cursor
     * in releaseFrame(2), and initFrame(3) builds the equipment list.
     */
    public static void setFrame(int newFrame) {
        int i = 0;
        boolean found = false;
        int length = frameIds.length;
        while (i < length) {
            if (frameIds[i] == newFrame) {
                found = true;
                prevClass = classVal;
                classVal = newFrame;
                break;
            }
            i++;
        }
        if (!found) {
            System.out.println("frameManager\u4e2d\u4e0d\u542b\u503c\u4e3a" + newFrame + "\u7684Frame,\u8bf7\u68c0\u67e5!");
            prevClass = classVal;
            classVal = newFrame;
        }
        // releaseFrame is called after classVal already holds the new frame, and releaseFrame(7)
        // relies on this to keep shopAction when the next frame is 6.
        if (prevClass != classVal) {
            releaseFrame(prevClass);
        }
        initFrame(newFrame);
    }

    /**
     * Turns taps into the key codes that handleInput reads, through Game.pressKey, for the chapter
     * list (5), the stage list (6) and the return confirm (7). On each of these screens the two
     * bottom buttons press confirm and back; any other tap is ignored.
     */
    public static void handleTouch(int t_x, int t_y) {
        int i;
        switch (currentScreen) {
            case 5:
                for (i = 0; i < 4; i++) {
                    // Only the highlighted row confirms. With chapterIndex 6 the row is 6 % 4 = 2,
                    // so only confirmRects[2] presses confirm, and the loop then goes on to the
                    // button checks.
                    if (EngineUtils.inRect(t_x, t_y, confirmRects[i]) && i == chapterIndex % 4) {
                        Game.pressKey(327680);
                    }
                }
                if (EngineUtils.inRect(t_x, t_y, new short[]{111, 199, 154, 225})) {
                    Game.pressKey(327680);
                    return;
                } else if (EngineUtils.inRect(t_x, t_y, new short[]{246, 199, 289, 225})) {
                    Game.pressKey(131072);
                    return;
                } else if (EngineUtils.inRect(t_x, t_y, new short[]{258, 75, 289, 124})) {
                    Game.pressKey(1);
                    return;
                } else if (EngineUtils.inRect(t_x, t_y, new short[]{258, 124, 289, 173})) {
                    Game.pressKey(2);
                    return;
                } else {
                    return;
                }
            case 6:
                for (i = 0; i < 3; i++) {
                    if (EngineUtils.inRect(t_x, t_y, listRects[i]) && i == ((lastFrameIndex - stageOffset) % 3)) {
                        Game.pressKey(327680);
                    }
                }
                if (EngineUtils.inRect(t_x, t_y, new short[]{111, 199, 154, 225})) {
                    Game.pressKey(327680);
                    return;
                } else if (EngineUtils.inRect(t_x, t_y, new short[]{246, 199, 289, 225})) {
                    Game.pressKey(131072);
                    return;
                } else if (EngineUtils.inRect(t_x, t_y, new short[]{59, 97, 122, 143})) {
                    Game.pressKey(3);
                    return;
                } else if (EngineUtils.inRect(t_x, t_y, new short[]{288, 97, 341, 143})) {
                    Game.pressKey(4);
                    return;
                } else {
                    return;
                }
            case 7:
                // On the return confirm the buttons sit higher, at 137 to 163, than on the two
                // lists.
                if (EngineUtils.inRect(t_x, t_y, new short[]{111, 137, 154, 163})) {
                    Game.pressKey(327680);
                    return;
                } else if (EngineUtils.inRect(t_x, t_y, new short[]{246, 137, 289, 163})) {
                    Game.pressKey(131072);
                    return;
                } else {
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Draws frame 16. Game.render paints the scene first, then currentScreen picks the panel.
     * Cases 0 and 2 only slide a panel in and advance to 1 and 3 once UiRenderer.slideScreen
     * reports that the slide has finished; handleInput has no case for 0 or 2, so input starts
     * only once the list has arrived.
     */
    public static void render(Graphics g) {
        Game.render(g);
        switch (currentScreen) {
            case 0:
                if (UiRenderer.slideScreen(g, 16, -11, 0)) {
                    currentScreen = 1;
                }
                break;
            case 1:
                drawLayout(g, 16);
                AnimationRenderer.drawSprite(g, 16, saveSlotIndex + 5);
                // The loop body runs once with i = 0 and labels the rectangle of part 5 with
                // SaveManager.paths[0], in the brighter colour when slot 0 is selected. The
                // selected slot itself is marked by sprite saveSlotIndex + 5.
                for (int i = 0; i <= 0; i++) {
                    short[] t_rect = AnimationRenderer.getBounds(16, 5);
                    TextBoxRenderer.drawTextBox(g, SaveManager.paths[0], 10, t_rect[0] - AnimationRenderer.originX, t_rect[1] - AnimationRenderer.originY, t_rect[2], t_rect[3], 17, saveSlotIndex == 0 ? 60159 : 32896);
                }
                // The delete hint and the delete confirm exist only while tutorialFlag is 0,
                // matching handleInput, which accepts the delete key only then.
                if (tutorialFlag == 0) {
                    AnimationRenderer.drawOutlinedText(g, "0\u952e\u5220\u9664\u5b58\u6863", 16, 11, 17, 16711680, -1);
                    if (confirmPending) {
                        drawLayout(g, 20);
                        AnimationRenderer.drawText(g, confirmText, 20, 4, 17, 62203, 0);
                    }
                }
                if (hasMessage) {
                    UiRenderer.drawTitleBar(g, messageText);
                }
                break;
            case 2:
                if (UiRenderer.slideScreen(g, 26, 13, 0)) {
                    currentScreen = 3;
                }
                break;
            case 3: {
                drawLayout(g, 26);
                AnimationRenderer.drawText(g, classNames[heroClass], 26, 4, 17, 60159, 0);
                // The preview animation is centred on part 5 and lowered by 40 pixels.
                // selectionRect is replaced whenever heroClass changes, so each class starts its
                // animation from the first frame.
                short[] t_rect = AnimationRenderer.getBounds(26, 5);
                AnimationRenderer.drawText(g, classDescriptions[heroClass], 26, 6, 20, 60159, 0);
                Game.loadAnimation(Game.selectedFrame);
                Game.animations[heroClass].draw(g, 36, selectionRect, (t_rect[0] + (t_rect[2] / 2)) - AnimationRenderer.originX, ((t_rect[1] + (t_rect[3] / 2)) + 40) - AnimationRenderer.originY, false);
                break;
            }
            case 4:
                drawLayout(g, 30);
                AnimationRenderer.drawSprite(g, 30, modeChoice + 2);
                break;
            case 5:
            case 7:
                // Until the panel has slid in, nothing else of the chapter list is drawn. Screen 7
                // shares this path, so its confirm appears over the finished list.
                if (!panelReady) {
                    if (UiRenderer.slideScreen(g, 21, -11, 0)) {
                        panelReady = true;
                    }
                    break;
                }
                drawLayout(g, 21);
                AnimationRenderer.drawSprite(g, 21, chapterIndex % 4 + 23);
                // Rows are the chapters pageIndex * 4 + i, stopping at chapter 9. A closed chapter
                // gets the folded cover and a lock sprite, and an open one gets its rating strip.
                // Only rows other than the highlighted one keep the cover, so the highlighted open
                // row shows its strip uncovered.
                for (int i = 0; i < 4 && pageIndex * 4 + i < 10; i++) {
                    short[] t_rect;
                    if (stageUnlocks[pageIndex * 4 + i][0] == 0) {
                        t_rect = AnimationRenderer.getBounds(21, i + 2);
                        g.drawImageAligned(UiRenderer.foldIcon2, (t_rect[0] - AnimationRenderer.originX) + 3, (t_rect[1] - AnimationRenderer.originY) + 3, 20);
                        AnimationRenderer.drawSprite(g, 21, i + 27);
                    } else if (chapterIndex % 4 != i) {
                        t_rect = AnimationRenderer.getBounds(21, i + 19);
                        // Cuts slotIconIndex * 11 pixels of width from the icon sheet, one
                        // 11-pixel icon per count.
                        g.drawImageTransformed(UiRenderer.wuxingIcon1, 0, 0, slotIconIndex[pageIndex * 4 + i] * 11, 9, 0, t_rect[0] - AnimationRenderer.originX, t_rect[1] - AnimationRenderer.originY, 20);
                        t_rect = AnimationRenderer.getBounds(21, i + 2);
                        g.drawImageAligned(UiRenderer.foldIcon2, (t_rect[0] - AnimationRenderer.originX) + 3, (t_rect[1] - AnimationRenderer.originY) + 3, 20);
                    } else {
                        t_rect = AnimationRenderer.getBounds(21, i + 19);
                        g.drawImageTransformed(UiRenderer.wuxingIcon1, 0, 0, slotIconIndex[pageIndex * 4 + i] * 11, 9, 0, t_rect[0] - AnimationRenderer.originX, t_rect[1] - AnimationRenderer.originY, 20);
                    }
                }
                // The chapter list always reports three pages to the progress bar.
                pageCount = 3;
                UiRenderer.drawProgressBar(g, 21, 31, pageIndex, pageCount);
                if (hasMessage) {
                    UiRenderer.drawTitleBar(g, messageText);
                }
                if (currentScreen == 7) {
                    drawLayout(g, 20);
                    AnimationRenderer.drawText(g, "\u8fd4\u56de\u4e3b\u83dc\u5355?", 20, 4, 17, 62203, 0);
                }
                break;
            case 6:
                if (!panelReady) {
                    if (UiRenderer.slideScreen(g, 22, -11, 0)) {
                        panelReady = true;
                    }
                    break;
                }
                drawLayout(g, 22);
                for (int i = 0; i < 3; i++) {
                    short[] t_rect;
                    int t_x;
                    // A slot is closed when its stage number stageOffset + i passes the highest
                    // open stage, stageUnlocks[chapterIndex][1]. Open slots look up stageCounts by
                    // global stage number: chapter 0 holds stages 0 to 2, and chapter c from 1 up
                    // holds 6c - 3 to 6c + 2. Example: chapter 2, offset 1, slot 1 gives 2 * 6 - 3
                    // + 1 + 1 = 11.
                    if (stageOffset + i > stageUnlocks[chapterIndex][1]) {
                        t_rect = AnimationRenderer.getBounds(22, i + 3);
                        g.drawImageAligned(UiRenderer.foldIcon1, t_rect[0] - AnimationRenderer.originX, t_rect[1] - AnimationRenderer.originY, 20);
                        AnimationRenderer.drawSprite(g, 22, i + 22);
                    } else if ((lastFrameIndex - stageOffset) % 3 != i) {
                        t_rect = AnimationRenderer.getBounds(22, i + 15);
                        t_x = chapterIndex == 0 ? i : chapterIndex * 6 - 3 + stageOffset + i;
                        g.drawImageTransformed(UiRenderer.wuxingIcon2, 0, 0, 9, stageCounts[t_x] * 12, 0, t_rect[0] - AnimationRenderer.originX, t_rect[1] - AnimationRenderer.originY, 20);
                        t_rect = AnimationRenderer.getBounds(22, i + 3);
                        g.drawImageAligned(UiRenderer.foldIcon1, t_rect[0] - AnimationRenderer.originX, t_rect[1] - AnimationRenderer.originY, 20);
                    } else {
                        t_rect = AnimationRenderer.getBounds(22, i + 15);
                        // For the highlighted slot lastFrameIndex equals stageOffset + i, so this
                        // lookup reaches the same global stage as the branch above.
                        t_x = chapterIndex == 0 ? i : chapterIndex * 6 - 3 + lastFrameIndex;
                        g.drawImageTransformed(UiRenderer.wuxingIcon2, 0, 0, 9, stageCounts[t_x] * 12, 0, t_rect[0] - AnimationRenderer.originX, t_rect[1] - AnimationRenderer.originY, 20);
                    }
                }
                // Highlight sprite parts 19 to 21 follow the highlighted slot.
                AnimationRenderer.drawSprite(g, 22, ((lastFrameIndex - stageOffset) % 3) + 19);
                AnimationRenderer.drawText(g, stageNames[chapterIndex], 22, 18, 33, 60159, 0);
                if (hasMessage) {
                    UiRenderer.drawTitleBar(g, messageText);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws every part of a layout frame in order. infoOffset is set first, so the parts of frame
     * 20, the dialog layout used for every confirm in this class, see 20 and all other frames see
     * 0.
     */
    private static void drawLayout(Graphics g, int frameId) {
        if (frameId == 20) {
            infoOffset = 20;
        } else {
            infoOffset = 0;
        }
        for (int i = 0; i < AnimationRenderer.frames[frameId].length; i++) {
            AnimationRenderer.drawEffect(g, frameId, i);
        }
    }

    /**
     * Draws the bouncing map cursor. cursorBounce advances once per call and wraps after 5, so the
     * arrow rises 0 to 5 pixels over a six-draw cycle. The arrow is anchored 7 pixels above the
     * base, which is drawn at x, y; both use anchor 33.
     */
    private static void drawCursorAt(Graphics g, int x, int y) {
        byte b;
        if (cursorBounce < 5) {
            b = (byte) (cursorBounce + 1);
            cursorBounce = b;
        } else {
            b = 0;
        }
        cursorBounce = b;
        g.drawImageTransformed(mapBitmap, 0, 0, 9, 12, 0, x, (y - 7) - cursorBounce, 33);
        g.drawImageTransformed(mapBitmap, 0, 12, 9, 7, 0, x, y, 33);
    }

    /**
     * Like drawLayout, but places each part relative to x and y through drawEffectAt and leaves
     * infoOffset untouched.
     */
    public static void drawLayoutAt(Graphics g, int f, int x, int y) {
        for (int i = 0; i < AnimationRenderer.frames[f].length; i++) {
            AnimationRenderer.drawEffectAt(g, f, i, x, y);
        }
    }

    /**
     * Input for frame 16. While a message is up, only back or confirm is handled, and either
     * closes it. Otherwise SaveManager.mode is first updated from the selected slot, so every
     * heroes lookup below reads that slot, and then currentScreen picks the handler.
     */
    public static void handleInput() {
        if (hasMessage) {
            if (Input.isPressed(131072) || Input.isPressed(327680)) {
                hasMessage = false;
                messageText = "";
            }
        } else {
            SaveManager.mode = (byte) (saveSlotIndex + 1);
            switch (currentScreen) {
                case 1:
                    if (Input.isPressed(1)) {
                        // Adding 2 modulo 3 steps back with wrap: slot 0 goes to 2 and slot 2 goes
                        // to 1.
                        saveSlotIndex = (byte) ((saveSlotIndex + 2) % 3);
                        break;
                    }
                    if (Input.isPressed(2)) {
                        saveSlotIndex = (byte) ((saveSlotIndex + 1) % 3);
                        break;
                    }
                    if (Input.isPressed(16)) {
                        if (tutorialFlag == 0 && SaveManager.heroes[SaveManager.mode - 1] != null) {
                            confirmText = "\u786e\u8ba4\u5220\u9664\u8be5\u5b58\u6863?";
                            confirmPending = true;
                        }
                        break;
                    }
                    // With tutorialFlag 0, confirm completes a pending delete, starts a fresh game
                    // on an empty slot by opening chapter 0 of the chapter list, or refuses a used
                    // slot with a message. With tutorialFlag 1, an empty slot is refused, a
                    // completed save without modeSelected goes to the mode screen, and any other
                    // save is loaded and opens the chapter list.
                    if (Input.isPressed(327680)) {
                        if (tutorialFlag == 0) {
                            if (confirmPending) {
                                // After SaveManager.deleteSave the progress tables are wiped here
                                // and chapter 0 is reopened, because the chapter and stage lists
                                // read stageUnlocks, stageCounts and slotIconIndex directly.
                                SaveManager.deleteSave();
                                for (int i = 0; i < 13; i++) {
                                    for (int j = 0; j < 2; j++) {
                                        stageUnlocks[i][j] = 0;
                                    }
                                }
                                for (int i = 0; i < 80; i++) {
                                    stageCounts[i] = 0;
                                }
                                for (int i = 0; i < 15; i++) {
                                    slotIconIndex[i] = 0;
                                }
                                stageUnlocks[0][0] = 1;
                                confirmText = null;
                                confirmPending = false;
                                break;
                            }
                            if (SaveManager.heroes[SaveManager.mode - 1] == null) {
                                currentScreen = 5;
                                chapterIndex = 0;
                                pageIndex = 0;
                                stageUnlocks[chapterIndex][0] = 1;
                                stageUnlocks[chapterIndex][1] = 0;
                                break;
                            }
                            messageText = "\u6b64\u5b58\u6863\u5df2\u7ecf\u4f7f\u7528\uff01";
                            hasMessage = true;
                            break;
                        }
                        if (SaveManager.heroes[SaveManager.mode - 1] == null) {
                            messageText = "\u5f53\u524d\u5b58\u6863\u4e3a\u7a7a\uff01";
                            hasMessage = true;
                            break;
                        }
                        if (SaveManager.heroes[SaveManager.mode - 1].completed && !SaveManager.heroes[SaveManager.mode - 1].modeSelected) {
                            currentScreen = 4;
                            Game.modeSelectShown = true;
                            break;
                        }
                        currentScreen = 5;
                        chapterIndex = 0;
                        SaveManager.loadGame();
                        break;
                    }
                    // Back first cancels a pending delete, and only a second back leaves through
                    // MainMenuScreen.leave. With tutorialFlag 1 there is no delete confirm, so
                    // back leaves at once.
                    if (Input.isPressed(131072)) {
                        if (tutorialFlag == 0) {
                            if (confirmPending) {
                                confirmText = null;
                                confirmPending = false;
                                break;
                            }
                            MainMenuScreen.leave();
                            break;
                        }
                        MainMenuScreen.leave();
                    }
                    break;
                case 3:
                    if (Input.isPressed(4)) {
                        // The class choice cycles through 0, 1 and 2 with wrap; key 4 steps back
                        // through (heroClass + 2) % 3.
                        heroClass = (byte) ((heroClass + 2) % 3);
                        selectionRect = new short[2];
                        break;
                    }
                    if (Input.isPressed(8)) {
                        heroClass = (byte) ((heroClass + 1) % 3);
                        selectionRect = new short[2];
                        break;
                    }
                    // Confirm starts a new game at stage 0 with the chosen class and a 50 ms frame
                    // delay, after MainMenuScreen.leave.
                    if (Input.isPressed(327680)) {
                        for (int i = SaveManager.heroes.length - 1; i >= 0 && (SaveManager.heroes[i] == null || SaveManager.heroes[i].counters[20] == heroClass); i--) {
                        }
                        MainMenuScreen.leave();
                        Game.heroClass = heroClass;
                        Game.stageIndex = 0;
                        Game.frameDelay = 50L;
                        MainMenuScreen.continueGame = false;
                        Game.startGame();
                        break;
                    }
                    if (Input.isPressed(131072)) {
                        currentScreen = 1;
                    }
                    break;
                case 4:
                    // The chosen mode is handed to Game before either path. With tutorialFlag 0 a
                    // new game starts with the chosen class. Otherwise the save is loaded, the
                    // class is read back from the saved hero's counters[20], and continueGame
                    // marks the game as resumed.
                    if (Input.isPressed(327680)) {
                        Game.modeChoice = modeChoice;
                        if (tutorialFlag == 0) {
                            MainMenuScreen.leave();
                            Game.heroClass = heroClass;
                            Game.stageIndex = 0;
                            Game.frameDelay = 50L;
                            MainMenuScreen.continueGame = false;
                            Game.startGame();
                            break;
                        }
                        MainMenuScreen.leave();
                        Game.stageIndex = 0;
                        SaveManager.loadGame();
                        Game.heroClass = (byte) SaveManager.heroes[SaveManager.mode - 1].counters[20];
                        Game.frameDelay = 50L;
                        MainMenuScreen.continueGame = true;
                        Game.startGame();
                        break;
                    }
                    if (Input.isPressed(1)) {
                        // With two modes, both keys flip between 0 and 1.
                        modeChoice = (byte) ((modeChoice + 1) % 2);
                        break;
                    }
                    if (Input.isPressed(2)) {
                        modeChoice = (byte) ((modeChoice + 1) % 2);
                    }
                    break;
                case 5:
                    // The page flips only when the cursor leaves the edge row of its page. From
                    // chapter 4, the first row of page 1, key 1 sets pageIndex to 0 and
                    // chapterIndex to 3. Chapters stay within 0 to 9 and pages within 0 to 3.
                    if (Input.isPressed(1)) {
                        if (pageIndex > 0 && chapterIndex % 4 == 0) {
                            pageIndex--;
                        }
                        if (chapterIndex > 0) {
                            chapterIndex--;
                        }
                        break;
                    }
                    if (Input.isPressed(2)) {
                        if (pageIndex < 3 && chapterIndex % 4 == 3) {
                            pageIndex++;
                        }
                        if (chapterIndex < 9) {
                            chapterIndex++;
                        }
                        break;
                    }
                    // Confirm on an open chapter enters its stage list at the first stage with the
                    // window at 0, and clears panelReady so the stage panel slides in.
                    if (Input.isPressed(327680)) {
                        if (stageUnlocks[chapterIndex][0] == 1) {
                            panelReady = false;
                            currentScreen = 6;
                            lastFrameIndex = 0;
                            stageOffset = 0;
                            break;
                        }
                        messageText = "\u5f53\u524d\u5173\u5361\u672a\u5f00\u542f\uff01";
                        hasMessage = true;
                        break;
                    }
                    if (Input.isPressed(131072)) {
                        currentScreen = 7;
                    }
                    break;
                case 6:
                    // Moving back scrolls the window back once the cursor lands one below it. With
                    // stageOffset 2 and cursor 2, key 4 sets the cursor to 1 and the offset to 1.
                    if (Input.isPressed(4)) {
                        if (lastFrameIndex > 0) {
                            lastFrameIndex--;
                        }
                        if (stageOffset == 1 && lastFrameIndex == 0 || stageOffset == 2 && lastFrameIndex == 1 || stageOffset == 3 && lastFrameIndex == 2) {
                            stageOffset--;
                        }
                        break;
                    }
                    // The cursor stops at 5, or at 2 in chapter 0 with a message. Moving past the
                    // last slot of the window scrolls it: from offset 0 and cursor 2, key 8 gives
                    // cursor 3 and offset 1, showing stages 1 to 3.
                    if (Input.isPressed(8)) {
                        if (lastFrameIndex < 5) {
                            lastFrameIndex++;
                        }
                        if (chapterIndex == 0 && lastFrameIndex > 2) {
                            messageText = "\u8bd5\u73a9\u4ec5\u6709\u4e09\u4e2a\u6218\u573a\uff01";
                            hasMessage = true;
                            lastFrameIndex = 2;
                        }
                        if (stageOffset + 2 < lastFrameIndex) {
                            stageOffset++;
                        }
                        break;
                    }
                    if (Input.isPressed(327680)) {
                        // A stage opens only up to stageUnlocks[chapterIndex][1]. With
                        // tutorialFlag 0 any open stage starts a new game at stage 0 with class 0.
                        // Otherwise Game.startStage gets the global stage number: chapter 2, stage
                        // 4 gives 2 * 6 + 4 - 3 = 13.
                        if (stageUnlocks[chapterIndex][1] >= lastFrameIndex) {
                            if (tutorialFlag == 0) {
                                MainMenuScreen.leave();
                                heroClass = 0;
                                Game.heroClass = 0;
                                Game.stageIndex = 0;
                                Game.frameDelay = 50L;
                                MainMenuScreen.continueGame = false;
                                Game.startGame();
                                break;
                            }
                            MainMenuScreen.leave();
                            Game.startStage(chapterIndex == 0 ? lastFrameIndex : chapterIndex * 6 + lastFrameIndex - 3);
                            break;
                        }
                        messageText = "\u5f53\u524d\u6218\u573a\u672a\u5f00\u542f\uff01";
                        hasMessage = true;
                        break;
                    }
                    if (Input.isPressed(131072)) {
                        // Going back reopens the chapter list on the page of the current chapter;
                        // chapter 5, for example, is on page 1.
                        currentScreen = 5;
                        pageIndex = chapterIndex / 4;
                        panelReady = false;
                    }
                    break;
                case 7:
                    // Confirm leaves through MainMenuScreen when Game.entryMode is 2, and
                    // otherwise releases the game resources and sets Game state 2.
                    if (Input.isPressed(327680)) {
                        if (Game.entryMode == 2) {
                            MainMenuScreen.leave();
                            break;
                        }
                        Game.releaseResources();
                        System.gc();
                        Game.setState((byte) 2);
                        break;
                    }
                    if (Input.isPressed(131072)) {
                        currentScreen = 5;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Prepares a frame right after setFrame has stored it. Besides resetting cursors, it loads
     * what each frame's renderer reads: the map sheet for -24, the category-7 list for -16, the
     * bag and equipment lists for 2 and 3, the companion roster for 5, the shop lists for 7, the
     * start-up state for 16 and the paid-shop images for 25. Frames 0 and 1 place the slot
     * positions of UiRenderer.
     */
    private static void initFrame(int frameType) {
        switch (frameType) {
            case -24:
                mapBitmap = EngineUtils.loadImage("maptar", mapBitmap);
                break;
            case -22:
                shopModeCursor = 0;
                break;
            case -16:
                exchangeItems = null;
                exchangeItems = Item.listByCategory((byte) 7);
                exchangeCursor = 0;
                exchangeScroll = 0;
                break;
            case 0:
                // Frame 0 places every slot at 69, 78, while frame 1 places only slot 0 and
                // subtracts the render origin.
                for (int i = 0; i < UiRenderer.slotIcons.length; i++) {
                    UiRenderer.slotX[i] = 69;
                    UiRenderer.slotY[i] = 78;
                }
                break;
            case 1:
                UiRenderer.slotX[0] = 69 - AnimationRenderer.originX;
                UiRenderer.slotY[0] = 78 - AnimationRenderer.originY;
                break;
            case 2:
                buildInventoryLists();
                break;
            case 3:
                buildEquipmentList();
                break;
            case 4:
                skillState = 0;
                skillSubState = 0;
                skillMenuState = 0;
                slotSelection = -1;
                slotSubSelection = -1;
                slotDetailSelection = -1;
                break;
            case 5: {
                companionCount = 0;
                // Roster keys are numeric strings, parsed into an array of six. The roster must
                // therefore hold one to six entries, since six is the capacity and companionIds[0]
                // is read right after.
                int[] ids = new int[6];
                Enumeration keys = General.roster.keys();
                while (keys.hasMoreElements()) {
                    ids[companionCount++] = Integer.parseInt((String) keys.nextElement());
                }
                companionIds = new int[companionCount];
                System.arraycopy(ids, 0, companionIds, 0, companionCount);
                // sort ascending
                for (int i = 0; i < companionCount - 1; i++) {
                    // Bubble sort, so the rows follow ascending id; the first row, and the first
                    // companion shown, is the lowest id.
                    for (int j = 0; j < companionCount - i - 1; j++) {
                        if (companionIds[j] > companionIds[j + 1]) {
                            int tmp = companionIds[j];
                            companionIds[j] = companionIds[j + 1];
                            companionIds[j + 1] = tmp;
                        }
                    }
                }
                shownCompanion = (General) General.roster.get(String.valueOf(companionIds[0]));
                break;
            }
            case 6:
                systemState = 0;
                systemSubState = 0;
                systemCursor = -1;
                storeCursor = -1;
                break;
            case 7:
                buildShopLists();
                break;
            case 16:
                resetToStart();
                break;
            case 23:
                stageEndCursor = 0;
                break;
            case 24:
                // The result slides in from its start, also after a slide left unfinished.
                UiRenderer.scrollDone = true;
                // Clears the result phase, the draw counter, the animation state, the slide flag
                // and the icon count, so the result screen starts over.
                resultState = 0;
                resultTimer = 0;
                selectionRect = new short[2];
                resultReady = false;
                starCount = 0;
                break;
            case 25:
                // The paid-shop images load only on the first entry and are reused afterwards.
                if (paidIcons == null) {
                    paidIcons = new Bitmap[10];
                    for (int i = 0; i < paidIcons.length; i++) {
                        paidIcons[i] = EngineUtils.loadImage("shoufei/" + i, paidIcons[i]);
                    }
                }
                if (shopIcon == null) {
                    shopIcon = EngineUtils.loadImage("suishenshop", shopIcon);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws the current menu frame. Most frames draw their own layout, then layout 0 with the tab
     * strip and a sprite for the active tab; frames with sub-states add the overlay of the active
     * one and finish with the message bar when hasMessage is set. Frame 16 hands off to render,
     * and frame 0 draws only its layout because updateFrame moves on to frame 1 at once.
     */
    public static void renderFrame(Graphics g) {
        switch (classVal) {
            case -24:
                renderMap(g);
                break;
            case -22:
                renderShopMode(g);
                break;
            case -16:
                renderExchange(g);
                break;
            case 0:
                drawLayout(g, 0);
                break;
            case 1:
                drawLayout(g, 1);
                // Stats are recalculated before drawing, so the numbers reflect the current
                // equipment. Each bar's filled width scales the current value to the bar's width:
                // progress 30 of 120 on the 110-pixel bar fills 30 * 110 / 120 = 27 pixels.
                Game.player.recalcStats((byte) 5);
                UiRenderer.drawBar(g, 1, 23, 110, Game.player.levelProgress * 110 / Game.player.levelThreshold, 1572608, 937480, 5, true);
                UiRenderer.drawLabel(g, "      " + Game.player.levelProgress + "/" + Game.player.levelThreshold, 1, 23);
                UiRenderer.drawBar(g, 1, 24, 62, Game.player.counters[2] * 62 / Game.player.counters[3], 16718135, 7341844, 5, true);
                UiRenderer.drawLabel(g, Game.player.counters[2] + "/" + Game.player.counters[3], 1, 24);
                UiRenderer.drawBar(g, 1, 25, 62, Game.player.counters[4] * 62 / Game.player.counters[5], 16695627, 8213508, 5, true);
                UiRenderer.drawLabel(g, Game.player.counters[4] + "/" + Game.player.counters[5], 1, 25);
                UiRenderer.drawNumber(g, Game.player.counters[6], 1, 26, true);
                UiRenderer.drawNumber(g, Game.player.counters[7], 1, 27, true);
                UiRenderer.drawNumber(g, Game.player.derivedStats[7], 1, 28, true);
                UiRenderer.drawNumber(g, Game.player.counters[8], 1, 29, true);
                UiRenderer.drawNumber(g, Game.player.counters[0], 1, 22, true);
                UiRenderer.drawNumber(g, Game.player.gold, 1, 30, true);
                drawLayout(g, 0);
                AnimationRenderer.drawSprite(g, 0, 2);
                UiRenderer.drawFocus(g, 0, 2);
                // The hero animation is drawn only when Game.compactMenu is false.
                if (!Game.compactMenu) {
                    short[] rect = AnimationRenderer.getBounds(1, 21);
                    Game.player.getAnimation().draw(g, 0, selectionRect, rect[0] + rect[2] - 20 - AnimationRenderer.originX, rect[3] + rect[1] - AnimationRenderer.originY, false);
                }
                break;
            case 2:
                renderInventory(g);
                break;
            case 3:
                renderEquipment(g);
                break;
            case 4:
                renderSkills(g);
                break;
            case 5:
                renderCompanion(g);
                break;
            case 6:
                // System frame: the base layout shows the gold total and one of two sprites each
                // for the states of Game.musicOn and Game.autoPotion.
                if (systemState != systemState || systemSubState != 4 || systemSubState != 5) {
                    drawLayout(g, 6);
                    drawLayout(g, 0);
                    AnimationRenderer.drawSprite(g, 0, 7);
                    UiRenderer.drawNumber(g, Game.player.gold, 6, 14, true);
                    if (Game.musicOn) {
                        AnimationRenderer.drawSprite(g, 6, 11);
                    } else {
                        AnimationRenderer.drawSprite(g, 6, 12);
                    }
                    if (Game.autoPotion) {
                        AnimationRenderer.drawSprite(g, 6, 9);
                    } else {
                        AnimationRenderer.drawSprite(g, 6, 10);
                    }
                }
                switch (systemState) {
                    case 0:
                        UiRenderer.drawFocus(g, 0, 7);
                        break;
                    case 1:
                        // In state 1 the sprite of the highlighted row comes from systemFrames.
                        // Sub-state 1 asks about Game.musicOn and sub-state 2 about
                        // Game.autoPotion, each with a question picked by systemCursor; 3 confirms
                        // quitting to Game state 2, 4 and 5 show the store and storage pickers,
                        // and 6 shows the help page.
                        AnimationRenderer.drawSprite(g, 6, systemFrames[systemCursor]);
                        switch (systemSubState) {
                            case 0:
                                UiRenderer.drawFocus(g, 6, systemFrames[systemCursor]);
                                break;
                            case 1:
                                drawLayout(g, 20);
                                AnimationRenderer.drawText(g, systemCursor == 4 ? "\u786e\u8ba4\u6253\u5f00\u97f3\u4e50?"
                                        : "\u786e\u8ba4\u5173\u95ed\u97f3\u4e50?", 20, 4, 17, 62203, 0);
                                break;
                            case 2:
                                drawLayout(g, 20);
                                AnimationRenderer.drawText(g, systemCursor == 2 ? "\u786e\u8ba4\u6253\u5f00\u81ea\u52a8\u559d\u836f?"
                                        : "\u786e\u8ba4\u5173\u95ed\u81ea\u52a8\u559d\u836f?", 20, 4, 17, 62203, 0);
                                break;
                            case 3:
                                drawLayout(g, 20);
                                AnimationRenderer.drawText(g, "\u8fd4\u56de\u4e3b\u83dc\u5355?", 20, 4, 17, 62203, 0);
                                break;
                            case 4:
                                drawLayout(g, 14);
                                AnimationRenderer.drawSprite(g, 14, storeCursor + 2);
                                UiRenderer.drawFocus(g, 14, storeCursor + 2);
                                break;
                            case 5:
                                drawLayout(g, 15);
                                AnimationRenderer.drawSprite(g, 15, storeCursor + 2);
                                UiRenderer.drawFocus(g, 15, storeCursor + 2);
                                break;
                            case 6:
                                MainMenuScreen.drawHelp(g);
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                if (hasMessage) {
                    UiRenderer.drawTitleBar(g, messageText);
                }
                break;
            case 7:
                renderShop(g);
                break;
            case 16:
                render(g);
                break;
            case 20:
                drawLayout(g, 20);
                // Frame 20 shows a fixed message, and its update handles only back.
                AnimationRenderer.drawText(g, "\u4e3b\u89d2\u5df2\u6b7b\u4ea1! \u539f\u5730\u590d\u6d3b\u70b9\u51fb\u786e\u8ba4 \uff0c\u56de\u4e3b\u83dc\u5355\u70b9\u51fb\u8fd4\u56de",
                        20, 4, 17, 62203, 0);
                break;
            case 23:
                if (hasMessage) {
                    UiRenderer.drawTitleBar(g, messageText);
                    break;
                }
                // On the stage-end frame a message replaces the panel, so the message that
                // updateStageEnd sets is seen alone.
                drawLayout(g, 23);
                AnimationRenderer.drawSprite(g, 23, stageEndCursor + 4);
                break;
            case 24:
                switch (resultState) {
                    // Phase 0 slides the panel in, then plays animation 93 of the hero class once;
                    // when isFinished reports the end, phase 1 begins.
                    case 0: {
                        if (!resultReady) {
                            if (UiRenderer.slideScreen(g, 24, 0, 11)) {
                                resultReady = true;
                            }
                            break;
                        }
                        drawLayout(g, 24);
                        short[] rect = AnimationRenderer.getBounds(24, 4);
                        Game.animations[Game.heroClass].draw(g, 93, selectionRect, rect[0] + rect[2] - 20 - AnimationRenderer.originX, rect[1] - AnimationRenderer.originY + rect[3] / 2, false);
                        if (Game.animations[Game.heroClass].isFinished(selectionRect)) {
                            resultState = 1;
                        }
                        break;
                    }
                    case 1: {
                        drawLayout(g, 24);
                        // Phase 1 pins the animation on its last frame by writing that frame index
                        // into selectionRect[0] on each draw.
                        selectionRect[0] = (short) (Game.animations[Game.heroClass].getFrameCount(93) - 1);
                        short[] rect = AnimationRenderer.getBounds(24, 4);
                        Game.animations[Game.heroClass].draw(g, 93, selectionRect, rect[0] + rect[2] - 20 - AnimationRenderer.originX, rect[1] - AnimationRenderer.originY + rect[3] / 2, false);
                        // result lines appear one after another as the timer runs
                        if (++resultTimer > 20) {
                            AnimationRenderer.drawText(g, Game.player.maxCombo + "\u8fde\u51fb",
                                    24, 6, 17, 62203, 0);
                        }
                        if (resultTimer > 10) {
                            // Play time is elapsedFrames times the frame delay in milliseconds,
                            // divided by 1000: 3000 frames at 50 ms give 150 seconds, shown as 2
                            // minutes and 30 seconds. This line appears after 10 draws and the
                            // combo line after 20.
                            int seconds = (int) (Game.player.elapsedFrames * Game.frameDelay / 1000L);
                            AnimationRenderer.drawText(g, (seconds / 60) + "\u5206" + (seconds % 60)
                                    + "\u79d2", 24, 5, 17, 62203, 0);
                        }
                        // The damage line appears after 30 draws and shows fixed text when
                        // damageTaken is 0.
                        if (resultTimer > 30) {
                            if (Game.player.damageTaken == 0) {
                                AnimationRenderer.drawText(g, "\u65e0\u53d7\u4f24", 24, 7, 17, 62203, 0);
                            } else {
                                AnimationRenderer.drawText(g, String.valueOf(Game.player.damageTaken), 24, 7, 17, 62203,
                                        0);
                            }
                        }
                        // After 40 draws the rating strip grows by one 11-pixel icon per draw
                        // until starCount reaches giftFrames. It then stays at giftFrames icons
                        // and sets resultDone, which lets updateFrame accept confirm. With
                        // giftFrames 0, resultDone is set on the first draw past 40.
                        if (resultTimer > 40) {
                            short[] starRect = AnimationRenderer.getBounds(24, 8);
                            if (starCount < giftFrames) {
                                starCount++;
                                g.drawImageTransformed(UiRenderer.wuxingIcon1, 0, 0, starCount * 11, 9, 0, starRect[0] + starRect[2] / 2 - AnimationRenderer.originX, starRect[1] - AnimationRenderer.originY, 17);
                            } else {
                                g.drawImageTransformed(UiRenderer.wuxingIcon1, 0, 0, giftFrames * 11, 9, 0, starRect[0] + starRect[2] / 2 - AnimationRenderer.originX, starRect[1] - AnimationRenderer.originY, 17);
                                resultDone = true;
                            }
                        }
                        break;
                    }
                    case 2:
                        // Phase 2 asks whether to retry; phase 3 slides the reward panel in and
                        // moves to 4, which marks the reward row rewardChoice.
                        drawLayout(g, 20);
                        AnimationRenderer.drawText(g, "\u662f\u5426\u91cd\u65b0\u6311\u6218?&\u66f4\u9ad8\u7684\u8fc7\u5173\u8bc4\u4ef7\u5c06\u83b7\u5f97\u66f4\u591a\u7684\u91d1\u94b1\u548c\u66f4\u597d\u7684\u7269\u54c1\u5956\u52b1.",
                                20, 4, 17, 62203, 0);
                        break;
                    case 3:
                        if (UiRenderer.slideScreen(g, 18, 13, 0)) {
                            resultState = 4;
                        }
                        break;
                    case 4:
                        drawLayout(g, 18);
                        AnimationRenderer.drawSprite(g, 18, rewardChoice + 2);
                        break;
                    case 5:
                        // Phase 5 shows the granted item, or only the message after a gold reward.
                        if (rewardItem != null) {
                            drawLayout(g, 25);
                            AnimationRenderer.drawText(g, "\u83b7\u5f97\u5956\u52b1", 25, 3, 17, 62203, 0);
                            AnimationRenderer.drawText(g, rewardItem.getInfo(true), 25, 4, 20, 62203, 0);
                            break;
                        }
                        if (hasMessage) {
                            UiRenderer.drawTitleBar(g, messageText);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 25:
                renderPaidShop(g);
                break;
            case 50:
                // Frame 50 draws only a prompt; updateFrame has no case for it.
                drawLayout(g, 20);
                AnimationRenderer.drawText(g, "\u662f\u5426\u8fdb\u5165\"\u7cfb\u7edf\u8f85\u52a9\"\u83dc\u5355&\u8d2d\u4e70\"\u7231\u5a1c\u8f85\u52a9\"!",
                        20, 4, 17, 62203, 0);
                break;
            default:
                break;
        }
    }

    /**
     * Places a small menu at the right edge of an anchor part of another frame. Frame 12 is lifted
     * by three anchor heights, and every other frame shares the anchor's top.
     */
    private static void drawLayoutBeside(Graphics g, int frame, int anchorFrame, int anchorPart) {
        short[] rect = AnimationRenderer.getBounds(anchorFrame, anchorPart);
        if (frame == 12) {
            drawLayoutAt(g, frame, rect[0] + rect[2], rect[1] - rect[3] * 3);
        } else {
            drawLayoutAt(g, frame, rect[0] + rect[2], rect[1]);
        }
    }

    /**
     * Handles input for the current menu frame once per tick, after renderFrame has refreshed the
     * fields it reads. Key pairs such as 4/256 and 8/1024, or 4/32 and 8/128, move between
     * neighbouring tabs through setFrame. Back calls Game.setState with the current state, or with
     * state 4 from state 19.
     */
    public static void updateFrame() {
        switch (classVal) {
            case -24:
                updateMap();
                break;
            case -22:
                updateShopMode();
                break;
            case -16:
                if (hasMessage) {
                    if (!Input.isPressed(131072) && !Input.isPressed(327680)) {
                        break;
                    }
                    hasMessage = false;
                    messageText = "";
                    break;
                }
                // Back drops the exchange list through clearShopCache and calls Game.setState with
                // the current state.
                if (Input.isPressed(131072)) {
                    clearShopCache();
                    Game.setState(Game.state);
                }
                // The cursor moves within the eight visible rows and the list scrolls once the
                // cursor is at an edge. From cursor 7, key 2 raises exchangeScroll to 1, and a
                // second press clamps it at 9 - 8 = 1.
                if (Input.isPressed(1)) {
                    if (exchangeCursor <= 0) {
                        if (--exchangeScroll < 0) {
                            exchangeScroll = 0;
                        }
                        break;
                    }
                    exchangeCursor--;
                    break;
                }
                if (Input.isPressed(2)) {
                    if (exchangeCursor >= 7) {
                        if (++exchangeScroll + 8 > exchangePrices.length) {
                            exchangeScroll = exchangePrices.length - 8;
                        }
                        break;
                    }
                    exchangeCursor++;
                    break;
                }
                // An exchange takes ten of the material under the cursor, whose key renderExchange
                // stored, pays that row's price and removes the stack when it reaches 0. With
                // fewer than ten, or none at all, the failure message is shown.
                if (Input.isPressed(327680)) {
                    Item material = (Item) Game.player.inventory.get(String.valueOf(exchangeKey));
                    if (material != null && material.attributes[2] >= 10) {
                        material.attributes[2] -= 10;
                        // The price index is the list row, exchangeScroll + exchangeCursor, not
                        // the on-screen row.
                        Game.player.addGold(exchangePrices[exchangeScroll + exchangeCursor]);
                        if (material.attributes[2] <= 0) {
                            Game.player.inventory.remove(String.valueOf(exchangeKey));
                        }
                        hasMessage = true;
                        messageText = exchangeSuccessText;
                        break;
                    }
                    hasMessage = true;
                    messageText = exchangeFailText;
                }
                break;
            case 0:
                // Frame 0 passes straight on to frame 1.
                setFrame(1);
                break;
            case 1:
                // From the status tab, 4/256 goes to the system frame 6, and 8/1024 goes to the
                // bag frame 2, or to 6 when Game.compactMenu is set.
                if (!Input.isPressed(4) && !Input.isPressed(256)) {
                    if (!Input.isPressed(8) && !Input.isPressed(1024)) {
                        if (Input.isPressed(131072)) {
                            if (Game.state == 19) {
                                Game.setState((byte) 4);
                                break;
                            }
                            Game.setState(Game.state);
                        }
                        break;
                    }
                    if (Game.compactMenu) {
                        setFrame(6);
                        break;
                    }
                    setFrame(2);
                    break;
                }
                setFrame(6);
                break;
            case 2:
                if (hasMessage) {
                    if (!Input.isPressed(131072) && !Input.isPressed(327680)) {
                        break;
                    }
                    hasMessage = false;
                    messageText = "";
                    break;
                }
                // Bag frame. In state 0, confirm or key 2 enters the category list at category 0,
                // and 4/256 and 8/1024 switch to frames 1 and 3.
                switch (bagState) {
                    case 0:
                        if (!Input.isPressed(2) && !Input.isPressed(327680)) {
                            if (Input.isPressed(131072)) {
                                Game.setState(Game.state);
                                break;
                            }
                            if (!Input.isPressed(4) && !Input.isPressed(256)) {
                                if (!Input.isPressed(8) && !Input.isPressed(1024)) {
                                    break;
                                }
                                setFrame(3);
                                break;
                            }
                            setFrame(1);
                            break;
                        }
                        bagState = 1;
                        categoryIndex = 0;
                        break;
                    case 1:
                        // Categories 0 to 3 wrap both ways. Key 1 or back returns to state 0;
                        // confirm or key 2 enters the grid at cell 0 of page 0.
                        if (!Input.isPressed(4) && !Input.isPressed(256)) {
                            if (!Input.isPressed(8) && !Input.isPressed(1024)) {
                                if (!Input.isPressed(1) && !Input.isPressed(131072)) {
                                    if (!Input.isPressed(327680) && !Input.isPressed(2)) {
                                        break;
                                    }
                                    bagState = 2;
                                    pageIndex = 0;
                                    itemIndex = 0;
                                    break;
                                }
                                bagState = 0;
                                categoryIndex = -1;
                                break;
                            }
                            categoryIndex = categoryIndex < 3 ? categoryIndex + 1 : 0;
                            break;
                        }
                        categoryIndex = categoryIndex > 0 ? categoryIndex - 1 : 3;
                        break;
                    case 2:
                        // The grid has eight columns and three rows, 24 cells a page, indexed by
                        // absolute position. Key 4 steps back and flips the page when the cursor
                        // leaves it: cell 24 on page 1 goes to cell 23 on page 0.
                        if (Input.isPressed(4)) {
                            if (itemIndex > 0) {
                                itemIndex--;
                            }
                            if (itemIndex < pageIndex * 24 && pageIndex > 0) {
                                pageIndex--;
                            }
                            break;
                        }
                        // Key 8 also steps into empty cells, but not past the last column of a
                        // page once the cursor is beyond the list. Crossing a page boundary flips
                        // the page, so cell 23 to 24 sets page 1.
                        if (Input.isPressed(8)) {
                            int length = itemLists[categoryIndex].length;
                            if (!(itemIndex >= length && itemIndex % 24 == 23)) {
                                itemIndex++;
                            }
                            if (itemIndex >= (pageIndex + 1) * 24) {
                                pageIndex++;
                            }
                            break;
                        }
                        // Key 1 from the top row of the first page returns to the categories.
                        // Otherwise it moves up a row and flips back a page when needed: cell 26
                        // on page 1 goes to cell 18 on page 0.
                        if (Input.isPressed(1)) {
                            if (itemIndex < 8) {
                                bagState = 1;
                                itemIndex = -1;
                                break;
                            }
                            if ((itemIndex -= 8) < pageIndex * 24 && pageIndex > 0) {
                                pageIndex--;
                            }
                            break;
                        }
                        // Key 2 moves down a row while the cursor is in the first two rows of its
                        // page, or from the last row when a later page exists. With 30 items, cell
                        // 17 goes to cell 25 on page 1.
                        if (Input.isPressed(2)) {
                            int length = itemLists[categoryIndex].length;
                            if (itemIndex % 24 < 16 || (pageIndex + 1) * 24 < length) {
                                itemIndex += 8;
                            }
                            if (itemIndex >= (pageIndex + 1) * 24) {
                                pageIndex++;
                            }
                            break;
                        }
                        if (Input.isPressed(131072)) {
                            bagState = 1;
                            break;
                        }
                        // Confirm needs a real item in categories 0 and 1, the only categories
                        // with action menus; the cell's bounds are stored in any category.
                        if (Input.isPressed(327680) && (categoryIndex != 0 || itemIndex < itemLists[0].length) && (categoryIndex != 1 || itemIndex < itemLists[1].length)) {
                            if (categoryIndex == 0 || categoryIndex == 1) {
                                bagState = 3;
                                actionIndex = 0;
                            }
                            actionBounds = AnimationRenderer.getBounds(2, itemIndex % 24 + 37);
                        }
                        break;
                    case 3:
                        if (Input.isPressed(1)) {
                            if (categoryIndex == 0) {
                                // Category 0 has a two-row menu and category 1 a three-row one;
                                // both wrap.
                                actionIndex = actionIndex > 0 ? actionIndex - 1 : 1;
                                break;
                            }
                            if (categoryIndex == 1) {
                                actionIndex = actionIndex > 0 ? actionIndex - 1 : 2;
                            }
                            break;
                        }
                        if (Input.isPressed(2)) {
                            if (categoryIndex == 0) {
                                actionIndex = actionIndex <= 0 ? actionIndex + 1 : 0;
                                break;
                            }
                            if (categoryIndex == 1) {
                                actionIndex = actionIndex < 2 ? actionIndex + 1 : 0;
                            }
                            break;
                        }
                        if (Input.isPressed(327680)) {
                            // In category 0, row 0 uses the item and rebuilds the lists.
                            // buildInventoryLists resets bagState to 0, which is why the grid
                            // state is set again after it. Row 1 closes the menu.
                            if (categoryIndex == 0) {
                                if (actionIndex == 0) {
                                    // useItem's result indexes Player.useMessages. The lists are
                                    // rebuilt because a used-up stack disappears.
                                    messageText = Player.useMessages[Game.player.useItem(selectedItem)];
                                    hasMessage = true;
                                    buildInventoryLists();
                                    bagState = 2;
                                    actionIndex = -1;
                                    break;
                                }
                                bagState = 2;
                                actionIndex = -1;
                                break;
                            }
                            if (categoryIndex == 1) {
                                // Both actions of category 1 need at least one of item template
                                // 32. Row 0 upgrades to the next template but refuses template 31,
                                // row 1 appraises, and row 2 closes the menu.
                                if (actionIndex == 0) {
                                    Item crystal = Item.create((short) 1, (short) 32);
                                    if (selectedItem.getIndex() == 31) {
                                        messageText = "\u6b64\u77ff\u6750\u5df2\u8fbe\u6700\u9ad8\u7ea7\u522b";
                                        hasMessage = true;
                                    } else if (Game.player.countOf(crystal) > 0) {
                                        bagState = 4;
                                        crystalCount = Game.player.countOf(crystal);
                                        TextBoxRenderer.resetA = true;
                                        TextBoxRenderer.resetB = true;
                                    } else {
                                        messageText = "\u5927\u5730\u7ed3\u6676\u4e0d\u8db3\uff0c\u65e0\u6cd5\u5f00\u542f\u5f3a\u5316\u7cfb\u7edf";
                                        hasMessage = true;
                                    }
                                } else if (actionIndex == 1) {
                                    Item crystal = Item.create((short) 1, (short) 32);
                                    if (Game.player.countOf(crystal) > 0) {
                                        bagState = 5;
                                        crystalCount = Game.player.countOf(crystal);
                                    } else {
                                        messageText = "\u5927\u5730\u7ed3\u6676\u4e0d\u8db3\uff0c\u65e0\u6cd5\u5f00\u542f\u9274\u5b9a\u7cfb\u7edf";
                                        hasMessage = true;
                                    }
                                } else {
                                    bagState = 2;
                                    actionIndex = -1;
                                    crystalCount = 0;
                                }
                            }
                            break;
                        }
                        if (Input.isPressed(131072)) {
                            bagState = 2;
                            actionIndex = -1;
                            crystalCount = 0;
                        }
                        break;
                    case 4:
                        // The upgrade consumes one selected item and one of template 32 and adds
                        // template index + 1. After the rebuild, the bag returns to the category
                        // list with category 1 highlighted.
                        if (Input.isPressed(327680)) {
                            Game.player.useItem(selectedItem);
                            Game.player.addToInventory(Item.create((short) 1, (short) (selectedItem.getIndex() + 1)), true);
                            bagState = 2;
                            actionIndex = -1;
                            crystalCount = 0;
                            Item crystal = Item.create((short) 1, (short) 32);
                            Game.player.useItem(crystal);
                            messageText = "\u5f3a\u5316\u6210\u529f";
                            hasMessage = true;
                            buildInventoryLists();
                            bagState = 1;
                            categoryIndex = 1;
                            break;
                        }
                        if (Input.isPressed(131072)) {
                            bagState = 3;
                        }
                        break;
                    case 5:
                        // Confirming an appraisal consumes one of template 32 and the selected
                        // item before the bar starts at 0.
                        if (Input.isPressed(327680)) {
                            Item crystal = Item.create((short) 1, (short) 32);
                            Game.player.useItem(crystal);
                            Game.player.useItem(selectedItem);
                            appraiseProgress = 0;
                            bagState = 6;
                            break;
                        }
                        if (Input.isPressed(131072)) {
                            bagState = 3;
                        }
                        break;
                    case 6: {
                        // The bar fills one pixel per tick up to the width of part 6 of frame 9.
                        // Once it is full, confirm or back grants the item that renderInventory
                        // picked; that draw sets appraisedItem, so a draw must come between
                        // filling and granting.
                        short[] bar = AnimationRenderer.getBounds(9, 6);
                        if (appraiseProgress == bar[2]) {
                            if (!Input.isPressed(327680) && !Input.isPressed(131072)) {
                                break;
                            }
                            Game.player.addEquipment(appraisedItem, false);
                            messageText = "\u5df2\u83b7\u5f97" + appraisedItem.getName();
                            hasMessage = true;
                            buildInventoryLists();
                            appraisedItem = null;
                            bagState = 2;
                            actionIndex = -1;
                            crystalCount = 0;
                            break;
                        }
                        appraiseProgress++;
                        break;
                    }
                    default:
                        break;
                }
                break;
            case 3:
                updateEquipment();
                break;
            case 4:
                // Skill frame: a message or the skill-point prompt takes all input first. On the
                // prompt, confirm opens the paid shop frame 25, and confirm, back or key 5 clears
                // the prompt.
                if (hasMessage) {
                    if (!Input.isPressed(131072) && !Input.isPressed(327680)) {
                        break;
                    }
                    hasMessage = false;
                    break;
                }
                if (skillPointPrompt) {
                    if (Input.isPressed(327680)) {
                        setFrame(25);
                    } else if (!Input.isPressed(131072) && !Input.isPressed(5)) {
                        break;
                    }
                    skillPointPrompt = false;
                    break;
                }
                switch (skillState) {
                    case 0:
                        if (!Input.isPressed(327680) && !Input.isPressed(2)) {
                            if (Input.isPressed(131072)) {
                                Game.setState(Game.state);
                                break;
                            }
                            if (!Input.isPressed(4) && !Input.isPressed(32)) {
                                if (!Input.isPressed(8) && !Input.isPressed(128)) {
                                    break;
                                }
                                setFrame(5);
                                break;
                            }
                            setFrame(3);
                            break;
                        }
                        // Confirm or key 2 enters the grid at slot 0. From the tab, 4/32 goes to
                        // frame 3 and 8/128 to frame 5.
                        skillState = 1;
                        slotSelection = 0;
                        break;
                    case 1:
                        switch (skillSubState) {
                            case 0:
                                if (Input.isPressed(327680)) {
                                    // An unlearned, disabled skill opens the learn prompt
                                    // (skillState 2); any other skill opens the three-row menu.
                                    if (Game.player.skills[slotSelection].getLevel() == 0 && !Game.player.skills[slotSelection].isEnabled()) {
                                        skillState = 2;
                                        break;
                                    }
                                    skillSubState = 1;
                                    skillMenuState = 0;
                                    slotSubSelection = 0;
                                    break;
                                }
                                // Key 1 from the top row returns to the tab, and key 2 toggles
                                // between the rows by adding or subtracting 4.
                                if (Input.isPressed(1)) {
                                    if (slotSelection < 4) {
                                        skillState = 0;
                                        break;
                                    }
                                    slotSelection -= 4;
                                    break;
                                }
                                if (Input.isPressed(2)) {
                                    slotSelection = slotSelection < 4 ? (byte) (slotSelection + 4) : (byte) (slotSelection - 4);
                                    break;
                                }
                                // Left and right walk slots 0 to 7: left from slot 0 returns to
                                // the tab and right wraps from 7 to 0. selectionRect is reset so
                                // the preview animation restarts.
                                if (!Input.isPressed(4) && !Input.isPressed(256)) {
                                    if (!Input.isPressed(8) && !Input.isPressed(1024)) {
                                        if (Input.isPressed(131072)) {
                                            skillState = 0;
                                            slotSelection = -1;
                                        }
                                        break;
                                    }
                                    slotSelection = slotSelection < 7 ? (byte) (slotSelection + 1) : (byte) 0;
                                    selectionRect = new short[2];
                                    break;
                                }
                                if (--slotSelection == -1) {
                                    skillState = 0;
                                }
                                selectionRect = new short[2];
                                break;
                            case 1:
                                switch (skillMenuState) {
                                    case 0:
                                        if (Input.isPressed(1)) {
                                            if (slotSubSelection > 0) {
                                                slotSubSelection--;
                                            }
                                            break;
                                        }
                                        if (Input.isPressed(2)) {
                                            if (slotSubSelection < 2) {
                                                slotSubSelection++;
                                            }
                                            break;
                                        }
                                        if (Input.isPressed(327680)) {
                                            switch (slotSubSelection) {
                                                case 0:
                                                    // tryLevelUp's result indexes SkillNode.messages.
                                                    // Result 1, compared by reference with that element,
                                                    // opens the skill-point prompt instead of a message.
                                                    messageText = SkillNode.messages[Game.player.skills[slotSelection].tryLevelUp()];
                                                    if (messageText == SkillNode.messages[1]) {
                                                        skillPointPrompt = true;
                                                        break;
                                                    }
                                                    hasMessage = true;
                                                    skillSubState = 0;
                                                    break;
                                                case 1:
                                                    // A skill with 1 point cannot be reset; otherwise
                                                    // the 500-gold reset confirm (menu state 3) opens.
                                                    if (Game.player.skills[slotSelection].getPoints() == 1) {
                                                        messageText = "\u5f53\u524d\u7b49\u7ea7\u4e3a1,\u4e0d\u80fd\u6d17\u70b9!";
                                                        hasMessage = true;
                                                        skillSubState = 0;
                                                        break;
                                                    }
                                                    skillMenuState = 3;
                                                    break;
                                                case 2:
                                                    skillSubState = 0;
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        }
                                        if (Input.isPressed(131072)) {
                                            skillSubState = 0;
                                        }
                                        break;
                                    case 1:
                                        // Menu state 1 moves only to neighbouring enabled skills,
                                        // and menu state 2 picks shortcut 0 to 3 for changeSlot.
                                        if (Input.isPressed(4)) {
                                            if (slotSelection > 0 && Game.player.skills[slotSelection - 1].isEnabled()) {
                                                slotSelection--;
                                            }
                                            break;
                                        }
                                        if (Input.isPressed(8)) {
                                            if (slotSelection < 7 && Game.player.skills[slotSelection + 1].isEnabled()) {
                                                slotSelection++;
                                            }
                                            break;
                                        }
                                        if (Input.isPressed(131072)) {
                                            skillMenuState = 0;
                                        }
                                        break;
                                    case 2:
                                        if (Input.isPressed(1)) {
                                            if (slotDetailSelection > 0) {
                                                slotDetailSelection--;
                                            }
                                            break;
                                        }
                                        if (Input.isPressed(2)) {
                                            if (slotDetailSelection < 3) {
                                                slotDetailSelection++;
                                            }
                                            break;
                                        }
                                        if (Input.isPressed(131072)) {
                                            skillMenuState = 0;
                                            break;
                                        }
                                        if (Input.isPressed(327680)) {
                                            Game.player.skills[slotSelection].changeSlot(slotDetailSelection);
                                            messageText = "\u8bbe\u7f6e\u5feb\u6377\u952e\u6210\u529f!";
                                            hasMessage = true;
                                            skillMenuState = 0;
                                        }
                                        break;
                                    case 3:
                                        if (Input.isPressed(327680)) {
                                            // A reset costs 500 gold, needs at least that much,
                                            // and calls refund on the skill.
                                            if (Game.player.gold >= 500) {
                                                Game.player.gold -= 500;
                                                Game.player.skills[slotSelection].refund();
                                                skillSubState = 0;
                                                break;
                                            }
                                            messageText = "\u91d1\u5e01\u4e0d\u8db3!";
                                            hasMessage = true;
                                            break;
                                        }
                                        if (Input.isPressed(131072)) {
                                            skillSubState = 0;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 2:
                        if (Input.isPressed(327680)) {
                            // Learning calls upgrade; when it returns false, the skill-point
                            // prompt opens.
                            if (Game.player.skills[slotSelection].upgrade()) {
                                messageText = " \u5b66\u4e60\u6210\u529f,\u8be5\u6280\u80fd\u5df2\u5f00\u542f";
                                skillState = 1;
                                hasMessage = true;
                                break;
                            }
                            skillPointPrompt = true;
                            break;
                        }
                        if (Input.isPressed(131072)) {
                            skillState = 1;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 5:
                updateCompanion();
                break;
            case 6:
                // System frame. In state 0, confirm or key 2 enters the rows at row 0; 4/32 goes
                // to frame 5, or to 1 when Game.compactMenu is set, and 8/128 goes to frame 1.
                if (hasMessage) {
                    if (!Input.isPressed(131072) && !Input.isPressed(327680)) {
                        break;
                    }
                    hasMessage = false;
                    break;
                }
                switch (systemState) {
                    case 0:
                        if (!Input.isPressed(327680) && !Input.isPressed(2)) {
                            if (Input.isPressed(131072)) {
                                Game.setState(Game.state);
                                break;
                            }
                            if (!Input.isPressed(4) && !Input.isPressed(32)) {
                                if (!Input.isPressed(8) && !Input.isPressed(128)) {
                                    break;
                                }
                                setFrame(1);
                                break;
                            }
                            if (Game.compactMenu) {
                                setFrame(1);
                                break;
                            }
                            setFrame(5);
                            break;
                        }
                        systemState = 1;
                        systemSubState = 0;
                        systemCursor = 0;
                        break;
                    case 1:
                        switch (systemSubState) {
                            case 0:
                                // Rows 0 to 7: moving back from row 0 returns focus to the tab,
                                // and moving forward stops at the last row.
                                if (!Input.isPressed(1) && !Input.isPressed(4)) {
                                    if (!Input.isPressed(2) && !Input.isPressed(8)) {
                                        if (Input.isPressed(327680)) {
                                            // Row 0 opens the store picker through openStore, and
                                            // row 1 opens the storage picker, which is refused
                                            // below stage 3 as in openStore. Rows 2 and 3 open the
                                            // auto-potion confirm, 4 and 5 the music confirm, 6
                                            // the help page and 7 the quit confirm.
                                            switch (systemCursor) {
                                                case 0:
                                                    openStore();
                                                    break;
                                                case 1:
                                                    if (Game.stageIndex < 3) {
                                                        messageText = "\u5bf9\u4e0d\u8d77,\u4ed3\u5e93\u5728\u8bd5\u73a9\u7ed3\u675f\u540e\u624d\u80fd\u6253\u5f00\uff01";
                                                        hasMessage = true;
                                                        break;
                                                    }
                                                    systemSubState = 5;
                                                    storeCursor = 0;
                                                    break;
                                                case 2:
                                                case 3:
                                                    systemSubState = 2;
                                                    break;
                                                case 4:
                                                case 5:
                                                    systemSubState = 1;
                                                    break;
                                                case 6:
                                                    MainMenuScreen.loadHelpImage();
                                                    systemSubState = 6;
                                                    break;
                                                case 7:
                                                    systemSubState = 3;
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        }
                                        if (Input.isPressed(131072)) {
                                            systemState = 0;
                                            systemCursor = -1;
                                        }
                                        break;
                                    }
                                    if (systemCursor < systemFrames.length - 1) {
                                        systemCursor++;
                                    }
                                    break;
                                }
                                if (--systemCursor == -1) {
                                    systemState = 0;
                                }
                                break;
                            case 1:
                                if (Input.isPressed(327680)) {
                                    // Row 4 turns music on only when it is off, starting the first
                                    // music player; row 5 stops the music and mutes SoundManager.
                                    if (systemCursor == 4 && !Game.musicOn) {
                                        Game.musicOn = true;
                                        SoundManager.setMusicPlayer(Game.soundManager.musicPlayers[0]);
                                        SoundManager.playMusic();
                                        SoundManager.muted = false;
                                        systemSubState = 0;
                                        break;
                                    }
                                    if (systemCursor == 5) {
                                        Game.musicOn = false;
                                        SoundManager.stopMusic();
                                        SoundManager.muted = true;
                                        systemSubState = 0;
                                    }
                                    break;
                                }
                                if (Input.isPressed(131072)) {
                                    systemSubState = 0;
                                }
                                break;
                            case 2:
                                if (Input.isPressed(327680)) {
                                    if (systemCursor == 2) {
                                        Game.autoPotion = true;
                                        systemSubState = 0;
                                        break;
                                    }
                                    if (systemCursor == 3) {
                                        Game.autoPotion = false;
                                        systemSubState = 0;
                                    }
                                    break;
                                }
                                if (Input.isPressed(131072)) {
                                    systemSubState = 0;
                                }
                                break;
                            case 3:
                                // Quitting releases the game resources, requests a collection and
                                // switches Game to state 2, the same path used by frame 20 and by
                                // the return confirm of frame 16.
                                if (Input.isPressed(327680)) {
                                    Game.releaseResources();
                                    System.gc();
                                    Game.setState((byte) 2);
                                    break;
                                }
                                if (Input.isPressed(131072)) {
                                    systemSubState = 0;
                                }
                                break;
                            case 4:
                                // Both pickers toggle storeCursor between 0 and 1. The store
                                // picker opens frame 7 with shopAction 0 on catalogue row 6 or
                                // with shopAction 1; the storage picker uses 2 or 3.
                                if (Input.isPressed(1)) {
                                    storeCursor = storeCursor > 0 ? (byte) (storeCursor - 1) : (byte) 1;
                                    break;
                                }
                                if (Input.isPressed(2)) {
                                    storeCursor = storeCursor <= 0 ? (byte) (storeCursor + 1) : (byte) 0;
                                    break;
                                }
                                if (Input.isPressed(131072)) {
                                    storeCursor = -1;
                                    systemSubState = 0;
                                    break;
                                }
                                if (Input.isPressed(327680)) {
                                    if (storeCursor == 0) {
                                        shopAction = 0;
                                        shopIndex = 6;
                                        setFrame(7);
                                    } else {
                                        shopAction = 1;
                                        setFrame(7);
                                    }
                                }
                                break;
                            case 5:
                                if (Input.isPressed(1)) {
                                    storeCursor = storeCursor > 0 ? (byte) (storeCursor - 1) : (byte) 1;
                                    break;
                                }
                                if (Input.isPressed(2)) {
                                    storeCursor = storeCursor <= 0 ? (byte) (storeCursor + 1) : (byte) 0;
                                    break;
                                }
                                if (Input.isPressed(131072)) {
                                    storeCursor = -1;
                                    systemSubState = 0;
                                    break;
                                }
                                if (Input.isPressed(327680)) {
                                    if (storeCursor == 0) {
                                        shopAction = 2;
                                        setFrame(7);
                                    } else {
                                        shopAction = 3;
                                        setFrame(7);
                                    }
                                }
                                break;
                            case 6:
                                if (Input.isPressed(131072)) {
                                    MainMenuScreen.closeHelp();
                                    systemSubState = 0;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 7:
                updateShop();
                break;
            case 16:
                handleInput();
                break;
            case 20:
                // Frame 20 accepts only back.
                if (Input.isPressed(131072)) {
                    Game.releaseResources();
                    System.gc();
                    Game.setState((byte) 2);
                }
                break;
            case 23:
                updateStageEnd();
                break;
            case 24:
                switch (resultState) {
                    case 1:
                        // Result phase 1 leaves to Game state 4 once the icons have finished;
                        // resetFrame then clears the result fields without a frame switch.
                        if (resultDone && (Input.isPressed(327680) || Input.isPressed(131072))) {
                            Game.setState((byte) 4);
                            resetFrame();
                        }
                        break;
                    case 2:
                        // Code 65536 retries: the stage is reloaded, the map and the scene are
                        // reset, the player is moved to its spawn point and reset, and the
                        // interactables are cleared. Back instead moves on to the reward panel.
                        if (Input.isPressed(65536)) {
                            Game.reloadStage(Game.stageIndex);
                            GameMap.reset();
                            Game.scene.reset();
                            Game.player.attributes[8] = Game.player.spawnX;
                            Game.player.attributes[9] = Game.player.spawnY;
                            Game.setState((byte) 4);
                            resetFrame();
                            Game.player.resetForRetry();
                            General.interactables.removeAllElements();
                            break;
                        }
                        if (Input.isPressed(131072)) {
                            resultState = 3;
                        }
                        break;
                    case 4:
                        // Left or right flips the reward row. Row 0 adds rewardGold with a
                        // message; row 1 creates the item reward, or the equipment reward when
                        // rewardItemId is -1, for phase 5 to show.
                        if (!Input.isPressed(4) && !Input.isPressed(8)) {
                            if (Input.isPressed(327680)) {
                                if (rewardChoice == 0) {
                                    messageText = "\u4f60\u5df2\u83b7\u5f97" + rewardGold + "\u91d1\u5e01";
                                    Game.player.addGold(rewardGold);
                                    hasMessage = true;
                                } else if (rewardItemId != -1) {
                                    rewardItem = Item.create((short) 1, rewardItemId);
                                    Game.player.addToInventory(rewardItem, true);
                                } else if (rewardEquipId != -1) {
                                    rewardItem = Item.create((short) 0, rewardEquipId);
                                    Game.player.addEquipment(rewardItem, true);
                                }
                                resultState = 5;
                            }
                            break;
                        }
                        rewardChoice = (byte) ((rewardChoice + 1) % 2);
                        break;
                    case 5:
                        // Phase 5 leaves with any key while the gold message is shown, or with
                        // confirm after an item reward.
                        if (hasMessage) {
                            if (Input.anyPressed()) {
                                hasMessage = false;
                                messageText = "";
                                Game.setState(Game.state);
                            }
                            break;
                        }
                        if (Input.isPressed(327680)) {
                            Game.setState(Game.state);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 25: {
                // Paid-shop frame: back returns to Game state 4.
                if (hasMessage) {
                    if (!Input.isPressed(131072) && !Input.isPressed(327680)) {
                        break;
                    }
                    hasMessage = false;
                    messageText = "";
                    break;
                }
                if (Input.isPressed(131072)) {
                    Game.setState((byte) 4);
                    break;
                }
                Input.isPressed(327680);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Clears the fields of a frame being left. It runs from setFrame after classVal already names
     * the next frame, and from resetFrame with the current frame; case 7 therefore keeps
     * shopAction only when the next frame is 6.
     */
    private static void releaseFrame(int frame) {
        switch (frame) {
            case -22:
                shopModeCursor = 0;
                storageMode = 0;
                break;
            case -16:
                clearShopCache();
                break;
            case 2:
                categoryIndex = -1;
                itemIndex = -1;
                actionIndex = -1;
                selectedItem = null;
                appraisedItem = null;
                bagOffset = 0;
                pageCount = 0;
                pageIndex = 0;
                break;
            case 3:
                itemIndex = -1;
                actionIndex = -1;
                selectedItem = null;
                pageCount = 0;
                pageIndex = 0;
                break;
            case 5:
                unitCursor = -1;
                shownCompanion = null;
                companionState = 0;
                break;
            case 7:
                pageCount = 0;
                pageIndex = 0;
                if (classVal != 6) {
                    shopAction = 0;
                }
                shopItem = null;
                shopTab = 0;
                break;
            case 16:
                selectionRect = new short[2];
                panelReady = false;
                // Dropping the Bar image here pairs with resetToStart, which loads it again when
                // it is null.
                MainMenuScreen.barImage = null;
                break;
            case 24:
                StageResult.pending = false;
                giftFrames = 0;
                rewardItemId = 0;
                rewardEquipId = 0;
                rewardGold = 0;
                rewardChoice = 0;
                resultDone = false;
                rewardItem = null;
                selectionRect = new short[2];
                resultReady = false;
                starCount = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Map frame: the cursor sits at the stage's fixed point from menuTexts until the player has a
     * position, then at the player's coordinates shifted right by 4, that is divided by 16. A
     * coordinate of 1600 becomes 100, plus the panel offset of 64.
     */
    private static void renderMap(Graphics g) {
        drawLayout(g, 29);
        drawLayout(g, 0);
        AnimationRenderer.drawSprite(g, 0, 6);
        if (!Game.player.positioned) {
            drawCursorAt(g, menuTexts[Game.stageIndex * 2] + 64 - AnimationRenderer.originX, menuTexts[Game.stageIndex * 2 + 1] + 91 - AnimationRenderer.originY);
        } else {
            drawCursorAt(g, (Game.player.attributes[8] >> 4) + 64 - AnimationRenderer.originX, (Game.player.attributes[9] >> 4) + 91 - AnimationRenderer.originY);
        }
        switch (mapState) {
            case 0:
                UiRenderer.drawFocus(g, 0, 6);
                break;
            default:
                break;
        }
    }

    /**
     * Builds itemLists[4] from the equipped table and counts set pieces. Keys are sorted by
     * template index, then each worn key from counters[22] to counters[26] is swapped to the front
     * in slot order, so worn pieces lead the grid. The whole itemLists array is replaced, leaving
     * the bag lists null until buildInventoryLists runs again.
     */
    public static void buildEquipmentList() {
        bagState = 1;
        bagState = 0;
        itemLists = new int[5][];
        Enumeration keys = Game.player.equipped.keys();
        int[] ids = new int[Game.player.equipped.size()];
        int count = 0;
        while (keys.hasMoreElements()) {
            ids[count] = Integer.parseInt((String) keys.nextElement());
            count++;
        }
        itemLists[4] = new int[count];
        System.arraycopy(ids, 0, itemLists[4], 0, count);
        int[] sorted = itemLists[4];
        int[] templateIds = new int[sorted.length];
        // Template indexes sit in a parallel array, and every swap moves the key and its template
        // together, so the pairs stay aligned.
        for (int i = 0; i < templateIds.length; i++) {
            templateIds[i] = ((Item) Game.player.equipped.get("" + sorted[i])).getIndex();
        }
        // sort by template id
        for (int i = 1; i < sorted.length; i++) {
            for (int j = sorted.length - 1; j >= i; j--) {
                if (templateIds[j] < templateIds[j - 1]) {
                    int tmp = templateIds[j - 1];
                    templateIds[j - 1] = templateIds[j];
                    templateIds[j] = tmp;
                    int tmpKey = sorted[j - 1];
                    sorted[j - 1] = sorted[j];
                    sorted[j] = tmpKey;
                }
            }
        }
        // move equipped pieces to the front
        int front = 0;
        // counters[22 + slot] holds the key worn in that slot, or -1. front counts the keys
        // already moved, so later searches skip them.
        for (int slot = 0; slot < 5; slot++) {
            if (Game.player.counters[slot + 22] != -1) {
                for (int j = sorted.length - 1; j >= front; j--) {
                    if (sorted[j] == Game.player.counters[slot + 22]) {
                        int tmp = sorted[front];
                        sorted[front] = sorted[j];
                        sorted[j] = tmp;
                        front++;
                        break;
                    }
                }
            }
        }
        setCounts = new int[5];
        // Only pieces with attributes[6] == 1 and attributes[1] below 25 count. The set is
        // attributes[1] % 5, so attributes[1] = 7 adds to setCounts[2].
        for (int i = 0; i < count; i++) {
            Item piece = (Item) Game.player.equipped.get("" + itemLists[4][i]);
            if (piece.attributes[6] == 1 && piece.attributes[1] < 25) {
                if (piece.attributes[1] % 5 == 0) {
                    setCounts[0]++;
                } else if (piece.attributes[1] % 5 == 1) {
                    setCounts[1]++;
                } else if (piece.attributes[1] % 5 == 2) {
                    setCounts[2]++;
                } else if (piece.attributes[1] % 5 == 3) {
                    setCounts[3]++;
                } else if (piece.attributes[1] % 5 == 4) {
                    setCounts[4]++;
                }
            }
        }
    }

    /**
     * Companion frame: draws the shown companion's counters[0] and counters[6], a bar of
     * counters[15] over counters[16], and two texts indexed by counters[17] + 1, so -1 maps to
     * entry 0. A lock is then drawn over each roster row the player does not own.
     */
    private static void renderCompanion(Graphics g) {
        drawLayout(g, 5);
        drawLayout(g, 0);
        if (companionState == 0) {
            AnimationRenderer.drawSprite(g, 0, 6);
            UiRenderer.drawFocus(g, 0, 6);
        }
        UiRenderer.drawNumber(g, Game.player.gold, 5, 30, true);
        if (shownCompanion != null) {
            short[] rect = AnimationRenderer.getBounds(5, 25);
            shownCompanion.getAnimation().draw(g, 1, selectionRect, rect[0] + rect[2] / 2 - AnimationRenderer.originX, rect[3] / 2 + rect[1] + 12 - AnimationRenderer.originY, false);
            UiRenderer.drawNumber(g, shownCompanion.counters[0], 5, 26, true);
            UiRenderer.drawNumber(g, shownCompanion.counters[6], 5, 27, true);
            UiRenderer.drawBar(g, 5, 28, 127, shownCompanion.counters[15] * 127 / shownCompanion.counters[16], 16695627, 8213508, 8, false);
            UiRenderer.drawLabel(g, shownCompanion.counters[15] + "/" + shownCompanion.counters[16], 5, 28);
            AnimationRenderer.drawText(g, General.elementNames[shownCompanion.counters[17] + 1], 5, 29, 20, 16777215, 0);
            AnimationRenderer.drawText(g, General.skillEffects[shownCompanion.counters[17] + 1], 5, 24, 20, 16777215, 0);
            // A marker appears when the player's summoned mount is this companion, compared by
            // attributes[0].
            if (Game.player.activeMount != null && Game.player.activeMount.summoned && Game.player.activeMount.attributes[0] == shownCompanion.attributes[0]) {
                AnimationRenderer.drawSprite(g, 5, 32);
            }
        }
        AnimationRenderer.drawSprite(g, 5, unitCursor + 17);
        // The loop also makes the companion under unitCursor the shown one for the next draw.
        for (int i = 0; i < companionCount; i++) {
            General companion = (General) General.roster.get(String.valueOf(companionIds[i]));
            AnimationRenderer.getBounds(5, i + 17);
            if (Game.player.companions.get(String.valueOf(companionIds[i])) == null) {
                AnimationRenderer.drawSprite(g, 5, i + 33);
            }
            if (i == unitCursor) {
                shownCompanion = companion;
            }
        }
        // In state 1 sub-state 0, the row focus and the unlock prompt are drawn; in sub-state 1,
        // the action menu or the dismiss confirm.
        switch (companionState) {
            case 1:
                switch (companionSubState) {
                    case 0:
                        UiRenderer.drawFocus(g, 5, unitCursor + 17);
                        if (unlockPrompt) {
                            drawLayout(g, 20);
                            AnimationRenderer.drawText(g, "\u662f\u5426\u7acb\u5373\u89e3\u9501\u8be5\u6b66\u5c06", 20, 4, 17, 62203, 0);
                        }
                        break;
                    case 1:
                        switch (companionAction) {
                            case 0:
                                AnimationRenderer.drawSprite(g, 5, companionMenuCursor + 22);
                                UiRenderer.drawFocus(g, 5, companionMenuCursor + 22);
                                break;
                            case 4:
                                drawLayout(g, 20);
                                AnimationRenderer.drawText(g, "\u526f\u5c06\u662f\u5426\u56de\u8425?", 20, 4, 17, 62203, 0);
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        if (hasMessage) {
            UiRenderer.drawTitleBar(g, messageText);
        }
    }

    /**
     * Releases the current frame's fields without switching frames and resets the exchange and
     * paging positions; the result frame calls it when returning to play.
     */
    public static void resetFrame() {
        releaseFrame(classVal);
        exchangeCursor = 0;
        exchangeScroll = 0;
        pageCount = 0;
        pageIndex = 0;
    }

    /**
     * Shop frame. The data source depends on shopAction: the catalogue for 0, the player's
     * inventory or equipped table for 1 and 2, and MainMenuScreen's storage tables for 3. shopItem
     * is refreshed here from itemCursor on every draw, so updateShop trades the item shown; the
     * grid holds 16 cells a page.
     */
    private static void renderShop(Graphics g) {
        drawLayout(g, 7);
        AnimationRenderer.drawOutlinedText(g, shopPrices[shopAction], 7, 55, 17, 16777215, 3327);
        UiRenderer.drawNumber(g, Game.player.gold, 7, 52, true);
        if (shopTab != -1) {
            AnimationRenderer.drawSprite(g, 7, shopTab + 10);
            if (itemCursor != -1) {
                AnimationRenderer.drawSprite(g, 7, itemCursor % 16 + 16);
                if (itemCursor < shopLists[shopTab].length) {
                    if (shopAction == 0) {
                        // Buying creates a fresh item, with first argument 1 on tab 0 and 0 on the
                        // equipment tabs, as the reward code does for items and equipment.
                        shopItem = Item.create(shopTab == 0 ? (short) 1 : (short) 0, shopLists[shopTab][itemCursor]);
                    } else if (shopAction != 1 && shopAction != 2) {
                        if (shopAction == 3) {
                            shopItem = (Item) (shopTab == 0 ? MainMenuScreen.savedEntries.get("" + shopLists[shopTab][itemCursor]) : MainMenuScreen.entriesById.get("" + shopLists[shopTab][itemCursor]));
                        }
                    } else {
                        shopItem = (Item) (shopTab == 0 ? Game.player.inventory.get("" + shopLists[shopTab][itemCursor]) : Game.player.equipped.get("" + shopLists[shopTab][itemCursor]));
                    }
                    if (shopItem != null) {
                        // Selling shows half the price, matching the gold that updateShop pays.
                        UiRenderer.drawNumber(g, shopAction == 1 ? shopItem.getPrice() >> 1 : shopItem.getPrice(), 7, 50, true);
                        AnimationRenderer.drawText(g, (shopTab != 0 ? "  " + shopItem.getName() + "&" : "")
                                + shopItem.getInfo(true), 7, 51, 20, 62203, 0);
                    }
                }
            }
            int pages;
            // Pages are the list length over 16, rounded up: 17 entries give 2 pages, and the bar
            // appears only with more than one page.
            if (shopLists[shopTab].length % 16 == 0) {
                pages = shopLists[shopTab].length / 16;
            } else {
                pages = shopLists[shopTab].length / 16 + 1;
            }
            pageCount = pages;
            if (pages > 1) {
                UiRenderer.drawProgressBar(g, 7, 53, pageIndex, pageCount);
            }
            for (int i = pageIndex * 16; i < shopLists[shopTab].length && i < (pageIndex + 1) * 16; i++) {
                short icon;
                Item entry;
                if (shopAction == 0) {
                    icon = shopTab == 0 ? GameData.itemInfo[shopLists[shopTab][i]][0] : GameData.equipmentInfo[shopLists[shopTab][i]][0];
                    entry = null;
                } else if (shopAction == 3) {
                    entry = (Item) (shopTab == 0 ? MainMenuScreen.savedEntries.get("" + shopLists[shopTab][i]) : MainMenuScreen.entriesById.get("" + shopLists[shopTab][i]));
                    icon = -1;
                } else if (shopAction != 1 && shopAction != 2) {
                    entry = null;
                    icon = -1;
                } else {
                    entry = (Item) (shopTab == 0 ? Game.player.inventory.get("" + shopLists[shopTab][i]) : Game.player.equipped.get("" + shopLists[shopTab][i]));
                    icon = -1;
                }
                // Owned entries show their icon, a stack count on tab 0, an outline when
                // attributes[7] is non-zero and the equipped mark when attributes[6] is 1.
                // Catalogue entries show only the template icon.
                if (entry != null) {
                    short entryIcon = entry.getIcon();
                    int part = i % 16 + 16;
                    if (entry.attributes[7] != 0) {
                        short[] rect = AnimationRenderer.getBounds(7, part);
                        g.setColor(16764536);
                        g.drawRectOutline(rect[0] + 1 - AnimationRenderer.originX, rect[1] + 1 - AnimationRenderer.originY, rect[2] - 2, rect[3] - 2);
                    }
                    UiRenderer.drawIcon(g, 7, part, entryIcon);
                    if (shopTab == 0) {
                        UiRenderer.drawLabel(g, String.valueOf(entry.attributes[2]), 7, part);
                    }
                    if (entry.attributes[6] == 1) {
                        short[] rect = AnimationRenderer.getBounds(7, part);
                        g.drawImageAligned(Game.equippedMark, rect[0] + rect[2] - AnimationRenderer.originX, rect[3] + rect[1] - AnimationRenderer.originY, 40);
                    }
                } else {
                    UiRenderer.drawIcon(g, 7, i % 16 + 16, icon);
                }
            }
            if (shopState == 0) {
                UiRenderer.drawFocus(g, 7, shopTab + 10);
            } else if (shopState == 1) {
                UiRenderer.drawFocus(g, 7, itemCursor % 16 + 16);
            }
        }
        switch (shopState) {
            case 2:
                // On tab 0 the confirm panel shows the quantity and the total, half of it when
                // selling: a price of 35 times 3 shows 52. Other tabs show a yes/no question.
                if (shopTab == 0) {
                    drawLayout(g, 18);
                    AnimationRenderer.drawText(g, shopPrices[shopAction], 18, 4, 17, 62203, 0);
                    AnimationRenderer.drawText(g, shopItem.getName(), 18, 5, 17, 62203, 0);
                    AnimationRenderer.drawText(g, "" + tradeAmount, 18, 6, 17, 62203, 0);
                    AnimationRenderer.drawText(g, shopAction == 1 ? "" + shopItem.getPrice() * tradeAmount / 2 : "" + shopItem.getPrice() * tradeAmount, 18, 7, 17, 62203, 0);
                    break;
                }
                drawLayout(g, 20);
                AnimationRenderer.drawText(g, "\u662f\u5426\u786e\u8ba4" + shopPrices[shopAction] + "\u8be5\u7269\u54c1?", 20, 4, 17, 62203, 0);
                break;
            default:
                break;
        }
        if (hasMessage) {
            UiRenderer.drawTitleBar(g, messageText);
        }
    }

    /**
     * Shop-mode picker: two rows in layout 27, or in layout 28 in storage mode.
     */
    private static void renderShopMode(Graphics g) {
        drawLayout(g, storageMode == 1 ? 28 : 27);
        AnimationRenderer.drawSprite(g, storageMode != 1 ? 27 : 28, shopModeCursor + 2);
        if (hasMessage) {
            UiRenderer.drawTitleBar(g, messageText);
        }
    }

    /**
     * Reports whether a pending dialog holds the game. It returns true while pendingDialog is 0 or
     * more and slot effect 4 is absent or finished. Confirm clears the dialog unless dialogLocked
     * is set, but that call still returns true, so play resumes only on the following call.
     */
    public static boolean isBusy() {
        boolean busy = false;
        if (pendingDialog >= 0 && (SpecialEffect.slotEffects[4] == null || SpecialEffect.slotEffects[4].isFinished())) {
            if (Input.isPressed(327680) && !dialogLocked) {
                pendingDialog = -1;
                dialogLocked = false;
            }
            busy = true;
        }
        return busy;
    }

    /**
     * Map frame input: 4/32 goes to the companion frame 5, or to the status frame 1 when
     * Game.compactMenu is set, and 8/128 goes to the system frame 6.
     */
    private static void updateMap() {
        if (hasMessage) {
            if (Input.isPressed(131072) || Input.isPressed(327680)) {
                hasMessage = false;
                messageText = "";
            }
        } else {
            switch (mapState) {
                case 0:
                    if (!Input.isPressed(2) && !Input.isPressed(327680)) {
                        if (Input.isPressed(131072)) {
                            if (Game.state == 19) {
                                Game.setState((byte) 4);
                                break;
                            }
                            Game.setState(Game.state);
                            break;
                        }
                        if (!Input.isPressed(4) && !Input.isPressed(32)) {
                            if (!Input.isPressed(8) && !Input.isPressed(128)) {
                                break;
                            }
                            setFrame(6);
                            break;
                        }
                        if (Game.compactMenu) {
                            setFrame(1);
                            break;
                        }
                        setFrame(5);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Equipment frame: the grid of eight per page, the five worn slots, the set-bonus texts and
     * the hero. As in the bag, selectedItem is picked here for the update code.
     */
    private static void renderEquipment(Graphics g) {
        drawLayout(g, 3);
        drawLayout(g, 0);
        AnimationRenderer.drawSprite(g, 0, 4);
        // noSelection is true when there is no cursor or the cursor is past the list, which tells
        // the detail panel not to describe a stale selectedItem.
        boolean noSelection = itemIndex == -1 || itemIndex >= Game.player.equipped.size();
        UiRenderer.drawItemDetail(g, selectedItem, noSelection);
        UiRenderer.drawNumber(g, Game.player.gold, 3, 62, true);
        UiRenderer.drawEquipped(g, 30, Game.player.counters[22]);
        UiRenderer.drawEquipped(g, 31, Game.player.counters[23]);
        UiRenderer.drawEquipped(g, 32, Game.player.counters[24]);
        UiRenderer.drawEquipped(g, 33, Game.player.counters[25]);
        UiRenderer.drawEquipped(g, 34, Game.player.counters[26]);
        int pages;
        if (itemLists[4].length % 8 == 0) {
            pages = itemLists[4].length / 8;
        } else {
            pages = itemLists[4].length / 8 + 1;
        }
        pageCount = pages;
        if (pages > 1) {
            UiRenderer.drawProgressBar(g, 3, 63, pageIndex, pageCount);
        }
        for (int i = pageIndex * 8; i < itemLists[4].length && i < (pageIndex + 1) * 8; i++) {
            Item piece = (Item) Game.player.equipped.get("" + itemLists[4][i]);
            int part = i % 8 + 53;
            UiRenderer.drawIcon(g, 3, part, piece.getIcon());
            if (piece.attributes[6] == 1) {
                short[] rect = AnimationRenderer.getBounds(3, part);
                g.drawImageAligned(Game.equippedMark, rect[0] + rect[2] - AnimationRenderer.originX, rect[3] + rect[1] - AnimationRenderer.originY, 40);
            }
            if (itemIndex == i) {
                selectedItem = piece;
            }
        }
        boolean hasSet = false;
        for (int i = 0; i < 5; i++) {
            // Only a set with three or more pieces shows its texts. The sprite pairs 65/68, 66/69
            // and 67/70 mark the tiers reached at 3, 4 and 5 pieces: 4 pieces draw 65 and 66 and
            // leave 70. The texts are hidden in bagState 5, whose panel covers them.
            if (setCounts[i] >= 3) {
                hasSet = true;
                break;
            }
        }
        if (hasSet && bagState != 5) {
            for (int i = 0; i < 5; i++) {
                if (setCounts[i] >= 3) {
                    AnimationRenderer.drawText(g, skillEffects[i][0], 3, 61, 20, 62203, 0);
                    AnimationRenderer.drawText(g, skillEffects[i][1], 3, 38, 20, 62203, 0);
                    AnimationRenderer.drawText(g, skillEffects[i][2], 3, 40, 20, 62203, 0);
                    if (setCounts[i] == 3) {
                        AnimationRenderer.drawSprite(g, 3, 65);
                        AnimationRenderer.drawSprite(g, 3, 69);
                        AnimationRenderer.drawSprite(g, 3, 70);
                    } else if (setCounts[i] == 4) {
                        AnimationRenderer.drawSprite(g, 3, 65);
                        AnimationRenderer.drawSprite(g, 3, 66);
                        AnimationRenderer.drawSprite(g, 3, 70);
                    } else if (setCounts[i] == 5) {
                        AnimationRenderer.drawSprite(g, 3, 65);
                        AnimationRenderer.drawSprite(g, 3, 66);
                        AnimationRenderer.drawSprite(g, 3, 67);
                    }
                }
            }
        } else {
            AnimationRenderer.drawSprite(g, 3, 68);
            AnimationRenderer.drawSprite(g, 3, 69);
            AnimationRenderer.drawSprite(g, 3, 70);
        }
        short[] heroRect = AnimationRenderer.getBounds(3, 29);
        Game.player.getAnimation().draw(g, 0, selectionRect, heroRect[0] + heroRect[2] - 30 - AnimationRenderer.originX, heroRect[3] + heroRect[1] - AnimationRenderer.originY, false);
        switch (bagState) {
            case 0:
                UiRenderer.drawFocus(g, 0, 4);
                break;
            case 1: {
                AnimationRenderer.drawSprite(g, 3, itemIndex % 8 + 20);
                UiRenderer.drawFocus(g, 3, itemIndex % 8 + 20);
                short[] rect = AnimationRenderer.getBounds(3, itemIndex % 8 + 20);
                if (itemIndex < itemLists[4].length) {
                    String text = selectedItem.getName() + ":" + selectedItem.getDescription()
                            + "\u4e3b\u89d2\u6240\u9700\u7b49\u7ea7" + selectedItem.getRequiredLevel() + "\u7ea7";
                    // restart scrolling when the tooltip text changes
                    if (!AnimationRenderer.lastText.equals(text)) {
                        AnimationRenderer.scrollPos = 0;
                        AnimationRenderer.lastText = text;
                        AnimationRenderer.lastTime = System.currentTimeMillis();
                    }
                    int textHeight;
                    // Cells in columns 0 to 3 put the tooltip to their right and the others to
                    // their left, three cells wide and two tall.
                    if (itemIndex % 8 <= 3) {
                        EngineUtils.drawPanel(g, rect[0] + rect[2] * 2 - 5 - AnimationRenderer.originX, rect[1] - AnimationRenderer.originY, rect[2] * 3 + 8, rect[3] * 2, 153,
                                -16777216);
                        textHeight = TextBoxRenderer.drawTextBox(g, text, AnimationRenderer.scrollPos, rect[0] + rect[2] * 2 - 5 - AnimationRenderer.originX + 1, rect[1] - AnimationRenderer.originY + 1,
                                rect[2] * 3 - 2 + 8, rect[3] * 2 - 2, 20, 62203);
                    } else {
                        EngineUtils.drawPanel(g, rect[0] - AnimationRenderer.originX - rect[2] * 3, rect[1] - AnimationRenderer.originY, rect[2] * 3 + 8, rect[3] * 2, 153,
                                -16777216);
                        textHeight = TextBoxRenderer.drawTextBox(g, text, AnimationRenderer.scrollPos, rect[0] - rect[2] * 3 - AnimationRenderer.originX + 1, rect[1] - AnimationRenderer.originY + 1,
                                rect[2] * 3 - 2 + 8, rect[3] * 2 - 2, 20, 62203);
                    }
                    // Text taller than the box scrolls up one pixel per draw after
                    // AnimationRenderer.scrollDelay milliseconds, and starts again from the bottom
                    // edge once it has scrolled out completely.
                    if (textHeight > rect[3] * 2 && System.currentTimeMillis() - AnimationRenderer.lastTime >= AnimationRenderer.scrollDelay) {
                        AnimationRenderer.scrollPos--;
                    }
                    if (-AnimationRenderer.scrollPos > textHeight) {
                        AnimationRenderer.scrollPos = rect[3] * 2;
                    }
                }
                break;
            }
            case 3:
                // The action menu (frame 12) is placed beside the selected cell and raised by
                // three cell heights through drawLayoutBeside.
                drawLayoutBeside(g, 12, 3, itemIndex % 8 + 20);
                AnimationRenderer.drawPartAt(g, 12, actionIndex + 2, 3, itemIndex % 8 + 20, 5);
                UiRenderer.drawFocusAt(g, 12, actionIndex + 2, 3, itemIndex % 8 + 20);
                break;
            case 5: {
                drawLayout(g, 8);
                UiRenderer.drawIcon(g, 8, 9, selectedItem.getIcon());
                AnimationRenderer.drawText(g, selectedItem.getName(), 8, 10, 17, 62203, 10);
                StringBuffer buffer = new StringBuffer();
                // Strengthen panel: kind 0 shows stoneCounts[0] and stats[4], kind 4 shows
                // stoneCounts[2] and stats[6], and any other kind shows stoneCounts[1] and
                // stats[5], matching the stones and stats that updateEquipment changes.
                if (selectedItem.getKind() == 0) {
                    buffer.append("\u5df2\u6709\u653b\u51fb\u52fe\u7389" + stoneCounts[0] + "\u4e2a&");
                } else if (selectedItem.getKind() == 4) {
                    buffer.append("\u5df2\u6709\u66b4\u51fb\u52fe\u7389" + stoneCounts[2] + "\u4e2a&");
                } else {
                    buffer.append("\u5df2\u6709\u9632\u5fa1\u52fe\u7389" + stoneCounts[1] + "\u4e2a&");
                }
                buffer.append("\u5f53\u524d\u7b49\u7ea7\u4e3a" + selectedItem.attributes[4] + "\u7ea7");
                if (selectedItem.getKind() == 0) {
                    buffer.append("\u5f53\u524d\u653b\u51fb\u529b\u4e3a" + selectedItem.stats[4]);
                } else if (selectedItem.getKind() == 4) {
                    buffer.append("\u5f53\u524d\u66b4\u51fb\u7387\u4e3a" + selectedItem.stats[6] + "%");
                } else {
                    buffer.append("\u5f53\u524d\u9632\u5fa1\u529b\u4e3a" + selectedItem.stats[5]);
                }
                AnimationRenderer.drawText(g, buffer.toString(), 8, 11, 20, 62203, 0);
                if (selectedItem.getKind() == 0) {
                    AnimationRenderer.drawText(g, "\u6b66\u5668\u653b\u51fb\u52a010%", 8, 12, 17, 62203, 10);
                    break;
                }
                if (selectedItem.getKind() == 4) {
                    AnimationRenderer.drawText(g, "\u6b66\u5668\u66b4\u51fb\u7387\u52a02%", 8, 12, 17, 62203, 10);
                    break;
                }
                AnimationRenderer.drawText(g, "\u6b66\u5668\u9632\u5fa1\u52a03", 8, 12, 17, 62203, 10);
                break;
            }
            default:
                break;
        }
        if (hasMessage) {
            UiRenderer.drawTitleBar(g, messageText);
        }
    }

    /**
     * Companion input. In state 0 the tab has focus, and 4/32 goes to the skill frame 4 while
     * 8/128 goes to the system frame 6. In state 1, sub-state 0 moves over rows 0 to 4 and
     * sub-state 1 runs the action chosen from the menu.
     */
    private static void updateCompanion() {
        if (hasMessage) {
            if (Input.isPressed(131072) || Input.isPressed(327680)) {
                hasMessage = false;
                messageText = "";
            }
        } else {
            switch (companionState) {
                case 0:
                    if (!Input.isPressed(2) && !Input.isPressed(327680)) {
                        if (Input.isPressed(131072)) {
                            Game.setState(Game.state);
                            break;
                        }
                        if (!Input.isPressed(4) && !Input.isPressed(32)) {
                            if (!Input.isPressed(8) && !Input.isPressed(128)) {
                                break;
                            }
                            setFrame(6);
                            break;
                        }
                        setFrame(4);
                        break;
                    }
                    companionState = 1;
                    companionSubState = 0;
                    selectionRect = new short[2];
                    unitCursor = 0;
                    break;
                case 1:
                    switch (companionSubState) {
                        case 0:
                            if (unlockPrompt) {
                                if (Input.isPressed(327680)) {
                                    setFrame(25);
                                } else if (!Input.isPressed(131072) && !Input.isPressed(5)) {
                                    break;
                                }
                                unlockPrompt = false;
                                break;
                            }
                            if (Input.isPressed(4)) {
                                // Rows wrap over 0 to 4. The old row's animation is handed to
                                // ResourceTable.refreshMarked unless it is row 0 or is flagged in
                                // Game.companionLoaded, and the new row's animation is loaded
                                // unless it is row 0 or already flagged. Row 0 never loads or
                                // releases an animation here.
                                byte previous = unitCursor;
                                unitCursor = unitCursor > 0 ? (byte) (unitCursor - 1) : (byte) 4;
                                selectionRect = new short[2];
                                // swap the loaded companion animation
                                if (previous != 0) {
                                    if (!Game.companionLoaded[previous]) {
                                        ResourceTable.refreshMarked(new int[]{Game.companionAnimIds[previous]}, Game.animations, Game.context);
                                    }
                                    if (unitCursor != 0 && !Game.companionLoaded[unitCursor]) {
                                        Game.loadAnimation(Game.companionAnimIds[unitCursor]);
                                    }
                                } else if (!Game.companionLoaded[unitCursor]) {
                                    Game.loadAnimation(Game.companionAnimIds[unitCursor]);
                                }
                                shownCompanion = (General) General.roster.get(String.valueOf(companionIds[unitCursor]));
                                break;
                            }
                            if (Input.isPressed(8)) {
                                byte previous = unitCursor;
                                unitCursor = unitCursor < 4 ? (byte) (unitCursor + 1) : (byte) 0;
                                selectionRect = new short[2];
                                if (previous != 0) {
                                    if (!Game.companionLoaded[previous]) {
                                        ResourceTable.refreshMarked(new int[]{Game.companionAnimIds[previous]}, Game.animations, Game.context);
                                    }
                                    if (unitCursor != 0 && !Game.companionLoaded[unitCursor]) {
                                        Game.loadAnimation(Game.companionAnimIds[unitCursor]);
                                    }
                                } else if (!Game.companionLoaded[unitCursor]) {
                                    Game.loadAnimation(Game.companionAnimIds[unitCursor]);
                                }
                                shownCompanion = (General) General.roster.get(String.valueOf(companionIds[unitCursor]));
                                break;
                            }
                            // Confirm on a row the player does not own shows a message on row 0
                            // and the unlock prompt on any other row. An owned row within
                            // companionCount opens the two-row action menu.
                            if (Input.isPressed(327680)) {
                                if (Game.player.companions.get(String.valueOf(companionIds[unitCursor])) == null) {
                                    if (unitCursor != 0) {
                                        unlockPrompt = true;
                                        break;
                                    }
                                    messageText = "\u526f\u5c06\u5c1a\u672a\u5f00\u542f!";
                                    hasMessage = true;
                                    break;
                                }
                                if (unitCursor < companionCount) {
                                    companionSubState = 1;
                                    companionAction = 0;
                                    companionMenuCursor = 0;
                                }
                                break;
                            }
                            // Key 1 or back returns focus to the tab.
                            if (!Input.isPressed(1) && !Input.isPressed(131072)) {
                                break;
                            }
                            companionState = 0;
                            unitCursor = -1;
                            break;
                        case 1:
                            switch (companionAction) {
                                case 0:
                                    // Menu rows 0 and 1 wrap; confirm sets companionAction to 2 to
                                    // deploy or to 4 to ask about dismissing. selectedCompanion
                                    // follows unitCursor on every tick.
                                    if (Input.isPressed(1)) {
                                        if (--companionMenuCursor == -1) {
                                            companionMenuCursor = 1;
                                        }
                                    } else if (Input.isPressed(2)) {
                                        if (++companionMenuCursor == 2) {
                                            companionMenuCursor = 0;
                                        }
                                    } else if (Input.isPressed(131072)) {
                                        companionSubState = 0;
                                    } else if (Input.isPressed(327680)) {
                                        if (companionMenuCursor == 0) {
                                            companionAction = 2;
                                        } else if (companionMenuCursor == 1) {
                                            companionAction = 4;
                                        }
                                    }
                                    selectedCompanion = unitCursor;
                                    break;
                                case 1:
                                    if (Input.isPressed(4)) {
                                        if (--unitCursor == -1) {
                                            unitCursor = companionCount;
                                        }
                                        break;
                                    }
                                    if (Input.isPressed(8)) {
                                        if (++unitCursor == companionCount) {
                                            unitCursor = 0;
                                        }
                                        break;
                                    }
                                    if (Input.isPressed(131072)) {
                                        companionSubState = 0;
                                    }
                                    break;
                                case 2:
                                    // Action 2 runs on the next tick without waiting for a key:
                                    // the result of deployCompanion picks the message, and the
                                    // menu returns to action 0.
                                    if (Game.player.deployCompanion((General) Game.player.companions.get(String.valueOf(companionIds[unitCursor])))) {
                                        messageText = "\u526f\u5c06\u51fa\u51fb\u6210\u529f!";
                                    } else {
                                        messageText = "\u526f\u5c06\u5df2\u7ecf\u51fa\u51fb!";
                                    }
                                    hasMessage = true;
                                    companionSubState = 1;
                                    companionAction = 0;
                                    break;
                                case 3:
                                    // Action 3 uses an item by key 4143; on success the companion
                                    // levels up, and the message depends on counters[17] being -1
                                    // with counters[0] of at least 5.
                                    if (Game.player.useItemByKey(4143) == 0) {
                                        shownCompanion.levelUp();
                                        if (shownCompanion.counters[17] == -1 && shownCompanion.counters[0] >= 5) {
                                            messageText = "\u5582\u517b\u6210\u529f\uff0c\u5ba0\u7269\u6210\u529f\u5b75\u5316!";
                                        } else {
                                            messageText = "\u5582\u517b\u6210\u529f\uff0c\u5ba0\u7269\u5347\u7ea7!";
                                        }
                                    } else if (Game.player.useItemByKey(4243) == 1) {
                                        messageText = "\u6ca1\u6709\u5ba0\u7269\u53e3\u7cae!";
                                    }
                                    hasMessage = true;
                                    companionSubState = 0;
                                    break;
                                case 4:
                                    // Confirm calls dismissMount, and back returns to the row
                                    // list.
                                    if (Input.isPressed(327680)) {
                                        messageText = "\u526f\u5c06\u56de\u8425\uff01";
                                        Game.player.dismissMount();
                                        hasMessage = true;
                                        companionSubState = 1;
                                        companionAction = 0;
                                        break;
                                    }
                                    if (Input.isPressed(131072)) {
                                        companionSubState = 0;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Bag frame drawing: the category tab, the 24-cell page of the chosen category with stack
     * counts, and the overlay of the current bagState. selectedItem is set here from itemIndex for
     * the update code.
     */
    private static void renderInventory(Graphics g) {
        drawLayout(g, 2);
        drawLayout(g, 0);
        AnimationRenderer.drawSprite(g, 0, 3);
        UiRenderer.drawNumber(g, Game.player.gold, 2, 62, true);
        if (bagState != 0) {
            if (categoryIndex != -1) {
                AnimationRenderer.drawSprite(g, 2, categoryIndex + 9);
            }
            int pages;
            if (itemLists[categoryIndex].length % 24 == 0) {
                pages = itemLists[categoryIndex].length / 24;
            } else {
                pages = itemLists[categoryIndex].length / 24 + 1;
            }
            pageCount = pages;
            if (pages > 1) {
                UiRenderer.drawProgressBar(g, 2, 64, pageIndex, pageCount);
            }
            for (int i = pageIndex * 24; i < itemLists[categoryIndex].length && i < (pageIndex + 1) * 24; i++) {
                Item entry = (Item) Game.player.inventory.get("" + itemLists[categoryIndex][i]);
                int part = i % 24 + 37;
                if (entry != null) {
                    UiRenderer.drawIcon(g, 2, part, entry.getIcon());
                    UiRenderer.drawLabel(g, String.valueOf(entry.attributes[2]), 2, part);
                    if (itemIndex == i) {
                        selectedItem = entry;
                        AnimationRenderer.drawText(g, entry.getInfo(false), 2, 61, 20, 62203, 0);
                    }
                }
            }
        }
        if (bagState == 3) {
            // Category 0 uses menu frame 10 and category 1 uses frame 11, placed beside the
            // selected cell.
            drawLayoutBeside(g, categoryIndex == 0 ? 10 : 11, 2, itemIndex % 24 + 37);
            int menuFrame = categoryIndex == 0 ? 10 : 11;
            AnimationRenderer.drawPartAt(g, menuFrame, actionIndex + 2, 2, itemIndex % 24 + 37, 3);
            int focusFrame = categoryIndex == 0 ? 10 : 11;
            UiRenderer.drawFocus(g, focusFrame, actionIndex + 2);
        } else if (bagState == 4) {
            drawLayout(g, 8);
            UiRenderer.drawIcon(g, 8, 9, selectedItem.getIcon());
            AnimationRenderer.drawText(g, selectedItem.getInfo(false), 8, 10, 20, 62203, 0);
            AnimationRenderer.drawText(g, "\u5df2\u6709\u5927\u5730\u7ed3\u6676" + crystalCount + "\u4e2a&"
                    + "\u662f\u5426\u4f7f\u7528\u4e00\u4e2a\u5927\u5730\u7ed3\u6676\u5f3a\u5316"
                    + selectedItem.getName() + "\uff1f", 8, 11, 20,
                    62203, 0);
            // The upgrade panel names the next template, index + 1, which updateFrame adds on
            // confirm.
            AnimationRenderer.drawText(g, "\u4e0b\u4e00\u7ea7\u662f" + Item.create((short) 1, (short) (selectedItem.getIndex() + 1)).getName(), 8, 12, 20, 62203, 0);
        } else if (bagState == 5) {
            drawLayout(g, 20);
            AnimationRenderer.drawText(g, "\u5df2\u6709\u5927\u5730\u7ed3\u6676" + crystalCount + "\u4e2a&"
                    + "\u662f\u5426\u4f7f\u7528\u4e00\u4e2a\u5927\u5730\u7ed3\u6676\u9274\u5b9a"
                    + selectedItem.getName() + "\uff1f", 20, 4, 20,
                    62203, 0);
        } else if (bagState == 6) {
            drawLayout(g, 9);
            short[] bar = AnimationRenderer.getBounds(9, 6);
            g.setColor(62203);
            // The filled width of the bar is appraiseProgress pixels.
            g.fillRect(bar[0] - AnimationRenderer.originX, bar[1] - AnimationRenderer.originY, appraiseProgress, bar[3]);
            if (appraiseProgress == bar[2]) {
                AnimationRenderer.drawSprite(g, 9, 8);
                // The pick comes from Item.listByCategory, with the selected item's code parsed as
                // the category. It is made only while appraisedItem is null, so the shown item
                // stays fixed.
                if (appraisedItem == null) {
                    Item[] candidates = Item.listByCategory((byte) Integer.parseInt(selectedItem.getCode()));
                    appraisedItem = candidates[EngineUtils.random(candidates.length)];
                }
                UiRenderer.drawIcon(g, 9, 9, appraisedItem.getIcon());
                AnimationRenderer.drawText(g, appraisedItem.getInfo(false), 9, 6, 0, 0, 0);
            } else {
                AnimationRenderer.drawSprite(g, 9, 7);
            }
        }
        if (bagState == 0) {
            UiRenderer.drawFocus(g, 0, 3);
        } else if (bagState == 1 && categoryIndex != -1) {
            UiRenderer.drawFocus(g, 2, categoryIndex + 9);
        } else if (bagState == 2 && itemIndex != -1) {
            AnimationRenderer.drawSprite(g, 2, itemIndex % 24 + 13);
            UiRenderer.drawFocus(g, 2, itemIndex % 24 + 37);
        }
        if (hasMessage) {
            UiRenderer.drawTitleBar(g, messageText);
        }
    }

    /**
     * Fills shopLists for shopAction: tab 0 gets items, and tabs 1 to 5 get equipment grouped by
     * GameData.equipmentInfo[id][3], the slot 0 to 4. Each slot row is first given room for the
     * whole source, so any split fits, and is then copied at its exact size.
     */
    private static void buildShopLists() {
        shopLists = new short[6][];
        switch (shopAction) {
            case 0: {
                // When buying, tab 0 is the catalogue row itself, not a copy.
                shopLists[0] = GameData.itemListItems[shopIndex];
                short[][] bySlot = new short[5][GameData.itemListEquipment[shopIndex].length];
                short[] slotSizes = new short[5];
                for (int i = 0; i < bySlot[0].length; i++) {
                    short id = GameData.itemListEquipment[shopIndex][i];
                    short slot = GameData.equipmentInfo[id][3];
                    bySlot[slot][slotSizes[slot]++] = id;
                }
                for (int i = 0; i < 5; i++) {
                    shopLists[i + 1] = new short[slotSizes[i]];
                    System.arraycopy(bySlot[i], 0, shopLists[i + 1], 0, slotSizes[i]);
                }
                break;
            }
            case 1:
            case 2: {
                // Only kind-0 items are added, so the list is trimmed to them afterwards.
                shopLists[0] = new short[Game.player.inventory.size()];
                Enumeration items = Game.player.inventory.elements();
                int count = 0;
                while (items.hasMoreElements()) {
                    Item entry = (Item) items.nextElement();
                    if (entry.getKind() == 0) {
                        shopLists[0][count] = entry.getKey();
                        count++;
                    }
                }
                short[] kept = new short[count];
                System.arraycopy(shopLists[0], 0, kept, 0, count);
                shopLists[0] = kept;
                // Equipment is grouped by the slot of its template, read through getIndex, while
                // the list stores getKey, the key that renderShop uses to look the piece up in
                // Game.player.equipped.
                short[][] bySlot = new short[5][Game.player.equipped.size()];
                short[] slotSizes = new short[5];
                Enumeration equipment = Game.player.equipped.elements();
                while (equipment.hasMoreElements()) {
                    Item entry = (Item) equipment.nextElement();
                    short slot = GameData.equipmentInfo[entry.getIndex()][3];
                    bySlot[slot][slotSizes[slot]++] = entry.getKey();
                }
                for (int i = 0; i < 5; i++) {
                    shopLists[i + 1] = new short[slotSizes[i]];
                    System.arraycopy(bySlot[i], 0, shopLists[i + 1], 0, slotSizes[i]);
                }
                break;
            }
            case 3: {
                // From storage, tab 0 reads MainMenuScreen.savedEntries and the equipment tabs
                // read entriesById, the same tables that renderShop and updateShop use for
                // shopAction 3.
                shopLists[0] = new short[MainMenuScreen.savedEntries.size()];
                Enumeration items = MainMenuScreen.savedEntries.elements();
                int count = 0;
                while (items.hasMoreElements()) {
                    Item entry = (Item) items.nextElement();
                    if (entry.getKind() == 0) {
                        shopLists[0][count] = entry.getKey();
                        count++;
                    }
                }
                short[][] bySlot = new short[5][MainMenuScreen.entriesById.size()];
                short[] slotSizes = new short[5];
                Enumeration equipment = MainMenuScreen.entriesById.elements();
                while (equipment.hasMoreElements()) {
                    Item entry = (Item) equipment.nextElement();
                    short slot = GameData.equipmentInfo[entry.getIndex()][3];
                    bySlot[slot][slotSizes[slot]++] = entry.getKey();
                }
                for (int i = 0; i < 5; i++) {
                    shopLists[i + 1] = new short[slotSizes[i]];
                    System.arraycopy(bySlot[i], 0, shopLists[i + 1], 0, slotSizes[i]);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Skill frame: eight skill icons with their points, a lock on disabled skills 4 to 7, the
     * selected skill's text and a preview. Skills 0 to 3 preview animation slotSelection + 11, and
     * skills 4 to 7 show animation 0 raised by 7 pixels. The skill-point prompt replaces every
     * other overlay and the message bar.
     */
    private static void renderSkills(Graphics g) {
        drawLayout(g, 4);
        drawLayout(g, 0);
        AnimationRenderer.drawSprite(g, 0, 5);
        UiRenderer.drawSlotAt(g, Game.player.counters[11], 4, 21);
        UiRenderer.drawNumber(g, Game.player.gold, 4, 32, true);
        for (int i = 0; i < 8; i++) {
            UiRenderer.drawIcon(g, 4, i + 22, Game.player.skills[i].getId());
            UiRenderer.drawSlotAt(g, Game.player.skills[i].getPoints(), 4, i + 22);
            if (!Game.player.skills[i].isEnabled() && i > 3) {
                short[] rect = AnimationRenderer.getBounds(4, i + 22);
                g.drawImageAligned(Game.lockIcon, rect[0] - AnimationRenderer.originX, rect[1] - AnimationRenderer.originY, 0);
            }
        }
        if (slotSelection != -1) {
            AnimationRenderer.drawSprite(g, 4, slotSelection + 13);
            AnimationRenderer.drawText(g, Game.player.skills[slotSelection].getDescription(), 4, 30, 20, 62203, 0);
            short[] rect = AnimationRenderer.getBounds(4, 31);
            if (slotSelection < 4) {
                Game.player.getAnimation().draw(g, slotSelection + 11, selectionRect, rect[0] + rect[2] - 20 - AnimationRenderer.originX, rect[3] + rect[1] - AnimationRenderer.originY, true);
            } else {
                Game.player.getAnimation().draw(g, 0, selectionRect, rect[0] + rect[2] - 20 - AnimationRenderer.originX, rect[3] + rect[1] - AnimationRenderer.originY - 7, true);
            }
        }
        if (skillPointPrompt) {
            drawLayout(g, 20);
            AnimationRenderer.drawText(g, "\u60a8\u7684\u6280\u80fd\u70b9\u4e0d\u8db3\u662f\u5426\u8d2d\u4e70\u6280\u80fd\u70b9", 20, 4, 17,
                    62203, 0);
        } else {
            switch (skillState) {
                case 0: {
                    UiRenderer.drawFocus(g, 0, 5);
                    AnimationRenderer.drawText(g, Game.player.skills[0].getDescription(), 4, 30, 20, 62203, 0);
                    short[] rect = AnimationRenderer.getBounds(4, 31);
                    Game.player.getAnimation().draw(g, 11, selectionRect, rect[0] + rect[2] - 20 - AnimationRenderer.originX, rect[3] + rect[1] - AnimationRenderer.originY, true);
                    break;
                }
                case 1:
                    switch (skillSubState) {
                        case 0:
                            if (slotSelection != -1) {
                                UiRenderer.drawFocus(g, 4, slotSelection + 22);
                            }
                            break;
                        case 1:
                            switch (skillMenuState) {
                                case 0:
                                    // The three-row skill menu is drawn beside the selected slot.
                                    drawLayoutBeside(g, 13, 4, slotSelection + 22);
                                    AnimationRenderer.drawPartAt(g, 13, slotSubSelection + 2, 4, slotSelection + 22, 3);
                                    UiRenderer.drawFocusAt(g, 13, slotSubSelection + 2, 4, slotSelection + 22);
                                    break;
                                case 3:
                                    drawLayout(g, 20);
                                    AnimationRenderer.drawText(g, "\u662f\u5426\u6d88\u8d39500\u91d1\u5e01 &\u91cd\u7f6e\u8be5\u6280\u80fd\u7b49\u7ea7 &\u91cd\u7f6e\u4ee5\u540e\u5c06\u6062\u590d\u5230\u4e00\u7ea7\u3002",
                                            20, 4, 17, 62203, 0);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 2:
                    drawLayout(g, 20);
                    AnimationRenderer.drawText(g, "\u662f\u5426\u5b66\u4e60\u6b64\u6280\u80fd?&\u5b66\u4e60\u5c06\u6d88\u8017"
                            + Game.player.skills[slotSelection].getCost() + "\u70b9\u6280\u80fd\u70b9", 20, 4, 17, 62203, 0);
                    break;
                default:
                    break;
            }
            if (hasMessage) {
                UiRenderer.drawTitleBar(g, messageText);
            }
        }
    }

    /**
     * Shop input. The label stateSwitch lets a refused equipment trade leave the switch without
     * rebuilding the lists, which keeps the confirm panel open.
     */
    private static void updateShop() {
        if (hasMessage) {
            if (Input.isPressed(131072) || Input.isPressed(327680)) {
                hasMessage = false;
                messageText = "";
            }
        } else {
            stateSwitch:
            switch (shopState) {
                case 0:
                    if (!Input.isPressed(2) && !Input.isPressed(327680)) {
                        // Back from the tab row returns a shop opened from the field to Game state
                        // 4. Otherwise the system frame reopens with its rows focused, with
                        // systemCursor 0 after store actions 0 and 1 or 1 after storage actions 2
                        // and 3. These fields are written after setFrame(6) because initFrame(6)
                        // resets them.
                        if (Input.isPressed(131072)) {
                            if (Game.shopFromField) {
                                Game.setState((byte) 4);
                                Game.shopFromField = false;
                                itemCursor = -1;
                                break;
                            }
                            setFrame(6);
                            systemState = 1;
                            if (shopAction != 0 && shopAction != 1) {
                                if (shopAction != 2 && shopAction != 3) {
                                    break;
                                }
                                systemCursor = 1;
                                shopAction = 0;
                                break;
                            }
                            systemCursor = 0;
                            shopAction = 0;
                            break;
                        }
                        // Tabs 0 to 5 wrap both ways.
                        if (!Input.isPressed(4) && !Input.isPressed(256)) {
                            if (!Input.isPressed(8) && !Input.isPressed(1024) || ++shopTab != 6) {
                                break;
                            }
                            shopTab = 0;
                            break;
                        }
                        if (--shopTab == -1) {
                            shopTab = 5;
                        }
                        break;
                    }
                    shopState = 1;
                    itemCursor = 0;
                    break;
                case 1:
                    // From the grid, codes 32 and 128 switch tabs directly and return focus to the
                    // tab row.
                    if (Input.isPressed(32)) {
                        if (--shopTab == -1) {
                            shopTab = 5;
                        }
                        shopState = 0;
                        itemCursor = -1;
                        break;
                    }
                    if (Input.isPressed(128)) {
                        if (++shopTab == 6) {
                            shopTab = 0;
                        }
                        shopState = 0;
                        itemCursor = -1;
                        break;
                    }
                    if (Input.isPressed(4)) {
                        if (itemCursor > 0) {
                            itemCursor--;
                        }
                        if (itemCursor < pageIndex * 16 && pageIndex > 0) {
                            pageIndex--;
                        }
                        break;
                    }
                    // Grid movement works like the bag's, with 16 cells a page in two rows of
                    // eight; key 1 from the first row of the first page returns to the tabs.
                    if (Input.isPressed(8)) {
                        if (!(itemCursor >= shopLists[shopTab].length && itemCursor % 16 == 15)) {
                            itemCursor++;
                        }
                        if (itemCursor >= (pageIndex + 1) * 16) {
                            pageIndex++;
                        }
                        break;
                    }
                    if (Input.isPressed(1)) {
                        if (itemCursor < 8) {
                            shopState = 0;
                            itemCursor = -1;
                            break;
                        }
                        if ((itemCursor -= 8) < pageIndex * 16 && pageIndex > 0) {
                            pageIndex--;
                        }
                        break;
                    }
                    if (Input.isPressed(2)) {
                        // Key 2 moves down when the cursor is in the top row of its page or a
                        // later page exists: with 20 entries, cell 9 goes to cell 17 on page 1.
                        if ((itemCursor / 16 + 1) * 16 + 1 <= shopLists[shopTab].length || itemCursor % 16 < 8) {
                            itemCursor += 8;
                        }
                        if (itemCursor >= (pageIndex + 1) * 16 && pageIndex < pageCount) {
                            pageIndex++;
                        }
                        break;
                    }
                    if (Input.isPressed(327680)) {
                        // The confirm panel opens only on a real entry that has a shopItem, with
                        // quantity 1.
                        if (itemCursor < shopLists[shopTab].length && shopItem != null) {
                            shopState = 2;
                            tradeAmount = 1;
                        }
                        break;
                    }
                    if (Input.isPressed(131072)) {
                        shopState = 0;
                        itemCursor = -1;
                    }
                    break;
                case 2:
                    if (Input.isPressed(327680)) {
                        switch (shopAction) {
                            case 0:
                                // Buying needs more gold than the total, so equal gold is not
                                // enough: a price of 100 times 3 with 300 gold is refused. Tab 0
                                // creates one item per unit, while the equipment tabs add shopItem
                                // once, their quantity being fixed at 1.
                                if (Game.player.gold > shopItem.getPrice() * tradeAmount) {
                                    for (int i = 0; i < tradeAmount; i++) {
                                        if (shopTab == 0) {
                                            Item bought = Item.create((short) 1, shopItem.attributes[1]);
                                            Game.player.addToInventory(bought, false);
                                        } else {
                                            Game.player.addEquipment(shopItem, false);
                                        }
                                    }
                                    Game.player.addGold(-shopItem.getPrice() * tradeAmount);
                                    messageText = shopPrices[shopAction] + "\u6210\u529f!";
                                    hasMessage = true;
                                    shopState = 1;
                                    break;
                                }
                                messageText = "\u5bf9\u4e0d\u8d77,\u4f60\u7684\u91d1\u5e01\u4e0d\u8db3!";
                                hasMessage = true;
                                shopState = 1;
                                break;
                            case 1:
                                // attributes[2] is the count held. Selling pays half the total,
                                // the product shifted right by 1. A worn piece that
                                // removeEquipment refuses leaves through stateSwitch with a
                                // message.
                                if (shopItem.attributes[2] >= tradeAmount) {
                                    if (shopTab == 0) {
                                        Game.player.dropItem(shopItem, tradeAmount);
                                    } else if (!Game.player.removeEquipment(shopItem, tradeAmount)) {
                                        hasMessage = true;
                                        messageText = "\u4e0d\u80fd\u51fa\u552e\u6b63\u5728\u4f7f\u7528\u7684\u88c5\u5907\uff01";
                                        break stateSwitch;
                                    }
                                    Game.player.addGold(shopItem.getPrice() * tradeAmount >> 1);
                                    messageText = shopPrices[shopAction] + "\u6210\u529f!";
                                    hasMessage = true;
                                    shopState = 1;
                                    break;
                                }
                                messageText = "\u5bf9\u4e0d\u8d77,\u6570\u91cf\u4e0d\u8db3!";
                                hasMessage = true;
                                break;
                            case 2:
                                // Storing moves units into MainMenuScreen storage: items go in as
                                // a fresh item with the quantity through addEntry, and equipment
                                // goes through registerEntry after removal.
                                if (shopItem.attributes[2] >= tradeAmount) {
                                    if (shopTab == 0) {
                                        Game.player.dropItem(shopItem, tradeAmount);
                                        MainMenuScreen.addEntry(Item.create((short) 1, shopItem.attributes[1]), tradeAmount);
                                    } else {
                                        if (!Game.player.removeEquipment(shopItem, tradeAmount)) {
                                            hasMessage = true;
                                            messageText = "\u4e0d\u80fd\u5b58\u5165\u6b63\u5728\u4f7f\u7528\u7684\u88c5\u5907\uff01\uff01";
                                            break stateSwitch;
                                        }
                                        MainMenuScreen.registerEntry(shopItem);
                                    }
                                    messageText = shopPrices[shopAction] + "\u6210\u529f!";
                                    hasMessage = true;
                                    shopState = 1;
                                    break;
                                }
                                messageText = "\u5bf9\u4e0d\u8d77,\u4f60\u7684\u88c5\u5907\u6570\u91cf\u4e0d\u8db3!";
                                hasMessage = true;
                                break;
                            case 3:
                                // Taking from storage lowers the stored count and deletes the
                                // entry at 0 for items, adding one item per unit; equipment moves
                                // whole. Without enough stored units nothing happens and no
                                // message is set.
                                if (shopItem.attributes[2] >= tradeAmount) {
                                    if (shopTab == 0) {
                                        shopItem.attributes[2] -= tradeAmount;
                                        if (shopItem.attributes[2] <= 0) {
                                            MainMenuScreen.savedEntries.remove(String.valueOf(shopItem.getKey()));
                                        }
                                        Item taken = Item.create((short) 1, shopItem.attributes[1]);
                                        for (int i = 0; i < tradeAmount; i++) {
                                            Game.player.addToInventory(taken, false);
                                        }
                                    } else {
                                        MainMenuScreen.entriesById.remove(String.valueOf(shopItem.getKey()));
                                        Game.player.addEquipment(shopItem, false);
                                    }
                                    messageText = shopPrices[shopAction] + "\u6210\u529f!";
                                    hasMessage = true;
                                    shopState = 1;
                                }
                                break;
                            default:
                                break;
                        }
                        // The lists are rebuilt after every confirm that does not leave through
                        // stateSwitch, so the grid matches the changed tables; the cursor keeps
                        // its index.
                        buildShopLists();
                        break;
                    }
                    if (Input.isPressed(131072)) {
                        shopState = 1;
                        break;
                    }
                    // The quantity changes only on tab 0. It stays at least 1 and is capped at the
                    // count held, except when buying.
                    if (shopTab == 0 && Input.isPressed(4)) {
                        if (tradeAmount > 1) {
                            tradeAmount--;
                        }
                        break;
                    }
                    if (shopTab == 0 && Input.isPressed(8)) {
                        if (shopAction != 0) {
                            short owned = shopItem.attributes[2];
                            if (tradeAmount < owned) {
                                tradeAmount++;
                            }
                            break;
                        }
                        tradeAmount++;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Exchange frame: eight rows from exchangeScroll, each with the material name, "x10" and its
     * gold price, then a held count, the gold total and any message. exchangeKey is refreshed from
     * the row under the cursor for the confirm in updateFrame. The rows read exchangeItems up to
     * exchangeScroll + 7, so category 7 needs nine items once exchangeScroll reaches 1.
     */
    private static void renderExchange(Graphics g) {
        drawLayout(g, 17);
        // The bar gets 9 - 8 + 1 = 2 positions, matching exchangeScroll 0 and 1.
        UiRenderer.drawProgressBar(g, 17, 49, exchangeScroll, exchangePrices.length - 8 + 1);
        AnimationRenderer.drawSprite(g, 17, exchangeCursor + 7);
        AnimationRenderer.drawEffect(g, 17, exchangeCursor + 41);
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i <= 7; i++) {
            buffer.delete(0, buffer.length());
            buffer.append(exchangeItems[exchangeScroll + i].getName());
            buffer.append("x10");
            UiRenderer.drawIcon(g, 17, i + 15, exchangeItems[exchangeScroll + i].getIcon());
            short[] nameRect = AnimationRenderer.getBounds(17, i + 23);
            TextRenderer.drawText(g, buffer.toString(), nameRect[0] + (nameRect[2] >> 1) - AnimationRenderer.originX, nameRect[3] + nameRect[1] - AnimationRenderer.originY, 33, 16777215);
            buffer.delete(0, buffer.length());
            buffer.append(exchangePrices[exchangeScroll + i]);
            short[] priceRect = AnimationRenderer.getBounds(17, i + 31);
            TextRenderer.drawText(g, buffer.toString(), priceRect[0] + (priceRect[2] >> 1) - AnimationRenderer.originX, priceRect[3] + priceRect[1] - AnimationRenderer.originY, 33, 16777215);
        }
        buffer.delete(0, buffer.length());
        buffer.append(exchangeKey);
        exchangeKey = exchangeItems[exchangeCursor + exchangeScroll].getKey();
        Item owned = (Item) Game.player.inventory.get(buffer.toString());
        short ownedCount = owned != null ? owned.attributes[2] : 0;
        short[] countRect = AnimationRenderer.getBounds(17, 39);
        buffer.delete(0, buffer.length());
        buffer.append(ownedCount);
        TextRenderer.drawText(g, buffer.toString(), countRect[0] + (countRect[2] >> 1) - AnimationRenderer.originX, countRect[1] + countRect[3] - AnimationRenderer.originY, 33, 16777215);
        short[] goldRect = AnimationRenderer.getBounds(17, 40);
        buffer.delete(0, buffer.length());
        String goldText = buffer.append(Game.player.gold).toString();
        TextRenderer.drawText(g, goldText, goldRect[0] + (goldRect[2] >> 1) - AnimationRenderer.originX, goldRect[3] + goldRect[1] - AnimationRenderer.originY, 33, 16777215);
        if (hasMessage) {
            UiRenderer.drawTitleBar(g, messageText);
        }
    }

    /**
     * Shop-mode input: the two rows wrap. Confirm opens the shop with shopAction equal to the row,
     * plus 2 in storage mode. Back returns to Game state 4 from state 19 and otherwise sets the
     * current state again.
     */
    private static void updateShopMode() {
        if (hasMessage) {
            if (Input.isPressed(131072) || Input.isPressed(327680)) {
                hasMessage = false;
                messageText = "";
            }
        } else if (Input.isPressed(1)) {
            if (--shopModeCursor == -1) {
                shopModeCursor = 1;
            }
        } else if (Input.isPressed(2)) {
            if (++shopModeCursor == 2) {
                shopModeCursor = 0;
            }
        } else if (Input.isPressed(327680)) {
            shopAction = shopModeCursor;
            if (storageMode == 1) {
                shopAction += 2;
            }
            setFrame(7);
        } else if (Input.isPressed(131072)) {
            if (Game.state == 19) {
                Game.setState((byte) 4);
            } else {
                Game.setState(Game.state);
            }
        }
    }

    /** The system tab's shop entry: the portable shop, refused within the trial. */
    public static void openStore() {
        // Stages 0 to 2 are the trial, the same three stages that chapter 0 offers on the stage
        // list.
        if (Game.stageIndex < 3) {
            messageText = "\u5bf9\u4e0d\u8d77,\u968f\u8eab\u5546\u5e97\u5728\u8bd5\u73a9\u7ed3\u675f\u540e\u624d\u80fd\u6253\u5f00\uff01";
            hasMessage = true;
            return;
        }
        systemSubState = 4;
        storeCursor = 0;
    }

    /**
     * Paid-shop frame: ten icons from paidIcons, named from ItemPurchase.itemNames through
     * iconIds, then the portable-shop entry. initFrame(25) must have loaded the images.
     */
    private static void renderPaidShop(Graphics g) {
        drawLayout(g, 25);
        for (int i = 0; i < 10; i++) {
            cachedRect = AnimationRenderer.getBounds(25, i + 13);
            g.drawImageAligned(paidIcons[i], cachedRect[0] - AnimationRenderer.originX, cachedRect[1] - AnimationRenderer.originY, 20);
            cachedRect = AnimationRenderer.getBounds(25, i + 3);
            g.setColor(65535);
            g.drawString(ItemPurchase.itemNames[iconIds[i]], cachedRect[0] + cachedRect[2] / 2 - AnimationRenderer.originX, cachedRect[1] - AnimationRenderer.originY + cachedRect[3], 17);
        }
        cachedRect = AnimationRenderer.getBounds(25, 23);
        g.drawImageAligned(shopIcon, cachedRect[0] - AnimationRenderer.originX, cachedRect[1] - AnimationRenderer.originY, 20);
        cachedRect = AnimationRenderer.getBounds(25, 24);
        g.setColor(65535);
        g.drawString("\u968f\u8eab\u5546\u5e97", cachedRect[0] + cachedRect[2] / 2 - AnimationRenderer.originX, cachedRect[1] - AnimationRenderer.originY + cachedRect[3], 17);
        if (hasMessage) {
            UiRenderer.drawTitleBar(g, messageText);
        }
    }

    /**
     * Stage-end input. Row 0 continues to the next stage unless the current one ends the trial
     * (stage 2) or its chapter ((stageIndex - 3) % 6 == 5, as for stage 8); in those cases it
     * returns to the stage list with a message. Row 1 returns without a message, and back resumes
     * Game state 4.
     */
    private static void updateStageEnd() {
        if (hasMessage) {
            if (Input.isPressed(131072) || Input.isPressed(327680)) {
                hasMessage = false;
                messageText = "";
            }
        } else if (Input.isPressed(1)) {
            stageEndCursor = stageEndCursor <= 0 ? 1 : 0;
        } else if (Input.isPressed(2)) {
            stageEndCursor = stageEndCursor <= 0 ? 1 : 0;
        } else if (Input.isPressed(327680)) {
            if (stageEndCursor == 0) {
                if (Game.stageIndex == 2) {
                    hasMessage = true;
                    messageText = "\u8bd5\u73a9\u6218\u573a\u7ed3\u675f\uff0c\u6309\u8fd4\u56de\u8fdb\u5165\u6218\u5f79\u9009\u62e9\uff01";
                    // setFrame(16) runs resetToStart, which resets the start-up fields; the fields
                    // that follow are set afterwards so their values win. tutorialFlag 1 makes
                    // confirm on the stage list start that stage.
                    setFrame(16);
                    currentScreen = 6;
                    tutorialFlag = 1;
                    // Places the cursor. Stages 0 to 2 put it on the next trial stage,
                    // lastFrameIndex stage + 1. Later stages map back to chapter (s - 3) / 6 + 1
                    // and index (s - 3) % 6, with the window shifted until the index is visible:
                    // stage 13 gives chapter 2, index 4 and offset 2.
                    if (Game.stageIndex <= 2) {
                        chapterIndex = 0;
                        lastFrameIndex = (byte) (Game.stageIndex + 1);
                        stageOffset = 0;
                    } else {
                        chapterIndex = (byte) ((Game.stageIndex - 3) / 6 + 1);
                        lastFrameIndex = (byte) ((Game.stageIndex - 3) % 6);
                        stageOffset = 0;
                        while (stageOffset + 2 < lastFrameIndex) {
                            stageOffset++;
                        }
                    }
                } else if ((Game.stageIndex - 3) % 6 == 5) {
                    hasMessage = true;
                    messageText = "\u6b64\u6218\u5f79\u6218\u573a\u7ed3\u675f\uff0c\u6309\u8fd4\u56de\u8fdb\u5165\u6218\u5f79\u9009\u62e9\uff01";
                    setFrame(16);
                    currentScreen = 6;
                    tutorialFlag = 1;
                    if (Game.stageIndex <= 2) {
                        chapterIndex = 0;
                        lastFrameIndex = (byte) (Game.stageIndex + 1);
                        stageOffset = 0;
                    } else {
                        chapterIndex = (byte) ((Game.stageIndex - 3) / 6 + 1);
                        lastFrameIndex = (byte) ((Game.stageIndex - 3) % 6);
                        stageOffset = 0;
                        while (stageOffset + 2 < lastFrameIndex) {
                            stageOffset++;
                        }
                    }
                } else {
                    // The next stage starts at the map's spawn point scaled by 2.5 horizontally
                    // and 14.5 vertically, using shifts: a spawn of 40, 10 gives 40 * 2 + 20 = 100
                    // and 10 * 14 + 5 = 145.
                    short spawnX = (short) (Game.map.getSpawnX() * 2 + (Game.map.getSpawnX() >> 1));
                    short spawnY = (short) (Game.map.getSpawnY() * 14 + (Game.map.getSpawnY() >> 1));
                    Game.enterStage(Game.stageIndex + 1, spawnX, spawnY, 1, false);
                }
            } else {
                setFrame(16);
                currentScreen = 6;
                tutorialFlag = 1;
                if (Game.stageIndex <= 2) {
                    chapterIndex = 0;
                    lastFrameIndex = (byte) (Game.stageIndex + 1);
                    stageOffset = 0;
                } else {
                    chapterIndex = (byte) ((Game.stageIndex - 3) / 6 + 1);
                    lastFrameIndex = (byte) ((Game.stageIndex - 3) % 6);
                    stageOffset = 0;
                    while (stageOffset + 2 < lastFrameIndex) {
                        stageOffset++;
                    }
                }
            }
        } else if (Input.isPressed(131072)) {
            Game.setState((byte) 4);
        }
    }

    /**
     * Equipment input. State 0 is tab focus, where 4/256 goes to frame 2 and 8/1024 to frame 4;
     * state 1 is the grid of eight cells a page, 3 a three-row action menu and 5 the strengthen
     * panel.
     */
    private static void updateEquipment() {
        if (hasMessage) {
            if (Input.isPressed(131072) || Input.isPressed(327680)) {
                hasMessage = false;
                messageText = "";
            }
        } else {
            switch (bagState) {
                case 0:
                    if (!Input.isPressed(2) && !Input.isPressed(327680)) {
                        if (Input.isPressed(131072)) {
                            Game.setState(Game.state);
                            break;
                        }
                        if (!Input.isPressed(4) && !Input.isPressed(256)) {
                            if (!Input.isPressed(8) && !Input.isPressed(1024)) {
                                break;
                            }
                            setFrame(4);
                            break;
                        }
                        setFrame(2);
                        break;
                    }
                    bagState = 1;
                    itemIndex = 0;
                    break;
                case 1: {
                    if (!Input.isPressed(4) && !Input.isPressed(256)) {
                        if (!Input.isPressed(8) && !Input.isPressed(1024)) {
                            if (Input.isPressed(1)) {
                                // Key 1 on the first page returns to the tab; on later pages it
                                // jumps to the first cell of the previous page, so cell 10 on page
                                // 1 goes to cell 0 on page 0.
                                if (itemIndex < 8) {
                                    bagState = 0;
                                    itemIndex = -1;
                                    break;
                                }
                                itemIndex = --pageIndex * 8;
                                break;
                            }
                            // Key 2 jumps to the first cell of the next page when one exists.
                            if (Input.isPressed(2)) {
                                int length = itemLists[4].length;
                                if ((pageIndex + 1) * 8 < length) {
                                    itemIndex = (pageIndex + 1) * 8;
                                }
                                if (itemIndex >= (pageIndex + 1) * 8) {
                                    pageIndex++;
                                }
                                break;
                            }
                            if (Input.isPressed(327680)) {
                                int length = itemLists[4].length;
                                if (itemIndex < length) {
                                    bagState = 3;
                                    actionIndex = 0;
                                }
                                break;
                            }
                            if (Input.isPressed(131072)) {
                                bagState = 0;
                                itemIndex = -1;
                            }
                            break;
                        }
                        int length = itemLists[4].length;
                        if (!(itemIndex >= length && itemIndex % 8 == 7)) {
                            itemIndex++;
                        }
                        if (itemIndex >= (pageIndex + 1) * 8) {
                            pageIndex++;
                        }
                        break;
                    }
                    if (itemIndex > 0) {
                        itemIndex--;
                    }
                    if (itemIndex < pageIndex * 8 && pageIndex > 0) {
                        pageIndex--;
                    }
                    break;
                }
                case 3:
                    if (Input.isPressed(1)) {
                        actionIndex = actionIndex > 0 ? actionIndex - 1 : 2;
                        break;
                    }
                    if (Input.isPressed(2)) {
                        actionIndex = actionIndex < 2 ? actionIndex + 1 : 0;
                        break;
                    }
                    if (Input.isPressed(327680)) {
                        if (actionIndex == 0) {
                            // Equipping rebuilds the list and recounts the sets, then clears the
                            // combo and damage multipliers and bonusStats and restores each
                            // skill's range from its cooldown, so the set bonuses are rebuilt from
                            // zero. recalcStats runs first only when no set bonus was active.
                            int result = Game.player.equip(selectedItem);
                            if (result == 0) {
                                buildEquipmentList();
                                if (!Player.setBonusActive) {
                                    Game.player.recalcStats((byte) 5);
                                }
                                Game.player.comboMultiplier = 0;
                                Game.player.damageBonus = 0;
                                Game.player.comboDamageMultiplier = 0;
                                bonusStats = new short[12];
                                for (int i = 0; i < 4; i++) {
                                    Game.player.skills[i].setRange(Game.player.skills[i].getCooldown());
                                }
                                // higher set counts fall through to also grant the lower bonuses
                                if (setCounts[0] >= 3) {
                                    // Only the first set with three or more pieces applies. Set 0
                                    // with 4 pieces, for example, adds 50 to bonusStats[3] and 10
                                    // to bonusStats[5].
                                    Player.setBonusActive = true;
                                    switch (setCounts[0]) {
                                        case 5:
                                            bonusStats[6] += 5;
                                        case 4:
                                            bonusStats[3] += 50;
                                        case 3:
                                            bonusStats[5] += 10;
                                            break;
                                        default:
                                            break;
                                    }
                                    Game.player.recalcStats((byte) 5);
                                } else if (setCounts[1] >= 3) {
                                    Player.setBonusActive = true;
                                    switch (setCounts[1]) {
                                        case 5:
                                            Game.player.comboMultiplier = 2;
                                        case 4:
                                            bonusStats[3] += 100;
                                        case 3:
                                            bonusStats[1] += 100;
                                            break;
                                        default:
                                            break;
                                    }
                                    Game.player.recalcStats((byte) 5);
                                } else if (setCounts[2] >= 3) {
                                    Player.setBonusActive = true;
                                    switch (setCounts[2]) {
                                        case 5:
                                            Game.player.comboDamageMultiplier = 2;
                                        case 4:
                                            bonusStats[3] += 200;
                                        case 3:
                                            Game.player.damageBonus = 30;
                                            break;
                                        default:
                                            break;
                                    }
                                    Game.player.recalcStats((byte) 5);
                                } else if (setCounts[3] >= 3) {
                                    Player.setBonusActive = true;
                                    switch (setCounts[3]) {
                                        case 5:
                                            bonusStats[6] += 20;
                                        case 4:
                                            Game.player.comboDamageMultiplier = 5;
                                        case 3:
                                            Game.player.comboMultiplier = 5;
                                            break;
                                        default:
                                            break;
                                    }
                                    Game.player.recalcStats((byte) 5);
                                } else if (setCounts[4] >= 3) {
                                    Player.setBonusActive = true;
                                    // Set 4 lists each count without fall-through; five pieces
                                    // also set the range of skills 0 to 3 to zero.
                                    switch (setCounts[4]) {
                                        case 3:
                                            bonusStats[1] += 1000;
                                            break;
                                        case 4:
                                            Game.player.comboMultiplier = 10;
                                            bonusStats[1] += 1000;
                                            break;
                                        case 5:
                                            for (int i = 0; i < 4; i++) {
                                                Game.player.skills[i].setRange(0);
                                            }
                                            Game.player.comboMultiplier = 10;
                                            bonusStats[1] += 1000;
                                            break;
                                        default:
                                            break;
                                    }
                                    Game.player.recalcStats((byte) 5);
                                } else {
                                    // With no qualifying set the flag is cleared, so the next
                                    // equip recalculates stats before any bonus is applied.
                                    Player.setBonusActive = false;
                                }
                            }
                            messageText = Player.equipMessages[result];
                            hasMessage = true;
                            bagState = 1;
                            actionIndex = -1;
                            break;
                        }
                        // The strengthen panel counts templates 23, 24 and 25 into stoneCounts
                        // each time it opens. Each strengthening returns to the action menu, so
                        // the counts are fresh on every use.
                        if (actionIndex == 1) {
                            bagState = 5;
                            TextBoxRenderer.resetA = true;
                            for (int i = 0; i < 3; i++) {
                                Item stone = Item.create((short) 1, (short) (i + 23));
                                stoneCounts[i] = Game.player.countOf(stone);
                            }
                            break;
                        }
                        if (actionIndex == 2) {
                            bagState = 1;
                            actionIndex = -1;
                        }
                        break;
                    }
                    if (Input.isPressed(131072)) {
                        bagState = 1;
                        actionIndex = -1;
                    }
                    break;
                case 5:
                    if (Input.isPressed(131072)) {
                        bagState = 3;
                        break;
                    }
                    if (Input.isPressed(327680)) {
                        // Kind 0 uses template 23 and adds a tenth of stats[4], rounded down, so
                        // 45 becomes 49. Kind 4 uses template 25 and adds 2 to stats[6]; every
                        // other kind uses template 24 and adds 3 to stats[5]. A worn piece
                        // triggers recalcStats.
                        if (selectedItem.getKind() == 0) {
                            if (stoneCounts[0] <= 0) {
                                messageText = "\u653b\u51fb\u52fe\u7389\u4e0d\u8db3";
                                hasMessage = true;
                                bagState = 3;
                                break;
                            }
                            Item stone = Item.create((short) 1, (short) 23);
                            Game.player.useItem(stone);
                            selectedItem.stats[4] += selectedItem.stats[4] / 10;
                            if (selectedItem.attributes[6] == 1) {
                                Game.player.recalcStats((byte) 1);
                            }
                            messageText = "\u88c5\u5907\u5df2\u5f3a\u5316\u6210\u529f";
                            hasMessage = true;
                            bagState = 3;
                            break;
                        }
                        if (selectedItem.getKind() == 4) {
                            if (stoneCounts[2] <= 0) {
                                messageText = "\u66b4\u51fb\u52fe\u7389\u4e0d\u8db3";
                                hasMessage = true;
                                bagState = 3;
                                break;
                            }
                            Item stone = Item.create((short) 1, (short) 25);
                            Game.player.useItem(stone);
                            selectedItem.stats[6] += 2;
                            if (selectedItem.attributes[6] == 1) {
                                Game.player.recalcStats((byte) 1);
                            }
                            messageText = "\u88c5\u5907\u5df2\u5f3a\u5316\u6210\u529f";
                            hasMessage = true;
                            bagState = 3;
                            break;
                        }
                        if (stoneCounts[1] <= 0) {
                            messageText = "\u9632\u5fa1\u52fe\u7389\u4e0d\u8db3";
                            hasMessage = true;
                            bagState = 3;
                            break;
                        }
                        Item stone = Item.create((short) 1, (short) 24);
                        Game.player.useItem(stone);
                        selectedItem.stats[5] += 3;
                        if (selectedItem.attributes[6] == 1) {
                            Game.player.recalcStats((byte) 1);
                        }
                        messageText = "\u88c5\u5907\u5df2\u5f3a\u5316\u6210\u529f";
                        hasMessage = true;
                        bagState = 3;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Splits the inventory keys by kind into itemLists[0] to [3] for kinds 0, 2, 3 and 4, keeping
     * the table's enumeration order. Each pass sizes its buffer to the whole inventory and then
     * copies the matches. itemLists is replaced, so itemLists[4] is null until buildEquipmentList
     * runs.
     */
    private static void buildInventoryLists() {
        bagState = 0;
        itemLists = new int[5][];
        Enumeration keys0 = Game.player.inventory.keys();
        int[] ids0 = new int[Game.player.inventory.size()];
        int count0 = 0;
        while (keys0.hasMoreElements()) {
            String key = (String) keys0.nextElement();
            if (((Item) Game.player.inventory.get(key)).getKind() == 0) {
                ids0[count0] = Integer.parseInt(key);
                count0++;
            }
        }
        itemLists[0] = new int[count0];
        System.arraycopy(ids0, 0, itemLists[0], 0, count0);
        Enumeration keys1 = Game.player.inventory.keys();
        int[] ids1 = new int[Game.player.inventory.size()];
        int count1 = 0;
        while (keys1.hasMoreElements()) {
            String key = (String) keys1.nextElement();
            if (((Item) Game.player.inventory.get(key)).getKind() == 2) {
                ids1[count1] = Integer.parseInt(key);
                count1++;
            }
        }
        itemLists[1] = new int[count1];
        System.arraycopy(ids1, 0, itemLists[1], 0, count1);
        Enumeration keys2 = Game.player.inventory.keys();
        int[] ids2 = new int[Game.player.inventory.size()];
        int count2 = 0;
        while (keys2.hasMoreElements()) {
            String key = (String) keys2.nextElement();
            if (((Item) Game.player.inventory.get(key)).getKind() == 3) {
                ids2[count2] = Integer.parseInt(key);
                count2++;
            }
        }
        itemLists[2] = new int[count2];
        System.arraycopy(ids2, 0, itemLists[2], 0, count2);
        Enumeration keys3 = Game.player.inventory.keys();
        int[] ids3 = new int[Game.player.inventory.size()];
        int count3 = 0;
        while (keys3.hasMoreElements()) {
            String key = (String) keys3.nextElement();
            if (((Item) Game.player.inventory.get(key)).getKind() == 4) {
                ids3[count3] = Integer.parseInt(key);
                count3++;
            }
        }
        itemLists[3] = new int[count3];
        System.arraycopy(ids3, 0, itemLists[3], 0, count3);
    }

    /**
     * Drops the exchange list and returns its cursor and scroll to the top; initFrame(-16) loads
     * the list again.
     */
    private static void clearShopCache() {
        exchangeItems = null;
        exchangeCursor = 0;
        exchangeScroll = 0;
    }
}
