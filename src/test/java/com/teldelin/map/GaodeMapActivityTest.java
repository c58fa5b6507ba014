/*
 * Tests the location picker's map screen. Once a GPS location arrives, it searches for nearby
 * places around it, and send returns either a tapped place or, after a drag, the map centre as the
 * activity result. openWithFix starts a React host with GaodeMapManager, opens the screen with no
 * extras and feeds simulated GPS locations. answer builds a one-item PoiResult, so a test can hand
 * the activity's search listener the server's reply directly. SearchLocationDialogTest reuses both
 * helpers.
 */
package com.teldelin.map;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.facebook.react.bridge.NativeModule;
import com.teldelin.GaodeMap.GaodeMapManager;
import com.teldelin.R;
import com.teldelin.ReactTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GaodeMapActivityTest {

    /** Opens the screen as the chat keyboard's location button does (no extras) and feeds GPS fixes until one is in. */
    static GaodeMapActivity openWithFix(boolean fix) throws InterruptedException {
        // A plain host activity carries the React bridge, with GaodeMapManager registered before
        // the map screen opens.
        Activity main = Robolectric.setupActivity(Activity.class);
        ReactTestSupport.start(main, ctx -> new NativeModule[]{new GaodeMapManager(ctx)});
        GaodeMapActivity activity = Robolectric.buildActivity(GaodeMapActivity.class,
                new Intent(main, GaodeMapActivity.class)).setup().get();
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        Location gps = new Location(LocationManager.GPS_PROVIDER);
        gps.setLatitude(39.9087);
        gps.setLongitude(116.3975);
        gps.setAccuracy(10);
        // A negative mLatitude stands for "no location yet", so the loop stops as soon as one is
        // taken, or after 100 rounds. With false it never runs, leaving the screen without a
        // location.
        for (int i = 0; fix && i < 100 && activity.mLatitude < 0; i++) {
            // Each round stamps the location with the current wall and elapsed time, so every
            // simulated location is a fresh one.
            gps.setTime(System.currentTimeMillis());
            gps.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(lm).simulateLocation(gps);
            // Runs the main looper over 500 ms of virtual time for posted location callbacks, then
            // sleeps briefly in real time for anything not run by that looper.
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            Thread.sleep(30);
        }
        return activity;
    }

    static PoiResult answer(PoiSearch search, PoiItem item) {
        ArrayList<PoiItem> items = new ArrayList<>();
        items.add(item);
        // Built from the search's own query and bound, so it reads as the answer to exactly that
        // search.
        return PoiResult.createPagedResult(search.getQuery(), search.getBound(), null, null, 30, 1, items);
    }

    @Test
    public void aFixSearchesAroundItAndSendReturnsTheTappedPlace() throws Exception {
        GaodeMapActivity activity = openWithFix(true);
        // the SDK hands the GPS fix on in AMap's coordinates (GCJ-02), a few hundred metres off
        assertEquals(39.9087, activity.mLatitude, 0.01);
        assertEquals(116.3975, activity.mLongitude, 0.01);
        PoiSearch search = activity.mPoiSearch;
        assertTrue(search.getQuery().getCategory().contains("餐饮服务"));
        // The search must be centred on the received latitude with a 1000 m range.
        assertEquals(activity.mLatitude, search.getBound().getCenter().getLatitude(), 1e-9);
        assertEquals(1000, search.getBound().getRange());

        // what AMap's server answers (offline the search fails and the list stays empty)
        PoiItem cafe = new PoiItem("B0001", new LatLonPoint(39.9110, 116.3990), "星巴克", "东长安街1号");
        activity.mOnPoiSearchListener.onPoiSearched(answer(search, cafe), 1000);
        ListView list = activity.findViewById(R.id.map_list_surround);
        // Row 0 is made through the adapter and clicked directly, since performItemClick needs a
        // row view to pass on.
        View row = list.getAdapter().getView(0, null, list);
        list.performItemClick(row, 0, 0);
        assertEquals("星巴克", ((TextView) activity.findViewById(R.id.map_tv_selected_location)).getText().toString());
        // The extra info line ends with the distance in metres followed by the place's address.
        assertTrue(((TextView) activity.findViewById(R.id.map_tv_extra_info)).getText().toString().endsWith("米 | 东长安街1号"));

        activity.findViewById(R.id.map_btn_send).performClick();
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        Intent data = shadow.getResultIntent();
        assertEquals(39.9110, data.getDoubleExtra(GaodeMapActivity.LATITUDE, 0), 1e-9);
        assertEquals(116.3990, data.getDoubleExtra(GaodeMapActivity.LONGITUDE, 0), 1e-9);
        assertEquals("东长安街1号", data.getStringExtra(GaodeMapActivity.ADDRESS));
        assertEquals("星巴克", data.getStringExtra(GaodeMapActivity.PLACE));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutAnAddressSendWaitsAndAfterADragReturnsTheMapCentre() throws Exception {
        GaodeMapActivity activity = openWithFix(true);
        ShadowActivity shadow = shadowOf(activity);
        // offline the fix has no address (AMap's servers give it): send has nothing to return
        activity.findViewById(R.id.map_btn_send).performClick();
        assertNull(shadow.getResultIntent());

        View map = activity.findViewById(R.id.map_mapView);
        long t = SystemClock.uptimeMillis();
        // Drags from (100, 100) to (160, 160), idling after each event so the map handles it
        // before the next.
        int[][] moves = {{MotionEvent.ACTION_DOWN, 100}, {MotionEvent.ACTION_MOVE, 160}, {MotionEvent.ACTION_UP, 160}};
        for (int[] move : moves) {
            map.dispatchTouchEvent(MotionEvent.obtain(t, t, move[0], move[1], move[1], 0));
            ReactTestSupport.idle();
        }
        assertEquals(View.VISIBLE, activity.mIvCenterMarker.getVisibility());
        assertEquals("这个位置", activity.mTvCurrentLocation.getText().toString());

        activity.findViewById(R.id.map_btn_send).performClick();
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        Intent data = shadow.getResultIntent();
        // The returned point is the new map centre, which a 60-pixel drag keeps within 0.01° of
        // the received location.
        assertEquals(activity.mLatitude, data.getDoubleExtra(GaodeMapActivity.LATITUDE, 0), 0.01);
        assertEquals(activity.mLongitude, data.getDoubleExtra(GaodeMapActivity.LONGITUDE, 0), 0.01);
        assertEquals("这个位置", data.getStringExtra(GaodeMapActivity.PLACE));
    }
}
