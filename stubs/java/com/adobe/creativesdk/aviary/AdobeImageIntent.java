// Stand-in for the Adobe Creative SDK image editor's AdobeImageIntent (not served anywhere): the Builder members
// PhotoEditorManager calls, building an intent for the stand-in AdobeImageEditorActivity.
package com.adobe.creativesdk.aviary;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.adobe.creativesdk.aviary.internal.headless.utils.MegaPixels;

import java.io.File;

public class AdobeImageIntent {
    static final String EXTRA_OUTPUT = "output";
    static final String EXTRA_OUTPUT_SIZE = "output-size";
    static final String EXTRA_OUTPUT_QUALITY = "output-quality";
    static final String EXTRA_OUTPUT_FORMAT = "output-format";
    static final String EXTRA_SAVE_WITH_NO_CHANGES = "save-with-no-changes";

    public static class Builder {
        private final Intent mIntent;

        public Builder(Context context) {
            mIntent = new Intent(context, AdobeImageEditorActivity.class);
        }

        public Builder setData(Uri uri) {
            mIntent.setData(uri);
            return this;
        }

        public Builder withOutputSize(MegaPixels size) {
            mIntent.putExtra(EXTRA_OUTPUT_SIZE, size.ordinal());
            return this;
        }

        public Builder withOutput(File output) {
            mIntent.putExtra(EXTRA_OUTPUT, output.getAbsolutePath());
            return this;
        }

        public Builder withOutputQuality(int quality) {
            mIntent.putExtra(EXTRA_OUTPUT_QUALITY, quality);
            return this;
        }

        public Builder saveWithNoChanges(boolean save) {
            mIntent.putExtra(EXTRA_SAVE_WITH_NO_CHANGES, save);
            return this;
        }

        public Builder withOutputFormat(Bitmap.CompressFormat format) {
            mIntent.putExtra(EXTRA_OUTPUT_FORMAT, format.name());
            return this;
        }

        public Intent build() {
            return mIntent;
        }
    }
}
