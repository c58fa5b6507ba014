package com.teldelin;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.facebook.react.bridge.JavaScriptHost;
import com.facebook.react.bridge.JavaScriptHost.JsFunction;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.model.AspectRatio;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HeadImageCropperManagerTest {

    private Activity mActivity;
    private ReactApplicationContext mContext;
    private JavaScriptHost mHost;
    private File mPicture;

    @Before
    public void setUp() throws Exception {
        MediaTestSupport.setUpMediaStoreAndCamera();
        mActivity = Robolectric.setupActivity(Activity.class);
        mHost = ReactTestSupport.start(mActivity, context -> {
            mContext = context;
            return new NativeModule[]{new HeadImageCropperManager(context, mActivity)};
        });
        mPicture = MediaTestSupport.writeJpeg(new File(mActivity.getFilesDir(), "teldelin/media/head.jpg"), 40, 30);
    }

    /** The crop uCrop was started for: its source and aspect. */
    private Intent cropIntent(float x, float y) {
        Intent intent = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        AspectRatio ratio = (AspectRatio) intent.getParcelableArrayListExtra(
                UCrop.Options.EXTRA_ASPECT_RATIO_OPTIONS).get(0);
        assertEquals(Arrays.asList(x, y), Arrays.asList(ratio.getAspectRatioX(), ratio.getAspectRatioY()));
        return intent;
    }

    private void assertResult(JsFunction callback, boolean isEditor, String originalPath, String newPath) {
        Map result = (Map) callback.last().get(0);
        assertEquals(Arrays.asList(isEditor, originalPath, newPath),
                Arrays.asList(result.get("isEditor"), result.get("originalPath"), result.get("newPath")));
    }

    @Test
    public void cropsAPrivatePictureOverItsOriginal() throws Exception {
        JsFunction callback = new JsFunction();
        mHost.call("HeadImageCropperManager", "headImageCropperWithPath", mPicture.getPath(), true, callback);
        Intent intent = cropIntent(10, 10);
        // uCrop can't read the private files: it gets a copy in the external cache
        File source = new File(((Uri) intent.getParcelableExtra(UCrop.EXTRA_INPUT_URI)).getPath());
        assertEquals(mActivity.getExternalCacheDir(), source.getParentFile());
        assertEquals(mPicture.length(), source.length());
        File output = MediaTestSupport.writeJpeg(new File(((Uri) intent.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI))
                .getPath()), 30, 30);
        mContext.onActivityResult(10003, Activity.RESULT_OK, new Intent());

        assertResult(callback, true, mPicture.getPath(), mPicture.getPath());
        assertEquals(30, BitmapFactory.decodeFile(mPicture.getPath()).getWidth());
        assertEquals(false, output.exists());
    }

    @Test
    public void cutOffCancelledOrWithoutAPictureAnswersTheOriginal() throws Exception {
        JsFunction callback = new JsFunction();
        mHost.call("HeadImageCropperManager", "cutOffHeadImageCropperWithPath", mPicture.getPath(), false, 0.5,
                callback);
        cropIntent(5, 10);
        mContext.onActivityResult(10003, Activity.RESULT_CANCELED, null);
        assertResult(callback, false, mPicture.getPath(), mPicture.getPath());

        // no picture: answered at once with that path, not the previous call's
        mHost.call("HeadImageCropperManager", "headImageCropperWithPath", "", false, callback);
        assertResult(callback, false, "", "");
        assertEquals(null, shadowOf(mActivity).getNextStartedActivityForResult());
    }
}
