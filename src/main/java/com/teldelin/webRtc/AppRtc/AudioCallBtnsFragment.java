/*
 * Shows the in-call audio controls (mute, speaker, switch to video and hang up) and forwards taps
 * to the CallEventsListener taken from the activity. Mute and speaker start from the activity's
 * current audio state and are kept as local flags that each tap flips before reporting. The video
 * switch stays disabled, and the cancel label keeps its pre-connection text, until onConnected is
 * called. Because the flags outlive the view, state set before the view exists is applied in
 * onViewCreated.
 */
package com.teldelin.webRtc.AppRtc;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import com.teldelin.R;

public class AudioCallBtnsFragment extends RTCBaseFragment implements View.OnClickListener {

    /**
     * Only mIsSpeakerEnable starts true; the other flags start false until newInstance or
     * onConnected set them.
     */
    private boolean mIsConnected, mIsMute, mIsSpeaker, mIsSpeakerEnable = true;
    private CheckBox mCbSpeaker, mCbSwitchVideo;
    private TextView mTvCancel;

    public static AudioCallBtnsFragment newInstance(CallActivity activity, boolean enableCbSpeaker) {
        AudioCallBtnsFragment fragment = new AudioCallBtnsFragment( );
        fragment.mIsMute = activity.isMicrophoneMute( );
        fragment.mIsSpeaker = activity.isSpeakerphoneOn( );
        fragment.mIsSpeakerEnable = enableCbSpeaker;
        fragment.setArguments(activity.getIntent( ).getExtras( ));
        fragment.setCallEventsListener(activity);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_audio_call_btns, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        initBtns(view);

        mTvCancel = (TextView) view.findViewById(R.id.audio_call_tv_cancel);
        changeTvCancel();
    }

    private void initBtns(View view) {
        CheckBox cb_mute = (CheckBox) view.findViewById(R.id.audio_call_btn_mute);
        cb_mute.setChecked(mIsMute);
        cb_mute.setOnClickListener(this);

        mCbSpeaker = (CheckBox) view.findViewById(R.id.audio_call_btn_speaker);
        mCbSpeaker.setChecked(mIsSpeaker);
        if (!mIsSpeakerEnable ) {
            setCheckboxEnable(mCbSpeaker, false);
        }
        mCbSpeaker.setOnClickListener(this);

        mCbSwitchVideo = (CheckBox) view.findViewById(R.id.audio_call_btn_switch_video);
        // Before onConnected the video switch is greyed out; onConnected re-enables it through
        // resetCbSwitchVideo.
        if (!mIsConnected) {
            setCheckboxEnable(mCbSwitchVideo, false);
        }
        mCbSwitchVideo.setOnClickListener(this);

        ImageButton btn_cancel = (ImageButton) view.findViewById(R.id.audio_call_btn_cancel);
        btn_cancel.setOnClickListener(this);
    }

    private void changeTvCancel() {
        // The label view exists only after onViewCreated, so an earlier onConnected just sets
        // mIsConnected and the text is chosen here later.
        if (mTvCancel != null) {
            if (mIsConnected) {
                mTvCancel.setText("挂断");
            } else {
                mTvCancel.setText("取消");
            }
        }
    }

    public void resetCbSwitchVideo() {
        if (mCbSwitchVideo != null) {
            mCbSwitchVideo.setChecked(false);
            setCheckboxEnable(mCbSwitchVideo, true);
        }
    }

    /**
     * val decides whether the speaker box can be tapped and on sets its checked state; mIsSpeaker
     * is updated even without a view, so the next tap toggles from the new value.
     */
    public void resetCbSwitchSpeaker(boolean val, boolean on) {
        mIsSpeaker = on;
        if (mCbSpeaker != null) {
            mCbSpeaker.setChecked(on);
            setCheckboxEnable(mCbSpeaker, val);
        }
    }

    private void setCheckboxEnable(CheckBox checkBox, boolean val) {
        // Acts only when the enabled state changes, dimming the background to alpha 100 when
        // disabled and restoring 255 when enabled.
        if (checkBox.isEnabled( ) != val) {
            checkBox.setEnabled(val);
            checkBox.getBackground( ).setAlpha(val ? 255 : 100);
        }
    }

    @Override
    public void onClick(View v) {
        // Without a listener, taps are ignored and the local flags stay unchanged.
        if (mCallEventsListener != null) {
            switch (v.getId( )) {
                case R.id.audio_call_btn_mute:
                    mIsMute = !mIsMute;
                    mCallEventsListener.onMute(mIsMute);
                    break;
                case R.id.audio_call_btn_speaker:
                    mIsSpeaker = !mIsSpeaker;
                    mCallEventsListener.onSwitchSpeaker(mIsSpeaker);
                    break;
                case R.id.audio_call_btn_switch_video:
                    // The box disables itself so it cannot be tapped again until
                    // resetCbSwitchVideo re-enables it.
                    setCheckboxEnable(mCbSwitchVideo, false);
                    mCallEventsListener.onSwitchVideo( );
                    break;
                case R.id.audio_call_btn_cancel:
                    mCallEventsListener.onHangUp( );
                    break;
            }
        }
    }

    public void onConnected() {
        mIsConnected = true;
        changeTvCancel();
        resetCbSwitchVideo();
    }
}
