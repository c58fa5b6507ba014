/*
 * Registers a module called TeldelinNSUserDefaultsManager with the bridge, declaring no methods or
 * constants for JavaScript.
 */
package com.teldelin;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

public class TeldelinNSUserDefaultsManager extends ReactContextBaseJavaModule {

    public TeldelinNSUserDefaultsManager(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "TeldelinNSUserDefaultsManager";
    }
}
