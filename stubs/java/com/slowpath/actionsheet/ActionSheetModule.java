// Stand-in for react-native-actionsheet-native's ActionSheetModule (no npm version has this constructor or builds
// on React Native 0.26): the constructor TeldelinReactPackage calls and the module's name.
package com.slowpath.actionsheet;

import android.support.v4.app.FragmentActivity;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

public class ActionSheetModule extends ReactContextBaseJavaModule {

    public ActionSheetModule(ReactApplicationContext reactContext, FragmentActivity activity) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "ActionSheetAndroid";
    }
}
