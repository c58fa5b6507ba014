/*
 * Builds a horizontal row of a play button, a waveform view and a duration label, and keeps the
 * button and the waveform working from the same sound file. The button's progress callback drives
 * the waveform's position, and stopping resets it. Once both a sound path and a maximum width are
 * set, in either order, the row reports its total width to JavaScript as an onRenderWidth event
 * and schedules waveform decoding. The overridden requestLayout also re-measures and re-lays out
 * the row itself after every layout request.
 */
package com.teldelin.ChatsPlayAudio;

import android.text.TextUtils;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.PixelUtil;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.events.RCTEventEmitter;

/**
 * 语音消息气泡：播放按钮、波形和时长
 */
public class ChatsAudioLayout extends LinearLayout {
    private ThemedReactContext mContext;
    private ChatsAudioPlayButton mPlayButton;
    private ChatsAudioWaveView mWaveView;
    private TextView mTvDuration;
    private String mSoundFilePath;
    /**
     * Only stored and returned through getIsFirstShot and setIsFirstShot; nothing in this class
     * reads it. Starts true.
     */
    private boolean mIsFirstShot = true;

    public ChatsAudioLayout(ThemedReactContext context) {
        super(context);
        mContext = context;
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // A 30dp square in pixels; this layout width is also the button's share of the width that
        // onSizeChanged reports.
        int btnSize = (int) PixelUtil.toPixelFromDIP(30);
        mPlayButton = new ChatsAudioPlayButton(context);
        addView(mPlayButton, new LayoutParams(btnSize, btnSize));
        mWaveView = new ChatsAudioWaveView(context);
        // The waveform has zero width until setMaxWidth writes the real width into these params.
        addView(mWaveView, new LayoutParams(0, LayoutParams.MATCH_PARENT));
        mTvDuration = new TextView(context);
        addView(mTvDuration, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        mPlayButton.setSoundProgressUpdateListener(new ChatsAudioPlayButton.SoundProgressUpdateListener() {
            @Override
            public void onUpdate(ChatsAudioPlayButton btn, int currentTime) {
                // Moves the waveform to the playback position the button reports.
                mWaveView.updateWaveView(currentTime);
            }
        });
    }

    public void setSoundFilePath(String path) {
        mSoundFilePath = path;
        mPlayButton.setSoundFilePath(path);
        mWaveView.setSoundFilePath(path);
        // The duration is read from the button after it has received the path, so the path must
        // reach the button first.
        int duration = mPlayButton.getSoundDuration();
        mWaveView.setSoundDuration(duration);
        // Shows whole seconds, rounded down, followed by a double quote: 12500 gives 12", and a
        // negative duration shows 0".
        mTvDuration.setText(Math.max(duration, 0) / 1000 + "\"");
        onSizeChanged();
    }

    public void setPlayBtnColor(int color) {
        mPlayButton.setColor(color);
    }

    public void setWaveColor(int color) {
        mWaveView.setWaveColor(color);
        mWaveView.invalidate();
    }

    public void setWaveBgColor(int color) {
        mWaveView.setWaveBgColor(color);
        mWaveView.invalidate();
    }

    public void setTextColor(int color) {
        mTvDuration.setTextColor(color);
    }

    public void setMaxWidth(float maxWidth) {
        // The waveform keeps the value for its own calculations, and the same value becomes its
        // layout width in pixels.
        mWaveView.setMaxWidth(maxWidth);
        LayoutParams lp = (LayoutParams) mWaveView.getLayoutParams();
        lp.width = (int) maxWidth;
        mWaveView.setLayoutParams(lp);
        onSizeChanged();
    }

    public void setAudioEnable(boolean enable) {
        setEnabled(enable);
        mPlayButton.setEnabled(enable);
    }

    public boolean getIsFirstShot() {
        return mIsFirstShot;
    }

    public void setIsFirstShot(boolean isFirstShot) {
        mIsFirstShot = isFirstShot;
    }

    public boolean getIsPlaying() {
        return mPlayButton.getIsPlaying();
    }

    public void stopSound() {
        mPlayButton.stopSound();
        // Resets the waveform with -1 in place of a playback time.
        mWaveView.updateWaveView(-1);
    }

    /**
     * play属性的新值：true播放（正在播放则从头播放），false停止
     */
    public void setPlay(boolean isNewProperty, ChatsAudioPlayButton.StateListener listener) {
        // Any current playback is stopped first, so true while playing restarts from the beginning
        // and false only stops.
        if (mPlayButton.getIsPlaying()) {
            stopSound();
        }
        // The listener is installed even when nothing is played, so the next playback reports
        // through it.
        mPlayButton.setStateListener(listener);
        if (isNewProperty) {
            mPlayButton.playSound();
        }
    }

    /**
     * 有了音频和最大宽度后解码波形，并通知JS端整个控件需要的宽度
     */
    private void onSizeChanged() {
        // Does nothing until both a path and a positive maximum width exist, which is why both
        // setters call this.
        if (TextUtils.isEmpty(mSoundFilePath) || mWaveView.getMaxWidth() <= 0) {
            return;
        }
        // Measured with no constraint so the label gives the natural width of its current text.
        mTvDuration.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // A pixel sum: a 90px button, 600px waveform and 45px label give 735px, which is converted
        // to dip before sending.
        float width = mPlayButton.getLayoutParams().width + mWaveView.getMaxWidth() + mTvDuration.getMeasuredWidth();
        WritableMap event = Arguments.createMap();
        event.putDouble("width", PixelUtil.toDIPFromPixel(width));
        // Delivered to JavaScript under this view's id.
        mContext.getJSModule(RCTEventEmitter.class).receiveEvent(getId(), "onRenderWidth", event);
        requestLayout();
        post(new Runnable() {
            @Override
            public void run() {
                // Posted so that decoding runs after the layout requested just above.
                mWaveView.decodeSoundFile();
            }
        });
    }

    @Override
    public void requestLayout() {
        super.requestLayout();
        // Every layout request also queues a measure-and-layout pass that this view runs on
        // itself.
        post(mMeasureAndLayout);
    }

    private final Runnable mMeasureAndLayout = new Runnable() {
        @Override
        public void run() {
            // Uses the current size as exact specs, so the children are placed inside the bounds
            // the view already has instead of getting new ones.
            measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
            layout(getLeft(), getTop(), getRight(), getBottom());
        }
    };
}
