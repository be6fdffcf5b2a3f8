/*
 * Saves a hero with a level and gold, then cuts the save file to 600 and then 200 bytes,
 * restarting after each cut. It checks what gets loaded and that continuing into stage 0 still
 * reaches play. A separate test loads with no save file at all.
 */
package com.beltedor.mainsrc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** A save cut short is read as far as it goes, none at all as none; the program starts and plays on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DamagedSaveTest {
    /**
     * Shortens the file in place and clears the loaded hero, so only the restart's load can fill
     * it.
     */
    private static Host restartCut(File save, int length) throws Exception {
        try (RandomAccessFile file = new RandomAccessFile(save, "rw")) {
            file.setLength(length);
        }
        SaveManager.heroes[0] = null;
        return Host.started("RSK");
    }

    /** Continue into stage 0, where play runs on with a hero of level. */
    private static void playOn(Host host, int level) {
        host.key("DOWN");
        host.key("FIRE");
        host.key("FIRE");
        host.key("FIRE");
        assertTrue(host.waitState(4, 3000));
        // Walking right for 500 ms and still finding state 4 shows that play goes on with the
        // loaded hero.
        host.key("RIGHT");
        host.waitMs(500);
        assertEquals(4, Game.state);
        assertEquals(level, Game.player.counters[0]);
        host.close();
    }

    @Test
    public void cutShortSaveLoadsWhatItHoldsAndPlayGoesOn() throws Exception {
        Host host = InStage.start();
        Game.player.counters[0] = 5;
        Game.player.addGold(500);
        Flow.useSavePoint(host);
        File save = new File(host.activity.getFilesDir(), "save.yssg");
        host.close();
        host = restartCut(save, 600);
        assertNotNull(SaveManager.heroes[0]);
        assertEquals("the hero before the cut is read", 5, SaveManager.heroes[0].counters[0]);
        // At 600 bytes the cut falls after the level and before the gold.
        assertEquals("the gold total after it is not", 0, SaveManager.heroes[0].gold);
        playOn(host, 5);
        // Cut inside the hero: what is read does not make a hero; a new one plays.
        host = restartCut(save, 200);
        playOn(host, 1);
    }

    @Test
    public void noSaveYetLoadsNoHero() {
        // The activity is built but not created; with no save behind it, loading leaves the hero
        // null.
        MotorEngineActivityMidlet.instance = Robolectric.buildActivity(MotorEngineActivityMidlet.class).get();
        SaveManager.heroes[0] = null;
        SaveManager.loadGame();
        assertNull(SaveManager.heroes[0]);
    }
}
