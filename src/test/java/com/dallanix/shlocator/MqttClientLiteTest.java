/*
 * Checks two ways a MqttClientLite connection ends. In the first, a write failure reported through
 * onWriteFailed must reach the listener's onDisconnected. In the second, stop called while the
 * socket connect is still held up must leave the client disconnected and never report onConnected,
 * even after a server later accepts the connection. Events turns each listener callback into a
 * one-shot latch that the tests wait on or inspect.
 */
package com.dallanix.shlocator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** The connection under every job: how its ends reach the listener and isConnected. */
public class MqttClientLiteTest {
    static final class Events implements MqttClientLite.Listener {
        final CountDownLatch connected = new CountDownLatch(1), disconnected = new CountDownLatch(1);
        @Override public void onConnected(String broker) { connected.countDown(); }
        @Override public void onDisconnected(String why) { disconnected.countDown(); }
        @Override public void onMessage(String topic, String payload) { }
    }

    @Test public void aFailedSenderWriteIsToldAsADisconnect() throws Exception {
        Broker.start();
        // Points the app at the local broker that was just started.
        Broker.pointApp();
        Events ev = new Events();
        MqttClientLite c = new MqttClientLite(ev);
        c.start("shloc/t");
        try {
            assertTrue(ev.connected.await(10, TimeUnit.SECONDS));
            c.onWriteFailed();   // what the sender thread calls when a write fails
            assertTrue("onDisconnected", ev.disconnected.await(10, TimeUnit.SECONDS));
        } finally {
            c.stop();
        }
    }

    @Test public void stopWhileConnectingLeavesItDisconnected() throws Exception {
        Broker.start();
        Events ev = new Events();
        MqttClientLite c = new MqttClientLite(ev);
        List<Socket> queued = new ArrayList<>();
        // A backlog of 1 on loopback lets a few connects fill the accept queue, so the client's
        // own connect stays pending.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            InetSocketAddress at = (InetSocketAddress) server.getLocalSocketAddress();
            // A full accept queue holds the client in connect until stop has run.
            for (int i = 0; i < 10; i++) {
                Socket s = new Socket();
                queued.add(s);
                // A connect that times out means the queue is full, and filling stops there; at
                // most 10 sockets are tried.
                try { s.connect(at, 300); } catch (SocketTimeoutException full) { break; }
            }
            Broker.pointApp("127.0.0.1", String.valueOf(at.getPort()));
            c.start("shloc/t");
            // Gives the client time to begin its connect before stop is called.
            Thread.sleep(300);
            c.stop();
            // Closing the queued sockets frees the queue, so the client's pending connect can now
            // get through.
            for (Socket s : queued) s.close();
            // Accepting fails after 10 s instead of hanging the test.
            server.setSoTimeout(10000);
            // The broker then answers the CONNECT that arrives with CONNACK accepted.
            while (true) {
                try (Socket s = server.accept()) {
                    s.setSoTimeout(10000);
                    InputStream in = s.getInputStream();
                    // Connections whose first byte is not 0x10, such as a closed filler socket
                    // returning -1, are skipped and the next one is accepted.
                    if (in.read() != 0x10) continue;
                    // The next byte is used as the body length, and that many bytes are consumed.
                    in.readNBytes(in.read());
                    s.getOutputStream().write(new byte[]{0x20, 2, 0, 0});
                    // Holds the connection open until the client closes it.
                    while (in.read() >= 0) { }
                    break;
                }
            }
            Thread.sleep(200);
            assertFalse(c.isConnected());
            // A count of 1 means onConnected was never called.
            assertEquals(1, ev.connected.getCount());
        } finally {
            c.stop();
            // Restores the default broker address for later tests.
            Broker.pointApp();
        }
    }
}
