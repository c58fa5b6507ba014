/*
 * Static debugging helpers whose output is gated by one global switch that is off by default. init
 * stores the host activity, setDebugEnable turns output on, and then the toast and status-bar
 * helpers post UI work to that activity's main thread while the Log helpers forward to
 * android.util.Log. init must run before either UI helper is called with debugging enabled,
 * because sActivity is dereferenced directly.
 */
package com.teldelin;

import android.app.Activity;
import android.graphics.Color;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import java.lang.ref.SoftReference;

public class DebugUtils {
    /**
     * A soft reference lets the activity be collected under memory pressure; get() then returns
     * null and UI messages are dropped.
     */
    private static SoftReference<FragmentActivity> sActivity;
    /**
     * Shared by every helper; while false, each method returns without any output.
     */
    private static boolean sDebugEnable = false;

    public static void init(FragmentActivity context) {
        sActivity = new SoftReference<FragmentActivity>(context);
    }

    public static void setDebugEnable(boolean enable) {
        sDebugEnable = enable;
    }

    public static void showStatusBarMessage(final String message, final int mills) {
        // Checked before touching sActivity, so with debugging off this method works even if init
        // was never called.
        if (!sDebugEnable) {
            return;
        }
        // Captured once into a local so the runnable uses the same activity that passed the null
        // check.
        final FragmentActivity activity = sActivity.get();
        if(activity == null){
            return;
        }
        // Dialogs must be built and shown on the UI thread, so callers may call this method from
        // any thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                StatusBarMessage.StatusBarMessageDialog msg = new StatusBarMessage.StatusBarMessageDialog();
                msg.setMessage(message);
                msg.setTextColor(Color.RED);
                msg.setBgColor(Color.WHITE);
                // Shown through the support fragment manager, which is why init requires a
                // FragmentActivity and not a plain Activity; mills is passed on as the display
                // duration.
                msg.showMessage(activity.getSupportFragmentManager(), mills);
            }
        });
    }

    public static void showToast(final String message) {
        if (!sDebugEnable) {
            return;
        }
        final Activity activity = sActivity.get();
        if(activity == null){
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, message,Toast.LENGTH_SHORT).show();
            }
        });
    }
    /**
     * Each Log helper forwards TAG and msg unchanged at its level only while debugging is enabled.
     */
    public static void LogD(String TAG, String msg) {
        if (sDebugEnable) {
            android.util.Log.d(TAG, msg);
        }
    }
    public static void LogV(String TAG, String msg) {
        if (sDebugEnable) {
            android.util.Log.v(TAG, msg);
        }
    }
    public static void LogE(String TAG, String msg) {
        if (sDebugEnable) {
            android.util.Log.e(TAG, msg);
        }
    }
    public static void LogI(String TAG, String msg) {
        if (sDebugEnable) {
            android.util.Log.i(TAG, msg);
        }
    }
    public static void LogW(String TAG, String msg) {
        if (sDebugEnable) {
            android.util.Log.w(TAG, msg);
        }
    }
}
