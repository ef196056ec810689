/*
 * Holds the boot-time auto-start rules: which broadcast actions count, whether to start the
 * tracking service, and the retry schedule. Attempt numbers start at 0 for the original broadcast.
 * The caller passes nextTry to canRetry, so attempts 1 through MAX_TRIES are scheduled and a
 * fourth is refused.
 */
package com.dallanix.shlocator;

/**
 * 부팅 시 자동 시작 판단 — 안드로이드 런타임에 의존하지 않는다.
 */
public final class BootPlan {

    /** 일반 부팅. */
    public static final String ACTION_BOOT = "android.intent.action.BOOT_COMPLETED";
    /** 일부 기기가 정식 액션 대신 보내는 제조사 부팅 이벤트. */
    public static final String ACTION_QUICKBOOT = "android.intent.action.QUICKBOOT_POWERON";
    public static final String ACTION_QUICKBOOT_HTC = "com.htc.intent.action.QUICKBOOT_POWERON";
    /** 앱이 업그레이드된 직후. */
    public static final String ACTION_PACKAGE_REPLACED = "android.intent.action.MY_PACKAGE_REPLACED";
    /** 첫 잠금해제. */
    public static final String ACTION_USER_UNLOCKED = "android.intent.action.USER_UNLOCKED";
    /** 직접부팅 단계의 부팅 완료. */
    public static final String ACTION_LOCKED_BOOT = "android.intent.action.LOCKED_BOOT_COMPLETED";
    /** 자동 시작 재시도. */
    public static final String ACTION_RETRY = "com.dallanix.shlocator.action.BOOT_RETRY";

    /** 최대 시도 번호. */
    public static final int MAX_TRIES = 3;
    /** 첫 재시도 대기. */
    public static final long FIRST_RETRY_MS = 15_000L;
    /** 이후 재시도 대기. */
    public static final long NEXT_RETRY_MS = 60_000L;

    private BootPlan() {}

    public static boolean isBootAction(String action) {
        // Every accepted action, including the retry action, maps to itself, so any non-empty
        // result means the action is handled.
        return !actionOf(action).isEmpty();
    }

    public static boolean isRetry(String action) {
        return ACTION_RETRY.equals(actionOf(action));
    }

    public static boolean isUnlock(String action) {
        return ACTION_USER_UNLOCKED.equals(actionOf(action));
    }

    /**
     * 다루는 액션인지 가린다.
     *
     * @return 유효한 액션 문자열, 없으면 ""
     */
    private static String actionOf(String action) {
        // Null becomes the empty string, which callers treat as unhandled.
        if (action == null) return "";
        switch (action) {
            case ACTION_BOOT:
            case ACTION_QUICKBOOT:
            case ACTION_QUICKBOOT_HTC:
            case ACTION_PACKAGE_REPLACED:
            case ACTION_USER_UNLOCKED:
            case ACTION_LOCKED_BOOT:
            case ACTION_RETRY:
                return action;
            default:
                return "";
        }
    }

    /**
     * 지금 추적 서비스를 켜야 하는가.
     *
     * @param hasGroup 가입된 그룹이 있다.
     * @param running  추적 서비스가 이미 살아 있다 — 중복 시작을 막는다.
     */
    public static boolean shouldStart(boolean hasGroup, boolean running) {
        return hasGroup && !running;
    }

    /** @param triesDone 시도 번호 */
    public static boolean canRetry(int triesDone) {
        // Zero and negative values are rejected, as are values above 3; e.g. canRetry(4) is false,
        // which ends the chain.
        return triesDone >= 1 && triesDone <= MAX_TRIES;
    }

    /**
     * 다음 시도까지 대기. 첫 재시도는 짧게, 이후는 길게.
     *
     * @param triesDone 시도 번호
     */
    public static long retryDelayMs(int triesDone) {
        // Example: attempt 1 waits 15 s, and attempts 2 and 3 wait 60 s each; 0 or a negative
        // number also gets the short 15 s.
        return triesDone <= 1 ? FIRST_RETRY_MS : NEXT_RETRY_MS;
    }

    /** @param triesDone 이번 시도 번호 */
    public static int nextTry(int triesDone) {
        return triesDone + 1;
    }

    /** 재시도 예정 시각. */
    public static long retryAt(long now, int triesDone) {
        // e.g. now=0 with triesDone=2 gives 60000.
        return now + retryDelayMs(triesDone);
    }
}
