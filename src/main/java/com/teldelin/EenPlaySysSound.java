/*
 * Plays the app's bundled notification sound for JavaScript callers. Each call creates its own
 * MediaPlayer from the raw resource msg_notification, starts it, and releases it once playback
 * completes.
 */
package com.teldelin;

import android.media.AudioManager;
import android.media.MediaPlayer;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class EenPlaySysSound extends ReactContextBaseJavaModule {
    public EenPlaySysSound(ReactApplicationContext reactContext) {
        super(reactContext);
    }


    @ReactMethod
    public void playSystemSoundWithSoundID(int soundId) {
        DebugUtils.LogD("EenPlaySysSound", "playSystemSoundWithSoundID");

        // MediaPlayer.create returns an already prepared player, or null if the resource cannot be
        // opened, in which case nothing plays.
        MediaPlayer mediaPlayer = MediaPlayer.create(getReactApplicationContext(), R.raw.msg_notification);
        if (mediaPlayer != null) {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // The listener releases the player, so each call frees its own native resources and
            // overlapping calls can play at once.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
            // Stream type is set before start, because it must be chosen before playback begins.
            mediaPlayer.start();
        }

    }
    @ReactMethod
    public void playSystemSoundWithPath(String path) {
    }

    @Override
    public String getName() {
        return "EenPlaySysSound";
    }
}
