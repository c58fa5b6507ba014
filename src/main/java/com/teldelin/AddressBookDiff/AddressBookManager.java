/*
 * Registers a bridge module under the name AddressBookManager that declares no methods JavaScript
 * can call, so only its name reaches the bridge.
 */
package com.teldelin.AddressBookDiff;

import android.support.v4.app.FragmentActivity;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

public class AddressBookManager extends ReactContextBaseJavaModule {

    public AddressBookManager(ReactApplicationContext reactContext, FragmentActivity activity) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "AddressBookManager";
    }
}
