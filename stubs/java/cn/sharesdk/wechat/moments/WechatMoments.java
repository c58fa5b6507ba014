// Stand-in for ShareSDK's (Mob) cn.sharesdk.wechat.moments.WechatMoments (not served): its app is not installed here.
package cn.sharesdk.wechat.moments;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.wechat.utils.WechatClientNotExistException;

public class WechatMoments extends Platform {
    public static final String NAME = "WechatMoments";

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    protected Throwable clientError() {
        return new WechatClientNotExistException();
    }
}
