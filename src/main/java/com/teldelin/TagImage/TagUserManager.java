/*
 * Native module that lets JavaScript read the current tags and open a full-screen tagging
 * activity. getTagsWithCallBack reads the tags of the current PopoverImageView. tagUsers converts
 * the JavaScript tags, users and face boxes into parcelable lists, saves the callback and the
 * tagging user's id, registers for activity results and starts TagUsersActivity. onActivityResult
 * turns the returned tags back into JavaScript maps and invokes the saved callback once. Only one
 * request is tracked at a time, so a second tagUsers call replaces the saved callback.
 */
package com.teldelin.TagImage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.RectF;
import android.text.TextUtils;

import com.teldelin.tagusers.TagLayout;
import com.teldelin.tagusers.TagUsersActivity;
import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.util.ArrayList;
import java.util.List;

public class TagUserManager extends ReactContextBaseJavaModule implements ActivityEventListener {

    /**
     * Marks results that belong to this module's activity launch; onActivityResult ignores every
     * other code.
     */
    private static int REQ_CODE = 21001;
    /**
     * Set by tagUsers and cleared after a result or a cancellation, so it runs at most once per
     * launch.
     */
    private Callback mCallback;
    /**
     * Stamped as "tagUserID" on every tag returned from the activity.
     */
    private String mUId;

    public TagUserManager(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "TagUserManager";
    }

    @ReactMethod
    public void getTagsWithCallBack(Callback callback) {
        WritableArray tags;
        // With no tag view alive the callback still runs, receiving an empty "tags" array.
        if (PopoverImageView.sInstance == null) {
            tags = Arguments.createArray();
        } else {
            tags = PopoverImageView.sInstance.getResultTags();
        }

        WritableMap params = Arguments.createMap();
        params.putArray("tags", tags);
        callback.invoke(params);
    }

    @ReactMethod
    public void tagUsers(String path, String uId, ReadableMap tags, ReadableArray faceInfos, Callback callback) {
        // In these cases nothing is launched and the callback is never invoked; isEmpty treats a
        // null path as empty.
        if (getCurrentActivity() == null || tags == null) return;
        if (TextUtils.isEmpty(path)) return;

        mCallback = callback;
        mUId = uId;

        // Null lists are left out of the intent entirely rather than sent as empty lists.
        ArrayList<TagLayout.Tag> preTags = null;
        if (tags.hasKey("preTags")) {
            preTags = new ArrayList<>();

            ReadableArray tmpPreTags = tags.getArray("preTags");
            for (int i = 0; i < tmpPreTags.size(); i++) {
                ReadableMap tmpPreTag = tmpPreTags.getMap(i);
                String id = tmpPreTag.getString("tagedUserID");
                String name = tmpPreTag.getString("tagedUserName");
                TagLayout.User user = new TagLayout.User(id, name, "", "");
                // The position fields are overwritten from the map just below, and doubles are
                // truncated, so 12.7 becomes 12.
                TagLayout.Tag preTag = new TagLayout.Tag(user, -1, -1);

                preTag.xInImg = (int) tmpPreTag.getDouble("point_x");
                preTag.yInImg = (int) tmpPreTag.getDouble("point_y");
                preTag.viewWidth = (int) tmpPreTag.getDouble("view_width");
                preTag.viewHeight = (int) tmpPreTag.getDouble("view_height");

                preTags.add(preTag);
            }
        }
        ArrayList<TagLayout.User> users = null;
        if (tags.hasKey("users")) {
            users = new ArrayList<>();

            ReadableArray tmpUsers = tags.getArray("users");
            for (int i = 0; i < tmpUsers.size(); i++) {
                ReadableMap tmpUser = tmpUsers.getMap(i);
                TagLayout.User user = new TagLayout.User(tmpUser.getString("id"),
                        tmpUser.getString("name"),
                        tmpUser.getString("real_name"),
                        tmpUser.getString("avatar"));
                users.add(user);
            }
        }
        ArrayList<RectF> faceRects = null;
        // Face boxes arrive as origin plus size and become edge rectangles: left 10, top 20, width
        // 30, height 40 gives left 10, top 20, right 40, bottom 60.
        if (faceInfos != null) {
            faceRects = new ArrayList<>();
            for (int i = 0; i < faceInfos.size(); i++) {
                ReadableMap tmpFace = faceInfos.getMap(i);
                float left = (float) tmpFace.getDouble("left");
                float top = (float) tmpFace.getDouble("top");
                float width = (float) tmpFace.getDouble("width");
                float height = (float) tmpFace.getDouble("height");

                RectF rect = new RectF(left, top, left + width, top + height);
                faceRects.add(rect);
            }
        }

        // Registered before the launch so the result reaches this module; onActivityResult removes
        // it again.
        getReactApplicationContext().addActivityEventListener(this);
        Intent intent = new Intent(getCurrentActivity(), TagUsersActivity.class);
        intent.putExtra("img_path", path);
        if (preTags != null)
            intent.putParcelableArrayListExtra("tags", preTags);
        if (users != null) {
            intent.putParcelableArrayListExtra("users", users);
        }
        if (faceRects != null) {
            intent.putParcelableArrayListExtra("faces", faceRects);
        }
        // Earlier tags are always sent as deletable in the tagging screen.
        intent.putExtra("pre_tag_deletable", true);

        getCurrentActivity().startActivityForResult(intent, REQ_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQ_CODE) {
            // The listener is removed for every result with this request code, including
            // cancellations.
            getReactApplicationContext().removeActivityEventListener(this);
            // On cancellation or missing data the saved callback is dropped without being invoked,
            // so JavaScript hears nothing.
            if (resultCode != Activity.RESULT_OK || data == null) {
                mCallback = null;
                return;
            }

            if(mCallback != null) {
                // The activity returns the full tag list under "tags", and each entry is written
                // with the same keys PopoverImageView.getResultTags uses for new tags.
                List<TagLayout.Tag> tags = data.getParcelableArrayListExtra("tags");
                WritableArray tmpTags = Arguments.createArray();

                for (TagLayout.Tag tag : tags) {
                    WritableMap tmpTag = Arguments.createMap();

                    tmpTag.putString("tagedUserName", tag.user.userName);
                    tmpTag.putString("tagedUserID", tag.user.id);
                    tmpTag.putInt("point_x", tag.xInImg);
                    tmpTag.putInt("point_y", tag.yInImg);
                    tmpTag.putInt("view_width", tag.viewWidth);
                    tmpTag.putInt("view_height", tag.viewHeight);

                    tmpTag.putString("tagUserID", mUId);

                    tmpTags.pushMap(tmpTag);
                }

                WritableMap params = Arguments.createMap();
                params.putArray("tags", tmpTags);

                mCallback.invoke(params);
                // Clearing the callback after invoking it ensures a repeated result cannot call it
                // a second time.
                mCallback = null;
            }
        }
    }
}
