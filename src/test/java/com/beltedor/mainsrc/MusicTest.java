/*
 * Checks that gamerun.mid plays in a loop whenever music is on: after the start prompt, in the
 * settings screen, in the in-game system tab, and across activity pause and resume. The player is
 * read by reflection through MenuTest.field. Its source is compared by file descriptor, offset and
 * length through Robolectric's DataSource. close() also resets DataSource, so the transform set in
 * the first test reaches no other test.
 */
package com.beltedor.mainsrc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** gamerun.mid follows the three music switches and the activity's pause and resume. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MusicTest {
    private Host host;

    @After
    public void close() {
        host.close();
        DataSource.reset();
    }

    private static MediaPlayer music() throws Exception {
        return (MediaPlayer) MenuTest.field(SoundManager.class, "musicPlayer");
    }

    /** gamerun.mid plays in a loop. Assets share one package file, so a source is told by its offset. */
    private void assertLoopingGamerun() throws Exception {
        MediaPlayer player = music();
        assertTrue(player != null && player.isPlaying() && player.isLooping());
        // The expected source is built from the same asset's descriptor, so only gamerun.mid's
        // offset and length match.
        AssetFileDescriptor asset = host.activity.getAssets().openFd("gamerun.mid");
        assertEquals(DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength()),
                shadowOf(player).getDataSource());
        asset.close();
    }

    /** In play: the in-game menu's system tab, its music entry 4 (on) or 5 (off), confirmed. */
    static void systemMusic(Host host, int entry) {
        // LSK opens the menu on tab 1, LEFT wraps to tab 6, FIRE opens its list, and DOWN is
        // pressed entry times. FIRE FIRE chooses and confirms. Then RSK returns to the tab, RIGHT
        // wraps to tab 1, and RSK leaves for play.
        host.key("LSK");
        host.key("LEFT");
        host.key("FIRE");
        for (int i = 0; i < entry; ++i) {
            host.key("DOWN");
        }
        host.key("FIRE");
        host.key("FIRE");
        host.key("RSK");
        host.key("RIGHT");
        host.key("RSK");
    }

    @Test
    public void musicFollowsThePromptTheSettingsTheSystemMenuAndTheActivity() throws Exception {
        // Names every descriptor "asset@" plus its offset, so two assets in the same package file
        // get different sources.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        host = Host.started("LSK");
        assertLoopingGamerun();
        // musicPlayers[0] is in state END: the player prepared earlier was released when
        // gamerun.mid replaced it.
        assertEquals("the prepared player it replaced is released", ShadowMediaPlayer.State.END,
                shadowOf(Game.soundManager.musicPlayers[0]).getState());
        while (MainMenuScreen.selectedItem != 3) {
            host.key("DOWN");
        }
        host.key("FIRE");
        // On the settings screen RSK turns music off. FIRE reopens settings and LSK turns it back
        // on.
        host.key("RSK");
        assertNull("the settings' off stops it", music());
        host.key("FIRE");
        host.key("LSK");
        assertLoopingGamerun();
        // Returns to item 0 because newGame's first FIRE expects Start to be selected.
        while (MainMenuScreen.selectedItem != 0) {
            host.key("UP");
        }
        NewGameTest.newGame(host);
        assertLoopingGamerun();
        systemMusic(host, 5);
        assertEquals(4, Game.state);
        assertFalse(Game.musicOn);
        assertNull("the system menu's off stops it", music());
        assertTrue(SoundManager.muted);
        systemMusic(host, 4);
        assertTrue(Game.musicOn);
        assertFalse(SoundManager.muted);
        assertLoopingGamerun();
        host.controller.pause();
        // The player is kept through a pause, only stopped, so music() is not null here.
        assertFalse("paused with the activity", music().isPlaying());
        host.controller.resume();
        assertLoopingGamerun();
    }

    @Test
    public void withMusicOffPauseAndResumeStartNothingAndOnWhileOnKeepsThePlayer() throws Exception {
        host = Host.started("RSK");
        // With music off, pause and resume must leave musicPlayer null and still clear
        // Game.paused.
        host.controller.pause();
        host.controller.resume();
        assertNull(music());
        assertFalse(Game.paused);
        NewGameTest.newGame(host);
        systemMusic(host, 4);
        MediaPlayer player = music();
        assertTrue(player.isPlaying());
        // A second on must keep the same player instance; two offs in a row leave it null and play
        // going.
        systemMusic(host, 4);
        assertSame("a second on starts no second track", player, music());
        systemMusic(host, 5);
        systemMusic(host, 5);
        assertNull(music());
        assertEquals("off twice leaves the game running", 4, Game.state);
    }
}
