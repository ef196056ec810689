/*
 * Keeps a single diagnostic record of the latest auto-start attempt in a private SharedPreferences
 * file, written in stages. boot resets every field, result and fg record attempt outcomes, retry
 * and clearRetry track the retry chain, and alive marks the service as seen running. Every writer
 * uses commit, so the values are written before the call returns, and each writer swallows any
 * Throwable so a diagnostics failure never reaches the caller. json reads all fields back, using
 * defaults for anything never written.
 */
package com.dallanix.shlocator;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import org.json.JSONObject;

/**
 * 부팅 자동 시작의 흔적을 남긴다 — "왜 켜졌는지/안 켜졌는지" 를 나중에
 * 확인하기 위한 기록. 가장 최근 부팅 한 건만 유지한다.
 */
public final class BootDiag {

    private static final String FILE = "shlocator_boot";

    private BootDiag() {}

    /** 부팅 직후 — 새 기록을 시작하고 이전 결과와 재시도 상태를 지운다. */
    public static void boot(Context ctx, String action, boolean hasGroup, boolean hasBgPermission) {
        try {
            long at = System.currentTimeMillis();
            // Uptime at recording, which together with the wall-clock value lets a reader place
            // the record relative to the boot.
            long up = SystemClock.elapsedRealtime();
            // Writing every key, including empty outcome and retry fields, keeps results from an
            // earlier boot out of this record.
            sp(ctx).edit()
                    .putLong("at", at)
                    .putLong("up", up)            // 기록 당시의 가동 시간
                    .putString("action", action == null ? "" : action)
                    .putBoolean("grp", hasGroup)
                    .putBoolean("bg", hasBgPermission)
                    .putString("start", "")
                    .putString("fg", "")
                    .putBoolean("svc", false)
                    .putBoolean("run", false)
                    .putInt("tries", 0)
                    .putLong("retryAt", 0)
                    .putLong("retryDelay", 0)
                    .putString("why", "")
                    .commit();
        } catch (Throwable ignored) {}
    }

    /** 시도 결과를 기록 ("" 면 성공).
     *  @param key 기록할 키, 비면 "start" */
    public static void result(Context ctx, String key, String reason) {
        try {
            sp(ctx).edit()
                    .putString(key == null || key.isEmpty() ? "start" : key,
                            reason == null ? "" : reason)
                    .commit();
        } catch (Throwable ignored) {}
    }

    /** 포그라운드 서비스 시작 결과.
     *  @param reason "" 이면 성공. */
    public static void fg(Context ctx, String reason) {
        try {
            // A null reason counts as success just like an empty one, storing "ok" and svc=true.
            boolean ok = reason == null || reason.isEmpty();
            sp(ctx).edit()
                    .putString("fg", ok ? "ok" : reason)
                    .putBoolean("svc", ok)
                    .commit();
        } catch (Throwable ignored) {}
    }

    /** 서비스가 실제로 떠 있다는 관측 — 대기 중인 재시도 상태도 함께 지운다. */
    public static void alive(Context ctx) {
        try {
            sp(ctx).edit()
                    .putBoolean("svc", true)
                    .putBoolean("run", true)
                    .putInt("tries", 0)
                    .putLong("retryAt", 0)
                    .commit();
        } catch (Throwable ignored) {}
    }

    /** 자동 시작 재시도 예약을 기록한다.
     *  @param triesDone 예약된 시도 번호
     *  @param delayMs   재시도까지 대기 시간
     *  @param reason    직전 시도의 실패 사유 */
    public static void retry(Context ctx, int triesDone, long delayMs, String reason) {
        try {
            sp(ctx).edit()
                    .putInt("tries", triesDone)
                    .putLong("retryAt", System.currentTimeMillis() + delayMs)
                    .putLong("retryDelay", delayMs)
                    .putString("why", reason == null ? "" : reason)
                    .commit();
        } catch (Throwable ignored) {}
    }

    /** 재시도 사슬 종료 — 성공했거나 포기했거나. */
    public static void clearRetry(Context ctx) {
        try {
            sp(ctx).edit()
                    .putInt("tries", 0)
                    .putLong("retryAt", 0)
                    .putLong("retryDelay", 0)
                    .putString("why", "")
                    .commit();
        } catch (Throwable ignored) {}
    }

    /** 기록 전체를 JSON 으로. */
    public static JSONObject json(Context ctx) {
        // The object is created before the try, so a failure partway returns the fields already
        // put.
        JSONObject o = new JSONObject();
        try {
            SharedPreferences sp = sp(ctx);
            long at = sp.getLong("at", 0);
            long up = sp.getLong("up", 0);
            o.put("at", at);
            o.put("up", up);
            o.put("action", sp.getString("action", ""));
            o.put("grp", sp.getBoolean("grp", false));
            o.put("bg", sp.getBoolean("bg", false));
            o.put("svc", sp.getBoolean("svc", false));
            // 기록이 없어도 지금 떠 있는 서비스는 run 으로 드러낸다.
            o.put("run", sp.getBoolean("run", false) || LocService.isRunning());
            o.put("start", sp.getString("start", ""));
            o.put("fg", sp.getString("fg", ""));
            // 자동 시작 재시도 사슬의 현재 상태 (tries=0 이면 예약 없음).
            o.put("tries", sp.getInt("tries", 0));
            o.put("retryAt", sp.getLong("retryAt", 0));
            o.put("retryDelay", sp.getLong("retryDelay", 0));
            o.put("why", sp.getString("why", ""));
            long now = System.currentTimeMillis();
            // now is included so a reader can compare retryAt against the same clock.
            o.put("now", now);
            // 현재 시각에서 가동 시간을 뺀 마지막 부팅 시각.
            o.put("bootAt", now - SystemClock.elapsedRealtime());
        } catch (Throwable ignored) {}
        return o;
    }

    private static SharedPreferences sp(Context ctx) {
        // All methods pass through here, so every read and write hits the same file.
        Context app = ctx.getApplicationContext() == null ? ctx : ctx.getApplicationContext();
        return app.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }
}
