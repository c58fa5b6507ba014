/*
 * Provides a React Native container view that shows a blurred, tinted copy of whatever the window
 * draws behind it, with the view's own children drawn on top. On its first layout the view crops
 * its own area out of the root view's drawing cache and puts that bitmap into an internal
 * ImageView kept at child index 0. It then has Blurry blur the image and overlay the tint chosen
 * by setBlurType. The blur runs once per instance, so the tint must be set before that first
 * layout.
 */
package com.teldelin.RNBlur;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.facebook.react.uimanager.ThemedReactContext;

import jp.wasabeef.blurry.Blurry;

public class BlurView extends RelativeLayout {
    /**
     * Tint passed to Blurry; it is read only inside doBlur, so changing it after the first layout
     * leaves the displayed image as it was.
     */
    private int mColor = 0xFFFAF4FF;
    /**
     * Guards the one-time blur; once true, later layouts skip doBlur.
     */
    private boolean mBlurred = false;
    /**
     * Holds the cropped background and then its blurred version; the manager assumes it stays at
     * child index 0.
     */
    private ImageView mIvBlurView;

    public BlurView(ThemedReactContext context) {
        super(context);
        init();
    }

    public void setColor(int color) {
        if (mColor != color) {
            mColor = color;
        }
    }

    public void setBlurType(String blurType) {
        int blurColor;
        // Matching ignores case, so "Dark" and "DARK" pick the same tint; any unrecognised type
        // falls back to the same tint as "light".
        if (blurType.equalsIgnoreCase("light")) {
            blurColor = Color.parseColor("#30FFFFFF");
        } else if (blurType.equalsIgnoreCase("dark")) {
            blurColor = Color.parseColor("#90000000");
        } else if (blurType.equalsIgnoreCase("xlight")) {
            blurColor = Color.parseColor("#90FFFFFF");
        } else {
            blurColor = Color.parseColor("#30FFFFFF");
        }
        setColor(blurColor);
    }

    private void init() {
        setBackgroundColor(0x00000000);
        setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,  LayoutParams.WRAP_CONTENT));

        // Fills the whole container and stretches its bitmap with FIT_XY, so a cropped bitmap
        // smaller than the view still covers it.
        mIvBlurView = new ImageView(getContext());
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        mIvBlurView.setLayoutParams(params);
        mIvBlurView.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(mIvBlurView);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Blurring waits for the first layout because the crop needs the final size and window
        // position of the image view.
        if (!mBlurred) {
            doBlur();
            mBlurred = true;
        }
    }

    @Override
    public void requestLayout() {
        super.requestLayout();
        // Posting the pass runs it after the current call returns, measuring and laying out at the
        // bounds the view already has, so child layout requests are carried out even without a
        // framework layout pass.
        post(mLayoutRunnable);
    }

    private final Runnable mLayoutRunnable = new Runnable() {
        @Override
        public void run() {
            measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
            layout(getLeft(), getTop(), getRight(), getBottom());
        }
    };

    private void doBlur() {
        if (!mBlurred) {
            // The crop is taken before the image view holds any bitmap, so the screenshot shows
            // what lies behind this view.
            Bitmap b = getBackgroundBitmap();

            mIvBlurView.setImageBitmap(b);
            // Removing and re-adding at index 0 puts the image behind every other child, which is
            // the index offset BlurViewManager relies on.
            removeView(mIvBlurView);
            addView(mIvBlurView, 0);

            // Blurry captures the image view's current content, downsamples it by 2, blurs it with
            // radius 45, overlays mColor and writes the result back into the same view.
            Blurry.with(getContext())
                    .radius(45)
                    .sampling(2)
                    .color(mColor)
                    .capture(mIvBlurView)
                    .into(mIvBlurView);
            mBlurred = true;
        }
    }

    private Bitmap getBackgroundBitmap() {
        View rootView = getRootView();
        rootView.setDrawingCacheEnabled(true);
        // Destroying the cache makes getDrawingCache rebuild it from what the root currently shows
        // rather than returning an older snapshot.
        rootView.destroyDrawingCache();
        rootView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_LOW);

        Bitmap bg = rootView.getDrawingCache();
        int[] location = new int[2];
        mIvBlurView.getLocationInWindow(location);

        int targetW = mIvBlurView.getWidth();
        int targetH = mIvBlurView.getHeight();

        // Clamps the crop to the snapshot's edges: a snapshot 1080 wide with the view at x 900 and
        // 300 wide gives a crop width of 180.
        if (bg.getWidth() < (location[0] + targetW)) {
            targetW = bg.getWidth() - location[0];
        }
        if (bg.getHeight() < (location[1] + targetH)) {
            targetH = bg.getHeight() - location[1];
        }

        return Bitmap.createBitmap(bg, location[0], location[1], targetW, targetH);
    }
}
