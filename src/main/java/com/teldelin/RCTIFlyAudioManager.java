/*
 * Adds a bridge module named RCTIFlyAudioManager whose class defines nothing beyond its
 * constructor and its name.
 */
package com.teldelin;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

public class RCTIFlyAudioManager extends ReactContextBaseJavaModule {

    public RCTIFlyAudioManager(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "RCTIFlyAudioManager";
    }
}
