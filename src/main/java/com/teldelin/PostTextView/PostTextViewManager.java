/*
 * Registers PostTextView with React Native under the JavaScript name "PostTextView" and creates a
 * new view for each instance used.
 */
package com.teldelin.PostTextView;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;

public class PostTextViewManager extends SimpleViewManager<PostTextView> {

    /**
     * The application context argument is accepted but not stored.
     */
    public  PostTextViewManager(ReactApplicationContext reactContext) {}

    @Override
    public String getName() {
        return "PostTextView";
    }

    @Override
    protected PostTextView createViewInstance(ThemedReactContext reactContext) {
        return new PostTextView(reactContext);
    }
}
