/*
 * Shows the scanned albums as a transparent, full-width dialog list anchored to the top of the
 * window. Each row has a cover thumbnail, a name, an item count and a mark on the selected album.
 * The caller must call setAllAlbums and setSelectedAlbumPath before the view is shown.
 * setAllAlbums copies the map's key order into mAlbumPaths, and list positions index that list.
 * Tapping a row reports that album's path to the OnItemClickListener and dismisses the dialog.
 */
package com.teldelin.pictureselect;

import android.app.DialogFragment;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AllAlbumsDialogFragment extends DialogFragment {
    private OnItemClickListener mOnItemClickListener;
    private Map<String, List<AlbumHelper.Item>> mAllAlbums;
    /**
     * Must be non-null when rows are bound, because getView calls equals on it.
     */
    private String mSelectedAlbumPath;
    /**
     * Number of leading items in each album skipped for both the cover and the count. With offset
     * 1, a five-item album shows item 1 as its cover and a count of 4, so each album must hold
     * more than this many items.
     */
    private int mCountOffset;
    /**
     * Album paths in the map's iteration order; a row's position indexes this list for both
     * binding and clicks.
     */
    private List<String> mAlbumPaths;
    /**
     * Becomes the list's top margin in onCreateView, so it must be set before the view is created.
     */
    private int mY;

    public AllAlbumsDialogFragment() {
        mCountOffset = 0;
    }

    public void setAllAlbums(Map<String, List<AlbumHelper.Item>> allAlbums, int countOffset) {
        mAllAlbums = allAlbums;
        mCountOffset = countOffset;
        mAlbumPaths = new ArrayList<>();
        Set<String> paths = mAllAlbums.keySet();
        for (String path : paths) {
            mAlbumPaths.add(path);
        }
    }

    public void setSelectedAlbumPath(String path) {
        mSelectedAlbumPath = path;
    }

    public interface OnItemClickListener {
        void onItemClick(String albumPath);
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    public void setLocationY(int y) {
        mY = y;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, 0);
    }

    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog().getWindow();      //获取window
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

            window.setGravity(Gravity.FILL_HORIZONTAL | Gravity.TOP);

            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            window.setAttributes(lp);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Drops the title and lets a touch outside the content cancel the dialog.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(true);

        View view = inflater.inflate(R.layout.dialog_all_albums, container, false);
        ListView lvAlbums = (ListView) view.findViewById(R.id.all_album_lv_albums);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) lvAlbums.getLayoutParams();
        lp.topMargin = mY;
        lvAlbums.setLayoutParams(lp);

        AlbumsAdaptor adaptor = new AlbumsAdaptor();
        lvAlbums.setAdapter(adaptor);
        lvAlbums.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(mAlbumPaths.get(position));
                }

                // The dialog closes after every tap, even when no listener is set.
                dismiss();
            }
        });

        return view;
    }

    /**
     * Child views of one row, cached on the row's tag so recycled rows skip findViewById.
     */
    class ViewHolder {
        ImageView ivCover;
        TextView tvAlbumName;
        TextView tvNum;
        ImageView ivSelectedMark;
        View line;
    }

    class AlbumsAdaptor extends BaseAdapter {
        @Override
        public int getCount() {
            return mAllAlbums.size();
        }

        @Override
        public Object getItem(int position) {
            return mAllAlbums.get(mAlbumPaths.get(position));
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(parent.getContext(), R.layout.item_all_album, null);
                convertView.setTag(holder);
                holder.ivCover = (ImageView) convertView.findViewById(R.id.item_all_album_image);
                holder.tvAlbumName = (TextView) convertView.findViewById(R.id.item_all_album_tv_album_name);
                holder.tvNum = (TextView) convertView.findViewById(R.id.item_all_album_tv_num);
                holder.ivSelectedMark = (ImageView) convertView.findViewById(R.id.item_all_album_selected_mark);
                holder.line = convertView.findViewById(R.id.item_all_album_line);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            String albumPath = mAlbumPaths.get(position);
            List<AlbumHelper.Item> images = mAllAlbums.get(albumPath);
            // Cover and count both skip the first mCountOffset items of the album.
            Glide.with(AllAlbumsDialogFragment.this).load(images.get(mCountOffset).path).into(holder.ivCover);
            holder.tvAlbumName.setText(AlbumHelper.getAlbumName(albumPath));
            holder.tvNum.setText(String.valueOf(images.size() - mCountOffset));

            if (mSelectedAlbumPath.equals(albumPath)) {
                // Visibility is set only when it changes; a recycled row keeps whatever state its
                // previous position left.
                if (holder.ivSelectedMark.getVisibility() != View.VISIBLE) {
                    holder.ivSelectedMark.setVisibility(View.VISIBLE);
                }
            } else {
                if (holder.ivSelectedMark.getVisibility() != View.GONE) {
                    holder.ivSelectedMark.setVisibility(View.GONE);
                }
            }

            // no divider below the last album
            if (position == mAllAlbums.size() - 1) {
                if (holder.line.getVisibility() != View.GONE) {
                    holder.line.setVisibility(View.GONE);
                }
            } else {
                if (holder.line.getVisibility() != View.VISIBLE) {
                    holder.line.setVisibility(View.VISIBLE);
                }
            }

            return convertView;
        }
    }
}
