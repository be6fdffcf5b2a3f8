/*
 * Makes a save from a stage and restarts so the main menu reads it. In the delete prompt, DOWN
 * does not move the cursor, RSK cancels, and confirming empties the save. Continue then reports no
 * save, also after another restart.
 */
package com.beltedor.mainsrc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The main menu's "是否删除存档？" deletes the save, also for the next start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeleteSaveTest {
    @Test
    public void deletedSaveIsGoneAndContinueSaysSo() throws Exception {
        Host host = InStage.start();
        Flow.useSavePoint(host);
        File save = new File(host.activity.getFilesDir(), "save.yssg");
        host.close();
        host = Host.started("RSK");
        assertNotNull("the save is read at the start", SaveManager.heroes[0]);
        // With a save loaded, FIRE on the first menu item opens the delete prompt.
        host.key("FIRE");
        assertEquals("是否删除存档？", MenuTest.field(MainMenuScreen.class, "pendingMessage"));
        host.key("DOWN");
        assertEquals("the prompt keeps the cursor", 0, MainMenuScreen.selectedItem);
        host.key("RSK");
        assertNull("back closes the prompt", MenuTest.field(MainMenuScreen.class, "pendingMessage"));
        assertNotNull(SaveManager.heroes[0]);
        // The first FIRE reopens the prompt and the second confirms it.
        host.key("FIRE");
        host.key("FIRE");
        assertNull(SaveManager.heroes[0]);
        // The file is emptied, not removed, and an empty file loads as no save on the next start.
        assertEquals(0, save.length());
        host.key("DOWN");
        host.key("FIRE");
        assertEquals("游戏没有存档！", MenuTest.field(MainMenuScreen.class, "pendingMessage"));
        host.close();
        host = Host.started("RSK");
        assertNull(SaveManager.heroes[0]);
        host.key("DOWN");
        host.key("FIRE");
        assertEquals("游戏没有存档！", MenuTest.field(MainMenuScreen.class, "pendingMessage"));
        host.close();
    }
}
