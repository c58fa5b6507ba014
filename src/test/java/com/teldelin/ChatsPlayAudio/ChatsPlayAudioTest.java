/*
 * Robolectric test of the chat voice-message view. A simulated microphone tone is recorded to an
 * mp3, then the view is given the file through React props. The test checks the width event sent
 * to JavaScript, that the red wave is drawn, that playback follows the earpiece choice, and that a
 * replayed sound survives the first playback's end.
 */
package com.teldelin.ChatsPlayAudio;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.view.ViewGroup;

import com.facebook.react.bridge.JavaScriptHost;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.uimanager.DisplayMetricsHolder;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.teldelin.AudioPlayerManager;
import com.teldelin.ReactTestSupport;
import com.teldelin.voice.Mp3Recorder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatsPlayAudioTest {

    /** A microphone that hears a 440 Hz tone, in real time. */
    public static void toneOnMicrophone() {
        // Every read fills the buffer with 8000 × sin(2π·440·n/44100) for sample numbers n that
        // keep counting across calls, so the wave stays continuous.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            long mSample;

            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean isBlocking) {
                for (int i = 0; i < size; i++, mSample++) {
                    buffer[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * mSample / 44100));
                }
                try {
                    // Sleeps as long as the samples would take at 44100 Hz, so recording runs in
                    // real time. For example, a 4410-sample read blocks about 100 ms.
                    Thread.sleep(size * 1000L / 44100);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
    }

    @After
    public void tearDown() {
        // The source is global, so it is removed to keep the tone out of other tests.
        ShadowAudioRecord.clearSource();
    }

    /**
     * Reads arguments as key, value pairs. Strings, Booleans and null map to their own types and
     * anything else must be a Number stored as a double; an odd argument count throws.
     */
    private static ReactStylesDiffMap props(Object... keysAndValues) {
        WritableNativeMap map = new WritableNativeMap();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            Object value = keysAndValues[i + 1];
            if (value instanceof String) map.putString((String) keysAndValues[i], (String) value);
            else if (value instanceof Boolean) map.putBoolean((String) keysAndValues[i], (Boolean) value);
            else if (value == null) map.putNull((String) keysAndValues[i]);
            else map.putDouble((String) keysAndValues[i], ((Number) value).doubleValue());
        }
        return new ReactStylesDiffMap(map);
    }

    @Test
    public void recordedVoicePlaysWithItsWaveThroughTheChosenSpeaker() throws Exception {
        final Activity activity = Robolectric.setupActivity(Activity.class);
        DisplayMetricsHolder.setWindowDisplayMetrics(activity.getResources().getDisplayMetrics()); // as ReactInstanceManager does
        // A one-element array lets the anonymous Modules store the context that start creates.
        final ReactApplicationContext[] context = new ReactApplicationContext[1];
        JavaScriptHost host = ReactTestSupport.start(activity, new ReactTestSupport.Modules() {
            @Override
            public NativeModule[] create(ReactApplicationContext ctx) {
                context[0] = ctx;
                return new NativeModule[]{new AudioPlayerManager(ctx)};
            }
        });
        toneOnMicrophone();
        File mp3 = new File(activity.getFilesDir(), "voice.mp3");
        Mp3Recorder recorder = new Mp3Recorder(mp3);
        assertTrue(recorder.start());
        // Half a second of the 8000-amplitude tone should lift the recorder's volume above 1000.
        Thread.sleep(500);
        assertTrue(recorder.getVolume() > 1000);
        recorder.stop();
        // Every data source is reported as 1500 ms long with no preparation delay; the replay
        // check below relies on that length.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                return new ShadowMediaPlayer.MediaInfo(1500, 0);
            }
        });

        ChatsPlayAudioManager manager = new ChatsPlayAudioManager(context[0]);
        ChatsAudioLayout view = manager.createView(new ThemedReactContext(context[0], activity), null);
        view.setId(7);
        activity.setContentView(view, new ViewGroup.LayoutParams(400, 60));
        manager.updateProperties(view, props("soundURL", mp3.getPath(), "maxWidth", 100, "waveColor", "#FF0000",
                "waveBgColor", "#00FF00", "play", false));
        ReactTestSupport.idle();
        // Takes the third element of the first onRenderWidth call as the event payload.
        ReadableMap event = (ReadableMap) host.getEvents("onRenderWidth").get(0)[2];
        assertTrue(event.getDouble("width") > 100);

        // the wave drawn from the mp3's frames
        int red = 0;
        // The wave appears some time after the props are set, so the test polls up to 200 × 20 ms
        // = 4 s. Each round redraws and counts pure-red pixels on row 30, the middle of the
        // 60-pixel view; masking off alpha lets only the RGB be compared.
        for (int i = 0; i < 200 && red == 0; i++) {
            Thread.sleep(20);
            Bitmap bitmap = Bitmap.createBitmap(400, 60, Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            for (int x = 0; x < 400; x++) {
                red += (bitmap.getPixel(x, 30) & 0xFFFFFF) == 0xFF0000 ? 1 : 0; // the wave colour
            }
        }
        assertTrue(red > 10);

        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // false picks the earpiece, so playing must leave the speaker off in communication mode,
        // and stopping must turn the speaker back on.
        host.call("AudioPlayerManager", "setAudioSessionCategory", false); // earpiece
        manager.updateProperties(view, props("play", true));
        assertTrue(view.getIsPlaying());
        assertFalse(audioManager.isSpeakerphoneOn());
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager.getMode());
        manager.updateProperties(view, props("play", false));
        assertFalse(view.getIsPlaying());
        assertTrue(audioManager.isSpeakerphoneOn());

        // colour props reset by JavaScript; a sound started again while it plays
        manager.updateProperties(view, props("playBtnColor", null, "waveColor", null, "waveBgColor", null,
                "textColor", null));
        // The play button is the layout's first child.
        ChatsAudioPlayButton button = (ChatsAudioPlayButton) view.getChildAt(0);
        button.playSound();
        // 1000 ms is inside the 1500 ms reported length. After the second play and another 1000 ms
        // the first sound would have ended, so still playing means its end did not stop the
        // replay.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        button.playSound();
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS); // past the first one's end
        assertTrue(button.getIsPlaying());
        button.stopSound();
    }
}
