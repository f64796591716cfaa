/*
 * Gives the tests a throwaway HTTP server on the loopback interface and a polling wait. The wait
 * runs the paused main looper between checks, so results that background threads post are
 * delivered.
 */
package com.Torravel.DjLaguDayakHaning;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.function.BooleanSupplier;

/** Test helpers: a local HTTP server, and waiting for background work under the paused looper. */
final class Background {

    private Background() {
    }

    /** Runs the main looper until done holds, for at most 10 s. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // Checks after each idle, then sleeps 10 ms so worker threads can progress; fail throws,
        // which ends the loop once the 10-second deadline has passed.
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("background work did not end");
            }
            Thread.sleep(10);
        }
    }

    /** A server on 127.0.0.1 answering path with status and body; stop it when done. */
    static HttpServer serve(String path, int status, byte[] body) throws IOException {
        // Port 0 lets the system pick a free port, which url() reads back.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(path, exchange -> {
            // The declared length is the body's length, so clients read exactly these bytes;
            // closing the stream ends the exchange.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }
}
