/*
 * Lets JavaScript take one photo with the camera or pick one image from the in-app album,
 * optionally crop it, and receive the resulting file path through a callback. Each entry method
 * stores the callback, the editor flag and the crop aspect in fields, registers this object as an
 * activity event listener, and starts an activity for result. onActivityResult dispatches on the
 * request code. A camera or album result either goes straight to sendData or starts a UCrop
 * session, whose result comes back under REQ_CODE_CROP. The fields hold one pending request, so a
 * second call before a result arrives overwrites the first; sendData answers it and resets
 * everything.
 */
package com.teldelin;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import com.teldelin.image.AlbumActivity;
import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.model.AspectRatio;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class HeadImagePickManager extends ReactContextBaseJavaModule implements ActivityEventListener {
    /**
     * Activity given at construction; every picker, camera and crop screen is started from it
     * rather than from getCurrentActivity.
     */
    private Activity mActivity;
    private Callback mCallback;
    /**
     * When true, a camera or album result is cropped before it is returned.
     */
    private boolean mIsEditor = false;
    /**
     * Uncropped image path: the camera's output file, or the picked image during a crop, and the
     * fallback when the crop leaves no file.
     */
    private String mOriginPath;
    private String mCropPath;
    /**
     * Crop aspect as integer width and height parts; 1:1 except when set by
     * imagePickHideCameraWithScale.
     */
    private int mAspectX = 1;
    private int mAspectY = 1;
    /**
     * onActivityResult ignores any request code other than these three, so other modules' results
     * pass through.
     */
    private final static int REQ_CODE_CAMERA = 10001;
    private final static int REQ_CODE_PIC = 10002;
    private final static int REQ_CODE_CROP = 10003;

    public HeadImagePickManager(ReactApplicationContext reactContext, Activity mActivity) {
        super(reactContext);
        this.mActivity = mActivity;
    }

    @ReactMethod
    public void caputrePictureIsEditor(Boolean isEditor, Callback callback) {
        // Only the unmounted state is rejected; the toast is shown and the callback is never
        // invoked.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_UNMOUNTED)) {
            Toast.makeText(getReactApplicationContext(), "SD卡不存在，不能拍照", Toast.LENGTH_SHORT).show();
            return;
        }
        mIsEditor = isEditor;
        mCallback = callback;
        // Camera captures are always cropped square.
        mAspectX = mAspectY = 1;
        File tempCameraFile = new File(getTempFilePath());
        mOriginPath = tempCameraFile.getAbsolutePath();
        // Registered just before launching; onActivityResult removes it once a result with one of
        // this module's codes arrives.
        getReactApplicationContext().addActivityEventListener(this);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera writes the full-size image to this file URI, which is why the path is kept in
        // mOriginPath.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempCameraFile));
        this.mActivity.startActivityForResult(intent, REQ_CODE_CAMERA);
    }

    @ReactMethod
    public void imagePickHideCameraWithScale(boolean hideCamera, boolean isEditor, float scale, Callback callback) {
        mIsEditor = isEditor;
        mCallback = callback;
        // The ratio is quantised to tenths: scale 1.5 gives 15:10, and 0.75 gives 7:10 because the
        // int cast truncates 7.5.
        mAspectX = (int) (10 * scale);
        mAspectY = 10;
        getReactApplicationContext().addActivityEventListener(this);
        Intent intent = new Intent(this.mActivity, AlbumActivity.class);
        // Asks the album screen for one image and no videos; hideCamera is passed through
        // unchanged.
        intent.putExtra("maxNum", 1);
        intent.putExtra("showVideo", false);
        intent.putExtra("hideCamera", hideCamera);
        this.mActivity.startActivityForResult(intent, REQ_CODE_PIC);
    }

    @ReactMethod
    public void imagePickHideCamera(boolean hideCamera, boolean isEditor, Callback callback) {
        mIsEditor = isEditor;
        mCallback = callback;
        mAspectX = mAspectY = 1;
        getReactApplicationContext().addActivityEventListener(this);
        Intent intent = new Intent(this.mActivity, AlbumActivity.class);
        intent.putExtra("maxNum", 1);
        intent.putExtra("showVideo", false);
        intent.putExtra("hideCamera", hideCamera);
        this.mActivity.startActivityForResult(intent, REQ_CODE_PIC);
    }

    /**
     * Creates the teldelin folder under external storage if it is absent, then names the file from
     * a timestamp with second resolution, so two calls within the same second return the same
     * path.
     */
    public static String getTempFilePath() {
        File externalDirectory = Environment.getExternalStorageDirectory();
        File filePath = new File(externalDirectory, "teldelin");
        if (!filePath.exists()) {
            filePath.mkdirs();
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA);
        String timeStamp = sdf.format(new Date());
        return filePath.getAbsolutePath() + "/" + timeStamp + ".jpg";
    }

    @Override
    public String getName() {
        return "HeadImagePickManager";
    }

    /**
     * Re-registers the listener, because onActivityResult removed it before starting the crop,
     * then starts UCrop with a fixed aspect, JPEG output, no grid, hidden bottom controls and no
     * free-style cropping; the result returns under reqCode.
     */
    public static void cropImage(ReactApplicationContext context, Activity activity, ActivityEventListener listener, int reqCode, String sourcePath, String destinationPath, int aspectX, int aspectY) {
        context.addActivityEventListener(listener);
        Uri sourceUri = Uri.fromFile(new File(sourcePath));
        UCrop.Options options = new UCrop.Options();
        // Index 0 of a one-entry list makes the given aspect the selected one.
        options.setAspectRatioOptions(0, new AspectRatio(null, aspectX, aspectY));
        options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
        options.setStatusBarColor(Color.parseColor("#FCF7F2"));
        options.setToolbarColor(Color.parseColor("#FCF7F2"));
        options.setShowCropGrid(false);
        options.setToolbarTitle(activity.getResources().getString(R.string.image_cropper_title));
        options.setHideBottomControls(true);
        options.setFreeStyleCropEnabled(false);
        options.setToolbarWidgetColor(Color.BLACK);
        options.setDimmedLayerColor(Color.parseColor("#7FFFFFFF"));
        options.setActiveWidgetColor(Color.parseColor("#F69F92"));
        UCrop.of(sourceUri, Uri.fromFile(new File(destinationPath)))
                .withOptions(options)
                .start(activity, reqCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning before the removal keeps this listener registered while other modules' results
        // arrive.
        if (requestCode != REQ_CODE_PIC && requestCode != REQ_CODE_CAMERA && requestCode != REQ_CODE_CROP) {
            return;
        }
        // Removed before handling; the crop paths add it back inside cropImage.
        getReactApplicationContext().removeActivityEventListener(this);
        // A cancelled or failed screen reports a null path.
        if (resultCode != Activity.RESULT_OK) {
            sendData(null);
            return;
        }
        switch (requestCode) {
            case REQ_CODE_CAMERA: {
                String path = mOriginPath;
                // If the camera app returns a data URI, its path replaces the preset output file.
                if (data != null && data.getData() != null) {
                    path = data.getData().getPath();
                }
                // For a crop, the source is kept in mOriginPath as a fallback, and the cropped
                // image goes to a fresh temp file.
                if (mIsEditor) {
                    mOriginPath = path;
                    mCropPath = getTempFilePath();
                    cropImage(getReactApplicationContext(), mActivity, this, REQ_CODE_CROP, path, mCropPath, mAspectX, mAspectY);
                    return;
                }
                sendData(path);
            }
            break;
            case REQ_CODE_PIC: {
                // Only the first selected path is used; an absent or empty list reports null.
                ArrayList<String> selected = data.getStringArrayListExtra("imagePaths");
                if (selected == null || selected.isEmpty()) {
                    sendData(null);
                    return;
                }
                String path = selected.get(0);
                if (mIsEditor) {
                    mOriginPath = path;
                    mCropPath = getTempFilePath();
                    cropImage(getReactApplicationContext(), mActivity, this, REQ_CODE_CROP, path, mCropPath, mAspectX, mAspectY);
                    return;
                }
                sendData(path);
            }
            break;
            case REQ_CODE_CROP: {
                // The crop result is the returned URI's path, or else the preset destination; if
                // no file exists there, the uncropped original is sent instead.
                String path = mCropPath;
                if (data != null && data.getData() != null) {
                    path = data.getData().getPath();
                }
                if (!new File(path).exists()) {
                    path = mOriginPath;
                }
                sendData(path);
            }
            break;
        }
    }

    /**
     * A path whose file does not exist becomes null, so JS gets {path: null} both on cancel and on
     * a missing file. The callback is invoked once, as React Native callbacks allow, and then
     * every pending field returns to its default.
     */
    private void sendData(String path) {
        if (path != null && !new File(path).exists()) {
            path = null;
        }
        WritableMap map = Arguments.createMap();
        map.putString("path", path);
        mCallback.invoke(map);
        mCallback = null;
        mIsEditor = false;
        mOriginPath = null;
        mCropPath = null;
        mAspectX = mAspectY = 1;
    }
}
