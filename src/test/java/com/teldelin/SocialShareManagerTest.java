/*
 * Calls socialShare once for each scene number from 0 to 6 and checks the toast each scene shows.
 * It keeps a running count so that a scene expected to stay silent fails the final total if it
 * shows a toast anyway. It also checks that the named thumbnail image was written to external
 * storage.
 */
package com.teldelin;

import android.app.Activity;
import android.os.Environment;

import com.facebook.react.bridge.JavaScriptHost;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.WritableNativeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SocialShareManagerTest {

    /**
     * Polls up to 250 times every 20 ms, about five seconds, running the main looper each time
     * because the toast is not shown at once. It returns quietly when time runs out and leaves
     * failing to the assertion after it.
     */
    private static void awaitToasts(int count) throws InterruptedException {
        for (int i = 0; i < 250 && ShadowToast.shownToastCount() < count; i++) {
            Thread.sleep(20);
            ReactTestSupport.idle();
        }
    }

    @Test
    public void eachSceneSharesThroughItsPlatform() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        JavaScriptHost host = ReactTestSupport.start(activity,
                context -> new NativeModule[]{new SocialShareManager(context)});
        // WeChat, Moments, Weibo, QQ, QZone, SMS, Email: no WeChat or QQ app here; SMS and Email complete silently
        String[] toasts = {"微信未安装", "微信未安装", "分享成功", "QQ未安装", "QQ未安装", null, null};
        int count = 0;
        for (int scene = 0; scene < toasts.length; scene++) {
            WritableNativeMap params = new WritableNativeMap();
            params.putString("title", "标题");
            params.putString("webpageUrl", "http://example.com/p");
            params.putString("description", "描述");
            params.putString("thumbImageName", "share_logo");
            // The scene number alone picks the way of sharing; the other parameters are the same
            // for every scene.
            params.putInt("socialShareScene", scene);
            host.call("SocialShareManager", "socialShare", params, new JavaScriptHost.JsFunction());
            if (toasts[scene] != null) {
                // ++count waits for this scene's toast on top of all earlier ones.
                awaitToasts(++count);
                assertEquals(toasts[scene], ShadowToast.getTextOfLatestToast());
            }
        }
        // A last wait lets any late toast from the silent scenes appear, so the total must still
        // equal the expected count.
        Thread.sleep(200);
        ReactTestSupport.idle();
        assertEquals(count, ShadowToast.shownToastCount());
        // The image named by thumbImageName ends up as teldelin/share_logo.png on external
        // storage.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "teldelin/share_logo.png").exists());
    }
}
