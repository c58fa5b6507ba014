/*
 * An Android screen that lets the user pick images and videos from the device's albums, or shoot a
 * new photo, and returns the chosen file paths to the caller. onCreate builds the views and the
 * grid adapter, then reads the intent extras and starts an asynchronous scan through AlbumHelper.
 * When the scan reports a map of folder path to items, the activity shows one album's list in the
 * grid. The activity and its adapter share mSelectedItems, whose order gives the number shown on
 * each mark. Results go back through setResult as path lists under IMAGE_PATHS and VIDEO_PATHS,
 * plus the caller's event name if one was given.
 */
package com.teldelin.image;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.teldelin.R;
import com.teldelin.pictureselect.AlbumHelper;
import com.teldelin.pictureselect.AllAlbumsDialogFragment;
import com.teldelin.pictureselect.NumMarkView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AlbumActivity extends Activity implements View.OnClickListener {

    /**
     * Request code for the camera intent, matched again in onActivityResult.
     */
    public static final int REQ_CODE_TAKE_PHOTO = 1001;
    /**
     * Extra keys: IMAGE_PATHS and VIDEO_PATHS label the result lists; the rest are read from the
     * launching intent in initData.
     */
    public static final String IMAGE_PATHS = "imagePaths";
    public static final String VIDEO_PATHS = "videoPaths";
    public static final String MAX_NUM = "maxNum";
    public static final String SHOW_VIDEO = "showVideo";
    public static final String EVENT_NAME = "eventName";
    public static final String ALLOW_BOTH_IMAGE_AND_VIDEO = "allowBothImageAndVideo";
    public static final String HIDE_CAMERA = "hideCamera";
    /**
     * Keyed by absolute folder path. It stays null until the scan finishes, so every method that
     * reads it checks for null or empty first.
     */
    private Map<String, List<AlbumHelper.Item>> mAllAlbums;//all albums
    private TextView mTvAlbumName;
    private Button mBtnSend;
    /**
     * Selection in the order it was made; an item's index plus one is the number drawn on its
     * mark.
     */
    List<AlbumHelper.Item> mSelectedItems;
    private int mMaxNum;
    private String mEventName;
    private String mSelectedAlbumPath;
    /**
     * Kept in the saved state because the activity may be recreated while the camera app is in
     * front.
     */
    private String mTakePhotoPath;
    private TextView mBtnChangeAlbum;
    private AlbumImagesAdaptor mAdaptor;
    /**
     * Send text colour while the selection is non-empty; mOldSendColor holds the button's original
     * colour for the empty case.
     */
    private int mSelectedSendColor = Color.parseColor("#E62116");
    private int mOldSendColor;
    private boolean mAllowBothImageAndVideo = false;
    private boolean mHideCamera = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album);

        // Views and the adapter must exist before initData, because the scan callback calls
        // setCurrentAlbum, which writes to mTvAlbumName and mAdaptor.
        initBtns();
        initAlbumName();
        initGridView();
        initData();
        // Restores the target path so onActivityResult can find the new photo after a recreation.
        if (savedInstanceState != null) {
            mTakePhotoPath = savedInstanceState.getString("takePhotoPath");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("takePhotoPath", mTakePhotoPath);
    }

    private void initData() {
        Intent intent = getIntent();
        // With the default of 1 the grid runs in single-select mode, where a new tap replaces the
        // previous pick.
        mMaxNum = intent.getIntExtra(MAX_NUM, 1);
        mEventName = intent.getStringExtra(EVENT_NAME);
        boolean showVideo = intent.getBooleanExtra(SHOW_VIDEO, false);
        mAllowBothImageAndVideo = intent.getBooleanExtra(ALLOW_BOTH_IMAGE_AND_VIDEO, false);
        mHideCamera = intent.getBooleanExtra(HIDE_CAMERA, false);

        //scan images async
        AlbumHelper albumHelper = new AlbumHelper();
        albumHelper.scanAllImages(this, getLoaderManager(), showVideo, new AlbumHelper.ScanImageListener() {
            @Override
            public void onFinish(Map<String, List<AlbumHelper.Item>> allAlbums) {
                onFetchData(allAlbums);
            }
        });
    }

    private void onFetchData(Map<String, List<AlbumHelper.Item>> allAlbums) {
        mAllAlbums = allAlbums;

        // An empty result leaves the grid empty, and the album dialog stays closed.
        if (mAllAlbums == null || mAllAlbums.isEmpty()) {
            return;
        }

        // Inserts an item with an empty path at index 0 of every album. The adapter treats that
        // slot as the camera cell. Because the lists change in place, the dialog receives them
        // with the placeholder and is passed an offset of 1.
        if (!mHideCamera) {
            for (List<AlbumHelper.Item> items : mAllAlbums.values()) {
                items.add(0, new AlbumHelper.Item("", false));
            }
        }

        //prefer the camera album
        File DCIMFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        // Opens DCIM/Camera first, then DCIM/100ANDRO, and otherwise the first key in the map's
        // iteration order.
        String defaultFolderPath = new File(DCIMFolder, "Camera").getAbsolutePath();
        String defaultFolderPath2 = new File(DCIMFolder, "100ANDRO").getAbsolutePath();
        if (mAllAlbums.containsKey(defaultFolderPath)) {
            setCurrentAlbum(defaultFolderPath);
        } else if (mAllAlbums.containsKey(defaultFolderPath2)) {
            setCurrentAlbum(defaultFolderPath2);
        } else {
            //just get the first one
            Set<String> folderPaths = mAllAlbums.keySet();
            // The map is known to be non-empty here, so next() cannot throw.
            setCurrentAlbum(folderPaths.iterator().next());
        }
    }

    private void setCurrentAlbum(String folderPath) {
        if (mAllAlbums == null || mAllAlbums.isEmpty()) {
            return;
        }

        mSelectedAlbumPath = folderPath;
        String folderName = AlbumHelper.getAlbumName(folderPath);
        mTvAlbumName.setText(folderName);

        // Switching albums keeps mSelectedItems, so picks made in other albums stay selected and
        // counted. Only the tracked mark views are dropped, because their positions belong to the
        // old list. The rebind then re-adds marks for selected items that appear in the new list.
        mAdaptor.setData(mAllAlbums.get(folderPath));
        mAdaptor.clearSelectedViews();
        mAdaptor.notifyDataSetChanged();
    }

    private void initBtns() {
        Button btnCancel = (Button) findViewById(R.id.activity_album_btn_cancel);
        btnCancel.setOnClickListener(this);

        mBtnSend = (Button) findViewById(R.id.activity_album_btn_send);
        mBtnSend.setOnClickListener(this);
        // Captured before any selection can change the colour.
        mOldSendColor = mBtnSend.getCurrentTextColor();

        mBtnChangeAlbum = (TextView) findViewById(R.id.activity_album_btn_change_album);
        mBtnChangeAlbum.setOnClickListener(this);
    }

    private void initAlbumName() {
        mTvAlbumName = (TextView) findViewById(R.id.activity_album_tv_album_name);
        mTvAlbumName.setOnClickListener(this);
    }

    private void initGridView() {
        mSelectedItems = new ArrayList<AlbumHelper.Item>();

        GridView gvImages = (GridView) findViewById(R.id.activity_album_gv_images);
        mAdaptor = new AlbumImagesAdaptor();
        gvImages.setAdapter(mAdaptor);
    }

    /**
     * Does nothing when external storage is not mounted. The file is named by a millisecond
     * timestamp, and its path is stored before launch so the result handler can find it.
     */
    private void takePhoto() {
        String sdState = Environment.getExternalStorageState();
        if(sdState.equals(Environment.MEDIA_MOUNTED)){
            File sdcardDir = Environment.getExternalStorageDirectory();
            File teldelinDir = new File(sdcardDir, "teldelin");
            if (!teldelinDir.exists()) {
                teldelinDir.mkdirs();
            }
            File file = new File(teldelinDir, System.currentTimeMillis() + ".jpg");

            mTakePhotoPath = file.getAbsolutePath();

            // 指定调用相机拍照后照片的存储路径
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
            startActivityForResult(intent, REQ_CODE_TAKE_PHOTO);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled capture leaves the screen open with the selection intact.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQ_CODE_TAKE_PHOTO:
                    // Sends the new photo together with whatever was already selected.
                    postSelectedImages(mTakePhotoPath);
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_album_btn_cancel:
                finish();
                break;
            case R.id.activity_album_tv_album_name:
            case R.id.activity_album_btn_change_album:
                showAllAlbumDialog();
                break;
            case R.id.activity_album_btn_send:
                // Tapping send with nothing selected is ignored.
                if (!mSelectedItems.isEmpty()) {
                    postSelectedImages(null);
                }
                break;
        }
    }

    private void showAllAlbumDialog() {
        if (mAllAlbums == null || mAllAlbums.isEmpty()) {
            return;
        }
        AllAlbumsDialogFragment dialog = new AllAlbumsDialogFragment();
        dialog.setAllAlbums(mAllAlbums, mHideCamera ? 0 : 1);
        dialog.setSelectedAlbumPath(mSelectedAlbumPath);
        dialog.setOnItemClickListener(new AllAlbumsDialogFragment.OnItemClickListener() {
            @Override
            public void onItemClick(String albumPath) {
                setCurrentAlbum(albumPath);
            }
        });
        // The dialog is told the window Y coordinate (location[1]) of the change-album button.
        int[] location = new int[2];
        mBtnChangeAlbum.getLocationInWindow(location);
        dialog.setLocationY(location[1]);
        dialog.show(getFragmentManager(), "AllAlbumsDialog");
    }

    /**
     * Builds and returns the result. Selected paths whose files no longer exist are dropped. A
     * photo is appended only while the image count is below mMaxNum: with mMaxNum 3 and two images
     * selected it becomes the third, but with three it is discarded. Empty lists are left out of
     * the intent, and RESULT_OK is set even when both lists end up empty.
     */
    private void postSelectedImages(String photoPath) {
        ArrayList<String> selectedImages = new ArrayList<String>();
        ArrayList<String> selectedVideos = new ArrayList<String>();
        for (AlbumHelper.Item item: mSelectedItems) {
            if (new File(item.path).exists()) {
                if (item.isVideo) {
                    selectedVideos.add(item.path);
                } else {
                    selectedImages.add(item.path);
                }
            }
        }
        //take photo
        if (photoPath != null && new File(photoPath).exists()) {
            if(selectedImages.size() < mMaxNum){
                selectedImages.add(photoPath);
            }
        }

        Intent intent = new Intent();
        if (!TextUtils.isEmpty(mEventName)) {
            intent.putExtra(EVENT_NAME, mEventName);
        }
        if (!selectedImages.isEmpty()) {
            intent.putStringArrayListExtra(IMAGE_PATHS, selectedImages);
        }
        if (!selectedVideos.isEmpty()) {
            intent.putStringArrayListExtra(VIDEO_PATHS, selectedVideos);
        }

        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public Resources getResources() {
        // Resets a fresh Configuration to its defaults (font scale 1, among others) and applies it
        // to the shared Resources on every call. This keeps user settings such as font scaling out
        // of this screen.
        Resources res = super.getResources();
        Configuration config = new Configuration();
        config.setToDefaults();
        res.updateConfiguration(config, res.getDisplayMetrics());
        return res;
    }

    /**
     * Grid adapter over the current album's list. It also tracks which row views currently show a
     * number mark.
     */
    class AlbumImagesAdaptor extends BaseAdapter {
        private List<AlbumHelper.Item> mData;
        /**
         * Created lazily in getView, and holds only views whose bound item is selected.
         */
        private List<View> mSelectedViews;//used to refresh only the numMarkViews
        public void setData(List<AlbumHelper.Item> data) {
            mData = data;
        }

        @Override
        public int getCount() {
            // Returns no rows before the first setData.
            return mData == null ? 0 : mData.size();
        }

        public void clearSelectedViews() {
            if (mSelectedViews != null && !mSelectedViews.isEmpty()) {
                mSelectedViews.clear();
            }
        }

        @Override
        public Object getItem(int position) {
            return mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = View.inflate(parent.getContext(), R.layout.item_album, null);
                convertView.setTag(viewHolder);
                // The listener is attached once per inflated view. It reads the holder's
                // mPosition, which is rewritten on every bind, so a recycled view acts on its
                // current item.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onClicked(v);
                    }
                });

                viewHolder.mIvImage = (ImageView) convertView.findViewById(R.id.item_album_image);
                viewHolder.mVideoIcon = (ImageView) convertView.findViewById(R.id.item_album_video_icon);
                viewHolder.mNumMarkView = (NumMarkView) convertView.findViewById(R.id.item_album_num_mark);
                viewHolder.mIvCamera = (ImageView) convertView.findViewById(R.id.item_album_iv_camera);
                viewHolder.mTvDuration = (TextView) convertView.findViewById(R.id.item_album_tv_duration);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            viewHolder.mPosition = position;
            // Position 0 is the camera cell only while the placeholder exists; no image is loaded
            // for it.
            if (position == 0 && !mHideCamera) {
                viewHolder.showCamera(true);
            } else {
                viewHolder.showCamera(false);
                AlbumHelper.Item item = mData.get(viewHolder.mPosition);
                Glide.with(AlbumActivity.this)
                        .load(item.path)
                        .into(viewHolder.mIvImage);
                if (item.isVideo) {
                    viewHolder.mVideoIcon.setVisibility(View.VISIBLE);
                    viewHolder.mTvDuration.setVisibility(View.VISIBLE);
                    viewHolder.mTvDuration.setText(AlbumHelper.formatDuration(item.duration));
                } else {
                    viewHolder.mVideoIcon.setVisibility(View.GONE);
                    viewHolder.mTvDuration.setVisibility(View.GONE);
                }
                if (mSelectedViews == null) {
                    mSelectedViews = new ArrayList<View>();
                }
                // The lookup relies on Item equality. If this item was the third one picked, it
                // shows 3.
                int index = mSelectedItems.indexOf(item);
                if (index >= 0) {
                    viewHolder.setNumMarkViewVisibility(View.VISIBLE);
                    viewHolder.mNumMarkView.setNum(index + 1);
                    // A recycled view is added when it now shows a selected item and removed when
                    // it shows an unselected one, so updateNumMarks never renumbers a stale view.
                    if (!mSelectedViews.contains(convertView)) {
                        mSelectedViews.add(convertView);
                    }
                } else {
                    viewHolder.setNumMarkViewVisibility(View.GONE);
                    if (mSelectedViews.contains(convertView)) {
                        mSelectedViews.remove(convertView);
                    }
                }
            }
            return convertView;
        }

        private void onClicked(View v) {
            ViewHolder holder = (ViewHolder) v.getTag();
            // Any cell except the camera cell toggles selection; the camera cell launches
            // takePhoto.
            if (mHideCamera || holder.mPosition != 0) {
                AlbumHelper.Item item = mData.get(holder.mPosition);
                if (mSelectedItems.contains(item)) {
                    mSelectedItems.remove(item);
                    holder.setNumMarkViewVisibility(View.GONE);
                    if (mSelectedViews.contains(v)) {
                        mSelectedViews.remove(v);
                    }
                    updateNumMarks();
                } else {
                    // In single-select mode a new tap clears the old mark and the old selection,
                    // so the new item replaces it.
                    if (mMaxNum == 1 && mSelectedItems.size() == 1) {
                        //reset the mark of the previously selected view
                        if (mSelectedViews != null && !mSelectedViews.isEmpty()) {
                            View tmpView = mSelectedViews.get(0);
                            ViewHolder tmpHolder = (ViewHolder) tmpView.getTag();
                            tmpHolder.setNumMarkViewVisibility(View.GONE);
                            mSelectedViews.clear();
                        }
                        mSelectedItems.clear();
                    }

                    // Applies only when mMaxNum is above 1. For example, with 9 allowed and 9
                    // selected, the toast shows and nothing changes.
                    if (mSelectedItems.size() >= mMaxNum && mMaxNum > 1) {
                        Toast.makeText(v.getContext(), "超出可选图片张数", Toast.LENGTH_SHORT).show();

                        return;
                    }
                    // When mixing is not allowed, a video can only be the first pick; tapping one
                    // after images shows a toast instead.
                    if (!mAllowBothImageAndVideo && item.isVideo && !mSelectedItems.isEmpty()) {
                        Toast.makeText(v.getContext(), "不能同时选择照片和视频", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    mSelectedItems.add(item);
                    holder.setNumMarkViewVisibility(View.VISIBLE);
                    holder.mNumMarkView.setNum(mSelectedItems.indexOf(item) + 1);
                    if (!mSelectedViews.contains(v)) {
                        mSelectedViews.add(v);
                    }

                    // A lone video returns to the caller at once, so nothing can be added after
                    // it.
                    if (!mAllowBothImageAndVideo && item.isVideo) {
                        postSelectedImages(null);
                    }
                }
                // Updates the send colour after every toggle, whether an item was added or
                // removed.
                mBtnSend.setTextColor(mSelectedItems.isEmpty() ? mOldSendColor : mSelectedSendColor);
            } else {
                takePhoto();
            }
        }

        /**
         * mSelectedItems changed, update the marks of all selected views
         */
        private void updateNumMarks() {
            // Renumbers marks after a removal: if A, B and C show 1, 2 and 3, removing A makes B
            // show 1 and C show 2. Positions beyond the current list's end are skipped.
            for (View v : mSelectedViews) {
                ViewHolder holder = (ViewHolder) v.getTag();
                if (holder.mPosition < mData.size()) {
                    AlbumHelper.Item item = mData.get(holder.mPosition);
                    holder.setNumMarkViewVisibility(View.VISIBLE);
                    holder.mNumMarkView.setNum(mSelectedItems.indexOf(item) + 1);
                }
            }

        }
    }

    /**
     * Row views for one grid cell. mPosition is rewritten on every bind and is read by the click
     * handler.
     */
    static class ViewHolder {
        public ImageView mIvImage;
        public ImageView mIvCamera;
        public ImageView mVideoIcon;
        public TextView mTvDuration;
        public NumMarkView mNumMarkView;
        public int mPosition;

        public void setNumMarkViewVisibility(int val) {
            // Changes the view only when the visibility actually differs.
            if (mNumMarkView.getVisibility() != val) {
                mNumMarkView.setVisibility(val);
            }
        }

        /**
         * Hiding the camera does not reset the video icon, the duration or the mark; getView sets
         * those right after the call.
         */
        public void showCamera(boolean show) {
            if (show) {
                mIvCamera.setVisibility(View.VISIBLE);
                mIvImage.setVisibility(View.GONE);
                mVideoIcon.setVisibility(View.GONE);
                mNumMarkView.setVisibility(View.GONE);
                mTvDuration.setVisibility(View.GONE);
            } else {
                mIvCamera.setVisibility(View.GONE);
                mIvImage.setVisibility(View.VISIBLE);
            }
        }
    }
}
