package com.teldelin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.baoyz.actionsheet.ActionSheet;
import com.facebook.react.bridge.JavaScriptHost;
import com.facebook.react.bridge.JavaScriptHost.JsFunction;
import com.facebook.react.bridge.NativeModule;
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

    private ActivityController<MainActivity> mController;
    private MainActivity mActivity;
    private JavaScriptHost mHost;

    @Before
    public void setUp() throws Exception {
        mController = ReactTestSupport.launch();
        mActivity = mController.get();
        mHost = JavaScriptHost.of(JavaScriptHost.attach(mActivity.getMainReactInstanceManager(), mActivity,
                new BasicReactPackage(), new TeldelinReactPackage(mActivity)));
        ReactTestSupport.idle();
    }

    @Test
    public void launchRegistersEveryModuleAndViewManagerOnce() {
        Set<String> modules = new HashSet<>();
        for (NativeModule module : mHost.getNativeModules()) {
            assertTrue(module.getName(), modules.add(module.getName()));
        }
        Set<String> viewManagers = new HashSet<>();
        for (ViewManager viewManager : mHost.getViewManagers()) {
            assertTrue(viewManager.getName(), viewManagers.add(viewManager.getName()));
        }
        assertTrue(modules.containsAll(Arrays.asList("AliyunOSSManager", "EngooAlertViewManager",
                "RKCameraRollManager", "DeviceEventManager")));
        assertTrue(viewManagers.contains("Keyboard"));
    }

    @Test
    public void backDismissesAShownActionSheetElseGoesToReactNative() {
        ActionSheet.createBuilder(mActivity, mActivity.getSupportFragmentManager())
                .setCancelButtonTitle("取消").setOtherButtonTitles("拍照").show();
        ReactTestSupport.idle();
        mActivity.onBackPressed();
        ReactTestSupport.idle();
        assertNull(mActivity.getSupportFragmentManager().findFragmentByTag("actionSheet"));
        assertTrue(mHost.getEvents("hardwareBackPress").isEmpty());

        mActivity.onBackPressed();
        assertEquals(1, mHost.getEvents("hardwareBackPress").size());
        assertFalse(mActivity.isFinishing());
    }

    @Test
    public void activityResultsReachTheModules() throws Exception {
        File photo = new File(mActivity.getCacheDir(), "a.jpg");
        assertTrue(photo.createNewFile());
        JsFunction callback = new JsFunction();
        mHost.call("HeadImagePickManager", "imagePickHideCamera", true, false, callback);
        ArrayList<String> picked = new ArrayList<>(Collections.singletonList(photo.getPath()));
        mActivity.onActivityResult(10002, Activity.RESULT_OK, new Intent().putStringArrayListExtra("imagePaths", picked));
        ReactTestSupport.idle();
        assertEquals(photo.getPath(), ((Map) callback.last().get(0)).get("path"));
    }

    @Test
    public void pausingFlushesTheRecentEmoji() throws Exception {
        File emoji = new File(mActivity.getFilesDir(), "emoji/u1/pack/smile.png");
        assertTrue(emoji.getParentFile().mkdirs() && emoji.createNewFile());
        List<EmojiGroup> groups = EmojiGroup.load(mActivity, "u1");
        groups.get(groups.size() - 1).saveToRecentUsed("pack", emoji.getAbsolutePath());
        mController.pause();
        assertEquals(emoji.getAbsolutePath(),
                mActivity.getSharedPreferences("emoji_recent", Context.MODE_PRIVATE).getString("u1", null));
    }
}
