/*
 * Gives JavaScript a debug settings map through a callback, using React Native's convention of an
 * error slot followed by a result.
 */
package com.teldelin;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;

public class DebugInfoManager extends ReactContextBaseJavaModule {

    public DebugInfoManager(ReactApplicationContext reactContext) {
        super(reactContext);
    }
    @Override
    public String getName() {
        return "DebugInfoManager";
    }
    @ReactMethod
    public void getDebugInfo(Callback callback){
        WritableMap debugInfo = Arguments.createMap();
        // Each of the four keys is always present with an empty string value, so callers can read
        // any of them without a missing-key check.
        debugInfo.putString("DebugLogSwitch", "");
        debugInfo.putString("SendErrorLogToServer", "");
        debugInfo.putString("ErrorServerUri", "");
        debugInfo.putString("ManualTicketBoxOption", "");
        // The null first argument fills the error slot, so the map arrives as the second callback
        // argument.
        callback.invoke(null, debugInfo);
    }
}
