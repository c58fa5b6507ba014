/*
 * A plain View with only the two standard constructors; it adds no drawing or touch handling.
 */
package com.teldelin.imageprocess;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/** 裁剪框四角的拖动点 */
public class DotView extends View {

    public DotView(Context context) {
        super(context);
    }

    public DotView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
