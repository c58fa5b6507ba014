/*
 * Plain React view group with no behaviour beyond ReactViewGroup's own.
 */
package com.teldelin.RNBlur;

import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.views.view.ReactViewGroup;

public class VibrancyView extends ReactViewGroup {

    public VibrancyView(ThemedReactContext context) {
        super(context);
    }
}
