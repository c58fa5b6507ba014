/*
 * Lets JavaScript hide the splash screen by calling SplashScreenManager.hide().
 */
package com.teldelin;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.UiThreadUtil;

public class SplashScreenManager extends ReactContextBaseJavaModule {

    public SplashScreenManager(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "SplashScreenManager";
    }

    @ReactMethod
    public void hide() {
        // React methods run off the UI thread, so SplashScreen.hide is posted to the UI thread,
        // where view changes are allowed.
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SplashScreen.hide();
            }
        });
    }
}
