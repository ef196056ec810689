/*
 * Runs one app instance as a line-driven process for Demo and TwoDevicesTest. main stores the name
 * and starting fix as system properties, then runs Session through JUnit under Robolectric.
 * Session builds a Phone, and a daemon thread queues stdin lines. The main loop runs each queued
 * command, pumps the app for 300 ms and prints the screen changes followed by "@@done"; while the
 * queue is empty it keeps pumping in 20 ms steps. describe and summary turn each script the page
 * was told into one readable line, and printing an unchanged state is suppressed.
 */
package com.dallanix.shlocator;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * One app instance in its own process, for the start command and the two-device tests:
 * `Device NAME LAT LNG` starts the app under Robolectric and reads commands from stdin, one a line:
 * call METHOD [json args] | move LAT LNG | wait MS | boot | id | quit. After each it prints, as
 * "[NAME] ...", what the screen was told, then "@@done".
 */
public final class Device {
    /** Set before the sandbox starts: the sandbox loads its own copy of this class, so values go by system property. */
    static String name() { return System.getProperty("shlocator.device", "A"); }
    static final PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);

    public static void main(String[] args) {
        System.setProperty("shlocator.device", args[0]);
        System.setProperty("shlocator.at", args[1] + " " + args[2]);
        // The exit status is 0 only if the Session test passed, which lets the parent tell a
        // failed run from a clean one.
        boolean ok = new JUnitCore().run(Session.class).wasSuccessful();
        System.exit(ok ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(shadows = TellShadow.class)
    public static class Session {
        /**
         * Last printed state summary. It starts empty and a summary is never empty, so the first
         * state is always printed.
         */
        private String shown = "";

        @Test public void run() throws Exception {
            try {
                String[] at = System.getProperty("shlocator.at").split(" ");
                Phone p = new Phone(Double.parseDouble(at[0]), Double.parseDouble(at[1]));
                // Prints the startup screen and its marker; the parent's first read consumes
                // exactly this batch.
                show(p);
                // The phone keeps running between commands; what its screen is told then shows with the next one.
                BlockingQueue<String> lines = new LinkedBlockingQueue<>();
                Thread reader = new Thread(() -> {
                    BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
                    try {
                        for (String l; (l = in.readLine()) != null; ) lines.add(l);
                    } catch (IOException ignored) { }
                    // Queued after stdin ends, whether normally or by error, so the command loop
                    // stops instead of pumping forever.
                    lines.add("quit");
                });
                reader.setDaemon(true);
                reader.start();
                // poll returns null at once when no command is waiting; the comparison is written
                // with the constant first so null is allowed.
                for (String line; !"quit".equals(line = lines.poll()); ) {
                    // An idle pass lets 20 ms of app time run, so broker traffic and timers keep
                    // being handled between commands.
                    if (line == null) { p.pump(20); continue; }
                    // The split limit of 3 keeps JSON arguments that contain spaces in one piece,
                    // so a call to createGroup with ["우리 가족"] splits into three words.
                    String[] w = line.trim().split(" ", 3);
                    switch (w[0]) {
                        case "call": {
                            // A call with no argument text gets an empty list.
                            JSONArray a = new JSONArray(w.length > 2 ? w[2] : "[]");
                            Object[] args = new Object[a.length()];
                            // Values keep their JSON types (numbers, booleans, strings);
                            // Phone.call converts them to the bridge method's parameter types.
                            for (int i = 0; i < args.length; i++) args[i] = a.get(i);
                            p.call(w[1], args);
                            break;
                        }
                        case "move": p.move(Double.parseDouble(w[1]), Double.parseDouble(w[2])); break;
                        case "wait": p.pump(Long.parseLong(w[1])); break;
                        case "boot": {
                            p.reboot();
                            ShadowAlarmManager.ScheduledAlarm a = p.nextAlarm();
                            say("부팅 뒤 재시도 알람: " + (a == null ? "없음"
                                    : ((a.getTriggerAtMs() - System.currentTimeMillis() + 500) / 1000) + "초 뒤"));
                            break;
                        }
                        // The id comes from the engine part of the last onState the page received.
                        case "id": say("내 아이디: " + p.state().getJSONObject("engine").optString("myId")); break;
                        default: say("모르는 명령: " + line);
                    }
                    // Gives the app 300 ms to react before its screen output is collected.
                    p.pump(300);
                    show(p);
                }
            } catch (Throwable t) {
                say("오류: " + t);
                t.printStackTrace();
            }
            out.println("@@done");
        }

        private void show(Phone p) throws Exception {
            // told returns only the scripts since the previous call, so each script is described
            // once.
            for (String s : p.told()) {
                String line = describe(Phone.fn(s), Phone.args(s));
                // A null result is a repeated state, which is skipped.
                if (line != null) say(line);
            }
            out.println("@@done");
        }

        /** What a person sees for one call into the page; a repeated state is shown once. */
        private String describe(String fn, JSONArray a) throws Exception {
            switch (fn) {
                case "onToast": return "알림: " + a.getString(0);
                case "onAlert": return "경보(" + a.getString(0) + "): " + a.get(1);
                case "onDiag": return "진단: " + a.get(0);
                case "closeAlert": return "경보 창이 자동으로 닫힘";
                case "onState": {
                    String s = summary(a.getJSONObject(0));
                    if (s.equals(shown)) return null;
                    shown = s;
                    return s;
                }
                // Any other page function prints as its name followed by its JSON argument array.
                default: return fn + a;
            }
        }

        /**
         * Builds one line from a state object. If there is no group, it prints only the consent
         * flag, "no group" and any join error. Otherwise it prints the code, role flags, ready
         * count and connection, then one segment per member, the hidden-label note and the safe
         * zone.
         */
        static String summary(JSONObject st) throws Exception {
            JSONObject e = st.optJSONObject("engine"), z = st.optJSONObject("safeZone");
            StringBuilder b = new StringBuilder("화면: ");
            if (!st.getJSONObject("settings").optBoolean("agreed")) b.append("약관 동의 전 ");
            if (!e.optBoolean("hasGroup")) {
                b.append("그룹 없음");
                if (!e.optString("joinError").isEmpty()) b.append(" (").append(e.optString("joinError")).append(")");
                return b.toString();
            }
            b.append("그룹 ").append(e.optString("code"));
            if (e.optBoolean("host")) b.append(" 방장");
            if (e.optBoolean("joining")) b.append(" 참가 요청 중");
            if (e.optBoolean("locked")) b.append(" 확정됨");
            b.append(" 레디 ").append(e.optInt("readyCount")).append('/').append(e.optInt("memberCount"));
            b.append(" 연결 ").append(st.getJSONObject("connection").optString("state"));
            JSONArray ms = e.getJSONArray("members");
            for (int i = 0; i < ms.length(); i++) {
                JSONObject m = ms.getJSONObject(i);
                b.append(" | ").append(m.optString("label")).append(' ').append(m.optString("distanceText"));
                // Four decimals is the form TwoDevicesTest matches, for example "(37.5670,
                // 126.9780)".
                b.append(String.format(" (%.4f, %.4f)", m.optDouble("lat"), m.optDouble("lng")));
                if (m.optBoolean("ready")) b.append(" 레디");
                if (!m.optString("note").isEmpty()) b.append(" [").append(m.optString("note")).append(']');
                if (m.optJSONArray("stack").length() > 0) b.append(" 겹친 핀 ").append(m.optJSONArray("stack"));
            }
            if (e.optBoolean("hideMyLabel")) b.append(" | 핀이 겹쳐 내 이름표 숨김");
            if (z.optBoolean("has")) b.append(" | 안전 구역 ").append(z.optString("label")).append(' ')
                    .append(z.optInt("radius")).append("m").append(Boolean.TRUE.equals(z.opt("inside")) ? " 안" : "");
            return b.toString();
        }

        private static void say(String s) { out.println("[" + name() + "] " + s); }
    }
}
