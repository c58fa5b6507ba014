/*
 * Gives the bridge a native module called AliPay with no JavaScript-callable methods, so scripts
 * can see only its registered name.
 */
package com.teldelin;

import android.support.v4.app.FragmentActivity;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

public class AliPay extends ReactContextBaseJavaModule {

    public AliPay(ReactApplicationContext reactContext, FragmentActivity activity) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "AliPay";
    }
}
