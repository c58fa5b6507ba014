/*
 * Exposes Alibaba Cloud OSS object storage to React Native, along with MD5 hashing and image
 * compression of local files. JavaScript must call initOSSClient first to build the shared
 * OSSClient from STS credentials, and every storage call then goes through that one client field.
 * Bucket and object key are parsed out of a full object URL, or passed in separately for uploads,
 * where uploadObjectAsyncEx picks a plain or a resumable upload by file size and reports the URL,
 * extension and duration through one shared success path. Results return through React callbacks,
 * mostly error-first. Two lazily created fixed thread pools run hashing and compression off the
 * calling thread.
 */
package com.teldelin;

import android.text.TextUtils;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.alibaba.sdk.android.oss.model.ResumableUploadRequest;
import com.alibaba.sdk.android.oss.model.ResumableUploadResult;
import com.teldelin.Common.ImageCompressManager;
import com.teldelin.Common.MediaUtilManager;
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
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class OssFileManager extends ReactContextBaseJavaModule {

    private static final String HTTP = "http://";
    /**
     * Mutable on purpose: uploadObjectAsyncEx overwrites it with a new host name, so later uploads
     * and client rebuilds use the latest host.
     */
    private String endpoint  = "oss-cn-hangzhou.aliyuncs.com";

    private static  final int GET_MD5_THREAD_COUNT = 10;
    private ExecutorService mGetMd5ExecutorService;

    private static final int COMPRESS_IMAGE_THREAD_COUNT = 2;
    private ExecutorService mCompressImageExecutorService;

    /**
     * Passed as the last argument to ImageCompressManager.compressImage on every compression this
     * module runs.
     */
    public static final boolean ROTATE_BY_EXIF = true;

    /**
     * Null until initOSSClient runs, so every OSS method here depends on that call coming first;
     * conf and credentialProvider are kept so the client can be rebuilt for another endpoint.
     */
    private OSSClient oss;
    private ClientConfiguration conf = null;
    private OSSCredentialProvider credentialProvider = null;

    public OssFileManager(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        // JavaScript looks the module up by this name, so changing it breaks every caller on the
        // JS side.
        return "AliyunOSSManager";
    }

    /**
     * 初始化OSSClient
     */
    @ReactMethod
    public void initOSSClient(String accessKeyId, String accessKeySecret, String securityToken, String expireTime) {
        /**
         * 设置OSS SDK属性
         */
        conf = new ClientConfiguration();
        // expireTime arrives as a string and is parsed into both the connection and socket
        // timeout; a non-numeric value throws NumberFormatException before any client is built.
        conf.setConnectionTimeout(Integer.valueOf(expireTime));
        conf.setSocketTimeout(Integer.valueOf(expireTime));
        conf.setMaxConcurrentRequest(5);
        conf.setMaxErrorRetry(2);
        //使用Token认证的场景，初始化OSSClient:
        credentialProvider = new OSSStsTokenCredentialProvider(accessKeyId, accessKeySecret, securityToken);
        // Replaces any earlier client, so calling this again with fresh STS tokens refreshes the
        // credentials for all later requests.
        oss = new OSSClient(getReactApplicationContext(), endpoint, credentialProvider, conf);
    }

    /**
     * 根据文件url, 获取阿里云空间名
     */
    public String getBucketNameFromUri(String uri) {
        return uri.substring(uri.indexOf("//") + 2, uri.indexOf("oss") - 1);
    }

    /**
     * 根据文件url, 获取文件在阿里云的路径
     * @return objectKey
     */
    public String getObjectKeyFromUri(String uri) {
        // The key runs from the first "YINNUT" to the end of the URL; if that text is absent,
        // indexOf returns -1 and substring throws StringIndexOutOfBoundsException.
        return uri.substring(uri.indexOf("YINNUT"));
    }

    /**
     * 检查文件是否已经存在于阿里云
     */
    @ReactMethod
    public void isFileExistOnOss(String uri, Callback cb) {
        try {
            // doesObjectExist is a blocking network call made on the thread that invoked this
            // React method.
            boolean exist = oss.doesObjectExist(getBucketNameFromUri(uri), getObjectKeyFromUri(uri));
            if (exist) {
                cb.invoke(null, "exist");
            } else {
                cb.invoke(null, "not exist");
            }
        } catch (ClientException e) {
            // Errors use 1 as the first callback argument, and success uses null, so the JS side
            // can branch on the first argument.
            cb.invoke(1, e.getMessage());
        } catch (ServiceException e) {
            cb.invoke(1, e.getMessage());
        }
    }

    /**
     * 同步下载网络数据
     */
    @ReactMethod
    public void downloadObjectSync(String uri, String filePath) {
        //构造下载文件请求
        GetObjectRequest get = new GetObjectRequest(getBucketNameFromUri(uri), getObjectKeyFromUri(uri));
        InputStream inputStream = null;
        FileOutputStream fileOutputStream = null;
        try {
            // Blocking download; any failure, including a bad URL or an unwritable filePath, is
            // only printed, and nothing is reported back to JavaScript.
            GetObjectResult getResult = oss.getObject(get);
            //读取下载的流数据
            inputStream = getResult.getObjectContent();
            fileOutputStream = new FileOutputStream(filePath);
            // Copies the stream in 2048-byte chunks until read returns -1 at end of stream.
            byte[] buffer = new byte[2048];
            int len;

            while((len = inputStream.read(buffer)) != -1){
                fileOutputStream.write(buffer, 0, len);
            }
            fileOutputStream.close();
            inputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs even after the explicit closes above, so the streams are released when the copy
            // throws partway through.
            TeldelinUtils.closeQuietly(inputStream);
            TeldelinUtils.closeQuietly(fileOutputStream);
        }
    }

    /**
     * 异步下载网络数据
     */
    @ReactMethod
    public void downloadObjectAsync(String uri, final String filePath, final Callback callback) {
        GetObjectRequest get = new GetObjectRequest(getBucketNameFromUri(uri), getObjectKeyFromUri(uri));
        // The SDK invokes these callbacks off the calling thread, so the file copy in onSuccess
        // runs there as well.
        oss.asyncGetObject(get, new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {
            @Override
            public void onSuccess(GetObjectRequest request, GetObjectResult result) {
                InputStream inputStream = null;
                FileOutputStream fileOutputStream = null;
                try {
                    //读取下载的流数据
                    inputStream = result.getObjectContent();
                    fileOutputStream = new FileOutputStream(filePath);
                    byte[] buffer = new byte[2048];
                    int len;

                    while((len = inputStream.read(buffer)) != -1){
                        fileOutputStream.write(buffer, 0, len);
                    }
                    fileOutputStream.close();
                    inputStream.close();
                    // "success" is only reported after the whole object has been written and both
                    // streams closed.
                    callback.invoke(null, "success");
                } catch (Exception e) {
                    callback.invoke(1, e.getMessage());
                } finally {
                    TeldelinUtils.closeQuietly(inputStream);
                    TeldelinUtils.closeQuietly(fileOutputStream);
                }
            }

            @Override
            public void onFailure(GetObjectRequest request, ClientException clientException,
                                  ServiceException serviceException) {
                // 请求异常。
                if (clientException != null) {
                    callback.invoke(1, clientException.getMessage());
                }
                if (serviceException != null) {
                    callback.invoke(1, serviceException.getMessage());
                }
            }
        });
    }

    /**
     * 同步上传本地文件
     */
    @ReactMethod
    public void uploadObjectSync(String uri, String filePath, Callback callback){
        //构造上传请求
        PutObjectRequest put = new PutObjectRequest(getBucketNameFromUri(uri), getObjectKeyFromUri(uri), filePath);
        try {
            // Blocks until the upload finishes, so the callback fires on the thread that called
            // this method.
            oss.putObject(put);
            callback.invoke(null, "success");
        } catch (ClientException e) {
            callback.invoke(1, e.getMessage());
        } catch (ServiceException ex) {
            callback.invoke(1, ex.getMessage());
        }
    }

    /**
     * 异步上传本地文件
     */
    @ReactMethod
    public void uploadObjectAsyncEx(String path,
                                    final String bucketName,
                                    final String hostName,
                                    final String objectName,
                                    final Callback callback) {

        // Strips a "file:" prefix, so "file:/sdcard/a.jpg" becomes "/sdcard/a.jpg" before the
        // existence check.
        if(path.startsWith("file:")){
            path = path.substring("file:".length());
        }
        File file = new File(path);
        if(!file.exists()){
            // Unlike the success path, this reports the error as the only callback argument.
            callback.invoke("file not found!");
        } else {
            //update if need
            if(!hostName.equals(endpoint)){
                endpoint = hostName;
                oss = new OSSClient(getReactApplicationContext(), endpoint, credentialProvider, conf);
            }
            //大于1M的文件使用断点续传
            long fileSize = MediaUtilManager.getFileSize(path);
            // The threshold is 1024*1024 = 1048576 bytes; a file of exactly that size still goes
            // through normalUpload.
            if(  fileSize > 1024 * 1024){
                resumableUpload(bucketName, hostName, objectName, callback, path);
            } else {
                normalUpload(bucketName, hostName, objectName, callback, path);
            }
        }
    }

    /**
     * Single-request asynchronous upload used for files up to 1 MiB; both outcomes funnel into
     * uploadSuccess or uploadFailure, so the two upload paths report in the same shape.
     */
    private void normalUpload(final String bucketName,
                              final String hostName,
                              final String objectName,
                              final Callback callback,
                              final String filePath) {
        //构造上传请求
        PutObjectRequest put = new PutObjectRequest(bucketName, objectName, filePath);
        // 异步上传时可以设置进度回调
        put.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
            @Override
            public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
                // Progress is only logged, not forwarded to JavaScript.
                DebugUtils.LogD("PutObjectRequest", "onProgress: " + "currentSize: " + currentSize + ", totalSize: " + totalSize);
            }
        });
        oss.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                uploadSuccess(bucketName, hostName, objectName, filePath, callback);
            }

            @Override
            public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
                uploadFailure(clientException, serviceException, callback);
            }
        });
    }

    private void uploadFailure(final ClientException clientException,
                               final ServiceException serviceException,
                               final Callback callback) {

        String errMsg = null;
        // When both exceptions are present, the service message overwrites the client message
        // because it is assigned second.
        if (clientException != null) {
            // 本地异常如网络异常等
            clientException.printStackTrace();
            errMsg = clientException.getMessage();
        }
        if (serviceException != null) {
            // 服务异常
            serviceException.printStackTrace();
            errMsg = serviceException.getMessage();
        }
        // Covers both null exceptions and exceptions whose message is null or empty, so the
        // callback always gets a non-empty string.
        if(TextUtils.isEmpty(errMsg)){
            errMsg = "uploadFailure";
        }
        callback.invoke(errMsg);
    }

    private void uploadSuccess(final String bucketName,
                               final String hostName,
                               final String objectName,
                               final String filePath,
                               final Callback callback) {
        final String url = HTTP + bucketName + "." + hostName + "/" + objectName;
        // Extension including the dot, only when the last dot comes after the last slash:
        // "/a/b.mp4" gives ".mp4", while "/a.b/c" (dot at index 2, slash at index 4) gives "".
        final String type = filePath.lastIndexOf(".") > filePath.lastIndexOf("/") ? filePath.substring(filePath.lastIndexOf(".")) : "";
        final WritableMap duration = Arguments.createMap();
        duration.putDouble("duration", MediaUtilManager.getVideoDuration(filePath));
        // Success follows error-first order: null, then URL, extension and a map holding the
        // duration.
        callback.invoke(null, url, type, duration);
    }

    /**
     * 根据objectKey进行分片上传（断点续传）
     */
    private void resumableUpload(final String bucketName,
                                 final String hostName,
                                 final String objectName,
                                 final Callback callback,
                                 final String filePath) {
        // Used for files over 1 MiB; the SDK splits the file into parts, and the result is
        // reported exactly as normalUpload reports it.
        ResumableUploadRequest request = new ResumableUploadRequest(bucketName, objectName, filePath);
        // 设置断点续传请求进度回调，可以获取当前上传状态，已上传的字节数与总字节数。
        request.setProgressCallback(new OSSProgressCallback<ResumableUploadRequest>() {
            @Override
            public void onProgress(ResumableUploadRequest request, long currentSize, long totalSize) {
                DebugUtils.LogD("resumableUpload", "onProgress: " + "currentSize: " + currentSize + ", totalSize: " + totalSize);
            }
        });
        // 异步调用断点续传
        oss.asyncResumableUpload(request, new OSSCompletedCallback<ResumableUploadRequest, ResumableUploadResult>() {
            @Override
            public void onSuccess(ResumableUploadRequest request, ResumableUploadResult result) {
                DebugUtils.LogD("resumableUpload", "success!");
                uploadSuccess(bucketName, hostName, objectName, filePath, callback);
            }

            @Override
            public void onFailure(ResumableUploadRequest request, ClientException clientException,
                                  ServiceException serviceException) {
                uploadFailure(clientException, serviceException, callback);
            }
        });
    }

    /**
     * 获取文件的md5 值并返回
     */
    @ReactMethod
    public void getMD5AndFileName(String file, final Callback callback) {
        // Strips a "file:" prefix the same way uploadObjectAsyncEx does.
        if(file.startsWith("file:")){
            file = file.substring("file:".length());
        }

        final File mFile = new File(file);
        if (mFile.isDirectory()) {
            // Here the first callback argument is the error text; the worker task instead sends
            // "Success" or "Failed" first.
            callback.invoke("file is directory", null);
        } else if (!mFile.exists()) {
            callback.invoke("file not exists:" + file, null);
        } else {
            // The pool is created on first use and then kept for the module's lifetime; up to 10
            // files can be hashed at once.
            if (mGetMd5ExecutorService == null) {
                mGetMd5ExecutorService = Executors.newFixedThreadPool(GET_MD5_THREAD_COUNT);
            }
            mGetMd5ExecutorService.execute(new GetMd5Task(mFile, callback));
        }
    }

    /**
     * 压缩图片
     * @param highDefinition 是否使用高清质量
     * @param imageMaxSize 高清质量下不压缩的最大文件大小
     */
    @ReactMethod
    public void compressFileWithPath(String filePath,final boolean highDefinition, final int imageMaxSize, final Callback callback){
        // Checks for null or empty paths; the path is used as given, with no "file:" stripping.
        if(TextUtils.isEmpty(filePath)){
            callback.invoke("file path in invalid");
            return;
        }
        final File mFile = new File(filePath);
        if (mFile.isDirectory()) {
            callback.invoke("file is directory");
        } else if (!mFile.exists()) {
            callback.invoke("file not exists:" + filePath);
        } else {
            boolean img = MediaUtilManager.isImage(filePath);
            // Non-image files are handed back unchanged as the result path.
            if (!img){
                //非图片类型暂不处理
                callback.invoke(null, filePath);
            } else if (img) {
                //压缩图片
                if(mCompressImageExecutorService == null){
                    // Created lazily and capped at two threads, so at most two compressions run at
                    // once and extra tasks wait in the queue.
                    mCompressImageExecutorService = Executors.newFixedThreadPool(COMPRESS_IMAGE_THREAD_COUNT);
                }
                mCompressImageExecutorService.execute(new CompressImageTask(filePath, highDefinition, imageMaxSize, callback));
            }
        }
    }

    /**
     * 使用线程池压缩图片
     */
    private class CompressImageTask implements Runnable {

        private String mFilePath;
        private Callback mCallback;
        private int mImageMaxSize;
        private boolean mHighDefinition;

        CompressImageTask(String mFilePath, boolean highDefinition, int imageMaxSize, Callback mCallback) {
            this.mFilePath = mFilePath;
            this.mHighDefinition = highDefinition;
            this.mImageMaxSize = imageMaxSize;
            this.mCallback = mCallback;
        }

        @Override
        public void run() {
            DebugUtils.LogD("CompressImageTask", "file path: " + mFilePath);
            String result = mFilePath;
            long fileSize = MediaUtilManager.getFileSize(mFilePath);
            // Compresses unless high definition is on and the file is below the limit. For
            // example, with HD on, limit 500000 and a 300000-byte file, it skips compression; with
            // HD off, it always compresses with limit 0.
            if(!mHighDefinition || fileSize >= mImageMaxSize){
                // Chooses the size limit passed to compressImage: mImageMaxSize when high
                // definition is on and the file is at or above it, otherwise 0.
                long useImageMaxSize = (mHighDefinition && fileSize >= mImageMaxSize) ? mImageMaxSize : 0;
                result = ImageCompressManager.compressImage(OssFileManager.this.getReactApplicationContext(),
                        mFilePath, useImageMaxSize, ROTATE_BY_EXIF);

            } else {
                // A small high-definition image is only rewritten when its EXIF data records a
                // rotation; otherwise the original path is returned.
                if(BitmapUtils.getDegreeInExif(mFilePath) != 0){
                    result = BitmapUtils.rotateByExif(getReactApplicationContext(), mFilePath);
                }
            }
            // The result is either the original path or the path returned by the compression or
            // rotation helper.
            this.mCallback.invoke(null, result);
        }
    }

    /**
     * 使用线程池获取md5
     */
    private static class GetMd5Task implements Runnable {

        File mFile;
        Callback mCallback;

        GetMd5Task(File f, Callback callback) {
            mFile = f;
            mCallback = callback;
        }

        @Override
        public void run() {
            try {
                DebugUtils.LogD("OssFileManager", "GetMd5Task: " + mFile.getName());
                // Hashes through TeldelinUtils.getMd5 on the pool thread, so a large file does not
                // block the React method call.
                String md5 = TeldelinUtils.getMd5(mFile.getAbsolutePath());
                WritableMap params = Arguments.createMap();
                params.putString("md5", md5);
                //获取文件名
                params.putString("fileName", mFile.getName());
                // Sends "Success" with a map of md5 and fileName; any exception sends "Failed"
                // with null instead.
                mCallback.invoke("Success", params);
            } catch (Exception e) {
                mCallback.invoke("Failed", null);
            }
        }

        /**
         * 计算MD5值
         */
        private static String getMd5(File f) throws Exception {
            FileInputStream fis = new FileInputStream(f);
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[1024];
            int length = -1;
            // The loop stops when read returns a count of 0 or less, so the stream end (-1)
            // finishes the digest.
            while ((length = fis.read(buffer)) > 0) {
                md.update(buffer, 0, length);
            }
            fis.close();
            byte[] b = md.digest();//计算摘要
            StringBuilder buf = new StringBuilder();
            for (byte digestByte : b) {
                // Masks each signed byte into the range 0 to 255 before hex conversion, so byte -1
                // becomes 255 and then "ff".
                int i = digestByte & 0xff;
                String hexString = Integer.toHexString(i);
                // Pads single-digit values, so 10 becomes "0a"; every byte therefore adds two
                // characters, and the 16-byte digest gives 32 hex characters.
                if (hexString.length() == 1) {
                    buf.append("0").append(hexString);
                } else {
                    buf.append(hexString);
                }
            }
            return buf.toString();
        }
    }
}
