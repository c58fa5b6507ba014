// Stand-in for ShareSDK's (Mob) cn.sharesdk.tencent.qzone.QQClientNotExistException (not served).
package cn.sharesdk.tencent.qzone;

public class QQClientNotExistException extends Exception {
}
