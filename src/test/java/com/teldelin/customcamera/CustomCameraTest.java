package com.teldelin.customcamera;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.teldelin.MediaTestSupport;
import com.teldelin.R;
import com.teldelin.ReactTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaTestSupport.JpegCamera.class)
public class CustomCameraTest {

    private CustomCamera mCamera;
    private SurfaceView mSurface;
    private View mBtnTake;

    @Before
    public void setUp() {
        MediaTestSupport.setUpMediaStoreAndCamera();
        // as the chat keyboard starts it: no extras
        mCamera = Robolectric.buildActivity(CustomCamera.class, new Intent()).setup().get();
        mSurface = (SurfaceView) mCamera.findViewById(R.id.custom_camera_sv_preview);
        mBtnTake = mCamera.findViewById(R.id.custom_camera_btn_take);
        MediaTestSupport.createSurface(mSurface);
    }

    private String previewPath() {
        ReactTestSupport.idle();
        PreviewFragment preview = (PreviewFragment) mCamera.getFragmentManager()
                .findFragmentById(R.id.custom_camera_preview_container);
        return preview == null ? null : preview.getArguments().getString("path");
    }

    private void touch(int action, float x) {
        long now = SystemClock.uptimeMillis();
        mBtnTake.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, 1, 0));
    }

    @Test
    public void tapTakesAPhotoToSend() {
        mBtnTake.performClick();
        String path = previewPath();
        mCamera.findViewById(R.id.custom_camera_preview_btn_send).performClick();

        Intent result = shadowOf(mCamera).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(mCamera).getResultCode());
        assertEquals(Arrays.asList(path, true), Arrays.asList(result.getStringExtra(CustomCamera.PATH),
                result.getBooleanExtra(CustomCamera.IS_IMAGE, false)));
        assertEquals(true, path.endsWith(".jpg") && new File(path).exists());
    }

    @Test
    public void holdRecordsAVideoToPreviewRetakeOrSend() throws Exception {
        // released outside the button: deleted
        mBtnTake.performLongClick();
        touch(MotionEvent.ACTION_MOVE, -10);
        assertEquals("松开即可删除并重录", ((TextView) mCamera.findViewById(R.id.custom_camera_tv_hint)).getText());
        assertEquals(View.VISIBLE, mCamera.findViewById(R.id.custom_camera_overlay).getVisibility());
        touch(MotionEvent.ACTION_UP, -10);
        assertEquals(null, previewPath());

        // back during the preview retakes, though the hidden preview surface released the camera
        mBtnTake.performLongClick();
        Thread.sleep(1100); // longer than the shortest video
        touch(MotionEvent.ACTION_UP, 1);
        String path = previewPath();
        Files.write(Paths.get(path), new byte[]{1, 2, 3}); // Robolectric's recorder writes nothing
        assertEquals(View.GONE, mSurface.getVisibility());
        MediaTestSupport.destroySurface(mSurface);
        mCamera.onBackPressed();
        assertEquals(Arrays.asList(null, false, View.VISIBLE, false),
                Arrays.asList(previewPath(), new File(path).exists(), mSurface.getVisibility(), mCamera.isFinishing()));

        MediaTestSupport.createSurface(mSurface);
        mBtnTake.performLongClick();
        Thread.sleep(1100);
        touch(MotionEvent.ACTION_UP, 1);
        path = previewPath();
        Files.write(Paths.get(path), new byte[]{1, 2, 3});
        mCamera.findViewById(R.id.custom_camera_preview_btn_send).performClick();
        Intent result = shadowOf(mCamera).getResultIntent();
        assertEquals(Arrays.asList(path, false), Arrays.asList(result.getStringExtra(CustomCamera.PATH),
                result.getBooleanExtra(CustomCamera.IS_IMAGE, true)));
        assertEquals(true, path.endsWith(".mp4"));
    }
}
