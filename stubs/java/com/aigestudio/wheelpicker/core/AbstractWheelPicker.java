// Stand-in for cn.aigestudio.wheelpicker:WheelPicker 1.0.3's AbstractWheelPicker (not served): the state
// constants, the change listener and the item settings react-native-wheel-picker 1.0.0 uses.
package com.aigestudio.wheelpicker.core;

import android.content.Context;
import android.graphics.Paint;
import android.os.Handler;
import android.text.TextPaint;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractWheelPicker extends View {
    public static final int SCROLL_STATE_IDLE = 0;
    public static final int SCROLL_STATE_DRAGGING = 1;
    public static final int SCROLL_STATE_SCROLLING = 2;

    protected Handler mHandler = new Handler();
    protected TextPaint mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    protected OnWheelChangeListener onWheelChangeListener;
    protected List<String> data = new ArrayList<>();
    protected int itemIndex, itemSpace, textSize, textColor, curTextColor;
    protected int state = SCROLL_STATE_IDLE;

    public AbstractWheelPicker(Context context) {
        super(context);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setOnWheelChangeListener(OnWheelChangeListener listener) {
        onWheelChangeListener = listener;
    }

    public void setData(List<String> data) {
        this.data = data;
        itemIndex = Math.max(0, Math.min(itemIndex, data.size() - 1));
        invalidate();
    }

    public void setItemIndex(int index) {
        itemIndex = index;
        invalidate();
    }

    public void setItemSpace(int space) {
        itemSpace = space;
        requestLayout();
        invalidate();
    }

    public void setTextSize(int size) {
        textSize = size;
        mTextPaint.setTextSize(size);
        requestLayout();
        invalidate();
    }

    public void setTextColor(int color) {
        textColor = color;
        invalidate();
    }

    public void setCurrentTextColor(int color) {
        curTextColor = color;
        invalidate();
    }

    protected void onWheelScrollStateChanged(int newState) {
        if (state != newState) {
            state = newState;
            if (onWheelChangeListener != null) {
                onWheelChangeListener.onWheelScrollStateChanged(newState);
            }
        }
    }

    public interface OnWheelChangeListener {
        void onWheelScrolling(float deltaX, float deltaY);

        void onWheelSelected(int index, String data);

        void onWheelScrollStateChanged(int state);
    }
}
