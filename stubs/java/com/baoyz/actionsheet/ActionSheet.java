// Stand-in for com.baoyz.actionsheet.ActionSheet (not served on Maven Central): a support Fragment, tagged
// "actionSheet", that lays a bottom sheet of buttons over the activity's window, with only the members the app calls.
package com.baoyz.actionsheet;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class ActionSheet extends Fragment implements View.OnClickListener {

    public interface ActionSheetListener {
        void onDismiss(ActionSheet actionSheet, boolean isCancel);

        void onOtherButtonClick(ActionSheet actionSheet, int index);
    }

    private String mCancelButtonTitle;
    private String[] mOtherButtonTitles = new String[0];
    private boolean mCancelableOnTouchOutside;
    private ActionSheetListener mListener;
    private boolean mDismissed = true;
    private boolean mIsCancel = true;
    private View mView;
    private ViewGroup mGroup;

    public static Builder createBuilder(Context context, FragmentManager fragmentManager) {
        return new Builder(fragmentManager);
    }

    public void show(FragmentManager manager, String tag) {
        if (!mDismissed) {
            return;
        }
        mDismissed = false;
        manager.beginTransaction().add(this, tag).commitAllowingStateLoss();
    }

    public void dismiss() {
        if (mDismissed) {
            return;
        }
        mDismissed = true;
        getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = getActivity();
        FrameLayout root = new FrameLayout(context);
        root.setBackgroundColor(Color.argb(136, 0, 0, 0));
        root.setOnClickListener(this);
        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < mOtherButtonTitles.length; i++) {
            panel.addView(createButton(context, mOtherButtonTitles[i], i));
        }
        if (mCancelButtonTitle != null) {
            panel.addView(createButton(context, mCancelButtonTitle, -1));
        }
        root.addView(panel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        mView = root;
        mGroup = (ViewGroup) getActivity().getWindow().getDecorView();
        // The backdrop and panel appear at once and vanish at once in onDestroyView; the library
        // animates both in and out.
        mGroup.addView(mView);
        return null;
    }

    private Button createButton(Context context, String title, int index) {
        // These are plain framework buttons, without the library's themed backgrounds and spacing.
        Button button = new Button(context);
        button.setText(title);
        button.setTag(index);
        button.setOnClickListener(this);
        return button;
    }

    @Override
    public void onDestroyView() {
        mGroup.removeView(mView);
        if (mListener != null) {
            mListener.onDismiss(this, mIsCancel);
        }
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        if (!(v instanceof Button) && !mCancelableOnTouchOutside) {
            return;
        }
        int index = v instanceof Button ? (Integer) v.getTag() : -1;
        mIsCancel = index < 0;
        dismiss();
        if (index >= 0 && mListener != null) {
            mListener.onOtherButtonClick(this, index);
        }
    }

    public static class Builder {
        private final FragmentManager mFragmentManager;
        private final ActionSheet mActionSheet = new ActionSheet();

        Builder(FragmentManager fragmentManager) {
            mFragmentManager = fragmentManager;
        }

        public Builder setCancelButtonTitle(String title) {
            mActionSheet.mCancelButtonTitle = title;
            return this;
        }

        public Builder setOtherButtonTitles(String... titles) {
            mActionSheet.mOtherButtonTitles = titles;
            return this;
        }

        public Builder setCancelableOnTouchOutside(boolean cancelable) {
            mActionSheet.mCancelableOnTouchOutside = cancelable;
            return this;
        }

        public Builder setListener(ActionSheetListener listener) {
            mActionSheet.mListener = listener;
            return this;
        }

        public ActionSheet show() {
            mActionSheet.show(mFragmentManager, "actionSheet");
            return mActionSheet;
        }
    }
}
