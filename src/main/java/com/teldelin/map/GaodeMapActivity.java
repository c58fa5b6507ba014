/*
 * Map screen that lets the user pick a location and returns it to the caller as a result intent. A
 * location fix arrives through activate(), which updates the stored coordinates, moves the map's
 * own-location dot and starts a nearby POI search that fills the list adapter. The user can tap a
 * list row (shows a marker), drag the map (shows a fixed center pin), or pick from the search
 * dialog. sendScreenShot() then chooses one of these sources and finishes with RESULT_OK. The
 * selected POI, the center-pin visibility and the current-location button together track which
 * selection mode is active.
 */
package com.teldelin.map;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.UiSettings;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.MyLocationStyle;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.teldelin.GaodeMap.GaodeMapUtils;
import com.teldelin.R;

import java.util.ArrayList;
import java.util.List;

public class GaodeMapActivity extends FragmentActivity implements View.OnClickListener, AdapterView.OnItemClickListener,
	LocationSource, AMap.OnMapTouchListener {

	/**
	 * Extra keys read back by the caller from the result intent built in sendScreenShot().
	 */
	public final static String LATITUDE		= "latitude";
	public final static String LONGITUDE	= "longitude";
	public final static String ADDRESS		= "address";
	public final static String PLACE		= "place";
	public static final String SCREEN_SHOT_PATH = "screenShotPath"; 
	
	/**
	 * Stays -1 until the first successful fix; the recenter and send paths test the sign of these
	 * values to decide whether a fix exists.
	 */
	double mLatitude	= -1;
	double mLongitude	= -1;
	String mAddress;
	String mPlace;
	
	
	private static final int DEFAULT_ZOOM_LEVEL = 15;
	
	private MapView 	mMapView;
	private AMap 		mAMap;
	private ImageButton	mBtnCurrentLocation;
	private ImageView	mIvIconLocation;
	private View		mLayoutSearch;
	TextView			mTvCurrentLocation;
	private TextView	mTvSelectedLocation;
	private TextView	mTvExtraInfo;
	ImageView			mIvCenterMarker;
	private PoiItem		mSelectedPoiItem;
	private Marker		mMarker;
	
	/**
	 * Replaced wholesale by each search result and handed to the adapter, so a list row's position
	 * indexes this list directly in onItemClick.
	 */
	private List<PoiItem> mPoiItems = new ArrayList<PoiItem>();
	GaodeMapLocationAdapter mAdaptor;
	
	private AMapLocationClient mLocationClient;
	LocationSource.OnLocationChangedListener mOnLocationChangedListener;
	
	/**
	 * Reused across gestures; set on ACTION_DOWN and compared against on ACTION_MOVE to tell a
	 * drag from a tap.
	 */
	private PointF mTouchDownPosition;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gaodemap);
		
		initBtns();
		
		// The map is set up before the text views are looked up, and setMyLocationEnabled inside
		// initMap is what triggers activate().
		initMap(savedInstanceState);
		
		mTvCurrentLocation = (TextView)findViewById(R.id.map_tv_current_location);
		mTvSelectedLocation = (TextView)findViewById(R.id.map_tv_selected_location);
		mTvSelectedLocation.setVisibility(View.GONE);
		mTvExtraInfo = (TextView)findViewById(R.id.map_tv_extra_info);
		mTvExtraInfo.setVisibility(View.GONE);
		mIvIconLocation = (ImageView)findViewById(R.id.map_iv_icon_location);
		
		ListView lvSearchResult = (ListView)findViewById(R.id.map_list_surround);
		lvSearchResult.setOnItemClickListener(this);
		mAdaptor = new GaodeMapLocationAdapter();
		lvSearchResult.setAdapter(mAdaptor);
	}
	
	private void initBtns() {
		Button btnCancel = (Button) findViewById(R.id.map_btn_cancel);
		btnCancel.setOnClickListener(this);
		Button btnSend = (Button) findViewById(R.id.map_btn_send);
		btnSend.setOnClickListener(this); 
		mBtnCurrentLocation = (ImageButton)findViewById(R.id.map_btn_current_location);
		mBtnCurrentLocation.setOnClickListener(this);
		mBtnCurrentLocation.setVisibility(View.GONE);
		
		mLayoutSearch = findViewById(R.id.map_layout_search);
		mLayoutSearch.setOnClickListener(this);
	}
	
	private void initMap(Bundle savedInstanceState) {
		mMapView = (MapView) findViewById(R.id.map_mapView);
		// MapView needs its onCreate forwarded before getMap() is used; the other lifecycle
		// callbacks below forward the same way.
		mMapView.onCreate(savedInstanceState);
		
		mAMap = mMapView.getMap();
		mAMap.moveCamera(CameraUpdateFactory.zoomTo(DEFAULT_ZOOM_LEVEL));
		mAMap.setLocationSource(this);
		mAMap.setMyLocationEnabled(true);
		mAMap.setOnMapTouchListener(this);
		
		MyLocationStyle myLocationStyle = new MyLocationStyle();
		myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(R.drawable.current_location)); 
		// Alpha 80 of 255 gives roughly 31% opacity for the accuracy circle and its outline.
		myLocationStyle.strokeColor(Color.argb(80, 38, 161, 255));
		myLocationStyle.radiusFillColor(Color.argb(80, 38, 161, 255));
		myLocationStyle.strokeWidth(1);
		mAMap.setMyLocationStyle(myLocationStyle);
		
		UiSettings uiSettings = mAMap.getUiSettings();
		uiSettings.setAllGesturesEnabled(true);
		uiSettings.setCompassEnabled(false);
		uiSettings.setMyLocationButtonEnabled(false);
		uiSettings.setScaleControlsEnabled(false);
		uiSettings.setZoomControlsEnabled(false);
		uiSettings.setZoomGesturesEnabled(true);
		
		// Anchor (0, 1) puts the icon's bottom-left corner on the coordinate; the marker stays
		// hidden until a list row is picked.
		mMarker = mAMap.addMarker(new MarkerOptions().anchor(0f, 1f)
			.icon(BitmapDescriptorFactory.fromResource(R.drawable.search_location)));
		mMarker.setVisible(false);
		
		mIvCenterMarker = (ImageView)findViewById(R.id.map_iv_center_marker);
	}

	@Override
	public void onClick(final View v) {
		switch(v.getId()) {
		case R.id.map_btn_cancel:
			finish();
			break;
		case R.id.map_btn_send:
			sendScreenShot();
			break;
		case R.id.map_layout_search:
			showSearchDialog();
			break;
		case R.id.map_btn_current_location: // 当前位置
			// Does nothing before the first fix. Otherwise it leaves any list or drag selection,
			// recenters on the fix and restores the current-address label.
			if (mLatitude > 0 && mLongitude > 0) {
				if (mSelectedPoiItem != null) {
					mSelectedPoiItem = null;
					mMarker.setVisible(false);
				}

				mIvCenterMarker.setVisibility(View.GONE);

				LatLng ll = new LatLng(mLatitude, mLongitude);
				mAMap.animateCamera(CameraUpdateFactory
						.newLatLngZoom(ll, DEFAULT_ZOOM_LEVEL));

				mBtnCurrentLocation.setVisibility(View.GONE);

				mTvCurrentLocation.setVisibility(View.VISIBLE);
				mTvCurrentLocation.setText(mAddress);

				mTvSelectedLocation.setVisibility(View.GONE);
				mTvExtraInfo.setVisibility(View.GONE);
				mIvIconLocation.setImageResource(R.drawable.map_arrow);
			}
			break;
		}
	}
	
	@Override
	public Resources getResources() {
		// Each call resets the configuration to defaults before returning. Resources therefore
		// resolve with default settings such as a font scale of 1, whatever the device
		// configuration holds.
		Resources res = super.getResources();    
		Configuration config= new Configuration();    
		config.setToDefaults();    
		res.updateConfiguration(config,res.getDisplayMetrics() );   
		return res;
	}
	
	private void showSearchDialog() {
		// The search bar is hidden while the dialog is open and shown again on dismiss; a picked
		// POI is returned at once without further confirmation.
		mLayoutSearch.setVisibility(View.GONE);
		SearchLocationDialog dialog = new SearchLocationDialog();
		Bundle bundle = new Bundle();
		bundle.putDouble("Latitude", mLatitude);
		bundle.putDouble("Longitude", mLongitude);
		dialog.setArguments(bundle);
		dialog.setOnDismissListener(new SearchLocationDialog.OnDismissListener() {
			@Override
			public void onDismiss(PoiItem selectedPoiItem) {
				mLayoutSearch.setVisibility(View.VISIBLE);
				
				if (selectedPoiItem != null) {
					mSelectedPoiItem = selectedPoiItem;
					sendScreenShot();
				}
			}
		});
		dialog.show(getSupportFragmentManager(), "SearchLocationDialog");
	}
	
	/**
	 * Picks the location to return in priority order: a selected POI, then the map center if the
	 * center pin is showing, then the last fix. In the center case the address stays empty and
	 * only the place label is set; in the fix case it returns early if no fix or address exists
	 * yet.
	 */
	private void sendScreenShot() {
		double latitude, longitude;
		String strAddress = "", strPlace = "";
		if (mSelectedPoiItem != null) {
			latitude = mSelectedPoiItem.getLatLonPoint().getLatitude();
			longitude = mSelectedPoiItem.getLatLonPoint().getLongitude();
			strAddress = mSelectedPoiItem.getSnippet();
			strPlace = mSelectedPoiItem.getTitle();
		}
		else if (mIvCenterMarker.getVisibility() == View.VISIBLE) {
			CameraPosition position = mAMap.getCameraPosition();
			latitude = position.target.latitude;
			longitude = position.target.longitude;
			strPlace = "这个位置";
			// The pin is hidden before the final coordinate check, so it disappears even if that
			// check returns early.
			mIvCenterMarker.setVisibility(View.GONE);
		}
		else {			
			if (mLatitude < 0 || mLongitude < 0 || TextUtils.isEmpty(mAddress)) {
				return;
			}

			latitude = mLatitude;
			longitude = mLongitude;

			strAddress = mAddress;
			strPlace = mPlace;
		}
		
		// The POI and center branches reach here without an earlier sign check, so this test
		// covers them too.
		if (latitude < 0 || longitude < 0) {
			return;
		}
		
		Intent intent = new Intent();
		intent.putExtra(LATITUDE, latitude);
		intent.putExtra(LONGITUDE, longitude);
		intent.putExtra(ADDRESS, strAddress);
		intent.putExtra(PLACE, strPlace);
		setResult(RESULT_OK, intent);
		finish();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		mMapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mMapView.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mMapView.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mMapView.onDestroy();

		// The client may already have been released by deactivate(), hence the null check.
		if (mLocationClient != null) {
			mLocationClient.stopLocation();
			mLocationClient.onDestroy();
			mLocationClient = null;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Switches the panel into selected-POI mode: recenter button shown, current label replaced
		// by the row's address and extra info, center pin hidden.
		if (mBtnCurrentLocation.getVisibility() == View.GONE) {
			mBtnCurrentLocation.setVisibility(View.VISIBLE);
		}
		
		if (mTvCurrentLocation.getVisibility() == View.VISIBLE) {
			mTvCurrentLocation.setVisibility(View.GONE);
		}
		
		if (mTvSelectedLocation.getVisibility() == View.GONE) {
			mTvSelectedLocation.setVisibility(View.VISIBLE);
		}
		
		if (mTvExtraInfo.getVisibility() == View.GONE) {
			mTvExtraInfo.setVisibility(View.VISIBLE);
		}
		
		if (mIvCenterMarker.getVisibility() == View.VISIBLE) {
			mIvCenterMarker.setVisibility(View.GONE);
		}
		
		mIvIconLocation.setImageResource(R.drawable.search_location);
		
		// The row texts come from the row view's ViewHolder tag, while the coordinates come from
		// mPoiItems at the same position.
		GaodeMapLocationAdapter.ViewHolder holder = (GaodeMapLocationAdapter.ViewHolder)view.getTag();
		mTvSelectedLocation.setText(holder.mTvAddress.getText());
		mTvExtraInfo.setText(holder.mTvExtraInfo.getText());
		
		mSelectedPoiItem = mPoiItems.get(position);
		LatLonPoint latLng = mSelectedPoiItem.getLatLonPoint();
		LatLng ll = new LatLng(latLng.getLatitude(), latLng.getLongitude());
		mAMap.animateCamera(CameraUpdateFactory.newLatLngZoom(ll, DEFAULT_ZOOM_LEVEL));
		
		mMarker.setVisible(true);
		mMarker.setPosition(ll);
	}

	@Override
	public void activate(LocationSource.OnLocationChangedListener onLocationChangedListener) {
		mOnLocationChangedListener = onLocationChangedListener;
		// The client is built only once; later activations while it exists just swap in the new
		// listener.
		if (mLocationClient == null) {
			mLocationClient = new AMapLocationClient(this);
			mLocationClient.setLocationListener(new AMapLocationListener() {
				@Override
				public void onLocationChanged(AMapLocation amapLocation) {
					// Fixes are ignored unless the map listener is set. A failed fix shows a short
					// toast and leaves the stored location unchanged.
					if (mOnLocationChangedListener != null && amapLocation != null) {
						if (amapLocation.getErrorCode() == AMapLocation.LOCATION_SUCCESS) {
							mLatitude = amapLocation.getLatitude();
							mLongitude = amapLocation.getLongitude();
							// Address label is district and road joined with no separator; the
							// full address becomes the place label.
							mAddress = amapLocation.getDistrict() + amapLocation.getRoad();
							mPlace = amapLocation.getAddress();

							mAdaptor.setCurrentLocation(mLatitude, mLongitude);
							// The label is only updated while not in drag mode, where it shows the
							// fixed center text instead.
							if (mIvCenterMarker.getVisibility() == View.GONE) { // 判断是否显示当前位置，如果是，则更新当前位置
								mTvCurrentLocation.setText(mAddress);
							}
							
							mOnLocationChangedListener.onLocationChanged(amapLocation); // 将marker移动到当前位置，此处蓝点图标是放置在这里实现的

							// Each successful fix starts a new search: empty keyword, category
							// from GaodeMapUtils, first page of up to 30 results, within 1000 m of
							// the fix.
							PoiSearch.Query query = new PoiSearch.Query("", GaodeMapUtils.getInstance()
									.getCategory());
							query.setPageSize(30);
							query.setPageNum(0);
							PoiSearch poiSearch;
							// Detaches the shared listener from the previous search before
							// replacing it, so results from an earlier fix stop reaching the
							// adapter.
							if (mPoiSearch != null) {
								mPoiSearch.setOnPoiSearchListener(null);
							}
							mPoiSearch = poiSearch = new PoiSearch(GaodeMapActivity.this,
									query);

							poiSearch.setBound(new PoiSearch.SearchBound(new LatLonPoint(
									mLatitude, mLongitude), 1000));
							poiSearch.setOnPoiSearchListener(mOnPoiSearchListener);
							poiSearch.searchPOIAsyn();
						} else {
							Toast.makeText(GaodeMapActivity.this, "定位失败",
									Toast.LENGTH_SHORT).show();
						}
					}
				}
			});
			
			AMapLocationClientOption option = new AMapLocationClientOption();
			option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
			mLocationClient.setLocationOption(option);
			mLocationClient.startLocation();
		}
	}

	@Override
	public void deactivate() {
		// Releasing and nulling the client lets a later activate() build a fresh one.
		if (mLocationClient != null) {
			mLocationClient.stopLocation();
			mLocationClient.onDestroy();
			mLocationClient = null;
		}
	}
	
	PoiSearch mPoiSearch;
	PoiSearch.OnPoiSearchListener mOnPoiSearchListener = new PoiSearch.OnPoiSearchListener() {
		@Override
		public void onPoiSearched(PoiResult poiResult, int resultCode) {
			// Failed searches and null results keep the previous list.
			if (resultCode == AMapException.CODE_AMAP_SUCCESS) {
				if (poiResult != null) {
					mPoiItems = poiResult.getPois();
					mAdaptor.setPoiItems(mPoiItems);
					mAdaptor.notifyDataSetChanged();
				}
			}
		}

		@Override
		public void onPoiItemSearched(PoiItem poiItem, int resultCode) {}
	};

	@Override
	public void onTouch(MotionEvent event) {
		// While the center pin is showing, drag mode is already active and touches are not
		// tracked.
		if (mIvCenterMarker.getVisibility() == View.VISIBLE) { // 地图手势操作已经生效
			return;
		}
		
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (mTouchDownPosition == null) {
				mTouchDownPosition = new PointF(event.getX(), event.getY());
			}
			else {
				mTouchDownPosition.set(event.getX(), event.getY());
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// A move counts as a drag once it strays 30 px or more on either axis. Down at (100,
			// 100), move to (120, 135): dy = 35, so drag mode starts.
			if (Math.abs(event.getX() - mTouchDownPosition.x) < 30
				&& Math.abs(event.getY() - mTouchDownPosition.y) < 30) {
				break;
			}
			showCenterMarker();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Enters drag mode: the pin marks the map center, the label reads the fixed center text, and
	 * any POI selection and its marker are cleared.
	 */
	private void showCenterMarker() {
		// Zero top padding means the padding has not been set yet, so it is computed only once.
		if (mIvCenterMarker.getPaddingTop() == 0) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Decodes only the bounds, which gives the icon size without loading the bitmap. For
			// an icon 48 px wide the left padding becomes 24, and the top padding offsets by the
			// map view's top.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeResource(getResources(), R.drawable.search_location, options);
			mIvCenterMarker.setPadding(options.outWidth / 2, mMapView.getTop(), 0, 0);
		}
		mIvCenterMarker.setVisibility(View.VISIBLE);
		mBtnCurrentLocation.setVisibility(View.VISIBLE);
		mTvCurrentLocation.setVisibility(View.VISIBLE);
		mTvCurrentLocation.setText("这个位置");
		mMarker.setVisible(false);
		mSelectedPoiItem = null;
		mTvSelectedLocation.setVisibility(View.GONE);
		mTvExtraInfo.setVisibility(View.GONE);
	}
}
