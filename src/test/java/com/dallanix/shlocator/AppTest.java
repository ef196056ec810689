package com.dallanix.shlocator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** One app instance, started from its launcher intent on the local broker; every action goes through the page's interface. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TellShadow.class)
public class AppTest {
    static final double LAT = 37.5665, LNG = 126.9780;
    private Phone p;

    @BeforeClass public static void broker() throws Exception { Broker.start(); }

    @Before public void start() throws Exception { p = new Phone(LAT, LNG); }

    private JSONObject engine() throws Exception { return p.state().getJSONObject("engine"); }

    private JSONObject settings() throws Exception { return p.state().getJSONObject("settings"); }

    private List<String> toasts() throws Exception {
        List<String> out = new ArrayList<>();
        for (JSONArray a : p.told("onToast")) out.add(a.getString(0));
        return out;
    }

    private void create() throws Exception {
        p.call("agree");
        p.call("createGroup", "우리 가족");
        for (int i = 0; i < 50 && !p.state().getJSONObject("connection").optBoolean("connected"); i++) p.pump(100);
    }

    @Test public void startsFromLauncherWithPageFromAssets() throws Exception {
        assertEquals("file:///android_asset/index.html", shadowOf(p.web).getLastLoadedUrl());
        try (InputStream in = p.app.getAssets().open("index.html")) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("App.requestState()"));
        }
        assertFalse(settings().getBoolean("agreed"));
    }

    @Test public void groupsWaitForAgreement() throws Exception {
        p.call("createGroup", "우리 가족");
        p.call("joinGroup", "우리 가족");
        assertEquals(2, toasts().stream().filter("먼저 이용 약관에 동의해 주세요"::equals).count());
        assertFalse(engine().getBoolean("hasGroup"));
        p.call("agree");
        assertTrue(settings().getBoolean("agreed"));
        assertTrue(p.hub().prefs.agreed());
    }

    @Test public void profileIsWhatTheGroupSees() throws Exception {
        p.call("agree");
        p.call("setProfile", "엄마", "data:image/png;base64,AAAA");
        assertEquals("엄마", settings().getString("nick"));
        create();
        JSONObject me = engine().getJSONArray("members").getJSONObject(0);
        assertEquals("엄마", me.getString("nick"));
        assertEquals("data:image/png;base64,AAAA", me.getString("photo"));
    }

    @Test public void createdGroupIsHostedOnItsTopicAndShares() throws Exception {
        create();
        JSONObject e = engine();
        assertEquals("우리가족", e.getString("code"));
        assertTrue(e.getBoolean("host"));
        assertTrue(p.state().getJSONObject("connection").getBoolean("connected"));
        assertTrue(p.sharing());
        p.call("stopSharing");
        assertFalse(p.sharing());
        p.call("startSharing");
        assertTrue(p.sharing());
        p.call("refresh");
        assertTrue(p.sharing());
    }

    @Test public void joinCanBeCancelled() throws Exception {
        p.call("agree");
        p.call("joinGroup", "없는 방");
        assertTrue(engine().getBoolean("joining"));
        assertTrue(p.sharing());
        p.call("retryJoin");
        p.call("cancelJoin");
        assertFalse(engine().getBoolean("hasGroup"));
        assertTrue(toasts().contains("참가를 취소했습니다"));
        assertFalse(p.sharing());
    }

    @Test public void unansweredJoinIsReportedOnce() throws Exception {
        p.call("agree");
        p.call("joinGroup", "아무도 없는 방");
        p.pump(34000);
        assertEquals(1, toasts().stream().filter(t -> t.startsWith("방장 응답이 없습니다")).count());
        assertTrue(engine().getBoolean("joining"));
    }

    @Test public void fixesReachTheScreenThroughTheService() throws Exception {
        create();
        p.move(LAT + 0.001, LNG);
        JSONObject me = engine().getJSONArray("members").getJSONObject(0);
        assertEquals(LAT + 0.001, me.getDouble("lat"), 1e-9);
        assertFalse(me.getBoolean("offline"));
        assertEquals("연결됨", me.getString("offlineText"));
    }

    @Test public void safeZoneTellsLeavingAndComingBack() throws Exception {
        create();
        p.call("setSafeZone", 200, "집");
        assertTrue(p.state().getJSONObject("safeZone").getBoolean("has"));
        p.move(LAT + 0.0001, LNG);
        p.move(LAT + 0.005, LNG);
        p.move(LAT, LNG);
        List<String> t = toasts();
        assertTrue(t.indexOf("집을 벗어났습니다") >= 0 && t.indexOf("집에 도착했습니다") > t.indexOf("집을 벗어났습니다"));
        assertEquals("집 안", engine().getJSONArray("members").getJSONObject(0).getString("note"));
        p.call("clearSafeZone");
        assertFalse(p.state().getJSONObject("safeZone").getBoolean("has"));
    }

    @Test public void settingsAreKeptAndShown() throws Exception {
        p.call("setTapSound", "wood");
        p.call("setNavApp", "kakao");
        p.call("setAlertHold", 45);
        p.call("setMapView", "3d");
        p.call("guideSeen");
        JSONObject s = settings();
        assertEquals("wood", s.getString("tapSound"));
        assertEquals("kakao", s.getString("navApp"));
        assertEquals(30, s.getInt("alertHoldSec"));
        assertEquals("3d", s.getString("mapView"));
        assertTrue(s.getBoolean("guideSeen"));
        p.call("batterySettings");
        Intent battery = shadowOf(p.app).getNextStartedActivity();
        assertNotNull(battery);
        assertTrue(battery.getAction().contains("BATTERY") || Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(battery.getAction()));
    }

    @Test public void navigationOpensTheChosenAppsLink() throws Exception {
        create();
        p.call("setNavApp", "naver");
        p.call("navigate", engine().getString("myId"), "");
        Intent nav = shadowOf(p.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, nav.getAction());
        assertEquals(NavApps.candidates("naver", LAT, LNG, "")[0].split(":")[0], nav.getData().getScheme());
        p.call("navigate", engine().getString("myId"), "ask");
        assertEquals(1, p.told("askNav").size());
    }

    @Test public void bootRestartsSharingAndShowsInDiagnostics() throws Exception {
        create();
        p.reboot();
        assertNotNull(p.nextAlarm());
        assertTrue(p.sharing());
        p.call("diagnostics");
        JSONObject d = p.told("onDiag").get(0).getJSONObject(0);
        assertEquals(Intent.ACTION_BOOT_COMPLETED, d.getJSONObject("boot").getString("action"));
        assertTrue(d.getJSONObject("boot").getBoolean("grp"));
        assertTrue(d.getJSONObject("connection").getBoolean("connected"));
    }

    /** Another client on the group's topic, speaking for a member that isn't this device. */
    private MqttClientLite outsider(String code) throws Exception {
        CountDownLatch up = new CountDownLatch(1);
        MqttClientLite c = new MqttClientLite(new MqttClientLite.Listener() {
            @Override public void onConnected(String broker) { up.countDown(); }
            @Override public void onDisconnected(String why) { }
            @Override public void onMessage(String topic, String payload) { }
        });
        c.start(Crypto.topicFor(Crypto.normalize(code)));
        assertTrue(up.await(10, TimeUnit.SECONDS));
        return c;
    }

    @Test public void onlyMessagesSealedWithTheGroupCodeOpen() throws Exception {
        create();
        MqttClientLite c = outsider("우리 가족");
        String sos = "{\"t\":\"sos\",\"v\":\"1.0\",\"from\":\"a1b2c3d4\",\"nick\":\"이웃\",\"msg\":\"불이야\"}";
        c.publish(Crypto.envelope("다른 방", sos));
        JSONObject sealed = new JSONObject(Crypto.envelope("우리가족", sos));
        String e = sealed.getString("e");
        int mid = e.length() / 2;
        sealed.put("e", e.substring(0, mid) + (e.charAt(mid) == 'A' ? 'B' : 'A') + e.substring(mid + 1));
        c.publish(sealed.toString());
        p.pump(1500);
        assertTrue(p.told("onAlert").isEmpty());
        c.publish(Crypto.envelope("우리가족", sos));
        p.pump(1500);
        c.stop();
        JSONArray alert = p.told("onAlert").get(0);
        assertEquals(LocHub.ALERT_SOS, alert.getString(0));
        assertEquals("불이야", alert.getJSONObject(1).getString("msg"));
    }

    @Test public void alertViewClosesAfterTheHoldAndStopBellExtraStops() throws Exception {
        create();
        p.call("setAlertHold", 10);
        MqttClientLite c = outsider("우리가족");
        c.publish(Crypto.envelope("우리가족", "{\"t\":\"bell\",\"v\":\"1.0\",\"from\":\"a1b2c3d4\",\"to\":\""
                + engine().getString("myId") + "\",\"nick\":\"이웃\",\"at\":" + System.currentTimeMillis() + "}"));
        p.pump(1500);
        c.stop();
        assertEquals(LocHub.ALERT_BELL, p.told("onAlert").get(0).getString(0));
        assertTrue(p.told("closeAlert").isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(1, p.told("closeAlert").size());
        p.activity.onNewIntent(new Intent(p.app, MainActivity.class).putExtra("stop_bell", true));
        assertEquals("bellstop", p.told("onAlert").get(1).getString(0));
    }
}
