/*
 * Shows a tag's user name as a label with a rounded-rectangle outline and a small triangular
 * pointer on its top or bottom edge. The constructor builds paints, padding and the name TextView,
 * then onSizeChanged rebuilds one shared Path that onDraw paints on each draw. The first click on
 * the label creates a delete button left of the name, later clicks show or hide it, and tapping
 * that button reports the view to the registered TagViewListener.
 */
package com.teldelin.imageprocess;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TagView extends LinearLayout {
	/**
	 * These sizes are in dp; init converts them to pixels once through dp2px.
	 */
	private static final int DEFAULT_STROKE_WIDTH = 2;// stroke width
	private static final int DEFAULT_TRIANGLE_HEIGHT = 5;
	private static final int DEFAULT_RADIUS = 5;

	/**
	 * Read by both initPadding and initPath, so the padding and the drawn pointer agree on which
	 * edge holds the triangle.
	 */
	private boolean mTriangleOnTop = true;
	private boolean mDeletable = true;
	/**
	 * Only initPath reads this, so a new offset appears once the path is next rebuilt in
	 * onSizeChanged.
	 */
	private int mOffsetX;// triangle move horizontally
	private float mTriangleWidth;// height is  mTriangleHeight
	private int mTriangleHeight;
	private float mRadius;// round_corner radius
	private float mStrokeWidth;// border width

	private TextView mTvName;
	private ImageView mBtnDelete;
	private TagViewListener mListener;
	private Path mPath;

	private Paint mOutlinePaint;// border paint
	private Paint mFillPaint;// fill color

	private TagUserFragment.Tag mUserTag;
	
	public interface TagViewListener {
		public void onTagDeleted(TagView view);
	}

	public TagView(Context context, TagUserFragment.Tag tag) {
		super(context);
		mUserTag = tag;
		init();
	}

	public void setDeletable(boolean val){
		mDeletable = val;
	}

	public void setOffsetX(int offset){
		mOffsetX = offset;
	}

	public void setTriangleOnTop(boolean val) {
		mTriangleOnTop = val;
		initPadding();
	}

	public void setTagViewListener(TagViewListener listener) {
		this.mListener = listener;
	}

	public TagUserFragment.Tag getUserTag() {
		return mUserTag;
	}

	private void init() {
		mStrokeWidth = dp2px(DEFAULT_STROKE_WIDTH);
		mTriangleHeight = dp2px(DEFAULT_TRIANGLE_HEIGHT);
		// Width is height times the square root of 3: a 10px height gives a base of about 17.32px.
		mTriangleWidth = 3F * mTriangleHeight / (float) Math.sqrt(3);
		mRadius = dp2px(DEFAULT_RADIUS);

		setBackgroundColor(Color.TRANSPARENT);

		initPadding();

		setOrientation(LinearLayout.HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);

		mOutlinePaint = new Paint();
		mOutlinePaint.setAntiAlias(true);
		mOutlinePaint.setColor(Color.parseColor("#A29E99"));
		mOutlinePaint.setStyle(Paint.Style.STROKE);
		mOutlinePaint.setStrokeWidth(mStrokeWidth);

		mFillPaint = new Paint();
		mFillPaint.setColor(Color.BLACK);
		mFillPaint.setStyle(Paint.Style.FILL);

		mPath = new Path();

		initTextView();

		setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clicks do nothing when not deletable; the button is built lazily on the first
				// click and starts visible.
				if (mDeletable) {
					if (mBtnDelete == null) {
						initBtnDelete();
					} else {
						if (mBtnDelete.getVisibility() == View.GONE) {
							mBtnDelete.setVisibility(View.VISIBLE);
						} else {
							mBtnDelete.setVisibility(View.GONE);
						}
					}
				}
			}
		});
	}

	/**
	 * Extra padding equal to the triangle height on the pointer side keeps the name clear of the
	 * triangle; the other sides get only the stroke width, plus 5dp horizontally.
	 */
	private void initPadding() {
		int leftRightPadding = dp2px(5) + (int) mStrokeWidth;
		int topBottomPadding = (int) mStrokeWidth;
		if (mTriangleOnTop) {
			setPadding(leftRightPadding, mTriangleHeight + topBottomPadding,
					leftRightPadding, topBottomPadding);
		} else {
			setPadding(leftRightPadding, topBottomPadding, leftRightPadding,
					mTriangleHeight + topBottomPadding);
		}
	}

	/**
	 * The rectangle is inset by the stroke width and shortened by the triangle height on the
	 * pointer side, leaving that strip for the triangle.
	 */
	private void initPath(int width, int height) {
		mPath.reset();

		// round corner rectangle
		float roundTop = mStrokeWidth
				+ (mTriangleOnTop ? mTriangleHeight : 0);
		float roundBottom = height - mStrokeWidth
				- (mTriangleOnTop ? 0 : mTriangleHeight);

		RectF rectf = new RectF(mStrokeWidth, roundTop, width - mStrokeWidth,
				roundBottom);
		mPath.addRoundRect(rectf, mRadius, mRadius, Path.Direction.CW);

		// triangle
		float half = mTriangleWidth / 2;
		// The pointer centre is clamped so the base stays off the rounded corners: with width 100,
		// stroke 4, radius 10 and half-base 8.66, the centre must lie in 22.66 to 77.34, so an
		// offset of 40 (centre 90) becomes 77.34; if the view is too narrow, leftBorder wins.
		float leftBorder = mStrokeWidth + mRadius + half;
		float rightBorder = width - mStrokeWidth - mRadius - half;

		float center = width / 2F + mOffsetX;
		// A visible delete button moves the centre left by half its width plus right margin, in
		// integer arithmetic.
		if (mBtnDelete != null && mBtnDelete.getVisibility() == View.VISIBLE) {
			center = center
					- ((getPaddingLeft() + mTvName.getHeight() / 2) / 2);
		}

		if (center > rightBorder) {
			center = rightBorder;
		}
		if (center < leftBorder) {
			center = leftBorder;
		}

		Path triPath = new Path();
		if (mTriangleOnTop) {
			// The base sits on the rectangle edge and the tip on the stroke inset at the view's
			// outer edge.
			triPath.moveTo(center - half, roundTop);
			triPath.lineTo(center, mStrokeWidth);
			triPath.lineTo(center + half, roundTop);
		} else {
			triPath.moveTo(center - half, roundBottom);
			triPath.lineTo(center, height - mStrokeWidth);
			triPath.lineTo(center + half, roundBottom);
		}
		mPath.addPath(triPath);
	}

	// add delete button to tagView
	private void initBtnDelete() {
		float size;
		mBtnDelete = new ImageView(getContext());
		mBtnDelete.setImageResource(R.drawable.tag_delete);

		// The button is a square half the name's current height, spaced from the name by the left
		// padding.
		size = mTvName.getHeight() / 2;
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int) size,
				(int) size);
		lp.rightMargin = getPaddingLeft();
		mBtnDelete.setLayoutParams(lp);
		mBtnDelete.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onTagDeleted(TagView.this);
				}
			}
		});

		addView(mBtnDelete, 0);
	}

	private void initTextView() {
		mTvName = new TextView(getContext());
		mTvName.setText(mUserTag.user.userName);
		mTvName.setSingleLine();
		mTvName.setBackgroundColor(Color.TRANSPARENT);
		mTvName.setTextColor(Color.WHITE);
		mTvName.setGravity(Gravity.CENTER);

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.bottomMargin = (int) mStrokeWidth;
		mTvName.setLayoutParams(lp);

		addView(mTvName);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		initPath(w, h);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The outline is stroked first, then filled, so the fill covers the stroke's inner half.
		canvas.drawPath(mPath, mOutlinePaint);// border
		canvas.drawPath(mPath, mFillPaint);// fill
	}

	private int dp2px(float dp) {
		float scale = getContext().getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds to the nearest pixel: 5dp at density 1.5 gives 8.
		return (int) (dp * scale + 0.5f);
	}
}
