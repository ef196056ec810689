/*
 * Decides whether a peer counts as offline from the age of its last sighting and its online flag,
 * and gives the matching status text and name suffix.
 */
package com.dallanix.shlocator;

public final class Stale {

    private Stale() {}

    /** A peer not heard from for longer than this is treated as disconnected. */
    public static final long OFFLINE_MS = 45_000L;

    /** True when the peer's last sighting is older than OFFLINE_MS, or its online flag is off. */
    public static boolean isOffline(long nowMs, long lastHeardMs, boolean flagOnline) {
        // A lastHeardMs of zero or less skips the age test; e.g. now 100000, last 50000 gives
        // 50000 > 45000, so offline.
        if (lastHeardMs > 0 && nowMs - lastHeardMs > OFFLINE_MS) return true;
        return !flagOnline;
    }

    /** Suffix marking an offline peer; empty when online. */
    public static String suffix(boolean offline) {
        return offline ? " (끊김)" : "";
    }

    /** Connection status text. */
    public static String text(boolean offline) {
        return offline ? "연결 끊김" : "연결됨";
    }
}
