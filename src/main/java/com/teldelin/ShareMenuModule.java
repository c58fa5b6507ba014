/*
 * Reads the share Intent that launched the current activity and hands React Native one map
 * describing what was shared; it also lets the script side close that activity. getPreviewData
 * picks a handler by the Intent action: single-item sends go through handleSendAction and
 * multi-item sends through handleSendMultipleAction. Both handlers turn stream URIs into file
 * paths with getFilePathByUri, which rejects anything inside this app's own data directory. The
 * handlers fill the map under "url", "image", "video", "file" or "text", using entries built by
 * getImageMap, getVideoMap and getFileMap. didSelectPost and didSelectCancel both just finish the
 * activity.
 */
package com.teldelin;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Pair;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ShareMenuModule extends ReactContextBaseJavaModule {

    private static final String URL_REG_EX = "\\b((?:https?://|www\\d{0,3}[.]|[a-z0-9.\\-]+[.][a-z]" +
            "{2,4}/)(?:[^\\s()<>]+|\\(([^\\s()<>]+|(\\([^\\s()<>]+\\)))*\\))+(?:\\(([^\\s()<>]+|" +
            "(\\([^\\s()<>]+\\)))*\\)|[^\\s`!()\\[\\]{};:'\".,<>???\u201c\u201d\u2018\u2019]))";
    /**
     * Upper bound on images reported for a multi-item share; if 12 images are shared and all
     * resolve, only the first 9 are reported.
     */
    private static final int MAX_IMAGE_COUNT = 9;

    public ShareMenuModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "ShareMenuModule";
    }

    /**
     * Invokes the callback exactly once on every path: with an empty map when no activity is
     * attached, otherwise with whatever the matching handler added. Actions other than ACTION_SEND
     * and ACTION_SEND_MULTIPLE also produce an empty map, because the handlers fill param and
     * never invoke the callback themselves.
     */
    @ReactMethod
    public void getPreviewData(final Callback callback) {

        WritableMap param = Arguments.createMap();
        Activity activity = getCurrentActivity();
        if (activity == null) {
            callback.invoke(param);
        } else {
            Intent intent = activity.getIntent();
            outputData(intent);
            String actionName = intent.getAction();
            if (actionName.equals(Intent.ACTION_SEND)) {
                handleSendAction(intent, param);
            } else if (actionName.equals(Intent.ACTION_SEND_MULTIPLE)) {
                handleSendMultipleAction(intent, param);
            }

            callback.invoke(param);
        }
    }

    /**
     * Only image MIME types are handled; for any other type param is left untouched.
     */
    private void handleSendMultipleAction(Intent intent, WritableMap param) {
        String type = intent.getType();
        if (type.startsWith("image/")) {
            Bundle bundle = intent.getExtras();
            ArrayList<Uri> imageList = bundle.getParcelableArrayList(Intent.EXTRA_STREAM);

            if (imageList != null) {
                WritableArray imageArray = Arguments.createArray();
                for (Uri uri : imageList) {
                    String imagePath = getFilePathByUri(uri);
                    // URIs that cannot be resolved, and paths rejected by isInAppDataDir, come
                    // back null and are dropped, so they do not use up one of the slots.
                    if (TextUtils.isEmpty(imagePath)) {
                        continue;
                    }

                    WritableMap imageMap = getImageMap(imagePath);
                    imageArray.pushMap(imageMap);

                    // Checked after pushing, so the array never exceeds MAX_IMAGE_COUNT; with 9
                    // the loop breaks right after the ninth map.
                    if (imageArray.size() >= MAX_IMAGE_COUNT) {
                        break;
                    }
                }

                // Put even when every URI was skipped, so the script gets an empty array rather
                // than no key, provided EXTRA_STREAM held a list.
                param.putArray("image", imageArray);
            }
        }
    }

    /**
     * file URIs and URIs without a scheme use their path part, content URIs are looked up through
     * the MediaStore DATA column, and any other scheme yields null. A path inside this app's data
     * directory is replaced by null, so callers treat it the same as an unreadable URI.
     */
    private String getFilePathByUri(Uri uri) {
        String filePath = null;
        String scheme = uri.getScheme();
        if (scheme != null && !"file".equals(scheme)) {
            // 如果是content类型的Uri
            if ("content".equals(scheme)) {
                // 定义要查找的字段
                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                // ContentResolver 解析内容提供者暴露的数据
                // 调用内容提供者由android提供给第三方app操作内容提供者中底层的存储介质
                Cursor cursor = getReactApplicationContext().getContentResolver().query(uri, filePathColumn, null, null, null);
                // The query may return null, or the provider may not expose the DATA column; in
                // both cases filePath stays null.
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        int index = cursor.getColumnIndex(filePathColumn[0]);
                        if (index > -1) {
                            filePath = cursor.getString(index);
                        }
                    }
                    cursor.close();
                }
            }
        } else {
            // 如果是"file://"类型的Uri,直接获取图片对应的路径
            filePath = uri.getPath();
        }

        // Applies to both branches, so a file URI pointing into the app's own storage is rejected
        // just like a content URI that resolves there.
        if (filePath != null && isInAppDataDir(filePath)) {
            return null;
        }

        return filePath;
    }

    /**
     * Compares canonical paths so that ".." segments and symlinks are resolved before the prefix
     * test. Appending the separator keeps a sibling such as /data/data/abcd from matching a data
     * directory of /data/data/abc. If either path cannot be canonicalised, it counts as inside,
     * and getFilePathByUri drops it.
     */
    private boolean isInAppDataDir(String path) {
        try {
            String dataDir = new File(getReactApplicationContext().getApplicationInfo().dataDir).getCanonicalPath();
            String canonicalPath = new File(path).getCanonicalPath();
            return canonicalPath.equals(dataDir) || canonicalPath.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            return true;
        }
    }

    /**
     * Puts at most one entry into param. For image and text types, a URL found in the extras wins
     * over everything else and the method returns early; the stream's path is carried along as
     * urlImagePath when it has one. Otherwise the MIME prefix chooses between an image array, a
     * video map, a file or text entry, and an application file.
     */
    private void handleSendAction(Intent intent, WritableMap param) {
        Bundle bundle = intent.getExtras();
        String type = intent.getType();
        Uri uri = bundle.getParcelable(Intent.EXTRA_STREAM);
        // getFilePathByUri can still replace this with null, which is why the text and application
        // branches test for null explicitly.
        String filePath = "";
        if (uri != null) {
            filePath = getFilePathByUri(uri);
        }

        if (type.startsWith("image/") || type.startsWith("text/")) {
            String url = extraUrl(bundle);
            if (!TextUtils.isEmpty(url)) {
                WritableMap urlMap = Arguments.createMap();
                urlMap.putString("url", url);
                if (!TextUtils.isEmpty(filePath)) {
                    urlMap.putString("urlImagePath", filePath);
                }

                param.putMap("url", urlMap);
                return;
            }
        }

        // Images and videos need a non-empty path; without one they add nothing, because the later
        // branches test other prefixes.
        if (type.startsWith("image/") && !TextUtils.isEmpty(filePath)) {
            WritableArray imageArray = Arguments.createArray();
            WritableMap imageMap = getImageMap(filePath);
            imageArray.pushMap(imageMap);
            param.putArray("image", imageArray);
        } else if (type.startsWith("video/") && !TextUtils.isEmpty(filePath)) {
            WritableMap videoMap = getVideoMap(filePath);
            param.putMap("video", videoMap);
        } else if (type.startsWith("text/")) {
            // A resolved path becomes a file entry when the type ends in comma-separated-values
            // (no existence check) or the file exists; otherwise the EXTRA_TEXT string, possibly
            // null, is sent as content.
            if (filePath != null && (type.endsWith("comma-separated-values") || new File(filePath).exists())) {
                param.putMap("file", getFileMap(filePath));
            } else {
                String content = bundle.getString(Intent.EXTRA_TEXT);

                WritableMap textMap = Arguments.createMap();
                textMap.putString("content", content);
                param.putMap("text", textMap);
            }
        } else if (type.startsWith("application/") && filePath != null) {
            // The listed document types are reported without checking that the file exists; any
            // other application type is reported only if the file is present.
            if (type.endsWith("pdf") || type.endsWith("vnd.ms-powerpoint") || type.endsWith("vnd.ms-excel") ||
                    type.endsWith("msword") || type.endsWith("vnd.openxmlformats-officedocument.wordprocessingml.document") ||
                    type.endsWith("vnd.openxmlformats-officedocument.spreadsheetml.sheet") ||
                    type.endsWith("vnd.openxmlformats-officedocument.presentationml.presentation")) {
                param.putMap("file", getFileMap(filePath));
            } else {
                if (new File(filePath).exists()) {
                    param.putMap("file", getFileMap(filePath));
                }
            }
        }
    }

    private String extraUrl(Bundle bundle) {
        String[] types = new String[]{"url", "web_url", Intent.EXTRA_TEXT, Intent.EXTRA_SUBJECT};
        String url = null;
        Pattern urlPattern = Pattern.compile(URL_REG_EX);
        for (String type : types) {
            String tempUrl = bundle.getString(type);
            if (!TextUtils.isEmpty(tempUrl)) {
                Matcher matcher = urlPattern.matcher(tempUrl);
                if (matcher.find()) {
                    url = matcher.group();
                    break;
                }
            }
        }

        return url;
    }

    /**
     * Reports the video path together with a JPEG thumbnail written under the app files directory
     * in teldelin/media. The thumbnail is named after the video file minus its last extension, so
     * clip.mp4 gives clip_thumbnail.jpg, and a name without a dot is kept whole.
     */
    private WritableMap getVideoMap(String filePath) {
        WritableMap videoMap = Arguments.createMap();
        videoMap.putString("localVideoPath", filePath);

        File parentFile = new File(getReactApplicationContext().getFilesDir(), "/teldelin/media/");
        if (!parentFile.exists()) {
            parentFile.mkdirs();
        }
        String name = filePath.substring(filePath.lastIndexOf("/") + 1);
        String fileName = (name.contains(".") ? name.substring(0, name.lastIndexOf(".")) : name) + "_thumbnail.jpg";
        String savePath = parentFile.getAbsolutePath() + "/" + fileName;

        Bitmap videoBmp = BitmapUtils.createVideoThumbnail(filePath, 0, 0);
        // If no frame can be made or saving fails, the entry still carries all four keys, with an
        // empty picture path and sizes of 0.
        if (videoBmp != null && BitmapUtils.saveBitmap(videoBmp, savePath, 100)) {
            videoMap.putString("localPicPath", savePath);
            videoMap.putInt("width", videoBmp.getWidth());
            videoMap.putInt("height", videoBmp.getHeight());
            // The width and height have already been read, so the bitmap's pixel memory can be
            // released here.
            videoBmp.recycle();
        } else {
            videoMap.putString("localPicPath", "");
            videoMap.putInt("width", 0);
            videoMap.putInt("height", 0);
        }
        return videoMap;
    }

    /**
     * Width and height come from BitmapUtils.getWHWithExif, whose pair is read as first = width,
     * second = height.
     */
    private WritableMap getImageMap(String imagePath) {
        WritableMap imageMap = Arguments.createMap();
        imageMap.putString("localPath", imagePath);

        Pair<Integer, Integer> sizePair = BitmapUtils.getWHWithExif(imagePath);
        imageMap.putInt("height", sizePair.second);
        imageMap.putInt("width", sizePair.first);

        return imageMap;
    }

    /**
     * fileSize is put as a double because the bridge map has no long setter, and File.length()
     * gives 0 for a missing file. The "url" key carries the local path.
     */
    private WritableMap getFileMap(String filePath) {
        WritableMap fileMap = Arguments.createMap();
        File file = new File(filePath);
        fileMap.putString("fileName", file.getName());
        fileMap.putDouble("fileSize", file.length());
        fileMap.putString("url", filePath);
        return fileMap;
    }

    private void outputData(Intent intent) {
    }

    /**
     * Finishes the current activity, and does nothing when none is attached; no result is passed
     * back.
     */
    @ReactMethod
    public void didSelectPost() {
        Activity activity = getCurrentActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    /**
     * Same effect as didSelectPost.
     */
    @ReactMethod
    public void didSelectCancel() {
        Activity activity = getCurrentActivity();
        if (activity != null) {
            activity.finish();
        }
    }
}
