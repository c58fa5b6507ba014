/*
 * Clears WebView-related data when JavaScript asks: "Cache" empties the app cache directory and
 * deletes two WebView databases, "Cookie" removes all cookies, and "All" also empties the
 * "app_webview" directory beside the cache directory before doing both. Null or any other value
 * does nothing.
 */
package com.teldelin;

import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.io.File;

public class WebViewRemoveCached extends ReactContextBaseJavaModule {
    public WebViewRemoveCached(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "WebViewRemoveCached";
    }



    @ReactMethod
    public void webViewRemoveCached(String cleanType){
    if (cleanType == null) {
        return;
    }
    switch (cleanType){
        case "Cache":
            File file = getReactApplicationContext().getCacheDir();
            if (file != null && file.exists() && file.isDirectory()) {
                // Each child is removed with TeldelinUtils.deleteFile before the directory itself
                // is deleted.
                for (File item : file.listFiles()) {
                    TeldelinUtils.deleteFile(item);
                }
                file.delete();
            }
            // deleteDatabase returns false when the database does not exist, so these calls need
            // no check.
            getReactApplicationContext().deleteDatabase("webview.db");
            getReactApplicationContext().deleteDatabase("webviewCache.db");
            break;
        case "Cookie":
            // The sync manager instance is created before CookieManager is used.
            CookieSyncManager.createInstance(getReactApplicationContext());
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            break;
        case "All":
            CookieSyncManager.createInstance(getReactApplicationContext());
            CookieManager cookieManager1 = CookieManager.getInstance();
            cookieManager1.removeAllCookie();
            File cacheDir =getReactApplicationContext().getCacheDir();
            // The cache directory's parent is the app's data directory, which holds the
            // "app_webview" folder.
            File fileDir = cacheDir.getParentFile();
            File[] files = fileDir.listFiles();
                for (int i = 0; i < files.length; i++) {
                    if (files[i].getName().equals("app_webview")){
                        Log.d("$$$$$$$",files[i].getName()+ "   路径：" + files[i].getAbsolutePath());
                        for (File item : files[i].listFiles()) {
                            Log.d("##########删除文件",""+TeldelinUtils.deleteFile(item));
                        }

                    }
                }
            // Reuses the "Cache" branch so the cache directory and databases are cleared as well.
            webViewRemoveCached("Cache");
            break;
        }
    }
}
