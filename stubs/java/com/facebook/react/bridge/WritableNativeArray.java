// Stand-in for React Native 0.26's JNI-backed WritableNativeArray: pushMap/pushArray consume their argument, as there.
package com.facebook.react.bridge;

public class WritableNativeArray extends ReadableNativeArray implements WritableArray {

    @Override
    public void pushNull() {
        values().add(null);
    }

    @Override
    public void pushBoolean(boolean value) {
        values().add(value);
    }

    @Override
    public void pushDouble(double value) {
        values().add(value);
    }

    @Override
    public void pushInt(int value) {
        values().add((double) value);
    }

    @Override
    public void pushString(String value) {
        values().add(value);
    }

    @Override
    public void pushArray(WritableArray value) {
        if (value == null) {
            pushNull();
            return;
        }
        values().add(((WritableNativeArray) value).consume());
    }

    @Override
    public void pushMap(WritableMap value) {
        if (value == null) {
            pushNull();
            return;
        }
        values().add(((WritableNativeMap) value).consume());
    }

    /** Moves the values into a new array and leaves this one consumed, as the native putArray/pushArray do. */
    WritableNativeArray consume() {
        WritableNativeArray moved = new WritableNativeArray();
        moved.mValues.addAll(values());
        mConsumed = true;
        return moved;
    }
}
