/*
 * A bridge module named PostFinishManager that exposes nothing to JavaScript beyond its
 * registration under that name.
 */
package com.teldelin;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

public class PostFinishManager extends ReactContextBaseJavaModule {

    public PostFinishManager(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "PostFinishManager";
    }
}
