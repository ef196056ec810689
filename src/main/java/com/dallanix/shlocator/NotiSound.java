package com.dallanix.shlocator;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

/**
 * 기본 알림 소리를 한 번 틀어주는 부분. 벨소리 모드가 아니면 안 켬.
 */
public final class NotiSound {
    private Ringtone ringtone;

    public boolean isPlaying() {
        return ringtone != null;
    }

    /**
     * 이전 소리를 멈추고 기본 알림 소리를 한 번 재생. 벨소리 모드가 아니면 안 켬.
     *
     * @return 재생을 시작했으면 true, 아니면 false.
     */
    public boolean play(Context ctx) {
        stop();
        try {
            // 일반 벨소리 모드가 아니면 소리 안냄
            AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
            if (am != null && am.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) return false;
            Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            if (uri == null) return false;
            Ringtone r = RingtoneManager.getRingtone(ctx.getApplicationContext(), uri);
            if (r == null) return false;
            r.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) r.setLooping(false); // 한번만
            r.play();
            ringtone = r;
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /** 재생 중인 소리를 멈춤. */
    public void stop() {
        if (ringtone != null) {
            try {
                ringtone.stop();
            } catch (Exception ignored) {
            }
            ringtone = null;
        }
    }
}
