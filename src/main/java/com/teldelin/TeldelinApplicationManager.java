/*
 * A bridge module named TeldelinApplicationManager; its constructor takes an activity as well as
 * the context, but only the context goes to the superclass and no methods are exposed.
 */
package com.teldelin;

import android.support.v4.app.FragmentActivity;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

public class TeldelinApplicationManager extends ReactContextBaseJavaModule {

    public TeldelinApplicationManager(ReactApplicationContext reactContext, FragmentActivity activity) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "TeldelinApplicationManager";
    }
}
