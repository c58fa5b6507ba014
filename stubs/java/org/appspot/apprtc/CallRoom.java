// Stand-in for what CallActivity reaches outside the app: the AppRTC room server at WSSBase (joining a room, the
// signalling), the ICE servers and the remote party's WebRTC media. In memory: a room holds the parties that
// entered it; the remote party is driven from here (enter, remoteAnswer, remoteRefuse, remoteHangUp).
package org.appspot.apprtc;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class CallRoom {
    public interface Events {
        /** The room server let us in; initiator = the room was empty (we call), else the remote party calls us. */
        void onJoined(boolean initiator);

        /** The room already holds two parties. */
        void onRoomFull();

        void onRemoteAnswer();

        void onRemoteRefuse();

        void onRemoteHangUp();
    }

    private static final Map<String, Integer> sParties = new HashMap<>();
    private static CallRoom sCurrent;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final String mRoomId;
    private final Events mEvents;
    private boolean mVideoEnabled, mFrontCamera = true, mConnected, mJoined;

    private CallRoom(String roomId, boolean videoEnabled, Events events) {
        mRoomId = roomId;
        mVideoEnabled = videoEnabled;
        mEvents = events;
    }

    /** Joins the room through the room server; the answer comes on the main thread. */
    public static CallRoom connect(String wssBase, String roomId, String tokens, String iceServer,
                                   boolean videoEnabled, Events events) {
        final CallRoom room = new CallRoom(roomId, videoEnabled, events);
        sCurrent = room;
        room.mHandler.post(new Runnable() {
            @Override
            public void run() {
                Integer parties = sParties.get(room.mRoomId);
                if (parties != null && parties >= 2) {
                    room.mEvents.onRoomFull();
                } else {
                    room.mJoined = true;
                    room.mEvents.onJoined(parties == null);
                }
            }
        });
        return room;
    }

    /** We take the remote party's call: the media flows. */
    public void answer() {
        mConnected = true;
    }

    /** We refuse the remote party's call. */
    public void refuse() {
        disconnect();
    }

    public void setVideoEnabled(boolean enabled) {
        mVideoEnabled = enabled;
    }

    public void switchCamera() {
        mFrontCamera = !mFrontCamera;
    }

    /** Leaves the room (sends bye). */
    public void disconnect() {
        if (mJoined) {
            sParties.remove(mRoomId);
        }
        mJoined = false;
        mConnected = false;
        mHandler.removeCallbacksAndMessages(null);
    }

    // The remote party's side.

    /** The remote party enters the room (and calls whoever joins next). */
    public static void enter(String roomId) {
        Integer parties = sParties.get(roomId);
        sParties.put(roomId, parties == null ? 1 : parties + 1);
    }

    /** The last room connection made. */
    public static CallRoom current() {
        return sCurrent;
    }

    public void remoteAnswer() {
        if (mJoined) {
            mConnected = true;
            mEvents.onRemoteAnswer();
        }
    }

    public void remoteRefuse() {
        if (mJoined) {
            disconnect();
            mEvents.onRemoteRefuse();
        }
    }

    public void remoteHangUp() {
        if (mJoined) {
            disconnect();
            mEvents.onRemoteHangUp();
        }
    }

    public boolean isJoined() {
        return mJoined;
    }

    public boolean isConnected() {
        return mConnected;
    }

    public boolean isVideoEnabled() {
        return mVideoEnabled;
    }

    public boolean isFrontCamera() {
        return mFrontCamera;
    }
}
