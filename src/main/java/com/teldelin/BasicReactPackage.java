/*
 * Builds fresh lists of seven native modules and six view managers each time React Native asks the
 * package for them, and builds every module on the context passed in. No JavaScript modules are
 * added, and nothing is cached between calls.
 */
package com.teldelin;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.camera.CameraRollManager;
import com.facebook.react.modules.camera.ImageEditingManager;
import com.facebook.react.modules.camera.ImageStoreManager;
import com.facebook.react.modules.datepicker.DatePickerDialogModule;
import com.facebook.react.modules.image.ImageLoaderModule;
import com.facebook.react.modules.statusbar.StatusBarModule;
import com.facebook.react.modules.timepicker.TimePickerDialogModule;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.react.views.art.ARTRenderableViewManager;
import com.facebook.react.views.art.ARTSurfaceViewManager;
import com.facebook.react.views.recyclerview.RecyclerViewBackedScrollViewManager;
import com.facebook.react.views.slider.ReactSliderManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The modules and view managers of React Native's MainReactPackage that TeldelinReactPackage
 * doesn't register itself (two modules of one name are refused).
 */
public class BasicReactPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Arrays.asList returns a fixed-size list, so a caller that tries to add or remove modules
        // gets an exception; every module here is built on the same reactContext.
        return Arrays.<NativeModule>asList(
                new CameraRollManager(reactContext),
                new DatePickerDialogModule(reactContext),
                new ImageEditingManager(reactContext),
                new ImageLoaderModule(reactContext),
                new ImageStoreManager(reactContext),
                new StatusBarModule(reactContext),
                new TimePickerDialogModule(reactContext));
    }

    @Override
    public List<Class<? extends JavaScriptModule>> createJSModules() {
        // An empty list rather than null lets the caller iterate without a null check.
        return Collections.emptyList();
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // The three ART renderable managers come from static factory methods rather than
        // constructors, and none of the six managers takes the context; this list is fixed-size as
        // well.
        return Arrays.<ViewManager>asList(
                ARTRenderableViewManager.createARTGroupViewManager(),
                ARTRenderableViewManager.createARTShapeViewManager(),
                ARTRenderableViewManager.createARTTextViewManager(),
                new ARTSurfaceViewManager(),
                new ReactSliderManager(),
                new RecyclerViewBackedScrollViewManager());
    }
}
