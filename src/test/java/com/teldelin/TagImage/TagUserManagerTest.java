/*
 * Robolectric tests of TagUserManager and the tag image view, which feed in a 400x300 JPEG and tag
 * data, tag a user by tapping the picture's middle and picking from the dialog, and expect the
 * prior tag Bob followed by the new tag Amy. setUp keeps the React context in mContext, because
 * the tests need it both to forward the tag screen's activity result and to build a
 * ThemedReactContext for the view manager. The first test goes through TagUsersActivity, including
 * an activity recreate while the picker is open. The second goes through TagImageViewManager and
 * reads the tags twice with getTagsWithCallBack.
 */
package com.teldelin.TagImage;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JavaScriptHost;
import com.facebook.react.bridge.JavaScriptHost.JsFunction;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.teldelin.ReactTestSupport;
import com.teldelin.tagusers.R;
import com.teldelin.tagusers.TagUsersActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class TagUserManagerTest {

    private Activity mActivity;
    private JavaScriptHost mHost;
    private ReactApplicationContext mContext;

    @Before
    public void setUp() {
        mActivity = Robolectric.setupActivity(Activity.class);
        mHost = ReactTestSupport.start(mActivity, new ReactTestSupport.Modules() {
            @Override
            public NativeModule[] create(ReactApplicationContext context) {
                // The context is captured inside the factory, since this is the only place the
                // test sees it.
                mContext = context;
                return new NativeModule[]{new TagUserManager(context)};
            }
        });
    }

    /**
     * The picture is 400x300, which matches the view_width and view_height of the tag data, so tag
     * points and the picture share one scale.
     */
    private String picture() throws Exception {
        File file = new File(mActivity.getCacheDir(), "people.jpg");
        FileOutputStream os = new FileOutputStream(file);
        Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, os);
        os.close();
        return file.getAbsolutePath();
    }

    /**
     * preTags holds one existing tag, Bob at 40,30 in a 400x300 view. The users list offers Amy as
     * the only choice, so picking list item 0 in the dialog always tags Amy.
     */
    private static WritableMap tags() {
        WritableMap bob = Arguments.createMap();
        bob.putString("tagedUserID", "2");
        bob.putString("tagedUserName", "Bob");
        bob.putInt("point_x", 40);
        bob.putInt("point_y", 30);
        bob.putInt("view_width", 400);
        bob.putInt("view_height", 300);
        WritableArray preTags = Arguments.createArray();
        preTags.pushMap(bob);
        WritableMap amy = Arguments.createMap();
        amy.putString("id", "3");
        amy.putString("name", "Amy");
        amy.putString("real_name", "");
        amy.putString("avatar", "default_avatar");
        WritableArray users = Arguments.createArray();
        users.pushMap(amy);
        WritableMap tags = Arguments.createMap();
        tags.putArray("preTags", preTags);
        tags.putArray("users", users);
        return tags;
    }

    /** Taps the middle of the picture and picks the first user in the dialog that opens. */
    private static void tagTheMiddle(View tagLayout) {
        // The tap lands at the view's centre, with an ACTION_DOWN followed by an ACTION_UP 50 ms
        // later.
        long now = SystemClock.uptimeMillis();
        float x = tagLayout.getWidth() / 2f;
        float y = tagLayout.getHeight() / 2f;
        tagLayout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        tagLayout.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // idle() lets the tap's work run so that the picker dialog exists before the test looks it
        // up.
        ReactTestSupport.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        ReactTestSupport.idle();
    }

    /**
     * Checks that the order is Bob first, then Amy. Amy's tagUserID must be "1", the userID the
     * test passed in. Her point_x of 200 with a view_width of 400 is the middle tap, 400 / 2.
     */
    private static void assertBobAndAmy(Map result) {
        List tags = (List) result.get("tags");
        assertEquals(2, tags.size());
        assertEquals("Bob", ((Map) tags.get(0)).get("tagedUserName"));
        Map amy = (Map) tags.get(1);
        assertEquals("3", amy.get("tagedUserID"));
        assertEquals("1", amy.get("tagUserID"));
        assertEquals(200, ((Number) amy.get("point_x")).intValue());
        assertEquals(400, ((Number) amy.get("view_width")).intValue());
    }

    @Test
    public void tagUsersReturnsTheTagsOfTheTagScreen() throws Exception {
        // The face box runs from 150 to 250 across and from 100 to 200 down. Its centre, 150 + 100
        // / 2 = 200 and 100 + 100 / 2 = 150, is the middle of the 400x300 picture, where the test
        // taps.
        WritableArray faces = Arguments.createArray();
        WritableMap face = Arguments.createMap();
        face.putInt("left", 150);
        face.putInt("top", 100);
        face.putInt("width", 100);
        face.putInt("height", 100);
        faces.pushMap(face);
        JsFunction callback = new JsFunction();
        // The arguments are the picture path, the tagging user's ID "1", the tag data, the faces
        // and the callback.
        mHost.call("TagUserManager", "tagUsers", picture(), "1", tags(), faces, callback);

        // tagUsers starts the tag screen for a result. The test takes that intent and builds the
        // activity from it itself.
        ShadowActivity.IntentForResult started = org.robolectric.Shadows.shadowOf(mActivity)
                .getNextStartedActivityForResult();
        ActivityController<TagUsersActivity> controller = Robolectric.buildActivity(TagUsersActivity.class,
                started.intent).setup();
        View layout = controller.get().findViewById(R.id.tag_users_tag_layout);
        long now = SystemClock.uptimeMillis(); // the user picker is open when the screen is recreated
        // This is a lone ACTION_UP at the centre, so the picker is already open when the activity
        // is recreated on the next lines.
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, layout.getWidth() / 2f,
                layout.getHeight() / 2f, 0));
        ReactTestSupport.idle();
        // recreate() gives a new activity instance, and all later steps use that instance.
        TagUsersActivity screen = controller.recreate().get();
        ReactTestSupport.idle();
        tagTheMiddle(screen.findViewById(R.id.tag_users_tag_layout));
        // Pressing Done sets the screen's result code and result intent.
        screen.findViewById(R.id.tag_users_btn_done).performClick();
        ShadowActivity shadow = org.robolectric.Shadows.shadowOf(screen);
        // The result is passed to the React context under the original request code, as the
        // framework would do. This is what lets the module answer the callback.
        mContext.onActivityResult(started.requestCode, shadow.getResultCode(), shadow.getResultIntent());

        assertBobAndAmy((Map) callback.last().get(0));
    }

    @Test
    public void tagImageTagsAreReadEachTimeJavaScriptAsks() throws Exception {
        // The manager is built directly, not through the host, and is given the captured context
        // and the activity.
        TagImageViewManager manager = new TagImageViewManager(mContext, mActivity);
        PopoverImageView view = manager.createView(new ThemedReactContext(mContext, mActivity), null);
        WritableMap props = Arguments.createMap();
        props.putMap("tags", tags());
        props.putString("userID", "1");
        props.putString("imagePath", picture());
        // The props go in through updateProperties, as they would from React Native's UI manager.
        manager.updateProperties(view, new ReactStylesDiffMap(props));
        // Setting the view as content gives it a real size, which tagTheMiddle needs for its width
        // / 2 tap.
        mActivity.setContentView(view);
        ReactTestSupport.idle();
        tagTheMiddle(view);

        // The loop asks twice, so the second read must still return both tags; reading them must
        // not consume them.
        for (int i = 0; i < 2; i++) {
            JsFunction callback = new JsFunction();
            mHost.call("TagUserManager", "getTagsWithCallBack", callback);
            assertBobAndAmy((Map) callback.last().get(0));
        }
    }
}
