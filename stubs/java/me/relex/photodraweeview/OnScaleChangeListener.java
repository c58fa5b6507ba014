// Stand-in for me.relex.photodraweeview.OnScaleChangeListener (photodraweeview is not served in a Fresco 0.8 build).
package me.relex.photodraweeview;

public interface OnScaleChangeListener {
    void onScaleChange(float scaleFactor, float focusX, float focusY);
}
