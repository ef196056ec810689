/*
 * Maps a stored hold time in seconds onto one of the fixed choices and turns it into display text;
 * label normalizes first, so any stored value yields a valid label.
 */
package com.dallanix.shlocator;

/**
 * 수신 알림을 자동으로 걷어내기까지의 유지 시간(초).
 * 0 은 "확인 누를 때까지" 를 뜻한다. 목록에 없는 값은 기본값(30초)으로 본다.
 */
public final class AlertHold {

    public static final int DEFAULT = 30;
    public static final int[] OPTIONS = { 0, 10, 30, 60, 180 };

    private AlertHold() {}

    public static int normalize(int sec) {
        // Example: 45 is not in OPTIONS, so the loop finds no match and 30 is returned.
        for (int o : OPTIONS) if (o == sec) return o;
        return DEFAULT;
    }

    public static String label(int sec) {
        switch (normalize(sec)) {
            case 0: return "확인 누를 때까지";
            case 10: return "10초";
            case 30: return "30초";
            case 60: return "1분";
            default: return "3분";
        }
    }

    /** 남은 시간 안내 한 줄 — "n초 뒤 자동으로 닫힙니다", 0 이하면 "곧 닫힙니다". */
    public static String remainText(int leftSec) {
        if (leftSec <= 0) return "곧 닫힙니다";
        return leftSec + "초 뒤 자동으로 닫힙니다";
    }
}
