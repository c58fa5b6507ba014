/*
 * Plain React view group with no behaviour beyond ReactViewGroup's own.
 */
package com.teldelin.RNOverlay;

import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.views.view.ReactViewGroup;

public class RNOverlayView extends ReactViewGroup {

    public RNOverlayView(ThemedReactContext context) {
        super(context);
    }
}
