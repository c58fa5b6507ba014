// Stand-in for the Aliyun OSS service (the app's buckets can't be reached here): a small HTTP server on 127.0.0.1,
// used as the HTTP proxy (system properties http.proxyHost/http.proxyPort, which the SDK's OkHttp follows when no
// proxy is configured), so the SDK's own requests to http://bucket.endpoint/key arrive here unchanged. It answers
// what OssFileManager's calls send: object exists (HEAD), get, put and multipart upload (initiate, upload part,
// complete). Objects are files under a root folder; requests for other hosts get 404. Plain sockets, one request a
// connection: the SDK reads headers by their exact names ("Content-Type"), which the JDK's HttpServer would change.
package com.alibaba.sdk.android.oss;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LocalOssServer {

    private final File mRoot;
    private final ServerSocket mSocket;
    private final List<String> mRequests = Collections.synchronizedList(new ArrayList<String>());

    public LocalOssServer(File root) throws IOException {
        mRoot = root;
        mSocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread() {
            @Override
            public void run() {
                while (!mSocket.isClosed()) {
                    try {
                        final Socket socket = mSocket.accept();
                        new Thread() {
                            @Override
                            public void run() {
                                serve(socket);
                            }
                        }.start();
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        };
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return mSocket.getLocalPort();
    }

    /** The file that holds an object. */
    public File objectFile(String bucket, String key) {
        return new File(new File(mRoot, bucket), key);
    }

    /** Each OSS request so far as "METHOD /bucket/key?query". */
    public List<String> getRequests() {
        synchronized (mRequests) {
            return new ArrayList<>(mRequests);
        }
    }

    public void stop() {
        try {
            mSocket.close();
        } catch (IOException ignored) {
        }
    }

    private void serve(Socket socket) {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            String[] line = readLine(in).split(" ");
            Map<String, String> headers = new HashMap<>();
            for (String h = readLine(in); !h.isEmpty(); h = readLine(in)) {
                headers.put(h.substring(0, h.indexOf(':')).trim().toLowerCase(), h.substring(h.indexOf(':') + 1).trim());
            }
            byte[] body = new byte[headers.containsKey("content-length")
                    ? Integer.parseInt(headers.get("content-length")) : 0];
            in.readFully(body);
            handle(line[0], URI.create(line[1]), headers.get("host"), body, socket.getOutputStream());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void handle(String method, URI uri, String host, byte[] body, OutputStream out) throws Exception {
        // Only the Host and Content-Length headers are used, so no request signature is checked;
        // OSS refuses an unsigned or wrongly signed request with 403.
        if (host == null || !host.contains(".oss-")) {
            respond(out, 404, null, null);
            return;
        }
        String bucket = host.substring(0, host.indexOf('.'));
        String key = URLDecoder.decode(uri.getRawPath(), "UTF-8").substring(1);
        String query = uri.getRawQuery();
        mRequests.add(method + " /" + bucket + "/" + key + (query == null ? "" : "?" + query));
        Map<String, String> params = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        File object = objectFile(bucket, key);
        File uploads = new File(mRoot, ".uploads");
        if (method.equals("POST") && params.containsKey("uploads")) {
            String uploadId = UUID.randomUUID().toString().replace("-", "");
            new File(uploads, uploadId).mkdirs();
            respond(out, 200, null, xml("<InitiateMultipartUploadResult><Bucket>" + bucket + "</Bucket><Key>" + key
                    + "</Key><UploadId>" + uploadId + "</UploadId></InitiateMultipartUploadResult>"));
        } else if (method.equals("PUT") && params.containsKey("uploadId")) {
            // Any uploadId is accepted, and save creates its folder on demand; OSS answers an
            // upload ID it never issued with NoSuchUpload.
            File part = new File(new File(uploads, params.get("uploadId")), params.get("partNumber"));
            respond(out, 200, save(body, part), null);
        } else if (method.equals("POST") && params.containsKey("uploadId")) {
            File dir = new File(uploads, params.get("uploadId"));
            ByteArrayOutputStream whole = new ByteArrayOutputStream();
            Matcher numbers = Pattern.compile("<PartNumber>(\\d+)</PartNumber>").matcher(new String(body, "UTF-8"));
            while (numbers.find()) {
                // Parts are joined in the order the request lists them. A listed part that was
                // never uploaded makes readAllBytes throw, and serve then closes the socket with
                // no reply, where OSS answers InvalidPart. Part files stay on disk afterwards.
                whole.write(Files.readAllBytes(new File(dir, numbers.group(1)).toPath()));
            }
            String etag = save(whole.toByteArray(), object);
            respond(out, 200, null, xml("<CompleteMultipartUploadResult><Location>/" + key + "</Location><Bucket>"
                    + bucket + "</Bucket><Key>" + key + "</Key><ETag>" + etag + "</ETag></CompleteMultipartUploadResult>"));
        } else if (method.equals("PUT")) {
            respond(out, 200, save(body, object), null);
        } else if (!object.isFile()) {
            respond(out, 404, null, method.equals("HEAD") ? null : xml("<Error><Code>NoSuchKey</Code><Message>The "
                    + "specified key does not exist.</Message><Key>" + key + "</Key></Error>"));
        } else if (method.equals("HEAD")) {
            // This HEAD reply sends Content-Length 0 and no ETag, while OSS's HEAD gives the
            // object's size and ETag.
            respond(out, 200, null, null);
        } else {
            // The whole object is always sent, with no ETag, and any Range header is ignored,
            // unlike OSS, which serves byte ranges.
            out.write(("HTTP/1.1 200 OK\r\nx-oss-request-id: " + UUID.randomUUID() + "\r\nContent-Type: "
                    + "application/octet-stream\r\nContent-Length: " + object.length() + "\r\nConnection: close\r\n\r\n")
                    .getBytes("UTF-8"));
            out.write(Files.readAllBytes(object.toPath()));
        }
    }

    private static byte[] xml(String xml) throws IOException {
        return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + xml).getBytes("UTF-8");
    }

    private static void respond(OutputStream out, int code, String etag, byte[] xml) throws IOException {
        StringBuilder head = new StringBuilder("HTTP/1.1 " + code + (code == 200 ? " OK" : " Not Found") + "\r\n");
        head.append("x-oss-request-id: ").append(UUID.randomUUID()).append("\r\n");
        if (etag != null) {
            head.append("ETag: ").append(etag).append("\r\n");
        }
        if (xml != null) {
            head.append("Content-Type: application/xml\r\n");
        }
        head.append("Content-Length: ").append(xml == null ? 0 : xml.length).append("\r\nConnection: close\r\n\r\n");
        out.write(head.toString().getBytes("UTF-8"));
        if (xml != null) {
            out.write(xml);
        }
        out.flush();
    }

    /** Writes the data to the file and returns its quoted MD5 in hex, as OSS gives an ETag. */
    private static String save(byte[] data, File file) throws Exception {
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        StringBuilder hex = new StringBuilder("\"");
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            hex.append(String.format("%02X", b));
        }
        return hex.append('"').toString();
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString("UTF-8");
    }
}
