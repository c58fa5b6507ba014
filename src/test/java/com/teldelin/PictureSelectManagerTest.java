package com.teldelin;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceView;
import android.widget.TextView;
import android.view.View;
import android.widget.GridView;

import com.facebook.react.bridge.JavaScriptHost;
import com.facebook.react.bridge.JavaScriptHost.JsFunction;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.teldelin.pictureselect.PictureSelectActivity;
import com.teldelin.pictureselect.PreviewVideoActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaTestSupport.JpegCamera.class)
public class PictureSelectManagerTest {

    private Activity mActivity;
    private ReactApplicationContext mContext;
    private JavaScriptHost mHost;
    private File mCameraDir;

    @Before
    public void setUp() {
        MediaTestSupport.setUpMediaStoreAndCamera();
        mActivity = Robolectric.setupActivity(Activity.class);
        mHost = ReactTestSupport.start(mActivity, context -> {
            mContext = context;
            return new NativeModule[]{new PictureSelectManager(context)};
        });
        mCameraDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
    }

    /** Opens the screen the module started, as the system does. */
    private PictureSelectActivity open() {
        Intent intent = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(PictureSelectActivity.class, intent).setup().get();
    }

    /** The album grid once the media store scan has filled it. */
    private GridView grid(final Activity activity) throws Exception {
        final GridView grid = (GridView) activity.findViewById(R.id.album_gv_images);
        MediaTestSupport.waitFor(() -> {
            grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            grid.layout(0, 0, 480, 800);
            return grid.getChildCount() > 0;
        });
        return grid;
    }

    /** Hands the screen's result back to the module as React Native forwards it. */
    private void finish(Activity activity) {
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(true, activity.isFinishing());
        mContext.onActivityResult(PictureSelectManager.REQUEST_CODE, shadow.getResultCode(), shadow.getResultIntent());
    }

    @Test
    public void picksPicturesAndOffersThemAgain() throws Exception {
        File first = MediaTestSupport.writeJpeg(new File(mCameraDir, "a.jpg"), 40, 30);
        File second = MediaTestSupport.writeJpeg(new File(mCameraDir, "b.jpg"), 20, 50);
        first.setLastModified(1000000);
        second.setLastModified(2000000);
        MediaTestSupport.insert(first, null);
        MediaTestSupport.insert(second, null);
        JsFunction callback = new JsFunction();
        mHost.call("PictureSelectManager", "pictureSelectWithCallback", callback);
        PictureSelectActivity activity = open();
        GridView grid = grid(activity);
        grid.getChildAt(0).performClick();
        grid.getChildAt(1).performClick();
        activity.findViewById(R.id.album_btn_done).performClick();
        finish(activity);

        Map result = (Map) callback.last().get(0);
        assertEquals(1.0, result.get("cat"));
        List content = (List) result.get("content");
        assertEquals(Arrays.asList(second.getPath(), 20.0, 50.0, first.getPath(), 40.0, 30.0), Arrays.asList(
                ((Map) content.get(0)).get("localPath"), ((Map) content.get(0)).get("width"),
                ((Map) content.get(0)).get("height"), ((Map) content.get(1)).get("localPath"),
                ((Map) content.get(1)).get("width"), ((Map) content.get(1)).get("height")));

        // the next pick starts with the previous one, less the one JavaScript removed
        mHost.call("PictureSelectManager", "adjustPictureMarkNum", 0);
        mHost.call("PictureSelectManager", "pictureSelectWithCallback", new JsFunction());
        activity = open();
        assertEquals(Arrays.asList(first.getPath()), activity.getIntent().getStringArrayListExtra("imagePaths"));
        grid = grid(activity);
        assertEquals(View.GONE, grid.getChildAt(0).findViewById(R.id.item_album_num_mark).getVisibility());
        assertEquals(View.VISIBLE, grid.getChildAt(1).findViewById(R.id.item_album_num_mark).getVisibility());
    }

    @Test
    public void picksAVideoWithItsThumbnailAndFindsItAgain() throws Exception {
        File video = new File(mCameraDir, "v.mp4");
        mCameraDir.mkdirs();
        Files.write(video.toPath(), new byte[]{1, 2, 3});
        MediaTestSupport.insert(video, 3000);
        // Robolectric's getFrameAtTime() looks up the frame at time 1
        ShadowMediaMetadataRetriever.addFrame(video.getPath(), 1, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        JsFunction callback = new JsFunction();
        mHost.call("PictureSelectManager", "pictureSelectWithCallback", callback);
        PictureSelectActivity activity = open();
        grid(activity).getChildAt(0).performClick(); // a video is sent at once
        finish(activity);

        Map result = (Map) callback.last().get(0);
        assertEquals(2.0, result.get("cat"));
        Map content = (Map) result.get("content");
        assertEquals(video.getPath(), content.get("localVideoPath"));
        assertEquals(new File(mActivity.getFilesDir(), "teldelin/media/v_thumbnail.jpg").getPath(), content.get("localPicPath"));
        assertEquals(true, new File((String) content.get("localPicPath")).exists());
        assertEquals(Arrays.asList(64.0, 48.0), Arrays.asList(content.get("width"), content.get("height")));

        // the scanned video (with its duration) is the one picked before
        mHost.call("PictureSelectManager", "pictureSelectWithCallback", new JsFunction());
        activity = open();
        View cell = grid(activity).getChildAt(0);
        assertEquals(View.VISIBLE, cell.findViewById(R.id.item_album_num_mark).getVisibility());
        assertEquals("0:03", ((TextView) cell.findViewById(R.id.item_album_tv_duration)).getText().toString());
    }

    /** Takes a picture on the photo tab with Robolectric's camera. */
    private void capture(PictureSelectActivity activity) {
        MediaTestSupport.createSurface((SurfaceView) activity.findViewById(R.id.take_photo_camera_preview));
        activity.findViewById(R.id.take_photo_btn_capture).performClick();
    }

    @Test
    public void photoTypeTakesAPhotoWithoutTheVideoTab() throws Exception {
        JsFunction callback = new JsFunction();
        mHost.call("PictureSelectManager", "imagePickWithType", "photo", callback);
        PictureSelectActivity activity = open();
        assertEquals(View.GONE, ((View) activity.findViewById(R.id.btn_take_video).getParent()).getVisibility());
        activity.findViewById(R.id.btn_take_photo).performClick();
        ReactTestSupport.idle();
        capture(activity);
        finish(activity);

        List content = (List) ((Map) callback.last().get(0)).get("content");
        Map photo = (Map) content.get(0);
        assertEquals(true, ((String) photo.get("localPath")).startsWith(mActivity.getFilesDir() + "/teldelin/media/"));
        assertEquals(Arrays.asList(400.0, 300.0), Arrays.asList(photo.get("width"), photo.get("height")));
    }

    @Test
    public void idTypeTakesBothSidesCroppedToTheFrameAndFileTypeOne() throws Exception {
        JsFunction callback = new JsFunction();
        mHost.call("PictureSelectManager", "imagePickWithType", "id", callback);
        PictureSelectActivity activity = open();
        assertEquals(View.GONE, activity.findViewById(R.id.bottom_tab).getVisibility());
        TextView tip = (TextView) activity.findViewById(R.id.take_photo_cover_tip_0);
        assertEquals("拍摄身份证人像面", tip.getText().toString());
        capture(activity);
        assertEquals("拍摄身份证国徽面", tip.getText().toString());
        assertEquals(false, activity.isFinishing());
        Thread.sleep(1000); // the photo file is named by the second
        capture(activity);
        finish(activity);

        List content = (List) ((Map) callback.last().get(0)).get("content");
        assertEquals(2, content.size());
        assertNotEquals(((Map) content.get(0)).get("localPath"), ((Map) content.get(1)).get("localPath"));
        for (Object photo : content) {
            // the frame is narrower than the picture: a card of 1.55:1 cut out of 400x300
            float width = ((Number) ((Map) photo).get("width")).floatValue();
            float height = ((Number) ((Map) photo).get("height")).floatValue();
            assertEquals(true, width < 400 && height < 300);
        }

        mHost.call("PictureSelectManager", "imagePickWithType", "file", callback);
        activity = open();
        assertEquals(View.GONE, activity.findViewById(R.id.take_photo_cover_tip_0).getVisibility());
        capture(activity);
        finish(activity);
        assertEquals(1, ((List) ((Map) callback.last().get(0)).get("content")).size());
    }


    @Test
    public void recordsAVideoThePreviewConfirms() throws Exception {
        JsFunction callback = new JsFunction();
        mHost.call("PictureSelectManager", "pictureSelectWithCallback", callback);
        PictureSelectActivity activity = open();
        activity.findViewById(R.id.btn_take_video).performClick();
        ReactTestSupport.idle();
        MediaTestSupport.createSurface((SurfaceView) activity.findViewById(R.id.take_photo_camera_preview));
        View capture = activity.findViewById(R.id.take_video_btn_capture);
        capture.performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.bottom_tab).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Thread.sleep(1100); // longer than the shortest video
        capture.performClick();

        // the recorder of Robolectric writes nothing: the test makes the video file
        Intent preview = shadowOf(activity).getNextStartedActivityForResult().intent;
        String path = preview.getStringExtra("videoPath");
        Files.write(Paths.get(path), new byte[]{1, 2, 3});
        ShadowMediaMetadataRetriever.addFrame(path, 1, Bitmap.createBitmap(48, 64, Bitmap.Config.ARGB_8888));
        PreviewVideoActivity previewActivity = Robolectric.buildActivity(PreviewVideoActivity.class, preview)
                .setup().get();
        previewActivity.findViewById(R.id.preview_video_btn_use).performClick();
        shadowOf(activity).receiveResult(preview, shadowOf(previewActivity).getResultCode(), null);
        finish(activity);

        Map result = (Map) callback.last().get(0);
        assertEquals(2.0, result.get("cat"));
        assertEquals(path, ((Map) result.get("content")).get("localVideoPath"));
        assertEquals(48.0, ((Map) result.get("content")).get("width"));
    }

    @Test
    public void closingTheCameraTabsCancelsAndKeepsThePreviousPick() throws Exception {
        File picture = MediaTestSupport.writeJpeg(new File(mCameraDir, "a.jpg"), 40, 30);
        MediaTestSupport.insert(picture, null);
        mHost.call("PictureSelectManager", "pictureSelectWithCallback", new JsFunction());
        PictureSelectActivity activity = open();
        grid(activity).getChildAt(0).performClick();
        activity.findViewById(R.id.album_btn_done).performClick();
        finish(activity);

        int[][] tabsAndCloses = {{R.id.btn_take_photo, R.id.take_photo_btn_close},
                {R.id.btn_take_video, R.id.take_video_btn_close}, {R.id.btn_take_video, 0}};
        for (int[] tabAndClose : tabsAndCloses) {
            JsFunction callback = new JsFunction();
            mHost.call("PictureSelectManager", "pictureSelectWithCallback", callback);
            activity = open();
            activity.findViewById(tabAndClose[0]).performClick();
            ReactTestSupport.idle();
            if (tabAndClose[1] != 0) {
                activity.findViewById(tabAndClose[1]).performClick();
            } else {
                activity.onBackPressed();
            }
            assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
            finish(activity);
            assertEquals(0, callback.calls.size());
        }
        mHost.call("PictureSelectManager", "pictureSelectWithCallback", new JsFunction());
        assertEquals(Arrays.asList(picture.getPath()), open().getIntent().getStringArrayListExtra("imagePaths"));
    }
}
