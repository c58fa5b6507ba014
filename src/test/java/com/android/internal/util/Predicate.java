// Test-only: Fresco 0.8.1's image pipeline names this platform interface, which SDK 35 (Robolectric's android-all)
// no longer has; with it Fresco.initialize can run in tests (the app's devices of its time have it).
package com.android.internal.util;

public interface Predicate<T> {
    boolean apply(T t);
}
