/*
 * Static helpers for images and videos at local paths: reading the EXIF rotation, measuring an
 * image as it looks once rotated, decoding a downscaled and rotated bitmap, writing a rotated copy
 * to the cache, grabbing a video frame, and saving a bitmap to disk. getDegreeInExif feeds the
 * size, compression and rotation helpers, and rotateByExif writes its output through saveBitmap.
 * Most failures come back as return values (0, null, false or the input path).
 */
package com.teldelin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.util.Pair;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class BitmapUtils {

    /**
     * 获取图片旋转角度
     */
    public static int getDegreeInExif(String path) {
        try {
            // Only the three pure rotations map to degrees; normal, absent and mirrored
            // orientations all fall to 0, since getAttributeInt returns ORIENTATION_NORMAL when
            // the tag is missing.
            switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            // A file ExifInterface cannot read is treated as unrotated.
            return 0;
        }
    }

    /**
     * 图片宽高（按Exif旋转后），不是图片时为(0, 0)
     */
    public static Pair<Integer, Integer> getWHWithExif(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the header is parsed, so no pixel memory is allocated and the sizes land in
        // outWidth and outHeight.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // BitmapFactory leaves -1 in outWidth and outHeight when the file cannot be decoded, and
        // the clamp turns that into 0.
        int width = Math.max(options.outWidth, 0);
        int height = Math.max(options.outHeight, 0);
        // A 90 or 270 degree rotation swaps the sides: a 4000x3000 photo tagged ROTATE_90 reports
        // (3000, 4000).
        if (getDegreeInExif(path) % 180 != 0) {
            return new Pair<>(height, width);
        }
        return new Pair<>(width, height);
    }

    /**
     * 解码并缩小到maxW*maxH以内；宽高比超出[minRatio, maxRatio]的长图只限制短边
     */
    public static Bitmap compressImageWH(String path, int maxW, int maxH, float maxRatio, float minRatio,
                                         boolean rotateByExif) {
        int degree = rotateByExif ? getDegreeInExif(path) : 0;
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        // Sides are taken after rotation so that maxW and maxH apply to the image as it will be
        // displayed.
        int width = degree % 180 == 0 ? bounds.outWidth : bounds.outHeight;
        int height = degree % 180 == 0 ? bounds.outHeight : bounds.outWidth;
        // Sides of -1 mean the file could not be decoded, so null is returned before any pixel
        // decode.
        if (width <= 0 || height <= 0) {
            return null;
        }
        float ratio = (float) width / height;
        float scale;
        // A strip whose aspect ratio lies outside [minRatio, maxRatio] is scaled so that its short
        // side fits min(maxW, maxH), leaving the long side free; e.g. 1000x5000 with minRatio 0.5
        // and 1080x1080 limits gives 1080 / 1000 = 1.08, which is then capped to 1.
        if (ratio > maxRatio || ratio < minRatio) {
            scale = (float) Math.min(maxW, maxH) / Math.min(width, height);
        } else {
            scale = Math.min((float) maxW / width, (float) maxH / height);
        }
        // Images already within bounds are never enlarged.
        scale = Math.min(scale, 1f);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // inSampleSize doubles only while the next halving would still keep the decode at or above
        // target size, so the decoded bitmap is never smaller than needed; e.g. 4000x3000 with
        // 1280x1280 limits gives scale 0.32, 0.64 <= 1 gives 2, 1.28 > 1 stops, and the decode is
        // 2000x1500.
        while (scale * options.inSampleSize * 2 <= 1f) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }
        Matrix matrix = new Matrix();
        // The scale still needed after sampling; in the example 0.32 * 2 = 0.64 takes 2000x1500 to
        // 1280x960.
        float bitmapScale = scale * options.inSampleSize;
        matrix.postScale(bitmapScale, bitmapScale);
        // The rotation is appended after the scale, so a single createBitmap call does both.
        matrix.postRotate(degree);
        if (bitmapScale == 1f && degree == 0) {
            return bitmap;
        }
        Bitmap result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        // createBitmap may return the source itself when the matrix changes nothing, so the source
        // is recycled only when a new bitmap was made, which keeps the returned one drawable.
        if (result != bitmap) {
            bitmap.recycle();
        }
        return result;
    }

    /**
     * 按Exif旋转图片，返回旋转后的副本路径（失败时返回原路径）
     */
    public static String rotateByExif(Context context, String path) {
        int degree = getDegreeInExif(path);
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        // An unrotated or undecodable file leaves nothing to write, so the caller gets its own
        // path back.
        if (degree == 0 || bitmap == null) {
            return path;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        // The copy is named after the source minus its extension: IMG_1.jpg becomes
        // IMG_1_rotated.jpg, while .nomedia (dot at index 0) keeps its whole name and becomes
        // .nomedia_rotated.jpg; a later call for the same name overwrites the earlier copy.
        String newPath = new File(context.getCacheDir(),
                (dot > 0 ? name.substring(0, dot) : name) + "_rotated.jpg").getAbsolutePath();
        // The .jpg suffix makes saveBitmap write JPEG at quality 100; if saving fails, the
        // original path is returned instead.
        return saveBitmap(rotated, newPath, 100) ? newPath : path;
    }

    /**
     * 视频缩略图；width、height为0时保持原尺寸
     */
    public static Bitmap createVideoThumbnail(String videoPath, int width, int height) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        Bitmap bitmap = null;
        try {
            retriever.setDataSource(videoPath);
            // getFrameAtTime with no time lets the retriever choose the frame; a bad path makes
            // setDataSource throw IllegalArgumentException, which the RuntimeException catch
            // handles.
            bitmap = retriever.getFrameAtTime();
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            try {
                // release sits in finally so the retriever is freed even when reading failed.
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Scaling happens only when both sizes are positive, and it stretches to exactly width x
        // height without keeping the aspect ratio; a failed read returns null.
        if (bitmap != null && width > 0 && height > 0) {
            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
        }
        return bitmap;
    }

    public static boolean saveBitmap(Bitmap bmp, String path, int quality) {
        File file = new File(path);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        // The format follows the extension case-insensitively: photo.PNG is written as PNG and
        // every other name as JPEG; PNG is lossless, so quality does not affect it.
        Bitmap.CompressFormat format = path.toLowerCase().endsWith(".png") ? Bitmap.CompressFormat.PNG
                : Bitmap.CompressFormat.JPEG;
        OutputStream os = null;
        try {
            os = new FileOutputStream(file);
            return bmp.compress(format, quality, os);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            // The stream is closed whether compress returned or threw, and a failed close is only
            // logged.
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
