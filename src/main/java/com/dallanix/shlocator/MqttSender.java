package com.dallanix.shlocator;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * MQTT 전송 스레드 1개
 */
public final class MqttSender {
    private final Client client;
    private final LinkedBlockingQueue<byte[]> queue;

    private volatile boolean running;
    private volatile Thread worker;
    private volatile String lastWriteThread = "";
    private volatile long dropped;
    private volatile long sent;

    /** 전송 대기 큐의 최대 크기. 가득 차면 새 패킷은 버림. */
    public static final int MAX_PENDING = 64;

    /** 백그라운드 전송 스레드 이름. */
    static final String THREAD_NAME = "shloc-send";

    public interface Client {
        /** 지금 패킷 하나를 출력 스트림에 직접 씀. 결과는 RESULT_* 값. */
        int writeNow(byte[] packet);
        /** 쓰기가 실패했을 때 호출됨. */
        void onWriteFailed();

        static final int RESULT_SENT = 1; // 보냄
        static final int RESULT_FAILED = -1; // 쓰기/전송에 오류가 생긴 것
        static final int RESULT_SKIPPED = 0; // 보내지 않고 그냥 지나간 것
    }

    public MqttSender(Client client) {
        this.client = client;
        this.queue = new LinkedBlockingQueue<>(MAX_PENDING);
    }

    /** 메인 스레드가 아닌 백그라운드 스레드를 만듬. */
    public synchronized void start() {
        if (running) return;
        running = true;
        Thread t = new Thread(this::loop, THREAD_NAME);
        t.setDaemon(true);
        worker = t;
        t.start();
    }

    /** 백그라운드 스레드를 멈추고 큐를 비움 */
    public synchronized void stop() {
        running = false;
        queue.clear();
        Thread t = worker;
        worker = null;
        if (t != null) t.interrupt();
    }

    // 전송 스레드가 돌고 있는지
    public boolean isRunning() { return running; }

    /** 메인 스레드가 호출해도 block 되면 안되는 함수임. */
    public boolean send(byte[] packet) {
        if (packet == null || !running) return false;
        if (!queue.offer(packet)) { dropped++; return false; }
        return true;
    }

    public int pending() { return queue.size(); }
    public long sentCount() { return sent; }
    public long droppedCount() { return dropped; }
    public String lastWriteThread() { return lastWriteThread; }

    private void loop() {
        while (running) {
            byte[] packet;
            try {
                packet = queue.poll(400, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            if (packet == null) continue;

            lastWriteThread = Thread.currentThread().getName();
            int r = client.writeNow(packet);
            if (r == Client.RESULT_SENT) {
                sent++;
            } else if (r == Client.RESULT_FAILED) {
                client.onWriteFailed();
            }
        }
    }
}
