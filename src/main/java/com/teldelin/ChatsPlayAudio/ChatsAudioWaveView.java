/*
 * Draws an audio waveform as evenly spaced vertical lines. Lines before the playback point use the
 * wave color and the rest use the background color. Callers set the file path and maximum width,
 * then call decodeSoundFile. It computes how many lines fit and hands the file to Mp3Decoder,
 * whose callback scales the gains to the view's measured height, keeps at most that many, and
 * posts a redraw. Progress arrives through setSoundDuration and updateWaveView, and onDraw turns
 * it into a split index.
 */
package com.teldelin.ChatsPlayAudio;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.facebook.react.uimanager.PixelUtil;

public class ChatsAudioWaveView extends View {
    private int mWaveColor = Color.WHITE;
    /**
     * Color of the lines after the playback point; stays 0, fully transparent, until it is set.
     */
    private int mWaveBgColor;
    private float mPadding;
    private float mMaxWidth;
    private float[] mWaveData;
    private Paint mPaint;
    private float mStrokeWidth;
    private float mWaveInterval;
    private String mSoundFilePath;
    /**
     * -1 means no progress yet; then every line is drawn in mWaveColor.
     */
    private int mCurrentPosition = -1;
    private int mSoundDuration;

    // 他的长度规定了真正显示多少个波的大小
    private int mMaxWaveDataLength;

    public ChatsAudioWaveView(Context context) {
        super(context);
        init();
    }

    public ChatsAudioWaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ChatsAudioWaveView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Takes effect at the next draw, when onDraw copies it into the paint; no redraw is requested
     * here.
     */
    public void setWaveColor(int color) {
        if(mWaveColor != color){
            mWaveColor = color;
        }
    }

    public void setWaveBgColor(int color) {
        if(mWaveBgColor != color){
            mWaveBgColor = color;
        }
    }

    /**
     * Negative widths are ignored. If the width can't hold the padding on both sides, the padding
     * becomes 0 and stays 0 for later calls.
     */
    public void setMaxWidth(float width) {
        if(width < 0){
            return;
        }

        mMaxWidth = width;

        if(mMaxWidth < mPadding * 2){
            mPadding = 0;
        }
    }

    public float getMaxWidth() {
        return mMaxWidth;
    }

    public void setSoundFilePath(String filePath) {
        mSoundFilePath = filePath;
    }

    /**
     * 根据最大宽度计算可显示的波形数量，并解码音频文件生成波形数据
     */
    public void decodeSoundFile() {
        if(TextUtils.isEmpty(mSoundFilePath) || mMaxWidth <= 0){
            return;
        }

        // Each line takes one stroke plus one gap, but the last needs no gap, hence the added
        // mWaveInterval. With stroke and gap of 1 and padding 5, a width of 110 gives (110 - 10 +
        // 1) / 2 = 50 lines.
        mMaxWaveDataLength = (int) ((mMaxWidth - mPadding * 2 + mWaveInterval) / (mStrokeWidth + mWaveInterval)) ;
        Mp3Decoder.create(mSoundFilePath, mMaxWaveDataLength, new Mp3Decoder.ReadFileListener() {
            @Override
            public void onReadFileDone(Mp3Decoder mp3Decoder) {
                // postInvalidate below may be called from any thread, so the redraw request works
                // wherever this callback runs.
                float[] waveData = mp3Decoder.getFrameGains();

                //进行归一化处理，以方便显示。
                //算法如下：
                //波形值 * （控件高度 / 最高波头的值）
                float maxVal = waveData[0];
                for(float val : waveData){
                    if(val > maxVal){
                        maxVal = val;
                    }
                }

                // If no gain is positive, the scale is 0 and every line is flat, with no division
                // by zero. With height 40 and a maximum gain of 8, the scale is 5, so a gain of 4
                // becomes a 20 px line. If the view has not been measured, the height is 0 and
                // every line becomes 0.
                float val = maxVal > 0 ? getMeasuredHeight() / maxVal : 0;
                for(int i = 0; i < waveData.length; i++){
                    waveData[i] *= val;
                }

                setWaveData(waveData);

                postInvalidate();
            }
        });
    }

    /**
     * Truncates to mMaxWaveDataLength so the lines never run past the computed width; shorter data
     * is kept as it is.
     */
    private void setWaveData(float[] waveData) {
        if(waveData.length <= mMaxWaveDataLength){
            mWaveData = waveData;
        }else {
            mWaveData = new float[mMaxWaveDataLength];
            System.arraycopy(waveData, 0, mWaveData, 0, mMaxWaveDataLength);
        }
    }

    private void init(){
        mPaint = new Paint();
        mPaint.setColor(mWaveColor);
        mPaint.setStyle(Paint.Style.STROKE);
        mStrokeWidth = PixelUtil.toPixelFromDIP(1);
        mWaveInterval = mStrokeWidth;
        mPaint.setStrokeWidth(mStrokeWidth);
        mPadding = PixelUtil.toPixelFromDIP(5);
    }

    /**
     * Takes the position in the same unit as setSoundDuration and redraws at once.
     */
    public void updateWaveView(int currentPosition) {
        mCurrentPosition = currentPosition;
        invalidate();
    }

    public void setSoundDuration(int soundDuration) {
        mSoundDuration = soundDuration;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if(null == mWaveData){
            return;
        }

        if(mPaint.getColor() != mWaveColor){
            mPaint.setColor(mWaveColor);
        }

        int changeColorIdx = 0;
        if(mCurrentPosition > 0){
            changeColorIdx = (int) (mCurrentPosition / (float) mSoundDuration * mWaveData.length);
        }

        int halfHeight = getHeight() / 2;
        // 在绘制之前，先更新起点坐标。
        float startX = mPadding - mWaveInterval;
        for (int i = 0; i < mWaveData.length; i++) {
            // Advances one stroke plus one gap per line, so the first line lands at mPadding +
            // mStrokeWidth.
            startX += mWaveInterval + mStrokeWidth;
            float stopX = startX;
            // Each line is centered vertically and is as tall as its scaled gain.
            float startY = halfHeight - mWaveData[i] / 2f;
            float stopY = halfHeight + mWaveData[i] / 2f;

            // Once switched, the paint keeps the background color for the rest of the loop; the
            // check at the top of the next onDraw restores the wave color.
            if(mCurrentPosition > 0 && i >= changeColorIdx){
                mPaint.setColor(mWaveBgColor);
            }

            canvas.drawLine(startX, startY, stopX, stopY, mPaint);
        }

    }
}
