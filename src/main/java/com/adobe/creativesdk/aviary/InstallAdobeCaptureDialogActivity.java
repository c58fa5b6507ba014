package com.adobe.creativesdk.aviary;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.adobe.creativesdk.aviary.internal.InternalConstants;
import com.adobe.creativesdk.aviary.internal.tracking.AdobeImageAnalyticsTracker;
import com.aviary.android.feather.sdk.R;

public class InstallAdobeCaptureDialogActivity extends AppCompatActivity implements View.OnClickListener {
    Button button;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, hence before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.com_adobe_image_install_capture_dialog);
        TextView textView = findViewById(R.id.AdobeTextView18);
        textView.setText(Html.fromHtml(getString(R.string.feather_install_capture_dialog_text)));
        textView.setMovementMethod(new ScrollingMovementMethod());
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
          // setContentView triggers onContentChanged, so the button is looked up and wired here
          // once the layout is in place.
          button = findViewById(R.id.AppCompatButton02);
        button.setOnClickListener(this);
    }

    public void onClick(View v) {
        Intent viewIntent =
                new Intent("android.intent.action.VIEW",
                        Uri.parse("market://details?id=" + InternalConstants.ADOBE_CAPTURE_PACKAGE_NAME));
        try {
            startActivity(viewIntent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "Google Play Store cannot be found. You need to install Adobe Capture manually",
                    Toast.LENGTH_SHORT).show();
        }

        // The success event is tagged even when the store could not be opened, and the screen
        // finishes in both cases.
        AdobeImageAnalyticsTracker.getInstance(this).tagEvent("shape_install_message: succeeded");
        finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The default back handling finishes the activity, and the cancel event is tagged after
        // that.
        AdobeImageAnalyticsTracker.getInstance(this).tagEvent("shape_install_message: cancelled");
    }

}
