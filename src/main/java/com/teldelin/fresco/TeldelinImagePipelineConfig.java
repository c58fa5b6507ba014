/*
 * Builds Fresco's ImagePipelineConfig so that image downloads go through the client returned by
 * TeldelinOkHttpClientProvider.getOkHttpClient(). The config always has systrace request tracing
 * and has downsampling off. A caller-supplied request listener and main disk cache are added only
 * when they are given.
 */
package com.teldelin.fresco;

import android.content.Context;
import android.support.annotation.Nullable;

import com.facebook.cache.disk.DiskCacheConfig;
import com.facebook.imagepipeline.backends.okhttp.OkHttpImagePipelineConfigFactory;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.listener.RequestListener;
import com.facebook.react.modules.fresco.SystraceRequestListener;
import com.teldelin.TeldelinOkHttpClientProvider;

import java.util.HashSet;

/**
 * The image pipeline config FrescoModule builds by default, with the app's shared OkHttp client.
 */
public class TeldelinImagePipelineConfig {

    public static ImagePipelineConfig getDefaultConfig(
            Context context,
            @Nullable RequestListener listener,
            @Nullable DiskCacheConfig diskCacheConfig) {
        // The systrace listener is added on every call, and the caller's listener joins it when
        // one is passed.
        HashSet<RequestListener> requestListeners = new HashSet<>();
        requestListeners.add(new SystraceRequestListener());
        if (listener != null) {
            requestListeners.add(listener);
        }

        // The application context is used, so the pipeline keeps no reference to an activity
        // passed in as context.
        ImagePipelineConfig.Builder builder = OkHttpImagePipelineConfigFactory.newBuilder(
                context.getApplicationContext(), TeldelinOkHttpClientProvider.getOkHttpClient());

        builder
                .setDownsampleEnabled(false)
                .setRequestListeners(requestListeners);

        // A null config leaves Fresco's default main disk cache in place.
        if (diskCacheConfig != null) {
            builder.setMainDiskCacheConfig(diskCacheConfig);
        }

        return builder.build();
    }
}
