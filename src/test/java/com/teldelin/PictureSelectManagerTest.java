/*
 * Drives the PictureSelectManager and PreviewVideoManager modules under Robolectric. Each test
 * calls a module method through mHost and clicks through the picker or preview activity it opened.
 * It then hands the activity's result back with deliver and reads what the JavaScript callback
 * received. Several tests call pictureSelectWithCallback twice, because the second picker's
 * imagePaths extra and number marks must reflect the first pick. Media comes from files written
 * into mCameraDir and registered with insert, and video frames are fed to
 * ShadowMediaMetadataRetriever so that thumbnails and sizes can be made.
 */
package com.teldelin;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JavaScriptHost.JsFunction;
import com.facebook.react.bridge.WritableMap;
import com.teldelin.pictureselect.PictureSelectActivity;
import com.teldelin.pictureselect.PreviewVideoActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

public class PictureSelectManagerTest extends MediaTestSupport {

    /**
     * Every picker entry point goes through here. The module call is expected to start
     * PictureSelectActivity from mActivity, and the returned instance is the one the test clicks
     * on.
     */
    private PictureSelectActivity call(String method, Object... args) {
        mHost.call("PictureSelectManager", method, args);
        return open(mActivity, PictureSelectActivity.class);
    }

    private void finish(PictureSelectActivity activity) {
        // The picker must already have finished itself; only then is its result passed back under
        // REQUEST_CODE, after which the tests read the callback's result.
        assertEquals(true, activity.isFinishing());
        deliver(activity, PictureSelectManager.REQUEST_CODE);
    }

    /**
     * For pictures, content is a list of maps with localPath, width and height, while a video
     * result is a single map, so this cast suits picture results only.
     */
    private List content(JsFunction callback) {
        return (List) result(callback).get("content");
    }

    /** Takes a picture on the photo tab with Robolectric's camera. */
    private void capture(PictureSelectActivity activity) {
        // The preview surface is readied first; the capture button is clicked only after that.
        surface((SurfaceView) activity.findViewById(R.id.take_photo_camera_preview), true);
        activity.findViewById(R.id.take_photo_btn_capture).performClick();
    }

    private Bitmap frame(String video, int width, int height) {
        // The bitmap's size is what the picker reports for the video, e.g. 64x48 in the next test
        // comes back as width 64.0 and height 48.0.
        Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        ShadowMediaMetadataRetriever.addFrame(video, 1, frame); // Robolectric's getFrameAtTime() reads time 1
        return frame;
    }

    @Test
    public void picksPicturesAndOffersThemAgain() throws Exception {
        File first = writeJpeg(new File(mCameraDir, "a.jpg"), 40, 30);
        File second = writeJpeg(new File(mCameraDir, "b.jpg"), 20, 50);
        // At 1000000 ms, a.jpg is far older than the freshly written b.jpg; the content order
        // below shows the grid puts b.jpg in cell 0 and a.jpg in cell 1.
        first.setLastModified(1000000);
        // The second argument is a duration in milliseconds; pictures have none, while the video
        // test passes 3000, which the grid shows as 0:03.
        insert(first, null);
        insert(second, null);
        JsFunction callback = new JsFunction();
        PictureSelectActivity activity = call("pictureSelectWithCallback", callback);
        GridView grid = grid(activity, R.id.album_gv_images);
        // Cell 0 (b.jpg) is picked first and cell 1 (a.jpg) second, which is the order content
        // lists them in.
        grid.getChildAt(0).performClick();
        grid.getChildAt(1).performClick();
        activity.findViewById(R.id.album_btn_done).performClick();
        finish(activity);
        // A cat of 1.0 marks a picture result and 2.0 a video. Numbers reach the callback as
        // doubles, so the sizes print as 20.0 and 50.0.
        assertEquals(1.0, result(callback).get("cat"));
        assertEquals("[{localPath=" + second + ", width=20.0, height=50.0}, {localPath=" + first
                + ", width=40.0, height=30.0}]", content(callback).toString());

        // the next pick starts with the previous one, less the one JavaScript removed
        mHost.call("PictureSelectManager", "adjustPictureMarkNum", 0);
        // adjustPictureMarkNum 0 dropped entry 0 of the last pick, b.jpg, so the new picker is
        // opened with only a.jpg in imagePaths.
        activity = call("pictureSelectWithCallback", new JsFunction());
        assertEquals(Arrays.asList(first.getPath()), activity.getIntent().getStringArrayListExtra("imagePaths"));
        grid = grid(activity, R.id.album_gv_images);
        // Only preselected cells show a number mark: a.jpg in cell 1 keeps its mark, while b.jpg
        // in cell 0 has none.
        assertEquals(Arrays.asList(View.GONE, View.VISIBLE), Arrays.asList(
                grid.getChildAt(0).findViewById(R.id.item_album_num_mark).getVisibility(),
                grid.getChildAt(1).findViewById(R.id.item_album_num_mark).getVisibility()));
    }

    @Test
    public void picksAVideoWithItsThumbnailAndFindsItAgain() throws Exception {
        // The three bytes are not a real video; its duration comes from insert and its picture
        // from the frame registered below.
        File video = new File(mCameraDir, "v.mp4");
        mCameraDir.mkdirs();
        Files.write(video.toPath(), new byte[]{1, 2, 3});
        insert(video, 3000);
        // The 64x48 frame becomes the thumbnail and gives the reported width and height.
        frame(video.getPath(), 64, 48);
        JsFunction callback = new JsFunction();
        PictureSelectActivity activity = call("pictureSelectWithCallback", callback);
        grid(activity, R.id.album_gv_images).getChildAt(0).performClick(); // a video is sent at once
        finish(activity);
        assertEquals(2.0, result(callback).get("cat"));
        Map content = (Map) result(callback).get("content");
        // The thumbnail goes under the app's files dir in teldelin/media, named after the video
        // with _thumbnail.jpg in place of its extension, e.g. v.mp4 gives v_thumbnail.jpg.
        File thumbnail = new File(mActivity.getFilesDir(), "teldelin/media/v_thumbnail.jpg");
        assertEquals(Arrays.asList(video.getPath(), thumbnail.getPath(), 64.0, 48.0, true), Arrays.asList(
                content.get("localVideoPath"), content.get("localPicPath"), content.get("width"),
                content.get("height"), thumbnail.exists()));

        // the scanned video (with its duration) is the one picked before
        View cell = grid(call("pictureSelectWithCallback", new JsFunction()), R.id.album_gv_images).getChildAt(0);
        // The video found by the new scan carries the previous pick's mark and shows its 3000 ms
        // as 0:03.
        assertEquals(View.VISIBLE, cell.findViewById(R.id.item_album_num_mark).getVisibility());
        assertEquals("0:03", ((TextView) cell.findViewById(R.id.item_album_tv_duration)).getText().toString());
    }

    @Test
    public void videoWithoutAnExtensionGetsItsThumbnail() throws Exception {
        // A name with no dot keeps its whole name before the suffix, so clip gives
        // clip_thumbnail.jpg.
        File video = new File(mCameraDir, "clip");
        mCameraDir.mkdirs();
        Files.write(video.toPath(), new byte[]{1, 2, 3});
        frame(video.getPath(), 64, 48);
        JsFunction callback = new JsFunction();
        call("pictureSelectWithCallback", callback);
        // Skips the grid: the video path is handed straight to the result handling as a RESULT_OK
        // answer, so the file never needs to be inserted into the media store.
        mContext.onActivityResult(PictureSelectManager.REQUEST_CODE, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("videoPaths", new ArrayList<>(Arrays.asList(video.getPath()))));
        assertEquals(new File(mActivity.getFilesDir(), "teldelin/media/clip_thumbnail.jpg").getPath(),
                ((Map) result(callback).get("content")).get("localPicPath"));
    }

    @Test
    public void takesAPhotoOrBothSidesOfAnIdCroppedToTheFrameOrOneFile() throws Exception {
        // "photo": no video tab, a photo on the photo tab
        JsFunction callback = new JsFunction();
        // The first argument picks the mode; photo hides the parent of the video tab button.
        PictureSelectActivity activity = call("imagePickWithType", "photo", callback);
        assertEquals(View.GONE, ((View) activity.findViewById(R.id.btn_take_video).getParent()).getVisibility());
        activity.findViewById(R.id.btn_take_photo).performClick();
        // Runs what the tab switch queued on the main looper before the camera is used.
        ReactTestSupport.idle();
        capture(activity);
        finish(activity);
        Map photo = (Map) content(callback).get(0);
        // Captured photos are saved under the app's files dir in teldelin/media.
        assertEquals(true, ((String) photo.get("localPath")).startsWith(mActivity.getFilesDir() + "/teldelin/media/"));
        // A whole captured frame reports 400x300, the size the two ID sides are checked against
        // below.
        assertEquals(Arrays.asList(400.0, 300.0), Arrays.asList(photo.get("width"), photo.get("height")));

        // ID mode hides the bottom tabs and needs two captures; the tip text moves to the second
        // side after the first capture, and the activity stays open until the second.
        activity = call("imagePickWithType", "id", callback);
        assertEquals(View.GONE, activity.findViewById(R.id.bottom_tab).getVisibility());
        TextView tip = (TextView) activity.findViewById(R.id.take_photo_cover_tip_0);
        assertEquals("拍摄身份证人像面", tip.getText().toString());
        capture(activity);
        assertEquals("拍摄身份证国徽面", tip.getText().toString());
        assertEquals(false, activity.isFinishing());
        Thread.sleep(1000); // the photo file is named by the second
        capture(activity);
        finish(activity);
        List content = content(callback);
        assertEquals(2, content.size());
        // Distinct paths show that the one-second pause kept the second capture from reusing the
        // first capture's name.
        assertNotEquals(((Map) content.get(0)).get("localPath"), ((Map) content.get(1)).get("localPath"));
        for (Object side : content) {
            // cut out of the 400x300 picture by the frame
            assertEquals(true, (Double) ((Map) side).get("width") < 400 && (Double) ((Map) side).get("height") < 300);
        }

        // File mode shows no cover tip and returns after a single capture, giving a list of one.
        activity = call("imagePickWithType", "file", callback);
        assertEquals(View.GONE, activity.findViewById(R.id.take_photo_cover_tip_0).getVisibility());
        capture(activity);
        finish(activity);
        assertEquals(1, content(callback).size());
    }

    @Test
    public void recordsAVideoThePreviewConfirms() throws Exception {
        JsFunction callback = new JsFunction();
        PictureSelectActivity activity = call("pictureSelectWithCallback", callback);
        activity.findViewById(R.id.btn_take_video).performClick();
        ReactTestSupport.idle();
        surface((SurfaceView) activity.findViewById(R.id.take_photo_camera_preview), true);
        View capture = activity.findViewById(R.id.take_video_btn_capture);
        capture.performClick();
        // The tabs are hidden while recording.
        assertEquals(View.GONE, activity.findViewById(R.id.bottom_tab).getVisibility());
        // Both the looper clock and real time are moved on before the stop click, the real time
        // past the shortest allowed video.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Thread.sleep(1100); // longer than the shortest video
        capture.performClick();

        // Stopping opens PreviewVideoActivity, with the recorded file's path in videoPath.
        PreviewVideoActivity preview = open(activity, PreviewVideoActivity.class);
        String path = preview.getIntent().getStringExtra("videoPath");
        Files.write(Paths.get(path), new byte[]{1, 2, 3}); // Robolectric's recorder writes nothing
        // A portrait 48x64 frame, so the width that comes back is 48.
        frame(path, 48, 64);
        preview.findViewById(R.id.preview_video_btn_use).performClick();
        // The preview's result is fed back to the picker by hand, with the preview's own intent as
        // data because that intent carries videoPath.
        shadowOf(activity).receiveResult(preview.getIntent(), shadowOf(preview).getResultCode(), null);
        finish(activity);
        assertEquals(Arrays.asList(2.0, path, 48.0), Arrays.asList(result(callback).get("cat"),
                ((Map) result(callback).get("content")).get("localVideoPath"),
                ((Map) result(callback).get("content")).get("width")));
    }

    @Test
    public void singlePickReplacesAPreselectedPictureOfAnotherAlbum() throws Exception {
        // other lies in a sibling folder, an album other than the camera's.
        File other = writeJpeg(new File(mCameraDir.getParentFile(), "Other/o.jpg"), 20, 20);
        File picture = writeJpeg(new File(mCameraDir, "a.jpg"), 40, 30);
        insert(other, null);
        insert(picture, null);
        // maxNum 1 makes this a single pick, and other starts out selected.
        Intent intent = new Intent().putExtra("maxNum", 1)
                .putStringArrayListExtra("imagePaths", new ArrayList<>(Arrays.asList(other.getPath())));
        // Built straight from the intent without the module, so the result is read from the
        // activity's shadow rather than from a callback.
        PictureSelectActivity activity = Robolectric.buildActivity(PictureSelectActivity.class, intent).setup().get();
        grid(activity, R.id.album_gv_images).getChildAt(0).performClick();
        activity.findViewById(R.id.album_btn_done).performClick();
        // Picking a.jpg while the one slot is held by other replaces other instead of being
        // refused.
        assertEquals(Arrays.asList(picture.getPath()), shadowOf(activity).getResultIntent().getStringArrayListExtra("imagePaths"));
    }

    @Test
    public void closingTheCameraTabsCancelsAndKeepsThePreviousPick() throws Exception {
        // This first pick is what each cancel below must leave untouched.
        File picture = writeJpeg(new File(mCameraDir, "a.jpg"), 40, 30);
        insert(picture, null);
        PictureSelectActivity activity = call("pictureSelectWithCallback", new JsFunction());
        grid(activity, R.id.album_gv_images).getChildAt(0).performClick();
        activity.findViewById(R.id.album_btn_done).performClick();
        finish(activity);

        // Each row is a camera tab and its close button; a 0 means leaving the video tab with the
        // back key instead.
        int[][] tabsAndCloses = {{R.id.btn_take_photo, R.id.take_photo_btn_close},
                {R.id.btn_take_video, R.id.take_video_btn_close}, {R.id.btn_take_video, 0}};
        for (int[] tabAndClose : tabsAndCloses) {
            JsFunction callback = new JsFunction();
            activity = call("pictureSelectWithCallback", callback);
            activity.findViewById(tabAndClose[0]).performClick();
            ReactTestSupport.idle();
            if (tabAndClose[1] != 0) {
                activity.findViewById(tabAndClose[1]).performClick();
            } else {
                activity.onBackPressed();
            }
            // Every way out of a camera tab cancels the picker.
            assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
            finish(activity);
            // A cancelled picker never calls back.
            assertEquals(0, callback.calls.size());
        }
        activity = call("pictureSelectWithCallback", new JsFunction());
        // The earlier pick survives all three cancels and is offered again.
        assertEquals(Arrays.asList(picture.getPath()), activity.getIntent().getStringArrayListExtra("imagePaths"));
    }

    @Test
    public void previewVideoManagerShowsTheOptionsAndAnswersWhetherConfirmed() throws Exception {
        File video = new File(mActivity.getFilesDir(), "v.mp4");
        Files.write(video.toPath(), new byte[]{1, 2, 3});
        WritableMap options = Arguments.createMap();
        options.putString("title", "视频");
        options.putString("actionBarColor", "#000000");
        options.putString("conformButtonTitle", "发送");
        options.putString("buttonColor", "#E62116");
        options.putBoolean("showActionBar", true);
        // Runs once confirming with the use button and once leaving by the back arrow.
        for (boolean confirm : new boolean[]{true, false}) {
            JsFunction callback = new JsFunction();
            mHost.call("PreviewVideoManager", "previewVideoWithPath", video.getPath(), options, callback);
            PreviewVideoActivity preview = open(mActivity, PreviewVideoActivity.class);
            Button use = (Button) preview.findViewById(R.id.preview_video_btn_use);
            TextView title = (TextView) preview.findViewById(R.id.preview_video_tv_title);
            // The button takes its text and color from options (#E62116 is read as opaque
            // 0xFFE62116); the title view stays invisible while the action bar shows.
            assertEquals(Arrays.asList("发送", 0xFFE62116, "视频", View.INVISIBLE, View.VISIBLE),
                    Arrays.asList(use.getText().toString(), use.getCurrentTextColor(), title.getText().toString(),
                            title.getVisibility(), preview.findViewById(R.id.preview_video_action_bar).getVisibility()));
            preview.findViewById(confirm ? R.id.preview_video_btn_use : R.id.preview_video_btn_back_arrow)
                    .performClick();
            deliver(preview, PreviewVideoManager.REQUEST_CODE);
            // The callback's only argument is whether the video was confirmed.
            assertEquals(Arrays.asList((Object) confirm), callback.last());
        }
    }
}
