/*
 * Shows a camera preview where the user can take photos, switch between front and back cameras and
 * pick a flash mode, and reports the saved JPEG paths to a listener. The preview surface controls
 * the camera's lifetime: surfaceCreated opens the back camera through openCamera, and
 * surfaceDestroyed releases it through closeCamera. A capture writes the JPEG bytes under the
 * app's files directory in teldelin/media and applies EXIF rotation. When a cover fragment exists
 * it crops the photo to the cover's mask, then either reports one path or, for TYPE_ID, keeps the
 * first path and waits for a second shot. mSafeToTakePhoto keeps a new capture from starting until
 * the previous picture callback has finished.
 */
package com.teldelin.pictureselect;

import android.app.FragmentTransaction;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 照片文件在应用程序内部目录的 teldelin/media 文件夹下
 */
public class TakePhotoFragment extends BaseFragment implements View.OnClickListener
{
	/**
	 * Set this before the user can press capture. While it is null, photos are still saved and
	 * cropped but no path is reported, and the close button does nothing.
	 */
	public void setTakePhotoListener(PictureSelectActivity.TakePhotoListener takePhotoListener)
	{
		mTakePhotoListener = takePhotoListener;
	}

	/**
	 * 完成拍摄事件监听
	 */
	private PictureSelectActivity.TakePhotoListener mTakePhotoListener;

	/**
	 * Passed as both the width limit and the height limit to CameraUtils.getCameraParameters each
	 * time a camera is opened.
	 */
	private static final int MAX_PICTURE_SIZE = 2048;

	private ImageButton mBtnChangeFlashLamp;

	/**
	 * 当前闪光灯模式
	 */
	private String mFlashMode;

	/**
	 * 用于显示相机拍摄的预览
	 */
	private SurfaceView mCameraPreview;

	private Camera mCamera;

	/**
	 * 前置摄像头ID
	 */
	private int mFrontCameraID;

	/**
	 * 后置摄像头ID
	 */
	private int mBackCameraID;

	/**
	 * 当前使用的摄像头ID
	 */
	private int mCurrentCameraID;

	/**
	 * 是否可以按拍摄按键
	 */
	private boolean mSafeToTakePhoto = false;

	/**
	 * Non-null only when TakePhotoCoverFragment.newInstance returns a cover for mTakeType. Its
	 * presence collapses the bottom area, turns on cropping to the mask, enables the two-shot
	 * TYPE_ID flow and skips the orientation listener.
	 */
	private TakePhotoCoverFragment mCoverFragment;

	/**
	 * 之前拍摄的照片路径，拍摄第二张照片后一起传递
	 */
	private String mTempFilePath;

	/**
	 * 要拍摄的照片类型
	 */
	private int mTakeType;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_take_photo, container, false);
		// initCamera only registers the surface callback. The camera opens later in
		// surfaceCreated, after onCreateView returns, so by then initBtns has already set
		// mBtnChangeFlashLamp, which openCamera shows or hides.
		initCamera(view);
		initBtns(view);
		initCover(view);

		// 若已存在覆盖层Fragment，则不需要初始化横竖屏检测器
		if (mCoverFragment == null)
		{
			// Runs only when initCover produced no cover, so with a cover no orientation listener
			// is started here.
			initOrientationEventListener();
		}
		return view;
	}

	/**
	 * 设置覆盖层（覆盖在相机预览上）的Fragment
	 *
	 * @param view 当前界面的View
	 */
	private void initCover(View view)
	{
		// Defaults to -1 when the argument is absent. getArguments() must be non-null here or this
		// call throws.
		mTakeType = getArguments().getInt("takeType", -1);

		// The null check below covers a type for which newInstance gives no cover.
		mCoverFragment = TakePhotoCoverFragment.newInstance(mTakeType);

		if (mCoverFragment != null)
		{
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			transaction.replace(R.id.take_photo_cover_container, mCoverFragment);
			transaction.commit();

			// 当设置了相框时，这一部分底部区域不需要显示
			View bottom = view.findViewById(R.id.take_photo_bottom);
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) bottom.getLayoutParams();
			// Sets the height to zero rather than changing visibility, which collapses the area
			// while keeping its layout params.
			lp.height = 0;
			bottom.setLayoutParams(lp);
		}
	}

	/**
	 * 初始化相机相关变量及预览
	 *
	 * @param view 当前界面的View
	 */
	private void initCamera(View view)
	{
		// 初始化闪光灯默认为自动
		mFlashMode = Camera.Parameters.FLASH_MODE_AUTO;

		// Both IDs are looked up once here. openCamera and switchCamera then only toggle between
		// these two values.
		mFrontCameraID = CameraUtils.getCameraID(Camera.CameraInfo.CAMERA_FACING_FRONT);

		// 设置后置摄像头为默认摄像头
		mBackCameraID = CameraUtils.getCameraID(Camera.CameraInfo.CAMERA_FACING_BACK);

		// 设置预览View
		mCameraPreview = (SurfaceView) view.findViewById(R.id.take_photo_camera_preview);
		// Keeps the screen awake for as long as the preview surface is shown.
		mCameraPreview.getHolder().setKeepScreenOn(true);

		mCameraPreview.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (mCamera != null)
				{
					// A tap on the preview starts autofocus with no result callback. It does
					// nothing while no camera is open.
					mCamera.autoFocus(null);
				}
			}
		});

		// 设置使用摄像头时的回调
		mCameraPreview.getHolder().addCallback(new SurfaceHolder.Callback()
		{
			@Override
			public void surfaceCreated(SurfaceHolder holder)
			{
				// Always opens the back camera, so if the surface is recreated after a switch to
				// the front camera, the front camera is not restored.
				openCamera(mBackCameraID);
			}

			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
			{

			}

			@Override
			public void surfaceDestroyed(SurfaceHolder holder)
			{
				// Pairs with surfaceCreated so that the camera is held only while the surface
				// exists.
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
			// Marks the back camera as current after a close, so that switchCamera treats the back
			// camera as active if the next open fails.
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
			// Camera.open throws when the camera is busy or unavailable. That failure lands in the
			// catch below.
			mCamera = Camera.open(mCurrentCameraID);

			// 摄像头预览时旋转固定的角度（90度）
			mCamera.setDisplayOrientation(90);

			// 初始化相机参数
			Camera.Parameters parameters = CameraUtils.getCameraParameters(getActivity(), mCamera, mFlashMode, mCurrentCameraID, MAX_PICTURE_SIZE,
					MAX_PICTURE_SIZE);
			// The parameters include mFlashMode, so a flash mode the user picked in setFlashMode
			// is applied again after a camera switch.
			mCamera.setParameters(parameters);

			// 开始相机预览
			mCamera.setPreviewDisplay(mCameraPreview.getHolder());
			mCamera.startPreview();
			// 当摄像头打开并开始预览时，即允许拍摄
			mSafeToTakePhoto = true;

			// 若当前摄像头不支持闪光灯，则隐藏更改闪光灯的按钮
			if (mCamera.getParameters().getSupportedFlashModes() == null)
			{
				// INVISIBLE rather than GONE, so the button still takes its space in the layout.
				mBtnChangeFlashLamp.setVisibility(View.INVISIBLE);
			}
			else
			{
				mBtnChangeFlashLamp.setVisibility(View.VISIBLE);
			}
		}
		catch (Exception e)
		{
			// Any failure leaves mCamera null. Capture, focus and flash changes then do nothing
			// until a later openCamera succeeds.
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
		ImageButton btnClose = (ImageButton) view.findViewById(R.id.take_photo_btn_close);
		btnClose.setOnClickListener(this);

		// 闪光灯
		mBtnChangeFlashLamp = (ImageButton) view.findViewById(R.id.take_photo_btn_change_flash_lamp);
		mBtnChangeFlashLamp.setOnClickListener(this);

		// 切换摄像头
		ImageButton btnSwitchCamera = (ImageButton) view.findViewById(R.id.take_photo_btn_switch_camera);
		btnSwitchCamera.setOnClickListener(this);
		// 若本设备只有一个摄像头，则隐藏切换摄像头按钮
		if (Camera.getNumberOfCameras() < 2)
		{
			// The switch button is removed from the layout on devices with fewer than two cameras.
			btnSwitchCamera.setVisibility(View.GONE);
		}

		// 拍摄
		ImageButton btnCapture = (ImageButton) view.findViewById(R.id.take_photo_btn_capture);
		btnCapture.setOnClickListener(this);
	}

	@Override
	public void onClick(View v)
	{
		// Dispatches by view ID. Clicks from views with any other ID are ignored.
		int id = v.getId();
		if (id == R.id.take_photo_btn_close)
		{
			onBtnCloseClicked();
		}
		else if (id == R.id.take_photo_btn_change_flash_lamp)
		{
			showChangeFlashLampPopup();
		}
		else if (id == R.id.take_photo_btn_switch_camera)
		{
			switchCamera();
		}
		else if (id == R.id.take_photo_btn_capture)
		{
			capturePhoto();
		}
	}

	/**
	 * 拍照
	 */
	private void capturePhoto()
	{
		if (mCamera != null)
		{
			if (mSafeToTakePhoto)
			{
				// Cleared before takePicture and set back to true at the end of the picture
				// callback, so repeated taps cannot queue a second capture.
				mSafeToTakePhoto = false;

				// 设置照片方向
				CameraUtils.setPhotoParams(mCamera, mCurrentCameraID, mCurrentCameraID == mBackCameraID, mOrientation);

				// 开始拍摄
				mCamera.takePicture(null, null, new Camera.PictureCallback()
				{
					@Override
					public void onPictureTaken(byte[] data, Camera camera)
					{
						Date date = new Date();
						// Names the file with a 14-digit timestamp at one-second resolution.
						SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA);
						String filename = sdf.format(date) + ".jpg";

						// getActivity() must still be non-null when the callback runs, because the
						// folder is taken from its files directory.
						File fileFolder = new File(getActivity().getFilesDir() + "/teldelin/media/");
						if (!fileFolder.exists())// 如果目录不存在，则创建一个目录
							fileFolder.mkdirs();

						File jpgFile = new File(fileFolder, filename);
						FileOutputStream outputStream = null;
						try
						{
							// 拍摄的照片文件路径
							String path = jpgFile.getAbsolutePath();

							outputStream = new FileOutputStream(jpgFile);
							// 保存拍摄到的照片数据为jpg文件
							outputStream.write(data);
							outputStream.close();

							// 根据exif信息手动处理照片的旋转
							CameraUtils.handleExifRotation(path);

							// 设置了相框时，按相框区域裁剪照片
							if (mCoverFragment != null)
							{
								// The mask rectangle is in screen coordinates; cropImageByRectF
								// scales it to the photo's size.
								cropImageByRectF(path, mCoverFragment.getMaskRect());
							}

							// Without a listener the photo stays on disk and capture is
							// re-enabled, but the preview is not restarted.
							if (mTakePhotoListener == null)
							{
								mSafeToTakePhoto = true;
								return;
							}

							// A single photo is reported at once when there is no cover or the
							// type is TYPE_FILE.
							if (mCoverFragment == null || mTakeType == TakePhotoCoverFragment.TYPE_FILE)
							{
								// 没有设置相框或者只需拍摄一张照片，则结束拍摄
								ArrayList<String> pathList = new ArrayList<>();
								pathList.add(path);
								mTakePhotoListener.onTakePhoto(pathList);
							}
							else if (mTakeType == TakePhotoCoverFragment.TYPE_ID)
							{
								// 需要拍摄2张照片，这是拍摄第一张照片时
								if (TextUtils.isEmpty(mTempFilePath))
								{
									// The first TYPE_ID shot only stores its path, switches the
									// cover's frame and restarts the preview. Nothing is reported
									// yet.
									mTempFilePath = path;
									// 将预览区显示的相框换成国徽面的相框，继续拍摄第二张照片
									mCoverFragment.showNationalEmblemSide();
									mCamera.startPreview();
								}
								else
								{
									// 需要拍摄2张照片，这是拍摄第二张照片时
									ArrayList<String> pathList = new ArrayList<>();
									pathList.add(mTempFilePath);
									pathList.add(path);
									// Cleared before reporting, so the next pair starts again from
									// the first shot.
									mTempFilePath = null;
									mTakePhotoListener.onTakePhoto(pathList);
								}
							}
						}
						catch (IOException e)
						{
							// Only IOException is caught here. The preview is restarted so the
							// user can try again.
							e.printStackTrace();
							// 保存失败时恢复预览，可重新拍摄
							mCamera.startPreview();
						}
						// Reached after every path except the early return above, which sets the
						// flag itself.
						mSafeToTakePhoto = true;
					}
				});
			}
		}
	}

	/**
	 * 按指定矩形区域重新裁剪图片
	 */
	private void cropImageByRectF(String path, RectF rectF)
	{
		// The mask rectangle is scaled from screen pixels to bitmap pixels on each axis
		// separately. For example, on a 1080x1920 screen with a 2160x3840 photo, left 100 and
		// width 800 become 200 and 1600.
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		android.graphics.Point point = new android.graphics.Point();
		display.getSize(point);

		Bitmap bmp = BitmapFactory.decodeFile(path);
		float candidateLeft = rectF.left / point.x * bmp.getWidth();
		float candidateTop = rectF.top / point.y * bmp.getHeight();
		float candidateWidth = rectF.width() / point.x * bmp.getWidth();
		float candidateHeight = rectF.height() / point.y * bmp.getHeight();
		// The float values are truncated by the casts. Bitmap.createBitmap requires the scaled
		// rectangle to lie inside the decoded bitmap.
		Bitmap candidateBmp = Bitmap.createBitmap(bmp, (int) candidateLeft, (int) candidateTop, (int) candidateWidth, (int) candidateHeight);

		// The full-size bitmap is freed as soon as the cropped copy exists, so both are never kept
		// beyond this point.
		bmp.recycle();

		try
		{
			OutputStream writer = new FileOutputStream(path);
			// Overwrites the original file at the same path with the cropped image, at JPEG
			// quality 100.
			candidateBmp.compress(Bitmap.CompressFormat.JPEG, 100, writer);
			writer.close();
			candidateBmp.recycle();
		}
		catch (IOException e)
		{
			e.printStackTrace();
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
			// Toggles between the two cameras: if the back camera is current, the front one opens;
			// any other current ID goes back to the back camera.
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

	/**
	 * 显示闪光灯列表，以供用户选择
	 */
	private void showChangeFlashLampPopup()
	{
		// The location passed to the dialog is the gap from the button's right edge to the
		// screen's right edge, and from its bottom edge to the screen's bottom. For example, a
		// screen 1080 wide with the button at x 900 and 120 wide gives 60.
		int[] locationIcon = new int[2];
		mBtnChangeFlashLamp.getLocationOnScreen(locationIcon);
		Point point = new Point();
		getActivity().getWindowManager().getDefaultDisplay().getSize(point);
		// 显示弹出菜单
		ChangeFlashLampDialogFragment dialog = new ChangeFlashLampDialogFragment();
		dialog.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
		dialog.setLocation(point.x - locationIcon[0] - mBtnChangeFlashLamp.getWidth(), point.y - locationIcon[1] - mBtnChangeFlashLamp.getHeight());
		dialog.setOnItemClickListener(new ChangeFlashLampDialogFragment.OnItemClickListener()
		{
			@Override
			public void onClick(String key)
			{
				setFlashMode(key);
			}
		});
		dialog.setOnDismissListener(new ChangeFlashLampDialogFragment.OnDismissListener()
		{
			@Override
			public void onDismiss()
			{
				mBtnChangeFlashLamp.setVisibility(View.VISIBLE);
			}
		});
		// 弹出菜单显示期间隐藏闪光灯按钮，关闭后再显示
		mBtnChangeFlashLamp.setVisibility(View.INVISIBLE);
		dialog.show(getFragmentManager(), "ChangeFlash");
	}

	/**
	 * 设置闪光灯，以及图标
	 *
	 * @param key 用户选择的模式
	 */
	private void setFlashMode(String key)
	{
		if (mCamera != null)
		{
			Camera.Parameters cameraParameters = mCamera.getParameters();
			List<String> supportedFlashModes = cameraParameters.getSupportedFlashModes();
			// The change is skipped when the mode is already active or the camera does not support
			// it. mFlashMode is updated only after this check, so the next openCamera applies only
			// a mode that was accepted.
			if (!key.equals(cameraParameters.getFlashMode()) && supportedFlashModes != null && supportedFlashModes.contains(key))
			{
				mFlashMode = key;
				cameraParameters.setFlashMode(key);
				mCamera.setParameters(cameraParameters);
				// Only auto, on and off have icons. Any other supported mode is applied, but the
				// icon stays as it was.
				switch (key)
				{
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
	}

	/**
	 * 关闭按钮点击事件
	 */
	private void onBtnCloseClicked()
	{
		if (mTakePhotoListener != null)
		{
			// A null list tells the listener the user closed the screen without taking a photo.
			mTakePhotoListener.onTakePhoto(null);
		}
	}
}
