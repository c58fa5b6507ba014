/*
 * Records mono 16-bit microphone audio at 44100 Hz and encodes it to an MP3 file as it arrives.
 * start opens the file and the recorder, then a background thread loops reading PCM, updating an
 * RMS volume, encoding through LameUtils and writing the bytes; when the flag drops it flushes the
 * encoder and closes both encoder and file. stop clears the flag, waits for that thread, then
 * stops and releases the recorder. The volatile fields carry the running flag and the volume
 * between the caller's thread and the recording thread.
 */
package com.teldelin.voice;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.teldelin.mp3recorder.LameUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 用AudioRecord录音，并通过LameUtils实时编码为mp3文件
 */
public class Mp3Recorder {
    private static final int SAMPLE_RATE = 44100;
    private static final int BIT_RATE = 32;
    private static final int QUALITY = 7;

    private File mRecordFile;
    private AudioRecord mAudioRecord;
    private Thread mThread;
    private volatile boolean mIsRecording;
    private volatile int mVolume;

    public Mp3Recorder(File recordFile) {
        mRecordFile = recordFile;
    }

    public void setRecordFile(File recordFile) {
        mRecordFile = recordFile;
    }

    /**
     * Returns false when already recording, when no buffer size is available, or when the recorder
     * does not start; throws if the file cannot be opened.
     */
    public boolean start() throws IOException {
        if (mIsRecording) {
            return false;
        }
        int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        // getMinBufferSize reports errors as negative values.
        if (bufferSize <= 0) {
            return false;
        }
        // Opened before the recorder, so a file error is thrown before the microphone is taken.
        final FileOutputStream os = new FileOutputStream(mRecordFile);
        mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        if (mAudioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
            mAudioRecord.startRecording();
        }
        // Covers both a recorder that failed to initialize and one that did not start; everything
        // opened so far is released.
        if (mAudioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            mAudioRecord.release();
            mAudioRecord = null;
            os.close();
            return false;
        }
        LameUtils.init(SAMPLE_RATE, 1, SAMPLE_RATE, BIT_RATE, QUALITY);
        final AudioRecord audioRecord = mAudioRecord;
        // The buffer size is in bytes, and each 16-bit sample takes two of them.
        final short[] pcm = new short[bufferSize / 2];
        // The same output buffer receives every encode result and the final flush.
        final byte[] mp3 = new byte[(int) (7200 + pcm.length * 1.25)];
        // Set before the thread starts so its loop runs from the first check.
        mIsRecording = true;
        mThread = new Thread() {
            @Override
            public void run() {
                try {
                    while (mIsRecording) {
                        int read = audioRecord.read(pcm, 0, pcm.length);
                        if (read > 0) {
                            long sum = 0;
                            for (int i = 0; i < read; i++) {
                                sum += pcm[i] * pcm[i];
                            }
                            // Integer division happens before the square root: samples 100 and
                            // -100 give 20000 / 2 = 10000, so the volume is 100.
                            mVolume = (int) Math.sqrt(sum / read);
                            // The same sample buffer is passed for both sample arguments.
                            int encoded = LameUtils.encode(pcm, pcm, read, mp3);
                            if (encoded > 0) {
                                os.write(mp3, 0, encoded);
                            }
                        }
                    }
                    // After the loop ends, whatever the encoder still holds is written out.
                    int flushed = LameUtils.flush(mp3);
                    if (flushed > 0) {
                        os.write(mp3, 0, flushed);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // The encoder and the file are closed even when a write fails.
                    LameUtils.close();
                    try {
                        os.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        mThread.start();
        return true;
    }

    public void stop() {
        if (!mIsRecording) {
            return;
        }
        mIsRecording = false;
        try {
            // Waits until the thread has flushed and closed the file before the recorder it reads
            // from is stopped and released.
            mThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        mAudioRecord.stop();
        mAudioRecord.release();
        mAudioRecord = null;
        // Reset so getVolume reports 0 once recording has stopped.
        mVolume = 0;
    }

    /**
     * 当前录音的音量（采样的均方根）
     */
    public int getVolume() {
        return mVolume;
    }
}
