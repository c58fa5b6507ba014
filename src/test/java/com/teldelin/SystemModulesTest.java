/*
 * Robolectric tests that call four system-facing native modules by module and method name through
 * the JavaScript host that ReactTestSupport builds, the same way JavaScript would. Each test then
 * checks the effect where it lands: on the activity's window, its task, the system settings or the
 * cache and webview directories. setUp makes a new activity and host for every test, so no module
 * state carries over between tests. Results are read from a JsFunction callback, a Robolectric
 * shadow, the module's constants or the file system.
 */
package com.teldelin;

import android.app.Activity;
import android.provider.Settings;
import android.view.WindowManager;

import com.facebook.react.bridge.JavaScriptHost;
import com.facebook.react.bridge.JavaScriptHost.JsFunction;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SystemModulesTest {

    private Activity mActivity;
    private JavaScriptHost mHost;

    @Before
    public void setUp() {
        mActivity = Robolectric.setupActivity(Activity.class);
        // The Modules factory gets the React context the host made, and returns every module this
        // class calls. SoftInputModeManager is the only one of them that also receives the
        // activity.
        mHost = ReactTestSupport.start(mActivity, new ReactTestSupport.Modules() {
            @Override
            public NativeModule[] create(ReactApplicationContext context) {
                return new NativeModule[]{new SoftInputModeManager(context, mActivity),
                        new MoveToBackManager(context), new LocalizableManager(context),
                        new WebViewRemoveCached(context)};
            }
        });
    }

    @Test
    public void softInputModeSetIsReturned() {
        // Two flags are combined so the test checks that the whole bit mask comes back unchanged,
        // not just a single flag.
        int mode = WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN;
        mHost.call("SoftInputModeManager", "setSoftInputMode", mode);
        // idle() runs between the set and the get, so that the get reads back the mode the set
        // applied.
        ReactTestSupport.idle();
        JsFunction callback = new JsFunction();
        mHost.call("SoftInputModeManager", "getSoftInputMode", callback);
        // The callback's last call carries a map as its first argument. Its "mode" entry is read
        // through Number because bridge numbers need not arrive as Integer.
        assertEquals(mode, ((Number) ((Map) callback.last().get(0)).get("mode")).intValue());
    }

    @Test
    public void moveTaskToBackMovesTheCurrentActivity() {
        mHost.call("MoveToBackManager", "moveTaskToBack");
        assertTrue(shadowOf(mActivity).isTaskMovedToBack());
    }

    @Test
    public void twelveHourFollowsTheSystemSetting() {
        // The module is taken from the host so its constants can be read directly, without a
        // bridge call.
        LocalizableManager module = mHost.getNativeModule(LocalizableManager.class);
        Settings.System.putString(mActivity.getContentResolver(), Settings.System.TIME_12_24, "12");
        // getConstants() is read again after each write, so the "twelveHour" value must follow the
        // current setting, not one taken when the module was built.
        assertEquals(true, module.getConstants().get("twelveHour"));
        Settings.System.putString(mActivity.getContentResolver(), Settings.System.TIME_12_24, "24");
        assertEquals(false, module.getConstants().get("twelveHour"));
    }

    @Test
    public void cacheRemovesTheCacheFiles() throws Exception {
        File cached = new File(mActivity.getCacheDir(), "page.html");
        assertTrue(cached.createNewFile());
        File nested = new File(mActivity.getCacheDir(), "http/page.html");
        assertTrue(nested.getParentFile().mkdirs() && nested.createNewFile());
        // With "Cache", both the top-level cache file and the nested http folder must be gone.
        mHost.call("WebViewRemoveCached", "webViewRemoveCached", "Cache");
        assertFalse(cached.exists());
        assertFalse(nested.getParentFile().exists());

        // All: the webview's nested folders and the cache go too
        File stored = new File(mActivity.getDir("webview", 0), "Default/Local Storage/page.db");
        assertTrue(stored.getParentFile().mkdirs() && stored.createNewFile());
        // The nested file is made again because the "Cache" call above deleted its folder.
        assertTrue(nested.getParentFile().mkdirs() && nested.createNewFile());
        mHost.call("WebViewRemoveCached", "webViewRemoveCached", "All");
        // With "All", the webview directory's Default tree must be removed, along with the cache
        // contents.
        assertFalse(new File(mActivity.getDir("webview", 0), "Default").exists());
        assertFalse(nested.exists());
    }
}
