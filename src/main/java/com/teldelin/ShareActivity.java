package com.teldelin;

/**
 * Receives what other apps share (ACTION_SEND / ACTION_SEND_MULTIPLE, read by ShareMenuModule) and runs the React
 * app as MainActivity does.
 */
public class ShareActivity extends MainActivity {

    public interface onShareActivityDestroy {
        void onShActivityDestroy();
    }

    private onShareActivityDestroy mOnShareActivityDestroy;

    public void setOnShareActivityDestroy(onShareActivityDestroy listener) {
        mOnShareActivityDestroy = listener;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mOnShareActivityDestroy != null) {
            mOnShareActivityDestroy.onShActivityDestroy();
        }
    }
}
