// Stand-in for me.relex.photodraweeview.OnPhotoTapListener (photodraweeview is not served in a Fresco 0.8 build).
package me.relex.photodraweeview;

import android.view.View;

public interface OnPhotoTapListener {
    void onPhotoTap(View view, float x, float y);
}
