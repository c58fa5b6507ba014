/*
 * Keeps mOrientation, a coarse reading of device rotation, for subclasses. A subclass calls
 * initOrientationEventListener to create the sensor listener, which rewrites mOrientation on each
 * reading. onResume enables the listener and onPause disables it, so readings arrive only while
 * the fragment is resumed. onBackPressed is an empty hook for subclasses to override.
 */
package com.teldelin.pictureselect;

import android.app.Fragment;
import android.view.OrientationEventListener;

public class BaseFragment extends Fragment {
    public enum Orientation {
        Left,
        Right,
        Bottom,
        Top,
        Unknown
    }

    protected OrientationEventListener mOrientationEventListener;
    protected BaseFragment.Orientation mOrientation;

    public BaseFragment() {
        mOrientation = BaseFragment.Orientation.Unknown;
    }

    public void onBackPressed() {

    }

    /**
     * Needs an attached activity for getActivity; if called after onResume, the listener stays
     * disabled until the next resume.
     */
    protected void initOrientationEventListener() {
        mOrientationEventListener = new OrientationEventListener(getActivity()) {
            @Override
            public void onOrientationChanged(int orientation) {
                // map the device rotation in degrees to the side facing down
                BaseFragment.Orientation tmp = BaseFragment.Orientation.Unknown;
                // Readings of 45–134 degrees give Right, 135–224 give Top, 225–314 give Left, and
                // 0–44 or 315–359 give Bottom. ORIENTATION_UNKNOWN resets the value to Unknown.
                if (orientation >= 45 && orientation < 315) {
                    if (orientation >= 45 && orientation < 135) {
                        tmp = BaseFragment.Orientation.Right;
                    } else if (orientation >= 135 && orientation < 225) {
                        tmp = BaseFragment.Orientation.Top;
                    } else if (orientation >= 225 && orientation < 315) {
                        tmp = BaseFragment.Orientation.Left;
                    }
                } else if (orientation != OrientationEventListener.ORIENTATION_UNKNOWN) {
                    tmp = BaseFragment.Orientation.Bottom;
                }

                if (tmp != mOrientation) {
                    mOrientation = tmp;
                }
            }
        };
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mOrientationEventListener != null) {
            mOrientationEventListener.disable();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mOrientationEventListener != null) {
            mOrientationEventListener.enable();
        }
    }
}
