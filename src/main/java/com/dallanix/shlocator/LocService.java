/*
 * Runs a foreground service that feeds device locations into LocHub while the hub has a group. The
 * static start, requestOnce and stop helpers send intents to it. onStartCommand promotes the
 * service to foreground first, and stops itself if promotion fails or the hub has no group.
 * Otherwise it resumes the hub, registers one listener on fused (API 31+), gps and network, and
 * starts a two-second ticker on the main looper. Listener callbacks, the best last-known fix and
 * one-shot current-location results all go to LocHub.onLocation. running and lastError are static
 * so other components can read status without binding.
 */
package com.dallanix.shlocator;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * 포그라운드 위치 공유 서비스.
 *
 * - 포그라운드 서비스로만 시작한다.
 * - 복수 provider 수신. Android 12+ 는 fused 를 우선하되 gps/network 도 함께 받는다.
 *   알림 버튼으로 1회 새로고침 가능.
 * - 마지막 위치는 {@link LocationFilter#pickIndex} 로 고른다.
 * - 위치는 LocHub 에 밀어넣기만 한다.
 */
public class LocService extends Service {

    /**
     * Intent action that, after promotion and the group check, also runs requestSingle for an
     * immediate fix.
     */
    public static final String ACTION_REFRESH = "com.dallanix.shlocator.action.REFRESH";
    /**
     * Intent action that makes onStartCommand call hub.leaveGroup and stop, skipping promotion and
     * listener setup.
     */
    public static final String ACTION_LEAVE = "com.dallanix.shlocator.action.LEAVE";
    /**
     * The same id is used by startForeground and by the ticker's notify, so the ticker replaces
     * the foreground notification instead of posting a second one.
     */
    private static final int NOTI_ID = 10;

    /**
     * Provider name passed straight to LocationManager; it is only used on API 31 and later.
     */
    static final String FUSED = "fused";

    /**
     * Iteration order for lastKnown; the fused entry is skipped below API 31.
     */
    static final String[] PROVIDER_ORDER = {FUSED, LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    /**
     * Static so isRunning works from any component; set true only after a successful promotion,
     * and false on failed promotion or in onDestroy.
     */
    private static volatile boolean running = false;
    /**
     * Holds a stage prefix plus the exception class name of the latest failure;
     * startForegroundSafely resets it to empty on success.
     */
    private static volatile String lastError = "";

    private LocationManager lm;
    private Handler handler;
    private PowerManager.WakeLock wakeLock;
    /**
     * Wall-clock time of the last notification refresh, used by the ticker to throttle notify
     * calls.
     */
    private long lastNoti = 0;

    /**
     * Main-looper loop: every 2 s it calls hub.tick, and at most once per 10 s it re-posts the
     * notification. The finally block reschedules even after a throw, so the loop ends only when
     * onDestroy nulls handler.
     */
    private final Runnable ticker = new Runnable() {
        @Override public void run() {
            try {
                LocHub hub = LocHub.get(LocService.this);
                hub.tick();
                long now = System.currentTimeMillis();
                if (now - lastNoti > 10000) {
                    lastNoti = now;
                    NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    if (nm != null) {
                        try { nm.notify(NOTI_ID, hub.serviceNotification()); } catch (Exception ignored) {}
                    }
                }
            } catch (Throwable t) {
                // Errors are recorded instead of rethrown, so one failing tick does not end the
                // loop.
                lastError = "tick: " + t.getClass().getSimpleName();
                BootDiag.result(LocService.this, "tick", lastError);
            } finally {
                if (handler != null) handler.postDelayed(this, 2000);
            }
        }
    };

    /**
     * A single listener is shared by every provider registration, so the one removeUpdates call in
     * onDestroy unregisters all of them; fixes are forwarded to the hub unfiltered.
     */
    private final LocationListener locationListener = new LocationListener() {
        @Override public void onLocationChanged(Location location) {
            try { LocHub.get(LocService.this).onLocation(location); } catch (Throwable ignored) {}
        }
        // Provider state changes are not acted on; the listener only forwards fixes.
        @Override public void onProviderEnabled(String provider) {}
        @Override public void onProviderDisabled(String provider) {}
        @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
    };

    public static boolean isRunning() { return running; }

    public static String lastError() { return lastError; }

    /** 포그라운드 서비스로 시작. 시작이 거부되면 예외를 {@code lastError} 에 남긴다. */
    public static void start(Context ctx) {
        try {
            Intent i = new Intent(ctx, LocService.class);
            // From API 26 a start through startForegroundService obliges the service to call
            // startForeground soon after, which is why onStartCommand promotes before anything
            // else.
            ContextCompat.startForegroundService(ctx, i);
        } catch (Exception e) {
            lastError = "start: " + e.getClass().getSimpleName();
        }
    }

    /** 실행 중이면 true, 아니면 시작을 시도하고 실행 상태를 돌려준다. */
    public static boolean startIfNeeded(Context ctx) {
        // startForegroundService only queues the start, so when called on the main thread this
        // returns false until onStartCommand has actually run.
        if (running) return true;
        start(ctx);
        return running;
    }

    public static void stop(Context ctx) {
        try {
            // Leads to onDestroy, which clears the ticker, the location updates and the wake lock.
            ctx.stopService(new Intent(ctx, LocService.class));
        } catch (Exception ignored) {}
    }

    /** 1회 갱신. 실행 중이면 onStartCommand 로, 아니면 시작. */
    public static void requestOnce(Context ctx) {
        try {
            Intent i = new Intent(ctx, LocService.class);
            i.setAction(ACTION_REFRESH);
            // Also a foreground start, so a stopped service is started and promoted first; the
            // refresh itself runs only if the hub has a group.
            ContextCompat.startForegroundService(ctx, i);
        } catch (Exception ignored) {}
    }

    @Override
    public void onCreate() {
        super.onCreate();
        lm = (LocationManager) getSystemService(LOCATION_SERVICE);
        // The main looper is used so the ticker, the location callbacks, onStartCommand and
        // onDestroy all run on one thread.
        handler = new Handler(Looper.getMainLooper());
        try {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            if (pm != null) {
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "shlocator:sharing");
                // Not reference-counted, so the single release in onDestroy fully frees it.
                wakeLock.setReferenceCounted(false);
                // Acquired with no timeout and held for the whole service lifetime, keeping the
                // CPU running for ticks and location updates.
                wakeLock.acquire();
            }
        } catch (Exception ignored) {}
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LocHub hub = LocHub.get(this);
        // A null intent arrives when the system recreates a sticky service; it is handled like a
        // plain start.
        String action = intent == null ? null : intent.getAction();
        if (ACTION_LEAVE.equals(action)) {
            hub.leaveGroup();
            stopSelf();
            return START_NOT_STICKY;
        }
        // alive 신호보다 먼저 포그라운드로 승격한다.
        boolean fgOk;
        try {
            fgOk = startForegroundSafely(hub);
        } catch (Throwable t) {
            lastError = "startForeground: " + t.getClass().getSimpleName();
            fgOk = false;
        }
        // Reports the promotion outcome; at this point lastError is empty only when promotion
        // succeeded.
        BootDiag.fg(this, lastError);
        if (!fgOk) {
            // 승격 실패 — 포그라운드 없이는 살아있을 수 없다.
            running = false;
            stopSelf();
            return START_NOT_STICKY;
        }
        running = true;
        // 그룹이 없다면 공유가 돌 이유가 없다 — 즉시 내려간다.
        if (!hub.hasGroup()) {
            // Promotion has already happened, so the notification is removed before stopping;
            // running stays true until onDestroy resets it.
            try { stopForeground(STOP_FOREGROUND_REMOVE); } catch (Exception ignored) {}
            stopSelf();
            return START_NOT_STICKY;
        }
        try {
            // resume runs before startUpdates, because startUpdates can push a cached fix to the
            // hub immediately.
            hub.resume();
            startUpdates();
            if (ACTION_REFRESH.equals(action)) requestSingle();
        } catch (Throwable t) {
            lastError = "start: " + t.getClass().getSimpleName();
            BootDiag.result(this, "start", lastError);
        }
        BootDiag.alive(this);
        // Removing before posting keeps repeated start commands from stacking extra ticker loops.
        handler.removeCallbacks(ticker);
        handler.post(ticker);
        // START_STICKY asks the system to recreate the service after it is killed, delivering a
        // null intent.
        return START_STICKY;
    }

    /**
     * 알림 생성 → startForeground(type=location) 를 한 번에 격리한다.
     * 실패하면 {@code lastError}에 단계 표식을 남기고 false 를 돌려준다 — 예외를 위로 던지지 않는다.
     *
     * @return 포그라운드 승격에 성공하면 true
     */
    private boolean startForegroundSafely(LocHub hub) {
        Notification n;
        try {
            n = hub.serviceNotification();
        } catch (Exception e) {
            lastError = "notification: " + e.getClass().getSimpleName();
            return false;
        }
        if (n == null) {
            lastError = "notification: null";
            return false;
        }
        // The typed overload exists from API 29; if it throws, the untyped call below is tried
        // with the same notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                startForeground(NOTI_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
                lastError = "";
                return true;
            } catch (Exception e) {
                // 타입 지정 승격 실패 — 일반 포그라운드로 다시 시도한다.
                lastError = "startForeground(location): " + e.getClass().getSimpleName();
            }
        }
        try {
            startForeground(NOTI_ID, n);
            lastError = "";
            return true;
        } catch (Exception e) {
            lastError = "startForeground: " + e.getClass().getSimpleName();
            return false;
        }
    }

    /**
     * Either fine or coarse permission is enough; with neither, startUpdates, lastKnown and
     * requestSingle all return without doing anything.
     */
    private boolean permitted() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Each provider is registered in its own try block, so one provider failing does not stop the
     * others from being requested.
     */
    @android.annotation.SuppressLint("MissingPermission")
    private void startUpdates() {
        if (lm == null || !permitted()) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                // fused and gps use a 2 s interval with no distance filter, so fixes keep arriving
                // even while the device is stationary.
                if (usable(FUSED)) lm.requestLocationUpdates(FUSED, 2000, 0f, locationListener, Looper.getMainLooper());
            } catch (Exception ignored) {}
        }
        try {
            if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER))
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 0f, locationListener, Looper.getMainLooper());
        } catch (Exception ignored) {}
        try {
            // network uses a 3 s interval and a 5 m minimum distance.
            if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
                lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 3000, 5f, locationListener, Looper.getMainLooper());
        } catch (Exception ignored) {}
        // Pushes the best cached fix so the hub has a position before the first callback arrives.
        Location last = lastKnown();
        if (last != null) LocHub.get(this).onLocation(last);
    }

    /** provider 가 현재 사용 가능한지(등록되어 있고 활성). 등록만 된 disabled provider 는 제외. */
    private boolean usable(String provider) {
        if (lm == null) return false;
        try {
            List<String> all = lm.getAllProviders();
            // getAllProviders also lists disabled providers, so isProviderEnabled is checked too;
            // any exception counts as unusable.
            return all != null && all.contains(provider) && lm.isProviderEnabled(provider);
        } catch (Exception e) {
            return false;
        }
    }

    // provider 별 마지막 위치 중 LocationFilter.pickIndex 가 고른 것을 돌려준다.
    @android.annotation.SuppressLint("MissingPermission")
    private Location lastKnown() {
        if (lm == null || !permitted()) return null;
        // cands and fixes are only ever appended together, so they stay index-aligned and the
        // index from pickIndex selects the matching Location.
        List<Location> cands = new ArrayList<>();
        List<LocationFilter.Fix> fixes = new ArrayList<>();
        for (String p : PROVIDER_ORDER) {
            if (FUSED.equals(p) && Build.VERSION.SDK_INT < Build.VERSION_CODES.S) continue;
            try {
                Location l = lm.getLastKnownLocation(p);
                if (l != null) {
                    cands.add(l);
                    fixes.add(new LocationFilter.Fix(
                            l.getLatitude(), l.getLongitude(), l.getAccuracy(),
                            LocationFilter.timeOr(l.getTime(), 0),
                            l.getProvider()
                    ));
                }
            } catch (Exception ignored) {}
        }
        int pick = LocationFilter.pickIndex(fixes);
        return pick < 0 ? null : cands.get(pick);
    }

    // 1회 갱신: 마지막 위치를 즉시 반영하고, 사용 가능한 첫 provider 로 현재 위치를 요청한다.
    @android.annotation.SuppressLint("MissingPermission")
    private void requestSingle() {
        if (lm == null || !permitted()) return;
        Location last = lastKnown();
        if (last != null) LocHub.get(this).onLocation(last);
        // getCurrentLocation exists from API 30; below that, only the cached fix is pushed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            for (String p : singleOrder()) {
                if (!usable(p)) continue;
                try {
                    // Passes no cancellation signal and the main executor; a null result, meaning
                    // no fix was found, is ignored.
                    lm.getCurrentLocation(p, null, getMainExecutor(), loc -> {
                        if (loc != null) LocHub.get(this).onLocation(loc);
                    });
                    // Returns after the first provider that accepts the request, so at most one
                    // current-location request is issued.
                    return;
                } catch (Exception e) { /* 다음 provider 시도 */ }
            }
        }
    }

    /**
     * fused is included only from API 31, matching startUpdates.
     */
    private static String[] singleOrder() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? new String[]{FUSED, LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}
                : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
    }

    @Override
    public void onDestroy() {
        running = false;
        if (handler != null) {
            // Drops pending ticker posts; nulling handler also stops a ticker run already in
            // progress from rescheduling itself.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        if (lm != null) {
            try { lm.removeUpdates(locationListener); } catch (Exception ignored) {}
        }
        // The isHeld check skips release when the lock was never created or acquired.
        if (wakeLock != null && wakeLock.isHeld()) {
            try { wakeLock.release(); } catch (Exception ignored) {}
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service; binding returns no interface.
        return null;
    }
}
