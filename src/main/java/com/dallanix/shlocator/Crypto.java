/*
 * Turns a typed group code into everything a group shares: the canonical code, the MQTT topic and
 * the AES key, and seals or opens the JSON messages with that key. Sealing is AES-256-GCM with a
 * fresh 12-byte IV per message; the sealed form is B64(iv + ciphertext + tag), so a wrong key or
 * any altered byte fails the tag check and open returns null.
 */
package com.dallanix.shlocator;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * 그룹 코드 → 토픽·키, 메시지 봉인/개봉 (순수 JVM).
 */
public final class Crypto {

    private static final String TOPIC_PREFIX = "shlocator/g/";
    private static final int IV_BYTES = 12;
    private static final int TAG_BITS = 128;
    private static final SecureRandom RANDOM = new SecureRandom();

    private Crypto() {}

    /** 두 기기가 다르게 친 같은 코드가 같은 값이 되도록: 앞뒤 공백, 대소문자, 공백·구분 기호를 없앤다. */
    public static String normalize(String code) {
        if (code == null) return "";
        return code.trim().toUpperCase(Locale.ROOT).replaceAll("[\\s\\-_.·]+", "");
    }

    /** 그룹 토픽. 코드의 해시만 들어가므로 토픽에서 코드를 알 수 없다. */
    public static String topicFor(String code) {
        return TOPIC_PREFIX + hex(sha256("topic:" + code)).substring(0, 32);
    }

    /** 그룹 키 (AES-256). */
    public static byte[] keyFor(String code) {
        return sha256("key:" + code);
    }

    /** 발행할 문자열: {"e": 봉인한 평문}. */
    public static String envelope(String code, String plaintextJson) {
        JSONObject o = new JSONObject();
        try {
            o.put("e", seal(keyFor(code), plaintextJson));
        } catch (Exception ignored) { }
        return o.toString();
    }

    private static String seal(byte[] key, String plaintext) throws Exception {
        byte[] iv = new byte[IV_BYTES];
        RANDOM.nextBytes(iv);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_BITS, iv));
        byte[] body = c.doFinal(plaintext.getBytes(StandardCharsets.UTF_8));
        byte[] out = new byte[iv.length + body.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(body, 0, out, iv.length, body.length);
        return B64.encode(out);
    }

    /** 개봉. 키가 다르거나 내용이 바뀌었으면 null. */
    public static String open(byte[] key, String sealed) {
        try {
            byte[] raw = B64.decode(sealed);
            if (raw.length <= IV_BYTES) return null;
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                    new GCMParameterSpec(TAG_BITS, raw, 0, IV_BYTES));
            return new String(c.doFinal(raw, IV_BYTES, raw.length - IV_BYTES), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    public static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        return sb.toString();
    }

    private static byte[] sha256(String s) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
