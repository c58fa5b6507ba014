/*
 * Tests of WSManager against a LocalServer on the loopback address. connect() starts the server
 * and the host, calls websocketInit and waits for the connected event. Server answers, pushes and
 * disconnects reach the test from other threads, so the awaitEvent and await helpers poll with
 * short sleeps and idle() calls until the expected event or callback appears. Each test builds its
 * own server and host, and tearDown closes any server a test started.
 */
package com.teldelin.WebSocket;

import android.app.Activity;

import com.facebook.react.bridge.JavaScriptHost;
import com.facebook.react.bridge.JavaScriptHost.JsFunction;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.netease.pomelo.LocalServer;
import com.teldelin.ReactTestSupport;
import com.teldelin.ShareActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class WSManagerTest {

    private LocalServer mServer;
    private JavaScriptHost mHost;

    private void start(final Activity activity) {
        mHost = ReactTestSupport.start(activity, new ReactTestSupport.Modules() {
            @Override
            public NativeModule[] create(ReactApplicationContext context) {
                return new NativeModule[]{new WSManager(context)};
            }
        });
    }

    /** Starts a server and connects to it through websocketInit. */
    private ReadableMap connect() throws Exception {
        // Port 0 lets the server take any free port; getPort() reports which one.
        mServer = new LocalServer(0);
        start(Robolectric.setupActivity(Activity.class));
        JsFunction callback = new JsFunction();
        mHost.call("WSManager", "websocketInit", "127.0.0.1", mServer.getPort(), callback);
        // websocketInit answers its callback during the call itself. The connected event comes
        // later and is awaited separately.
        assertNotNull(callback.last());
        return awaitEvent("TeldelinWebSocketConnected", 1);
    }

    /** Waits for the count-th event of that name and gives its body. */
    private ReadableMap awaitEvent(String name, int count) throws InterruptedException {
        // The loop polls up to 500 times with 10 ms sleeps, which allows about five seconds before
        // the test fails.
        for (int i = 0; i < 500; i++) {
            ReactTestSupport.idle();
            List<Object[]> events = mHost.getEvents(name);
            if (events.size() >= count) {
                // count starts at 1, so a count of 2 returns the second event of that name. The
                // event body sits at index 1 of the recorded array.
                return (ReadableMap) events.get(count - 1)[1];
            }
            Thread.sleep(10);
        }
        fail("no " + name);
        return null;
    }

    private List<Object> await(JsFunction callback) throws InterruptedException {
        // The loop stops as soon as the callback has been called. If no call comes within about
        // five seconds, it returns null.
        for (int i = 0; i < 500 && callback.last() == null; i++) {
            Thread.sleep(10);
            ReactTestSupport.idle();
        }
        return callback.last();
    }

    private JsFunction call(String method, Object... args) {
        JsFunction callback = new JsFunction();
        // copyOf makes the array one slot longer, so the callback goes in as the last argument
        // after the caller's own arguments.
        Object[] all = Arrays.copyOf(args, args.length + 1);
        all[args.length] = callback;
        mHost.call("WSManager", method, all);
        return callback;
    }

    @After
    public void tearDown() throws Exception {
        // mServer is null in the test that never starts a server.
        if (mServer != null) {
            mServer.close();
        }
    }

    @Test
    public void initConnectsAndEmitsConnected() throws Exception {
        ReadableMap event = connect();
        assertEquals(1, event.getInt("code"));
        assertEquals("CONNECTED", event.getString("message"));
    }

    @Test
    public void requestExAnswersWithTheServersResponse() throws Exception {
        connect();
        // answer sets the response the server will send for that route.
        mServer.answer("connector.entryHandler.enter", "{\"code\":200,\"users\":[\"李雷\"]}");
        List<Object> result = await(call("websocketRequestEx", "connector.entryHandler.enter", "{\"uid\":\"7\"}"));
        // The raw response JSON comes back unchanged as the second callback argument, with no
        // error.
        assertEquals(Arrays.<Object>asList(null, "{\"code\":200,\"users\":[\"李雷\"]}"), result);
    }

    @Test
    public void notifyReachesTheServer() throws Exception {
        connect();
        mHost.call("WSManager", "websocketNotify", "chat.chatHandler.read", "{\"msgId\":\"中文\"}");
        // nextNotify waits up to 5000 ms and returns the route and the body the server received.
        String[] notify = mServer.nextNotify(5000);
        assertEquals(Arrays.asList("chat.chatHandler.read", "{\"msgId\":\"中文\"}"), Arrays.asList(notify));
    }

    @Test
    public void pushArrivesAsReceiveMessage() throws Exception {
        connect();
        mServer.push("onChat", "{\"content\":\"你好\"}");
        ReadableMap event = awaitEvent("TeldelinReceiveMessage", 1);
        assertEquals("{\"content\":\"你好\"}", event.getString("message"));
        // A server push reaches JavaScript as a TeldelinReceiveMessage event whose message is the
        // push body and whose code is 0.
        assertEquals(0, event.getInt("code"));
    }

    @Test
    public void getStateGivesTheClientsState() throws Exception {
        connect();
        // The state must be 3 once connected. The other tests expect 1 after a disconnect and -1
        // when there is no client.
        assertEquals(3, ((Number) call("websocketGetState").last().get(1)).intValue());
    }

    @Test
    public void disconnectEmitsDisconnect() throws Exception {
        connect();
        assertEquals("Success", call("websocketDisconnect").last().get(1));
        // An explicit disconnect reports code 4. The next test expects 6 when the server closes
        // and 2 when a connect fails.
        assertEquals(4, awaitEvent("TeldelinWebSocketDisconnect", 1).getInt("code"));
        assertEquals(1, ((Number) call("websocketGetState").last().get(1)).intValue());
    }

    @Test
    public void serverClosingOrRefusingEmitsDisconnect() throws Exception {
        connect();
        mServer.close();
        assertEquals(6, awaitEvent("TeldelinWebSocketDisconnect", 1).getInt("code"));
        // reconnecting to the closed server fails with a connect error
        call("websocketConnectOnly", "127.0.0.1", mServer.getPort());
        // The count is 2 because the first disconnect event, from the server closing, is already
        // recorded.
        assertEquals(2, awaitEvent("TeldelinWebSocketDisconnect", 2).getInt("code"));
        List<Object> result = await(call("websocketRequestEx", "connector.entryHandler.enter", "{}"));
        // After the failed reconnect, a request answers 1.0 and "Get Null"; the number comes back
        // as a double.
        assertEquals(Arrays.<Object>asList(1.0, "Get Null"), result);
    }

    @Test
    public void withNoClientRequestAnswersMinusOne() {
        // websocketInit is never called, so there is no client and every method answers straight
        // away.
        start(Robolectric.setupActivity(Activity.class));
        assertEquals(-1, ((Number) call("websocketRequestEx", "connector.entryHandler.enter", "{}").last().get(1)).intValue());
        assertEquals(-1, ((Number) call("websocketGetState").last().get(1)).intValue());
        assertEquals("Failed", call("websocketDisconnect").last().get(1));
    }

    @Test
    public void destroyingTheShareActivityTearsTheClientDown() throws Exception {
        mServer = new LocalServer(0);
        // ShareActivity is launched and its instance hosts the module, so destroying it must leave
        // no client and make the state -1.
        ActivityController<ShareActivity> controller = ReactTestSupport.launch(ShareActivity.class);
        start(controller.get());
        call("websocketInit", "127.0.0.1", mServer.getPort());
        awaitEvent("TeldelinWebSocketConnected", 1);
        controller.pause().stop().destroy();
        assertEquals(-1, ((Number) call("websocketGetState").last().get(1)).intValue());
    }
}
