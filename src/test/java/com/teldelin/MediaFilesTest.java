/*
 * Calls five media native modules through a recording JavaScript host and checks the files and
 * callback values they produce. The media involved are image size and compression, video duration,
 * saving to the album with a media scan, combining pictures into one 600 by 600 image, and opening
 * a private file in another app. Test pictures are solid-colour JPEGs made by picture, and
 * non-image inputs are text files made by text. call suits modules that answer during the call,
 * while await polls for answers that come from another thread. The album test registers
 * MediaStoreProvider under the media store authority, so scan requests can be seen in its list.
 */
package com.teldelin;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import com.facebook.react.bridge.JavaScriptHost;
import com.facebook.react.bridge.JavaScriptHost.JsFunction;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.WritableNativeArray;
import com.teldelin.Common.ImageCompressManager;
import com.teldelin.Common.MediaUtilManager;
import com.teldelin.Common.SaveMediaToPhotosAlbum;
import com.teldelin.ImageEditor.CombineImageManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaFilesTest {

    private Activity mActivity;
    private JavaScriptHost mHost;

    @Before
    public void setUp() {
        mActivity = Robolectric.setupActivity(Activity.class);
        // Only these five modules are registered with the host for each test.
        mHost = ReactTestSupport.start(mActivity, context -> new NativeModule[]{new ImageCompressManager(context),
                new MediaUtilManager(context), new SaveMediaToPhotosAlbum(context), new CombineImageManager(context),
                new OpenFileManager(context)});
    }

    /**
     * Polls every 10 ms, up to 1000 times (about 10 seconds), and returns callback.last() whether
     * or not a call arrived.
     */
    static List<Object> await(JsFunction callback) throws InterruptedException {
        for (int i = 0; i < 1000 && callback.calls.isEmpty(); i++) {
            Thread.sleep(10);
        }
        return callback.last();
    }

    /**
     * Appends a new callback as the last argument and reads its first value as a map, with no
     * waiting, so it only suits methods that answer before mHost.call returns.
     */
    private Map call(String module, String method, Object... args) {
        JsFunction callback = new JsFunction();
        List<Object> all = new ArrayList<>(Arrays.asList(args));
        all.add(callback);
        mHost.call(module, method, all.toArray());
        return (Map) callback.last().get(0);
    }

    /**
     * Fills the bitmap with one colour and writes it as a JPEG at quality 100 to the given file.
     */
    private static File picture(File file, int width, int height, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        return file;
    }

    /**
     * Writes plain text, so a file with an image or video name still fails to decode.
     */
    private static File text(File file) throws Exception {
        Files.write(file.toPath(), "not a picture".getBytes("UTF-8"));
        return file;
    }

    @Test
    public void imageSizeFollowsTheExifRotation() throws Exception {
        File photo = picture(new File(mActivity.getCacheDir(), "photo.jpg"), 300, 200, Color.RED);
        ExifInterface exif = new ExifInterface(photo.getPath());
        // The pixels stay 300 by 200; only the EXIF tag says the picture is turned 90 degrees, so
        // the reported width and height swap to 200 and 300.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        Map size = call("ImageCompressManager", "imageSizeWithPath", photo.getPath());
        assertEquals(true, size.get("isImage"));
        assertEquals(200, ((Number) size.get("width")).intValue());
        assertEquals(300, ((Number) size.get("height")).intValue());
        // A text file named .jpg reports isImage false and a width of 0.
        size = call("ImageCompressManager", "imageSizeWithPath", text(new File(mActivity.getCacheDir(), "a.jpg")).getPath());
        assertEquals(false, size.get("isImage"));
        assertEquals(0, ((Number) size.get("width")).intValue());
    }

    @Test
    public void largeJpegIsCompressedWithinTheBounds() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(2400, 800, Bitmap.Config.ARGB_8888);
        int[] pixels = new int[2400 * 800];
        for (int i = 0; i < pixels.length; i++) {
            // Red is the column divided by 10, green is the row modulo 256 and blue is i times 7
            // modulo 256, so the picture is not flat; for example, i = 2401 (column 1, row 1)
            // gives red 0, green 1 and blue 167.
            pixels[i] = 0xFF000000 | (i % 2400 / 10) << 16 | (i / 2400 % 256) << 8 | (i * 7 % 256);
        }
        bitmap.setPixels(pixels, 0, 2400, 0, 0, 2400, 800);
        // The source lies outside the cache, but the result is named after it with a _small suffix
        // inside the cache directory.
        File large = new File(Environment.getExternalStorageDirectory(), "large.jpg");
        try (FileOutputStream out = new FileOutputStream(large)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        Map result = call("ImageCompressManager", "imageCompressWithPath", large.getPath(), true);
        assertEquals(true, result.get("success"));
        File small = new File((String) result.get("path"));
        assertEquals(new File(mActivity.getCacheDir(), "large_small.jpg"), small);
        assertTrue(small.length() < large.length());
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(small.getPath(), bounds);
        // The 2400 by 800 picture is scaled to a width of 2048, so its height is 800 × 2048 / 2400
        // = 682.67, which becomes 683.
        assertEquals(2048, bounds.outWidth);
        assertEquals(683, bounds.outHeight);
        String notImage = text(new File(mActivity.getCacheDir(), "notes.jpg")).getPath();
        // For a file that cannot be decoded, success is false and the input path is returned
        // unchanged.
        result = call("ImageCompressManager", "imageCompressWithPath", notImage, false);
        assertEquals(false, result.get("success"));
        assertEquals(notImage, result.get("path"));
        String noExtension = picture(new File(mActivity.getCacheDir(), "photo"), 20, 20, Color.RED).getPath();
        // A file name without an extension also gets its own path back unchanged.
        assertEquals(noExtension, call("ImageCompressManager", "imageCompressWithPath", noExtension, false).get("path"));
    }

    @Test
    public void videoDurationIsInSeconds() throws Exception {
        File clip = new File(mActivity.getCacheDir(), "clip.mp4");
        // Only a few header bytes are written; the duration comes from the metadata registered
        // with the shadow retriever on the next line.
        Files.write(clip.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'});
        // The duration is 2500 ms, which is reported as 2.5 seconds.
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "2500");
        JsFunction callback = new JsFunction();
        mHost.call("MediaUtilManager", "getVideoDurationWithPath", clip.getPath(), callback);
        assertEquals(2.5, ((Number) callback.last().get(0)).doubleValue(), 0.001);
        // A text file gives 0, whether it is named .txt or .mp4.
        mHost.call("MediaUtilManager", "getVideoDurationWithPath", text(new File(mActivity.getCacheDir(), "a.txt")).getPath(), callback);
        assertEquals(0.0, ((Number) callback.last().get(0)).doubleValue(), 0.001);
        mHost.call("MediaUtilManager", "getVideoDurationWithPath", text(new File(mActivity.getCacheDir(), "b.mp4")).getPath(), callback);
        assertEquals(0.0, ((Number) callback.last().get(0)).doubleValue(), 0.001);
    }

    /** The media store as far as MediaScannerConnection uses it: records the scanned files. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Static, so the test can read what the provider received; entries are only ever added
         * here.
         */
        static final List<String> sScanned = new ArrayList<>();

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // The argument of each call is recorded, and the test expects it to be the path of the
            // saved file.
            sScanned.add(arg);
            return Bundle.EMPTY;
        }

        /**
         * The other provider methods are stubs that store nothing and return null or 0.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void mediaIsCopiedToTheAlbumAndScanned() throws Exception {
        // Registers the recording provider under the media store authority, so scan requests reach
        // it.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        // The name has text after .JPG; the saved copy must still end in .jpg.
        File photo = picture(new File(mActivity.getFilesDir(), "IMG_01.JPG@200w_200h"), 20, 20, Color.BLUE);
        JsFunction callback = new JsFunction();
        // The second argument is 1 for this picture; a later call passes 2.
        mHost.call("SaveMediaToPhotosAlbum", "saveMediaToPhotosAlbunWithPath", photo.getPath(), 1, callback);
        assertEquals(false, ((Map) await(callback).get(0)).get("isErr"));
        // The copy goes into a teldelin folder on external storage, and exactly one file is
        // expected there, with the same bytes as the source.
        File[] saved = new File(Environment.getExternalStorageDirectory(), "teldelin").listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".jpg"));
        assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(saved[0].toPath()));
        // The scan is requested on another thread, so the list is polled for up to about one
        // second.
        for (int i = 0; i < 100 && MediaStoreProvider.sScanned.isEmpty(); i++) {
            Thread.sleep(10);
        }
        assertEquals(Arrays.asList(saved[0].getPath()), MediaStoreProvider.sScanned);
        callback = new JsFunction();
        // Saving with type 2 succeeds even for a text file named clip, so the contents are not
        // checked when copying.
        mHost.call("SaveMediaToPhotosAlbum", "saveMediaToPhotosAlbunWithPath", text(new File(mActivity.getFilesDir(), "clip")).getPath(), 2, callback);
        assertEquals(false, ((Map) await(callback).get(0)).get("isErr"));
        // A missing file is reported during the call, with isErr set and an error message.
        Map missing = call("SaveMediaToPhotosAlbum", "saveMediaToPhotosAlbunWithPath", photo.getPath() + ".gone", 1);
        assertEquals(true, missing.get("isErr"));
        assertEquals("文件不存在!", missing.get("errMessage"));
    }

    /**
     * Passes the paths as a native array and waits for the callback, which answers with a null
     * error and an output path under files/teldelin/group. The result must decode to a 600 by 600
     * bitmap.
     */
    private Bitmap combine(String... paths) throws Exception {
        WritableNativeArray array = new WritableNativeArray();
        for (String path : paths) {
            array.pushString(path);
        }
        JsFunction callback = new JsFunction();
        mHost.call("CombineImageManager", "CombinePics", array, callback);
        List<Object> result = await(callback);
        assertEquals(null, result.get(0));
        assertTrue(((String) result.get(1)).startsWith(new File(mActivity.getFilesDir(), "teldelin/group").getPath()));
        Bitmap bitmap = BitmapFactory.decodeFile((String) result.get(1));
        assertEquals(600, bitmap.getWidth());
        assertEquals(600, bitmap.getHeight());
        return bitmap;
    }

    /**
     * JPEG changes colours slightly, so each channel may differ by less than 40; a failure shows
     * the actual colour in hex.
     */
    private static void assertColor(int expected, int actual) {
        assertTrue(Integer.toHexString(actual), Math.abs(Color.red(expected) - Color.red(actual)) < 40
                && Math.abs(Color.green(expected) - Color.green(actual)) < 40
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 40);
    }

    @Test
    public void picturesAreCombined() throws Exception {
        String red = picture(new File(mActivity.getCacheDir(), "red.jpg"), 80, 80, Color.RED).getPath();
        String green = picture(new File(mActivity.getCacheDir(), "green.jpg"), 80, 120, Color.GREEN).getPath();
        String blue = picture(new File(mActivity.getCacheDir(), "blue.jpg"), 60, 60, Color.BLUE).getPath();
        // A single picture covers the canvas: (10, 10) and (590, 590) are red, while (598, 598)
        // lies outside it and stays black.
        Bitmap one = combine(red);
        assertColor(Color.RED, one.getPixel(10, 10));
        assertColor(Color.RED, one.getPixel(590, 590));
        assertColor(Color.BLACK, one.getPixel(598, 598));
        // Two pictures sit side by side, with the first on the left.
        Bitmap two = combine(red, green);
        assertColor(Color.RED, two.getPixel(100, 300));
        assertColor(Color.GREEN, two.getPixel(500, 300));
        // With three pictures, the first takes the left half, the second the top right and the
        // third the bottom right.
        Bitmap three = combine(red, green, blue);
        assertColor(Color.RED, three.getPixel(100, 300));
        assertColor(Color.GREEN, three.getPixel(450, 150));
        assertColor(Color.BLUE, three.getPixel(450, 450));
        // A name that is not a file path still produces a 600 by 600 result.
        combine("default_avatar");
        // Repeated paths are not merged; position decides placement, so green is still in the top
        // right.
        assertColor(Color.GREEN, combine(red, red, green).getPixel(450, 150));
        // A 590 by 590 picture needs no scaling and still fills the centre.
        String avatar = picture(new File(mActivity.getCacheDir(), "avatar.jpg"), 590, 590, Color.BLUE).getPath();
        assertColor(Color.BLUE, combine(avatar).getPixel(300, 300)); // already the scaled size
    }

    @Test
    public void privateFileIsCopiedAndOpened() throws Exception {
        // The private file has no extension; the display name passed next supplies the name of the
        // copy.
        File report = new File(mActivity.getFilesDir(), "f1234");
        Files.write(report.toPath(), "%PDF-1.4".getBytes("UTF-8"));
        mHost.call("OpenFileManager", "openWithOtherApp", report.getPath(), "报告.pdf");
        Intent intent = null;
        // The copy is made and the viewer started after the call returns, so the started activity
        // is polled for up to about five seconds.
        for (int i = 0; i < 500 && (intent = shadowOf(mActivity).getNextStartedActivity()) == null; i++) {
            Thread.sleep(10);
        }
        File copy = new File(mActivity.getExternalCacheDir(), "报告.pdf");
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The intent points at the copy in the external cache, and its MIME type follows the .pdf
        // display name.
        assertEquals(Uri.fromFile(copy), intent.getData());
        assertEquals("application/pdf", intent.getType());
        // The copy has the same bytes as the private file but is a separate file.
        assertArrayEquals(Files.readAllBytes(report.toPath()), Files.readAllBytes(copy.toPath()));
        assertFalse(copy.equals(report));
    }
}
