/*
 * Checks how ShareMenuModule turns the intent that started an activity into the preview map
 * JavaScript reads. Each preview call builds a fresh activity around a share intent, starts a host
 * holding only that module, and returns the single argument getPreviewData passes its callback.
 * The map has one key naming the kind of share (url, text, image, video or file), or is empty.
 * Numbers come back as doubles, which the map helper mirrors. NATIVE graphics mode makes
 * Bitmap.compress write real JPEG data whose size can be read back.
 */
package com.teldelin;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;

import com.facebook.react.bridge.JavaScriptHost;
import com.facebook.react.bridge.JavaScriptHost.JsFunction;
import com.facebook.react.bridge.NativeModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareMenuModuleTest {

    /**
     * Both fields are replaced on every preview call; the post and cancel test reads the activity
     * from the latest call.
     */
    private Activity mActivity;
    private JavaScriptHost mHost;

    private Map preview(Intent intent) {
        mActivity = Robolectric.buildActivity(Activity.class, intent).setup().get();
        // Only ShareMenuModule is registered, so it alone handles getPreviewData.
        mHost = ReactTestSupport.start(mActivity, context -> new NativeModule[]{new ShareMenuModule(context)});
        JsFunction callback = new JsFunction();
        mHost.call("ShareMenuModule", "getPreviewData", callback);
        // last() is the callback's latest argument list, and its first element is the preview map.
        return (Map) callback.last().get(0);
    }

    /**
     * A null text or stream leaves that extra out, so tests can build text-only or stream-only
     * intents and add odd extras afterwards.
     */
    private static Intent send(String type, String text, File stream) {
        Intent intent = new Intent(Intent.ACTION_SEND).setType(type);
        if (text != null) {
            intent.putExtra(Intent.EXTRA_TEXT, text);
        }
        if (stream != null) {
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(stream));
        }
        return intent;
    }

    private static File picture(File dir, String name, int width, int height) throws Exception {
        File file = new File(dir, name);
        try (FileOutputStream os = new FileOutputStream(file)) {
            // Only the picture's size matters to the preview, not its content.
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, os);
        }
        return file;
    }

    /**
     * Builds the expected map from alternating keys and values and turns Integer values into
     * doubles, e.g. map("width", 40) holds 40.0. With no arguments it gives an empty map, and an
     * odd count throws ArrayIndexOutOfBoundsException.
     */
    private static Map map(Object... keysAndValues) {
        java.util.HashMap<Object, Object> map = new java.util.HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1] instanceof Integer
                    ? ((Integer) keysAndValues[i + 1]).doubleValue() : keysAndValues[i + 1]);
        }
        return map;
    }

    @Test
    public void previewOfEachSharedKind() throws Exception {
        File sdcard = Environment.getExternalStorageDirectory();
        // A URL found inside text is cut out on its own, without the words around it, and reported
        // as url rather than text.
        assertEquals(map("url", map("url", "http://example.com/a?b=1")),
                preview(send("text/plain", "看看 http://example.com/a?b=1 吧", null)));
        assertEquals(map("text", map("content", "你好")), preview(send("text/plain", "你好", null)));

        File photo = picture(sdcard, "photo.jpg", 40, 30);
        // One picture gives a list of one, with the size decoded from the file.
        assertEquals(map("image", Arrays.asList(map("localPath", photo.getPath(), "width", 40, "height", 30))),
                preview(send("image/jpeg", null, photo)));
        // several pictures: one inside the app's own data is left out
        File second = picture(sdcard, "second.jpg", 20, 50);
        // own is the only one of the three in the app's files dir; it is left out, while the other
        // two keep their order.
        File own = picture(mActivity.getFilesDir(), "own.jpg", 10, 10);
        Intent multiple = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*");
        multiple.putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(
                Uri.fromFile(photo), Uri.fromFile(own), Uri.fromFile(second))));
        List images = (List) preview(multiple).get("image");
        assertEquals(Arrays.asList(photo.getPath(), second.getPath()),
                Arrays.asList(((Map) images.get(0)).get("localPath"), ((Map) images.get(1)).get("localPath")));

        File video = new File(sdcard, "clip.mp4");
        // An empty file is enough, since the size comes from the frame added below.
        assertTrue(video.createNewFile());
        // Robolectric's retriever answers getFrameAtTime() with the frame at time 1
        ShadowMediaMetadataRetriever.addFrame(video.getPath(), 1, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        Map videoMap = (Map) preview(send("video/mp4", null, video)).get("video");
        // As in the picker, the thumbnail is named after the video with _thumbnail.jpg in
        // teldelin/media.
        File thumbnail = new File(mActivity.getFilesDir(), "teldelin/media/clip_thumbnail.jpg");
        assertEquals(map("localVideoPath", video.getPath(), "localPicPath", thumbnail.getPath(), "width", 64,
                "height", 48), videoMap);
        assertTrue(thumbnail.exists());

        File pdf = new File(sdcard, "doc.pdf");
        // 123 zero bytes give a fileSize of 123, and fileName is the file's own name.
        try (FileOutputStream os = new FileOutputStream(pdf)) {
            os.write(new byte[123]);
        }
        assertEquals(map("file", map("fileName", "doc.pdf", "fileSize", 123, "url", pdf.getPath())),
                preview(send("application/pdf", null, pdf)));
    }

    @Test
    public void streamWithoutAPathAndVideoNameWithoutADot() throws Exception {
        // a document provider with no data column: the stream's path can't be had
        Uri document = Uri.parse("content://com.example.documents/document/7");
        // With text present, the stream whose path can't be had is passed over and the text is
        // reported.
        assertEquals(map("text", map("content", "你好")),
                preview(send("text/plain", "你好", null).putExtra(Intent.EXTRA_STREAM, document)));
        // With neither text nor a readable path, the preview is an empty map.
        assertEquals(map(), preview(send("application/pdf", null, null).putExtra(Intent.EXTRA_STREAM, document)));

        File video = new File(Environment.getExternalStorageDirectory(), "movie");
        assertTrue(video.createNewFile());
        ShadowMediaMetadataRetriever.addFrame(video.getPath(), 1, Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888));
        // A name with no dot keeps the whole name, so movie gives movie_thumbnail.jpg.
        assertEquals(new File(mActivity.getFilesDir(), "teldelin/media/movie_thumbnail.jpg").getPath(),
                ((Map) preview(send("video/mp4", null, video)).get("video")).get("localPicPath"));
    }

    @Test
    public void postAndCancelFinishTheSharingActivity() {
        // Each pass builds a new activity through preview, so each method is checked on an
        // activity of its own.
        for (String method : new String[]{"didSelectPost", "didSelectCancel"}) {
            preview(send("text/plain", "你好", null));
            mHost.call("ShareMenuModule", method);
            assertTrue(method, mActivity.isFinishing());
        }
    }
}
