/*
 * Captures either a photo or a short video with the device camera, shows it in a preview fragment,
 * and returns its file path and an image flag to the caller. The SurfaceView callback opens the
 * back camera when the surface appears and closes it when the surface goes away. A tap on the
 * shutter button runs takePhoto, and a long press starts MediaRecorder. The touch listener then
 * follows the same gesture until release, and a 200 ms timer stops recording at 15 s. Shared state
 * ties this together: mMediaRecorder is non-null only while recording, and mFilePath and mIsImage
 * describe the current output.
 */
package com.teldelin.customcamera;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.teldelin.DebugUtils;
import com.teldelin.R;
import com.teldelin.pictureselect.BaseFragment;
import com.teldelin.pictureselect.CameraUtils;
import com.teldelin.pictureselect.ChangeFlashLampDialogFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class CustomCamera extends Activity implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Result extra keys: the file path and whether the file is a photo (true) or a video (false).
     */
    public static final String PATH = "path";
    public static final String IS_IMAGE = "isImage";
    /**
     * Upper bound for both picture dimensions handed to CameraUtils when building camera
     * parameters.
     */
    private static final int MAX_PICTURE_SIZE = 2048;
    /**
     * Upper bound for both video dimensions when a recording size is picked.
     */
    private static final int MAX_VIDEO_SIZE = 720;
    /**
     * Recording length cap in milliseconds; the timer runnable stops recording once it is reached.
     */
    private static final int MAX_DURATION = 15000;
    /**
     * Recordings lasting this many milliseconds or fewer are deleted when the button is released.
     */
    private static final int MIN_DURATION = 1000;
    private Button mBtnCancel;
    private SurfaceView mCameraPreview;
    private BaseFragment.Orientation mOrientation = BaseFragment.Orientation.Unknown;
    private ImageButton mBtnTake;

    private int mCurrentCameraID;    // 当前摄像头
    private int mFrontCameraID;      // 前摄像头
    private int mBackCameraID;       // 后摄像头

    /**
     * Guards takePhoto. It turns true only after preview starts and stays false while a capture is
     * in flight.
     */
    private boolean mSafeToTakePhoto = false;

    private boolean mIsImage;          // 摄像模式：拍照/录像
    private String mFilePath;
    private String mFlashMode;         // 闪关灯模式
    private OrientationEventListener mOrientationEventListener;

    private ImageButton mBtnChangeFlashLamp;

    private PreviewFragment mPreviewFragment;


    /**
     * Non-null exactly while recording; the touch listener and surfaceDestroyed use it as the
     * recording flag.
     */
    private MediaRecorder mMediaRecorder = null;
    /**
     * Wall-clock start of the recording, used for the timer, the minimum-length check and the log
     * in showPreview.
     */
    private long mBeginTime;
    private Camera mCamera;
    private TextView mTvTimer;
    private TextView mTvHint;
    private int mColorBlue = Color.parseColor("#29BBF1");
    private int mColorRed = Color.parseColor("#FF0000");
    private VideoProgressBar mProgressBar;
    private View mOverlay;
    private Handler mUpdateTimerHandler = new Handler();

    /**
     * Reschedules itself every 200 ms while recording. For example, diff = 12300 gives minute 0
     * and second 12, shown as "0:12". At diff 15000 or more it stops recording and opens the
     * preview instead.
     */
    private Runnable mUpdateTimerRunnable = new Runnable() {
        @Override
        public void run() {
            long diff = System.currentTimeMillis() - mBeginTime;
            if (diff >= MAX_DURATION) {
                stopRecordVideo();
                showPreview();
            } else {
                long minute = diff / 60000;
                long second = (diff - minute * 60000) / 1000;

                String timer = String.format(Locale.CHINA, "%01d:%02d", minute, second);
                mTvTimer.setText(timer);
                mProgressBar.setCurrentValue(diff);
                mUpdateTimerHandler.postDelayed(mUpdateTimerRunnable, 200);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_camera);

        // surfaceCreated fires only after onCreate returns, so mBtnChangeFlashLamp, which
        // openCamera touches, is already set by initBtns.
        initCamera();

        initBtns();

        mTvTimer = (TextView) findViewById(R.id.custom_camera_tv_timer);
        mTvHint = (TextView) findViewById(R.id.custom_camera_tv_hint);
        mProgressBar = (VideoProgressBar) findViewById(R.id.custom_camera_progress);
        // The progress bar is scaled in milliseconds, so the runnable can pass the elapsed time
        // straight to setCurrentValue.
        mProgressBar.setMaxValue(MAX_DURATION);
        mOverlay = findViewById(R.id.custom_camera_overlay);


        // The listener is only built here; onResume enables it and onPause disables it.
        initOrientationEventListener();
    }

    private void initCamera() {
        mFlashMode = Camera.Parameters.FLASH_MODE_AUTO;
        mFrontCameraID = CameraUtils.getCameraID(Camera.CameraInfo.CAMERA_FACING_FRONT);
        mBackCameraID = CameraUtils.getCameraID(Camera.CameraInfo.CAMERA_FACING_BACK);

        mCameraPreview = (SurfaceView) findViewById(R.id.custom_camera_sv_preview);
        mCameraPreview.getHolder().setKeepScreenOn(true);
        // A tap on the preview asks for one autofocus pass with no callback, and only when a
        // camera is open.
        mCameraPreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCamera != null) {
                    mCamera.autoFocus(null);
                }
            }
        });
        mCameraPreview.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // Always opens the back camera on surface creation, whichever camera was in use
                // before.
                openCamera(mBackCameraID);
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // If the surface goes away mid-recording, the recording is stopped and its partial
                // file deleted before the camera is released.
                if (mMediaRecorder != null) {
                    stopRecordVideo();
                    deleteOldFile();
                }
                closeCamera();
            }
        });
    }

    private void initBtns() {
        mBtnChangeFlashLamp = (ImageButton) findViewById(R.id.custom_camera_btn_change_flash_lamp);
        mBtnChangeFlashLamp.setOnClickListener(this);
        mBtnCancel = (Button) findViewById(R.id.custom_camera_btn_cancel);
        mBtnCancel.setOnClickListener(this);
        mBtnTake = (ImageButton) findViewById(R.id.custom_camera_btn_take);
        mBtnTake.setOnClickListener(this);

        // The long click starts recording; the touch listener below then handles the rest of the
        // same press.
        mBtnTake.setOnLongClickListener(this);
        mBtnTake.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean consumed = false;
                // Before recording starts this returns false, so the normal click and long-click
                // detection still run.
                if (mMediaRecorder == null)
                    return consumed;

                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        stopRecordVideo();
                        // Coordinates are relative to the button, so a release outside its bounds
                        // discards the video.
                        if (event.getX() < 0 || event.getY() < 0 || event.getX() > mBtnTake.getMeasuredWidth() || event.getY() > mBtnTake
                                .getMeasuredHeight()) {
                            deleteOldFile();
                            break;
                        }
                        long duration = System.currentTimeMillis() - mBeginTime;
                        // For example, a release 800 ms after start deletes the file and shows a
                        // "too short" toast.
                        if (duration <= MIN_DURATION) {
                            deleteOldFile();
                            Toast.makeText(CustomCamera.this, "时间过短", Toast.LENGTH_SHORT).show();
                            break;
                        }
                        showPreview();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Dragging outside the button shows the hint, a red progress bar and the
                        // overlay, warning that release will discard the video. Moving back inside
                        // restores the blue bar.
                        if (event.getX() < 0 || event.getY() < 0 || event.getX() > mBtnTake.getMeasuredWidth() || event.getY() > mBtnTake.getMeasuredHeight()) {
                            mTvHint.setVisibility(View.VISIBLE);
                            mProgressBar.setProgressColor(mColorRed);
                            mOverlay.setVisibility(View.VISIBLE);
                        } else if (mTvHint.getVisibility() == View.VISIBLE) {
                            mTvHint.setVisibility(View.GONE);
                            mProgressBar.setProgressColor(mColorBlue);
                            mOverlay.setVisibility(View.GONE);
                        }
                        // Move events are consumed only while recording.
                        consumed = true;
                        break;
                }
                return consumed;
            }
        });
        ImageButton btnSwitchCamera = (ImageButton) findViewById(R.id.custom_camera_btn_switch_camera);
        btnSwitchCamera.setOnClickListener(this);
    }


    private void initOrientationEventListener() {
        mOrientationEventListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int orientation) {
                BaseFragment.Orientation currentOrientation = BaseFragment.Orientation.Unknown;
                // Buckets device rotation in degrees. 45–134 is Right, 135–224 is Top and 225–314
                // is Left. 0–44 and 315–359 are Bottom, and ORIENTATION_UNKNOWN (-1) stays
                // Unknown. For example, 100 maps to Right.
                if (orientation >= 45 && orientation < 315) {
                    if (orientation >= 45 && orientation < 135) {
                        currentOrientation = BaseFragment.Orientation.Right;
                    } else if (orientation >= 135 && orientation < 225) {
                        currentOrientation = BaseFragment.Orientation.Top;
                    } else if (orientation >= 225 && orientation < 315) {
                        currentOrientation = BaseFragment.Orientation.Left;
                    }
                } else if (orientation != OrientationEventListener.ORIENTATION_UNKNOWN) {
                    currentOrientation = BaseFragment.Orientation.Bottom;
                }
                if (currentOrientation != mOrientation) {
                    // takePhoto and beginRecordVideo read this value to rotate their output.
                    mOrientation = currentOrientation;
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

    /**
     * Resets the resources' configuration to the defaults on every access.
     *
     * @return The
     * {@link Resources} object that allows access to the application resources.
     */
    @Override
    public Resources getResources() {
        // The defaults are written into the Resources object the activity returns, so later
        // lookups also see them. For example, a larger system font scale is reset to 1.
        Resources res = super.getResources();
        Configuration config = new Configuration();
        config.setToDefaults();
        res.updateConfiguration(config, res.getDisplayMetrics());
        return res;
    }

    @Override
    public void onBackPressed() {
        // While a preview is shown, Back works like retake: it restarts the camera preview,
        // removes the fragment and deletes the captured file.
        if (mPreviewFragment != null) {
            if (mCamera != null) {
                mCamera.startPreview();
            }
            removePreview();
            deleteOldFile();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * 关闭摄像头
     */
    private void closeCamera() {
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
            // Closing falls back to the back camera ID; openCamera overwrites it right after with
            // the requested ID.
            mCurrentCameraID = mBackCameraID;
        }
    }

    /**
     * 打开摄像头
     */
    private void openCamera(int id) {
        try {
            // Any held camera is released first so that only one Camera instance is open at a
            // time.
            closeCamera();
            mCurrentCameraID = id;
            mCamera = Camera.open(mCurrentCameraID);
            // A fixed 90-degree display rotation, matching a portrait screen.
            mCamera.setDisplayOrientation(90);
            Camera.Parameters parameters = CameraUtils.getCameraParameters(this, mCamera, mFlashMode, mCurrentCameraID, MAX_PICTURE_SIZE, MAX_PICTURE_SIZE);
            mCamera.setParameters(parameters);
            mCamera.setPreviewDisplay(mCameraPreview.getHolder());
            mCamera.startPreview();
            // Photos become allowed only once the camera is configured and previewing.
            mSafeToTakePhoto = true;
            // 不支持闪光灯时隐藏按钮
            if (mCamera.getParameters().getSupportedFlashModes() == null) {
                mBtnChangeFlashLamp.setVisibility(View.INVISIBLE);
            } else {
                mBtnChangeFlashLamp.setVisibility(View.VISIBLE);
            }

        } catch (Exception e) {
            // On any failure the camera is released and set to null, so takePhoto, setFlashMode
            // and recording all skip work until another open succeeds.
            if (mCamera != null) {
                mCamera.release();
            }
            mCamera = null;
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.custom_camera_btn_change_flash_lamp:
                showChangeFlashLampPopup();
                break;
            case R.id.custom_camera_btn_cancel:
                finish();
                break;
            case R.id.custom_camera_btn_take:
                takePhoto();
                break;
            case R.id.custom_camera_btn_switch_camera:
                switchCamera();
                break;
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Returning true stops the button's onClick from also firing takePhoto at the end of the
        // press.
        if (v.getId() == R.id.custom_camera_btn_take) {
            beginRecordVideo();
            return true;
        }
        return false;
    }

    private void sendMedia() {
        Intent intent = new Intent();
        File file = new File(mFilePath);
        // A result is set only when the file exists; otherwise the activity finishes with the
        // default cancelled result.
        if (file.exists()) {
            intent.putExtra(PATH, mFilePath);
            intent.putExtra(IS_IMAGE, mIsImage);
            setResult(RESULT_OK, intent);
        }
        finish();
    }

    /**
     * 拍照
     */
    private void takePhoto() {
        if (mCamera != null && mSafeToTakePhoto) {
            // Cleared before takePicture so that repeated taps during a capture are ignored. The
            // callback sets it back even when writing fails.
            mSafeToTakePhoto = false;
            // 设置拍摄参数
            CameraUtils.setPhotoParams(mCamera, mCurrentCameraID, mCurrentCameraID == mBackCameraID, mOrientation);
            // 拍摄
            mCamera.takePicture(null, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera camera) {
                    // Each shot gets a new path, which becomes the current output tracked by
                    // deleteOldFile and sendMedia.
                    mFilePath = CameraUtils.createFilePath(CustomCamera.this, true);

                    File outFile = new File(mFilePath);
                    try {
                        FileOutputStream fos = new FileOutputStream(outFile);
                        fos.write(data);
                        fos.close();
                        mIsImage = true;
                        // EXIF rotation is handled on the saved file before it is previewed. The
                        // camera preview stays stopped after takePicture until retake or Back
                        // restarts it.
                        CameraUtils.handleExifRotation(outFile.getAbsolutePath());
                        showPreview();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    mSafeToTakePhoto = true;
                }
            });
        }
    }

    /**
     * 录制视频
     */
    private void beginRecordVideo() {
        // Ignored when already recording or when no camera is open.
        if (mMediaRecorder != null || mCamera == null) {
            return;
        }
        Point p = new Point();
        getWindowManager().getDefaultDisplay().getSize(p);

        // The screen aspect ratio guides which supported size is chosen for the video.
        float ratio = CameraUtils.ratio(p.x, p.y);

        Camera.Parameters parameters = mCamera.getParameters();
        List<Camera.Size> sizes = parameters.getSupportedVideoSizes();
        // A null list means the camera records at its preview sizes, so those are used instead.
        if (sizes == null || sizes.isEmpty()) {
            sizes = parameters.getSupportedPreviewSizes();
        }

        Camera.Size size = CameraUtils.getBestSize(sizes, ratio, MAX_VIDEO_SIZE, MAX_VIDEO_SIZE);

        mMediaRecorder = new MediaRecorder();
        // The camera must be unlocked before MediaRecorder can use it; stopRecordVideo and the
        // failure path lock it again.
        mCamera.unlock();
        mMediaRecorder.setCamera(mCamera);
        // MediaRecorder requires this order: sources first, then the output format, then size,
        // encoders and rates.
        mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mMediaRecorder.setVideoSize(size.width, size.height);
        mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mMediaRecorder.setVideoEncodingBitRate(1000000);
        mMediaRecorder.setAudioSamplingRate(16000);
        mMediaRecorder.setAudioChannels(2);
        // -1 removes MediaRecorder's own limit; the 15 s cap is enforced by the timer runnable.
        mMediaRecorder.setMaxDuration(-1);

        mFilePath = CameraUtils.createFilePath(this, false);
        mMediaRecorder.setOutputFile(mFilePath);
        // The rotation hint comes from the device orientation and camera facing, so players show
        // the video upright.
        int rotation = CameraUtils.getVideoOrientation(mCurrentCameraID, mCurrentCameraID == mBackCameraID, mOrientation);
        mMediaRecorder.setOrientationHint(rotation);
        try {
            mMediaRecorder.prepare();
            mMediaRecorder.start();
            // 显示录制时间.
            mTvTimer.setVisibility(View.VISIBLE);
            mBtnCancel.setVisibility(View.GONE);
            mTvHint.setVisibility(View.GONE);
            // This text stays hidden until a drag outside the button reveals it.
            mTvHint.setText("松开即可删除并重录");
            mBeginTime = System.currentTimeMillis();
            mProgressBar.setProgressColor(mColorBlue);
            mProgressBar.setCurrentValue(0);
            mProgressBar.setVisibility(View.VISIBLE);
            mBtnTake.setAlpha(.5f);
            mUpdateTimerHandler.post(mUpdateTimerRunnable);
        } catch (Exception e) {
            // On failure the recorder is released and the camera relocked, leaving mMediaRecorder
            // null so that a later long press can try again.
            e.printStackTrace();
            mMediaRecorder.release();
            mMediaRecorder = null;
            mCamera.lock();
        }
    }

    /**
     * 停止录制
     */
    private void stopRecordVideo() {
        if (mMediaRecorder != null) {
            try {
                // stop throws when too little data was recorded; the exception is swallowed so
                // release and UI cleanup still run.
                mMediaRecorder.stop();
            } catch (Exception e) {
            }
            try {
                mMediaRecorder.release();
            } catch (Exception e) {
            }
            mMediaRecorder = null;
            // Relocking returns the camera to this activity for preview and photos.
            mCamera.lock();
            mTvTimer.setText("00:00");
            mTvTimer.setVisibility(View.GONE);
            mBtnCancel.setVisibility(View.VISIBLE);
            mTvHint.setVisibility(View.VISIBLE);
            mUpdateTimerHandler.removeCallbacks(mUpdateTimerRunnable);
            // Marks the output as video for showPreview, removePreview and sendMedia.
            mIsImage = false;
            mBtnTake.setAlpha(1f);
            mProgressBar.setVisibility(View.GONE);
            mTvHint.setText("短按拍照片,长按拍短视频");
            mOverlay.setVisibility(View.GONE);
        }
    }

    /**
     * 查看预览
     */
    private void showPreview() {
        // For video, the SurfaceView is hidden, which destroys its surface and closes the camera
        // through surfaceDestroyed. removePreview shows it again, and surfaceCreated reopens the
        // back camera.
        if (!mIsImage) {
            mCameraPreview.setVisibility(View.GONE);
        }
        // The duration is only logged here.
        long duration = System.currentTimeMillis() - mBeginTime;
        DebugUtils.LogD("CustomCamera", duration + ", " + mFilePath);
        // create fragment.
        mPreviewFragment = PreviewFragment.newInstance(mFilePath, mIsImage);
        mPreviewFragment.setPreviewListener(new PreviewFragment.PreviewListener() {
            @Override
            public void onRetakeClicked() {
                // Retake removes the fragment, deletes the file, then restarts the preview that
                // takePicture stopped.
                removePreview();
                deleteOldFile();
                if (mCamera != null) {
                    mCamera.startPreview();
                }
            }

            @Override
            public void onSendClicked() {
                sendMedia();
            }
        });
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.add(R.id.custom_camera_preview_container, mPreviewFragment);
        ft.commit();
    }

    /**
     * 移除预览
     */
    private void removePreview() {
        // Does nothing when no preview is shown, so repeated calls are harmless.
        if (mPreviewFragment != null) {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.remove(mPreviewFragment);
            ft.commit();
            mPreviewFragment = null;
            if (!mIsImage) {
                mCameraPreview.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * 删除已经创建的照片或视频
     */
    private void deleteOldFile() {
        // The path is cleared after deletion, so a second call does nothing and a stale path is
        // never sent.
        if (!TextUtils.isEmpty(mFilePath)) {
            File file = new File(mFilePath);
            if (file.exists()) {
                file.delete();
            }
            mFilePath = null;
        }
    }


    /**
     * 显示闪关灯设置
     */
    private void showChangeFlashLampPopup() {
        ChangeFlashLampDialogFragment dialog = new ChangeFlashLampDialogFragment();
        // The dialog is placed at the button's position within its parent.
        dialog.setLocation(mBtnChangeFlashLamp.getLeft(), mBtnChangeFlashLamp.getTop());
        dialog.setGravity(Gravity.LEFT | Gravity.TOP);
        dialog.setOnItemClickListener(new ChangeFlashLampDialogFragment.OnItemClickListener() {
            @Override
            public void onClick(String flashMode) {
                setFlashMode(flashMode);
            }
        });
        dialog.setOnDismissListener(new ChangeFlashLampDialogFragment.OnDismissListener() {
            @Override
            public void onDismiss() {
                mBtnChangeFlashLamp.setVisibility(View.VISIBLE);
            }
        });
        // The button stays hidden while the dialog is up; the dismiss listener shows it again.
        mBtnChangeFlashLamp.setVisibility(View.INVISIBLE);
        dialog.show(getFragmentManager(), "ChangeFlash");
    }

    /**
     * 设置闪关灯模式
     */
    private void setFlashMode(String flashMode) {
        if (mCamera != null) {
            Camera.Parameters params = mCamera.getParameters();
            List<String> suportModeList = params.getSupportedFlashModes();
            // Exits when the mode is unchanged or unsupported, leaving mFlashMode and the icon as
            // they were.
            if (flashMode.equals(params.getFlashMode()) || suportModeList == null || !suportModeList.contains(flashMode)) {
                return;
            }
            // Remembered so that openCamera applies the same mode when a camera is reopened or
            // switched.
            mFlashMode = flashMode;
            params.setFlashMode(flashMode);
            mCamera.setParameters(params);

            // Only these three modes change the icon; any other supported mode is applied with the
            // icon unchanged.
            switch (flashMode) {
                case Camera.Parameters.FLASH_MODE_AUTO:
                    mBtnChangeFlashLamp.setImageResource(R.drawable.icon_flash_lamp_auto);
                    break;
                case Camera.Parameters.FLASH_MODE_ON:
                    mBtnChangeFlashLamp.setImageResource(R.drawable.icon_flash_lamp_open);
                    break;
                case Camera.Parameters.FLASH_MODE_OFF:
                    mBtnChangeFlashLamp.setImageResource(R.drawable.icon_flash_lamp_close);
                    break;
            }
        }
    }

    /**
     * 切换摄像头
     */
    private void switchCamera() {
        // Needs at least two cameras. It toggles between the two IDs: from back it opens front,
        // and from anything else it opens back.
        if (Camera.getNumberOfCameras() >= 2) {
            int cameraID = mCurrentCameraID == mBackCameraID ? mFrontCameraID : mBackCameraID;
            openCamera(cameraID);
        }
    }
}
