/*
 * Drives a comment keyboard view through its view manager under Robolectric with native graphics,
 * and checks what it reports to a recording JavaScript host. One test follows a user's path in
 * order: an empty commit, typing, opening the emoji panel and picking an emoji, closing it,
 * picking a photo through the album activity result, then committing and disabling the camera
 * button. The height the view reports through onKeyboardStateChanged is checked against the
 * earlier readings at each step. reportedHeight reads the newest such event, so each check depends
 * on the clicks before it having been laid out first.
 */
package com.teldelin.KeyBoard;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.facebook.react.bridge.JavaScriptHost;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableNativeMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.teldelin.BitmapUtils;
import com.teldelin.R;
import com.teldelin.ReactTestSupport;
import com.teldelin.ViewTestSupport;
import com.teldelin.image.AlbumActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static com.teldelin.KeyBoard.ChatKeyboardTest.map;
import static com.teldelin.KeyBoard.ChatKeyboardTest.props;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CommentKeyboardTest {

    /** The last height the view reported through onKeyboardStateChanged, once the frames have passed. */
    private static int reportedHeight(JavaScriptHost host) {
        ViewTestSupport.frames();
        ViewTestSupport.frames(); // the emoji pages come in a second layout pass
        List<Object[]> events = host.getEvents("onKeyboardStateChanged");
        // The newest entry is the last in the list, so heights reported by earlier steps are
        // ignored; the payload map is element 2 of the event array, and with no event at all
        // get(-1) throws.
        return ((ReadableMap) events.get(events.size() - 1)[2]).getInt("height");
    }

    @Test
    public void commentWithTextEmojiAndPictureIsCommittedAndTheHeightFollows() throws Exception {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        ThemedReactContext themed = ViewTestSupport.start(activity);
        // The manager needs the application context, which is read from the themed context's
        // private field by reflection.
        ReactApplicationContext context = ReflectionHelpers.getField(themed, "mReactApplicationContext");
        JavaScriptHost host = JavaScriptHost.of(themed);
        CommentKeyBoardViewManager manager = new CommentKeyBoardViewManager(context, activity);
        CommentKeyboardView view = manager.createView(themed, null);
        // This id comes back as the reactTag 21.0 in the committed payload.
        view.setId(21);
        // props takes alternating keys and values; the placeholder becomes the input's hint,
        // checked just below.
        manager.updateProperties(view, props("userID", "c1", "placeholder", "写评论", "cameraButtonEnable", true));
        activity.setContentView(view);
        ViewTestSupport.frames(); // laid out
        EditText input = (EditText) view.findViewById(R.id.comments_et_input);
        TextView commit = (TextView) view.findViewById(R.id.comments_tv_commit);
        assertEquals("写评论", input.getHint().toString());

        // With the input empty, nothing is sent on the CommentKeyboard channel.
        commit.performClick(); // nothing to commit
        assertTrue(host.getEvents("CommentKeyboard").isEmpty());
        input.append("nice"); // typed: the cursor after it
        // Once there is text, the commit label takes the colour 0xFFCA1406.
        assertEquals(0xFFCA1406, commit.getCurrentTextColor());

        view.findViewById(R.id.comments_btn_emoji).performClick();
        // Lets queued work finish so that the opened panel is part of the height being read.
        ReactTestSupport.idle();
        int withEmoji = reportedHeight(host);
        // The emoji panel is the only fragment the activity's support fragment manager is expected
        // to hold, so index 0 is used.
        EmojiFragment panel = (EmojiFragment) activity.getSupportFragmentManager().getFragments().get(0);
        assertFalse(panel.isHidden());
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) panel.getView()
                .findViewById(R.id.fragment_keyboard_emoji_vp);
        ((GridView) pager.getChildAt(1)).performItemClick(null, 1, 1);
        assertEquals("nice😁", input.getText().toString());
        // A second click on the same button hides the panel, so the reported height must drop.
        view.findViewById(R.id.comments_btn_emoji).performClick();
        int withoutEmoji = reportedHeight(host);
        assertTrue(withEmoji > withoutEmoji);

        String photo = new File(activity.getCacheDir(), "photo.jpg").getPath();
        // A 40 by 30 bitmap is saved so that its size can be checked in the committed media map.
        assertTrue(BitmapUtils.saveBitmap(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888), photo, 90));
        view.findViewById(R.id.btn_camera).performClick();
        ShadowActivity.IntentForResult album = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AlbumActivity.class.getName(), album.intent.getComponent().getClassName());
        // The album is asked for at most one picture.
        assertEquals(1, album.intent.getIntExtra("maxNum", 0));
        // The result goes back through the React context with the request code taken from the
        // started intent, so the view's listener recognises it.
        context.onActivityResult(album.requestCode, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra("imagePaths", new ArrayList<>(Collections.singletonList(photo))));
        assertEquals(View.VISIBLE, view.findViewById(R.id.comments_layout_image).getVisibility());
        // Adding the picture row raises the height from the emoji-free reading by exactly 80.
        assertEquals(withoutEmoji + 80, reportedHeight(host)); // the 80dp picture row

        commit.performClick();
        // Numbers come back as doubles (21.0, 40.0, 30.0), and here the payload is element 1 of
        // the event, not element 2.
        assertEquals(map("textContent", "nice😁", "reactTag", 21.0, "mediaContent", map("localPath", photo,
                "width", 40.0, "height", 30.0)), ((ReadableNativeMap) host.getEvents("CommentKeyboard").get(0)[1])
                .toHashMap());
        // A commit clears the text and hides the picture row.
        assertEquals("", input.getText().toString());
        assertEquals(View.GONE, view.findViewById(R.id.comments_layout_image).getVisibility());

        // Only cameraButtonEnable is passed; setting it to false disables the camera button.
        manager.updateProperties(view, props("cameraButtonEnable", false));
        assertFalse(view.findViewById(R.id.btn_camera).isEnabled());
    }
}
