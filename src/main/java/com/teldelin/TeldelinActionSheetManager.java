/*
 * Registers TeldelinActionSheetManager on the bridge as a module with no JavaScript-callable
 * methods or constants.
 */
package com.teldelin;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

public class TeldelinActionSheetManager extends ReactContextBaseJavaModule {

    public TeldelinActionSheetManager(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "TeldelinActionSheetManager";
    }
}
