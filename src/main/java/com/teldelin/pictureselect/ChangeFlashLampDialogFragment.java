/*
 * A frameless popup offers three flash choices, auto, on and off, reports the pick as a
 * Camera.Parameters flash-mode string, and then closes. The host sets listeners, gravity and an
 * x/y offset before showing it. onCreateView copies gravity and offset into the dialog window, so
 * later setLocation or setGravity calls do not move a dialog already on screen. Picking an item
 * runs the item listener first and then, through onDismiss, the dismiss listener.
 */
package com.teldelin.pictureselect;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.hardware.Camera;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

public class ChangeFlashLampDialogFragment extends DialogFragment implements View.OnClickListener {
    /**
     * Window offsets in pixels, measured from the edge chosen by mGravity; zero leaves the window
     * at the gravity position.
     */
    private int mX = 0;
    private int mY = 0;
    private int mGravity;
    private OnItemClickListener mOnItemClickListener;
    private OnDismissListener mOnDismissListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, 0);
    }

    public interface OnItemClickListener {
        void onClick(String mode);
    }

    public interface OnDismissListener {
        void onDismiss();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    public void setOnDismissListener(OnDismissListener listener) {
        mOnDismissListener = listener;
    }

    public void setLocation(int x, int y) {
        mX = x;
        mY = y;
    }

    public void setGravity(int gravity) {
        mGravity = gravity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Touching outside closes the dialog without a choice, so only the dismiss listener runs
        // then.
        getDialog().setCanceledOnTouchOutside(true);

        Window win = getDialog().getWindow();
        win.setGravity(mGravity);
        WindowManager.LayoutParams params = win.getAttributes();
        params.x = mX;
        params.y = mY;
        win.setAttributes(params);

        View view = inflater.inflate(R.layout.dialog_change_flash_lamp, container, false);
        View autoBtn = view.findViewById(R.id.change_flash_item_auto);
        autoBtn.setOnClickListener(this);
        View openBtn = view.findViewById(R.id.change_flash_item_open);
        openBtn.setOnClickListener(this);
        View closeBtn = view.findViewById(R.id.change_flash_item_close);
        closeBtn.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        // Stays null for any view other than the three items; the item listener is then skipped,
        // but the dialog still closes.
        String mode = null;
        int vid = v.getId();
        if (vid == R.id.change_flash_item_auto) {
            mode = Camera.Parameters.FLASH_MODE_AUTO;
        } else if (vid == R.id.change_flash_item_open) {
            mode = Camera.Parameters.FLASH_MODE_ON;
        } else if (vid == R.id.change_flash_item_close) {
            mode = Camera.Parameters.FLASH_MODE_OFF;
        }
        if (!TextUtils.isEmpty(mode)) {
            if (null != mOnItemClickListener) {
                mOnItemClickListener.onClick(mode);
            }
        }
        dismiss();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (mOnDismissListener != null) {
            mOnDismissListener.onDismiss();
        }
    }
}
