/*
 * Dialog fragment whose show and dismiss tolerate being called after the host activity has saved
 * its state, avoiding the IllegalStateException a normal commit throws then.
 */
package com.teldelin.Common;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;

import com.teldelin.DebugUtils;

import java.lang.reflect.Field;

public class TeldelinDialogFragment extends DialogFragment {

    private static final String TAG = "TeldelinDialogFragment";

    @Override
    public void show(FragmentManager manager, String tag) {
        // Sets through reflection the private flags that DialogFragment.show normally sets, since
        // this override bypasses it; if the fields cannot be set, the failure is only logged and
        // the dialog is still added.
        try {
            Field mDismissed = DialogFragment.class.getDeclaredField("mDismissed");
            mDismissed.setAccessible(true);
            mDismissed.setBoolean(this, false);

            Field mShownByMe = DialogFragment.class.getDeclaredField("mShownByMe");
            mShownByMe.setAccessible(true);
            mShownByMe.setBoolean(this, true);
        } catch (Exception e) {
            DebugUtils.LogD(TAG, "Get Exception in show" + e.getMessage());
        }
        FragmentTransaction ft = manager.beginTransaction();
        ft.add(this, tag);
        ft.commitAllowingStateLoss();

    }
    @Override
    public void dismiss() {
        dismissAllowingStateLoss();
    }

}
