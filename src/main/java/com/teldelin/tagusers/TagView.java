/*
 * Draws one tag as a speech bubble: a rounded rectangle with a triangular pointer on its top or
 * bottom edge, holding a single-line label with the user's name. Padding reserves room for the
 * stroke, corner radius and pointer. The bubble path is rebuilt from the current size in
 * onSizeChanged and drawn in onDraw. Clicking a deletable tag shows or hides a delete icon, which
 * is created on first use. Tapping that icon removes the view from its parent and reports it
 * through TagViewListener.
 */
package com.teldelin.tagusers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TagView extends LinearLayout {
    private static final int DEFAULT_STROKE_WIDTH = 2;//dp
    private static final int DEFAULT_TRIANGLE_HEIGHT = 5;//dp
    private static final int DEFAULT_RADIUS = 5;//dp
    private static final int DEFAULT_BORDER_COLOR = Color.parseColor("#a29e99");

    /**
     * Cleared on every click of a deletable tag, when the delete icon is added or toggled; nothing
     * in this class sets it back to true.
     */
    public boolean mLayouted = false;

    private Paint mBorderPaint, mFillPaint;
    private Path mPath;

    private TagViewListener mListener;

    /**
     * Horizontal position, in this view's pixels, of the pointer's middle; initPath clamps it in
     * place, so it may hold a different value after a size change.
     */
    private float mTriangleBottomCenter;
    private float mStrokeWidth;
    private int mTriangleHeight;
    private float mTriangleWidth;
    private float mRadius;

    private boolean mTriangleOnTop = true;
    private boolean mDeletable = true;

    private TagLayout.Tag mTag;
    private TextView mTv;
    private ImageView mBtnDelete;

    public TagView(Context context, TagLayout.Tag tag) {
        super(context);
        mTag = tag;

        init();
    }

    // set triangle on top of this view or not
    public void setTriangleOnTop(boolean triangleOnTop) {
        mTriangleOnTop = triangleOnTop;
        initPadding();
    }

    // set triangle bottom center
    public void setTriangleBottomCenter(float triangleBottomCenter) {
        // Only stored here: the path is rebuilt solely in onSizeChanged, so a new center shows
        // once the view's size next changes.
        mTriangleBottomCenter = triangleBottomCenter;
    }

    /**
     * Overrides View.getTag with a narrower return type, so callers receive the tag model instead
     * of the generic view tag object.
     */
    @Override
    public TagLayout.Tag getTag() {
        return mTag;
    }

    public void setTagViewListener(TagViewListener l) {
        mListener = l;
    }

    public void setDeletable(boolean deletable) {
        mDeletable = deletable;
    }

    public boolean getDeletable() {
        return mDeletable;
    }

    private void init() {
        // initialize some fields
        mStrokeWidth = Utils.dp2px(getContext(), DEFAULT_STROKE_WIDTH);
        mTriangleHeight = Utils.dp2px(getContext(), DEFAULT_TRIANGLE_HEIGHT);
        // The pointer is √3 times as wide as it is tall; a 10 px height gives a base of about 17.3
        // px.
        mTriangleWidth = 3.0f * mTriangleHeight / (float) Math.sqrt(3);
        mRadius = Utils.dp2px(getContext(), DEFAULT_RADIUS);

        // A non-null background, even a transparent one, lets this ViewGroup run onDraw, which the
        // bubble depends on.
        setBackgroundColor(Color.TRANSPARENT);

        // initialize padding and orientation
        initPadding();
        setOrientation(HORIZONTAL);
        setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);

        // initialize paints
        mBorderPaint = new Paint();
        mBorderPaint.setAntiAlias(true);
        mBorderPaint.setColor(DEFAULT_BORDER_COLOR);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setStrokeWidth(mStrokeWidth);

        mFillPaint = new Paint();
        mFillPaint.setColor(Color.BLACK);
        mFillPaint.setStyle(Paint.Style.FILL);

        // initialize path
        mPath = new Path();

        // initialize text view
        initTextView();

        // set click listener
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onClick(TagView.this);
                }

                if (mDeletable) {
                    mLayouted = false;
                    if (mBtnDelete == null) {
                        // The icon is built on the first click instead of in init because its size
                        // comes from the label's height, which is zero before layout.
                        initBtnDelete();
                    } else {
                        if (mBtnDelete.getVisibility() == View.GONE) {
                            mBtnDelete.setVisibility(VISIBLE);
                        } else {
                            mBtnDelete.setVisibility(GONE);
                        }
                    }
                }
            }
        });
    }

    // initialize padding of the layout
    private void initPadding() {
        // Left and right padding get radius plus stroke, keeping the label clear of the corners;
        // the pointer side gets stroke plus triangle height. With a 4 px stroke, 10 px radius and
        // 10 px pointer on top, padding is 14, 14, 14, 4 (left, top, right, bottom).
        int padding = (int) mStrokeWidth;
        int bottomPadding = padding;
        int rightPadding = Utils.dp2px(getContext(), DEFAULT_RADIUS) + (int) mStrokeWidth;
        int leftPadding = rightPadding;
        padding += mTriangleHeight;
        if (mTriangleOnTop) {
            setPadding(leftPadding, padding, rightPadding, bottomPadding);
        } else {
            setPadding(leftPadding, bottomPadding, rightPadding, padding);
        }
    }

    // initialize path
    private void initPath(int w, int h) {
        // The rectangle is inset by the stroke on every side and by the pointer height on the
        // pointer side, so stroke and pointer stay inside the view.
        mPath.reset();
        float top = mStrokeWidth;
        if (mTriangleOnTop) {
            top += mTriangleHeight;
        }
        float bottom = h - mStrokeWidth;
        if (!mTriangleOnTop) {
            bottom -= mTriangleHeight;
        }
        RectF rect = new RectF(mStrokeWidth, top, w - mStrokeWidth, bottom);
        mPath.addRoundRect(rect, mRadius, mRadius, Path.Direction.CW);

        // Keeps the pointer off the rounded corners: with w 200, stroke 4, radius 10 and a 17.32
        // px base, the center is held in 22.66 to 177.34, so 5 becomes 22.66. If the view is too
        // narrow for that range, the second check wins and the center sits at rangeMin.
        float rangeMin = mStrokeWidth + mRadius + mTriangleWidth / 2;
        float rangeMax = w - mStrokeWidth - mRadius - mTriangleWidth / 2;
        if (mTriangleBottomCenter > rangeMax) {
            mTriangleBottomCenter = rangeMax;
        }
        if (mTriangleBottomCenter < rangeMin) {
            mTriangleBottomCenter = rangeMin;
        }

        Path path = new Path();
        if (mTriangleOnTop) {
            // The base lies on the rectangle's edge, and the tip reaches the stroke inset of the
            // view's outer edge.
            path.moveTo(mTriangleBottomCenter - mTriangleWidth / 2, top);
            path.lineTo(mTriangleBottomCenter, mStrokeWidth);
            path.lineTo(mTriangleBottomCenter + mTriangleWidth / 2, top);
        } else {
            path.moveTo(mTriangleBottomCenter - mTriangleWidth / 2, bottom);
            path.lineTo(mTriangleBottomCenter, h - mStrokeWidth);
            path.lineTo(mTriangleBottomCenter + mTriangleWidth / 2, bottom);
        }
        mPath.addPath(path);
    }

    // initialize text view
    private void initTextView() {
        mTv = new TextView(getContext());
        mTv.setText(mTag.user.userName);
        mTv.setSingleLine();
        mTv.setBackgroundColor(Color.TRANSPARENT);
        mTv.setTextColor(Color.WHITE);
        mTv.setGravity(Gravity.CENTER);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = (int) mStrokeWidth;
        mTv.setLayoutParams(lp);
        addView(mTv);
    }

    // initialize the delete button
    private void initBtnDelete() {
        mBtnDelete = new ImageView(getContext());
        mBtnDelete.setImageResource(R.drawable.tag_delete);
        mBtnDelete.setBackgroundColor(Color.TRANSPARENT);

        // The icon is a square half as tall as the label, with a left gap of half the side
        // padding.
        int size = mTv.getHeight() / 2;
        LinearLayout.LayoutParams lp = new LayoutParams(size, size);
        lp.leftMargin = getPaddingLeft() / 2;
        mBtnDelete.setLayoutParams(lp);

        mBtnDelete.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // remove this view from parent view
                ViewGroup parent = (ViewGroup) getParent();
                // The view leaves its parent before the listener is told, so the listener sees it
                // already detached.
                parent.removeView(TagView.this);
                if (mListener != null) {
                    mListener.onTagDeleted(TagView.this);
                }
            }
        });
        addView(mBtnDelete);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        initPath(w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The fill is drawn over the border and covers the inner half of the stroke, so only the
        // outer half shows as the grey outline.
        canvas.drawPath(mPath, mBorderPaint);
        canvas.drawPath(mPath, mFillPaint);
    }

    public static interface TagViewListener {
        void onClick(TagView v);

        void onTagDeleted(TagView v);
    }
}
