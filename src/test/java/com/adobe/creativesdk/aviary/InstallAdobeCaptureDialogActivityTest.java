/*
 * Robolectric test of the install dialog activity. It checks that the activity resolves from the
 * manifest, that its text names the capture app, and that the install button starts an ACTION_VIEW
 * for the app's store page and finishes the dialog.
 */
package com.adobe.creativesdk.aviary;

import android.content.Intent;
import android.widget.TextView;

import com.aviary.android.feather.sdk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InstallAdobeCaptureDialogActivityTest {

    @Test
    public void installButtonOpensTheMarketPage() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InstallAdobeCaptureDialogActivity.class);
        // A null here would mean the activity is not declared, so the intent could not be started
        // outside the test either.
        assertNotNull(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0));
        InstallAdobeCaptureDialogActivity dialog = Robolectric.buildActivity(InstallAdobeCaptureDialogActivity.class,
                intent).setup().get();
        assertTrue(((TextView) dialog.findViewById(R.id.AdobeTextView18)).getText().toString().contains("Adobe Capture"));
        dialog.findViewById(R.id.AppCompatButton02).performClick();
        // Returns the Intent the click tried to start; the test never leaves the dialog.
        Intent market = shadowOf(dialog).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.adobe.creativeapps.gather", market.getDataString());
        assertTrue(dialog.isFinishing());
    }
}
