/*
 * A dialog pinned to the top of the screen that searches for points of interest within 1000 m of
 * the latitude and longitude in its arguments, lists them and reports the one tapped. Each text
 * change cancels any pending doSearch on mHandler and, if the text is non-empty, reposts it 500 ms
 * later, so a query starts only after a pause in typing. The search runs asynchronously, and
 * mOnPoiSearchListener replaces mPoiItems and refreshes the adapter. Tapping a row stores that
 * item and dismisses; onDismiss then hands mSelectedPoiItem, which is null if nothing was tapped,
 * to the registered listener.
 */
package com.teldelin.map;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.teldelin.DebugUtils;
import com.teldelin.GaodeMap.GaodeMapUtils;
import com.teldelin.R;

import java.util.ArrayList;
import java.util.List;

public class SearchLocationDialog extends DialogFragment implements View.OnClickListener {
	private EditText mEtInput;
	private GaodeMapLocationAdapter mAdaptor;

	private PoiSearch mPoiSearch;

	/**
	 * Negative until read from the arguments; the text watcher treats any value of zero or below
	 * as no location and skips searching.
	 */
	private double mLatitude = -1;
	private double mLongitude = -1;
	/**
	 * Replaced as a whole by each successful search, so a list row position always indexes into
	 * the latest results given to the adapter.
	 */
	private List<PoiItem> mPoiItems = new ArrayList<>();
	private PoiItem mSelectedPoiItem = null;

	private Handler mHandler = new Handler();
	/**
	 * Built in onAttach, so it exists before onViewCreated installs the text watcher that removes
	 * and posts it.
	 */
	private Runnable mSearchRunnable = null;


	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// A single instance is kept so the same Runnable can be both posted and removed, which is
		// what makes the delay act as a debounce.
		mSearchRunnable = new Runnable() {
			@Override
			public void run() {
				SearchLocationDialog.this.doSearch();
			}
		};
	}

	private OnDismissListener mOnDismissListener;

	public void setOnDismissListener(OnDismissListener listener) {
		mOnDismissListener = listener;
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCanceledOnTouchOutside(true);
		Window window = dialog.getWindow();
		// A zero colour gives a transparent window background, so only the inflated layout is
		// drawn; the gravity spans the full width at the top.
		window.setBackgroundDrawable(new ColorDrawable(0));
		window.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL);
		return dialog;
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_dialog_search_location, container, false);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// getArguments must be non-null here; a missing key yields getDouble's default of 0.0,
		// which later blocks every search.
		Bundle bundle = getArguments();
		mLatitude = bundle.getDouble("Latitude");
		mLongitude = bundle.getDouble("Longitude");

		initBtns(view);
		initEditText(view);
		initLocationList(view);
	}

	private void initLocationList(View view) {
		ListView lvSurroundLocations = (ListView) view.findViewById(R.id.dialog_search_location_list_surround);
		lvSurroundLocations.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes mPoiItems, the same list passed to the adapter after each
				// search.
				mSelectedPoiItem = mPoiItems.get(position);
				dismiss();
			}
		});
		mAdaptor = new GaodeMapLocationAdapter();
		mAdaptor.setCurrentLocation(mLatitude, mLongitude);
		lvSurroundLocations.setAdapter(mAdaptor);
	}

	private void initEditText(View view) {
		mEtInput = (EditText) view.findViewById(R.id.dialog_search_location_et);
		mEtInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Cancels a pending search first; for example, three keystrokes 200 ms apart
				// produce one search, 500 ms after the last keystroke.
				mHandler.removeCallbacks(mSearchRunnable);

				boolean flag = mLatitude <= 0;
				flag = flag || mLongitude <= 0;
				if (flag) {
					return;
				}
				flag = TextUtils.isEmpty(s.toString());
				if (!flag) {
					mHandler.postDelayed(mSearchRunnable, 500);
				} else {
					// Emptying the input clears the shown results instead of searching.
					if (mPoiItems != null && !mPoiItems.isEmpty()) {
						mPoiItems.clear();
						mAdaptor.notifyDataSetChanged();
					}
				}
			}
		});
	}

	private void doSearch() {
		// The text is read when the Runnable runs, so the query uses the contents 500 ms after the
		// last change.
		String input = mEtInput.getText().toString();
		if (TextUtils.isEmpty(input) || mLatitude < 0 || mLongitude < 0) {
			return;
		}
		try {
			PoiSearch.Query query = new
					PoiSearch.Query(input, GaodeMapUtils.getInstance().getCategory());
			query.setPageSize(30);
			query.setPageNum(0);
			// Detaches the listener from the previous search object before it is replaced, so only
			// the newest query is wired to mOnPoiSearchListener.
			if (mPoiSearch != null) {
				mPoiSearch.setOnPoiSearchListener(null);
			}

			Context context = getContext();
			// The fragment may be detached by the time this delayed Runnable runs, in which case
			// getContext returns null.
			if (context == null) {
				DebugUtils.LogE("SearchLocationDialog", "Got Null for context");
				return;
			}

			mPoiSearch = new PoiSearch(context, query);
			// Limits results to a 1000 m radius around the dialog's coordinates; the first page
			// holds up to 30 items.
			mPoiSearch.setBound(new PoiSearch.SearchBound(new LatLonPoint(mLatitude, mLongitude), 1000));
			mPoiSearch.setOnPoiSearchListener(mOnPoiSearchListener);
			mPoiSearch.searchPOIAsyn();
		} catch (NullPointerException e) {
			DebugUtils.LogE("SearchLocationDialog", "Get NullPointerException when doSearch");
		}
	}

	private PoiSearch.OnPoiSearchListener mOnPoiSearchListener = new PoiSearch.OnPoiSearchListener() {
		@Override
		public void onPoiSearched(PoiResult poiResult, int rCode) {
			// On a failure code or a null result, the previous list stays on screen unchanged.
			if (rCode == AMapException.CODE_AMAP_SUCCESS && poiResult != null) {
				mPoiItems = poiResult.getPois();
				mAdaptor.setPoiItems(mPoiItems);
				mAdaptor.notifyDataSetChanged();
			}
		}

		@Override
		public void onPoiItemSearched(PoiItem poiItem, int rCode) {

		}
	};

	private void initBtns(View view) {
		final ImageButton btnClear = (ImageButton) view.findViewById(R.id.dialog_search_location_btn_clear);
		btnClear.setOnClickListener(this);

		final Button btnCancel = (Button) view.findViewById(R.id.dialog_search_location_btn_cancel);
		btnCancel.setOnClickListener(this);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		if (mOnDismissListener != null) {
			mOnDismissListener.onDismiss(mSelectedPoiItem);
		}
	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		switch (viewId) {
			case R.id.dialog_search_location_btn_clear:
				// Setting empty text triggers afterTextChanged, which clears the result list.
				mEtInput.setText("");
				break;
			case R.id.dialog_search_location_btn_cancel:
				dismiss();
				break;
			default:
				break;
		}
	}

	/**
	 * Receives the chosen item, or null when the dialog closes without a choice.
	 */
	interface OnDismissListener {
		void onDismiss(PoiItem item);
	}
}
