/*
 * A native module registered as RNI18N; it defines only a constructor and the name the bridge
 * lists it under.
 */
package com.teldelin;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

public class RNI18N extends ReactContextBaseJavaModule {

    public RNI18N(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "RNI18N";
    }
}
