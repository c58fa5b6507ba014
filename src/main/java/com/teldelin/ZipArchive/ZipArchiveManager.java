/*
 * Exposes two per-user emoji-package operations to JavaScript: unpacking an archive at a path and
 * deleting a named emoji group. Each runs its `EmojiGroup` work on a newly started thread and
 * reports a map holding a single boolean `success`. The callback is invoked from that worker
 * thread.
 */
package com.teldelin.ZipArchive;

import com.teldelin.KeyBoard.EmojiGroup;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;

public class ZipArchiveManager extends ReactContextBaseJavaModule {

  public ZipArchiveManager(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return "ZipArchiveManager";
  }

  @ReactMethod
  public void unzipEmojiZipFilePath(final String path, final String userID, final Callback callback) {
    // A fresh thread per call keeps the archive work off the bridge thread; concurrent calls are
    // not serialized against each other.
    new Thread() {
      public void run() {
        boolean ret = EmojiGroup.unzipEmojiZip(ZipArchiveManager.this.getReactApplicationContext(), userID, path);

        WritableMap param = Arguments.createMap();
        param.putBoolean("success", ret);
        // The callback is invoked exactly once per call, with `success` mirroring `EmojiGroup`'s
        // return value.
        callback.invoke(param);
      }
    }.start();
  }

  @ReactMethod
  public void deleteEmojiFileName(final String name, final String userID, final Callback callback) {
    new Thread() {
      public void run() {
        boolean ret = EmojiGroup.deleteEmojiGroup(ZipArchiveManager.this.getReactApplicationContext(), userID, name);

        WritableMap param = Arguments.createMap();
        param.putBoolean("success", ret);
        callback.invoke(param);
      }
    }.start();
  }
}
