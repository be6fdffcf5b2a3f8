/*
 * Starts a new game, raises the level and chapter 1's unlocks, saves, and restarts. It then
 * continues through the save menu into chapter 1's third stage, checking that the saved hero plays
 * from the stage's spawn.
 */
package com.beltedor.mainsrc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Continue from a save into the chosen stage of a later chapter. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContinueStageTest {
    @Test
    public void continueEntersChapterTimesSixPlusLocalLessThree() {
        Host host = Host.started("RSK");
        NewGameTest.newGame(host);
        // A game played on: level 7 and chapter 1 open up to its third stage, saved by the game's own save.
        Game.paused = true;
        host.waitMs(200);
        Game.player.counters[0] = 7;
        SlotScreen.stageUnlocks[1][0] = 1;
        SlotScreen.stageUnlocks[1][1] = 2;
        SaveManager.saveGame();
        host.close();

        host = Host.started("RSK");
        host.key("DOWN");
        host.key("FIRE");
        assertEquals(5, SlotScreen.currentScreen);
        host.key("DOWN");
        host.key("FIRE");
        assertEquals(6, SlotScreen.currentScreen);
        host.key("RIGHT");
        host.key("RIGHT");
        host.key("FIRE");
        assertTrue(host.waitState(4, 5000));
        // Two RIGHTs pick local stage 2 of chapter 1, so the index is 1 * 6 + 2 - 3 = 5.
        assertEquals(1 * 6 + 2 - 3, Game.stageIndex);
        assertSame("the saved hero plays", SaveManager.heroes[0], Game.player);
        assertEquals(7, Game.player.counters[0]);
        // The hero's x, attributes[8], must equal the first spawn entry's.
        assertEquals(Game.spawnData[0][8], Game.player.attributes[8]);
        host.close();
    }
}
