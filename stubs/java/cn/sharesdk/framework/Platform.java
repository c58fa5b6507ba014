// Stand-in for ShareSDK's (Mob) cn.sharesdk.framework.Platform (not served): a platform shares on a worker thread,
// as ShareSDK does, and answers its listener as on a phone without the WeChat and QQ apps: those platforms fail with
// their client-not-exist exception, the others complete.
package cn.sharesdk.framework;

import java.util.HashMap;

public abstract class Platform {

    public static final int SHARE_WEBPAGE = 4;
    public static final int ACTION_SHARE = 9;

    private PlatformActionListener mListener;

    public abstract String getName();

    /** The exception the platform's client gives on this phone, or null when it shares. */
    protected Throwable clientError() {
        return null;
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        mListener = listener;
    }

    public void share(ShareParams params) {
        new Thread() {
            @Override
            public void run() {
                if (mListener == null) {
                    return;
                }
                Throwable error = clientError();
                if (error != null) {
                    mListener.onError(Platform.this, ACTION_SHARE, error);
                } else {
                    mListener.onComplete(Platform.this, ACTION_SHARE, new HashMap<String, Object>());
                }
            }
        }.start();
    }

    public static class ShareParams {
        private final HashMap<String, Object> mParams = new HashMap<>();

        public void setShareType(int shareType) {
            mParams.put("shareType", shareType);
        }

        public void setTitle(String title) {
            mParams.put("title", title);
        }

        public void setTitleUrl(String titleUrl) {
            mParams.put("titleUrl", titleUrl);
        }

        public void setUrl(String url) {
            mParams.put("url", url);
        }

        public void setText(String text) {
            mParams.put("text", text);
        }

        public void setImagePath(String imagePath) {
            mParams.put("imagePath", imagePath);
        }
    }
}
