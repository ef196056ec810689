/*
 * Rings a looping alarm tone with repeating vibration until stop is called, tracking whether sound
 * is active and the kind the caller gave. play always calls stop first, so one instance holds at
 * most one MediaPlayer or Ringtone at a time. stop releases both and cancels vibration, while the
 * Vibrator handle is cached and reused.
 */
package com.dallanix.shlocator;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

/**
 * 벨 알림 재생기 (Android 의존).
 *
 * 루프 재생 + 진동. {@link #stop()} 할 때까지 계속 울린다.
 */
public final class BellPlayer {

    private MediaPlayer player;
    private Ringtone ringtone;
    private Vibrator vibrator;
    /** 지금 울리는가. */
    private boolean playing = false;
    /** 지금 울리는 벨의 종류. 울리지 않으면 "". */
    private String kind = "";

    public boolean isPlaying() {
        return playing;
    }

    /** 지금 울리는 벨의 종류. 울리지 않으면 "". */
    public String kind() {
        return kind;
    }

    /**
     * 벨을 켠다. 울리던 것은 먼저 멈춘다.
     *  ① 폰이 무음이어도 들리도록 알람 스트림 볼륨을 최대로 올린다.
     *  ② 알람 → 벨소리 → 알림음 순으로 기본 소리를 골라 MediaPlayer 로 루프 재생,
     *     실패하면 Ringtone 으로 재생한다.
     *  ③ 소리와 상관없이 진동을 건다.
     */
    public void play(Context ctx, String kind) {
        stop();
        // A null kind becomes "bell"; stop resets kind to "", so kind() reports empty when idle.
        this.kind = (kind == null) ? "bell" : kind;
        try {
            AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
            if (am != null) {
                int max = am.getStreamMaxVolume(AudioManager.STREAM_ALARM);
                try {
                    // Only the alarm stream is raised because the MediaPlayer path plays with
                    // USAGE_ALARM; a refused volume change does not block playback.
                    am.setStreamVolume(AudioManager.STREAM_ALARM, max, 0);
                } catch (Exception ignored) {}
            }

            // Falls back from alarm to ringtone to notification; if all three are null no sound
            // plays, but vibration still starts below.
            Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            if (uri == null) uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            if (uri == null) uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            if (uri != null) {
                // 먼저 MediaPlayer — 알람 용도로 루프 재생.
                MediaPlayer p = null;
                try {
                    p = new MediaPlayer();
                    p.setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_ALARM)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build());
                    p.setDataSource(ctx, uri);
                    p.setLooping(true);
                    p.prepare();
                    p.start();
                    // Fields are set only after start succeeds, so a failure partway leaves player
                    // null and the Ringtone fallback runs.
                    player = p;
                    playing = true;
                } catch (Exception e) {
                    // MediaPlayer 실패 → Ringtone; the half-set-up player is released first.
                    if (p != null) p.release();
                    Ringtone r = RingtoneManager.getRingtone(ctx, uri);
                    if (r != null) {
                        // Ringtone looping needs API 28; on older versions the tone plays once.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) r.setLooping(true);
                        r.play();
                        ringtone = r;
                        playing = true;
                    }
                }
            }
        } catch (Exception e) {
            // Recomputes playing from what was actually assigned before the failure.
            playing = player != null || ringtone != null;
        }
        // Runs outside the try so vibration starts even when every sound path fails.
        startVibrate(ctx);
    }

    /** 반복 진동을 건다. 무음/진동 모드에서도 사용자가 울림을 알 수 있게. */
    private void startVibrate(Context ctx) {
        try {
            if (vibrator == null) {
                vibrator = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
            }
            if (vibrator == null || !vibrator.hasVibrator()) return;
            // 패턴: 0ms 대기, 700ms 진동, 350ms 휴지, 700ms 진동, 350ms 휴지, 1200ms 진동, 500ms 휴지
            // (정지될 때까지 반복 — index 0 부터 repeat).
            long[] pattern = {0, 700, 350, 700, 350, 1200, 500};
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Repeat index 0 loops the whole pattern until stop calls cancel.
                vibrator.vibrate(VibrationEffect.createWaveform(pattern, 0));
            } else {
                //noinspection deprecation
                vibrator.vibrate(pattern, 0);
            }
        } catch (Exception ignored) {}
    }

    public void stop() {
        if (player != null) {
            try { player.stop(); } catch (Exception ignored) {}
            try { player.release(); } catch (Exception ignored) {}
            player = null;
        }
        if (ringtone != null) {
            try { ringtone.stop(); } catch (Exception ignored) {}
            ringtone = null;
        }
        if (vibrator != null) {
            // The vibrator reference is kept so the next play reuses it.
            try { vibrator.cancel(); } catch (Exception ignored) {}
        }
        playing = false;
        kind = "";
    }
}
