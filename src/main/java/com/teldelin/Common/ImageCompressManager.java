/*
 * Exposes two image helpers to React Native: one reports an image's width and height, the other
 * recompresses an image and returns the path of the result. compressImage does the work. It gets a
 * scaled Bitmap from BitmapUtils within the size and aspect limits below, and picks an encoder
 * from the file extension. It then lowers JPEG quality until the bytes fit a size budget and
 * writes the result through a temporary file. Whenever a step cannot produce a file, the input
 * path is returned unchanged.
 */
package com.teldelin.Common;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Pair;

import com.teldelin.BitmapUtils;
import com.teldelin.TeldelinUtils;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ImageCompressManager extends ReactContextBaseJavaModule {
    public static final int MAX_WIDTH = 2048;
    public static final int MAX_HEIGHT = 2048;
    public static final float MIN_RATIO = 0.28125f;
    public static final float MAX_RATIO = 3.5555556f;
    /**
     * Default byte budget of 409600 bytes, used when compressImage gets a maxSize of zero or less.
     */
    public static final int DEFAULT_MAX_SIZE = 400 * 1024;
    public ImageCompressManager(ReactApplicationContext reactContext) {
        super(reactContext);
    }
    @Override
    public String getName() {
        return "ImageCompressManager";
    }

    @ReactMethod
    public void imageSizeWithPath(String path,final Callback callback) {
        WritableMap param = Arguments.createMap();
        Pair<Integer, Integer> size = BitmapUtils.getWHWithExif(path);
        int height = size.second;
        int width = size.first;
        // A non-positive width or height marks the path as not a readable image; both sizes are
        // still sent as returned.
        boolean isImage = height > 0 && width > 0;
        param.putBoolean("isImage", isImage);
        param.putInt("height", height);
        param.putInt("width", width);
        callback.invoke(param);
    }
    @ReactMethod
    public void imageCompressWithPath(String path,boolean isChatting,final Callback callback) {
        // A maxSize of 0 makes compressImage fall back to DEFAULT_MAX_SIZE.
        String newPath = compressImage(
                this.getReactApplicationContext(),
                path,
                0,
                true
        );
        WritableMap param = Arguments.createMap();
        // success only reports whether the returned path differs from the input, so an image
        // overwritten in place inside the app's data directory is reported as false.
        param.putBoolean("success", !newPath.equals(path));
        param.putString("path", newPath);
        callback.invoke(param);
    }

    public static String compressImage(Context context, String path, long maxSize, boolean rotateByExif) {
        if (maxSize <= 0) {
            maxSize = DEFAULT_MAX_SIZE;
        }
        Bitmap newImg = BitmapUtils.compressImageWH(path, MAX_WIDTH, MAX_HEIGHT, MAX_RATIO, MIN_RATIO,rotateByExif);
        if (newImg != null) {
            int dot = path.lastIndexOf(".");
            // Base name without extension: /a/IMG.JPG gives IMG, while in /a.b/photo the last dot
            // lies before the last slash, so the whole name photo is kept.
            String fileName = path.substring(path.lastIndexOf("/") + 1, dot > path.lastIndexOf("/") ? dot : path.length());
            String extName = path.substring(path.lastIndexOf(".") + 1).toLowerCase();
            Bitmap.CompressFormat bf;
            int max;
            int min;
            // PNG and WEBP get a single pass at quality 80 because max equals min; JPEG and BMP
            // are re-encoded as JPEG starting at 90; any other extension returns the original
            // path.
            if (extName.startsWith("png")) {
                bf = Bitmap.CompressFormat.PNG;
                max = 80;
                min = 80;
            }
            else if (extName.startsWith("jpg") || extName.startsWith("jpeg") || extName.startsWith("bmp")) {
                bf = Bitmap.CompressFormat.JPEG;
                max = 90;
                min = 50;
            }
            else if (extName.startsWith("webp")) {
                bf = Bitmap.CompressFormat.WEBP;
                max = 80;
                min = 80;
            }
            else {
                return path;
            }
            String newPath;
            //处理文件所存放得位置
            if (path.toLowerCase().startsWith(context.getFilesDir().getParentFile().getAbsolutePath().toLowerCase())) {
                newPath = path;
                if (extName.startsWith("bmp")) {
                    newPath = path.substring(0, path.lastIndexOf(".")).toLowerCase() + ".jpg";
                }
            } else {
                if (extName.startsWith("bmp")) extName = "jpg";
                newPath = context.getCacheDir().getAbsolutePath() + "/" + fileName + "_small." + extName;
            }
            int quality = max;
            while (quality >= min) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                newImg.compress(bf, quality, baos);
                byte[] bytes = baos.toByteArray();
                // Quality steps down by 10 while the bytes exceed maxSize, and at min the bytes
                // are written whatever their size. For example, a JPEG over budget at 90 and 80
                // but under it at 70 is written at 70.
                if (bytes.length > maxSize && quality > min) {
                    quality -= 10;
                    continue;
                }
                // 写完整后再替换目标文件（可能就是原图）
                File file = new File(newPath + ".tmp");
                OutputStream os = null;
                try {
                    os = new FileOutputStream(file);
                    os.write(bytes);
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    TeldelinUtils.closeQuietly(os);
                    file.delete();
                }
                // If the write failed, the .tmp file was already deleted, so the rename fails and
                // the original path is returned instead.
                if (!file.renameTo(new File(newPath))) newPath = path;
                break;
            }
            if (!new File(newPath).exists()) newPath = path;
            return newPath;
        } else {
            return path;
        }
    }
}
