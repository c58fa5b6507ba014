/*
 * Base class for Robolectric media tests that sets up a fake device before each test. It mounts
 * external storage, registers an in-memory media store under the MediaStore authority, and adds
 * one back camera turned 90 degrees. It then starts a React host with four media modules on a new
 * activity. Subclasses drive those modules with helpers that open the screen a module launched for
 * result, send that screen's result back through the React context, and read a callback's map.
 * Other helpers wait for an album grid to fill, write JPEG files, insert media rows and fire
 * preview surface callbacks. The JpegCamera shadow, applied through the class's Config, makes
 * takePicture hand back a real, decodable JPEG.
 */
package com.teldelin;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.GridView;

import com.facebook.react.bridge.JavaScriptHost;
import com.facebook.react.bridge.JavaScriptHost.JsFunction;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/** The media modules on a React context, a media store, Robolectric's camera, pictures, for the media tests. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaTestSupport.JpegCamera.class)
public abstract class MediaTestSupport {

    protected Activity mActivity;
    /**
     * Assigned inside the module factory passed to ReactTestSupport.start, not directly by setUp;
     * deliver forwards activity results through it.
     */
    protected ReactApplicationContext mContext;
    protected JavaScriptHost mHost;
    /**
     * DCIM/Camera in public external storage. setUp does not create it, but writeJpeg makes
     * missing parent directories.
     */
    protected File mCameraDir;

    /** A media store holding the rows a test inserts (Robolectric has none). */
    public static class MediaProvider extends ContentProvider {
        /**
         * Rows are keyed by URI path only. Images and videos, inserted under different content
         * URIs, land in separate lists, and every query on a path sees all of that path's rows.
         */
        private final Map<String, List<ContentValues>> mRows = new HashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Selection, arguments and sort order are ignored. Rows come back in insertion order,
            // and any projected column a row lacks reads as null.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (ContentValues values : rows(uri)) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    row[i] = values.get(projection[i]);
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Returns the table URI, not a per-row URI, so the returned URI does not tell rows
            // apart.
            rows(uri).add(values);
            return uri;
        }

        private List<ContentValues> rows(Uri uri) {
            // The list is created on the first insert or query of a path, so querying a path with
            // nothing inserted gives an empty cursor.
            return mRows.computeIfAbsent(uri.getPath(), path -> new ArrayList<>());
        }

        /** MediaStore.scanFile (a camera intent's output file is scanned): the file stays a file here. */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            // The method name and extras are not checked, so every call on this provider answers
            // with the arg read as a file path.
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Deleting and updating change nothing and report zero rows.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Robolectric's camera, handing a real JPEG of 400x300 to the jpeg callback. */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                Camera.PictureCallback jpeg) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // A blank 400x300 bitmap at quality 90, so the bytes decode to exactly 400x300.
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            // Runs synchronously on the caller's thread with a null Camera argument. The shutter
            // and raw callbacks are never invoked.
            jpeg.onPictureTaken(out.toByteArray(), null);
        }
    }

    @Before
    public void setUpMediaAndModules() {
        // Code that checks the storage state before using public directories sees it as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // One MediaProvider instance now answers every MediaStore content URI in the test, images
        // and videos alike.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        // Camera id 0 reports a back-facing sensor with orientation 90 to any code reading its
        // CameraInfo.
        ShadowCamera.addCameraInfo(0, back);
        mCameraDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        mActivity = Robolectric.setupActivity(Activity.class);
        mHost = ReactTestSupport.start(mActivity, context -> {
            mContext = context;
            // The two pickers and the cropper also receive the activity; the other two modules get
            // only the context.
            return new NativeModule[]{new PictureSelectManager(context), new HeadImagePickManager(context, mActivity),
                    new HeadImageCropperManager(context, mActivity), new PreviewVideoManager(context)};
        });
    }

    /** Opens the screen that activity started, as the system does. */
    protected static <T extends Activity> T open(Activity from, Class<T> screen) {
        // Consumes the next recorded start-for-result, so two calls read two successive launches.
        // With none pending the lookup yields null and this throws.
        Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
        // setup runs the lifecycle through resume, so the returned screen's views already exist.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Hands the finished screen's result to the modules, as React Native forwards it. */
    protected void deliver(Activity activity, int requestCode) {
        ShadowActivity shadow = shadowOf(activity);
        // Passes whatever code and intent the screen last set with setResult; requestCode must
        // match what the module used to start it.
        mContext.onActivityResult(requestCode, shadow.getResultCode(), shadow.getResultIntent());
    }

    protected static Map result(JsFunction callback) {
        // last() is null before the callback is first called, as the await loops in the other
        // tests rely on, so calling this too early throws. The cast to Map is unchecked.
        return (Map) callback.last().get(0);
    }

    /** An album grid once the media store scan (loaders on background threads) has filled it. */
    protected static GridView grid(Activity activity, int id) throws Exception {
        GridView grid = (GridView) activity.findViewById(id);
        // Each round idles the main looper, sleeps 10 ms and forces a 480x800 layout. Children
        // only exist after the grid is laid out with data, so the measure and layout are needed on
        // every round.
        for (int i = 0; grid.getChildCount() == 0; i++) {
            // Fails after 1001 rounds, roughly ten seconds of sleeping.
            if (i > 1000) {
                throw new AssertionError("no pictures");
            }
            ReactTestSupport.idle();
            Thread.sleep(10);
            grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            grid.layout(0, 0, 480, 800);
        }
        return grid;
    }

    public static File writeJpeg(File file, int width, int height) throws Exception {
        // mkdirs lets tests write into DCIM/Camera or other folders that do not exist yet.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        return file;
    }

    /** Puts a picture (duration null) or a video row for the file into the media store. */
    public static void insert(File file, Integer duration) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.Video.Media.DURATION, duration);
        // A null duration both chooses the images URI and is stored in the DURATION column. For
        // example, insert(f, 5000) files a video row with duration 5000 under the video path,
        // while insert(f, null) files a picture row.
        RuntimeEnvironment.getApplication().getContentResolver().insert(duration == null
                ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI : MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
    }

    /** Creates (or destroys) the surface of a camera preview, as the window does when it is shown (or hidden). */
    public static void surface(SurfaceView view, boolean created) {
        // Every callback registered on the fake holder is called in registration order with the
        // view's own holder; with none registered this does nothing.
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            if (created) {
                callback.surfaceCreated(view.getHolder());
            } else {
                callback.surfaceDestroyed(view.getHolder());
            }
        }
    }
}
