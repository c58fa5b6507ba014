/*
 * Exposes one pomelo Client to JavaScript as a React Native native module. `websocketInit` builds,
 * hooks and connects the client. The other methods request, notify, reconnect, query state or
 * disconnect through the same `mClient` field. Client events are posted to the main looper and
 * re-emitted as device events carrying a message and a code. Request replies take the same
 * main-thread path through `ReactNativeCallBack`. `websocketInit` has to run first; until then the
 * other methods see a null client and either do nothing or report -1 or "Failed".
 */
package com.teldelin.WebSocket;

import android.os.Handler;
import android.os.Looper;

import com.teldelin.DebugUtils;
import com.teldelin.ShareActivity;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.netease.pomelo.Client;

import java.nio.charset.Charset;

public class WSManager extends ReactContextBaseJavaModule {

  /**
   * Serves both as the module name JavaScript looks up and as the log tag.
   */
  private static final String TAG = "WSManager";
  /**
   * The one client shared by every method; null before init, after `websocketUnint`, and after a
   * `ShareActivity` is destroyed.
   */
  private Client mClient = null;
  /**
   * Id returned by `addEventHandler`, kept so the handler can be removed before its client is
   * destroyed.
   */
  private int mHandlerId = 0;

  @Override
  public String getName() {
    return TAG;
  }

  public WSManager(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @ReactMethod
  public void websocketInit(String host, int port, final Callback callback) {

    Client.libInit(4, null, null);

    // A repeated init first disconnects, unhooks and destroys the previous client, so only one
    // client is ever held.
    if (mClient != null) {
      mClient.disconnect();
      mClient.rmEventHandler(mHandlerId);
      mClient.destroy();
    }
    mClient = new Client();
    // The storage passed here persists nothing: `write` reports -1 and `read` returns null.
    mClient.init(true, false, new Client.LocalStorage() {
      @Override
      public int write(String data) {
        return -1;
      }

      @Override
      public String read() {
        return null;
      }
    });



    // When called from a `ShareActivity`, tearing the client down is tied to that activity's
    // destruction. The field is nulled there, so later calls behave as if no client exists.
    if (getCurrentActivity() != null && getCurrentActivity() instanceof ShareActivity) {
      ShareActivity shareActivity = (ShareActivity)getCurrentActivity();
      shareActivity.setOnShareActivityDestroy(new ShareActivity.onShareActivityDestroy() {
        @Override
        public void onShActivityDestroy() {
          if (mClient != null) {
            mClient.disconnect();
            mClient.rmEventHandler(mHandlerId);
            mClient.destroy();
            mClient = null;
          }
        }
      });
    }

    mHandlerId = mClient.addEventHandler(new Client.EventHandler() {
      @Override
      public void handle(final int ev_type, final String info, final byte[] msg) {
        DebugUtils.LogD(TAG, "get push message: " + info);
        DebugUtils.LogD(TAG, "ev_type: " + Client.evToStr(ev_type));
        // Events arrive on the client's own thread; the work is wrapped so it runs on the main
        // looper.
        Runnable callbackRunnable = new Runnable() {
          @Override
          public void run() {
            // 0: data pushed, 2/4/6: connection lost, 1: connected
            if (ev_type == Client.PC_EV_USER_DEFINED_PUSH) {
              if (msg != null) {
                // Pushes with a null payload emit nothing; others are decoded as UTF-8 and sent
                // with the event type as code.
                String message = new String(msg, Charset.forName("UTF-8"));
                DebugUtils.LogE(TAG, "Receive Message: " + message);
                WritableMap params = Arguments.createMap();
                params.putString("message", message);
                params.putInt("code", ev_type);
                sendEvent("TeldelinReceiveMessage", params);
              }
            } else if (ev_type == Client.PC_EV_DISCONNECT || ev_type == Client.PC_EV_UNEXPECTED_DISCONNECT || ev_type == Client.PC_EV_CONNECT_ERROR) {
              WritableMap params = Arguments.createMap();
              params.putString("message", "DISCONNECT");
              params.putInt("code", ev_type);
              sendEvent("TeldelinWebSocketDisconnect", params);
            } else if (ev_type == Client.PC_EV_CONNECTED) {
              WritableMap params = Arguments.createMap();
              params.putString("message", "CONNECTED");
              params.putInt("code", ev_type);
              sendEvent("TeldelinWebSocketConnected", params);
            }
          }
        };
        // `mHandler` is a field initialized at construction, so it already exists when the first
        // event arrives.
        mHandler.post(callbackRunnable);
      }
    });
    // Connecting only after the handler is registered means the connected or error event cannot be
    // missed.
    mClient.connect(host, port);
    // The callback fires as soon as connecting starts, not when it succeeds; the outcome arrives
    // later as a Connected or Disconnect event.
    if (callback != null) {
      callback.invoke();
    }
  }

  @ReactMethod
  public void websocketConnectOnly(String host, int port, final Callback callback){
    DebugUtils.LogD(TAG, "Trying to re-connect: ");
    // skip when the state is invalid (-1), connecting (2) or connected (3)
    if (mClient != null && mClient.state() != Client.PC_ST_INVALID && mClient.state() != Client.PC_ST_CONNECTING && mClient.state() != Client.PC_ST_CONNECTED) {
      DebugUtils.LogD(TAG, "Start re-connect: ");
      // A reconnect is attempted only from the remaining states, for example after
      // `websocketDisconnect`; otherwise the call only logs.
      mClient.connect(host, port);
    }

    // The callback fires whether or not a reconnect was started.
    if (callback != null) {
      callback.invoke();
    }
  }

  @ReactMethod
  public void websocketRequestEx(String route, final String rawMsg, final Callback callback) {
    if (mClient != null) {
      // The message is sent as UTF-8 bytes, and the reply is delivered to JavaScript through
      // `ReactNativeCallBack`.
      mClient.request(route,  rawMsg.getBytes(Charset.forName("UTF-8")), 10, new ReactNativeCallBack(callback));
    } else {
      // Without a client the caller gets (null, -1), the same -1 that `websocketGetState` reports.
      callback.invoke(null, -1);
    }
  }


  @ReactMethod
  public void websocketNotify(String route, final String rawMsg) {
    if (mClient != null) {
      // Notifications get no reply; their result code only reaches the log through
      // `mNotifyCallback`.
      mClient.notify(route,  rawMsg.getBytes(Charset.forName("UTF-8")), 10, mNotifyCallback);
    }

  }

  @ReactMethod
  public void websocketUnint() {
    if (mClient != null) {
      // The handler is removed before destroy, and the field is cleared so further calls see no
      // client.
      mClient.rmEventHandler(mHandlerId);
      mClient.destroy();
      mClient = null;
    }
  }

  @ReactMethod
  public void websocketGetState(Callback callback) {
    if (mClient != null) {
      int state = mClient.state();
      // Follows the (error, result) convention: null error, then the client's numeric state.
      callback.invoke(null, state);
    } else {
      callback.invoke(null, -1);
    }
  }

  @ReactMethod
  public void websocketDisconnect(Callback callback) {
    if (mClient != null) {
      // The client object is kept, so `websocketConnectOnly` can later reconnect it.
      mClient.disconnect();
      callback.invoke(null, "Success");
    } else {
      callback.invoke(null, "Failed");
    }
  }



  /**
   * JavaScript subscribes to these through the device event emitter by event name.
   */
  final void sendEvent(String eventName, WritableMap params) {
    getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
        .emit(eventName, params);
  }


  /**
   * One shared callback for all notifies; it only logs the result code.
   */
  private Client.NotifyCallback mNotifyCallback = new Client.NotifyCallback() {

    @Override
    public void handle(int rc) {
      DebugUtils.LogD(TAG, "get status:" + Client.rcToStr(rc));
    }

  };
  private Handler mHandler=new Handler(Looper.getMainLooper());

  /**
   * Adapts a pomelo reply to the JavaScript (error, result) callback convention, using 1 as the
   * error value.
   */
  private static class ReactNativeCallBack implements Client.RequestCallback {

    public Callback mCallback = null;
    private Handler mHandler;

    ReactNativeCallBack(Callback callback) {
      mCallback = callback;
      mHandler = new Handler(Looper.getMainLooper());
    }
    @Override
    public void handle(int rc, final byte[] resp) {

      Runnable callbackRunnable = new Runnable() {
        @Override
        public void run() {
          if (mCallback != null) {
            try {
              // A null reply yields (1, "Get Null"). Otherwise the bytes are decoded with the
              // platform default charset and passed as (null, text).
              if (resp == null) {
                mCallback.invoke(1, "Get Null");
              } else {
                String res = new String(resp);
                 mCallback.invoke(null, res);
              }
            } catch (Exception e) {
              e.printStackTrace();
              mCallback.invoke(1, "Get Exception");
            }
          }
        }
      };

      // Posted to the main looper so the JavaScript callback is invoked from the UI thread, as
      // with push events.
      mHandler.post(callbackRunnable);



    }
  }
}
