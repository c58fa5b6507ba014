// Stand-in for React Native 0.26's JNI-backed ReadableNativeArray, read from NativeArray's Java list.
package com.facebook.react.bridge;

import java.util.ArrayList;

public class ReadableNativeArray extends NativeArray implements ReadableArray {

    @Override
    public int size() {
        return values().size();
    }

    @Override
    public boolean isNull(int index) {
        return values().get(index) == null;
    }

    @Override
    public boolean getBoolean(int index) {
        return NativeMap.as(values().get(index), Boolean.class, ReadableType.Boolean);
    }

    @Override
    public double getDouble(int index) {
        return NativeMap.as(values().get(index), Double.class, ReadableType.Number);
    }

    @Override
    public int getInt(int index) {
        return NativeMap.toInt(values().get(index));
    }

    @Override
    public String getString(int index) {
        Object value = values().get(index);
        return value == null ? null : NativeMap.as(value, String.class, ReadableType.String);
    }

    @Override
    public ReadableNativeArray getArray(int index) {
        Object value = values().get(index);
        return value == null ? null : NativeMap.as(value, ReadableNativeArray.class, ReadableType.Array);
    }

    @Override
    public ReadableNativeMap getMap(int index) {
        Object value = values().get(index);
        return value == null ? null : NativeMap.as(value, ReadableNativeMap.class, ReadableType.Map);
    }

    @Override
    public ReadableType getType(int index) {
        return NativeMap.typeOf(values().get(index));
    }

    public ArrayList<Object> toArrayList() {
        ArrayList<Object> list = new ArrayList<>();
        for (Object value : values()) {
            if (value instanceof ReadableNativeMap) value = ((ReadableNativeMap) value).toHashMap();
            else if (value instanceof ReadableNativeArray) value = ((ReadableNativeArray) value).toArrayList();
            list.add(value);
        }
        return list;
    }
}
