/*
 * The first test saves at stage 0's save point and checks the file appears with content, along
 * with the message and stage 1's unlock. It then walks the stage-end menu: back returns to play, a
 * second visit opens the menu with no message and leaves the file byte for byte the same, and FIRE
 * enters stage 1 with the same hero. The second test puts a directory where the save file goes, so
 * the save cannot open it, and checks the stage-end menu still opens.
 */
package com.beltedor.mainsrc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Stage 0's save point: OK saves, opens stage 1 and the stage-end menu; next stage enters it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SavePointTest {
    @Test
    public void okSavesUnlocksAndTheStageEndMenuGoesOn() throws Exception {
        Host host = InStage.start();
        File save = new File(host.activity.getFilesDir(), "save.yssg");
        // No save exists yet, so the file's appearance shows this save point wrote it.
        assertFalse(save.exists());
        Flow.useSavePoint(host);
        assertEquals(17, Game.state);
        assertEquals(23, SlotScreen.classVal);
        assertEquals("游戏已保存！", SlotScreen.messageText);
        assertEquals("stage 1 opens", 1, SlotScreen.stageUnlocks[0][1]);
        byte[] saved = Files.readAllBytes(save.toPath());
        assertTrue(saved.length > 0);
        host.key("FIRE");
        assertFalse(SlotScreen.hasMessage);
        host.key("RSK");
        assertEquals("back stays in the stage", 4, Game.state);
        // Gold is changed after the save. The unchanged bytes show there was no second save, and
        // 77 in stage 1 shows the hero object carried over rather than being read back from the
        // file.
        Game.player.gold = 77;
        host.key("FIRE");
        assertEquals(23, SlotScreen.classVal);
        assertFalse("once saved, the menu opens without saving again", SlotScreen.hasMessage);
        assertArrayEquals(saved, Files.readAllBytes(save.toPath()));
        host.key("FIRE");
        assertTrue(host.waitState(4, 3000));
        assertEquals("next stage", 1, Game.stageIndex);
        assertTrue("at the map's spawn point (40, 174)", Game.player.attributes[8] < 100);
        assertEquals(174, Game.player.attributes[9]);
        assertEquals("the same hero goes on", 77, Game.player.gold);
        host.close();
    }

    @Test
    public void aSaveFileThatCannotBeOpenedStopsNoPlay() {
        Host host = InStage.start();
        // mkdirs makes save.yssg a directory, and assertTrue confirms it was created, so writing
        // the save fails.
        assertTrue(new File(host.activity.getFilesDir(), "save.yssg").mkdirs());
        Flow.useSavePoint(host);
        assertEquals("the stage-end menu opens", 17, Game.state);
        host.close();
    }
}
