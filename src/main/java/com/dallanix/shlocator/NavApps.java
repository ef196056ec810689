package com.dallanix.shlocator;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * 외부 지도 앱 길찾기
 */
public final class NavApps {
    private NavApps() {
    }

    public static final String ASK = "ask";
    public static final String NAVER = "naver";
    public static final String KAKAO = "kakao";
    public static final String TMAP = "tmap";
    public static final String GOOGLE = "google";
    public static final String[] KEYS = {ASK, NAVER, KAKAO, TMAP, GOOGLE};

    /** 기본값: 매번 고르기 (ask). */
    public static final String DEFAULT = ASK;

    /**
     * 목적지 표시 기본값
     */
    private static final String DEFAULT_NAME = "목적지";

    /** 딥링크에 넘기는 호출 앱 이름. */
    private static final String APP_NAME = "com.dallanix.shlocator";
    /** 티맵 앱 패키지 이름. */
    private static final String TMAP_PACKAGE = "com.skt.tmap.ku";

    public static final String[] LABELS = {
            "매번 고르기", "네이버 지도", "카카오내비", "티맵 (TMAP)", "구글 지도"
    };

    /** 설정 화면 설명. */
    public static final String[] DESCS = {
            "길찾기마다 앱 선택", "nmap · 미설치 시 웹", "kakaonavi · 미설치 시 카카오맵",
            "tmap · 미설치 시 설치 안내", "구글 지도 길찾기",
    };

    public static String normalize(String key) {
        if (key == null) return DEFAULT;
        String k = key.trim().toLowerCase(Locale.US);
        for (String s : KEYS) if (s.equals(k)) return s;
        return DEFAULT;
    }

    /** 설정 화면에 보일 이름. */
    public static String label(String key) {
        String k = normalize(key);
        for (int i = 0; i < KEYS.length; i++) if (KEYS[i].equals(k)) return LABELS[i];
        return LABELS[0];
    }

    /** 설명 1줄. */
    public static String desc(String key) {
        String k = normalize(key);
        for (int i = 0; i < KEYS.length; i++) if (KEYS[i].equals(k)) return DESCS[i];
        return DESCS[0];
    }

    /**
     * 선택한 앱의 길찾기 URL 후보들. 앱 딥링크 우선, 그 다음 웹 URL.
     */
    public static String[] candidates(String key, double lat, double lng, String name) {
        String k = normalize(key);
        String n = urlEncode(name);
        String la = num(lat), ln = num(lng);
        switch (k) {
            case NAVER:
                // nmap://route/car — 네이버맵 길찾기 (없으면 map.naver.com 웹).
                return new String[]{
                        "nmap://route/car?dlat=" + la + "&dlng=" + ln
                                + "&dname=" + n + "&appname=" + APP_NAME,
                        "https://map.naver.com/p/directions/-/" + ln + "," + la + "," + n + "/-/car",
                };
            case KAKAO:
                // kakaonavi — 카카오내비 (없으면 카카오맵 앱, 그 다음 웹).
                return new String[]{
                        "kakaonavi://navigate?name=" + n + "&x=" + ln + "&y=" + la
                                + "&coord_type=wgs84",
                        "kakaomap://route?ep=" + la + "," + ln + "&by=CAR",
                        "https://map.kakao.com/link/to/" + n + "," + la + "," + ln,
                };
            case TMAP:
                // 티맵 길찾기 스킴.
                return new String[]{
                        "tmap://route?goalname=" + n + "&goalx=" + ln + "&goaly=" + la,
                };
            case GOOGLE:
                return new String[]{
                        "https://www.google.com/maps/dir/?api=1&destination=" + la + "," + ln,
                };
            case ASK:
            default:
                // 후보 없음.
                return new String[0];
        }
    }

    /** 미설치 시 플레이스토어 딥링크/웹. */
    public static String playStore(String key) {
        return "market://details?id=" + TMAP_PACKAGE;
    }

    public static String playStoreWeb(String key) {
        return "https://play.google.com/store/apps/details?id=" + TMAP_PACKAGE;
    }

    /**
     * 이 키가 설치형 전용(웹 폴백 없음)인지. 미설치면 설치 유도.
     */
    public static boolean installedAppNeeded(String key) {
        String k = normalize(key);
        return TMAP.equals(k);
    }

    /** 위도/경도를 US 로케일 6자리로 (소수점 구분자 고정 — 스킴 파싱에 필요). */
    public static String num(double v) {
        return String.format(Locale.US, "%.6f", v);
    }

    /**
     * URL용 간단 퍼센트 인코딩 (UTF-8).
     */
    public static String urlEncode(String name) {
        String s = name == null ? "" : name.trim();
        if (s.isEmpty()) s = DEFAULT_NAME;
        StringBuilder sb = new StringBuilder(s.length() + 8);
        for (byte raw : s.getBytes(StandardCharsets.UTF_8)) {
            int c = raw & 0xFF;
            if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
                    || c == '-' || c == '_' || c == '.' || c == '~') {
                sb.append((char) c);
            } else {
                sb.append('%')
                        .append(Character.toUpperCase(Character.forDigit((c >> 4) & 0xF, 16)))
                        .append(Character.toUpperCase(Character.forDigit(c & 0xF, 16)));
            }
        }
        return sb.toString();
    }

    /**
     * 선택된 앱 이름으로 된 짧은 길찾기 문구.
     */
    public static String actionText(String key) {
        return label(key) + "(으)로 길찾기";
    }
}
