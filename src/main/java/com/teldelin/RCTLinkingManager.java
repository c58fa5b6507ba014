/*
 * Supplies a native module registered as RCTLinkingManager, with no methods marked for JavaScript
 * to call.
 */
package com.teldelin;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

public class RCTLinkingManager extends ReactContextBaseJavaModule {

    public RCTLinkingManager(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "RCTLinkingManager";
    }
}
