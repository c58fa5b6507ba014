/*
 * Tests ZoomImageViewManager through ViewTestSupport. show() writes a red 400x300 JPEG, creates
 * the view with imagePath and zoom limits of 1 to 3, sets it as the activity's content and lets
 * frames run. One test draws the view with native graphics and checks from pixel samples that the
 * picture is fit-centred. The other sends a tap and a two-finger pinch, reads the resulting events
 * from the JavaScriptHost, and checks how the manager handles child views.
 */
package com.teldelin.ZoomImageView;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.react.bridge.JavaScriptHost;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.teldelin.ViewTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

import me.relex.photodraweeview.PhotoDraweeView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ZoomImageViewManagerTest {

    private Activity mActivity;
    /**
     * One manager instance is passed to both ViewTestSupport.start and create, so the UI manager
     * and the view share it.
     */
    private final ZoomImageViewManager mManager = new ZoomImageViewManager();
    private ThemedReactContext mContext;

    /**
     * The pinch is built from two pointers, with ids 0 and 1, on the line y = 200 at x = left and
     * x = right. The finger span is therefore right - left.
     */
    private static MotionEvent pinch(int action, float left, float right) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        float[] xs = {left, right};
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 200;
        }
        long now = SystemClock.uptimeMillis();
        // The event has 2 pointers, no meta or button state, precision 1 on both axes, and device,
        // edge flags, source and flags all 0.
        return MotionEvent.obtain(now, now, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** A red 400x300 JPEG shown in a 320x470 ZoomImageView. */
    private ZoomImageView show() throws Exception {
        mActivity = Robolectric.setupActivity(Activity.class);
        mContext = ViewTestSupport.start(mActivity, mManager);
        // Fresco is initialized before create(), so the view can load imagePath through it.
        Fresco.initialize(mActivity.getApplicationContext()); // as the app's React Native start does
        File file = new File(mActivity.getCacheDir(), "zoom.jpg");
        FileOutputStream os = new FileOutputStream(file);
        Bitmap picture = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        picture.compress(Bitmap.CompressFormat.JPEG, 90, os);
        os.close();
        // create sends the numbers 1 and 3 as doubles.
        ZoomImageView view = ViewTestSupport.create(mContext, mManager, "imagePath", file.getAbsolutePath(),
                "minimumZoomScale", 1, "maximumZoomScale", 3);
        mActivity.setContentView(view);
        ViewTestSupport.frames();
        return view;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void thePictureIsDrawnFitCentred() throws Exception {
        ZoomImageView view = show();
        // 400x300 scaled to fit 320 wide becomes 320x240. Centred in 470, it spans rows 115 to
        // 355, with row 235 as its centre.
        Bitmap drawn = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
        // The loop redraws up to 100 times, 20 ms apart, until the centre pixel turns red.
        for (int i = 0; i < 100 && Color.red(drawn.getPixel(160, 235)) < 200; i++) { // Fresco decodes on its threads
            Thread.sleep(20);
            ViewTestSupport.frames();
            view.draw(new Canvas(drawn));
        }
        // The checks are: the centre (160,235) is red; (160,120), five rows inside the top edge,
        // has little green; (160,100), above the picture, is fully transparent (0).
        assertEquals(Arrays.asList(true, true, 0), Arrays.asList(Color.red(drawn.getPixel(160, 235)) > 200,
                Color.green(drawn.getPixel(160, 120)) < 60, drawn.getPixel(160, 100)));
    }

    @Test
    public void tapsAndPinchesReachJavaScriptAndChildrenKeepTheImage() throws Exception {
        ZoomImageView view = show();
        View photo = view.getChildAt(0);

        long now = SystemClock.uptimeMillis(); // a tap on the picture
        // The tap lands at the picture's centre, 160,235.
        photo.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 160, 235, 0));
        photo.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 160, 235, 0));
        ViewTestSupport.frames();
        photo.dispatchTouchEvent(pinch(MotionEvent.ACTION_DOWN, 100, 300));
        // The second finger goes down with pointer index 1 shifted into the action.
        photo.dispatchTouchEvent(pinch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 300));
        photo.dispatchTouchEvent(pinch(MotionEvent.ACTION_MOVE, 50, 350));
        // The span grows from 200 to 300 to 600. The expected final scale of 2.0 is 600 / 300, the
        // ratio of the last step, and stays under the maximum of 3.
        photo.dispatchTouchEvent(pinch(MotionEvent.ACTION_MOVE, -100, 500));
        ViewTestSupport.frames();

        JavaScriptHost host = JavaScriptHost.of(mContext);
        assertEquals(1, host.getEvents("onSingleTap").size());
        List<Object[]> scales = host.getEvents("onScaleChange");
        // View events carry their body at index 2 of the recorded array.
        assertEquals(2.0, ((ReadableMap) scales.get(scales.size() - 1)[2]).getDouble("scale"), 0.01);

        View child = new View(mActivity);
        mManager.addView(view, child, 0);
        assertEquals(1, mManager.getChildCount(view));
        assertSame(child, mManager.getChildAt(view, 0));
        mManager.removeAllViews(view);
        // removeAllViews removes only the added children; the PhotoDraweeView stays at index 0.
        assertTrue(view.getChildAt(0) instanceof PhotoDraweeView);
        // Passing null is how the imagePath prop gets reset. The test only requires that this does
        // not throw.
        mManager.setImagePath(view, null); // the prop reset
    }
}
