/*
 * Exposes a video duration lookup to React Native and offers static helpers that classify a path
 * as video or image by its file name and read a file's length.
 */
package com.teldelin.Common;

import android.media.MediaMetadataRetriever;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.io.File;

public class MediaUtilManager extends ReactContextBaseJavaModule{

    public MediaUtilManager(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "MediaUtilManager";
    }

    @ReactMethod
    public void getVideoDurationWithPath(String path,final Callback callback){
        callback.invoke(getVideoDuration(path));
    }

    /**
     * Returns the duration in seconds, so a metadata value of 12500 ms gives 12.5. It stays 0 for
     * non-video paths and for files whose metadata cannot be read, since a null duration makes
     * parseInt throw a NumberFormatException, caught here as a RuntimeException.
     */
    public static float getVideoDuration(String path){
        float result = 0;
        if (isVideo(path)) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(path);

                String strDuration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                result = Integer.parseInt(strDuration) / 1000f;
            } catch (RuntimeException e) { // a corrupt video or one without a duration
                e.printStackTrace();
            }
        }
        return result;
    }

   /**
    * File.length gives 0 for a missing file.
    */
   public static long getFileSize(String path){
        File file = new File(path);
        return file.length();
   }

    public static boolean isVideo(String path) {
        boolean b = false;
        File file = new File(path);
        if (file.isFile()) {
            String fileName = file.getName().toLowerCase();
            // Matches on the name's suffix only, so any existing file whose name ends in these
            // letters counts, with or without a dot before them.
            if (fileName.endsWith("mp4") || fileName.endsWith("mov") || fileName.endsWith("avi") || fileName.endsWith("3gp")) b = true;
        }
        return b;
    }

    public static boolean isImage(String path) {
        boolean b = false;
        File file = new File(path);
        if (file.isFile()) {
            // Checks only the start of the text after the last dot, so a name like a.jpgx also
            // counts.
            String extName = path.substring(path.lastIndexOf(".") + 1).toLowerCase();
            if (extName.startsWith("png") || extName.startsWith("jpg") ||extName.startsWith("jpeg") || extName.startsWith("webp") || extName.startsWith("bmp"))
                b = true;
        }
        return b;
    }

}
