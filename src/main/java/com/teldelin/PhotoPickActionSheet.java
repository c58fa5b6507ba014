/*
 * Shows a bottom sheet with a horizontal strip of photo thumbnails and albums, camera and cancel
 * buttons, and reports the user's choice through PhotoPickListener. After the view is built,
 * AlbumHelper scans images; onFetchData picks one album and hands its items to ImageListAdaptor,
 * which owns the selected list and a per-path width cache. A thumbnail tap goes from
 * ImageViewHolder to the adaptor's selection rules and then to the fragment, which doubles the
 * strip height on the first tap and relabels the albums button. The max count and camera
 * visibility are read only while the view is being set up, so they must be set before the sheet is
 * shown.
 */
package com.teldelin;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.teldelin.Common.TeldelinDialogFragment;
import com.teldelin.pictureselect.AlbumHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PhotoPickActionSheet extends TeldelinDialogFragment implements View.OnClickListener {

    public static final String TAG = "PhotoPickActionSheet";

    private RecyclerView mImageList;
    private Button mBtnAlbums;
    private ImageListAdaptor mAdaptor;
    private PhotoPickListener mPhotoPickListener;
    /**
     * Read once in initBtns; false hides both the camera button and its divider.
     */
    private boolean mShowBtnCamera = true;
    /**
     * Copied into the adaptor in initImageList, so a later call to setMaxNum does not reach it.
     */
    private int mMaxNum;
    /**
     * Set on the first accepted thumbnail tap so the strip is enlarged only once.
     */
    private boolean mScaled = false;

    public void setPhotoPickListener(PhotoPickListener listener) {
        mPhotoPickListener = listener;
    }

    public void setMaxNum(int num) {
        mMaxNum = num;
    }

    public void setShowBtnCamera(boolean val) {
        mShowBtnCamera = val;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A theme of 0 lets the framework choose the default theme for STYLE_NORMAL.
        setStyle(STYLE_NORMAL, 0);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Must run before the content view is set, which happens after onCreateDialog returns.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window lets the layout's own backgrounds show. Bottom gravity with
            // horizontal fill pins the dialog to the bottom of the screen at full width.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setGravity(Gravity.BOTTOM | Gravity.FILL_HORIZONTAL);
            WindowManager.LayoutParams params = window.getAttributes();
            params.windowAnimations = R.style.ActionSheetDialogAnimation;
            window.setAttributes(params);
        }
        return dialog;

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.action_sheet_photo_pick, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Both setup steps come before the scan starts, because the scan's callback writes into
        // mAdaptor.
        initImageList(view);

        initBtns(view);

        // The scan result arrives in onFinish as a map keyed by album folder path, which
        // onFetchData compares against absolute paths.
        new AlbumHelper()
                .scanAllImages(getActivity(), getLoaderManager(), false, new AlbumHelper.ScanImageListener() {
                    @Override
                    public void onFinish(Map<String, List<AlbumHelper.Item>> allAlbums) {
                        onFetchData(allAlbums);
                    }
                });

    }

    private void initImageList(View view) {
        mAdaptor = new ImageListAdaptor();
        mAdaptor.setMaxNum(mMaxNum);

        // Runs only after the adaptor has accepted a tap and updated its selection. A tap the
        // adaptor refuses never reaches this listener.
        mAdaptor.setOnItemClickListener(new OnRecyclerViewItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

                // On the first tap the list height doubles. setScaled doubles the cached widths,
                // and each holder doubles its own height on rebind, so every thumbnail keeps its
                // aspect ratio. Scrolling afterwards keeps the tapped item in view.
                if (!mScaled) {
                    mScaled = true;
                    ViewGroup.LayoutParams lp = mImageList.getLayoutParams();
                    lp.height = 2 * lp.height;
                    mImageList.setLayoutParams(lp);

                    mAdaptor.setScaled(true);
                    mAdaptor.notifyDataSetChanged();
                    mImageList.scrollToPosition(position);
                }

                // With nothing selected the button shows the library label. Otherwise it shows a
                // send label with the count, so 2 selected items put 2 into the text.
                if (mAdaptor.getSelectedData().isEmpty()) {
                    mBtnAlbums.setText("照片图库");
                } else {
                    mBtnAlbums.setText("发送"+mAdaptor.getSelectedData().size()+"张照片");
                }
            }
        });
        mImageList = (RecyclerView)view.findViewById(R.id.action_sheet_photo_pick_images);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        mImageList.setLayoutManager(layoutManager);
        mImageList.setAdapter(mAdaptor);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)mImageList.getLayoutParams();
        // The list's top margin is reused as the spacing between thumbnails.
        mImageList.addItemDecoration(new SpaceItemDecoration(lp.topMargin));

        // On Lollipop and later the parent clips to its outline and the list padding is removed.
        // SpaceItemDecoration then adds a full gap before the first item and after the last. On
        // older versions it leaves those outer offsets at 0 and the padding stays.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ((ViewGroup)mImageList.getParent()).setClipToOutline(true);
            mImageList.setPadding(0, 0, 0, 0);
        }
    }

    private void initBtns(View view) {
        // The albums button has two roles: it opens the library when nothing is selected and sends
        // the selection otherwise (see onClick).
        mBtnAlbums = (Button)view.findViewById(R.id.action_sheet_photo_pick_btn_albums);
        mBtnAlbums.setOnClickListener(this);

        Button btnCamera = (Button)view.findViewById(R.id.action_sheet_photo_pick_btn_camera);
        btnCamera.setOnClickListener(this);

        Button btnCancel = (Button)view.findViewById(R.id.action_sheet_photo_pick_btn_cancel);
        btnCancel.setOnClickListener(this);

        if (!mShowBtnCamera) {
            btnCamera.setVisibility(View.GONE);

            View divider = view.findViewById(R.id.action_sheet_photo_pick_btn_divider);
            divider.setVisibility(View.GONE);
        }
    }

    /**
     * Empty or null results leave the strip empty.
     */
    private void onFetchData(Map<String, List<AlbumHelper.Item>> allAlbums) {
        if (allAlbums == null || allAlbums.isEmpty()) {
            return;
        }

        // Album keys are absolute folder paths. The Camera folder under public DCIM is tried
        // first, then 100ANDRO.
        File DCIMFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        String defaultFolderPath = new File(DCIMFolder, "Camera").getAbsolutePath();
        String defaultFolderPath2 = new File(DCIMFolder, "100ANDRO").getAbsolutePath();
        if (allAlbums.containsKey(defaultFolderPath)) {
            refreshImageList(allAlbums.get(defaultFolderPath));

        } else if (allAlbums.containsKey(defaultFolderPath2)) {
            refreshImageList(allAlbums.get(defaultFolderPath2));

        } else {
            // Otherwise the largest album wins. Because the comparison is strict, a tie keeps the
            // first album met in map iteration order, so sizes 3, 7, 7 pick the first 7.
            int maxSize = 0;
            String maxSizeFolderName = null;
            for (Map.Entry<String, List<AlbumHelper.Item>> entry : allAlbums.entrySet()) {
                int size = entry.getValue().size();
                if (maxSize < size) {
                    maxSize = size;
                    maxSizeFolderName = entry.getKey();
                }
            }
            // If every album is empty, no data is set.
            if (maxSize <= 0 || TextUtils.isEmpty(maxSizeFolderName)) {
                return;
            }
            refreshImageList(allAlbums.get(maxSizeFolderName));
        }
    }

    /**
     * Stores the given list reference as is. Items selected from earlier data stay in the
     * adaptor's selection.
     */
    private void refreshImageList(List<AlbumHelper.Item> items) {
        mAdaptor.setData(items);
        mAdaptor.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {

        // Every branch that handles a button tells the listener and dismisses the sheet. The index
        // passed is 0 for albums with no selection, -1 for sent photos, 1 for camera and -2 for
        // cancel.
        switch (v.getId()) {
            case R.id.action_sheet_photo_pick_btn_albums:
                if (mAdaptor.getSelectedData().isEmpty()) {
                    if (mPhotoPickListener != null) {
                        mPhotoPickListener.onPhotoPicked(null, 0);
                    }
                    this.dismiss();
                } else {
                    if (mPhotoPickListener != null) {
                        List<AlbumHelper.Item> selectedItems = mAdaptor.getSelectedData();
                        ArrayList<String> photos = new ArrayList<>();
                        // Only paths whose files still exist are sent. If none remain, the
                        // listener is not called but the sheet still closes.
                        for (AlbumHelper.Item item : selectedItems) {
                            if (new File(item.path).exists()) {
                                photos.add(item.path);
                            }
                        }
                        if (!photos.isEmpty()) {
                            mPhotoPickListener.onPhotoPicked(photos, -1);
                        }
                    }
                    this.dismiss();
                }
                break;
            case R.id.action_sheet_photo_pick_btn_camera:
                if (mPhotoPickListener != null) {
                    mPhotoPickListener.onPhotoPicked(null, 1);
                }
                this.dismiss();
                break;
            case R.id.action_sheet_photo_pick_btn_cancel:
                if (mPhotoPickListener != null) {
                    mPhotoPickListener.onPhotoPicked(null, -2);
                }
                this.dismiss();
                break;
            default:
                break;
        }
    }

    /**
     * photos is non-null only together with index -1; the button actions pass null.
     */
    interface PhotoPickListener {
        void onPhotoPicked(ArrayList<String> photos, int indexSelected);
    }

    interface OnRecyclerViewItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * Spaces thumbnails by half the gap on each inner side, so neighbours end up a full gap apart.
     */
    class SpaceItemDecoration extends RecyclerView.ItemDecoration {
        private int space;
        public SpaceItemDecoration(int space) {
            this.space = space;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // With space 10, the first item gets left 10 (0 before Lollipop) and right 5. Middle
            // items get 5 and 5, and the last gets 5 and 10. A single item takes the first-item
            // branch.
            int index = parent.getChildAdapterPosition(view);
            if (index == 0) { //第一个
                outRect.left = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? space : 0;
                outRect.right = space / 2;
            } else if (index == parent.getAdapter().getItemCount() - 1) { //最后一个
                outRect.left = space / 2;
                outRect.right = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? space : 0;
            } else {
                outRect.left = space / 2;
                outRect.right = space / 2;
            }
        }
    }

    public static class ImageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public ImageView iv;
        public View cover;
        public CheckBox checkBox;
        public View container;
        /**
         * Holders are recycled, so this flag makes sure each one has its height doubled only once.
         */
        public boolean scaled = false;
        public OnRecyclerViewItemClickListener mOnItemClickListener = null;
        public ImageViewHolder(View itemView) {
            super(itemView);

            itemView.setOnClickListener(this);

            container = itemView;
            iv = (ImageView)itemView.findViewById(R.id.action_sheet_photo_pick_iv);
            cover = itemView.findViewById(R.id.action_sheet_photo_pick_cover);
            checkBox = (CheckBox) itemView.findViewById(R.id.action_sheet_photo_pick_checkbox);
        }

        @Override
        public void onClick(View v) {
            // Flips the box at once to show the tap. The adaptor rebinds every item only when the
            // count reaches or leaves the maximum, and a rebind resets the box from the selection
            // list.
            checkBox.setSelected(!checkBox.isSelected());

            if (mOnItemClickListener != null) {
                // Passes the position as the adapter currently sees it, which the adaptor uses to
                // index mData.
                mOnItemClickListener.onItemClick(v, getAdapterPosition());
            }
        }
    }

    /**
     * Holds the album items, the selected subset capped at mMaxNum, and thumbnail widths. Views
     * are sized from each image's width and height so that thumbnails keep their aspect ratio at
     * the row height.
     */
    public static class ImageListAdaptor extends RecyclerView.Adapter<ImageViewHolder> {
        private int mMaxNum;
        private OnRecyclerViewItemClickListener mOnItemClickListener = null;
        private List<AlbumHelper.Item> mData = new ArrayList<>();
        private List<AlbumHelper.Item> mSelectedData = new ArrayList<>();
        private boolean mScaled = false;
        /**
         * Maps each file path to its computed thumbnail width, so the width is derived once per
         * path.
         */
        private Map<String, Integer> mWidthCache = new HashMap<>();

        public void setMaxNum(int num) {
            mMaxNum = num;
        }

        /**
         * Doubling the entries in place matches the doubled holder height. A width of 133 becomes
         * 266. put on existing keys changes no map structure, so iterating while writing is
         * allowed.
         */
        public void setScaled(boolean val) {
            mScaled = val;

            //将缓存里面的宽度都放大
            if (mScaled) {
                for (Map.Entry<String, Integer> entry : mWidthCache.entrySet()) {
                    mWidthCache.put(entry.getKey(), entry.getValue()*2);
                }
            }
        }

        public void setData(List<AlbumHelper.Item> data) {
            mData = data;
        }

        public List<AlbumHelper.Item> getSelectedData() {
            return mSelectedData;
        }

        public void setOnItemClickListener(OnRecyclerViewItemClickListener listener) {
            mOnItemClickListener = listener;
        }

        @Override
        public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.action_sheet_photo_pick_item, parent, false);
            ImageViewHolder holder = new ImageViewHolder(view);
            // Selection rules run before the fragment's listener, so the fragment sees the updated
            // count.
            holder.mOnItemClickListener = new OnRecyclerViewItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    int oldNum = mSelectedData.size();
                    // When the limit is reached and the limit is not 1, taps on unselected items
                    // are ignored. Taps on selected items still pass through to deselect.
                    if (oldNum >= mMaxNum && mMaxNum != 1 && !mSelectedData.contains(mData.get(position))) {
                        return;
                    }
                    AlbumHelper.Item item = mData.get(position);

                    // In single-choice mode a tap replaces the current choice. Tapping the chosen
                    // item keeps it selected, because it is cleared and then added back.
                    if (mMaxNum == 1 && oldNum == 1) {
                        mSelectedData.clear();
                        mSelectedData.add(item);
                    } else {
                        if (mSelectedData.contains(item)) {
                            mSelectedData.remove(item);
                        } else {
                            mSelectedData.add(item);
                        }
                    }

                    if (mOnItemClickListener != null) {
                        mOnItemClickListener.onItemClick(view, position);
                    }

                    // A full rebind happens only when the count reaches or leaves the limit, since
                    // that is when covers change. With a limit of 3, selecting a third item covers
                    // the others, and dropping back from 3 to 2 uncovers them.
                    if (mSelectedData.size() == mMaxNum || oldNum == mMaxNum) {
                        notifyDataSetChanged();
                    }
                }
            };
            return holder;
        }

        @Override
        public void onBindViewHolder(ImageViewHolder holder, int position) {

            // Rebinding after setScaled(true) doubles this holder once and reveals its checkbox.
            if (mScaled && !holder.scaled) {
                holder.scaled = true;
                ViewGroup.LayoutParams lp = holder.container.getLayoutParams();
                lp.height = 2*lp.height;
                holder.container.setLayoutParams(lp);

                holder.checkBox.setVisibility(View.VISIBLE);
            }

            AlbumHelper.Item item = mData.get(position);
            holder.checkBox.setSelected(mSelectedData.contains(item));

            ViewGroup.LayoutParams lp = holder.container.getLayoutParams();

            // Width is the image width divided by its height, times the row height. A 4000×3000
            // image at height 200 gives 266. Later binds reuse the cached width.
            Pair<Integer, Integer> size = BitmapUtils.getWHWithExif(item.path);
            if (mWidthCache.containsKey(item.path)) {
                lp.width = mWidthCache.get(item.path);
            } else {
                int width = (int)((float)size.first/(float)size.second*(float)lp.height);
                lp.width = width;
                mWidthCache.put(item.path, width);
            }
            holder.container.setLayoutParams(lp);

            Glide.with(holder.iv.getContext()).load(item.path).into(holder.iv);

            // Once the selection is full, every unselected item is covered. Selected items stay
            // uncovered.
            if (mSelectedData.size() >= mMaxNum && !mSelectedData.contains(item)) {
                if (holder.cover.getVisibility() == View.GONE) {
                    holder.cover.setVisibility(View.VISIBLE);
                }
            } else {
                if (holder.cover.getVisibility() == View.VISIBLE) {
                    holder.cover.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public int getItemCount() {
            return mData.size();
        }
    }
}
