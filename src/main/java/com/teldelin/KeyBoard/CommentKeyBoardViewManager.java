/*
 * Registers the comment input bar with React Native as "CommentKeyboard" and forwards its props to
 * the view. After a view is created, a listener is attached to it. The listener turns every height
 * the view reports, in pixels, into an onKeyboardStateChanged direct event that carries the height
 * in dp. When React drops a view, the manager calls the view's cleanup hook, which frees the
 * shared emoji container slot that instance held.
 */
package com.teldelin.KeyBoard;

import android.support.v4.app.FragmentActivity;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.common.SystemClock;
import com.facebook.react.uimanager.PixelUtil;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.UIManagerModule;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.EventDispatcher;
import com.facebook.react.uimanager.events.RCTEventEmitter;

import java.util.Map;

import javax.annotation.Nullable;

public class CommentKeyBoardViewManager extends SimpleViewManager<CommentKeyboardView> {
    private ReactApplicationContext mContext;
    private FragmentActivity mActivity;

    public CommentKeyBoardViewManager(ReactApplicationContext context, FragmentActivity activity){
        this.mActivity = activity;
        this.mContext = context;
    }

    @Override
    public String getName() {
        return "CommentKeyboard";
    }

    @Override
    public CommentKeyboardView createViewInstance(ThemedReactContext reactContext) {
        // The themed context is ignored; the view needs the stored ReactApplicationContext because
        // its constructor casts the context to that type.
        return new CommentKeyboardView(this.mContext, this.mActivity);
    }

    @Override
    public void onDropViewInstance(CommentKeyboardView view) {
        // Only the view's own hook runs here. It clears the static flag that tracks which emoji
        // container id is in use.
        view.onDropViewInstance();
    }

    @Override
    @Nullable
    public Map<String,Object> getExportedCustomDirectEventTypeConstants(){
        return MapBuilder.<String,Object>builder()
                .put(KeyboardStateChangeEvent.EVENT_NAME,MapBuilder.of("registrationName",KeyboardStateChangeEvent.EVENT_NAME))
                .build();
    }

    @Override
    protected void addEventEmitters(final ThemedReactContext reactContext, final CommentKeyboardView view) {
        // The dispatcher is looked up once per view and captured by the listener below, so every
        // later height change reuses it.
        final EventDispatcher dispatcher = reactContext.getNativeModule(UIManagerModule.class).getEventDispatcher();
        view.setKeyboardStateListener(new CommentKeyboardView.KeyboardStateListener() {

            @Override
            public void onStateChanged(float height) {
                // The view's tag is read when the event fires, so it reflects the id React
                // assigned. The pixel height is converted to dp and truncated: for example, 301 px
                // at density 2 gives 150.5 dp, which is sent as 150.
                KeyboardStateChangeEvent event =
                        new KeyboardStateChangeEvent(view.getId(), SystemClock.nanoTime(), (int) PixelUtil.toDIPFromPixel(height));
                dispatcher.dispatchEvent(event);
            }
        });
    }

    @ReactProp(name = "dismissKeyboard")
    public void setDismissKeyboard(CommentKeyboardView rootView, @Nullable String message) {
        // A null message is a no-op, which leaves the keyboard in its current state.
        if (message == null) {
            return;
        }
        // Only the first character is checked: "1" or "10" hides the keyboard, "0" shows it, and
        // any other string, including an empty one, does nothing.
        if (message.startsWith("1")) {
            rootView.hideSoftInputView();
        } else if (message.startsWith("0")) {
            rootView.showSoftInputView();
        }
    }

    @ReactProp(name = "placeholder")
    public void setPlaceholder(CommentKeyboardView rootView, @Nullable String placeholder) {
        rootView.setPlaceholder(placeholder);
    }

    @ReactProp(name = "userID")
    public void setUserID(CommentKeyboardView rootView, @Nullable String userID) {
        rootView.setUserID(userID);
    }

    @ReactProp(name = "cameraButtonEnable")
    public void setCameraButtonEnable(CommentKeyboardView rootView, @Nullable boolean enable) {
        // The boolean is passed straight through; the view both disables the button and dims its
        // icon.
        rootView.setCameraButtonEnable(enable);
    }

    @ReactProp(name = "content")
    public void setContent(CommentKeyboardView rootView, @Nullable String content) {
        rootView.setContent(content);
    }

    /**
     * A direct event that carries one integer height in dp. Its name matches the key exported
     * above, so JS receives it through the onKeyboardStateChanged prop.
     */
    static class KeyboardStateChangeEvent extends Event<KeyboardStateChangeEvent> {
        public static final String EVENT_NAME = "onKeyboardStateChanged";
        private int mHeight;

        protected KeyboardStateChangeEvent(int viewTag, long timestampMs, int height) {
            super(viewTag, timestampMs);
            mHeight = height;
        }

        @Override
        public String getEventName() {
            return EVENT_NAME;
        }

        @Override
        public void dispatch(RCTEventEmitter rctEventEmitter) {
            WritableMap event = Arguments.createMap();
            // The JS payload is a single object of the form {height: int}.
            event.putInt("height", mHeight);
            rctEventEmitter.receiveEvent(getViewTag(), getEventName(), event);
        }
    }


}
