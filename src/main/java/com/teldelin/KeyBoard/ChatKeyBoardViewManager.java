/*
 * Registers a native chat keyboard view with React Native under the JS name "Keyboard" and
 * forwards the JS props to that view's setters. Every view is built from the application context
 * and activity given to this manager, not from the per-view themed context. The direct events that
 * JS can listen for are taken from the view's Events enum. When React drops a view, the base
 * cleanup runs first and then the view's own cleanup.
 */
package com.teldelin.KeyBoard;

import android.support.v4.app.FragmentActivity;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.util.Map;

import javax.annotation.Nullable;

public class ChatKeyBoardViewManager extends SimpleViewManager<ChatKeyBoardView> {
    private ReactApplicationContext mContext;
    private FragmentActivity mActivity;


    public ChatKeyBoardViewManager(ReactApplicationContext context, FragmentActivity activity){
        this.mActivity = activity;
        this.mContext = context;
    }

    @Override
    public String getName() {
        return "Keyboard";
    }

    @Override
    public ChatKeyBoardView createViewInstance(ThemedReactContext reactContext) {
        // The themed context passed in is ignored, so every instance shares the stored application
        // context and activity.
        return new ChatKeyBoardView(this.mContext, this.mActivity);
    }

    @ReactProp(name = "userID")
    public void setUserID(ChatKeyBoardView chatKeyBoardView, @Nullable String userID) {
        chatKeyBoardView.setUserID(userID);
    }

    @ReactProp(name = "hideKeyboard")
    public void setHideKeyboard(ChatKeyBoardView chatKeyBoardView, @Nullable boolean isHide) {
        // Each update of the prop acts on the soft keyboard: true hides it and false shows it,
        // even when the value has not changed.
        if (isHide) {
            chatKeyBoardView.hideSoftInputView();
        } else {
            chatKeyBoardView.showSoftInputView();
        }
    }

    @ReactProp(name = "emojiGroup")
    public void setEmojiGroup(ChatKeyBoardView chatKeyBoardView, @Nullable String content) {
        chatKeyBoardView.setEmojiGroup(content);
    }

    @ReactProp(name = "isAT")
    public void setIsAT(ChatKeyBoardView chatKeyBoardView, @Nullable boolean isAT) {
        chatKeyBoardView.setIsAt(isAT);
    }

    @ReactProp(name = "atInfo")
    public void setAtInfo(ChatKeyBoardView chatKeyBoardView, @Nullable ReadableMap atInfo) {
        // A null map is ignored, so clearing the prop on the JS side leaves the view's previous
        // mention info in place.
        if (atInfo != null) {
            chatKeyBoardView.setAtInfo(atInfo);
        }

    }

    @ReactProp(name = "defaultValue")
    public void setDefaultValue(ChatKeyBoardView chatKeyBoardView, @Nullable ReadableMap defaultValue) {
        chatKeyBoardView.setDefaultValue(defaultValue);
    }

    @Override
    @Nullable
    public Map<String,Object> getExportedCustomDirectEventTypeConstants(){
        MapBuilder.Builder<String,Object> builder = MapBuilder.builder();
        // Each enum constant's toString value is used both as the event key and as its
        // registrationName, so the JS handler prop has the same name as the constant's string.
        for (ChatKeyBoardView.Events event : ChatKeyBoardView.Events.values()){
            builder.put(event.toString(), MapBuilder.of("registrationName", event.toString()));
        }
        return builder.build();
    }

    @Override
    public void onDropViewInstance(ChatKeyBoardView view) {
        super.onDropViewInstance(view);
        view.onDropViewInstance();
    }
}
