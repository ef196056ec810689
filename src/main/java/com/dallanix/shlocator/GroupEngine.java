/*
 * Keeps one device's view of a location-sharing group: its code, host, lock state, creation window
 * and member list. After each change it saves that state as JSON through the injected Store. A
 * caller starts with create (as host) or beginJoin, then feeds in changes: updateMe for its own
 * position, applyPresence for single peer records, and applyState for the host's full snapshot,
 * which also aligns the clock offset. Until maybeLock or applyLock locks the group, tick dissolves
 * it once the window from createdAt runs out in server time. The constructor reloads saved state,
 * so the window survives a restart.
 */
package com.dallanix.shlocator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 그룹 판정 엔진 (순수 Java, Android 의존성 없음).
 *
 * 의존성 주입:
 *   - Clock : 현재 시각.
 *   - Store : 상태 영속.
 *
 * 창 소멸 판정은 저장된 absolute createdAt 기준이라 다시 불러와도 유지된다.
 */
public final class GroupEngine {

    /**
     * Injected millisecond time source; seenAt, stillSince, createdAt and the save throttle all
     * read it, so a test can step time by hand.
     */
    public interface Clock { long now(); }

    /** 멤버 한 명. */
    public static final class Member {
        public String id = "";
        public String nick = "";
        public String photo = "";
        public String version = GroupRules.VERSION;
        public String note = "";
        public double lat = 0, lng = 0, speed = 0;
        /**
         * A value of -1 means unknown; updateMe and applyPresence ignore negative readings and
         * keep the stored value.
         */
        public int battery = -1;
        /**
         * Both timestamps use the local clock and are left out of toJson; save adds them
         * separately, and stateJson derives online and stillMs from them.
         */
        public long seenAt = 0;
        public long stillSince = 0;
        public boolean ready = false;

        public Member copy() {
            Member m = new Member();
            m.id = id; m.nick = nick; m.photo = photo; m.version = version;
            m.note = note; m.lat = lat; m.lng = lng; m.speed = speed;
            m.battery = battery; m.seenAt = seenAt; m.stillSince = stillSince; m.ready = ready;
            return m;
        }

        /**
         * Leaves out seenAt and stillSince. Any exception is swallowed, so a partly filled object
         * can be returned.
         */
        public JSONObject toJson() {
            JSONObject o = new JSONObject();
            try {
                o.put("id", id); o.put("nick", nick); o.put("photo", photo);
                o.put("version", version); o.put("note", note);
                o.put("lat", lat); o.put("lng", lng); o.put("speed", speed);
                o.put("battery", battery); o.put("ready", ready);
            } catch (Exception ignore) {}
            return o;
        }

        /**
         * A null object gives a blank Member whose id is empty, and every caller skips those.
         * Missing keys fall back to defaults, such as battery -1 and the current VERSION.
         */
        public static Member from(JSONObject o) {
            Member m = new Member();
            if (o == null) return m;
            m.id = o.optString("id", "");
            m.nick = o.optString("nick", "");
            m.photo = o.optString("photo", "");
            m.version = o.optString("version", GroupRules.VERSION);
            m.note = o.optString("note", "");
            m.lat = o.optDouble("lat", 0);
            m.lng = o.optDouble("lng", 0);
            m.speed = o.optDouble("speed", 0);
            m.battery = o.optInt("battery", -1);
            m.ready = o.optBoolean("ready", false);
            return m;
        }
    }

    /**
     * read returns null when nothing is saved; save calls clear instead of write once the group is
     * gone.
     */
    public interface Store {
        String read();                 // null = 그룹 없음
        void write(String json);
        void clear();
    }

    /** tick() 결과. 창 만료로 그룹이 스스로 깨졌는지. */
    public static final int EV_NONE = 0;
    /**
     * Returned by tick when the window expired and the engine reset itself.
     */
    public static final int EV_EXPIRED = 1;

    private final Clock clock;
    private final Store store;

    /**
     * An empty code means no group: hasGroup tests it and reset empties it.
     */
    private String code = "", name = "", myId = "", hostId = "";
    /**
     * joining stays true from beginJoin until joiningDone, abortJoin or applyState; maybeLock
     * refuses while it is set.
     */
    private boolean host = false, locked = false, joining = false;
    private String joinError = "";
    /**
     * createdAt starts the window and, after applyState, holds the host's value; lockedAt is local
     * lock time and is persisted.
     */
    private long createdAt = 0, lockedAt = 0;
    /** server(host) - local. */
    private long offset = 0;
    /**
     * Local time of the last write, used by save to allow at most one non-forced write per 5
     * seconds.
     */
    private long lastSave = 0;
    /**
     * Keyed by member id; insertion order sets the order of members() and the stateJson list, with
     * this device first after create or beginJoin.
     */
    private final LinkedHashMap<String, Member> members = new LinkedHashMap<>();

    /**
     * load runs here, so a saved group, including createdAt and offset, is in place before the
     * first query.
     */
    public GroupEngine(Clock clock, Store store) {
        this.clock = clock;
        this.store = store;
        load();
    }

    // ---------- queries ----------
    public boolean hasGroup() { return !code.isEmpty(); }
    public boolean isHost() { return host; }
    public boolean isLocked() { return locked; }
    public boolean isJoining() { return joining; }
    public String code() { return code; }
    public String name() { return name; }
    public String myId() { return myId; }
    public String hostId() { return hostId; }
    public String joinError() { return joinError; }
    public long createdAt() { return createdAt; }
    /**
     * Local time shifted by the host offset, e.g. local 1,000 with offset 250 gives 1,250; the
     * host's own offset is 0.
     */
    public long serverNow() { return clock.now() + offset; }

    /**
     * Example: createdAt 0, WINDOW_MS 1,800,000 and serverNow 1,700,000 give 100,000; past the end
     * the result is clamped to 0. A locked group also reports 0 because its window no longer runs.
     */
    public long remainingMs() {
        if (!hasGroup()) return 0;
        if (locked) return 0;
        return Math.max(0L, (createdAt + GroupRules.WINDOW_MS) - serverNow());
    }
    public int memberCount() { return members.size(); }
    /**
     * The list is new, but it holds the live Member objects, so editing one changes engine state
     * without a save.
     */
    public List<Member> members() { return new ArrayList<>(members.values()); }
    public Member me() { return members.get(myId); }
    public Member member(String id) { return members.get(id); }

    /**
     * Below MIN_MEMBERS this is false, so a lone member is never all ready.
     */
    public boolean allReady() {
        if (members.size() < GroupRules.MIN_MEMBERS) return false;
        for (Member m : members.values()) if (!m.ready) return false;
        return true;
    }
    public int readyCount() {
        int n = 0;
        for (Member m : members.values()) if (m.ready) n++;
        return n;
    }

    // ---------- creation ----------
    /** 새 그룹 생성(즉시). 이름 규칙 통과 + 내 GPS가 유효한 위치인지만 확인. null=성공. */
    public String create(String groupName, double myLat, double myLng) {
        // Checks run in order: existing group, then name, then GPS. reset then clears any leftover
        // state, such as an old joinError.
        if (hasGroup()) return GroupRules.ALREADY_GROUP;
        String e = GroupRules.nameError(groupName);
        if (e != null) return e;
        if (!Geo.valid(myLat, myLng)) return "현재 위치를 확인할 수 없습니다. 위치 권한과 GPS를 확인해 주세요";
        reset();
        this.code = Crypto.normalize(groupName);
        this.name = this.code;
        this.host = true;
        this.myId = newId();
        this.hostId = this.myId;
        // The host's local clock is server time, hence offset 0 on the next line.
        this.createdAt = clock.now();
        this.offset = 0;
        Member me = new Member();
        me.id = myId; me.lat = myLat; me.lng = myLng;
        me.seenAt = clock.now(); me.stillSince = clock.now();
        members.put(myId, me);
        save(true);
        return null;
    }

    // ---------- joining ----------
    public String beginJoin(String groupName, double myLat, double myLng) {
        if (hasGroup()) return GroupRules.ALREADY_GROUP;
        String e = GroupRules.nameError(groupName);
        if (e != null) return e;
        if (!Geo.valid(myLat, myLng)) return "현재 위치를 확인할 수 없습니다. 위치 권한과 GPS를 확인해 주세요";
        reset();
        this.code = Crypto.normalize(groupName);
        this.name = this.code;
        this.host = false;
        this.joining = true;
        this.myId = newId();
        this.createdAt = clock.now();
        Member me = new Member();
        me.id = myId; me.lat = myLat; me.lng = myLng;
        me.seenAt = clock.now(); me.stillSince = clock.now();
        members.put(myId, me);
        save(true);
        return null;
    }

    /** 방장 자동 승인. null=수락, 그 외=거절사유. (가드는 GroupRules.joinDenyReason) */
    public String hostAccept(Member joiner) {
        if (!host) return "방장만 참가를 받을 수 있습니다";
        if (joiner == null || joiner.id == null || joiner.id.isEmpty()) return "참가 요청이 올바르지 않습니다";
        if (myId.equals(joiner.id)) return "이미 그룹에 있습니다";
        Member me = me();
        double dist = (me == null) ? Double.NaN
                : Geo.distanceMeters(me.lat, me.lng, joiner.lat, joiner.lng);
        String reason = GroupRules.joinDenyReason(locked, members.size(),
                GroupRules.VERSION, joiner.version, dist);
        if (reason != null) return reason;
        // The joiner is copied so the caller's object is not kept. A joiner whose id is already
        // present replaces that entry, leaving the count unchanged.
        Member m = joiner.copy();
        m.seenAt = clock.now(); m.stillSince = clock.now();
        members.put(m.id, m);
        save(true);
        return null;
    }

    /**
     * reset empties the code, so the forced save clears the Store.
     */
    public void abortJoin(String error) { reset(); joinError = (error == null) ? "" : error; joining = false; save(true); }
    public void joiningDone() { joining = false; joinError = ""; save(true); }

    // ---------- updates ----------
    public void updateMe(double lat, double lng, double speed, int battery) {
        Member me = me();
        if (me == null) return;
        // 25m 넘게 움직였으면 정지 시작 시각을 갱신
        boolean moved = !Geo.valid(me.lat, me.lng)
                || Geo.distanceMeters(me.lat, me.lng, lat, lng) > 25.0;
        me.lat = lat; me.lng = lng; me.speed = speed;
        if (battery >= 0) me.battery = battery;
        if (moved) me.stillSince = clock.now();
        me.seenAt = clock.now();
        save(false);
    }

    public void updateMyProfile(String nick, String photoDataUrl) {
        Member me = me();
        if (me == null) return;
        // A blank nick keeps the old one. A null photo keeps the old photo, while an empty string
        // clears it.
        if (nick != null && !nick.trim().isEmpty()) me.nick = nick.trim();
        if (photoDataUrl != null) me.photo = photoDataUrl;
        save(true);
    }

    public void setReady(boolean ready) {
        Member me = me();
        if (me == null) return;
        me.ready = ready;
        save(true);
    }

    /** 그 시각으로 locked(=잠금 & 타이머 멈춤). */
    public void applyLock() {
        if (!hasGroup() || locked) return;
        locked = true;
        lockedAt = clock.now();
        save(true);
    }

    public void setNoteSelf(String note) {
        Member me = me(); if (me == null) return;
        me.note = (note == null) ? "" : note;
        save(false);
    }

    /**
     * Works for any member id, including this device's.
     */
    public void setNote(String targetId, String note) {
        Member m = members.get(targetId); if (m == null) return;
        m.note = (note == null) ? "" : note;
        save(false);
    }

    /**
     * Also bumps seenAt, so the target counts as online in stateJson.
     */
    public void markReady(String targetId, boolean ready) {
        Member m = members.get(targetId); if (m == null) return;
        if (targetId.equals(myId)) return;          // 본인 준비는 setReady로만
        m.ready = ready; m.seenAt = clock.now();
        save(true);
    }

    /** 받은 멤버 presence를 반영한다. 새 멤버면 잠금 전·정원 내일 때만 들인다. */
    public boolean applyPresence(Member incoming) {
        if (incoming == null || incoming.id == null || incoming.id.isEmpty()) return false;
        if (incoming.id.equals(myId)) return false;
        Member cur = members.get(incoming.id);
        if (cur == null) {
            if (locked) return false;               // 잠금 후 신규 유입 금지
            if (!GroupRules.canAccept(members.size())) return false;
            Member m = incoming.copy();
            m.seenAt = clock.now(); m.stillSince = clock.now();
            members.put(m.id, m);
            save(true);
            return true;
        }
        // Compared before lat and lng are overwritten, because it measures from the previous
        // position.
        boolean moved = Geo.distanceMeters(cur.lat, cur.lng, incoming.lat, incoming.lng)
                > 25.0;
        cur.nick = incoming.nick != null && !incoming.nick.isEmpty() ? incoming.nick : cur.nick;
        cur.photo = incoming.photo != null && !incoming.photo.isEmpty() ? incoming.photo : cur.photo;
        cur.version = incoming.version;
        cur.note = incoming.note;
        cur.lat = incoming.lat; cur.lng = incoming.lng; cur.speed = incoming.speed;
        if (incoming.battery >= 0) cur.battery = incoming.battery;
        cur.ready = incoming.ready;
        cur.seenAt = clock.now();
        if (moved) cur.stillSince = clock.now();
        save(false);
        return true;
    }

    /** 방장 상태를 반영한다. hostNow 로 시간 오프셋을 맞춘다. */
    public void applyState(JSONObject gj) {
        if (gj == null || !hasGroup()) return;
        long hostNow = gj.optLong("hostNow", 0);
        if (hostNow > 0) offset = hostNow - clock.now();
        long ct = gj.optLong("createdAt", 0);
        if (ct > 0) createdAt = ct;
        String nm = gj.optString("name", "");
        if (!nm.isEmpty()) name = nm;
        String h = gj.optString("hostId", "");
        if (!h.isEmpty()) hostId = h;
        locked = gj.optBoolean("locked", locked);
        // lockedAt records the local time this device first learned of the lock.
        if (locked && lockedAt == 0) lockedAt = clock.now();
        joining = false;
        JSONArray arr = gj.optJSONArray("members");
        if (arr != null) {
            Set<String> seen = new HashSet<>();
            for (int i = 0; i < arr.length(); i++) {
                Member m = Member.from(arr.optJSONObject(i));
                if (m.id.isEmpty()) continue;
                // Own entry is never overwritten but is marked seen, so the pruning below keeps
                // it.
                if (m.id.equals(myId)) { seen.add(m.id); continue; }   // 본인은 로컬이 정답
                Member cur = members.get(m.id);
                // Unlike applyPresence, new members are added without lock or capacity checks. For
                // existing ones battery is copied even when -1, and stillSince is left unchanged.
                if (cur == null) {
                    m.seenAt = clock.now(); m.stillSince = clock.now();
                    members.put(m.id, m);
                } else {
                    cur.nick = m.nick.isEmpty() ? cur.nick : m.nick;
                    if (!m.photo.isEmpty()) cur.photo = m.photo;
                    cur.version = m.version; cur.note = m.note;
                    cur.lat = m.lat; cur.lng = m.lng; cur.speed = m.speed;
                    cur.battery = m.battery; cur.ready = m.ready;
                    cur.seenAt = clock.now();
                }
                seen.add(m.id);
            }
            // Runs only when a members array arrived.
            if (locked) {
                // 잠금 후엔 받은 목록이 정답: 목록에 없는 멤버는 제거
                Iterator<Map.Entry<String, Member>> it = members.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, Member> e = it.next();
                    if (!seen.contains(e.getKey())) it.remove();
                }
            }
        }
        save(true);
    }

    /**
     * 조건(2~10명 + 전원 ready) 충족 시 잠금.
     * true=이번 호출로 잠금됨.
     */
    public boolean maybeLock() {
        if (!hasGroup() || locked || joining) return false;
        if (!GroupRules.canLock(members.size(), allReady())) return false;
        locked = true;
        lockedAt = clock.now();
        save(true);
        return true;
    }

    /** 멤버 내보내기. 잠금 전·방장만. 본인은 불가. */
    public void kick(String memberId) {
        if (!hasGroup() || locked || !host) return;
        if (memberId == null || memberId.equals(myId)) return;
        members.remove(memberId);
        save(true);
    }

    /**
     * 멤버를 목록에서 뺀다. 본인이면 그룹을 해산(reset)한다.
     * 반환: 이 호출로 '그룹 전체가 깨졌는지'(=엔진이 reset되어 hasGroup()==false).
     */
    public boolean removeMember(String id) {
        if (id == null) return false;
        if (id.equals(myId)) { reset(); save(true); return true; }   // 본인 = 해산(leave 동일)
        members.remove(id);
        save(true);
        return false;
    }

    /** 그룹 해산·초기화. */
    public void leave() {
        reset();
        save(true);
    }

    /**
     * 창 만료를 엔진이 스스로 감지해 해산한다. 잠금 후엔 창 소멸 없음.
     * 반환: EV_NONE 또는 EV_EXPIRED.
     */
    public int tick() {
        if (!hasGroup() || locked) return EV_NONE;
        if (remainingMs() > 0) return EV_NONE;
        reset();
        save(true);
        return EV_EXPIRED;
    }

    // ---------- serialization ----------
    public JSONObject stateJson() {
        JSONObject o = new JSONObject();
        try {
            Member me = me();
            o.put("hasGroup", hasGroup());
            o.put("code", code);
            o.put("name", name);
            o.put("myId", myId);
            o.put("hostId", hostId);
            o.put("host", host);
            o.put("locked", locked);
            o.put("joining", joining);
            o.put("joinError", joinError);
            o.put("createdAt", createdAt);
            o.put("remainingMs", remainingMs());
            o.put("windowMs", GroupRules.WINDOW_MS);
            o.put("version", GroupRules.VERSION);
            o.put("minMembers", GroupRules.MIN_MEMBERS);
            o.put("maxMembers", GroupRules.MAX_MEMBERS);
            o.put("radiusM", GroupRules.RADIUS_M);
            o.put("minName", GroupRules.MIN_NAME);
            o.put("memberCount", members.size());
            o.put("readyCount", readyCount());
            o.put("allReady", allReady());
            o.put("canLock", GroupRules.canLock(members.size(), allReady()));
            o.put("online", me != null && (clock.now() - me.seenAt) < Stale.OFFLINE_MS);
            o.put("now", clock.now());

            JSONArray arr = new JSONArray();
            for (Member m : members.values()) {
                JSONObject j = m.toJson();
                boolean self = m.id.equals(myId);
                j.put("self", self);
                // Distances are measured from this device's position. Its own row, or every row
                // when me is missing, gets 0 and the fixed own-position text.
                if (!self && me != null) {
                    double dist = Geo.distanceMeters(me.lat, me.lng, m.lat, m.lng);
                    j.put("distanceM", dist);
                    j.put("distanceText", Geo.distanceText(dist));
                } else {
                    j.put("distanceM", 0);
                    j.put("distanceText", "내 위치");
                }
                j.put("online", (clock.now() - m.seenAt) < Stale.OFFLINE_MS);
                j.put("seenAt", m.seenAt);
                j.put("statusText", statusText(m, self));
                j.put("stillMs", Math.max(0L, clock.now() - m.stillSince));
                arr.put(j);
            }
            o.put("members", arr);

            if (me != null) {
                o.put("lat", me.lat); o.put("lng", me.lng);
                o.put("nick", me.nick); o.put("photo", me.photo);
                o.put("battery", me.battery);
            }
        } catch (Exception ignore) {}
        return o;
    }

    /**
     * A speed of 1.5 or more is treated as m/s and shown in km/h without the note; for example,
     * 2.0 gives round(7.2) = 7. Otherwise a stop of at least 60 s shows its duration, and a
     * shorter one shows the plain stopped text.
     */
    private String statusText(Member m, boolean self) {
        String note = (m.note == null || m.note.isEmpty()) ? "" : m.note + " · 항상 ";
        if (m.speed >= 1.5) {
            return "이동 중 · 시속 " + Math.round(m.speed * 3.6) + "km/h";
        }
        long still = Math.max(0L, clock.now() - m.stillSince);
        if (still >= 60_000L) return note + Geo.durationText(still) + " 같은 자리";
        return note + "정지 중";
    }

    // ---------- persistence ----------
    private void load() {
        if (store == null) return;
        String raw = store.read();
        if (raw == null || raw.isEmpty()) return;
        try {
            JSONObject o = new JSONObject(raw);
            this.code = o.optString("code", "");
            this.name = o.optString("name", "");
            this.myId = o.optString("myId", "");
            this.hostId = o.optString("hostId", "");
            this.host = o.optBoolean("host", false);
            this.locked = o.optBoolean("locked", false);
            this.joining = o.optBoolean("joining", false);
            this.joinError = o.optString("joinError", "");
            this.createdAt = o.optLong("createdAt", 0);
            this.lockedAt = o.optLong("lockedAt", 0);
            this.offset = o.optLong("offset", 0);
            members.clear();
            JSONArray arr = o.optJSONArray("members");
            if (arr != null) for (int i = 0; i < arr.length(); i++) {
                JSONObject j = arr.optJSONObject(i);
                Member m = Member.from(j);
                // A non-empty id means j was a real object, so reading the timestamps from it is
                // sound; missing timestamps default to now.
                if (!m.id.isEmpty()) {
                    m.seenAt = j.optLong("seenAt", clock.now());
                    m.stillSince = j.optLong("stillSince", clock.now());
                    members.put(m.id, m);
                }
            }
        } catch (Exception e) {
            reset();
        }
    }

    /**
     * A forced save always writes. A non-forced one is skipped within 5,000 ms of the last write:
     * with lastSave 10,000, now 13,000 is skipped and 15,000 writes. A skipped position update
     * stays unsaved until a later save.
     */
    private void save(boolean force) {
        if (store == null) return;
        long now = clock.now();
        // 강제가 아니면 5초에 한 번만 저장
        if (!force && now - lastSave < 5000L) return;
        lastSave = now;
        if (!hasGroup()) { store.clear(); return; }
        JSONObject o = new JSONObject();
        try {
            o.put("code", code); o.put("name", name);
            o.put("myId", myId); o.put("hostId", hostId); o.put("host", host);
            o.put("locked", locked); o.put("joining", joining); o.put("joinError", joinError);
            o.put("createdAt", createdAt); o.put("lockedAt", lockedAt); o.put("offset", offset);
            JSONArray arr = new JSONArray();
            for (Member m : members.values()) {
                JSONObject j = m.toJson();
                j.put("seenAt", m.seenAt);
                j.put("stillSince", m.stillSince);
                arr.put(j);
            }
            o.put("members", arr);
        } catch (Exception ignore) {}
        store.write(o.toString());
    }

    /**
     * Changes memory only, and lastSave is kept; every caller saves afterwards.
     */
    private void reset() {
        code = ""; name = ""; myId = ""; hostId = "";
        host = false; locked = false; joining = false; joinError = "";
        createdAt = 0; lockedAt = 0; offset = 0;
        members.clear();
    }

    /**
     * The first 8 characters of a random UUID string, i.e. its first block of hex digits.
     * Collisions are not checked.
     */
    public static String newId() {
        return UUID.randomUUID().toString().substring(0, 8);
    }
}
