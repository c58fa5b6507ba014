/*
 * A blank View built on React Native's themed context; it implements the host lifecycle callbacks
 * but does nothing on resume, pause or destroy.
 */
package com.teldelin.PreviewFileView;

import android.view.View;

import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.uimanager.ThemedReactContext;

public class PreviewFileView extends View implements LifecycleEventListener {

    public PreviewFileView(ThemedReactContext context) {
        super(context);
    }

    @Override
    public void onHostResume() {
    }

    @Override
    public void onHostPause() {
    }

    @Override
    public void onHostDestroy() {
    }
}
