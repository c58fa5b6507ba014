// Stand-in for cn.aigestudio.wheelpicker:WheelPicker 1.0.3's WheelCurvedPicker (not served): a vertical wheel whose
// items bend away from the centre; drag and fling it, it settles on an item and reports it. The members
// react-native-wheel-picker 1.0.0 uses.
package com.aigestudio.wheelpicker.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.widget.Scroller;

import com.aigestudio.wheelpicker.core.AbstractWheelPicker;

public class WheelCurvedPicker extends AbstractWheelPicker implements Runnable {
    private static final int VISIBLE_ITEMS = 7;

    protected Rect rectCurItem = new Rect();
    // offset of the wheel from itemIndex, in pixels (positive: dragged down, towards the first items)
    protected int unitDeltaTotal;
    private Scroller mScroller;
    private VelocityTracker mTracker;
    private float mLastY;

    public WheelCurvedPicker(Context context) {
        super(context);
        mScroller = new Scroller(context);
    }

    private int unit() {
        return Math.max(1, textSize + itemSpace);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = textSize * 4 + getPaddingLeft() + getPaddingRight();
        int height = (int) (unit() * VISIBLE_ITEMS * 2 / Math.PI) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int centerY = getHeight() / 2;
        rectCurItem.set(0, centerY - unit() / 2, getWidth(), centerY + unit() / 2);
        float radius = Math.max(1, getHeight() / 2f);
        Paint.FontMetrics fm = mTextPaint.getFontMetrics();
        for (int i = 0; i < data.size(); i++) {
            float offset = (i - itemIndex) * unit() + unitDeltaTotal;
            double angle = offset / radius;
            if (Math.abs(angle) >= Math.PI / 2) {
                continue;
            }
            float y = centerY + (float) (radius * Math.sin(angle));
            float cos = (float) Math.cos(angle);
            mTextPaint.setColor(Math.abs(offset) < unit() / 2f ? curTextColor : textColor);
            canvas.save();
            canvas.scale(1, cos, getWidth() / 2f, y);
            canvas.drawText(data.get(i), getWidth() / 2f, y - (fm.ascent + fm.descent) / 2, mTextPaint);
            canvas.restore();
        }
        drawForeground(canvas);
    }

    protected void drawForeground(Canvas canvas) {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mTracker == null) {
            mTracker = VelocityTracker.obtain();
        }
        mTracker.addMovement(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                mScroller.abortAnimation();
                mLastY = event.getY();
                onWheelScrollStateChanged(SCROLL_STATE_DRAGGING);
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = event.getY() - mLastY;
                mLastY = event.getY();
                unitDeltaTotal += (int) dy;
                if (onWheelChangeListener != null) {
                    onWheelChangeListener.onWheelScrolling(0, dy);
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mTracker.computeCurrentVelocity(1000);
                int max = itemIndex * unit();
                int min = (itemIndex - data.size() + 1) * unit();
                mScroller.fling(0, unitDeltaTotal, 0, (int) mTracker.getYVelocity(), 0, 0, min, max);
                int finalY = Math.max(min, Math.min(max, Math.round(mScroller.getFinalY() / (float) unit()) * unit()));
                int duration = Math.max(250, mScroller.getDuration());
                mScroller.forceFinished(true);
                mScroller.startScroll(0, unitDeltaTotal, 0, finalY - unitDeltaTotal, duration);
                mTracker.recycle();
                mTracker = null;
                onWheelScrollStateChanged(SCROLL_STATE_SCROLLING);
                mHandler.post(this);
                break;
        }
        return true;
    }

    @Override
    public void run() {
        if (mScroller.computeScrollOffset()) {
            int delta = mScroller.getCurrY() - unitDeltaTotal;
            unitDeltaTotal = mScroller.getCurrY();
            if (onWheelChangeListener != null) {
                onWheelChangeListener.onWheelScrolling(0, delta);
            }
            invalidate();
            mHandler.postDelayed(this, 16);
            return;
        }
        if (data.isEmpty()) {
            return;
        }
        int index = itemIndex - Math.round(unitDeltaTotal / (float) unit());
        itemIndex = Math.max(0, Math.min(data.size() - 1, index));
        unitDeltaTotal = 0;
        invalidate();
        if (onWheelChangeListener != null) {
            onWheelChangeListener.onWheelSelected(itemIndex, data.get(itemIndex));
        }
        onWheelScrollStateChanged(SCROLL_STATE_IDLE);
    }
}
