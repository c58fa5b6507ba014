/*
 * Plays a video from a local path or an http(s) URL given in the launching intent. It shows a
 * custom action bar, a pause/resume button and a tappable timeline. It returns RESULT_OK or
 * RESULT_CANCELED when the user confirms or backs out. onCreate reads the intent and wires the
 * views in a fixed order. While the video plays, a Handler re-runs a progress runnable every 100
 * ms, which calls updateProgress to move the time point and refresh both time labels.
 * mCurrentPosition carries the last known position between seeking, pausing, resuming and
 * completion.
 */
package com.teldelin.pictureselect;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class PreviewVideoActivity extends Activity implements View.OnClickListener {
    /**
     * 要预览的视频文件路径，必须有的参数
     */
    public static final String VIDEO_PATH = "videoPath";
    /**
     * 标题
     */
    public static final String TITLE = "title";
    /**
     * 是否显示相机图标
     */
    public static final String SHOW_ICON_CAMERA = "showIconCamera";
    /**
     * actionBar的颜色 #RRGGBB #AARRGGBB
     */
    public static final String ACTION_BAR_COLOR = "actionBarColor";
    /**
     * 确认按钮上的文字
     */
    public static final String CONFORM_BUTTON_TITLE = "conformButtonTitle";
    /**
     * 确认按钮上的颜色
     */
    public static final String CONFORM_BUTTON_COLOR = "buttonColor";
    /**
     * 是否显示actionbar
     */
    public static final String SHOW_ACTION_BAR = "showActionBar";

    /**
     * Created on the UI thread in initVideoPlayer, so the progress runnable runs there and may
     * touch views. One removeCallbacks call cancels every pending run of the runnable.
     */
    private Handler mProgressHandler;

    private VideoView mVideoView;
    private View mTimeline;
    private View mTimePoint;
    private TextView mTvCurrentTime;
    private TextView mTvRestTime;
    private ImageButton mBtnPauseResume;

    /**
     * Last known playback position in milliseconds. -1 means there is none, so resume starts
     * without seeking. Seeks, pauses and each progress update set it, and completion resets it to
     * -1.
     */
    private int mCurrentPosition = -1;
    private View actionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview_video);

        Intent data = getIntent();
        mVideoPath = data.getStringExtra(VIDEO_PATH);
        // A missing or empty path closes the activity right away, before any view is set up.
        if (TextUtils.isEmpty(mVideoPath)) {
            finish();
            return;
        }

        // Order matters here. The pause/resume button must exist before the completion listener
        // can use it, and initProgress calls updateProgress, which reads mVideoView, so the player
        // is set up first.
        initActionBar(data);
        initBtns();
        initVideoPlayer();
        initProgress();
    }

    private void initActionBar(Intent data) {
        Button btnUse = (Button) findViewById(R.id.preview_video_btn_use);
        btnUse.setOnClickListener(this);
        String btnTitle = data.getStringExtra(CONFORM_BUTTON_TITLE);
        if (btnTitle != null) {
            btnUse.setText(btnTitle);
        }

        String btnColor = data.getStringExtra(CONFORM_BUTTON_COLOR);
        if (btnColor != null) {
            // Color.parseColor accepts #RRGGBB or #AARRGGBB and throws IllegalArgumentException
            // for any other text.
            btnUse.setTextColor(Color.parseColor(btnColor));
        }

        ImageButton btnBackArrow = (ImageButton) findViewById(R.id.preview_video_btn_back_arrow);
        btnBackArrow.setOnClickListener(this);
        ImageButton btnBackCamera = (ImageButton) findViewById(R.id.preview_video_btn_back_camera);
        btnBackCamera.setOnClickListener(this);
        // The camera button is hidden by default, but as INVISIBLE rather than GONE, so it keeps
        // its space in the layout.
        boolean showCamera = data.getBooleanExtra(SHOW_ICON_CAMERA, false);
        if (showCamera) {
            btnBackCamera.setVisibility(View.VISIBLE);
        } else {
            btnBackCamera.setVisibility(View.INVISIBLE);
        }

        TextView tvTitle = (TextView) findViewById(R.id.preview_video_tv_title);
        String title = data.getStringExtra(TITLE);
        if (title != null) {
            tvTitle.setText(title);
        }

        actionBar = findViewById(R.id.preview_video_action_bar);
        String actionBarColor = data.getStringExtra(ACTION_BAR_COLOR);
        if (actionBarColor != null) {
            int color = Color.parseColor(actionBarColor);
            actionBar.setBackgroundColor(color);
            // Only an exactly opaque black bar hides the back arrow and the title; the camera and
            // confirm buttons are left as they are.
            if (color == Color.BLACK) {
                btnBackArrow.setVisibility(View.INVISIBLE);
                tvTitle.setVisibility(View.INVISIBLE);
            }
        }
        // The bar is shown unless the extra is explicitly false.
        boolean showActionBar = data.getBooleanExtra(SHOW_ACTION_BAR, true);
        if (!showActionBar) {
            actionBar.setVisibility(View.GONE);
        }
    }

    private void initProgress() {
        mTvCurrentTime = (TextView) findViewById(R.id.preview_video_tv_current_time);
        mTvRestTime = (TextView) findViewById(R.id.preview_video_tv_rest_time);
        mTimeline = findViewById(R.id.preview_video_timeline);
        ViewGroup timelineContainer = (ViewGroup) mTimeline.getParent();
        // Touching the container seeks the video. Coordinates are relative to the container, and a
        // touch with x outside 0 to the timeline width, or y outside the container height, is
        // rejected and left to other handlers.
        timelineContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (mVideoView != null) {
                    int totalWidth = mTimeline.getWidth();
                    float x = event.getX();
                    float y = event.getY();

                    if (x < 0 || x > totalWidth
                            || y < 0 || y > v.getHeight()) {
                        return false;
                    }

                    // Example: touching a 500 px timeline at x = 125 gives 0.25, so with an 80000
                    // ms video the seek target is 20000 ms.
                    float percent = x / totalWidth;
                    int duration = mVideoView.getDuration();
                    int position = (int) (percent * duration);
                    mCurrentPosition = position;
                    mVideoView.seekTo(position);

                    // While playing, the runnable redraws within 100 ms; while paused nothing else
                    // would, so the point is moved here.
                    boolean playing = mVideoView.isPlaying();
                    if (!playing) {
                        updateProgress(position);
                    }

                    return true;
                }

                return false;
            }
        });
        mTimePoint = findViewById(R.id.preview_video_time_point);

        updateProgress(0);
    }

    /**
     * Moves the time point and updates both labels for a position in milliseconds, and also stores
     * that position as mCurrentPosition.
     */
    private void updateProgress(int currentPosition) {
        mCurrentPosition = currentPosition;
        int totalDuration = mVideoView.getDuration();
        float percent = (float) currentPosition / mVideoView.getDuration();
        // The point travels over the timeline width minus its own width, so it never overhangs the
        // end. For example, a 500 px timeline, a 20 px point and 50% progress give 240 px, which
        // is then offset by the timeline's left edge.
        float x = percent * (mTimeline.getWidth() - mTimePoint.getWidth());
        x += mTimeline.getLeft();

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mTimePoint.getLayoutParams();
        params.leftMargin = (int) x;

        mTimePoint.setLayoutParams(params);

        // The m:ss pattern shows the millisecond count as minutes and seconds, e.g. 75000 ms
        // becomes 1:15.
        SimpleDateFormat sdf = new SimpleDateFormat("m:ss", Locale.CHINA);
        mTvCurrentTime.setText(sdf.format(currentPosition));
        int restDuration = totalDuration - currentPosition;
        // Clamped so the remaining-time label never shows a negative value when the position
        // passes the reported duration.
        if (restDuration < 0) {
            restDuration = 0;
        }
        mTvRestTime.setText("-" + sdf.format(restDuration));
    }

    private String mVideoPath;

    private void initVideoPlayer() {
        mProgressHandler = new Handler();

        mVideoView = (VideoView) findViewById(R.id.preview_video_player);
        // Any path beginning with http, https included, is parsed as a URL; anything else is
        // treated as a local file path.
        if (mVideoPath.startsWith("http")) {
            mVideoView.setVideoURI(Uri.parse(mVideoPath));
        } else {
            mVideoView.setVideoURI(Uri.fromFile(new File(mVideoPath)));
        }

        // Starts the self-repeating progress update, which re-posts itself every 100 ms until
        // removed.
        mProgressHandler.postDelayed(mUpdateProgressRunnable, 100);

        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // On completion the updates stop and the point returns to the start.
                // mCurrentPosition then goes to -1, after updateProgress(0) had set it to 0, so
                // the next resume plays without a seek.
                mProgressHandler.removeCallbacks(mUpdateProgressRunnable);
                updateProgress(0);
                mCurrentPosition = -1;
                mBtnPauseResume.setImageResource(R.drawable.btn_resume);
            }
        });
    }

    private void initBtns() {
        mBtnPauseResume = (ImageButton) findViewById(R.id.preview_video_btn_pause_resume);
        mBtnPauseResume.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.preview_video_btn_back_arrow
                || id == R.id.preview_video_btn_back_camera) {
            // Both back buttons cancel and the confirm button returns RESULT_OK. No result data is
            // attached, so the caller learns only which choice was made.
            setResult(RESULT_CANCELED);
            finish();
        } else if (id == R.id.preview_video_btn_pause_resume) {
            toggleVideoView();
        } else if (id == R.id.preview_video_btn_use) {
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Reads the player position, redraws, and schedules itself again, forming a 100 ms loop.
     * Pause, completion and onPause break the loop with removeCallbacks.
     */
    private Runnable mUpdateProgressRunnable = new Runnable() {
        @Override
        public void run() {
            updateProgress(mVideoView.getCurrentPosition());
            mProgressHandler.postDelayed(mUpdateProgressRunnable, 100);
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        pause();
        // pause() removes the callbacks only when the video was playing and could pause, so the
        // loop is stopped here in every case.
        mProgressHandler.removeCallbacks(mUpdateProgressRunnable);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resuming the activity also starts playback, so the video plays as soon as the screen is
        // first shown.
        resume();
    }

    @Override
    public Resources getResources() {
        // Each call resets the shared Resources to a default Configuration, so user settings such
        // as font scale are not applied to this screen.
        Resources res = super.getResources();
        Configuration config = new Configuration();
        config.setToDefaults();
        res.updateConfiguration(config, res.getDisplayMetrics());
        return res;
    }

    private void toggleVideoView() {
        if (mVideoView != null) {
            boolean playing = mVideoView.isPlaying();
            if (playing) {
                pause();
            } else {
                resume();
            }
        }
    }

    private void pause() {
        if (mVideoView != null) {
            boolean playing = mVideoView.isPlaying();
            if (playing) {
                // A video that reports it cannot pause keeps playing, and the button icon and
                // progress loop stay unchanged.
                boolean canPause = mVideoView.canPause();
                if (canPause) {
                    mVideoView.pause();
                    mCurrentPosition = mVideoView.getCurrentPosition();
                    mBtnPauseResume.setImageResource(R.drawable.btn_resume);
                    mProgressHandler.removeCallbacks(mUpdateProgressRunnable);
                }
            }
        }
    }

    private void resume() {
        if (mVideoView != null) {
            boolean playing = mVideoView.isPlaying();
            if (!playing) {
                // Playback starts before the seek. A position of 0 or -1 skips the seek.
                mVideoView.start();
                if (mCurrentPosition > 0) {
                    mVideoView.seekTo(mCurrentPosition);
                }
                mBtnPauseResume.setImageResource(R.drawable.btn_pause);
                mProgressHandler.postDelayed(mUpdateProgressRunnable, 100);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The action bar shows only in portrait and is removed from the layout in landscape,
        // whatever SHOW_ACTION_BAR requested at start.
        if (getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT) {
            actionBar.setVisibility(View.VISIBLE);
        } else {
            actionBar.setVisibility(View.GONE);
        }

        super.onConfigurationChanged(newConfig);
    }
}
