/*
 * Wraps TagLayout as a React Native view that shows an image with user tags and records which tags
 * the user adds. setData loads earlier tags, both as display tags and as raw maps kept in
 * mPreTags, and the list of users who can be tagged. Tags added later through addTag are tracked
 * in mNewTags, and getResultTags joins both lists into the array sent back to JavaScript. The
 * static sInstance always points at the most recently constructed instance, which TagUserManager
 * reads and TagImageViewManager clears when that view is dropped.
 */
package com.teldelin.TagImage;

import android.content.Context;
import android.view.ViewGroup;

import com.teldelin.tagusers.TagLayout;
import com.teldelin.tagusers.TagView;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.util.ArrayList;
import java.util.List;

public class PopoverImageView extends TagLayout {

    /**
     * Set by every constructor call, so with several instances alive only the newest is reachable
     * here.
     */
    public static PopoverImageView sInstance;

    /**
     * Tags added through addTag since construction, minus those removed in onTagDeleted.
     */
    private List<Tag> mNewTags;
    /**
     * Earlier tags exactly as JavaScript sent them; getResultTags returns these unchanged.
     */
    private WritableArray mPreTags;
    /**
     * Stamped as "tagUserID" on each new tag in getResultTags; it stays null until the userID prop
     * is set.
     */
    private String mUserID;

    /**
     * Earlier tags come first, copied key for key, then each new tag built from its fields; two
     * earlier tags and one new tag give an array of three.
     */
    public WritableArray getResultTags() {
        WritableArray tags = Arguments.createArray();
        for (int i = 0; i < mPreTags.size(); i++) {
            WritableMap preTag = Arguments.createMap();
            // Merging into a fresh map keeps the stored array's entries out of the returned array.
            preTag.merge(mPreTags.getMap(i));
            tags.pushMap(preTag);
        }
        for (Tag tag : mNewTags) {
            WritableMap tmpTag = Arguments.createMap();

            tmpTag.putString("tagedUserName", tag.user.userName);
            tmpTag.putString("tagedUserID", tag.user.id);
            tmpTag.putInt("point_x", tag.xInImg);
            tmpTag.putInt("point_y", tag.yInImg);
            tmpTag.putInt("view_width", tag.viewWidth);
            tmpTag.putInt("view_height", tag.viewHeight);

            tmpTag.putString("tagUserID", mUserID);

            tags.pushMap(tmpTag);
        }

        return tags;
    }

    public void setData(ReadableMap tags) {
        if (tags.hasKey("preTags")) {
            List<Tag> preTags = new ArrayList<>();

            ReadableArray tmpPreTags = tags.getArray("preTags");
            // Each earlier tag is kept twice: as a Tag for TagLayout to display and as a raw copy
            // for getResultTags.
            for (int i = 0; i < tmpPreTags.size(); i++) {
                ReadableMap tmpPreTag = tmpPreTags.getMap(i);
                String id = tmpPreTag.getString("tagedUserID");
                String name = tmpPreTag.getString("tagedUserName");
                User user = new User(id, name, "", "");
                Tag preTag = new Tag(user, -1, -1);

                // JavaScript numbers arrive as doubles and are truncated toward zero, so 12.7
                // becomes 12.
                preTag.xInImg = (int) tmpPreTag.getDouble("point_x");
                preTag.yInImg = (int) tmpPreTag.getDouble("point_y");
                preTag.viewWidth = (int) tmpPreTag.getDouble("view_width");
                preTag.viewHeight = (int) tmpPreTag.getDouble("view_height");

                preTags.add(preTag);

                WritableMap wTmpPreTag = Arguments.createMap();
                wTmpPreTag.merge(tmpPreTag);
                // Entries are only appended here, so maps from earlier setData calls stay in
                // mPreTags.
                mPreTags.pushMap(wTmpPreTag);
            }

            setTags(preTags);
        }
        if (tags.hasKey("users")) {
            List<User> users = new ArrayList<>();

            ReadableArray tmpUsers = tags.getArray("users");
            for (int i = 0; i < tmpUsers.size(); i++) {
                ReadableMap tmpUser = tmpUsers.getMap(i);
                User user = new User(tmpUser.getString("id"),
                        tmpUser.getString("name"),
                        tmpUser.getString("real_name"),
                        tmpUser.getString("avatar"));
                users.add(user);
            }

            setUsers(users);
        }
    }

    public void setUserID(String userID) {
        mUserID = userID;
    }

    public void setHeight(int height) {
        // Relies on the layout params set in the constructor; width is forced to fill the parent
        // and only the height comes from the prop.
        ViewGroup.LayoutParams params = getLayoutParams();
        params.width = LayoutParams.MATCH_PARENT;
        params.height = height;
        setLayoutParams(params);
    }

    public PopoverImageView(Context context) {
        super(context);
        sInstance = this;
        // Both lists start empty, so getResultTags returns an empty array before any data or tags
        // arrive.
        mPreTags = Arguments.createArray();
        mNewTags = new ArrayList<>();
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        setLayoutParams(lp);
    }

    @Override
    public void requestLayout() {
        super.requestLayout();
        // Same posted measure and layout at current bounds as BlurView, so TagLayout's children
        // get placed after a layout request.
        post(mMeasureAndLayout);
    }

    private final Runnable mMeasureAndLayout = new Runnable() {
        @Override
        public void run() {
            measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
            layout(getLeft(), getTop(), getRight(), getBottom());
        }
    };

    @Override
    protected void addTag(Tag tag) {
        super.addTag(tag);
        // Runs after TagLayout has handled the tag, so only tags that go through addTag reach the
        // result list.
        mNewTags.add(tag);
    }

    @Override
    public void onTagDeleted(TagView v) {
        super.onTagDeleted(v);
        // List.remove by object leaves the list unchanged when the view's tag object is not in it.
        mNewTags.remove(v.getTag());
    }

    @Override
    public void onClick(TagView v) {
        super.onClick(v);

        // Relayout follows only clicks on deletable tags.
        if (v.getDeletable()) {
            requestLayout();
        }
    }
}
