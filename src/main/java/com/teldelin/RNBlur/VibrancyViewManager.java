/*
 * Registers VibrancyView with React Native under the name "VibrancyView"; it declares no props or
 * child handling of its own.
 */
package com.teldelin.RNBlur;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;

public class VibrancyViewManager extends ViewGroupManager<VibrancyView> {

    @Override
    protected VibrancyView createViewInstance(ThemedReactContext reactContext) {
        return new VibrancyView(reactContext);
    }

    @Override
    public String getName() {
        return "VibrancyView";
    }

    public VibrancyViewManager(ReactApplicationContext reactContext) {
    }
}
