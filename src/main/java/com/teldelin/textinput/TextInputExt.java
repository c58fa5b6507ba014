/*
 * Extends the React Native text input with a clear button, shown as the right compound drawable,
 * and an option to empty the field when it gains focus. The view is its own touch, focus and text
 * listener. Text and focus changes recompute whether the icon shows from the mode, focus and text,
 * and an up touch in the icon's area empties the field. Focus events are then passed to a
 * separately stored listener, so a listener installed elsewhere still hears them.
 */
package com.teldelin.textinput;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.teldelin.R;
import com.facebook.react.views.textinput.ReactEditText;

public class TextInputExt extends ReactEditText implements View.OnTouchListener, View
        .OnFocusChangeListener, TextWatcher {
    public static final String CLEAR_BUTTON_MODE_ALWAYS = "always";
    public static final String CLEAR_BUTTON_MODE_NEVER = "never";
    public static final String CLEAR_BUTTON_MODE_UNLESS_EDITING = "unless-editing";
    public static final String CLEAR_BUTTON_MODE_WHILE_EDITING = "while-editing";

    private boolean clearOnFocus = false;
    private String clearBtnMode = CLEAR_BUTTON_MODE_NEVER;
    /**
     * Receives focus changes after this view has handled them; see setNewOnFocusChangeListener.
     */
    private View.OnFocusChangeListener newOnFocusChangeListener = null;

    private static final int clearBtnPadding = 5;

    private Drawable clearButton = null;


    public TextInputExt(Context context) {
        super(context);
        clearButton = ContextCompat.getDrawable(getContext(), R.drawable.clear);
        this.setOnTouchListener(this);
        this.addTextChangedListener(this);
        this.setOnFocusChangeListener(this);
    }

    private static float toPixelFromDP(float value, DisplayMetrics displayMetrics) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, displayMetrics);
    }

    /**
     * Focused: never and unless-editing hide the icon, while-editing and always show it when there
     * is text. Unfocused: never and while-editing hide it, unless-editing and always show it when
     * there is text. A mode matching none of the four, null included, leaves the icon as it is.
     */
    private void toggleClearButton() {
        if (hasFocus()) {
            if (CLEAR_BUTTON_MODE_NEVER.equals(clearBtnMode))
                toggleClearButton(false);
            else if (CLEAR_BUTTON_MODE_WHILE_EDITING.equals(clearBtnMode))
                toggleClearButton(getText() != null && getText().length() > 0);
            else if (CLEAR_BUTTON_MODE_UNLESS_EDITING.equals(clearBtnMode))
                toggleClearButton(false);
            else if (CLEAR_BUTTON_MODE_ALWAYS.equals(clearBtnMode))
                toggleClearButton(getText() != null && getText().length() > 0);
        } else {
            if (CLEAR_BUTTON_MODE_NEVER.equals(clearBtnMode))
                toggleClearButton(false);
            else if (CLEAR_BUTTON_MODE_WHILE_EDITING.equals(clearBtnMode))
                toggleClearButton(false);
            else if (CLEAR_BUTTON_MODE_UNLESS_EDITING.equals(clearBtnMode))
                toggleClearButton(getText() != null && getText().length() > 0);
            else if (CLEAR_BUTTON_MODE_ALWAYS.equals(clearBtnMode))
                toggleClearButton(getText() != null && getText().length() > 0);
        }
    }

    private void toggleClearButton(boolean makeVisible) {
        if (makeVisible) {
            boolean isMultiline = (getInputType() & InputType.TYPE_TEXT_FLAG_MULTI_LINE) == InputType.TYPE_TEXT_FLAG_MULTI_LINE;
            // Multiline fields never get the icon, and an existing right drawable is left alone so
            // repeated calls don't redo padding. Right padding and drawable gap are both 5 dp,
            // e.g. 10 px at density 2.
            if (!isMultiline && getCompoundDrawables()[2] == null) {
                setCompoundDrawablesWithIntrinsicBounds(null, null, clearButton, null);
                int paddingPixel = (int) toPixelFromDP(clearBtnPadding, getContext().getResources().getDisplayMetrics());
                setPadding(getPaddingLeft(), getPaddingTop(), paddingPixel, getPaddingBottom());
                setCompoundDrawablePadding(paddingPixel);
            }
        } else {
            if (getCompoundDrawables()[2] != null) {
                // Clears the compound drawables on all four sides, not only the right one.
                setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            }
        }
    }

    public void setClearButtonMode(String mode) {
        clearBtnMode = mode;
        toggleClearButton();
    }

    public void setClearTextOnFocus(boolean clearText) {
        clearOnFocus = clearText;
    }

    public void setNewOnFocusChangeListener(View.OnFocusChangeListener listener) {
        newOnFocusChangeListener = listener;
        // Re-registers this view as the focus listener, so the stored listener is reached only
        // through onFocusChange.
        setOnFocusChangeListener(this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean consumed = false;
        if (v instanceof EditText) {
            EditText et = (EditText) v;
            Drawable clearButton = et.getCompoundDrawables()[2];
            // The hit area is the rightmost strip, twice the icon's width: with left 0, right 300
            // and a 24 px icon, an up event at x 252 or more clears the text. Only that case
            // consumes the event; other touches go to normal editing.
            if (event.getAction() == MotionEvent.ACTION_UP
                    && clearButton != null
                    && event.getX() + et.getLeft() >= et.getRight() - clearButton.getBounds().width()
                    * 2) {
                et.setText("");
                consumed = true;
            }
        }
        return consumed;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus && clearOnFocus) {
            // Text is cleared before the icon is recomputed, so a mode that needs text hides the
            // icon straight away.
            setText("");
        }
        toggleClearButton();
        if (newOnFocusChangeListener != null) {
            newOnFocusChangeListener.onFocusChange(v, hasFocus);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Runs after every edit, including the clears above, so the icon follows the text.
        toggleClearButton();
    }
}
