/*
 * Stand-in for the app server, which can't be had here: a small working replacement on the
 * JDK's HTTP server. It answers the minimum app version it was started with, records the login
 * and start reports it is sent, and keeps each user's uploaded profile list to serve it back.
 *
 * Run by hand:   java stubs/QnetServerStub.java PORT MIN_VERSION
 * In a test:     new QnetServerStub(0, 1).start(), then point the app's server address at
 *                127.0.0.1:getPort().
 */
package com.tencent.qnet.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class QnetServerStub {

    public final HttpServer server;
    private final int minVersion;
    /** The bodies of the reports received, in order. */
    public final List<String> loginReports = new CopyOnWriteArrayList<>();
    public final List<String> startReports = new CopyOnWriteArrayList<>();
    /** Each user's profile list, as a JSON array, as last uploaded. */
    public final Map<String, String> proposals = new ConcurrentHashMap<>();

    public QnetServerStub(int port, int minVersion) throws IOException {
        this.minVersion = minVersion;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/version", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                answer(ex, 200, "{\"minVersion\":" + QnetServerStub.this.minVersion + "}");
            }
        });
        server.createContext("/report/login", report(loginReports));
        server.createContext("/report/start", report(startReports));
        server.createContext("/proposals", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                String query = ex.getRequestURI().getRawQuery();
                if (query == null || !query.startsWith("user=")) {
                    answer(ex, 400, "{\"error\":\"user missing\"}");
                    return;
                }
                String user = URLDecoder.decode(query.substring(5), "UTF-8");
                if ("POST".equals(ex.getRequestMethod())) {
                    proposals.put(user, body(ex));
                    answer(ex, 200, "{}");
                } else {
                    answer(ex, 200, proposals.getOrDefault(user, "[]"));
                }
            }
        });
    }

    public QnetServerStub start() {
        server.start();
        return this;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private HttpHandler report(final List<String> into) {
        return new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                String body = body(ex);
                into.add(body);
                System.out.println("QnetServerStub " + ex.getRequestURI().getPath() + " " + body);
                answer(ex, 200, "{}");
            }
        };
    }

    private static String body(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        in.transferTo(data);
        return data.toString(StandardCharsets.UTF_8);
    }

    private static void answer(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }

    public static void main(String[] args) throws IOException {
        QnetServerStub stub = new QnetServerStub(Integer.parseInt(args[0]), Integer.parseInt(args[1])).start();
        System.out.println("QnetServerStub listening on 127.0.0.1:" + stub.getPort() + ", minimum version " + args[1]);
    }
}
