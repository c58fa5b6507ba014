/*
 * Registers the extended text input with React Native as AndroidTextInputExt and builds each view
 * as a single-line field with a Done action and a default text size. It maps the clearButtonMode
 * and clearTextOnFocus props onto the view. After the base manager attaches its emitters, its
 * focus listener is chained behind the view's own.
 */
package com.teldelin.textinput;

import android.text.InputType;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import com.facebook.react.uimanager.PixelUtil;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.views.textinput.ReactEditText;
import com.facebook.react.views.textinput.ReactTextInputManager;

public class TextInputExtManager extends ReactTextInputManager {
    public static final String REACT_CLASS = "AndroidTextInputExt";

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    public ReactEditText createViewInstance(ThemedReactContext context) {
        TextInputExt editText = new TextInputExt(context);
        int inputType = editText.getInputType();
        // Strips the multiline flag, since the clear button is never shown on multiline fields.
        editText.setInputType(inputType & (~InputType.TYPE_TEXT_FLAG_MULTI_LINE));
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // 14 sp is converted to pixels and rounded up; at a scaled density of 2.625 that is 36.75,
        // giving 37 px.
        editText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                (int) Math.ceil(PixelUtil.toPixelFromSP(14)));
        return editText;
    }

    @Override
    protected void addEventEmitters(ThemedReactContext reactContext, ReactEditText editText) {
        super.addEventEmitters(reactContext, editText);
        if (editText instanceof TextInputExt) {
            // Whatever focus listener is present after the base emitters are attached goes to the
            // view, which takes back the listener slot and forwards to it.
            View.OnFocusChangeListener originalFocusChangeListener = editText.getOnFocusChangeListener();
            if (originalFocusChangeListener != null) {
                ((TextInputExt) editText).setNewOnFocusChangeListener(originalFocusChangeListener);
            }
        }
    }

    @ReactProp(name = "clearButtonMode")
    public void setClearButtonMode(TextInputExt view, String mode) {
        view.setClearButtonMode(mode);
    }

    @ReactProp(name = "clearTextOnFocus", defaultBoolean = false)
    public void setClearTextOnFocus(TextInputExt view, boolean clearText) {
        view.setClearTextOnFocus(clearText);
    }
}
