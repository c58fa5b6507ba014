// Stand-in for ShareSDK's (Mob) cn.sharesdk.tencent.qzone.QZone (not served): its app is not installed here.
package cn.sharesdk.tencent.qzone;

import cn.sharesdk.framework.Platform;

public class QZone extends Platform {
    public static final String NAME = "QZone";

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    protected Throwable clientError() {
        return new QQClientNotExistException();
    }
}
