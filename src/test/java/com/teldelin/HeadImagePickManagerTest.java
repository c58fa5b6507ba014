/*
 * Robolectric tests of the head-image picker and cropper modules, both called by name through the
 * JavaScript host. album() seeds one JPEG, calls a picker method and opens the album screen it
 * started, checking that the screen asks for a single picture and no videos. cropIntent() and
 * crop() take the uCrop request the module started and check its aspect ratio and input file.
 * crop() then writes an output at the requested place and reports success to the React context.
 * path() and assertCropperResult() read the callback's result after each step, so every assertion
 * looks at the answer to the call just made.
 */
package com.teldelin;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;

import com.facebook.react.bridge.JavaScriptHost.JsFunction;
import com.teldelin.image.AlbumActivity;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;
import com.yalantis.ucrop.model.AspectRatio;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** HeadImagePickManager (with the album screen) and HeadImageCropperManager, both cropping with uCrop. */
public class HeadImagePickManagerTest extends MediaTestSupport {

    /**
     * Each call writes a 40x30 a.jpg into the camera dir and inserts it before the picker is
     * called, so the album always has that picture to show.
     */
    private AlbumActivity album(String method, Object... args) throws Exception {
        insert(writeJpeg(new File(mCameraDir, "a.jpg"), 40, 30), null);
        mHost.call("HeadImagePickManager", method, args);
        AlbumActivity album = open(mActivity, AlbumActivity.class);
        // maxNum defaults to 0 and showVideo to true in these reads, so the check passes only if
        // the intent sets both, to 1 and false.
        assertEquals(Arrays.asList(1, false), Arrays.asList(album.getIntent().getIntExtra("maxNum", 0),
                album.getIntent().getBooleanExtra("showVideo", true)));
        return album;
    }

    private String path(JsFunction callback) {
        return (String) result(callback).get("path");
    }

    /**
     * Reads a Uri extra as a file path; an absent extra throws NullPointerException and so fails
     * the test.
     */
    private static File file(Intent intent, String uriExtra) {
        return new File(((Uri) intent.getParcelableExtra(uriExtra)).getPath());
    }

    /** The crop uCrop was started for (its aspect checked, the screen started as declared). */
    private Intent cropIntent(float x, float y) {
        // The request is taken from the main activity's queue of started-for-result intents, and
        // only the first aspect-ratio option is checked.
        Intent intent = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        AspectRatio ratio = (AspectRatio) intent.getParcelableArrayListExtra(
                UCrop.Options.EXTRA_ASPECT_RATIO_OPTIONS).get(0);
        assertEquals(Arrays.asList(x, y), Arrays.asList(ratio.getAspectRatioX(), ratio.getAspectRatioY()));
        Robolectric.buildActivity(UCropActivity.class, intent).setup();
        return intent;
    }

    /** uCrop crops that source and writes its output. */
    private String crop(File source, float x, float y) throws Exception {
        Intent intent = cropIntent(x, y);
        assertEquals(source, file(intent, UCrop.EXTRA_INPUT_URI));
        // uCrop does no cropping here: the test writes a 30x30 JPEG at the output Uri, then
        // reports RESULT_OK with an empty intent under 10003.
        String output = writeJpeg(file(intent, UCrop.EXTRA_OUTPUT_URI), 30, 30).getPath();
        mContext.onActivityResult(10003, Activity.RESULT_OK, new Intent());
        return output;
    }

    @Test
    public void picksFromTheAlbumOrItsCameraCell() throws Exception {
        JsFunction callback = new JsFunction();
        AlbumActivity album = album("imagePickHideCamera", false, false, callback);
        GridView grid = grid(album, R.id.activity_album_gv_images);
        assertEquals(View.VISIBLE, grid.getChildAt(0).findViewById(R.id.item_album_iv_camera).getVisibility());
        // Child 0 is the camera cell, so child 1 is the a.jpg just inserted.
        grid.getChildAt(1).performClick();
        album.findViewById(R.id.activity_album_btn_send).performClick();
        deliver(album, 10002);
        assertEquals(new File(mCameraDir, "a.jpg").getPath(), path(callback));

        // the camera cell: the camera app writes where it is told
        album = album("imagePickHideCamera", false, false, callback);
        grid(album, R.id.activity_album_gv_images).getChildAt(0).performClick();
        // The camera intent is started by the album screen, not by the main activity, so it is
        // read from the album's shadow.
        Intent camera = shadowOf(album).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        File photo = writeJpeg(file(camera, MediaStore.EXTRA_OUTPUT), 20, 20);
        // The result data is null, so the album must already know the EXTRA_OUTPUT path it gave
        // the camera.
        shadowOf(album).receiveResult(camera, Activity.RESULT_OK, null);
        deliver(album, 10002);
        assertEquals(photo.getPath(), path(callback));

        // also when the album screen was recreated while the camera app was in front
        album = album("imagePickHideCamera", false, false, callback);
        grid(album, R.id.activity_album_gv_images).getChildAt(0).performClick();
        camera = shadowOf(album).getNextStartedActivityForResult().intent;
        Bundle state = new Bundle();
        // onSaveInstanceState is protected, so it is called by reflection; the new album is built
        // only from that bundle and the old intent, so the photo path must survive through the
        // saved state.
        ReflectionHelpers.callInstanceMethod(album, "onSaveInstanceState", ClassParameter.from(Bundle.class, state));
        album = Robolectric.buildActivity(AlbumActivity.class, album.getIntent()).setup(state).get();
        photo = writeJpeg(file(camera, MediaStore.EXTRA_OUTPUT), 20, 20);
        shadowOf(album).receiveResult(camera, Activity.RESULT_OK, null);
        deliver(album, 10002);
        assertEquals(photo.getPath(), path(callback));
    }

    @Test
    public void picksWithoutTheCameraCellAndCropsAtTheScale() throws Exception {
        JsFunction callback = new JsFunction();
        // With true, true the camera icon is hidden, and 1.5 is the crop scale: the crop is
        // expected at 15:10, which is 1.5.
        AlbumActivity album = album("imagePickHideCameraWithScale", true, true, 1.5, callback);
        View cell = grid(album, R.id.activity_album_gv_images).getChildAt(0);
        assertEquals(View.GONE, cell.findViewById(R.id.item_album_iv_camera).getVisibility());
        cell.performClick();
        album.findViewById(R.id.activity_album_btn_send).performClick();
        deliver(album, 10002);
        // crop() returns the path it wrote, so the callback must answer the cropped file, not
        // a.jpg.
        assertEquals(crop(new File(mCameraDir, "a.jpg"), 15, 10), path(callback));
    }

    @Test
    public void capturesAPictureAndCropsItOrCancels() throws Exception {
        JsFunction callback = new JsFunction();
        // With true the capture is followed by a 1:1 uCrop; the result below has null data, so the
        // module must use the output path it gave the camera.
        mHost.call("HeadImagePickManager", "caputrePictureIsEditor", true, callback);
        Intent camera = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        File photo = writeJpeg(file(camera, MediaStore.EXTRA_OUTPUT), 40, 40);
        Thread.sleep(1000); // the crop's file is named by the second
        mContext.onActivityResult(10001, Activity.RESULT_OK, null);
        assertEquals(crop(photo, 1, 1), path(callback));

        // With false and a cancelled capture, no crop is started and the callback's path is null.
        mHost.call("HeadImagePickManager", "caputrePictureIsEditor", false, callback);
        mContext.onActivityResult(10001, Activity.RESULT_CANCELED, null);
        assertEquals(null, path(callback));
    }

    private void assertCropperResult(JsFunction callback, boolean isEditor, String originalPath, String newPath) {
        assertEquals(Arrays.asList(isEditor, originalPath, newPath), Arrays.asList(result(callback).get("isEditor"),
                result(callback).get("originalPath"), result(callback).get("newPath")));
    }

    @Test
    public void cropperCropsAPrivatePictureOverItsOriginal() throws Exception {
        // The picture sits under the app's private files dir, which is why the copy checked below
        // is needed.
        File picture = writeJpeg(new File(mActivity.getFilesDir(), "teldelin/media/head.jpg"), 40, 30);
        JsFunction callback = new JsFunction();
        mHost.call("HeadImageCropperManager", "headImageCropperWithPath", picture.getPath(), true, callback);
        Intent intent = cropIntent(10, 10);
        // uCrop can't read the private files: it gets a copy in the external cache
        File source = file(intent, UCrop.EXTRA_INPUT_URI);
        // Same parent and same length show that the input is a full copy of the original placed in
        // the external cache.
        assertEquals(Arrays.asList(mActivity.getExternalCacheDir(), picture.length()),
                Arrays.asList(source.getParentFile(), source.length()));
        File output = writeJpeg(file(intent, UCrop.EXTRA_OUTPUT_URI), 30, 30);
        mContext.onActivityResult(10003, Activity.RESULT_OK, new Intent());
        // newPath equals originalPath: the crop is written over the original, which now decodes 30
        // wide, while uCrop's own output file is removed.
        assertCropperResult(callback, true, picture.getPath(), picture.getPath());
        assertEquals(Arrays.asList(30, false), Arrays.asList(BitmapFactory.decodeFile(picture.getPath()).getWidth(),
                output.exists()));
    }

    @Test
    public void cropperCutOffCancelledOrWithoutAPictureAnswersTheOriginal() throws Exception {
        File picture = writeJpeg(new File(mCameraDir, "head.jpg"), 40, 30);
        JsFunction callback = new JsFunction();
        // Scale 0.5 is expected to give a 5:10 crop.
        mHost.call("HeadImageCropperManager", "cutOffHeadImageCropperWithPath", picture.getPath(), false, 0.5,
                callback);
        cropIntent(5, 10);
        // A cancelled crop answers the original path as both originalPath and newPath, with
        // isEditor false as passed in.
        mContext.onActivityResult(10003, Activity.RESULT_CANCELED, null);
        assertCropperResult(callback, false, picture.getPath(), picture.getPath());

        // no picture: answered at once with that path, not the previous call's
        mHost.call("HeadImageCropperManager", "headImageCropperWithPath", "", false, callback);
        assertCropperResult(callback, false, "", "");
        assertEquals(null, shadowOf(mActivity).getNextStartedActivityForResult());
    }
}
