// Stand-in for React Native 0.26's JNI-backed NativeMap: the values live in a Java map instead of folly::dynamic.
package com.facebook.react.bridge;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class NativeMap {

    final LinkedHashMap<String, Object> mValues = new LinkedHashMap<>();
    boolean mConsumed;

    LinkedHashMap<String, Object> values() {
        if (mConsumed) {
            throw new ObjectAlreadyConsumedException("Map already consumed");
        }
        return mValues;
    }

    @Override
    public String toString() {
        return toJson(values());
    }

    static String toJson(Object value) {
        if (value instanceof NativeMap) {
            return toJson(((NativeMap) value).values());
        }
        if (value instanceof NativeArray) {
            return toJson(((NativeArray) value).values());
        }
        StringBuilder sb = new StringBuilder();
        if (value instanceof Map) {
            sb.append('{');
            for (Iterator<Map.Entry<String, Object>> it = ((Map<String, Object>) value).entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<String, Object> e = it.next();
                sb.append(toJson(e.getKey())).append(':').append(toJson(e.getValue()));
                if (it.hasNext()) sb.append(',');
            }
            return sb.append('}').toString();
        }
        if (value instanceof List) {
            sb.append('[');
            for (Iterator<Object> it = ((List<Object>) value).iterator(); it.hasNext(); ) {
                sb.append(toJson(it.next()));
                if (it.hasNext()) sb.append(',');
            }
            return sb.append(']').toString();
        }
        if (value instanceof String) {
            sb.append('"');
            for (char c : ((String) value).toCharArray()) {
                if (c == '"' || c == '\\') sb.append('\\').append(c);
                else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                else sb.append(c);
            }
            return sb.append('"').toString();
        }
        if (value instanceof Double && (Double) value == Math.rint((Double) value) && !Double.isInfinite((Double) value)) {
            return String.valueOf(((Double) value).longValue());
        }
        return String.valueOf(value);
    }

    static ReadableType typeOf(Object value) {
        if (value == null) return ReadableType.Null;
        if (value instanceof Boolean) return ReadableType.Boolean;
        if (value instanceof Double) return ReadableType.Number;
        if (value instanceof String) return ReadableType.String;
        if (value instanceof NativeMap) return ReadableType.Map;
        return ReadableType.Array;
    }

    static <T> T as(Object value, Class<T> type, ReadableType expected) {
        if (!type.isInstance(value)) {
            throw new UnexpectedNativeTypeException("Value for key is " + typeOf(value) + ", not " + expected);
        }
        return type.cast(value);
    }

    static int toInt(Object value) {
        double d = as(value, Double.class, ReadableType.Number);
        if (d != Math.rint(d) || d > Integer.MAX_VALUE || d < Integer.MIN_VALUE) {
            throw new UnexpectedNativeTypeException("Value " + d + " is not an integer");
        }
        return (int) d;
    }
}
