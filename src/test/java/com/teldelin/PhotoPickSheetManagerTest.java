/*
 * Tests the photo pick action sheet through the React host. A test content provider under the
 * MediaStore authority serves the images the test inserts, each backed by a real JPEG file in a
 * DCIM folder. The module shows PhotoPickActionSheet as a fragment on the activity, and the tests
 * click its views and read what the JsFunction callback got. The index in each result names the
 * answer: 0 albums, 1 camera, -2 cancel, and -1 for sending the selected photos, which come as a
 * content list with path and size.
 */
package com.teldelin;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.widget.Button;

import com.facebook.react.bridge.JavaScriptHost;
import com.facebook.react.bridge.JavaScriptHost.JsFunction;
import com.facebook.react.bridge.NativeModule;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * Native graphics give the written JPEGs real dimensions for the module to read back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoPickSheetManagerTest {

    /** The media store's images table as far as CursorLoader reads it: the rows the test inserts. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Unlike MediaTestSupport's provider, rows are not keyed by URI: every query returns every
         * inserted row, whatever its URI or selection.
         */
        private final List<ContentValues> mRows = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (ContentValues row : mRows) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    values[i] = row.get(projection[i]);
                }
                cursor.addRow(values);
            }
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            mRows.add(values);
            // The row count is appended as a 1-based id; for example, the second insert returns
            // the table URI ending in /2.
            return Uri.withAppendedPath(uri, String.valueOf(mRows.size()));
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri u) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    private Activity mActivity;
    private JavaScriptHost mHost;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        mActivity = Robolectric.setupActivity(Activity.class);
        mHost = ReactTestSupport.start(mActivity, context -> new NativeModule[]{new PhotoPickSheetManager(context)});
    }

    private File photo(String folder, String name, int width, int height, long modified) throws Exception {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), folder);
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Only the relative order matters: the larger value makes IMG_2 the newest picture, which
        // the test expects at position 0.
        file.setLastModified(modified);
        ContentValues values = new ContentValues();
        // Only the path and display name are stored, so width and height must come from the file
        // itself.
        values.put(MediaStore.Images.Media.DATA, file.getPath());
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        mActivity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        return file;
    }

    private Dialog sheet(JsFunction callback) {
        mHost.call("PhotoPickSheetManager", "pickPhotoWithCallBack", callback);
        // Idling runs the pending fragment transaction, so the sheet can be found by its tag
        // afterwards.
        ReactTestSupport.idle();
        return ((PhotoPickActionSheet) mActivity.getFragmentManager().findFragmentByTag(PhotoPickActionSheet.TAG))
                .getDialog();
    }

    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        // Runs whatever the click posted before the test reads the callback.
        ReactTestSupport.idle();
    }

    private static int index(JsFunction callback) {
        // Read through Number so any numeric type the bridge passes works.
        return ((Number) ((Map) callback.last().get(0)).get("index")).intValue();
    }

    @Test
    public void photoPickedFromTheCameraFolderIsSentWithItsSize() throws Exception {
        File newest = photo("Camera", "IMG_2.jpg", 300, 200, 2000000000000L);
        photo("Camera", "IMG_1.jpg", 100, 100, 1000000000000L);
        photo("Screenshots", "S_1.png", 50, 50, 1000000000000L);
        photo("Screenshots", "S_2.png", 50, 50, 1000000000000L);
        photo("Screenshots", "S_3.png", 50, 50, 1000000000000L);
        JsFunction callback = new JsFunction();
        Dialog dialog = sheet(callback);
        RecyclerView images = (RecyclerView) dialog.findViewById(R.id.action_sheet_photo_pick_images);
        // Polls up to 300 rounds of 10 ms for the list to fill.
        for (int i = 0; i < 300 && images.getAdapter().getItemCount() == 0; i++) {
            Thread.sleep(10);
            ReactTestSupport.idle();
        }
        // Only the two Camera pictures are listed; the three Screenshots pictures are left out.
        assertEquals(2, images.getAdapter().getItemCount());
        int height = images.getLayoutParams().height;

        images.findViewHolderForAdapterPosition(0).itemView.performClick();
        ReactTestSupport.idle();
        // Selecting a picture doubles the list's height; for example, a height h becomes 2h, and
        // the albums button turns into a send button showing the count.
        assertEquals(2 * height, images.getLayoutParams().height);
        Button albums = (Button) dialog.findViewById(R.id.action_sheet_photo_pick_btn_albums);
        assertEquals("发送1张照片", albums.getText().toString());
        click(dialog, R.id.action_sheet_photo_pick_btn_albums);

        Map result = (Map) callback.last().get(0);
        // -1 marks a send, with the picked photos under content.
        assertEquals(-1, ((Number) result.get("index")).intValue());
        Map picked = (Map) ((List) result.get("content")).get(0);
        assertEquals(newest.getPath(), picked.get("localPath"));
        // The newest picture's real size, 300x200, is reported.
        assertEquals(300, ((Number) picked.get("width")).intValue());
        assertEquals(200, ((Number) picked.get("height")).intValue());
    }

    @Test
    public void buttonsAnswerAlbumCameraCancelAndANewCallCancelsTheOpenSheet() {
        JsFunction callback = new JsFunction();
        click(sheet(callback), R.id.action_sheet_photo_pick_btn_albums);
        assertEquals(0, index(callback));
        // Albums with nothing selected answers index 0 and no content.
        assertNull(((Map) callback.last().get(0)).get("content"));

        click(sheet(callback), R.id.action_sheet_photo_pick_btn_camera);
        assertEquals(1, index(callback));
        click(sheet(callback), R.id.action_sheet_photo_pick_btn_cancel);
        assertEquals(-2, index(callback));
        // Each sheet answers once, so three clicks give exactly three calls.
        assertEquals(3, callback.calls.size());

        JsFunction replaced = new JsFunction();
        sheet(replaced);
        sheet(callback);
        // Opening a sheet while one is open answers the earlier callback with cancel (-2); the new
        // sheet's callback gets nothing until it is clicked.
        assertEquals(-2, index(replaced));
        assertEquals(3, callback.calls.size());
    }
}
