/*
 * Opens PreviewVideoActivity for result with the video path and optional display options, then
 * reports to a JavaScript callback whether the activity finished with RESULT_OK. The module
 * registers itself as an activity listener for each launch and unregisters when the matching
 * result arrives.
 */
package com.teldelin;

import android.app.Activity;
import android.content.Intent;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.teldelin.pictureselect.PreviewVideoActivity;

/**
 * 打开视频预览界面，回调用户是否确认使用该视频
 */
public class PreviewVideoManager extends ReactContextBaseJavaModule implements ActivityEventListener {

    /**
     * Lets onActivityResult pick out this activity's result among all results it receives.
     */
    public static final int REQUEST_CODE = 10060;

    private Callback mCallback;

    public PreviewVideoManager(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "PreviewVideoManager";
    }

    /**
     * @param options title, actionBarColor, conformButtonTitle, buttonColor (字符串), showActionBar (布尔)
     */
    @ReactMethod
    public void previewVideoWithPath(String path, ReadableMap options, Callback callback) {
        Activity currentActivity = getCurrentActivity();
        if (currentActivity == null) {
            // Without a foreground activity nothing is launched and the callback gets false at
            // once.
            callback.invoke(false);
            return;
        }
        // A single slot, so a second call before the first result replaces the earlier callback,
        // which is then never invoked.
        mCallback = callback;
        Intent intent = new Intent(currentActivity, PreviewVideoActivity.class);
        intent.putExtra(PreviewVideoActivity.VIDEO_PATH, path);
        String[] keys = {PreviewVideoActivity.TITLE, PreviewVideoActivity.ACTION_BAR_COLOR,
                PreviewVideoActivity.CONFORM_BUTTON_TITLE, PreviewVideoActivity.CONFORM_BUTTON_COLOR};
        for (String key : keys) {
            // Only keys present in the options are copied, each read as a string.
            if (options != null && options.hasKey(key)) {
                intent.putExtra(key, options.getString(key));
            }
        }
        if (options != null && options.hasKey(PreviewVideoActivity.SHOW_ACTION_BAR)) {
            intent.putExtra(PreviewVideoActivity.SHOW_ACTION_BAR, options.getBoolean(PreviewVideoActivity.SHOW_ACTION_BAR));
        }
        // Registered just before launching so the result can be caught.
        getReactApplicationContext().addActivityEventListener(this);
        currentActivity.startActivityForResult(intent, REQUEST_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes are ignored and the listener stays registered.
        if (requestCode == REQUEST_CODE) {
            getReactApplicationContext().removeActivityEventListener(this);
            if (mCallback != null) {
                mCallback.invoke(resultCode == Activity.RESULT_OK);
                // Cleared because a React Native callback may be invoked only once; any result
                // other than RESULT_OK, such as a cancel, reports false.
                mCallback = null;
            }
        }
    }
}
