/*
 * Order matters here. launch completes create, start and resume before attach, because attach uses
 * the activity's React instance manager and runs the main looper itself. Only then are the host's
 * modules and view managers listed and the window drawn.
 */
package com.teldelin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.facebook.react.bridge.JavaScriptHost;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.uimanager.ViewManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start (README): MainActivity launched, the React context built on it through the JavaScript stand-in with
 * BasicReactPackage and TeldelinReactPackage; prints what it registered and writes a screenshot to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        // The native library folder is set inside launch, so the activity must be created through
        // it.
        MainActivity activity = ReactTestSupport.launch().get();
        JavaScriptHost host = ReactTestSupport.attach(activity);
        for (NativeModule module : host.getNativeModules()) {
            System.out.println("module       " + module.getName());
        }
        for (ViewManager viewManager : host.getViewManagers()) {
            System.out.println("view manager " + viewManager.getName());
        }
        View window = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's current size, so the window must already be laid out.
        Bitmap screenshot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screenshot));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The totals printed here are the sizes of the same two lists printed above.
        System.out.println(host.getNativeModules().size() + " modules, " + host.getViewManagers().size()
                + " view managers; screenshot: target/start.png");
    }
}
