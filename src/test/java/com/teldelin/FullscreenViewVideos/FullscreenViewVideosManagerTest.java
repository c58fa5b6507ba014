/*
 * Robolectric test of the fullscreen viewer: a "src" map set through the manager decides what the
 * view shows. A map holding videoUrl must give a VideoView that is already playing and is placed
 * at the given currentTime. A map holding imageUrl and currentPage must give an ImageView. A touch
 * on that view must emit a quitFullView event. Both views come from one themed context, so the
 * event read at the end is counted on that context's host.
 */
package com.teldelin.FullscreenViewVideos;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.VideoView;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JavaScriptHost;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.teldelin.ViewTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FullscreenViewVideosManagerTest {

    @Test
    public void showsTheVideoOrImageAndTouchQuits() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        FullscreenViewVideosManager manager = new FullscreenViewVideosManager(null);
        ThemedReactContext context = ViewTestSupport.start(activity, manager);
        WritableArray videos = Arguments.createArray();
        videos.pushString("/sdcard/clip.mp4");
        WritableMap video = Arguments.createMap();
        video.putArray("videoUrl", videos);
        // 1500 is the position in milliseconds that VideoView.getCurrentPosition is expected to
        // report back below.
        video.putInt("currentTime", 1500);
        FullscreenViewVideosView videoView = ViewTestSupport.create(context, manager, "src", video);
        // The first child is cast to VideoView, so a video src has to put the player at index 0.
        VideoView player = (VideoView) videoView.getChildAt(0);
        assertEquals(1500, player.getCurrentPosition());
        assertTrue(player.isPlaying());

        WritableArray images = Arguments.createArray();
        for (String path : new String[]{"/sdcard/a.jpg", "/sdcard/b.jpg"}) {
            WritableMap image = Arguments.createMap();
            image.putString("localPath", path);
            images.pushMap(image);
        }
        WritableMap image = Arguments.createMap();
        image.putArray("imageUrl", images);
        // currentPage 1 points at the second of the two local paths; the test only checks the kind
        // of child shown.
        image.putInt("currentPage", 1);
        FullscreenViewVideosView imageView = ViewTestSupport.create(context, manager, "src", image);
        assertTrue(imageView.getChildAt(0) instanceof ImageView);

        long now = SystemClock.uptimeMillis();
        // A lone ACTION_DOWN with no ACTION_UP is enough to quit, since the count is checked
        // straight after it.
        imageView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertEquals(1, JavaScriptHost.of(context).getEvents("quitFullView").size());
    }
}
