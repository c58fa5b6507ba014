/*
 * Shows a score popup with a title, message, score and one button, and reports button presses and
 * every dismissal to an optional listener. Its values travel in the arguments bundle built by
 * newInstance, and onCreateView schedules an auto-dismiss on mHandler that onDismiss cancels.
 */
package com.teldelin;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

/**
 * 积分弹窗：标题、消息、积分和一个按钮，dismissTimeout毫秒后自动消失
 */
public class ScoreDialog extends DialogFragment {

    public interface ScoreDialogListener {
        void onBtnClick(ScoreDialog dialog);

        void onDismiss(ScoreDialog dialog);
    }

    private ScoreDialogListener mScoreDialogListener;
    /**
     * Created along with the fragment, so it posts to the looper of the thread that constructed
     * the dialog.
     */
    private Handler mHandler = new Handler();
    private Runnable mDismissRunnable = new Runnable() {
        @Override
        public void run() {
            // Allowing state loss lets the timer close the dialog even after the activity has
            // saved its state.
            dismissAllowingStateLoss();
        }
    };

    public static ScoreDialog newInstance(String title, String message, String buttonTitle, String score,
                                          int dismissTimeout) {
        // The values go into the arguments bundle so they come back when the system recreates the
        // fragment.
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        args.putString("buttonTitle", buttonTitle);
        args.putString("score", score);
        args.putInt("dismissTimeout", dismissTimeout);
        ScoreDialog dialog = new ScoreDialog();
        dialog.setArguments(args);
        return dialog;
    }

    public void setScoreDialogListener(ScoreDialogListener listener) {
        mScoreDialogListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // requestWindowFeature has to run before the window's content is set, so the title bar is
        // removed before inflating.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.score_dialog, container, false);
        Bundle args = getArguments();
        ((TextView) view.findViewById(R.id.score_dialog_tv_title)).setText(args.getString("title"));
        ((TextView) view.findViewById(R.id.score_dialog_tv_message)).setText(args.getString("message"));
        ((TextView) view.findViewById(R.id.score_dialog_tv_score)).setText(args.getString("score"));
        Button btn = (Button) view.findViewById(R.id.score_dialog_btn);
        btn.setText(args.getString("buttonTitle"));
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mScoreDialogListener != null) {
                    mScoreDialogListener.onBtnClick(ScoreDialog.this);
                }
                // The listener hears the press before the dismiss, and onDismiss then reports the
                // close as well.
                dismissAllowingStateLoss();
            }
        });
        int dismissTimeout = args.getInt("dismissTimeout");
        // A timeout of 0 or less keeps the dialog open until it is dismissed some other way; e.g.
        // 3000 closes it after three seconds.
        if (dismissTimeout > 0) {
            mHandler.postDelayed(mDismissRunnable, dismissTimeout);
        }
        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Removing the pending timer keeps it from firing on a dialog that has already closed.
        mHandler.removeCallbacks(mDismissRunnable);
        if (mScoreDialogListener != null) {
            // Runs for every close, whether from the button, the timer or the user cancelling the
            // dialog.
            mScoreDialogListener.onDismiss(this);
        }
    }
}
