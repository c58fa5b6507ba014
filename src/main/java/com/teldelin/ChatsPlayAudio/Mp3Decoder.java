/*
 * Scans an MPEG audio file frame by frame and turns the largest global_gain of each Layer III
 * frame into waveform data. create reads the file on a new thread through readFrameGains, which
 * finds and checks each frame header and calls frameGain, which pulls side-information fields out
 * with bits. The per-frame values are then averaged into at most maxWaveDataLength buckets, stored
 * in mFrameGains and handed to the listener.
 */
package com.teldelin.ChatsPlayAudio;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 读取mp3文件的帧（MPEG Layer III），取每帧的global_gain作为波形数据
 */
public class Mp3Decoder {
    /**
     * Bitrates in kbps by header bitrate index; index 0 is never looked up, and index 15 would
     * fall past the end, because readFrameGains rejects both.
     */
    private static final int[] BITRATES_V1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    private static final int[] BITRATES_V2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
    /**
     * Rows follow the header's 2-bit version field (0 for MPEG 2.5, 1 reserved, 2 for MPEG 2, 3
     * for MPEG 1) and columns follow its sample-rate index; the reserved row is never read.
     */
    private static final int[][] SAMPLE_RATES = {{11025, 12000, 8000}, {0, 0, 0}, {22050, 24000, 16000},
            {44100, 48000, 32000}};

    interface ReadFileListener {
        void onReadFileDone(Mp3Decoder mp3Decoder);
    }

    /**
     * Stays null until the worker thread finishes, and stays null if the file fails to read or
     * yields no frames.
     */
    private float[] mFrameGains;

    public float[] getFrameGains() {
        return mFrameGains;
    }

    /**
     * 在子线程中读取文件，完成后回调（回调在子线程中）
     *
     * @param maxWaveDataLength 最多返回的波形数量，帧数更多时按区间取平均
     */
    public static Mp3Decoder create(final String path, final int maxWaveDataLength, final ReadFileListener listener) {
        // The decoder is returned at once with no data; results arrive only through the listener,
        // which runs on the worker thread and is not called for an empty result or an IOException.
        final Mp3Decoder decoder = new Mp3Decoder();
        new Thread() {
            @Override
            public void run() {
                try {
                    List<Integer> gains = readFrameGains(new File(path));
                    if (gains.isEmpty() || maxWaveDataLength <= 0) {
                        return;
                    }
                    // Gains are averaged over contiguous ranges; e.g. 10 frames into 4 values
                    // gives [0,2), [2,5), [5,7), [7,10). count never exceeds the frame count, so
                    // no range is empty and the division never has a zero divisor.
                    int count = Math.min(gains.size(), maxWaveDataLength);
                    float[] result = new float[count];
                    for (int i = 0; i < count; i++) {
                        // long arithmetic keeps i * size from overflowing int.
                        int from = (int) ((long) i * gains.size() / count);
                        int to = (int) ((long) (i + 1) * gains.size() / count);
                        float sum = 0;
                        for (int j = from; j < to; j++) {
                            sum += gains.get(j);
                        }
                        result[i] = sum / (to - from);
                    }
                    // The array is assigned before the callback, so getFrameGains called inside
                    // the callback already sees it.
                    decoder.mFrameGains = result;
                    listener.onReadFileDone(decoder);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }.start();
        return decoder;
    }

    static List<Integer> readFrameGains(File file) throws IOException {
        // The whole file is loaded into memory; readFully throws EOFException if fewer bytes
        // arrive.
        byte[] data = new byte[(int) file.length()];
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        try {
            in.readFully(data);
        } finally {
            in.close();
        }
        List<Integer> gains = new ArrayList<>();
        int pos = 0;
        if (data.length > 10 && data[0] == 'I' && data[1] == 'D' && data[2] == '3') { // 跳过ID3v2标签
            // An ID3v2 tag size is a 28-bit syncsafe number, 7 bits from each of bytes 6-9,
            // excluding the 10-byte header; bytes 00 00 02 01 give (2 << 7) | 1 = 257, so scanning
            // starts at 267.
            pos = 10 + ((data[6] & 0x7f) << 21 | (data[7] & 0x7f) << 14 | (data[8] & 0x7f) << 7 | (data[9] & 0x7f));
        }
        // The scan advances one byte at a time until a header is accepted, then jumps a whole
        // frame.
        while (pos + 4 <= data.length) {
            int header = (data[pos] & 0xff) << 24 | (data[pos + 1] & 0xff) << 16 | (data[pos + 2] & 0xff) << 8
                    | (data[pos + 3] & 0xff);
            int version = (header >> 19) & 3;
            int bitrateIndex = (header >> 12) & 0xf;
            int rateIndex = (header >> 10) & 3;
            // A header is accepted only with all 11 sync bits set, a non-reserved version, layer
            // bits 01 (Layer III), a bitrate index other than 0 or 15, and a sample-rate index
            // other than 3; anything else is skipped as noise.
            if ((header & 0xffe00000) != 0xffe00000 || version == 1 || ((header >> 17) & 3) != 1
                    || bitrateIndex == 0 || bitrateIndex == 15 || rateIndex == 3) {
                pos++;
                continue;
            }
            boolean v1 = version == 3;
            int bitrate = (v1 ? BITRATES_V1 : BITRATES_V2)[bitrateIndex] * 1000;
            // Frame size in bytes is 144 (MPEG 1) or 72 (MPEG 2/2.5) times bitrate over sample
            // rate, plus the padding bit: 128 kbps at 44100 Hz gives 144 * 128000 / 44100 = 417,
            // or 418 when padded.
            int frameLength = (v1 ? 144 : 72) * bitrate / SAMPLE_RATES[version][rateIndex] + ((header >> 9) & 1);
            if (pos + frameLength > data.length) { // 最后一帧不完整
                break;
            }
            // Side information starts right after the 4-byte header; channel mode 3 is mono, and a
            // clear protection bit means a 16-bit CRC comes first.
            gains.add(frameGain(data, (pos + 4) * 8, v1, ((header >> 6) & 3) == 3, (header & 0x10000) == 0));
            pos += frameLength;
        }
        return gains;
    }

    /**
     * 各granule/声道中最大的global_gain，静音（part2_3_length为0）计为0
     */
    private static int frameGain(byte[] frame, int bit, boolean v1, boolean mono, boolean crc) {
        bit += crc ? 16 : 0;
        int channels = mono ? 1 : 2;
        // Skips main_data_begin, the private bits and, for MPEG 1 only, the per-channel scfsi bits
        // to reach the first granule: MPEG 1 stereo moves 9 + 3 + 8 = 20 bits and MPEG 2 mono 8 +
        // 1 = 9.
        bit += v1 ? 9 + (mono ? 5 : 3) + 4 * channels : 8 + (mono ? 1 : 2);
        int granules = v1 ? 2 : 1;
        // Each granule/channel block is stepped over as a fixed size; global_gain sits 21 bits in,
        // after the 12-bit part2_3_length and the 9-bit big_values.
        int granuleBits = v1 ? 59 : 63;
        int gain = 0;
        // MPEG 1 frames carry two granules and MPEG 2/2.5 one, each with one block per channel.
        for (int i = 0; i < granules * channels; i++) {
            int part23Length = bits(frame, bit, 12);
            int globalGain = bits(frame, bit + 21, 8);
            if (part23Length > 0 && globalGain > gain) {
                gain = globalGain;
            }
            bit += granuleBits;
        }
        return gain;
    }

    private static int bits(byte[] data, int offset, int count) {
        int value = 0;
        for (int i = offset; i < offset + count; i++) {
            // Bits are read most significant first and can cross byte boundaries; offset 3, count
            // 4 in byte 0x1A (00011010) yields 1101 = 13.
            value = (value << 1) | ((data[i >> 3] >> (7 - (i & 7))) & 1);
        }
        return value;
    }
}
