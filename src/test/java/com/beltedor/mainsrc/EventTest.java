/*
 * Starts a new game in stage 0, walks the hero with Flow.walkTo and checks that sprite 14 becomes
 * Game.activeTrigger and interaction locks while its scene plays. Sprite 9's attributes[8] grows
 * during the scene, and the sprite ends at 380, 140 once the lock clears. A second walk on to 140
 * leaves the trigger as it was and interaction unlocked. The waits are real time through
 * host.waitMs, so the checks rest on the loop running within them.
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

/** Stage 0's trigger: the hero walking in starts its scene, whose keyframes walk the villager. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EventTest {
    @Test
    public void triggerStartsItsSceneAndTheSceneWalksTheVillager() {
        Host host = InStage.start();
        SpriteActor trigger = Game.findSprite(14);
        SpriteActor villager = Game.findSprite(9);
        assertNull(Game.activeTrigger);
        host.waitMs(500);
        // attributes[8] and attributes[9] are the villager's position, which Fight.place and
        // Game.setCamera also use: 300 before the scene, 380, 140 after it.
        assertEquals("nothing moves him before", 300, villager.attributes[8]);
        Flow.walkTo(host, 95);
        assertSame(trigger, Game.activeTrigger);
        assertTrue("the scene plays", Game.interactionLocked);
        int x = villager.attributes[8];
        host.waitMs(600);
        assertTrue("the keyframes walk him right", villager.attributes[8] > x);
        host.waitMs(3000);
        assertFalse("the scene is over", Game.interactionLocked);
        assertEquals(380, villager.attributes[8]);
        assertEquals(140, villager.attributes[9]);
        Flow.walkTo(host, 140);
        // The same trigger object with interactionLocked still false shows the second walk did not
        // replay the scene.
        assertSame("a trigger starts its scene once", trigger, Game.activeTrigger);
        assertFalse(Game.interactionLocked);
        host.close();
    }
}
