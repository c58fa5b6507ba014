/*
 * A React Native module that merges up to three local avatar images into one 600x600 JPEG and
 * returns the saved file path through a callback. CombinePics queues a CombineRunnable on a
 * single-thread executor, so requests run one at a time in arrival order. The runnable removes
 * duplicate and missing paths, may pad the list with the default avatar, picks a layout by image
 * count, and writes the result under the app files directory. It then invokes the callback with an
 * error message and the path.
 */
package com.teldelin.ImageEditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import com.teldelin.DebugUtils;
import com.teldelin.R;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CombineImageManager extends ReactContextBaseJavaModule {

    private ExecutorService mExecutorService;
    /**
     * Caps the tiles in the three-image layout and is the length the path list is padded to.
     */
    private static final int MAX_NUM = 3;
    private static final int WIDTH = 600;
    private static final int HEIGHT = 600;
    /**
     * Gap in pixels around the canvas edge and between tiles.
     */
    private static final int PADDING = 5;

    public CombineImageManager(ReactApplicationContext reactContext) {
        super(reactContext);
        mExecutorService = Executors.newSingleThreadExecutor();
    }

    @Override
    public String getName() {
        return "CombineImageManager";
    }

    @ReactMethod
    public void CombinePics(ReadableArray imgPath, Callback callback) {
        DebugUtils.LogD("CombineImageManager", "CombinePics");
        // The decoding and scaling run on the executor thread, so the callback is also invoked
        // from that thread.
        mExecutorService.execute(new CombineRunnable(imgPath, callback, getReactApplicationContext()));
    }

    /**
     * Static, so it holds no reference to the module. errMsg and newImgPath are reset at the start
     * of run and read when the callback fires.
     */
    private static class CombineRunnable implements Runnable {

        private ReadableArray imgPath;
        private Callback callback;
        private Context context;
        private String errMsg;
        private String newImgPath;

        CombineRunnable(ReadableArray imgPath, Callback callback, Context context) {
            this.imgPath = imgPath;
            this.callback = callback;
            this.context = context;
        }

        private Bitmap getBitmap(String path) {
            Bitmap img = null;
            // "default_avatar" skips the file decode. A file that fails to decode also falls back
            // to the bundled drawable.
            if (!path.equals("default_avatar")) {
                img = BitmapFactory.decodeFile(path);
            }
            if (img == null) {
                img = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_avatar);
            }
            return img;
        }

        private Bitmap combineImages(List<String> images) {
            DebugUtils.LogD("CombineImageManager", "combineImages: " + images.size());
            Bitmap newImg = null;
            int count = images.size();
            // With one image it is scaled to 590x590 and drawn at (5, 5), leaving a 5-pixel
            // border. With zero images no case matches and the fallback below applies.
            if (count == 1) {
                newImg = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.RGB_565);
                Canvas canvas = new Canvas(newImg);
                Bitmap tmpImg = getBitmap(images.get(0));
                Bitmap smallImg = Bitmap.createScaledBitmap(tmpImg, WIDTH - 2 * PADDING, HEIGHT - 2 * PADDING, false);
                // createScaledBitmap can return its source when the size already matches. The
                // source is recycled only when the two differ, so the bitmap about to be drawn is
                // never recycled.
                if (smallImg != tmpImg) {
                    tmpImg.recycle();
                }
                canvas.drawBitmap(smallImg, PADDING, PADDING, null);
                smallImg.recycle();
            } else if (count == 2) {
                newImg = combine2Images(images);
            } else if (count >= 3) {
                newImg = combine3Images(images);
            }

            // Reached with an empty list. The default avatar is returned at its own size, not
            // scaled to 600x600.
            if (newImg == null) {
                newImg = getBitmap("default_avatar");
            }
            return newImg;
        }

        /**
         * 合成多人头像 - 2张头像
         * 注意：右侧头像从中间开始绘制，覆盖左侧头像的右半部分
         *
         * @param images 所有的本地图片路径列表，注意：长度应该不小于2
         * @return 合成后的Bitmap
         */
        private Bitmap combine2Images(List<String> images) {
            Bitmap newImg = null;
            // Returning null lets combineImages fall back to the default avatar.
            if (images.size() < 2) {
                return newImg;
            }

            final int width = WIDTH - 2 * PADDING;
            final int height = width;

            newImg = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(newImg);

            // left image
            Bitmap tmpImg = getBitmap(images.get(0));
            Bitmap leftImg = Bitmap.createScaledBitmap(tmpImg, width, height, false);
            if (leftImg != tmpImg) {
                tmpImg.recycle();
            }
            canvas.drawBitmap(leftImg, PADDING, PADDING, null);
            leftImg.recycle();

            // right image
            tmpImg = getBitmap(images.get(1));
            Bitmap rightImg = Bitmap.createScaledBitmap(tmpImg, width, height, false);
            if (rightImg != tmpImg) {
                tmpImg.recycle();
            }
            // x = (600 - 15) / 2 + 10 = 292 + 10 = 302. The 590-pixel-wide right image runs past
            // the 600-pixel edge and is clipped, covering the left image from x 302 onward.
            canvas.drawBitmap(rightImg, (WIDTH - 3 * PADDING) / 2 + 2 * PADDING, PADDING, null);
            rightImg.recycle();
            return newImg;
        }

        /**
         * 合成多人头像 - 3张头像
         * 注意：大图的位置在左侧，右侧上下两张小图覆盖在大图之上
         *
         * @param images 所有的本地图片路径列表，注意：长度应该不小于3
         * @return 合成后的Bitmap
         */
        private Bitmap combine3Images(List<String> images) {
            Bitmap newImg = null;
            if (images.size() < 3) {
                return newImg;
            }

            // left image
            final int leftWidth = (WIDTH - 2 * PADDING);
            final int leftHeight = leftWidth;

            Bitmap tmpImg = getBitmap(images.get(0));
            Bitmap leftImg = Bitmap.createScaledBitmap(tmpImg, leftWidth, leftHeight, false);
            if (leftImg != tmpImg) {
                tmpImg.recycle();
            }

            newImg = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(newImg);
            canvas.drawBitmap(leftImg, PADDING, PADDING, null);
            leftImg.recycle();

            // right images
            final int rightWidth = (WIDTH - 3 * PADDING) / 2;
            final int rightHeight = rightWidth;
            int left = rightWidth + 2 * PADDING;
            int top = PADDING;
            for (int i = 1; i < MAX_NUM; i++) {
                tmpImg = getBitmap(images.get(i));
                Bitmap rightImg = Bitmap.createScaledBitmap(tmpImg, rightWidth, rightHeight, false);
                if (rightImg != tmpImg) {
                    tmpImg.recycle();
                }
                canvas.drawBitmap(rightImg, left, top, null);
                rightImg.recycle();
                top += rightHeight + PADDING;
            }
            return newImg;
        }

        /**
         * 合成多人头像 - 4、5、6、7、8、9张头像
         * 注意：按行排列，最多取9张
         *
         * @param images 所有的本地图片路径列表，注意：长度应该大于3
         * @return 合成后的Bitmap
         */
        private Bitmap combineMoreThan3Images(List<String> images) {
            Bitmap newImg = null;
            int count = images.size();
            if (count < 4) {
                return newImg;
            }

            if (count > 9) {
                count = 9;
            }

            int maxCountInCol = 2;
            if (count > 4) {
                maxCountInCol = 3;
            }
            int rows = (count - 1) / maxCountInCol + 1;
            int height = (WIDTH - (rows + 1) * PADDING) / rows;

            int left = PADDING;
            int top = PADDING;
            newImg = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(newImg);
            int tmpCount = count;
            for (int row = 0; row < rows; row++) {
                int cols = tmpCount > maxCountInCol ? maxCountInCol : tmpCount;
                tmpCount -= maxCountInCol;
                int width = height;
                if (count < 7) {
                    width = (WIDTH - (cols + 1) * PADDING) / cols;
                }
                for (int col = 0; col < cols; col++) {
                    int index = (row + 1) * (col + 1) - 1;
                    Bitmap img = getBitmap(images.get(index));
                    Bitmap tmpImg = Bitmap.createScaledBitmap(img, width, height, false);
                    if (tmpImg != img) {
                        img.recycle();
                    }
                    canvas.drawBitmap(tmpImg, left, top, null);
                    tmpImg.recycle();
                    left += width + PADDING;
                }
                left = PADDING;
                top += height + PADDING;
            }
            return newImg;
        }

        /**
         * Keeps the first occurrence of each path, and only if it is "default_avatar" or an
         * existing file.
         */
        private List<String> getImagePaths() {
            List<String> images = new ArrayList<>();
            for (int i = 0; i < imgPath.size(); i++) {
                String path = imgPath.getString(i);
                if (!images.contains(path)) {
                    if (path.equals("default_avatar")
                            || new File(path).exists()) {
                        images.add(path);
                    }
                }
            }
            int size = images.size();
            // Pads up to exactly MAX_NUM only when something was dropped and fewer than three
            // remain. For example, ["a", "a"] becomes ["a", "default_avatar", "default_avatar"]
            // and gets the three-tile layout, while ["a"] alone stays single.
            if (size < imgPath.size() && size < MAX_NUM) {
                int dlt = MAX_NUM - size;
                for (int i = 0; i < dlt; i++) {
                    images.add("default_avatar");
                }
            }
            return images;
        }

        private void saveNewImage(Bitmap newImg) {
            if (newImg != null) {
                try {
                    // The output goes to "teldelin/group" under the app's private files directory,
                    // and the file is named by the current time in milliseconds.
                    File parentFolder = new File(context.getFilesDir(), "teldelin/group");
                    if (!parentFolder.exists()) {
                        parentFolder.mkdirs();
                    }
                    File file = new File(parentFolder, System.currentTimeMillis() + ".jpg");
                    FileOutputStream out = new FileOutputStream(file);
                    try {
                        // Saves as JPEG at quality 90. A false return is turned into an
                        // IOException, so errMsg is set and newImgPath stays "".
                        if (!newImg.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                            throw new IOException("save combined image failed.");
                        }
                        out.flush();
                    } finally {
                        // Closing in finally releases the stream even when compress fails.
                        out.close();
                    }
                    newImgPath = file.getAbsolutePath();
                } catch (IOException e) {
                    e.printStackTrace();
                    errMsg = e.getMessage();
                }
            } else {
                errMsg = "combine images failed.";
            }

        }

        @Override
        public void run() {
            // Reset before work so the callback reports only this run's outcome.
            newImgPath = "";
            errMsg = null;
            List<String> images = getImagePaths();
            Bitmap newImg = combineImages(images);
            if (newImg != null) {
                saveNewImage(newImg);
                // The bitmap is needed only for saving and is recycled at once to free memory.
                newImg.recycle();
            } else {
                errMsg = "no image";
            }
            // Gives (null, path) on success or (message, "") on failure.
            callback.invoke(errMsg, newImgPath);
            // A React Native callback may be invoked only once; dropping the reference also
            // releases it.
            callback = null;
        }

    }

}
