/*
 * Encodes bytes to padded standard Base64 text and decodes it back, using a lookup table built
 * once in the static block. Encoding works in 3-byte groups; decoding streams 6-bit values through
 * a bit buffer and trims its output to the bytes actually produced.
 */
package com.dallanix.shlocator;

/**
 * 전용 Base64 (표준 알파벳 + '=' 패딩).
 */
public final class B64 {
    private static final char[] ALPHA =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();
    /**
     * Reverse table for ASCII only; entries not in the alphabet stay -1 so decode can reject them.
     */
    private static final int[] INDEX = new int[128];
    static {
        for (int i = 0; i < INDEX.length; i++) INDEX[i] = -1;
        for (int i = 0; i < ALPHA.length; i++) INDEX[ALPHA[i]] = i;
    }

    private B64() {}

    public static String encode(byte[] data) {
        if (data == null || data.length == 0) return "";
        StringBuilder sb = new StringBuilder(((data.length + 2) / 3) * 4);
        int i = 0;
        for (; i + 3 <= data.length; i += 3) {
            int n = ((data[i] & 0xff) << 16) | ((data[i + 1] & 0xff) << 8) | (data[i + 2] & 0xff);
            sb.append(ALPHA[(n >> 18) & 0x3f]).append(ALPHA[(n >> 12) & 0x3f])
              .append(ALPHA[(n >> 6) & 0x3f]).append(ALPHA[n & 0x3f]);
        }
        // One leftover byte yields two characters plus "==", and two leftover bytes yield three
        // plus "="; e.g. 4 input bytes give 4 + 4 = 8 characters.
        int rest = data.length - i;
        if (rest == 1) {
            int n = (data[i] & 0xff) << 16;
            sb.append(ALPHA[(n >> 18) & 0x3f]).append(ALPHA[(n >> 12) & 0x3f]).append("==");
        } else if (rest == 2) {
            int n = ((data[i] & 0xff) << 16) | ((data[i + 1] & 0xff) << 8);
            sb.append(ALPHA[(n >> 18) & 0x3f]).append(ALPHA[(n >> 12) & 0x3f])
              .append(ALPHA[(n >> 6) & 0x3f]).append('=');
        }
        return sb.toString();
    }

    /** 느슨하게 — 공백/개행 허용, 패딩 없는 입력도 받는다. */
    public static byte[] decode(String text) {
        if (text == null) return new byte[0];
        String s = text.replaceAll("\\s", "");
        int end = s.length();
        while (end > 0 && s.charAt(end - 1) == '=') end--;
        // Upper bound on output size from the unpadded length at 6 bits per character, e.g. 4
        // characters give 3 bytes.
        byte[] out = new byte[end * 6 / 8];
        int buffer = 0;
        int bits = 0;
        int p = 0;
        for (int i = 0; i < end; i++) {
            char c = s.charAt(i);
            int v = c < INDEX.length ? INDEX[c] : -1;
            if (v < 0) throw new IllegalArgumentException("잘못된 Base64 문자: " + c);
            buffer = (buffer << 6) | v;
            bits += 6;
            // Once 8 bits are buffered the top byte is written; leftover bits are dropped, such as
            // the last 4 of 2 trailing characters, which give 1 byte.
            if (bits >= 8) {
                bits -= 8;
                out[p++] = (byte) ((buffer >> bits) & 0xff);
            }
        }
        if (p == out.length) return out;
        byte[] cut = new byte[p];
        System.arraycopy(out, 0, cut, 0, p);
        return cut;
    }
}
