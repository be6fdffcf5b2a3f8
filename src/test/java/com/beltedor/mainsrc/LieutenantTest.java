package com.beltedor.mainsrc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import sms.billing.api.SmsBilling;

/** The lieutenants tab: deploy and recall the soldier; a locked one is bought in the paid shop. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LieutenantTest {
    @Test
    public void deployRecallAndUnlock() {
        Host host = InStage.start();
        Player hero = Game.player;
        InStage.openTab(host, 5);
        InStage.keys(host, "DOWN", "FIRE", "FIRE");
        assertEquals("副将出击成功!", SlotScreen.messageText);
        assertTrue("the soldier's morale is on", General.activeEffects[0]);
        InStage.keys(host, "FIRE", "FIRE");
        assertEquals("副将已经出击!", SlotScreen.messageText);
        InStage.keys(host, "FIRE", "DOWN", "FIRE", "FIRE");
        assertEquals("副将回营！", SlotScreen.messageText);
        assertNull(hero.activeMount);
        assertFalse(General.activeEffects[0]);

        InStage.keys(host, "FIRE", "RSK", "RIGHT", "FIRE", "FIRE");
        assertEquals("a locked one is offered in the paid shop", 25, SlotScreen.classVal);
        SmsBilling.answerPaid(true);
        SkillTest.tapIcon(host, 8);
        SmsBilling.answerPaid(false);
        host.key("RSK");
        InStage.openTab(host, 5);
        InStage.keys(host, "DOWN", "RIGHT", "RIGHT", "RIGHT", "FIRE", "FIRE");
        assertEquals("Sima Yi, bought first, sits in his own place", "副将出击成功!", SlotScreen.messageText);
        assertTrue(General.activeEffects[3]);

        General mount = hero.activeMount;
        mount.levelUp();
        SaveManager.saveGame();
        SaveManager.loadGame();
        General saved = (General) SaveManager.heroes[0].companions.get(String.valueOf(mount.index));
        assertEquals("a lieutenant who levelled up is saved", mount.counters[0], saved.counters[0]);
        host.close();
    }
}
