/*
 * Forwards analytics calls from JavaScript to the MobclickAgent statistics library: custom events,
 * page-view start and end, and account sign-in and sign-off. The module holds no state of its own.
 */
package com.teldelin;

import android.text.TextUtils;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.umeng.analytics.MobclickAgent;

public class EenUMengManager extends ReactContextBaseJavaModule {

    public EenUMengManager(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "EenUMengManager";
    }

    @ReactMethod
    public void event(String eventId, String label) {
        // The application context is passed so events are not tied to any one activity's
        // lifecycle.
        MobclickAgent.onEvent(getReactApplicationContext(), eventId, label);
    }

    @ReactMethod
    public void beginLogPageView(String pageName) {
        DebugUtils.LogI("MobclickAgent", "onPageStart:" + pageName);
        // Each page start should be matched by endLogPageView with the same pageName, so the
        // library can pair the two calls.
        MobclickAgent.onPageStart(pageName);
    }

    @ReactMethod
    public void endLogPageView(String pageName) {
        DebugUtils.LogI("MobclickAgent", "onPageEnd:" + pageName);
        // The name must equal the one given to beginLogPageView for the visit to close.
        MobclickAgent.onPageEnd(pageName);
    }

    /**
     * 用户帐号统计
     *
     * @param PUID     用户登陆系统的唯一账号
     * @param provider 账号提供方，为空时不传
     */
    @ReactMethod
    public void profileSignInWithPUID(String PUID, String provider) {
        // A null or empty provider selects the one-argument overload; otherwise provider goes
        // first and PUID second.
        if (TextUtils.isEmpty(provider)) {
            MobclickAgent.onProfileSignIn(PUID);
        } else {
            MobclickAgent.onProfileSignIn(provider, PUID);
        }
    }

    /**
     * 退出帐号统计
     */
    @ReactMethod
    public void profileSignOff() {
        MobclickAgent.onProfileSignOff();
    }

}
