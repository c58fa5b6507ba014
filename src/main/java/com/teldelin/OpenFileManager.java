/*
 * Opens a local file in another app through an ACTION_VIEW intent, with a MIME type guessed from
 * the file's extension. Files under the app's data directory are first copied on a background
 * thread into the external cache dir, reusing an earlier copy whose MD5 matches, and other files
 * are opened in place. No result goes back to JavaScript, and failures are only logged.
 */
package com.teldelin;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.io.File;
import java.util.Locale;

public class OpenFileManager extends ReactContextBaseJavaModule {

    OpenFileManager(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "OpenFileManager";
    }

    @ReactMethod
    public void openWithOtherApp(final String filePath, final String newFileName) {
        // An empty path, no current activity, or a missing or directory file all return silently.
        if (TextUtils.isEmpty(filePath))
            return;
        final Activity activity = this.getCurrentActivity();
        if (null == activity)
            return;
        final File file = new File(filePath);
        if (!file.exists() || file.isDirectory())
            return;
        // Files in the app's private data directory are copied to the external cache so other apps can read them
        String filesPar = getReactApplicationContext().getFilesDir().getParentFile().getAbsolutePath();
        // filesPar is the parent of the files dir, so any path under the app's data directory
        // matches this raw string prefix.
        if (filePath.startsWith(filesPar)) {
            // Hashing and copying run on a new thread, off the bridge thread that called this
            // method.
            new Thread() {
                @Override
                public void run() {
                    String targetName;
                    // newFileName sets the copy's name, for example "report.pdf" for a file stored
                    // under a hashed name, which also decides the MIME type.
                    if (TextUtils.isEmpty(newFileName)) {
                        targetName = file.getName();
                    } else {
                        targetName = newFileName;
                    }
                    File newFile = new File(getReactApplicationContext().getExternalCacheDir(), targetName);
                    // An existing copy with identical MD5 is opened as is; otherwise the file is
                    // copied again under the same name.
                    if (newFile.exists()) {
                        String md5 = TeldelinUtils.getMd5(filePath);
                        String newMd5 = TeldelinUtils.getMd5(newFile.getAbsolutePath());
                        if (md5.equals(newMd5)) {
                            openFile(activity, newFile);
                            return;
                        }
                    }

                    String copyPath = TeldelinUtils.copyFile(filePath, newFile.getParentFile(), targetName);
                    if (copyPath != null) {
                        openFile(activity, new File(copyPath));
                    } else {
                        openFile(activity, file);
                    }
                }
            }.start();
        } else {
            openFile(activity, file);
        }
    }

    /**
     * Any exception, such as no app able to handle the intent, is printed and ignored.
     */
    private void openFile(Activity activity, File file) {
        try {
            Uri path = Uri.fromFile(file);
            String mime = getMimeType(file);
            DebugUtils.LogD("OpenFileManager", "openWithOtherApp: type: " + mime);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(path, mime);
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String getMimeType(File file) {
        String suffix = getSuffix(file);
        if (suffix == null) {
            return "*/*";
        }
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(suffix);
        if (type == null || type.isEmpty()) {
            return "*/*";
        }
        return type;
    }

    /**
     * Returns the lower-cased text after the last dot: "archive.tar.gz" gives "gz", while "name."
     * or a name with no dot gives null.
     */
    private static String getSuffix(File file) {
        if (file == null || !file.exists() || file.isDirectory()) {
            return null;
        }
        String fileName = file.getName();
        if (fileName.equals("") || fileName.endsWith(".")) {
            return null;
        }
        int index = fileName.lastIndexOf(".");
        if (index != -1) {
            return fileName.substring(index + 1).toLowerCase(Locale.US);
        } else {
            return null;
        }
    }
}
