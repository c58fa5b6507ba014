/*
 * Runs one audio or video call screen on top of a CallRoom. onCreate saves the AudioManager's
 * mode, mute and speaker state, switches to communication mode, adds the user-info fragment and
 * joins the room. From then on, room events, button events from the fragments and JavaScript
 * requests arriving through sJsEvents update the displayed call state and swap the button
 * fragment. Whether the call is outgoing is settled by onJoined's initiator flag; an outgoing call
 * also arms a no-answer timer. hangUp runs at most once: it disconnects, optionally broadcasts a
 * hangup Intent, restores the saved audio settings and finishes one second later.
 */
package com.teldelin.webRtc.AppRtc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.WindowManager;

import com.facebook.react.bridge.ReadableMap;
import com.teldelin.R;

import org.appspot.apprtc.CallRoom;

/**
 * 一对一音视频通话界面，由 {@link RCTWebRTCManager#jsStartCall} 启动。
 * 加入房间时房间为空则是呼出，否则是对方的来电。通话事件以 {@link RCTWebRTCManager#ACTION_WEB_RTC} 广播给 js 侧。
 */
public class CallActivity extends FragmentActivity implements CallEventsListener, CallRoom.Events {
    /** 通话进行中时不为空 */
    public static RCTWebRTCManager.JsWebRtcEvents sJsEvents;

    /**
     * Created with the activity, so its posts run on the thread that constructed it. It carries
     * the no-answer timeout and the delayed finish, and hangUp cancels the timeout through it.
     */
    private final Handler mHandler = new Handler();
    private AudioManager mAudioManager;
    /**
     * Captured in onCreate before any audio setting is changed, so hangUp can put the device back
     * exactly as it was.
     */
    private int mSavedAudioMode;
    private boolean mSavedMicrophoneMute, mSavedSpeakerphoneOn;

    private CallRoom mRoom;
    private CallUserInfoFragment mCallUserInfoFragment;
    private Fragment mBtnsFragment;
    /**
     * mIsAudioOnly is the mode the call started in and is what broadcasts report, while mIsVideo
     * follows every later switch. mIsDialOut stays true until onJoined sets it. mIsFinished makes
     * hangUp run only once.
     */
    private boolean mIsAudioOnly, mIsVideo, mIsDialOut = true, mIsConnected, mIsFinished;

    /**
     * Published as sJsEvents in onCreate. hangUp clears sJsEvents only while it still points at
     * this object.
     */
    private final RCTWebRTCManager.JsWebRtcEvents mJsEvents = new RCTWebRTCManager.JsWebRtcEvents() {
        @Override
        public void onJsHangup() {
            hangUp(true);
        }

        @Override
        public void onJsAcceptSwitchToVideo(ReadableMap param) {
            // A refused upgrade returns the screen to connected audio. The timer is kept, and an
            // audio button fragment has its video checkbox reset.
            if (param.getBoolean("acceptSwitchToVideo")) {
                switchMedia(true);
            } else {
                mCallUserInfoFragment.setKeepTimer(true);
                mCallUserInfoFragment.setCallState(CallUserInfoFragment.CallState.Connected, false);
                if (mBtnsFragment instanceof AudioCallBtnsFragment) {
                    ((AudioCallBtnsFragment) mBtnsFragment).resetCbSwitchVideo();
                }
            }
        }

        @Override
        public void onJSSwitchAV(ReadableMap param) {
            // A downgrade is applied only while on video. An upgrade request is shown only on a
            // connected audio call, and any other combination is ignored.
            if (param.getBoolean("isAudioOnly")) {
                if (mIsVideo) {
                    switchMedia(false);
                }
            } else if (!mIsVideo && mIsConnected) {
                mCallUserInfoFragment.setCallState(CallUserInfoFragment.CallState.SwitchToVideoRequest, false);
                showBtns(RequestVideoCallBtnsFragment.newInstance(CallActivity.this));
            }
        }

        @Override
        public void onJsReject() {
            hangUp(true);
        }

        @Override
        public void onJsBusy() {
            hangUp(true);
        }
    };

    /**
     * Fires only for outgoing calls, after the ringing time. It disconnects but does not call
     * hangUp, so mIsFinished stays false and the screen stays open with no-answer buttons, from
     * which onRecall can reconnect.
     */
    private final Runnable mNoAnswerRunnable = new Runnable() {
        @Override
        public void run() {
            mRoom.disconnect();
            mCallUserInfoFragment.setCallState(CallUserInfoFragment.CallState.NoAnswer, mIsVideo);
            showBtns(NoAnswerBtnsFragment.newInstance(CallActivity.this));
        }
    };

    private final BroadcastReceiver mHeadsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing "state" extra defaults to 0 and is read as unplugged. For example,
            // plugging in during a video call gives state 1, so the speaker turns off; unplugging
            // turns it back on, but only for video.
            boolean plugged = intent.getIntExtra("state", 0) == 1;
            mAudioManager.setSpeakerphoneOn(!plugged && mIsVideo);
            if (mBtnsFragment instanceof AudioCallBtnsFragment) {
                ((AudioCallBtnsFragment) mBtnsFragment).resetCbSwitchSpeaker(!plugged, mAudioManager.isSpeakerphoneOn());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the call screen wake the device, appear over the lock screen and stay lit for the
        // whole call.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        setContentView(R.layout.activity_call);
        sJsEvents = mJsEvents;
        // With the extra absent the call is audio-only.
        mIsAudioOnly = getIntent().getBooleanExtra("org.appspot.apprtc.isAudioOnly", true);
        mIsVideo = !mIsAudioOnly;

        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Must run before the setMode and setMicrophoneMute calls below, or the restore in hangUp
        // would bring back the call's own settings.
        mSavedAudioMode = mAudioManager.getMode();
        mSavedMicrophoneMute = mAudioManager.isMicrophoneMute();
        mSavedSpeakerphoneOn = mAudioManager.isSpeakerphoneOn();
        mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        mAudioManager.setMicrophoneMute(false);
        // Same routing rule as the headset receiver and switchMedia: loudspeaker for video unless
        // a wired headset is in.
        mAudioManager.setSpeakerphoneOn(mIsVideo && !mAudioManager.isWiredHeadsetOn());
        // Paired with the unregisterReceiver in onDestroy.
        registerReceiver(mHeadsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));

        mCallUserInfoFragment = CallUserInfoFragment.newInstance(this);
        getSupportFragmentManager().beginTransaction()
                .add(R.id.call_fl_user_info, mCallUserInfoFragment).commit();
        // Runs after mCallUserInfoFragment is assigned, because the room's callbacks and the
        // no-answer timer use that field.
        connectToRoom();
    }

    @Override
    protected void onDestroy() {
        hangUp(true);
        unregisterReceiver(mHeadsetReceiver);
        super.onDestroy();
    }

    private void connectToRoom() {
        Intent intent = getIntent();
        // Each call replaces mRoom, including the reconnect from onRecall. Results come back
        // through the CallRoom.Events methods of this activity.
        mRoom = CallRoom.connect(intent.getStringExtra("org.appspot.apprtc.WSSBase"),
                intent.getStringExtra("org.appspot.apprtc.ROOM_ID"),
                intent.getStringExtra("org.appspot.apprtc.userTokens"),
                intent.getStringExtra("org.appspot.apprtc.ICE_SERVER"), mIsVideo, this);
    }

    public boolean isMicrophoneMute() {
        return mAudioManager.isMicrophoneMute();
    }

    public boolean isSpeakerphoneOn() {
        return mAudioManager.isSpeakerphoneOn();
    }

    /**
     * commitAllowingStateLoss lets a swap requested by a timer or room callback go through even
     * after the activity's state was saved, instead of throwing.
     */
    private void showBtns(Fragment fragment) {
        mBtnsFragment = fragment;
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.call_fl_btns, fragment).commitAllowingStateLoss();
    }

    /**
     * Always builds a fresh fragment for the current mode, and tells it the call is connected
     * before it is shown when that is already so. The audio fragment gets the same "no wired
     * headset" flag the headset receiver passes.
     */
    private void showCallBtns() {
        if (mIsVideo) {
            VideoCallBtnsFragment fragment = VideoCallBtnsFragment.newInstance(this);
            if (mIsConnected) {
                fragment.onConnected();
            }
            showBtns(fragment);
        } else {
            AudioCallBtnsFragment fragment = AudioCallBtnsFragment.newInstance(this, !mAudioManager.isWiredHeadsetOn());
            if (mIsConnected) {
                fragment.onConnected();
            }
            showBtns(fragment);
        }
    }

    /**
     * Shared by answering an incoming call (onAccept) and the remote side answering an outgoing
     * one (onRemoteAnswer).
     */
    private void onConnected() {
        mIsConnected = true;
        mCallUserInfoFragment.setCallState(CallUserInfoFragment.CallState.Connected, mIsVideo);
        showCallBtns();
    }

    /**
     * Used in both directions. It changes the room's video, re-derives speaker routing, keeps the
     * talk timer running and rebuilds the buttons for the new mode.
     */
    private void switchMedia(boolean toVideo) {
        mIsVideo = toVideo;
        mRoom.setVideoEnabled(toVideo);
        mAudioManager.setSpeakerphoneOn(toVideo && !mAudioManager.isWiredHeadsetOn());
        mCallUserInfoFragment.setKeepTimer(true);
        mCallUserInfoFragment.setCallState(CallUserInfoFragment.CallState.Connected, toVideo);
        showCallBtns();
    }

    /**
     * Every event for the JavaScript side goes through here. Receivers tell the events apart by
     * the "action" extra.
     */
    private void sendAction(Intent intent) {
        intent.setAction(RCTWebRTCManager.ACTION_WEB_RTC);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /** 结束通话; notify 为真时广播 hangup */
    private void hangUp(boolean notify) {
        // hangUp is reachable from JavaScript, the room, the buttons and onDestroy, which also
        // runs after this method's own finish. The guard keeps a second call from disconnecting or
        // broadcasting again.
        if (mIsFinished) {
            return;
        }
        mIsFinished = true;
        // The check keeps a later CallActivity's handler from being cleared if it has already
        // replaced this one.
        if (sJsEvents == mJsEvents) {
            sJsEvents = null;
        }
        // Cancelled first, so the no-answer handling cannot fire after the room is gone.
        mHandler.removeCallbacks(mNoAnswerRunnable);
        mRoom.disconnect();
        if (notify) {
            Intent intent = new Intent();
            intent.putExtra("action", "hangup");
            intent.putExtra("isConnected", mIsConnected);
            intent.putExtra("isAudioOnly", mIsAudioOnly);
            intent.putExtra("isDialOut", mIsDialOut);
            // A call that never connected reports 0 talk time.
            intent.putExtra("conversetime", mIsConnected ? mCallUserInfoFragment.getConverseTime() : 0);
            sendAction(intent);
        }
        mCallUserInfoFragment.setCallState(CallUserInfoFragment.CallState.Finish, mIsVideo);
        // Restores the values saved in onCreate, undoing communication mode, mute and speaker
        // changes made during the call.
        mAudioManager.setMode(mSavedAudioMode);
        mAudioManager.setMicrophoneMute(mSavedMicrophoneMute);
        mAudioManager.setSpeakerphoneOn(mSavedSpeakerphoneOn);
        // Leaves the Finish state visible for 1000 ms before the activity closes.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 1000);
    }

    // CallRoom.Events

    @Override
    public void onJoined(boolean initiator) {
        // Per the class comment, initiator means the room was empty on joining, so this side is
        // the caller.
        mIsDialOut = initiator;
        if (initiator) {
            mCallUserInfoFragment.setCallState(mIsVideo ? CallUserInfoFragment.CallState.SendVideoRequest
                    : CallUserInfoFragment.CallState.SendRequest, mIsVideo);
            showCallBtns();
            // Tells JavaScript which room was opened, presumably so the callee can be invited to
            // it.
            Intent intent = new Intent();
            intent.putExtra("action", "roomId");
            intent.putExtra("isAudioOnly", mIsAudioOnly);
            intent.putExtra("roomId", getIntent().getStringExtra("org.appspot.apprtc.ROOM_ID"));
            sendAction(intent);
            // The extra is in seconds and defaults to 30, giving 30000 ms; an extra of 45 would
            // give 45000 ms.
            mHandler.postDelayed(mNoAnswerRunnable,
                    getIntent().getIntExtra("org.appspot.apprtc.extraRingingTime", 30) * 1000);
        } else {
            mCallUserInfoFragment.setCallState(mIsVideo ? CallUserInfoFragment.CallState.Video
                    : CallUserInfoFragment.CallState.Audio, mIsVideo);
            // An incoming call waits for the user with accept/reject buttons and no timeout.
            showBtns(CallInBtnsFragment.newInstance(this));
        }
    }

    @Override
    public void onRoomFull() {
        // Reports busy and then hangs up without notify, so JavaScript gets only the busy event
        // and no hangup event.
        Intent intent = new Intent();
        intent.putExtra("action", "busy");
        sendAction(intent);
        hangUp(false);
    }

    @Override
    public void onRemoteAnswer() {
        // Cancelled before connecting, so a late timer cannot disconnect an answered call.
        mHandler.removeCallbacks(mNoAnswerRunnable);
        onConnected();
    }

    @Override
    public void onRemoteRefuse() {
        hangUp(true);
    }

    @Override
    public void onRemoteHangUp() {
        hangUp(true);
    }

    // CallEventsListener

    @Override
    public void onHangUp() {
        hangUp(true);
    }

    @Override
    public void onAccept() {
        // Accept serves two cases. When the state is SwitchToVideoRequest (set by onJSSwitchAV),
        // accept answers the peer's video request; otherwise it answers the incoming call.
        if (mCallUserInfoFragment.getCallState() == CallUserInfoFragment.CallState.SwitchToVideoRequest) {
            Intent intent = new Intent();
            intent.putExtra("action", "switchAVDone");
            intent.putExtra("acceptSwitchToVideo", true);
            sendAction(intent);
            switchMedia(true);
        } else {
            mRoom.answer();
            onConnected();
        }
    }

    @Override
    public void onReject(String extra, boolean isByMsg) {
        if (mCallUserInfoFragment.getCallState() == CallUserInfoFragment.CallState.SwitchToVideoRequest) {
            Intent intent = new Intent();
            intent.putExtra("action", "switchAVDone");
            intent.putExtra("acceptSwitchToVideo", false);
            sendAction(intent);
            switchMedia(false);
        } else {
            // isGotoChats is true only when rejected by message with no text. For example, isByMsg
            // true with extra null gives true, while the same with a text gives false.
            mRoom.refuse();
            Intent intent = new Intent();
            intent.putExtra("action", "reject");
            intent.putExtra("isGotoChats", isByMsg && extra == null);
            intent.putExtra("message", extra);
            sendAction(intent);
            hangUp(false);
        }
    }

    @Override
    public void onRecall() {
        // Reconnects with the same Intent extras, replacing mRoom; onJoined then decides the
        // direction anew.
        connectToRoom();
    }

    @Override
    public void onMute(boolean toMute) {
        mAudioManager.setMicrophoneMute(toMute);
    }

    @Override
    public void onSwitchVideo() {
        // Only asks JavaScript and shows the waiting state. The actual switch happens later, in
        // onJsAcceptSwitchToVideo.
        Intent intent = new Intent();
        intent.putExtra("action", "switchAV");
        intent.putExtra("isAudioOnly", false);
        sendAction(intent);
        mCallUserInfoFragment.setCallState(CallUserInfoFragment.CallState.SendVideoRequest, false);
    }

    @Override
    public void onSwitchAudio() {
        // Unlike the upgrade, a downgrade to audio is applied at once and JavaScript is only
        // informed.
        Intent intent = new Intent();
        intent.putExtra("action", "switchAV");
        intent.putExtra("isAudioOnly", true);
        sendAction(intent);
        switchMedia(false);
    }

    @Override
    public void onSwitchSpeaker(boolean toSpeaker) {
        mAudioManager.setSpeakerphoneOn(toSpeaker);
    }

    @Override
    public void onSwitchCamera() {
        mRoom.switchCamera();
    }
}
