/*
 * Builds and decodes the few MQTT 3.1.1 control packets exchanged with a broker. Each builder
 * fills a body buffer with big-endian 16-bit values and length-prefixed UTF-8 strings, then frame
 * adds a fixed header byte and the variable-length remaining-length field. On receive, readPacket
 * takes exactly one complete packet off a stream and returns it as header, length and body bytes.
 * parse splits such bytes into a Parsed value carrying the type plus topic and payload, packet id
 * or CONNACK return code. All members are static and hold no mutable state.
 */
package com.dallanix.shlocator;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * MQTT 패킷 최소 구현
 *
 * 우리에게 필요한 부분만: CONNECT / CONNACK / SUBSCRIBE / SUBACK /
 * PUBLISH / PINGREQ / PINGRESP / DISCONNECT
 */
public final class MqttPacket {
    private MqttPacket() {
    }

    private static final Charset UTF8 = Charset.forName("UTF-8"); // 한글/유니코드
    /** 제어 패킷 타입 (상위 4비트). */
    public static final int CONNECT = 1;
    public static final int CONNACK = 2;
    public static final int PUBLISH = 3;
    public static final int SUBSCRIBE = 8;
    public static final int SUBACK = 9;
    public static final int PINGREQ = 12;
    public static final int PINGRESP = 13;
    public static final int DISCONNECT = 14;

    // -- 보내는 패킷 만들기 ----------------------------------------------

    /**
     * CONNECT — clean session, 지정한 클라이언트 ID.
     */
    public static byte[] connect(String clientId, int keepAliveSec) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        writeString(body, "MQTT"); // 프로토콜 이름
        body.write(0x04); // 프로토콜 레벨 3.1.1
        body.write(0x02); // 연결 플래그: clean session
        // Keep-alive goes out as a 16-bit big-endian value, e.g. 60 seconds writes 0x00 0x3C; bits
        // above 16 are dropped.
        body.write((keepAliveSec >> 8) & 0xFF);
        body.write(keepAliveSec & 0xFF);
        writeString(body, clientId);
        // 0x10 is CONNECT (type 1) in the upper four bits with all flag bits zero.
        return frame(0x10, body.toByteArray());
    }

    /**
     * SUBSCRIBE 패킷 (고정헤더 0x82, 토픽 하나).
     */
    public static byte[] subscribe(int packetId, String topic, int qos) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // The packet id comes before the topic filter; the broker echoes it in SUBACK, where parse
        // exposes it as packetId.
        writeShort(body, packetId);
        writeString(body, topic);
        // The requested QoS is masked to two bits, so 5 would be sent as 1.
        body.write(qos & 0x03);
        // 0x82 is SUBSCRIBE (type 8) with the flag bits 0010 the protocol requires for this type.
        return frame(0x82, body.toByteArray());
    }


    /**
     * PUBLISH 패킷 (QoS 0)
     */
    public static byte[] publish(String topic, byte[] payload) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        writeString(body, topic);
        // At QoS 0 there is no packet id, so payload bytes follow the topic directly; a null
        // payload gives a topic-only packet.
        if (payload != null) body.write(payload, 0, payload.length);
        // 0x30 is PUBLISH with the DUP, QoS and RETAIN bits all clear.
        return frame(0x30, body.toByteArray());
    }

    /**
     * PUBLISH 패킷 (QoS 0)
     */
    public static byte[] publish(String topic, String payload) {
        return publish(topic, payload == null ? new byte[0] : payload.getBytes(UTF8));
    }

    /**
     * RETAIN 플래그가 붙은 PUBLISH 패킷 (QoS 0)
     *
     * @param topic   갱신할 토픽
     * @param payload 최신 상태로 둘 버퍼
     */
    public static byte[] publishRetain(String topic, byte[] payload) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Here a null topic is written as a zero-length topic name.
        writeString(body, topic == null ? "" : topic);
        if (payload != null) body.write(payload, 0, payload.length);
        // 0x31 sets only the RETAIN bit, the lowest flag bit, on a QoS 0 PUBLISH.
        return frame(0x31, body.toByteArray());
    }

    /**
     * RETAIN 플래그가 붙은 PUBLISH 패킷 (QoS 0)
     *
     * @param topic   갱신할 토픽
     * @param payload 최신 상태로 둘 텍스트
     */
    public static byte[] publishRetain(String topic, String payload) {
        return publishRetain(topic, payload == null ? new byte[0] : payload.getBytes(UTF8));
    }

    public static byte[] pingReq() {
        // Type in the high nibble (12 gives 0xC0, and 14 gives 0xE0 below) followed by a remaining
        // length of zero.
        return new byte[]{(byte) 0xC0, 0x00};
    }

    public static byte[] disconnect() {
        return new byte[]{(byte) 0xE0, 0x00};
    }

    // -- 남은 길이를 가변 길이(1~4바이트)로 인코딩 --
    public static int writeRemaining(int length, ByteArrayOutputStream out) {
        if (length < 0) throw new IllegalArgumentException("length");
        int bytes = 0;
        do {
            // Seven bits per byte, lowest group first, with bit 7 meaning another byte follows;
            // e.g. 321 writes 0xC1 (65 | 0x80) then 0x02.
            int b = length % 128;
            length /= 128;
            if (length > 0) b |= 0x80;
            out.write(b);
            bytes++;
        } while (length > 0 && bytes < 4);
        return bytes;
    }

    /**
     * 고정헤더 + 남은 길이 + 본문
     */
    public static byte[] frame(int header, byte[] body) {
        // Body plus five covers one header byte and up to four length bytes.
        ByteArrayOutputStream out = new ByteArrayOutputStream(body.length + 5);
        out.write(header);
        writeRemaining(body.length, out);
        out.write(body, 0, body.length);
        return out.toByteArray();
    }

    // -- 온 패킷 한 개를 정확히 읽음 --------------------------------------
    public static byte[] readPacket(InputStream in) throws IOException {
        int header = in.read();
        // End of stream before any byte is reported as EOFException so the caller can treat it as
        // a closed connection.
        if (header < 0) throw new EOFException("스트림 끝");
        // 가변 길이 개수 읽기
        int multiplier = 1;
        int length = 0;
        int b;
        int bytes = 0;
        do {
            b = in.read();
            if (b < 0) throw new EOFException("길이를 읽다 끊김");
            // Reverse of writeRemaining: each byte adds its low seven bits times a power of 128,
            // e.g. 0xC1 0x02 gives 65 + 2 * 128 = 321.
            length += (b & 0x7F) * multiplier;
            multiplier *= 128;
            // A fifth length byte makes the packet malformed and aborts the read.
            if (++bytes > 4) throw new IOException("잘못된 남은 길이");
        } while ((b & 0x80) != 0); // 연속 비트가 없으면 마지막 바이트
        byte[] body = new byte[length];
        int read = 0;
        // InputStream.read may return fewer bytes than requested, so this loops until the whole
        // body has arrived.
        while (read < length) {
            int n = in.read(body, read, length - read);
            if (n < 0) throw new EOFException("본문을 읽다 끊김");
            read += n;
        }

        // 길이 바이트를 고정헤더 뒤에 인코딩 다시 해서 완전한 패킷 만들기
        ByteArrayOutputStream out = new ByteArrayOutputStream(length + 5);
        out.write(header);
        writeRemaining(length, out);
        out.write(body, 0, body.length);
        return out.toByteArray();
    }

    // -- 온 패킷 해석 -----------------------------------------------------
    public static final class Parsed {
        /**
         * Only the fields that belong to the type carry data; the others are null, 0 or empty.
         */
        public final int type;
        public final String topic;   // PUBLISH
        public final byte[] payload; // PUBLISH
        public final int packetId;   // SUBACK
        public final int returnCode; // CONNACK

        Parsed(int type, String topic, byte[] payload, int packetId, int rc) {
            this.type = type;
            this.topic = topic;
            this.payload = payload;
            this.packetId = packetId;
            this.returnCode = rc;
        }

        public String text() {
            // Decodes the payload as UTF-8, or gives an empty string when there is none.
            return payload == null ? "" : new String(payload, UTF8);
        }

        @Override
        public String toString() {
            return "Parsed{type=" + type + ", topic=" + topic + ", len=" + (payload == null ? 0 : payload.length) + "}";
        }
    }

    public static Parsed parse(byte[] packet) {
        // At least a header byte and one length byte are needed before decoding.
        if (packet == null || packet.length < 2) throw new IllegalArgumentException("패킷이 너무 짧음");
        int first = packet[0] & 0xFF;
        // The upper nibble selects the type constant; the lower flag bits such as RETAIN are not
        // kept.
        int type = (first >> 4) & 0x0F;
        // One-element array used as a mutable read cursor.
        int[] p = {1}; // 포인터
        // 남은 길이 가져오기
        int multiplier = 1;
        int length = 0;
        int b;
        int bytes = 0;
        do {
            b = packet[p[0]++] & 0xFF;
            length += (b & 0x7F) * multiplier;
            multiplier *= 128;
            if (++bytes > 4) throw new IllegalArgumentException("잘못된 남은 길이");
        } while ((b & 0x80) != 0 && p[0] < packet.length);
        // 실제 받은 바이트보다 길면 잘라냄
        if (p[0] + length > packet.length) length = packet.length - p[0];

        switch (type) {
            case CONNACK: {
                // CONNACK's variable header is an acknowledge-flags byte then the return code, so
                // the code is the second byte; -1 marks a body too short to hold it.
                int rc = length >= 2 ? (packet[p[0] + 1] & 0xFF) : -1;
                return new Parsed(type, null, new byte[0], 0, rc);
            }
            case SUBACK: {
                // SUBACK starts with the two-byte packet id, 0 when absent; the granted-QoS bytes
                // after it are not read.
                int id = length >= 2 ? (((packet[p[0]] & 0xFF) << 8) | (packet[p[0] + 1] & 0xFF)) : 0;
                return new Parsed(type, null, new byte[0], id, 0);
            }
            case PUBLISH: {
                if (length < 2) throw new IllegalArgumentException("토픽 길이가 없음");
                int topicLen = ((packet[p[0]] & 0xFF) << 8) | (packet[p[0] + 1] & 0xFF);
                // The topic must fit inside the remaining length after its two-byte prefix.
                if (topicLen > length - 2) throw new IllegalArgumentException("잘못된 토픽 길이");
                String topic = new String(packet, p[0] + 2, topicLen, UTF8);
                int payloadStart = p[0] + 2 + topicLen;
                // No packet id is skipped, so everything after the topic is payload; e.g.
                // remaining length 10 with topic length 3 leaves 10 - 2 - 3 = 5 bytes.
                byte[] payload = new byte[Math.max(0, p[0] + length - payloadStart)];
                System.arraycopy(packet, payloadStart, payload, 0, payload.length);
                return new Parsed(type, topic, payload, 0, 0);
            }
            default:
                // Other types, such as PINGRESP, carry only their type.
                return new Parsed(type, null, new byte[0], 0, 0);
        }
    }

    // -- 보조 도구 --------------------------------------------------------
    static void writeString(ByteArrayOutputStream out, String s) {
        // Writes a 16-bit byte count then the UTF-8 bytes, e.g. "MQTT" becomes 00 04 followed by
        // the four letters.
        byte[] raw = s.getBytes(UTF8);
        writeShort(out, raw.length);
        out.write(raw, 0, raw.length);
    }

    static void writeShort(ByteArrayOutputStream out, int v) {
        out.write((v >> 8) & 0xFF);
        out.write(v & 0xFF);
    }
}
