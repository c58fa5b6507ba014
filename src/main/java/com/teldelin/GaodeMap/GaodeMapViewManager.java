/*
 * Exposes GaodeMapView to React Native under the name "GaodeMapView" and passes its POIInfo prop
 * straight to the view. Each new view is registered for the React context's lifecycle events, and
 * when React drops it the view is unregistered and its map destroyed.
 */
package com.teldelin.GaodeMap;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

public class GaodeMapViewManager extends SimpleViewManager<GaodeMapView> {
    @Override
    public String getName() {
        return "GaodeMapView";
    }

    @Override
    public GaodeMapView createViewInstance(ThemedReactContext reactContext) {
        GaodeMapView mapView = new GaodeMapView(reactContext);
        reactContext.addLifecycleEventListener(mapView);
        return mapView;
    }

    @ReactProp(name = "POIInfo")
    public void setPOIInfo(GaodeMapView mapView, ReadableMap POIInfo) {
        mapView.setPOIInfo(POIInfo);
    }

    @Override
    public void onDropViewInstance(GaodeMapView mapView) {
        ((ThemedReactContext) mapView.getContext())
                .removeLifecycleEventListener(mapView);
        // The listener was just removed, so the host destroy event can no longer reach this view,
        // and the map has to be destroyed directly here.
        mapView.onHostDestroy();
    }
}
