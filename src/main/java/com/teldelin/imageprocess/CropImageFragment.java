/*
 * Crops and rotates the activity's image through a scaled-down preview. initTmpImg builds a copy
 * at most 500 px on its longer side and records the scale; rotate clicks only turn that preview in
 * -90 degree steps. Done applies the accumulated rotation, then the crop, to the full-size image,
 * moves or drops user tags to match, stores the result on the activity and rebuilds the preview.
 * The original and square buttons switch the crop view's aspect mode and act as a two-way toggle.
 */
package com.teldelin.imageprocess;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public class CropImageFragment extends ImageProcessFragment implements View.OnClickListener{
	private static final int COLOR_BLUE = Color.parseColor("#29BBF1");
	private static final int COLOR_GREY = Color.parseColor("#929292");
	private static final int ROTATE_STEP = -90;
	/**
	 * Longest side in pixels allowed for the preview bitmap.
	 */
	private static final float MAX_TMP_IMG_SIZE = 500;
	
	private CropView mCropView;
	private Button mBtnOriginal;
	private Button mBtnSquare;
	private ImageButton mBtnRotate;
	/**
	 * Accumulated preview rotation in degrees: 0, -90, -180 or -270.
	 */
	private int mCurrentRotation;
	
	/** 为了防止图片太大，降低响应速度，压缩后的图片被拷贝到mTmpImg;会在此图片上进行操作 */
	private Bitmap mTmpImg;
	/**
	 * Ratio of full-image size to preview size, 1 when no downscaling happened; passed to
	 * mCropView.crop together with the full-size image.
	 */
	private float mTmpImgScale;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.crop_image_fragment, container, false);
		mIvImage = (ImageView) view.findViewById(R.id.crop_image_img);
		initTmpImg();
		mIvImage.setImageBitmap(mTmpImg);
		
		mCropView = (CropView) view.findViewById(R.id.crop_image_cv);
		mCropView.setRestrictView(mIvImage);
		DotView dvLeftTop = (DotView) view.findViewById(R.id.crop_image_dv_lt);
		DotView dvRightTop = (DotView) view.findViewById(R.id.crop_image_dv_rt);
		DotView dvLeftBottom = (DotView) view.findViewById(R.id.crop_image_dv_lb);
		DotView dvRightBottom = (DotView) view.findViewById(R.id.crop_image_dv_rb);
		mCropView.setDots(dvLeftTop, dvRightTop, dvRightBottom, dvLeftBottom);
		
		mBtnOriginal = (Button) view.findViewById(R.id.crop_image_btn_original);
		mBtnOriginal.setOnClickListener(this);
		
		mBtnRotate = (ImageButton) view.findViewById(R.id.crop_image_btn_rotate);
		mBtnRotate.setOnClickListener(this);
		
		mBtnSquare = (Button) view.findViewById(R.id.crop_image_btn_square);
		mBtnSquare.setOnClickListener(this);
		
		// Starts in free-aspect mode, with the original button shown as selected and disabled.
		onClick(mBtnOriginal);
		mCurrentRotation = 0;
		
		return view;
	}

	/** 根据MAX_TMP_IMG_SIZE压缩图片暂存至mTmpImg */
	private void initTmpImg() {
		mTmpImg = mImageProcessActivity.getImage();
		
		// Larger of the two side ratios, e.g. 2000x1000 gives 4 and a 499x249 preview; a 400x300
		// image gives 0.8, so the scale becomes 1 and mTmpImg is the activity's bitmap itself.
		mTmpImgScale = Math.max(mTmpImg.getWidth() / MAX_TMP_IMG_SIZE, mTmpImg.getHeight() / MAX_TMP_IMG_SIZE);
		if(mTmpImgScale > 1) {
			mTmpImg = Bitmap.createScaledBitmap(mTmpImg, 
					(int) ((mTmpImg.getWidth() - 1) / mTmpImgScale), 
					(int) ((mTmpImg.getHeight() - 1) / mTmpImgScale), true);
		} else {
			mTmpImgScale = 1;
		}
	}
	
	@Override
	public String getTitle() {
		return "裁剪或者旋转";
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.crop_image_btn_original:
			mBtnOriginal.setEnabled(false);
			mBtnOriginal.setTextColor(COLOR_BLUE);
			mBtnSquare.setTextColor(COLOR_GREY);
			mBtnSquare.setEnabled(true);
			mCropView.setSquareMode(false);
			break;
		case R.id.crop_image_btn_rotate:
			rotateImage();
			break;
		case R.id.crop_image_btn_square:
			mBtnSquare.setEnabled(false);
			mBtnSquare.setTextColor(COLOR_BLUE);
			mBtnOriginal.setEnabled(true);
			mBtnOriginal.setTextColor(COLOR_GREY);
			mCropView.setSquareMode(true);
			break;
		default:
			break;
		}
		
	}

	/** 每点击一次逆时针旋转90度，根据累计的旋转角度从mTmpImg生成旋转后的预览图 */
	private void rotateImage() {
		try{
			int tmpRotation = mCurrentRotation + ROTATE_STEP;
			// Wraps after four clicks: 0, -90, -180, -270, then back to 0.
			if(Math.abs(tmpRotation) == 360) {
				tmpRotation = 0;
			}
			Matrix matrix = new Matrix();
	        // Rotates the unrotated preview by the total angle rather than rotating the previous
	        // result again.
	        matrix.setRotate(tmpRotation, mTmpImg.getWidth() / 2, mTmpImg.getHeight() / 2);
	        Bitmap newImg = Bitmap.createBitmap(mTmpImg, 0, 0, mTmpImg.getWidth(), mTmpImg.getHeight(), matrix, true);
	        
	        mIvImage.setImageBitmap(newImg);
	        // Re-registers the image view with the crop view after its bitmap changed.
	        mCropView.setRestrictView(mIvImage);
	        
	        mCurrentRotation = tmpRotation;
	        
	        if(mCurrentRotation == 0) {
        		mBtnRotate.setImageResource(R.drawable.btn_rotate);
        	} else if(Math.abs(mCurrentRotation) == 90) {
        		mBtnRotate.setImageResource(R.drawable.btn_rotate_selected);
        	}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onBtnDoneClicked() {
		boolean isSuccess = false;
		// When neither the crop nor the rotation changed, nothing is rebuilt and false is
		// returned.
		if(mCropView.getIsDirty() || mCurrentRotation != 0) {
			Bitmap newImg = mImageProcessActivity.getImage();
			// Rotation is applied first because the crop box was placed on the rotated preview.
			if(mCurrentRotation != 0) {
				Bitmap tmpImg = getRotatedImg(newImg);
				newImg.recycle();
				newImg = tmpImg;
				
				mCurrentRotation = 0;
			}
			
			if(mCropView.getIsDirty()) {
				Bitmap tmpImg = getCroppedImg(newImg);
				newImg.recycle();
				newImg = tmpImg;
			}
			mImageProcessActivity.setImage(newImg);
			
			// Rebuilds the preview from the new image and resets the rotate icon to match the
			// rotation reset above.
			initTmpImg();
			mIvImage.setImageBitmap(mTmpImg);
			mBtnRotate.setImageResource(R.drawable.btn_rotate);
			
			isSuccess = true;
		}
		return isSuccess;
	}
	
	/** 裁剪后需要更新用户标签的坐标位置 */
	private Bitmap getCroppedImg(Bitmap newImg) {
		Rect rect = new Rect();
		Bitmap bitmap = mCropView.crop(newImg, mTmpImgScale, rect);
		
		List<TagUserFragment.Tag> tags = mImageProcessActivity.getUserTags();
		if(!tags.isEmpty()) {
			// Tags to drop are collected and removed after the loop, since removing inside the
			// for-each would throw ConcurrentModificationException.
			List<TagUserFragment.Tag> removeTags = new ArrayList<TagUserFragment.Tag>();
			for(TagUserFragment.Tag tag : tags) {
				if(rect.contains(tag.xInImg, tag.yInImg)) {
					// Shifts kept tags into the cropped frame, e.g. rect left 100 and top 50 move
					// (300, 200) to (200, 150); the tag's view size becomes the cropped bitmap's
					// size.
					tag.xInImg -= rect.left;
					tag.yInImg -= rect.top;
					tag.viewWidth = bitmap.getWidth();
					tag.viewHeight = bitmap.getHeight();
				} else {	// 如果用户标签被裁剪没了，则删除
					removeTags.add(tag);
				}
			}
			
			tags.removeAll(removeTags);
		}
		return bitmap;
	}

	private Bitmap getRotatedImg(Bitmap img) {
		int imgWidth = img.getWidth();
		int imgHeight = img.getHeight();
		
		Matrix matrix = new Matrix();
        matrix.setRotate(mCurrentRotation, imgWidth / 2, imgHeight / 2);
        Bitmap newImg = Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), matrix, true);
        
        // Dimensions after rotation; for quarter turns width and height swap.
        imgWidth = newImg.getWidth();
		imgHeight = newImg.getHeight();
        
        List<TagUserFragment.Tag> tags = mImageProcessActivity.getUserTags();
        
        // 旋转后同步更新用户标签在图片中的坐标
        for(TagUserFragment.Tag tag : tags) {
        	int x = tag.xInImg;
        	int y = tag.yInImg;
        	
        	switch(mCurrentRotation) {
        	case -90:
        		// Counterclockwise quarter turn: in a 400x300 image, (100, 50) becomes (50, 400 -
        		// 100) = (50, 300) in the new 300x400 image.
        		tag.xInImg = y;
        		tag.yInImg = imgHeight - x;
        		tag.viewWidth = imgWidth;
    			tag.viewHeight = imgHeight;
        		break;
        	case -180:
        		tag.xInImg = imgWidth - x;
        		tag.yInImg = imgHeight - y;
        		break;
        	case -270:
        		// Clockwise quarter turn: (x, y) maps to (newWidth - y, x), the new width being
        		// the old height.
        		tag.xInImg = imgWidth - y;
        		tag.yInImg = x;
        		tag.viewWidth = imgWidth;
    			tag.viewHeight = imgHeight;
    			break;
        	}
        	
        }
        
        return newImg;
	}
}
