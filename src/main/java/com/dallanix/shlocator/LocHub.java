/*
 * Keeps one shared hub that owns the preferences, the group engine, the two sound players and the
 * MQTT client, and moves data between them. Incoming MQTT payloads are posted to the main handler,
 * opened with the group code, and routed by their "t" field to engine updates, sounds, system
 * notifications and listener events. Outgoing actions build small JSON messages carrying t, v and
 * from, seal them with Crypto.envelope, and publish them on the topic derived from the group code.
 * Bell messages go out retained, and failed bell or bell_stop sends wait in a 16-entry memory
 * queue that tick() drains. Location fixes are filtered, pushed into the engine and checked
 * against the safe zone, and presence is throttled to one beat per 2.5 s.
 */
package com.dallanix.shlocator;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * App-wide glue: holds the GroupEngine, the MQTT link and the local device services,
 * and turns MQTT messages and location fixes into engine updates. Both MainActivity (UI)
 * and LocService (background) talk to this singleton.
 *
 * Everything that touches the engine or the UI happens on the main thread; MQTT callbacks
 * arrive on its worker thread and are posted to main here.
 */
public final class LocHub {

    /**
     * Kind strings passed to Listener.onAlert and notifyAlert; ALERT_BELL alerts use notification
     * id 21, while SOS and find alerts share id 22.
     */
    public static final String ALERT_BELL = "bell";
    public static final String ALERT_SOS = "sos";
    public static final String ALERT_FIND = "find";

    /** UI/behavior event stream; called on the main thread. */
    public interface Listener {
        /**
         * Fired after anything the UI may need to redraw: link state, engine changes, bell send or
         * receive results, join progress.
         */
        void onState();
        void onToast(String msg);
        /**
         * type is one of the ALERT_* kinds, or "bellstop" or "findack"; data is the alertJson
         * preview, or a small object holding from (and to for stops).
         */
        void onAlert(String type, JSONObject data);
    }

    /**
     * Created lazily by get() and kept for the life of the process.
     */
    private static LocHub instance;

    /**
     * synchronized so two threads calling at once cannot build two hubs; only the application
     * context is kept, so the singleton never pins an Activity.
     */
    public static synchronized LocHub get(Context ctx) {
        if (instance == null) instance = new LocHub(ctx.getApplicationContext());
        return instance;
    }

    private final Context app;
    public final Prefs prefs;
    public final GroupEngine engine;
    public final BellPlayer bell = new BellPlayer();
    public final NotiSound noti = new NotiSound();
    private final MqttClientLite mqtt;
    /**
     * MQTT listener callbacks are re-posted through this handler, which keeps every engine and
     * field access on the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Dispatch loops iterate a snapshot, so a listener can add or remove itself inside a callback
     * without a ConcurrentModificationException.
     */
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Best fix accepted so far; onLocation compares each new fix against it, and checkSafeZone
     * measures from it.
     */
    private Location lastLocation;
    /**
     * Speed of the accepted fix in m/s, or 0 when the fix carries no speed.
     */
    private float lastSpeed = 0f;
    /**
     * Time of the last presence attempt; both onLocation and tick skip publishing until more than
     * 2500 ms have passed.
     */
    private long lastPublishAt = 0L;
    /**
     * Time of the last join request; tick resends only after more than 4000 ms without an answer.
     */
    private long lastJoinTryAt = 0L;
    /**
     * Number of join requests sent for the current attempt; retries stop once it reaches 6.
     */
    private int joinTries = 0;
    /**
     * Time of the last host state broadcast, used for the 12 s rebroadcast after lock.
     */
    private long lastStateAt = 0L;
    /**
     * Counts presence beats so the photo can be blanked on most of them.
     */
    private int presenceTick = 0;
    /**
     * Counts state broadcasts so member photos go out on only some of them.
     */
    private int stateTick = 0;

    // Live MQTT link state, surfaced to the overlay diagnostics (main-thread only).
    private String connState = "idle";   // connecting | connected | reconnecting | idle
    /**
     * URI reported by the last successful connect, shown in the diagnostics.
     */
    private String connBroker = "";
    /**
     * Last disconnect reason; cleared on the next successful connect.
     */
    private String connError = "";

    // 무전기식 dispatcher UX state (main-thread only).
    /**
     * Human-readable result of the last outgoing bell, set by publishRetained.
     */
    private String bellTx = "";
    /**
     * Verdict on the last incoming bell, set by bellAllowed.
     */
    private String bellRx = "";
    /**
     * "from|at" key of the last accepted bell, used to drop immediate repeats such as a retained
     * bell delivered again.
     */
    private String lastBellKey = "";
    private JSONObject lastAlert = null;

    /**
     * Private so get() stays the only way to obtain the hub.
     */
    private LocHub(Context ctx) {
        this.app = ctx;
        this.prefs = new Prefs(ctx);
        // The engine reads wall-clock time through this lambda and persists through the store
        // supplied by Prefs.
        this.engine = new GroupEngine(() -> System.currentTimeMillis(), prefs.groupStore());
        this.mqtt = new MqttClientLite(new MqttClientLite.Listener() {
            // On connect, the error is cleared and presence goes out at once so others see this
            // device without waiting for the next beat.
            @Override public void onConnected(String brokerUri) {
                main.post(() -> {
                    connState = "connected";
                    connBroker = brokerUri;
                    connError = "";
                    emitState();
                    publishPresence();
                });
            }
            // The link is marked reconnecting rather than idle, and the reason is kept for the
            // overlay.
            @Override public void onDisconnected(String reason) {
                main.post(() -> { connState = "reconnecting"; connError = reason; emitState(); });
            }
            // Decryption and dispatch both run on the main thread, never on the MQTT worker.
            @Override public void onMessage(String topic, String payload) {
                main.post(() -> handleEnvelope(topic, payload));
            }
        });
        // Channels are created once, here, before any notification can be posted.
        ensureChannels();
    }

    // ---------------------------------------------------------------- listeners

    public void addListener(Listener l) { if (!listeners.contains(l)) listeners.add(l); }
    /**
     * Listeners that are never removed stay referenced by this singleton.
     */
    public void removeListener(Listener l) { listeners.remove(l); }

    /**
     * Each of these three fan-out helpers calls every registered listener in registration order.
     */
    private void emitState() { for (Listener l : listeners) l.onState(); }
    private void toast(String msg) { for (Listener l : listeners) l.onToast(msg); }
    private void alert(String type, JSONObject data) { for (Listener l : listeners) l.onAlert(type, data); }

    // ---------------------------------------------------------------- lifecycle

    /** Reconnects to the group topic and makes sure the location service is running. */
    public void resume() {
        // Without a group there is no topic to subscribe to, so nothing is started.
        if (!engine.hasGroup()) return;
        // The topic is derived from the group code and set before start(), so the client
        // subscribes to the right group.
        mqtt.setTopic(Crypto.topicFor(engine.code()));
        // An already live link keeps showing "connected" instead of flickering to "connecting".
        connState = mqtt.isConnected() ? "connected" : "connecting";
        mqtt.start(Crypto.topicFor(engine.code()));
        // Pushes the current nickname and photo from Prefs into the engine's own member before
        // announcing.
        if (engine.me() != null) engine.updateMyProfile(defaultNick(), prefs.photo());
        // The service is started only when it is not already running.
        if (!LocService.isRunning()) LocService.start(app);
        publishPresence();
        emitState();
    }

    /** UI left the foreground: the link and location keep running. */
    public void pauseUi() { emitState(); }

    public boolean hasGroup() { return engine.hasGroup(); }

    /** Unencrypted diagnostics for the overlay — never includes the group code or key. */
    public JSONObject connectionJson() {
        JSONObject o = new JSONObject();
        try {
            o.put("state", connState);
            o.put("broker", connBroker);
            o.put("connected", mqtt.isConnected());
            o.put("error", connError);
            o.put("serviceError", LocService.lastError());
            o.put("bellTx", bellTx == null ? "" : bellTx);
            o.put("bellRx", bellRx == null ? "" : bellRx);
            o.put("lastAlert", lastAlert == null ? JSONObject.NULL : lastAlert);
        } catch (Exception ignored) { }
        return o;
    }

    // ---------------------------------------------------------------- group ops

    /** Creates a waiting room at the given point. Returns null on success, else an error message. */
    public String createGroup(String name, double lat, double lng) {
        // Returns a user-facing error string; null from this method means success.
        if (!prefs.agreed()) return "약관에 동의해야 그룹을 만들 수 있습니다";
        // An empty stored nickname is replaced by the generated default before the engine creates
        // the room.
        if (prefs.nick().isEmpty()) prefs.setProfile(defaultNick(), prefs.photo());
        // Engine errors are passed back to the caller unchanged.
        String err = engine.create(name, lat, lng);
        if (err != null) return err;
        engine.updateMyProfile(defaultNick(), prefs.photo());
        prefs.setAgreed(true);
        // resume() subscribes to the new topic, starts the location service and sends the first
        // presence.
        resume();
        return null;
    }

    /** Asks to join a waiting room at the given point. Completion arrives via onState. */
    public String joinGroup(String code, double lat, double lng) {
        // Same agreement gate as createGroup; the engine is not touched when it fails.
        if (!prefs.agreed()) return "약관에 동의해야 그룹에 참가할 수 있습니다";
        if (prefs.nick().isEmpty()) prefs.setProfile(defaultNick(), prefs.photo());
        String err = engine.beginJoin(code, lat, lng);
        if (err != null) return err;
        engine.updateMyProfile(defaultNick(), prefs.photo());
        // Mirrors resume(), but the state is forced to "connecting" because the link has to be set
        // up for the new topic.
        mqtt.setTopic(Crypto.topicFor(engine.code()));
        connState = "connecting";
        mqtt.start(Crypto.topicFor(engine.code()));
        // Started unconditionally so location keeps flowing while the join is pending.
        LocService.start(app);
        // Starts a fresh count of six tries; the link may still be connecting, so this first
        // request can be lost and tick resends it.
        joinTries = 0;
        sendJoin();
        emitState();
        return null;
    }

    /** Retries an unresolved waiting-room request from the context already stored by join. */
    public void retryJoin() {
        // Ignored unless a join is still pending.
        if (!engine.hasGroup() || !engine.isJoining()) return;
        // Resetting the count gives tick another six resends.
        joinTries = 0;
        sendJoin();
        emitState();
    }

    /** Cancels an unresolved waiting-room request before it creates a group. */
    public void cancelJoin() {
        // Only a pending join can be cancelled; a completed one goes through leaveGroup.
        if (!engine.isJoining()) return;
        engine.abortJoin("");
        LocService.stop(app);
        emitState();
        toast("참가를 취소했습니다");
    }

    /**
     * Returns the trimmed stored nickname, or a fixed prefix plus the first two characters of the
     * device id, for example id "a7f0c2" gives prefix+"a7".
     */
    private String defaultNick() {
        String n = prefs.nick();
        if (n != null && !n.trim().isEmpty()) return n.trim();
        String id = prefs.deviceId();
        // An id shorter than two characters is used whole.
        return "가족" + (id.length() >= 2 ? id.substring(0, 2) : id);
    }

    /**
     * Builds one join request carrying this device's member JSON and publishes it; the host
     * answers with join_ok or join_deny.
     */
    private void sendJoin() {
        if (!engine.hasGroup()) return;
        GroupEngine.Member me = engine.me();
        if (me == null) return;
        // Counted even when the publish fails, so tick stops after six attempts whatever happened
        // to them.
        joinTries++;
        // Sets the start of the 4 s wait that tick checks before resending.
        lastJoinTryAt = System.currentTimeMillis();
        JSONObject o = new JSONObject();
        try {
            o.put("t", "join");
            o.put("v", "1.0");
            o.put("from", engine.myId());
            o.put("now", System.currentTimeMillis());
            o.put("m", me.toJson());
        } catch (Exception ignored) { }
        publish(o);
    }

    // ---------------------------------------------------------------- location + time

    /** Accepts a new fix unless it is invalid or worse than the current one. */
    public void onLocation(Location loc) {
        // Rejects null and out-of-range coordinates before anything is compared or stored.
        if (loc == null) return;
        double lat = loc.getLatitude(), lng = loc.getLongitude();
        if (!Geo.valid(lat, lng)) return;
        // Fix time falls back to the current clock when LocationFilter.timeOr finds the reported
        // time unusable.
        long fixTime = LocationFilter.timeOr(loc.getTime(), System.currentTimeMillis());
        Location current = lastLocation;
        if (current != null) {
            // The stored fix's time falls back to the new fix's time, not to now, when it has
            // none.
            boolean better = LocationFilter.isBetter(
                    lat, lng, loc.getAccuracy(), fixTime, loc.getProvider(),
                    current.getLatitude(), current.getLongitude(), current.getAccuracy(),
                    LocationFilter.timeOr(current.getTime(), fixTime), current.getProvider());
            // A rejected fix changes nothing: no engine update, no safe-zone check, no publish.
            if (!better) return;
        }
        // Must be set before checkSafeZone, which reads lastLocation.
        lastLocation = loc;
        lastSpeed = loc.hasSpeed() ? loc.getSpeed() : 0f;
        // Battery level is read on every accepted fix; -1 is passed when it is unreadable.
        engine.updateMe(lat, lng, lastSpeed, batteryLevel());
        checkSafeZone();
        long now = System.currentTimeMillis();
        // Throttle example: with accepted fixes at 0 s, 1 s and 3 s, presence goes out at 0 s and
        // 3 s (3000 > 2500), and the 1 s fix only updates local state.
        if (now - lastPublishAt > 2500L) publishPresence();
        emitState();
    }

    /**
     * Null until the first valid fix is accepted.
     */
    public Location lastLocation() { return lastLocation; }
    /**
     * -1 means there is no fix yet.
     */
    public float lastAccuracy() { return lastLocation == null ? -1f : lastLocation.getAccuracy(); }

    /** Periodic tick from the service: retries joins, escalates, announces the room. */
    public void tick() {
        // Called by the service; does nothing outside a group.
        if (!engine.hasGroup()) return;
        // Queued bells are flushed before anything else, so they leave as soon as the link is
        // back.
        flushPending();
        // Any engine result other than EV_EXPIRED falls through to the normal upkeep below.
        int r = engine.tick();
        if (r == GroupEngine.EV_EXPIRED) {              // escalated: room expired
            stopSharing();
            toast("30분이 지나 대기방이 만료되었습니다. 다시 만들어 주세요");
            emitState();
            return;
        }
        long now = System.currentTimeMillis();
        // Re-trigger the local loop of a received find bell that did not start playing.
        if (bellRetryTries > 0 && now >= bellRetryAt) {
            if (!bell.isPlaying()) {
                bell.play(app, bell.kind());
                if (--bellRetryTries > 0) bellRetryAt = now + 2500;
            } else {
                bellRetryTries = 0;
            }
        }
        // Resends while joining once more than 4 s have passed, up to six sends in total.
        if (engine.isJoining() && (now - lastJoinTryAt) > 4000L && joinTries < 6) {
            sendJoin();
        }
        // After the sixth unanswered request has waited 4 s, the user is told the host is not
        // responding.
        if (engine.isJoining() && joinTries == 6 && (now - lastJoinTryAt) > 4000L) {
            joinTries = 7;
            toast("방장 응답이 없습니다. 그룹 코드와 1km 이내인지 확인해 주세요");
        }
        // Fallback heartbeat so a member standing still still reaches the others.
        if (now - lastPublishAt > 2500L) publishPresence();
        // Once locked, the host repeats the full snapshot every 12 s, so members who missed one
        // can catch up.
        if (engine.isLocked() && engine.isHost() && (now - lastStateAt) > 12000L) publishState();
        if (engine.isJoining()) emitState();       // keep the overlay fresh while joining
    }

    /** Current battery percentage, or -1 when it cannot be read. */
    public int batteryLevel() {
        // Any exception, or a missing service, gives -1 rather than failing the caller.
        try {
            BatteryManager bm = (BatteryManager) app.getSystemService(Context.BATTERY_SERVICE);
            // BATTERY_PROPERTY_CAPACITY is the remaining charge as a percentage.
            return bm == null ? -1 : bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        } catch (Exception e) { return -1; }
    }

    // ---------------------------------------------------------------- outgoing

    private void publishPresence() {
        // Presence needs both a group and this device's own member entry.
        if (!engine.hasGroup()) return;
        GroupEngine.Member me = engine.me();
        if (me == null) return;
        // Recorded before publishing, so a failed send still counts against the 2.5 s throttle.
        lastPublishAt = System.currentTimeMillis();
        JSONObject o = new JSONObject();
        try {
            o.put("t", "presence");
            o.put("v", "1.0");
            o.put("from", engine.myId());
            o.put("now", System.currentTimeMillis());
            JSONObject m = me.toJson();
            // Post-increment: beats 0, 20, 40 … carry the photo, and the 19 beats between them
            // carry an empty one.
            if (presenceTick++ % 20 != 0) m.put("photo", "");   // photos ride every 20th beat
            o.put("m", m);
        } catch (Exception ignored) { }
        publish(o);
    }

    private void publishState() {
        // Only the host broadcasts snapshots; a member that reached here would send nothing.
        if (!engine.hasGroup() || !engine.isHost()) return;
        lastStateAt = System.currentTimeMillis();
        JSONObject s = new JSONObject();
        try {
            s.put("name", engine.name());
            s.put("hostId", engine.hostId());
            s.put("createdAt", engine.createdAt());
            s.put("locked", engine.isLocked());
            // The host's clock at send time goes with the snapshot.
            s.put("hostNow", System.currentTimeMillis());
            JSONArray arr = new JSONArray();
            // Example: stateTick values 0, 3 and 6 send photos, while 1, 2, 4 and 5 blank them.
            boolean photos = (stateTick++ % 3) == 0;   // ship photos only every 3rd beat
            for (GroupEngine.Member m : engine.members()) {
                JSONObject j = m.toJson();
                if (!photos) j.put("photo", "");
                arr.put(j);
            }
            s.put("members", arr);
            JSONObject o = new JSONObject();
            o.put("t", "state");
            o.put("v", "1.0");
            o.put("from", engine.myId());
            o.put("s", s);
            // Publishing inside the try means any JSON failure skips the whole broadcast.
            publish(o);
        } catch (Exception ignored) { }
    }

    private void publish(JSONObject msg) {
        // Every outgoing message is dropped when there is no group code to seal it with.
        if (!engine.hasGroup()) return;
        // The message is sealed with the group code, so only holders of the same code can open it.
        String envelope = Crypto.envelope(engine.code(), msg.toString());
        // Of the types sent through here, only bell_stop is queued on failure; presence, join,
        // state and sos rely on later beats or retries.
        if (!mqtt.publish(envelope)) {
            queueIfAlert(msg, envelope);
        }
    }

    /**
     * 벨을 retained 메시지로 즉시 송신한다. 실패하면 bell/bell_stop만 대기열에 넣어
     * 연결되면 다시 보내고, 송신 결과를 bellTx에 남긴다.
     */
    private void publishRetained(JSONObject msg) {
        // The failure is still shown in the overlay even when there is no group to send to.
        if (!engine.hasGroup()) { bellTx = "송신 실패: 그룹 없음"; emitState(); return; }
        String envelope = Crypto.envelope(engine.code(), msg.toString());
        // Retained, so the broker keeps the bell and delivers it to the target when it next
        // subscribes.
        if (mqtt.publishRetain(envelope)) {
            bellTx = "송신 OK";
            emitState();
        } else {
            queueIfAlert(msg, envelope);
            // Tells apart a live link that refused the publish from a link that is down, where the
            // queued copy goes out later.
            bellTx = mqtt.isConnected()
                    ? "송신 실패: 중계 서버 응답 없음"
                    : "대기: 연결 안 됨(연결되면 자동 전송)";
            emitState();
        }
    }

    /**
     * Keeps only bell and bell_stop; the already-sealed envelope is queued, so flushPending
     * resends the exact bytes.
     */
    private void queueIfAlert(JSONObject msg, String envelope) {
        String type = msg == null ? "" : msg.optString("t", "");
        if (!"bell".equals(type) && !"bell_stop".equals(type)) return;
        // Capped at 16 entries; any further alerts are dropped while the queue is full.
        if (pendingQueue.size() >= 16) return;
        pendingQueue.add(envelope);
    }

    // ---- in-memory outbox for bell / bell_stop messages that could not be sent ----

    private final ArrayList<String> pendingQueue = new ArrayList<>();
    private boolean safeAlerted = false;

    /** Called from the main-thread tick: retained delivery for queued alerts only. */
    private void flushPending() {
        // Sends in FIFO order and only while connected; each entry is removed only after its
        // publish succeeds.
        while (!pendingQueue.isEmpty() && mqtt.isConnected()) {
            if (mqtt.publishRetain(pendingQueue.get(0))) {
                pendingQueue.remove(0);
            } else {
                // Stops at the first failure so that later entries never overtake an earlier one.
                return;
            }
        }
    }

    /** Returns false when the incoming bell is stale or a packet-level duplicate must be ignored. */
    private boolean bellAllowed(JSONObject o, String from) {
        // A bell without "at", or with 0, skips both the age and duplicate checks and is always
        // accepted.
        long at = o.optLong("at", 0L);
        if (at > 0L) {
            // 5 × 60 × 1000 = 300000 ms; a bell stamped 6 minutes ago by the sender's clock is
            // refused, so clock skew between phones counts toward the age.
            if (System.currentTimeMillis() - at > 5 * 60 * 1000) {
                bellRx = "무시: 5분 지난 벨(두 폰 시계 확인)";
                return false;
            }
            // Only the most recent key is remembered, so only a repeat of the last accepted bell
            // is caught.
            String dup = from + "|" + at;
            if (dup.equals(lastBellKey)) { bellRx = "무시: 중복된 벨"; return false; }
            lastBellKey = dup;
        }
        bellRx = "수신 OK";
        return true;
    }

    /** 수신한 분실 벨이 울리지 않았을 때 로컬 재생을 다시 시도하는 타이머. */
    private long bellRetryAt = 0L;
    /**
     * Remaining replay attempts; 0 means no retry is armed.
     */
    private int bellRetryTries = 0;

    /**
     * Allows three replays, the first 1.5 s from now; tick performs them.
     */
    private void armBellRetry() { bellRetryTries = 3; bellRetryAt = System.currentTimeMillis() + 1500; }

    /**
     * Sends an empty retained payload; in MQTT a zero-length retained publish removes the topic's
     * stored message, so a stopped bell is not replayed on the next subscribe.
     */
    private void clearRetainedBell() {
        if (!engine.hasGroup()) return;
        mqtt.publishRetain("");
    }

    // ---------------------------------------------------------------- incoming

    private void handleEnvelope(String topic, String envelope) {
        // Messages are ignored after leaving, because there is no key to open them.
        if (!engine.hasGroup()) return;
        String my = Crypto.topicFor(engine.code());
        // A null topic is let through; any other topic must match this group's.
        if (topic != null && !topic.equals(my)) return;
        JSONObject o;
        try {
            JSONObject env = new JSONObject(envelope);
            // The key is derived from the group code; a missing "e" field yields an empty
            // ciphertext.
            String plain = Crypto.open(Crypto.keyFor(engine.code()), env.optString("e", ""));
            // A null result means the payload did not open with this key.
            if (plain == null) return;
            o = new JSONObject(plain);
        } catch (Exception ignored) {
            return;   // foreign broker traffic or a different group key: drop silently
        }
        String type = o.optString("t", "");
        String from = o.optString("from", "");
        // Drops echoes of this device's own publishes and any message without a sender.
        if (from.isEmpty() || from.equals(engine.myId())) return;   // own messages only echo

        switch (type) {
            case "presence": {
                GroupEngine.Member m = GroupEngine.Member.from(o.optJSONObject("m"));
                // A member without an id takes the envelope sender's id.
                if (m.id.isEmpty()) m.id = from;
                engine.applyPresence(m);
                // Each incoming change may complete readiness, so lock is rechecked after it.
                maybeLockAndAnnounce();
                emitState();
                break;
            }
            case "join": {
                // Only the host answers join requests; every other member ignores them.
                if (!engine.isHost()) break;
                GroupEngine.Member m = GroupEngine.Member.from(o.optJSONObject("m"));
                if (m.id.isEmpty()) m.id = from;
                // A null reason means the engine accepted the member.
                String denyReason = engine.hostAccept(m);
                if (denyReason != null) {
                    sendTo(from, "join_deny", "reason", denyReason);
                } else {
                    sendTo(from, "join_ok", "reason", "");
                    // After accepting, the host broadcasts the roster and its own presence so the
                    // newcomer can fill its view.
                    publishState();
                    publishPresence();
                    emitState();
                    toast((m.nick.isEmpty() ? "새 멤버" : m.nick) + " 님이 대기방에 들어왔습니다");
                }
                break;
            }
            case "join_ok": {
                // Acted on only when addressed to this device and a join is still pending; late or
                // duplicate answers are ignored.
                if (o.optString("to", "").equals(engine.myId()) && engine.isJoining()) {
                    engine.joiningDone();
                    publishPresence();
                    emitState();
                    toast("그룹에 참가했습니다. 전원 레디를 누르면 확정됩니다");
                }
                break;
            }
            case "join_deny": {
                if (o.optString("to", "").equals(engine.myId()) && engine.isJoining()) {
                    // A fixed rejection text is used when the host gave no reason.
                    String reason = o.optString("reason", "참가가 거절되었습니다");
                    engine.abortJoin(reason);
                    // The service started by joinGroup is stopped when the join is refused.
                    LocService.stop(app);
                    emitState();
                    toast(reason);
                }
                break;
            }
            case "state": {
                if (engine.isHost()) break;             // a host never trusts a state snapshot
                // A member takes the host's snapshot as given.
                boolean wasLocked = engine.isLocked();
                engine.applyState(o.optJSONObject("s"));
                // When a snapshot first says locked, the lock is applied locally and the user is
                // told; the repeated snapshots of a locked group change nothing here.
                if (!wasLocked && engine.isLocked()) {
                    engine.applyLock();
                    toast("그룹이 확정되었습니다");
                }
                maybeLockAndAnnounce();
                emitState();
                break;
            }
            case "ready": {
                // A message without a "ready" field counts as ready.
                engine.markReady(from, o.optBoolean("ready", true));
                maybeLockAndAnnounce();
                emitState();
                break;
            }
            case "lock": {
                // Only the first lock message changes anything; repeats are ignored.
                if (!engine.isLocked()) {
                    engine.applyLock();
                    emitState();
                    toast("그룹이 확정되었습니다 (영구 잠금)");
                }
                break;
            }
            case "kick": {
                // Only the kicked device reacts; others learn of the removal from the host's state
                // broadcast.
                if (o.optString("to", "").equals(engine.myId())) {
                    engine.removeMember(engine.myId());
                    stopSharing();
                    emitState();
                    toast("방장이 대기방에서 내보냈습니다");
                }
                break;
            }
            case "leave": {
                // Removes the sender; a leave from an unknown id has no listed effect here.
                engine.removeMember(from);
                emitState();
                break;
            }
            case "bell": {
                // Bells are one-to-one; a bell addressed to anyone else is ignored before the age
                // and duplicate checks.
                if (!o.optString("to", "").equals(engine.myId())) break;
                if (!bellAllowed(o, from)) break;
                String nick = o.optString("nick", "그룹 멤버");
                String msg = AlertText.clean(o.optString("msg", ""));
                boolean loud = o.optBoolean("loud", false);
                // The sound mode comes from AlertSound.decide, while the alert kind depends only
                // on the loud flag.
                String mode = AlertSound.decide(loud);
                String kind = loud ? ALERT_FIND : ALERT_BELL;
                // Looping mode uses BellPlayer with the find sound; if it is not playing right
                // after play(), tick replays it up to three times.
                if (AlertSound.loops(mode)) {
                    bell.play(app, ALERT_FIND);
                    if (!bell.isPlaying()) armBellRetry();
                } else {
                    noti.play(app);
                }
                // Stored for the diagnostics overlay and handed to every listener.
                lastAlert = alertJson(kind, nick, from, msg);
                alert(kind, lastAlert);
                notifyAlert(kind, nick, msg);
                if (loud) {
                    toast("🔊 " + nick + " 님이 분실 벨을 울렸습니다");
                } else {
                    toast(msg.isEmpty() ? nick + " 님이 1:1 알림을 보냈습니다"
                            : "🔔 " + nick + ": " + msg);
                }
                break;
            }
            case "bell_stop": {
                String to = o.optString("to", "");
                JSONObject d = new JSONObject();
                try { d.put("from", from); d.put("to", to); } catch (Exception ignored) { }
                // Local sounds and alert notifications stop only when BellStop.isForMe accepts the
                // target.
                if (BellStop.isForMe(to, engine.myId())) {
                    bell.stop();
                    noti.stop();
                    cancelAlertNotification();
                }
                // Listeners get every bell_stop, addressed or not, with from and to, so they can
                // decide for themselves.
                alert("bellstop", d);
                break;
            }
            // Group-wide: there is no "to" check and no age or duplicate filter, and the sound is
            // always the one-shot player.
            case "sos": {
                String nick = o.optString("nick", "그룹 멤버");
                String msg = AlertText.clean(o.optString("msg", ""));
                noti.play(app);
                lastAlert = alertJson(ALERT_SOS, nick, from, msg);
                alert(ALERT_SOS, lastAlert);
                notifyAlert(ALERT_SOS, nick, msg);
                toast(msg.isEmpty() ? "📢 " + nick + " 님이 그룹 전체 알림을 보냈습니다"
                        : "📢 " + nick + ": " + msg);
                break;
            }
            case "ack": {
                // Acknowledgments are handled only by the sender they are addressed to.
                if (!o.optString("to", "").equals(engine.myId())) break;
                String nick = o.optString("nick", "멤버");
                toast("✔ " + nick + " 님이 확인했습니다");
                // A find acknowledgment also raises "findack" so the UI can react to the find
                // bell.
                if (AlertSound.isFind(o.optString("kind", ""))) {
                    JSONObject d = new JSONObject();
                    try { d.put("from", from); } catch (Exception ignored) { }
                    alert("findack", d);
                }
                break;
            }
            case "sos_ack": {
                String nick = o.optString("nick", "멤버");
                // Deduplicated by nickname, so two members with the same nickname count once.
                if (!sosAcks.contains(nick)) sosAcks.add(nick);
                toast(nick + " 님이 알림을 확인했습니다");
                break;
            }
            case "safe": {
                // Notes from senders not in the roster are ignored.
                GroupEngine.Member m = engine.member(from);
                if (m != null) {
                    m.note = o.optString("note", "");
                    emitState();
                }
                break;
            }
            // Unknown types are ignored.
            default:
                break;
        }
    }

    /** 수신한 알림을 미리보기용 JSON으로 만든다. */
    private JSONObject alertJson(String type, String nick, String from, String msg) {
        // The message is cleaned again here, and "at" is the time this device received the alert.
        JSONObject o = new JSONObject();
        try {
            o.put("kind", type); o.put("nick", nick); o.put("from", from);
            o.put("msg", AlertText.clean(msg));
            o.put("at", System.currentTimeMillis());
        } catch (Exception ignored) { }
        return o;
    }

    // ---------------------------------------------------------------- actions

    private void maybeLockAndAnnounce() {
        // Acts only when the engine reports that this call made the lock happen.
        if (!engine.maybeLock()) return;
        JSONObject o = new JSONObject();
        try { o.put("t", "lock"); o.put("v", "1.0"); o.put("from", engine.myId()); }
        catch (Exception ignored) { }
        publish(o);
        // The host also pushes a full snapshot so every member sees the locked roster.
        if (engine.isHost()) publishState();
        toast("전원 레디 — 그룹이 확정되었습니다 (영구 잠금)");
        emitState();
    }

    /**
     * Falls back to a fixed word when there is no member entry or its nickname is empty.
     */
    private String currentNick() {
        GroupEngine.Member me = engine.me();
        return (me == null || me.nick.isEmpty()) ? "멤버" : me.nick;
    }

    /**
     * Direct message for one member; every such message also carries this device's nickname.
     */
    private void sendTo(String toId, String type, String extraKey, String extraVal) {
        JSONObject o = new JSONObject();
        try {
            o.put("t", type); o.put("v", "1.0");
            o.put("from", engine.myId()); o.put("to", toId);
            o.put(extraKey, extraVal);
            o.put("nick", currentNick());
        } catch (Exception ignored) { }
        publish(o);
    }

    public void setReady(boolean ready) {
        // Applied locally first, then broadcast; this device's own change may be the last ready,
        // so lock is rechecked.
        engine.setReady(ready);
        JSONObject o = new JSONObject();
        try { o.put("t", "ready"); o.put("v", "1.0"); o.put("from", engine.myId());
            o.put("ready", ready); o.put("nick", currentNick()); }
        catch (Exception ignored) { }
        publish(o);
        maybeLockAndAnnounce();
        emitState();
    }

    /** Host override: lock the group now (every member must be ready first). */
    public void lockNow() {
        // Members are refused with a toast and nothing is sent.
        if (!engine.isHost()) { toast("방장만 바로 확정할 수 있습니다"); return; }
        // The toast shows progress, for example 2 of 3 members ready.
        if (!engine.allReady()) { toast("전원 레디 후에 확정할 수 있습니다 ("
                + engine.readyCount() + "/" + engine.memberCount() + ")"); return; }
        // If the engine declines the lock, nothing is sent and no toast is shown.
        if (engine.maybeLock()) {
            JSONObject o = new JSONObject();
            try { o.put("t", "lock"); o.put("v", "1.0"); o.put("from", engine.myId()); }
            catch (Exception ignored) { }
            publish(o);
            publishState();
            emitState();
            toast("그룹이 확정되었습니다 (영구 잠금)");
        }
    }

    /** 방장 전용: 대기방에 있는 멤버를 내보낸다. */
    public void kick(String memberId) {
        if (!engine.isHost()) return;
        // Looked up before engine.kick so the nickname is still available for the toast.
        GroupEngine.Member m = engine.member(memberId);
        engine.kick(memberId);
        JSONObject o = new JSONObject();
        try { o.put("t", "kick"); o.put("v", "1.0"); o.put("from", engine.myId());
            o.put("to", memberId); }
        catch (Exception ignored) { }
        publish(o);
        // The state broadcast lets the other members drop the kicked one.
        publishState();
        emitState();
        toast((m == null || m.nick.isEmpty() ? "멤버" : m.nick) + " 님을 내보냈습니다");
    }

    public void leaveGroup() {
        // Without a group there is nothing to leave, so no message is sent.
        if (!engine.hasGroup()) return;
        JSONObject o = new JSONObject();
        try { o.put("t", "leave"); o.put("v", "1.0"); o.put("from", engine.myId()); }
        catch (Exception ignored) { }
        // Published before engine.leave, because publish needs the group code and this device's
        // id.
        publish(o);
        engine.leave();
        stopSharing();
        // Any ringing bell and its notification are cleared along with the group.
        bell.stop();
        noti.stop();
        cancelAlertNotification();
        emitState();
        toast("그룹에서 나왔습니다");
    }

    /** 1:1 알림. retained bell로 보낸다. */
    public void ringBell(String memberId, String message) {
        // The target may be unknown; the toast then uses a generic word.
        GroupEngine.Member m = engine.member(memberId);
        String msg = AlertText.clean(message);
        JSONObject o = new JSONObject();
        try {
            o.put("t", "bell"); o.put("v", "1.0");
            o.put("from", engine.myId()); o.put("to", memberId);
            o.put("nick", currentNick());
            o.put("at", System.currentTimeMillis());   // 두 폰 시계 차 5분 창으로 오래된 벨 폐기
            // An empty message is left out, and the receiver shows a short default text.
            if (!msg.isEmpty()) o.put("msg", msg);
        } catch (Exception ignored) { }
        // Failed sends are queued; the result is recorded in bellTx.
        publishRetained(o);
        String who = m == null || m.nick.isEmpty() ? "상대" : m.nick;
        toast(msg.isEmpty() ? who + " 님에게 1:1 알림을 보냈습니다"
                : "🔔 " + who + " 님에게: " + msg);
    }

    /** 1:1 분실 벨. 상대 폰에서 반복해서 울리도록 loud 표시를 붙여 보낸다. */
    public void ringFindBell(String memberId, String message) {
        // Same flow as ringBell, but the loud flag makes the receiver treat it as a find bell.
        GroupEngine.Member m = engine.member(memberId);
        String msg = AlertText.clean(message);
        JSONObject o = new JSONObject();
        try {
            o.put("t", "bell"); o.put("v", "1.0");
            o.put("from", engine.myId()); o.put("to", memberId);
            o.put("nick", currentNick()); o.put("loud", AlertSound.loudFlag(true));
            o.put("at", System.currentTimeMillis());   // 두 폰 시계 차 5분 창으로 오래된 벨 폐기
            if (!msg.isEmpty()) o.put("msg", msg);
        } catch (Exception ignored) { }
        publishRetained(o);    // queued in memory when it cannot be sent now
        String who = m == null || m.nick.isEmpty() ? "상대" : m.nick;
        toast("🔊 " + who + " 님의 폰을 분실 벨로 울립니다"
                + (msg.isEmpty() ? "" : ": " + msg));
    }

    /** 알림을 받은 쪽이 보낸 사람에게 "확인했어" 응답을 보낸다. */
    public void sendAlertAck(String toId, String kind) {
        // No target, no ack.
        if (toId == null || toId.isEmpty()) return;
        JSONObject o = new JSONObject();
        try {
            o.put("t", ALERT_SOS.equals(kind) ? "sos_ack" : "ack"); o.put("v", "1.0");
            o.put("from", engine.myId()); o.put("to", toId);
            o.put("nick", currentNick());
            // The receiver checks kind to decide whether to raise "findack".
            o.put("kind", kind == null ? "" : kind);
        } catch (Exception ignored) { }
        publish(o);
    }

    public void stopBell() {
        // Local sounds stop first, then a bell_stop without "to" is broadcast.
        bell.stop();
        noti.stop();
        cancelAlertNotification();
        JSONObject o = new JSONObject();
        try { o.put("t", "bell_stop"); o.put("v", "1.0"); o.put("from", engine.myId()); }
        catch (Exception ignored) { }
        publish(o);
        // The retained bell is cleared so a later subscriber is not rung by it.
        clearRetainedBell();
        // Cancels any replays still pending from armBellRetry.
        bellRetryTries = 0;
        alert("bellstop", new JSONObject());
    }

    /** Asks the given member's phone to stop its find bell. */
    public void stopFindBell(String memberId) {
        // Needs a target id; this device's own sounds are left alone.
        if (memberId == null || memberId.isEmpty()) return;
        GroupEngine.Member m = engine.member(memberId);
        JSONObject o = new JSONObject();
        try {
            o.put("t", "bell_stop"); o.put("v", "1.0");
            o.put("from", engine.myId()); o.put("to", memberId);
            o.put("nick", currentNick());
        } catch (Exception ignored) { }
        publish(o);
        // Clears the retained bell just as stopBell does, so it is not delivered again.
        clearRetainedBell();
        bellRetryTries = 0;
        String who = m == null || m.nick.isEmpty() ? "상대" : m.nick;
        toast("🔇 " + who + " 님의 분실 벨을 껐습니다");
    }

    /** Nicknames that acknowledged the last group alert. */
    private final List<String> sosAcks = new ArrayList<>();

    /** Group-wide sound + notification; {@code message} 가 비어 있으면 간결 멘트만 보낸다. */
    public void sendGroupAlert(String message) {
        // Cleared first, so the ack list only reflects the newest group alert.
        sosAcks.clear();
        String msg = AlertText.clean(message);
        JSONObject o = new JSONObject();
        try {
            o.put("t", "sos"); o.put("v", "1.0");
            o.put("from", engine.myId()); o.put("nick", currentNick());
            if (!msg.isEmpty()) o.put("msg", msg);
        } catch (Exception ignored) { }
        // Not queued on failure, because queueIfAlert keeps only bell types.
        publish(o);
        toast(msg.isEmpty() ? "📢 그룹 전체 알림을 보냈습니다" : "📢 그룹 전체 알림: " + msg);
    }

    /**
     * A group alert with no message text.
     */
    public void sendSos() { sendGroupAlert(""); }

    public void refreshNow() {
        // Sends presence at once, bypassing the 2.5 s throttle, and asks the service for a single
        // fresh fix.
        publishPresence();
        LocService.requestOnce(app);
    }

    // ---------------------------------------------------------------- safe zone

    public void setSafeZone(double lat, double lng, int radiusMeters, String label) {
        prefs.setSafeZone(lat, lng, radiusMeters, label);
        // Resetting to null makes the next fix record the state silently instead of reporting a
        // crossing.
        prefs.inside = null;
        safeAlerted = false;
        emitState();
        toast("안전 구역을 저장했습니다 (" + Geo.distanceText(radiusMeters) + ")");
    }

    public void clearSafeZone() {
        // Only the saved zone is cleared.
        prefs.clearSafeZone();
        emitState();
        toast("안전 구역을 지웠습니다");
    }

    private void checkSafeZone() {
        // Needs both a saved zone and an accepted fix.
        if (!prefs.hasSafeZone() || lastLocation == null) return;
        double d = Geo.distanceMeters(lastLocation.getLatitude(), lastLocation.getLongitude(),
                prefs.safeLat(), prefs.safeLng());
        // A NaN distance is skipped, leaving the stored state as it was.
        if (Double.isNaN(d)) return;
        // A distance exactly equal to the radius counts as inside.
        boolean inside = d <= prefs.safeRadius();
        Boolean was = prefs.inside;
        // The first reading after a save or reset only records the state and sets the note, with
        // no notification and no broadcast.
        if (was == null) {
            prefs.inside = inside;
            engine.setNoteSelf(inside ? (safeLabel() + " 안") : "");
            return;
        }
        // Only a change of side is reported; with radius 200, readings of 180 and then 230 m
        // report leaving.
        if (inside == was) return;
        prefs.inside = inside;
        String which = safeLabel().isEmpty() ? "안전 구역" : safeLabel();
        // Crossing the boundary: notify locally, then tell the group with a "safe" note.
        String msg = inside ? which + "에 도착했습니다" : which + "을 벗어났습니다";
        engine.setNoteSelf(inside ? (safeLabel() + " 안") : "");
        // Uses local notification id 31, which cancelAlertNotification leaves alone.
        notifyText(inside ? "안전 구역 도착" : "안전 구역 이탈", msg);
        toast(msg);
        JSONObject o = new JSONObject();
        try { o.put("t", "safe"); o.put("v", "1.0"); o.put("from", engine.myId());
            o.put("note", inside ? safeLabel() + " 안" : ""); }
        catch (Exception ignored) { }
        // The safe message updates peers' notes at once, and the presence right after carries the
        // same note in this device's member data.
        publish(o);
        publishPresence();
    }

    /**
     * Falls back to a fixed zone name, so callers always get a non-empty label.
     */
    private String safeLabel() {
        String l = prefs.safeLabel();
        return l == null || l.isEmpty() ? "안전 구역" : l;
    }

    /** For the map layer: the saved safe zone. */
    public JSONObject safeZoneJson() {
        // Feeds the map layer; "inside" is JSONObject.NULL while the state is still unknown.
        JSONObject o = new JSONObject();
        try {
            o.put("has", prefs.hasSafeZone());
            o.put("lat", prefs.safeLat()); o.put("lng", prefs.safeLng());
            o.put("radius", prefs.safeRadius()); o.put("label", prefs.safeLabel());
            o.put("inside", prefs.inside == null ? JSONObject.NULL : prefs.inside);
        } catch (Exception ignored) { }
        return o;
    }

    // ---------------------------------------------------------------- service + notifications

    public void startSharing() { LocService.start(app); }
    /**
     * Also called when a kick arrives, when the room expires or on leave.
     */
    public void stopSharing() { LocService.stop(app); }

    private void ensureChannels() {
        // Notification channels exist only from API 26; older versions post without one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        // Low importance suits the ongoing sharing notification.
        NotificationChannel svc = new NotificationChannel(
                "service", app.getString(R.string.channel_service),
                NotificationManager.IMPORTANCE_LOW);
        svc.setDescription(app.getString(R.string.channel_service_desc));
        nm.createNotificationChannel(svc);

        // High importance so bell and SOS alerts can interrupt.
        NotificationChannel alert = new NotificationChannel(
                "alert", app.getString(R.string.channel_alert),
                NotificationManager.IMPORTANCE_HIGH);
        alert.setDescription(app.getString(R.string.channel_alert_desc));
        // Vibration is kept, while the channel's own sound is turned off.
        alert.enableVibration(true);
        alert.setSound(null, null);   // sound is played by BellPlayer, loop-able and stoppable
        nm.createNotificationChannel(alert);
    }

    private PendingIntent openIntent() {
        Intent i = new Intent(app, MainActivity.class);
        // CLEAR_TOP reuses an existing MainActivity instead of stacking another one.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Android 12 and later require an explicit mutability flag on PendingIntents.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // Request codes 11, 12 and 13 keep the three PendingIntents apart, since intents differing
        // only in extras are treated as the same.
        return PendingIntent.getActivity(app, 11, i, flags);
    }

    /** The one button a lock-screen user needs: opens the app asking it to stop the bell. */
    private PendingIntent stopBellIntent() {
        Intent i = new Intent(app, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // MainActivity reads this extra to stop the bell when the notification button is tapped.
        i.putExtra("stop_bell", true);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getActivity(app, 12, i, flags);
    }

    private PendingIntent leaveIntent() {
        Intent i = new Intent(app, LocService.class);
        // Delivered to LocService as a service intent, so leaving works without opening the UI.
        i.setAction(LocService.ACTION_LEAVE);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getService(app, 13, i, flags);
    }

    public Notification serviceNotification() {
        // From API 26 the builder must name a channel; before that the plain constructor is used.
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(app, "service")
                : new Notification.Builder(app);
        // Title distinguishes a locked group (sharing) from a waiting room.
        String title = engine.isLocked()
                ? app.getString(R.string.noti_sharing)
                : app.getString(R.string.noti_waiting);
        String text = engine.hasGroup()
                ? engine.name() + " · " + engine.memberCount() + "명"
                : "대기 중";
        b.setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(R.drawable.ic_noti_loc)
                .setContentIntent(openIntent())
                .setOngoing(true);
        // The leave button appears only while there is a group to leave.
        if (engine.hasGroup()) {
            Notification.Action leave = new Notification.Action.Builder(
                    Icon.createWithResource(app, R.drawable.ic_noti_loc),
                    app.getString(R.string.action_leave), leaveIntent()).build();
            b.addAction(leave);
        }
        return b.build();
    }

    private void notifyAlert(String type, String nick, String msg) {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(app, "alert")
                : new Notification.Builder(app);
        // Only find bells use the looping mode and get the stop button.
        String mode = ALERT_FIND.equals(type) ? AlertSound.FIND : AlertSound.NOTI;
        // SOS keeps its wire type, and both ordinary and find bells map to "bell".
        String wireType = ALERT_SOS.equals(type) ? "sos" : "bell";
        String title = AlertSound.notiTitle(wireType, mode);
        String clean = AlertText.clean(msg);
        String text = (clean.isEmpty() ? nick + " 님이 보냈습니다" : nick + ": " + clean);
        // Find bells get their own text, with the message appended when there is one.
        if (ALERT_FIND.equals(type)) text = nick + " 님이 분실 벨을 울렸습니다"
                + (clean.isEmpty() ? "" : " · " + clean);
        b.setContentTitle(title).setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text))
                .setSmallIcon(R.drawable.ic_noti_loc)
                .setContentIntent(openIntent())
                .setAutoCancel(true);
        // Only looping sounds need a one-button way to stop; a one-shot alert has nothing to stop.
        if (AlertSound.loops(mode)) {
            Notification.Action stop = new Notification.Action.Builder(
                    Icon.createWithResource(app, R.drawable.ic_noti_loc),
                    AlertSound.confirmLabel(mode), stopBellIntent()).build();
            b.addAction(stop);
        }
        try {
            // Bells replace each other under id 21, while SOS and find alerts share id 22; posting
            // failures are swallowed.
            nm.notify(ALERT_BELL.equals(type) ? 21 : 22, b.build());
        } catch (Exception ignored) { }
    }

    private void notifyText(String title, String msg) {
        // Uses the alert channel, so crossings are as prominent as bells.
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(app, "alert")
                : new Notification.Builder(app);
        b.setContentTitle(title).setContentText(msg)
                .setSmallIcon(R.drawable.ic_noti_loc)
                .setContentIntent(openIntent())
                .setAutoCancel(true);
        // A fixed id, so a newer crossing replaces the older one.
        try { nm.notify(31, b.build()); } catch (Exception ignored) { }
    }

    private void cancelAlertNotification() {
        // Clears both the bell and the SOS/find notifications together.
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        nm.cancel(21);
        nm.cancel(22);
    }

    /** Opens the battery optimization settings (Doze would stop background GPS). */
    public void openBatterySettings() {
        try {
            // The specific battery optimization screen is tried first.
            Intent i = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            // NEW_TASK is required because the start comes from the application context, not an
            // Activity.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            app.startActivity(i);
        } catch (Exception e) {
            try {
                // Falls back to the main Settings screen when the specific one cannot be opened.
                Intent i = new Intent(Settings.ACTION_SETTINGS);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                app.startActivity(i);
            } catch (Exception ignored) { }
        }
    }
}
