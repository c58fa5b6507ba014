/*
 * Shows the two buttons offered after an unanswered call, recall and cancel, and forwards taps to
 * the CallEventsListener taken from the activity. Recall calls onRecall and cancel calls onHangUp.
 * Unlike the other call fragments, it sets no arguments, since it reads nothing from the intent.
 */
package com.teldelin.webRtc.AppRtc;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.teldelin.R;

public class NoAnswerBtnsFragment extends RTCBaseFragment implements View.OnClickListener {
    public static NoAnswerBtnsFragment newInstance(CallActivity activity) {
        NoAnswerBtnsFragment fragment = new NoAnswerBtnsFragment( );
        fragment.setCallEventsListener(activity);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_call_no_answer_btns, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        initBtns(view);
    }

    private void initBtns(View view) {
        ImageButton btn_recall = (ImageButton) view.findViewById(R.id.call_no_answer_btn_recall);
        btn_recall.setOnClickListener(this);

        ImageButton btn_cancel = (ImageButton) view.findViewById(R.id.call_no_answer_btn_cancel);
        btn_cancel.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Taps that arrive when no listener is set are ignored.
        if (mCallEventsListener != null) {
            switch (v.getId( )) {
                case R.id.call_no_answer_btn_recall:
                    mCallEventsListener.onRecall( );
                    break;
                case R.id.call_no_answer_btn_cancel:
                    mCallEventsListener.onHangUp( );
                    break;
            }
        }
    }
}
