/*
 * Robolectric tests for the alert module driven through the React test host. Each test opens a
 * dialog by calling a module method, finds a button by its text, clicks it, and checks the index
 * or text passed to the JavaScript callback. The tests also cover the timeout and auto-dismiss
 * paths, survival across activity recreation, and styling of the message text.
 */
package com.teldelin;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.react.bridge.JavaScriptHost;
import com.facebook.react.bridge.JavaScriptHost.JsFunction;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EngooAlertViewManagerTest {

    /**
     * Kept so one test can recreate the activity and check that the dialog fragment comes back.
     */
    private ActivityController<FragmentActivity> mController;
    private FragmentActivity mActivity;
    private JavaScriptHost mHost;

    @Before
    public void setUp() {
        mController = Robolectric.buildActivity(FragmentActivity.class).setup();
        mActivity = mController.get();
        // The module is given this activity to show its dialogs in.
        mHost = ReactTestSupport.start(mActivity,
                context -> new NativeModule[]{new EngooAlertViewManager(context, mActivity)});
    }

    /**
     * Depth-first search for the first TextView whose text equals the given text exactly. It
     * returns null when none matches, and click would then throw.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void click(Dialog dialog, String text) {
        find(dialog.getWindow().getDecorView(), text).performClick();
        // Idles after the click so callbacks posted to the main looper reach the JsFunction before
        // the assertions.
        ReactTestSupport.idle();
    }

    private static int index(JsFunction callback) {
        // Reads the "index" field of the map passed as the first argument of the callback's last
        // call.
        return ((Number) ((Map) callback.last().get(0)).get("index")).intValue();
    }

    private static WritableNativeArray titles(String... titles) {
        WritableNativeArray array = new WritableNativeArray();
        for (String title : titles) {
            array.pushString(title);
        }
        return array;
    }

    private Dialog supportDialog(String tag) {
        // Idles first so the pending DialogFragment transaction has run and the fragment can be
        // found by its tag.
        ReactTestSupport.idle();
        return ((DialogFragment) mActivity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    @Test
    public void scorePopupAnswersItsButtonOnceAndItsTimeout() {
        // The 3000 passed in is the popup's timeout. Pressing the button reports index 1 exactly
        // once, and a popup left alone reports 0 once 3000 ms of looper time pass.
        JsFunction pressed = new JsFunction();
        mHost.call("EngooAlertViewManager", "jifenPopupWithTitle", "签到", "连续签到", "好的", "+5", 3000, pressed);
        ReactTestSupport.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("+5", ((TextView) dialog.findViewById(R.id.score_dialog_tv_score)).getText().toString());
        click(dialog, "好的");
        assertEquals(1, pressed.calls.size());
        assertEquals(1, index(pressed));

        JsFunction timedOut = new JsFunction();
        mHost.call("EngooAlertViewManager", "jifenPopupWithTitle", "签到", "", "好的", "+5", 3000, timedOut);
        ReactTestSupport.idle();
        // Advances the main looper's clock by the timeout without waiting in real time.
        shadowOf(mActivity.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(0, index(timedOut));
    }

    @Test
    public void styledAlertAnswersTheButtonPressed() {
        JsFunction callback = new JsFunction();
        mHost.call("EngooAlertViewManager", "alertViewShowWithTitle", "标题", "消息", titles("取消", "确定"), callback);
        click(supportDialog("TeldelinAlertDialog"), "确定");
        assertEquals(1, index(callback));

        // With a null title and a single button, the right button and the title view are hidden,
        // and the lone button answers 0.
        mHost.call("EngooAlertViewManager", "alertViewShowWithTitle", null, "消息", titles("知道了"), callback);
        Dialog single = supportDialog("TeldelinAlertDialog");
        assertEquals(View.GONE, single.findViewById(R.id.teldelin_alert_dialog_btn_right).getVisibility());
        assertEquals(View.GONE, single.findViewById(R.id.teldelin_alert_dialog_tv_title).getVisibility());
        click(single, "知道了");
        assertEquals(0, index(callback));
    }

    @Test
    public void styledAlertKeepsItsTextButtonsAndAnswerWhenTheScreenIsRecreated() {
        JsFunction callback = new JsFunction();
        mHost.call("EngooAlertViewManager", "alertViewShowWithTitle", "标题", "消息", titles("取消", "确定"), callback);
        supportDialog("TeldelinAlertDialog");
        // After recreate the fragment is found again by tag, with its title, and its button still
        // reaches the original callback.
        mActivity = mController.recreate().get();
        Dialog dialog = supportDialog("TeldelinAlertDialog");
        assertEquals("标题", ((TextView) dialog.findViewById(R.id.teldelin_alert_dialog_tv_title)).getText().toString());
        click(dialog, "确定");
        assertEquals(1, index(callback));
    }

    @Test
    public void alertWithArgsAppliesColoursAlignmentAndAttributedRange() {
        WritableNativeMap args = new WritableNativeMap();
        args.putString("title", "标题");
        args.putString("message", "获得10积分");
        args.putString("messageColor", "#333333");
        args.putString("messageTextAlignment", "left");
        args.putArray("buttonTitles", titles("好"));
        WritableNativeMap attributed = new WritableNativeMap();
        attributed.putString("foregroundColor", "#FF0000");
        // Location 2 and length 2 should colour characters 2 to 4 of the message, which is "10" in
        // "获得10积分".
        attributed.putInt("location", 2);
        attributed.putInt("length", 2);
        JsFunction callback = new JsFunction();
        mHost.call("EngooAlertViewManager", "alertWithMessageAttributedString", attributed, args, callback);
        TextView message = (TextView) supportDialog("TeldelinAlertDialog")
                .findViewById(R.id.teldelin_alert_dialog_tv_message);
        // Masking keeps only the horizontal part of the gravity, so a vertical setting does not
        // affect the check.
        assertEquals(Gravity.LEFT, message.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        Spanned text = (Spanned) message.getText();
        ForegroundColorSpan red = null;
        for (ForegroundColorSpan span : text.getSpans(0, text.length(), ForegroundColorSpan.class)) {
            // "#FF0000" parses to opaque red, 0xFFFF0000. The loop keeps the last such span; other
            // span colours are ignored.
            if (span.getForegroundColor() == 0xFFFF0000) {
                red = span;
            }
        }
        assertEquals(2, text.getSpanStart(red));
        assertEquals(4, text.getSpanEnd(red));
    }

    @Test
    public void iosAlertAnswersCancelAsZeroAndConfirmAsOne() {
        JsFunction callback = new JsFunction();
        // In this variant the first button is the cancel one and answers 0.
        mHost.call("EngooAlertViewManager", "alertViewShowWithTitle_ios", "标题", "消息", titles("不要", "要"), callback);
        ReactTestSupport.idle();
        click(ShadowDialog.getLatestDialog(), "不要");
        assertEquals(0, index(callback));

        WritableNativeMap args = new WritableNativeMap();
        args.putString("title", "标题");
        JsFunction confirm = new JsFunction();
        // With only a title in the args, a button labelled "确定" is still shown and answers 1.
        mHost.call("EngooAlertViewManager", "alertWithArgs_ios", args, confirm);
        ReactTestSupport.idle();
        click(ShadowDialog.getLatestDialog(), "确定");
        assertEquals(1, index(confirm));
    }

    @Test
    public void optionSheetOffersCancel() {
        JsFunction callback = new JsFunction();
        // The cancel entry answers 0 and options count from 1, so "相册", the second option, answers
        // 2.
        mHost.call("EngooAlertViewManager", "alertViewShowOptionWithTitle", "选择", titles("拍照", "相册"), "取消", callback);
        ReactTestSupport.idle();
        click(ShadowDialog.getLatestDialog(), "取消");
        assertEquals(0, index(callback));

        mHost.call("EngooAlertViewManager", "alertViewShowOptionWithTitle", null, titles("拍照", "相册"), "取消", callback);
        ReactTestSupport.idle();
        click(ShadowDialog.getLatestDialog(), "相册");
        assertEquals(2, index(callback));
    }

    @Test
    public void promptAnswersTheTextOrTheLeftButton() {
        JsFunction left = new JsFunction();
        JsFunction right = new JsFunction();
        // With null labels the confirm button reads "确定", and the right callback receives the text
        // typed into the field.
        mHost.call("EngooAlertViewManager", "prompt", "备注", "输入备注名", null, left, null, right);
        ReactTestSupport.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.etName)).setText("小明");
        click(dialog, "确定");
        assertEquals(Collections.singletonList("小明"), right.last());

        // Clicking the left label calls left once, while right keeps the single call from the
        // first prompt.
        mHost.call("EngooAlertViewManager", "prompt", "备注", "输入备注名", "算了", left, "好", right);
        ReactTestSupport.idle();
        click(ShadowDialog.getLatestDialog(), "算了");
        assertEquals(1, left.calls.size());
        assertEquals(1, right.calls.size());
    }

    @Test
    public void messageDismissesItselfAfterItsDuration() {
        // The last argument is the display time; after 1500 ms of looper time the fragment must be
        // gone and its dialog hidden.
        mHost.call("EngooAlertViewManager", "showAlertWithMessage", "已保存", "prompt_check", 1500);
        Dialog dialog = supportDialog("TeldelinAlertDialogAutoDismiss");
        assertEquals("已保存", ((TextView) dialog.findViewById(R.id.teldelin_alert_dialog_auto_dismiss_tv_msg))
                .getText().toString());
        shadowOf(mActivity.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertNull(mActivity.getSupportFragmentManager().findFragmentByTag("TeldelinAlertDialogAutoDismiss"));
        assertFalse(dialog.isShowing());

        // also once the app went to the background (its state saved) before the duration
        mHost.call("EngooAlertViewManager", "showAlertWithMessage", "已保存", "prompt_check", 1500);
        supportDialog("TeldelinAlertDialogAutoDismiss");
        // Calling onSaveInstanceState directly puts the fragment manager into its saved state, as
        // going to the background would. The dismissal must still remove the fragment once the
        // time is up.
        ReflectionHelpers.callInstanceMethod(mActivity, "onSaveInstanceState", ClassParameter.from(Bundle.class, new Bundle()));
        shadowOf(mActivity.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertNull(mActivity.getSupportFragmentManager().findFragmentByTag("TeldelinAlertDialogAutoDismiss"));
    }
}
