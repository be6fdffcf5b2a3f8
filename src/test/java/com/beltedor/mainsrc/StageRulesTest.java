/*
 * Checks the stage rules on hand-built actors, with the statics reset by world() so only actors
 * made by actor() exist. A record is a short array whose slots 0 to 2 hold class, id and flags,
 * and whose later slots hold each rule's settings. The tests mark an actor gone with flag 8192 and
 * see a wave member arrive by flag 16. Triggers are driven by setting Game.timeValue by hand,
 * waves by repeated runStateMachine calls and prompts by advance. Save points and rewards are
 * driven through Input presses.
 */
package com.beltedor.mainsrc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rules a stage's flow rests on: win and lose checks, waves, stars, prompts, unlocks. */
@RunWith(RobolectricTestRunner.class)
public class StageRulesTest {
    /**
     * Runs before each test so no static state leaks between tests. It sets up a fresh 64-slot
     * actor table, zero counts and ticks, a 50 ms frame, and a new player with flags 8 and 16 in
     * attribute 2. textLoaded is cleared so the prompt test can see attachTo set it.
     */
    @Before
    public void world() {
        Game.actors = new SpriteActor[64];
        Game.enemyCount = 0;
        Game.objectCount = 0;
        Game.lieutenantCount = 0;
        Game.timeValue = 0;
        Game.frameDelay = 50L;
        Game.player = new Player();
        Game.player.attributes = new short[28];
        Game.player.attributes[2] = 8 | 16;
        Game.player.counters = new short[33];
        DialogBox.textLoaded = false;
    }

    /** An actor of class cls at id, registered in its group, with flags and the record's tail. */
    private static SpriteActor actor(SpriteActor actor, int id, int cls, int flags, int... tail) {
        // Slot 5 starts at -1 and every other unset slot stays 0. The tail is applied as (index,
        // value) pairs in order, so a later pair for the same index wins, and a tail of odd length
        // throws on its last index.
        short[] record = new short[40];
        record[0] = (short) cls;
        record[1] = (short) id;
        record[2] = (short) flags;
        record[5] = -1;
        for (int i = 0; i < tail.length; i += 2) {
            record[tail[i]] = (short) tail[i + 1];
        }
        actor.setAttributes(record);
        return actor;
    }

    /** A SpawnTrigger with every check off but the pairs given (index, value). */
    private static SpawnTrigger checks(int... pairs) {
        // Sixteen pairs switch checks 19 to 34 off with -1, and the caller's pairs come after
        // them. For example, checks(19, 10) first writes -1 to slot 19 and then 10 over it.
        int[] tail = new int[32 + pairs.length];
        for (int k = 19; k < 35; ++k) {
            tail[(k - 19) * 2] = k;
            tail[(k - 19) * 2 + 1] = -1;
        }
        System.arraycopy(pairs, 0, tail, 32, pairs.length);
        // Flag 8 is the flag a decided trigger clears.
        return (SpawnTrigger) actor(new SpawnTrigger(), 40, 13, 8, tail);
    }

    @Test
    public void successNeedsEveryCheckAndFailureAnyOne() {
        // An enemy of class 1 at id 1, and at id 2 the class 7 actor that the failure checks count
        // as an object.
        SpriteActor enemy = actor(new IdleUnit(), 1, 1, 8);
        actor(new IdleUnit(), 2, 7, 8);
        // Success: no enemy left, from tick 10 up to 1 minute (1200 ticks).
        SpawnTrigger trigger = checks(19, 10, 20, 1, 21, 0, 22, 0);
        // The enemy still stands, so success fails and triggerState stays 0.
        assertFalse(trigger.runStateMachine());
        assertEquals(0, SpawnTrigger.triggerState);
        enemy.setFlag(8192);
        Game.timeValue = 5;
        // The enemy is gone, but tick 5 is still before the tick-10 start.
        assertFalse("every check must hold", trigger.runStateMachine());
        Game.timeValue = 10;
        assertTrue(trigger.runStateMachine());
        assertEquals(1, SpawnTrigger.triggerState);
        assertFalse("a decided trigger stops", trigger.hasFlag(8));
        // A fresh trigger is needed because the decided one has stopped. At tick 1201 the time
        // window has passed.
        Game.timeValue = 1201;
        assertFalse(checks(19, 10, 20, 1, 21, 0, 22, 0).runStateMachine());
        // Failure: any one, here the objects gone or 1800 ticks passed; success never without a check.
        SpawnTrigger lose = checks(27, 1800, 28, 20, 31, 0, 32, 0);
        Game.timeValue = 0;
        assertFalse(lose.runStateMachine());
        Game.timeValue = 1800;
        // Tick 1800 meets the time check on its own, giving state -1.
        assertTrue(lose.runStateMachine());
        assertEquals(-1, SpawnTrigger.triggerState);
        Game.timeValue = 0;
        // With the id 2 actor gone, a fresh trigger fails even at tick 0.
        Game.actors[2].setFlag(8192);
        assertTrue(checks(27, 1800, 28, 20, 31, 0, 32, 0).runStateMachine());
        assertEquals(-1, SpawnTrigger.triggerState);
        // The lieutenants are group C; the hero gone always fails.
        actor(new IdleUnit(), 3, 8, 8);
        // With only checks 25 and 26 on, the trigger succeeds while the class 8 actor stands. Once
        // the player carries 8192, the same checks give -1.
        assertTrue(checks(25, 1, 26, 1).runStateMachine());
        assertEquals(1, SpawnTrigger.triggerState);
        Game.player.setFlag(8192);
        assertTrue(checks(25, 1, 26, 1).runStateMachine());
        assertEquals(-1, SpawnTrigger.triggerState);
    }

    @Test
    public void wavesComeByTheirConditionsAndTheArenaEndsWhenTheyAreGone() {
        int[] kids = {10, 11, 12, 13, 14};
        SpriteActor[] kid = new SpriteActor[5];
        // Wave members are class 1 with flag 512, and slot 17 holds each one's wave index. Kid 1
        // waits to be in view (slots 10 to 13), kid 2 for actor 10 to be gone (slot 19), kid 3 for
        // a delay (slot 18), and kid 4 for actor 11 to drop below 40 (slots 18 and 19).
        kid[0] = actor(new IdleUnit(), 10, 1, 512, 17, 0);
        kid[1] = actor(new IdleUnit(), 11, 1, 512, 17, 1, 10, 500, 11, 0, 12, 520, 13, 40);
        kid[2] = actor(new IdleUnit(), 12, 1, 512, 17, 2, 19, 10);
        kid[3] = actor(new IdleUnit(), 13, 1, 512, 17, 3, 18, 2);
        kid[4] = actor(new IdleUnit(), 14, 1, 512, 17, 4, 18, 40, 19, 11);
        // Kid 4's condition reads kid 1's counters[2], which starts at 100.
        kid[1].counters = new short[4];
        kid[1].counters[2] = 100;
        // The spawner's area is 0,0 to 400,240, its children are listed in slots 22 to 26, and
        // slots 27 to 33 are unused at -1.
        SpawnerUnit spawner = (SpawnerUnit) actor(new SpawnerUnit(), 20, 12, 0, 10, 0, 11, 0, 12, 400, 13, 240, 21, 1,
                22, 10, 23, 11, 24, 12, 25, 13, 26, 14, 27, -1, 28, -1, 29, -1, 30, -1, 31, -1, 32, -1, 33, -1);
        for (int id : kids) {
            spawner.addChild(Game.findActor(id));
        }
        Game.viewRect = new short[]{0, 0, 400, 240};
        // launch brings in kid 0, which has no condition, at once.
        spawner.launch();
        assertTrue(kid[0].hasFlag(16));
        assertFalse(kid[1].hasFlag(16));
        spawner.runStateMachine();
        assertFalse("out of view", kid[1].hasFlag(16));
        // This view reaches x 600, so kid 1 at x 500 to 520 now falls inside it.
        Game.viewRect = new short[]{200, 0, 600, 240};
        spawner.runStateMachine();
        assertTrue("in view", kid[1].hasFlag(16));
        assertFalse(kid[2].hasFlag(16));
        kid[0].setFlag(8192);
        spawner.runStateMachine();
        assertTrue("after kid 0 is gone", kid[2].hasFlag(16));
        assertFalse(kid[3].hasFlag(16));
        assertFalse(kid[4].hasFlag(16));
        // Three runs so far plus 36 here make 39. At a 50 ms frame 2 s is 40 runs, so the next run
        // brings kid 3 in.
        for (int t = 4; t < 40; ++t) {
            spawner.runStateMachine();
        }
        assertFalse(kid[3].hasFlag(16));
        spawner.runStateMachine();
        assertTrue("after 2 s", kid[3].hasFlag(16));
        assertFalse(kid[4].hasFlag(16));
        kid[1].counters[2] = 39;
        spawner.runStateMachine();
        assertTrue("kid 1 below 40 HP", kid[4].hasFlag(16));
        for (int k = 1; k < 5; ++k) {
            kid[k].setFlag(8192);
        }
        // Then the finish delay of 1 s (20 ticks) runs out.
        int ticks = 1;
        // ticks counts the calls, so the 21st call is the first to return true, just after the
        // 20-tick delay. The bound stops a loop that never finishes.
        while (!spawner.runStateMachine()) {
            ++ticks;
            assertTrue(ticks < 40);
        }
        assertEquals(21, ticks);
        assertTrue(spawner.hasFlag(8192));
    }

    @Test
    public void starsComeFromComboTimeAndHitsAndFeedTheChapterAverages() {
        Player hero = Game.player;
        // Combo 50, 2400 frames (120 s at 50 ms) and 50 damage give 5 stars, stored as giftFrames
        // and as stage 1's count.
        hero.maxCombo = 50;
        hero.elapsedFrames = 2400;
        hero.damageTaken = 50;
        SlotScreen.giftFrames = 0;
        Game.stageIndex = 1;
        SpawnerUnit.updateStats();
        assertEquals(5, SlotScreen.giftFrames);
        assertEquals(5, SlotScreen.stageCounts[1]);
        // Missing all three limits by one (combo 49, 121 s, 51 hits) drops the count to 1.
        hero.maxCombo = 49;
        hero.elapsedFrames = 2420;
        hero.damageTaken = 51;
        SlotScreen.giftFrames = 0;
        // Chapter 0 is stages 0 to 2, so it averages (2 + 5 + 1) / 3 = 2 by integer division.
        SlotScreen.stageCounts[0] = 2;
        Game.stageIndex = 2;
        SpawnerUnit.updateStats();
        assertEquals("121 s", 1, SlotScreen.giftFrames);
        assertEquals("chapter 0's average", (2 + 5 + 1) / 3, SlotScreen.slotIconIndex[0]);
        // Stages 3 to 7 at 5 and stage 8 at 1 make chapter 1 average 26 / 6 = 4.
        for (int s = 3; s < 8; ++s) {
            SlotScreen.stageCounts[s] = 5;
        }
        SlotScreen.giftFrames = 0;
        Game.stageIndex = 8;
        SpawnerUnit.updateStats();
        assertEquals("chapter 1's average", (25 + 1) / 6, SlotScreen.slotIconIndex[1]);
        // Three updateStats calls give three samples.
        assertEquals(3, hero.sampleCount);
        assertEquals("the best running average", 5, hero.bestAverage);
    }

    @Test
    public void promptWaitsForItsKeys() {
        Game.texts = new String[]{"press 5", "5", "press 1 then 2", "12", "done"};
        DialogBox box = (DialogBox) actor(new DialogBox(), 30, 15, 8, 15, 1, 16, 1, 17, 2, 18, 4, 19, 0, 20, 1, 21, 95, 22, 2, 23, 3, 24, 95);
        box.attachTo(box);
        assertTrue(DialogBox.textLoaded);
        // The first entry expects '5', so '4' is refused.
        assertFalse("repeat mode rejects a wrong key", box.advance('4'));
        assertTrue(box.advance('5'));
        assertEquals(1, box.entryIndex);
        // The second entry needs '1' and then '2'. After '1' the box is still open, and after '2'
        // it is finished.
        assertTrue(box.advance('1'));
        assertFalse(box.finished);
        assertTrue(box.advance('2'));
        assertTrue(box.finished);
    }

    @Test
    public void savePointOpensTheNextStageOrChapterOnce() {
        Robolectric.buildActivity(MotorEngineActivityMidlet.class);
        // The save point's area is x 0 to 100, y 0 to 240, and the player is placed at (50, 100),
        // inside it.
        SavePoint point = (SavePoint) actor(new SavePoint(true), 5, 11, 8, 10, 0, 11, 0, 12, 100, 13, 240);
        Game.player.attributes[8] = 50;
        Game.player.attributes[9] = 100;
        // The cases show that a stage raises its chapter's progress only when the progress equals
        // the stage's place in the chapter. Stage 5 is place 2, so progress 2 becomes 3 but 4
        // stays 4. Stages 2 and 8 instead open the next chapter at 0, and stage 56 opens nothing.
        int[][] cases = {
            // stage, its chapter's progress before; the chapter open after and its progress
            {0, 0, 0, 1}, {1, 1, 0, 2}, {2, 0, 1, 0}, {5, 2, 1, 3}, {5, 4, 1, 4}, {8, 0, 2, 0}, {56, 5, 9, 5}};
        SavePoint.autoSave = false;
        for (int[] c : cases) {
            // Every chapter is locked and reset before each case, so only this press can open one.
            for (byte[] row : SlotScreen.stageUnlocks) {
                row[0] = 0;
                row[1] = 0;
            }
            // Stages 0 to 2 form chapter 0 and every later six stages form a chapter. For example,
            // stage 56 gives (56 - 3) / 6 + 1 = 9.
            int chapter = c[0] < 3 ? 0 : (c[0] - 3) / 6 + 1;
            SlotScreen.stageUnlocks[chapter][0] = 1;
            SlotScreen.stageUnlocks[chapter][1] = (byte) c[1];
            Game.stageIndex = c[0];
            // Clearing useFlag makes this press count as a new visit.
            SlotScreen.useFlag = false;
            press(point);
            assertEquals("stage " + c[0], 1, SlotScreen.stageUnlocks[c[2]][0]);
            assertEquals("stage " + c[0], c[3], SlotScreen.stageUnlocks[c[2]][1]);
            assertEquals(23, SlotScreen.classVal);
            assertEquals(17, Game.state);
        }
        assertEquals("nothing past the last stage", 0, SlotScreen.stageUnlocks[10][0]);
        // useFlag is still set from the last case, so this press changes nothing.
        SlotScreen.stageUnlocks[0][1] = 0;
        Game.stageIndex = 0;
        press(point);
        assertEquals("once per visit", 0, SlotScreen.stageUnlocks[0][1]);
        // The last trial stage asks for the activation instead.
        SavePoint.autoSave = true;
        SlotScreen.useFlag = false;
        SlotScreen.stageUnlocks[1][0] = 0;
        Game.stageIndex = 2;
        Game.exitRequested = false;
        // With autoSave on, stage 2 sets exitRequested and leaves chapter 1 locked.
        press(point);
        assertTrue(Game.exitRequested);
        assertEquals(0, SlotScreen.stageUnlocks[1][0]);
    }

    @Test
    public void rewardPickGivesTheItemAndClosesBackToPlay() {
        Robolectric.buildActivity(MotorEngineActivityMidlet.class);
        GameData.load();
        SlotScreen.setFrame(24);
        Game.state = 17;
        // The result offers both 300 gold and item 8. Key 8 and then the confirm press pick the
        // item, and only the item arrives.
        SlotScreen.resultState = 4;
        SlotScreen.rewardGold = 300;
        SlotScreen.rewardItemId = 8;
        key(8);
        key(262144);
        assertEquals(5, SlotScreen.resultState);
        Item item = (Item) Game.player.inventory.elements().nextElement();
        assertEquals(1, item.attributes[0]);
        assertEquals(8, item.attributes[1]);
        assertEquals("no gold besides", 0, Game.player.gold);
        // With a result pending, one more confirm returns to state 4 and clears it.
        StageResult.pending = true;
        key(262144);
        assertEquals(4, Game.state);
        assertFalse("the result is done", StageResult.pending);
    }

    /** One press of key mask, seen by the frame on show. */
    private static void key(int mask) {
        // The key is released and a frame passed before returning, so the next call starts a new
        // press.
        Input.press(mask);
        Input.nextFrame();
        SlotScreen.updateFrame();
        Input.release(mask);
        Input.nextFrame();
    }

    private static void press(SavePoint point) {
        // state 4 is set each time because the previous press left state 17.
        Game.state = 4;
        Input.press(262144);
        Input.nextFrame();
        point.runStateMachine();
        Input.release(262144);
        Input.nextFrame();
    }
}
