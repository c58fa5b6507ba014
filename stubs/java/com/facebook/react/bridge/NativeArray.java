// Stand-in for React Native 0.26's JNI-backed NativeArray: the values live in a Java list instead of folly::dynamic.
package com.facebook.react.bridge;

import java.util.ArrayList;

public abstract class NativeArray {

    final ArrayList<Object> mValues = new ArrayList<>();
    boolean mConsumed;

    ArrayList<Object> values() {
        if (mConsumed) {
            throw new ObjectAlreadyConsumedException("Array already consumed");
        }
        return mValues;
    }

    @Override
    public String toString() {
        return NativeMap.toJson(values());
    }
}
