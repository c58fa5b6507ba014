/*
 * Gives JavaScript one constant, twelveHour, read from the system 12/24-hour setting when the
 * bridge collects the module's constants; later changes to the setting are not reflected.
 */
package com.teldelin;

import android.provider.Settings;
import android.text.TextUtils;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.util.HashMap;
import java.util.Map;

public class LocalizableManager extends ReactContextBaseJavaModule {

    public LocalizableManager(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "LocalizableManager";
    }

    @Override
    public Map<String, Object> getConstants() {
        final Map<String, Object> constants = new HashMap<>();
        constants.put("twelveHour", isTwelveHour());
        return constants;
    }

    /**
     * True only when the setting is exactly "12"; null, empty or "24" all give false, so an unset
     * value means 24-hour.
     */
    private boolean isTwelveHour() {
        String str = Settings.System.getString(getReactApplicationContext().getContentResolver(), Settings.System.TIME_12_24);
        if (!TextUtils.isEmpty(str)
                && str.equals("12")) {
            return true;
        }
        return false;
    }

    @ReactMethod
    public void localizedString(String localizedString, Callback callback) {

    }
}
