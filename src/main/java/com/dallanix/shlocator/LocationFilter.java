/*
 * Pure functions that decide which of several location fixes to adopt, using the accuracy,
 * timestamp and provider values they are given. isBetter compares one candidate with the current
 * fix. pickIndex sorts the valid candidates newest first and folds them through isBetter into one
 * winner, and pick returns that Fix. Missing accuracy is replaced by UNKNOWN_ACC through
 * accuracy(), and provider names are compared only after norm.
 */
package com.dallanix.shlocator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * 위치 후보 중 채택할 것을 고르는 순수 정책 함수를 모은다.
 *
 * <p>이 클래스는 모든 시간을 <b>인자로</b> 받는다. 시계를 내부에서 부르지 않는다.</p>
 */
public final class LocationFilter {

    private LocationFilter() {}

    /**
     * These constants are compared against norm output, so provider strings match regardless of
     * case or surrounding whitespace.
     */
    public static final String PROVIDER_FUSED = "fused";
    public static final String PROVIDER_NETWORK = "network";
    public static final String PROVIDER_GPS = "gps";

    /** 신뢰할 만한 현재 위치를 네트워크 fix 가 정확도 악화로 덮지 못하는 시간 창. */
    public static final long RECENT_MS = 30_000L;

    /** 새 fix 가 현재 fix 보다 이만큼 이상 새로우면 정확도와 무관하게 받아들인다. */
    public static final long STALE_MS = 90_000L;

    /** 정확도가 보고되지 않은(0 이하) 위치의 가정 오차(m). */
    public static final float UNKNOWN_ACC = 200f;

    /** 이 정확도(m) 이하면 provider 와 무관하게 신뢰한다. */
    public static final float GOOD_ACC = 20f;

    /** 새 위치가 현재 위치보다 이만큼(m) 넘게 부정확하면 거절한다. */
    public static final float MAX_WORSE_M = 50f;

    /** 더 최신인 fix 에 허용하는 정확도 악화 폭(m). */
    public static final float PROVIDER_GRACE_M = 10f;

    /**
     * Any value not above zero, including NaN, becomes UNKNOWN_ACC; for example 0 becomes 200 m,
     * while 12 stays 12.
     */
    public static float accuracy(float acc) {
        return acc > 0 ? acc : UNKNOWN_ACC;
    }

    /**
     * Immutable snapshot of one candidate; acc keeps the raw value and goes through accuracy only
     * when it is compared.
     */
    public static final class Fix {
        public final double lat;
        public final double lng;
        public final float acc;
        public final long timeMs;
        public final String provider;

        public Fix(double lat, double lng, float acc, long timeMs, String provider) {
            this.lat = lat;
            this.lng = lng;
            this.acc = acc;
            this.timeMs = timeMs;
            this.provider = provider;
        }

        public boolean valid() {
            return Geo.valid(lat, lng);
        }

        public boolean trusted() {
            return LocationFilter.naiveTrusted(acc, provider);
        }
    }

    /** 정확도가 {@link #GOOD_ACC} 이하이거나 gps/fused provider 면 신뢰한다. */
    public static boolean naiveTrusted(float acc, String provider) {
        // Example: a network fix with accuracy 15 m is trusted, but one reporting 0 (treated as
        // 200 m) is not.
        return accuracy(acc) <= GOOD_ACC || isPrecise(provider);
    }

    public static boolean isPrecise(String provider) {
        String p = norm(provider);
        return PROVIDER_GPS.equals(p) || PROVIDER_FUSED.equals(p);
    }

    public static boolean isNetwork(String provider) {
        return PROVIDER_NETWORK.equals(norm(provider));
    }

    public static String norm(String provider) {
        // Null becomes the empty string, which matches none of the provider constants.
        return provider == null ? "" : provider.trim().toLowerCase(Locale.ROOT);
    }

    public static long timeOr(long timeMs, long fallbackMs) {
        // Example: timeOr(0, 5000) gives 5000, while any positive time is kept unchanged.
        return timeMs > 0 ? timeMs : fallbackMs;
    }

    /**
     * 현재 fix 대비 새 fix 가 받아들일 만큼 나은지. 현재 좌표가 무효면 새 좌표의 유효성만 본다.
     * 새 좌표가 무효면 거절, {@link #STALE_MS} 이상 새로우면 채택. 그 밖에는 정확도를 비교하되,
     * 신뢰할 만한 현재 위치를 최근의 부정확한 네트워크 fix 가 덮지 못하게 한다.
     */
    public static boolean isBetter(double newLat, double newLng, float newAcc, long newTimeMs, String newProvider,
                                   double curLat, double curLng, float curAcc, long curTimeMs, String curProvider) {
        // When the current fix is invalid, any valid new fix wins regardless of its time or
        // accuracy.
        if (!Geo.valid(curLat, curLng)) return Geo.valid(newLat, newLng);
        if (!Geo.valid(newLat, newLng)) return false;
        float na = accuracy(newAcc), ca = accuracy(curAcc);
        // gap is negative when the new fix is older, so the stale rule can never accept an older
        // fix.
        long gap = newTimeMs - curTimeMs;
        // Example: new time 100000 against current 5000 gives a gap of 95000, which is at least
        // 90000, so the fix is accepted even if it is far less accurate.
        if (gap >= STALE_MS) return true;
        // Example: current gps fix at 5 m and a network fix 20 s newer at 30 m; 30 > 5 + 10 and
        // the gap is within 30000, so it is rejected.
        if (isNetwork(newProvider) && naiveTrusted(curAcc, curProvider) && gap <= RECENT_MS && na > ca + PROVIDER_GRACE_M) {
            return false;
        }
        // Example: a current 10 m against a new 70 m is more than 10 + 50 worse, so it is
        // rejected.
        if (na > ca + MAX_WORSE_M) return false;
        if (na <= ca) return true;
        // A fix up to 10 m worse wins only if it is strictly newer; for example, current 10 m and
        // new 18 m one ms later is accepted.
        return na - ca <= PROVIDER_GRACE_M && newTimeMs > curTimeMs;
    }

    /**
     * 후보에서 채택할 인덱스를 고른다. 유효한 후보를 최신순(같은 시각이면 정확도순)으로 정렬한 뒤,
     * 맨 앞을 기준으로 {@link #isBetter} 로 한 번씩 순차 비교한다. 유효한 후보가 없으면 -1.
     */
    public static int pickIndex(List<Fix> fixes) {
        if (fixes == null || fixes.isEmpty()) return -1;
        // order holds list indices rather than Fix objects, so the result is a position in the
        // caller's list.
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < fixes.size(); i++) {
            Fix f = fixes.get(i);
            if (f != null && f.valid()) order.add(i);
        }
        if (order.isEmpty()) return -1;
        // Newest first; when times are equal, the smaller effective accuracy comes first.
        Collections.sort(order, new Comparator<Integer>() {
            @Override
            public int compare(Integer indexA, Integer indexB) {
                Fix fa = fixes.get(indexA), fb = fixes.get(indexB);
                if (fa.timeMs != fb.timeMs) return fa.timeMs > fb.timeMs ? -1 : 1;
                return Float.compare(accuracy(fa.acc), accuracy(fb.acc));
            }
        });
        // The newest fix is the starting choice. An older fix replaces it only when its effective
        // accuracy is no worse. Example: A at time 1000 with 50 m and B at 900 with 10 m; B's 10
        // is at most 50, so index B is returned.
        int best = order.get(0);
        Fix bf = fixes.get(best);
        for (int k = 1; k < order.size(); k++) {
            int i = order.get(k);
            Fix f = fixes.get(i);
            if (isBetter(f.lat, f.lng, f.acc, f.timeMs, f.provider, bf.lat, bf.lng, bf.acc, bf.timeMs, bf.provider)) {
                best = i;
                bf = f;
            }
        }
        return best;
    }

    public static Fix pick(List<Fix> fixes) {
        int i = pickIndex(fixes);
        // Returns null for a null or empty list and when no fix is valid.
        return i < 0 ? null : fixes.get(i);
    }
}
