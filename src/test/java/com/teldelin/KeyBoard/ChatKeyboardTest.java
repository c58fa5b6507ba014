/*
 * Robolectric tests, with native graphics, of the chat keyboard view. Each test builds the view
 * through its manager for a user ID, attaches it to a FragmentActivity and drives one kind of
 * input: text with mentions, voice, pictures and videos, location, or emoji. Sent messages are
 * read back from the ChatDetailKeyboard events recorded by the host and turned into hash maps, so
 * numbers come back as doubles. View events such as onAtPeople, onChangeText and onFrameChange are
 * read from the same host. Results from the other screens are passed straight to the React
 * context's onActivityResult under the keyboard's request codes.
 */
package com.teldelin.KeyBoard;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import com.facebook.react.bridge.JavaScriptHost;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableNativeMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.uimanager.DisplayMetricsHolder;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.teldelin.BitmapUtils;
import com.teldelin.ChatsPlayAudio.ChatsPlayAudioTest;
import com.teldelin.R;
import com.teldelin.ReactTestSupport;
import com.teldelin.customcamera.CustomCamera;
import com.teldelin.image.AlbumActivity;
import com.teldelin.map.GaodeMapActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatKeyboardTest {

    FragmentActivity mActivity;
    ReactApplicationContext mContext;
    JavaScriptHost mHost;

    /** Props as React Native hands them to a view manager. */
    public static ReactStylesDiffMap props(Object... keysAndValues) {
        // Strings and booleans keep their type and nested WritableNativeMaps are put as maps. Any
        // other value must be a Number and is stored as a double, as JavaScript numbers are;
        // anything else throws ClassCastException.
        WritableNativeMap map = new WritableNativeMap();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            String key = (String) keysAndValues[i];
            Object value = keysAndValues[i + 1];
            if (value instanceof String) map.putString(key, (String) value);
            else if (value instanceof Boolean) map.putBoolean(key, (Boolean) value);
            else if (value instanceof WritableNativeMap) map.putMap(key, (WritableNativeMap) value);
            else map.putDouble(key, ((Number) value).doubleValue());
        }
        return new ReactStylesDiffMap(map);
    }

    @Before
    public void setUp() {
        mActivity = Robolectric.setupActivity(FragmentActivity.class);
        DisplayMetricsHolder.setWindowDisplayMetrics(mActivity.getResources().getDisplayMetrics()); // as
        DisplayMetricsHolder.setScreenDisplayMetrics(mActivity.getResources().getDisplayMetrics()); // RN's start does
        mHost = ReactTestSupport.start(mActivity, new ReactTestSupport.Modules() {
            @Override
            public NativeModule[] create(ReactApplicationContext context) {
                mContext = context;
                return new NativeModule[0];
            }
        });
    }

    @After
    public void tearDown() {
        // Resets the microphone source set for the recording test so it can't carry over into the
        // next test.
        ShadowAudioRecord.clearSource();
    }

    /**
     * Each call makes a new manager and view with isAT on. The fixed id 11 is what onFrameChange
     * events carry as their first argument.
     */
    private ChatKeyBoardView keyboard(String userID) {
        ChatKeyBoardViewManager manager = new ChatKeyBoardViewManager(mContext, mActivity);
        ChatKeyBoardView view = manager.createView(new ThemedReactContext(mContext, mActivity), null);
        view.setId(11);
        manager.updateProperties(view, props("userID", userID, "isAT", true));
        mActivity.setContentView(view);
        ReactTestSupport.idle();
        return view;
    }

    /** The payloads emitted so far on "ChatDetailKeyboard", as JavaScript receives them. */
    private List<Object> sent() {
        List<Object> payloads = new ArrayList<>();
        for (Object[] args : mHost.getEvents("ChatDetailKeyboard")) {
            // The payload is the second argument of each recorded ChatDetailKeyboard event.
            payloads.add(((ReadableNativeMap) args[1]).toHashMap());
        }
        return payloads;
    }

    /**
     * Builds plain expected maps for comparison with toHashMap output.
     */
    static HashMap<String, Object> map(Object... keysAndValues) {
        HashMap<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /**
     * Throws IndexOutOfBoundsException if nothing has been sent yet.
     */
    private Object lastSent() {
        List<Object> payloads = sent();
        return payloads.get(payloads.size() - 1);
    }

    @Test
    public void textWithMentionsIsSentAndTheViewEventsFollowTheInput() {
        ChatKeyBoardView view = keyboard("u1");
        EditText input = (EditText) view.findViewById(R.id.chat_keyboard_et_input);
        input.setText("hi ");
        input.getText().append("@"); // typed
        // Only the appended @ triggers onAtPeople; setText of "hi " raised none, or the count
        // would exceed 1.
        assertEquals(1, mHost.getEvents("onAtPeople").size());
        WritableNativeMap at = new WritableNativeMap();
        at.putString("name", "Ann");
        at.putString("userID", "u9");
        // A fresh manager is enough, since the prop is applied to the existing view.
        new ChatKeyBoardViewManager(mContext, mActivity).updateProperties(view, props("atInfo", at));
        // The mention takes the typed @'s place and gets a trailing space, so "hi @" becomes "hi
        // @Ann ".
        assertEquals("hi @Ann ", input.getText().toString());
        List<Object[]> changes = mHost.getEvents("onChangeText");
        // beginIndex 3 is where "@Ann" starts after "hi ", and numbers are read back as doubles.
        assertEquals(map("content", "hi @Ann ", "cat", 0.0, "atUserID", Arrays.asList(map("name", "Ann", "userID", "u9",
                "beginIndex", 3.0))), ((ReadableNativeMap) changes.get(changes.size() - 1)[2]).toHashMap());

        view.findViewById(R.id.chat_keyboard_btn_send).performClick();
        // On send the mention list shrinks to bare user IDs, and the input is cleared afterwards.
        assertEquals(map("content", "hi @Ann ", "cat", 0.0, "atUserID", Arrays.asList("u9")), lastSent());
        assertEquals("", input.getText().toString());

        // The event count is taken first, so the event read next is the one the audio button
        // caused.
        int frames = mHost.getEvents("onFrameChange").size();
        view.findViewById(R.id.chat_keyboard_btn_audio).performClick();
        Object[] frame = mHost.getEvents("onFrameChange").get(frames);
        assertEquals(11, frame[0]);
        assertTrue(((ReadableMap) frame[2]).getInt("height") > 100); // buttons + the hold-to-talk panel
    }

    private void touch(View v, int action, float x) {
        // Down time is 0 and y is fixed at 10; only x varies, so a negative x puts the touch left
        // of the button.
        v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, 10, 0));
    }

    @Test
    public void holdingTheRecorderSendsAVoiceMessageAndTooShortOnesAreDropped() throws Exception {
        ChatKeyBoardView view = keyboard("u2");
        view.findViewById(R.id.chat_keyboard_btn_audio).performClick();
        View recorder = view.findViewById(R.id.chat_keyboard_audio_btn_recorder);
        ChatsPlayAudioTest.toneOnMicrophone();

        touch(recorder, MotionEvent.ACTION_DOWN, 10);
        // A real 300 ms sleep gives the recording thread time to run, and idling the looper 1200
        // ms moves the clock on, so the hold counts as about 1.5 s.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        touch(recorder, MotionEvent.ACTION_UP, 10);
        ReadableMap message = (ReadableMap) mHost.getEvents("ChatDetailKeyboard").get(0)[1];
        assertEquals(7, message.getInt("cat"));
        File mp3 = new File(message.getMap("content").getString("localPath"));
        assertEquals(new File(mContext.getFilesDir(), "teldelin/voice"), mp3.getParentFile());
        assertTrue(mp3.length() > 1000);

        touch(recorder, MotionEvent.ACTION_DOWN, 10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        touch(recorder, MotionEvent.ACTION_UP, 10);
        // A 500 ms hold is rejected with this toast and nothing is sent, as the final count
        // confirms.
        assertEquals("时间过短", ShadowToast.getTextOfLatestToast());

        touch(recorder, MotionEvent.ACTION_DOWN, 10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        touch(recorder, MotionEvent.ACTION_MOVE, -50); // dragged off the button
        touch(recorder, MotionEvent.ACTION_UP, -50);
        // Neither the short recording nor the dragged-off one was sent, and the voice dir holds
        // only the first mp3, so no file of theirs is left behind.
        assertEquals(1, sent().size());
        assertEquals(Arrays.asList(mp3.getName()), Arrays.asList(mp3.getParentFile().list()));
    }

    /**
     * Checks the request code and target class of the next activity started for result, and
     * returns its intent.
     */
    private Intent started(int requestCode, Class<? extends Activity> screen) {
        ShadowActivity.IntentForResult next = shadowOf(mActivity).getNextStartedActivityForResult();
        assertEquals(requestCode, next.requestCode);
        assertEquals(screen.getName(), next.intent.getComponent().getClassName());
        return next.intent;
    }

    @Test
    public void picturesVideosAndPlacesFromTheOtherScreensAreSent() throws Exception {
        ChatKeyBoardView view = keyboard("u3");
        Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        String photo = new File(mActivity.getCacheDir(), "photo.jpg").getPath();
        assertTrue(BitmapUtils.saveBitmap(picture, photo, 90));

        view.findViewById(R.id.chat_keyboard_btn_image).performClick();
        Intent album = started(ChatKeyBoardView.REQ_CODE_PICK_IMAGES, AlbumActivity.class);
        // Up to 9 items with videos included, unlike the single-picture head-image album.
        assertEquals(9, album.getIntExtra("maxNum", 0));
        assertTrue(album.getBooleanExtra("showVideo", false));
        // The result echoes the eventName the keyboard put into the album intent, which is how the
        // result is tied to this keyboard.
        mContext.onActivityResult(ChatKeyBoardView.REQ_CODE_PICK_IMAGES, Activity.RESULT_OK, new Intent()
                .putExtra("eventName", album.getStringExtra("eventName"))
                .putStringArrayListExtra("imagePaths", new ArrayList<>(Arrays.asList(photo, photo))));
        // Each returned path becomes its own entry with the decoded 40x30 size, so the same path
        // twice gives two equal entries.
        Object size = map("localPath", photo, "width", 40.0, "height", 30.0);
        assertEquals(map("cat", 1.0, "content", Arrays.asList(size, size)), lastSent());

        String video = new File(mActivity.getCacheDir(), "clip.mp4").getPath();
        assertTrue(new File(video).createNewFile());
        view.findViewById(R.id.chat_keyboard_btn_camera).performClick();
        started(ChatKeyBoardView.REQUEST_CODE_CAMERA, CustomCamera.class);
        // isImage false makes this a cat 2 video message carrying the video path, with an empty
        // picture path and zero size.
        mContext.onActivityResult(ChatKeyBoardView.REQUEST_CODE_CAMERA, Activity.RESULT_OK,
                new Intent().putExtra("path", video).putExtra("isImage", false));
        assertEquals(map("cat", 2.0, "content", map("localVideoPath", video, "localPicPath", "", "width", 0.0,
                "height", 0.0)), lastSent()); // no frame can be read here

        view.findViewById(R.id.chat_keyboard_btn_location).performClick();
        started(ChatKeyBoardView.REQUEST_CODE_MAP, GaodeMapActivity.class);
        mContext.onActivityResult(ChatKeyBoardView.REQUEST_CODE_MAP, Activity.RESULT_CANCELED, null);
        // A cancelled map result sends nothing, so the count stays at 2.
        assertEquals(2, sent().size());
        view.findViewById(R.id.chat_keyboard_btn_location).performClick();
        mContext.onActivityResult(ChatKeyBoardView.REQUEST_CODE_MAP, Activity.RESULT_OK, new Intent()
                .putExtra("address", "北京市").putExtra("place", "天安门")
                .putExtra("longitude", 116.39).putExtra("latitude", 39.9));
        // longitude and latitude are sent renamed as currLongitude and currLatitude.
        assertEquals(map("cat", 3.0, "content", map("address", "北京市", "place", "天安门", "currLongitude", 116.39,
                "currLatitude", 39.9)), lastSent());
        assertEquals(3, sent().size());
    }

    @Test
    public void emojiPanelInsertsCharactersAndSendsImageEmojisKeptAsRecent() throws Exception {
        // An emoji group dir for user u4 holding icon.png and smile.png, made before the keyboard
        // is built.
        File pack = new File(mActivity.getFilesDir(), "emoji/u4/cat");
        assertTrue(pack.mkdirs());
        assertTrue(new File(pack, "icon.png").createNewFile());
        assertTrue(new File(pack, "smile.png").createNewFile());
        ChatKeyBoardView view = keyboard("u4");
        view.findViewById(R.id.chat_keyboard_btn_emoji).performClick();
        ReactTestSupport.idle();
        // The emoji panel is taken as the activity's first support fragment.
        EmojiFragment panel = (EmojiFragment) mActivity.getSupportFragmentManager().getFragments().get(0);
        assertFalse(panel.isHidden());

        // Page 1 of the emoji pager is the character grid whose first item is used below.
        GridView chars = (GridView) ((android.support.v4.view.ViewPager) panel.getView()
                .findViewById(R.id.fragment_keyboard_emoji_vp)).getChildAt(1);
        chars.performItemClick(null, 0, 0);
        EditText input = (EditText) view.findViewById(R.id.chat_keyboard_et_input);
        assertEquals("😀", input.getText().toString());
        input.getText().append("@");
        WritableNativeMap at = new WritableNativeMap();
        at.putString("name", "Ann");
        at.putString("userID", "u9");
        new ChatKeyBoardViewManager(mContext, mActivity).updateProperties(view, props("atInfo", at));
        // With the cursor at 0 the second emoji is inserted in front. Each emoji is a UTF-16
        // surrogate pair, so "@Ann" moves from index 2 to 4 and the mention is kept.
        input.setSelection(0);
        chars.performItemClick(null, 0, 0); // at the cursor, the mention kept
        assertEquals("😀😀@Ann ", input.getText().toString());
        List<Object[]> changes = mHost.getEvents("onChangeText");
        assertEquals(Arrays.asList(map("name", "Ann", "userID", "u9", "beginIndex", 4.0)),
                ((ReadableNativeMap) changes.get(changes.size() - 1)[2]).toHashMap().get("atUserID"));

        // The group name is passed as it stands; the pager is expected to move to that group's
        // page, index 2.
        new ChatKeyBoardViewManager(mContext, mActivity).updateProperties(view, props("emojiGroup", "cat#z-z#icon.png"));
        ReactTestSupport.idle();
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) panel.getView()
                .findViewById(R.id.fragment_keyboard_emoji_vp);
        assertEquals(2, pager.getCurrentItem());
        GridView cat = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            GridView grid = (GridView) pager.getChildAt(i);
            // The page whose adapter holds exactly one item and whose column count isn't 8 is
            // taken as the cat group; only smile.png is an item, icon.png is not. If no page
            // matches, cat stays null and the click below throws.
            if (grid.getAdapter().getCount() == 1 && grid.getNumColumns() != 8) cat = grid;
        }
        cat.performItemClick(null, 0, 0);
        // The message names the emoji and its group in the same prefixed form as the emojiGroup
        // prop.
        assertEquals(map("cat", 6.0, "content", map("emojiName", "cat#z-z#smile.png", "groupName", "cat#z-z#icon.png")),
                lastSent());

        // After the flush the sent emoji's absolute path is stored in emoji_recent under the user
        // ID.
        EmojiGroup.flush(mActivity);
        assertEquals(new File(pack, "smile.png").getAbsolutePath(), mActivity.getSharedPreferences("emoji_recent", 0)
                .getString("u4", null));
        assertEquals(new File(pack, "smile.png").getAbsolutePath(),
                EmojiGroup.load(mActivity, "u4").get(0).getEmojiPath(0)); // the recent group

        panel.getView().findViewById(R.id.fragment_keyboard_emoji_iv_emoji_shop).performClick();
        // The shop button sends the string "shop" as cat, not a number.
        assertEquals(map("cat", "shop"), lastSent());
    }
}
