// Stand-in for ShareSDK's (Mob) cn.sharesdk.system.text.ShortMessage (not served).
package cn.sharesdk.system.text;

import cn.sharesdk.framework.Platform;

public class ShortMessage extends Platform {
    public static final String NAME = "ShortMessage";

    @Override
    public String getName() {
        return NAME;
    }
}
