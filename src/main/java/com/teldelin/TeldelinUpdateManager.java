/*
 * Handles app updates for JavaScript. update runs only on Wi-Fi and names the APK after the
 * package and version in the public Downloads folder. On a background thread it either reuses a
 * file whose MD5 matches or fetches one through download and then checks its MD5. Results return
 * through the callback as an error message and a path. install opens a saved APK with the system
 * installer, and getChannel reads a channel string from the app's manifest metadata.
 */
package com.teldelin;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TeldelinUpdateManager extends ReactContextBaseJavaModule {

    public TeldelinUpdateManager(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "TeldelinUpdateManager";
    }

    @ReactMethod
    public void update(final String apkUrl, String versionName, final String apkMd5,
            final Callback callback) {
        // Proceeds only when isWiFi reports an active Wi-Fi network.
        if (!isWiFi()) return;
        if (TextUtils.isEmpty(apkUrl)) {
            callback.invoke("apk url is null");
            return;
        }
        // A null versionName becomes "new". For package p, version 2.1 gives p_2.1.apk.
        if (versionName == null) versionName = "new";
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        String packageName = getReactApplicationContext().getApplicationInfo().packageName;
        final String apkName = packageName + "_" + versionName + ".apk";
        final String apkPath = dir.getAbsolutePath() + File.separator + apkName;
        // Hashing an existing APK reads the whole file, so it runs off the calling thread.
        new Thread() {
            @Override
            public void run() {
                File temp = new File(apkPath);
                // reuse an already downloaded apk only if its checksum matches
                if (temp.exists() && TeldelinUtils.getMd5(apkPath).equalsIgnoreCase(apkMd5)) {
                    // The callback runs on this background thread here, or on the HTTP client's
                    // callback thread after a download.
                    callback.invoke(null, apkPath);
                } else {
                    download(apkUrl, apkPath, new DownloadListener() {
                        @Override
                        public void onSuccess(String path) {
                            String errMsg = null;
                            String md5 = TeldelinUtils.getMd5(path);
                            // On a mismatch, the file stays at apkPath and the callback gets the
                            // error with a null path. The next call downloads again because the
                            // reuse check also fails.
                            if (!md5.equalsIgnoreCase(apkMd5)) {
                                errMsg = "error md5.";
                                path = null;
                            }
                            callback.invoke(errMsg, path);
                        }

                        @Override
                        public void onFailure(Exception e) {
                            // Failure replies carry only the message argument, with no path.
                            String errMsg = "err: " + e.getMessage();
                            callback.invoke(errMsg);
                        }
                    });
                }
            }
        }.start();
    }

    @ReactMethod
    public void getChannel(Callback callback) {
        String channel = null;
        String packageName = getReactApplicationContext().getPackageName();
        try {
            ApplicationInfo ai = getReactApplicationContext().getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            // If there is no metadata, bundle is null and this lookup throws. The empty catch then
            // leaves channel null for the reply.
            channel = bundle.getString("UMENG_CHANNEL");
        } catch (Exception e) {
        }
        callback.invoke(channel);
    }

    @ReactMethod
    public void install(String path) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        // The new-task flag is needed because the activity is started from the application context
        // rather than from an Activity.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // A file Uri with the APK MIME type routes the path to the package installer.
        i.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
        getReactApplicationContext().startActivity(i);
    }

    private void download(String url, final String path, final DownloadListener listener) {
        OkHttpClient okHttpClient = TeldelinOkHttpClientProvider.getOkHttpClient();
        Request request = new Request.Builder().url(url).build();
        // enqueue runs the request asynchronously, so download returns before any listener method
        // runs.
        okHttpClient.newCall(request).enqueue(new com.squareup.okhttp.Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                if (listener != null) listener.onFailure(e);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // The body is written whatever the HTTP status; update's MD5 comparison decides
                // whether the saved file is accepted.
                InputStream is = response.body().byteStream();
                OutputStream os = null;
                try {
                    os = new FileOutputStream(path);
                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = is.read(buf)) != -1) {
                        os.write(buf, 0, len);
                    }
                    os.flush();
                } catch (IOException e) {
                    // OkHttp only logs what onResponse throws: the caller gets the error here
                    if (listener != null) listener.onFailure(e);
                    return;
                } finally {
                    // Both streams are closed before onSuccess, so the MD5 is computed over the
                    // complete file.
                    if (os != null) {
                        os.close();
                    }
                    is.close();
                }
                if (listener != null) listener.onSuccess(path);
            }
        });
    }

    private boolean isWiFi() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getReactApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // With no active network the info is null, which counts as not Wi-Fi.
        return networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Receives the outcome of download; update's implementation turns each outcome into callback
     * arguments.
     */
    interface DownloadListener {
        void onFailure(Exception e);

        void onSuccess(String path);
    }
}
