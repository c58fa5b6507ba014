/*
 * Manages the button bar of a video call: mute toggle, hang up and switch to audio, plus a cancel
 * label that changes with the connection state. newInstance reads the activity's current
 * microphone state so the mute checkbox starts in step with it. The activity calls onConnected to
 * switch the label.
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

/**
 * one fragment for video call buttons.
 */
public class VideoCallBtnsFragment extends RTCBaseFragment implements View.OnClickListener {
    /**
     * Seeded in newInstance and flipped on each tap. The checkbox toggles itself, so the two stay
     * in step only because every tap flips both.
     */
    private boolean mIsMute = false;
    /**
     * Stays false until onConnected runs. It picks which of the two label texts is shown.
     */
    private boolean mIsConnected = false;

    private TextView mTvCancel;

    public static VideoCallBtnsFragment newInstance(CallActivity activity) {
        VideoCallBtnsFragment fragment = new VideoCallBtnsFragment();
        fragment.mIsMute = activity.isMicrophoneMute();
        fragment.setArguments(activity.getIntent().getExtras());
        fragment.setCallEventsListener(activity);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_video_call_btns, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        initBtns(view);
        mTvCancel = view.findViewById(R.id.video_call_tv_cancel);
        // Applying the state here covers an onConnected that ran before the view existed, since
        // the label update was skipped then.
        changeTvCancel();
    }

    private void initBtns(View view) {
        CheckBox muteBtn = view.findViewById(R.id.video_call_btn_mute);
        muteBtn.setChecked(mIsMute);
        muteBtn.setOnClickListener(this);

        ImageButton hangUpBtn = view.findViewById(R.id.video_call_btn_cancel);
        hangUpBtn.setOnClickListener(this);

        ImageButton switchVideoBtn = view.findViewById(R.id.video_call_btn_switch_video);
        switchVideoBtn.setOnClickListener(this);
    }

    private void changeTvCancel() {
        // The label is null before onViewCreated. Only the flag is stored then, and onViewCreated
        // shows it later.
        if (mTvCancel != null) {
            if (mIsConnected) {
                mTvCancel.setText("挂断");
            } else {
                mTvCancel.setText("取消");
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (mCallEventsListener != null) {
            switch (v.getId()) {
                case R.id.video_call_btn_mute: //mute
                    // The value is flipped before it is reported, so the listener gets the new
                    // state. For example, starting unmuted, the first tap sends true.
                    mIsMute = !mIsMute;
                    mCallEventsListener.onMute(mIsMute);
                    break;
                case R.id.video_call_btn_cancel: //hangup
                    mCallEventsListener.onHangUp();
                    break;
                case R.id.video_call_btn_switch_video: //switch to audio
                    mCallEventsListener.onSwitchAudio();
                    break;
            }
        }
    }

    /**
     * This can run before or after the view exists. Either way, the label ends up showing the
     * connected text.
     */
    public void onConnected() {
        mIsConnected = true;
        changeTvCancel();
    }
}
