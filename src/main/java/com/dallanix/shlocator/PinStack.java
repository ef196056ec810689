package com.dallanix.shlocator;

import java.util.ArrayList;
import java.util.List;

/**
 * 화면 위 지도 핀들의 겹침 판단과 그리기 순서.
 */
public final class PinStack {
    private PinStack() {
    }

    /**
     * 겹친 것으로 보는 화면 거리(px).
     */
    public static final float STACK_PX = 48f;

    /**
     * 화면 좌표 위의 핀 하나.
     */
    public static final class Pin {
        public final String id;
        public final boolean me;
        public final float x;
        public final float y;

        public Pin(String id, boolean me, float x, float y) {
            this.id = id == null ? "" : id;
            this.me = me;
            this.x = x;
            this.y = y;
        }
    }

    /** 두 화면 점 거리(px). */
    public static float distance(Pin a, Pin b) {
        if (a == null || b == null) return Float.MAX_VALUE;
        float dx = a.x - b.x, dy = a.y - b.y;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /** id → Pin (없으면 null). */
    public static Pin find(List<Pin> pins, String id) {
        if (pins == null || id == null) return null;
        for (int i = 0; i < pins.size(); i++) {
            Pin p = pins.get(i);
            if (p != null && id.equals(p.id)) return p;
        }
        return null;
    }

    /**
     * 그리기 순서: 나 먼저(밑), 다른 멤버 나중. 같은 종류끼린 입력 순서 유지.
     */
    public static List<Pin> drawOrder(List<Pin> pins) {
        List<Pin> out = new ArrayList<>();
        if (pins == null) return out;
        // 1 pass: me
        for (int i = 0; i < pins.size(); i++) {
            Pin p = pins.get(i);
            if (p != null && p.me) out.add(p);
        }
        // 2 pass: 나머지 (입력 순서 유지)
        for (int i = 0; i < pins.size(); i++) {
            Pin p = pins.get(i);
            if (p != null && !p.me) out.add(p);
        }
        return out;
    }

    /**
     * z-index.
     *
     * @param me 나 마커면 true.
     * @param i  그리기 순번(0-based).
     * @return z-index 값.
     */
    public static int zIndex(boolean me, int i) {
        if (me) return 1;
        return 100 + (i < 0 ? 0 : i) * 10;
    }

    /**
     * 기준 핀 반경 안의 멤버 핀들(내 핀 제외, 기준 핀 포함).
     */
    public static List<Pin> stacked(List<Pin> pins, String tapId) {
        return stacked(pins, tapId, STACK_PX);
    }

    /**
     * 기준 핀 반경 안의 멤버 핀들(내 핀 제외, 기준 핀 포함).
     *
     * @param pins  모든 핀.
     * @param tapId 기준 핀 id.
     * @param radiusPx 붙었다고 볼 거리(px).
     * @return 붙은 멤버들(거리 오름)
     */
    public static List<Pin> stacked(List<Pin> pins, String tapId, float radiusPx) {
        List<Pin> out = new ArrayList<>();
        Pin base = find(pins, tapId);
        if (base == null) return out;
        List<float[]> dists = new ArrayList<>(); // [거리, hits 인덱스]
        List<Pin> hits = new ArrayList<>();
        for (int i = 0; i < pins.size(); i++) {
            Pin p = pins.get(i);
            if (p == null || p.me) continue;
            float d = distance(base, p);
            if (d <= radiusPx) {
                hits.add(p);
                dists.add(new float[]{d, hits.size() - 1});
            }
        }
        // 리스트 정렬. 거리 오름차순
        for (int i = 0; i < dists.size(); i++)
            for (int j = i + 1; j < dists.size(); j++)
                if (dists.get(j)[0] < dists.get(i)[0]) {
                    float[] tmp = dists.get(i);
                    dists.set(i, dists.get(j));
                    dists.set(j, tmp);
                }
        for (int i = 0; i < dists.size(); i++) out.add(hits.get((int) dists.get(i)[1]));
        return out;
    }

    /** 기준 반경 안에 멤버 핀이 2개 이상인지. */
    public static boolean needsList(List<Pin> pins, String tapId) {
        return stacked(pins, tapId).size() >= 2;
    }

    /**
     * 내 라벨을 가려야 하는지.
     */
    public static boolean hideMyLabel(List<Pin> pins, String myId) {
        return hideMyLabel(pins, myId, STACK_PX);
    }

    /**
     * 내 라벨을 가려야 하는지.
     *
     * @param radiusPx 반경 (px).
     * @return 다른 멤버가 반경 안에 있으면 true.
     */
    public static boolean hideMyLabel(List<Pin> pins, String myId, float radiusPx) {
        Pin base = find(pins, myId);
        if (base == null) return false;
        for (int i = 0; i < pins.size(); i++) {
            Pin p = pins.get(i);
            if (p == null || p.me || p.id.equals(myId)) continue;
            if (distance(base, p) <= radiusPx) return true;
        }
        return false;
    }
}
