/*
 * Lets JavaScript send the app's task to the background without finishing the activity, as the
 * Home key would.
 */
package com.teldelin;

import android.app.Activity;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class MoveToBackManager extends ReactContextBaseJavaModule {

    public MoveToBackManager(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "MoveToBackManager";
    }

    @ReactMethod
    public void moveTaskToBack() {
        Activity currentActivity = getCurrentActivity();
        // With no current activity, for example after teardown, the call does nothing.
        if (null != currentActivity) {
            // false means the task moves only when this activity is the task's root; otherwise
            // nothing happens.
            currentActivity.moveTaskToBack(false);
        }
    }
}
