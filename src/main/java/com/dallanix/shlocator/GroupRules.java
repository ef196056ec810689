/*
 * Pure static rules that GroupEngine uses for names, member counts, app version, join distance and
 * the lock and join decisions. Each error method returns a user-facing message, and a null result
 * means the check passed.
 */
package com.dallanix.shlocator;

/**
 * 그룹 생성/합류 판정 규칙 (순수 함수, Android 의존성 없음).
 */
public final class GroupRules {

    private GroupRules() {}

    public static final String VERSION = "1.0";
    /**
     * Metres, compared with the distance between host and joiner.
     */
    public static final double RADIUS_M = 1000.0;
    public static final int MIN_MEMBERS = 2;
    public static final int MAX_MEMBERS = 10;
    public static final int MIN_NAME = 1;
    /**
     * 30 minutes, i.e. 1,800,000 ms.
     */
    public static final long WINDOW_MS = 30L * 60L * 1000L;

    public static final String ALREADY_GROUP = "이미 그룹에 참여 중입니다. 기존 그룹에서 나간 뒤 다시 시도해 주세요";

    /**
     * Whitespace-only names fail, as does null.
     */
    public static boolean nameOk(String groupName) {
        return groupName != null && !groupName.trim().isEmpty();
    }

    public static int nameLength(String s) {
        return s == null ? 0 : s.trim().length();
    }

    public static String nameError(String raw) {
        if (nameOk(raw)) return null;
        return "그룹 코드를 입력해 주세요";
    }

    public static boolean countOk(int members) {
        return members >= MIN_MEMBERS && members <= MAX_MEMBERS;
    }

    /**
     * Takes the size before adding: 9 passes and 10 fails, so the group caps at MAX_MEMBERS.
     */
    public static boolean canAccept(int members) {
        return members < MAX_MEMBERS;
    }

    public static String countError(int members) {
        if (members > MAX_MEMBERS) return "그룹은 최대 " + MAX_MEMBERS + "명까지입니다";
        if (members < MIN_MEMBERS) return MIN_MEMBERS + "명 이상 모여야 그룹을 확정할 수 있습니다";
        return null;
    }

    /**
     * Trimmed exact string match: " 1.0 " passes, while null or "1.0.1" fails.
     */
    public static boolean versionOk(String v) {
        return trim(v).equals(VERSION);
    }

    public static String versionError(String mine, String theirs) {
        return "앱 버전이 다릅니다 (내 v" + trim(mine) + " / 상대 v" + trim(theirs) + ")";
    }

    /** 반경 통과 여부. Geo.distanceMeters 결과(미터)를 그대로 넘겨받는다. NaN=불명 → 거절 */
    public static boolean distanceOk(double distanceM) {
        // NaN fails, and exactly 1000.0 m passes.
        return !Double.isNaN(distanceM) && distanceM <= RADIUS_M;
    }

    public static String distanceError(double distanceM) {
        if (Double.isNaN(distanceM)) return "위치를 확인하지 못해 1km 안인지 알 수 없습니다";
        return "방장과 1km 넘게 떨어져 있습니다 (" + Geo.distanceText(distanceM) + ")";
    }

    /** 잠금 후 신규 유입 차단. */
    public static boolean lockedBlocksJoin(boolean locked) {
        return locked;
    }

    /**
     * 그룹 확정(잠금) 조건: 2명 이상 10명 이하 + 전원 준비완료.
     */
    public static boolean canLock(int members, boolean allReady) {
        return members >= MIN_MEMBERS && members <= MAX_MEMBERS && allReady;
    }

    /** 합류 거절 사유. null=수락. 조건=locked, full, version, distance. */
    public static String joinDenyReason(boolean locked, int members, String myVersion, String theirVersion,
            double distanceM) {
        if (lockedBlocksJoin(locked)) return "이미 확정된 그룹입니다. 추가 참가할 수 없습니다";
        if (!canAccept(members)) return "그룹은 최대 " + MAX_MEMBERS + "명까지입니다";
        if (!versionOk(theirVersion)) return versionError(myVersion, theirVersion);
        if (!distanceOk(distanceM)) return distanceError(distanceM);
        return null;
    }

    private static String trim(String s) {
        return s == null ? "" : s.trim();
    }
}
