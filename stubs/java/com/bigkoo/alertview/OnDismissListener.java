// Stand-in for com.bigkoo.alertview.OnDismissListener (not served on Maven Central).
package com.bigkoo.alertview;

public interface OnDismissListener {
    void onDismiss(Object o);
}
