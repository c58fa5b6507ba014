/*
 * Tests the OSS file module through the React host against a LocalOssServer that keeps objects as
 * files under the activity cache. The JVM HTTP proxy properties set in setUp route the SDK's
 * plain-HTTP calls to that server. tearDown clears them so they do not reach tests run later in
 * the same JVM. setUp also initialises the client before every test. Tests seed objects with
 * stored, write local files with file, and call module methods with a trailing callback, polling
 * until it is called.
 */
package com.teldelin;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.alibaba.sdk.android.oss.LocalOssServer;
import com.facebook.react.bridge.JavaScriptHost;
import com.facebook.react.bridge.JavaScriptHost.JsFunction;
import com.facebook.react.bridge.NativeModule;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * Native graphics let Bitmap really encode and decode JPEGs, which the compression test measures.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OssFileManagerTest {

    /**
     * Bucket teldelin with prefix YINNUT/chat/; appending "a.txt" names the object key
     * YINNUT/chat/a.txt.
     */
    private static final String URI = "http://teldelin.oss-cn-hangzhou.aliyuncs.com/YINNUT/chat/";

    private Activity mActivity;
    private LocalOssServer mServer;
    private JavaScriptHost mHost;

    @Before
    public void setUp() throws Exception {
        mActivity = Robolectric.setupActivity(Activity.class);
        mServer = new LocalOssServer(new File(mActivity.getCacheDir(), "oss"));
        // the SDK's requests to http://<bucket>.oss-cn-hangzhou.aliyuncs.com/<key> go to the local stand-in
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(mServer.getPort()));
        mHost = ReactTestSupport.start(mActivity, context -> new NativeModule[]{new OssFileManager(context)});
        // The module is called by the name AliyunOSSManager, and its last argument is passed as a
        // string.
        mHost.call("AliyunOSSManager", "initOSSClient", "ak", "sk", "token", "15000");
    }

    @After
    public void tearDown() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        mServer.stop();
    }

    private File file(String name, byte[] data) throws Exception {
        // Local files go in the external cache, apart from the server's storage under the internal
        // cache.
        File file = new File(mActivity.getExternalCacheDir(), name);
        try (FileOutputStream os = new FileOutputStream(file)) {
            os.write(data);
        }
        return file;
    }

    private File stored(String key, byte[] data) throws Exception {
        // Writes straight into the server's storage for bucket teldelin, creating the key's
        // folders, so a test needs no upload to have an object.
        File file = mServer.objectFile("teldelin", key);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
        return file;
    }

    private static List<Object> await(JsFunction callback) throws InterruptedException {
        // Polls up to 1000 rounds of 20 ms, about 20 seconds. It returns null if the callback was
        // never called, so a hanging call fails at the assertion instead.
        for (int i = 0; i < 1000 && callback.last() == null; i++) {
            Thread.sleep(20);
        }
        return callback.last();
    }

    private List<Object> call(String method, Object... args) throws InterruptedException {
        JsFunction callback = new JsFunction();
        Object[] all = Arrays.copyOf(args, args.length + 1);
        all[args.length] = callback;
        mHost.call("AliyunOSSManager", method, all);
        return await(callback);
    }

    @Test
    public void fileExistsOnOss() throws Exception {
        stored("YINNUT/chat/a.txt", "hi".getBytes());
        // Existence is answered as "exist" or "not exist" in the second slot.
        assertEquals(Arrays.asList(null, "exist"), call("isFileExistOnOss", URI + "a.txt"));
        assertEquals(Arrays.asList(null, "not exist"), call("isFileExistOnOss", URI + "b.txt"));
        // A bucket name with a capital letter and an underscore fails with the double 1.0 in the
        // first slot.
        assertEquals(1.0, call("isFileExistOnOss", URI.replace("teldelin", "Teldelin_") + "a.txt").get(0));
    }

    @Test
    public void downloadsWriteTheObject() throws Exception {
        stored("YINNUT/chat/a.txt", "hello".getBytes());
        File sync = new File(mActivity.getCacheDir(), "sync.txt");
        // downloadObjectSync takes no callback, and the file is complete when the call returns.
        mHost.call("AliyunOSSManager", "downloadObjectSync", URI + "a.txt", sync.getPath());
        assertEquals("hello", new String(Files.readAllBytes(sync.toPath())));

        File async = new File(mActivity.getCacheDir(), "async.txt");
        assertEquals(Arrays.asList(null, "success"), call("downloadObjectAsync", URI + "a.txt", async.getPath()));
        assertEquals("hello", new String(Files.readAllBytes(async.toPath())));
        // A missing object also answers 1.0 first.
        assertEquals(1.0, call("downloadObjectAsync", URI + "none.txt", async.getPath()).get(0));
    }

    @Test
    public void uploadObjectSyncStoresTheFile() throws Exception {
        File local = file("up.txt", "up".getBytes());
        assertEquals(Arrays.asList(null, "success"), call("uploadObjectSync", URI + "up.txt", local.getPath()));
        assertEquals("up", new String(Files.readAllBytes(mServer.objectFile("teldelin", "YINNUT/chat/up.txt").toPath())));
    }

    @Test
    public void uploadObjectAsyncExPutsSmallFilesAndResumesLargeOnes() throws Exception {
        String host = "oss-cn-hangzhou.aliyuncs.com";
        // 1.5 MiB of seeded random bytes. Unlike the five-byte file, it is uploaded in parts, as
        // the "?uploads" request checked below shows.
        byte[] large = new byte[1536 * 1024];
        new Random(1).nextBytes(large);
        for (byte[] data : new byte[][]{"small".getBytes(), large}) {
            File local = file("f" + data.length + ".dat", data);
            String key = "YINNUT/f" + data.length + ".dat";
            assertEquals(Arrays.asList(null, "http://teldelin." + host + "/" + key, ".dat",
                    Collections.singletonMap("duration", 0.0)),
                    call("uploadObjectAsyncEx", "file:" + local.getPath(), "teldelin", host, key));
            assertArrayEquals(data, Files.readAllBytes(mServer.objectFile("teldelin", key).toPath()));
        }
        // a file name without an extension answers an empty type
        assertEquals(Arrays.asList(null, "http://teldelin." + host + "/YINNUT/notes", "",
                Collections.singletonMap("duration", 0.0)), call("uploadObjectAsyncEx",
                file("notes", "n".getBytes()).getPath(), "teldelin", host, "YINNUT/notes"));
        // A multipart upload starts with a POST on the key with ?uploads; finding it in the
        // request log proves the large file took that path.
        assertTrue(mServer.getRequests().toString(), mServer.getRequests().contains("POST /teldelin/YINNUT/f"
                + large.length + ".dat?uploads"));
        // A missing local file answers the message as the callback's only argument.
        assertEquals(Collections.singletonList("file not found!"),
                call("uploadObjectAsyncEx", "/nothing.dat", "teldelin", host, "YINNUT/x.dat"));
    }

    @Test
    public void md5AndFileName() throws Exception {
        File local = file("m.txt", "abc".getBytes());
        List<Object> result = call("getMD5AndFileName", "file:" + local.getPath());
        assertEquals("Success", result.get(0));
        // The expected value is the lowercase hex MD5 of the three bytes written.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", ((Map) result.get(1)).get("md5"));
        assertEquals("m.txt", ((Map) result.get(1)).get("fileName"));
        // A directory or missing path gives the message first and null second; the missing-file
        // message ends with the path.
        assertEquals(Arrays.asList("file is directory", null), call("getMD5AndFileName", local.getParent()));
        assertEquals(Arrays.asList("file not exists:/none", null), call("getMD5AndFileName", "/none"));
    }

    @Test
    public void compressFileWithPathShrinksPicturesOnly() throws Exception {
        File text = file("t.txt", "t".getBytes());
        // Files that are not pictures come back with their own path.
        assertEquals(Arrays.asList(null, text.getPath()), call("compressFileWithPath", text.getPath(), false, 0));

        // 3000x2000 solid red at quality 100: large enough in pixels that the default compression
        // must shrink it.
        Bitmap bitmap = Bitmap.createBitmap(3000, 2000, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        File picture = new File(mActivity.getExternalCacheDir(), "p.jpg");
        try (FileOutputStream os = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
        }
        // high definition under the size limit stays as it is
        assertEquals(Arrays.asList(null, picture.getPath()),
                call("compressFileWithPath", picture.getPath(), true, (int) picture.length() + 1));
        String compressed = (String) call("compressFileWithPath", picture.getPath(), false, 0).get(1);
        assertNotEquals(picture.getPath(), compressed);
        // The default compression gives a new file whose 3000-pixel width is reduced to 2048.
        assertEquals(2048, (int) BitmapUtils.getWHWithExif(compressed).first);
    }
}
