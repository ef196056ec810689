/*
 * Wraps one private SharedPreferences file holding the app's settings: consent and guide flags,
 * nickname and photo, the safe-zone fence, sound, navigation-app and alert-hold choices, map view,
 * a lazily created device id, and serialized group state exposed through a GroupEngine.Store.
 * Getters read with fixed defaults and setters write through apply(), which updates memory at once
 * and saves to disk in the background. Choice settings pass through their class's normalize on
 * both read and write. The inside flag lives only in memory and is reset to unknown whenever the
 * fence changes or is cleared.
 */
package com.dallanix.shlocator;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 환경설정 (SharedPreferences)
 */
public final class Prefs {
    private static final String FILE = "shlocator";
    private static final String KEY_GROUP = "group_state";
    /**
     * Public, so other code can read and write keys in the same file directly.
     */
    public final SharedPreferences sp;
    /** 안전구역 안쪽인지. null=모름(초기). */
    public Boolean inside = null;

    public Prefs(Context ctx) {
        // Uses the application context, so a Prefs built from an activity does not keep that
        // activity reachable.
        sp = ctx.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public GroupEngine.Store groupStore() {
        // Group state is one string under a single key; read gives "" when nothing is stored, and
        // clear removes the key.
        return new GroupEngine.Store() {
            @Override
            public String read() {
                return sp.getString(KEY_GROUP, "");
            }

            @Override
            public void write(String json) {
                sp.edit().putString(KEY_GROUP, json).apply();
            }

            @Override
            public void clear() {
                sp.edit().remove(KEY_GROUP).apply();
            }
        };
    }

    /**
     * 동의했는지
     */
    public boolean agreed() {
        return sp.getBoolean("agreed", false);
    }

    public void setAgreed(boolean v) {
        sp.edit().putBoolean("agreed", v).apply();
    }

    /**
     * 사용자가 정한 닉네임.
     */
    public String nick() {
        return sp.getString("nick", "");
    }

    /**
     * 프로필 사진 값.
     */
    public String photo() {
        return sp.getString("photo", "");
    }

    /**
     * 프로필 저장. null인 값은 그대로 둠.
     */
    public void setProfile(String nick, String photo) {
        SharedPreferences.Editor e = sp.edit();
        // Null leaves the stored value untouched, but an empty string overwrites it.
        if (nick != null) e.putString("nick", nick);
        if (photo != null) e.putString("photo", photo);
        e.apply();
    }

    /**
     * 안전구역 중심 위도. (저장된 값이 없으면 0.)
     */
    public double safeLat() {
        // SharedPreferences has no double type, so the coordinate is stored as its raw 64-bit
        // pattern, keeping full precision; with no stored value this reads 0.0.
        return Double.longBitsToDouble(sp.getLong("safeLat", Double.doubleToLongBits(0)));
    }

    public double safeLng() {
        return Double.longBitsToDouble(sp.getLong("safeLng", Double.doubleToLongBits(0)));
    }

    public int safeRadius() {
        // Reads 300 when no radius was ever saved or after clearSafeZone.
        return sp.getInt("safeRadius", 300);
    }

    public String safeLabel() {
        return sp.getString("safeLabel", "");
    }

    public void setSafeZone(double lat, double lng, int radius, String label) {
        // The radius is raised to at least 50 (e.g. 20 is stored as 50), and a null label is
        // stored as "".
        sp.edit()
                .putLong("safeLat", Double.doubleToLongBits(lat))
                .putLong("safeLng", Double.doubleToLongBits(lng))
                .putInt("safeRadius", Math.max(50, radius))
                .putString("safeLabel", label == null ? "" : label)
                .apply();
        inside = null; // 새 펜스로 안밖 재계산.
    }

    public void clearSafeZone() {
        // All four keys go in one edit, so afterwards the getters return 0, 0, 300 and "".
        sp.edit().remove("safeLat").remove("safeLng").remove("safeRadius").remove("safeLabel").apply();
        inside = null;
    }

    public boolean hasSafeZone() {
        // After clearSafeZone the radius reads back as 300, so the result then depends on
        // Geo.valid for 0, 0.
        return Geo.valid(safeLat(), safeLng()) && safeRadius() > 0;
    }

    /**
     * 알림 탭 소리 테마 (기본 soft).
     */
    public String tapSound() {
        return TapSounds.normalize(sp.getString("tapSound", TapSounds.DEFAULT));
    }

    public void setTapSound(String key) {
        sp.edit().putString("tapSound", TapSounds.normalize(key)).apply();
    }

    /**
     * 기본 길찾기 목적지 앱 키 (ask=매번 고르기, naver/kakao/tmap/google). 기본 "ask".
     */
    public String navApp() {
        return NavApps.normalize(sp.getString("navApp", NavApps.DEFAULT));
    }

    public void setNavApp(String key) {
        sp.edit().putString("navApp", NavApps.normalize(key)).apply();
    }

    /**
     * 알림 재울 시간 초(기본 30).
     */
    public int alertHoldSec() {
        return AlertHold.normalize(sp.getInt("alertHoldSec", AlertHold.DEFAULT));
    }

    public void setAlertHoldSec(int sec) {
        sp.edit().putInt("alertHoldSec", AlertHold.normalize(sec)).apply();
    }

    /**
     * 지도 보기 모드: "2d"(기본) / "3d".
     */
    public String mapView() {
        // Any stored value other than "3d" reads as "2d".
        return "3d".equals(sp.getString("mapView", "2d")) ? "3d" : "2d";
    }

    public void setMapView(String value) {
        sp.edit().putString("mapView", "3d".equals(value) ? "3d" : "2d").apply();
    }

    /**
     * 이 설치를 식별하는 id를 줌. 없으면 새로 만들어 저장.
     */
    public String deviceId() {
        String id = sp.getString("deviceId", "");
        if (id.isEmpty()) {
            // The first call creates and saves an id; since apply updates memory at once, later
            // calls get the same id.
            id = GroupEngine.newId();
            sp.edit().putString("deviceId", id).apply();
        }
        return id;
    }

    /**
     * 사용방법 툴팁을 봤는지
     */
    public boolean guideSeen() {
        return sp.getBoolean("guideSeen", false);
    }

    public void setGuideSeen() {
        // Only ever set to true; no method here clears it.
        sp.edit().putBoolean("guideSeen", true).apply();
    }
}
