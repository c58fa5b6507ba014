/*
 * Shows a full-screen splash image as a frameless dialog over an activity and removes it on
 * request. The static sInstance tracks the instance to hide: show creates and adds a new one,
 * first removing any fragment the manager holds under the same tag, and hide dismisses the tracked
 * one and clears it. Both use the state-loss-tolerant calls, so they can run after the activity
 * has saved its state.
 */
package com.teldelin;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

public class SplashScreen extends DialogFragment {
    /**
     * Set by the latest show; hide does nothing while it is null, so calling hide twice is
     * harmless.
     */
    private static SplashScreen sInstance = null;

    public static void hide() {
        if (sInstance != null) {
            sInstance.dismissAllowingStateLoss();
            sInstance = null;
        }
    }

    public static void show(FragmentActivity activity) {
        // Each call replaces sInstance with a new fragment, and hide acts only on the most recent
        // one.
        sInstance = new SplashScreen();

        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // a splash the activity restored after being recreated is replaced by this one
        Fragment restored = fragmentManager.findFragmentByTag("SplashScreen");
        if (restored != null) {
            ft.remove(restored);
        }
        ft.add(sInstance, "SplashScreen");
        ft.commitAllowingStateLoss();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // STYLE_NO_FRAME with a no-action-bar theme drops the dialog frame and title, so only the
        // image shows.
        setStyle(STYLE_NO_FRAME, android.R.style.Theme_Holo_Light_NoActionBar);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window window = dialog.getWindow();
        // Colour 0 is fully transparent, so nothing but the splash view is drawn.
        window.setBackgroundDrawable(new ColorDrawable(0));

        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ImageView splash = new ImageView(inflater.getContext());
        // setImageResource shows the drawable at once, and Glide then loads the same resource into
        // the view. CENTER_CROP with MATCH_PARENT fills the dialog and crops any edges that do not
        // fit the aspect ratio.
        splash.setImageResource(R.drawable.launch);
        Glide.with(getContext())
                .load(R.drawable.launch)
                .into(splash);
        splash.setScaleType(ImageView.ScaleType.CENTER_CROP);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        splash.setLayoutParams(layoutParams);
        return splash;
    }
}
