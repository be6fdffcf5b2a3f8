/*
 * Starts the program with Host.started, answering the music prompt with LSK (music on) or RSK
 * (music off). Each test then walks the main menu by keys and device-pixel taps, checking
 * MainMenuScreen.selectedItem and screen, Game's flags and the music player. The player is read by
 * reflection through field and musicPlaying, which MusicTest reuses. close() ends the Host after
 * each test.
 */
package com.beltedor.mainsrc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** The start and every main-menu job, from the program's own start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MenuTest {
    private Host host;

    /**
     * key answers the start prompt: LSK turns music on and RSK leaves it off, as the first two
     * tests show.
     */
    private void startWith(String key) {
        host = Host.started(key);
    }

    @After
    public void close() {
        host.close();
    }

    /**
     * Reads a private static field by reflection; passing null as the receiver works only for
     * static fields.
     */
    static Object field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    static boolean musicPlaying() throws Exception {
        MediaPlayer player = (MediaPlayer) field(SoundManager.class, "musicPlayer");
        // musicPlayer is null while music is off (MusicTest asserts this), so null counts as not
        // playing.
        return player != null && player.isPlaying();
    }

    @Test
    public void startLoadsShowsTheIntroAndPlaysMusicWhenAsked() throws Exception {
        startWith("LSK");
        assertEquals(100, Game.progress);
        assertTrue(Game.musicOn);
        assertTrue(musicPlaying());
        assertNotNull(MainMenuScreen.menu);
    }

    @Test
    public void startWithoutMusic() throws Exception {
        startWith("RSK");
        assertFalse(Game.musicOn);
        assertFalse(musicPlaying());
    }

    @Test
    public void selectionWrapsAndSkipsTheEmptyItemByKeysAndTouch() {
        startWith("RSK");
        // Items run 0 to 6. From 0, DOWN goes to 1, RIGHT skips the empty item 2 to reach 3, LEFT
        // returns to 1, UP goes to 0, and UP wraps to 6.
        host.key("DOWN");
        assertEquals(1, MainMenuScreen.selectedItem);
        host.key("RIGHT");
        assertEquals("item 2 has no label", 3, MainMenuScreen.selectedItem);
        host.key("LEFT");
        host.key("UP");
        assertEquals(0, MainMenuScreen.selectedItem);
        host.key("UP");
        assertEquals(6, MainMenuScreen.selectedItem);
        // Three boxes lie along y 440: the right one at x 600 steps forward (6 wraps to 0) and the
        // left one at 180 steps back. The middle one at 400 confirms item 6, opening screen 7. A
        // tap at (780, 460) leaves screen 7.
        host.tap(600, 440);
        assertEquals("the right box steps on", 0, MainMenuScreen.selectedItem);
        host.tap(180, 440);
        assertEquals("the left box steps back", 6, MainMenuScreen.selectedItem);
        host.tap(400, 440);
        assertEquals("the middle box confirms", 7, MainMenuScreen.screen);
        host.tap(780, 460);
        assertEquals(0, MainMenuScreen.screen);
    }

    private void choose(int item) {
        // Steps DOWN until the item is selected, relying on wrap and on the skip over item 2, then
        // confirms.
        while (MainMenuScreen.selectedItem != item) {
            host.key("DOWN");
        }
        host.key("FIRE");
    }

    @Test
    public void settingsTurnMusicOnAndOff() throws Exception {
        startWith("RSK");
        choose(3);
        assertEquals(4, MainMenuScreen.screen);
        assertNotNull(Game.musicImage);
        // On the settings screen (4), LSK turns music on and returns to the menu, while a tap at
        // (780, 460) turns it off and returns.
        host.key("LSK");
        assertEquals(0, MainMenuScreen.screen);
        assertTrue(musicPlaying());
        choose(3);
        host.tap(780, 460);
        assertEquals(0, MainMenuScreen.screen);
        assertFalse(Game.musicOn);
        assertFalse(musicPlaying());
    }

    @Test
    public void helpShowsItsImageAndReturnsToHelp() {
        startWith("RSK");
        choose(4);
        assertEquals(5, MainMenuScreen.screen);
        assertNotNull(MainMenuScreen.helpImage);
        host.key("RSK");
        assertEquals(0, MainMenuScreen.screen);
        // After help closes, the selection stays on the help item.
        assertEquals(4, MainMenuScreen.selectedItem);
    }

    @Test
    public void aboutShowsTheAboutTextAndReturns() {
        startWith("RSK");
        choose(5);
        assertEquals(6, MainMenuScreen.screen);
        // helpLines holds the about text while screen 6 shows and is set to null on leaving.
        assertTrue(MainMenuScreen.helpLines.length > 3);
        assertNotNull(MainMenuScreen.shoufeiBackground);
        host.key("RSK");
        assertEquals(0, MainMenuScreen.screen);
        assertNull(MainMenuScreen.helpLines);
    }

    @Test
    public void exitAsksThenEndsTheProgram() {
        startWith("RSK");
        choose(6);
        assertEquals(7, MainMenuScreen.screen);
        host.key("RSK");
        assertEquals(0, MainMenuScreen.screen);
        assertEquals(6, MainMenuScreen.selectedItem);
        // The first FIRE reopens the exit screen and the second confirms. The wait gives the loop
        // time to stop.
        host.key("FIRE");
        host.key("FIRE");
        host.waitMs(300);
        assertFalse(Game.running);
        assertTrue(host.activity.isFinishing());
    }

    @Test
    public void backKeyAsksBeforeLeavingAndPausingHoldsTheMusic() throws Exception {
        startWith("LSK");
        // BACK shows an AlertDialog: the negative button keeps the game running, and the positive
        // one stops the loop and finishes the activity. In between, pause sets Game.paused and
        // stops the music, and resume clears the flag and restarts it.
        host.key("BACK");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.idle();
        assertTrue(Game.running);
        assertFalse(host.activity.isFinishing());
        host.controller.pause();
        assertTrue(Game.paused);
        assertFalse(musicPlaying());
        host.controller.resume();
        assertFalse(Game.paused);
        assertTrue(musicPlaying());
        host.key("BACK");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
        assertFalse(Game.running);
        assertTrue(host.activity.isFinishing());
    }

    @Test
    public void aRecreatedActivityStartsTheGameAgain() {
        startWith("RSK");
        // The old loop sleeps through the recreate, so it wakes with the game running again.
        Game.frameDelay = 3000;
        host.waitMs(200);
        host.controller.recreate();
        host.waitMs(3500);
        // Restoring the delay lets the new activity's loop run at its normal pace.
        Game.frameDelay = 50;
        // Counts live threads with Game.run on their stack. Exactly one means only the new
        // activity's loop is left.
        assertEquals("the old activity's loop has ended", 1, Thread.getAllStackTraces().keySet().stream()
                .filter(t -> Arrays.stream(t.getStackTrace()).anyMatch(f -> f.getClassName().equals(Game.class.getName()) && f.getMethodName().equals("run")))
                .count());
        assertTrue("the new activity loads and shows the intro", host.waitState(1, 10000));
        assertTrue(Game.running);
    }
}
