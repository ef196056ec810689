/*
 * Validates stored tap-sound preference strings and maps each to a label, description and raw
 * resource name through four arrays that share indexes. normalize is the single gate: every lookup
 * passes the key through it first, so any input, including null, lands on one of the four keys
 * before an array is read.
 */
package com.dallanix.shlocator;

import java.util.Locale;

/**
 * Pure helpers for the selectable UI "tap" sound effect, kept separate from the Android
 * {@link TapPlayer}.
 *
 * <p>An unrecognised or missing value falls back to {@link #DEFAULT} ("soft").
 */
public final class TapSounds {

    private TapSounds() {}

    /** Stored value for the "off" option — no sound. */
    public static final String OFF = "off";
    public static final String SOFT = "soft";
    public static final String DROP = "drop";
    public static final String WOOD = "wood";

    /** The fallback applied when no valid preference value is present. */
    public static final String DEFAULT = SOFT;

    /** Stored values, in list order (includes "off" first). */
    public static final String[] KEYS = { OFF, SOFT, DROP, WOOD };

    /** Human-friendly labels, index-parallel to {@link #KEYS}. */
    public static final String[] LABELS = { "꺼짐", "부드러운 톡", "물방울", "나무 탁" };

    /** Short descriptions, index-parallel to {@link #KEYS}. */
    public static final String[] DESCS = {
            "소리 없음",
            "기본 · 가장 은은함",
            "짧은 물방울 소리",
            "낮게 나무를 두드린 소리"
    };

    /** Raw resource names (without extension), index-parallel to {@link #KEYS}. */
    public static final String[] RAW = { "", "tap_soft", "tap_drop", "tap_wood" };

    /** Clamp any stored value to a valid key; unknown/missing → {@link #DEFAULT}. */
    public static String normalize(String key) {
        if (key == null) return DEFAULT;
        // Trimming and US-locale lowercasing let " Wood " match wood; a fixed locale keeps case
        // folding the same whatever the device language.
        String k = key.trim().toLowerCase(Locale.US);
        for (String s : KEYS) if (s.equals(k)) return s;
        return DEFAULT;
    }

    /** True when the variant makes a sound (i.e. not {@link #OFF}). */
    public static boolean isOn(String key) {
        // A null or unrecognised key normalizes to soft and so counts as on; only a value equal to
        // off after trimming and lowercasing is silent.
        return !OFF.equals(normalize(key));
    }

    /** Label for a stored value (normalized). */
    public static String label(String key) {
        String k = normalize(key);
        // The index of the normalized key picks the label; e.g. "drop" is index 2, and "unknown"
        // becomes soft at index 1.
        for (int i = 0; i < KEYS.length; i++) if (KEYS[i].equals(k)) return LABELS[i];
        return LABELS[1];
    }

    /** Description for a stored value (normalized). */
    public static String desc(String key) {
        String k = normalize(key);
        for (int i = 0; i < KEYS.length; i++) if (KEYS[i].equals(k)) return DESCS[i];
        return DESCS[0];
    }

    /** Raw resource name for a stored value (normalized); empty string for {@link #OFF}. */
    public static String rawName(String key) {
        // RAW at index 0 is empty, so off yields an empty name rather than a resource.
        String k = normalize(key);
        for (int i = 0; i < KEYS.length; i++) if (KEYS[i].equals(k)) return RAW[i];
        return RAW[1];
    }
}
