/*
 * Base class for the call-screen fragments. It holds the CallEventsListener that subclass buttons
 * report to and loads avatar images with Glide.
 */
package com.teldelin.webRtc.AppRtc;

import android.support.v4.app.Fragment;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.teldelin.R;

/**
 * One fragment base class
 */
public class RTCBaseFragment extends Fragment {
    protected CallEventsListener mCallEventsListener;

    public void setCallEventsListener(CallEventsListener listener) {
        mCallEventsListener = listener;
    }

    protected void loadAvatar(ImageView imageView, String uri) {

        // The literal "default_avatar" selects the bundled drawable. Any other string is passed to
        // Glide as an image source.
        if (uri.equals("default_avatar")) {
            Glide.with(getContext())
                    .load(R.drawable.default_avatar)
                    .into(imageView);
        } else {
            Glide.with(getContext())
                    .load(uri)
                    .into(imageView);
        }
    }
}
