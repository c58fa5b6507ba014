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
        WritableMap _selectionData = Arguments.createMap();
        _selectionData.putString("DebugLogSwitch", "");
        _selectionData.putString("SendErrorLogToServer", "");
        _selectionData.putString("ErrorServerUri", "");
        _selectionData.putString("ManualTicketBoxOption", "");
        callback.invoke(null, _selectionData);
    }
}
