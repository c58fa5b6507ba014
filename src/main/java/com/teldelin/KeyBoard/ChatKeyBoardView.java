/*
 * Native Android chat input bar for React Native. It combines a text field that tracks @-mentions,
 * a hidden emoji fragment, a hold-to-record MP3 panel, and buttons that open camera, album and map
 * activities. Per-view events (frame change, text change, @ trigger) go to JS through
 * RCTEventEmitter keyed by getId(). Outgoing messages go out as global device events, mostly named
 * "ChatDetailKeyboard", each carrying a numeric "cat" code. Mode switches set mKeyboardState and
 * then call onKeyboardStateChanged, which toggles the panels and reports the new height. Each
 * launched activity returns through onActivityResult, because the view registers itself as a
 * listener just before launching.
 */
package com.teldelin.KeyBoard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.teldelin.BitmapUtils;
import com.teldelin.R;
import com.teldelin.customcamera.CustomCamera;
import com.teldelin.image.AlbumActivity;
import com.teldelin.map.GaodeMapActivity;
import com.teldelin.voice.AudioWaveView;
import com.teldelin.voice.Mp3Recorder;
import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.uimanager.PixelUtil;
import com.facebook.react.uimanager.events.RCTEventEmitter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Acts as click listener for every button and the text field, and as the ActivityEventListener
 * that receives camera, map and album results.
 */
public class ChatKeyBoardView extends FrameLayout implements View.OnClickListener, ActivityEventListener {

    /**
     * The request codes are distinct so that onActivityResult can route each result with a single
     * switch on requestCode.
     */
    public static final int REQUEST_CODE_CAMERA = 10;
    public static final int REQUEST_CODE_MAP = 12;
    public static final int REQ_CODE_PICK_IMAGES = 13;

    /**
     * Fetched from the React context in init and used for per-view events; message events use
     * sendEvent instead.
     */
    private RCTEventEmitter mEventEmitter;
    private View mWholeView;
    private View mLayoutInput;
    private EditText mEtInput;
    private ImageButton mBtnText;
    private ImageButton mBtnEmoji;
    private ImageButton mBtnAudio;
    private TextView mBtnSend;
    /**
     * Holds the mode button that is currently disabled. Selecting another mode re-enables it, and
     * when it is mBtnText the soft keyboard is hidden first.
     */
    private ImageButton mLastBtn;
    private ReactApplicationContext mContext;
    private FragmentActivity mActivity;

    /**
     * 按钮区域的高度
     */
    private int mTopButtonsHeight;
    /**
     * Height of the input row including margins, in pixels. It is re-measured as the text grows
     * and added to the offset reported in frame events.
     */
    private int mEtInputHeight;

    private EmojiFragment mEmojiFragment;
    private View mViewAudio;

    private String mUserID;
    private static final int TOP = 64;
    /**
     * Measured height of the audio panel including margins; this is the offset added in audio
     * mode.
     */
    private int mAudioViewHeight;

    // 维护一份当前@的人的列表
    private List<AtPeople> mAtPeoples;
    private boolean mIsAt; // 是否有@功能
    /**
     * Holds the index just after the '@' the user typed; setAtInfo inserts the chosen name at this
     * index.
     */
    private int mInsertAtIndex; // 当前要插入@人的位置
    private boolean mIsSettingAtInfo; // 是否是程序设置@信息，而不是用户自己的操作

    /**
     * Makes setDefaultValue take effect only once. It is set even when the value is null, so any
     * later call is ignored.
     */
    private boolean mHasSetDefaultValue;

    // 键盘状态
    private KeyboardState mKeyboardState;

    /**
     * mKeyboardState is null until init routes a click to mBtnText, which moves the view into
     * InputText.
     */
    enum KeyboardState {
        InputText, ShowAudio, ShowEmoji;
    }

    /**
     * Shared by all instances. The first emoji container created while this is false gets the
     * layout0 id and sets it true; any created while it is true gets layout1. This keeps two live
     * keyboards from using the same fragment container id.
     */
    private static boolean sIsShowing = false;

    /**
     * The context is cast to ReactApplicationContext. The activity supplies the fragment manager
     * and launches every activity started for a result.
     */
    public ChatKeyBoardView(Context context, FragmentActivity activity) {
        super(context);
        mContext = (ReactApplicationContext) context;
        mActivity = activity;
        init();
    }

    public ChatKeyBoardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ChatKeyBoardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Creates the emoji fragment the first time it is called. Later calls only update mUserID and
     * do not pass the new value to the existing fragment.
     */
    public void setUserID(String userID) {
        mUserID = userID;
        if (mEmojiFragment == null) {
            initEmojiView();
        }
    }

    /**
     * Order matters here. The views must be bound and measured before onClick(mBtnText), because
     * that call reads the heights, emits a frame event and leaves the view in text mode with the
     * emoji fragment still null.
     */
    private void init() {
        mAtPeoples = new LinkedList<>();
        setBackgroundColor(Color.TRANSPARENT); // 默认背景色为透明的
        mEventEmitter = mContext.getJSModule(RCTEventEmitter.class);
        mWholeView = LayoutInflater.from(getContext()).inflate(R.layout.chat_keyboard, null);
        initBtns();
        initEtInput();
        initAudioView();
        addView(mWholeView);
        onClick(mBtnText);
        // The focus request is posted so it runs after the view has been attached and laid out.
        mEtInput.post(new Runnable() {

            @Override
            public void run() {
                // 请求焦点
                mEtInput.requestFocus();
            }
        });
    }

    /**
     * 初始化最下角的文本输入区域
     */
    private void initEtInput() {
        mLayoutInput = mWholeView.findViewById(R.id.chat_keyboard_layout_input);
        mEtInput = (EditText) mWholeView.findViewById(R.id.chat_keyboard_et_input);
        mEtInput.setOnClickListener(this);
        // This is the single-line height, used until the text wraps.
        mEtInputHeight = getViewHeight(mLayoutInput);
        // Runs on every edit. It toggles the send button, resizes the bar, adjusts mention offsets
        // when @ is enabled, and reports the text to JS.
        mEtInput.addTextChangedListener(new TextWatcher() {
            // Holds the line count seen after the previous change. The bar is resized only when
            // the count differs.
            int mTmpLineCount = 1; // 临时保存行数，用于判断行数是否变化了

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // 设置发送消息可用状态及显示状态
                if (TextUtils.isEmpty(s)) {
                    mBtnSend.setVisibility(View.INVISIBLE);
                } else {
                    mBtnSend.setVisibility(View.VISIBLE);
                }

                // 设置键盘所占用的位置和大小
                checkKeyboardState();

                // Mention tracking is on only after setIsAt(true). Without it, '@' triggers
                // nothing and mention offsets are not adjusted.
                if (mIsAt) {
                    checkAtOnTextChanged(s, start, before, count);
                }
                // Sent after the mention list has been updated, so JS receives offsets that match
                // the new text.
                onChangeText();
            }

            /**
             * 检查键盘的状态，主要是用来自自适应键盘大小
             */
            private void checkKeyboardState() {
                // Once the field reaches its max lines it scrolls instead of growing. In that case
                // the height and frame are left alone and only the scroll is corrected.
                int currentLineCount = mEtInput.getLineCount();
                if (mTmpLineCount != currentLineCount) {
                    if (currentLineCount >= mEtInput.getMaxLines()) {
                        // 调整光标位置，使其显示在可视区域内
                        if (currentLineCount < mTmpLineCount) {
                            // Example: with a 40 px line height, going from 6 lines to 5 gives 40
                            // * (5 - 6) = -40, which scrolls up one line so the caret stays
                            // visible.
                            int scrollY = mEtInput.getLineHeight() * (currentLineCount - mTmpLineCount);
                            mEtInput.scrollBy(0, scrollY);
                        }
                        mTmpLineCount = currentLineCount;
                    } else {
                        mTmpLineCount = currentLineCount;

                        // A single line uses the measured row height. Multiple lines use the text
                        // layout height plus the row's bottom margin, for example 120 + 8 = 128
                        // px.
                        if (currentLineCount == 1) {
                            mEtInputHeight = getViewHeight(mLayoutInput);
                        } else {
                            mEtInputHeight = mEtInput.getLayout().getHeight();
                            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mLayoutInput.getLayoutParams();
                            mEtInputHeight = mEtInputHeight + lp.bottomMargin;
                        }
                        // Only a real change in visible height reaches this call, so JS is not
                        // flooded with identical frame events.
                        onKeyboardStateChanged();
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * 创建@人成功后，文字改变，检查是否有@人信息准备被删除
     */
    private void checkAtOnTextChanged(CharSequence s, int start, int before, int count) {
        // The edit replaced `before` characters at `start` with `count` new ones. A mention covers
        // its '@' at beginIndex through the name and trailing space, so end = beginIndex + name
        // length + 1. Example: "@Tom " at 3 gives end 7. Deleting at 5 (before 1) overlaps it, so
        // the mention is dropped. Inserting 2 characters at 0 shifts beginIndex to 5.
        if (mAtPeoples != null && !mIsSettingAtInfo) {
            List<AtPeople> deleteAts = new LinkedList<>();
            for (AtPeople at : mAtPeoples) {
                int end = at.beginIndex + at.name.length() + 1;
                if (start <= end && start + before >= at.beginIndex) {
                    deleteAts.add(at);
                } else if (start <= at.beginIndex && start + before <= at.beginIndex) {
                    at.beginIndex += count - before;
                }
            }
            if (!deleteAts.isEmpty())
                mAtPeoples.removeAll(deleteAts);
        }
        // The flag protects exactly one programmatic setText, so it is cleared once that change
        // has passed through.
        if (mIsSettingAtInfo)
            mIsSettingAtInfo = false;

        // A single typed '@' records the insert point and asks JS which person to mention.
        // Example: '@' at index 4 sets mInsertAtIndex to 5.
        if (count == 1 && s.charAt(start) == '@') {
            mInsertAtIndex = start + 1;
            mEventEmitter.receiveEvent(getId(), Events.EVENT_ON_AT_PEOPLE.toString(),
                    null);
        }
    }

    /**
     * 设置按钮事件
     */
    private void initBtns() {
        View btnsView = mWholeView.findViewById(R.id.chat_keyboard_btns);
        // 记录上方按钮区域的大小
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) btnsView.getLayoutParams();
        // Taken from the layout params, not from a measurement. It is the base of every reported
        // offset.
        mTopButtonsHeight = lp.height;
        mBtnText = (ImageButton) mWholeView.findViewById(R.id.chat_keyboard_btn_text);
        mBtnText.setOnClickListener(this);
        ImageButton btnCamera = (ImageButton) mWholeView.findViewById(R.id.chat_keyboard_btn_camera);
        btnCamera.setOnClickListener(this);
        ImageButton btnImage = (ImageButton) mWholeView.findViewById(R.id.chat_keyboard_btn_image);
        btnImage.setOnClickListener(this);
        mBtnAudio = (ImageButton) mWholeView.findViewById(R.id.chat_keyboard_btn_audio);
        mBtnAudio.setOnClickListener(this);
        mBtnEmoji = (ImageButton) mWholeView.findViewById(R.id.chat_keyboard_btn_emoji);
        mBtnEmoji.setOnClickListener(this);
        ImageButton btnLocation = (ImageButton) mWholeView.findViewById(R.id.chat_keyboard_btn_location);
        btnLocation.setOnClickListener(this);

        mBtnSend = (TextView) mWholeView.findViewById(R.id.chat_keyboard_btn_send);
        // Stays invisible until the watcher sees non-empty text.
        mBtnSend.setVisibility(View.INVISIBLE);
        mBtnSend.setOnClickListener(this);
    }

    /**
     * Reports the full mention records (name, userID, beginIndex), whereas sendTextMessage sends
     * only the user IDs.
     */
    private void onChangeText() {
        WritableMap params = Arguments.createMap();
        params.putString("content", mEtInput.getText().toString());
        params.putInt("cat", 0);
        WritableArray peoples = Arguments.createArray();

        if (mAtPeoples != null && !mAtPeoples.isEmpty()) {
            for (AtPeople at : mAtPeoples) {
                WritableMap people = Arguments.createMap();
                people.putString("name", at.name);
                people.putString("userID", at.userID);
                people.putInt("beginIndex", at.beginIndex);
                peoples.pushMap(people);
            }
        }
        params.putArray("atUserID", peoples);

        mEventEmitter.receiveEvent(getId(), Events.EVENT_ON_CHANGE_TEXT.toString(),
                params);
    }

    /**
     * 发送文字消息
     *
     * @param msg 文字消息
     */
    private void sendTextMessage(String msg) {
        // Empty text sends nothing. The mention list is cleared before setText(""), so the
        // text-change event caused by the reset reports no mentions.
        if (!msg.isEmpty()) {
            WritableMap params = Arguments.createMap();
            params.putString("content", msg);
            params.putInt("cat", 0);
            WritableArray ids = Arguments.createArray();
            if (mAtPeoples != null) {
                for (AtPeople at : mAtPeoples) {
                    ids.pushString(at.userID);
                }
                mAtPeoples.clear();
            }
            params.putArray("atUserID", ids);
            // The message goes out as a global "ChatDetailKeyboard" event with cat 0 for text.
            sendEvent("ChatDetailKeyboard", params);
            mBtnSend.setVisibility(View.INVISIBLE);
            mEtInput.setText("");
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches on view id. The text field shares the text-button case, so tapping it returns
        // the bar to text mode.
        int id = v.getId();
        switch (id) {
            case R.id.chat_keyboard_btn_text: // 文字消息
            case R.id.chat_keyboard_et_input: // 点击文本输入框，相当于点击文本按钮
                // Text mode is entered only when not already active, which avoids repeated frame
                // events. The soft keyboard is not hidden here.
                if (mKeyboardState != KeyboardState.InputText) {
                    mKeyboardState = KeyboardState.InputText;
                    onKeyboardStateChanged();
                    mBtnText.setEnabled(false);
                    if (mLastBtn != null)
                        mLastBtn.setEnabled(true);
                    mLastBtn = mBtnText;
                }
                break;
            case R.id.chat_keyboard_btn_camera: // 相机拍摄
                takeFromCamera();
                break;
            case R.id.chat_keyboard_btn_image: { // 相册
                // Registered just before launch so the result comes back to this view;
                // onActivityResult removes the registration.
                mContext.addActivityEventListener(this);
                Intent gridImageIntent = new Intent(mActivity, AlbumActivity.class);
                gridImageIntent.putExtra("maxNum", 9); // 最大选择图片数量
                // The album screen echoes this name back, and postSelectedImages uses it as the
                // event name.
                gridImageIntent.putExtra("eventName", "ChatDetailKeyboard");
                gridImageIntent.putExtra("showVideo", true);
                gridImageIntent.putExtra("allowBothImageAndVideo", false);
                mActivity.startActivityForResult(gridImageIntent, REQ_CODE_PICK_IMAGES);
                break;
            }
            case R.id.chat_keyboard_btn_audio:// 录音消息
                // Unlike text mode, this is not guarded against re-entry. The soft keyboard is
                // hidden only when leaving text mode.
                mKeyboardState = KeyboardState.ShowAudio;
                onKeyboardStateChanged();
                mBtnAudio.setEnabled(false);
                if (mLastBtn != null) {
                    mLastBtn.setEnabled(true);
                    if (mLastBtn == mBtnText) {
                        hideSoftInputView();
                    }
                }
                mLastBtn = mBtnAudio;
                break;
            case R.id.chat_keyboard_btn_emoji: // 表情
                // Uses the same steps as audio mode. setEmojiGroup repeats them when JS opens a
                // group while another mode is shown.
                mKeyboardState = KeyboardState.ShowEmoji;
                onKeyboardStateChanged();
                mBtnEmoji.setEnabled(false);
                if (mLastBtn != null) {
                    mLastBtn.setEnabled(true);
                    if (mLastBtn == mBtnText) {
                        hideSoftInputView();
                    }
                }
                mLastBtn = mBtnEmoji;
                break;
            case R.id.chat_keyboard_btn_location: // 位置
                mContext.addActivityEventListener(this);
                mActivity.startActivityForResult(new Intent(mActivity, GaodeMapActivity.class), REQUEST_CODE_MAP);
                break;
            case R.id.chat_keyboard_btn_send: // 发送文字消息
                sendTextMessage(mEtInput.getText().toString());
                break;
            case R.id.fragment_keyboard_emoji_iv_emoji_shop: // 通知JS端打开emoji商店
                // Unlike the other events, this one sends "cat" as the string "shop" and carries
                // no content.
                WritableMap pathParam = Arguments.createMap();
                pathParam.putString("cat", "shop");
                sendEvent("ChatDetailKeyboard", pathParam);
                break;
        }
    }

    /**
     * 隐藏软键盘
     */
    public void hideSoftInputView() {
        // The keyboard is hidden through the input field's window token, so this does nothing
        // before mEtInput is bound.
        if (mEtInput != null) {
            InputMethodManager manager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(mEtInput.getWindowToken(), 0);
        }
    }

    /**
     * 显示软键盘
     */
    public void showSoftInputView() {
        if (mEtInput != null) {
            InputMethodManager manager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.showSoftInput(mEtInput, 0);
        }
    }

    /**
     * 录音时用来定时刷新波形的Handler
     */
    Handler mAudioHandler;

    /**
     * 初始化录音按钮
     */
    private void initAudioView() {
        // Tied to the activity's main looper so the wave updates run on the UI thread.
        mAudioHandler = new Handler(mActivity.getMainLooper());
        mViewAudio = mWholeView.findViewById(R.id.chat_keyboard_layout_audio);
        mAudioViewHeight = getViewHeight(mViewAudio);

        final Chronometer chronometer = (Chronometer) mWholeView
                .findViewById(R.id.chat_keyboard_audio_chronometer);
        final AudioWaveView audioWaveView = (AudioWaveView) mWholeView.findViewById(R.id.chat_keyboard_audio_wave);
        Button btnRecorder = (Button) mWholeView.findViewById(R.id.chat_keyboard_audio_btn_recorder);
        final TextView tvRecordHint = (TextView) mWholeView.findViewById(R.id.chat_keyboard_audio_tv_record_hint);
        // Press, drag and release implement hold-to-record. Dragging outside the button arms
        // cancel, and releasing decides whether to send or discard.
        btnRecorder.setOnTouchListener(new OnTouchListener() {
            private Toast mToast;
            File mp3File;
            Mp3Recorder mp3Recorder;
            // Reschedules itself every 200 ms while recording. Release removes it.
            Runnable updateWaveRunnable = new Runnable() {

                @Override
                public void run() {

                    audioWaveView.updateData(mp3Recorder.getVolume());
                    mAudioHandler.postDelayed(updateWaveRunnable, 200);
                }
            };
            // Becomes true only after the recorder starts successfully.
            boolean isRecording = false;

            /**
             * 初始化存放mp3文件的File
             */
            private void initMp3File() {
                // Each press gets a new file named by the current time in milliseconds, placed
                // under the app files directory.
                File parentFolder = new File(mContext.getFilesDir(),
                        "teldelin/voice");
                if (!parentFolder.exists()) {
                    parentFolder.mkdirs();
                }
                mp3File = new File(parentFolder, System.currentTimeMillis()
                        + ".mp3");
            }

            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                // Moves and releases are ignored until a recording has actually started, so a
                // failed start leaves no half-updated UI.
                if (action != MotionEvent.ACTION_DOWN && !isRecording)
                    return false;
                if (action == MotionEvent.ACTION_DOWN) {
                    initMp3File();
                    // A single recorder is kept for the listener's lifetime and pointed at each
                    // press's new file.
                    if (mp3Recorder == null) {
                        mp3Recorder = new Mp3Recorder(mp3File);
                    } else {
                        mp3Recorder.setRecordFile(mp3File);
                    }
                    try {
                        // The wave timer, chronometer, button restyling and hint change happen
                        // only if start() returns true. An IOException is printed and leaves the
                        // state idle.
                        if (mp3Recorder.start()) {
                            mAudioHandler.postDelayed(updateWaveRunnable, 200);
                            chronometer.setBase(SystemClock.elapsedRealtime());
                            chronometer.start();
                            audioWaveView.clear();
                            ((Button) v).setText("录音");
                            ((Button) v).setTextColor(Color.WHITE);
                            ViewGroup.LayoutParams lp = v.getLayoutParams();
                            // The button shrinks to 80 dp while recording and returns to 100 dp on
                            // release.
                            lp.width = (int) PixelUtil.toPixelFromDIP(80);
                            lp.height = (int) PixelUtil.toPixelFromDIP(80);
                            v.setLayoutParams(lp);
                            tvRecordHint.setVisibility(View.VISIBLE);
                            isRecording = true;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else if (action == MotionEvent.ACTION_MOVE) {
                    // A finger outside the button bounds switches to cancel mode. The invisible
                    // hint is the cancel flag that the release step reads.
                    if (event.getX() < 0 || event.getX() > v.getWidth()
                            || event.getY() < 0 || event.getY() > v.getHeight()) {
                        mViewAudio.setBackgroundColor(Color.argb(50, 255, 0, 0));
                        ((Button) v).setText("松开取消");
                        ((Button) v).setTextColor(Color.BLACK);
                        tvRecordHint.setVisibility(View.INVISIBLE);
                        v.setBackgroundResource(R.drawable.shape_oval_white);
                        v.setPressed(true);
                    } else {
                        mViewAudio.setBackgroundColor(Color.parseColor("#FFFAF5"));
                        ((Button) v).setText("录音");
                        ((Button) v).setTextColor(Color.WHITE);
                        tvRecordHint.setVisibility(View.VISIBLE);
                        v.setBackgroundResource(R.drawable.shape_oval_red_big);
                        v.setPressed(false);
                    }
                } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    audioWaveView.clear();
                    // Measured from the chronometer base set at press time. It must be read before
                    // the base is reset just below.
                    long recordedTime = SystemClock.elapsedRealtime() - chronometer.getBase();

                    chronometer.stop();
                    chronometer.setBase(SystemClock.elapsedRealtime());
                    mViewAudio.setBackgroundColor(Color.parseColor("#FFFAF5"));

                    ((Button) v).setText("按住 说话");
                    ((Button) v).setTextColor(Color.WHITE);
                    v.setBackgroundResource(R.drawable.shape_oval_red_big);
                    ViewGroup.LayoutParams lp = v.getLayoutParams();
                    lp.width = (int) PixelUtil.toPixelFromDIP(100);
                    lp.height = (int) PixelUtil.toPixelFromDIP(100);
                    v.setLayoutParams(lp);
                    v.setPressed(false);

                    // The recorder is stopped before the result is judged, so the file is closed
                    // before it is sent or deleted.
                    mp3Recorder.stop();
                    isRecording = false;

                    mAudioHandler.removeCallbacks(updateWaveRunnable);

                    // The clip is sent as cat 7 with the file path only if the finger ended inside
                    // the button and the hold lasted at least 1000 ms. Example: 1500 ms inside
                    // sends it.
                    if (tvRecordHint.getVisibility() == View.VISIBLE
                            && recordedTime >= 1000) {
                        WritableMap params = Arguments.createMap();
                        WritableMap localPath = Arguments.createMap();
                        localPath.putString("localPath", mp3File.getAbsolutePath());
                        params.putMap("content", localPath);
                        params.putInt("cat", 7);
                        sendEvent("ChatDetailKeyboard", params);
                    } else {
                        // 删除录制的文件
                        if (mp3File.exists()) {
                            mp3File.delete();
                            mp3File = null;
                        }
                        if (recordedTime <= 1000) {
                            if (mToast != null)
                                mToast.cancel();
                            mToast = Toast.makeText(getContext(), "时间过短",
                                    Toast.LENGTH_SHORT);
                            mToast.setGravity(Gravity.CENTER, 0, 0);
                            mToast.show();
                        }
                    }
                    tvRecordHint.setVisibility(View.INVISIBLE);
                }
                // Returning false lets the button's own touch handling keep its pressed state.
                return false;
            }
        });
    }

    /**
     * Measures with no constraints and adds the vertical margins. The view's params must be
     * LinearLayout.LayoutParams, or the cast fails.
     */
    private int getViewHeight(View view) {
        int w = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int h = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        view.measure(w, h);
        int height = view.getMeasuredHeight();
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) view.getLayoutParams();
        return height + (lp.topMargin + lp.bottomMargin);
    }

    /**
     * The offset starts from the button row and adds the height of the active panel. Only panels
     * that change visibility are hidden or shown, and a transaction is committed only when it has
     * work.
     */
    private void onKeyboardStateChanged() {
        FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
        int offset = mTopButtonsHeight;
        switch (mKeyboardState) {
            case InputText: // 键盘展开，隐藏下方区域
                mLayoutInput.setVisibility(View.VISIBLE);
                offset += mEtInputHeight;
                mViewAudio.setVisibility(View.GONE);
                if (mEmojiFragment != null && !mEmojiFragment.isHidden()) {
                    transaction.hide(mEmojiFragment);
                    transaction.commit();
                }
                break;
            case ShowAudio: // 显示语音，隐藏其他区域
                offset += mAudioViewHeight;
                mLayoutInput.setVisibility(View.GONE);
                mViewAudio.setVisibility(View.VISIBLE);
                if (!mEmojiFragment.isHidden()) {
                    transaction.hide(mEmojiFragment);
                    transaction.commit();
                }
                break;
            case ShowEmoji: // 显示表情键盘，隐藏其他区域
                // Emoji mode keeps the input row visible, so both the fragment height and the
                // input height count.
                offset += mEmojiFragment.getHeight();
                offset += mEtInputHeight;
                mLayoutInput.setVisibility(View.VISIBLE);
                mViewAudio.setVisibility(View.GONE);
                if (mEmojiFragment.isHidden()) {
                    transaction.show(mEmojiFragment);
                    transaction.commit();
                }
                break;
        }
        // The display height is used to place the bar's top edge measured from the bottom of the
        // screen.
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        wm.getDefaultDisplay().getSize(size);

        WritableMap event = Arguments.createMap();
        event.putInt("x", getLeft());
        // Pixels are converted to dp for JS. Example: a 1920 px screen, an 800 px offset and
        // density 2.0 give y 560 dp and height 400 dp.
        event.putInt("y", (int) PixelUtil.toDIPFromPixel(size.y - offset));
        event.putInt("width", (int) PixelUtil.toDIPFromPixel(getWidth()));
        event.putInt("height", (int) PixelUtil.toDIPFromPixel(offset));
        mEventEmitter.receiveEvent(getId(), Events.EVENT_ON_FRAME_CHANGE.toString(), event);
    }

    /**
     * Emits a global device event that any JS listener can receive, unlike the per-view
     * receiveEvent calls.
     */
    private void sendEvent(String eventName, WritableMap params) {
        mContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
    }

    /**
     * Also posts an explicit measure and layout at the current bounds, so changes to children such
     * as panel visibility or fragment show/hide take effect at the view's current size.
     */
    @Override
    public void requestLayout() {
        super.requestLayout();
        post(mMeasureAndLayout);
    }

    /**
     * Re-measures with EXACTLY specs at the current width and height, then lays out in place.
     */
    private final Runnable mMeasureAndLayout = new Runnable() {
        @Override
        public void run() {
            measure(
                    MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
            layout(getLeft(), getTop(), getRight(), getBottom());
        }
    };

    /**
     * Registers for the result just before launch, like the other launchers; postCameraResult
     * handles the returned path.
     */
    public void takeFromCamera() {
        mContext.addActivityEventListener(this);
        Intent intent = new Intent(getContext(), CustomCamera.class);
        mActivity.startActivityForResult(intent, REQUEST_CODE_CAMERA);
    }

    /**
     * 初始化emoji布局和emojiFragment
     */
    private void initEmojiView() {
        // The container gets one of two ids according to sIsShowing before the fragment replaces
        // into it.
        LinearLayout emojiView = (LinearLayout) mWholeView.findViewById(R.id.chat_keyboard_layout_emoji);
        if (sIsShowing)
            emojiView.setId(R.id.fragment_keyboard_emoji_layout1);
        else {
            emojiView.setId(R.id.fragment_keyboard_emoji_layout0);
            sIsShowing = true;
        }
        int id = emojiView.getId();

        mEmojiFragment = new EmojiFragment();
        mEmojiFragment.setUserID(mUserID);
        mEmojiFragment.setContext(mContext);
        mEmojiFragment.setEventName("ChatDetailKeyboard");
        mEmojiFragment.setOnCharEmojiClickListener(new EmojiViewFragment.OnCharEmojiClickListener() {

            @Override
            public void onCharEmojiClick(String emoji) {
                // getSelectionStart may be -1 when there is no selection, so it is clamped to 0
                // and the emoji goes at the start instead of throwing.
                mEtInput.getText().insert(Math.max(mEtInput.getSelectionStart(), 0), emoji);
            }
        });
        FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
        // Replace and hide are committed together, so the fragment starts hidden until emoji mode
        // shows it.
        transaction.replace(id, mEmojiFragment);
        transaction.hide(mEmojiFragment);
        transaction.commit();
    }

    /**
     * Only the instance holding the layout0 container clears the flag, freeing that id for the
     * next keyboard.
     */
    public void onDropViewInstance() {
        if (sIsShowing && findViewById(R.id.fragment_keyboard_emoji_layout0) != null)
            sIsShowing = false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Unregisters on any result, including a cancelled one, so each registration lasts for
        // exactly one launch.
        mContext.removeActivityEventListener(this);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_CAMERA:
                    postCameraResult(data);
                    break;
                case REQUEST_CODE_MAP:
                    postLocation(data);
                    break;
                case REQ_CODE_PICK_IMAGES: // 获取相册选择的图片
                    postSelectedImages(data);
                    break;
            }
        }
    }

    /**
     * 向JS端发送相机拍摄的图片或视频
     */
    private void postCameraResult(Intent data) {
        if (data != null) {
            // A missing flag counts as an image. Nothing is sent if the returned path does not
            // exist on disk.
            boolean isImage = data.getBooleanExtra("isImage", true);
            String path = data.getStringExtra("path");
            if (new File(path).exists()) {
                WritableMap param = Arguments.createMap();
                if (isImage) {
                    WritableMap imgMap = Arguments.createMap();
                    imgMap.putString("localPath", path);
                    // The image is sent as a one-element array under cat 1, matching the shape the
                    // album sends for images.
                    Pair<Integer, Integer> size = BitmapUtils.getWHWithExif(path);
                    imgMap.putInt("width", size.first);
                    imgMap.putInt("height", size.second);
                    WritableArray images = Arguments.createArray();
                    images.pushMap(imgMap);
                    param.putInt("cat", 1); // 图片消息
                    param.putArray("content", images);
                } else {
                    WritableMap tmp = new WritableNativeMap();
                    tmp.putString("localVideoPath", path);
                    // The thumbnail is saved to the cache directory as the video file name plus
                    // "_thumbnail.jpg". If it cannot be made or saved, an empty path with 0×0 size
                    // is sent.
                    Bitmap videoThumbnail = BitmapUtils.createVideoThumbnail(path, 0, 0);
                    String videoThumbnailName = new File(path).getName() + "_thumbnail.jpg";
                    String videoThumbnailPath = mContext.getCacheDir().getAbsolutePath() + "/" + videoThumbnailName;
                    if (videoThumbnail != null
                            && BitmapUtils.saveBitmap(videoThumbnail, videoThumbnailPath, 80)) {
                        tmp.putString("localPicPath", videoThumbnailPath);
                        tmp.putInt("width", videoThumbnail.getWidth());
                        tmp.putInt("height", videoThumbnail.getHeight());
                        // Its size is read before recycling, because the bitmap must not be used
                        // afterwards.
                        videoThumbnail.recycle();
                    } else {
                        tmp.putString("localPicPath", "");
                        tmp.putInt("width", 0);
                        tmp.putInt("height", 0);
                    }
                    param.putInt("cat", 2);
                    param.putMap("content", tmp);
                }
                sendEvent("ChatDetailKeyboard", param);
            }
        }
    }

    /**
     * 向JS端发送选择的图片
     *
     * @param data 包含选择的图片路径信息的Intent
     */
    private void postSelectedImages(Intent data) {
        if (data != null) {
            // A video takes precedence: only the first video path is sent, as cat 2. Otherwise
            // every image is sent as cat 1. If neither list has entries, nothing is sent.
            ArrayList<String> images = data.getStringArrayListExtra("imagePaths");
            ArrayList<String> videos = data.getStringArrayListExtra("videoPaths");
            WritableMap param = new WritableNativeMap();
            if (videos != null && !videos.isEmpty()) {
                param.putInt("cat", 2);
                String videoPath = videos.get(0);
                WritableMap tmp = new WritableNativeMap();
                tmp.putString("localVideoPath", videoPath);
                Bitmap videoThumbnail = BitmapUtils.createVideoThumbnail(videoPath, 0, 0);
                String videoThumbnailName = new File(videoPath).getName() + "_thumbnail.jpg";
                String videoThumbnailPath = mContext.getCacheDir().getAbsolutePath() + "/" + videoThumbnailName;
                if (videoThumbnail != null
                        && BitmapUtils.saveBitmap(videoThumbnail, videoThumbnailPath, 80)) {
                    tmp.putString("localPicPath", videoThumbnailPath);
                    tmp.putInt("width", videoThumbnail.getWidth());
                    tmp.putInt("height", videoThumbnail.getHeight());
                    videoThumbnail.recycle();
                } else {
                    tmp.putString("localPicPath", "");
                    tmp.putInt("width", 0);
                    tmp.putInt("height", 0);
                }
                param.putMap("content", tmp);
            } else if (images != null && !images.isEmpty()) {
                param.putInt("cat", 1);
                WritableArray array = new WritableNativeArray();
                for (String image : images) {
                    WritableMap tmp = new WritableNativeMap();
                    tmp.putString("localPath", image);
                    Pair<Integer, Integer> size = BitmapUtils.getWHWithExif(image);
                    tmp.putInt("width", size.first);
                    tmp.putInt("height", size.second);
                    array.pushMap(tmp);
                }
                param.putArray("content", array);
            } else {
                return;
            }
            // The event name comes from the returned intent. An empty or missing name suppresses
            // the event.
            String eventName = data.getStringExtra("eventName");
            if (!TextUtils.isEmpty(eventName))
                sendEvent(eventName, param);
        }
    }

    /**
     * 向JS端发送位置信息
     */
    private void postLocation(Intent data) {
        // Missing coordinates default to 0. The location is sent as cat 3 with address and place
        // strings.
        WritableMap locationMap = Arguments.createMap();
        locationMap.putString("address", data.getStringExtra("address"));
        locationMap.putString("place", data.getStringExtra("place"));
        locationMap.putDouble("currLongitude", data.getDoubleExtra("longitude", 0));
        locationMap.putDouble("currLatitude", data.getDoubleExtra("latitude", 0));
        WritableMap param = Arguments.createMap();
        param.putInt("cat", 3);
        param.putMap("content", locationMap);
        sendEvent("ChatDetailKeyboard", param);
    }

    /**
     * 设置选中的emoji组的名字
     */
    public void setEmojiGroup(String emojiGroup) {
        // Expects exactly two parts joined by "#z-z#" and uses only the first. Example:
        // "classic#z-z#x" selects "classic", and any other number of parts is ignored.
        if (!TextUtils.isEmpty(emojiGroup)) {
            String[] params = emojiGroup.split("#z-z#");
            if (params.length == 2) {
                String emojiGroupName = params[0];
                if (mKeyboardState == KeyboardState.ShowEmoji)
                    mEmojiFragment.showEmojiGroup(emojiGroupName);
                else {
                    mKeyboardState = KeyboardState.ShowEmoji;
                    onKeyboardStateChanged();
                    mBtnEmoji.setEnabled(false);
                    if (mLastBtn != null) {
                        mLastBtn.setEnabled(true);
                        if (mLastBtn == mBtnText) {
                            hideSoftInputView();
                        }
                    }
                    mLastBtn = mBtnEmoji;
                    mEmojiFragment.showEmojiGroup(emojiGroupName);
                }
            }
        }
    }

    public void setAtInfo(ReadableMap atInfo) {
        // 插入@人
        if (atInfo.hasKey("name") && atInfo.hasKey("userID")
                && mEtInput.getText().length() >= mInsertAtIndex
                && mInsertAtIndex >= 0) {
            AtPeople at = new AtPeople();
            at.name = atInfo.getString("name");
            at.userID = atInfo.getString("userID");
            at.beginIndex = mInsertAtIndex - 1;
            mAtPeoples.add(at);
            // setText replaces the whole text, which the watcher would read as overlapping every
            // mention. The flag makes the watcher skip mention adjustment for that one change.
            mIsSettingAtInfo = true;
            StringBuilder sb = new StringBuilder(mEtInput.getText());
            sb.insert(mInsertAtIndex, at.name + " ");
            mEtInput.setText(sb);
            // The caret is placed at the end of the new text, after the inserted name.
            mEtInput.setSelection(sb.length());
        }
    }

    /**
     * One mention. beginIndex is the position of its '@', and the mention spans name length + 1
     * characters after it.
     */
    class AtPeople {
        String name;
        String userID;
        int beginIndex;

        @Override
        public String toString() {
            return "name: " + name + ", userID: " + userID + ", beginIndex: " + beginIndex;
        }
    }

    /**
     * Enables mention tracking in the text watcher.
     */
    public void setIsAt(boolean isAt) {
        mIsAt = isAt;
    }

    public void setDefaultValue(final ReadableMap defaultValue) {
        if (defaultValue != null && !mHasSetDefaultValue) {
            mHasSetDefaultValue = true;
            // Posted so the text is applied after the field is ready. The flag stops the watcher
            // from touching mentions, and the restored mentions are added only after setText, so
            // their saved offsets are kept unchanged.
            mEtInput.post(new Runnable() {

                @Override
                public void run() {
                    mIsSettingAtInfo = true;
                    String text = "";
                    if (defaultValue.hasKey("content"))
                        text = defaultValue.getString("content");
                    mEtInput.setText(text);
                    mEtInput.setSelection(text.length());
                    if (defaultValue.hasKey("atUserID")) {
                        ReadableArray peoples = defaultValue.getArray("atUserID");
                        // Each entry must carry name, userID and beginIndex, the same fields
                        // onChangeText reports.
                        int size = peoples.size();
                        for (int i = 0; i < size; ++i) {
                            ReadableMap peopleMap = peoples.getMap(i);
                            AtPeople people = new AtPeople();
                            people.name = peopleMap.getString("name");
                            people.userID = peopleMap.getString("userID");
                            people.beginIndex = peopleMap.getInt("beginIndex");
                            mAtPeoples.add(people);
                        }
                    }
                }
            });
        } else {
            mHasSetDefaultValue = true;
        }
    }

    /**
     * These strings are the per-view event names sent with receiveEvent; toString returns them.
     */
    enum Events {
        EVENT_ON_FRAME_CHANGE("onFrameChange"), EVENT_ON_CHANGE_TEXT("onChangeText"), EVENT_ON_AT_PEOPLE("onAtPeople");

        private final String mName;

        Events(final String name) {
            mName = name;
        }

        @Override
        public String toString() {
            return mName;
        }
    }
}
