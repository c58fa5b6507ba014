/*
 * Places a module called QRCodeFeature on the bridge; it declares no methods, so JavaScript can
 * only see that it exists.
 */
package com.teldelin;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

public class QRCodeFeature extends ReactContextBaseJavaModule {

    public QRCodeFeature(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "QRCodeFeature";
    }
}
