/*
 * Minimal MQTT 3.1.1 client that keeps one broker connection alive on a daemon mqtt-loop thread.
 * connectLoop walks the BROKERS table in rotation. It writes CONNECT and the initial SUBSCRIBE
 * directly, then hands the output stream to the MqttSender thread and blocks in readLoop until a
 * read fails. Writes from either thread go through writeLock. A failure on either side closes
 * the socket, and the failed read clears connected, so the loop reconnects to the next broker
 * with doubling backoff. Listener callbacks and incoming PUBLISH payloads are delivered on the
 * mqtt-loop thread.
 */
package com.dallanix.shlocator;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.SecureRandom;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * MQTT 3.1.1 패킷 레벨이 필요한 곳만 남긴 최소 클라이언트.
 *
 * <p>QoS 0 발행과 구독만 한다. 브로커 목록을 회전하며 재연결하고, 소켓 쓰기는
 * {@code writeLock} 으로 한 줄로 세운다. 연결 후 송신은 {@link MqttSender} 를 거친다.</p>
 */
public final class MqttClientLite implements MqttSender.Client {

    /**
     * TCP connect timeout in ms; READ_TIMEOUT also sets how often an idle connection sends
     * PINGREQ.
     */
    private static final int CONNECT_TIMEOUT = 12000;
    private static final int READ_TIMEOUT = 15000;
    /**
     * Keep-alive in seconds, sent in CONNECT; it also caps the backoff at 60 * 250 = 15000 ms.
     */
    private static final int KEEPALIVE = 60;

    /** {host, port, tls}. 평문 브로커를 먼저, TLS 브로커를 나중에 시도한다. */
    public static final String[][] BROKERS = {
            {"broker.emqx.io", "1883", "0"},
            {"broker.hivemq.com", "1883", "0"},
            {"test.mosquitto.org", "1883", "0"},
            {"broker.emqx.io", "8883", "1"},
            {"test.mosquitto.org", "8883", "1"}
    };

    /** 여러 스레드에서 읽히므로 volatile. */
    private volatile Socket socket;
    /**
     * Null whenever no connection is ready for sender writes; set only under writeLock after the
     * subscribe, and cleared in closeQuietly.
     */
    private volatile OutputStream out;

    private final MqttSender sender;
    private final Listener listener;
    /**
     * Built once from 5 random bytes, so every reconnect of this instance uses the same client id.
     */
    private final String clientId = "shloc" + randomHex(10);

    private Thread worker;
    /**
     * Cleared only by stop; both loops check it to decide whether to exit.
     */
    private volatile boolean running;

    private volatile boolean connected;
    /**
     * An empty topic means no subscription is sent and publishes are refused.
     */
    private volatile String topic = "";

    /** 관측 전용. */
    private volatile String brokerName = "";
    private volatile String lastError = "";

    /** 소켓 쓰기와 {@code out} 교체를 직렬화한다. */
    private final Object writeLock = new Object();

    /**
     * Used only on the mqtt-loop thread; it grows with each attempt and is reduced modulo the
     * table length.
     */
    private int brokerIndex;

    public MqttClientLite(Listener listener) {
        this.listener = listener;
        this.sender = new MqttSender(this);
    }

    public boolean isConnected() { return connected; }

    public String brokerName() { return brokerName; }

    public String lastError() { return lastError; }

    /** 관측 전용. {@link MqttSender#lastWriteThread()} */
    public String lastWriteThread() { return sender.lastWriteThread(); }

    /**
     * Repeated calls only update the topic; the sender and the loop thread are created once per
     * running period.
     */
    public synchronized void start(String topic) {
        this.topic = topic == null ? "" : topic;
        if (running) return;
        running = true;
        sender.start();
        worker = new Thread(this::connectLoop, "mqtt-loop");
        worker.setDaemon(true);
        worker.start();
    }

    /** 구독 토픽 전환. 연결 끊김 중이면 재연결 루프가 새 토픽으로 구독한다. */
    public synchronized void setTopic(String newTopic) {
        String t = newTopic == null ? "" : newTopic;
        if (t.equals(topic)) return;
        this.topic = t;
        // Subscribes with packet id 1 at QoS 0; while disconnected, the next connection subscribes
        // to the new topic instead.
        if (connected && !t.isEmpty()) sender.send(MqttPacket.subscribe(1, t, 0));
    }

    public synchronized void stop() {
        running = false;
        connected = false;
        closeQuietly();
        sender.stop();
        // Closing the socket breaks readLoop's blocking read, and the interrupt ends a backoff
        // sleep; either way the loop then sees running false and exits.
        if (worker != null) worker.interrupt();
        worker = null;
    }

    /** 단발 발행. 끊김 중이거나 토픽이 없으면 false. */
    public boolean publish(String payload) {
        if (!connected) return false;
        String t = topic;
        if (t.isEmpty()) return false;
        return sender.send(MqttPacket.publish(t, payload));
    }

    /**
     * 보유 발행. 브로커가 토픽의 마지막 메시지를 들고 있다가 새 구독자가 붙자마자 건넨다
     * (retained 플래그).
     */
    public boolean publishRetain(String payload) {
        if (!connected) return false;
        String t = topic;
        if (t.isEmpty()) return false;
        return sender.send(MqttPacket.publishRetain(t, payload));
    }

    /** sender 스레드 전용. 1=성공, 0=연결 없음, -1=쓰기 실패. connected 는 내리지 않는다. */
    @Override
    public int writeNow(byte[] packet) {
        synchronized (writeLock) {
            // out is read under the lock, so closeQuietly cannot null it in the middle of a write.
            OutputStream o = out;
            if (o == null) return RESULT_SKIPPED;
            try {
                o.write(packet);
                o.flush();
                return RESULT_SENT;
            } catch (IOException e) {
                // Only the error text is recorded here; onWriteFailed closes the socket, and the
                // read loop that then fails clears connected.
                lastError = e.getClass().getSimpleName()
                        + (e.getMessage() == null ? "" : ": " + e.getMessage());
                return RESULT_FAILED;
            }
        }
    }

    /** sender 스레드 전용. 쓰기 실패는 곧 연결 끊김이다. */
    @Override
    public void onWriteFailed() {
        closeQuietly();
    }

    /** 연결 수립 중 mqtt-loop 스레드에서 sender 를 거치지 않고 직접 쓴다. */
    private void writeDirect(OutputStream o, byte[] packet) throws IOException {
        // Takes the same lock as writeNow, so handshake writes cannot interleave with sender
        // writes.
        synchronized (writeLock) {
            o.write(packet);
            o.flush();
        }
    }

    /** mqtt-loop 스레드. 브로커 목록을 회전하며 재연결한다. */
    private void connectLoop() {
        // Backoff starts at 1 s, doubles after each failed attempt up to 15 s, and resets after an
        // accepted CONNACK.
        int backoff = 1000;
        while (running) {
            // Each attempt advances to the next entry, so a failing broker is followed by the next
            // one, wrapping at the end of the table.
            String[] cfg = BROKERS[brokerIndex % BROKERS.length];
            brokerIndex++;
            boolean tls = "1".equals(cfg[2]);
            String label = cfg[0] + ":" + cfg[1] + (tls ? " (TLS)" : "");
            Socket s = null;
            try {
                s = tls ? SSLSocketFactory.getDefault().createSocket() : new Socket();
                if (s instanceof SSLSocket) {
                    // 호스트명 검증 — 평문 경로에는 없다.
                    SSLParameters prm = ((SSLSocket) s).getSSLParameters();
                    // HTTPS endpoint identification makes the TLS handshake check the certificate
                    // against the host name.
                    prm.setEndpointIdentificationAlgorithm("HTTPS");
                    ((SSLSocket) s).setSSLParameters(prm);
                }
                s.connect(new InetSocketAddress(cfg[0], Integer.parseInt(cfg[1])), CONNECT_TIMEOUT);
                // The read timeout drives readLoop's ping schedule: 15 s of silence produces a
                // PINGREQ, well inside the 60 s keep-alive.
                s.setSoTimeout(READ_TIMEOUT);
                s.setTcpNoDelay(true);
                s.setKeepAlive(true);
                // Stored before the handshake so stop can close a socket that is still waiting for
                // CONNACK.
                socket = s;
                InputStream in = s.getInputStream();
                OutputStream o = s.getOutputStream();

                // CONNECT is written directly because out is still null, so the sender cannot
                // write yet.
                writeDirect(o, MqttPacket.connect(clientId, KEEPALIVE));
                MqttPacket.Parsed ack = MqttPacket.parse(MqttPacket.readPacket(in));
                if (ack.type != MqttPacket.CONNACK || ack.returnCode != 0) {
                    throw new IOException("CONNACK 거부 code=" + ack.returnCode);
                }

                String t = topic;
                // The subscribe is written before out is published, so it precedes any sender
                // write on this connection.
                if (!t.isEmpty()) writeDirect(o, MqttPacket.subscribe(1, t, 0));

                // A stop that came during the handshake ends the attempt here; finally closes s.
                if (!running) break;
                // 이 지점 이후로만 sender 스레드가 out 을 쓸 수 있다.
                synchronized (writeLock) {
                    out = o;
                }
                connected = true;
                brokerName = label;
                lastError = "";
                backoff = 1000;
                // onConnected runs on this thread before reading starts, so a slow listener delays
                // the handling of incoming packets.
                if (listener != null) listener.onConnected(label);

                // readLoop returns normally only once running is false, after which the finally
                // block closes the socket and the while condition ends the thread.
                readLoop(in);
            } catch (Exception e) {
                lastError = e.getClass().getSimpleName()
                        + (e.getMessage() == null ? "" : ": " + e.getMessage());
                // onDisconnected fires only if this attempt had reached connected, so failed
                // connection attempts stay silent.
                boolean was = connected;
                connected = false;
                closeQuietly();
                if (was && listener != null) listener.onDisconnected(lastError);
                if (!running) break;
                try {
                    Thread.sleep(backoff);
                } catch (InterruptedException ie) {
                    // Restores the interrupt flag and exits; stop interrupts the thread to end
                    // this wait.
                    Thread.currentThread().interrupt();
                    break;
                }
                // Example: waits of 1000, 2000, 4000 and 8000 ms, then 16000 is capped to 15000.
                backoff = Math.min(KEEPALIVE * 250, backoff * 2);
            } finally {
                // Closing s again also covers exceptions thrown before socket was assigned.
                if (s != null) {
                    try { s.close(); } catch (IOException ignored) {}
                }
            }
        }
    }

    /**
     * 수신 루프. 여기서 예외가 나면 연결이 끊긴 것이다. 읽기 타임아웃마다 PINGREQ 를 보낸다.
     */
    private void readLoop(InputStream in) throws IOException {
        while (running) {
            byte[] packet;
            try {
                packet = MqttPacket.readPacket(in);
            } catch (SocketTimeoutException e) {
                // The ping goes through the sender, the same path as publishes; any reply, or any
                // other packet, resets the wait for the next timeout.
                sender.send(MqttPacket.pingReq());
                continue;
            }
            MqttPacket.Parsed p = MqttPacket.parse(packet);
            if (p.type == MqttPacket.PUBLISH && p.payload != null && p.payload.length > 0
                    && listener != null) {
                listener.onMessage(p.topic, p.text());
            }
            // PINGRESP / SUBACK 는 읽기 성공 자체가 답이다.
        }
    }

    private void closeQuietly() {
        // Closing the socket makes a blocked read in readLoop throw, which ends that connection on
        // the mqtt-loop thread.
        Socket s = socket;
        socket = null;
        if (s != null) {
            try { s.close(); } catch (IOException ignored) {}
        }
        synchronized (writeLock) {
            // Nulling out under the lock makes later writeNow calls return 0 instead of writing to
            // a closed stream.
            out = null;
        }
    }

    private static String randomHex(int chars) {
        // The byte count is chars / 2, so an odd count rounds down.
        byte[] raw = new byte[chars / 2];
        new SecureRandom().nextBytes(raw);
        return Crypto.hex(raw);
    }

    /** 콜백 스레드 — mqtt-loop 스레드에서 온다. UI 일감은 여기서 만들지 말 것. */
    public interface Listener {
        /**
         * broker is the host:port label, with " (TLS)" appended for encrypted entries.
         */
        void onConnected(String broker);

        /**
         * why is the lastError text of the failed connection.
         */
        void onDisconnected(String why);

        /**
         * Called only for PUBLISH packets with a non-empty payload, passing the packet's text
         * form.
         */
        void onMessage(String topic, String payload);
    }
}
