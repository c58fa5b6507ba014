/*
 * Hosts a set of image-editing screens for one picture passed in by file path, then returns the
 * edited result to the caller. On start it decodes the picture on a worker thread, scaled down to
 * fit MAX_SIZE on each side and turned upright by its EXIF orientation. It then opens the first
 * editing fragment. Tab buttons swap the cached fragments into one container, and the fragments
 * share the bitmap through getImage/setImage and the tag list through getUserTags/addUserTag. Back
 * or Done first asks the current fragment to handle the click. Otherwise a changed bitmap is
 * written as JPEG to a timestamped cache file, and the result Intent carries that path (empty if
 * unchanged or if writing failed) plus the tag list.
 */
package com.teldelin.imageprocess;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.teldelin.imageprocess.TagUserFragment.Tag;
import com.teldelin.imageprocess.TagUserFragment.User;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImageProcess extends Activity implements View.OnClickListener {

    public static final int REQ_CODE = 0x5209;

    /**
     * Pixel bound for both width and height of the loaded bitmap; larger pictures are scaled to
     * fit inside a MAX_SIZE square with their aspect ratio kept.
     */
    public static final int MAX_SIZE = 2048;

    /**
     * Extra key read from the launching Intent for the source path and reused in the result Intent
     * for the saved path.
     */
    public static String IMG_PATH = "imgPath";

    public static String USERS = "users";

    /**
     * Extra key for the incoming tag list; the same key returns the possibly extended list to the
     * caller.
     */
    public static String PRE_TAGS = "preTags";

    /**
     * Read from the launching Intent to hide the tab bar, and forwarded to the tag fragment as an
     * argument.
     */
    public static String ONLY_TAG = "onlyTag";

    private TextView mTvTitle;

    private ImageButton mBtnBack;

    private Button mBtnDone;

    private ImageButton mBtnFilter;

    private ImageButton mBtnTagUser;

    private ImageButton mBtnCropImage;

    private ImageButton mBtnAddText;

    private ImageButton mBtnDoodle;

    /**
     * Receives Back and Done first; stays null until the first fragment is shown.
     */
    private ImageProcessFragment mCurrentFragment;

    /**
     * Fragments cached by button view id, so each is created once and keeps its state when the
     * user switches tabs and back.
     */
    private Map<Integer, ImageProcessFragment> mFragments;

    private Bitmap mImage;

    /**
     * The selected tab is shown by disabling its button; it is re-enabled when another tab takes
     * over.
     */
    private ImageButton mLastSelectedBtn;

    private ProgressDialog mProgressDialog;

    private String mImagePath;

    private List<User> mUsers;

    private List<Tag> mUserTags;

    /**
     * Set only by setImage when the bitmap reference changes; the initial load assigns mImage
     * directly so an untouched picture stays clean.
     */
    private boolean mIsDirty;
    
    private boolean mOnlyTag;

    public void setImage(Bitmap img) {
        // Only a new reference marks the image dirty; editing the same Bitmap in place and passing
        // it back does not.
        if (mImage != img) {
            mImage = img;
            mIsDirty = true;
            System.gc();
        }
    }

    public Bitmap getImage() {
        return mImage;
    }

    public List<User> getUsers() {
        return mUsers;
    }

    public List<Tag> getUserTags() {
        // Created lazily so fragments always get a list to add to, even when no tags came in with
        // the Intent.
        if (mUserTags == null) {
            mUserTags = new ArrayList<Tag>();
        }
        return mUserTags;
    }
    
    public void addUserTag(Tag tag) {
        if (mUserTags == null) {
            mUserTags = new ArrayList<Tag>();
        }
        mUserTags.add(tag);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_process);
        // Buttons must exist before initData starts loading, because the load callback clicks one
        // of them.
        initBtns();
        mTvTitle = (TextView) findViewById(R.id.image_process_title);
        mFragments = new HashMap<Integer, ImageProcessFragment>();
        initData();
        // Read after initData starts the loader, yet still in time: the loader's runOnUiThread
        // posts to the main thread, so its callback runs only after onCreate returns.
        mOnlyTag = getIntent().getBooleanExtra(ONLY_TAG, false);
        if (mOnlyTag) {
            findViewById(R.id.image_process_tabs).setVisibility(View.GONE);
        }
    }

    @SuppressWarnings("unchecked")
    private void initData() {
        mIsDirty = false;
        initImage();
        // Both extras are null when absent; mUserTags is recovered lazily by getUserTags, while
        // mUsers stays null.
        mUsers = (List<User>) getIntent().getSerializableExtra(USERS);
        mUserTags = (List<Tag>) getIntent().getSerializableExtra(PRE_TAGS);
    }

    private void initImage() {
        final File pathDir = new File(getCacheDir(), "/image_process");
        if (!pathDir.exists()) {
            pathDir.mkdirs();
        }
        // Output file name is the current time in milliseconds, so each launch writes a fresh file
        // under the cache directory.
        mImagePath = pathDir.getAbsolutePath() + "/" + System.currentTimeMillis()
                + ".jpg";
        final String path = getIntent().getStringExtra(IMG_PATH);
        // With no path given, nothing loads and no fragment opens; Done then returns an empty path
        // because the image is not dirty.
        if (!TextUtils.isEmpty(path)) {
            File image = new File(path);
            if (!image.exists()) {
                Toast.makeText(this, "文件不存在!", Toast.LENGTH_SHORT).show();
                finish();
            } else {
                showProgressDialog();
                // Decoding a large file can take long, so it runs off the main thread while the
                // non-cancelable dialog blocks input.
                new Thread() {
                    public void run() {
                        mImage = loadImage(path, MAX_SIZE, MAX_SIZE);
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                // Simulating a tab click shows the first fragment and marks its
                                // button, only after the bitmap is ready for it.
                                onClick(mOnlyTag ? mBtnTagUser: mBtnFilter);
                                dismissProgressDialog();
                            }
                        });
                    };
                }.start();
            }
        }
    }

    /**
     * Returns false for ids that match no tab, so onClick leaves the current selection alone.
     */
    private boolean showFragment(int btnId) {
        ImageProcessFragment fragment = mFragments.get(btnId);
        if (fragment == null) {
            if (btnId == R.id.image_process_btn_filter) {
                fragment = new FilterFragment();
            } else if (btnId == R.id.image_process_btn_tag_user) {
                fragment = new TagUserFragment();
                // The flag is passed only when the fragment is created, since cached fragments are
                // reused.
                Bundle args = new Bundle();
                args.putBoolean(ONLY_TAG, mOnlyTag);
                fragment.setArguments(args);
            } else if (btnId == R.id.image_process_btn_crop_image) {
                fragment = new CropImageFragment();
            } else if (btnId == R.id.image_process_btn_add_text) {
                fragment = new AddTextFragment();
            } else if (btnId == R.id.image_process_btn_doodle) {
                fragment = new DoodleFragment();
            }
            if (fragment == null) {
                return false;
            }
            mFragments.put(btnId, fragment);
        }
        mCurrentFragment = fragment;
        mTvTitle.setText(mCurrentFragment.getTitle());
        // The activity reference is set on every show, whether the fragment is new or cached.
        mCurrentFragment.setImageProcessActivity(this);
        FragmentManager fm = getFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // Replacing the container's content detaches the previous fragment, so only one editor is
        // visible at a time.
        transaction.replace(R.id.image_progress_content, mCurrentFragment);
        transaction.commit();
        return true;
    }

    private void initBtns() {
        mBtnBack = (ImageButton) findViewById(R.id.image_process_btn_back);
        mBtnBack.setOnClickListener(this);
        mBtnDone = (Button) findViewById(R.id.image_process_btn_done);
        mBtnDone.setOnClickListener(this);
        mBtnFilter = (ImageButton) findViewById(R.id.image_process_btn_filter);
        mBtnFilter.setOnClickListener(this);
        mBtnTagUser = (ImageButton) findViewById(R.id.image_process_btn_tag_user);
        mBtnTagUser.setOnClickListener(this);
        mBtnCropImage = (ImageButton) findViewById(R.id.image_process_btn_crop_image);
        mBtnCropImage.setOnClickListener(this);
        mBtnAddText = (ImageButton) findViewById(R.id.image_process_btn_add_text);
        mBtnAddText.setOnClickListener(this);
        mBtnDoodle = (ImageButton) findViewById(R.id.image_process_btn_doodle);
        mBtnDoodle.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.image_process_btn_back) {
            onBtnBackClicked();
        } else if (viewId == R.id.image_process_btn_done) {
            onBtnDoneClicked();
        } else {
            if (showFragment(viewId)) {
                if (mLastSelectedBtn != null) {
                    mLastSelectedBtn.setEnabled(true);
                }
                // Disabling the chosen button prevents re-selecting the tab that is already open.
                v.setEnabled(false);
                mLastSelectedBtn = (ImageButton) v;
            }
        }
    }

    /**
     * 使字体不受系统字体大小的影响
     */
    @Override
    public Resources getResources() {
        // Every call applies a default Configuration (fontScale 1 among other fields) to the
        // returned Resources before handing it out.
        Resources res = super.getResources();
        Configuration config = new Configuration();
        config.setToDefaults();
        res.updateConfiguration(config, res.getDisplayMetrics());
        return res;
    }

    private void onBtnDoneClicked() {
        // A fragment returns true to keep the activity open, for example to finish a step of its
        // own; otherwise the result is saved.
        if (mCurrentFragment == null || !mCurrentFragment.onBtnDoneClicked()) {
            saveImage();
        }
    }

    private void onBtnBackClicked() {
        // Back follows the same path as Done and also ends with RESULT_OK.
        if (mCurrentFragment == null || !mCurrentFragment.onBtnBackClicked()) {
            saveImage();
        }
    }

    @Override
    public void onBackPressed() {
        onBtnBackClicked();
    }

    private void saveImageDone() {
        if (mProgressDialog != null) {
            if (mProgressDialog.isShowing()) {
                dismissProgressDialog();
            }
        }
        // An unchanged picture yields an empty path, telling the caller to keep its own file.
        if (!mIsDirty) {
            mImagePath = "";
        }
        Intent intent = new Intent();
        intent.putExtra(IMG_PATH, mImagePath);
        // Tags are returned even when the image is unchanged; the value is null if no list was
        // ever passed in or created.
        intent.putExtra(PRE_TAGS, (Serializable) mUserTags);
        setResult(RESULT_OK, intent);
        finish();
        System.gc();
    }

    private void saveImage() {
        // Writing only happens with a target path, a bitmap, and a change; every other case
        // finishes at once.
        if (!TextUtils.isEmpty(mImagePath) && mImage != null && mIsDirty) {
            showProgressDialog();
            new Thread() {

                public void run() {
                    File file = new File(mImagePath);
                    OutputStream os = null;
                    try {
                        os = new FileOutputStream(file);
                        // JPEG at quality 100; a false return from compress joins the IOException
                        // path.
                        if (!mImage.compress(Bitmap.CompressFormat.JPEG, 100, os)) {
                            throw new IOException("compress failed: " + file);
                        }
                        os.flush();
                        os.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        try {
                            if (os != null) os.close();
                        } catch (IOException ignored) {
                        }
                        // With the path cleared, saveImageDone returns an empty path even though
                        // the image is dirty.
                        mImagePath = ""; // no picture to return
                    } finally {
                        // Posted from finally, so the dialog is dismissed and the activity
                        // finishes whether or not the write succeeded.
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                saveImageDone();
                            }
                        });
                    }
                }
            }.start();
        } else {
            saveImageDone();
        }
    }

    public void showProgressDialog() {
        // One dialog is created lazily and shared by loading and saving.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.setMessage("Loading...");
        }
        mProgressDialog.show();
    }

    public void dismissProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Example: a 4000x3000 file with max 2048x2048 has ratio 1.33 above 1, so the target becomes
     * 2048x1536. Sampling by 2 decodes about 2000x1500, and the matrix scales that by 1.024 to
     * reach 2048x1536 exactly.
     */
    private static Bitmap loadImage(String originPath, int maxHeight,
            int maxWidth) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Bounds-only decode fills outWidth/outHeight without allocating pixels.
        BitmapFactory.decodeFile(originPath, options);
        int actualHeight = options.outHeight;
        int actualWidth = options.outWidth;
        float imgRatio = (float) actualWidth / (float) actualHeight;
        float maxRatio = (float) maxWidth / (float) maxHeight;
        // Small enough pictures are decoded at full size and only rotated.
        if (actualHeight <= maxHeight && actualWidth <= maxWidth) {
            Bitmap img = BitmapFactory.decodeFile(originPath);
            return rotateByExif(originPath, img);
        }
        // fit the target size into the max bounds, keeping the aspect ratio
        if (imgRatio < maxRatio) {
            imgRatio = (float) maxHeight / (float) actualHeight;
            actualWidth = (int) (imgRatio * actualWidth);
            actualHeight = maxHeight;
        } else if (imgRatio > maxRatio) {
            imgRatio = (float) maxWidth / (float) actualWidth;
            actualHeight = (int) (imgRatio * actualHeight);
            actualWidth = maxWidth;
        } else {
            actualWidth = maxWidth;
            actualHeight = maxHeight;
        }

        // Sampling keeps decode memory low; the matrix then corrects the remaining difference to
        // the exact target size.
        options.inSampleSize = calculateInSampleSize(options, actualWidth,
                actualHeight);

        options.inJustDecodeBounds = false;
        Bitmap img = BitmapFactory.decodeFile(originPath, options);
        Matrix m = new Matrix();

        int width = img.getWidth();
        int height = img.getHeight();
        float sx = (float) actualWidth / (float) width;
        float sy = (float) actualHeight / (float) height;
        // Scale is set first and rotation post-applied, so the scale factors refer to the
        // unrotated width and height.
        m.setScale(sx, sy);
        int degree = getDegreeInExif(originPath);
        if (degree != 0) {
            m.postRotate(degree);
        }
        Bitmap result = Bitmap.createBitmap(img, 0, 0, width, height, m, true);
        // createBitmap can return its source unchanged, so the source is recycled only when a new
        // bitmap was made.
        if (img != result) {
            img.recycle();
        }
        return result;
    }

    private static Bitmap rotateByExif(String originPath, Bitmap img) {
        int degree = getDegreeInExif(originPath);
        if (degree != 0) {
            Matrix m = new Matrix();
            m.setRotate(degree);
            Bitmap newImg = Bitmap.createBitmap(img, 0, 0, img.getWidth(),
                    img.getHeight(), m, true);
            img.recycle();
            img = newImg;
        }
        return img;
    }

    /**
     * Only the three pure rotation values map to degrees; mirrored orientations, a missing tag or
     * a read error all give 0.
     */
    private static int getDegreeInExif(String path) {
        int degree = 0;
        try {
            ExifInterface exifInterface = new ExifInterface(path);
            int orientation = exifInterface.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90: {
                    degree = 90;
                    break;
                }
                case ExifInterface.ORIENTATION_ROTATE_180: {
                    degree = 180;
                    break;
                }
                case ExifInterface.ORIENTATION_ROTATE_270: {
                    degree = 270;
                    break;
                }
                default: {
                    degree = 0;
                    break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return degree;
    }

    /**
     * Starts from the rounded ratio of source to target on the less reduced axis, then raises the
     * factor while the sampled pixel count still exceeds twice the target area.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth,
            int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int heightRatio = Math.round((float) height
                    / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);

            // Choose the smallest ratio as inSampleSize value
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }

        // Sample down further while the decoded image would still have more
        // pixels than twice the requested area.
        final float totalPixels = width * height;

        final float totalReqPixelsCap = reqWidth * reqHeight * 2;

        // Example: 4000x3000 into 2048x1536 starts at 2; 12,000,000/4 = 3,000,000 is below the cap
        // of 6,291,456, so 2 is kept.
        while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
            inSampleSize++;
        }
        return inSampleSize;
    }
}
