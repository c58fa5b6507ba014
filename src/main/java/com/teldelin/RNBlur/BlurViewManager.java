/*
 * Registers BlurView with React Native under the name "BlurView" and maps JavaScript child indices
 * onto native ones, skipping the blur image at index 0. The blurType prop is passed straight to
 * the view.
 */
package com.teldelin.RNBlur;

import android.view.View;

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

    // the view's own blur image is child 0; JavaScript's children follow it
    @Override
    public void addView(BlurView parent, View child, int index) {
        // JavaScript index 0 becomes native index 1, the first slot after the blur image.
        parent.addView(child, index + 1);
    }

    @Override
    public int getChildCount(BlurView parent) {
        // With only the blur image present this reports 0 children to React.
        return parent.getChildCount() - 1;
    }

    @Override
    public View getChildAt(BlurView parent, int index) {
        return parent.getChildAt(index + 1);
    }

    @Override
    public void removeViewAt(BlurView parent, int index) {
        parent.removeViewAt(index + 1);
    }

    @ReactProp(name = "blurType")
    public void setBlurType(BlurView view, String blurType) {
        view.setBlurType(blurType);
    }
}
