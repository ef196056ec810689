/*
 * Runs a scripted two-phone walkthrough. It starts the local broker, launches each Side as a
 * separate Device JVM, and drives both by writing one command line to each child's stdin. Side.run
 * sends a command and then blocks in read, which gathers the child's stdout lines up to the
 * "@@done" marker. Each child prints a startup batch before it accepts any command, so read must
 * be called once on each side before the first run. The main method steps through consent,
 * grouping, locations, bells, alerts, a safe zone, locking, reboot, kick and leave.
 */
package com.dallanix.shlocator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The start command: the local broker and two app instances, A and B, each its own process with
 * its own LocHub, prefs and device id, driven through their screens step by step. Every line
 * printed is what that side's screen was told.
 */
public final class Demo {
    /**
     * Autoflushing UTF-8 stream on the raw stdout descriptor, so the Korean lines print the same
     * under any default charset and show up as soon as each println runs.
     */
    static final PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);

    /** One app process (see Device). */
    static final class Side implements AutoCloseable {
        final String name;
        final Process proc;
        private final Writer in;
        private final BufferedReader from;
        /**
         * Every line this side has reported so far, across all commands; TwoDevicesTest polls it
         * to see whether a text has ever appeared.
         */
        final List<String> seen = new ArrayList<>();
        /**
         * When true, each received line is also printed here as it arrives; when false, lines are
         * only collected.
         */
        boolean echo;

        /**
         * The child gets this JVM's classpath, the broker property passed through so it reaches
         * the same broker, and the starting fix as arguments; its stderr goes to a per-side log
         * file.
         */
        Side(String name, double lat, double lng, boolean echo) throws IOException {
            this.name = name;
            this.echo = echo;
            String cp = System.getProperty("java.class.path");
            File monitor = new File("target/monitor/classes.jar");
            // The extra jar is appended only if it exists, so runs without it still start.
            if (monitor.exists()) cp += File.pathSeparator + monitor.getAbsolutePath();
            ProcessBuilder pb = new ProcessBuilder(
                    new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", cp,
                    "-Drobolectric.usePreinstrumentedJars=false",
                    "-D" + Broker.SETTING + "=" + System.getProperty(Broker.SETTING),
                    Device.class.getName(), name, String.valueOf(lat), String.valueOf(lng));
            // The log redirect needs the target directory to exist before the process starts.
            new File("target").mkdirs();
            pb.redirectError(new File("target/device-" + name + ".log"));
            proc = pb.start();
            in = new OutputStreamWriter(proc.getOutputStream(), StandardCharsets.UTF_8);
            from = new BufferedReader(new InputStreamReader(proc.getInputStream(), StandardCharsets.UTF_8));
        }

        /** Sends one command and returns what the screen was told meanwhile. */
        List<String> run(String command) throws IOException {
            in.write(command + "\n");
            // Without the flush the command could sit in the writer's buffer, and read would wait
            // forever for a reply.
            in.flush();
            return read();
        }

        List<String> read() throws IOException {
            List<String> got = new ArrayList<>();
            for (String line; (line = from.readLine()) != null; ) {
                if (line.equals("@@done")) {
                    seen.addAll(got);
                    return got;
                }
                if (echo) out.println(line);
                got.add(line);
            }
            // Reached only when the child's stdout closes before a marker arrives, meaning the
            // process has ended.
            throw new IOException(name + " ended; see target/device-" + name + ".log");
        }

        String id() throws IOException {
            // Device prints the id line before the screen lines for a command, so it is the first
            // line returned; the id is the text after its last space, so a line ending in ": x7"
            // gives "x7".
            String line = run("id").get(0);
            return line.substring(line.lastIndexOf(' ') + 1);
        }

        @Override public void close() {
            // Asks the child to stop its loop; if its stdin is already closed, the error is
            // ignored and the process is destroyed anyway.
            try { in.write("quit\n"); in.flush(); } catch (IOException ignored) { }
            proc.destroy();
        }
    }

    static void step(String text) { out.println(); out.println("== " + text); }

    public static void main(String[] args) throws Exception {
        out.println("로컬 브로커: " + Broker.start());
        try (Side a = new Side("A", 37.56650, 126.97800, true);
             Side b = new Side("B", 37.56700, 126.97850, true)) {
            step("앱 시작 (런처에서 MainActivity)");
            // Consumes the startup screen each Device prints before reading commands; skipping
            // this would shift every later reply by one batch.
            a.read();
            b.read();
            step("약관 동의 전에 그룹 만들기");
            // Done before agree, so the screen shows how the app responds to creating a group
            // without consent.
            a.run("call createGroup [\"우리 가족\"]");
            step("약관 동의와 프로필");
            a.run("call agree []");
            a.run("call setProfile [\"엄마\",\"\"]");
            b.run("call agree []");
            b.run("call setProfile [\"아빠\",\"\"]");
            step("A가 그룹 '우리 가족'을 만든다");
            a.run("call createGroup [\"우리 가족\"]");
            a.run("wait 1500");
            step("B가 틀린 코드 '우리 가죽'으로 참가를 시도한다 (방장 응답 없음까지 약 30초)");
            b.run("call joinGroup [\"우리 가죽\"]");
            // Keeps B's app running long enough for the unanswered join to give up, as the step
            // text says, before the join is cancelled.
            b.run("wait 30000");
            b.run("call cancelJoin []");
            step("B가 같은 코드를 다르게 쳐서 '우리-가족'으로 참가하고 A가 받는다");
            b.run("call joinGroup [\"우리-가족\"]");
            b.run("wait 2000");
            a.run("wait 500");
            // Each id is read from its own side's latest state and then used as the target in
            // bell, ack and kick commands.
            String idA = a.id(), idB = b.id();
            step("서로의 위치 (LocService 위치 경로로 들어온 GPS)");
            a.run("move 37.56660 126.97810");
            b.run("move 37.56670 126.97815");
            b.run("wait 3000");
            a.run("wait 500");
            step("B가 A의 벨을 울리고 A가 멈춘다");
            b.run("call ringBell [\"" + idA + "\",\"어디야?\"]");
            a.run("wait 1500");
            a.run("call stopBell []");
            b.run("wait 1500");
            step("A가 그룹 알림을 보내고 B가 확인한다");
            a.run("call groupAlert [\"모두 정문으로 와\"]");
            b.run("wait 1500");
            b.run("call ack [\"" + idA + "\",\"bell\"]");
            a.run("wait 1500");
            step("B가 SOS를 보내고 A가 확인한다");
            b.run("call sos []");
            a.run("wait 1500");
            a.run("call ack [\"" + idB + "\",\"sos\"]");
            b.run("wait 1500");
            step("A가 지금 자리에 반경 200m 안전 구역 '집'을 두고 나갔다 들어온다");
            a.run("call setSafeZone [200,\"집\"]");
            a.run("move 37.56665 126.97810");
            a.run("move 37.57300 126.97810");
            b.run("wait 2000");
            a.run("move 37.56660 126.97810");
            b.run("wait 2000");
            step("A가 레디 전에 바로 확정을 눌러 보고, 둘 다 레디 → 그룹 확정");
            a.run("call lockNow []");
            a.run("call setReady [true]");
            b.run("call setReady [true]");
            b.run("wait 1500");
            a.run("wait 1500");
            step("A의 폰이 재부팅된다 (BOOT_COMPLETED) → 진단");
            a.run("boot");
            a.run("call diagnostics []");
            step("A가 B를 내보낸다");
            a.run("call kick [\"" + idB + "\"]");
            b.run("wait 2000");
            step("A가 그룹에서 나간다");
            a.run("call leave []");
            a.run("wait 500");
        } finally {
            out.println();
            out.println("끝");
            // Exits the JVM with status 0 even after a failure, after both sides have been closed
            // by try-with-resources.
            System.exit(0);
        }
    }
}
