/*
 * An empty view that React Native instantiates for the PostTextView component.
 */
package com.teldelin.PostTextView;

import android.view.View;

import com.facebook.react.uimanager.ThemedReactContext;

public class PostTextView extends View {

    public PostTextView(ThemedReactContext context) {
        super(context);
    }

}
