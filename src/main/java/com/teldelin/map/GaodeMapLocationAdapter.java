/*
 * Feeds a list widget one row per AMap point of interest, each row showing the place's title and
 * its snippet. Once a current location with positive latitude and longitude is set, each snippet
 * is prefixed with the straight-line distance in whole metres from that location to the point.
 * Both setters only store their values, so the caller must call notifyDataSetChanged for the list
 * to redraw.
 */
package com.teldelin.map;

import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.teldelin.R;

import java.util.ArrayList;
import java.util.List;

public class GaodeMapLocationAdapter extends BaseAdapter {

    private List<PoiItem> mPoiItems = new ArrayList<>();
    /**
     * -1 marks "no location yet": getView adds a distance only when both values are above 0.
     */
    private double mLatitude = -1;
    private double mLongitude = -1;

    public void setCurrentLocation(double latitude, double longitude) {
        mLatitude = latitude;
        mLongitude = longitude;
    }

    public void setPoiItems(List<PoiItem> poiItems) {
        mPoiItems = poiItems;
    }

    @Override
    public int getCount() {
        return mPoiItems == null ? 0 : mPoiItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mPoiItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Rows are recycled: a row is inflated only when no old one is offered, and its two
        // TextViews are cached in the tag, so findViewById runs once per row.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_gaodemap_location, parent, false);
            holder = new ViewHolder();
            holder.mTvAddress = (TextView) convertView.findViewById(R.id.item_gaodemap_location_tv_address);
            holder.mTvExtraInfo = (TextView) convertView.findViewById(R.id.item_gaodemap_location_tv_extra_info);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        PoiItem item = mPoiItems.get(position);
        holder.mTvAddress.setText(item.getTitle());
        String extraInfo = item.getSnippet();
        LatLonPoint point = item.getLatLonPoint();
        if (mLatitude > 0 && mLongitude > 0 && point != null) {
            float[] distance = new float[1];
            Location.distanceBetween(mLatitude, mLongitude, point.getLatitude(), point.getLongitude(), distance);
            // Example: Location.distanceBetween gives 1234.8, the int cast makes it 1234, and the
            // text becomes "1234米 | " followed by the snippet.
            extraInfo = (int) distance[0] + "米 | " + extraInfo;
        }
        holder.mTvExtraInfo.setText(extraInfo);
        return convertView;
    }

    static class ViewHolder {
        TextView mTvAddress;
        TextView mTvExtraInfo;
    }
}
