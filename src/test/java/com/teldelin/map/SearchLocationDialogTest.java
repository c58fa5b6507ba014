/*
 * Tests the keyword search dialog opened from the map screen's search bar. Typing starts a place
 * search around the current location once the input has been still for a while. A tapped result is
 * sent as the map screen's own result, and before any location arrives, typing searches nothing.
 * open clicks the search bar and finds the dialog by its tag. The dialog's private search and
 * listener fields are read through reflection.
 */
package com.teldelin.map;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiSearch;
import com.teldelin.R;
import com.teldelin.ReactTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchLocationDialogTest {

    static SearchLocationDialog open(GaodeMapActivity activity) {
        activity.findViewById(R.id.map_layout_search).performClick();
        ReactTestSupport.idle();
        return (SearchLocationDialog) activity.getSupportFragmentManager().findFragmentByTag("SearchLocationDialog");
    }

    @Test
    public void searchLooksForTheKeywordAroundTheFixAndATappedPlaceIsSent() throws Exception {
        GaodeMapActivity activity = GaodeMapActivityTest.openWithFix(true);
        SearchLocationDialog dialog = open(activity);
        ((EditText) dialog.getView().findViewById(R.id.dialog_search_location_et)).setText("咖啡");
        // After 400 ms of virtual time no search exists yet, and after 100 ms more it does. The
        // typing delay therefore lies above 400 and at most 500 ms.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        assertNull(ReflectionHelpers.getField(dialog, "mPoiSearch")); // waits for the typing to stop
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        PoiSearch search = ReflectionHelpers.getField(dialog, "mPoiSearch");
        assertEquals("咖啡", search.getQuery().getQueryString());
        // The keyword search is bounded around the map screen's current location.
        assertEquals(activity.mLongitude, search.getBound().getCenter().getLongitude(), 1e-9);

        // what AMap's server answers (offline the search fails and the list stays empty)
        PoiItem cafe = new PoiItem("B0002", new LatLonPoint(39.9120, 116.4010), "咖啡馆", "王府井大街2号");
        // The listener is fed a one-item reply directly, as in the map screen test.
        PoiSearch.OnPoiSearchListener listener = ReflectionHelpers.getField(dialog, "mOnPoiSearchListener");
        listener.onPoiSearched(GaodeMapActivityTest.answer(search, cafe), 1000);
        ListView list = dialog.getView().findViewById(R.id.dialog_search_location_list_surround);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // Idles so that the dialog's handling of the tap has reached the host activity before its
        // result is read.
        ReactTestSupport.idle();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent data = shadowOf(activity).getResultIntent();
        assertEquals(39.9120, data.getDoubleExtra(GaodeMapActivity.LATITUDE, 0), 1e-9);
        assertEquals("王府井大街2号", data.getStringExtra(GaodeMapActivity.ADDRESS));
        assertEquals("咖啡馆", data.getStringExtra(GaodeMapActivity.PLACE));
    }

    @Test
    public void beforeTheFirstFixTypingSearchesNothingAndCancelSendsNothing() throws Exception {
        GaodeMapActivity activity = GaodeMapActivityTest.openWithFix(false);
        SearchLocationDialog dialog = open(activity);
        ((EditText) dialog.getView().findViewById(R.id.dialog_search_location_et)).setText("咖啡");
        // A whole second is well past the typing delay, yet with no location there is still no
        // search.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNull(ReflectionHelpers.getField(dialog, "mPoiSearch"));

        dialog.getView().findViewById(R.id.dialog_search_location_btn_cancel).performClick();
        ReactTestSupport.idle();
        // Cancel must bring the map screen's search bar back and leave the screen open.
        assertEquals(android.view.View.VISIBLE, activity.findViewById(R.id.map_layout_search).getVisibility());
        assertTrue(!activity.isFinishing());
    }
}
