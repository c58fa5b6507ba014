/*
 * A FrameLayout that hosts a full-size 2D AMap MapView, with gestures on and the on-screen
 * compass, location, scale and zoom controls off, and that shows a single marker at a point set
 * from React. The host's resume, pause and destroy events are forwarded to the MapView. The marker
 * is created on the first setPOIInfo call and only moved by later calls, so at most one marker
 * exists.
 */
package com.teldelin.GaodeMap;

import android.content.Context;
import android.widget.FrameLayout;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.UiSettings;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.teldelin.R;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReadableMap;

public class GaodeMapView extends FrameLayout implements LifecycleEventListener {

    private MapView mMapView;
    private Marker mRegeoMarker;
    private AMap mAMap;

    public GaodeMapView(Context context) {
        super(context);
        init();
    }

    private void init() {
        mMapView = new MapView(getContext());
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        mMapView.setLayoutParams(lp);
        addView(mMapView);
        // The MapView must get onCreate before getMap is used. Null is passed because no saved
        // state is restored here.
        mMapView.onCreate(null);
        mAMap = mMapView.getMap();
        UiSettings uiSettings = mAMap.getUiSettings();
        uiSettings.setAllGesturesEnabled(true);
        uiSettings.setCompassEnabled(false);
        uiSettings.setMyLocationButtonEnabled(false);
        uiSettings.setScaleControlsEnabled(false);
        uiSettings.setZoomControlsEnabled(false);
        uiSettings.setZoomGesturesEnabled(true);
    }

    public void setPOIInfo(ReadableMap POIInfo) {
        // The map must carry "latitude" and "longitude" as numbers.
        double latitude = POIInfo.getDouble("latitude");
        double longitude = POIInfo.getDouble("longitude");

        LatLng latLng = new LatLng(latitude, longitude);
        // Jumps straight to the point at zoom level 15 with no animation.
        mAMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
        if (mRegeoMarker == null) {
            // An anchor of (0, 1) puts the icon's bottom-left corner on the coordinate.
            mRegeoMarker = mAMap.addMarker(new MarkerOptions()
                    .anchor(0, 1)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.search_location)));
        }
        mRegeoMarker.setPosition(latLng);
    }

    @Override
    public void onHostResume() {
        mMapView.onResume();
    }

    @Override
    public void onHostPause() {
        mMapView.onPause();
    }

    @Override
    public void onHostDestroy() {
        mMapView.onDestroy();
    }

}
