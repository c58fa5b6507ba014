/*
 * Shows one emoji group as a grid and reports taps on it. Character groups show text cells in
 * eight columns; image groups show pictures loaded with Glide. A tap on a character goes to the
 * click listener. A tap on an image records it as recently used, refreshes the recent-used
 * fragment and emits a React Native device event. The setters must run before onCreateView,
 * because it and the adapter read mEmojiGroup directly.
 */
package com.teldelin.KeyBoard;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.teldelin.R;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.io.File;

public class EmojiViewFragment extends Fragment{

    /**
     * emoji adapter
     */
    private EmojiViewAdaptor mAdapter;

    /**
     * Caches a cell's image and text views, so recycled cells skip findViewById.
     */
    static class ViewHolder {
        ImageView iv;
        TextView tv;
    }

    /**
     * Emoji bag-chain-like data
     */
    private EmojiGroup mEmojiGroup;

    /**
     * event name
     */
    private String mEventName;

    /**
     * recent used Emoji fragment
     */
    private EmojiViewFragment mRecentUsedFragment;

    /**
     *  react native reactTag
     */
    private int mReactTag = -1;

    /**
     * ReactContext
     */
    private ReactApplicationContext mReactContext;

    /**
     * on emoji charactor click listener
     */
    private OnCharEmojiClickListener mOnCharEmojiClickListener;

    /**
     * Receives the string from getEmojiPath(position), which for character groups is the same text
     * the cell displays.
     */
    interface OnCharEmojiClickListener {
        void onCharEmojiClick(String emoji);
    }

    public void setOnCharEmojiClickListener(OnCharEmojiClickListener onCharEmojiClickListener) {
        this.mOnCharEmojiClickListener = onCharEmojiClickListener;
    }
    /**
     * set emoji group
     *
     * @param emojiGroup the emoji group
     */
    public void setEmojiGroup(EmojiGroup emojiGroup) {
        this.mEmojiGroup = emojiGroup;
    }

    public void setEventName(String eventName){
        this.mEventName = eventName;
    }

    /**
     * set react native context
     *
     * @param reactContext ReactContext
     */
    public void setReactContext(ReactApplicationContext reactContext) { this.mReactContext = reactContext; }

    /**
     * set recent used emoji fragment
     *
     * @param fragment emoji fragment in recent used group
     */
    public void setRecentUsedFragment(EmojiViewFragment fragment) { this.mRecentUsedFragment = fragment; }

    public void setReactTag(int reactTag) { this.mReactTag = reactTag; }

    /**
     * Called on the recent-used fragment after another fragment has rewritten its group, so the
     * grid redraws from the group's current list. It does nothing before onCreateView has created
     * the adapter.
     */
    public void onItemClicked( ) {
        if(mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.emoji_gridview, container,false);
        GridView gv = (GridView) view.findViewById(R.id.chart_emoji_gv);
        mAdapter = new EmojiViewAdaptor();
        // Only character groups force eight columns; image groups keep the column count set in the
        // layout.
        if (!mEmojiGroup.getIsImage()) {
            gv.setNumColumns(8);
        }
        gv.setAdapter(mAdapter);
        gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // With a null or empty event name, every tap is ignored, including taps on
                // characters that never emit an event.
                if (!TextUtils.isEmpty(mEventName)) {
                    if (!mEmojiGroup.getIsImage()){
                        if (mOnCharEmojiClickListener != null ) {
                            mOnCharEmojiClickListener.onCharEmojiClick(mEmojiGroup.getEmojiPath(position));
                        }
                    } else {
                        String iconPath = mEmojiGroup.getEmojiPaths().get(position);
                        String groupName = mEmojiGroup.getGroupName(iconPath);
                        mEmojiGroup.saveToRecentUsed(groupName, iconPath);

                        // The recent-used group is updated in place and then redrawn, so the
                        // recent tab shows the new entry without being rebuilt.
                        if (mRecentUsedFragment != null) {
                            mEmojiGroup.updateRecentUsedGroup(mRecentUsedFragment.mEmojiGroup);
                            mRecentUsedFragment.onItemClicked();
                        }

                        WritableMap paramList = Arguments.createMap();
                        paramList.putInt("cat", 6);
                        WritableMap params = Arguments.createMap();
                        // For example, if getGroupName returns "cats" and the path ends in
                        // "smile.png", emojiName becomes "cats#z-z#smile.png".
                        String emojiName = groupName + "#z-z#"
                                + new File(iconPath).getName();
                        params.putString("emojiName", emojiName);
                        params.putString("groupName", mEmojiGroup.getGroupNameWithIconName(iconPath));
                        paramList.putMap("content", params);
                        // mReactTag starts at -1, so reactTag is added only after setReactTag has
                        // been given a positive tag.
                        if(mReactTag > 0) {
                            paramList.putInt("reactTag", mReactTag);
                        }
                        // mReactContext must be set before any image tap, or this call fails.
                        mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                                .emit(mEventName, paramList);
                    }
                }
            }
        });

        return view;
    }

    /**
     * Emoji view adapter
     */
    class EmojiViewAdaptor extends BaseAdapter{


        @Override
        public int getCount() {
            // A null group or path list gives a count of zero, which leaves the grid empty.
            return mEmojiGroup != null && mEmojiGroup.getEmojiPaths() != null ?
                    mEmojiGroup.getEmojiPaths().size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return mEmojiGroup.getEmojiPaths().get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Draw view and assign data and icon.
         * @param position the position of view
         * @param convertView reuse view
         * @param viewGroup container
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup viewGroup) {
            ViewHolder holder;
            // Visibility is set only on freshly inflated cells. This works because one fragment
            // shows one group, so recycled cells already have the right mode.
            if(convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.emoji_image, null);
                holder.iv = (ImageView) convertView.findViewById(R.id.emoji_img);
                holder.tv = (TextView) convertView.findViewById(R.id.tv_emoji);
                if (!mEmojiGroup.getIsImage()) {
                    holder.iv.setVisibility(View.GONE);
                    holder.tv.setVisibility(View.VISIBLE);
                }
                convertView.setTag(holder);
            } else {
                holder =  (ViewHolder) convertView.getTag();
            }
            // The content is bound on every call, because a recycled convertView still holds
            // another position's emoji.
            if (mEmojiGroup.getIsImage()) {
                Glide.with(EmojiViewFragment.this.getContext()).load(mEmojiGroup.getEmojiPath(position)).into(holder.iv);
            } else {
                holder.tv.setText(mEmojiGroup.getEmojiPath(position));
            }
            return convertView;
        }
    }

}
