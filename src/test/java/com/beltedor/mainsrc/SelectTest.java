/*
 * Walks the chapter list, the stage list and the return prompt three ways: by keys from the title,
 * from a stage's end back to the main menu, and by taps. Screens 5, 6 and 7 are read from
 * SlotScreen.currentScreen, and locked or trial limits show as messages checked by says(). The
 * @After close runs after every test, so each test must assign host.
 */
package com.beltedor.mainsrc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The chapter list (screen 5), the stage list (6) and the "返回主菜单?" prompt (7). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SelectTest {
    private Host host;

    @After
    public void close() {
        host.close();
    }

    /**
     * Checks both the flag and the text, so an old text left with no message showing fails.
     */
    private void says(String message) {
        assertTrue(SlotScreen.hasMessage);
        assertEquals(message, SlotScreen.messageText);
    }

    /** A tap at logical x, y. */
    private void tap(int x, int y) {
        // Screen coordinates are twice the logical ones, the same scale SkillTest.tapIcon applies
        // to box positions.
        host.tap(2 * x, 2 * y);
    }

    @Test
    public void keysWalkTheListsWithTheirLockedAndTrialMessagesAndLeaveToTheMainMenu() throws Exception {
        host = Host.started("RSK");
        host.key("FIRE");
        assertEquals(5, SlotScreen.currentScreen);
        host.key("DOWN");
        // DOWN moves to chapter 1, which is locked in a new game.
        assertEquals(1, SlotScreen.chapterIndex);
        host.key("FIRE");
        says("当前关卡未开启！");
        assertEquals(5, SlotScreen.currentScreen);
        // FIRE on a message dismisses it and leaves the list as it was.
        host.key("FIRE");
        assertFalse(SlotScreen.hasMessage);
        host.key("UP");
        host.key("FIRE");
        assertEquals(6, SlotScreen.currentScreen);
        // Three RIGHTs go past the trial's last stage. The third is refused with the trial
        // message, and lastFrameIndex stays at 2.
        host.key("RIGHT");
        host.key("RIGHT");
        host.key("RIGHT");
        says("试玩仅有三个战场！");
        // lastFrameIndex is private, so MenuTest.field reads it by reflection.
        assertEquals((byte) 2, MenuTest.field(SlotScreen.class, "lastFrameIndex"));
        // RSK closes the message, then FIRE on stage 2 reports it locked.
        host.key("RSK");
        host.key("FIRE");
        says("当前战场未开启！");
        // One RSK closes the message, the next leaves the stage list.
        host.key("RSK");
        host.key("RSK");
        assertEquals(5, SlotScreen.currentScreen);
        host.key("RSK");
        assertEquals(7, SlotScreen.currentScreen);
        // RSK on the prompt cancels it back to screen 5. The next RSK reopens it, and FIRE
        // confirms.
        host.key("RSK");
        assertEquals("back stays in the list", 5, SlotScreen.currentScreen);
        host.key("RSK");
        host.key("FIRE");
        assertEquals(2, Game.state);
        assertEquals(0, MainMenuScreen.screen);
        assertEquals("the menu keeps Start chosen", 0, MainMenuScreen.selectedItem);
    }

    @Test
    public void theChapterListOpenedAtAStageEndLeavesTheStageForTheMainMenu() {
        host = Host.started("RSK");
        NewGameTest.newGame(host);
        host.keyDown("RIGHT");
        // Holds RIGHT until x passes 880, or 8 s have passed, so that the FIRE after the release
        // reaches the save point.
        for (long end = System.currentTimeMillis() + 8000; Game.player.attributes[8] < 880 && System.currentTimeMillis() < end; ) {
            host.waitMs(20);
        }
        host.keyUp("RIGHT");
        host.waitMs(600);
        host.key("FIRE");
        assertTrue("the save point ends the stage", host.waitState(17, 3000));
        // FIRE dismisses the save message, then DOWN and FIRE lead into the stage list (screen 6).
        host.key("FIRE");
        host.key("DOWN");
        host.key("FIRE");
        assertEquals(6, SlotScreen.currentScreen);
        // Two RSKs back out through the chapter list to the prompt.
        host.key("RSK");
        host.key("RSK");
        assertEquals(7, SlotScreen.currentScreen);
        host.key("FIRE");
        assertEquals(2, Game.state);
        assertEquals(0, MainMenuScreen.screen);
        // Confirming from a stage end clears both the map and the player.
        assertTrue("the stage is gone", Game.map == null && Game.player == null);
        host.key("DOWN");
        assertEquals("the menu runs on", 1, MainMenuScreen.selectedItem);
    }

    @Test
    public void onlyTheHighlightedRowTakesATapAndTheArrowsAndButtonsAreKeys() throws Exception {
        host = Host.started("RSK");
        host.key("FIRE");
        // (270, 150) is on the lower half of the bar and steps the selection down one.
        tap(270, 150);
        assertEquals("the lower half of the bar steps down", 1, SlotScreen.chapterIndex);
        // (200, 67) is row 0, not highlighted after the step, so it does nothing. (200, 100) is
        // row 1, which is highlighted and reports the chapter locked.
        tap(200, 67);
        assertFalse("row 0 is not the highlighted one", SlotScreen.hasMessage);
        tap(200, 100);
        says("当前关卡未开启！");
        // (267, 212) works as RSK and closes the message.
        tap(267, 212);
        assertFalse(SlotScreen.hasMessage);
        // The upper half of the bar steps back to chapter 0, and a tap on its row opens the stage
        // list.
        tap(270, 100);
        assertEquals(0, SlotScreen.chapterIndex);
        tap(200, 67);
        assertEquals(6, SlotScreen.currentScreen);
        // Three taps on the right arrow act as three RIGHT keys and end on the trial message.
        for (int i = 0; i < 3; ++i) {
            tap(314, 120);
        }
        says("试玩仅有三个战场！");
        // (132, 212) closes the message like a key. The left arrow at (90, 120) steps back, so
        // lastFrameIndex falls from 2 to 1.
        tap(132, 212);
        tap(90, 120);
        assertEquals((byte) 1, MenuTest.field(SlotScreen.class, "lastFrameIndex"));
        // Column 0 is not the highlighted one, so the tap is ignored.
        tap(143, 110);
        assertFalse("column 0 is not the highlighted one", SlotScreen.hasMessage);
        assertEquals(6, SlotScreen.currentScreen);
        // Column 1 is highlighted and locked.
        tap(200, 110);
        says("当前战场未开启！");
        // The first (267, 212) closes the message and the second leaves the stage list. A third
        // opens the prompt, (267, 150) cancels back to screen 5, and after reopening, (132, 150)
        // confirms.
        tap(267, 212);
        tap(267, 212);
        assertEquals(5, SlotScreen.currentScreen);
        tap(267, 212);
        assertEquals(7, SlotScreen.currentScreen);
        tap(267, 150);
        assertEquals(5, SlotScreen.currentScreen);
        tap(267, 212);
        tap(132, 150);
        assertEquals(2, Game.state);
        assertEquals(0, MainMenuScreen.screen);
    }
}
