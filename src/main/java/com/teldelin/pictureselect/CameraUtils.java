/*
 * Static helpers for the legacy android.hardware.Camera API. They find a camera by facing and fill
 * a Parameters object with JPEG format, flash, autofocus, preview and picture sizes and sensor
 * rotation, choosing each size by aspect ratio within bounds through getBestSize. They also
 * compute the rotation for photos or video from the device orientation. After capture,
 * handleExifRotation rewrites a JPEG so its pixels are upright, and createFilePath names output
 * files by timestamp. getCameraParameters only returns the parameters; the caller applies them.
 */
package com.teldelin.pictureselect;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CameraUtils {
    /**
     * Returns the index of the first camera whose facing matches, such as
     * Camera.CameraInfo.CAMERA_FACING_BACK, or -1 when none does; one CameraInfo instance is
     * reused for every index.
     */
    public static int getCameraID(int facing) {
        int cameraID = -1;
        int cameraCount = Camera.getNumberOfCameras();
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        for (int i = 0; i < cameraCount; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == facing) {
                cameraID = i;
                break;
            }
        }
        return cameraID;
    }

    public static Camera.Parameters getCameraParameters(Activity activity, Camera camera,
                                                        String flashMode, int cameraID,
                                                        int maxPictureWidth, int maxPictureHeight) {
        // The returned object is only filled in, not applied, so the caller must pass it to
        // camera.setParameters for any of these settings to take effect.
        Camera.Parameters parameters = camera.getParameters();

        //Set the picture format
        List<Integer> formats = parameters.getSupportedPictureFormats();
        if (null != formats && formats.contains(ImageFormat.JPEG)) {
            parameters.setPictureFormat(ImageFormat.JPEG);
            parameters.setJpegQuality(80);
        }

        //Set the flash mode to on / off
        if (!TextUtils.isEmpty(flashMode)) {
            // A null or empty flashMode, or one the device does not list, leaves the flash mode as
            // the camera reported it.
            List<String> modes = parameters.getSupportedFlashModes();
            if (null != modes && modes.contains(flashMode)) {
                parameters.setFlashMode(flashMode);
            }
        }

        //Enable auto focus
        List<String> modes = parameters.getSupportedFocusModes();
        if (null != modes && modes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }

        Point screenSize = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(screenSize);

        // Width over height as the display is currently rotated, so 1080x1920 in portrait gives
        // 0.5625 and the same screen in landscape gives about 1.78.
        float screenRatio = (float) screenSize.x / screenSize.y;

        //Set appropriate preview size
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        // The preview is bounded by the screen size, while the stored picture below is bounded by
        // the caller's maxPictureWidth and maxPictureHeight.
        Camera.Size size = getBestSize(sizes, screenRatio, screenSize.x, screenSize.y);
        parameters.setPreviewSize(size.width, size.height);

        // Set appropriate picture size
        sizes = parameters.getSupportedPictureSizes();
        size = getBestSize(sizes, screenRatio, maxPictureWidth, maxPictureHeight);
        parameters.setPictureSize(size.width, size.height);

        //Set the rotation angle
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraID, cameraInfo);
        // This is only the sensor orientation; setPhotoParams computes a rotation that also adds
        // the device orientation.
        parameters.setRotation(cameraInfo.orientation);
        return parameters;
    }

    /**
     * Short side over long side, so the result lies in (0, 1] and ignores orientation: 1920x1080
     * and 1080x1920 both give 0.5625.
     */
    public static float ratio(float w, float h) {
        return Math.min(w, h) / Math.max(w, h);
    }

    /**
     * Example: sizes 1920x1080, 1280x720 and 640x480, screen ratio 0.5625 and bounds 1280x720.
     * 1920x1080 is skipped as too large. 1280x720 has difference 0, becomes both the fallback and
     * the pick, and ends the loop, so 1280x720 is returned.
     */
    public static Camera.Size getBestSize(List<Camera.Size> sizes, final float screenRatio, int maxWidth, int maxHeight) {
        // Sorting widest first changes the caller's list in place; it makes sizes.get(0) the
        // widest size, and every later candidate is no wider.
        Collections.sort(sizes, new Comparator<Camera.Size>() {
            @Override
            public int compare(Camera.Size lhs, Camera.Size rhs) {
                return (rhs.width) - (lhs.width);
            }
        });
        int max = Math.max(maxWidth, maxHeight);
        int min = Math.min(maxWidth, maxHeight);
        Camera.Size size = sizes.get(0);
        Camera.Size ratioSize = null;
        float currRatio = Math.abs(ratio(size.width, size.height) - screenRatio);
        for (Camera.Size s : sizes) {
            // Bounds are compared long side to long side and short side to short side, so
            // orientation does not matter, and they only filter when both are positive.
            if (maxWidth > 0 && maxHeight > 0
                    && (Math.max(s.width, s.height) > max || Math.min(s.width, s.height) > min)) {
                continue;
            }
            float tmp = Math.abs(ratio(s.width, s.height) - screenRatio);
            // Records the first, and so widest, in-bounds size whose ratio is within 0.3 of the
            // screen ratio, as a fallback for the check after the loop.
            if (tmp <= 0.3 && ratioSize == null) {
                ratioSize = s;
            }
            // A size replaces the pick if its ratio is at least as close, or within 0.1 of the
            // current difference, so near-ties go to the later, narrower size. A difference under
            // 0.1 ends the search.
            if (tmp <= currRatio || Math.abs(tmp - currRatio) < 0.1) {
                size = s;
                currRatio = tmp;
                if (Math.abs(currRatio - 0) < 0.1) {
                    break;
                }
            }
        }
        // The pick can still exceed the bounds when no in-bounds size ever replaced the initial
        // widest one; the fallback is then used if one was found.
        if ((Math.max(size.width, size.height) > max || Math.min(size.width, size.height) > min)
                && ratioSize != null) {
            size = ratioSize;
        }
        return size;
    }

    /**
     * For EXIF orientations 90, 180 or 270, decodes the whole image, rotates it and overwrites the
     * same file as JPEG at quality 100. If EXIF cannot be read, rotate stays -1; normal or other
     * orientations give 0; either way the file is left unchanged.
     */
    public static void handleExifRotation(String filepath) {
        int rotate = -1;
        try {
            ExifInterface exif = new ExifInterface(filepath);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
                default:
                    rotate = 0;
                    break;
            }
        } catch (IOException e) {
        }
        if (rotate > 0) {
            Bitmap bitmap = BitmapFactory.decodeFile(filepath);
            if (null != bitmap) {
                Matrix m = new Matrix();
                m.setRotate(rotate);
                Bitmap newBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                        bitmap.getHeight(), m, true);
                // createBitmap may return its source; the original is recycled only when a
                // distinct bitmap came back, so newBitmap stays usable for compress.
                if (bitmap != newBitmap) {
                    bitmap.recycle();
                }
                File fileTmp = new File(filepath);
                try {
                    OutputStream fOut = new FileOutputStream(fileTmp);
                    newBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                    newBitmap.recycle();
                    fOut.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Example: back camera with sensor orientation 90 held Left gives 90 + 270 = 360, which wraps
     * to 0. Nothing is applied for a null camera or an Unknown orientation.
     */
    public static void setPhotoParams(Camera camera, int cameraID, boolean isBackCamera,
                                      BaseFragment.Orientation screenOrientation) {
        if (null != camera && screenOrientation != BaseFragment.Orientation.Unknown) {
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraID, cameraInfo);
            int rotation = cameraInfo.orientation;
            switch (screenOrientation) {
                case Left:
                    rotation += isBackCamera ? 270 : 90;
                    break;
                case Right:
                    rotation += isBackCamera ? 90 : 270;
                    break;
                case Bottom:
                    rotation += 0;
                    break;
                case Top:
                    rotation += 180;
                    break;
            }
            // The offsets can push the sum to 360 or more; the modulo keeps it within 0..359 for
            // setRotation.
            rotation = rotation % 360;

            Camera.Parameters parameters = camera.getParameters();
            parameters.setRotation(rotation);
            camera.setParameters(parameters);
        }
    }

    /**
     * The directory is created if missing, but the file is not. The name is the current time to
     * the second, so two calls in the same second return the same path.
     */
    public static String createFilePath(Context context, boolean image) {
        File dir = new File(context.getFilesDir() + "/teldelin/media/");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA);
        String filePath = dir.getAbsolutePath() + File.separator + sdf.format(new Date());
        if (image) {
            filePath += ".jpg";
        } else {
            filePath += ".mp4";
        }
        return filePath;
    }

    /**
     * Uses the same sum as setPhotoParams, but returns it instead of applying it to the camera; an
     * orientation matching no case, such as Unknown, yields the sensor orientation alone.
     */
    public static int getVideoOrientation(int cameraID, boolean isBackCamera,
                                           BaseFragment.Orientation orientation) {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraID, cameraInfo);
        int rotation = cameraInfo.orientation;
        switch (orientation) {
            case Left:
                rotation += isBackCamera ? 270 : 90;
                break;
            case Right:
                rotation += isBackCamera ? 90 : 270;
                break;
            case Bottom:
                rotation += 0;
                break;
            case Top:
                rotation += 180;
                break;
        }
        return rotation % 360;
    }
}
