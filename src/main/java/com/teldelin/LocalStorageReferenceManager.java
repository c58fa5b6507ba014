/*
 * Saves a flat JavaScript object into the app's private SharedPreferences file named teldelin,
 * writing one entry per key with a type chosen from the bridge type.
 */
package com.teldelin;

import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.ReadableType;

public class LocalStorageReferenceManager extends ReactContextBaseJavaModule {

    public LocalStorageReferenceManager(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "LocalStorageReferenceManager";
    }

    @ReactMethod
    public void saveParamsToNative(ReadableMap params, Callback callback) {
        // A null or empty map returns without writing anything or invoking the callback.
        if (params == null) {
            return;
        }

        ReadableMapKeySetIterator iterator = params.keySetIterator();
        if (!iterator.hasNextKey()) {
            return;
        }
        SharedPreferences settings = getReactApplicationContext().getSharedPreferences("teldelin", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        while (iterator.hasNextKey()) {
            String key = iterator.nextKey();
            ReadableType type = params.getType(key);
            switch (type) {
                case Null:
                    // A null value given to SharedPreferences putString removes the key.
                    editor.putString(key, null);
                    break;
                case Boolean:
                    editor.putBoolean(key, params.getBoolean(key));
                    break;
                case Number:
                    // Numbers are stored as long with the fraction truncated: 3.9 is saved as 3,
                    // so readers must use getLong.
                    editor.putLong(key, (long) params.getDouble(key));
                    break;
                case String:
                    editor.putString(key, params.getString(key));
                    break;
                case Map:
                    // A throw here leaves the editor uncommitted, so no key from this call is
                    // saved and the callback is not invoked.
                    throw new UnsupportedOperationException("Maps aren't supported yet.");
                case Array:
                    throw new UnsupportedOperationException("Arrays aren't supported yet.");
                default:
                    throw new IllegalArgumentException("Could not convert object with key: " + key + ".");
            }
        }
        // commit writes synchronously before the callback runs; the callback gets (null error,
        // "Success").
        editor.commit();
        if (callback != null) {
            callback.invoke(null, "Success");
        }
    }
}
