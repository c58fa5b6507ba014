package com.teldelin.RNBlur;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;
import com.facebook.react.uimanager.annotations.ReactProp;

public class BlurViewManager extends ViewGroupManager<BlurView> {

    @Override
    protected BlurView createViewInstance(ThemedReactContext reactContext) {
        return new BlurView(reactContext);
    }

    @Override
    public String getName() {
        return "BlurView";
    }

    public BlurViewManager(ReactApplicationContext reactContext) {
    }

    @ReactProp(name = "blurType")
    public void setBlurType(BlurView view, String blurType) {
        view.setBlurType(blurType);
    }
}
