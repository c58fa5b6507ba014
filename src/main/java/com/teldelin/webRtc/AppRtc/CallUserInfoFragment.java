/*
 * Shows the peer's avatar and name, a status hint, a call timer, and back and switch-camera
 * buttons, changing what is visible as the call moves through the CallState values. setCallState
 * is the single entry point: it stores the state, then updates the buttons, hint text and timer.
 * If it is called before the view exists, only the state is kept, and onViewCreated applies it
 * once the views are found. The back controls hang up only in the video-request and connected
 * states. The timer restarts on each Connected unless setKeepTimer(true) was called.
 */
package com.teldelin.webRtc.AppRtc;

import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.teldelin.R;

public class CallUserInfoFragment extends RTCBaseFragment implements View.OnClickListener {
    enum CallState {
        Unknown,
        SendRequest, SendVideoRequest,
        NoAnswer,
        Finish,
        Audio, Video, SwitchToVideoRequest,
        Connected
    }

    private TextView mTvName, mTvHint, mTvBack;
    private Chronometer mTimer;
    private ImageButton mBtnBackArrow, mBtnSwitchCamera;
    private ImageView mIvAvatar;
    private CallState mCallState = CallState.Unknown;
    private boolean mKeepTimer = false;

    public static CallUserInfoFragment newInstance(CallActivity activity) {
        CallUserInfoFragment fragment = new CallUserInfoFragment( );
        fragment.setArguments(activity.getIntent( ).getExtras( ));
        fragment.setCallEventsListener(activity);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_call_user_info, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        Bundle bundle = getArguments( );
        initBtns(view);
        initInfo(view, bundle);
        // A missing flag counts as audio-only, so isVideoCall is false unless the arguments say
        // otherwise.
        boolean isVideoCall = !bundle.getBoolean("org.appspot.apprtc.isAudioOnly", true);
        // Unknown is the initial value, so this only replays a state set before the view was
        // created.
        if (mCallState != CallState.Unknown) {
            setCallState(mCallState, isVideoCall);
        }
    }

    private void initBtns(View view) {
        mBtnBackArrow = (ImageButton) view.findViewById(R.id.call_user_info_btn_back);
        mBtnBackArrow.setOnClickListener(this);
        mTvBack = (TextView) view.findViewById(R.id.call_user_info_tv_back);
        mTvBack.setOnClickListener(this);

        mBtnSwitchCamera = (ImageButton) view.findViewById(R.id.call_user_info_btn_switch_camera);
        mBtnSwitchCamera.setOnClickListener(this);
    }

    private void initInfo(View view, Bundle bundle) {
        mIvAvatar = (ImageView) view.findViewById(R.id.call_user_info_iv_avatar);
        String string = bundle.getString("org.appspot.apprtc.peerUserHeadImage");
        loadAvatar(mIvAvatar, string);

        string = bundle.getString("org.appspot.apprtc.peerUserName");
        mTvName = (TextView) view.findViewById(R.id.call_user_info_tv_name);
        mTvName.setText(string);

        mTvHint = (TextView) view.findViewById(R.id.call_user_info_tv_hint);
        mTimer = (Chronometer) view.findViewById(R.id.call_user_info_timer);
    }

    /**
     * Returns whole seconds since the timer base, truncated: a base of 10000 ms and an elapsed
     * time of 75500 ms give 65.
     */
    public int getConverseTime() {
        if (mTimer != null) {
            return (int) ((SystemClock.elapsedRealtime( ) - mTimer.getBase( )) / 1000);
        }
        return 0;
    }

    public void setCallState(CallState callState, boolean isVideoCall) {
        mCallState = callState;
        setBtnBackVisible( );
        setBtnSwitchCameraVisible(isVideoCall);

        // Text and visibility changes need the views, but the stored state and the two button
        // helpers above run regardless, each checking its own views.
        if (mTvHint != null && mTimer != null) {
            if (callState == CallState.Connected) {
                mTvHint.setVisibility(View.GONE);
                // Once connected, a video call hides the avatar, name and timer, while an audio
                // call shows them with the running timer.
                if (isVideoCall) {
                    mIvAvatar.setVisibility(View.GONE);
                    mTvName.setVisibility(View.GONE);
                    mTimer.setVisibility(View.GONE);
                } else {
                    mIvAvatar.setVisibility(View.VISIBLE);
                    mTvName.setVisibility(View.VISIBLE);
                    mTimer.setVisibility(View.VISIBLE);
                }
            } else {
                // Every state other than Connected shows the avatar, name and hint and hides the
                // timer.
                mIvAvatar.setVisibility(View.VISIBLE);
                mTvName.setVisibility(View.VISIBLE);
                mTvHint.setVisibility(View.VISIBLE);
                mTimer.setVisibility(View.GONE);
            }

            switch (callState) {
                case SendRequest:
                    mTvHint.setText("正在等待对方接受邀请...");
                    break;
                case SendVideoRequest:
                    mTvHint.setText("正在发送视频请求...");
                    break;
                case NoAnswer:
                    mTvHint.setText("无人接听");
                    break;
                case Finish:
                    mTvHint.setText("通话结束");
                    break;
                case Audio:
                    mTvHint.setText("来自因果的语音呼叫...");
                    break;
                case Video:
                    mTvHint.setText("来自因果的视频呼叫...");
                    break;
                case SwitchToVideoRequest:
                    mTvHint.setText("想和你视频聊天");
                    break;
                case Connected:
                    // With mKeepTimer set, the timer is neither reset nor started here, so a count
                    // that is already running just continues.
                    if (!mKeepTimer) {
                        mTimer.setBase(SystemClock.elapsedRealtime( ));
                        mTimer.start( );
                    }
                    break;
            }
        }
    }

    public CallState getCallState() {
        return mCallState;
    }

    /**
     * Takes effect only for Connected transitions that happen after this call.
     */
    public void setKeepTimer(boolean val) {
        mKeepTimer = val;
    }

    private void setBtnSwitchCameraVisible(boolean val) {
        if (mBtnSwitchCamera != null) {
            // In Finish, a visible button is hidden whatever val is; otherwise visibility simply
            // follows val.
            if (mCallState == CallState.Finish && mBtnSwitchCamera.getVisibility() == View.VISIBLE) {
                mBtnSwitchCamera.setVisibility(View.GONE);
            } else {
                if (val) {
                    mBtnSwitchCamera.setVisibility(View.VISIBLE);
                } else {
                    mBtnSwitchCamera.setVisibility(View.GONE);
                }
            }
        }
    }

    private void setBtnBackVisible() {
        if (mBtnBackArrow != null && mTvBack != null) {
            // Unknown matches no case, so the back controls keep their current visibility.
            switch (mCallState) {
                case SendRequest:
                case NoAnswer:
                case Finish:
                case Audio:
                case Video:
                case SwitchToVideoRequest:
                    mBtnBackArrow.setVisibility(View.GONE);
                    mTvBack.setVisibility(View.GONE);
                    break;
                case SendVideoRequest:
                case Connected:
                    mBtnBackArrow.setVisibility(View.VISIBLE);
                    mTvBack.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (mCallEventsListener != null) {
            switch (v.getId( )) {
                case R.id.call_user_info_btn_back:
                case R.id.call_user_info_tv_back:
                    onBtnBackClicked( );
                    break;
                case R.id.call_user_info_btn_switch_camera:
                    mCallEventsListener.onSwitchCamera( );
                    break;
            }
        }
    }

    private void onBtnBackClicked() {
        // In any other state the back controls do nothing.
        switch (mCallState) {
            case SendVideoRequest:
                mCallEventsListener.onHangUp( );
                break;
            case Connected:
                mCallEventsListener.onHangUp( );
                break;
        }
    }
}
