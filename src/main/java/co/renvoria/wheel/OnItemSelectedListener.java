package co.renvoria.wheel;

/**
 * Listener for changed value in WheelView.
 */
public interface OnItemSelectedListener {

    /**
     * @param index index of selected item
     */
    void onItemSelected(int index);
}
