/*
 * Draws a scrolling volume waveform. Each updateData call turns an amplitude into a line height,
 * appends it to mDataSource and asks for a redraw. onDraw paints the stored heights as vertical
 * lines centred on the view's middle, with the newest at the right edge. clear empties the list,
 * so nothing is drawn until new data arrives.
 */
package com.teldelin.voice;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.react.uimanager.PixelUtil;

import java.util.ArrayList;
import java.util.List;

public class AudioWaveView extends View {

    //绘制波形的Paint
    private Paint mWavePaint;

    private float mWaveInterval;
    //绘制的数据(表示y的长度)
    private List<Float> mDataSource;

    public AudioWaveView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public AudioWaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AudioWaveView(Context context) {
        super(context);
        init();
    }

    private void init() {


        final float WAVE_STROKE_WIDTH = PixelUtil.toPixelFromDIP(10) ;

        // Spacing between lines is half of the 10dp base and the stroke is 0.3 of it; at density 2
        // the base is 20px, so lines are 6px wide and 10px apart.
        mWaveInterval = WAVE_STROKE_WIDTH * 0.5f ;

        mWavePaint = new Paint();
        // 这个用来设置 线的厚度
        mWavePaint.setStrokeWidth(WAVE_STROKE_WIDTH * 0.3f);
        mWavePaint.setColor(Color.argb(100, 95, 179, 55));
        mDataSource = new ArrayList<Float>();

        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        setLayoutParams(layoutParams);

        invalidate();
    }

    /**
     * 更新数据，重绘波形
     * @param data 录音振幅
     */
    public void updateData(int data) {
        // Math.sqrt(data)：幅值，基数
        float volume = (float)Math.sqrt(data) * 1.5f ; // 幅值
        // Height in pixels is sqrt(amplitude) times 1.5, so an amplitude of 400 gives a 30px line.
        mDataSource.add(volume);
        // Only one entry is dropped per call, which keeps the list at the number of lines that
        // fit: width 300 with interval 10 holds 30, so the 31st add removes the oldest. Before
        // layout the width is 0, so each value is removed as soon as it is added.
        if (mDataSource.size() * mWaveInterval > getWidth()) {
            mDataSource.remove(0);
        }
        invalidate();
    }

    /**
     * 停止时清空显示的波形
     */
    public void clear() {
        mDataSource.clear();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (null == mDataSource || mDataSource.isEmpty()) {
            return;
        }
        final float viewWidth = getWidth( );
        final float viewHeight = getHeight( );

        int size = mDataSource.size();

        for (int i = 0; i < size; i++) {
            float volume = mDataSource.get(size - i - 1 ) ;
            // Index 0 is the newest value, drawn at x = width; each older value sits one interval
            // further left, and the vertical line is centred at half the height.
            float x = viewWidth - (i * mWaveInterval);
            float startY = viewHeight / 2f - volume / 2 ;
            float stopY = viewHeight / 2f + volume / 2 ;

            // 画线
            canvas.drawLine(x, startY, x, stopY, mWavePaint);
        }
    }
}
