// Stand-in for libpomelo2's Java binding com.netease.pomelo.Client (JNI over the native libpomelo2/libjpomelo, not
// served): the pomelo client protocol in plain Java over a TCP socket, with the members WSManager calls. Packages:
// 1 handshake, 2 handshake ack, 3 heartbeat, 4 data, 5 kick (type byte, 3-byte length, body); messages in data
// packages: request/notify/response/push with a varint id and an uncompressed route, JSON bodies. Codes, states and
// events have libpomelo2's values. TLS is not spoken (the local server stand-in has no certificate).
package com.netease.pomelo;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Client {

    public static final int PC_RC_OK = 0;
    public static final int PC_RC_TIMEOUT = -2;
    public static final int PC_RC_INVALID_STATE = -9;
    public static final int PC_RC_RESET = -11;

    public static final int PC_ST_INVALID = -1;
    public static final int PC_ST_NOT_INITED = 0;
    public static final int PC_ST_INITED = 1;
    public static final int PC_ST_CONNECTING = 2;
    public static final int PC_ST_CONNECTED = 3;

    public static final int PC_EV_USER_DEFINED_PUSH = 0;
    public static final int PC_EV_CONNECTED = 1;
    public static final int PC_EV_CONNECT_ERROR = 2;
    public static final int PC_EV_DISCONNECT = 4;
    public static final int PC_EV_KICKED_BY_SERVER = 5;
    public static final int PC_EV_UNEXPECTED_DISCONNECT = 6;

    static final int PKG_HANDSHAKE = 1;
    static final int PKG_HANDSHAKE_ACK = 2;
    static final int PKG_HEARTBEAT = 3;
    static final int PKG_DATA = 4;
    static final int PKG_KICK = 5;
    static final int MSG_REQUEST = 0;
    static final int MSG_NOTIFY = 1;
    static final int MSG_RESPONSE = 2;
    static final int MSG_PUSH = 3;
    static final Charset UTF8 = Charset.forName("UTF-8");

    private static final String[] EV_NAMES = {"USER_DEFINED_PUSH", "CONNECTED", "CONNECT_ERROR", "CONNECT_FAILED",
            "DISCONNECT", "KICKED_BY_SERVER", "UNEXPECTED_DISCONNECT", "PROTO_ERROR"};
    private static final String[] RC_NAMES = {"OK", "ERROR", "TIMEOUT", "INVALID_JSON", "INVALID_ARG", "NO_TRANS",
            "INVALID_THREAD", "TRANS_ERROR", "INVALID_ROUTE", "INVALID_STATE", "NOT_FOUND", "RESET", "SERVER_ERROR",
            "UV_ERROR", "NO_SUCH_FILE"};
    private static final Pattern HEARTBEAT = Pattern.compile("\"heartbeat\"\\s*:\\s*(\\d+)");

    public interface LocalStorage {
        int write(String data);

        String read();
    }

    public interface EventHandler {
        void handle(int ev_type, String info, byte[] msg);
    }

    public interface RequestCallback {
        void handle(int rc, byte[] resp);
    }

    public interface NotifyCallback {
        void handle(int rc);
    }

    private int mState = PC_ST_NOT_INITED;
    private Socket mSocket;
    private OutputStream mOut;
    private int mNextHandlerId = 1;
    private int mNextRequestId = 1;
    private final Map<Integer, EventHandler> mHandlers = new LinkedHashMap<>();
    private final Map<Integer, RequestCallback> mRequests = new HashMap<>();
    private final Timer mTimer = new Timer("pomelo-timer", true);
    private TimerTask mHeartbeat;

    /**
     * The log level and CA file and path are ignored, since no TLS is spoken here; libpomelo2 uses
     * the CA settings to verify TLS servers.
     */
    public static int libInit(int logLevel, String caFile, String caPath) {
        return PC_RC_OK;
    }

    public static String evToStr(int ev) {
        return ev >= 0 && ev < EV_NAMES.length ? EV_NAMES[ev] : "UNKNOWN";
    }

    public static String rcToStr(int rc) {
        return rc <= 0 && -rc < RC_NAMES.length ? RC_NAMES[-rc] : "UNKNOWN";
    }

    /**
     * None of the three arguments has any effect. Events and responses arrive on this class's own
     * background threads, whereas libpomelo2 with polling enabled queues them until the client is
     * polled.
     */
    public synchronized int init(boolean enableTLS, boolean enablePolling, LocalStorage storage) {
        mState = PC_ST_INITED;
        return PC_RC_OK;
    }

    /** Connects in the background; CONNECTED follows the handshake, CONNECT_ERROR a failure. */
    public synchronized int connect(final String host, final int port) {
        if (mState != PC_ST_INITED) {
            return PC_RC_INVALID_STATE;
        }
        mState = PC_ST_CONNECTING;
        new Thread(new Runnable() {
            @Override
            public void run() {
                connectAndRead(host, port);
            }
        }, "pomelo-client").start();
        return PC_RC_OK;
    }

    private void connectAndRead(String host, int port) {
        Socket socket = null;
        DataInputStream in;
        try {
            socket = new Socket(host, port);
            in = new DataInputStream(socket.getInputStream());
            synchronized (this) {
                if (mState != PC_ST_CONNECTING) {
                    socket.close();
                    return;
                }
                mSocket = socket;
                mOut = socket.getOutputStream();
                send(PKG_HANDSHAKE, "{\"sys\":{\"type\":\"java\",\"version\":\"0.1\"},\"user\":{}}".getBytes(UTF8));
            }
            int type = in.readUnsignedByte();
            String handshake = new String(readBody(in), UTF8);
            if (type != PKG_HANDSHAKE || !handshake.contains("\"code\":200")) {
                throw new IOException("handshake refused: " + handshake);
            }
            Matcher heartbeat = HEARTBEAT.matcher(handshake);
            int interval = heartbeat.find() ? Integer.parseInt(heartbeat.group(1)) : 0;
            synchronized (this) {
                send(PKG_HANDSHAKE_ACK, new byte[0]);
                mState = PC_ST_CONNECTED;
                if (interval > 0) {
                    socket.setSoTimeout(interval * 2000);
                    mHeartbeat = new TimerTask() {
                        @Override
                        public void run() {
                            synchronized (Client.this) {
                                send(PKG_HEARTBEAT, new byte[0]);
                            }
                        }
                    };
                    mTimer.schedule(mHeartbeat, interval * 1000L, interval * 1000L);
                }
            }
            fire(PC_EV_CONNECTED, null, null);
        } catch (IOException e) {
            close(socket, PC_ST_CONNECTING, PC_EV_CONNECT_ERROR, e.getMessage());
            return;
        }
        try {
            while (true) {
                int type = in.readUnsignedByte();
                byte[] body = readBody(in);
                if (type == PKG_KICK) {
                    close(socket, PC_ST_CONNECTED, PC_EV_KICKED_BY_SERVER, new String(body, UTF8));
                    return;
                } else if (type == PKG_DATA) {
                    onMessage(body);
                }
            }
        } catch (SocketTimeoutException e) {
            close(socket, PC_ST_CONNECTED, PC_EV_UNEXPECTED_DISCONNECT, "heartbeat timeout");
        } catch (IOException e) {
            close(socket, PC_ST_CONNECTED, PC_EV_UNEXPECTED_DISCONNECT, "connection closed");
        }
    }

    /** Reads a package's body: the 3-byte big-endian length, then that many bytes. */
    static byte[] readBody(DataInputStream in) throws IOException {
        byte[] body = new byte[(in.readUnsignedByte() << 16) | (in.readUnsignedByte() << 8) | in.readUnsignedByte()];
        in.readFully(body);
        return body;
    }

    /** A decoded message: type, id (requests and responses), route (the others), body. */
    static class Message {
        int type;
        int id;
        String route;
        byte[] body;

        Message(byte[] data) {
            type = (data[0] >> 1) & 0x7;
            int offset = 1;
            if (type == MSG_REQUEST || type == MSG_RESPONSE) {
                for (int shift = 0; ; shift += 7) {
                    int b = data[offset++] & 0xff;
                    id |= (b & 0x7f) << shift;
                    if (b < 128) {
                        break;
                    }
                }
            }
            if (type != MSG_RESPONSE) {
                int length = data[offset++] & 0xff;
                route = new String(data, offset, length, UTF8);
                offset += length;
            }
            body = new byte[data.length - offset];
            System.arraycopy(data, offset, body, 0, body.length);
        }
    }

    private void onMessage(byte[] data) {
        Message message = new Message(data);
        if (message.type == MSG_PUSH) {
            fire(PC_EV_USER_DEFINED_PUSH, message.route, message.body);
        } else if (message.type == MSG_RESPONSE) {
            RequestCallback callback;
            synchronized (this) {
                callback = mRequests.remove(message.id);
            }
            if (callback != null) {
                callback.handle(PC_RC_OK, message.body);
            }
        }
    }

    private void close(Socket socket, int fromState, int event, String info) {
        Map<Integer, RequestCallback> pending;
        synchronized (this) {
            if (mSocket != socket || mState != fromState) {
                return; // already disconnected or destroyed
            }
            shutdown();
            mSocket = null;
            mState = PC_ST_INITED;
            pending = new HashMap<>(mRequests);
            mRequests.clear();
        }
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
        for (RequestCallback callback : pending.values()) {
            callback.handle(PC_RC_RESET, null);
        }
        fire(event, info, null);
    }

    private void shutdown() {
        if (mHeartbeat != null) {
            mHeartbeat.cancel();
            mHeartbeat = null;
        }
        if (mSocket != null) {
            try {
                mSocket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void fire(int event, String info, byte[] msg) {
        EventHandler[] handlers;
        synchronized (this) {
            handlers = mHandlers.values().toArray(new EventHandler[0]);
        }
        for (EventHandler handler : handlers) {
            handler.handle(event, info, msg);
        }
    }

    private void send(int type, byte[] body) {
        try {
            writePackage(mOut, type, body);
        } catch (IOException e) {
            shutdown(); // the reading thread sees the closed socket and reports the disconnect
        }
    }

    static void writePackage(OutputStream out, int type, byte[] body) throws IOException {
        byte[] pkg = new byte[4 + body.length];
        pkg[0] = (byte) type;
        pkg[1] = (byte) (body.length >> 16);
        pkg[2] = (byte) (body.length >> 8);
        pkg[3] = (byte) body.length;
        System.arraycopy(body, 0, pkg, 4, body.length);
        out.write(pkg);
        out.flush();
    }

    static byte[] encodeMessage(int type, int id, String route, byte[] body) {
        byte[] routeBytes = route == null ? new byte[0] : route.getBytes(UTF8);
        byte[] head = new byte[1 + 5 + 1 + routeBytes.length];
        int offset = 0;
        head[offset++] = (byte) (type << 1);
        if (type == MSG_REQUEST || type == MSG_RESPONSE) {
            do {
                head[offset++] = (byte) ((id & 0x7f) | (id >= 128 ? 0x80 : 0));
                id >>>= 7;
            } while (id != 0);
        }
        if (type != MSG_RESPONSE) {
            head[offset++] = (byte) routeBytes.length;
            System.arraycopy(routeBytes, 0, head, offset, routeBytes.length);
            offset += routeBytes.length;
        }
        byte[] message = new byte[offset + body.length];
        System.arraycopy(head, 0, message, 0, offset);
        System.arraycopy(body, 0, message, offset, body.length);
        return message;
    }

    public synchronized int disconnect() {
        if (mState != PC_ST_CONNECTED && mState != PC_ST_CONNECTING) {
            return PC_RC_INVALID_STATE;
        }
        final Socket socket = mSocket;
        final int state = mState;
        new Thread(new Runnable() {
            @Override
            public void run() {
                close(socket, state, PC_EV_DISCONNECT, null);
            }
        }).start();
        return PC_RC_OK;
    }

    public synchronized int destroy() {
        shutdown();
        mState = PC_ST_INVALID;
        mSocket = null;
        mHandlers.clear();
        mRequests.clear();
        mTimer.cancel();
        return PC_RC_OK;
    }

    public synchronized int state() {
        return mState;
    }

    public synchronized int addEventHandler(EventHandler handler) {
        mHandlers.put(mNextHandlerId, handler);
        return mNextHandlerId++;
    }

    public synchronized void rmEventHandler(int handlerId) {
        mHandlers.remove(handlerId);
    }

    /** Sends a request; the callback gets the response body, or a code and null on timeout (seconds) or reset. */
    public int request(String route, byte[] msg, int timeout, RequestCallback callback) {
        final int id;
        synchronized (this) {
            if (mState != PC_ST_CONNECTED) {
                id = -1;
            } else {
                id = mNextRequestId++;
                mRequests.put(id, callback);
                send(PKG_DATA, encodeMessage(MSG_REQUEST, id, route, msg));
                mTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        RequestCallback expired;
                        synchronized (Client.this) {
                            expired = mRequests.remove(id);
                        }
                        if (expired != null) {
                            expired.handle(PC_RC_TIMEOUT, null);
                        }
                    }
                }, timeout * 1000L);
            }
        }
        if (id == -1) {
            callback.handle(PC_RC_INVALID_STATE, null);
            return PC_RC_INVALID_STATE;
        }
        return PC_RC_OK;
    }

    public int notify(String route, byte[] msg, int timeout, NotifyCallback callback) {
        int rc;
        synchronized (this) {
            rc = mState == PC_ST_CONNECTED ? PC_RC_OK : PC_RC_INVALID_STATE;
            if (rc == PC_RC_OK) {
                send(PKG_DATA, encodeMessage(MSG_NOTIFY, 0, route, msg));
            }
        }
        // The callback runs at once on the caller's thread with the state check's result, and
        // timeout is ignored; libpomelo2 calls it later, once the notify has been written or has
        // timed out.
        callback.handle(rc);
        return rc;
    }
}
