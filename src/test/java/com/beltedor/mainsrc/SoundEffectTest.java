/*
 * start() boots the program with music off and writes ids 100 to 105 into SoundManager's private
 * soundIds map, so played() can turn each playback back into its sfx number by subtracting 100.
 * played() reads ShadowSoundPool's private list of playbacks by reflection and clears it, so each
 * call returns only what played since the last one. The first test walks, casts, trades hits with
 * placed soldiers and is hurt, then mutes through the system menu and hears nothing. The second
 * keeps the hero on a spike trap until it hurts, then again with counters[2] at 1 and the tutorial
 * passed, until the hero dies.
 */
package com.beltedor.mainsrc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSoundPool;

/** The six gamepool effects play where the code plays them, and not while sound is muted. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SoundEffectTest {
    private Host host;

    @After
    public void close() {
        host.close();
    }

    /**
     * Starts the program with music off and gives each effect its own sound id, as a device does
     * (Robolectric answers 0 for every sound loaded from an asset descriptor).
     */
    @SuppressWarnings("unchecked")
    private void start() throws Exception {
        host = Host.started("RSK");
        // Overwrites entries 0 to 5 with 100 + i, so that played() can recover i.
        HashMap<Integer, Integer> ids = (HashMap<Integer, Integer>) MenuTest.field(SoundManager.class, "soundIds");
        for (int i = 0; i < 6; ++i) {
            ids.put(i, 100 + i);
        }
    }

    @SuppressWarnings("unchecked")
    private static List<ShadowSoundPool.Playback> playbacks() throws Exception {
        // playedSounds is private in the shadow, so it is opened by reflection.
        Field field = ShadowSoundPool.class.getDeclaredField("playedSounds");
        field.setAccessible(true);
        return (List<ShadowSoundPool.Playback>) field.get(shadowOf(SoundManager.soundPool));
    }

    /** The effects played since the last call, by sfx number. */
    private static List<Integer> played() throws Exception {
        List<Integer> sounds = new ArrayList<>();
        for (ShadowSoundPool.Playback playback : playbacks()) {
            sounds.add(playback.soundId - 100);
        }
        // Clearing the shadow's own list makes the next call start empty. A call whose result is
        // dropped therefore marks a starting point.
        playbacks().clear();
        return sounds;
    }

    @Test
    public void walkSkillHitsAndHurtPlayTheirEffectsAndNothingPlaysWhileMuted() throws Exception {
        start();
        NewGameTest.newGame(host);
        // Drops the effects played while the new game started.
        played();
        host.key("RIGHT");
        assertTrue(played().contains(SoundManager.sfxBattle));
        host.key("1");
        host.waitMs(300);
        assertTrue(played().contains(SoundManager.sfxSkill));
        // Once the skill is over, a soldier 25 px ahead takes the hero's hits; x 200 keeps clear of
        // the tutorial's trigger.
        Fight.waitFor(host, 3000, () -> Game.player.attributes[3] == 0);
        // Positions are set between hold and go. The soldier is 25 px ahead of the hero, on the
        // hero's y.
        Fight.hold(host);
        Fight.place(Game.player, 200, Game.player.attributes[9]);
        Fight.place(Game.actors[Game.enemyIndices[1]], 225, Game.player.attributes[9]);
        Fight.go();
        for (int i = 0; i < 3; ++i) {
            host.key("FIRE");
        }
        List<Integer> fight = played();
        assertTrue("the hero's hit", fight.contains(SoundManager.sfxMenu));
        assertTrue("the enemy's hit reaction", fight.contains(SoundManager.sfxCoin));
        // A fresh soldier 20 px ahead strikes back, when its turns come to that: within 1000 ticks,
        // however long they take.
        Fight.hold(host);
        Fight.place(Game.actors[Game.enemyIndices[2]], Game.player.attributes[8] + 20, Game.player.attributes[9]);
        Fight.go();
        List<Integer> waited = new ArrayList<>(fight);
        // Waits for sfxHit until timeValue has advanced 1000 ticks, with a 180 s wall-clock cap.
        // Effects already heard in the fight count too.
        int ticks = Game.timeValue + 1000;
        for (long end = System.currentTimeMillis() + 180000; !waited.contains(SoundManager.sfxHit) && Game.timeValue < ticks && System.currentTimeMillis() < end; ) {
            host.waitMs(100);
            waited.addAll(played());
        }
        assertTrue("being hurt", waited.contains(SoundManager.sfxHit));

        // The system menu's music off mutes the effects too.
        MusicTest.systemMusic(host, 5);
        // The menu closes back to play, with muted set.
        assertEquals(4, Game.state);
        assertTrue(SoundManager.muted);
        played();
        // Walking, a skill and an attack all played effects before. Muted, they play none within
        // 1.5 s.
        host.key("LEFT");
        host.key("1");
        host.key("FIRE");
        host.waitMs(1500);
        assertEquals(new ArrayList<Integer>(), played());
    }

    @Test
    public void aHazardPlaysItsHitAndALethalHitTheDeathEffect() throws Exception {
        start();
        NewGameTest.newGame(host);
        // Paused while the stage reloads, so nothing moves before the hero stands on the trap.
        Game.paused = true;
        host.waitMs(150);
        // Stage 1 has spike traps (class 6); the hero stands on the first one.
        Game.reloadStage(1);
        SpriteActor trap = Game.findSprite(6);
        // attributes[8] and attributes[9] are the trap's x and y.
        Game.player.setPosition(trap.attributes[8], trap.attributes[9]);
        played();
        Game.paused = false;
        List<Integer> sounds = new ArrayList<>();
        for (long end = System.currentTimeMillis() + 8000; !sounds.contains(SoundManager.sfxJump) && System.currentTimeMillis() < end; ) {
            host.waitMs(50);
            sounds.addAll(played());
            // Knocked off it by the stage's soldiers, the hero steps back on.
            Game.player.setPosition(trap.attributes[8], trap.attributes[9]);
        }
        assertTrue("the hazard's hit", sounds.contains(SoundManager.sfxJump));
        // The hazard hurt the hero without killing, while the tutorial value still held.
        assertTrue(Game.player.counters[2] > 0);
        // Past the tutorial a hit can kill.
        Game.bgShorts[31] = 6;
        Game.player.counters[2] = 1;
        sounds.clear();
        // Loops until attributes[3] is 33, the value the final assert expects after the lethal
        // hit. The hero is put back on the trap only while that value has not been reached.
        for (long end = System.currentTimeMillis() + 8000; Game.player.attributes[3] != 33 && System.currentTimeMillis() < end; ) {
            host.waitMs(50);
            sounds.addAll(played());
            if (Game.player.attributes[3] != 33) {
                Game.player.setPosition(trap.attributes[8], trap.attributes[9]);
            }
        }
        // Picks up whatever played during the last wait, so the death effect is not missed.
        sounds.addAll(played());
        assertEquals(33, Game.player.attributes[3]);
        assertTrue("death " + sounds, sounds.contains(SoundManager.sfxDeath));
    }
}
