/*
 * Drives the hero in stage 0 by key events and reads its position from attributes 8 and 9. One
 * test moves one step per key on each axis, walks up into a wall, then walks right until the
 * camera follows. The other locks the view with setActiveArea and walks left, showing that the
 * view's edge stops the hero where the map continues. hold leaves the loop paused, so anything
 * after it must unpause first.
 */
package com.beltedor.mainsrc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Walking in stage 0: arrows and 2/4/6/8, blocked cells, the view's edge and the camera. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WalkTest {
    private Host host;

    @After
    public void close() {
        host.close();
    }

    private static int x() {
        return Game.player.attributes[8];
    }

    private static int y() {
        return Game.player.attributes[9];
    }

    /** Holds key until the hero is past x (or for ms), then waits until it stands still, with the loop held. */
    private void hold(String key, int pastX, long ms) {
        host.keyDown(key);
        // The loop ends once x passes pastX or ms runs out. A pastX of 9999 makes it always run
        // the full ms.
        for (long end = System.currentTimeMillis() + ms; x() <= pastX && System.currentTimeMillis() < end; ) {
            host.waitMs(20);
        }
        host.keyUp(key);
        // The 800 ms wait lets the hero come to rest before the loop is paused and positions are
        // read.
        host.waitMs(800);
        Game.paused = true;
        host.waitMs(150);
    }

    @Test
    public void arrowsAndDigitsMoveTheHeroUntilAWallAndTheCameraFollows() {
        host = Host.started("RSK");
        NewGameTest.newGame(host);
        // On each axis the first two keys must raise the coordinate and the last two lower it.
        // RIGHT and 6 raise x, and DOWN and 8 raise y.
        String[][] steps = {{"RIGHT", "6", "LEFT", "4"}, {"DOWN", "8", "UP", "2"}};
        for (int axis = 0; axis < 2; ++axis) {
            for (int i = 0; i < 4; ++i) {
                int before = axis == 0 ? x() : y();
                host.key(steps[axis][i]);
                host.waitMs(200);
                int moved = (axis == 0 ? x() : y()) - before;
                assertTrue(steps[axis][i] + " moved " + moved, i < 2 ? moved > 0 : moved < 0);
            }
        }
        hold("UP", 9999, 2000);
        // Walking up stops between y 96 and 112, with the cell 16 above blocked.
        assertTrue("stopped below the wall at " + y(), y() >= 96 && y() < 112);
        assertTrue(Game.map.isBlocked(x(), y() - 16));
        Game.paused = false;
        hold("RIGHT", 250, 6000);
        assertTrue(x() > 250);
        // The camera keeps the hero at centerX, and the view's right edge is the camera plus the
        // screen width.
        assertEquals(x() - GameConstants.centerX, Game.cameraX);
        assertEquals(Game.cameraX + GameConstants.screenWidth, Game.viewRect[2]);
    }

    @Test
    public void theHeroStaysInTheViewWhenTheViewIsLockedWhereTheMapGoesOn() {
        host = Host.started("RSK");
        NewGameTest.newGame(host);
        hold("RIGHT", 400, 6000);
        assertTrue("at " + x(), x() > 350);
        // A wave's arena locks the view as SpawnerUnit.launch does.
        Game.setActiveArea(new short[]{300, 96, 700, 240});
        Game.paused = false;
        hold("LEFT", 9999, 2500);
        assertEquals(300, Game.cameraX);
        // The hero stops within 30 of x 300 though the map 40 to its left is open, so the view's
        // edge stopped it.
        assertTrue("stopped at the view's left edge, at " + x(), x() >= 300 && x() < 330);
        assertTrue(!Game.map.isBlocked(x() - 40, y()));
    }
}
