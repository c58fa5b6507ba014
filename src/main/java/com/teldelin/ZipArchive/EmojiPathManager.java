/*
 * Resolves an emoji name of the form "group#z-z#emoji" into a file path for a user through
 * `EmojiGroup`. The path is returned to JavaScript, or an empty string when the name doesn't split
 * into exactly two parts or no path is found.
 */
package com.teldelin.ZipArchive;

import com.teldelin.KeyBoard.EmojiGroup;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class EmojiPathManager extends ReactContextBaseJavaModule {

  public EmojiPathManager(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return "EmojiPathManager";
  }


  @ReactMethod
  public void getEmojiPath(String name, String userID, Callback callback) {
    // `split` drops trailing empty strings, so "smile#z-z#grin" gives two parts but "smile#z-z#"
    // gives one and returns "".
    String[] params = name.split("#z-z#");
    if (params.length != 2) {
      callback.invoke("");
    } else {
      String emojiGroupName = params[0];
      String emojiName = params[1];

      String emojiPath = EmojiGroup.getSingleEmojiPath(this.getReactApplicationContext(), userID, emojiGroupName, emojiName);
      if (emojiPath == null) {
        emojiPath = "";
      }

      callback.invoke(emojiPath);
    }
  }
}
