/*
 * Every public call goes through request. It builds an http URL from the stored server address,
 * putting in the first resolved IP when QNET_SERVER_IP holds a lookup of that same host, and
 * returns the body only for HTTP 200. Most callers fold failures into 0 or false, while the
 * proposal calls let the IOException through.
 */
package com.tencent.qnet.global;

import com.tencent.qnet.common.SystemUtil;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Talks to the app server, plain HTTP and JSON, at the "host:port" that GlobalSettings holds.
 * Every call blocks: callers run it off the UI thread.
 */
public class ServerHelper {

    private static final int CONNECT_TIMEOUT_MS = 3000;
    private static final int READ_TIMEOUT_MS = 5000;

    /** The server host's addresses, as getIPArrFromHost last resolved them. */
    public static String[] QNET_SERVER_IP;
    /**
     * The host whose lookup last succeeded. request compares it with the current setting, so a
     * changed server address is not reached at an old IP.
     */
    private static String s_resolvedHost;

    /**
     * Resolves the server's host, named by the setting, to its addresses; null when it does not
     * resolve.
     */
    public static String[] getIPArrFromHost() {
        String host = hostAndPort()[0];
        try {
            InetAddress[] addresses = InetAddress.getAllByName(host);
            String[] ips = new String[addresses.length];
            for (int i = 0; i < addresses.length; i++) {
                ips[i] = addresses[i].getHostAddress();
            }
            s_resolvedHost = host;
            return ips;
        } catch (Exception e) {
            // Any failure, unknown host included, gives null and leaves s_resolvedHost as it was.
            return null;
        }
    }

    /**
     * The lowest app versionCode that the server still serves; 0 when the query fails.
     */
    public static int getQnetMinVersion() {
        try {
            // Any failure, whether network or a body with no integer minVersion, gives 0.
            return new JSONObject(request("GET", "/version", null)).getInt("minVersion");
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Reports a login; true when the server took it.
     */
    public static boolean reportUserInfo(String username, String dateTime, String versionCode) {
        try {
            JSONObject json = new JSONObject();
            json.put("user", username);
            json.put("time", dateTime);
            json.put("version", versionCode);
            // The body is read and dropped; only an HTTP 200 counts as taken.
            request("POST", "/report/login", json.toString());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Reports that a test started with this profile.
     */
    public static void reportStartInfo(String profileName) {
        try {
            JSONObject json = new JSONObject();
            json.put("user", GlobalSettings.getInstance().getUserName());
            json.put("profile", profileName);
            request("POST", "/report/start", json.toString());
        } catch (Exception e) {
            // Failures are only printed; the caller learns nothing.
            e.printStackTrace();
        }
    }

    /**
     * The user's own profiles as the server holds them: a JSON array.
     */
    public static String downloadProposals(String user) throws IOException {
        // The user name is URL-encoded, so a space becomes "+".
        return request("GET", "/proposals?user=" + URLEncoder.encode(user, "UTF-8"), null);
    }

    /**
     * Replaces the user's own profiles on the server with this JSON array.
     */
    public static void uploadProposals(String user, String json) throws IOException {
        request("POST", "/proposals?user=" + URLEncoder.encode(user, "UTF-8"), json);
    }

    /** The setting's "host:port" split in two; port 80 when it names none. */
    private static String[] hostAndPort() {
        String address = GlobalSettings.getInstance().getServerAddress().trim();
        // Splits at the last colon: "host:8080" gives "host" and "8080".
        int colon = address.lastIndexOf(':');
        return colon < 0 ? new String[]{address, "80"}
                : new String[]{address.substring(0, colon), address.substring(colon + 1)};
    }

    /**
     * One request; the answer's body, or an IOException (a SocketTimeoutException when the
     * server took the connection and did not answer in time) for anything but HTTP 200.
     */
    private static String request(String method, String path, String body) throws IOException {
        String[] address = hostAndPort();
        String host = address[0];
        String[] ips = QNET_SERVER_IP;
        if (ips != null && ips.length > 0 && host.equals(s_resolvedHost)) {
            // An IPv6 literal must be bracketed in a URL, e.g. "[::1]".
            host = ips[0].contains(":") ? "[" + ips[0] + "]" : ips[0];
        }

        HttpURLConnection conn = (HttpURLConnection) new URL("http://" + host + ":" + address[1] + path).openConnection();
        try {
            // 3 s to connect and 5 s for each read, so a call blocks for some seconds at most
            // rather than hanging.
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            conn.setRequestMethod(method);
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream out = conn.getOutputStream();
                out.write(body.getBytes("UTF-8"));
                out.close();
            }
            // Any status other than 200, redirects and 204 included, becomes an IOException naming
            // the method, path and code.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(method + " " + path + ": HTTP " + conn.getResponseCode());
            }
            return SystemUtil.readAll(conn.getInputStream());
        } finally {
            // readAll has already closed the stream; disconnect then releases the connection.
            conn.disconnect();
        }
    }
}
