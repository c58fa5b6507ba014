/*
 * Lets a caller pick images or videos from an album, take a photo or record a video, and returns
 * the resulting paths. Options arrive as intent extras read in onCreate. initBtns wires three tab
 * buttons and opens the first tab, and each tab swaps in a fresh fragment that gets one of three
 * listeners. Every listener that produces paths calls sendData, which drops paths whose files are
 * gone, sets RESULT_OK and finishes. A valid take type hides the tab bar and opens the camera tab
 * directly.
 */
package com.teldelin.pictureselect;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import java.io.File;
import java.util.ArrayList;

public class PictureSelectActivity extends Activity implements View.OnClickListener {
    /**
     * @param REQ_CODE start activity with this request code
     * @param MAX_NUM the max number of select images
     * @param SHOW_VIDEO want to show or not video
     * @param ALLOW_BOTH_IMAGE_AND_VIDEO allow both select image and video or not
     * @param IMAGE_PATHS the key to get image paths from the Intent which is returned by this Activity
     * @param VIDEO_PATHS the key to get video paths from the Intent which is returned by this Activity
     * @param TAKE_TYPE special use for invoke take photo
     *
     */
    public static final int REQ_CODE = 10050;
    public static final String MAX_NUM = "maxNum";
    public static final String SHOW_VIDEO = "showVideo";
    public static final String ALLOW_BOTH_IMAGE_AND_VIDEO = "allowBothImageAndVideo";
    public static final String IMAGE_PATHS = "imagePaths";
    public static final String VIDEO_PATHS = "videoPaths";
    public static final String TAKE_TYPE = "takeType";

    /**
     *
     * @param SelectImagesListener be notified when image or video is selected
     * @param TakePhotoListener be notified when need to select a photo after take a photo
     * @param TakeVideoListener be notified when need to select a video after take a video
     *
     */
    interface SelectImagesListener {
        void onSelectImages(ArrayList<String> imgPaths, ArrayList<String> videoPaths);
    }

    interface TakePhotoListener {
        void onTakePhoto(ArrayList<String> imgPaths);
    }
    interface TakeVideoListener {
        void onTakeVideo(String videoPath);
    }

    private SelectImagesListener mSelectImagesListener;
    private TakePhotoListener mTakePhotoListener;
    private TakeVideoListener mTakeVideoListener;
    //default 30
    private int mMaxNum = 30;
    //default true
    private boolean mShowVideo = true;
    private boolean mAllowBothImageAndVideo = false;

    //bottom tab for switch album, camera and video
    private View mBottomTab;


    /**
     * -1 means no take type. It is passed to the photo fragment unchanged, and only values
     * accepted by TakePhotoCoverFragment.isValidType switch to direct camera mode.
     */
    private int mTakeType = -1;

    /**
     * Set by onClick, which initBtns already calls during onCreate, so it is non-null once the
     * activity is created.
     */
    private BaseFragment mCurrentFragment;
    /**
     * The tab button currently styled as selected; its tag holds the underline view set in
     * initBtns.
     */
    private Button mLastBtn;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_photo);
        Intent intent = getIntent();
        // A missing extra keeps the field's default, so without MAX_NUM the limit stays 30.
        mMaxNum = intent.getIntExtra(MAX_NUM, mMaxNum);
        mShowVideo = intent.getBooleanExtra(SHOW_VIDEO, mShowVideo);
        mAllowBothImageAndVideo = intent.getBooleanExtra(ALLOW_BOTH_IMAGE_AND_VIDEO, mAllowBothImageAndVideo);
        mTakeType = intent.getIntExtra(TAKE_TYPE, -1);

        mBottomTab = findViewById(R.id.bottom_tab);
        if (TakePhotoCoverFragment.isValidType(mTakeType)) {
            mBottomTab.setVisibility(View.GONE);
        }


        // The listeners must exist before initBtns, because initBtns opens the first tab and hands
        // one of them to that tab's fragment.
        initListeners();
        initBtns();
    }

    private void initListeners() {
        mSelectImagesListener = new SelectImagesListener() {
            @Override
            public void onSelectImages(ArrayList<String> imgPaths, ArrayList<String> videoPaths) {
                sendData(imgPaths, videoPaths);
            }
        };

        mTakePhotoListener = new TakePhotoListener() {
            @Override
            public void onTakePhoto(ArrayList<String> imgPaths) {
                // A null list finishes without setResult, so the caller gets the default cancel
                // result; an empty list goes through sendData and returns RESULT_OK with no paths.
                if (imgPaths == null) {
                    finish();
                    return;
                }
                sendData(imgPaths, null);
            }
        };

        mTakeVideoListener = new TakeVideoListener() {
            @Override
            public void onTakeVideo(String videoPath) {
                // An empty path finishes without a result, as a null photo list does.
                if (TextUtils.isEmpty(videoPath)) {
                    finish();
                    return;
                }
                ArrayList<String> paths = new ArrayList<>();
                if (!TextUtils.isEmpty(videoPath)) {
                    paths.add(videoPath);
                }
                sendData(null, paths);
            }
        };
    }

    /**
     * A null or empty list adds no extra, so a RESULT_OK intent may carry neither key. A non-empty
     * list is filtered: [a.jpg, gone.jpg] returns [a.jpg] when gone.jpg no longer exists.
     */
    private void sendData(ArrayList<String> imgPaths, ArrayList<String> videoPaths) {
        Intent intent = new Intent();
        if (null != imgPaths && !imgPaths.isEmpty()) {
            intent.putStringArrayListExtra(IMAGE_PATHS, ensureFilesExist(imgPaths));
        }
        if (null != videoPaths && !videoPaths.isEmpty()) {
            intent.putStringArrayListExtra(VIDEO_PATHS, ensureFilesExist(videoPaths));
        }
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Keeps input order and duplicates; if none of the files exist the list comes back empty, and
     * sendData still puts it in the result.
     */
    private ArrayList<String> ensureFilesExist(ArrayList<String> paths) {
        ArrayList<String> tmp = new ArrayList<>();
        for (String path : paths) {
            File file = new File(path);
            if (file.exists()) {
                tmp.add(path);
            }
        }
        return tmp;
    }

    private void initBtns() {
        Button btnAlbum = (Button) findViewById(R.id.btn_album);
        btnAlbum.setOnClickListener(this);
        View btnBottom = findViewById(R.id.btn_album_bottom);
        // Each tab button carries its underline view as its tag; onClick casts that tag to View,
        // so every tab button needs one before it is clicked.
        btnAlbum.setTag(btnBottom);
        Button btnTakePhoto = (Button) findViewById(R.id.btn_take_photo);
        btnTakePhoto.setOnClickListener(this);
        btnBottom = findViewById(R.id.btn_take_photo_bottom);
        btnTakePhoto.setTag(btnBottom);
        Button btnTakeVideo = (Button) findViewById(R.id.btn_take_video);
        btnTakeVideo.setOnClickListener(this);
        btnBottom = findViewById(R.id.btn_take_video_bottom);
        btnTakeVideo.setTag(btnBottom);

        if (!mShowVideo) {
            // Hides the button's parent container rather than the button alone, so the whole video
            // tab disappears.
            View v = (View) btnTakeVideo.getParent();
            v.setVisibility(View.GONE);
        }

        // The first tab opens through onClick, so button styling and mCurrentFragment are set
        // exactly as for a user tap.
        if (TakePhotoCoverFragment.isValidType(mTakeType)) {
            onClick(btnTakePhoto);
        } else {
            onClick(btnAlbum);
        }
    }

    @Override
    public void onClick(View v) {
        // Stays null for views other than the three tab buttons, in which case nothing changes.
        BaseFragment fragment = null;
        int vid = v.getId();
        if (vid == R.id.btn_album) {
            AlbumFragment albumFragment = new AlbumFragment();
            fragment = albumFragment;
            albumFragment.setSelectImagesListener(mSelectImagesListener);
            albumFragment.setMaxNum(mMaxNum);
            albumFragment.setShowVideo(mShowVideo);
            albumFragment.setAllowBothImageAndVideo(mAllowBothImageAndVideo);
            albumFragment.setPreSelectedData(getIntent());
        } else if (vid == R.id.btn_take_photo) {
            Bundle args = new Bundle();
            args.putInt(TAKE_TYPE, mTakeType);
            TakePhotoFragment takePhotoFragment = new TakePhotoFragment();
            takePhotoFragment.setTakePhotoListener(mTakePhotoListener);
            takePhotoFragment.setArguments(args);
            fragment = takePhotoFragment;
        } else if (vid == R.id.btn_take_video) {
            TakeVideoFragment takeVideoFragment = new TakeVideoFragment();
            fragment = takeVideoFragment;
            takeVideoFragment.setTakeVideoListener(mTakeVideoListener);
        }
        if (null != fragment) {
            mCurrentFragment = fragment;
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            // The replace is not added to the back stack, so Back does not return to an earlier
            // tab.
            ft.replace(R.id.picture_select_fragment_container, fragment);
            ft.commit();

            // Restores the previous tab: it is enabled again, gets the idle text color, and its
            // underline is hidden but keeps its space.
            if (null != mLastBtn) {
                mLastBtn.setEnabled(true);
                mLastBtn.setTextColor(Color.parseColor("#2E2E2E"));
                View btnBottom = (View) mLastBtn.getTag();
                btnBottom.setVisibility(View.INVISIBLE);
            }
            mLastBtn = (Button) v;
            // Disabling the active button stops a second tap on the current tab from rebuilding
            // its fragment.
            mLastBtn.setEnabled(false);
            View btnBottom = (View) mLastBtn.getTag();
            mLastBtn.setTextColor(Color.parseColor("#E62116"));
            btnBottom.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        // The fragment is told first; the default handling then finishes the activity, since no
        // transaction is on the back stack, and no result has been set.
        mCurrentFragment.onBackPressed();
        super.onBackPressed();
    }

    /**
     * Resets the configuration to defaults on every call, so the font scale, for example, goes
     * back to 1 and this activity's text ignores the system font size setting.
     */
    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        Configuration cfg = new Configuration();
        cfg.setToDefaults();
        res.updateConfiguration(cfg, res.getDisplayMetrics());
        return res;
    }

    /**
     * mBottomTab is assigned in onCreate, so neither this method nor setBottomTabColor may be
     * called before then.
     */
    public void setBottomTabVisibility(int visibility) {
        mBottomTab.setVisibility(visibility);
    }

    public void setBottomTabColor(int color) {
        mBottomTab.setBackgroundColor(color);
    }
}
