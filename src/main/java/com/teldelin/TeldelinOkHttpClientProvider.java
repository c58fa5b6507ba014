package com.teldelin;

import com.facebook.react.modules.network.OkHttpClientProvider;
import com.squareup.okhttp.OkHttpClient;

/**
 * The one OkHttpClient the app's own requests and React Native's networking module share.
 */
public class TeldelinOkHttpClientProvider {

    public static OkHttpClient getOkHttpClient() {
        return OkHttpClientProvider.getOkHttpClient();
    }
}
