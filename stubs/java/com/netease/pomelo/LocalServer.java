// Stand-in for the app's pomelo chat server (not to be had): a small pomelo server on 127.0.0.1 speaking the same
// package and message protocol as Client. It answers the handshake (heartbeat 30 s) and heartbeats, answers each
// request with the answer set for its route or else echoes the request body, records notifies, pushes to every
// connected client, and closes.
package com.netease.pomelo;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class LocalServer {

    private final ServerSocket mServerSocket;
    private final List<Socket> mSessions = new CopyOnWriteArrayList<>();
    private final Map<String, String> mAnswers = new ConcurrentHashMap<>();
    private final LinkedBlockingQueue<String[]> mNotifies = new LinkedBlockingQueue<>();

    /** Listens on 127.0.0.1 at the port (0: any free port). */
    public LocalServer(int port) throws IOException {
        mServerSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        final Socket socket = mServerSocket.accept();
                        Thread session = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                serve(socket);
                            }
                        }, "pomelo-session");
                        session.setDaemon(true);
                        session.start();
                    }
                } catch (IOException closed) {
                }
            }
        }, "pomelo-server");
        accept.setDaemon(true);
        accept.start();
    }

    public int getPort() {
        return mServerSocket.getLocalPort();
    }

    /** Sets the JSON body that answers requests to the route. */
    public void answer(String route, String json) {
        mAnswers.put(route, json);
    }

    /** The next notify received as {route, body}, waiting up to the time given; null if none came. */
    public String[] nextNotify(long millis) throws InterruptedException {
        return mNotifies.poll(millis, TimeUnit.MILLISECONDS);
    }

    /** Pushes a message on the route to every client that finished the handshake. */
    public void push(String route, String json) {
        byte[] message = Client.encodeMessage(Client.MSG_PUSH, 0, route, json.getBytes(Client.UTF8));
        for (Socket socket : mSessions) {
            write(socket, Client.PKG_DATA, message);
        }
    }

    /** Stops listening and closes every connection. */
    public void close() throws IOException {
        mServerSocket.close();
        for (Socket socket : mSessions) {
            socket.close();
        }
    }

    private void serve(Socket socket) {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            while (true) {
                int type = in.readUnsignedByte();
                byte[] body = Client.readBody(in);
                if (type == Client.PKG_HANDSHAKE) {
                    write(socket, Client.PKG_HANDSHAKE,
                            "{\"code\":200,\"sys\":{\"heartbeat\":30,\"dict\":{},\"protos\":{}},\"user\":{}}".getBytes(Client.UTF8));
                } else if (type == Client.PKG_HANDSHAKE_ACK) {
                    mSessions.add(socket);
                } else if (type == Client.PKG_HEARTBEAT) {
                    write(socket, Client.PKG_HEARTBEAT, new byte[0]);
                } else if (type == Client.PKG_DATA) {
                    Client.Message message = new Client.Message(body);
                    String json = new String(message.body, Client.UTF8);
                    if (message.type == Client.MSG_NOTIFY) {
                        mNotifies.add(new String[]{message.route, json});
                    } else if (message.type == Client.MSG_REQUEST) {
                        String answer = mAnswers.containsKey(message.route) ? mAnswers.get(message.route) : json;
                        write(socket, Client.PKG_DATA, Client.encodeMessage(Client.MSG_RESPONSE, message.id, null,
                                answer.getBytes(Client.UTF8)));
                    }
                }
            }
        } catch (IOException closed) {
            mSessions.remove(socket);
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static void write(Socket socket, int type, byte[] body) {
        synchronized (socket) {
            try {
                Client.writePackage(socket.getOutputStream(), type, body);
            } catch (IOException closed) {
            }
        }
    }
}
