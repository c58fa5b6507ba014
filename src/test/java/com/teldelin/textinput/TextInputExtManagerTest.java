/*
 * Checks TextInputExt's clear button when clearButtonMode is "always" and the field has text. A
 * right-hand compound drawable appears without disturbing the padding set on the view, and a tap
 * near the right edge empties the field.
 */
package com.teldelin.textinput;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.facebook.react.uimanager.ThemedReactContext;
import com.teldelin.ViewTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class TextInputExtManagerTest {

    @Test
    public void clearButtonClearsTheText() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        TextInputExtManager manager = new TextInputExtManager();
        ThemedReactContext context = ViewTestSupport.start(activity, manager);
        TextInputExt input = ViewTestSupport.create(context, manager, "clearButtonMode", "always");
        activity.setContentView(input);
        // Padding is set before the text, so the checks after it show that adding the clear
        // drawable keeps the left and bottom padding.
        input.setPadding(12, 8, 0, 8);
        input.setText("teldelin");
        // Lets the view lay out, so getWidth gives a real width for placing the tap.
        ViewTestSupport.frames();
        assertNotNull(input.getCompoundDrawables()[2]);
        assertEquals(12, input.getPaddingLeft());
        assertEquals(8, input.getPaddingBottom());

        long now = SystemClock.uptimeMillis();
        // Five pixels in from the right edge falls on the clear drawable, index 2 of
        // getCompoundDrawables.
        float x = input.getWidth() - 5;
        input.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
        input.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, 10, 0));
        assertEquals("", input.getText().toString());
    }
}
