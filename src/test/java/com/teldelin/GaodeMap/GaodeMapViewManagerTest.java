/*
 * Robolectric test of the POIInfo prop on the AMap 2D map view. The test starts a React context
 * with no native modules, creates the view through its manager and attaches it to the activity. It
 * then sets POIInfo twice. Only the second point is expected as the camera target, at zoom 15,
 * with exactly one marker on it, so a later POIInfo replaces the earlier marker instead of adding
 * a second one.
 */
package com.teldelin.GaodeMap;

import android.app.Activity;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.teldelin.ReactTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class GaodeMapViewManagerTest {

    @Test
    public void poiInfoCentresTheMapOnOneMarker() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // A one-element array lets the lambda hand the context out, because a local captured by a
        // lambda must be effectively final.
        final ReactApplicationContext[] context = new ReactApplicationContext[1];
        ReactTestSupport.start(activity, ctx -> {
            context[0] = ctx;
            return new NativeModule[0];
        });
        // as React Native's UI manager makes the view and hands it the props JavaScript set
        GaodeMapViewManager manager = new GaodeMapViewManager();
        GaodeMapView view = manager.createView(new ThemedReactContext(context[0], activity), null);
        activity.setContentView(view);
        JavaOnlyMap props = new JavaOnlyMap();
        props.putMap("POIInfo", JavaOnlyMap.of("latitude", 31.2304, "longitude", 121.4737));
        manager.updateProperties(view, new ReactStylesDiffMap(props));
        // The same props map is reused with POIInfo overwritten, so the second diff carries only
        // the new point.
        props.putMap("POIInfo", JavaOnlyMap.of("latitude", 39.9087, "longitude", 116.3975));
        manager.updateProperties(view, new ReactStylesDiffMap(props));
        ReactTestSupport.idle();

        AMap map = ((MapView) view.getChildAt(0)).getMap();
        LatLng target = map.getCameraPosition().target;
        // Coordinates are compared within 1e-4 degrees and zoom within 0.01, so rounding in the
        // map's camera doesn't fail the check.
        assertEquals(39.9087, target.latitude, 1e-4);
        assertEquals(116.3975, target.longitude, 1e-4);
        assertEquals(15, map.getCameraPosition().zoom, 0.01);
        List<Marker> markers = map.getMapScreenMarkers();
        // One marker after two POIInfo updates shows that the first point's marker was removed.
        assertEquals(1, markers.size());
        assertEquals(39.9087, markers.get(0).getPosition().latitude, 1e-4);

        // The host is paused before the view is dropped, in the order these calls reach a view
        // when its screen is left.
        context[0].onHostPause();
        manager.onDropViewInstance(view);
    }
}
