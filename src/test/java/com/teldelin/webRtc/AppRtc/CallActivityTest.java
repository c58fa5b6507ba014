/*
 * Drives the WebRTC call flow under Robolectric. JS calls to the RCTWebRTC module start
 * CallActivity, and CallRoom plays the remote party. Outcomes are checked through WebRTCCall
 * events sent to JS, the hint text, the button fragment shown, and the audio, alarm and
 * notification services. setUp starts a React host with RCTWebRTCManager bound to a plain host
 * activity. call() starts a call, takes the started intent and builds CallActivity from it.
 * tearDown clears the static CallActivity.sJsEvents, which many tests expect to be null once a
 * call ends.
 */
package com.teldelin.webRtc.AppRtc;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.react.bridge.JavaScriptHost;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableNativeMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.teldelin.R;
import com.teldelin.ReactTestSupport;

import org.appspot.apprtc.CallRoom;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CallActivityTest {
    private Activity mHostActivity;
    private JavaScriptHost mHost;
    /**
     * Incremented before use, so the first room is "room1"; being static, room ids never repeat
     * between tests in one run.
     */
    private static int sRooms; // the stand-in's rooms outlive a test

    @Before
    public void setUp() {
        mHostActivity = Robolectric.setupActivity(Activity.class);
        mHost = ReactTestSupport.start(mHostActivity, new ReactTestSupport.Modules() {
            @Override
            public NativeModule[] create(ReactApplicationContext context) {
                return new NativeModule[]{new RCTWebRTCManager(context, mHostActivity)};
            }
        });
    }

    @After
    public void tearDown() {
        CallActivity.sJsEvents = null;
    }

    /**
     * Builds the jsStartCall dictionary from key/value pairs and leaves out any key named in
     * without, so a test can send one with a key missing. isAudioOnly and isLoopback are always
     * added.
     */
    private static WritableNativeMap roomDic(String roomId, boolean audioOnly, String... without) {
        WritableNativeMap map = new WritableNativeMap();
        String[] strings = {"roomId", roomId, "ICEServer", "turn:ice.example", "WSSBase", "wss://room.example",
                "tokens", "token", "peeruser", "u2", "peeruserName", "小明", "peeruserHeadImage", "default_avatar"};
        // Steps by two: strings[i] is a key and strings[i + 1] its value.
        for (int i = 0; i < strings.length; i += 2) {
            if (!java.util.Arrays.asList(without).contains(strings[i])) {
                map.putString(strings[i], strings[i + 1]);
            }
        }
        map.putBoolean("isAudioOnly", audioOnly);
        map.putBoolean("isLoopback", false);
        return map;
    }

    /** jsStartCall, then the started CallActivity joins its room; incoming = the remote party waits there. */
    private CallActivity call(boolean audioOnly, boolean incoming) {
        String roomId = "room" + (++sRooms);
        if (incoming) {
            CallRoom.enter(roomId);
        }
        mHost.call("RCTWebRTC", "jsStartCall", roomDic(roomId, audioOnly));
        Intent intent = shadowOf(mHostActivity).getNextStartedActivity();
        // The started intent must resolve to a declared activity, so a class missing from the
        // manifest fails here rather than silently.
        assertNotNull(mHostActivity.getPackageManager().resolveActivity(intent, 0));
        // Robolectric only records the started intent, so the activity is built from it by hand.
        CallActivity activity = Robolectric.buildActivity(CallActivity.class, intent).setup().get();
        ReactTestSupport.idle();
        return activity;
    }

    private Map<String, Object> lastEvent() {
        List<Object[]> events = mHost.getEvents("WebRTCCall");
        // Takes the newest WebRTCCall event; its second element holds the payload map. It throws
        // when no event has been sent yet.
        return ((ReadableNativeMap) events.get(events.size() - 1)[1]).toHashMap();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        ReactTestSupport.idle();
    }

    private static String hint(Activity activity) {
        return ((TextView) activity.findViewById(R.id.call_user_info_tv_hint)).getText().toString();
    }

    /**
     * Returns whichever fragment fills the button area; tests check its class to see which set of
     * buttons is shown.
     */
    private static Object btns(CallActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.call_fl_btns);
    }

    /**
     * Advances the main looper's clock, running every timer due within those seconds; the ringing
     * timeout and the conversation time both depend on it.
     */
    private static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * Searches the view tree depth first and clicks the first TextView whose text matches exactly.
     * It returns false when none does.
     */
    private static boolean clickText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            view.performClick();
            ReactTestSupport.idle();
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (clickText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Opens the sheet behind a button, then clicks the named item anywhere under the activity's
     * decor view; the assertion fails if the item isn't found.
     */
    private static void pickInSheet(Activity activity, int button, String item) {
        click(activity, button);
        assertTrue(clickText(activity.getWindow().getDecorView(), item));
    }

    @Test
    public void outgoingCallsRingConnectAndHangUpWithTheConversationTime() {
        // Runs the same flow once for an audio call and once for a video call, each in a fresh
        // room.
        for (boolean audioOnly : new boolean[]{true, false}) {
            CallActivity activity = call(audioOnly, false);
            assertEquals("room" + sRooms, lastEvent().get("roomId"));
            assertEquals(audioOnly, lastEvent().get("isAudioOnly"));
            assertEquals(audioOnly ? "正在等待对方接受邀请..." : "正在发送视频请求...", hint(activity));
            assertEquals(audioOnly, btns(activity) instanceof AudioCallBtnsFragment);

            CallRoom.current().remoteAnswer();
            ReactTestSupport.idle();
            View timer = activity.findViewById(R.id.call_user_info_timer);
            // The conversation timer is shown in audio calls only.
            assertEquals(audioOnly ? View.VISIBLE : View.GONE, timer.getVisibility());
            assertEquals("挂断", ((TextView) activity.findViewById(audioOnly ? R.id.audio_call_tv_cancel
                    : R.id.video_call_tv_cancel)).getText().toString());
            idleFor(5);
            // An audio call hangs up with its cancel button, a video call through the back button
            // in the user info area.
            click(activity, audioOnly ? R.id.audio_call_btn_cancel : R.id.call_user_info_btn_back);
            Map<String, Object> event = lastEvent();
            assertEquals(true, event.get("hangup"));
            assertEquals(true, event.get("isConnected"));
            assertEquals(true, event.get("isDialOut"));
            // Five seconds of virtual time give a conversetime of 5.0. Numbers come back from the
            // event map as doubles.
            assertEquals(5.0, event.get("conversetime"));
            assertEquals("通话结束", hint(activity));
            assertNull(CallActivity.sJsEvents);
            assertFalse(CallRoom.current().isJoined());
            // The activity only finishes after a short delay, so one more second is idled before
            // checking.
            idleFor(1);
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void noAnswerAfterTheRingingTimeOffersRecallAndCancel() {
        CallActivity activity = call(true, false);
        // Thirty seconds without an answer end the ringing, show 无人接听 with the recall and cancel
        // buttons, and leave the room.
        idleFor(30);
        assertEquals("无人接听", hint(activity));
        assertTrue(btns(activity) instanceof NoAnswerBtnsFragment);
        assertFalse(CallRoom.current().isJoined());

        click(activity, R.id.call_no_answer_btn_recall);
        assertTrue(CallRoom.current().isJoined());
        assertEquals("正在等待对方接受邀请...", hint(activity));
        // Recall rejoins and sends the roomId event again, giving two events in all.
        assertEquals(2, mHost.getEvents("WebRTCCall").size()); // roomId again
        idleFor(30);
        click(activity, R.id.call_no_answer_btn_cancel);
        assertEquals(true, lastEvent().get("hangup"));
        assertEquals(false, lastEvent().get("isConnected"));
        // Cancelling a call that never connected reports isConnected false and a conversetime of
        // 0.
        assertEquals(0.0, lastEvent().get("conversetime"));
    }

    @Test
    public void incomingCallIsAcceptedOrRejected() {
        CallActivity activity = call(false, true);
        assertEquals("来自因果的视频呼叫...", hint(activity));
        // An incoming call sends no event before the user acts.
        assertTrue(mHost.getEvents("WebRTCCall").isEmpty());
        click(activity, R.id.call_in_btn_accept);
        assertTrue(CallRoom.current().isConnected());
        assertTrue(btns(activity) instanceof VideoCallBtnsFragment);
        assertEquals(View.GONE, activity.findViewById(R.id.call_user_info_tv_hint).getVisibility());
        click(activity, R.id.video_call_btn_cancel);

        activity = call(true, true);
        assertEquals("来自因果的语音呼叫...", hint(activity));
        click(activity, R.id.call_in_btn_reject);
        assertFalse(CallRoom.current().isJoined());
        assertEquals(true, lastEvent().get("reject"));
        assertEquals(false, lastEvent().get("isGotoChats"));
        // A plain reject carries no message and does not ask to open the chats.
        assertNull(lastEvent().get("message"));
        assertNull(CallActivity.sJsEvents);
    }

    @Test
    public void incomingCallIsAnsweredByMessage() {
        // Choosing a ready-made reply sends it as message. The 创建消息... item sends no message but
        // sets isGotoChats.
        pickInSheet(call(true, true), R.id.call_in_btn_message, "稍后给你打电话");
        assertEquals("稍后给你打电话", lastEvent().get("message"));
        assertEquals(false, lastEvent().get("isGotoChats"));

        pickInSheet(call(true, true), R.id.call_in_btn_message, "创建消息...");
        assertNull(lastEvent().get("message"));
        assertEquals(true, lastEvent().get("isGotoChats"));
    }

    @Test
    public void remindMeRejectsAndTheAlarmPostsTheMissedCallNotification() throws Exception {
        CallActivity activity = call(true, true);
        long now = System.currentTimeMillis();
        pickInSheet(activity, R.id.call_in_btn_remind_me, "1小时");
        assertEquals(true, lastEvent().get("reject"));
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // 1小时 must schedule a wake-up alarm about 3600 × 1000 ms from now; one minute of slack
        // covers the time spent in the steps between.
        assertTrue(Math.abs(alarm.getTriggerAtMs() - now - 3600 * 1000) < 60 * 1000);

        // Firing the alarm's PendingIntent by hand must post the missed-call notification titled
        // with the peer's name.
        alarm.operation.send();
        ReactTestSupport.idle();
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(666);
        assertNotNull(notification);
        assertEquals("小明", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("未接来电", notification.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void muteAndSpeakerGoThroughTheAudioManager() {
        CallActivity activity = call(true, false);
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // The audio manager is in communication mode while the call runs.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        click(activity, R.id.audio_call_btn_mute);
        assertTrue(audio.isMicrophoneMute());
        click(activity, R.id.audio_call_btn_speaker);
        assertTrue(audio.isSpeakerphoneOn());
        click(activity, R.id.audio_call_btn_mute);
        assertFalse(audio.isMicrophoneMute());
        click(activity, R.id.audio_call_btn_speaker);
        assertFalse(audio.isSpeakerphoneOn());
        click(activity, R.id.audio_call_btn_speaker);
        // With the speaker on, a headset-unplugged broadcast (state 0) is expected to leave the
        // speaker off.
        activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0)); // headset unplugged
        ReactTestSupport.idle();
        assertFalse(audio.isSpeakerphoneOn());
        click(activity, R.id.audio_call_btn_speaker);
        assertTrue(audio.isSpeakerphoneOn());
        click(activity, R.id.audio_call_btn_cancel);
        // Hanging up turns the speaker off and returns the audio mode to normal.
        assertFalse(audio.isSpeakerphoneOn());
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
    }

    @Test
    public void switchingBetweenAudioAndVideoBothWays() {
        CallActivity activity = call(true, false);
        CallRoom room = CallRoom.current();
        room.remoteAnswer();
        ReactTestSupport.idle();
        // Three seconds of connected time pass before any switching.
        idleFor(3);

        // we ask for video; the peer refuses, then accepts
        click(activity, R.id.audio_call_btn_switch_video);
        assertEquals(false, lastEvent().get("isAudioOnly"));
        assertEquals(true, lastEvent().get("switchAV"));
        WritableNativeMap answer = new WritableNativeMap();
        answer.putBoolean("acceptSwitchToVideo", false);
        mHost.call("RCTWebRTC", "jsAcceptSwitchToVideo", answer);
        // A refused request must enable the switch button again so the user can ask once more,
        // with video still off.
        assertTrue(activity.findViewById(R.id.audio_call_btn_switch_video).isEnabled());
        assertFalse(room.isVideoEnabled());
        click(activity, R.id.audio_call_btn_switch_video);
        answer = new WritableNativeMap();
        answer.putBoolean("acceptSwitchToVideo", true);
        mHost.call("RCTWebRTC", "jsAcceptSwitchToVideo", answer);
        ReactTestSupport.idle();
        assertTrue(room.isVideoEnabled());
        assertTrue(btns(activity) instanceof VideoCallBtnsFragment);

        // we go back to audio
        click(activity, R.id.video_call_btn_switch_video);
        assertEquals(true, lastEvent().get("isAudioOnly"));
        assertFalse(room.isVideoEnabled());
        assertTrue(btns(activity) instanceof AudioCallBtnsFragment);

        // the peer asks for video, we accept; the peer goes back to audio
        WritableNativeMap request = new WritableNativeMap();
        request.putBoolean("isAudioOnly", false);
        // A request from the peer shows the 想和你视频聊天 prompt; accepting sends switchAVDone with
        // acceptSwitchToVideo true.
        mHost.call("RCTWebRTC", "jsSwitchAV", request);
        ReactTestSupport.idle();
        assertEquals("想和你视频聊天", hint(activity));
        click(activity, R.id.call_request_video_btn_accept);
        assertEquals(true, lastEvent().get("switchAVDone"));
        assertEquals(true, lastEvent().get("acceptSwitchToVideo"));
        assertTrue(room.isVideoEnabled());
        request = new WritableNativeMap();
        request.putBoolean("isAudioOnly", true);
        mHost.call("RCTWebRTC", "jsSwitchAV", request);
        ReactTestSupport.idle();
        assertFalse(room.isVideoEnabled());
        assertTrue(btns(activity) instanceof AudioCallBtnsFragment);

        // the timer ran on through the switches
        click(activity, R.id.audio_call_btn_cancel);
        // Switching takes no virtual time and doesn't reset the timer, so the call still reports
        // 3.0.
        assertEquals(3.0, lastEvent().get("conversetime"));
    }

    @Test
    public void jsHangupRejectAndBusyEndTheCall() {
        // Each of the three JS methods must end a ringing call the same way: a hangup event, the
        // room left, sJsEvents cleared and the activity finishing.
        for (String method : new String[]{"jsHangup", "jsReject", "jsBusy"}) {
            CallActivity activity = call(true, false);
            mHost.call("RCTWebRTC", method);
            ReactTestSupport.idle();
            assertEquals(true, lastEvent().get("hangup"));
            assertFalse(CallRoom.current().isJoined());
            assertNull(CallActivity.sJsEvents);
            idleFor(1);
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void secondStartCallDuringACallAnswersBusy() {
        call(true, false);
        mHost.call("RCTWebRTC", "jsStartCall", roomDic("other", true));
        // A second jsStartCall while a call is in progress starts no activity and answers busy
        // instead.
        assertNull(shadowOf(mHostActivity).getNextStartedActivity());
        assertEquals(true, lastEvent().get("busy"));
    }

    @Test
    public void roomDicMissingAKeyOrWithAnEmptyStringStartsNothing() {
        mHost.call("RCTWebRTC", "jsStartCall", roomDic("r", true, "tokens"));
        // A missing tokens key and an empty roomId are both rejected before any activity or event.
        mHost.call("RCTWebRTC", "jsStartCall", roomDic("", true));
        assertNull(shadowOf(mHostActivity).getNextStartedActivity());
        assertTrue(mHost.getEvents("WebRTCCall").isEmpty());
    }

    @Test
    public void remotePartyEndsTheCallAndAFullRoomAnswersBusy() {
        CallActivity activity = call(true, false);
        CallRoom.current().remoteRefuse();
        ReactTestSupport.idle();
        assertEquals(false, lastEvent().get("isConnected"));
        // When the remote party refuses, the hangup key is sent with isConnected false.
        assertTrue(lastEvent().containsKey("hangup"));

        activity = call(true, true);
        click(activity, R.id.call_in_btn_accept);
        idleFor(2);
        CallRoom.current().remoteHangUp();
        ReactTestSupport.idle();
        assertEquals(true, lastEvent().get("isConnected"));
        assertEquals(false, lastEvent().get("isDialOut"));
        // The incoming call connected for two seconds, so the remote hangup reports 2.0 and
        // isDialOut false.
        assertEquals(2.0, lastEvent().get("conversetime"));

        // Two parties already in "full" make the room full, so the new CallActivity must answer
        // busy and clear sJsEvents.
        CallRoom.enter("full");
        CallRoom.enter("full");
        mHost.call("RCTWebRTC", "jsStartCall", roomDic("full", true));
        activity = Robolectric.buildActivity(CallActivity.class, shadowOf(mHostActivity).getNextStartedActivity())
                .setup().get();
        ReactTestSupport.idle();
        assertEquals(true, lastEvent().get("busy"));
        assertNull(CallActivity.sJsEvents);

        // a broadcast from outside the app, or one without an action, is no call event
        int events = mHost.getEvents("WebRTCCall").size();
        LocalBroadcastManager local = LocalBroadcastManager.getInstance(activity);
        // A system-wide broadcast, and a local one without an "action" extra, must both be
        // ignored.
        activity.sendBroadcast(new Intent(RCTWebRTCManager.ACTION_WEB_RTC).putExtra("action", "busy"));
        local.sendBroadcast(new Intent(RCTWebRTCManager.ACTION_WEB_RTC));
        ReactTestSupport.idle();
        assertEquals(events, mHost.getEvents("WebRTCCall").size());

        // once the bridge is destroyed the module no longer turns broadcasts into events
        mHost.destroy();
        local.sendBroadcast(new Intent(RCTWebRTCManager.ACTION_WEB_RTC).putExtra("action", "busy"));
        ReactTestSupport.idle();
        assertEquals(events, mHost.getEvents("WebRTCCall").size());
    }
}
