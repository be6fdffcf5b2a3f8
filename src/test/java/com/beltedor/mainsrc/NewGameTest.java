/*
 * Runs a new game from the main menu: Start, chapter 0 and the first stage lead to the story
 * (state 3), key 0 skips it, and play (state 4) begins. newGame is the shared path that
 * InStage.start and MusicTest use. The test checks each screen on the way and the hero's starting
 * place and potions.
 */
package com.beltedor.mainsrc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** New game: Start, chapter 0, a stage; the story plays, key 0 skips it, and stage 0 begins. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewGameTest {
    /** From the main menu: Start, chapter 0, its first stage, the story skipped; waits for play. */
    static void newGame(Host host) {
        // Three FIREs choose Start, chapter 0 and its first stage, which opens the story.
        host.key("FIRE");
        host.key("FIRE");
        host.key("FIRE");
        if (!host.waitState(3, 5000)) {
            throw new AssertionError("no story");
        }
        // Presses 0 up to five times while the story is still showing, then allows up to 5 seconds
        // for the stage.
        for (int i = 0; i < 5 && Game.state == 3; ++i) {
            host.key("0");
        }
        if (!host.waitState(4, 5000)) {
            throw new AssertionError("no stage");
        }
    }

    @Test
    public void startPlaysTheStoryThenStageZeroWithTheHeroAtItsSpawnAndSixPotions() {
        Host host = Host.started("RSK");
        host.key("FIRE");
        // SlotScreen.currentScreen is 5 after Start and 6 after the chapter.
        assertEquals(5, SlotScreen.currentScreen);
        host.key("FIRE");
        assertEquals(6, SlotScreen.currentScreen);
        host.key("FIRE");
        assertEquals("the story plays first", 3, Game.state);
        // Waiting 1.5 seconds shows that the story never leaves state 3 by itself.
        host.waitMs(1500);
        assertEquals("it waits for its text", 3, Game.state);
        for (int i = 0; i < 4; ++i) {
            host.key("0");
        }
        assertTrue(host.waitState(4, 3000));
        assertEquals(0, Game.stageIndex);
        assertNotNull(Game.map);
        Player hero = Game.player;
        // The hero stands at stage 0's spawn position, spawnData[0][8] and [9].
        assertEquals(Game.spawnData[0][8], hero.attributes[8]);
        assertEquals(Game.spawnData[0][9], hero.attributes[9]);
        assertEquals(2, hero.inventory.size());
        // The two stacks are keyed by items (1, 0) and (1, 4), each with a count of 3 in
        // attributes[2]: six potions in all.
        String[] potions = {String.valueOf(Item.create((short) 1, (short) 0).getKey()), String.valueOf(Item.create((short) 1, (short) 4).getKey())};
        for (String key : potions) {
            assertEquals(3, ((Item) hero.inventory.get(key)).attributes[2]);
        }
        host.close();
    }
}
