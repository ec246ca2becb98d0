/*
 * Keeps the installer's audio in static state. init sizes the tables, and loadSound and
 * loadSoundBig fill them by resource name. The play, loop and stop calls use whatever has been
 * loaded. init must come before any load, since the loads write into the arrays it creates.
 */
package com.solsatra.android.ANMP.GloftAsphalt5free.asphalt5;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.SoundPool;

/**
 * The installer's sounds: short sounds n from res/raw/sound_n through a SoundPool, big sounds n
 * (music) from res/raw/music_n through a MediaPlayer each. A sound not loaded yet plays nothing.
 */
public class GLMediaPlayer {
    /**
     * True while the installer loads its sounds.
     */
    public static boolean loadingSounds;

    /**
     * Null until init; playSound and stopAllSounds check it before use.
     */
    static SoundPool soundPool;

    /**
     * SoundPool sample ids by sound number; 0 means not loaded, as SoundPool gives loaded samples
     * nonzero ids.
     */
    static int[] sounds;

    static MediaPlayer[] bigSounds;

    public static void init(int soundCount, int bigSoundCount) {
        // One stream per short sound, so all of them can sound at once.
        soundPool = new SoundPool.Builder().setMaxStreams(soundCount).build();
        sounds = new int[soundCount];
        bigSounds = new MediaPlayer[bigSoundCount];
    }

    public static void loadSound(int id, int priority, Context context) {
        // The sound number must be below init's soundCount; id 3 loads resource sound_3, for
        // example.
        sounds[id] = soundPool.load(context, rawId(context, "sound_" + id), priority);
    }

    public static void loadSoundBig(int id, Context context) {
        bigSounds[id] = MediaPlayer.create(context, rawId(context, "music_" + id));
    }

    public static void playSound(int id, int loop, float volume) {
        if (soundPool != null && sounds[id] != 0) {
            // loop follows SoundPool: 0 plays once and -1 repeats until stopped. Both channels get
            // the same volume, at priority 1 and normal rate.
            soundPool.play(sounds[id], volume, volume, 1, loop, 1.0f);
        }
    }

    public static void playSoundBig(int id, float volume) {
        MediaPlayer player = bigSound(id);
        if (player != null) {
            player.setVolume(volume, volume);
            player.start();
        }
    }

    public static void setLoopBig(int id, boolean loop) {
        MediaPlayer player = bigSound(id);
        if (player != null) {
            player.setLooping(loop);
        }
    }

    public static void stopAllSounds() {
        if (soundPool != null) {
            // Pauses rather than releases, so sounds and music can resume. Music is paused only
            // once init has run, as the check sits on soundPool.
            soundPool.autoPause();
            for (MediaPlayer player : bigSounds) {
                if (player != null && player.isPlaying()) {
                    player.pause();
                }
            }
        }
    }

    private static MediaPlayer bigSound(int id) {
        // Gives null before init or for a sound not yet loaded, which callers take as nothing to
        // play.
        return bigSounds == null ? null : bigSounds[id];
    }

    private static int rawId(Context context, String name) {
        return context.getResources().getIdentifier(name, "raw", context.getPackageName());
    }
}
