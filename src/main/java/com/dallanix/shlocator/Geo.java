/*
 * Computes great-circle distance between coordinates and formats distances and elapsed times as
 * Korean display text. distanceMeters checks its inputs with valid and returns NaN for bad input,
 * which distanceText shows as a pending message.
 */
package com.dallanix.shlocator;

import java.util.Locale;

/**
 * 좌표 계산 (순수 JVM).
 */
public final class Geo {

    public static final double EARTH_R = 6_371_000.0; // 미터

    private Geo() {}

    /** 두 좌표 간 하버사인 거리(미터). 계산 불가 시 NaN. */
    public static double distanceMeters(double lat1, double lon1, double lat2, double lon2) {
        if (!valid(lat1, lon1) || !valid(lat2, lon2)) return Double.NaN;
        double p1 = Math.toRadians(lat1);
        double p2 = Math.toRadians(lat2);
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(p1) * Math.cos(p2)
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // Haversine central angle in radians; e.g. two points one degree of latitude apart give
        // about 111 km.
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        return EARTH_R * c;
    }

    public static boolean valid(double lat, double lon) {
        if (Double.isNaN(lat) || Double.isNaN(lon)) return false;
        if (Double.isInfinite(lat) || Double.isInfinite(lon)) return false;
        // Bounds are inclusive, so the poles and longitude ±180 are accepted.
        if (lat < -90 || lat > 90) return false;
        if (lon < -180 || lon > 180) return false;
        // (0,0) 은 미확보 자리표시값으로 흔하다 — 유효 좌표가 아닌 것으로 본다.
        return !(lat == 0.0 && lon == 0.0);
    }

    /**
     * 사람이 읽는 거리 문자열.
     *   <10m → "10m 이내" / <1000m → "73m" / 1~10km → "2.4km" / ≥10km → "23km"
     */
    public static String distanceText(double meters) {
        if (Double.isNaN(meters) || Double.isInfinite(meters)) return "거리 확인 중";
        if (meters < 0) return "거리 확인 중";
        if (meters < 1000) {
            // Rounding happens after the under-1000 check, so 9.4 m rounds to 9 and shows the
            // within-10 m text, while 9.6 m shows "10m".
            long m = Math.round(meters);
            return m < 10 ? "10m 이내" : m + "m";
        }
        double km = meters / 1000.0;
        if (km < 10) return String.format(Locale.KOREA, "%.1fkm", km);
        return String.format(Locale.KOREA, "%.0fkm", km);
    }

    /** 사람이 읽는 지난 시간. "방금" / "7분째" / "1시간 13분째" / "3시간째". */
    public static String durationText(long ms) {
        // Integer division drops partial minutes; e.g. 4,380,000 ms is 73 min, giving 1 h and 13
        // min. Negative input also falls below 1 and reads as just now.
        long min = ms / 60000L;
        if (min < 1) return "방금";
        if (min < 60) return min + "분째";
        long h = min / 60;
        long m = min % 60;
        if (m == 0) return h + "시간째";
        return h + "시간 " + m + "분째";
    }
}
