/*
 * Shows the activity's image and lets the user tag people on it. A press inside the drawn image
 * area opens TagUserDialogFragment at that point, and the chosen user comes back as a Tag that is
 * placed as a TagView over the image. Tags are kept in the activity's tag list in image pixel
 * coordinates, so they can be redrawn at any view size. The image bounds must be computed before
 * tags are placed or presses are tested. A one-shot layout listener computes them after the first
 * layout and then re-adds every stored tag.
 */
package com.teldelin.imageprocess;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.Serializable;

public class TagUserFragment extends ImageProcessFragment {

    private Rect mImgBounds;
    private RelativeLayout mImgContent;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.tag_user_fragment,container,false);
        boolean onlyTag = getArguments().getBoolean(ImageProcess.ONLY_TAG,false);
        if (onlyTag) {
            view.findViewById(R.id.tag_user_bottom_hint).setVisibility(View.GONE);
        }
        mImgContent = (RelativeLayout) view.findViewById(R.id.tag_user_image_content);
        mIvImage = (ImageView) view.findViewById(R.id.tag_user_img);
        mIvImage.setImageBitmap(mImageProcessActivity.getImage());
        mIvImage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction()==MotionEvent.ACTION_DOWN){
                    // Only presses inside the drawn image open the dialog, not presses on the
                    // empty area around it; mImgBounds is set by the layout listener. Returning
                    // true claims the whole gesture.
                    if(mImgBounds.contains((int)event.getX(), (int)event.getY())) {
                        final TagUserDialogFragment tagUserDialog = new TagUserDialogFragment();
                        tagUserDialog.setData(getFragmentManager(),mImageProcessActivity.getUsers());
                        tagUserDialog.setOnItemClickListener(new TagUserDialogFragment.OnItemClickListener() {
                            @Override
                            public void onItemClick(Tag tag) {
                                addTag(tag);
                            }
                        });
                        tagUserDialog.show(event);
                    }
                }
                return true;
            }
        });

        ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                initImageBounds();
                for(Tag tag : mImageProcessActivity.getUserTags()) {
                    addTag(tag);
                }
                // Removed after the first pass, so the bounds are computed and the stored tags are
                // added only once.
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        };
        view.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        return view;
    }

    /**
     * Assumes the image is centered in the view; matrix indexes 0 and 4 hold the x and y scale.
     * Example: a 1000x800 bitmap at scale 0.5 in a 600x600 view is drawn at 500x400 starting at
     * (50,100), giving bounds (50,100)-(550,500).
     */
    private void initImageBounds() {
        Rect drawableBounds = mIvImage.getDrawable().getBounds();
        float[] matrixValues = new float[10];
        mIvImage.getImageMatrix().getValues(matrixValues);
        float imageWidth = drawableBounds.width() * matrixValues[0];
        float imageHeight = drawableBounds.height() * matrixValues[4];
        float startX = (mIvImage.getWidth() - imageWidth) / 2;
        float startY = (mIvImage.getHeight() - imageHeight) / 2;
        mImgBounds = new Rect((int)startX,(int)startY,(int)(startX + imageWidth),(int)(startY+imageHeight));
    }

    public void addTag(final Tag tag) {
        // A new tag still has the -1 defaults, so it is converted to image coordinates and saved
        // once. Stored tags already have coordinates, so re-adding them after layout does not
        // duplicate them.
        if (tag.xInImg < 0 || tag.yInImg < 0) {
            convertTagXY(tag);
            mImageProcessActivity.getUserTags().add(tag);
        }
        TagView tagView = new TagView(getActivity(),tag);
        tagView.setTagViewListener(new TagView.TagViewListener() {
            @Override
            public void onTagDeleted(TagView v) {
                mImgContent.removeView(v);
                mImageProcessActivity.getUserTags().remove(v.getUserTag());
            }
        });
        RelativeLayout.LayoutParams lp = null;

        float[] matrixValues = new float[10];
        mIvImage.getImageMatrix().getValues(matrixValues);
        Rect drawableBounds = mIvImage.getDrawable().getBounds();
        // Maps image pixels back to view coordinates. Because viewWidth and viewHeight were set to
        // the drawable size, this reduces to scale times the image coordinate plus the bounds
        // origin. With scale 0.5, bounds left 50 and xInImg 500, left becomes 300.
        int left = (int) (matrixValues[0] * tag.xInImg / tag.viewWidth * drawableBounds.width() + mImgBounds.left);
        int top = (int) (matrixValues[4] * tag.yInImg / tag.viewHeight * drawableBounds.height() + mImgBounds.top);
        // Measured unconstrained so the tag's natural size is known before it is positioned.
        int w = View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED);
        int h = View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED);
        tagView.measure(w,h);
        int width = tagView.getMeasuredWidth();
        int height = tagView.getMeasuredHeight();
        // Centers the tag horizontally on the point, then clamps it inside the image and passes
        // the clamped amount to setOffsetX. Example: left 300 and width 200 give 200; with a
        // bounds left of 250 the offset is -50 and left becomes 250.
        left = left - width / 2;
        if (left < mImgBounds.left) {
            tagView.setOffsetX(left - mImgBounds.left);
            left = mImgBounds.left;
        } else if (left + width > mImgBounds.right) {
            tagView.setOffsetX(left + width - mImgBounds.right);
            left = mImgBounds.right - width;
        }

        // If the tag would run past the bottom of the image, it is moved above the point and
        // setTriangleOnTop(false) is called.
        if (top + height > mImgBounds.bottom) {
            tagView.setTriangleOnTop(false);
            top = top - height;
        }
        lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(left, top, 0, 0);
        tagView.setLayoutParams(lp);

        mImgContent.addView(tagView);
    }

    /**
     * The inverse of the mapping in addTag: it subtracts the image origin and divides by the
     * scale. A touch at x 300, with bounds left 50 and scale 0.5, gives xInImg 500. The drawable
     * size is stored with the result.
     */
    private void convertTagXY(Tag tag) {
        int[] imageViewLocations = new int[2];
        mIvImage.getLocationOnScreen(imageViewLocations);
        float[] matrixValues = new float[10];
        mIvImage.getImageMatrix().getValues(matrixValues);
        Rect drawableBounds = mIvImage.getDrawable().getBounds();
        tag.xInImg = (int)((tag.xInImageView - mImgBounds.left) / matrixValues[0]);
        tag.yInImg = (int)((tag.yInImageView - mImgBounds.top) / matrixValues[4]);
        tag.viewWidth = drawableBounds.width();
        tag.viewHeight = drawableBounds.height();
    }

    @Override
    public String getTitle() {
        return "圈人";
    }

    public static class User implements Serializable {
        public String id;
        public String userName;
        public String realName;
        public String avatarPath;
        public int resId;
        public User(String id, String userName, String realName, String avatarPath) {
            this.id = id;
            this.userName = userName;
            this.realName = realName;
            this.avatarPath = avatarPath;
        }
        public User(String userName, int resId) {
            this.userName = userName;
            this.resId = resId;
        }
    }

    public static class Tag implements Serializable {
        public User user;
        /**
         * -1 marks a tag that has not yet been converted to image coordinates; addTag checks for
         * it.
         */
        public int xInImg = -1;
        public int yInImg = -1;
        public int xInImageView;
        public int yInImageView;
        public int viewWidth;
        public int viewHeight;
        public Tag(User user,int xInImageView,int yInImageView) {
            this.user = user;
            this.xInImageView = xInImageView;
            this.yInImageView = yInImageView;
        }
    }
}
