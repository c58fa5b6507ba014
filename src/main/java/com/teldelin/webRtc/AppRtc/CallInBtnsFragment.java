/*
 * Shows the incoming-call buttons: accept, reject, reply with a message and remind later. Accept
 * and reject go straight to the CallEventsListener. The message and remind buttons open an action
 * sheet whose listener then rejects the call, passing a preset text for message replies. Choosing
 * a remind delay also schedules an alarm; when it fires, it broadcasts to CallRemindReceiver with
 * the caller's name and avatar taken from the fragment arguments, so a missed-call notification
 * appears later.
 */
package com.teldelin.webRtc.AppRtc;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.baoyz.actionsheet.ActionSheet;
import com.teldelin.R;

import java.util.Calendar;

public class CallInBtnsFragment extends RTCBaseFragment implements View.OnClickListener {
    private final String[] mMessageActionSheetTitles = {"给我发短信", "稍后给你打电话", "稍后再打给我", "创建消息..."};
    private ActionSheet.ActionSheetListener mMessageActionSheetListener = new ActionSheet.ActionSheetListener( ) {
        // Closing the sheet triggers no call action; only a button choice does.
        @Override
        public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
        }

        @Override
        public void onOtherButtonClick(ActionSheet actionSheet, int index) {
            // Indices 0 to 2 send that preset text with the reject. The last entry (index 3) and
            // any out-of-range index reject with a null extra, still marked as by message.
            if (index >= 0 && index < mMessageActionSheetTitles.length - 1) {
                mCallEventsListener.onReject(mMessageActionSheetTitles[index], true);
            } else {
                mCallEventsListener.onReject(null, true);
            }
        }
    };
    private final String[] mRemindActionSheetTitles = {"30分钟", "1小时", "8小时"};
    private ActionSheet.ActionSheetListener mRemindActionSheetListener = new ActionSheet.ActionSheetListener( ) {
        @Override
        public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
        }

        @Override
        public void onOtherButtonClick(ActionSheet actionSheet, int index) {
            // The reminder is scheduled first and the call is then rejected without a message; an
            // index outside 0 to 2 schedules nothing but still rejects.
            addRemindNotification(index);
            mCallEventsListener.onReject(null, false);
        }
    };

    private void addRemindNotification(int index) {
        int seconds;
        // Index 0 is 30 minutes (1800 s), 1 is one hour (3600 s) and 2 is eight hours (28800 s);
        // any other value gives 0 and sets no alarm.
        switch (index){
            case 0:
                seconds = 30 * 60;
                break;
            case 1:
                seconds = 60 * 60;
                break;
            case 2:
                seconds = 60 * 60 * 8;
                break;
            default:
                seconds = 0;
        }

        if (seconds != 0) { // 设置闹铃提醒:
            Calendar cal = Calendar.getInstance( );
            cal.setTimeInMillis(System.currentTimeMillis( ));
            cal.add(Calendar.SECOND, seconds);
            Bundle bundle = getArguments( );
            String string_avatar = bundle.getString("org.appspot.apprtc.peerUserHeadImage");
            String string_name = bundle.getString("org.appspot.apprtc.peerUserName");
            Intent intent_rec = new Intent(getContext( ), CallRemindReceiver.class);
            intent_rec.putExtra("avatar", string_avatar);
            intent_rec.putExtra("userName", string_name);
            // when records the scheduling time, not the firing time, so the notification shows
            // when the call was missed.
            intent_rec.putExtra("when", System.currentTimeMillis( ));

            // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent each time, so
            // a new reminder overwrites the extras and replaces the previously set alarm.
            PendingIntent pIntent = PendingIntent.getBroadcast(getContext( ), 0, intent_rec, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager aManager = (AlarmManager) getContext( ).getSystemService(Context.ALARM_SERVICE);
            // RTC_WAKEUP uses wall-clock time and wakes the device to deliver the broadcast.
            aManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis( ), pIntent);

        }
    }

    public static CallInBtnsFragment newInstance(CallActivity activity) {
        CallInBtnsFragment fragment = new CallInBtnsFragment( );
        fragment.setArguments(activity.getIntent( ).getExtras( ));
        fragment.setCallEventsListener(activity);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_call_in_btns, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        initBtns(view);
    }

    private void initBtns(View view) {
        ImageButton btn_remindMe = (ImageButton) view.findViewById(R.id.call_in_btn_remind_me);
        btn_remindMe.setOnClickListener(this);
        ImageButton btn_message = (ImageButton) view.findViewById(R.id.call_in_btn_message);
        btn_message.setOnClickListener(this);
        ImageButton btn_reject = (ImageButton) view.findViewById(R.id.call_in_btn_reject);
        btn_reject.setOnClickListener(this);
        ImageButton btn_accept = (ImageButton) view.findViewById(R.id.call_in_btn_accept);
        btn_accept.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (mCallEventsListener != null) {
            switch (v.getId( )) {
                case R.id.call_in_btn_remind_me:
                    showActionSheet(mRemindActionSheetTitles, mRemindActionSheetListener);
                    break;
                case R.id.call_in_btn_message:
                    showActionSheet(mMessageActionSheetTitles, mMessageActionSheetListener);

                    break;
                case R.id.call_in_btn_reject:
                    mCallEventsListener.onReject(null, false);
                    break;
                case R.id.call_in_btn_accept:
                    mCallEventsListener.onAccept( );
                    break;
            }
        }
    }

    private void showActionSheet(String[] titles, ActionSheet.ActionSheetListener listener) {
        // The sheet uses the activity's support fragment manager and can be cancelled by tapping
        // outside it, which sends no call event.
        if (mCallEventsListener != null) {
            ActionSheet.createBuilder(getContext( ), getActivity( ).getSupportFragmentManager( ))
                    .setCancelButtonTitle("取消")
                    .setOtherButtonTitles(titles)
                    .setCancelableOnTouchOutside(true)
                    .setListener(listener).show( );
        }
    }
}
