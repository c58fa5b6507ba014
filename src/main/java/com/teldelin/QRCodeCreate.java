/*
 * Registers QRCodeCreate with the React Native bridge as a module that carries no callable
 * methods.
 */
package com.teldelin;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

public class QRCodeCreate extends ReactContextBaseJavaModule {

    public QRCodeCreate(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "QRCodeCreate";
    }
}
