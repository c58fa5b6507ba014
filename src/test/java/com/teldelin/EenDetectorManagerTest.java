/*
 * Robolectric tests for the detector module called through the React test host. One checks that a
 * photo with a face resolves to a list holding one rectangle normalised to the image size. The
 * other checks the reject messages, that a non-image resolves to null, and that the private
 * parseResult gives null for a face entry without a position.
 */
package com.teldelin;

import android.app.Activity;

import com.facebook.react.bridge.JavaScriptHost;
import com.facebook.react.bridge.JavaScriptHost.JsPromise;
import com.facebook.react.bridge.NativeModule;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EenDetectorManagerTest {

    private JavaScriptHost mHost;

    @Before
    public void setUp() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        mHost = ReactTestSupport.start(activity, context -> new NativeModule[]{new EenDetectorManager(context)});
    }

    /**
     * The call answers from another thread, so this polls up to 500 × 20 ms = 10 s until the
     * promise resolves or rejects. It returns the promise either way, leaving callers to read
     * whichever side was filled.
     */
    private JsPromise detect(String type, String path) throws InterruptedException {
        JsPromise promise = new JsPromise();
        mHost.call("EenDetectorManager", "detectorWithType", type, path, promise);
        for (int i = 0; i < 500 && promise.resolve.last() == null && promise.reject.last() == null; i++) {
            Thread.sleep(20);
        }
        return promise;
    }

    @Test
    public void faceInAPhotoResolvesItsNormalisedRectangle() throws Exception {
        // opencv-doc's photo of Messi (548x342): his face is about 81 pixels square at (246, 64)
        List faces = (List) detect("Face", "/usr/share/doc/opencv-doc/examples/data/messi5.jpg").resolve.last().get(0);
        assertEquals(1, faces.size());
        Map face = (Map) faces.get(0);
        // Each pixel value is divided by the matching image side. For example, left is 246 / 548 ≈
        // 0.449, and the 0.03 tolerance allows about 16 pixels across.
        double[] expected = {246 / 548.0, 64 / 342.0, 81 / 548.0, 81 / 342.0};
        String[] keys = {"left", "top", "width", "height"};
        for (int i = 0; i < keys.length; i++) {
            assertEquals(keys[i], expected[i], ((Number) face.get(keys[i])).doubleValue(), 0.03);
        }
    }

    @Test
    public void missingFileAndUnsupportedTypeRejectAndANonPictureAnswersNull() throws Exception {
        // The type check comes before any file check, so the path here does not matter.
        assertEquals("Text does not support on android.", message(detect("Text", "/x")));
        assertEquals("file path is null.", message(detect("Face", "")));
        assertEquals("file does not exist.", message(detect("Face", "/nothing/here.jpg")));
        File text = File.createTempFile("notes", ".txt");
        Files.write(text.toPath(), "no picture".getBytes());
        // Unreadable image content resolves rather than rejects, with a single null value.
        assertEquals(Collections.singletonList(null), detect("Face", text.getPath()).resolve.last());
        // a face entry without its position is an answer that can't be read, as unparseable JSON is
        Method parse = EenDetectorManager.class.getDeclaredMethod("parseResult", String.class);
        parse.setAccessible(true);
        assertNull(parse.invoke(null, "{\"face\":[{\"position\":{\"left\":1,\"top\":2,\"right\":3,"
                + "\"bottom\":4}},{}]}"));
    }

    /**
     * Reads the "message" field of the map passed to the last reject.
     */
    private static String message(JsPromise promise) {
        return (String) ((Map) promise.reject.last().get(0)).get("message");
    }
}
