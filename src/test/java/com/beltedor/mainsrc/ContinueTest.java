/*
 * Picking Continue with no save shows "游戏没有存档！". After dismissing it, the first menu item leads to
 * MainMenuScreen screen 1, slot screen 5 and entry mode 2.
 */
package com.beltedor.mainsrc;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContinueTest {
    @Test
    public void continueWithoutSaveSaysSoAndStartOpensTheChapterList() throws Exception {
        Host host = Host.started("RSK");
        host.key("DOWN");
        host.key("FIRE");
        assertEquals("游戏没有存档！", MenuTest.field(MainMenuScreen.class, "pendingMessage"));
        host.key("FIRE");
        // UP goes from Continue back to the first menu item before FIRE.
        host.key("UP");
        host.key("FIRE");
        assertEquals(1, MainMenuScreen.screen);
        assertEquals(5, SlotScreen.currentScreen);
        assertEquals(2, Game.entryMode);
        host.close();
    }
}
