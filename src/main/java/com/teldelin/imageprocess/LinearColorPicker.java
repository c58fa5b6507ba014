/*
 * A narrow gradient bar drawn along the view's right edge lets the user pick a color by dragging.
 * The touch's vertical position is mapped onto equal segments between consecutive color stops, and
 * the blended color is sent to the listener with the event. Drawing and picking use the same stop
 * array, with the stops spaced evenly in both.
 */
package com.teldelin.imageprocess;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class LinearColorPicker extends View {

    public static final int DEFAULT_COLOR_BAR_WIDTH = 10;

    private Paint mPaint;

    private int[] mColors;

    private ColorChangedListener mListener;

    interface ColorChangedListener {
        public void onColorChanged(MotionEvent ev, int color);
    }

    public void setColorChangeListener(ColorChangedListener listener) {
        mListener = listener;
    }

    public LinearColorPicker(Context context) {
        super(context);
        init();
    }

    public LinearColorPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LinearColorPicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int height = getHeight();
        // Bar width is fixed in dp; the rest of the view's width to the left stays undrawn.
        int width = dp2px(DEFAULT_COLOR_BAR_WIDTH);

        Shader shader = new LinearGradient(0, 0, width, height, mColors, null,
                Shader.TileMode.MIRROR);
        mPaint.setShader(shader);
        canvas.drawRect(getWidth() - width, 0, getWidth(), height, mPaint);
    }

    private void init() {
        mColors = new int[] { 0xFF000000, 0xFFFFFFFF, 0xFFFF0000, 0xFFFF00FF,
                 0xFF0000FF, 0xFF00FFFF, 0xFF00FF00, 0xFFFFFF00, 0xFFFF0000 };

        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float y = event.getY();
        // Height splits into one segment per pair of stops. Example: height 800 with 9 stops gives
        // step 100; y=250 first satisfies i*step ≥ y at i=3, giving percent 0.5 between stops 2
        // and 3.
        float step = (float) getHeight() / (mColors.length - 1);

        for (int i = 1; i < mColors.length; i++) {
            // Touches below the view's height match no segment and report nothing; touches above
            // the top give a negative percent, which interpColor clamps to the first stop.
            if (!(i * step - y >= 0)) {
                continue;
            }
            float percent = (y - (i - 1) * step) / step;
            int color = interpColor(mColors[i - 1], mColors[i], percent);
            if (mListener != null) {
                mListener.onColorChanged(event, color);
            }
            break;
        }
        return true;
    }

    /**
     * Interpolates each channel linearly; Color.rgb makes the result fully opaque.
     */
    private int interpColor(int c0, int c1, float p) {
        if (p <= 0) {
            return c0;
        }
        if (p >= 1) {
            return c1;
        }
        int r = ave(Color.red(c0), Color.red(c1), p);
        int g = ave(Color.green(c0), Color.green(c1), p);
        int b = ave(Color.blue(c0), Color.blue(c1), p);
        return Color.rgb(r, g, b);
    }

    private int ave(int s, int d, float p) {
        return s + java.lang.Math.round(p * (d - s));
    }

    private int dp2px(float dpValue) {
        final float scale = getContext().getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncation rounds to the nearest pixel, e.g. 10dp at density 2.75
        // gives 28.
        return (int) (dpValue * scale + 0.5f);
    }
}
