/*
 * Picks the sound mode string for an incoming alert from a loud flag, and derives every
 * mode-dependent presentation value (looping, labels, titles) from whether that string equals
 * FIND.
 */
package com.dallanix.shlocator;

/**
 * 수신 알림의 소리 모드.
 *
 *   FIND — 루프 (분실 모드). 확인 = 벨 멈추기.
 *   NOTI — 한 번 (일반 알림). 확인 = 종료.
 */
public final class AlertSound {

    public static final String FIND = "find";   // 분실 모드 — 루프
    public static final String NOTI = "noti";   // 일반 알림 — 한 번

    private AlertSound() {}

    public static String decide(boolean loud) {
        return loud ? FIND : NOTI;
    }

    public static boolean loudFlag(boolean findMode) {
        return findMode;
    }

    public static boolean isFind(String mode) {
        // Comparing from the constant side makes a null mode behave as NOTI rather than throwing.
        return FIND.equals(mode);
    }

    /** 루프 여부 = 분실 모드. */
    public static boolean loops(String mode) {
        return isFind(mode);
    }

    public static String label(String mode) {
        return isFind(mode) ? "분실 벨" : "알림";
    }

    /** 알림 제목. 분실 모드가 아니면 와이어 타입(sos 여부)으로 고른다. */
    public static String notiTitle(String wire, String mode) {
        // Find mode wins over the wire type; otherwise only the exact wire "sos" gets the group
        // title.
        if (isFind(mode)) return "🔊 분실 벨";
        return "sos".equals(wire) ? "📢 그룹 전체 알림" : "🔔 1:1 알림";
    }

    /** 확인 버튼 라벨 — 분실 모드면 벨 멈추기까지 겸한다. */
    public static String confirmLabel(String mode) {
        return isFind(mode) ? "확인 · 벨 멈추기" : "확인";
    }
}
