/*
 * Shows one image, optionally outlines faces on it, and lets the user tag friends at tapped
 * points. Child 0 is always the ImageView and every later child is a TagView, so the child loops
 * start at index 1. A tap inside the drawn image opens UserPickerDialog; picking a name calls
 * addTag, which turns the tap point into bitmap pixels, and onLayout maps those pixels back to
 * view positions. setImagePath must come before any tagging, and setUsers and setFragmentManager
 * must be set for taps to open the picker.
 */
package com.teldelin.tagusers;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.teldelin.BitmapUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 圈人：显示图片和人脸框，点击图片选择好友后在点击处添加标签(TagView)
 */
public class TagLayout extends ViewGroup implements TagView.TagViewListener {
    /**
     * Largest bitmap dimension passed to compressImageWH.
     */
    private static final int MAX_IMG_SIZE = 1024;

    private ImageView mImageView;
    private Bitmap mImage;
    /**
     * Width from getWHWithExif; face rectangles are scaled against this width rather than against
     * the downscaled bitmap.
     */
    private int mOriginalWidth;
    private List<RectF> mFaceRects;
    private Paint mFacePaint;
    private List<User> mUsers;
    /**
     * Holds the Tag objects of the TagViews in the same order as the children.
     */
    private List<Tag> mTags = new ArrayList<>();
    /**
     * Applies to tags given through setTags; tags added by tapping are always deletable.
     */
    private boolean mPreTagDeletable;
    private FragmentManager mFragmentManager;

    public TagLayout(Context context) {
        super(context);
        init();
    }

    public TagLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mImageView = new ImageView(getContext());
        mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Added first so that it stays at index 0.
        addView(mImageView);

        mFacePaint = new Paint();
        mFacePaint.setAntiAlias(true);
        mFacePaint.setColor(Color.WHITE);
        mFacePaint.setStyle(Paint.Style.STROKE);
        mFacePaint.setStrokeWidth(Utils.dp2px(getContext(), 1));
    }

    public void setFragmentManager(FragmentManager fragmentManager) {
        mFragmentManager = fragmentManager;
    }

    public void setImagePath(String path) {
        // Tag coordinates from addTag are measured in this downscaled bitmap's pixels.
        mImage = BitmapUtils.compressImageWH(path, MAX_IMG_SIZE, MAX_IMG_SIZE, Float.MAX_VALUE, 0, true);
        Pair<Integer, Integer> wh = BitmapUtils.getWHWithExif(path);
        mOriginalWidth = wh.first;
        mImageView.setImageBitmap(mImage);
        requestLayout();
    }

    public void setUsers(List<User> users) {
        mUsers = users;
    }

    /** 已有的标签 */
    public void setTags(List<Tag> tags) {
        // Removes every TagView from the end down to index 1, keeping the image view.
        for (int i = getChildCount() - 1; i > 0; i--) {
            removeViewAt(i);
        }
        mTags = new ArrayList<>();
        if (tags != null) {
            for (Tag tag : tags) {
                mTags.add(tag);
                // Tags given here keep their stored coordinates; no conversion is applied.
                addTagView(tag, mPreTagDeletable);
            }
        }
    }

    public void setFaceRects(List<RectF> faceRects) {
        mFaceRects = faceRects;
        invalidate();
    }

    public void setPreTagDeletable(boolean deletable) {
        mPreTagDeletable = deletable;
        // Relies on every child after index 0 being a TagView.
        for (int i = 1; i < getChildCount(); i++) {
            ((TagView) getChildAt(i)).setDeletable(deletable);
        }
    }

    public List<Tag> getTags() {
        return mTags;
    }

    /** 新添加的标签：点击位置换算为图片中的坐标 */
    protected void addTag(Tag tag) {
        RectF bounds = getImageBounds();
        // With a 1000x800 view and a 1024x512 bitmap, bounds are (0,150)-(1000,650) and scale is
        // 0.9765625, so a tap at (500,400) gives xInImg 512 and yInImg 256.
        float scale = bounds.width() / mImage.getWidth();
        tag.xInImg = (int) ((tag.xInImageView - bounds.left) / scale);
        tag.yInImg = (int) ((tag.yInImageView - bounds.top) / scale);
        // The bitmap size is stored with the tag so onLayout can place it by proportion.
        tag.viewWidth = mImage.getWidth();
        tag.viewHeight = mImage.getHeight();
        mTags.add(tag);
        addTagView(tag, true);
    }

    private void addTagView(Tag tag, boolean deletable) {
        TagView tagView = new TagView(getContext(), tag);
        tagView.setDeletable(deletable);
        tagView.setTagViewListener(this);
        addView(tagView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Clicks on a tag do nothing.
     */
    @Override
    public void onClick(TagView v) {
    }

    @Override
    public void onTagDeleted(TagView v) {
        // Tag does not override equals, so this removes that exact object.
        mTags.remove(v.getTag());
    }

    /** 图片在本View中显示的区域(fitCenter) */
    private RectF getImageBounds() {
        if (mImage == null) {
            // An empty rectangle contains no point, so touches are ignored while there is no
            // image.
            return new RectF();
        }
        // The same fit-center placement the ImageView uses, so these bounds match the drawn image.
        float scale = Math.min((float) getWidth() / mImage.getWidth(), (float) getHeight() / mImage.getHeight());
        float w = mImage.getWidth() * scale;
        float h = mImage.getHeight() * scale;
        float left = (getWidth() - w) / 2;
        float top = (getHeight() - h) / 2;
        return new RectF(left, top, left + w, top + h);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mImage == null || !getImageBounds().contains(event.getX(), event.getY())) {
            // Returning false outside the image leaves the touch to the parent; returning true
            // inside is what lets the later ACTION_UP arrive here.
            return false;
        }
        // The picker opens only on lifting the finger; without users or a fragment manager the
        // touch is still consumed but nothing opens.
        if (event.getAction() == MotionEvent.ACTION_UP && mUsers != null && mFragmentManager != null) {
            UserPickerDialog dialog = new UserPickerDialog();
            dialog.mUsers = mUsers;
            dialog.mTagLayout = this;
            // Layout coordinates, which addTag later treats as the tap position.
            dialog.mX = (int) event.getX();
            dialog.mY = (int) event.getY();
            dialog.show(mFragmentManager, "TagUserPicker");
        }
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The image fills the whole layout, while tags are measured unconstrained to their natural
        // size.
        mImageView.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        for (int i = 1; i < getChildCount(); i++) {
            getChildAt(i).measure(unspecified, unspecified);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        mImageView.layout(0, 0, r - l, b - t);
        RectF bounds = getImageBounds();
        for (int i = 1; i < getChildCount(); i++) {
            TagView tagView = (TagView) getChildAt(i);
            Tag tag = tagView.getTag();
            // Inverse of addTag: with the earlier numbers, 0 + 1000 × 512 / 1024 puts the point
            // back at x = 500.
            float x = bounds.left + bounds.width() * tag.xInImg / tag.viewWidth;
            float y = bounds.top + bounds.height() * tag.yInImg / tag.viewHeight;
            int w = tagView.getMeasuredWidth();
            int h = tagView.getMeasuredHeight();
            // Centers the tag on the point, then clamps it so it stays between the image's left
            // and right edges.
            int left = (int) Math.max(bounds.left, Math.min(x - w / 2, bounds.right - w));
            // Placed below the point when it fits above the image's bottom, else above: with
            // bottom 650, y 400 and a 60px tag, 460 fits, so top is 400.
            boolean triangleOnTop = y + h <= bounds.bottom;
            int top = (int) (triangleOnTop ? y : y - h);
            // The triangle side is decided on the tag's first layout and then kept.
            if (!tagView.mLayouted) {
                tagView.setTriangleOnTop(triangleOnTop);
                tagView.mLayouted = true;
            }
            // Triangle position measured from the tag's own left edge.
            tagView.setTriangleBottomCenter(x - left);
            tagView.layout(left, top, left + w, top + h);
        }
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        boolean result = super.drawChild(canvas, child, drawingTime);
        // Drawn right after the image view, so outlines sit over the image but under the tags
        // drawn later; a 4000px original shown 1000px wide gives scale 0.25, turning a face edge
        // at 800 into 200.
        if (child == mImageView && mFaceRects != null && mOriginalWidth > 0) {
            RectF bounds = getImageBounds();
            float scale = bounds.width() / mOriginalWidth;
            for (RectF face : mFaceRects) {
                canvas.drawRect(bounds.left + face.left * scale, bounds.top + face.top * scale,
                        bounds.left + face.right * scale, bounds.top + face.bottom * scale, mFacePaint);
            }
        }
        return result;
    }

    /** 选择要标记的好友 */
    public static class UserPickerDialog extends DialogFragment {
        List<User> mUsers;
        TagLayout mTagLayout;
        int mX;
        int mY;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // After the system recreates the dialog its fields are null because they were set
            // directly, so it closes without building a dialog from them.
            if (mTagLayout == null) { // 系统重建（如旋转）时没有好友和要标记的图片，关闭
                setShowsDialog(false);
                dismiss();
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            String[] names = new String[mUsers.size()];
            for (int i = 0; i < names.length; i++) {
                names[i] = mUsers.get(i).userName;
            }
            return new AlertDialog.Builder(getActivity())
                    .setTitle("标记好友")
                    .setItems(names, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // which indexes mUsers in the order the names were listed; the saved
                            // tap point becomes the tag's view position.
                            mTagLayout.addTag(new Tag(mUsers.get(which), mX, mY));
                        }
                    })
                    .create();
        }
    }

    public static class User implements Parcelable {
        public String id;
        public String userName;
        public String realName;
        public String avatar;

        public User(String id, String userName, String realName, String avatar) {
            this.id = id;
            this.userName = userName;
            this.realName = realName;
            this.avatar = avatar;
        }

        /**
         * Reads in the same order writeToParcel writes: id, userName, realName, avatar.
         */
        protected User(Parcel in) {
            this(in.readString(), in.readString(), in.readString(), in.readString());
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(id);
            dest.writeString(userName);
            dest.writeString(realName);
            dest.writeString(avatar);
        }

        public static final Creator<User> CREATOR = new Creator<User>() {
            @Override
            public User createFromParcel(Parcel in) {
                return new User(in);
            }

            @Override
            public User[] newArray(int size) {
                return new User[size];
            }
        };
    }

    public static class Tag implements Parcelable {
        public User user;
        /**
         * -1 until addTag computes the position in bitmap pixels.
         */
        public int xInImg = -1;
        public int yInImg = -1;
        public int xInImageView;
        public int yInImageView;
        public int viewWidth;
        public int viewHeight;

        public Tag(User user, int xInImageView, int yInImageView) {
            this.user = user;
            this.xInImageView = xInImageView;
            this.yInImageView = yInImageView;
        }

        /**
         * Field order must match writeToParcel exactly.
         */
        protected Tag(Parcel in) {
            user = in.readParcelable(User.class.getClassLoader());
            xInImg = in.readInt();
            yInImg = in.readInt();
            xInImageView = in.readInt();
            yInImageView = in.readInt();
            viewWidth = in.readInt();
            viewHeight = in.readInt();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The user is written with the same flags and read back with User's class loader.
            dest.writeParcelable(user, flags);
            dest.writeInt(xInImg);
            dest.writeInt(yInImg);
            dest.writeInt(xInImageView);
            dest.writeInt(yInImageView);
            dest.writeInt(viewWidth);
            dest.writeInt(viewHeight);
        }

        public static final Creator<Tag> CREATOR = new Creator<Tag>() {
            @Override
            public Tag createFromParcel(Parcel in) {
                return new Tag(in);
            }

            @Override
            public Tag[] newArray(int size) {
                return new Tag[size];
            }
        };
    }
}
