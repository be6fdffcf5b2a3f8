/*
 * Plays background music and sound effects through Android audio. The constructor stores the
 * activity for asset access, gets the AudioManager and the maximum music volume, and then loads
 * one MediaPlayer per music file plus a SoundPool of six effects, gamepool0.ogg to gamepool5.ogg.
 * Every playback method works on static state, so the constructor must run before any of them.
 * Music control works only on the player passed to setMusicPlayer; pause and resume share the
 * paused flag. Some effect ids share a sample (sfxWin and sfxSkill are both 5; sfxHit and sfxDeath
 * are both 4).
 */
package com.beltedor.mainsrc;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

import java.io.IOException;
import java.util.HashMap;

public final class SoundManager {
    public static AudioManager audioManager;
    protected static SoundPool soundPool;
    public static boolean muted = false;
    public static final String[] musicFiles = {"gamerun.mid"};
    public static int sfxMenu = 0;
    public static int sfxBattle = 1;
    public static int sfxJump = 2;
    public static int sfxCoin = 3;
    public static int sfxHit = 4;
    public static int sfxWin = 5;
    public static int sfxSkill = 5;
    public static int sfxDeath = 4;
    /**
     * This array is filled once in loadResources. playMusic does not use it; it works on the
     * static musicPlayer.
     */
    public MediaPlayer[] musicPlayers;
    private static MotorEngineActivityMidlet activity;
    private static HashMap soundIds;
    private static int maxVolume;
    private static MediaPlayer musicPlayer;
    /**
     * Holds a stream volume index from 0 to maxVolume. It is applied to the music stream and, as a
     * fraction, to every effect.
     */
    private static int volume;
    protected static boolean paused = false;
    protected static int streamId = 0;

    public SoundManager(MotorEngineActivityMidlet activity) {
        SoundManager.activity = activity;
        audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        loadResources();
    }

    /**
     * Prepares a player synchronously from an asset. A missing asset, an IO error or a failed
     * prepare calls System.exit(0), while an IllegalStateException returns null without exiting.
     */
    private static MediaPlayer createPlayer(String filePath) {
        MediaPlayer mp = new MediaPlayer();
        AssetFileDescriptor afd = null;
        try {
            afd = activity.getAssets().openFd(filePath);
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("Tried creating Music with missing asset ... " + filePath);
            System.exit(0);
            return null;
        }
        try {
            mp.reset();
            mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // The descriptor can be closed once setDataSource has taken its offset and length.
            afd.close();
        } catch (IOException e) {
            e.printStackTrace();
            System.out.println("Error setting data source in Music.play, IO exception");
            System.exit(0);
            return null;
        } catch (IllegalStateException e2) {
            e2.printStackTrace();
            System.out.println("Error setting data source in Music.play, fail ...");
            return null;
        }

        try {
            mp.prepare();
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("Error preparing MediaPlayer");
            System.exit(0);
            mp = null;
        }
        return mp;
    }

    /**
     * Requires a player set earlier through setMusicPlayer; otherwise it only logs. Each call
     * releases that player and builds a new one from musicFiles[0].
     */
    public static void playMusic() {
        if (musicPlayer == null) {
            System.out.println("error:MediaPlayer hasn't prepared.");
            return;
        } else {
            musicPlayer.release();
            // Each call discards the current player and starts a fresh one from the beginning.
            musicPlayer = createPlayer(musicFiles[0]);
            musicPlayer.setLooping(true);
            musicPlayer.start();
            // The stored volume is reapplied to the whole music stream each time music starts.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, AudioManager.FLAG_PLAY_SOUND);
        }
    }

    public static void playSound(int sound) {
        if (muted) {
            return;
        }
        // A pool's volume runs 0..1, and volume is an index up to the stream's maximum.
        float level = (float) volume / maxVolume;
        // Training mode silences only the battle effect. For example, volume 5 with maxVolume 15
        // plays every other effect at about 0.33 on both channels.
        if (Game.trainingMode && sound == sfxBattle) {
            return;
        } else if (sound == sfxBattle) {
            // The battle stream id is kept so that stopSound can stop it, and each new battle play
            // overwrites it. The arguments mean priority 1, no loop and normal rate.
            streamId = soundPool.play((Integer) soundIds.get(sound), level, level, 1, 0, 1.0f);
        } else {
            // Other effects are not tracked, so they cannot be stopped.
            soundPool.play((Integer) soundIds.get(sound), level, level, 1, 0, 1.0f);
        }

    }

    public static void setMusicPlayer(MediaPlayer player) {
        musicPlayer = player;
    }

    public static void stopMusic() {
        if (musicPlayer == null) {
            System.out.println("error:No mediaPlayer is playing.");
            return;
        } else {
            musicPlayer.stop();
            musicPlayer.release();
            // Clearing the reference makes later calls only log until setMusicPlayer supplies a
            // new player.
            musicPlayer = null;
        }
    }

    public static void stopSound(int sound) {
        if (Game.trainingMode && sound == sfxBattle) {
            return;
        } else if (sound == sfxBattle) soundPool.stop(streamId);

    }

    public static void pauseMusic() {
        if (musicPlayer == null) {
            System.out.println("error:No mediaPlayer is playing.");
            return;
        } else {
            // paused is set only when something was really playing, so resumeMusic restarts only
            // music that this method stopped.
            if (musicPlayer.isPlaying()) {
                musicPlayer.pause();
                paused = true;
            }
        }
    }

    public static void setVolume(int vol) {
        volume = vol;
    }

    public static void resumeMusic() {
        if (musicPlayer == null) {
            System.out.println("error:No mediaPlayer is playing.");
            return;
        } else {
            if (paused) {
                musicPlayer.start();
                paused = false;
                // The volume is reapplied on resume, as in playMusic.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, AudioManager.FLAG_PLAY_SOUND);
            }
        }
    }

    private void loadResources() {
        if (musicPlayers == null) {
            musicPlayers = new MediaPlayer[musicFiles.length];
            for (int i = 0; i < musicFiles.length; i++) {
                musicPlayers[i] = createPlayer(musicFiles[i]);
            }
        }

        // The pool allows up to 9 effects at once on the music stream.
        soundPool = new SoundPool(9, AudioManager.STREAM_MUSIC, 0);
        soundIds = new HashMap();
        // The map key i maps to the pool's sample id, and the sfx constants serve as these keys in
        // playSound.
        for (int i = 0; i < 6; ++i) {
            AssetFileDescriptor afd = null;
            try {
                afd = activity.getAssets().openFd("gamepool" + i + ".ogg");
            } catch (IOException e) {
                e.printStackTrace();
                System.out.println("error:Load soundfile with failing assets");
            }
            // SoundPool.load works asynchronously, so a play issued right after loading may stay
            // silent.
            soundIds.put(i, soundPool.load(afd, 1));
            try {
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
