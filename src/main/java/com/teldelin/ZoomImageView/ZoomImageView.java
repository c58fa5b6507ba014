/*
 * A `FrameLayout` that hosts a pinch-zoomable `PhotoDraweeView` and loads a local image file into
 * it through Fresco. Taps and scale changes from the inner view are forwarded to optional
 * listeners, which `ZoomImageViewManager` sets to raise React events. Loading an image also reads
 * its pixel bounds to choose a software or hardware layer for the inner view.
 */
package com.teldelin.ZoomImageView;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.imagepipeline.image.ImageInfo;

import java.io.File;

import me.relex.photodraweeview.OnPhotoTapListener;
import me.relex.photodraweeview.OnScaleChangeListener;
import me.relex.photodraweeview.PhotoDraweeView;

public class ZoomImageView extends FrameLayout {

    public void setOnSingleTapListener(onSingleTapListener onSingleTapListener) {
        mOnSingleTapListener = onSingleTapListener;
    }

    public void setOnScaleChangeListener(onScaleChangeListener onScaleChangeListener) {
        mOnScaleChangeListener = onScaleChangeListener;
    }

    public interface onSingleTapListener {
        void onSingleTap();
    }

    public interface onScaleChangeListener {
        void onScaleChange(float scale);
    }

    /**
     * Added in `init` before any other child, so it always sits at child index 0; the manager's
     * index shifting depends on this.
     */
    private PhotoDraweeView mImageView;
    private onSingleTapListener mOnSingleTapListener;
    private onScaleChangeListener mOnScaleChangeListener;
    /**
     * Every constructor calls `init`, so the inner view exists before any setter runs.
     */
    public ZoomImageView(Context context) {
        super(context);
        init();
    }

    public ZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ZoomImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mImageView = new PhotoDraweeView(getContext());
        FrameLayout.LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        mImageView.setLayoutParams(lp);
        this.addView(mImageView);
        // Tap coordinates are dropped; the listener is only told that a tap happened.
        mImageView.setOnPhotoTapListener(new OnPhotoTapListener() {
            @Override
            public void onPhotoTap(View view, float x, float y) {
                if (mOnSingleTapListener != null) {
                    mOnSingleTapListener.onSingleTap();
                }
            }
        });

        mImageView.setOnScaleChangeListener(new OnScaleChangeListener() {
            public void onScaleChange(float scaleFactor, float focusX, float focusY) {
                if (mOnScaleChangeListener != null) {
                    // Reports the view's overall scale rather than this gesture's `scaleFactor`.
                    // For example, 1.04 is reported as 1.0, while 1.06 passes through unchanged.
                    float scale = mImageView.getScale() ;
                    // snap scales close to 1 back to exactly 1
                    if (Math.abs(scale - 1.0f) <= 0.05f) {
                        scale = 1.0f;
                    }
                    mOnScaleChangeListener.onScaleChange(scale);
                }
            }
        });




    }

    public void setMinimumZoomScale(float minimumZoomScale) {
        mImageView.setMinimumScale(minimumZoomScale);
    }

    public void setMaximumZoomScale(float maximumZoomScale) {
        mImageView.setMaximumScale(maximumZoomScale);
    }


    public void setImagePath(String imagePath) {
        PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder();
        // The path is treated as a local file and turned into a file URI; a null path sets a null
        // URI.
        builder.setUri(imagePath == null ? null : Uri.fromFile(new File(imagePath)));
        // Handing over the current controller lets Fresco reuse it rather than build a new one.
        builder.setOldController(mImageView.getController());
        builder.setControllerListener(new BaseControllerListener<ImageInfo>() {
            @Override
            public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable animatable) {
                super.onFinalImageSet(id, imageInfo, animatable);
                if (imageInfo != null && (mImageView!=null)) {
                    // Once the final image is set, its decoded width and height are passed to the
                    // zoom view's `update`.
                    mImageView.update(imageInfo.getWidth(), imageInfo.getHeight());
                }
            }
        });
        mImageView.setController(builder.build());

      // read only the image bounds; very large images fall back to software rendering
      BitmapFactory.Options options=new BitmapFactory.Options();
      // With bounds-only decoding no bitmap is allocated; only `outWidth` and `outHeight` are
      // filled.
      options.inJustDecodeBounds = true;
      BitmapFactory.decodeFile(imagePath,options);
      // If the file cannot be decoded, both values stay -1, which leads to the hardware branch.
      int w = options.outWidth;
      int h = options.outHeight;

      // Either side above 4096 picks software. For example, 5000×3000 is software, while 4096×4096
      // stays hardware.
      if (w > 4096 || h > 4096) {
          mImageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
      } else {
        mImageView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
      }
    }

    public void setResizeMode(String resizeMode) {

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }
}
