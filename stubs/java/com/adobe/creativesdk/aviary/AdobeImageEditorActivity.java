// Stand-in for the Adobe Creative SDK image editor screen (not served anywhere). It has no editing tools: it takes
// the picture as edited, writes it to the requested output (size in megapixels, format, quality) and returns
// RESULT_OK; a picture that can't be read or written gives RESULT_CANCELED.
package com.adobe.creativesdk.aviary;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.adobe.creativesdk.aviary.internal.headless.utils.MegaPixels;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class AdobeImageEditorActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Bitmap image = BitmapFactory.decodeFile(intent.getData().getPath());
        int result = RESULT_CANCELED;
        if (image != null) {
            MegaPixels size = MegaPixels.values()[intent.getIntExtra(AdobeImageIntent.EXTRA_OUTPUT_SIZE,
                    MegaPixels.Mp15.ordinal())];
            double scale = Math.sqrt(size.pixels() / ((double) image.getWidth() * image.getHeight()));
            if (scale < 1) {
                image = Bitmap.createScaledBitmap(image, (int) (image.getWidth() * scale),
                        (int) (image.getHeight() * scale), true);
            }
            Bitmap.CompressFormat format = Bitmap.CompressFormat.valueOf(
                    intent.getStringExtra(AdobeImageIntent.EXTRA_OUTPUT_FORMAT));
            try (OutputStream os = new FileOutputStream(intent.getStringExtra(AdobeImageIntent.EXTRA_OUTPUT))) {
                image.compress(format, intent.getIntExtra(AdobeImageIntent.EXTRA_OUTPUT_QUALITY, 90), os);
                result = RESULT_OK;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setResult(result);
        finish();
    }
}
