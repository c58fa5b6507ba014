package com.teldelin;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;

import com.facebook.react.bridge.JavaScriptHost;
import com.facebook.react.bridge.JavaScriptHost.JsFunction;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.teldelin.image.AlbumActivity;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;
import com.yalantis.ucrop.model.AspectRatio;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.Arrays;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HeadImagePickManagerTest {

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
            return new NativeModule[]{new HeadImagePickManager(context, mActivity)};
        });
        mPicture = MediaTestSupport.writeJpeg(new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM), "Camera/a.jpg"), 40, 30);
        MediaTestSupport.insert(mPicture, null);
    }

    private AlbumActivity openAlbum() {
        Intent intent = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        assertEquals(Arrays.asList(1, false), Arrays.asList(intent.getIntExtra("maxNum", 0),
                intent.getBooleanExtra("showVideo", true)));
        return Robolectric.buildActivity(AlbumActivity.class, intent).setup().get();
    }

    private GridView grid(Activity activity) throws Exception {
        final GridView grid = (GridView) activity.findViewById(R.id.activity_album_gv_images);
        MediaTestSupport.waitFor(() -> {
            grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            grid.layout(0, 0, 480, 800);
            return grid.getChildCount() > 0;
        });
        return grid;
    }

    private void deliver(Activity activity, int requestCode) {
        ShadowActivity shadow = shadowOf(activity);
        mContext.onActivityResult(requestCode, shadow.getResultCode(), shadow.getResultIntent());
    }

    private String path(JsFunction callback) {
        return (String) ((Map) callback.last().get(0)).get("path");
    }

    /** The crop uCrop was started for: checks its source and aspect, writes its output, returns its path. */
    private String crop(String source, float x, float y) throws Exception {
        Intent intent = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        assertEquals(UCropActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(Uri.fromFile(new File(source)), intent.getParcelableExtra(UCrop.EXTRA_INPUT_URI));
        AspectRatio ratio = (AspectRatio) intent.getParcelableArrayListExtra(
                UCrop.Options.EXTRA_ASPECT_RATIO_OPTIONS).get(0);
        assertEquals(Arrays.asList(x, y), Arrays.asList(ratio.getAspectRatioX(), ratio.getAspectRatioY()));
        Robolectric.buildActivity(UCropActivity.class, intent).setup(); // its theme is declared
        String output = ((Uri) intent.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI)).getPath();
        MediaTestSupport.writeJpeg(new File(output), 30, 30);
        mContext.onActivityResult(10003, Activity.RESULT_OK, new Intent());
        return output;
    }

    @Test
    public void picksFromTheAlbumOrItsCameraCell() throws Exception {
        JsFunction callback = new JsFunction();
        mHost.call("HeadImagePickManager", "imagePickHideCamera", false, false, callback);
        AlbumActivity album = openAlbum();
        GridView grid = grid(album);
        assertEquals(View.VISIBLE, grid.getChildAt(0).findViewById(R.id.item_album_iv_camera).getVisibility());
        grid.getChildAt(1).performClick();
        album.findViewById(R.id.activity_album_btn_send).performClick();
        deliver(album, 10002);
        assertEquals(mPicture.getPath(), path(callback));

        // the camera cell: the camera app writes where it is told
        mHost.call("HeadImagePickManager", "imagePickHideCamera", false, false, callback);
        album = openAlbum();
        grid(album).getChildAt(0).performClick();
        Intent camera = shadowOf(album).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        File photo = MediaTestSupport.writeJpeg(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))
                .getPath()), 20, 20);
        shadowOf(album).receiveResult(camera, Activity.RESULT_OK, null);
        deliver(album, 10002);
        assertEquals(photo.getPath(), path(callback));
    }

    @Test
    public void picksWithoutTheCameraCellAndCropsAtTheScale() throws Exception {
        JsFunction callback = new JsFunction();
        mHost.call("HeadImagePickManager", "imagePickHideCameraWithScale", true, true, 1.5, callback);
        AlbumActivity album = openAlbum();
        View cell = grid(album).getChildAt(0);
        assertEquals(View.GONE, cell.findViewById(R.id.item_album_iv_camera).getVisibility());
        cell.performClick();
        album.findViewById(R.id.activity_album_btn_send).performClick();
        deliver(album, 10002);
        assertEquals(crop(mPicture.getPath(), 15, 10), path(callback));
    }

    @Test
    public void capturesAPictureAndCropsItOrCancels() throws Exception {
        JsFunction callback = new JsFunction();
        mHost.call("HeadImagePickManager", "caputrePictureIsEditor", true, callback);
        Intent camera = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        String photo = ((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath();
        MediaTestSupport.writeJpeg(new File(photo), 40, 40);
        Thread.sleep(1000); // the crop's file is named by the second
        mContext.onActivityResult(10001, Activity.RESULT_OK, null);
        assertEquals(crop(photo, 1, 1), path(callback));

        mHost.call("HeadImagePickManager", "caputrePictureIsEditor", false, callback);
        mContext.onActivityResult(10001, Activity.RESULT_CANCELED, null);
        assertEquals(null, path(callback));
    }
}
