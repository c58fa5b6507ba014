/*
 * Runs face detection on an image file for JavaScript and resolves a promise with the faces'
 * positions. detectorWithType checks the request, then on a new thread loads a reduced bitmap and
 * calls detectFace, which runs the detector and uses parseResult to turn its JSON into rectangles.
 * detectFace then scales each rectangle to fractions of the bitmap size, so results do not depend
 * on the reduced resolution.
 */
package com.teldelin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.text.TextUtils;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.iflytek.cloud.FaceDetector;
import com.teldelin.Common.ImageCompressManager;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class EenDetectorManager extends ReactContextBaseJavaModule {
    public EenDetectorManager(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "EenDetectorManager";
    }

    @ReactMethod
    public void detectorWithType(String type, final String path, final Promise promise) {
        // Only the exact string "Face" is accepted; any other type is rejected before the file is
        // touched.
        if (!type.equals("Face")) {
            promise.reject(null, type + " does not support on android.");
            return;
        }

        // Path checks run on the calling thread so bad input fails fast without starting a thread.
        if (TextUtils.isEmpty(path)) {
            promise.reject(null, "file path is null.");
            return;
        }
        File file = new File(path);
        if (!file.exists()) {
            promise.reject(null, "file does not exist.");
            return;
        }
        // Decoding and detection run off the bridge thread; the promise is settled from this
        // worker thread.
        new Thread() {
            @Override
            public void run() {
                // The 1000 by 1000 limits and the ImageCompressManager ratios bound the bitmap
                // passed to the detector.
                Bitmap bitmap = BitmapUtils.compressImageWH(path, 1000, 1000, ImageCompressManager.MAX_RATIO, ImageCompressManager.MIN_RATIO, true);
                ReadableArray resultArray = detectFace(getReactApplicationContext(), bitmap);
                // Safe to recycle here because detectFace has copied everything it needs into
                // plain numbers.
                if (bitmap != null) bitmap.recycle();
                // Resolves with null, not a rejection, when the bitmap could not be made or the
                // detector output could not be parsed.
                promise.resolve(resultArray);
            }
        }.start();

    }

    /**
     * 人脸检测
     */
    public static ReadableArray detectFace(Context context, Bitmap cameraBitmap) {
        // A null bitmap yields null, which detectorWithType resolves to JavaScript unchanged.
        if (null == cameraBitmap) {
            return null;
        }
        //创建人脸识别对象
        FaceDetector detector = FaceDetector.createDetector(context, null);
        //检测人脸信息，result 为检测到的人脸信息，格式为json
        String result = detector.detectARGB(cameraBitmap);
        DebugUtils.LogD("detectFace", result);
        //解析检测结果
        Rect rects[] = parseResult(result);
        // A parse failure makes the whole result null; an empty face list instead gives an empty
        // array.
        if (rects == null) {
            return null;
        }
        WritableArray array = Arguments.createArray();
        // Float dimensions force floating-point division below, so integer pixel values become
        // fractions instead of truncating to zero.
        float cameraW = cameraBitmap.getWidth();
        float cameraH = cameraBitmap.getHeight();
        for (Rect r : rects) {
            WritableMap map = Arguments.createMap();
            // Example: on an 800 by 600 bitmap, a face with left 200, top 150, right 400, bottom
            // 450 gives left 0.25, top 0.25, width 0.25 and height 0.5.
            map.putDouble("left", r.left / cameraW);
            map.putDouble("top", r.top / cameraH);
            map.putDouble("width", (r.right - r.left) / cameraW);
            map.putDouble("height", (r.bottom - r.top) / cameraH);
            array.pushMap(map);
        }
        return array;
    }

    /**
     * 解析人脸检测结果
     */
    private static Rect[] parseResult(String result) {
        // Empty or null detector output means no faces can be read, so it is treated like a parse
        // failure.
        if (TextUtils.isEmpty(result)) {
            return null;
        }
        Rect[] rects = null;
        try {
            JSONTokener tokener = new JSONTokener(result);
            JSONObject object = new JSONObject(tokener);
            // Expects an object whose "face" array holds entries that each have a "position"
            // object with integer left, top, right and bottom.
            JSONArray array = object.getJSONArray("face");
            rects = new Rect[array.length()];
            for (int i = 0; i < array.length(); i++) {
                JSONObject position = array.getJSONObject(i).getJSONObject("position");
                rects[i] = new Rect();
                rects[i].left = position.getInt("left");
                rects[i].top = position.getInt("top");
                rects[i].right = position.getInt("right");
                rects[i].bottom = position.getInt("bottom");
            }
        } catch (Exception e) {
            // Any missing key or malformed value discards all faces, never a partial list.
            return null;
        }

        return rects;
    }
}
