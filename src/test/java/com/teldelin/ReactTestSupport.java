package com.teldelin;

import android.app.Activity;
import android.os.Looper;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JavaScriptHost;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ReactChoreographer;
import com.facebook.react.uimanager.ViewManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Starts a React context on an activity through the JavaScript stand-in, with the modules a test names. */
public final class ReactTestSupport {

    /**
     * Builds a test's native modules from the context the package is given.
     */
    public interface Modules {
        NativeModule[] create(ReactApplicationContext context);
    }

    private ReactTestSupport() {
    }

    public static JavaScriptHost start(Activity activity, final Modules modules) {
        // The package adds only the named modules, with no JavaScript modules and no view
        // managers.
        return JavaScriptHost.of(JavaScriptHost.start(activity, new ReactPackage() {
            @Override
            public List<NativeModule> createNativeModules(ReactApplicationContext context) {
                // The list is fixed-size and backed by the returned array.
                return Arrays.asList(modules.create(context));
            }

            @Override
            public List<Class<? extends JavaScriptModule>> createJSModules() {
                return Collections.emptyList();
            }

            @Override
            public List<ViewManager> createViewManagers(ReactApplicationContext context) {
                return Collections.emptyList();
            }
        }));
    }

    /**
     * Launches MainActivity (create, start, resume) as a phone does; Robolectric's package has no native library
     * folder, which React Native's SoLoader reads, so it gets the build's.
     */
    public static ActivityController<MainActivity> launch() {
        return launch(MainActivity.class);
    }

    public static <T extends MainActivity> ActivityController<T> launch(Class<T> activity) {
        // Set before setup() so the folder is in place as the activity starts; the path is
        // relative to the working directory, so tests run from the module root.
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir =
                new File("target/native").getAbsolutePath();
        return Robolectric.buildActivity(activity).setup();
    }

    /**
     * Makes the React context with BasicReactPackage and TeldelinReactPackage the launched MainActivity's instance
     * manager's, as the start does.
     */
    public static JavaScriptHost attach(MainActivity activity) throws ReflectiveOperationException {
        // Paused and reset first, so the ReactChoreographer made during the attach sits on this
        // test's Choreographer and its frames wait for the clock.
        pauseFrames();
        JavaScriptHost host = JavaScriptHost.of(JavaScriptHost.attach(activity.getMainReactInstanceManager(), activity,
                new BasicReactPackage(), new TeldelinReactPackage(activity)));
        // Runs what the attach queued on the main looper before the host is handed back.
        idle();
        return host;
    }

    /**
     * React Native's UI manager asks for every frame: frames come as the clock moves (ViewTestSupport.frames()).
     * React Native keeps one ReactChoreographer on the Choreographer it first saw; each test has a new one.
     */
    static void pauseFrames() {
        ShadowChoreographer.setPaused(true);
        // Clearing the kept instance makes React Native build a new ReactChoreographer; without it
        // an earlier test's one would be kept.
        ReflectionHelpers.setStaticField(ReactChoreographer.class, "sInstance", null);
    }

    /** Runs what is queued on the main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
