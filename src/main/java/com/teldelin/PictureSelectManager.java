/*
 * Opens PictureSelectActivity from React Native and turns its result into a single callback
 * argument. That argument has cat 2 with a map for the first video and its saved thumbnail, or cat
 * 1 with an array of image maps. pictureSelectWithCallback keeps the returned paths and passes
 * them back on its next call so earlier choices reappear. imagePickWithType clears that cache and
 * sets extras based on the type. The module registers as an activity listener just before starting
 * the activity and unregisters when a result with REQUEST_CODE arrives.
 */
package com.teldelin;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Pair;

import com.teldelin.pictureselect.PictureSelectActivity;
import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.io.File;
import java.util.ArrayList;

public class PictureSelectManager extends ReactContextBaseJavaModule implements ActivityEventListener {

    public static final int REQUEST_CODE = 10050;

    /**
     * True only for pictureSelectWithCallback; controls both passing cached paths in and storing
     * returned ones.
     */
    private boolean mCacheResult = false;
    private Callback mCallback;
    /**
     * Paths kept from the last result, excluding files in the app's private folder. Only the kind
     * that was returned gets filled.
     */
    private ArrayList<String> mCachedVideos = null;
    private ArrayList<String> mCachedImages = null;

    public PictureSelectManager(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @ReactMethod
    public void pictureSelectWithCallback(Callback callback) {
        mCallback = callback;
        //需要被记录
        mCacheResult = true;
        // A null type adds no filter extras.
        showPictures(null);
    }

    @ReactMethod
    public void imagePickWithType(String type, Callback callback) {
        mCallback = callback;
        //单选的情况下，不需要记录单选的路径
        mCacheResult = false;
        //清空缓存的路径
        mCachedVideos = null;
        mCachedImages = null;

        showPictures(type);
    }

    private void showPictures(String type) {
        Activity currentActivity = getCurrentActivity();
        // Without an activity nothing starts, and the stored callback is never invoked.
        if (currentActivity != null) {
            // Registered before starting the activity so its result reaches onActivityResult.
            getReactApplicationContext().addActivityEventListener(this);

            Intent intent = new Intent(currentActivity, PictureSelectActivity.class);
            // "photo" sets showVideo to false, "id" sets takeType 0, "file" sets takeType 1. Any
            // other type adds nothing.
            if (!TextUtils.isEmpty(type)) {
                switch (type) {
                    case "photo":
                        intent.putExtra("showVideo", false);
                        break;
                    case "id":
                        intent.putExtra("takeType", 0);
                        break;
                    case "file":
                        intent.putExtra("takeType", 1);
                        break;
                    default:
                        break;
                }
            }

            if (mCacheResult) {
                //把之前选中的视频和图片都传进去
                if (mCachedVideos != null) {
                    intent.putExtra("videoPaths", mCachedVideos);
                }
                if (mCachedImages != null) {
                    intent.putExtra("imagePaths", mCachedImages);
                }
            }

            currentActivity.startActivityForResult(intent, REQUEST_CODE);
        }
    }

    /**
     * Removes one cached entry, checking videos first. With 2 cached videos, index 1 removes a
     * video, while index 3 falls through to the images list. Negative or out-of-range indexes do
     * nothing.
     */
    @ReactMethod
    public void adjustPictureMarkNum(int index) {
        if (index >= 0) {
            if (mCachedVideos != null && index < mCachedVideos.size()) {
                mCachedVideos.remove(index);
            } else if (mCachedImages != null && index < mCachedImages.size()){
                mCachedImages.remove(index);
            }
        }
    }

    @Override
    public String getName() {
        return "PictureSelectManager";
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with other request codes are ignored and leave the listener registered.
        if (requestCode == REQUEST_CODE) {
            getReactApplicationContext().removeActivityEventListener(this);

            if (resultCode == Activity.RESULT_OK && data != null) {

                // Both caches are reset on every successful result, then rebuilt from what was
                // returned.
                mCachedVideos = null;
                mCachedImages = null;
                String privateFolderPath = getReactApplicationContext().getFilesDir().getAbsolutePath();

                ArrayList<String> videos = data.getStringArrayListExtra("videoPaths");
                if (mCacheResult && videos != null && !videos.isEmpty()) {
                    mCachedVideos = new ArrayList<>();
                    for (String video : videos) {
                        if (!video.startsWith(privateFolderPath)) { //不缓存私有文件夹里面的文件
                            mCachedVideos.add(video);
                        }
                    }
                }
                // Videos take precedence over images, and only the first video is reported.
                if (videos != null && !videos.isEmpty()) {

                    File parentFolder = new File(getReactApplicationContext().getFilesDir(), "/teldelin/media/");
                    if (!parentFolder.exists()) {
                        parentFolder.mkdirs();
                    }

                    String path = videos.get(0);
                    // The regex strips only the last extension: "clip.mp4" gives
                    // "clip_thumbnail.jpg" and "a.b.mp4" gives "a.b_thumbnail.jpg".
                    String fileName = new File(path).getName().replaceFirst("\\.[^.]*$", "") + "_thumbnail.jpg";
                    String thumbnailPath = parentFolder.getAbsolutePath() + "/" + fileName;

                    WritableMap content = Arguments.createMap();
                    content.putString("localVideoPath", path);

                    Bitmap thumbnail = BitmapUtils.createVideoThumbnail(path, 0, 0);
                    // If making or saving the thumbnail fails, JavaScript gets an empty thumbnail
                    // path and zero size.
                    if (thumbnail != null && BitmapUtils.saveBitmap(thumbnail, thumbnailPath, 100)) {
                        content.putString("localPicPath", thumbnailPath);
                        content.putInt("width", thumbnail.getWidth());
                        content.putInt("height", thumbnail.getHeight());
                        thumbnail.recycle();
                    } else {
                        content.putString("localPicPath", "");
                        content.putInt("width", 0);
                        content.putInt("height", 0);
                    }

                    WritableMap param = Arguments.createMap();
                    param.putInt("cat", 2);
                    param.putMap("content", content);
                    if (mCallback != null) {
                        mCallback.invoke(param);
                    }
                    mCallback = null;

                } else {
                    // Images are read only when no video came back, so mCachedImages is filled
                    // only here.
                    ArrayList<String> images = data.getStringArrayListExtra("imagePaths");
                    if (mCacheResult && images != null && !images.isEmpty()) {
                        mCachedImages = new ArrayList<>();
                        for (String image : images) {
                            if (!image.startsWith(privateFolderPath)) { //不缓存私有文件夹里面的文件
                                mCachedImages.add(image);
                            }
                        }
                    }
                    if (images != null && !images.isEmpty()) {
                        WritableArray content = Arguments.createArray();
                        for (String path : images) {
                            WritableMap image = Arguments.createMap();
                            image.putString("localPath", path);

                            Pair<Integer, Integer> size = BitmapUtils.getWHWithExif(path);
                            image.putInt("width", size.first);
                            image.putInt("height", size.second);

                            content.pushMap(image);
                        }

                        WritableMap param = Arguments.createMap();
                        param.putInt("cat", 1);
                        param.putArray("content", content);
                        if (mCallback != null) {
                            mCallback.invoke(param);
                        }
                        mCallback = null;

                    } else {
                        // An OK result with no media still answers with cat 1 and an empty array.
                        WritableMap param = Arguments.createMap();
                        param.putInt("cat", 1);
                        param.putArray("content", Arguments.createArray());
                        if (mCallback != null) {
                            mCallback.invoke(param);
                        }
                        mCallback = null;
                    }
                }

            } else {
                // On cancel or missing data the callback is dropped without being invoked, and the
                // caches keep their previous paths.
                mCallback = null;
            }
        }
    }
}
