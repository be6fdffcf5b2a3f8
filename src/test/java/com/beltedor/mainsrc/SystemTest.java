/*
 * Walks the in-stage system tab by keys on a started trial stage, checking each entry's effect on
 * the game's statics. The shop and warehouse entries only show a message, and auto-potion and
 * music toggle. Help opens a panel that RSK closes. The last entry leaves the stage and reaches
 * the main menu, which must then answer keys.
 */
package com.beltedor.mainsrc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The system tab in a trial stage: closed shop and warehouse, auto-potion, music, help, main menu. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SystemTest {
    @Test
    public void everyEntryOfTheSystemTab() throws Exception {
        Host host = InStage.start();
        InStage.openTab(host, 6);
        InStage.keys(host, "DOWN", "FIRE");
        assertEquals("对不起,随身商店在试玩结束后才能打开！", SlotScreen.messageText);
        // FIRE dismisses the message before DOWN moves on.
        InStage.keys(host, "FIRE", "DOWN", "FIRE");
        assertEquals("对不起,仓库在试玩结束后才能打开！", SlotScreen.messageText);
        // FIRE twice on a toggle entry flips its setting, and the next DOWN reaches the entry
        // below.
        InStage.keys(host, "FIRE", "DOWN", "FIRE", "FIRE");
        assertTrue(Game.autoPotion);
        InStage.keys(host, "DOWN", "FIRE", "FIRE");
        assertFalse(Game.autoPotion);
        InStage.keys(host, "DOWN", "FIRE", "FIRE");
        assertTrue(Game.musicOn);
        assertTrue(MenuTest.musicPlaying());
        InStage.keys(host, "DOWN", "FIRE", "FIRE");
        assertFalse(Game.musicOn);
        assertFalse(MenuTest.musicPlaying());
        InStage.keys(host, "DOWN", "FIRE");
        assertNotNull("the help panel", MainMenuScreen.helpImage);
        host.key("RSK");
        assertNull(MainMenuScreen.helpImage);
        // Leaving clears the player and sets state 2. The menu takes keys only after 1.3 s.
        InStage.keys(host, "DOWN", "FIRE", "FIRE");
        assertEquals(2, Game.state);
        assertNull("the stage is gone", Game.player);
        host.waitMs(1300);
        host.key("DOWN");
        assertEquals("the main menu answers", 1, MainMenuScreen.selectedItem);
        host.close();
    }
}
