/*
 * Builds four simple React view managers on a plain activity, with ViewTestSupport.start giving
 * them a themed context and ViewTestSupport.create making each view. The two container managers
 * are then made to hold a child and return it at index 0.
 */
package com.teldelin;

import android.app.Activity;
import android.view.View;

import com.facebook.react.uimanager.ThemedReactContext;
import com.teldelin.PostTextView.PostTextView;
import com.teldelin.PostTextView.PostTextViewManager;
import com.teldelin.PreviewFileView.PreviewFileView;
import com.teldelin.PreviewFileView.PreviewFileViewManager;
import com.teldelin.RNBlur.VibrancyView;
import com.teldelin.RNBlur.VibrancyViewManager;
import com.teldelin.RNOverlay.RNOverlayManager;
import com.teldelin.RNOverlay.RNOverlayView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class PlainViewManagersTest {

    @Test
    public void managersMakeTheirViewsAndContainersHoldChildren() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // null goes to the constructors; the views take their context from the themed context
        // instead, as the check on the PostTextView at the end shows.
        VibrancyViewManager vibrancy = new VibrancyViewManager(null);
        RNOverlayManager overlay = new RNOverlayManager(null);
        PostTextViewManager postText = new PostTextViewManager(null);
        PreviewFileViewManager previewFile = new PreviewFileViewManager();
        ThemedReactContext context = ViewTestSupport.start(activity, vibrancy, overlay, postText, previewFile);

        VibrancyView vibrancyView = ViewTestSupport.create(context, vibrancy);
        RNOverlayView overlayView = ViewTestSupport.create(context, overlay);
        View child = new View(activity);
        vibrancy.addView(vibrancyView, child, 0);
        assertSame(child, vibrancy.getChildAt(vibrancyView, 0));
        // Nesting the vibrancy view inside the overlay shows the overlay holds another manager's
        // view as a child.
        overlay.addView(overlayView, vibrancyView, 0);
        assertSame(vibrancyView, overlay.getChildAt(overlayView, 0));

        PostTextView postTextView = ViewTestSupport.create(context, postText);
        PreviewFileView previewFileView = ViewTestSupport.create(context, previewFile);
        // Dropping the preview view is only required not to throw.
        previewFile.onDropViewInstance(previewFileView);
        assertSame(context, postTextView.getContext());
    }
}
