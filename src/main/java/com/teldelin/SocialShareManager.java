/*
 * Exposes one bridge call that shares a titled web page through ShareSDK to a platform chosen by
 * an integer scene code. socialShare reads optional title, URL, description and thumbnail fields,
 * and when the thumbnail name is share_logo it copies that bundled asset to external storage. It
 * then maps the scene to a ShareSDK platform, fills Platform.ShareParams and starts the share. A
 * single ShareListener receives ShareSDK's completion, error and cancel callbacks and shows the
 * outcome only as toasts.
 */
package com.teldelin;

import android.app.Activity;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.system.email.Email;
import cn.sharesdk.system.text.ShortMessage;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QQClientNotExistException;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;
import cn.sharesdk.wechat.utils.WechatClientNotExistException;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.UiThreadUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

public class SocialShareManager extends ReactContextBaseJavaModule {

    /**
     * Scene codes passed by the script as socialShareScene. In socialShare, 0 maps to Wechat, 1 to
     * WechatMoments, 2 to SinaWeibo, 3 to QQ, 4 to QZone, 5 to ShortMessage and 6 to Email.
     */
    public static final int SocialShareSceneSession = 0;        ///< 聊天界面
    public static final int SocialShareSceneTimeline = 1;          ///< 朋友圈
    public static final int SocialShareSceneWeibo = 2;          ///< 微博
    public static final int SocialShareSceneQQ = 3;           ///< QQ好友
    public static final int SocialShareSceneQQZone = 4;           ///< QQ空间
    public static final int SocialShareSceneMessage = 5;        ///短信
    public static final int SocialShareSceneMail = 6;           ///邮件
    /**
     * One listener serves every share this module starts, so callbacks are told apart only by the
     * platform passed in.
     */
    private ShareListener mShareListener = new ShareListener();

    public SocialShareManager(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "SocialShareManager";
    }

    @ReactMethod
    public void socialShare(ReadableMap params, final Callback callback) {
        // Missing optional keys default to empty strings, but socialShareScene is read without a
        // hasKey check. Any exception thrown in this block is caught and the call ends with no
        // share started.
        try {
            String eTitle = "";
            if (params.hasKey("title")) {
                eTitle = params.getString("title");
            }
            String eWebUrl = "";
            if (params.hasKey("webpageUrl")) {
                eWebUrl = params.getString("webpageUrl");
            }
            String eDescription = "";
            if (params.hasKey("description")) {
                eDescription = params.getString("description");
            }
            String eThumbImage = "";
            if (params.hasKey("thumbImageName")) {
                eThumbImage = params.getString("thumbImageName");
            }

            // Only the name share_logo is rewritten to a file path, and a failed copy turns it
            // into null; any other value is passed to ShareSDK unchanged as an image path.
            eThumbImage = handleImagePath(eThumbImage);

            Platform share2Plat = null;
            Platform.ShareParams shareParams = new Platform.ShareParams();
            // A value outside 0 to 6, such as 7, matches no case, so share2Plat stays null and
            // nothing is shared.
            switch (params.getInt("socialShareScene")) {
                case SocialShareSceneSession:
                    share2Plat = ShareSDK.getPlatform(Wechat.NAME);
                    shareParams.setShareType(Platform.SHARE_WEBPAGE);
                    break;
                case SocialShareSceneTimeline:
                    share2Plat = ShareSDK.getPlatform(WechatMoments.NAME);
                    shareParams.setShareType(Platform.SHARE_WEBPAGE);
                    break;
                case SocialShareSceneQQ:
                    share2Plat = ShareSDK.getPlatform(QQ.NAME);
                    shareParams.setShareType(Platform.SHARE_WEBPAGE);
                    break;
                case SocialShareSceneQQZone:
                    share2Plat = ShareSDK.getPlatform(QZone.NAME);
                    shareParams.setShareType(Platform.SHARE_WEBPAGE);
                    break;
                case SocialShareSceneWeibo:
                    share2Plat = ShareSDK.getPlatform(SinaWeibo.NAME);
                    shareParams.setShareType(Platform.SHARE_WEBPAGE);
                    eDescription = eDescription + "\n" + eWebUrl;
                    break;
                case SocialShareSceneMessage:
                    share2Plat = ShareSDK.getPlatform(ShortMessage.NAME);
                    shareParams.setShareType(Platform.SHARE_WEBPAGE);
                    eDescription = eDescription + "\n" + eWebUrl;
                    break;
                case SocialShareSceneMail:
                    share2Plat = ShareSDK.getPlatform(Email.NAME);
                    shareParams.setShareType(Platform.SHARE_WEBPAGE);
                    eDescription = eDescription + "\n" + eWebUrl;
                    break;

            }

            // Every platform gets the same title, URL and image path; the scene changes only the
            // platform and, for three of them, the text.
            if (share2Plat != null) {
                shareParams.setTitle(eTitle);
                shareParams.setTitleUrl(eWebUrl);
                shareParams.setUrl(eWebUrl);
                shareParams.setText(eDescription);
                shareParams.setImagePath(eThumbImage);
                // 设置分享事件回调监听
                share2Plat.setPlatformActionListener(mShareListener);
                // 执行图文分享
                share2Plat.share(shareParams);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Copies share_logo.png from the assets into a teldelin folder on external storage and returns
     * its absolute path. FileOutputStream truncates any earlier copy. Any other name is returned
     * as given. On an IOException, including a missing asset, the result is null.
     */
    private String handleImagePath(String eThumbImage) {
        String result = eThumbImage;
        if (eThumbImage.equals("share_logo")) {
            // 直接分享图片,如果在assets中则要先复制到SD卡，否则找不到图片
            File fileDir = new File(Environment.getExternalStorageDirectory(), "teldelin");

            if (!fileDir.exists()) {
                fileDir.mkdir();
            }

            String fileName = eThumbImage + ".png";
            // 目标文件
            File file = new File(fileDir, fileName);
            InputStream is = null;
            OutputStream os = null;
            try {
                is = getReactApplicationContext().getAssets().open(fileName);
                os = new FileOutputStream(file);
                // Copies in 1024-byte chunks until read returns -1 at end of stream.
                byte[] buffer = new byte[1024];
                int length = is.read(buffer);
                while (length != -1) {
                    os.write(buffer, 0, length);
                    length = is.read(buffer);
                }
                // Closed here so the file is complete before its path is returned; the
                // closeQuietly calls in finally cover paths where an exception skips these lines.
                is.close();
                os.close();
                result = file.getAbsolutePath();
            } catch (IOException e) {
                result = null;
            } finally {
                TeldelinUtils.closeQuietly(is);
                TeldelinUtils.closeQuietly(os);
            }
        }
        return result;
    }

    /**
     * Maps each ShareSDK outcome to a toast or to nothing.
     */
    class ShareListener implements PlatformActionListener {

        @Override
        public void onComplete(Platform platform, int action, HashMap<String, Object> res) {

            // Completions on QQ, QZone, ShortMessage and Email show nothing, and the result map
            // res is not read.
            String plat_name = platform.getName();

            String toastStr;
            // 仅微信、朋友圈和微博提示分享成功
            if (plat_name.equals(Wechat.NAME)) {
                toastStr = "分享成功";
                showToast(toastStr);
            } else if (plat_name.equals(WechatMoments.NAME)) {
                toastStr = "分享成功";
                showToast(toastStr);
            } else if (plat_name.equals(SinaWeibo.NAME)) {
                toastStr = "分享成功";
                showToast(toastStr);
            }
        }

        @Override
        public void onError(Platform platform, int action, Throwable throwable) {
            // This toast is built from the activity, so without one the error is dropped.
            Activity activity = getCurrentActivity();
            if (activity == null) {
                return;
            }

            // Only a missing client app produces a message. The two QQ checks cover the exception
            // class in the qzone package and the one in the qq package; every other error stays
            // silent.
            String tips = null;
            if (throwable instanceof WechatClientNotExistException) {
                tips = "微信未安装";
            } else if (throwable instanceof QQClientNotExistException || throwable instanceof cn.sharesdk.tencent.qq.QQClientNotExistException) {
                tips = "QQ未安装";
            }

            if (!TextUtils.isEmpty(tips)) {
                showToast(activity, tips);
            }
        }

        @Override
        public void onCancel(Platform platform, int action) {
            // Shown for every platform, unlike success, and built from the application context, so
            // it needs no attached activity.
            String toastStr = "分享取消";
            showToast(toastStr);
        }

        // ShareSDK calls back on its own threads: toasts go to the UI thread
        private void showToast(final String tips) {
            UiThreadUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getReactApplicationContext(), tips, Toast.LENGTH_SHORT).show();
                }
            });
        }

        /**
         * Used by onError; it posts through the given activity instead of UiThreadUtil.
         */
        private void showToast(final Activity activity, final String tips) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, tips, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
