/*
 * Records video from a camera preview with MediaRecorder, shows the elapsed time next to a
 * blinking indicator, and passes the finished file to a preview screen for confirmation. A
 * non-null mMediaRecorder means recording is in progress: the capture button starts or stops
 * recording from it, switchCamera refuses to act during it, and onPause discards the recording.
 * beginRecordVideo unlocks the camera for the recorder, and stopRecord stops and releases the
 * recorder, then locks the camera again. A stop at or under MIN_DURATION deletes the file.
 * Otherwise PreviewVideoActivity is started with REQ_CODE, and onActivityResult either reports the
 * path or deletes the file.
 */
package com.teldelin.pictureselect;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.List;
import java.util.Locale;

public class TakeVideoFragment extends BaseFragment implements View.OnClickListener
{
	/**
	 * Set this before the user can record or close. While it is null, results are neither reported
	 * nor signalled.
	 */
	public void setTakeVideoListener(PictureSelectActivity.TakeVideoListener takeVideoListener)
	{
		mTakeVideoListener = takeVideoListener;
	}

	/**
	 * 最小时间长度
	 */
	private static final int MIN_DURATION = 1000;

	/**
	 * The request code used in finishRecordVideo and matched in onActivityResult.
	 */
	public static final int REQ_CODE = 101010;

	/**
	 * Used as the width and height limit both for the preview parameters and for picking the
	 * recording size.
	 */
	private static final int MAX_VIDEO_SIZE = 1000;

	private int mBackCameraID;

	private int mCurrentCameraID;

	private int mFrontCameraID;

	/**
	 * Non-null only between a successful start and stopRecord, or briefly inside a failed start.
	 */
	private MediaRecorder mMediaRecorder = null;

	/**
	 * 计时器
	 */
	private TextView mTimer;
	/**
	 * 提示符
	 */
	private View mIndicator;

	/**
	 * 用于显示相机拍摄的预览
	 */
	private SurfaceView mCameraPreview;

	private Camera mCamera;

	/**
	 * 拍摄按钮
	 */
	private ImageButton mBtnCapture;

	/**
	 * 切换相机按钮
	 */
	private ImageButton mBtnSwitchCamera;

	/**
	 * 录制完成时的回调函数
	 */
	private PictureSelectActivity.TakeVideoListener mTakeVideoListener;

	/**
	 * 更新计时器时使用的Handler，用于开始/停止定时更新
	 */
	private Handler mUpdateTimerHandler;

	/**
	 * 开始计时时固定的时间，用于计算计时时长
	 */
	private long mBeginTime;

	/**
	 * Set at each recording start and kept after stopping, so onActivityResult can report or
	 * delete the same file.
	 */
	private String mVideoFilePath;

	/**
	 * 开始录制视频
	 */
	private void beginRecordVideo()
	{
		// Does nothing while a recording is running or when no camera is open.
		if (mMediaRecorder == null)
		{
			if (mCamera != null)
			{
				Point point = new Point();
				getActivity().getWindowManager().getDefaultDisplay().getSize(point);
				// The screen's width-to-height ratio guides the size choice. For example,
				// 1080x1920 gives 0.5625.
				float previewRatio = (float) point.x / point.y;
				Camera.Parameters parameters = mCamera.getParameters();
				List<Camera.Size> supportedVideoSizes = parameters.getSupportedVideoSizes();
				if (supportedVideoSizes == null || supportedVideoSizes.isEmpty())
				{
					// Falls back to preview sizes when the camera lists no separate video sizes.
					supportedVideoSizes = parameters.getSupportedPreviewSizes();
				}
				// 选取最合适的录制大小
				Camera.Size bestSize = CameraUtils.getBestSize(supportedVideoSizes, previewRatio, MAX_VIDEO_SIZE, MAX_VIDEO_SIZE);

				mMediaRecorder = new MediaRecorder();

				// The camera must be unlocked before setCamera so that MediaRecorder can use it.
				// It is locked again in stopRecord or in the catch below.
				mCamera.unlock();

				mMediaRecorder.setCamera(mCamera);

				// 设置声音来源
				mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
				// 设置从摄像头采集图像
				mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

				// 设置视频文件的输出格式为mp4
				mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);

				// 设置视频录制的分辨率
				mMediaRecorder.setVideoSize(bestSize.width, bestSize.height);

				// 设置视频的编码格式
				mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);

				// 设置音频的编码格式
				mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

				// 设置视频的码率及音频参数
				mMediaRecorder.setVideoEncodingBitRate(1500000);
				mMediaRecorder.setAudioSamplingRate(16000);
				mMediaRecorder.setAudioChannels(2);

				// 不限制视频录制的最长时间
				mMediaRecorder.setMaxDuration(-1);

				// 视频文件路径
				mVideoFilePath = CameraUtils.createFilePath(getActivity(), false);

				// 设置视频文件输出的路径
				mMediaRecorder.setOutputFile(mVideoFilePath);

				// 当前录制时视频方向的锁定
				int videoOrientation = CameraUtils.getVideoOrientation(mCurrentCameraID, mCurrentCameraID == mBackCameraID, mOrientation);
				mMediaRecorder.setOrientationHint(videoOrientation);

				try
				{
					// 准备、开始录制
					mMediaRecorder.prepare();
					mMediaRecorder.start();

					mBeginTime = System.currentTimeMillis();
					// Starts the timer loop that reschedules itself every second until stopRecord
					// removes it.
					mUpdateTimerHandler.post(mUpdateTimerRunnable);

					mIndicator.setVisibility(View.GONE);
					mBtnCapture.setImageResource(R.drawable.btn_capture_video_selected);
					// 录制时不允许切换摄像头
					if (mBtnSwitchCamera.getVisibility() == View.VISIBLE)
					{
						mBtnSwitchCamera.setVisibility(View.GONE);
					}
					// 录制时隐藏底部区域
					((PictureSelectActivity) getActivity()).setBottomTabVisibility(View.GONE);
				}
				catch (Exception e)
				{
					// On a failed prepare or start, the recorder is released and the camera locked
					// again. The UI changes inside the try are skipped, so the screen stays in its
					// idle state.
					e.printStackTrace();
					mMediaRecorder.release();
					mMediaRecorder = null;
					mCamera.lock();
				}
			}
		}
	}

	/**
	 * 停止并删除当前录制
	 */
	private void stopAndDeleteCurrentVideo()
	{
		// 停止当前录制状态
		stopRecord();
		// 删除已录制的视频文件
		if (!TextUtils.isEmpty(mVideoFilePath))
		{
			File file = new File(mVideoFilePath);
			if (file.exists())
			{
				file.delete();
			}
		}
	}

	private void finishRecordVideo()
	{
		stopRecord();

		// Stops recording first so the file is complete before the preview activity opens it. The
		// result comes back to this fragment's onActivityResult.
		Intent intent = new Intent(getActivity(), PreviewVideoActivity.class);
		intent.putExtra("videoPath", mVideoFilePath);
		intent.putExtra("showIconCamera", true);
		startActivityForResult(intent, REQ_CODE);
	}

	/**
	 * 释放录像资源
	 */
	private void stopRecord()
	{
		// Does nothing when no recording is active, so callers may invoke it freely.
		if (mMediaRecorder != null)
		{
			// 释放按钮为可点击状态
			mBtnCapture.setEnabled(true);
			try
			{
				// MediaRecorder.stop throws a RuntimeException when no valid data was recorded.
				// That exception is swallowed here so the release and UI reset still run.
				mMediaRecorder.stop();
			}
			catch (Exception e)
			{
				// 忽略停止录制时的异常
			}
			try
			{
				mMediaRecorder.release();
			}
			catch (Exception e)
			{

			}
			mMediaRecorder = null;

			// Takes the camera back from the recorder so the preview can continue and another
			// recording can unlock it again.
			mCamera.lock();
			// 恢复默认状态下的按钮显示状态
			mIndicator.setVisibility(View.GONE);
			mTimer.setText("00:00:00");
			// Stops the timer loop; without this call the runnable would keep posting itself.
			mUpdateTimerHandler.removeCallbacks(mUpdateTimerRunnable);
			mBtnCapture.setImageResource(R.drawable.btn_capture_video);
			// 若设备有多个摄像头则显示切换按钮
			if (Camera.getNumberOfCameras() >= 2)
			{
				mBtnSwitchCamera.setVisibility(View.VISIBLE);
			}
			((PictureSelectActivity) getActivity()).setBottomTabVisibility(View.VISIBLE);
		}
	}

	/**
	 * 切换摄像头
	 */
	private void switchCamera()
	{
		// 若设备有多个摄像头则切换，否则不做任何事情
		if (Camera.getNumberOfCameras() >= 2)
		{
			// 若正在录制则禁止切换摄像头
			if (mMediaRecorder == null)
			{
				if (mCurrentCameraID == mBackCameraID)
				{
					openCamera(mFrontCameraID);
				}
				else
				{
					openCamera(mBackCameraID);
				}
			}
		}
	}

	/**
	 * 更新计时器
	 */
	private void updateTimer()
	{
		// Splits the elapsed milliseconds into hours, minutes and seconds. For example, 3725000 ms
		// gives hour 1, min 2, sec 5, shown as "01:02:05".
		long duration = System.currentTimeMillis() - mBeginTime;
		long hour = duration / (1000 * 3600);
		long min = (duration - hour * 1000 * 3600) / (1000 * 60);
		long sec = (duration - hour * 1000 * 3600 - min * 1000 * 60) / 1000;
		String time = String.format(Locale.CHINA, "%02d:%02d:%02d", hour, min, sec);

		mTimer.setText(time);
	}

	/**
	 * 用于每秒更新计时器并闪动提示符的任务
	 */
	private Runnable mUpdateTimerRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			updateTimer();
			if (mIndicator.getVisibility() != View.VISIBLE)
			{
				mIndicator.setVisibility(View.VISIBLE);
			}
			else
			{
				mIndicator.setVisibility(View.INVISIBLE);
			}
			// Toggling visibility on every one-second tick makes the indicator blink with a
			// two-second period.
			mUpdateTimerHandler.postDelayed(this, 1000);
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_take_video, container, false);

		// Created on the UI thread, so the timer runnable can touch the views directly.
		mUpdateTimerHandler = new Handler();

		mTimer = (TextView) view.findViewById(R.id.take_video_timer);
		mIndicator = view.findViewById(R.id.take_video_indicator);
		// 默认隐藏提示符
		mIndicator.setVisibility(View.GONE);

		initCamera(view);
		initBtns(view);

		initOrientationEventListener();

		return view;
	}

	private void initCamera(View view)
	{
		mFrontCameraID = CameraUtils.getCameraID(Camera.CameraInfo.CAMERA_FACING_FRONT);

		// 设置后置摄像头为默认摄像头
		mBackCameraID = CameraUtils.getCameraID(Camera.CameraInfo.CAMERA_FACING_BACK);

		// 设置预览View
		mCameraPreview = (SurfaceView) view.findViewById(R.id.take_photo_camera_preview);
		mCameraPreview.getHolder().setKeepScreenOn(true);

		mCameraPreview.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (mCamera != null)
				{
					mCamera.autoFocus(null);
				}
			}
		});

		mCameraPreview.getHolder().addCallback(new SurfaceHolder.Callback()
		{
			@Override
			public void surfaceCreated(SurfaceHolder holder)
			{
				// Always opens the back camera when the surface is created.
				openCamera(mBackCameraID);
			}

			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
			{

			}

			@Override
			public void surfaceDestroyed(SurfaceHolder holder)
			{
				// Releases the camera whenever the surface goes away, pairing with surfaceCreated.
				closeCamera();
			}
		});
	}

	/**
	 * 关闭当前的摄像头
	 */
	private void closeCamera()
	{
		if (mCamera != null)
		{
			// 先停止预览，再释放Camera
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
			// Marks the back camera as current after a close, so switchCamera treats it as active
			// if the next open fails.
			mCurrentCameraID = mBackCameraID;
		}
	}

	/**
	 * 打开指定的摄像头
	 *
	 * @param cameraID 摄像头ID，前置摄像头为{@link #mFrontCameraID}，后置为{@link #mBackCameraID}
	 */
	private void openCamera(int cameraID)
	{
		try
		{
			// 若存在已打开的摄像头，则先释放
			closeCamera();

			mCurrentCameraID = cameraID;
			mCamera = Camera.open(cameraID);

			// 摄像头预览时旋转固定的角度（90度）
			mCamera.setDisplayOrientation(90);

			// 初始化相机参数
			Camera.Parameters parameters = CameraUtils.getCameraParameters(getActivity(), mCamera, null, mCurrentCameraID, MAX_VIDEO_SIZE, MAX_VIDEO_SIZE);
			mCamera.setParameters(parameters);

			// 开始相机预览
			mCamera.setPreviewDisplay(mCameraPreview.getHolder());
			mCamera.startPreview();
		}
		catch (Exception e)
		{
			// Any failure leaves mCamera null, so beginRecordVideo and autofocus then do nothing.
			if (mCamera != null)
			{
				mCamera.release();
			}
			mCamera = null;
			e.printStackTrace();
		}
	}

	/**
	 * 初始化各按钮，并设置相应点击事件
	 *
	 * @param view 当前界面的View
	 */
	private void initBtns(View view)
	{
		// 关闭
		ImageButton btnClose = (ImageButton) view.findViewById(R.id.take_video_btn_close);
		btnClose.setOnClickListener(this);

		// 切换摄像头
		mBtnSwitchCamera = (ImageButton) view.findViewById(R.id.take_video_btn_switch_camera);
		mBtnSwitchCamera.setOnClickListener(this);
		if (Camera.getNumberOfCameras() < 2)
		{
			// The switch button is removed from the layout on devices with fewer than two cameras.
			// stopRecord only shows it again on devices with at least two.
			mBtnSwitchCamera.setVisibility(View.GONE);
		}

		// 拍摄
		mBtnCapture = (ImageButton) view.findViewById(R.id.take_video_btn_capture);
		mBtnCapture.setOnClickListener(this);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// 暂停时停止并删除正在录制的视频
		if (mMediaRecorder != null)
		{
			stopAndDeleteCurrentVideo();
		}
	}

	@Override
	public void onClick(View v)
	{
		int id = v.getId();
		if (id == R.id.take_video_btn_close)
		{
			onBtnCloseClicked();
		}
		else if (id == R.id.take_video_btn_switch_camera)
		{
			switchCamera();
		}
		else if (id == R.id.take_video_btn_capture)
		{
			if (mMediaRecorder == null)
			{
				// If beginRecordVideo fails, the recorder stays null and the next press tries
				// again once the 500 ms lock ends.
				beginRecordVideo();
				// 开始录制后0.5秒内不允许再次点击拍摄按钮
				mBtnCapture.setEnabled(false);
				mBtnCapture.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						mBtnCapture.setEnabled(true);
					}
				}, 500);
			}
			else
			{
				// An elapsed time at or under 1000 ms is discarded with a toast. For example, 800
				// ms is dropped and 1200 ms goes to the preview screen.
				if (System.currentTimeMillis() - mBeginTime <= MIN_DURATION)
				{
					stopAndDeleteCurrentVideo();
					Toast.makeText(getActivity(), "时间过短", Toast.LENGTH_SHORT).show();
				}
				else
				{
					finishRecordVideo();
				}
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQ_CODE)
		{
			// RESULT_OK reports the confirmed path. Any other result deletes the recorded file.
			if (resultCode == Activity.RESULT_OK)
			{
				// 完成拍摄，返回
				if (mTakeVideoListener != null)
				{
					mTakeVideoListener.onTakeVideo(mVideoFilePath);
				}
			}
			else
			{
				// 未确认使用，删除已录制的视频文件
				if (!TextUtils.isEmpty(mVideoFilePath))
				{
					File file = new File(mVideoFilePath);
					if (file.exists())
					{
						file.delete();
					}
				}
			}
		}
	}

	private void onBtnCloseClicked()
	{
		// Stops and deletes before reporting null, which tells the listener the user left without
		// a video.
		stopAndDeleteCurrentVideo();
		if (mTakeVideoListener != null)
		{
			mTakeVideoListener.onTakeVideo(null);
		}
	}

	/**
	 * 系统返回键被按下时的回调事件
	 */
	@Override
	public void onBackPressed()
	{
		// The back key follows the same path as the close button.
		onBtnCloseClicked();
	}
}
