/*
 * Callbacks the call fragments use to report user actions such as accepting, rejecting, muting or
 * hanging up a call.
 */
package com.teldelin.webRtc.AppRtc;

public interface CallEventsListener {
    void onHangUp();
    void onAccept();
    void onReject(String extra, boolean isByMsg);
    void onRecall();
    void onMute(boolean toMute);
    void onSwitchVideo();
    void onSwitchAudio();
    void onSwitchSpeaker(boolean toSpeaker);
    void onSwitchCamera();
}
