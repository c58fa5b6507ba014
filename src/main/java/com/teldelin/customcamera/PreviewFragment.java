/*
 * Shows the result of a capture: the arguments say whether the path is a photo, loaded into an
 * ImageView with Glide, or a video, played on a loop in a VideoView. Playback follows the
 * fragment's resume and pause, and the retake and send buttons only forward to the
 * PreviewListener, which decides what happens next.
 */
package com.teldelin.customcamera;

import android.app.Fragment;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.VideoView;

import com.bumptech.glide.Glide;
import com.teldelin.R;

/**
 * 拍摄后的预览：显示照片或循环播放视频，可重拍或发送
 */
public class PreviewFragment extends Fragment implements View.OnClickListener {
    /**
     * Argument keys shared by newInstance and onCreateView.
     */
    private static final String PATH = "path";
    private static final String IS_IMAGE = "isImage";

    public interface PreviewListener {
        void onRetakeClicked();

        void onSendClicked();
    }

    private PreviewListener mPreviewListener;
    /**
     * Set only for videos and left null for photos, so the resume and pause hooks then do nothing.
     */
    private VideoView mVideoView;

    public static PreviewFragment newInstance(String path, boolean isImage) {
        PreviewFragment fragment = new PreviewFragment();
        Bundle args = new Bundle();
        args.putString(PATH, path);
        args.putBoolean(IS_IMAGE, isImage);
        fragment.setArguments(args);
        return fragment;
    }

    public void setPreviewListener(PreviewListener listener) {
        mPreviewListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_custom_camera_preview, container, false);
        String path = getArguments().getString(PATH);
        ImageView ivImage = (ImageView) view.findViewById(R.id.custom_camera_preview_image);
        VideoView videoView = (VideoView) view.findViewById(R.id.custom_camera_preview_video);
        // Exactly one of the two views stays visible; the other is set to GONE so it takes up no
        // space.
        if (getArguments().getBoolean(IS_IMAGE)) {
            videoView.setVisibility(View.GONE);
            // Glide.with(this) ties the load to this fragment's lifecycle.
            Glide.with(this).load(path).into(ivImage);
        } else {
            ivImage.setVisibility(View.GONE);
            mVideoView = videoView;
            mVideoView.setVideoPath(path);
            // Looping can only be set once the MediaPlayer exists, which is when it has prepared.
            mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.setLooping(true);
                }
            });
        }
        view.findViewById(R.id.custom_camera_preview_btn_retake).setOnClickListener(this);
        view.findViewById(R.id.custom_camera_preview_btn_send).setOnClickListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mVideoView != null) {
            // Starting here rather than in onCreateView restarts playback each time the fragment
            // comes back to the foreground.
            mVideoView.start();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mVideoView != null) {
            mVideoView.pause();
        }
    }

    @Override
    public void onClick(View v) {
        // Without a listener both buttons do nothing, and the fragment never removes itself.
        if (mPreviewListener == null) {
            return;
        }
        if (v.getId() == R.id.custom_camera_preview_btn_retake) {
            mPreviewListener.onRetakeClicked();
        } else if (v.getId() == R.id.custom_camera_preview_btn_send) {
            mPreviewListener.onSendClicked();
        }
    }
}
