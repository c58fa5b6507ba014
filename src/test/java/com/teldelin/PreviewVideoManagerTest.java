package com.teldelin;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JavaScriptHost;
import com.facebook.react.bridge.JavaScriptHost.JsFunction;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.teldelin.pictureselect.PreviewVideoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PreviewVideoManagerTest {

    private ReactApplicationContext mContext;

    @Test
    public void previewsAVideoWithTheOptionsAndAnswersWhetherItIsConfirmed() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        JavaScriptHost host = ReactTestSupport.start(activity, context -> {
            mContext = context;
            return new NativeModule[]{new PreviewVideoManager(context)};
        });
        File video = new File(activity.getFilesDir(), "v.mp4");
        Files.write(video.toPath(), new byte[]{1, 2, 3});
        WritableMap options = Arguments.createMap();
        options.putString("title", "视频");
        options.putString("actionBarColor", "#000000");
        options.putString("conformButtonTitle", "发送");
        options.putString("buttonColor", "#E62116");
        options.putBoolean("showActionBar", true);
        boolean[] confirms = {true, false};
        for (boolean confirm : confirms) {
            JsFunction callback = new JsFunction();
            host.call("PreviewVideoManager", "previewVideoWithPath", video.getPath(), options, callback);
            Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
            PreviewVideoActivity preview = Robolectric.buildActivity(PreviewVideoActivity.class, intent).setup().get();
            Button use = (Button) preview.findViewById(R.id.preview_video_btn_use);
            TextView title = (TextView) preview.findViewById(R.id.preview_video_tv_title);
            assertEquals(Arrays.asList("发送", 0xFFE62116, "视频", View.INVISIBLE, View.VISIBLE),
                    Arrays.asList(use.getText().toString(), use.getCurrentTextColor(), title.getText().toString(),
                            title.getVisibility(), preview.findViewById(R.id.preview_video_action_bar).getVisibility()));
            preview.findViewById(confirm ? R.id.preview_video_btn_use : R.id.preview_video_btn_back_arrow)
                    .performClick();
            mContext.onActivityResult(PreviewVideoManager.REQUEST_CODE, shadowOf(preview).getResultCode(), null);
            assertEquals(Arrays.asList((Object) confirm), callback.last());
        }
    }
}
