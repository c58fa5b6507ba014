/*
 * Exposes alert, action-sheet, prompt, score and auto-dismissing popups to React Native
 * JavaScript, with the host activity as their context. Each React method turns its JavaScript
 * arguments (strings, ReadableArray, ReadableMap) into one of three kinds of popup: a bigkoo
 * AlertView built and shown on the main looper through mHandler, the nested TeldelinAlertDialog
 * shown directly through the support fragment manager, or a ScoreDialog added through the
 * framework fragment manager. Choices go back to JavaScript through a Callback, mostly as a map
 * holding an "index" key. One cbCalled field is shared by every popup this module opens; each call
 * that takes a callback resets it, and listeners set it just before invoking, so each callback
 * fires at most once.
 */
package com.teldelin;

import android.app.Dialog;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bigkoo.alertview.AlertView;
import com.bigkoo.alertview.OnDismissListener;
import com.bigkoo.alertview.OnItemClickListener;
import com.bumptech.glide.Glide;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;

/**
 * Registered under the name from getName. It keeps the activity given at construction and uses it
 * for every fragment manager, system service and AlertView context.
 */
public class EngooAlertViewManager extends ReactContextBaseJavaModule {

    /**
     * One-shot guard for callbacks. Listeners check it and set it to true just before invoking,
     * and each popup method that takes a callback resets it to false. The listeners built by
     * setAlertDialogBtnCallback do not read it.
     */
    private Boolean cbCalled = false;

    private OnDismissListener mDismissListener;
    private OnItemClickListener mItemClickListener;
    private Runnable mUpdateResults;
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private Handler cwjHandler;
    /**
     * Assigned each time prompt builds its popup and read when that popup's confirm button is
     * clicked, so a later prompt replaces the field.
     */
    private EditText etName;
    private AlertView mAlertView;

    /**
     * Every popup method dereferences this activity, so a null activity makes them throw
     * NullPointerException.
     */
    private FragmentActivity mActivity;

    public EngooAlertViewManager(ReactApplicationContext reactContext, FragmentActivity activity) {
        super(reactContext);
        mActivity = activity;
    }

    @Override
    public String getName() {
        // JavaScript reaches this module by this name through NativeModules.
        return "EngooAlertViewManager";
    }


  /**
   * Shows a ScoreDialog and reports once: index 1 when its button is tapped, index 0 when it is
   * dismissed without a tap. It runs on the calling thread and is not posted to mHandler.
   */
  @ReactMethod
  public void jifenPopupWithTitle(String title, String message, String buttonTitle, String score, int dismissTimeout,final Callback callback) {
    ScoreDialog dialog = ScoreDialog.newInstance(title,message,buttonTitle,score,dismissTimeout);
    // Reset before the listener is attached, so this dialog's first event is the one reported.
    cbCalled = false;
    dialog.setScoreDialogListener(new ScoreDialog.ScoreDialogListener() {
      @Override
      public void onBtnClick(ScoreDialog dialog) {
        // A tap reports 1 and sets cbCalled, so the dismiss that usually follows is not reported
        // as well. Example: tap, then dismiss, gives a single {index: 1}.
        if (callback != null && ! cbCalled)
        {
          WritableMap param = Arguments.createMap();
          param.putInt("index",1);
          cbCalled = true;
          callback.invoke(param);
        }
      }

      @Override
      public void onDismiss(ScoreDialog dialog) {
        // Reached first only when the dialog closes without a button tap, for example by back
        // press; it reports {index: 0}.
        if (callback != null && cbCalled == false)
        {
          WritableMap param = Arguments.createMap();
          param.putInt("index",0);
          cbCalled = true;
          callback.invoke(param);
        }
      }
    });
    // ScoreDialog goes through the framework FragmentTransaction, not the support one used by the
    // other dialogs here, so it must be a framework fragment.
    final FragmentTransaction transaction = mActivity.getFragmentManager().beginTransaction();
    transaction.add(dialog,"ScoreDialog");
    // commitAllowingStateLoss does not throw if the activity has already saved its state; if the
    // activity is recreated, the added dialog can be lost.
    transaction.commitAllowingStateLoss();
  }

    /**
     * Two-button TeldelinAlertDialog with a plain title and message. Titles past index 1 are
     * dropped by setBtnTitle. Example: ["Cancel","OK"] shows Cancel on the left (index 0) and OK
     * on the right (index 1); ["OK"] shows only a full-width left button that reports 0.
     */
    @ReactMethod
    public void alertViewShowWithTitle(String title, String message, ReadableArray buttonTitles, final Callback callback) {
        TeldelinAlertDialog alertDialog = new TeldelinAlertDialog();
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);

        cbCalled = false;
        // 初始化按钮标题
        for (int i=0; i<buttonTitles.size(); i++) {
            String btnTitle = buttonTitles.getString(i);
            alertDialog.setBtnTitle(i, btnTitle);
        }

        // The listener is set before showing, so it is in place before any button can be clicked.
        setAlertDialogBtnCallback(callback, alertDialog);

        // 显示
        alertDialog.showAlert(mActivity.getSupportFragmentManager());
    }

    // 0, cancel
    // 1, others
    @ReactMethod
    public void alertViewShowOptionWithTitle(final String title, final ReadableArray buttonTitles, final String cancel, final Callback callback) {
        // Action sheet. The callback receives AlertView's click position plus one, so position 0,
        // the first option, arrives as index 1.
        cbCalled = false;
        Runnable run = new Runnable() {
            @Override
            public void run() {
                OnItemClickListener itemClickListener = new OnItemClickListener() {

                    @Override
                    public void onItemClick(Object o, int position) {

                        WritableMap param =  Arguments.createMap();
                        // The +1 shift keeps option indexes starting at 1, following the 0 =
                        // cancel, 1 = others mapping noted above.
                        param.putInt("index" , position+1);

                        // Only the first click after this call is reported; later clicks find
                        // cbCalled already true.
                        if (callback != null && cbCalled == false)
                        {
                            cbCalled = true;
                            callback.invoke(param);
                        }
                    }
                };

                // A default caption replaces a null title; a null cancel is passed on as null.
                String tmpTitle = "提示";
                String tmpCancel = null;
                if (title != null) {
                    tmpTitle = title;
                }
                if (cancel!= null) {
                    tmpCancel = cancel;
                }

                // AlertView takes a String[], so the ReadableArray is copied entry by entry. An
                // empty array gives an empty option list.
                String[] op = new String[buttonTitles.size()];
                for (Integer i=0; i<buttonTitles.size(); i++) {
                    op[i] = buttonTitles.getString(i);
                }

                // Options go in the fifth constructor argument with Style.ActionSheet; the fourth
                // argument is null.
                AlertView alertView = new AlertView(tmpTitle, null, tmpCancel, null, op,
                        mActivity, AlertView.Style.ActionSheet, itemClickListener);
                alertView.show();
            }
        };
        // Everything above, including the listener, runs later on the main thread; only the
        // cbCalled reset runs on the calling thread.
        this.mHandler.post(run);
    }

    @ReactMethod
    public void alertViewShowWithTitle_ios(final String title, final String message, final ReadableArray buttonTitles, final Callback callback) {
        // Centered alert with at most two buttons, taken from buttonTitles by count. One entry: no
        // cancel, and the entry is the confirm button. Two entries: [0] is cancel and [1] is
        // confirm. Any other count keeps both default captions and ignores the entries. Example:
        // ["No","Yes"] gives cancel "No" and confirm "Yes".
        cbCalled = false;
        Runnable run = new Runnable() {
            @Override
            public void run() {
                OnItemClickListener itemClickListener = new OnItemClickListener() {

                    @Override
                    public void onItemClick(Object o, int position) {

                        WritableMap param =  Arguments.createMap();
                        // The callback receives AlertView's position plus one, the same shift as
                        // the action sheet.
                        param.putInt("index" , position+1);

                        if (callback != null && cbCalled == false)
                        {
                            cbCalled = true;
                            callback.invoke(param);
                        }
                    }
                };

                String cancel = "取消";
                String confirm = "确定";
                if (buttonTitles.size() == 1) {
                    cancel = null;
                    confirm = buttonTitles.getString(0);
                } else if(buttonTitles.size() == 2) {
                    cancel = buttonTitles.getString(0);
                    confirm = buttonTitles.getString(1);
                }

                // The confirm caption is passed as a one-element array in the fourth argument, and
                // the fifth is null.
                AlertView alertView = new AlertView(title, message, cancel, new String[]{confirm}, null,
                        mActivity, AlertView.Style.Alert, itemClickListener);
                alertView.show();
            }
        };
        this.mHandler.post(run);
    }

    @ReactMethod
    public void alert_ios(final String title, final String message, final ReadableArray buttonTitles) {
        // Same two-button mapping as alertViewShowWithTitle_ios, except each entry is a map whose
        // "text" key gives the caption. Example: [{text:"OK"}] gives a single OK button. No
        // listener is passed, so nothing is reported back.
        Runnable run = new Runnable() {
            @Override
            public void run() {

                String cancel = "取消";
                String confirm = "确定";
                if (buttonTitles.size() == 1) {
                    cancel = null;
                    confirm = buttonTitles.getMap(0).getString("text");
                } else if(buttonTitles.size() == 2) {
                    cancel = buttonTitles.getMap(0).getString("text");
                    confirm = buttonTitles.getMap(1).getString("text");
                }
                AlertView alertView = new AlertView(title, message, cancel, new String[]{confirm}, null,
                        mActivity, AlertView.Style.Alert, null);
                alertView.show();
            }
        };
        this.mHandler.post(run);
    }

    @ReactMethod
    public void alert_ios1(final String title, final String message) {
        // Message alert with one confirm button in the default caption, no cancel button and no
        // result reported.
        Runnable run = new Runnable() {
            @Override
            public void run() {

                String confirm = "确定";
                AlertView alertView = new AlertView(title, message, null, new String[]{confirm}, null,
                        mActivity, AlertView.Style.Alert, null);
                alertView.show();
            }
        };
        this.mHandler.post(run);
    }

    @ReactMethod
    public void alertWithArgs_ios(final ReadableMap args, final Callback callback) {
        // Map-driven form of alertViewShowWithTitle_ios. The keys title, message and buttonTitles
        // are all optional; a missing title or message is passed to AlertView as null, and a
        // missing buttonTitles keeps both default captions.
        cbCalled = false;
        Runnable run = new Runnable() {
            @Override
            public void run() {
                OnItemClickListener itemClickListener = new OnItemClickListener() {

                    @Override
                    public void onItemClick(Object o, int position) {

                        WritableMap param =  Arguments.createMap();
                        param.putInt("index" , position+1);

                        if (callback != null && cbCalled == false)
                        {
                            cbCalled = true;
                            callback.invoke(param);
                        }
                    }
                };

                String title = null;
                String content = null;
                String cancel = "取消";
                String confirm = "确定";
                if (args.hasKey("title")) {
                    title = args.getString("title");
                }
                if (args.hasKey("message")) {
                    content = args.getString("message");
                }
                if (args.hasKey("buttonTitles")) {
                    ReadableArray buttonTitles = args.getArray("buttonTitles");
                    // Same count rule as above: 1 entry gives confirm only, 2 give cancel and
                    // confirm, and other counts keep the defaults.
                    if (buttonTitles.size() == 1) {
                        cancel = null;
                        confirm = buttonTitles.getString(0);
                    } else if(buttonTitles.size() == 2) {
                        cancel = buttonTitles.getString(0);
                        confirm = buttonTitles.getString(1);
                    }
                }

                AlertView alertView = new AlertView(title, content, cancel, new String[]{confirm}, null,
                        mActivity, AlertView.Style.Alert, itemClickListener);
                alertView.show();
            }
        };
        this.mHandler.post(run);
    }

    @ReactMethod
    public void prompt(final String title, final String tips, final String buttonLeftText, final Callback buttonLeftCB, final String buttonRightText, final Callback buttonRightCB) {
        // Alert with a text field. The right button invokes buttonRightCB with the entered text,
        // and the left (cancel) button invokes buttonLeftCB with no arguments. Only the first
        // click is reported. Null button texts fall back to default captions.
        cbCalled = false;
        Runnable run = new Runnable() {
            @Override
            public void run() {
                OnItemClickListener itemClickListener = new OnItemClickListener() {

                    @Override
                    public void onItemClick(Object o, int position) {

                        // Any position other than AlertView.CANCELPOSITION is treated as the
                        // single right button.
                        if(position != AlertView.CANCELPOSITION) {
                            // The field is read at click time from etName, which this same run
                            // assigned before show.
                            String name =  etName.getText().toString();

                            if (buttonRightCB != null && cbCalled == false)
                            {
                                cbCalled = true;
                                buttonRightCB.invoke(name);
                            }
                        } else if (buttonLeftCB != null && cbCalled == false) {
                            cbCalled = true;
                            buttonLeftCB.invoke();
                        }
                    }
                };

                String leftButtonText = "取消";
                String rightButtonText = "确定";
                if (buttonLeftText != null) {
                    leftButtonText = buttonLeftText;
                }
                if (buttonRightText != null) {
                    rightButtonText = buttonRightText;
                }

                // Captured by the focus listener below to ask whether the input method is active.
                final InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                // Final so the focus listener can capture it and shift this popup.
                final AlertView alertViewExt = new AlertView(title, tips, leftButtonText, null, new String[]{rightButtonText}, mActivity, AlertView.Style.Alert, itemClickListener);
                //AlertView 添加 extView加上一个输入框
                ViewGroup extView = (ViewGroup)LayoutInflater.from(mActivity).inflate(R.layout.alertext_form, null);
                // Stored in the field so the click listener, built before the view was inflated,
                // can read the text.
                etName = (EditText) extView.findViewById(R.id.etName);
                etName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean hasFocus) {
                        boolean isOpen = imm.isActive();
                        // Lifts the popup by 120 only while the field has focus and an input
                        // method is active, and returns it to 0 otherwise, so the keyboard does
                        // not cover the field.
                        alertViewExt.setMarginBottom(isOpen&&hasFocus ? 120 : 0);
                        System.out.println(isOpen);
                    }
                });

                // The input form must be attached before show so it is part of the displayed
                // alert.
                alertViewExt.addExtView(extView);
                alertViewExt.show();
            }
        };
        this.mHandler.post(run);
    }

    @ReactMethod
    public void alertWithArgs(ReadableMap args, final Callback callback) {
        TeldelinAlertDialog alertDialog = new TeldelinAlertDialog();
        initAlertDialogByArgs(args, alertDialog);
        setAlertDialogBtnCallback(callback, alertDialog);

        // 显示
        alertDialog.showAlert(mActivity.getSupportFragmentManager());
    }

    @ReactMethod
    public void alertWithMessageAttributedString(ReadableMap attributedString, ReadableMap args, final Callback callback) {
        TeldelinAlertDialog alertDialog = new TeldelinAlertDialog();
        initAlertDialogByArgs(args, alertDialog);

        // 消息的富文本格式处理
        if (attributedString.hasKey("foregroundColor")
                && attributedString.hasKey("location")
                && attributedString.hasKey("length")) {
            // All three keys are required; otherwise the message is plain. Example: message "Pay
            // 20 now", location 4, length 2 colors "20". Color.parseColor throws
            // IllegalArgumentException for an unrecognized color string.
            alertDialog.setAttributedParams(Color.parseColor(attributedString.getString("foregroundColor")),
                    attributedString.getInt("location"), attributedString.getInt("length"));
        }

        setAlertDialogBtnCallback(callback, alertDialog);

        // 显示
        alertDialog.showAlert(mActivity.getSupportFragmentManager());
    }

    @ReactMethod
    public void showAlertWithMessage(String message, String imageName, int duration) {
        TeldelinAlertDialogAutoDismiss dialog = TeldelinAlertDialogAutoDismiss.newInstance(message, imageName, duration);
        dialog.show(mActivity.getSupportFragmentManager(), "TeldelinAlertDialogAutoDismiss");
    }

    /**
     * Maps the left button to index 0 and the right to index 1. The callback is invoked directly,
     * so it must be non-null. The dialog dismisses after each click, so normally one click is
     * reported.
     */
    private void setAlertDialogBtnCallback(final Callback callback, TeldelinAlertDialog alertDialog) {
        alertDialog.setOnButtonClickListener(new TeldelinAlertDialog.OnButtonClickListener() {
            private void invokeCallback(int index) {
                WritableMap param = Arguments.createMap();
                param.putInt("index", index);
                callback.invoke(param);
            }

            @Override
            public void onLeftBtnClick() {
                invokeCallback(0);
            }

            @Override
            public void onRightBtnClick() {
                invokeCallback(1);
            }
        });
    }

    /**
     * Every key is optional, and only keys present change the dialog's defaults. Color strings go
     * through Color.parseColor, which throws on unknown formats. Font families get ".ttf" appended
     * if missing and are loaded later from assets/fonts.
     */
    private void initAlertDialogByArgs(ReadableMap args, TeldelinAlertDialog alertDialog) {
        // 初始化标题
        if (args.hasKey("title")) {
            alertDialog.setTitle(args.getString("title"));
        }
        if (args.hasKey("titleColor")) {
            alertDialog.setTitleColor(Color.parseColor(args.getString("titleColor")));
        }
        if (args.hasKey("titleFont")) {
            ReadableMap titleFont = args.getMap("titleFont");
            if (titleFont.hasKey("fontFamily")) {
                alertDialog.setTitleFontFamily(titleFont.getString("fontFamily"));
            }
            if (titleFont.hasKey("fontSize")) {
                alertDialog.setTitleFontSize(titleFont.getInt("fontSize"));
            }
            if (titleFont.hasKey("fontWeight")) {
                // todo setFontWeight
            }
            if (titleFont.hasKey("fontStyle")) {
                // todo setFontStyle
            }
        }

        // 初始化消息内容
        if (args.hasKey("message")) {
            alertDialog.setMessage(args.getString("message"));
        }
        // 消息体设置字体
        if (args.hasKey("messageFont")) {
            ReadableMap messageFont = args.getMap("messageFont");
            if (messageFont.hasKey("fontFamily")) {
                alertDialog.setMessageFontFamily(messageFont.getString("fontFamily"));
            }
            if (messageFont.hasKey("fontSize")) {
                // Passed through as an int; initMessage applies it only when greater than 0.
                alertDialog.setMessageFontSize(messageFont.getInt("fontSize"));
            }
            if (messageFont.hasKey("fontWeight")) {
                // todo setFontWeight
            }
            if (messageFont.hasKey("fontStyle")) {
                // todo setFontStyle
            }
        }
        if (args.hasKey("messageColor")) {
            alertDialog.setMessageColor(Color.parseColor(args.getString("messageColor")));
        }
        if (args.hasKey("messageTextAlignment")) {
            // Only "left" and "right" are recognized later; any other value centers the message.
            alertDialog.setMessageTextAlignment(args.getString("messageTextAlignment"));
        }

        // 初始化按钮标题
        if (args.hasKey("buttonTitles")) {
            // Titles past index 1 are ignored by setBtnTitle, so at most two buttons appear.
            ReadableArray buttonTitles = args.getArray("buttonTitles");
            for (int i = 0; i < buttonTitles.size(); i++) {
                String btnTitle = buttonTitles.getString(i);
                alertDialog.setBtnTitle(i, btnTitle);
            }
        }
        // 初始化按钮的详细配置
        if (args.hasKey("buttonOptions")) {
            ReadableArray buttonOptions = args.getArray("buttonOptions");
            for (int i=0; i < buttonOptions.size(); i++) {
                ReadableMap options = buttonOptions.getMap(i);
                // Entries without buttonIndex are skipped. An index of 2 or more is ignored by the
                // setters, but a negative index passes their index < 2 check and throws
                // ArrayIndexOutOfBoundsException.
                if (options.hasKey("buttonIndex")) {
                    int index = options.getInt("buttonIndex");
                    if (options.hasKey("buttonTitleColor")) {
                        alertDialog.setBtnTitleColor(index, Color.parseColor(options.getString("buttonTitleColor")));
                    }
                    if (options.hasKey("buttonTitleFont")) {
                        ReadableMap buttonTitleFont = options.getMap("buttonTitleFont");
                        if (buttonTitleFont.hasKey("fontFamily")) {
                            alertDialog.setBtnFontFamily(index, buttonTitleFont.getString("fontFamily"));
                        }
                        if (buttonTitleFont.hasKey("fontSize")) {
                            alertDialog.setBtnFontSize(index, buttonTitleFont.getInt("fontSize"));
                        }
                        if (buttonTitleFont.hasKey("fontWeight")) {
                            // todo setFontWeight
                        }
                        if (buttonTitleFont.hasKey("fontStyle")) {
                            // todo setFontStyle
                        }
                    }
                }
            }
        }
    }

    /**
     * Holds its whole configuration in fields set before show, then applies them to its inflated
     * layout in onViewCreated. It has at most two buttons, left (0) and right (1). A click
     * notifies the listener and then dismisses.
     */
    public static class TeldelinAlertDialog extends DialogFragment implements View.OnClickListener {

        private String mTitle;
        /**
         * Default text color for the title, message and highlighted range.
         */
        private int mTitleColor = Color.parseColor("#2E2E2E");
        private String mTitleFontFamily;
        private int mTitleFontSize;

        private String mMessage;
        /**
         * Field initializers run in order, so this copies the default color; a later setTitleColor
         * does not change the message color.
         */
        private int mMessageColor = mTitleColor;
        private String mMessageFontFamily;
        private int mMessageFontSize;
        private String mMessageTextAlignment;

        private int mForegroundColor = mTitleColor;
        /**
         * A value of -1 means no highlighted range. initMessage needs length > 0 and location >= 0
         * to build spans.
         */
        private int mAttributedLocation = -1;
        private int mAttributedLength = -1;

        /**
         * These stay null until a setter creates them with exactly two slots; index 0 is the left
         * button and index 1 the right.
         */
        private String[] mBtnTitles;
        private int[] mBtnTitleColors;
        private int[] mBtnFontSize;
        private String[] mBtnFontFamily;

        private OnButtonClickListener mOnButtonClickListener;

        // 设置消息，富文本格式处理
        public void setAttributedParams(int foregroundColor, int location, int length) {
            // Location and length count characters in mMessage. A range past its end makes setSpan
            // throw when the view is built.
            mForegroundColor = foregroundColor;
            mAttributedLocation = location;
            mAttributedLength = length;
        }

        interface OnButtonClickListener {
            void onLeftBtnClick();
            void onRightBtnClick();
        }

        public void setOnButtonClickListener(OnButtonClickListener listener) {
            this.mOnButtonClickListener = listener;
        }

        public void setBtnFontSize(int index, int fontSize) {
            // Indexes of 2 or more are dropped without an error.
            if (index < 2) {
                if (mBtnFontSize == null) {
                    mBtnFontSize = new int[2];
                }
                mBtnFontSize[index] = fontSize;
            }
        }

        public void showAlert(FragmentManager fragmentManager) {
            show(fragmentManager, "TeldelinAlertDialog");
        }

        public void setBtnFontFamily(int index, String fontFamily) {
            if (index < 2) {
                if (mBtnFontFamily == null) {
                    mBtnFontFamily = new String[2];
                }
                // The check is case-insensitive: "Roboto" becomes "Roboto.ttf", and "Roboto.TTF"
                // is kept as is.
                if (!fontFamily.toLowerCase().endsWith(".ttf")) {
                    fontFamily += ".ttf";
                }
                mBtnFontFamily[index] = fontFamily;
            }
        }

        public void setBtnTitleColor(int index, int color) {
            if (index < 2) {
                if (mBtnTitleColors == null) {
                    // Both slots start at the default color, so setting one button leaves the
                    // other at the default instead of 0, which would be transparent.
                    mBtnTitleColors = new int[]{Color.parseColor("#2E2E2E"), Color.parseColor("#2E2E2E")};
                }
                mBtnTitleColors[index] = color;
            }
        }

        public void setBtnTitle(int index, String title) {
            if (index < 2) {
                if (mBtnTitles == null) {
                    mBtnTitles = new String[2];
                }
                mBtnTitles[index] = title;
            }
        }

        public void setMessageTextAlignment(String textAlignment) {
            this.mMessageTextAlignment = textAlignment;
        }

        public void setMessageFontFamily(String fontFamily) {
            if (!fontFamily.toLowerCase().endsWith(".ttf")) {
                fontFamily += ".ttf";
            }
            this.mMessageFontFamily = fontFamily;
        }

        public void setMessageColor(int color) {
            this.mMessageColor = color;
        }

        public void setTitleFontSize(int fontSize) {
            this.mTitleFontSize = fontSize;
        }

        public void setTitleFontFamily(String fontFamily) {
            if (!fontFamily.toLowerCase().endsWith(".ttf")) {
                fontFamily += ".ttf";
            }
            this.mTitleFontFamily = fontFamily;
        }

        public void setTitleColor(int color) {
            this.mTitleColor = color;
        }

        public void setTitle(String title) {
            this.mTitle = title;
        }

        public void setMessage(String message) {
            this.mMessage = message;
        }

        public void setMessageFontSize(int fontSize) {
            this.mMessageFontSize = fontSize;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // No frame and theme 0 let the inflated layout draw the whole dialog.
            setStyle(DialogFragment.STYLE_NO_FRAME, 0);
            // 界面重建时保留标题、消息、按钮及回调
            setRetainInstance(true);
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog dialog = super.onCreateDialog(savedInstanceState);
            // 无标题
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            return dialog;
        }

        @Override
        public void onDestroyView() {
            // 界面重建时旧窗口的关闭不关闭保留的弹窗
            if (getDialog() != null) {
                getDialog().setDismissMessage(null);
            }
            super.onDestroyView();
        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            // The layout must contain the title, message, divider and both button ids looked up
            // below.
            return inflater.inflate(R.layout.teldelin_alert_dialog, container, false);
        }

        @Override
        public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // Title, message and buttons are filled from the fields each time the view is created,
            // including after recreation of a retained instance.
            initTitle(view);
            initMessage(view);
            initBtns(view);
        }

        private void initBtns(View view) {
            View divide = view.findViewById(R.id.teldelin_alert_dialog_btn_divide);
            Button btnLeft = (Button) view.findViewById(R.id.teldelin_alert_dialog_btn_left);
            Button btnRight = (Button) view.findViewById(R.id.teldelin_alert_dialog_btn_right);

            // 统一为，若空则消失
            int btnCount = 0;
            Button[] btns = {btnLeft, btnRight};
            for (int i=0; i<btns.length; i++) {
                Button btn = btns[i];
                if (mBtnTitles == null) {
                    btn.setVisibility(View.GONE);
                    break;
                }

                // Null or empty titles leave that button without text or click handling and do not
                // count.
                if (!TextUtils.isEmpty(mBtnTitles[i])) {
                    btn.setText(mBtnTitles[i]);
                    btn.setOnClickListener(this);
                    btnCount++;

                    if (mBtnTitleColors != null) {
                        btn.setTextColor(mBtnTitleColors[i]);
                    }
                    if (mBtnFontFamily != null && !TextUtils.isEmpty(mBtnFontFamily[i])) {
                        // Loaded from assets/fonts by the name with .ttf appended; a missing file
                        // makes createFromAsset throw.
                        Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/" + mBtnFontFamily[i]);
                        btn.setTypeface(typeface);
                    }
                    if (mBtnFontSize != null && mBtnFontSize[i] > 0) {
                        // setTextSize(float) uses sp units; 0 means unset.
                        btn.setTextSize(mBtnFontSize[i]);
                    }
                }
            }

            // With fewer than two buttons, the left one takes the single-button bottom background.
            if (btnCount != 2) {
                divide.setVisibility(View.GONE);
                btnRight.setVisibility(View.GONE);

                btnLeft.setBackgroundResource(R.drawable.alert_dialog_bottom_btn_bg);
            }
        }

        private void initMessage(View view) {
            // 消息
            TextView tvMessage = (TextView) view.findViewById(R.id.teldelin_alert_dialog_tv_message);
            // 0 means unset, so the layout's size stays.
            if (mMessageFontSize > 0) {
                tvMessage.setTextSize(mMessageFontSize);
            }
            if (!TextUtils.isEmpty(mMessageFontFamily)) {
                Typeface messageTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/" + mMessageFontFamily);
                tvMessage.setTypeface(messageTypeface);
            }
            tvMessage.setTextColor(mMessageColor);
            if (!TextUtils.isEmpty(mMessageTextAlignment)) {
                // "left" maps to LEFT, "right" to RIGHT, and any other non-empty value to
                // CENTER_HORIZONTAL.
                tvMessage.setGravity("left".equals(mMessageTextAlignment) ? Gravity.LEFT
                        : "right".equals(mMessageTextAlignment) ? Gravity.RIGHT : Gravity.CENTER_HORIZONTAL);
            }

            // 是否有富文本
            if (mAttributedLength > 0 && mAttributedLocation >= 0) {
                // Example: "Pay 20 now" (10 chars), location 4, length 2 gives [0,4) normal, [4,6)
                // highlighted and [6,10) normal.
                SpannableStringBuilder builder = new SpannableStringBuilder(mMessage);

                // setSpan moves an already attached span object, so the second use of normalSpan
                // leaves it on the tail only. The head still shows mMessageColor through
                // setTextColor above.
                ForegroundColorSpan normalSpan = new ForegroundColorSpan(mMessageColor);
                ForegroundColorSpan attributedSpan = new ForegroundColorSpan(mForegroundColor);

                builder.setSpan(normalSpan, 0, mAttributedLocation, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                builder.setSpan(attributedSpan, mAttributedLocation, mAttributedLocation + mAttributedLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                builder.setSpan(normalSpan, mAttributedLocation + mAttributedLength, mMessage.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                tvMessage.setText(builder);
            }else {
                // 普通显示
                tvMessage.setText(mMessage);
            }
        }

        private void initTitle(View view) {
            // 标题
            TextView tvTitle = (TextView) view.findViewById(R.id.teldelin_alert_dialog_tv_title);
            if (TextUtils.isEmpty(mTitle)) {
                // An empty title hides the view, and its font and color are not applied.
                tvTitle.setVisibility(View.GONE);
            }else {
                tvTitle.setText(mTitle);

                // 0 means unset, so the layout's size stays.
                if (mTitleFontSize > 0) {
                    tvTitle.setTextSize(mTitleFontSize);
                }
                if (!TextUtils.isEmpty(mTitleFontFamily)) {
                    Typeface titleTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/" + mTitleFontFamily);
                    tvTitle.setTypeface(titleTypeface);
                }
                tvTitle.setTextColor(mTitleColor);
            }
        }

        @Override
        public void onClick(View v) {
            // Button ids are the only cases; both go to the listener, which may be null.
            switch (v.getId()) {
                case R.id.teldelin_alert_dialog_btn_left:
                    if (this.mOnButtonClickListener != null) {
                        this.mOnButtonClickListener.onLeftBtnClick();
                    }
                    break;
                case R.id.teldelin_alert_dialog_btn_right:
                    if (this.mOnButtonClickListener != null) {
                        this.mOnButtonClickListener.onRightBtnClick();
                    }
                    break;
                default:
                    break;
            }
            // 关闭弹窗
            this.dismiss();
        }
    }

    /**
     * Text-and-image popup that closes itself. Its inputs live in the arguments Bundle so they
     * survive recreation; init fills the view and schedules the dismiss.
     */
    public static class TeldelinAlertDialogAutoDismiss extends DialogFragment {

        private Handler mHandler;

        public static TeldelinAlertDialogAutoDismiss newInstance(String message, String imageName, int duration) {
            // Stored as arguments and not as fields, so a recreated fragment still finds message,
            // image and duration.
            Bundle args = new Bundle();
            args.putString("message", message);
            args.putString("imageName", imageName);
            args.putInt("duration", duration);

            TeldelinAlertDialogAutoDismiss fragment = new TeldelinAlertDialogAutoDismiss();
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setStyle(DialogFragment.STYLE_NO_FRAME, 0);
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog dialog = super.onCreateDialog(savedInstanceState);
            // 无标题
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            return dialog;
        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            return inflater.inflate(R.layout.teldelin_alert_dialog_auto_dismiss, container, false);
        }

        @Override
        public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            init(view);
        }

        private void init(View view) {
            Bundle arguments = getArguments();

            // Bundle returns the default when the key is missing or null. The default keeps the
            // layout's own image, and any other string is loaded by Glide into the ImageView.
            String imageName = arguments.getString("imageName", "prompt_check");
            ImageView imageView = (ImageView) view.findViewById(R.id.teldelin_alert_dialog_auto_dismiss_iv);
            if (!imageName.equals("prompt_check")) {
                Glide.with(this).load(imageName).into(imageView);
            }

            String message = arguments.getString("message");
            // A null or empty message leaves the layout's text unchanged.
            if (!TextUtils.isEmpty(message)) {
                TextView tvMsg = (TextView) view.findViewById(R.id.teldelin_alert_dialog_auto_dismiss_tv_msg);
                tvMsg.setText(message);
            }

            // Created in a lifecycle callback, so it uses the main thread's looper.
            mHandler = new Handler();
            // newInstance always stores duration, so the 1000 ms default applies only if arguments
            // came from elsewhere. A duration of 0 dismisses on the next loop pass.
            int duration = arguments.getInt("duration", 1000);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Allowing state loss lets the timed dismiss run after the activity saved its
                    // state without throwing.
                    TeldelinAlertDialogAutoDismiss.this.dismissAllowingStateLoss();
                }
            }, duration);
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            // Drops the pending dismiss when the view goes away; a recreated view runs init and
            // schedules a fresh one.
            mHandler.removeCallbacksAndMessages(null);
        }
    }
}
