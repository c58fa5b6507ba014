// Stand-in for ShareSDK's (Mob) cn.sharesdk.tencent.qq.QQClientNotExistException (not served).
package cn.sharesdk.tencent.qq;

public class QQClientNotExistException extends Exception {
}
