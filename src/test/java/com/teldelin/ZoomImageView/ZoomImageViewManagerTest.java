package com.teldelin.ZoomImageView;

import android.app.Activity;
import android.graphics.Bitmap;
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

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import me.relex.photodraweeview.PhotoDraweeView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ZoomImageViewManagerTest {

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
        return MotionEvent.obtain(now, now, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void tapsAndPinchesReachJavaScriptAndChildrenKeepTheImage() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        ZoomImageViewManager manager = new ZoomImageViewManager();
        ThemedReactContext context = ViewTestSupport.start(activity, manager);
        // test-only: the app's React Native start initialises Fresco (its native decoding can't run here)
        Fresco.initialize(activity.getApplicationContext());
        File file = new File(activity.getCacheDir(), "zoom.jpg");
        FileOutputStream os = new FileOutputStream(file);
        Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, os);
        os.close();
        ZoomImageView view = ViewTestSupport.create(context, manager, "imagePath", file.getAbsolutePath(),
                "minimumZoomScale", 1, "maximumZoomScale", 3);
        activity.setContentView(view);
        ViewTestSupport.frames();
        View photo = view.getChildAt(0);

        long now = SystemClock.uptimeMillis();
        photo.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 50, 0));
        photo.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 50, 50, 0));
        ViewTestSupport.frames();
        photo.dispatchTouchEvent(pinch(MotionEvent.ACTION_DOWN, 100, 300));
        photo.dispatchTouchEvent(pinch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 300));
        photo.dispatchTouchEvent(pinch(MotionEvent.ACTION_MOVE, 50, 350));
        photo.dispatchTouchEvent(pinch(MotionEvent.ACTION_MOVE, -100, 500));
        ViewTestSupport.frames();

        JavaScriptHost host = JavaScriptHost.of(context);
        assertEquals(1, host.getEvents("onSingleTap").size());
        List<Object[]> scales = host.getEvents("onScaleChange");
        assertEquals(2.0, ((ReadableMap) scales.get(scales.size() - 1)[2]).getDouble("scale"), 0.01);

        View child = new View(activity);
        manager.addView(view, child, 0);
        assertEquals(1, manager.getChildCount(view));
        assertSame(child, manager.getChildAt(view, 0));
        manager.removeAllViews(view);
        assertTrue(view.getChildAt(0) instanceof PhotoDraweeView);
    }
}
