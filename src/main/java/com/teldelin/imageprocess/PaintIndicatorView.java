/*
 * Draws a round preview of the current brush: a white disc, an outline ring in the paint color,
 * and a filled dot whose radius is the stroke width. The setters update the paints and trigger a
 * redraw.
 */
package com.teldelin.imageprocess;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class PaintIndicatorView extends View {

    /**
     * Used directly as the inner dot's radius in pixels.
     */
    private float mStrokeWidth = 1;

    private Paint mOutsideCirclePaint;

    private Paint mInnerCirclePaint;

    private Paint mBackgroundPaint;

    private int mPaintColor = Color.BLACK;

    public PaintIndicatorView(Context context) {
        super(context);
        init();
    }

    public PaintIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PaintIndicatorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        mOutsideCirclePaint = new Paint();
        mOutsideCirclePaint.setAntiAlias(true);
        mOutsideCirclePaint.setStyle(Paint.Style.STROKE);
        mOutsideCirclePaint.setColor(mPaintColor);
        mOutsideCirclePaint.setStrokeWidth(2);
        mInnerCirclePaint = new Paint();
        mInnerCirclePaint.setAntiAlias(true);
        mInnerCirclePaint.setStyle(Paint.Style.FILL);
        mInnerCirclePaint.setColor(mPaintColor);
        mBackgroundPaint = new Paint();
        mBackgroundPaint.setAntiAlias(true);
        mBackgroundPaint.setStyle(Paint.Style.FILL);
        mBackgroundPaint.setColor(Color.WHITE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Centre and radius both come from the width, placing the circles at (w/2, w/2).
        float center = getWidth() / 2f;
        canvas.drawCircle(center, center, center, mBackgroundPaint);
        // Radius minus the ring's stroke width plus 1: with width 100 the ring is drawn at radius
        // 49, so its 2px stroke spans 48 to 50.
        canvas.drawCircle(center, center, center
                - mOutsideCirclePaint.getStrokeWidth() + 1, mOutsideCirclePaint);
        canvas.drawCircle(center, center, mStrokeWidth, mInnerCirclePaint);
    }

    public void setStrokeWidth(float width) {
        // Negative widths are ignored; no upper clamp is applied here.
        if (width < 0) {
            return;
        }
        mStrokeWidth = width;
        invalidate();
    }

    public float getMaxStrokeWidth() {
        // Integer division, so an odd width such as 101 gives 50.
        return getWidth() / 2;
    }

    public float getStrokeWidth() {
        return mStrokeWidth;
    }

    public void setPaintColor(int color) {
        mPaintColor = color;
        mOutsideCirclePaint.setColor(mPaintColor);
        mInnerCirclePaint.setColor(mPaintColor);
        invalidate();
    }

    public int getPaintColor() {
        return mPaintColor;
    }
}
