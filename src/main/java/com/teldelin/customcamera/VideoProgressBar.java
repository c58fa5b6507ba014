/*
 * A plain View that fills a bar from the left in proportion to mCurrentValue over mMaxValue,
 * redrawing after every setter.
 */
package com.teldelin.customcamera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 录制视频的进度条
 */
public class VideoProgressBar extends View {
    private long mMaxValue = 100;
    private long mCurrentValue;
    private Paint mPaint;

    public VideoProgressBar(Context context) {
        super(context);
        init();
    }

    public VideoProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mPaint = new Paint();
        mPaint.setColor(Color.parseColor("#29BBF1"));
        mPaint.setStyle(Paint.Style.FILL);
    }

    public void setMaxValue(long maxValue) {
        mMaxValue = maxValue;
        invalidate();
    }

    public void setCurrentValue(long currentValue) {
        // Values above the maximum are clamped, but a later setMaxValue does not re-clamp the
        // stored value.
        mCurrentValue = Math.min(currentValue, mMaxValue);
        invalidate();
    }

    public void setProgressColor(int color) {
        mPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A zero or negative maximum draws nothing, which also keeps the division from having a
        // zero divisor; e.g. width 300, max 100 and current 40 fill 300 * 40 / 100 = 120 px.
        if (mMaxValue > 0) {
            canvas.drawRect(0, 0, getWidth() * mCurrentValue / (float) mMaxValue, getHeight(), mPaint);
        }
    }
}
