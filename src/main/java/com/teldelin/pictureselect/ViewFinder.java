/*
 * Darkens the whole view with a translucent overlay except inside a rounded rectangle, and
 * outlines that rectangle with a white dashed line. setMaskRect takes the rectangle in screen
 * coordinates and triggers a redraw. Until it is called, nothing is drawn.
 */
package com.teldelin.pictureselect;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 取景框：遮住框外区域，框边画圆角虚线
 */
public class ViewFinder extends View {
    private RectF mMaskRect;
    private float mRadius;
    private Paint mMaskPaint;
    private Paint mFramePaint;

    public ViewFinder(Context context) {
        super(context);
        init();
    }

    public ViewFinder(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mMaskPaint = new Paint();
        mMaskPaint.setColor(0x99000000);
        mMaskPaint.setStyle(Paint.Style.FILL);

        float density = getResources().getDisplayMetrics().density;
        mFramePaint = new Paint();
        mFramePaint.setAntiAlias(true);
        mFramePaint.setColor(0xFFFFFFFF);
        mFramePaint.setStyle(Paint.Style.STROKE);
        mFramePaint.setStrokeWidth(2 * density);
        // The line is 2 dp wide, with 6 dp dashes and 4 dp gaps; at density 3 these are 6, 18 and
        // 12 px.
        mFramePaint.setPathEffect(new DashPathEffect(new float[]{6 * density, 4 * density}, 0));
    }

    public void setMaskRect(RectF rect, float radius) {
        mMaskRect = rect;
        mRadius = radius;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mMaskRect == null) {
            return;
        }
        // 框在屏幕坐标中，换算到本View
        int[] location = new int[2];
        getLocationOnScreen(location);
        RectF rect = new RectF(mMaskRect);
        // Example: with the view's top at screen y 75 and the rectangle's top at 300, the
        // rectangle's top in view coordinates is 225.
        rect.offset(-location[0], -location[1]);

        Path mask = new Path();
        // Under even-odd fill, the inner rounded rectangle is enclosed twice and stays clear, so
        // only the area outside the frame is darkened.
        mask.setFillType(Path.FillType.EVEN_ODD);
        mask.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        mask.addRoundRect(rect, mRadius, mRadius, Path.Direction.CW);
        canvas.drawPath(mask, mMaskPaint);
        canvas.drawRoundRect(rect, mRadius, mRadius, mFramePaint);
    }
}
