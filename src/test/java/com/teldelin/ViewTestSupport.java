package com.teldelin;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.DisplayMetricsHolder;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.UIImplementationProvider;
import com.facebook.react.uimanager.UIManagerModule;
import com.facebook.react.uimanager.ViewManager;


import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Makes views through their view managers as React Native's UI manager does: create, then set the props. */
public final class ViewTestSupport {

    /**
     * Static helpers only.
     */
    private ViewTestSupport() {
    }

    /** A themed context on the activity whose React context has the UI manager module (events go to the host). */
    public static ThemedReactContext start(Activity activity, ViewManager... managers) {
        final List<ViewManager> list = Arrays.asList(managers);
        ReactTestSupport.pauseFrames();
        // as ReactInstanceManager does before it makes the UI manager
        DisplayMetricsHolder.setWindowDisplayMetrics(activity.getResources().getDisplayMetrics());
        DisplayMetricsHolder.setScreenDisplayMetrics(activity.getResources().getDisplayMetrics());
        // The array lets the anonymous class hand the context out. It is read right after start
        // returns, so create must have run by then.
        final ReactApplicationContext[] started = new ReactApplicationContext[1];
        ReactTestSupport.start(activity, new ReactTestSupport.Modules() {
            @Override
            public NativeModule[] create(ReactApplicationContext context) {
                started[0] = context;
                // The module and its UI implementation get the same manager list.
                return new NativeModule[]{new UIManagerModule(context, list,
                        new UIImplementationProvider().createUIImplementation(context, list))};
            }
        });
        return new ThemedReactContext(started[0], activity);
    }

    /** Lets half a second of frames pass: layout, and the events views sent are dispatched to JavaScript. */
    public static void frames() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Props as name, value pairs (String, Boolean, Number or ReadableMap). */
    @SuppressWarnings("unchecked")
    public static <T extends View> T create(ThemedReactContext context, ViewManager manager, Object... props) {
        T view = (T) manager.createView(context, null);
        WritableMap map = Arguments.createMap();
        // Props come in name, value pairs, so an odd count fails on props[i + 1]. Numbers are
        // always put as doubles, so 1 arrives as 1.0.
        for (int i = 0; i < props.length; i += 2) {
            String name = (String) props[i];
            Object value = props[i + 1];
            if (value instanceof String) {
                map.putString(name, (String) value);
            } else if (value instanceof Boolean) {
                map.putBoolean(name, (Boolean) value);
            } else if (value instanceof Number) {
                map.putDouble(name, ((Number) value).doubleValue());
            } else {
                // Any other value type must be a WritableMap, or the cast throws.
                map.putMap(name, (WritableMap) value);
            }
        }
        manager.updateProperties(view, new ReactStylesDiffMap(map));
        return view;
    }
}
