/*
 * Exposes an audio-control module to React Native JavaScript under the name returned by getName.
 * Its setAudioSessionCategory call passes its flag straight to
 * ChatsPlayAudioManager.setSpeakerphoneOn, so JavaScript can switch the speakerphone.
 */
package com.teldelin;

import com.teldelin.ChatsPlayAudio.ChatsPlayAudioManager;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class AudioPlayerManager extends ReactContextBaseJavaModule {

    public AudioPlayerManager(ReactApplicationContext reactContext) {

        super(reactContext);
    }

    @Override
    public String getName() {
        // JavaScript looks the module up by this string, so changing it breaks every JavaScript
        // call site.
        return "AudioPlayerManager";
    }


    @ReactMethod
    public void setAudioSessionCategory(boolean cat){
        // The boolean goes through unchanged: true asks for speakerphone on, false for off.
        ChatsPlayAudioManager.setSpeakerphoneOn(cat);
    }

    @ReactMethod
    public void preparePlay(String path, final Callback callback) {
    }

    @ReactMethod
    public void preparePlayWithUrl(String urlString, final Callback callback) {
    }

    @ReactMethod
    public void playWithCurrentPath(String path) {
    }

    @ReactMethod
    public void play() {
    }

    @ReactMethod
    public void pause() {
    }

    @ReactMethod
    public void stop() {
    }

    @ReactMethod
    public void isPlaying(final Callback callback) {
    }
}
