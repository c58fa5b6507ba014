package com.teldelin;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.react.bridge.JavaScriptHost;
import com.facebook.react.bridge.NativeModule;
import com.umeng.analytics.MobclickAgent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class EenUMengManagerTest {

    private JavaScriptHost mHost;

    @Before
    public void setUp() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        MobclickAgent.onResume(activity); // as MainActivity does
        mHost = ReactTestSupport.start(activity, context -> new NativeModule[]{new EenUMengManager(context)});
    }

    /** The preferences UMeng keeps the account in, under the context it met first in this process. */
    private static SharedPreferences umengAccount() throws Exception {
        // Reads a private static field of MobclickAgent reflectively. The first Context-typed
        // field of the object it holds is used.
        Field agent = MobclickAgent.class.getDeclaredField("b");
        agent.setAccessible(true);
        Object internal = agent.get(null);
        for (Field field : internal.getClass().getDeclaredFields()) {
            if (field.getType() == Context.class) {
                field.setAccessible(true);
                Context context = (Context) field.get(internal);
                // Mode 0 is MODE_PRIVATE. The file name is built from the package name of that
                // context.
                return context.getSharedPreferences("mobclick_agent_user_" + context.getPackageName(), 0);
            }
        }
        throw new AssertionError("no context in UMeng's agent");
    }

    /** UMeng writes the account on its own worker thread. */
    private static String awaitAccount(String puid) throws Exception {
        SharedPreferences prefs = umengAccount();
        // Polls up to 500 × 20 ms = 10 s for au_u to equal puid. The pair is read whether or not
        // it matched.
        for (int i = 0; i < 500 && !String.valueOf(puid).equals(prefs.getString("au_u", null)); i++) {
            Thread.sleep(20);
        }
        // Missing keys join as the text "null", which is why sign-off is checked as "null/null".
        return prefs.getString("au_u", null) + "/" + prefs.getString("au_p", null);
    }

    @Test
    public void profileSignInAndOffReachUmengsStore() throws Exception {
        mHost.call("EenUMengManager", "profileSignInWithPUID", "u1", "WX");
        assertEquals("u1/WX", awaitAccount("u1"));
        // no provider: UMeng's own default one
        mHost.call("EenUMengManager", "profileSignInWithPUID", "u2", "");
        assertEquals("u2/_adhoc", awaitAccount("u2"));
        mHost.call("EenUMengManager", "profileSignOff");
        assertEquals("null/null", awaitAccount(null));
    }

    @Test
    public void eventsAndPagesGoThroughOffline() {
        // UMeng keeps these in memory until it reports to its servers (and, with activity tracking on as
        // MainActivity leaves it, records no page): here they only have to go through
        mHost.call("EenUMengManager", "event", "share", "wechat");
        mHost.call("EenUMengManager", "beginLogPageView", "Home");
        mHost.call("EenUMengManager", "endLogPageView", "Home");
    }
}
