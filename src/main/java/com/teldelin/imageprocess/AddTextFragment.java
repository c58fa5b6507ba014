/*
 * Lets the user type text in an overlay and stamp it, centred, onto the activity's current image.
 * The add button toggles the overlay, and opening or closing it also shows or hides the soft
 * keyboard. The colour picker tints the edit text, and that text's colour, size and typeface are
 * later copied into the paint used for drawing. A one-shot global-layout listener stretches the
 * picker from the overlay's top to the keyboard's top once the keyboard appears. Done draws the
 * text and hides the overlay, Back only hides it, and both return false when the overlay is
 * already hidden.
 */
package com.teldelin.imageprocess;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class AddTextFragment extends ImageProcessFragment {
	private EditText mEtText;
	private View mOverlay;
	private LinearColorPicker mColorPicker;
	
	/**
	 * Guards setColorPickerHeight so the picker is resized at most once, even if the layout
	 * listener fires again before it is removed.
	 */
	private boolean mHasSetColorPickerHeight = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.add_text_fragment, container, false);
		
		mIvImage = (ImageView) view.findViewById(R.id.add_text_img);
		mIvImage.setImageBitmap(mImageProcessActivity.getImage());
		
		mOverlay = view.findViewById(R.id.add_text_overlay);
		mEtText = (EditText) view.findViewById(R.id.add_text_overlay_et);
		mColorPicker = (LinearColorPicker) view.findViewById(R.id.add_text_overlay_color_picker);
		mColorPicker.setColorChangeListener(new LinearColorPicker.ColorChangedListener() {
			@Override
			public void onColorChanged(MotionEvent event, int color) {
				mEtText.setTextColor(color);
			}
		});
		
		Button btnAddText = (Button) view.findViewById(R.id.add_text_btn_add_text);
		btnAddText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mOverlay.getVisibility() == View.GONE) {
					showOverlay();
				} else {
					hideOverlay();
				}
			}
		});
		
		final View rootView = view;
		final Point screenSize;
		// Full display size, compared with the visible window frame below to estimate how much of
		// the screen the keyboard covers.
		WindowManager wm = (WindowManager) getActivity().getSystemService (Context.WINDOW_SERVICE);
	    screenSize = new Point();
	    wm.getDefaultDisplay().getSize(screenSize);
		
	    // 软键盘弹出后，让颜色选择器的高度占满浮层到键盘顶部的空间（只设置一次）
	    ViewTreeObserver.OnGlobalLayoutListener keyBoardListener = new ViewTreeObserver.OnGlobalLayoutListener() {
	        @Override
	        public void onGlobalLayout() {
	        	int[] overlayLocation = new int[2];
	        	mOverlay.getLocationOnScreen(overlayLocation);
	        	
	            Rect rect = new Rect();
	            rootView.getWindowVisibleDisplayFrame(rect);
	            // Screen height minus the bottom of the visible frame, e.g. screen 1920 with frame
	            // bottom 1100 gives 820; a gap over 150 px is taken as the keyboard being open.
	            int keyboardHeight = screenSize.y - rect.bottom;
	            if (keyboardHeight > 150) {
	                // Height from the overlay's top on screen down to the visible frame's bottom,
	                // so the picker fills that gap; the listener then removes itself so this runs
	                // only once.
	                setColorPickerHeight(rect.bottom - overlayLocation[1]);
	                rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
	            }
	        }
	    };
	    rootView.getViewTreeObserver().addOnGlobalLayoutListener(keyBoardListener);
		
		return view;
	}
	
	private void setColorPickerHeight(int height) {
		if(!mHasSetColorPickerHeight) {
			// Keeps the picker's current width and its right alignment while replacing only its
			// height.
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams
		    	      (mColorPicker.getWidth(), height);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			
			mColorPicker.setLayoutParams(params);
			
			mHasSetColorPickerHeight = true;
		}
	}
	
	private void hideOverlay() {
		InputMethodManager inputManager = (InputMethodManager) 
                mImageProcessActivity.getSystemService(Context.INPUT_METHOD_SERVICE); 
        inputManager.hideSoftInputFromWindow(mEtText.getWindowToken(), 0);
        // Clearing the text makes the overlay start empty the next time it opens.
        mEtText.setText("");
        
		mOverlay.setVisibility(View.GONE);
	}
	
	private void showOverlay() {
		mOverlay.setVisibility(View.VISIBLE);
		// Focus goes to the edit text before showSoftInput, which targets that view.
		mEtText.requestFocus();
		
		InputMethodManager inputManager = (InputMethodManager) 
				mImageProcessActivity.getSystemService(Context.INPUT_METHOD_SERVICE); 
		inputManager.showSoftInput(mEtText, 0);
	}

	@Override
	public String getTitle() {
		return "添加文本";
	}

	@Override
	public boolean onBtnDoneClicked() {
		if(mOverlay.getVisibility() == View.GONE) {	// 没有完成添加文本，不处理
			return false;
		} else {
			drawTextOnImage(mEtText.getText().toString());
			hideOverlay();
			return true;
		}
	}

	@Override
	public boolean onBtnBackClicked() {
		if(mOverlay.getVisibility() == View.GONE) {	// 没有完成添加文本，不处理
			return false;
		} else {
			hideOverlay();
			return true;
		}
	}
	
	/** 若输入文本框的文本非空，则在图片上绘制文本，并更新图片 */
	private void drawTextOnImage(String str) {
		if(!TextUtils.isEmpty(str)) {
			Bitmap img = mImageProcessActivity.getImage();
			int imgWidth = img.getWidth();
			int imgHeight = img.getHeight();
			Bitmap newImg = Bitmap.createBitmap(imgWidth, imgHeight, Bitmap.Config.ARGB_8888);          
	      
			Canvas canvas = new Canvas(newImg);          
			canvas.drawBitmap(img, 0, 0, null);
         
			// Converts view pixels to bitmap pixels so the text keeps the size it had in the edit
			// box, e.g. a 1000 px wide bitmap shown 500 px wide gives 2, turning 40 px text into
			// 80 px.
			float scale = (float) imgWidth / mIvImage.getWidth();
			TextPaint paint = new TextPaint(); 
			paint.setColor(mEtText.getCurrentTextColor());
			paint.setTextSize(mEtText.getTextSize() * scale);
			paint.setTypeface(mEtText.getTypeface());
			paint.setAntiAlias(true);
         
			Rect txtRect = new Rect();  
			paint.getTextBounds(str, 0, str.length(), txtRect);
			// Centres the ink bounds: image 1000 wide, bounds width 200 and left 4 give x = 400 -
			// 4 = 396, so glyphs start at 400. Bounds top is negative above the baseline; image
			// 800 high, bounds height 60 and top -50 give y = 370 + 50 = 420.
			int x = (imgWidth - txtRect.width())/2 - txtRect.left; 
			int y = (imgHeight - txtRect.height())/2 - txtRect.top; // y is the baseline
			
			canvas.drawText(str, x, y, paint);
	            
			canvas.save( Canvas.ALL_SAVE_FLAG ); 
	            
			mIvImage.setImageBitmap(newImg);
			// The new bitmap replaces the activity's image, so later fragments and further text
			// additions work on the result.
			mImageProcessActivity.setImage(newImg);
		}
	}
}
