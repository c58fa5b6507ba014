// Stand-in for ShareSDK's (Mob) cn.sharesdk.wechat.friends.Wechat (not served): its app is not installed here.
package cn.sharesdk.wechat.friends;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.wechat.utils.WechatClientNotExistException;

public class Wechat extends Platform {
    public static final String NAME = "Wechat";

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    protected Throwable clientError() {
        return new WechatClientNotExistException();
    }
}
