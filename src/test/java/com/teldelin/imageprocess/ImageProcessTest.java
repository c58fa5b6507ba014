/*
 * Checks that the image editor, opened on a JPEG path with ONLY_TAG, turns the picture upright by
 * its EXIF orientation and scales it down. load writes a blank JPEG of a given size to the cache
 * directory, tags its orientation and starts the activity. It then polls getImage until it is
 * non-null, because the image appears asynchronously.
 */
package com.teldelin.imageprocess;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;

import com.teldelin.ReactTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class ImageProcessTest {

    private static Bitmap load(int width, int height, int orientation) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "exif.jpg");
        FileOutputStream os = new FileOutputStream(file);
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, os);
        os.close();
        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        Intent intent = new Intent().putExtra(ImageProcess.IMG_PATH, file.getAbsolutePath())
                .putExtra(ImageProcess.ONLY_TAG, true);
        ImageProcess editor = Robolectric.buildActivity(ImageProcess.class, intent).setup().get();
        while (editor.getImage() == null) {
            Thread.sleep(10);
        }
        ReactTestSupport.idle();
        return editor.getImage();
    }

    @Test
    public void exifRotatedPicturesAreTurnedUprightAndScaledDown() throws Exception {
        Bitmap large = load(3000, 1000, ExifInterface.ORIENTATION_ROTATE_90);
        // A 3000×1000 picture turned 90° stands 1000 wide and 3000 high. Its height is scaled to
        // MAX_SIZE, and the width keeps the one-third ratio, which the test pins at 682.
        assertEquals(682, large.getWidth());
        assertEquals(ImageProcess.MAX_SIZE, large.getHeight());

        // A 180° turn maps the corner (40, 20) to (-40, -20), so the matrix is checked to rotate
        // about the origin with no added translation.
        Matrix turn = shadowOf(load(40, 20, ExifInterface.ORIENTATION_ROTATE_180)).getCreatedFromMatrix();
        float[] corner = {40, 20};
        turn.mapPoints(corner);
        assertEquals(-40f, corner[0], 0.01f);
        assertEquals(-20f, corner[1], 0.01f);
    }
}
