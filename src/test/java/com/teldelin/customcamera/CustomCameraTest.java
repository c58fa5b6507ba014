/*
 * Drives the custom camera screen under Robolectric the way a user would. A tap takes a photo and
 * a long press records a video; either result is shown in a preview fragment that can be retaken
 * or sent back to the caller. setUp builds the activity with an empty intent and marks its preview
 * surface as available. Each test then reads the preview fragment's "path" argument to see whether
 * a capture was kept, and checks the activity result after a send. One test instead writes a JPEG
 * itself and checks that CameraUtils turns it according to its EXIF orientation.
 */
package com.teldelin.customcamera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.teldelin.MediaTestSupport;
import com.teldelin.R;
import com.teldelin.pictureselect.CameraUtils;
import com.teldelin.ReactTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class CustomCameraTest extends MediaTestSupport {

    private CustomCamera mCamera;
    private SurfaceView mSurface;
    private View mBtnTake;

    @Before
    public void setUp() {
        // as the chat keyboard starts it: no extras
        mCamera = Robolectric.buildActivity(CustomCamera.class, new Intent()).setup().get();
        mSurface = (SurfaceView) mCamera.findViewById(R.id.custom_camera_sv_preview);
        mBtnTake = mCamera.findViewById(R.id.custom_camera_btn_take);
        // Gives the camera a ready surface before any capture; later steps switch it off and on
        // again to act out the screen being left or hidden.
        surface(mSurface, true);
    }

    private String previewPath() {
        // Idles first, so work queued by the last capture or button, such as committing the
        // preview fragment, has run before the lookup.
        ReactTestSupport.idle();
        PreviewFragment preview = (PreviewFragment) mCamera.getFragmentManager()
                .findFragmentById(R.id.custom_camera_preview_container);
        // A null result means no preview is shown; the tests read that as "the capture was dropped
        // or retaken".
        return preview == null ? null : preview.getArguments().getString("path");
    }

    /**
     * Sends only an ACTION_UP with no matching DOWN, at y = 1. An x of 1 lies on the button, while
     * the tests pass -10 for a release just to its left.
     */
    private void release(float x) {
        long now = SystemClock.uptimeMillis();
        mBtnTake.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 1, 0));
    }

    /** Holds the button longer than the shortest video, releases it on it, makes the video (Robolectric's recorder writes nothing). */
    private String recordVideo() throws Exception {
        mBtnTake.performLongClick();
        Thread.sleep(1100);
        release(1);
        String path = previewPath();
        // Three bytes are enough to make the file exist, which both the send check and the
        // "deleted on back" check rely on.
        Files.write(Paths.get(path), new byte[]{1, 2, 3});
        return path;
    }

    private void assertSent(String path, boolean isImage) {
        mCamera.findViewById(R.id.custom_camera_preview_btn_send).performClick();
        Intent result = shadowOf(mCamera).getResultIntent();
        // Comparing one list of four values reports the result code, path, type flag and file
        // existence together in a single failure. The IS_IMAGE default is the opposite of the
        // expected value, so a missing extra fails too.
        assertEquals(Arrays.asList(Activity.RESULT_OK, path, isImage, true), Arrays.asList(
                shadowOf(mCamera).getResultCode(), result.getStringExtra(CustomCamera.PATH),
                result.getBooleanExtra(CustomCamera.IS_IMAGE, !isImage), new File(path).exists()));
    }

    @Test
    public void tapTakesAPhotoToRetakeOrSend() {
        mBtnTake.performClick();
        assertEquals(true, previewPath().endsWith(".jpg"));
        // a tap at 重拍's centre is 重拍's, though 取消 lies near it
        View retake = mCamera.findViewById(R.id.custom_camera_preview_btn_retake);
        // Works out 重拍's centre in window coordinates and sends DOWN and UP through the decor
        // view, so the view tree's own hit-testing decides which button gets the tap rather than a
        // direct performClick.
        int[] xy = new int[2];
        retake.getLocationInWindow(xy);
        View window = mCamera.getWindow().getDecorView();
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            window.dispatchTouchEvent(MotionEvent.obtain(now, now, action,
                    xy[0] + retake.getWidth() / 2, xy[1] + retake.getHeight() / 2, 0));
        }
        // Retaking removes the preview but keeps the camera screen open.
        assertEquals(Arrays.asList(null, false), Arrays.asList(previewPath(), mCamera.isFinishing()));

        mBtnTake.performClick();
        String path = previewPath();
        assertSent(path, true);
    }

    @Test
    public void photoTaggedUpsideDownIsTurned() throws Exception {
        // A 16×16 bitmap has 256 pixels, so the first 128 fill the top 8 rows; the bottom 8 rows
        // stay all-zero.
        int[] pixels = new int[256];
        Arrays.fill(pixels, 0, 128, Color.RED); // the top half red
        File file = new File(mCamera.getFilesDir(), "p.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(pixels, 16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_180));
        exif.saveAttributes();
        CameraUtils.handleExifRotation(file.getPath());
        // Pixel (8, 2) sits in the top rows. After a 180° turn it comes from the formerly bottom,
        // non-red half, so its red channel must be low.
        assertEquals(true, Color.red(BitmapFactory.decodeFile(file.getPath()).getPixel(8, 2)) < 100);
    }

    @Test
    public void holdRecordsAVideoToPreviewRetakeOrSend() throws Exception {
        // released outside the button: deleted
        mBtnTake.performLongClick();
        long now = SystemClock.uptimeMillis();
        // Moving to x = -10 while holding leaves the button, which must show the delete hint and
        // the overlay before release.
        mBtnTake.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, -10, 1, 0));
        assertEquals("松开即可删除并重录", ((TextView) mCamera.findViewById(R.id.custom_camera_tv_hint)).getText());
        assertEquals(View.VISIBLE, mCamera.findViewById(R.id.custom_camera_overlay).getVisibility());
        release(-10);
        assertEquals(null, previewPath());

        // the surface goes (the app left) while recording: the recording stops and is dropped
        mBtnTake.performLongClick();
        // Taking the surface away mid-recording must stop and discard it, so the later release
        // finds no preview.
        surface(mSurface, false);
        release(1);
        assertEquals(null, previewPath());
        surface(mSurface, true);

        // back during the preview retakes, though the hidden preview surface released the camera
        String path = recordVideo();
        assertEquals(View.GONE, mSurface.getVisibility());
        // Hides the preview surface as the system would, so back is pressed after the camera has
        // let go of it. The check after it expects the preview gone, the file deleted, the camera
        // surface visible again and the screen still open.
        surface(mSurface, false);
        mCamera.onBackPressed();
        assertEquals(Arrays.asList(null, false, View.VISIBLE, false),
                Arrays.asList(previewPath(), new File(path).exists(), mSurface.getVisibility(), mCamera.isFinishing()));

        // Restores the surface so the final recording can start.
        surface(mSurface, true);
        path = recordVideo();
        assertEquals(true, path.endsWith(".mp4"));
        assertSent(path, false);
    }
}
