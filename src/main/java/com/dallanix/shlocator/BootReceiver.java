/*
 * Handles boot-type broadcasts and its own retry alarm by starting the tracking service when a
 * group exists and the service is not already running. Each pass writes its outcome into BootDiag;
 * a fresh boot also resets that record, while a retry pass only updates it. After a start request
 * it schedules the next attempt through AlarmManager, carrying the attempt number in an extra,
 * until BootPlan refuses further retries.
 */
package com.dallanix.shlocator;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;

/**
 * 부팅 완료 직후 추적 서비스를 자동으로 켠다.
 *
 * 그룹이 없으면 건너뛰고, 이미 돌고 있으면 중복 시작하지 않는다. 시작을 요청한 뒤에는
 * {@link BootPlan} 기준으로 재시도를 예약한다.
 */
public class BootReceiver extends BroadcastReceiver {

    private static final String TAG = "ShLocatorBoot";

    /** 재시도 알람의 요청 코드. */
    private static final int REQ_RETRY = 7301;
    /** 재시도 인텐트에 부착하는 시도 번호 키. */
    private static final String EXTRA_TRY = "try";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null) return;
        try {
        Context app = context.getApplicationContext() == null ? context : context.getApplicationContext();
        String action = intent == null ? "" : (intent.getAction() == null ? "" : intent.getAction());
        // 다루지 않는 액션은 기록 전에 거른다.
        if (!BootPlan.isBootAction(action)) return;

        // Original boot broadcasts carry no extra, so they count as attempt 0; retry alarms carry
        // 1 to 3.
        int triesBefore = intent == null ? 0 : intent.getIntExtra(EXTRA_TRY, 0);
        boolean retry = BootPlan.isRetry(action);

        boolean hasGroup = LocHub.get(app).hasGroup();
        boolean bgPerm = hasBackgroundLocation(app);
        // 재시도 접수는 새 부팅 기록을 쓰지 않는다.
        if (!retry) {
            BootDiag.boot(app, action, hasGroup, bgPerm);
        }
        Log.i(TAG, action + (retry ? " try=" + triesBefore : "") + " group=" + hasGroup + " bg=" + bgPerm);

        if (!hasGroup) {
            BootDiag.result(app, "start", "그룹 없음 — 자동 시작을 건너뜀");
            BootDiag.clearRetry(app);
            Log.i(TAG, "no group - auto-start skipped");
            return;
        }
        if (!BootPlan.shouldStart(hasGroup, LocService.isRunning())) {
            // 이미 추적 중 — 재시도로 들어왔다면 자동 시작이 성공한 것이다.
            boolean viaRetry = triesBefore > 0;
            // Reaching here on a retry means an earlier start request took effect, so the chain is
            // closed.
            BootDiag.result(app, "start", viaRetry
                    ? "재시도 " + triesBefore + "회차: 서비스 살아 있음(자동 시작 성공)"
                    : "이미 실행 중 — 중복 시작 안 함");
            BootDiag.alive(app);
            BootDiag.clearRetry(app);
            Log.i(TAG, "already running - skip");
            return;
        }
        LocService.start(app);
        // lastError is read right after start; a null result is stored as "", the same as no
        // error.
        String err = LocService.lastError();
        // 빈 값도 기록 — 이전 실패 사유가 남아 성공을 가리지 않게.
        BootDiag.result(app, "start", err == null ? "" : err);
        if (err != null && !err.isEmpty()) Log.e(TAG, err);
        // Example: a boot pass with triesBefore 0 schedules attempt 1 in 15 s, while the pass with
        // try=3 computes 4, which canRetry rejects.
        if (BootPlan.canRetry(BootPlan.nextTry(triesBefore))) {
            scheduleRetry(app, BootPlan.nextTry(triesBefore), err == null ? "" : err);
        } else {
            // 사슬의 마지막 시도 — 남은 예약 기록을 비운다.
            BootDiag.clearRetry(app);
        }
        } catch (Throwable t) {
            Log.e(TAG, String.valueOf(t));
        }
    }

    /** 백오프를 두고 재시도 알람을 예약하고, 예약을 진단 기록에 남긴다. */
    private void scheduleRetry(Context app, int nextTry, String why) {
        long delay = BootPlan.retryDelayMs(nextTry);
        try {
            AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
            if (am == null) return;
            // The same explicit component and action with a fixed request code and
            // FLAG_UPDATE_CURRENT means a new schedule replaces the pending alarm's extras instead
            // of adding a second alarm.
            Intent retry = new Intent(app, BootReceiver.class)
                    .setAction(BootPlan.ACTION_RETRY)
                    .putExtra(EXTRA_TRY, nextTry);
            PendingIntent pi = PendingIntent.getBroadcast(app, REQ_RETRY, retry,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // 도즈 중에도 발동하도록.
            long at = BootPlan.retryAt(System.currentTimeMillis(), nextTry);
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
            // The diagnostic entry is written only after the alarm is set, so an early return or
            // exception above leaves no retry entry.
            BootDiag.retry(app, nextTry, delay, why);
            Log.i(TAG, "retry " + nextTry + " scheduled in " + (delay / 1000) + "s");
        } catch (Throwable t) {
            Log.e(TAG, "retry schedule failed: " + t);
        }
    }

    /** API 29 미만은 백그라운드 위치 권한이 따로 없다. */
    static boolean hasBackgroundLocation(Context ctx) {
        // A check that throws counts as not granted, which here only affects the diagnostics
        // record and log.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return true;
        try {
            return ContextCompat.checkSelfPermission(ctx,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                    == PackageManager.PERMISSION_GRANTED;
        } catch (Throwable t) {
            return false;
        }
    }
}
