/*
 * Fetches a web page when JavaScript asks and extracts its title and, if requested, its meta
 * description and one image, which it downloads into the app's cache directory. The first call
 * with a non-null configs array builds a host-keyed table of ParserConfig entries that all later
 * calls share. Each request then runs on its own GetRemoteContentFromUriAndParse thread, which
 * picks the config for the page's host (or the "*" entry), loads the page with jsoup using that
 * config's user agent, and walks its selectors, tags and attributes to find an image URL. Results
 * return through the callback as (null, map), or as one "err:" string when loading fails.
 */
package com.teldelin;

import android.net.Uri;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableMap;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class WebPageParser extends ReactContextBaseJavaModule {
    private static final String TAG = WebPageParser.class.getSimpleName();

    public WebPageParser(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "WebPageParser";
    }

    /**
     * Host-to-config table, filled once by initConfigs and read by every worker thread afterwards.
     */
    private Map<String, ParserConfig> mConfigs;

    private void initConfigs(ReadableArray configs) {
        if (configs == null) {
            return;
        }

        // Only the first call with non-null configs builds the table; later calls leave it
        // unchanged even if they pass different configs.
        if (mConfigs == null) {
            mConfigs = new HashMap<>();

            int count = configs.size();
            ParserConfig config;
            for (int i = 0; i < count; i++) {
                ReadableArray arr = configs.getArray(i);
                // Each entry holds host, comma-separated selectors, tags, attributes and user
                // agent, plus optional comma-separated ignore selectors; shorter entries are
                // skipped. For example ["*", "article,.post", "img", "data-src,src", "UA"] yields
                // two selectors, one tag and two attributes.
                if (arr.size() >= 5) {
                    config = new ParserConfig();
                    config.host = arr.getString(0).toLowerCase();
                    // split(",") does not trim, so "a, b" yields "a" and " b".
                    config.selectors = arr.getString(1).split(",");
                    config.tags = arr.getString(2).split(",");
                    config.attrs = arr.getString(3).split(",");
                    config.userAgent = arr.getString(4);
                    config.needIgnore = false;
                    if (arr.size() > 5) {
                        config.ignores = arr.getString(5).split(",");
                        config.needIgnore = true;
                    }

                    // Keyed by lowercase host, so a later entry for the same host replaces an
                    // earlier one.
                    mConfigs.put(config.host, config);
                }
            }
        }
    }

    @ReactMethod
    /*
    * 获取网页中指定元素的信息
    * */
    public void requirePageElementFromUri(
            ReadableArray configs,
            String uri,
            Callback cb
    ) {
        initConfigs(configs);

        // false asks the worker for title, description and image path.
        GetRemoteContentFromUriAndParse u = new GetRemoteContentFromUriAndParse(
                mConfigs,
                uri,
                getReactApplicationContext().getCacheDir().getAbsolutePath(),
                cb,
                false);
        u.start();
    }

    @ReactMethod
    public void requireTitleFromUri(
            ReadableArray configs,
            String uri,
            Callback cb
    ) {
        initConfigs(configs);

        // true limits the result to the title.
        GetRemoteContentFromUriAndParse u = new GetRemoteContentFromUriAndParse(
                mConfigs,
                uri,
                getReactApplicationContext().getCacheDir().getAbsolutePath(),
                cb,
                true);
        u.start();
    }

    private static class GetRemoteContentFromUriAndParse extends Thread {
        Map<String, ParserConfig> mConfigs;
        String mUri;
        Callback mCallback;
        String mSaveDirPath;
        boolean mOnlyTitle = false;

        GetRemoteContentFromUriAndParse(
                Map<String, ParserConfig> configs,
                String uri,
                String saveDirPath,
                Callback cb,
                boolean onlyTitle) {

            mConfigs = configs;
            mUri = uri;
            mSaveDirPath = saveDirPath;
            mCallback = cb;
            mOnlyTitle = onlyTitle;
        }

        @Override
        public void run() {
            Document doc;
            try {
                ParserConfig config;
                Uri uri = Uri.parse(mUri);
                // Matching is case-insensitive because keys were lowercased. If neither the host
                // nor "*" has an entry, config is null, and the resulting exception, like a
                // network or parse failure, goes to the catch below.
                String host = uri.getHost().toLowerCase();

                if (mConfigs.containsKey(host)) {
                    config = mConfigs.get(host);
                } else {
                    config = mConfigs.get("*");
                }

                // jsoup gets 3000 ms for the request.
                doc = Jsoup.connect(mUri)
                        .userAgent(config.userAgent)
                        .timeout(3000)
                        .get();
            } catch (Exception err) {
                // The error path passes one string and returns, so the callback is invoked once
                // per request.
                mCallback.invoke("err:" + err.getMessage());
                return;
            }

            WritableMap param = Arguments.createMap();
            String title = getTitle(doc);
            param.putString("title", title);

            // Success passes null first, so the JavaScript side can tell results from errors by
            // the first argument.
            if (mOnlyTitle) {
                mCallback.invoke(null, param);
            } else {
                String imgSrc = getImgSrc(doc);
                param.putString("description", getDesc(doc));
                // The image path is empty when no image was found or its download failed.
                param.putString("imagePath", downloadImage(imgSrc));
                mCallback.invoke(null, param);
            }
        }

        @Nullable
        private String getImgSrc(Document doc) {
            Element body = doc.body();
            String imgSrc = null;

            // The config lookup is repeated with the document's base URI, not the requested one.
            Uri uri = Uri.parse(doc.baseUri());
            String host = uri.getHost().toLowerCase();
            DebugUtils.LogD(TAG, "host: " + host);

            ParserConfig config;
            config = mConfigs.get(host);
            if (config == null) {
                config = mConfigs.get("*");
            }

            // Ignore selectors remove elements from the whole document before the search, so
            // nothing inside them can be chosen.
            if (config.needIgnore) {
                for (String ignoreSelector : config.ignores) {
                    Elements itemToRemove = doc.select(ignoreSelector);
                    for (Element item : itemToRemove) {
                        item.remove();
                    }
                }
            }

            // The search goes selector, then tag, then attribute, then element: with attrs
            // "data-src,src", every matched element is tried for data-src before any is tried for
            // src. The first non-empty absolute URL wins, and the check after each loop passes the
            // break outward.
            for (String selector : config.selectors) {
                DebugUtils.LogD(TAG, "selector: " + selector);

                Elements content = body.select(selector);
                if (content == null || content.size() == 0) {
                    continue;
                }

                for (String tag : config.tags) {
                    DebugUtils.LogD(TAG, "tag: " + tag);

                    Elements image = content.select(tag);
                    if (image == null || image.size() == 0) {
                        continue;
                    }

                    for (String attr : config.attrs) {
                        DebugUtils.LogD(TAG, "attr: " + attr);

                        for (Element item : image) {
                            if (item.hasAttr(attr)) {
                                if (!TextUtils.isEmpty(item.attr(attr))) {
                                    // absUrl resolves relative values against the base URI and
                                    // returns an empty string when it cannot, so the search
                                    // continues.
                                    imgSrc = item.absUrl(attr);
                                    if (!TextUtils.isEmpty(imgSrc)) {
                                        break;
                                    }
                                }
                            }
                        }

                        if (!TextUtils.isEmpty(imgSrc)) {
                            break;
                        }
                    }

                    if (!TextUtils.isEmpty(imgSrc)) {
                        break;
                    }
                }

                if (!TextUtils.isEmpty(imgSrc)) {
                    break;
                }
            }

            DebugUtils.LogD(TAG, "imgSrc: " + imgSrc);
            return imgSrc;
        }

        private String getDesc(Document doc) {
            String desc = null;
            // With no matching meta tag, desc stays null and becomes "", so the result is never
            // null.
            Elements description = doc.select("meta[name=description]");

            if (!description.isEmpty()) {
                desc = description.first().attr("content");
            }
            if (desc == null) {
                desc = "";
            }

            return desc;
        }

        private String getTitle(Document doc) {
            // Any failure leaves the empty title.
            String title = "";
            try {
                title = doc.title();
                title = new String(title.getBytes("utf-8"), "utf-8");
            } catch (Exception err) {

            }
            return title;
        }

        private String downloadImage(String url) {
            String filePath = "";
            if (TextUtils.isEmpty(url)) {
                return filePath;
            }

            // The extension comes from the text after the last dot in the whole URL: "/a.PNG"
            // gives ".png", but "/a.png?x=1" or a URL without a known suffix falls back to ".jpg".
            String ext = ".jpg";
            int index = url.lastIndexOf(".");
            if (index >= 0) {
                String suffix = url.substring(index).toLowerCase();
                if (suffix.equals(".png")
                        || suffix.equals(".webp")
                        || suffix.equals(".bmp")) {
                    ext = suffix;
                }
            }

            OkHttpClient okHttpClient = TeldelinOkHttpClientProvider.getOkHttpClient();
            Request.Builder builder = new Request.Builder();
            Request request = builder.url(url).build();
            InputStream inputStream = null;
            OutputStream outputStream = null;
            try {
                // The call runs synchronously, which is why downloads happen on this worker
                // thread.
                Response response = okHttpClient.newCall(request).execute();
                inputStream = response.body().byteStream();
                // A failed status returns an empty path and writes no file.
                if (!response.isSuccessful()) {
                    return filePath;
                }
                // A random UUID name keeps downloads from overwriting each other in the cache
                // directory.
                File file = new File(mSaveDirPath, UUID.randomUUID().toString() + ext);
                outputStream = new FileOutputStream(file);

                byte[] buf = new byte[1024];
                int len = 0;
                // Copies in 1024-byte chunks until read reports end of stream.
                while ((len = inputStream.read(buf)) > 0) {
                    outputStream.write(buf, 0, len);
                }

                inputStream.close();
                outputStream.close();
                return file.getAbsolutePath();
            } catch (IOException error) {
            } finally {
                // Runs on every exit path, so streams close even when the copy throws; an
                // IOException falls through to the empty path.
                TeldelinUtils.closeQuietly(inputStream);
                TeldelinUtils.closeQuietly(outputStream);
            }

            return filePath;
        }
    }

    /**
     * One parsed config entry; needIgnore is true only when ignores was supplied.
     */
    private static class ParserConfig {
        String host;
        String[] selectors;
        String[] tags;
        String[] attrs;
        String[] ignores;
        String userAgent;
        Boolean needIgnore;
    }
}
