package com.teldelin;

import android.app.Activity;
import android.provider.Settings;
import android.view.WindowManager;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JavaScriptHost;
import com.facebook.react.bridge.JavaScriptHost.JsFunction;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HarnessModulesTest {

    private Activity mActivity;
    private ReactApplicationContext mContext;
    private JavaScriptHost mHost;

    @Before
    public void setUp() {
        mActivity = Robolectric.setupActivity(Activity.class);
        mContext = JavaScriptHost.start(mActivity, new ReactPackage() {
            @Override
            public List<NativeModule> createNativeModules(ReactApplicationContext context) {
                return Arrays.<NativeModule>asList(new SoftInputModeManager(context, mActivity),
                        new MoveToBackManager(context), new LocalizableManager(context),
                        new WebViewRemoveCached(context));
            }

            @Override
            public List<Class<? extends JavaScriptModule>> createJSModules() {
                return Collections.emptyList();
            }

            @Override
            public List<ViewManager> createViewManagers(ReactApplicationContext context) {
                return Collections.emptyList();
            }
        });
        mHost = JavaScriptHost.of(mContext);
    }

    @Test
    public void softInputModeSetIsReturned() {
        int mode = WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN;
        mHost.call("SoftInputModeManager", "setSoftInputMode", mode);
        shadowOf(mActivity.getMainLooper()).idle();
        JsFunction callback = new JsFunction();
        mHost.call("SoftInputModeManager", "getSoftInputMode", callback);
        assertEquals(mode, ((Number) ((Map) callback.last().get(0)).get("mode")).intValue());
    }

    @Test
    public void moveTaskToBackMovesTheCurrentActivity() {
        mHost.call("MoveToBackManager", "moveTaskToBack");
        assertTrue(shadowOf(mActivity).isTaskMovedToBack());
    }

    @Test
    public void twelveHourFollowsTheSystemSetting() {
        LocalizableManager module = mContext.getNativeModule(LocalizableManager.class);
        Settings.System.putString(mActivity.getContentResolver(), Settings.System.TIME_12_24, "12");
        assertEquals(true, module.getConstants().get("twelveHour"));
        Settings.System.putString(mActivity.getContentResolver(), Settings.System.TIME_12_24, "24");
        assertEquals(false, module.getConstants().get("twelveHour"));
    }

    @Test
    public void cacheRemovesTheCacheFiles() throws Exception {
        File cached = new File(mActivity.getCacheDir(), "page.html");
        assertTrue(cached.createNewFile());
        mHost.call("WebViewRemoveCached", "webViewRemoveCached", "Cache");
        assertTrue(!cached.exists());
    }
}
