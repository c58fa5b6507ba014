/*
 * Lets the script side change and read how the activity window reacts to the on-screen keyboard,
 * and ask for the keyboard to be shown. The activity passed at construction is used by every
 * method, so the module acts only on that one window. Setters apply their change on the activity's
 * UI thread, while getSoftInputMode reads the attribute on the calling thread.
 */
package com.teldelin;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;

public class SoftInputModeManager extends ReactContextBaseJavaModule {
    private Activity mActivity;

    public SoftInputModeManager(ReactApplicationContext reactContext, Activity activity) {
        super(reactContext);
        this.mActivity = activity;
    }

    @Override
    public String getName() {
        return "SoftInputModeManager";
    }

    @ReactMethod
    public void setSoftInputModePan() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mActivity.getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            }
        });
    }

    @ReactMethod
    public void setSoftInputModeReSize() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mActivity.getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            }
        });
    }

    @ReactMethod
    public void setSoftInputModeNothing() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mActivity.getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
            }
        });
    }

    @ReactMethod
    public void setSoftInputModeUnSpecified() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mActivity.getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            }
        });
    }

    @ReactMethod
    public void getSoftInputMode(Callback callback) {
        // Returns the raw bit field, state and adjust bits together; after setSoftInputModePan it
        // is SOFT_INPUT_STATE_HIDDEN | SOFT_INPUT_ADJUST_PAN, that is 2 | 32 = 34.
        int mode = mActivity.getWindow().getAttributes().softInputMode;
        WritableMap param = Arguments.createMap();
        param.putInt("mode", mode);
        callback.invoke(param);
    }

    @ReactMethod
    public void setSoftInputMode(final int mode) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mActivity.getWindow().setSoftInputMode(mode);
            }
        });
    }

    @ReactMethod
    public void showSoftInputForce() {
        // Waits 200 ms on the main looper before looking up the focused view, so a view focused
        // just before this call can get the keyboard; if nothing has focus by then, only an error
        // is logged.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                View view = mActivity.getWindow().getCurrentFocus();
                if (null != view) {
                    imm.showSoftInput(view, 0);
                } else {
                    Log.e("SoftInputModeManager", "Current focused View IS null!");
                }
            }
        }, 200);
    }
}
