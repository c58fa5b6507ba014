// Stand-in for React Native 0.26's JNI-backed WritableNativeMap: putMap/putArray consume their argument, as there.
package com.facebook.react.bridge;

public class WritableNativeMap extends ReadableNativeMap implements WritableMap {

    @Override
    public void putBoolean(String key, boolean value) {
        values().put(key, value);
    }

    @Override
    public void putDouble(String key, double value) {
        values().put(key, value);
    }

    @Override
    public void putInt(String key, int value) {
        values().put(key, (double) value);
    }

    @Override
    public void putString(String key, String value) {
        values().put(key, value);
    }

    @Override
    public void putNull(String key) {
        values().put(key, null);
    }

    @Override
    public void putMap(String key, WritableMap value) {
        if (value == null) {
            putNull(key);
            return;
        }
        values().put(key, ((WritableNativeMap) value).consume());
    }

    @Override
    public void putArray(String key, WritableArray value) {
        if (value == null) {
            putNull(key);
            return;
        }
        values().put(key, ((WritableNativeArray) value).consume());
    }

    @Override
    public void merge(ReadableMap source) {
        values().putAll(((ReadableNativeMap) source).values());
    }

    /** Moves the values into a new map and leaves this one consumed, as the native putMap/pushMap do. */
    WritableNativeMap consume() {
        WritableNativeMap moved = new WritableNativeMap();
        moved.mValues.putAll(values());
        mConsumed = true;
        return moved;
    }
}
