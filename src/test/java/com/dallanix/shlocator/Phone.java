package com.dallanix.shlocator;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * One app instance under Robolectric, started the way its users start it: MainActivity from the
 * launcher intent, with the real LocHub on the local broker. Actions go through the page's
 * JavaScript interface "App"; services that the app starts are run; fixes enter through the
 * LocationManager that LocService listens to.
 */
final class Phone {
    final Application app = RuntimeEnvironment.getApplication();
    final LocationManager lm = app.getSystemService(LocationManager.class);
    final MainActivity activity;
    final WebView web;
    private final TellShadow page;
    private final Object bridge;
    private ServiceController<LocService> service;
    private int startId, read;

    Phone(double lat, double lng) throws Exception {
        Broker.pointApp();
        forgetProcess();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(lat, lng));
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<MainActivity> ui = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = ui.get();
        web = activity.findViewById(R.id.webview);
        page = Shadow.extract(web);
        bridge = shadowOf(web).getJavascriptInterface("App");
        pump(200);
    }

    /** A Robolectric sandbox keeps statics between tests; a new app process starts without them. */
    private static void forgetProcess() throws Exception {
        Field f = LocHub.class.getDeclaredField("instance");
        f.setAccessible(true);
        LocHub old = (LocHub) f.get(null);
        if (old != null) {
            Field mqtt = LocHub.class.getDeclaredField("mqtt");
            mqtt.setAccessible(true);
            ((MqttClientLite) mqtt.get(old)).stop();
        }
        f.set(null, null);
        Field running = LocService.class.getDeclaredField("running");
        running.setAccessible(true);
        running.set(null, false);
    }

    LocHub hub() { return LocHub.get(app); }

    /** Calls the page's interface as the page does (App.name(args)), then lets the app work. */
    void call(String name, Object... args) throws Exception {
        for (Method m : bridge.getClass().getMethods()) {
            if (!m.getName().equals(name) || m.getParameterCount() != args.length) continue;
            Object[] a = new Object[args.length];
            for (int i = 0; i < args.length; i++) {
                Class<?> t = m.getParameterTypes()[i];
                a[i] = t == int.class ? ((Number) args[i]).intValue()
                        : t == boolean.class ? args[i] : String.valueOf(args[i]);
            }
            m.invoke(bridge, a);
            pump(100);
            return;
        }
        throw new IllegalArgumentException("App has no " + name + "/" + args.length);
    }

    /** A GPS fix at this point, as the device's location provider reports it. */
    void move(double lat, double lng) {
        // Fixes come at most every 2 s (LocService asks for that interval).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        Location l = fix(lat, lng);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
        shadowOf(lm).simulateLocation(l);
        pump(100);
    }

    private static Location fix(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(5f);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return l;
    }

    /** Lets about ms pass: MQTT traffic arrives on the main looper, timers and services run. */
    void pump(long ms) {
        for (long i = 0; i < ms; i += 20) {
            try { Thread.sleep(20); } catch (InterruptedException e) { return; }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            services();
        }
    }

    /** Runs what the app asked of LocService: starts, stops and stopSelf. */
    private void services() {
        while (shadowOf(app).getNextStoppedService() != null) stopService();
        Intent i;
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            if (!LocService.class.getName().equals(i.getComponent().getClassName())) continue;
            if (service == null) service = Robolectric.buildService(LocService.class, i).create();
            service.withIntent(i).startCommand(0, ++startId);
            if (shadowOf(service.get()).isStoppedBySelf()) stopService();
        }
    }

    private void stopService() {
        if (service == null) return;
        service.destroy();
        service = null;
    }

    /** The phone restarts: the service is gone, and the system sends BOOT_COMPLETED. */
    void reboot() {
        stopService();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        pump(200);
    }

    ShadowAlarmManager.ScheduledAlarm nextAlarm() {
        return shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
    }

    boolean sharing() { return service != null && LocService.isRunning(); }

    /** Scripts the page was told since the last call. */
    List<String> told() {
        List<String> out = new ArrayList<>(page.told.subList(read, page.told.size()));
        read = page.told.size();
        return out;
    }

    /** Everything the page was told through fn, as argument lists. */
    List<JSONArray> told(String fn) throws Exception {
        List<JSONArray> out = new ArrayList<>();
        for (String s : page.told) if (fn.equals(fn(s))) out.add(args(s));
        return out;
    }

    /** The last state the page was told. */
    JSONObject state() throws Exception {
        List<JSONArray> all = told("onState");
        return all.get(all.size() - 1).getJSONObject(0);
    }

    static String fn(String script) {
        return script.substring("window.".length(), script.indexOf("&&"));
    }

    static JSONArray args(String script) throws Exception {
        String fn = fn(script);
        String prefix = "window." + fn + "&&window." + fn + "(";
        return new JSONArray("[" + script.substring(prefix.length(), script.length() - 1) + "]");
    }
}
