/*
 * Shows a short colored banner at the top of the screen when JavaScript asks, then removes it on
 * its own. showWithMessage parses the two color strings, and showMessage gives the message and
 * colors to a new StatusBarMessageDialog, which is added through the activity's fragment manager
 * with a 1500 ms lifetime. The dialog builds a frameless window pinned to the top, fills its view
 * in onViewCreated and schedules its own dismissal on the main thread. Message, colors and
 * lifetime go through the saved-state bundle, so a recreated dialog shows the same content.
 */
package com.teldelin;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class StatusBarMessage extends ReactContextBaseJavaModule {

    private FragmentActivity mActivity;

    public StatusBarMessage(ReactApplicationContext reactContext, FragmentActivity activity) {
        super(reactContext);
        mActivity = activity;
    }

    @Override
    public String getName() {
        return "StatusBarMessage";
    }

    @ReactMethod
    public void showWithMessage(String message, String strTextColor, String strBgColor) {
        // Color.parseColor accepts forms such as "#RRGGBB", "#AARRGGBB" or a color name and throws
        // IllegalArgumentException otherwise, so a bad string ends the call before any dialog
        // exists.
        int textColor = Color.parseColor(strTextColor);
        int bgColor = Color.parseColor(strBgColor);
        showMessage(message, textColor, bgColor);
    }

    private void showMessage(String message, int textColor, int bgColor) {
        StatusBarMessageDialog msg = new StatusBarMessageDialog();
        msg.setMessage(message);
        msg.setTextColor(textColor);
        msg.setBgColor(bgColor);
        // The banner stays 1500 ms, and onViewCreated adds animation time on top of this.
        msg.showMessage(mActivity.getSupportFragmentManager(), 1500);
    }

    /***
     * 用来显示 statusBarMessage Dialog
     *
     * 通过设置 Window 属性的方式，在 Android 状态栏附近显示一段消息，
     * 显示后在指定时间自动关闭。
     */
    public static class StatusBarMessageDialog extends DialogFragment {
        private String mMessage;
        private Handler mHandler;
        /**
         * Lifetime in milliseconds; zero or less schedules no automatic dismissal.
         */
        private long mAutoDismiss = -1L;
        private int mTextColor;
        private int mBgColor;

        public StatusBarMessageDialog() {
        }

        public void setMessage(String msg) {
            mMessage = msg;
        }

        public void setTextColor(int textColor) {
            mTextColor = textColor;
        }

        public void setBgColor(int bgColor) {
            mBgColor = bgColor;
        }

        /**
         * The lifetime is stored before the transaction so onViewCreated can read it.
         * commitAllowingStateLoss lets the banner be added even after the activity has saved its
         * state.
         */
        public void showMessage(FragmentManager fragmentManager, long autoDismiss) {
            mAutoDismiss = autoDismiss;

            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.add(this, "StatusBarMessage");
            ft.commitAllowingStateLoss();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setStyle(STYLE_NO_FRAME, 0);
            // Non-null only when the fragment is recreated; the keys must match those written in
            // onSaveInstanceState.
            if (savedInstanceState != null) {
                mMessage = savedInstanceState.getString("message");
                mTextColor = savedInstanceState.getInt("textColor");
                mBgColor = savedInstanceState.getInt("bgColor");
                mAutoDismiss = savedInstanceState.getLong("autoDismiss");
            }
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putString("message", mMessage);
            outState.putInt("textColor", mTextColor);
            outState.putInt("bgColor", mBgColor);
            outState.putLong("autoDismiss", mAutoDismiss);
        }

        @Override
        @NonNull
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog dialog = super.onCreateDialog(savedInstanceState);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            Window window = dialog.getWindow();
            if (window != null) {
                // FILL_HORIZONTAL with TOP stretches the window across the screen and pins it to
                // the top edge; FLAG_LAYOUT_IN_SCREEN lets it reach into the status bar area.
                window.setGravity(Gravity.FILL_HORIZONTAL | Gravity.TOP);
                window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
                window.setType(WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY);

                WindowManager.LayoutParams params = window.getAttributes();
                params.windowAnimations = R.style.statusBarMessageAnim;
                window.setAttributes(params);
            }
            return dialog;
        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            return inflater.inflate(R.layout.status_bar_message, container, false);
        }

        @Override
        public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            view.setBackgroundColor(mBgColor);

            // getIdentifier returns 0 when the platform has no status bar height dimension, and
            // the view then keeps its layout height.
            int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                int result = getResources().getDimensionPixelSize(resourceId);
                view.setMinimumHeight(result);
            }

            TextView tvMsg = view.findViewById(R.id.status_bar_message_msg);
            tvMsg.setText(mMessage);
            tvMsg.setTextColor(mTextColor);

            // The delay is the lifetime plus two medium animation durations: with a medium time of
            // M ms, the banner closes 1500 + 2M ms after its view is created.
            if (mAutoDismiss > 0) {
                long delayTime = mAutoDismiss +
                        getActivity().getResources()
                                .getInteger(android.R.integer.config_mediumAnimTime) * 2;
                dismissDelayed(delayTime);
            }
        }

        private void dismissDelayed(long delayMillis) {
            // Created once and bound to the main looper, so the dismissal runs on the UI thread.
            if (mHandler == null) {
                mHandler = new Handler(Looper.getMainLooper());
            }

            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Resetting the lifetime means that if the view is created again, for example
                    // from saved state, no second dismissal is scheduled.
                    mAutoDismiss = -1L;
                    dismissAllowingStateLoss();
                }
            }, delayMillis);
        }
    }

}
