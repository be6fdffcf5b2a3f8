/*
 * Runs the game on a Robolectric host with an 800 by 480 landscape screen. One test starts a new
 * game and then reloads each of the 57 stages while the loop is paused. It checks what each load
 * built, then unpauses to see the loop tick. The other test dashes and hits in stage 0, pauses,
 * and compares a screenshot's pixels with the HUD's bar colours, icon images and combo effect.
 * Each test starts its own host, and close() ends it.
 */
package com.beltedor.mainsrc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Every stage loads and runs; the HUD draws over the stage. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StageWorldTest {
    private Host host;

    @After
    public void close() {
        host.close();
    }

    @Test
    public void everyStageLoadsItsMapActorsAnimationsScenesAndTextsAndRuns() {
        host = Host.started("RSK");
        NewGameTest.newGame(host);
        Player hero = Game.player;
        for (int stage = 0; stage < 57; ++stage) {
            // The loop is paused, with 100 ms to settle, so the reload doesn't race a running
            // tick.
            Game.paused = true;
            host.waitMs(100);
            Game.reloadStage(stage);
            String at = "stage " + stage;
            assertNotNull(at, Game.map);
            assertTrue(at, Game.map.getWidth() >= GameConstants.screenWidth && Game.map.getHeight() >= GameConstants.screenHeight);
            assertEquals(at, 1, Game.keyframeTracks.length);
            assertTrue("the texts come last in the file: " + at, Game.texts.length > 0);
            assertTrue(Game.animations[Game.spriteSet] != null && Game.animations[Game.animIndex] != null && Game.animations[Game.heroClass] != null);
            // Every spawn record must have built an actor at its id, of the record's class. Its
            // animation must be negative, meaning none, or loaded.
            for (short[] record : Game.spawnData) {
                SpriteActor actor = Game.actors[record[1]];
                assertNotNull(at + " actor " + record[1], actor);
                assertEquals(record[0], actor.attributes[0]);
                assertTrue(at + " animation " + actor.attributes[6], actor.attributes[6] < 0 || Game.animations[actor.attributes[6]] != null);
            }
            assertTrue("the hero is kept", hero == Game.player && hero == Game.actors[0]);
            int ticks = Game.timeValue;
            Game.paused = false;
            host.waitMs(300);
            assertTrue("the loop runs " + at, Game.timeValue > ticks);
            // A stage that left play is put back in state 4 so the next stage starts in play.
            if (Game.state != 4) {
                Game.setState((byte) 4);
            }
        }
    }

    /**
     * True when each channel of color is within 24 of the matching channel of the packed rgb.
     */
    private static boolean near(int color, int rgb) {
        return Math.abs(Color.red(color) - (rgb >> 16 & 255)) < 24 && Math.abs(Color.green(color) - (rgb >> 8 & 255)) < 24
                && Math.abs(Color.blue(color) - (rgb & 255)) < 24;
    }

    /**
     * Counts the matching pixels in the half-open rectangle from x0 to x1 and from y0 to y1.
     */
    private static int count(Bitmap shot, int x0, int y0, int x1, int y1, int rgb) {
        int n = 0;
        for (int y = y0; y < y1; ++y) {
            for (int x = x0; x < x1; ++x) {
                n += near(shot.getPixel(x, y), rgb) ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    public void theHudDrawsBarsLevelRefillIconsAndTheComboAfterHits() throws Exception {
        host = Host.started("RSK");
        NewGameTest.newGame(host);
        host.keyDown("RIGHT");
        for (long end = System.currentTimeMillis() + 6000; Game.player.attributes[8] < 350 && System.currentTimeMillis() < end; ) {
            host.waitMs(20);
        }
        host.keyUp("RIGHT");
        for (int i = 0; i < 3; ++i) {
            host.key("FIRE");
        }
        Game.paused = true;
        host.waitMs(150);
        // The combo value is the player's move accumulator divided by its move period.
        int combo = Game.player.moveAccumulator / Game.player.movePeriod;
        assertTrue("the dash and the chain hit", combo > 0);
        Bitmap shot = host.screenshot(null);
        assertTrue("HP bar", count(shot, 12, 12, 212, 24, 13382451) > 1500);
        assertTrue("rage bar", count(shot, 12, 28, 212, 40, 3381759) > 1500);
        assertTrue("level", count(shot, 224, 10, 280, 36, 16777215) > 20);
        String[] icons = {"hud_hp", "hud_rage"};
        for (int i = 0; i < 2; ++i) {
            Bitmap icon = BitmapFactory.decodeStream(host.activity.getAssets().open(icons[i] + ".png"));
            int left = 298 + 50 * i;
            for (int[] p : new int[][]{{22, 22}, {0, 0}, {14, 30}}) {
                // Icon pixels are compared at twice the HUD coordinates, (left + px, 6 + py),
                // because the shot is at double scale.
                assertEquals(icons[i], icon.getPixel(p[0], p[1]), shot.getPixel(2 * (left + p[0]), 2 * (6 + p[1])));
            }
        }
        boolean digit = false;
        for (SpecialEffect effect : SpecialEffect.activeEffects) {
            // An active effect at frame 10 + combo % 10 is the combo's last digit, so a combo of 3
            // looks for frame 13.
            digit |= effect != null && effect.frameOffset == 10 + combo % 10;
        }
        assertTrue("the combo's digit plays", digit);
        assertTrue("the combo draws at the top right", count(shot, 660, 136, 800, 166, 0xFFF0A0) + count(shot, 660, 136, 800, 166, 0xF0C41E) > 20);
    }
}
