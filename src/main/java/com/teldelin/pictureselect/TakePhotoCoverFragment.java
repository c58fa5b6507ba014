/*
 * Overlay fragment for a capture screen that frames either an identity card or a document, chosen
 * by the type passed to newInstance. When its view is created, it computes a mask rectangle in
 * pixels from the display size and hands it to the ViewFinder with a corner radius. It also sets
 * the tip texts and guide images for that type. getMaskRect returns the rectangle to callers, and
 * showNationalEmblemSide switches an identity-card overlay to the card's other side.
 */
package com.teldelin.pictureselect;

import android.app.Fragment;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class TakePhotoCoverFragment extends Fragment {
    public static final int TYPE_ID = 0;
    public static final int TYPE_FILE = 1;

    private static final String TYPE = "type";

    private ImageView mIvPortrait;
    private ImageView mIvNationalEmblem;
    private TextView mTvTip0;

    private RectF mMaskRect;

    /**
     * Returns null, not a fragment, for any type other than TYPE_ID or TYPE_FILE, so callers must
     * check the result.
     */
    public static TakePhotoCoverFragment newInstance(int type) {
        if (!isValidType(type)) {
            return null;
        }

        TakePhotoCoverFragment fragment = new TakePhotoCoverFragment();
        Bundle args = new Bundle();
        args.putInt(TYPE, type);
        fragment.setArguments(args);
        return fragment;
    }

    public static boolean isValidType(int type) {
        return type == TYPE_ID || type == TYPE_FILE;
    }

    /**
     * Null until onViewCreated has run; the rectangle is measured against the display size from
     * getSize.
     */
    public RectF getMaskRect() {
        return mMaskRect;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_take_photo_cover,
                container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        int type = getArguments().getInt(TYPE);
        mTvTip0 = (TextView) view.findViewById(R.id.take_photo_cover_tip_0);
        TextView tvTip1 = (TextView) view
                .findViewById(R.id.take_photo_cover_tip_1);
        mIvPortrait = (ImageView) view
                .findViewById(R.id.take_photo_cover_iv_portrait);
        mIvNationalEmblem = (ImageView) view
                .findViewById(R.id.take_photo_cover_iv_national_emblem);
        ViewFinder viewFinder = (ViewFinder) view
                .findViewById(R.id.take_photo_cover_view_finder);

        RelativeLayout.LayoutParams lpTip1 = (RelativeLayout.LayoutParams) tvTip1.getLayoutParams();

        // The mask is computed from the whole display size, not from this view's own size.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point screenSize = new Point();
        display.getSize(screenSize);

        if (type == TYPE_ID) {
            // The card frame spans the width less 20 dp on each side, is width / 1.55 tall, and is
            // centred vertically. E.g. a 1080x1920 screen at density 3 gives left 60, right 1020,
            // a height of about 619 and a top of about 650.
            float left = dp2px(20);
            float right = screenSize.x - left;
            float halfHeight = (right - left) / (1.55f) / 2;
            float top = (screenSize.y - halfHeight * 2) / 2;
            float bottom = screenSize.y - top;
            mMaskRect = new RectF(left, top, right, bottom);
        } else {
            // The document frame keeps 30 dp side margins and sits 70 dp from the top and 150 dp
            // from the bottom.
            float left = dp2px(30);
            float right = screenSize.x - left;
            float top = dp2px(70);
            float bottom = screenSize.y - dp2px(150);
            mMaskRect = new RectF(left, top, right, bottom);
        }

        if (type == TYPE_ID) {
            mTvTip0.setText("拍摄身份证人像面");
            tvTip1.setText("将身份证至于虚线框内，确保文字清晰");
            // Changes the tip's existing layout params in place rather than setting new ones.
            lpTip1.topMargin = (int) dp2px(10);
            // Identity mode starts on the portrait side. The emblem image is INVISIBLE so that
            // showNationalEmblemSide can swap it in without shifting the layout, and the frame
            // gets 8 dp rounded corners.
            mIvNationalEmblem.setVisibility(View.INVISIBLE);
            float radius = dp2px(8);
            viewFinder.setMaskRect(mMaskRect, radius);
        } else {
            // Document mode removes both guide images and the first tip with GONE and draws a
            // frame with square corners.
            mTvTip0.setVisibility(View.GONE);
            tvTip1.setText("将申请材料至于虚线框内，确保文字清晰");
            lpTip1.topMargin = (int) dp2px(20);
            mIvPortrait.setVisibility(View.GONE);
            mIvNationalEmblem.setVisibility(View.GONE);
            viewFinder.setMaskRect(mMaskRect, 0);
        }
    }

    /**
     * Does nothing for TYPE_FILE, and must run after onViewCreated because it uses the views found
     * there.
     */
    public void showNationalEmblemSide() {
        if (getArguments().getInt(TYPE) == TYPE_ID) {
            mTvTip0.setText("拍摄身份证国徽面");
            mIvPortrait.setVisibility(View.INVISIBLE);
            mIvNationalEmblem.setVisibility(View.VISIBLE);
        }
    }

    private float dp2px(float dpValue) {
        // Converts dp to pixels with the display density, e.g. 20 dp at density 3 is 60 px; the
        // fragment must be attached to read its resources.
        final float scale = this.getResources().getDisplayMetrics().density;
        return dpValue * scale;
    }
}
