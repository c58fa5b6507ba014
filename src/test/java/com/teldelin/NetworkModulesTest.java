/*
 * Tests the web page parser and update manager modules against an HTTP server on a free loopback
 * port. The server serves a fixed HTML page, two pictures and a package file of seeded random
 * bytes. Each test calls a module through the React host with a fresh JsFunction as the last
 * argument and waits on it with MediaFilesTest.await. mRequests counts every request the server
 * handles, which shows whether a module reached the network at all. The update test switches the
 * shadow connectivity manager from mobile to Wi-Fi, then checks MD5 verification, a cut download,
 * the channel and the install intent.
 */
package com.teldelin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;

import com.facebook.react.bridge.JavaScriptHost;
import com.facebook.react.bridge.JavaScriptHost.JsFunction;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.WritableNativeArray;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NetworkModulesTest {

    /**
     * One picture sits in the nav div and one in the article div. With div.nav excluded, the
     * parser must pick /pic.png, whose bytes the test compares. The title and description are not
     * ASCII, so the page is served as UTF-8 with a matching charset.
     */
    private static final String PAGE = "<html><head><title>茶馆</title><meta name=\"description\" content=\"老舍的话剧\">"
            + "</head><body><div class=\"nav\"><img src=\"/logo.png\"></div>"
            + "<div class=\"article\"><p><img src=\"/pic.png\"></p></div></body></html>";

    private Activity mActivity;
    private JavaScriptHost mHost;
    private HttpServer mServer;
    private final AtomicInteger mRequests = new AtomicInteger();
    private final byte[] mPicture = new byte[2048];
    /**
     * Both arrays are filled from seeded Random in setUp, so every run serves the same bytes.
     * 50000 bytes leaves plenty for the cut test to stop after 100.
     */
    private final byte[] mApk = new byte[50000];

    @Before
    public void setUp() throws Exception {
        new Random(3).nextBytes(mPicture);
        new Random(4).nextBytes(mApk);
        // Port 0 lets the system pick a free port, which url() reads back; backlog 0 selects the
        // system default.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/page", PAGE.getBytes("UTF-8"), "text/html; charset=utf-8");
        serve("/pic.png", mPicture, "image/png");
        serve("/logo.png", new byte[10], "image/png");
        serve("/app.apk", mApk, "application/vnd.android.package-archive");
        mServer.start();
        mActivity = Robolectric.setupActivity(Activity.class);
        mHost = ReactTestSupport.start(mActivity, context -> new NativeModule[]{new WebPageParser(context),
                new TeldelinUpdateManager(context)});
    }

    private void serve(String path, final byte[] body, final String type) {
        mServer.createContext(path, exchange -> {
            // Counted before answering, so even a request that fails later shows in mRequests.
            mRequests.incrementAndGet();
            exchange.getResponseHeaders().add("Content-Type", type);
            // The length is declared up front. Closing the body stream in the try block ends the
            // exchange.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        });
    }

    @After
    public void tearDown() {
        mServer.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + path;
    }

    private List<Object> call(String module, String method, Object... args) throws InterruptedException {
        JsFunction callback = new JsFunction();
        // The callback goes after the module's own arguments; for example, call(m, f, a, b)
        // invokes f with (a, b, callback).
        Object[] all = Arrays.copyOf(args, args.length + 1);
        all[args.length] = callback;
        mHost.call(module, method, all);
        return MediaFilesTest.await(callback);
    }

    private static WritableNativeArray configs(String... config) {
        // Builds one inner array inside an outer one, the nested list of configurations the parser
        // takes. For example, configs("*", "div") gives [["*", "div"]].
        WritableNativeArray one = new WritableNativeArray();
        for (String value : config) {
            one.pushString(value);
        }
        WritableNativeArray all = new WritableNativeArray();
        all.pushArray(one);
        return all;
    }

    @Test
    public void pageTitleDescriptionAndImageAreRead() throws Exception {
        List<Object> result = call("WebPageParser", "requirePageElementFromUri",
                configs("*", "div", "img", "data-src,src", "Mozilla/5.0", "div.nav"), url("/page"));
        // The first callback argument is the error, null on success.
        assertNull(result.get(0));
        Map page = (Map) result.get(1);
        assertEquals("茶馆", page.get("title"));
        assertEquals("老舍的话剧", page.get("description"));
        File image = new File((String) page.get("imagePath"));
        // The fetched picture is saved directly in the activity's cache directory with a .png name
        // and exactly the served bytes.
        assertEquals(mActivity.getCacheDir(), image.getParentFile());
        assertTrue(image.getName().endsWith(".png"));
        assertArrayEquals(mPicture, Files.readAllBytes(image.toPath()));
        // a picture the server doesn't have (404) gives no image path
        serve("/broken", PAGE.replace("/pic.png", "/none.png").getBytes("UTF-8"), "text/html; charset=utf-8");
        result = call("WebPageParser", "requirePageElementFromUri",
                configs("*", "div", "img", "data-src,src", "Mozilla/5.0", "div.nav"), url("/broken"));
        // The failed picture yields an empty string for imagePath rather than a missing key.
        assertEquals("", ((Map) result.get(1)).get("imagePath"));

        // With a null configuration only the title is filled in; the map has no description key at
        // all.
        result = call("WebPageParser", "requireTitleFromUri", null, url("/page"));
        assertEquals("茶馆", ((Map) result.get(1)).get("title"));
        assertFalse(((Map) result.get(1)).containsKey("description"));
    }

    @Test
    public void unreachablePageGivesAnError() throws Exception {
        // The URL is built before stopping, so it names the port that then refuses connections.
        String url = url("/page");
        mServer.stop(0);
        List<Object> result = call("WebPageParser", "requireTitleFromUri",
                configs("*", "body", "img", "src", "Mozilla/5.0"), url);
        // The error text doubles as the assertion message, so a failure shows it.
        assertTrue((String) result.get(0), ((String) result.get(0)).startsWith("err:"));
    }

    private void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Makes a connected network of the given type the active one the update manager sees.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0,
                true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void apkIsDownloadedOnWifiAndInstalled() throws Exception {
        // Lowercase hex MD5 of the package bytes. Signum 1 keeps a set top bit from making the
        // number negative, and %032x restores leading zeros BigInteger drops.
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(mApk)));
        network(ConnectivityManager.TYPE_MOBILE);
        JsFunction none = new JsFunction();
        mHost.call("TeldelinUpdateManager", "update", url("/app.apk"), "2.0", md5, none);
        Thread.sleep(300);
        // On mobile nothing answers within 300 ms and the server gets no request, so the download
        // never started.
        assertTrue(none.calls.isEmpty());
        assertEquals(0, mRequests.get());

        network(ConnectivityManager.TYPE_WIFI);
        // Passing the digest in upper case shows the comparison ignores case.
        List<Object> result = call("TeldelinUpdateManager", "update", url("/app.apk"), "2.0", md5.toUpperCase());
        // The package is saved in public Downloads under a name built from the package and the
        // version argument.
        File apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "com.teldelin_2.0.apk");
        assertEquals(Arrays.asList(null, apk.getPath()), result);
        assertArrayEquals(mApk, Files.readAllBytes(apk.toPath()));
        result = call("TeldelinUpdateManager", "update", url("/app.apk"), "2.1", "0123456789abcdef0123456789abcdef");
        // A digest that does not match the bytes gives the error text first and a null path.
        assertEquals(Arrays.asList("error md5.", null), result);
        // the connection drops in the middle of the apk: the caller gets the error
        mServer.createContext("/cut.apk", exchange -> {
            // Announces the full length but sends only 100 bytes before closing, so the client
            // hits an early end of stream.
            exchange.sendResponseHeaders(200, mApk.length);
            exchange.getResponseBody().write(mApk, 0, 100);
            exchange.close();
        });
        result = call("TeldelinUpdateManager", "update", url("/cut.apk"), "2.2", md5);
        assertTrue(String.valueOf(result), ((String) result.get(0)).startsWith("err: "));

        // getChannel takes only the callback and answers the channel as its single argument.
        assertEquals(Arrays.asList("official"), call("TeldelinUpdateManager", "getChannel"));

        // install takes no callback. The started intent is recorded on the application, and
        // starting from a non-activity context needs FLAG_ACTIVITY_NEW_TASK, which the last
        // assertion checks.
        mHost.call("TeldelinUpdateManager", "install", apk.getPath());
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.fromFile(apk), intent.getData());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
