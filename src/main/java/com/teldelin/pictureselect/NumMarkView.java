/*
 * Draws a selection mark over its own bounds when a number of zero or more is set: a border, plus
 * a filled square in the top-right corner showing that number. With the default of -1 nothing is
 * drawn.
 */
package com.teldelin.pictureselect;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class NumMarkView extends View {
    private int mBgColor = 0xFFFF0000;
    private int mNumColor = 0xFFFFFFFF;
    private int mNum = -1;
    private Paint mPaint;

    public NumMarkView(Context context) {
        super(context);
        init();
    }

    public NumMarkView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NumMarkView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Redraws only when the value changes; a negative number clears the mark.
     */
    public void setNum(int num) {
        if (mNum != num) {
            mNum = num;
            invalidate();
        }
    }

    private void init() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mNum >= 0) {
            int width = getWidth();
            int height = getHeight();

            // The badge side is a quarter of the view width and the stroke an eighth of that, so a
            // width of 200 gives a 50 px badge and a 6.25 px border.
            float widthNumBg = width / 4f;
            float strokeWidth = widthNumBg / 8f;
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setColor(mBgColor);
            mPaint.setStrokeWidth(strokeWidth);
            //draw rectangle outside line
            canvas.drawLine(0, 0, width, 0, mPaint);
            canvas.drawLine(0, 0, 0, height, mPaint);
            canvas.drawLine(width, 0, width, height, mPaint);
            canvas.drawLine(0, height, width, height, mPaint);

            mPaint.setStyle(Paint.Style.FILL);
            //draw number bg
            canvas.drawRect(width - widthNumBg, 0, width, widthNumBg, mPaint);

            String strNum = String.valueOf(mNum);
            mPaint.setColor(mNumColor);
            // The text size is a fixed 50 px, independent of the badge size computed above.
            mPaint.setTextSize(50);
            Paint.FontMetrics fm = mPaint.getFontMetrics();
            // Centers the measured text width on the badge's middle column.
            float x = width - widthNumBg / 2f - mPaint.measureText(strNum) / 2f;
            float y = widthNumBg / 2f + fm.bottom + fm.descent / 2f;
            canvas.drawText(strNum, x, y, mPaint);
        }
    }
}
