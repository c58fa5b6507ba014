/*
 * Exposes ChatsAudioLayout to React Native as the ChatsPlayAudio native view and passes its props
 * on to the layout. It keeps one last-playing view, so starting a clip stops the previous one. It
 * pauses other apps' music with media-button broadcasts when a clip starts, and resumes that music
 * when playback stops. When the flag set by the static setSpeakerphoneOn is false, it turns the
 * speakerphone off and uses communication mode. A count of live views turns the speakerphone on
 * for the first view and restores the saved audio mode when the last one is dropped.
 */
package com.teldelin.ChatsPlayAudio;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.view.KeyEvent;

import com.teldelin.DebugUtils;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.PixelUtil;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.util.Map;

import javax.annotation.Nullable;

public class ChatsPlayAudioManager extends SimpleViewManager<ChatsAudioLayout> {
    private AudioManager mAudioManager;
    /**
     * The view whose playback this manager currently tracks; cleared when it is replaced or
     * dropped.
     */
    private ChatsAudioLayout mLastPlayingView;
    /**
     * The audio mode read at construction, restored when the last view is dropped.
     */
    private int mSavedAudioMode = AudioManager.MODE_INVALID;
    /**
     * Routing preference set through setSpeakerphoneOn; when false, playback turns the
     * speakerphone off and enters communication mode.
     */
    private boolean mIsSpeakerPhoneOn = true;
    /**
     * Whether other music was playing when our playback began, so it can be resumed when our clip
     * stops.
     */
    private boolean mIsMusicActive;
    private int mInstanceCount = 0;
    /**
     * The most recently constructed manager, so the static setSpeakerphoneOn can reach it; null
     * until one exists.
     */
    private static ChatsPlayAudioManager sInstance;

    public ChatsPlayAudioManager(ReactApplicationContext reactContext){
        sInstance = this;

        mAudioManager = (AudioManager) reactContext.getSystemService(Context.AUDIO_SERVICE);
        mSavedAudioMode = mAudioManager.getMode();
    }

    /**
     * Only records the preference; the AudioManager changes at the next play prop. Ignored if no
     * manager has been constructed.
     */
    public static void setSpeakerphoneOn(boolean on){
        if(sInstance != null && sInstance.mIsSpeakerPhoneOn != on) {
            DebugUtils.LogD("ChatsPlayAudioManager", "setSpeakerphoneOn:" + on);
            sInstance.mIsSpeakerPhoneOn = on;
        }
    }

    @Nullable
    @Override
    public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
        // Registers onRenderWidth as a direct event so JavaScript can attach a handler under that
        // name.
        return MapBuilder.<String, Object>builder()
                .put("onRenderWidth", MapBuilder.of("registrationName", "onRenderWidth"))
                .build();
    }

    @ReactProp(name = "soundURL")
    public void setSoundURL(ChatsAudioLayout view, String soundURL) {
        view.setSoundFilePath(soundURL);
    }

    @ReactProp(name = "playBtnColor")
    public void setPlayBtnColor(ChatsAudioLayout view, String playBtnColor) {
        if (playBtnColor == null) {
            return;
        }
        // Color.parseColor throws IllegalArgumentException for a string it does not recognize.
        int color = Color.parseColor(playBtnColor);
        view.setPlayBtnColor(color);
    }

    @ReactProp(name = "waveColor")
    public void setWaveColor(ChatsAudioLayout view, String waveColor) {
        if (waveColor == null) {
            return;
        }
        int color = Color.parseColor(waveColor);
        view.setWaveColor(color);
    }

    @ReactProp(name = "waveBgColor")
    public void setWaveBgColor(ChatsAudioLayout view, String waveBgColor) {
        if (waveBgColor == null) {
            return;
        }
        int color = Color.parseColor(waveBgColor);
        view.setWaveBgColor(color);
    }

    @ReactProp(name = "textColor")
    public void setTextColor(ChatsAudioLayout view, String textColor) {
        if (textColor == null) {
            return;
        }
        int color = Color.parseColor(textColor);
        view.setTextColor(color);
    }

    @ReactProp(name = "maxWidth")
    public void setMaxWidth(ChatsAudioLayout view, float maxWidth) {
        // JavaScript passes dips; the layout receives pixels.
        view.setMaxWidth(PixelUtil.toPixelFromDIP(maxWidth));
    }

    @ReactProp(name = "enable")
    public void setEnable(ChatsAudioLayout view, boolean enable) {
        view.setAudioEnable(enable);
    }

    @ReactProp(name = "play")
    public void setPlay(ChatsAudioLayout view, boolean isNewProperty) {
        if(view.getIsFirstShot()){
            view.setIsFirstShot(false);
            return;
        }

        // When the speaker preference is off and the view isn't playing, the speakerphone is
        // turned off and communication mode is entered before playback. setMode is skipped if that
        // mode is already set.
        if(!view.getIsPlaying() && !mIsSpeakerPhoneOn) {
            DebugUtils.LogD("ChatsPlayAudioManager", "setPlay:false");
            mAudioManager.setSpeakerphoneOn(false);
            if(mAudioManager.getMode() != AudioManager.MODE_IN_COMMUNICATION) {
                DebugUtils.LogD("ChatsPlayAudioManager", "setMode:MODE_IN_COMMUNICATION");
                mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            }
        }

        // 当前没有正在播放的声音时，暂停其他应用正在播放的音乐
        if(mLastPlayingView == null || !mLastPlayingView.getIsPlaying()) {
            AudioManager audioManager = (AudioManager) view.getContext().getSystemService(Context.AUDIO_SERVICE);
            mIsMusicActive = audioManager.isMusicActive();
            if(mIsMusicActive) {
                sendMediaButton(view.getContext(), KeyEvent.KEYCODE_MEDIA_PAUSE);
            }
        }

        // Stops the previous clip so only one plays at a time.
        if (mLastPlayingView != null) {
            mLastPlayingView.stopSound();
            mLastPlayingView = null;
        }

        // 只有当前未播放时才记录为正在播放的view
        if (!view.getIsPlaying()) {
            mLastPlayingView = view;
        }

        // The listener fires on both start and stop, but acts only on stop: it resumes paused
        // music and turns the speakerphone back on if the preference was off.
        view.setPlay(isNewProperty, new ChatsAudioPlayButton.StateListener() {
            @Override
            public void onStateChanged(ChatsAudioPlayButton btn) {
                if (!btn.getIsPlaying()){
                    if(mIsMusicActive) {
                        sendMediaButton(btn.getContext(), KeyEvent.KEYCODE_MEDIA_PLAY);
                    }
                    if(!mIsSpeakerPhoneOn) {
                        DebugUtils.LogD("ChatsPlayAudioManager", "onStateChanged:true");
                        mAudioManager.setSpeakerphoneOn(true);
                    }
                }
            }
        });
    }



    @Override
    protected ChatsAudioLayout createViewInstance(ThemedReactContext context) {
        // The first live view forces the speakerphone on; the count is paired with the decrement
        // in onDropViewInstance.
        if(mInstanceCount == 0) {
            mAudioManager.setSpeakerphoneOn(true);
        }
        mInstanceCount++;
        return new ChatsAudioLayout(context);
    }

    @Override
    public void onDropViewInstance(ChatsAudioLayout view) {
        // Stops the dropped view and forgets it if it was the tracked one. When the last view
        // goes, the speaker preference, the saved mode and the speakerphone are all reset.
        mInstanceCount--;
        view.stopSound();
        if (mLastPlayingView == view) {
            mLastPlayingView = null;
        }

        if(mInstanceCount == 0) {
            mIsSpeakerPhoneOn = true;
            mAudioManager.setMode(mSavedAudioMode);
            mAudioManager.setSpeakerphoneOn(true);
        }
        super.onDropViewInstance(view);

    }

    @Override
    public String getName() {
        return "ChatsPlayAudio";
    }


    /**
     * Sends a press and then a release of the given media key as two ordered ACTION_MEDIA_BUTTON
     * broadcasts with no receiver permission, so a media-button receiver sees a complete key
     * press.
     */
    private void sendMediaButton(Context context, int keyCode) {
        KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        intent.putExtra(Intent.EXTRA_KEY_EVENT, keyEvent);
        context.sendOrderedBroadcast(intent, null);

        keyEvent = new KeyEvent(KeyEvent.ACTION_UP, keyCode);
        intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        intent.putExtra(Intent.EXTRA_KEY_EVENT, keyEvent);
        context.sendOrderedBroadcast(intent, null);
    }
}
