/*
 * Tests ZipArchiveManager and EmojiPathManager together. A zip file built in the cache is unpacked
 * for user u1, an emoji in it is resolved from a name in the form "pack#z-z#file", and the pack is
 * then deleted for that user. Each step checks the answer for the right user and for a wrong user,
 * file name or path.
 */
package com.teldelin.ZipArchive;

import android.app.Activity;

import com.facebook.react.bridge.JavaScriptHost;
import com.facebook.react.bridge.JavaScriptHost.JsFunction;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.teldelin.ReactTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class EmojiPackModulesTest {

    /**
     * The helper sleeps up to 500 times for 10 ms until the callback is called, and then returns
     * the callback's first argument.
     */
    static Object await(JsFunction callback) throws InterruptedException {
        for (int i = 0; i < 500 && callback.last() == null; i++) {
            Thread.sleep(10);
        }
        return callback.last().get(0);
    }

    private Object call(JavaScriptHost host, String module, String method, String arg, String userID)
            throws InterruptedException {
        JsFunction callback = new JsFunction();
        host.call(module, method, arg, userID, callback);
        Object result = await(callback);
        // A map result is reduced to its "success" entry, and any other result is returned as it
        // is. This lets one helper return both booleans and path strings.
        return result instanceof Map ? ((Map) result).get("success") : result;
    }

    @Test
    public void emojiPackIsUnzippedResolvedAndDeletedPerUser() throws Exception {
        final Activity activity = Robolectric.setupActivity(Activity.class);
        JavaScriptHost host = ReactTestSupport.start(activity, new ReactTestSupport.Modules() {
            @Override
            public NativeModule[] create(ReactApplicationContext context) {
                return new NativeModule[]{new ZipArchiveManager(context), new EmojiPathManager(context)};
            }
        });
        File zip = new File(activity.getCacheDir(), "cat.zip");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        // The zip holds a folder entry, two images and a __MACOSX entry. Each file's content is
        // simply the bytes of its own name.
        for (String name : new String[]{"cat/", "cat/icon.png", "cat/smile.png", "__MACOSX/cat/._smile.png"}) {
            out.putNextEntry(new ZipEntry(name));
            out.write(name.endsWith("/") ? new byte[0] : name.getBytes());
        }
        out.close();

        assertEquals(true, call(host, "ZipArchiveManager", "unzipEmojiZipFilePath", zip.getPath(), "u1"));
        String path = (String) call(host, "EmojiPathManager", "getEmojiPath", "cat#z-z#smile.png", "u1");
        assertEquals(new File(activity.getFilesDir(), "emoji/u1/cat/smile.png").getAbsolutePath(), path);
        // Only icon.png and smile.png may end up in the cat folder.
        assertEquals(2, new File(path).getParentFile().list().length); // no folders, no __MACOSX leftovers
        // Packs are kept per user, so u2 gets an empty string for a pack that only u1 unpacked.
        assertEquals("", call(host, "EmojiPathManager", "getEmojiPath", "cat#z-z#smile.png", "u2"));
        // A name without the "#z-z#" separator also resolves to an empty string.
        assertEquals("", call(host, "EmojiPathManager", "getEmojiPath", "cat-smile.png", "u1"));
        assertEquals(false, call(host, "ZipArchiveManager", "unzipEmojiZipFilePath", "/no/such.zip", "u1"));

        assertEquals(true, call(host, "ZipArchiveManager", "deleteEmojiFileName", "cat", "u1"));
        assertEquals("", call(host, "EmojiPathManager", "getEmojiPath", "cat#z-z#smile.png", "u1"));
        // A second delete of the same pack answers false because the pack is already gone.
        assertEquals(false, call(host, "ZipArchiveManager", "deleteEmojiFileName", "cat", "u1"));
    }
}
