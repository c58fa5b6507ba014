/*
 * Registers PopoverImageView with React Native under the name "TagImage" and forwards its props:
 * tags, userID, imagePath and height. The fragment manager is taken from the activity once in the
 * constructor and handed to every view this manager creates. When React drops a view, the shared
 * static instance is cleared only if it still points at that view.
 */
package com.teldelin.TagImage;

import android.app.Activity;
import android.app.FragmentManager;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

public class TagImageViewManager extends SimpleViewManager<PopoverImageView> {

    /**
     * Read once from the activity passed to the constructor and shared by all created views.
     */
    private FragmentManager mFragmentManager;

    @Override
    protected PopoverImageView createViewInstance(ThemedReactContext reactContext) {
        PopoverImageView view = new PopoverImageView(reactContext);
        view.setFragmentManager(mFragmentManager);
        return view;
    }

    @Override
    public String getName() {
        return "TagImage";
    }

    @ReactProp(name = "tags")
    public void setTags(PopoverImageView view, ReadableMap tags) {
        view.setData(tags);
    }

    @ReactProp(name = "userID")
    public void setUserID(PopoverImageView view, String userID) {
        view.setUserID(userID);
    }

    @Override
    public void onDropViewInstance(PopoverImageView view) {
        super.onDropViewInstance(view);
        // A newer view may already have replaced sInstance; comparing first keeps that newer
        // reference.
        if (PopoverImageView.sInstance == view)
            PopoverImageView.sInstance = null;
    }

    @ReactProp(name = "imagePath")
    public void setImagePath(PopoverImageView view, String imagePath) {
        view.setImagePath(imagePath);
    }

    @ReactProp(name = "height")
    public void setHeight(PopoverImageView view, double height) {
        // React passes the height as a double; the cast truncates, so 240.9 becomes 240.
        view.setHeight((int) height);
    }

    public TagImageViewManager(ReactApplicationContext reactContext, Activity activity) {
        mFragmentManager = activity.getFragmentManager();
    }
}
