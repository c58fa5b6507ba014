// Stand-in for ShareSDK's (Mob) cn.sharesdk.wechat.utils.WechatClientNotExistException (not served).
package cn.sharesdk.wechat.utils;

public class WechatClientNotExistException extends Exception {
}
