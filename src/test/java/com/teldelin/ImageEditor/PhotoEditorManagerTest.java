/*
 * Robolectric tests of the photo-editor module. Each test calls a method through the JavaScript
 * host, takes the activity the module started for result and runs that editor. It then passes the
 * editor's result code and intent to the React context and reads the callback's last argument. The
 * in-house editor is driven through its tag and crop tabs, while the Adobe editor is only set up
 * and then finished. setUp keeps the context the module is built with, because onActivityResult
 * has to be delivered there.
 */
package com.teldelin.ImageEditor;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;

import com.adobe.creativesdk.aviary.AdobeImageEditorActivity;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JavaScriptHost;
import com.facebook.react.bridge.JavaScriptHost.JsFunction;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.teldelin.ReactTestSupport;
import com.teldelin.imageprocess.ImageProcess;
import com.teldelin.imageprocess.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PhotoEditorManagerTest {

    private Activity mActivity;
    private JavaScriptHost mHost;
    private ReactApplicationContext mContext;

    @Before
    public void setUp() {
        mActivity = Robolectric.setupActivity(Activity.class);
        mHost = ReactTestSupport.start(mActivity, new ReactTestSupport.Modules() {
            @Override
            public NativeModule[] create(ReactApplicationContext context) {
                // The module factory is the only place the context is exposed, so it is stored
                // here for delivering editor results later.
                mContext = context;
                return new NativeModule[]{new PhotoEditorManager(context)};
            }
        });
    }

    /**
     * Writes a solid red JPEG of the given size to the cache dir and returns its absolute path;
     * every call overwrites the same picture.jpg.
     */
    private String picture(int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        File file = new File(mActivity.getCacheDir(), "picture.jpg");
        FileOutputStream os = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, os);
        os.close();
        return file.getAbsolutePath();
    }

    /**
     * Takes key/value pairs. String values are put as strings and any other value is cast to
     * Integer, so a Long or Double throws ClassCastException, and an odd argument count throws on
     * the last key.
     */
    private static WritableMap map(Object... keyValues) {
        WritableMap map = Arguments.createMap();
        for (int i = 0; i < keyValues.length; i += 2) {
            Object value = keyValues[i + 1];
            if (value instanceof String) {
                map.putString((String) keyValues[i], (String) value);
            } else {
                map.putInt((String) keyValues[i], (Integer) value);
            }
        }
        return map;
    }

    /** Runs the editor's lifecycle and main looper; its first tab (filter) fails without EGL, as the note says. */
    private static Throwable start(final ActivityController<ImageProcess> controller) throws Exception {
        // Each step runs even after an earlier one throws; only the latest failure is kept.
        Throwable filterFailure = null;
        Runnable[] steps = {
                new Runnable() { public void run() { controller.create(); } },
                new Runnable() { public void run() { controller.start().postCreate(null).resume(); } },
                new Runnable() { public void run() { controller.visible(); } }};
        for (Runnable step : steps) {
            try {
                step.run();
            } catch (Throwable e) {
                filterFailure = e;
            }
        }
        // Polls every 10 ms, with no timeout, until the editor's loading thread has set the
        // picture.
        while (controller.get().getImage() == null) {
            Thread.sleep(10);
        }
        // the loading thread posts the first tab just after it sets the picture
        for (int i = 0; i < 500 && filterFailure == null; i++) {
            Thread.sleep(10);
            try {
                ReactTestSupport.idle();
            } catch (Throwable e) {
                filterFailure = e;
            }
        }
        // Null means no lifecycle step and no looper round threw.
        return filterFailure;
    }

    @Test
    public void photoEditorReturnsTheEditedPictureAndTags() throws Exception {
        WritableArray preTags = Arguments.createArray();
        // Bob's tag sits at (10, 20) in a 300x200 view, and this point is traced through the
        // rotation asserted below.
        preTags.pushMap(map("tagedUserID", "2", "tagedUserName", "Bob", "point_x", 10, "point_y", 20,
                "view_width", 300, "view_height", 200));
        WritableArray users = Arguments.createArray();
        users.pushMap(map("id", "3", "name", "Amy", "real_name", "", "avatar", "default_avatar"));
        WritableMap tags = Arguments.createMap();
        tags.putArray("preTags", preTags);
        tags.putArray("users", users);
        JsFunction callback = new JsFunction();
        // The "1" argument comes back as Bob's tagUserID, replacing the "2" given in preTags.
        mHost.call("PhotoEditorManager", "photoEditorWithPath", picture(300, 200), "1", tags, callback);

        // the device reports OpenGL ES 2.0, so GPUImageView is made; the filter thumbnails then need EGL
        ConfigurationInfo gl = new ConfigurationInfo();
        gl.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) mActivity.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gl);
        // The editor was started by the module during the call above; its request code is kept for
        // delivering the result.
        ShadowActivity.IntentForResult started = shadowOf(mActivity).getNextStartedActivityForResult();
        ActivityController<ImageProcess> controller = Robolectric.buildActivity(ImageProcess.class, started.intent);
        Throwable filterFailure = start(controller);
        // Only a missing native EGL implementation is accepted; any other throwable, or none,
        // fails the test with its text as the message ("null" when nothing was thrown).
        assertTrue(String.valueOf(filterFailure), filterFailure instanceof UnsatisfiedLinkError
                && filterFailure.getMessage().contains("EGLImpl"));
        ImageProcess editor = controller.get();

        // tag tab: tap the picture and pick Amy
        editor.findViewById(R.id.image_process_btn_tag_user).performClick();
        ReactTestSupport.idle();
        View image = editor.findViewById(R.id.tag_user_img);
        long now = SystemClock.uptimeMillis();
        // A touch at the centre of the tag image is what opens the TagUserDialog read below.
        image.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, image.getWidth() / 2,
                image.getHeight() / 2, 0));
        ReactTestSupport.idle();
        DialogFragment dialog = (DialogFragment) editor.getFragmentManager().findFragmentByTag("TagUserDialog");
        AutoCompleteTextView names = (AutoCompleteTextView) dialog.getView().findViewById(R.id.tag_user_popup_actv);
        // Clearing focus first makes the following requestFocus a real focus change.
        names.clearFocus();
        names.requestFocus(); // its keyboard and list come on the next loop, after the pick has closed the dialog
        // Calls the item listener directly with null views; position 0 is Amy, the only user
        // given.
        names.getOnItemClickListener().onItemClick(null, null, 0, 0);
        // Runs the dialog's pending removal now rather than on a later loop.
        editor.getFragmentManager().executePendingTransactions();
        ReactTestSupport.idle();

        // crop tab: rotate once and apply, then done
        editor.findViewById(R.id.image_process_btn_crop_image).performClick();
        ReactTestSupport.idle();
        editor.findViewById(R.id.crop_image_btn_rotate).performClick();
        editor.findViewById(R.id.image_process_btn_done).performClick();
        editor.findViewById(R.id.image_process_btn_done).performClick();
        // Polls with no timeout, running the looper between checks, until the editor has set its
        // result.
        while (shadowOf(editor).getResultIntent() == null) {
            Thread.sleep(10);
            ReactTestSupport.idle();
        }
        // The editor's own result code and intent reach the context under the request code the
        // module started it with.
        mContext.onActivityResult(started.requestCode, shadowOf(editor).getResultCode(),
                shadowOf(editor).getResultIntent());

        Map result = (Map) callback.last().get(0);
        assertEquals(true, result.get("isEditor"));
        Bitmap edited = BitmapFactory.decodeFile((String) result.get("path"));
        // 200 wide and 300 high: the 300x200 picture after one rotation.
        assertEquals(200, edited.getWidth());
        assertEquals(300, edited.getHeight());
        List tagList = (List) result.get("tags");
        // Bob from preTags and Amy from the tag tab.
        assertEquals(2, tagList.size());
        Map bob = (Map) tagList.get(0);
        assertEquals("Bob", bob.get("tagedUserName"));
        assertEquals("1", bob.get("tagUserID"));
        assertEquals(20, ((Number) bob.get("point_x")).intValue());
        // After the rotation x takes the old y, 20, and y becomes the old width minus the old x,
        // 300 − 10 = 290; view_width becomes the rotated width, 200.
        assertEquals(290, ((Number) bob.get("point_y")).intValue());
        assertEquals(200, ((Number) bob.get("view_width")).intValue());
        assertEquals("Amy", ((Map) tagList.get(1)).get("tagedUserName"));
    }

    @Test
    public void adobeEditorReturnsTheWrittenPicture() throws Exception {
        JsFunction callback = new JsFunction();
        mHost.call("PhotoEditorManager", "adobeEditorWithPath", picture(300, 200), callback);
        ShadowActivity.IntentForResult started = shadowOf(mActivity).getNextStartedActivityForResult();
        // setup() runs the Adobe editor's lifecycle, and whatever result it has set is read
        // without touching its UI.
        Activity editor = Robolectric.buildActivity(AdobeImageEditorActivity.class, started.intent).setup().get();
        mContext.onActivityResult(started.requestCode, shadowOf(editor).getResultCode(),
                shadowOf(editor).getResultIntent());

        Map result = (Map) callback.last().get(0);
        assertEquals(true, result.get("isEditor"));
        // The written picture keeps the source's width of 300.
        assertEquals(300, BitmapFactory.decodeFile((String) result.get("path")).getWidth());
    }
}
