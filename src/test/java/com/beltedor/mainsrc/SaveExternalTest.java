/*
 * Marks external storage mounted before the program starts, so the activity chooses
 * ysgame/save.yssg under the external directory as its save file. After saving at a save point,
 * that file has content and no save.yssg appears in the private files directory. A restart with
 * stage 1's unlock cleared then shows the start reads the save back from the external file.
 */
package com.beltedor.mainsrc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

/** With external storage mounted the save goes there, not to the app's private file. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SaveExternalTest {
    @Test
    public void mountedStorageHoldsTheSave() {
        // Set before start, because saveFile is read right after start and must already point
        // outside.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Host host = InStage.start();
        File save = host.activity.saveFile;
        assertEquals(new File(Environment.getExternalStorageDirectory(), "ysgame/save.yssg"), save);
        Flow.useSavePoint(host);
        assertEquals("游戏已保存！", SlotScreen.messageText);
        assertTrue(save.length() > 0);
        assertFalse(new File(host.activity.getFilesDir(), "save.yssg").exists());
        host.close();
        // Cleared so that only loading from the save can put it back to 1.
        SlotScreen.stageUnlocks[0][1] = 0;
        host = Host.started("RSK");
        assertEquals("read back at the start", 1, SlotScreen.stageUnlocks[0][1]);
        host.close();
    }
}
