/*
 * Drives two Device processes through one shared scenario. startBoth creates and agrees both sides
 * once, and A creates the group. The tests run in name order, a_ through g_, and each relies on
 * the state the previous one left behind: B's membership, idB, the pins, the lock. until keeps
 * sending wait commands and checks the side's accumulated seen list. Because seen keeps every
 * earlier line, a text that appeared in an earlier test also satisfies a later check.
 */
package com.dallanix.shlocator;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Two app instances, each its own process (Device), on the local broker: A hosts, B joins.
 * The checks read what each side's screen was told.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TwoDevicesTest {
    /**
     * Created with echo off, so nothing is printed, but every line still collects in seen.
     */
    static Demo.Side a, b;
    static String idA, idB;

    @BeforeClass public static void startBoth() throws Exception {
        Broker.start();
        a = new Demo.Side("A", 37.56650, 126.97800, false);
        // B starts a few metres from A.
        b = new Demo.Side("B", 37.56655, 126.97805, false);
        // Consumes each side's startup screen before any command is sent.
        a.read();
        b.read();
        for (Demo.Side s : new Demo.Side[]{a, b}) s.run("call agree []");
        a.run("call setProfile [\"엄마\",\"\"]");
        b.run("call setProfile [\"아빠\",\"\"]");
        a.run("call createGroup [\"우리 가족\"]");
        a.run("wait 1000");
        // Read after the group exists; idB is set only in a_, so later tests depend on it running
        // first.
        idA = a.id();
    }

    @AfterClass public static void stopBoth() {
        a.close();
        b.close();
    }

    private static boolean has(List<String> lines, String text) {
        for (String l : lines) if (l.contains(text)) return true;
        return false;
    }

    /** Lets s run until its screen has been told text (at most 15 s). */
    private static void until(Demo.Side s, String text) throws Exception {
        // Returns as soon as the text is in seen, including from lines gathered by an earlier
        // command or test; otherwise it stops after 30 rounds and fails with everything seen.
        for (int i = 0; i < 30 && !has(s.seen, text); i++) s.run("wait 500");
        assertTrue(text + " not in " + s.seen, has(s.seen, text));
    }

    @Test public void a_joinWithTheSameCodeTypedOtherwiseIsAccepted() throws Exception {
        b.run("call joinGroup [\"우리-가족\"]");
        until(b, "그룹에 참가했습니다");
        until(a, "아빠 님이 대기방에 들어왔습니다");
        idB = b.id();
    }

    @Test public void b_locationsGoBothWaysAndOverlappingPinsStack() throws Exception {
        a.run("move 37.56700 126.97800");
        b.run("move 37.56705 126.97805");
        until(a, "아빠 10m 이내 (37.5671, 126.9781)");
        until(b, "엄마 10m 이내 (37.5670, 126.9780)");
        // Only A's screen is checked for the hidden-label note.
        assertTrue(has(a.seen, "핀이 겹쳐 내 이름표 숨김"));
    }

    @Test public void c_bellsRingOnAAndStop() throws Exception {
        b.run("call ringBell [\"" + idA + "\",\"어디야?\"]");
        until(a, "경보(bell): {\"kind\":\"bell\",\"nick\":\"아빠\",\"from\":\"" + idB + "\",\"msg\":\"어디야?\"");
        a.run("call stopBell []");
        until(b, "경보(bellstop): {\"from\":\"" + idA);
        b.run("call ringFindBell [\"" + idA + "\",\"\"]");
        until(a, "경보(find)");
        a.run("call ack [\"" + idB + "\",\"find\"]");
        until(b, "경보(findack)");
        b.run("call stopFindBell [\"" + idA + "\"]");
        until(a, "경보(bellstop): {\"from\":\"" + idB + "\",\"to\":\"" + idA);
    }

    @Test public void d_groupAlertAndSosAreAcknowledged() throws Exception {
        a.run("call groupAlert [\"모두 정문으로 와\"]");
        until(b, "📢 엄마: 모두 정문으로 와");
        b.run("call ack [\"" + idA + "\",\"bell\"]");
        until(a, "✔ 아빠 님이 확인했습니다");
        b.run("call sos []");
        until(a, "경보(sos)");
        a.run("call ack [\"" + idB + "\",\"sos\"]");
        until(b, "엄마 님이 알림을 확인했습니다");
    }

    @Test public void e_safeZoneNoteReachesTheOtherSide() throws Exception {
        a.run("call setSafeZone [200,\"집\"]");
        a.run("move 37.56705 126.97800");
        a.run("move 37.57500 126.97800");
        a.run("move 37.56700 126.97800");
        // move already pumps the app, so A's own arrival and departure notices are checked without
        // waiting.
        assertTrue(has(a.seen, "집을 벗어났습니다") && has(a.seen, "집에 도착했습니다"));
        until(b, "[집 안]");
    }

    @Test public void f_readyLocksThenKickAndLeave() throws Exception {
        a.run("call setReady [true]");
        b.run("call setReady [true]");
        until(a, "확정됨");
        until(b, "확정됨");
        // The host repeats its snapshot every 12 s; a member already locked is not told again.
        b.run("wait 13000");
        // Compares whole lines, so only an exact repeat of the lock notice on B fails the test.
        assertFalse(b.seen.toString(), b.seen.contains("[B] 알림: 그룹이 확정되었습니다"));
        a.run("call kick [\"" + idB + "\"]");
        until(b, "방장이 대기방에서 내보냈습니다");
    }

    @Test public void g_joinAfterLockIsDeniedThenHostLeaves() throws Exception {
        b.run("call joinGroup [\"우리 가족\"]");
        // Joining with the original code after the lock must be refused; only the start of the
        // screen line is matched.
        until(b, "화면: 그룹 없음 (이미 확정된 그룹입니다");
        // The leave notice must be in the reply to the leave command itself.
        assertTrue(has(a.run("call leave []"), "그룹에서 나왔습니다"));
    }
}
