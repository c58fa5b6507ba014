/*
 * Registers RNOverlayView with React Native under the name "RNOverlay"; it declares no props or
 * child handling of its own.
 */
package com.teldelin.RNOverlay;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;

public class RNOverlayManager extends ViewGroupManager<RNOverlayView> {
    @Override
    protected RNOverlayView createViewInstance(ThemedReactContext reactContext) {
        return new RNOverlayView(reactContext);
    }

    @Override
    public String getName() {
        return "RNOverlay";
    }

    public RNOverlayManager(ReactApplicationContext reactContext) {
    }
}
