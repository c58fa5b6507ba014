/*
 * Copies a local image or video into a teldelin folder at the root of external storage and asks
 * the media scanner to index the copy so gallery apps can show it. The React method checks storage
 * and the source file on the calling thread, then copies on a new thread and calls back from that
 * thread. The scanner client holds the path and connection it needs, both set before connect. The
 * connected callback starts the scan, and the connection is dropped once the scan completes.
 */
package com.teldelin.Common;

import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SaveMediaToPhotosAlbum extends ReactContextBaseJavaModule {

    /**
     * Each instance serves one scan: onMediaScannerConnected scans mFilePath and onScanCompleted
     * disconnects, so mFilePath and mConnection must be assigned before connect is called.
     */
    public class MyMediaScannerConnectionClient implements MediaScannerConnection.MediaScannerConnectionClient {
        String mFilePath;
        String mMimeType;
        MediaScannerConnection mConnection;

        public void onMediaScannerConnected() {
            this.mConnection.scanFile(this.mFilePath, this.mMimeType);
        }

        public void onScanCompleted(String path, Uri uri) {
            this.mConnection.disconnect();
        }
    }

    public SaveMediaToPhotosAlbum(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "SaveMediaToPhotosAlbum";
    }

    @ReactMethod
    public void saveMediaToPhotosAlbunWithPath(final String path,int type,final Callback callback) {
        // Only the MEDIA_UNMOUNTED state is treated as missing storage; every other state goes on
        // to the file check.
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_UNMOUNTED)){
            WritableMap param = Arguments.createMap();
            param.putBoolean("isErr", true);
            param.putString("errMessage", "无SD卡");
            callback.invoke(param);
        }else if(!TextUtils.isEmpty(path) && new File(path).exists()){
            final File teldelinDir = new File(Environment.getExternalStorageDirectory(), "teldelin");
            if(!teldelinDir.exists()){
                teldelinDir.mkdirs();
            }
            new Thread(){
                public void run(){

                    WritableMap param = Arguments.createMap();

                    SimpleDateFormat format = new SimpleDateFormat("MMddHHmmss", Locale.CHINA);
                    Date date = new Date();
                    // New names are ten digits built from the current month, day, hour, minute and
                    // second.
                    String newName = format.format(date);
                    String oldName = new File(path).getName();
                    // Anything from the first @ onward is dropped before the extension is taken,
                    // so img.JPG@thumb becomes img.JPG and gives .jpg.
                    String[] names = oldName.split("@");
                    if(names.length>1){
                        oldName = names[0];
                    }

                    String ex = oldName.lastIndexOf(".") < 0 ? "" : oldName.substring(oldName.lastIndexOf("."));
                    ex= ex.toLowerCase();
                    newName = newName + ex;

                    String res = copyFile(path,teldelinDir,newName);
                    // A null result means the copy failed; success is reported as soon as the scan
                    // is requested, without waiting for it to finish.
                    if(res != null){
                        MyMediaScannerConnectionClient client = new MyMediaScannerConnectionClient();
                        MediaScannerConnection msc = new MediaScannerConnection(getReactApplicationContext(),client);
                        client.mFilePath = res;
                        client.mConnection = msc;
                        msc.connect();
                        param.putBoolean("isErr", false);
                    }else{
                        param.putBoolean("isErr", true);
                        param.putString("errMessage", "");
                    }
                    callback.invoke(param);

                }
            }.start();


        }else{
            WritableMap param = Arguments.createMap();
            param.putBoolean("isErr", true);
            param.putString("errMessage", "文件不存在!");
            callback.invoke(param);
        }
    }

    /**
     * Streams the file in 1 KB chunks into desFolder/newName, overwriting any file of that name,
     * and returns the copy's absolute path, or null on any exception.
     */
    private String copyFile(String oldPath,File desFolder,String newName){
        File oldFile = new File(oldPath);
        File newFile = new File(desFolder, newName);
        InputStream is = null;
        OutputStream os = null;
        try {
            is = new FileInputStream(oldFile);
            os = new FileOutputStream(newFile);
            byte[] buf = new byte[1024];
            int len;
            while ((len = is.read(buf)) != -1) {
                os.write(buf, 0, len);
            }
            is.close();
            os.close();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return newFile.getAbsolutePath();
    }
}
