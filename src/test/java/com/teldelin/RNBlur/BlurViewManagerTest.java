/*
 * Lays a dark BlurView with one JavaScript child over a blue background and runs frames. It then
 * checks that the view keeps its own blur image at child 0, while the manager sees only the
 * JavaScript child.
 */
package com.teldelin.RNBlur;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.facebook.react.uimanager.ThemedReactContext;
import com.teldelin.ViewTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BlurViewManagerTest {

    @Test
    public void blursWhatIsBehindAndKeepsItsImageUnderJavaScriptChildren() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        BlurViewManager manager = new BlurViewManager(null);
        ThemedReactContext context = ViewTestSupport.start(activity, manager);
        BlurView view = ViewTestSupport.create(context, manager, "blurType", "dark");
        View child = new View(activity);
        manager.addView(view, child, 0);
        FrameLayout root = new FrameLayout(activity);
        root.setBackgroundColor(Color.BLUE);
        // The fixed 200x100 size gives the blur an area to draw over the blue.
        root.addView(view, new FrameLayout.LayoutParams(200, 100));
        activity.setContentView(root);
        // The blur image is only drawn once frames run.
        ViewTestSupport.frames();

        ImageView blur = (ImageView) view.getChildAt(0);
        assertNotNull(blur.getDrawable());
        // The view holds two children, but the manager counts only one and maps its index 0 past
        // the blur image.
        assertEquals(1, manager.getChildCount(view));
        assertSame(child, manager.getChildAt(view, 0));
        manager.removeViewAt(view, 0);
        // Removing the JavaScript child leaves the blur image in place.
        assertSame(blur, view.getChildAt(0));
    }
}
