/*
 * Registers a React Native module that JavaScript reaches as DuiBaManager; it exports no methods.
 */
package com.teldelin.duiba;

import android.support.v4.app.FragmentActivity;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

public class DuiBaManager extends ReactContextBaseJavaModule {

    public DuiBaManager(ReactApplicationContext reactContext, FragmentActivity activity) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "DuiBaManager";
    }
}
