/*
 * Crops an image for JavaScript callers and reports the result through a callback. A call checks
 * the source path, copies files from the app's private files directory into the external cache,
 * and passes source and target paths to HeadImagePickManager.cropImage under REQ_CODE_CROP. The
 * crop result arrives in onActivityResult, which picks the output path and, in cover mode, copies
 * the crop over the original. Both routes end in sendData, which sends isEditor, originalPath and
 * newPath. The fields hold one pending request at a time, so a second call before the result
 * replaces the first caller's callback and paths.
 */
package com.teldelin;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class HeadImageCropperManager extends ReactContextBaseJavaModule implements ActivityEventListener {

    /**
     * Request code that lets onActivityResult recognise the crop result among other activity
     * results.
     */
    private static final int REQ_CODE_CROP = 10003;

    private boolean mIsCover;
    /**
     * Path JavaScript passed in; it is reported back as originalPath, used as the fallback output,
     * and used as the copy target in cover mode.
     */
    private String mOriginalPath;
    /**
     * Planned crop output path; sendData sets it back to null after each reply.
     */
    private String mCropPath;
    private Callback mCallback;
    private Activity mActivity;

    public HeadImageCropperManager(ReactApplicationContext reactContext, Activity activity) {
        super(reactContext);
        mActivity = activity;
    }


    @Override
    public String getName() {
        return "HeadImageCropperManager";
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQ_CODE_CROP) {
            // Stops listening as soon as the crop result arrives.
            this.getReactApplicationContext().removeActivityEventListener(this);
            if (resultCode != Activity.RESULT_OK) {
                sendData(null);
            } else {
                // Output path order: the Uri path in the result data, else the planned mCropPath.
                // If that file is missing, the original path is used, and sendData still reports
                // it with isEditor true.
                String newPath = mCropPath;
                if (data != null && data.getData() != null) {
                    newPath = data.getData().getPath();
                }
                if (!new File(newPath).exists()) newPath = mOriginalPath;
                // Cover mode writes the crop over the original file and deletes the crop, so
                // JavaScript gets the original path back. If the copy fails, the crop path is
                // reported instead.
                if (mIsCover && !newPath.equals(mOriginalPath)) {
                    if (copyFile(newPath, mOriginalPath)) {
                        new File(newPath).delete();
                        newPath = mOriginalPath;
                    }
                }
                sendData(newPath);
            }
        }
    }

    /**
     * Copies srcPath over dstPath in 1 KB chunks. It returns false when the source is missing, is
     * not a regular file, or any step throws.
     */
    private boolean copyFile(String srcPath, String dstPath) {
        File srcFile = new File(srcPath);
        File dstFile = new File(dstPath);
        if (srcFile.exists() && srcFile.isFile()) {
            InputStream in = null;
            OutputStream out = null;
            try {
                in = new FileInputStream(srcFile);
                out = new FileOutputStream(dstFile);
                byte[] buf = new byte[1024];
                int length;
                while ((length = in.read(buf)) != -1) {
                    out.write(buf, 0, length);
                }
                in.close();
                out.close();
            } catch (Exception e) {
                TeldelinUtils.closeQuietly(in);
                TeldelinUtils.closeQuietly(out);
                return false;
            }
            return true;
        }
        return false;
    }

    @ReactMethod
    public void headImageCropperWithPath(String path, boolean isCover, Callback callback) {
        this.cutOffHeadImageCropperWithPath(path, isCover, 1, callback);
    }

    @ReactMethod
    public void cutOffHeadImageCropperWithPath(String path, boolean isCover, float rate, Callback callback) {
        // An empty or missing path gets an immediate reply with isEditor false and both paths
        // equal to the given path.
        if (TextUtils.isEmpty(path) || !(new File(path).exists())) {
            mCallback = callback;
            mOriginalPath = path;
            sendData(null);
            return;
        }
        mOriginalPath = path;
        mIsCover = isCover;
        // The crop ratio as integers: x is rate times 10, truncated, and y stays 10. A rate of 1.5
        // gives 15 and 10; the rate of 1 from headImageCropperWithPath gives 10 and 10.
        int x = (int) (10 * rate);
        int y = 10;
        mCallback = callback;
        String newPath = HeadImagePickManager.getTempFilePath();

        // files in the private files dir are copied to the external cache so the cropper can read them
        String filesDir = getReactApplicationContext().getFilesDir().getAbsolutePath();
        // The timestamp name has one-second resolution. If the copy fails, the cropper gets the
        // private path. mOriginalPath keeps the private path either way.
        if (mOriginalPath.startsWith(filesDir)) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            String tmpPath = getReactApplicationContext().getExternalCacheDir() + "/" + sdf.format(new Date()) + ".jpg";
            if (this.copyFile(mOriginalPath, tmpPath)) {
                path = tmpPath;
            }
        }

        // Set before cropImage so onActivityResult has a fallback output path.
        mCropPath = newPath;
        HeadImagePickManager.cropImage(getReactApplicationContext(), mActivity, this, REQ_CODE_CROP, path, newPath, x, y);
    }

    private void sendData(String newPath) {
        boolean isEditor = true;
        // An empty newPath means nothing was edited: isEditor becomes false and newPath repeats
        // the original.
        if (TextUtils.isEmpty(newPath)) {
            isEditor = false;
            newPath = mOriginalPath;
        }

        WritableMap writableMap = Arguments.createMap();
        writableMap.putBoolean("isEditor", isEditor);
        writableMap.putString("originalPath", mOriginalPath);
        writableMap.putString("newPath", newPath);
        mCallback.invoke(writableMap);
        // A React Native callback may be invoked only once, so it is dropped right after use.
        mCallback = null;
        mCropPath = null;
    }

}
