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

   public static long getFileSize(String path){
        File file = new File(path);
        return file.length();
   }

    public static boolean isVideo(String path) {
        boolean b = false;
        File file = new File(path);
        if (file.isFile()) {
            String fileEndWitsh = file.getName().toLowerCase();
            if (fileEndWitsh.endsWith("mp4") || fileEndWitsh.endsWith("mov") || fileEndWitsh.endsWith("avi") || fileEndWitsh.endsWith("3gp")) b = true;
        }
        return b;
    }

    public static boolean isImage(String path) {
        boolean b = false;
        File file = new File(path);
        if (file.isFile()) {
            String fileEndWitsh = path.substring(path.lastIndexOf(".") + 1).toLowerCase();
            if (fileEndWitsh.startsWith("png") || fileEndWitsh.startsWith("jpg") ||fileEndWitsh.startsWith("jpeg") || fileEndWitsh.startsWith("webp") || fileEndWitsh.startsWith("bmp"))
                b = true;
        }
        return b;
    }

}
