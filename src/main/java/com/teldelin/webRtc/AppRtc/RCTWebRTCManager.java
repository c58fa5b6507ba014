/*
 * Relays commands from JS to a native call screen and relays events from that screen back to JS.
 * The static CallActivity.sJsEvents is the shared state: while it is non-null, a call is treated
 * as in progress, so jsStartCall answers "busy" and the forwarding methods reach the call.
 * Otherwise jsStartCall checks the room map, builds Intent extras from the JS values and fixed
 * media settings, and starts CallActivity. The constructor registers a local broadcast receiver
 * that sends each ACTION_WEB_RTC intent through notifyPeer, which maps its "action" extra to a
 * "WebRTCCall" event. The receiver stays registered until onCatalystInstanceDestroy.
 */
package com.teldelin.webRtc.AppRtc;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.List;

/**
 * React Native bridge for WebRTC calls.
 * <p>
 * JS starts a call through {@link #jsStartCall(ReadableMap)}, which launches {@link CallActivity}.
 * Further JS commands (hang up, reject, busy, audio/video switching) are forwarded to the
 * active call through {@link CallActivity#sJsEvents}. Events from the call are broadcast with
 * {@link #ACTION_WEB_RTC} and emitted to JS as "WebRTCCall" events.
 */

@SuppressWarnings("WeakerAccess")
public class RCTWebRTCManager extends ReactContextBaseJavaModule {
    /**
     * Serves both as the receiver's IntentFilter action and as the case matched in onReceive. The
     * receiver is registered with LocalBroadcastManager, so it only gets intents sent through that
     * same manager.
     */
    public static final String ACTION_WEB_RTC = "com.teldelin.webrtc";

    /**
     * Implemented by the active call and reached only through CallActivity.sJsEvents. Each JS
     * method below calls one of these callbacks and does nothing when no call is set.
     */
    public interface JsWebRtcEvents {
        void onJsHangup();

        void onJsAcceptSwitchToVideo(ReadableMap param);

        void onJSSwitchAV(ReadableMap param);

        void onJsReject();

        void onJsBusy();
    }


    /**
     * Null means no receiver is registered. Keeping the reference lets registration happen only
     * once and lets it be undone on destroy.
     */
    private BroadcastReceiver mReceiver = null;
    /**
     * Set once at construction. It is used to start the call screen and, on pre-Lollipop devices,
     * to look up and raise this app's task.
     */
    private Activity mActivity;

    public RCTWebRTCManager(ReactApplicationContext reactContext, Activity activity) {
        super(reactContext);
        mActivity = activity;
        // Registering here means broadcasts are relayed to JS for the module's whole life, not
        // only while a call runs.
        registerRoomIDReceiver();
    }

    @Override
    public String getName() {
        // JS looks up this module under this name.
        return "RCTWebRTC";
    }

    @Override
    public void onCatalystInstanceDestroy() {
        if (mReceiver != null) {
            LocalBroadcastManager.getInstance(getReactApplicationContext()).unregisterReceiver(mReceiver);
            // Clearing the field means a second destroy call skips the unregister.
            mReceiver = null;
        }
    }

    @ReactMethod
    public void jsStartCall(ReadableMap roomDic) {
        // A non-null listener means a call is already running. JS then gets a WebRTCCall event
        // with busy=true built by notifyPeer, and no new screen is started.
        if (CallActivity.sJsEvents != null) {
            //正与其他人通话，返回忙
            Intent intent = new Intent();
            intent.putExtra("action", "busy");
            notifyPeer(intent);
            return;
        }

        // All nine keys must be present. A null map or any missing key ends the method silently,
        // with no event sent to JS.
        if (roomDic == null
                || !(roomDic.hasKey("roomId") && roomDic.hasKey("ICEServer") && roomDic.hasKey("WSSBase")
                && roomDic.hasKey("tokens") && roomDic.hasKey("peeruser") && roomDic.hasKey("peeruserName")
                && roomDic.hasKey("isAudioOnly") && roomDic.hasKey("isLoopback") && roomDic.hasKey("peeruserHeadImage"))) {
            return;
        }
        String roomId = roomDic.getString("roomId");
        String ICEServer = roomDic.getString("ICEServer");
        String WSSBase = roomDic.getString("WSSBase");
        String tokens = roomDic.getString("tokens");
        String peeruser = roomDic.getString("peeruser");
        String peeruserName = roomDic.getString("peeruserName");
        boolean isAudioOnly = roomDic.getBoolean("isAudioOnly");
        boolean isLoopback = roomDic.getBoolean("isLoopback");
        String peeruserHeadImage = roomDic.getString("peeruserHeadImage");
        // Only the seven strings are checked. The two booleans are taken as given, and an empty or
        // null string also returns with no event.
        if (TextUtils.isEmpty(roomId)
                || TextUtils.isEmpty(ICEServer)
                || TextUtils.isEmpty(WSSBase)
                || TextUtils.isEmpty(tokens)
                || TextUtils.isEmpty(peeruser)
                || TextUtils.isEmpty(peeruserName)
                || TextUtils.isEmpty(peeruserHeadImage)) {
            return;
        }

        //下面几个参数 原代码没有从外部传入，在此设置固定值，但是声明为变量 为了可读性好
        String userName = "no use";
        String passWord = "no use";
        String roomUrl = "no use";
        // Because these are constants, every call gets 640x480, VP8, OPUS, hardware codec on and
        // an extra ringing time of 30, whatever JS sends.
        int videoWidth = 640;
        int videoHeight = 480;
        int videoFps = 0;
        int videoStartBitrate = 0;
        String videoCodec = "VP8";
        boolean noAudioProcessing = false;
        boolean useHwCodec = true;
        boolean cpuOveruseDetection = true;
        int audioStartBitrate = 0;
        String audioCodec = "OPUS";
        int extraTime = 30;

        // roomUrl is constant, so the intent's data URI is the same for every call.
        Uri roomUri = Uri.parse(roomUrl);

        // Start activity
        Intent intent = new Intent(mActivity, CallActivity.class);
        intent.setData(roomUri);
        // Each extra key must match the key the call screen reads. Renaming a key on one side only
        // would leave that value at the reader's default.
        intent.putExtra("org.appspot.apprtc.ROOM_ID", roomId);
        intent.putExtra("org.appspot.apprtc.LOOPBACK", isLoopback);
        intent.putExtra("org.appspot.apprtc.VIDEO_WIDTH", videoWidth);
        intent.putExtra("org.appspot.apprtc.VIDEO_HEIGHT", videoHeight);
        intent.putExtra("org.appspot.apprtc.VIDEO_FPS", videoFps);
        intent.putExtra("org.appspot.apprtc.VIDEO_BITRATE", videoStartBitrate);
        intent.putExtra("org.appspot.apprtc.VIDEO_CODEC", videoCodec);
        intent.putExtra("org.appspot.apprtc.HW_CODEC", useHwCodec);
        intent.putExtra("org.appspot.apprtc.NO_AUDIO_PROCESSING", noAudioProcessing);
        intent.putExtra("org.appspot.apprtc.AUDIO_BITRATE", audioStartBitrate);
        intent.putExtra("org.appspot.apprtc.AUDIO_CODEC", audioCodec);
        intent.putExtra("org.appspot.apprtc.CPU_OVERUSE_DETECTION", cpuOveruseDetection);
        intent.putExtra("org.appspot.apprtc.peerUser", peeruser);
        intent.putExtra("org.appspot.apprtc.extraRingingTime", extraTime);
        intent.putExtra("org.appspot.apprtc.loginPassWord", passWord);
        intent.putExtra("org.appspot.apprtc.loginUserName", userName);
        intent.putExtra("org.appspot.apprtc.peerUserName", peeruserName);
        intent.putExtra("org.appspot.apprtc.WSSBase", WSSBase);
        intent.putExtra("org.appspot.apprtc.ICE_SERVER", ICEServer);
        intent.putExtra("org.appspot.apprtc.userTokens", tokens);
        intent.putExtra("org.appspot.apprtc.peerUser", peeruser);
        intent.putExtra("org.appspot.apprtc.LOOPBACK", isLoopback);
        intent.putExtra("org.appspot.apprtc.isAudioOnly", isAudioOnly);
        intent.putExtra("org.appspot.apprtc.peerUserHeadImage",peeruserHeadImage);

        // On older versions, bring the app's task to the front if its process is not in the foreground
        Activity activity = mActivity;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            ActivityManager am = (ActivityManager) activity
                    .getSystemService(Context.ACTIVITY_SERVICE);
            // find this app's running process
            String currentPkg = activity.getPackageName();
            List<ActivityManager.RunningAppProcessInfo> taskList = am
                    .getRunningAppProcesses();
            // The loop stops at the first process whose name equals the package. If that process
            // is not foreground, the task is moved to the front together with home, so the call
            // screen shows over other apps.
            for (ActivityManager.RunningAppProcessInfo task : taskList) {

                if (currentPkg.equals(task.processName)) {
                    if (task.importance
                            != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                        am.moveTaskToFront(activity.getTaskId(),
                                ActivityManager.MOVE_TASK_WITH_HOME);
                    }
                    break;
                }
            }

        }
        // This runs on every platform version, whether or not the task was moved.
        mActivity.startActivity(intent);


    }

    @ReactMethod
    public void jsSwitchAV(ReadableMap param) {
        // With no active call, the JS request is dropped and JS gets no reply.
        if (CallActivity.sJsEvents != null) {
            CallActivity.sJsEvents.onJSSwitchAV(param);
        }
    }



    /**
     * Forwards a hang-up request from JS to the active call.
     */
    @ReactMethod
    public void jsHangup() {
        if (CallActivity.sJsEvents != null) {
            CallActivity.sJsEvents.onJsHangup();
        }
    }


    @ReactMethod
    public void jsAcceptSwitchToVideo(ReadableMap param) {
        if (CallActivity.sJsEvents != null) {
            CallActivity.sJsEvents.onJsAcceptSwitchToVideo(param);
        }
    }

    /**
     * Forwards a reject from JS to the active call.
     */
    @ReactMethod
    public void jsReject() {
        if (CallActivity.sJsEvents != null) {
            CallActivity.sJsEvents.onJsReject();
        }
    }

    /**
     * Forwards a busy notice from JS to the active call.
     */
    @ReactMethod
    public void jsBusy() {
        if (CallActivity.sJsEvents != null) {
            CallActivity.sJsEvents.onJsBusy();
        }
    }

    /**
     * The null guard keeps a second call from registering a duplicate receiver, which would emit
     * every event twice.
     */
    private void registerRoomIDReceiver() {
        if (mReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(ACTION_WEB_RTC);

            mReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent == null) {
                        return;
                    }

                    // The filter admits only ACTION_WEB_RTC, so the empty default ignores anything
                    // else.
                    switch (intent.getAction()) {
                        case ACTION_WEB_RTC:
                            // The whole intent is passed on. notifyPeer decides the event from its
                            // "action" extra.
                            notifyPeer(intent);
                            break;
                        default:
                    }

                }
            };
            LocalBroadcastManager.getInstance(getReactApplicationContext()).registerReceiver(mReceiver, filter);
        }
    }

    /**
     * 将RTC消息作为 "WebRTCCall" 事件发送给 js 侧，内容根据 intent 中的 "action" 参数区分。
     */
    private void notifyPeer(final Intent intent) {
        // The same method also handles the "busy" intent built in jsStartCall, so local replies
        // and broadcast events reach JS the same way.
        final String action = intent.getStringExtra("action");
        WritableMap map;
        // A null action becomes the empty string, which falls to the default case, so no event is
        // emitted.
        switch (action == null ? "" : action) {
            case "roomId":
                map = Arguments.createMap();
                // Defaults apply when an extra is missing. For example, a "hangup" intent holding
                // only its action emits isConnected, isAudioOnly and isDialOut as true and
                // conversetime as 0.
                map.putBoolean("isAudioOnly", intent.getBooleanExtra("isAudioOnly", true));
                map.putString("roomId", intent.getStringExtra("roomId"));
                break;
            case "hangup":
                map = Arguments.createMap();
                map.putBoolean("hangup", true);
                map.putBoolean("isConnected", intent.getBooleanExtra("isConnected", true));
                map.putBoolean("isAudioOnly", intent.getBooleanExtra("isAudioOnly", true));
                map.putBoolean("isDialOut", intent.getBooleanExtra("isDialOut", true));
                map.putInt("conversetime", intent.getIntExtra("conversetime", 0));
                break;
            case "reject":
                map = Arguments.createMap();
                map.putBoolean("reject", true);
                map.putBoolean("isGotoChats", intent.getBooleanExtra("isGotoChats", false));
                map.putString("message", intent.getStringExtra("message"));
                break;
            case "switchAV":
                map = Arguments.createMap();
                map.putBoolean("switchAV", true);
                map.putBoolean("isAudioOnly", intent.getBooleanExtra("isAudioOnly", true));
                break;
            case "switchAVDone":
                map = Arguments.createMap();
                map.putBoolean("switchAVDone", true);
                map.putBoolean("acceptSwitchToVideo", intent.getBooleanExtra("acceptSwitchToVideo", false));
                break;
            case "busy":
                map = Arguments.createMap();
                map.putBoolean("busy", true);
                break;
            default:
                // An unknown action leaves the map null, and nothing is sent to JS.
                map = null;
        }

        if (map != null) {
            // Every map except the "roomId" one carries a true boolean named after its action,
            // which lets a JS listener tell the events apart.
            getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("WebRTCCall", map);
        }
    }



}
