// Stand-in for ShareSDK's (Mob) cn.sharesdk.sina.weibo.SinaWeibo (not served).
package cn.sharesdk.sina.weibo;

import cn.sharesdk.framework.Platform;

public class SinaWeibo extends Platform {
    public static final String NAME = "SinaWeibo";

    @Override
    public String getName() {
        return NAME;
    }
}
