package com.teldelin.KeyBoard;

class ChatKeyBoardViewClosure2x1 implements Runnable {
    final ChatKeyBoardView$2 outer;

    ChatKeyBoardViewClosure2x1(ChatKeyBoardView$2 outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        this.outer.audioWaveView.updateDate(this.outer.mp3Recorder.getVolume());
        this.outer.view.mAudioHandler.postDelayed(this.outer.updateWaveRunnable, 200L);
    }
}
