/*
 * Base class for the editing screens the activity swaps in. Each receives the activity through
 * setImageProcessActivity, and the defaults give an empty title and let Back and Done fall through
 * to saving.
 */
package com.teldelin.imageprocess;

import android.app.Fragment;
import android.widget.ImageView;

public abstract class ImageProcessFragment extends Fragment {

    protected ImageProcess mImageProcessActivity;

    protected ImageView mIvImage;

    public ImageProcessFragment() {

    }

    public void setImageProcessActivity(ImageProcess activity) {
        mImageProcessActivity = activity;
    }

    public String getTitle() {
        return "";
    }

    public boolean onBtnBackClicked() {
        return false;
    }

    public boolean onBtnDoneClicked() {
        return false;
    }
}
