// Stand-in for com.bigkoo.alertview.AlertView (not served on Maven Central): an alert (Style.Alert) or a bottom
// sheet (Style.ActionSheet) in a Dialog, with only the members the app calls. Buttons are numbered as the library
// numbers them: destructive ones first, then the others; cancel is CANCELPOSITION.
package com.bigkoo.alertview;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AlertView {

    public enum Style {
        ActionSheet,
        Alert
    }

    public static final int CANCELPOSITION = -1;

    private final Dialog mDialog;
    private final LinearLayout mContent;
    private final LinearLayout mExtViews;
    private final OnItemClickListener mOnItemClickListener;

    public AlertView(String title, String msg, String cancel, String[] destructive, String[] others, Context context,
                     Style style, OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
        // Everything sits in a framework Dialog; the library instead adds its view to the
        // activity's content view and animates it in and out.
        mDialog = new Dialog(context);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mContent = new LinearLayout(context);
        mContent.setOrientation(LinearLayout.VERTICAL);
        mContent.setBackgroundColor(Color.WHITE);
        addText(context, title);
        addText(context, msg);
        mExtViews = new LinearLayout(context);
        mExtViews.setOrientation(LinearLayout.VERTICAL);
        mContent.addView(mExtViews);
        LinearLayout buttons = new LinearLayout(context);
        // In Alert style, all buttons share one weighted row however many there are; the library
        // lists them vertically once there are more than two.
        buttons.setOrientation(style == Style.Alert ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        if (cancel != null && style == Style.Alert) {
            addButton(buttons, cancel, CANCELPOSITION);
        }
        int position = 0;
        for (String[] titles : new String[][]{destructive, others}) {
            if (titles != null) {
                for (String buttonTitle : titles) {
                    addButton(buttons, buttonTitle, position++);
                }
            }
        }
        if (cancel != null && style == Style.ActionSheet) {
            addButton(buttons, cancel, CANCELPOSITION);
        }
        mContent.addView(buttons);
        mDialog.setContentView(mContent);
        Window window = mDialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setGravity(style == Style.Alert ? Gravity.CENTER : Gravity.BOTTOM);
    }

    private void addText(Context context, String text) {
        if (text != null) {
            TextView textView = new TextView(context);
            textView.setGravity(Gravity.CENTER);
            textView.setText(text);
            mContent.addView(textView);
        }
    }

    private void addButton(LinearLayout buttons, String title, final int position) {
        Button button = new Button(buttons.getContext());
        button.setText(title);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(AlertView.this, position);
                }
            }
        });
        buttons.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    }

    public AlertView addExtView(View extView) {
        mExtViews.addView(extView);
        return this;
    }

    public void setMarginBottom(int marginBottom) {
        mContent.setPadding(0, 0, 0, marginBottom);
    }

    public void show() {
        mDialog.show();
    }
}
