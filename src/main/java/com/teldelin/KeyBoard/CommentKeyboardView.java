/*
 * A FrameLayout that wraps an inflated comment input bar: a text field, a camera button that picks
 * one image through AlbumActivity, an emoji toggle that shows or hides an EmojiFragment, an image
 * preview, and a commit button. mCurrentHeight holds the bar's natural height plus whichever
 * optional parts are visible, such as the emoji panel, the image preview and extra text lines. It
 * is kept up to date by adding and subtracting deltas and is reported to KeyboardStateListener.
 * Committing emits a "CommentKeyboard" device event with the text and the optional image. Fragment
 * work needs the activity given to the first constructor, and the emoji panel exists only after
 * setUserID has been called.
 */
package com.teldelin.KeyBoard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.teldelin.BitmapUtils;
import com.teldelin.R;
import com.teldelin.image.AlbumActivity;
import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.io.File;
import java.util.ArrayList;

public class CommentKeyboardView extends FrameLayout implements View.OnClickListener, ActivityEventListener {

    /**
     * Shared by all instances: true while some instance holds the layout0 emoji container, so a
     * newer instance takes layout1 instead.
     */
    private static boolean sIsShowing = false;
    /**
     * The desired emoji panel state. onKeyboardStateChanged makes the fragment's real visibility
     * match this flag.
     */
    private boolean mIsShowingEmoji;
    private ImageButton mBtnCamera;
    private TextView mBtnCommit;
    private View mViewImage;
    private CheckBox mCbEmoji;
    private ImageView mIvImage;
    private EditText mEtInput;
    /**
     * The path of the chosen image, with null or empty meaning none. The commit button counts as
     * enabled when either this or the text is non-empty.
     */
    private String mSelectedImgPath = null;
    private int mBtnCommitDisableColor = Color.parseColor("#A29E99");
    private int mBtnCommitEnableColor = Color.parseColor("#CA1406");
    private ReactApplicationContext mContext;
    private FragmentActivity mActivity;
    private EmojiFragment mEmojiFragment;
    /**
     * A pixel height that is changed only by deltas, never remeasured after init, so each addition
     * must be paired with a matching subtraction when that part goes away.
     */
    private int mCurrentHeight;
    private KeyboardStateListener mKeyboardStateListener;
    private View mWholeView;
    private String mUserID;
    public static final int REQ_CODE_PICK_IMAGE = 200;

    public CommentKeyboardView(Context context, FragmentActivity activity) {
        super(context);
        // The cast requires a ReactApplicationContext; any other Context throws ClassCastException
        // here.
        this.mContext = (ReactApplicationContext) context;
        this.mActivity = activity;
        init();
    }

    public CommentKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CommentKeyboardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }


    public void setKeyboardStateListener(KeyboardStateListener listener) {
        mKeyboardStateListener = listener;
    }


    public void setUserID(String userID){
        mUserID = userID;

        // The emoji fragment is created on the first user id only; later calls update mUserID but
        // not the fragment that already exists.
        if(mEmojiFragment == null){
            initEmojiView();
        }
    }




    private void init(){
        mWholeView = LayoutInflater.from(getContext()).inflate(R.layout.comments, null);
        mBtnCamera = mWholeView.findViewById(R.id.btn_camera);
        mBtnCamera.setOnClickListener(this);

        mBtnCommit = mWholeView.findViewById(R.id.comments_tv_commit);
        mBtnCommit.setOnClickListener(this);

        mViewImage = mWholeView.findViewById(R.id.comments_layout_image);
        mIvImage = mWholeView.findViewById(R.id.comments_iv_image);
        ImageView btnDeleteImg = mWholeView.findViewById(R.id.comments_btn_delete_image);
        btnDeleteImg.setOnClickListener(this);

        initEtInput();

        mCbEmoji = mWholeView.findViewById(R.id.comments_btn_emoji);
        mCbEmoji.setOnClickListener(this);
        addView(mWholeView);
        // Measuring with UNSPECIFIED specs gives the bar's natural size, which becomes the base of
        // mCurrentHeight before any optional part is added.
        int widthMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int heightMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        mWholeView.measure(widthMeasureSpec, heightMeasureSpec);
        mCurrentHeight = mWholeView.getMeasuredHeight();
        // The listener is not set yet when the manager builds the view, so this call only brings
        // the parts into line. For example, a preview that starts visible is hidden, and its
        // height is subtracted from the base.
        onKeyboardStateChanged();
    }

    private void initEtInput(){
        mEtInput = mWholeView.findViewById(R.id.comments_et_input);
        //自动打开键盘
        post(new Runnable() {
            @Override
            public void run() {
                ((InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE))
                        .toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                mEtInput.requestFocus();
            }
        });
        mEtInput.setOnClickListener(this);
        mEtInput.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Giving focus to the text field closes an open emoji panel and unchecks its
                // toggle, so the keyboard and the panel are not both counted in the height.
                if(hasFocus && mIsShowingEmoji){
                    mIsShowingEmoji = false;
                    mCbEmoji.setChecked(false);
                    onKeyboardStateChanged();
                }
            }
        });
        mEtInput.addTextChangedListener(new TextWatcher() {
            // mInputLayoutHeight is the input height last reported, set to the min height before
            // the first edit. mTmpLineCount is the last line count seen, so height work runs only
            // when the line count changes.
            private int mInputLayoutHeight = -1;
            int mTmpLineCount = 1;
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if(mInputLayoutHeight < 0){
                    mInputLayoutHeight = mEtInput.getMinHeight();
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The commit button turns the disabled color only when both the text and the image
                // path are empty. Comparing the current color first skips redundant setTextColor
                // calls.
                if(TextUtils.isEmpty(s.toString()) && TextUtils.isEmpty(mSelectedImgPath)){
                    if(mBtnCommit.getCurrentTextColor() != mBtnCommitDisableColor){
                        mBtnCommit.setTextColor(mBtnCommitDisableColor);
                    }
                }else{
                    if(mBtnCommit.getCurrentTextColor() != mBtnCommitEnableColor){
                        mBtnCommit.setTextColor(mBtnCommitEnableColor);
                    }
                }

                int currentInputLayoutHeight = mEtInput.getLayout().getHeight();
                int lineCount = mEtInput.getLineCount();
                // The color logic above still runs on every edit, but height tracking stops here
                // unless the number of lines changed.
                if(lineCount == mTmpLineCount) return;
                mTmpLineCount = lineCount;
                // One line is measured as the min height, so the height shrinks back exactly to
                // the starting value no matter how tall a single rendered line is.
                if(lineCount == 1){
                    currentInputLayoutHeight = mEtInput.getMinHeight();
                }
                // Example: with a min height of 100, going to two lines with a layout height of
                // 140 gives an offset of 40, and mCurrentHeight grows by 40. Going back to one
                // line gives 100 − 140 = −40.
                int offset = currentInputLayoutHeight - mInputLayoutHeight;
                if(offset == 0 ){
                    return;
                }
                // Beyond maxLines, growth is neither stored nor reported, but mTmpLineCount has
                // already moved. The next offset is therefore measured from the last reported
                // height.
                if(mKeyboardStateListener != null && lineCount <= mEtInput.getMaxLines()){
                    mInputLayoutHeight = currentInputLayoutHeight;
                    mCurrentHeight += offset;
                    mKeyboardStateListener.onStateChanged(mCurrentHeight);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }


    @Override
    public void requestLayout() {
        // Each layout request also posts a full measure and layout at the current bounds, so
        // visibility and size changes in the inflated children get laid out.
        super.requestLayout();
        post(mMeasureAndLayout);
    }

    private final Runnable mMeasureAndLayout = new Runnable() {
        @Override
        public void run() {
            //重新计算与重绘控件宽/高
            measure(
                    MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
            layout(getLeft(), getTop(), getRight(), getBottom());
        }
    };


    /**
     * Shows or hides the emoji fragment to match mIsShowingEmoji and the preview to match
     * mSelectedImgPath, adding or subtracting each part's height only when its state actually
     * flips. It then reports the total even when nothing changed. Example: with a base of 120 and
     * a panel of 250, turning emoji on reports 370.
     */
    private void onKeyboardStateChanged() {
        if(mIsShowingEmoji){
            if(mEmojiFragment != null && mEmojiFragment.isHidden()){
                FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
                ft.show(mEmojiFragment);
                ft.commit();
                mCurrentHeight += mEmojiFragment.getHeight();
            }
        }else{
            if(mEmojiFragment != null && !mEmojiFragment.isHidden()){
                FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
                ft.hide(mEmojiFragment);
                ft.commit();
                mCurrentHeight -= mEmojiFragment.getHeight();
            }
        }

        if(TextUtils.isEmpty(mSelectedImgPath)){
            if(mViewImage.getVisibility() == VISIBLE){
                mIvImage.setImageBitmap(null);
                mViewImage.setVisibility(GONE);
                // The preview's layout-params height is used directly, so the layout must give it
                // a fixed pixel height for the add and subtract to balance.
                mCurrentHeight -= mViewImage.getLayoutParams().height;
            }
        }else{
            if(mViewImage.getVisibility() == GONE){
                mViewImage.setVisibility(VISIBLE);
                mCurrentHeight += mViewImage.getLayoutParams().height;
            }
        }

        if(mKeyboardStateListener != null){
            mKeyboardStateListener.onStateChanged(mCurrentHeight);
        }
    }


    public void setPlaceholder(String placeholder){
        if(mEtInput != null){
            mEtInput.setHint(placeholder);
        }
    }


    private void initEmojiView(){
        mIsShowingEmoji = false;
        LinearLayout emojiView = mWholeView.findViewById(R.id.comments_layout_emoji);

        // A second concurrent instance gets its own container id
        if(sIsShowing){
            emojiView.setId(R.id.fragment_keyboard_emoji_layout1);
        }else{
            emojiView.setId(R.id.fragment_keyboard_emoji_layout0);
            sIsShowing = true;
        }
        // The container id chosen above is used as the fragment's host, so two live bars do not
        // replace each other's emoji fragment.
        int containerId = emojiView.getId();
        mEmojiFragment = new EmojiFragment();
        mEmojiFragment.setUserID(this.mUserID);
        mEmojiFragment.setContext(this.mContext);
        // The react tag is whatever getId() returns when the fragment is built, in this case when
        // the first user id arrives.
        mEmojiFragment.setReactTag(this.getId());
        mEmojiFragment.setEventName("CommentKeyboard");
        mEmojiFragment.setOnCharEmojiClickListener(new EmojiViewFragment.OnCharEmojiClickListener() {
            @Override
            public void onCharEmojiClick(String emoji) {
                // The emoji is inserted at the cursor. getSelectionStart() returns −1 when there
                // is no selection, and that is clamped to 0, the start of the text.
                mEtInput.getText().insert(Math.max(mEtInput.getSelectionStart(), 0), emoji);
            }
        });

        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        // Replacing and then hiding in one transaction means the panel starts hidden, which
        // matches mIsShowingEmoji being reset to false above.
        ft.replace(containerId, mEmojiFragment);
        ft.hide(mEmojiFragment);
        ft.commit();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_camera:
                // The picker opens only while no image is chosen and is limited to one image. The
                // listener is registered before the activity starts so the result reaches
                // onActivityResult, which removes it again.
                if(TextUtils.isEmpty(mSelectedImgPath)){
                    mContext.addActivityEventListener(this);
                    // 展示图片
                    Intent intent = new Intent(mActivity, AlbumActivity.class);
                    intent.putExtra("maxNum", 1);
                    intent.putExtra("showVideo", false);
                    mActivity.startActivityForResult(intent, REQ_CODE_PICK_IMAGE);
                }
                break;
            case R.id.comments_btn_delete_image:
                mIvImage.setImageBitmap(null);
                mSelectedImgPath = null;
                // After the image is removed, the commit button is disabled only if the text is
                // also empty.
                if(mEtInput.getText().toString().isEmpty()){
                    mBtnCommit.setTextColor(mBtnCommitDisableColor);
                }
                onKeyboardStateChanged();
                break;
            case R.id.comments_et_input:
                if(mIsShowingEmoji){
                    mIsShowingEmoji = false;
                    mCbEmoji.setChecked(false);
                    onKeyboardStateChanged();
                }
                break;
            case R.id.comments_btn_emoji:
                // The soft keyboard is hidden before the panel flips, so opening the emoji panel
                // never leaves the keyboard up as well.
                hideSoftInputView();
                mIsShowingEmoji = !mIsShowingEmoji;
                onKeyboardStateChanged();
                break;
            case R.id.comments_tv_commit:
                commitComments();
                break;
        }
    }

    private void commitComments(){
        String comments = mEtInput.getText().toString();
        // Clearing the field fires onTextChanged, which resets the button color and, if lines
        // shrink, the tracked height. The text was already copied into comments.
        mEtInput.setText("");
        // Nothing is emitted when both the text and the image are empty. Otherwise JS receives
        // textContent, reactTag and an optional mediaContent object of the form {localPath, width,
        // height}.
        if(!TextUtils.isEmpty(comments) || !TextUtils.isEmpty(mSelectedImgPath)){
            WritableMap params = Arguments.createMap();
            params.putString("textContent", comments);
            params.putInt("reactTag", this.getId());
            if(!TextUtils.isEmpty(mSelectedImgPath)){
                WritableMap media = Arguments.createMap();
                media.putString("localPath", mSelectedImgPath);
                // The width and height come from the first and second values BitmapUtils returns
                // for the path, read before the path is cleared.
                Pair<Integer, Integer> pair = BitmapUtils.getWHWithExif(mSelectedImgPath);
                media.putInt("width", pair.first);
                media.putInt("height", pair.second);
                params.putMap("mediaContent", media);

                mIvImage.setImageBitmap(null);
                mSelectedImgPath = null;
                // Clearing the path before this call hides the preview and subtracts its height,
                // and the new total is reported.
                onKeyboardStateChanged();
            }
            mContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("CommentKeyboard", params);

        }
    }


    public void hideSoftInputView(){
        //隐藏键盘
        if(mEtInput != null){
            InputMethodManager im = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            im.hideSoftInputFromWindow(mEtInput.getWindowToken(), 0);
        }

    }

    public void showSoftInputView(){
        //显示键盘
        if(mEtInput != null){
            InputMethodManager im = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            im.showSoftInput(mEtInput, 0);
        }
    }

    public void setCameraButtonEnable(boolean cameraButtonEnable){

        mBtnCamera.setEnabled(cameraButtonEnable);
        // The icon is set to an alpha of 100 out of 255 while disabled and to fully opaque while
        // enabled.
        mBtnCamera.getDrawable().setAlpha(cameraButtonEnable?255:100);
    }


    public void setContent(String content){
        // Null or empty content is ignored, so this prop cannot clear text that is already in the
        // field.
        if (mEtInput != null && !TextUtils.isEmpty(content)) {
            mEtInput.setText(content);
        }
    }

    public void onDropViewInstance(){
        // Only the instance whose container became layout0 clears the shared flag; dropping the
        // layout1 holder leaves it set.
        if (sIsShowing && findViewById(R.id.fragment_keyboard_emoji_layout0) != null) {
            sIsShowing = false;
        }
    }

    interface KeyboardStateListener{
        void onStateChanged(float height);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == REQ_CODE_PICK_IMAGE){
            // The listener is removed for any result carrying this request code, including a
            // cancel, so each picker launch is matched by exactly one removal.
            mContext.removeActivityEventListener(this);
            if(resultCode == Activity.RESULT_OK && data != null){
                switch (requestCode){
                    case REQ_CODE_PICK_IMAGE:
                        ArrayList<String> imagePathList = data
                                .getStringArrayListExtra("imagePaths");
                        // An empty or missing list leaves the selection as it was.
                        if(imagePathList == null || imagePathList.isEmpty()){
                            return;
                        }
                        mSelectedImgPath = imagePathList.get(0);
                        // A path that does not exist on disk is discarded, and no preview is
                        // shown.
                        if(!new File(mSelectedImgPath).exists()){
                            mSelectedImgPath = null;
                            return;
                        }
                        // Glide loads the image into the preview in the background. The button is
                        // enabled right away, and the following call shows the preview and adds
                        // its height.
                        Glide.with(getContext()).load(mSelectedImgPath).into(mIvImage);
                        mBtnCommit.setTextColor(mBtnCommitEnableColor);
                        onKeyboardStateChanged();
                        break;
                }
            }
        }
    }
}
