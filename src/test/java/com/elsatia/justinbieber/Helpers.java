package com.elsatia.justinbieber;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.elsatia.justinbieber.music.MusicService;

import com.elsatia.justinbieber.utils.Utils;
import com.elsatia.justinbieber.utils.YouTubeEndpoint;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** What the tests share: the stand-in server, and waiting for work off the main thread. */
public class Helpers {

    private static StubServer server;
    private static String brokenServer;

    /** Starts the stand-in server once and points the app's backend and YouTube API at it. */
    public static String useStubServer() throws Exception {
        if (server == null) server = new StubServer(0);
        Utils.backendUrl = server.url();
        YouTubeEndpoint.rootUrl = server.url() + "/";
        return server.url();
    }

    /** A server whose every answer breaks off before the length it gives, so reading the body throws. */
    public static String brokenServer() throws IOException {
        if (brokenServer != null) return brokenServer;
        ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            while (true) {
                try (Socket client = socket.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
                    for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) { }
                    client.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 99\r\n\r\n{".getBytes(StandardCharsets.UTF_8));
                } catch (IOException e) {
                    return;
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
        return brokenServer = "http://127.0.0.1:" + socket.getLocalPort();
    }

    /** Runs the main looper until the condition holds, as background work posts back to it. */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    /** Plays the host's part in binding: MusicActivity's bindService gets this service's binder. */
    public static MusicService musicService() {
        MusicService service = Robolectric.buildService(MusicService.class).create().get();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicService.class),
                service.onBind(null));
        return service;
    }

    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
