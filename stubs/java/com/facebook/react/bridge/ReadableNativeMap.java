// Stand-in for React Native 0.26's JNI-backed ReadableNativeMap, read from NativeMap's Java map.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ReadableNativeMap extends NativeMap implements ReadableMap {

    private Object get(String name) {
        if (!values().containsKey(name)) {
            throw new NoSuchKeyException(name);
        }
        return mValues.get(name);
    }

    @Override
    public boolean hasKey(String name) {
        return values().containsKey(name);
    }

    @Override
    public boolean isNull(String name) {
        return get(name) == null;
    }

    @Override
    public boolean getBoolean(String name) {
        return as(get(name), Boolean.class, ReadableType.Boolean);
    }

    @Override
    public double getDouble(String name) {
        return as(get(name), Double.class, ReadableType.Number);
    }

    @Override
    public int getInt(String name) {
        return toInt(get(name));
    }

    @Override
    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : as(value, String.class, ReadableType.String);
    }

    @Override
    public ReadableNativeArray getArray(String name) {
        Object value = get(name);
        return value == null ? null : as(value, ReadableNativeArray.class, ReadableType.Array);
    }

    @Override
    public ReadableNativeMap getMap(String name) {
        Object value = get(name);
        return value == null ? null : as(value, ReadableNativeMap.class, ReadableType.Map);
    }

    @Override
    public ReadableType getType(String name) {
        return typeOf(get(name));
    }

    @Override
    public ReadableMapKeySetIterator keySetIterator() {
        return new ReadableNativeMapKeySetIterator(this);
    }

    public HashMap<String, Object> toHashMap() {
        HashMap<String, Object> map = new HashMap<>();
        for (Map.Entry<String, Object> e : values().entrySet()) {
            Object value = e.getValue();
            if (value instanceof ReadableNativeMap) value = ((ReadableNativeMap) value).toHashMap();
            else if (value instanceof ReadableNativeArray) value = ((ReadableNativeArray) value).toArrayList();
            map.put(e.getKey(), value);
        }
        return map;
    }

    private static class ReadableNativeMapKeySetIterator implements ReadableMapKeySetIterator {
        private final Iterator<String> mKeys;

        public ReadableNativeMapKeySetIterator(ReadableNativeMap readableNativeMap) {
            mKeys = new ArrayList<>(readableNativeMap.values().keySet()).iterator();
        }

        @Override
        public boolean hasNextKey() {
            return mKeys.hasNext();
        }

        @Override
        public String nextKey() {
            return mKeys.next();
        }
    }
}
