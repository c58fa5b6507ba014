/*
 * Doodle step of the image editor: it shows the activity's current image, keeps drawing on a
 * DoodleView limited to that image, and turns the colour picker's touch stream into both a paint
 * colour and a stroke width. While the picker is touched, a floating indicator previews the brush
 * beside the finger. Done draws the collected paths onto the image and writes it back to the
 * activity.
 */
package com.teldelin.imageprocess;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class DoodleFragment extends ImageProcessFragment implements
        LinearColorPicker.ColorChangedListener {

    private View mDoodleContentView;
    /**
     * The content view's screen position, read once on the first indicator move and reused after
     * that.
     */
    private int[] mDoodleContentViewLocationOnScreen;
    private PaintIndicatorView mPaintIndicator;
    private DoodleView mDoodleView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.doodle_fragment, container, false);

        mDoodleContentView = view.findViewById(R.id.doodle_content);

        mIvImage = (ImageView) view.findViewById(R.id.doodle_img);
        mIvImage.setImageBitmap(mImageProcessActivity.getImage());

        LinearColorPicker colorPicker = (LinearColorPicker) view.findViewById(R.id.doodle_color_picker);
        colorPicker.setColorChangeListener(this);

        mDoodleView = (DoodleView) view.findViewById(R.id.doodle_doodle_view);
        // 设置涂鸦区域在图片内
        mDoodleView.setRestrictView(mIvImage);

        mPaintIndicator = (PaintIndicatorView) view.findViewById(R.id.doodle_paint_indicator);

        ImageButton btnUndo = (ImageButton) view.findViewById(R.id.doodle_btn_undo);
        btnUndo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDoodleView.undo();
            }
        });

        ImageButton btnReset = (ImageButton) view.findViewById(R.id.doodle_btn_reset);
        btnReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDoodleView.reset();
            }
        });

        return view;
    }

    /**
     * Turns raw screen coordinates into margins within the content view and moves the indicator
     * there.
     */
    private void setPaintIndicatorPosition(int x, int y) {
        if (mDoodleContentViewLocationOnScreen == null) {
            mDoodleContentViewLocationOnScreen = new int[2];
            mDoodleContentView.getLocationOnScreen(mDoodleContentViewLocationOnScreen);
        }
        x -= mDoodleContentViewLocationOnScreen[0];
        y -= mDoodleContentViewLocationOnScreen[1];

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mPaintIndicator.getLayoutParams();

        // A coordinate at or before the content view's edge keeps the indicator's previous margin
        // on that axis.
        if (x <= 0) x = params.leftMargin;
        if (y <= 0) y = params.topMargin;

        // The indicator is shifted two of its widths to the left, so it sits beside the finger
        // rather than under it.
        x -= mPaintIndicator.getWidth() * 2;

        params.setMargins(x, y, 0, 0);
        mPaintIndicator.setLayoutParams(params);
    }

    @Override
    public String getTitle() {
        return "添加涂鸦";
    }

    @Override
    public void onColorChanged(MotionEvent event, int color) {
        // The indicator shows only while the picker is pressed; moves keep whatever visibility the
        // down event set.
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            mPaintIndicator.setVisibility(View.VISIBLE);
            break;
        case MotionEvent.ACTION_UP:
            mPaintIndicator.setVisibility(View.GONE);
            break;
        }

        float rawX = event.getRawX();
        float width = mDoodleContentView.getWidth();
        float maxStrokeWidth = mPaintIndicator.getMaxStrokeWidth();
        // Width shrinks linearly as the finger moves right across the content view. For example,
        // width 1000, rawX 250 and a maximum of 40 give 30.
        float strokeWidth = (1 - (rawX / width)) * maxStrokeWidth;

        mDoodleView.setPaintColor(color);
        mDoodleView.setStrokeWidth(strokeWidth);

        mPaintIndicator.setPaintColor(color);
        mPaintIndicator.setStrokeWidth(strokeWidth);

        setPaintIndicatorPosition((int) event.getRawX(), (int) event.getRawY());
    }

    @Override
    public boolean onBtnDoneClicked() {
        // Returns true only if at least one path was drawn; otherwise the image is left as it is.
        if (mDoodleView.getDoodlePathsSize() > 0) {
            Bitmap newImg = mDoodleView.applyToBitmap(mImageProcessActivity.getImage());

            mIvImage.setImageBitmap(newImg);
            mImageProcessActivity.setImage(newImg);

            return true;
        } else {
            return false;
        }
    }

}
