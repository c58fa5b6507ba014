/*
 * Draws a circular play/pause control that plays one audio file with MediaPlayer and reports
 * progress. setSoundFilePath stores the path and opens the file once, only to read its duration.
 * It must run before playSound, which reads that path. playSound creates a fresh player, starts
 * it, and schedules a Handler task every 200 ms that copies the playback position into
 * mCurrentPosition, redraws and notifies the progress listener. On completion the task is removed,
 * the position is pinned to the full duration, and stopSound releases the player and notifies the
 * state listener. onDraw shows a triangle when idle, or pause bars plus a progress arc while
 * playing.
 */
package com.teldelin.ChatsPlayAudio;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import java.io.File;

public class ChatsAudioPlayButton extends View {
    /**
     * Shared by every shape drawn; setColor keeps mPaint in step with it.
     */
    private int mColor = Color.WHITE;
    private String mSoundFilePath;
    private MediaPlayer mMediaPlayer;
    /**
     * Playback position in milliseconds, never stored above mSoundDuration; it sets the sweep of
     * the progress arc.
     */
    private float mCurrentPosition;
    // 音频时长单位:毫秒
    private int mSoundDuration = -1;
    /**
     * Created anew by each playSound call and set to null by stopSound; the progress task reposts
     * itself on it.
     */
    private Handler mSoundHandler;
    private Paint mPaint;

    public ChatsAudioPlayButton(Context context) {
        super(context);
        init();
    }

    public ChatsAudioPlayButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }


    public ChatsAudioPlayButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Does nothing when the color is unchanged; otherwise it updates the shared paint and
     * schedules a redraw.
     */
    public void setColor(int color) {
        if(mColor != color){
            mColor = color;
            mPaint.setColor(mColor);
            invalidate();
        }
    }

    /**
     * True only while a player exists and is actually playing, so a released or finished player
     * reads as idle.
     */
    public boolean getIsPlaying() {
        return mMediaPlayer != null && mMediaPlayer.isPlaying();
    }

    /**
     * Negative values are ignored, and values past the duration are clamped: 5300 with a 5000 ms
     * duration is stored as 5000.
     */
    private void setCurrentPosition(float val){
        if(val < 0f){
            return;
        }
        mCurrentPosition = val > mSoundDuration ? mSoundDuration : val;
        invalidate();
    }

    /**
     * Creates a temporary player only to read the duration in milliseconds, then releases it at
     * once. If MediaPlayer.create returns null, mSoundDuration keeps its previous value, which is
     * -1 at first.
     */
    public void setSoundFilePath(String path) {
        mSoundFilePath = path;

        MediaPlayer mediaPlayer = MediaPlayer.create(getContext(), Uri.fromFile(new File(path)));
        if(mediaPlayer != null) {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mSoundDuration = mediaPlayer.getDuration();
            mediaPlayer.reset();
            mediaPlayer.release();
        }
    }

    private StateListener mStateListener;
    private SoundProgressUpdateListener mSoundProgressUpdateListener;

    /**
     * Fired after playback starts and after stopSound releases the player; listeners call
     * getIsPlaying to tell which happened.
     */
    interface StateListener {
        void onStateChanged(ChatsAudioPlayButton btn);
    }

    /**
     * Receives the position in milliseconds about every 200 ms while playing, then the full
     * duration once on completion.
     */
    interface SoundProgressUpdateListener {
        void onUpdate(ChatsAudioPlayButton btn, int currentTime);
    }

    public void setStateListener(StateListener listener) {
        mStateListener = listener;
    }

    public void setSoundProgressUpdateListener(SoundProgressUpdateListener listener) {
        mSoundProgressUpdateListener = listener;
    }

    /**
     * Releases any earlier player and drops its pending callbacks so two players never overlap.
     * Returns without starting if the file can't be opened.
     */
    public void playSound() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mSoundHandler.removeCallbacksAndMessages(null);
        }
        mMediaPlayer = MediaPlayer.create(getContext(), Uri.fromFile(new File(mSoundFilePath)));
        if (mMediaPlayer == null) {
            return;
        }
        //设置事件流为music
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        // Bound to the calling thread's Looper; the task and the completion listener below both
        // use this field.
        mSoundHandler = new Handler();

        final Runnable task = new Runnable() {
            @Override
            public void run() {
                // The task reposts itself every 200 ms while a player exists; once stopSound sets
                // the player to null, the next run stops the loop.
                if(mMediaPlayer != null){
                    int currentPosition = mMediaPlayer.getCurrentPosition();
                    // A position of 0 is skipped, so the arc and listener only move once playback
                    // has really advanced.
                    if(currentPosition > 0){
                        setCurrentPosition(currentPosition);

                        if(mSoundProgressUpdateListener != null){
                            mSoundProgressUpdateListener.onUpdate(ChatsAudioPlayButton.this, (int)mCurrentPosition);
                        }
                    }

                    mSoundHandler.postDelayed(this, 200);
                }
            }
        };

        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // The polling task is removed first, so no further tick follows the final update
                // below.
                mSoundHandler.removeCallbacks(task);

                // Forces a full circle and reports the exact duration, because the last 200 ms
                // tick may have landed short of the end.
                setCurrentPosition(mSoundDuration);
                if(mSoundProgressUpdateListener != null){
                    mSoundProgressUpdateListener.onUpdate(ChatsAudioPlayButton.this, mSoundDuration);
                }

                stopSound();
            }
        });

        // Resets the arc so a replay starts from zero.
        setCurrentPosition(0);
        mMediaPlayer.start();

        // Now that the player is playing, the redraw switches from the triangle to the pause bars
        // and arc.
        invalidate();

        if(mStateListener != null){
            mStateListener.onStateChanged(ChatsAudioPlayButton.this);
        }

        mSoundHandler.postDelayed(task, 200);
    }

    /**
     * Stops, resets and releases the player, then redraws the idle triangle and notifies the state
     * listener. If no player exists, only the handler reference is cleared.
     */
    public void stopSound() {
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;

            invalidate();

            if (mStateListener != null) {
                mStateListener.onStateChanged(ChatsAudioPlayButton.this);
            }
        }

        mSoundHandler = null;
    }



    public int getSoundDuration() {
        return mSoundDuration;
    }

    private void init() {
        mPaint = new Paint();
        mPaint.setColor(mColor);
        mPaint.setAntiAlias(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawCircle(canvas);

        if (getIsPlaying()) {
            drawPause(canvas);
            drawProgress(canvas);
        } else {
            drawTriangle(canvas);
        }
    }

    /**
     * The 15 px arc is inset by half its stroke so it stays inside the view. The sweep is the
     * played fraction times 360, starting at the top (-90°): 2500 of 5000 ms gives 180°. The cap
     * at 360 keeps it to one full circle.
     */
    private void drawProgress(Canvas canvas){
        float centerX = getWidth() / 2.0f;
        float centerY = getHeight() / 2.0f;
        float strokeWidth = 15;
        float radius = Math.min(centerX, centerY) - strokeWidth / 2.0f ;
        RectF oval = new RectF(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
        float startAngle = -90.0f;
        float sweepAngle = mCurrentPosition / mSoundDuration * 360.0f;
        if(sweepAngle > 360){
            sweepAngle = 360;
        }

        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(strokeWidth);
        canvas.drawArc(oval, startAngle,sweepAngle, false, mPaint);
    }

    private Path mTrianglePath;
    /**
     * The path is built from the size at the first draw and cached, so later size changes don't
     * reshape it. len is a third of the shorter side; hLen = 2·len/√3 is the side of an
     * equilateral triangle of height len, and the len/3 shift puts its centroid at the center. For
     * 90x90: len 30, left edge x=35, tip x=65.
     */
    private void drawTriangle(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        float centerX = width / 2.0f;
        float centerY = height / 2.0f;
        float len;

        if(null == mTrianglePath) {
            mTrianglePath = new Path();

            len = Math.min(width, height) / 3;
            float hLen = (float) (2 * len / Math.sqrt(3));
            float offset = len / 3.0f;
            mTrianglePath.moveTo(centerX - offset, centerY - hLen / 2.0f);
            mTrianglePath.lineTo(centerX - offset, centerY + hLen / 2.0f);
            mTrianglePath.lineTo(centerX - offset + len, centerY);
        }

        mPaint.setStyle(Paint.Style.FILL);
        canvas.drawPath(mTrianglePath, mPaint);
    }

    /**
     * Two bars at centerX ± width/7, each width/7 thick and spanning centerY ± centerY/2.5. For
     * 70x70, the bars sit at x=25 and x=45, run from y=21 to y=49 and are 10 px thick. They use
     * the paint style left by drawCircle.
     */
    private void drawPause(Canvas canvas) {
        float centerX = getWidth() / 2.0f;
        float centerY = getHeight() / 2.0f;
        float lineYOffset = centerY / 2.5f;
        float lineXOffset = getWidth() / 7.0f;

        mPaint.setStrokeWidth(lineXOffset);

        float x = centerX - lineXOffset;
        canvas.drawLine(x, centerY - lineYOffset, x, centerY + lineYOffset, mPaint);

        x = centerX + lineXOffset;
        canvas.drawLine(x, centerY - lineYOffset, x, centerY + lineYOffset, mPaint);
    }

    /**
     * A 5 px ring inset by half its stroke so the edges aren't clipped.
     */
    private void drawCircle(Canvas canvas) {
        float centerX = getWidth() / 2.0f;
        float centerY = getHeight() / 2.0f;

        mPaint.setStyle(Paint.Style.STROKE);

        float strokeWidth = 5;
        mPaint.setStrokeWidth(strokeWidth);
        float radius = Math.min(centerX, centerY) - strokeWidth / 2.0f ;

        canvas.drawCircle(centerX, centerY, radius, mPaint);
    }

}
