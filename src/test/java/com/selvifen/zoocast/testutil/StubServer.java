package com.selvifen.zoocast.testutil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

/**
 * Starts the replacement backend (stubs/java/stubs/ZooCastStub) as a child process once per JVM, unless something
 * already answers on port 443 where the app's hosts resolve, and reaches its extra endpoints. The test JVM resolves the app's hosts through
 * stubs/hosts and trusts target/stub-keystore.p12 (surefire argLine).
 */
public final class StubServer {

    private static final String BASE = "https://media-api.example";
    private static boolean started;

    private StubServer() {
    }

    public static synchronized void ensureStarted() {
        if (started || accepts()) {
            started = true;
            return;
        }
        try {
            String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
            Process process = new ProcessBuilder(java, "-cp", "target/test-classes", "stubs.ZooCastStub",
                    "target/stub-keystore.p12", "443", "stubs/seed", address())
                    .redirectErrorStream(true)
                    .redirectOutput(new File("target/stub-server.log"))
                    .start();
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                process.destroy();
                try {
                    process.waitFor();
                } catch (InterruptedException ignored) {
                    // the JVM is exiting anyway
                }
            }));
            long deadline = System.currentTimeMillis() + 20_000;
            while (!accepts()) {
                if (!process.isAlive() || System.currentTimeMillis() > deadline) {
                    throw new IllegalStateException("stub server did not start, see target/stub-server.log");
                }
                Thread.sleep(200);
            }
            started = true;
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException("stub server did not start", e);
        }
    }

    /** Where the hosts file (jdk.net.hosts.file) points the app's hosts: 127.0.0.1 in stubs/hosts. */
    private static String address() {
        try {
            return java.net.InetAddress.getByName("media-api.example").getHostAddress();
        } catch (IOException e) {
            throw new IllegalStateException("media-api.example does not resolve; is jdk.net.hosts.file set?", e);
        }
    }

    private static boolean accepts() {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(address(), 443), 500);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** The last code the server "texted" to this phone, or null. */
    public static String lastVerifyCode(String phone) {
        Matcher m = Pattern.compile("\"data\":\"(\\d{6})\"").matcher(get("/stub/verifyCode?phone=" + enc(phone)));
        return m.find() ? m.group(1) : null;
    }

    /** The host answers a letter; videoId may be null for a title-only reply. */
    public static void reply(long letterId, String title, String videoId) {
        ok(get("/stub/reply?letterId=" + letterId + "&title=" + enc(title)
                + (videoId != null ? "&videoId=" + enc(videoId) : "")));
    }

    /** The seconds of listening the server has taken reports of for this user (getUserInfo's totalListenDuration). */
    public static long listened(long userId) {
        Matcher m = Pattern.compile("\"totalListenDuration\":(\\d+)").matcher(get("/api/zoocast/users/getUserInfo?userId=" + userId));
        return m.find() ? Long.parseLong(m.group(1)) : -1;
    }

    /** Waits until the server has taken a watch report beyond the seconds it had; the app reports on a thread of its own. */
    public static void awaitWatchReport(long userId, long listenedBefore) {
        long deadline = System.currentTimeMillis() + 60_000;
        while (listened(userId) == listenedBefore) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("the server took no watch report");
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A watch of a seeded video (1-12 host 1's, 13-16 host 2's, 17-19 host 3's) as another phone of the user reports it. */
    public static void watched(long userId, int videoId) {
        int anchorId = videoId <= 12 ? 1 : videoId <= 16 ? 2 : 3;
        ok(get("/api/zoocast/video/watch/report?userId=" + userId + "&videoId=" + videoId + "&anchorId=" + anchorId
                + "&watchDuration=5&watched=true"));
    }

    public static void releaseVersion(String version) {
        ok(get("/stub/release?version=" + enc(version)));
    }

    /** The whole answer of /stub/events: {"statusCode":..,"data":[event JSON as sent, ...]}. */
    public static String trackedEvents() {
        return get("/stub/events");
    }

    private static void ok(String body) {
        if (!body.contains("\"statusCode\":10000000")) {
            throw new IllegalStateException(body);
        }
    }

    private static String enc(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    private static String get(String pathAndQuery) {
        try {
            HttpsURLConnection connection = (HttpsURLConnection) new URL(BASE + pathAndQuery).openConnection();
            try (InputStream in = connection.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            throw new IllegalStateException(pathAndQuery, e);
        }
    }
}
