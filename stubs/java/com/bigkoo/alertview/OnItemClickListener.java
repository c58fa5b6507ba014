// Stand-in for com.bigkoo.alertview.OnItemClickListener (not served on Maven Central).
package com.bigkoo.alertview;

public interface OnItemClickListener {
    void onItemClick(Object o, int position);
}
