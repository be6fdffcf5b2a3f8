/*
 * Drives the lieutenants tab (tab 5) with key sequences and checks SlotScreen.messageText and
 * General.activeEffects. It then leaves for play and checks the deployed General through
 * Game.actors, his distance from the hero and the lieutenants' green on screen. Afterwards it
 * recalls him, buys a locked lieutenant while SmsBilling answers paid, and round-trips through
 * SaveManager and Game.startStage(0). Screen reads are bracketed by Fight.hold and Fight.go so
 * that a capture sees a held loop.
 */
package com.beltedor.mainsrc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import sms.billing.api.SmsBilling;

/**
 * The lieutenants tab: deploy and recall the soldier, who shows and fights beside the hero in play
 * and is gone when recalled; a locked one is bought in the paid shop; a continue brings the deployed
 * one back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LieutenantTest {
    @Test
    public void deployRecallAndUnlock() throws Exception {
        Host host = InStage.start();
        Player hero = Game.player;
        InStage.openTab(host, 5);
        // DOWN then two FIREs deploy the first lieutenant. The next two FIREs repeat that action,
        // and the message then reports him as already deployed.
        InStage.keys(host, "DOWN", "FIRE", "FIRE");
        assertEquals("副将出击成功!", SlotScreen.messageText);
        assertTrue("the soldier's morale is on", General.activeEffects[0]);
        InStage.keys(host, "FIRE", "FIRE");
        assertEquals("副将已经出击!", SlotScreen.messageText);
        // The deployed lieutenant is the General in hero.activeMount, which recalling sets to
        // null.
        General soldier = hero.activeMount;
        toPlay(host);
        assertTrue("back in play the soldier is a stage actor", shows(soldier));
        // attributes[8] is the x position that Play prints. This waits up to 10 seconds for him to
        // stand more than 24 from the hero's x.
        assertTrue("he leaves the hero's side for the soldiers", Fight.waitFor(host, 10000,
                () -> Math.abs(soldier.attributes[8] - hero.attributes[8]) > 24));
        assertTrue("and is drawn where he stands", drawn(host, soldier));
        // The hero is never made to attack here, so an enemy with counters[2] below counters[3]
        // has been hurt by the lieutenant.
        assertTrue("he fights: a soldier the hero never struck is hurt", Fight.waitFor(host, 30000, () -> {
            for (int i = 0; i < Game.enemyCount; ++i) {
                SpriteActor enemy = Game.actors[Game.enemyIndices[i]];
                if (enemy != null && enemy.counters[2] < enemy.counters[3]) {
                    return true;
                }
            }
            return false;
        }));
        InStage.openTab(host, 5);
        // Recalling takes a longer path than deploying: DOWN, FIRE, DOWN, FIRE, FIRE. It clears
        // activeMount and effect 0.
        InStage.keys(host, "DOWN", "FIRE", "DOWN", "FIRE", "FIRE");
        assertEquals("副将回营！", SlotScreen.messageText);
        assertNull(hero.activeMount);
        assertFalse(General.activeEffects[0]);
        InStage.keys(host, "FIRE");
        toPlay(host);
        host.waitMs(200);
        assertFalse("recalled, he is no stage actor", shows(soldier));
        // The whole screen is captured while the loop is held and must contain no pixel of the
        // green.
        Fight.hold(host);
        int[] screen = InStage.block(host, 0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
        Fight.go();
        for (int colour : screen) {
            assertFalse("and not drawn", (colour & 0xFFFFFF) == GREEN);
        }

        InStage.openTab(host, 5);
        // RIGHT moves to a locked lieutenant, and confirming it opens the paid shop, classVal 25.
        InStage.keys(host, "DOWN", "RIGHT", "FIRE", "FIRE");
        assertEquals("a locked one is offered in the paid shop", 25, SlotScreen.classVal);
        SmsBilling.answerPaid(true);
        // Icon 8 gives the lieutenant of element 3 (see PaidPurchaseTest), which is why effect 3
        // is checked. Paid answers are switched off again right after the tap.
        SkillTest.tapIcon(host, 8);
        SmsBilling.answerPaid(false);
        host.key("RSK");
        InStage.openTab(host, 5);
        InStage.keys(host, "DOWN", "RIGHT", "RIGHT", "RIGHT", "FIRE", "FIRE");
        assertEquals("Sima Yi, bought first, sits in his own place", "副将出击成功!", SlotScreen.messageText);
        assertTrue(General.activeEffects[3]);

        General mount = hero.activeMount;
        // levelUp changes counters[0], so the reloaded copy shows whether the save carries the new
        // level. The copy is read from SaveManager.heroes[0].companions under his index as a
        // string.
        mount.levelUp();
        SaveManager.saveGame();
        SaveManager.loadGame();
        General saved = (General) SaveManager.heroes[0].companions.get(String.valueOf(mount.index));
        assertEquals("a lieutenant who levelled up is saved", mount.counters[0], saved.counters[0]);
        Fight.hold(host);
        // The stage restarts with the loop held. The loaded lieutenant must then be the same
        // object as the new player's activeMount.
        Game.startStage(0);
        Fight.go();
        assertSame("the saved deployed lieutenant follows the continued hero", saved, Game.player.activeMount);
        assertTrue("a stage actor again", shows(saved));
        assertTrue(Fight.waitFor(host, 10000, () -> Math.abs(saved.attributes[8] - Game.player.attributes[8]) > 24));
        assertTrue(drawn(host, saved));
        host.close();
    }

    /** The lieutenants' green (tools/MakeAssets.java, general()). */
    private static final int GREEN = 0x28A848;

    /** Leaves the menu for play with the right soft key. */
    private static void toPlay(Host host) {
        // Presses RSK at most six times and stops as soon as play (state 4) returns.
        for (int i = 0; i < 6 && Game.state != 4; ++i) {
            host.key("RSK");
        }
        assertEquals(4, Game.state);
    }

    /** In Game.actors under his id, drawn and updated (flags 16 and 8, not 8192), his animation loaded. */
    private static boolean shows(General general) {
        // attributes[1] is his slot in Game.actors and attributes[6] is his index into
        // Game.animations.
        return Game.actors[general.attributes[1]] == general && general.hasFlag(16) && general.hasFlag(8)
                && !general.hasFlag(8192) && Game.animations[general.attributes[6]] != null;
    }

    /** With the loop held, the lieutenants' green shows on his body on the screen. */
    private static boolean drawn(Host host, General general) throws Exception {
        Fight.hold(host);
        // The 32x36 box starts 16 left of his x and 40 above his y, relative to the camera. It is
        // clamped so block never reads off screen: x 10 in view gives -6, which becomes 0.
        int x = Math.max(0, Math.min(general.attributes[8] - Game.cameraX - 16, GameConstants.screenWidth - 32));
        int y = Math.max(0, Math.min(general.attributes[9] - Game.cameraY - 40, GameConstants.screenHeight - 36));
        int[] body = InStage.block(host, x, y, 32, 36);
        Fight.go();
        for (int colour : body) {
            if ((colour & 0xFFFFFF) == GREEN) {
                return true;
            }
        }
        return false;
    }
}
