// Stand-in for iFlytek MSC's com.iflytek.cloud.FaceDetector (vendor Msc.jar and libmsc.so, not served): finds
// faces with OpenCV from Debian (libopencv-java, libopencv406-jni, opencv-data's frontal-face Haar cascade) and
// answers with the SDK's JSON, {"ret":0,"face":[{"position":{"left","top","right","bottom"}}]}.
package com.iflytek.cloud;

import android.content.Context;
import android.graphics.Bitmap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfRect;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.objdetect.CascadeClassifier;

public class FaceDetector {

    private static final String CASCADE = "/usr/share/opencv4/haarcascades/haarcascade_frontalface_default.xml";

    private final CascadeClassifier mClassifier;

    private FaceDetector() {
        System.loadLibrary(Core.NATIVE_LIBRARY_NAME);
        mClassifier = new CascadeClassifier(CASCADE);
    }

    public static FaceDetector createDetector(Context context, String params) {
        return new FaceDetector();
    }

    public String detectARGB(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] gray = new byte[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            gray[i] = (byte) ((((p >> 16) & 0xff) * 299 + ((p >> 8) & 0xff) * 587 + (p & 0xff) * 114) / 1000);
        }
        Mat mat = new Mat(height, width, CvType.CV_8UC1);
        mat.put(0, 0, gray);
        MatOfRect faces = new MatOfRect();
        int min = Math.min(width, height) / 8; // faces smaller than this in a photo are taken as noise
        mClassifier.detectMultiScale(mat, faces, 1.1, 3, 0, new Size(min, min), new Size());
        try {
            JSONArray array = new JSONArray();
            for (Rect r : faces.toArray()) {
                array.put(new JSONObject().put("position", new JSONObject().put("left", r.x).put("top", r.y)
                        .put("right", r.x + r.width).put("bottom", r.y + r.height)));
            }
            return new JSONObject().put("ret", 0).put("face", array).toString();
        } catch (JSONException e) {
            return null;
        } finally {
            mat.release();
            faces.release();
        }
    }
}
