/*
 * A React Native module named GaodeMapManager whose construction initializes GaodeMapUtils with
 * the application context; it declares no @ReactMethod.
 */
package com.teldelin.GaodeMap;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

public class GaodeMapManager extends ReactContextBaseJavaModule {

    public GaodeMapManager(ReactApplicationContext reactContext) {
        super(reactContext);
        GaodeMapUtils.init(reactContext);
    }

    @Override
    public String getName() {
        return "GaodeMapManager";
    }
}
