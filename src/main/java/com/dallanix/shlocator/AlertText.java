/*
 * Cleans the free text of a bell or group alert before it is sent, shown or put in a
 * notification: null becomes "", control characters become spaces, the ends are trimmed and the
 * text is cut at MAX characters without splitting a surrogate pair.
 */
package com.dallanix.shlocator;

/**
 * 알림 문구 정리 (순수 JVM).
 */
public final class AlertText {

    /** 알림 문구 최대 길이(문자). */
    public static final int MAX = 120;

    private AlertText() {}

    public static String clean(String msg) {
        if (msg == null) return "";
        StringBuilder sb = new StringBuilder(msg.length());
        for (int i = 0; i < msg.length(); i++) {
            char c = msg.charAt(i);
            sb.append(Character.isISOControl(c) ? ' ' : c);
        }
        String s = sb.toString().trim();
        if (s.length() <= MAX) return s;
        int end = Character.isHighSurrogate(s.charAt(MAX - 1)) ? MAX - 1 : MAX;
        return s.substring(0, end).trim();
    }
}
