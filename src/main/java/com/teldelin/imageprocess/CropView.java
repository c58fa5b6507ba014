/*
 * Shows a rectangular crop frame over an image. Four corner handle views, given by setDots, are
 * placed inside this RelativeLayout only through their layout margins, and onDraw strokes the
 * frame between them, plus a three-by-three grid while a handle is dragged. The margins that keep
 * the handles on the displayed image are worked out lazily on the first draw after setRestrictView
 * or crop, from the restrict ImageView's drawable bounds and image matrix. A touch picks a handle
 * on down; each move turns the finger's delta into margin changes, shared with the two
 * neighbouring handles so the frame stays a rectangle. crop maps the handle positions back to
 * bitmap pixels.
 */
package com.teldelin.imageprocess;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class CropView extends RelativeLayout {
    private final static int DEFAULT_COLOR = Color.parseColor("#29BBF1");
    private final static float DEFAULT_STROKE_WIDTH = 5;
    private final static float DEFAULT_AUXILIARY_LINE_STROKE_WIDTH = 3;

    /**
     * mPaint strokes the frame edges; mAuxiliaryLinePaint strokes the thirds grid drawn only while
     * a handle is held.
     */
    private Paint mPaint, mAuxiliaryLinePaint;

    private DotView mLeftTopDot;
    private DotView mLeftBottomDot;
    private DotView mRightTopDot;
    private DotView mRightBottomDot;
    /**
     * Handle chosen on ACTION_DOWN and cleared on up or cancel; while it is non-null, onDraw also
     * draws the grid lines.
     */
    private DotView mTouchingDot;

    private ImageView mRestrictView;
    /**
     * Margins that put each handle's centre on the matching edge of the displayed image. They are
     * the minimum any handle margin may take. Null means onDraw must rebuild them and reset the
     * handles.
     */
    private Rect mRestrictMargin;

    /**
     * Finger position from the previous move event; -1 means no move has been seen yet in this
     * gesture, so the first delta is zero.
     */
    private int mOldX = -1, mOldY = -1;

    /**
     * True once a handle has been dragged, or after square mode is switched on; initDotsLocations
     * clears it.
     */
    private boolean mIsDirty;
    private boolean mIsSquareMode;

    public CropView(Context context) {
        super(context);
        init();
    }

    public CropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CropView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setBackgroundColor(Color.TRANSPARENT);

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setColor(DEFAULT_COLOR);
        mPaint.setStrokeWidth(DEFAULT_STROKE_WIDTH);
        mPaint.setStyle(Paint.Style.STROKE);

        mAuxiliaryLinePaint = new Paint();
        mAuxiliaryLinePaint.setAntiAlias(true);
        mAuxiliaryLinePaint.setColor(Color.WHITE);
        mAuxiliaryLinePaint.setStrokeWidth(DEFAULT_AUXILIARY_LINE_STROKE_WIDTH);
        mAuxiliaryLinePaint.setStyle(Paint.Style.STROKE);

        mIsSquareMode = false;
        mIsDirty = false;
    }

    /**
     * Touch handling and drawing both do nothing until all four handles are set.
     */
    public void setDots(DotView leftTop, DotView rightTop, DotView rightBottom, DotView leftBottom) {
        mLeftTopDot = leftTop;
        mRightTopDot = rightTop;
        mRightBottomDot = rightBottom;
        mLeftBottomDot = leftBottom;
        invalidate();
    }

    /**
     * Only the frame paint changes; the grid stays white, and no redraw is requested here.
     */
    public void setColor(int color) {
        mPaint.setColor(color);
    }

    /**
     * Dropping the old margins makes the next onDraw measure the new image and move all four
     * handles onto it.
     */
    public void setRestrictView(ImageView view) {
        mRestrictView = view;
        mRestrictMargin = null;
        invalidate();
    }

    /**
     * Re-lays the handles at once, so the restrict view and handles must already be set and the
     * view measured. Turning square mode on marks the frame dirty because its starting square is
     * smaller than the image; turning it off leaves the flag false.
     */
    public void setSquareMode(boolean val) {
        if (mIsSquareMode != val) {
            mIsSquareMode = val;
            initDotsLocations();
            if (mIsSquareMode) mIsDirty = true;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = false;
        if (mLeftBottomDot != null
                && mLeftTopDot != null
                && mRightTopDot != null
                && mRightBottomDot != null) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mTouchingDot = getDotByLocation(event.getX(), event.getY());
                    // Returning false when no handle is within reach lets the down event fall
                    // through, so this view does not take the rest of that gesture.
                    handled = mTouchingDot != null;
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    mTouchingDot = null;
                    // Resetting the last position makes the next drag start from a zero delta
                    // instead of jumping by the gap between gestures.
                    mOldY = mOldX = -1;
                    invalidate();
                    break;

                case MotionEvent.ACTION_MOVE:
                    if (mTouchingDot != null) setDotsLocation((int) event.getX(), (int) event.getY());
                    break;
            }
        }

        return handled;
    }

    private void setDotsLocation(int x, int y) {
        // The first move of a gesture only records where the finger is.
        if (mOldX == -1 || mOldY == -1) { // 记录手指刚落下时的位置
            mOldX = x;
            mOldY = y;
        }

        int xOffset = x - mOldX;
        int yOffset = y - mOldY;

        // 正方形模式需要进行坐标调整
        if (mIsSquareMode) {
            // Square mode forces equal steps on both axes while keeping each sign. For example,
            // xOffset 5 and yOffset -2 become 5 and -5. A zero offset counts as negative, so 3 and
            // 0 become 3 and -3.
            int xy = Math.max(Math.abs(xOffset), Math.abs(yOffset));
            xOffset = xOffset > 0 ? xy : -xy;
            yOffset = yOffset > 0 ? xy : -xy;
        }

        // 记录上一次移动的坐标
        mOldX = x;
        // The last position is updated even when the checks below reject the move, so that delta
        // is dropped rather than applied later.
        mOldY = y;

        // Each branch tests the finger position, not the handle's own position, against the
        // neighbouring handles so the corners can't cross. For example, with a handle 40 wide and
        // the right-top handle's left at 500, the left-top handle moves only while x is below 460.
        if (mTouchingDot == mLeftTopDot
                && mLeftTopDot.getWidth() + x < mRightTopDot.getLeft()
                && mLeftTopDot.getHeight() + y < mLeftBottomDot.getTop()) {

            setLeftTopLocation(xOffset, yOffset);
            // The frame counts as changed even if the move below is then refused by clamping or by
            // the square-mode direction check.
            if (!mIsDirty) mIsDirty = true;

        } else if (mTouchingDot == mLeftBottomDot
                && mLeftBottomDot.getWidth() + x < mRightBottomDot.getLeft()
                && y - mLeftBottomDot.getHeight() > mLeftTopDot.getBottom()) {

            setLeftBottomLocation(xOffset, yOffset);
            if (!mIsDirty) mIsDirty = true;

        } else if (mTouchingDot == mRightTopDot
                && x - mRightTopDot.getWidth() > mLeftTopDot.getRight()
                && mRightTopDot.getHeight() + y < mRightBottomDot.getTop()) {

            setRightTopLocation(xOffset, yOffset);
            if (!mIsDirty) mIsDirty = true;

        } else if (mTouchingDot == mRightBottomDot
                && x - mRightBottomDot.getWidth() > mLeftBottomDot.getRight()
                && y - mRightBottomDot.getHeight() > mRightTopDot.getBottom()) {

            setRightBottomLocation(xOffset, yOffset);
            if (!mIsDirty) mIsDirty = true;
        }
    }

    /**
     * 移动右下角点
     */
    private void setRightBottomLocation(int xOffset, int yOffset) {
        // In square mode the bottom-right handle follows only moves along its own diagonal, where
        // both offsets share a sign; other directions are ignored.
        if (xOffset * yOffset >= 0 || !mIsSquareMode) {
            LayoutParams pRB = (LayoutParams) mRightBottomDot.getLayoutParams();

            // The right-side handles are placed by right and bottom margins, so moving right or
            // down shrinks them. Math.max stops each margin at the image edge.
            int newRight = Math.max(pRB.rightMargin - xOffset, mRestrictMargin.right);
            int newBottom = Math.max(pRB.bottomMargin - yOffset, mRestrictMargin.bottom);

            // If either edge would clamp, the square can't keep equal sides, so the whole step is
            // skipped.
            if (mIsSquareMode && (newRight == mRestrictMargin.right || newBottom == mRestrictMargin.bottom)) {
                return;
            }

            pRB.rightMargin = newRight;
            pRB.bottomMargin = newBottom;
            mRightBottomDot.setLayoutParams(pRB);

            // The right-top handle shares this right margin and the left-bottom handle shares this
            // bottom margin; updating both keeps the frame axis-aligned.
            LayoutParams pRT = (LayoutParams) mRightTopDot.getLayoutParams();
            pRT.rightMargin = newRight;
            mRightTopDot.setLayoutParams(pRT);

            LayoutParams pLB = (LayoutParams) mLeftBottomDot.getLayoutParams();
            pLB.bottomMargin = newBottom;
            mLeftBottomDot.setLayoutParams(pLB);

            invalidate();
        }
    }

    /**
     * 移动右上角点
     */
    private void setRightTopLocation(int xOffset, int yOffset) {
        // The top-right corner grows along the up-right and down-left diagonal, so square mode
        // accepts only offsets of opposite sign.
        if (xOffset * yOffset <= 0 || !mIsSquareMode) {
            LayoutParams pRT = (LayoutParams) mRightTopDot.getLayoutParams();

            int newRight = Math.max(pRT.rightMargin - xOffset, mRestrictMargin.right);
            int newTop = Math.max(pRT.topMargin + yOffset, mRestrictMargin.top);

            if (mIsSquareMode && (newRight == mRestrictMargin.right || newTop == mRestrictMargin.top)) {
                return;
            }

            pRT.rightMargin = newRight;
            pRT.topMargin = newTop;
            mRightTopDot.setLayoutParams(pRT);

            LayoutParams pLT = (LayoutParams) mLeftTopDot.getLayoutParams();
            pLT.topMargin = newTop;
            mLeftTopDot.setLayoutParams(pLT);

            LayoutParams pRB = (LayoutParams) mRightBottomDot.getLayoutParams();
            pRB.rightMargin = newRight;
            mRightBottomDot.setLayoutParams(pRB);

            invalidate();
        }
    }

    /**
     * 移动左下角点
     */
    private void setLeftBottomLocation(int xOffset, int yOffset) {
        // The bottom-left handle uses the same opposite-sign rule as the top-right one; it changes
        // the left margin it shares with the left-top handle and the bottom margin it shares with
        // the right-bottom handle.
        if (xOffset * yOffset <= 0 || !mIsSquareMode) {
            LayoutParams pLB = (LayoutParams) mLeftBottomDot.getLayoutParams();

            int newLeft = Math.max(pLB.leftMargin + xOffset, mRestrictMargin.left);
            int newBottom = Math.max(pLB.bottomMargin - yOffset, mRestrictMargin.bottom);

            if (mIsSquareMode && (newLeft == mRestrictMargin.left || newBottom == mRestrictMargin.bottom)) {
                return;
            }

            pLB.leftMargin = newLeft;
            pLB.bottomMargin = newBottom;
            mLeftBottomDot.setLayoutParams(pLB);

            LayoutParams pLT = (LayoutParams) mLeftTopDot.getLayoutParams();
            pLT.leftMargin = newLeft;
            mLeftTopDot.setLayoutParams(pLT);

            LayoutParams pRB = (LayoutParams) mRightBottomDot.getLayoutParams();
            pRB.bottomMargin = newBottom;
            mRightBottomDot.setLayoutParams(pRB);

            invalidate();
        }
    }

    /**
     * 移动左上角点
     */
    private void setLeftTopLocation(int xOffset, int yOffset) {
        // The top-left handle accepts same-sign offsets in square mode. It moves by left and top
        // margins, so its offsets are added, not subtracted.
        if (xOffset * yOffset >= 0 || !mIsSquareMode) {
            LayoutParams pLT = (LayoutParams) mLeftTopDot.getLayoutParams();

            int newLeft = Math.max(pLT.leftMargin + xOffset, mRestrictMargin.left);
            int newTop = Math.max(pLT.topMargin + yOffset, mRestrictMargin.top);

            if (mIsSquareMode && (newLeft == mRestrictMargin.left || newTop == mRestrictMargin.top)) {
                return;
            }

            pLT.leftMargin = newLeft;
            pLT.topMargin = newTop;
            mLeftTopDot.setLayoutParams(pLT);

            LayoutParams pRT = (LayoutParams) mRightTopDot.getLayoutParams();
            pRT.topMargin = newTop;
            mRightTopDot.setLayoutParams(pRT);

            LayoutParams pLB = (LayoutParams) mLeftBottomDot.getLayoutParams();
            pLB.leftMargin = newLeft;
            mLeftBottomDot.setLayoutParams(pLB);

            invalidate();
        }
    }

    /**
     * 通过绘制坐标获取点
     */
    private DotView getDotByLocation(float x, float y) {
        // Each handle's hit area is its bounds widened by 30 px on every side. Where two areas
        // overlap, the first match in this order wins.
        DotView[] dots = { mLeftTopDot, mLeftBottomDot, mRightTopDot, mRightBottomDot };
        int size = 30;
        for (DotView dot : dots) {
            if (x >= dot.getLeft() - size && x <= dot.getRight() + size
                    && y >= dot.getTop() - size && y <= dot.getBottom() + size) {
                return dot;
            }
        }
        return null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (mLeftBottomDot != null
                && mLeftTopDot != null
                && mRightTopDot != null
                && mRightBottomDot != null) {

            // This is deferred to drawing because the restrict margins need this view's measured
            // width and height.
            if (mRestrictView != null && mRestrictMargin == null) {
                initDotsLocations();
            }

            // 辅助线
            if (mTouchingDot != null) drawAuxiliaryLines(canvas);

            // 裁剪区域框
            {
                // Each edge runs between the facing sides of two handles, through their centres,
                // so the line stops at the handle views instead of passing under them.
                canvas.drawLine(
                        mLeftTopDot.getRight(),
                        mLeftTopDot.getTop() + mLeftTopDot.getHeight() / 2,
                        mRightTopDot.getLeft(),
                        mRightTopDot.getTop() + mRightTopDot.getHeight() / 2,
                        mPaint
                );
            }
            {
                canvas.drawLine(
                        mLeftTopDot.getLeft() + mLeftTopDot.getWidth() / 2,
                        mLeftTopDot.getBottom(),
                        mLeftBottomDot.getLeft() + mLeftBottomDot.getWidth() / 2,
                        mLeftBottomDot.getTop(),
                        mPaint
                );
            }
            {
                canvas.drawLine(
                        mRightTopDot.getLeft() + mRightTopDot.getWidth() / 2,
                        mRightTopDot.getBottom(),
                        mRightBottomDot.getLeft() + mRightBottomDot.getWidth() / 2,
                        mRightBottomDot.getTop(),
                        mPaint
                );
            }
            {
                canvas.drawLine(
                        mLeftBottomDot.getRight(),
                        mLeftBottomDot.getTop() + mLeftBottomDot.getHeight() / 2,
                        mRightBottomDot.getLeft(),
                        mRightBottomDot.getTop() + mRightBottomDot.getHeight() / 2,
                        mPaint
                );
            }
        }
    }

    /**
     * 绘制辅助线
     */
    private void drawAuxiliaryLines(Canvas canvas) {
        // The gap between handle lefts is split into thirds. For example, left-top at 100 and
        // right-top at 400 give 100, so vertical lines sit 100 and 200 past the left-top centre.
        int horizontalInterval = (mRightTopDot.getLeft() - mLeftTopDot.getLeft()) / 3;
        int verticalInterval = (mLeftBottomDot.getTop() - mLeftTopDot.getTop()) / 3;

        // 第一条横线
        int startX = mLeftTopDot.getLeft() + mLeftTopDot.getWidth() / 2;
        int startY = mLeftTopDot.getTop() + mLeftTopDot.getHeight() / 2 + verticalInterval;
        int stopX = mRightTopDot.getLeft() + mRightTopDot.getWidth() / 2;
        int stopY = startY;
        canvas.drawLine(startX, startY, stopX, stopY, mAuxiliaryLinePaint);

        // 第二条横线
        startY += verticalInterval;
        stopY += verticalInterval;
        canvas.drawLine(startX, startY, stopX, stopY, mAuxiliaryLinePaint);

        // 第一条竖线
        startX = mLeftTopDot.getLeft() + mLeftTopDot.getWidth() / 2 + horizontalInterval;
        stopX = startX;
        startY = mLeftTopDot.getTop() + mLeftTopDot.getHeight() / 2;
        stopY = mLeftBottomDot.getTop() + mLeftBottomDot.getHeight() / 2;
        canvas.drawLine(startX, startY, stopX, stopY, mAuxiliaryLinePaint);

        // 第二条竖线
        startX += horizontalInterval;
        stopX = startX;
        canvas.drawLine(startX, startY, stopX, stopY, mAuxiliaryLinePaint);
    }

    /**
     * 初始化控制点坐标
     */
    private void initDotsLocations() {
        // 获取restrict view和图片的尺寸
        Rect bounds = mRestrictView.getDrawable().getBounds();
        // Entries 0 and 4 of the image matrix are its x and y scale, so the drawable size times
        // them gives the image's size on screen.
        float[] matrixValues = new float[9];
        mRestrictView.getImageMatrix().getValues(matrixValues);
        int imgWidthInView = (int) (bounds.width() * matrixValues[0]);
        int imgHeightInView = (int) (bounds.height() * matrixValues[4]);
        // 记录四角点的抑制区间
        mRestrictMargin = new Rect();
        // This assumes the image is centred in this view. Half the leftover width, minus half a
        // handle, puts the handle's centre on the image edge. For example, a view 1080 wide, image
        // 800 and handle 40 give (1080 - 800 - 40) / 2 = 120.
        mRestrictMargin.left = (this.getWidth() - imgWidthInView - mLeftTopDot.getWidth()) / 2;
        mRestrictMargin.top = (this.getHeight() - imgHeightInView - mLeftTopDot.getHeight()) / 2;
        mRestrictMargin.right = (this.getWidth() - imgWidthInView - mRightTopDot.getWidth()) / 2;
        mRestrictMargin.bottom = (this.getHeight() - imgHeightInView - mLeftBottomDot.getHeight()) / 2;

        // 正方形模式使用
        int leftOff = 0;
        int topOff = 0;
        
        // The shorter side sets the square, and the excess of the longer side is split between
        // both ends. For example, an 800 by 600 image gives leftOff 100, leaving a centred 600
        // square.
        if (mIsSquareMode) {
            if (imgWidthInView > imgHeightInView) {
                leftOff = (imgWidthInView - imgHeightInView) / 2;
            } else {
                topOff = (imgHeightInView - imgWidthInView) / 2;
            }
        }

        LayoutParams pLT = (LayoutParams) mLeftTopDot.getLayoutParams();
        pLT.leftMargin = mRestrictMargin.left + leftOff;
        pLT.topMargin = mRestrictMargin.top + topOff;
        mLeftTopDot.setLayoutParams(pLT);

        LayoutParams pLB = (LayoutParams) mLeftBottomDot.getLayoutParams();
        pLB.leftMargin = mRestrictMargin.left + leftOff;
        pLB.bottomMargin = mRestrictMargin.bottom + topOff;
        mLeftBottomDot.setLayoutParams(pLB);

        LayoutParams pRT = (LayoutParams) mRightTopDot.getLayoutParams();
        pRT.rightMargin = mRestrictMargin.right + leftOff;
        pRT.topMargin = mRestrictMargin.top + topOff;
        mRightTopDot.setLayoutParams(pRT);

        LayoutParams pRB = (LayoutParams) mRightBottomDot.getLayoutParams();
        pRB.rightMargin = mRestrictMargin.right + leftOff;
        pRB.bottomMargin = mRestrictMargin.bottom + topOff;
        mRightBottomDot.setLayoutParams(pRB);

        // A fresh layout counts as unedited and forgets any half-finished drag.
        mIsDirty = false;
        mOldY = mOldX = -1;
    }

    /**
     * Works out the frame in bitmap pixels and writes it into rect. Offsets are measured from the
     * restrict margins, which are the handle positions at the image edges, then divided by the
     * view scale. Returns the cut-out bitmap and makes the next draw reset the handles.
     */
    public Bitmap crop(Bitmap img, float scale, Rect rect) {
        float[] matrixValues = new float[9];
        mRestrictView.getImageMatrix().getValues(matrixValues);

        // scale relates the displayed image to img. For example, a matrix scale of 0.5 and scale 1
        // give 0.5, so a handle 50 px in from the edge maps to pixel 100. The x scale is used for
        // both axes.
        float scaleInView = matrixValues[0] / scale;
        int rectX = (int) ((mLeftTopDot.getLeft() - mRestrictMargin.left) / scaleInView);
        int rectY = (int) ((mLeftTopDot.getTop() - mRestrictMargin.top) / scaleInView);
        int rectWidth = (int) ((mRightTopDot.getLeft() - mLeftTopDot.getLeft()) / scaleInView);
        int rectHeight = (int) ((mLeftBottomDot.getTop() - mLeftTopDot.getTop()) / scaleInView);

        // Rounding can push the far edge past the bitmap, so width and height are trimmed to fit.
        if (rectX + rectWidth > img.getWidth()) rectWidth = img.getWidth() - rectX;
        if (rectY + rectHeight > img.getHeight()) rectHeight = img.getHeight() - rectY;

        rect.left = rectX;
        rect.top = rectY;
        rect.right = rectX + rectWidth;
        rect.bottom = rectY + rectHeight;

        Bitmap newImg = Bitmap.createBitmap(img, rectX, rectY, rectWidth, rectHeight);
        // Forces onDraw to rebuild the margins, so the handles move onto whatever image the
        // restrict view shows next.
        mRestrictMargin = null;
        invalidate();
        return newImg;
    }

    /**
     * Lets callers skip cropping when the frame was never changed from its starting layout.
     */
    public boolean getIsDirty() {
        return mIsDirty;
    }

}
