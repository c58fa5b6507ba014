// Stand-in for ShareSDK's (Mob) cn.sharesdk.tencent.qq.QQ (not served): its app is not installed here.
package cn.sharesdk.tencent.qq;

import cn.sharesdk.framework.Platform;

public class QQ extends Platform {
    public static final String NAME = "QQ";

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    protected Throwable clientError() {
        return new QQClientNotExistException();
    }
}
