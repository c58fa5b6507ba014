/*
 * Robolectric tests for five utility modules hosted on a FragmentActivity. Each test calls a
 * module through the host and checks the callback arguments, the SharedPreferences, a shadow
 * MediaPlayer or the support fragments the module adds. The status bar banner and the splash
 * screen are DialogFragments found by tag. Their timed dismissal is driven by moving the main
 * looper's clock forward with idleFor. Two tests build their own ActivityController so they can
 * recreate the activity and check that a restored fragment still behaves.
 */
package com.teldelin;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.facebook.react.bridge.JavaScriptHost;
import com.facebook.react.bridge.JavaScriptHost.JsFunction;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableNativeMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.sound.sampled.AudioSystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UtilityModulesTest {

    private FragmentActivity mActivity;
    private JavaScriptHost mHost;

    @Before
    public void setUp() {
        // A FragmentActivity is used because the banner and the splash screen are looked up
        // through getSupportFragmentManager.
        mActivity = Robolectric.setupActivity(FragmentActivity.class);
        mHost = ReactTestSupport.start(mActivity, new ReactTestSupport.Modules() {
            @Override
            public NativeModule[] create(ReactApplicationContext context) {
                return new NativeModule[]{new DebugInfoManager(context), new LocalStorageReferenceManager(context),
                        new EenPlaySysSound(context), new StatusBarMessage(context, mActivity),
                        new SplashScreenManager(context)};
            }
        });
    }

    @Test
    public void debugInfoIsReturned() {
        JsFunction callback = new JsFunction();
        mHost.call("DebugInfoManager", "getDebugInfo", callback);
        // The callback takes error first: null means no error, and the second argument holds the
        // result map. The test expects ErrorServerUri to be an empty string.
        assertNull(callback.last().get(0));
        assertEquals("", ((Map) callback.last().get(1)).get("ErrorServerUri"));
    }

    @Test
    public void paramsLandInThePreferences() {
        WritableNativeMap params = new WritableNativeMap();
        params.putBoolean("showGuide", true);
        // 1700000000123 is larger than an int but smaller than 2^53, so the double holds it
        // exactly and it must come back as that exact long.
        params.putDouble("lastLogin", 1700000000123d);
        params.putDouble("fontScale", 1.5);
        params.putString("userId", "u1");
        JsFunction callback = new JsFunction();
        mHost.call("LocalStorageReferenceManager", "saveParamsToNative", params, callback);
        // A successful save answers the callback with null and "Success".
        assertEquals(Arrays.asList(null, "Success"), callback.last());
        // The values are read back from the private preferences file named "teldelin".
        SharedPreferences prefs = mActivity.getSharedPreferences("teldelin", Context.MODE_PRIVATE);
        assertTrue(prefs.getBoolean("showGuide", false));
        assertEquals(1700000000123L, prefs.getLong("lastLogin", 0));
        // The test expects 1.5 to be stored as the long 1, with the fraction dropped.
        assertEquals(1L, prefs.getLong("fontScale", 0));
        assertEquals("u1", prefs.getString("userId", null));
    }

    @Test
    public void notificationSoundIsPlayed() throws Exception {
        // Before the player is tested, this checks that the raw notification resource decodes
        // through javax.sound as audio with more than zero frames.
        try (AssetFileDescriptor afd = mActivity.getResources().openRawResourceFd(R.raw.msg_notification)) {
            assertTrue(AudioSystem.getAudioInputStream(new BufferedInputStream(afd.createInputStream()))
                    .getFrameLength() > 0);
        }
        // The shadow player only knows data sources that have been registered. This one uses the
        // android.resource URI of the raw resource, with a 200 ms duration and no preparation
        // delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + mActivity.getPackageName()
                + "/" + R.raw.msg_notification), new ShadowMediaPlayer.MediaInfo(200, 0));
        final List<ShadowMediaPlayer> players = new ArrayList<>();
        // The listener records the shadow of every MediaPlayer created during the call.
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                players.add(shadow);
            }
        });
        // With sound ID 1007 the module must create exactly one player and leave it started.
        mHost.call("EenPlaySysSound", "playSystemSoundWithSoundID", 1007);
        assertEquals(1, players.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
    }

    @Test
    public void statusBarMessageGoesAwayByItself() {
        // The call passes the message text and two colour strings.
        mHost.call("StatusBarMessage", "showWithMessage", "网络已断开", "#FFFFFF", "#FF0000");
        ReactTestSupport.idle();
        DialogFragment banner = (DialogFragment) mActivity.getSupportFragmentManager()
                .findFragmentByTag("StatusBarMessage");
        assertTrue(banner.getDialog().isShowing());
        TextView msg = banner.getDialog().findViewById(R.id.status_bar_message_msg);
        assertEquals("网络已断开", msg.getText().toString());
        // Moving the clock forward 2500 ms lets the banner's timed dismissal run, after which its
        // fragment must be gone.
        shadowOf(mActivity.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertNull(mActivity.getSupportFragmentManager().findFragmentByTag("StatusBarMessage"));
    }

    @Test
    public void statusBarMessageKeepsItsTextAndGoesAwayAfterTheActivityIsRecreated() {
        org.robolectric.android.controller.ActivityController<FragmentActivity> controller =
                Robolectric.buildActivity(FragmentActivity.class).setup();
        // The dialog is built directly, and its message is set before it is shown with a 1500 ms
        // lifetime.
        StatusBarMessage.StatusBarMessageDialog msg = new StatusBarMessage.StatusBarMessageDialog();
        msg.setMessage("网络已断开");
        msg.showMessage(controller.get().getSupportFragmentManager(), 1500);
        ReactTestSupport.idle();
        // After recreate, the restored fragment must still show the same text. It must also still
        // go away within 2500 ms, which is more than the 1500 ms it was given.
        FragmentActivity recreated = controller.recreate().get();
        DialogFragment banner = (DialogFragment) recreated.getSupportFragmentManager().findFragmentByTag("StatusBarMessage");
        TextView text = banner.getDialog().findViewById(R.id.status_bar_message_msg);
        assertEquals("网络已断开", text.getText().toString());
        shadowOf(recreated.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertNull(recreated.getSupportFragmentManager().findFragmentByTag("StatusBarMessage"));
    }

    @Test
    public void splashShownAgainByARecreatedActivityIsHidden() {
        org.robolectric.android.controller.ActivityController<FragmentActivity> controller =
                Robolectric.buildActivity(FragmentActivity.class).setup();
        SplashScreen.show(controller.get());
        ReactTestSupport.idle();
        FragmentActivity recreated = controller.recreate().get();
        // The splash is shown twice, once per activity instance, and a single hide() must still
        // clear the one on the recreated activity.
        SplashScreen.show(recreated); // as MainActivity.onCreate does
        ReactTestSupport.idle();
        SplashScreen.hide();
        ReactTestSupport.idle();
        assertNull(recreated.getSupportFragmentManager().findFragmentByTag("SplashScreen"));
    }

    @Test
    public void splashIsHiddenByTheManager() {
        SplashScreen.show(mActivity);
        ReactTestSupport.idle();
        DialogFragment splash = (DialogFragment) mActivity.getSupportFragmentManager().findFragmentByTag("SplashScreen");
        assertTrue(splash.getDialog().isShowing());
        // hide() comes through the module here, and afterwards the fragment must be neither found
        // by tag nor added.
        mHost.call("SplashScreenManager", "hide");
        ReactTestSupport.idle();
        assertNull(mActivity.getSupportFragmentManager().findFragmentByTag("SplashScreen"));
        assertFalse(splash.isAdded());
    }
}
