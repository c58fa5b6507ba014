/*
 * Launches MainActivity with its React setup and attaches a recording JavaScript host before each
 * test. The host then shows which native modules and view managers were registered, which
 * JavaScript calls and events the app made, and which callbacks were invoked. The tests check that
 * no name is registered twice, that touches reach JavaScript, and that back presses close a shown
 * action sheet first. They also check that activity results reach the image picker module and that
 * pausing writes the recent emoji to shared preferences. setUp builds a fresh controller for each
 * test, so state from one test is not carried into the next.
 */
package com.teldelin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.baoyz.actionsheet.ActionSheet;
import com.facebook.react.bridge.JavaScriptHost;
import com.facebook.react.bridge.JavaScriptHost.JsFunction;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.teldelin.KeyBoard.EmojiGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Kept so that a test can drive lifecycle steps such as pause after launch.
     */
    private ActivityController<MainActivity> mController;
    private MainActivity mActivity;
    private JavaScriptHost mHost;

    @Before
    public void setUp() throws Exception {
        mController = ReactTestSupport.launch();
        mActivity = mController.get();
        // Every later call and event check reads from this host.
        mHost = ReactTestSupport.attach(mActivity);
    }

    @Test
    public void launchRegistersEveryModuleAndViewManagerOnce() {
        Set<String> modules = new HashSet<>();
        for (NativeModule module : mHost.getNativeModules()) {
            // Set.add returns false for a name it has already seen, so a duplicate fails the test
            // with that name as the message.
            assertTrue(module.getName(), modules.add(module.getName()));
        }
        Set<String> viewManagers = new HashSet<>();
        for (ViewManager viewManager : mHost.getViewManagers()) {
            assertTrue(viewManager.getName(), viewManagers.add(viewManager.getName()));
        }
        // Only a subset is required; other modules may also be registered.
        assertTrue(modules.containsAll(Arrays.asList("AliyunOSSManager", "EngooAlertViewManager",
                "RKCameraRollManager", "DeviceEventManager", "RKUIManager")));
        assertTrue(viewManagers.contains("Keyboard"));
    }

    @Test
    public void theContextsUiManagerMakesViewsAndSendsTouchesToJavaScript() {
        ReactApplicationContext context = (ReactApplicationContext) mActivity.getMainReactInstanceManager()
                .getCurrentReactContext();
        for (ViewManager viewManager : mHost.getViewManagers()) { // its event emitters need the UI manager
            if (viewManager.getName().equals("CommentKeyboard")) {
                // The created view is discarded; only the side effect of making it matters here.
                viewManager.createView(new ThemedReactContext(context, mActivity), null);
            }
        }
        View root = ((ViewGroup) mActivity.findViewById(android.R.id.content)).getChildAt(0);
        long now = SystemClock.uptimeMillis();
        // A down event at (10, 10) with the same down and event time, sent to the React root view.
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        ViewTestSupport.frames();
        // The first argument of the newest JavaScript call is the event name.
        assertEquals("topTouchStart", mHost.getJsCalls().get(mHost.getJsCalls().size() - 1).args[0]);
    }

    @Test
    public void backDismissesAShownActionSheetElseGoesToReactNative() {
        ActionSheet.createBuilder(mActivity, mActivity.getSupportFragmentManager())
                .setCancelButtonTitle("取消").setOtherButtonTitles("拍照").show();
        ViewTestSupport.frames();
        // The first back press only removes the sheet, which is looked up by the tag
        // "actionSheet", and nothing reaches JavaScript.
        mActivity.onBackPressed();
        ViewTestSupport.frames();
        assertNull(mActivity.getSupportFragmentManager().findFragmentByTag("actionSheet"));
        assertTrue(mHost.getEvents("hardwareBackPress").isEmpty());

        // With no sheet shown, the press goes to JavaScript as one hardwareBackPress event, and
        // the activity does not finish by itself.
        mActivity.onBackPressed();
        assertEquals(1, mHost.getEvents("hardwareBackPress").size());
        assertFalse(mActivity.isFinishing());
    }

    @Test
    public void activityResultsReachTheModules() throws Exception {
        File photo = new File(mActivity.getCacheDir(), "a.jpg");
        assertTrue(photo.createNewFile());
        JsFunction callback = new JsFunction();
        // Starts a pick with the callback last; the callback is only answered once the activity
        // result arrives.
        mHost.call("HeadImagePickManager", "imagePickHideCamera", true, false, callback);
        ArrayList<String> picked = new ArrayList<>(Collections.singletonList(photo.getPath()));
        // The activity passes the result on, and the test needs the picker to answer to request
        // code 10002.
        mActivity.onActivityResult(10002, Activity.RESULT_OK, new Intent().putStringArrayListExtra("imagePaths", picked));
        ReactTestSupport.idle();
        // The callback's first argument is a map whose path is the picked file.
        assertEquals(photo.getPath(), ((Map) callback.last().get(0)).get("path"));
    }

    @Test
    public void pausingFlushesTheRecentEmoji() throws Exception {
        // The file sits under files/emoji/u1/pack, the layout the emoji groups for user u1 are
        // loaded from.
        File emoji = new File(mActivity.getFilesDir(), "emoji/u1/pack/smile.png");
        assertTrue(emoji.getParentFile().mkdirs() && emoji.createNewFile());
        List<EmojiGroup> groups = EmojiGroup.load(mActivity, "u1");
        // The last loaded group records the file as recently used under the pack name.
        groups.get(groups.size() - 1).saveToRecentUsed("pack", emoji.getAbsolutePath());
        // Pausing writes the recent list to the emoji_recent preferences under the user key u1;
        // with one entry, the stored string is just that path.
        mController.pause();
        assertEquals(emoji.getAbsolutePath(),
                mActivity.getSharedPreferences("emoji_recent", Context.MODE_PRIVATE).getString("u1", null));
    }
}
