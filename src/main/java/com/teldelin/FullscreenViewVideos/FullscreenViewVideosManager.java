/*
 * Registers the FullscreenViewVideos native view with React Native, creating a
 * FullscreenViewVideosView for each instance and passing its src prop straight to setSrc.
 */
package com.teldelin.FullscreenViewVideos;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

public class FullscreenViewVideosManager extends SimpleViewManager<FullscreenViewVideosView> {


    @Override
    protected FullscreenViewVideosView createViewInstance(ThemedReactContext reactContext) {
        return new FullscreenViewVideosView(reactContext);
    }

    @Override
    public String getName() {

        return "FullscreenViewVideos";
    }

    public FullscreenViewVideosManager(ReactApplicationContext reactContext) {
    }

    /**
     * The src map selects either a video or an image; FullscreenViewVideosView.setSrc reads its
     * keys.
     */
    @ReactProp(name = "src")
    public void setSrc(FullscreenViewVideosView view, ReadableMap src) {
        view.setSrc(src);
    }
}
