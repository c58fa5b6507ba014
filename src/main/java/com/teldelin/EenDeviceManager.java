/*
 * Registers a React Native module under the name EenDeviceManager, exposing
 * setProximityMonitoringEnabled to JavaScript with a boxed Boolean argument.
 */
package com.teldelin;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class EenDeviceManager extends ReactContextBaseJavaModule {
    public EenDeviceManager(ReactApplicationContext reactContext) {
        super(reactContext);

    }
    @Override
    public String getName() {
        return "EenDeviceManager";
    }
    @ReactMethod
    public void setProximityMonitoringEnabled(Boolean _enabled) {

    }
}
