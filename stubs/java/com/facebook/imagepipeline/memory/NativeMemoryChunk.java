// Stand-in for Fresco 0.8.1's NativeMemoryChunk, whose bytes live in native memory through libmemchunk.so (an Android
// binary that can't load here): the same public members, the bytes held in a Java array.
package com.facebook.imagepipeline.memory;

import com.facebook.common.internal.Preconditions;

import java.io.Closeable;

public class NativeMemoryChunk implements Closeable {

    private final byte[] mBytes;
    private boolean mClosed;

    public NativeMemoryChunk(int size) {
        Preconditions.checkArgument(size > 0);
        mBytes = new byte[size];
    }

    public NativeMemoryChunk() {
        mBytes = new byte[0];
        mClosed = true;
    }

    @Override
    public synchronized void close() {
        // Only the flag is set, and the array stays allocated until nothing references the chunk;
        // Fresco's close frees the native memory at once.
        mClosed = true;
    }

    public synchronized boolean isClosed() {
        return mClosed;
    }

    public int getSize() {
        return mBytes.length;
    }

    public synchronized int write(int nativeMemoryOffset, byte[] byteArray, int byteArrayOffset, int count) {
        Preconditions.checkNotNull(byteArray);
        Preconditions.checkState(!isClosed());
        int actualCount = adjustByteCount(nativeMemoryOffset, count);
        checkBounds(nativeMemoryOffset, byteArray.length, byteArrayOffset, actualCount);
        System.arraycopy(byteArray, byteArrayOffset, mBytes, nativeMemoryOffset, actualCount);
        return actualCount;
    }

    public synchronized int read(int nativeMemoryOffset, byte[] byteArray, int byteArrayOffset, int count) {
        Preconditions.checkNotNull(byteArray);
        Preconditions.checkState(!isClosed());
        int actualCount = adjustByteCount(nativeMemoryOffset, count);
        checkBounds(nativeMemoryOffset, byteArray.length, byteArrayOffset, actualCount);
        System.arraycopy(mBytes, nativeMemoryOffset, byteArray, byteArrayOffset, actualCount);
        return actualCount;
    }

    public synchronized byte read(int offset) {
        Preconditions.checkState(!isClosed());
        Preconditions.checkArgument(offset >= 0 && offset < mBytes.length);
        return mBytes[offset];
    }

    public void copy(int offset, NativeMemoryChunk other, int otherOffset, int count) {
        Preconditions.checkNotNull(other);
        Preconditions.checkArgument(other != this);
        synchronized (this) {
            synchronized (other) {
                Preconditions.checkState(!isClosed() && !other.isClosed());
                int actualCount = adjustByteCount(offset, count);
                checkBounds(offset, other.mBytes.length, otherOffset, actualCount);
                System.arraycopy(mBytes, offset, other.mBytes, otherOffset, actualCount);
            }
        }
    }

    /** No native memory stands behind the chunk: 0. */
    public long getNativePtr() {
        return 0;
    }

    private int adjustByteCount(int offset, int count) {
        return Math.min(Math.max(0, mBytes.length - offset), count);
    }

    private void checkBounds(int myOffset, int otherLength, int otherOffset, int count) {
        Preconditions.checkArgument(count >= 0 && myOffset >= 0 && otherOffset >= 0);
        Preconditions.checkArgument(myOffset + count <= mBytes.length && otherOffset + count <= otherLength);
    }
}
