/*
 * Decides whether a bell-stop message targets this device by comparing the payload recipient with
 * the local member id.
 */
package com.dallanix.shlocator;

/**
 * 벨 정지(type=bell_stop) 처리 기준.
 *
 * 수신자(to)가 나 자신이 아닌 정지 요청은 무시한다.
 */
public final class BellStop {

    public static final String TYPE = "bell_stop";

    private BellStop() {}

    /**
     * 이 bell_stop 메시지가 내 벨을 끌 자격이 있는가.
     *
     * @param to     페이로드의 수신자 (없거나 비면 나에게 온 것으로 본다).
     * @param myId   이 기기의 member id.
     */
    public static boolean isForMe(String to, String myId) {
        // Order matters: an unknown own id rejects even an untargeted message, e.g. to="" with
        // myId="" gives false.
        if (myId == null || myId.isEmpty()) return false; // 내 id 를 모르면 끌 근거가 없다
        if (to == null || to.isEmpty()) return true;      // 수신자 지정 없음
        return to.equals(myId);
    }

    /** 다른 기기 앞으로 온 정지 — 자격이 없으니 무시. */
    public static boolean forOther(String to, String myId) {
        return !isForMe(to, myId);
    }
}
