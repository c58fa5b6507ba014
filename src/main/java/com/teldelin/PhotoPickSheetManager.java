/*
 * Exposes a React Native method that opens PhotoPickActionSheet for one photo and answers a
 * JavaScript callback with a map holding index and content. Only one callback is held at a time in
 * mCallback. Opening a new sheet first dismisses any sheet already shown and answers its callback
 * with index -2. The sheet's listener turns chosen paths into maps of localPath, width and height,
 * invokes the stored callback, then clears it.
 */
package com.teldelin;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.util.Pair;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.util.ArrayList;

public class PhotoPickSheetManager extends ReactContextBaseJavaModule {

    private Callback mCallback;

    public PhotoPickSheetManager(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @ReactMethod
    public void pickPhotoWithCallBack(Callback callback) {
        Activity activity = getCurrentActivity();
        if (activity == null) {
            // With no activity the callback is answered at once with index -2 and null content.
            invokeCallback(callback, -2, null);
            return;
        }

        FragmentManager fragmentManager = activity.getFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag(PhotoPickActionSheet.TAG);
        // The old sheet's pending callback is answered with -2 before it is replaced below.
        if (fragment != null && fragment instanceof PhotoPickActionSheet) {
            ((PhotoPickActionSheet) fragment).dismiss();
            invokeCallback(mCallback, -2, null);
        }
        mCallback = callback;

        PhotoPickActionSheet sheet = new PhotoPickActionSheet();
        // Single selection: in the sheet this makes a tap replace the current choice.
        sheet.setMaxNum(1);
        sheet.setShowBtnCamera(true);
        sheet.setPhotoPickListener(new PhotoPickActionSheet.PhotoPickListener() {
            @Override
            public void onPhotoPicked(ArrayList<String> photos, int indexSelected) {
                // Button actions arrive with null photos, so content is null and only the index
                // tells them apart.
                if (photos != null && !photos.isEmpty()) {
                    WritableArray content = Arguments.createArray();
                    for (String path : photos) {
                        WritableMap image = Arguments.createMap();
                        image.putString("localPath", path);

                        Pair<Integer, Integer> size = BitmapUtils.getWHWithExif(path);
                        image.putInt("width", size.first);
                        image.putInt("height", size.second);

                        content.pushMap(image);
                    }


                    invokeCallback(mCallback, indexSelected, content);

                } else {
                    invokeCallback(mCallback, indexSelected, null);
                }
                // Cleared so this callback is not invoked again from here.
                mCallback = null;
            }
        });
        sheet.show(fragmentManager, PhotoPickActionSheet.TAG);
    }

    /**
     * Ignores a null callback. content may be null, in which case the map carries null content.
     */
    private void invokeCallback(Callback callback, int index, WritableArray content) {
        if (callback != null) {
            WritableMap param = Arguments.createMap();
            param.putInt("index", index);
            param.putArray("content", content);
            callback.invoke(param);
        }
    }

    @Override
    public String getName() {
        return "PhotoPickSheetManager";
    }

}
