/*
 * Loads three tap samples into a SoundPool once and plays one chosen by preference key, skipping
 * samples that have not finished decoding. The load-complete listener fills a shared set of ready
 * sample ids, which play reads under the same lock. release clears that set and drops the pool,
 * after which init can load again.
 */
package com.dallanix.shlocator;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;

import java.util.HashSet;
import java.util.Set;

/**
 * Plays the short UI "tap" feedback sounds through a SoundPool with
 * {@code USAGE_ASSISTANCE_SONIFICATION}. Call {@link #init(Context)} before playing and
 * {@link #release()} when done.
 */
public final class TapPlayer {

    private static final float VOLUME = 0.9f;

    /**
     * Null before init, after a failed init and after release; play treats null as silent.
     */
    private SoundPool pool;
    private int idSoft;
    private int idDrop;
    private int idWood;
    /** ids that finished decoding; guarded by itself. */
    private final Set<Integer> loaded = new HashSet<>();

    /** Idempotent: does nothing if the pool is already initialised. */
    public void init(Context ctx) {
        if (pool != null) return;
        try {
            AudioAttributes attrs = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            pool = new SoundPool.Builder()
                    .setMaxStreams(3)
                    .setAudioAttributes(attrs)
                    .build();
            // Status 0 means the sample decoded; failed samples never enter the set, so play skips
            // them.
            pool.setOnLoadCompleteListener((sp, sampleId, status) -> {
                if (status == 0) {
                    synchronized (loaded) { loaded.add(sampleId); }
                }
            });
            idSoft = pool.load(ctx, R.raw.tap_soft, 1);
            idDrop = pool.load(ctx, R.raw.tap_drop, 1);
            idWood = pool.load(ctx, R.raw.tap_wood, 1);
        } catch (Exception e) {
            pool = null; // app stays functional, just silent
        }
    }

    /**
     * Maps the normalized key to its sample id; 0 stands for off, and play treats 0 as nothing to
     * play.
     */
    private int idFor(String key) {
        switch (TapSounds.normalize(key)) {
            case TapSounds.SOFT: return idSoft;
            case TapSounds.DROP: return idDrop;
            case TapSounds.WOOD: return idWood;
            default:             return 0; // off
        }
    }

    private boolean isLoaded(int id) {
        synchronized (loaded) { return loaded.contains(id); }
    }

    /** Play the given variant if it's on and its sample has finished loading. Safe/no-op on failure. */
    public void play(String key) {
        if (pool == null || !TapSounds.isOn(key)) return;
        int id = idFor(key);
        // A nonzero id only means loading was requested; decoding is asynchronous, so a tap before
        // it completes is dropped.
        if (id == 0 || !isLoaded(id)) return;
        try { pool.play(id, VOLUME, VOLUME, 1, 0, 1f); } catch (Exception ignored) {}
    }

    public void release() {
        // Nulling the field first makes later play calls return early; errors from the pool's own
        // release are ignored.
        SoundPool p = pool;
        pool = null;
        synchronized (loaded) { loaded.clear(); }
        if (p != null) {
            try { p.release(); } catch (Exception ignored) {}
        }
    }
}
