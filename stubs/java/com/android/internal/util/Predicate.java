// Stand-in for a piece of the host: the platform interface Fresco 0.8.1's image pipeline names, which the phones of the
// app's time have and SDK 35 (Robolectric's android-all) no longer does; with it Fresco.initialize can run.
package com.android.internal.util;

public interface Predicate<T> {
    boolean apply(T t);
}
