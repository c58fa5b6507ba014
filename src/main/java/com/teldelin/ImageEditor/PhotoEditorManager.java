/*
 * A React Native module that opens one of two image editors for a result, either the in-app
 * tagging editor ImageProcess or the Adobe Creative SDK editor, and answers JS through a single
 * stored callback. Each entry point stores the callback, registers the module for activity results
 * and starts the editor. onActivityResult unregisters the module, sends the edited result when the
 * editor returns OK, and then sends a "not edited" map to any callback still pending. One edit is
 * tracked at a time, because the callback and output path are single fields.
 */
package com.teldelin.ImageEditor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import com.adobe.creativesdk.aviary.AdobeImageIntent;
import com.adobe.creativesdk.aviary.internal.headless.utils.MegaPixels;
import com.teldelin.imageprocess.ImageProcess;
import com.teldelin.imageprocess.TagUserFragment;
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

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PhotoEditorManager extends ReactContextBaseJavaModule implements
        ActivityEventListener {

    /**
     * Separates the Adobe editor's result from ImageProcess.REQ_CODE in onActivityResult.
     */
    private static final int REQ_EDIT_IMAGE = 20001;

    private Callback mCallback;
    /**
     * Copied into every returned tag as "tagUserID".
     */
    private String mUId;
    /**
     * The cache file the Adobe editor is told to write to; it is checked once the editor returns.
     */
    private String mOutputPath;

    public PhotoEditorManager(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "PhotoEditorManager";
    }

    @ReactMethod
    public void photoEditorWithPath(String path, String uId, ReadableMap tags, Callback callback) {
        // Without a foreground activity the edit cannot start, so the caller gets "not edited" at
        // once.
        if (getCurrentActivity() != null) {
            mCallback = callback;
            mUId = uId;
            // The tags map must hold "preTags" and "users" arrays. Coordinates arrive as doubles
            // and are truncated to int, so 12.7 becomes 12.
            ReadableArray tmpPreTags = tags.getArray("preTags");
            List<TagUserFragment.Tag> preTags = new ArrayList<>();
            for (int i = 0; i < tmpPreTags.size(); i++) {
                ReadableMap tmpPreTag = tmpPreTags.getMap(i);
                String id = tmpPreTag.getString("tagedUserID");
                String name = tmpPreTag.getString("tagedUserName");
                TagUserFragment.User user = new TagUserFragment.User(id, name, "", "");
                TagUserFragment.Tag preTag = new TagUserFragment.Tag(user, -1, -1);
                preTag.xInImg = (int) tmpPreTag.getDouble("point_x");
                preTag.yInImg = (int) tmpPreTag.getDouble("point_y");
                preTag.viewWidth = (int) tmpPreTag.getDouble("view_width");
                preTag.viewHeight = (int) tmpPreTag.getDouble("view_height");
                preTags.add(preTag);
            }
            ReadableArray tmpUsers = tags.getArray("users");
            List<TagUserFragment.User> users = new ArrayList<>();
            for (int i = 0; i < tmpUsers.size(); i++) {
                ReadableMap tmpUser = tmpUsers.getMap(i);
                TagUserFragment.User user = new TagUserFragment.User(tmpUser.getString("id"), tmpUser.getString("name"),
                        tmpUser.getString("real_name"), tmpUser.getString("avatar"));
                users.add(user);
            }
            // Registered before the activity starts so that its result reaches onActivityResult.
            getReactApplicationContext().addActivityEventListener(this);
            Intent intent = new Intent(getCurrentActivity(), ImageProcess.class);
            intent.putExtra(ImageProcess.IMG_PATH, path);
            // The lists are ArrayLists, passed as Serializable intent extras.
            intent.putExtra(ImageProcess.PRE_TAGS, (Serializable) preTags);
            intent.putExtra(ImageProcess.USERS, (Serializable) users);
            getCurrentActivity().startActivityForResult(intent, ImageProcess.REQ_CODE);
        } else {
            sendNotEdited(callback);
        }
    }

    @ReactMethod
    public void adobeEditorWithPath(String path, Callback callback) {
        // An empty path, no activity or a missing file all fall through to the "not edited" reply.
        if (!TextUtils.isEmpty(path)) {
            Activity activity = getCurrentActivity();
            if (activity != null) {
                File file = new File(path);
                if (file.exists()) {
                    mCallback = callback;
                    File output = new File(activity.getCacheDir(), System.currentTimeMillis() + ".jpg");
                    mOutputPath = output.getAbsolutePath();
                    getReactApplicationContext().addActivityEventListener(this);
                    // Requests a 3-megapixel JPEG at quality 90 written to the cache file above.
                    // If no file exists there afterwards, sendDataWithAdobeEditor sends nothing
                    // and the fallback reply follows.
                    Intent intent = new AdobeImageIntent.Builder(activity)
                            .setData(Uri.fromFile(file))
                            .withOutputSize(MegaPixels.Mp3)
                            .withOutput(output)
                            .withOutputQuality(90)
                            .saveWithNoChanges(false)
                            .withOutputFormat(Bitmap.CompressFormat.JPEG)
                            .build();
                    activity.startActivityForResult(intent, REQ_EDIT_IMAGE);
                    // Returns early so the "not edited" reply below is skipped.
                    return;
                }
            }
        }
        sendNotEdited(callback);
    }

    /** 取消、没有图片或没有结果时的回调 */
    private static void sendNotEdited(Callback callback) {
        // After a successful reply mCallback is null, so this does nothing. That lets
        // onActivityResult call it on every path.
        if (callback != null) {
            WritableMap params = Arguments.createMap();
            params.putBoolean("isEditor", false);
            params.putString("path", "");
            callback.invoke(params);
        }
    }

    /**
     * Turns the returned path and tag list back into JS maps. isEditor is true when the path is
     * non-empty or any tag exists. The callback is cleared so the fallback reply in
     * onActivityResult is skipped.
     */
    private void sendDataWithPhotoEditor(Intent data) {
        if (data != null && mCallback != null) {
            String path = data.getStringExtra(ImageProcess.IMG_PATH);
            List<TagUserFragment.Tag> tags = (List<TagUserFragment.Tag>) data.getSerializableExtra(ImageProcess.PRE_TAGS);
            WritableArray tmpTags = Arguments.createArray();
            for (TagUserFragment.Tag tag : tags) {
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
            params.putBoolean("isEditor", !path.isEmpty() || !tags.isEmpty());
            params.putArray("tags", tmpTags);
            params.putString("path", path);
            mCallback.invoke(params);
            mCallback = null;
        }
    }

    private void sendDataWithAdobeEditor() {
        // Replies only when the output file exists. Otherwise mCallback stays set and
        // onActivityResult sends "not edited".
        if (!TextUtils.isEmpty(mOutputPath)) {
            File file = new File(mOutputPath);
            if (file.exists()) {
                WritableMap params = Arguments.createMap();
                params.putBoolean("isEditor", true);
                params.putString("path", mOutputPath);
                mCallback.invoke(params);
                mCallback = null;
                mOutputPath = null;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // While registered, the module also sees other activities' results; request codes other
        // than these two are ignored.
        switch (requestCode) {
            case ImageProcess.REQ_CODE:
                getReactApplicationContext().removeActivityEventListener(this);
                if (resultCode == Activity.RESULT_OK) {
                    sendDataWithPhotoEditor(data);
                }
                // Fires only if no reply was sent above, such as on cancel, null data or a missing
                // callback.
                sendNotEdited(mCallback);
                mCallback = null;
                break;

            case REQ_EDIT_IMAGE:
                getReactApplicationContext().removeActivityEventListener(this);
                if (resultCode == Activity.RESULT_OK) {
                    sendDataWithAdobeEditor();
                } else {
                    mOutputPath = null;
                }
                // Covers a cancelled edit or an OK result with no output file.
                sendNotEdited(mCallback);
                mCallback = null;
                break;
        }
    }

}
