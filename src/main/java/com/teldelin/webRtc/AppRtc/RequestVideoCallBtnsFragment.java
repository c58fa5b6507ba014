/*
 * Shows reject and accept buttons for a request to switch to video and reports each tap to the
 * CallEventsListener. newInstance copies the activity's intent extras into the fragment arguments
 * and makes the activity itself the listener.
 */
package com.teldelin.webRtc.AppRtc;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.teldelin.R;

public class RequestVideoCallBtnsFragment extends RTCBaseFragment implements View.OnClickListener {

    public static RequestVideoCallBtnsFragment newInstance(CallActivity activity) {
        RequestVideoCallBtnsFragment fragment = new RequestVideoCallBtnsFragment();
        fragment.setArguments(activity.getIntent().getExtras());
        // Fragments recreated through the no-argument constructor never get this call. They keep a
        // null listener, and their taps are ignored.
        fragment.setCallEventsListener(activity);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_request_video_call_btns, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        initBtns(view);
    }

    private void initBtns(View view) {
        ImageButton rejectBtn = view.findViewById(R.id.call_request_video_btn_reject);
        rejectBtn.setOnClickListener(this);
        ImageButton acceptBtn = view.findViewById(R.id.call_request_video_btn_accept);
        acceptBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Both buttons share this handler and are told apart by view id. Any other id does
        // nothing.
        if (mCallEventsListener != null) {
            switch (v.getId()) {
                case R.id.call_request_video_btn_reject:
                    mCallEventsListener.onReject(null, false);
                    break;

                case R.id.call_request_video_btn_accept:
                    mCallEventsListener.onAccept();
                    break;
            }
        }
    }
}
