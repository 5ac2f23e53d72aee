/*
 * Two stateless gates over stored timestamps: one decides whether the update prompt shows, the
 * other throttles automatic update checks.
 */
package com.bridatix.aligner.core;

/** Update prompt gating: 24h skip window + 10min auto-check throttle. */
public final class UpdatePolicy {
    private UpdatePolicy() {}

    public static final long SKIP_TTL = 24L * 60L * 60L * 1000L;
    public static final long RESUME_INTERVAL = 10L * 60L * 1000L;

    /** Decide whether to show the update prompt. */
    public static boolean shouldPrompt(int latest, boolean force, boolean manual,
                                       String skipVersion, long skipAt, long now) {
        if (force || manual) return true;
        if (skipVersion == null || !skipVersion.equals(String.valueOf(latest))) return true;
        if (skipAt <= 0 || now < skipAt) return true;
        // Example: now 25 hours past skipAt returns true, and 1 hour past returns false.
        return (now - skipAt) >= SKIP_TTL;
    }

    /** Decide whether to check for updates automatically: always on boot, otherwise throttled. */
    public static boolean shouldAutoCheck(boolean boot, long lastResume, long now) {
        if (boot) return true;
        // A lastResume of 0 or less, or a now earlier than it, forces a check. Example: lastResume
        // 10:00 and now 10:05 give false.
        if (lastResume <= 0 || now < lastResume) return true;
        return (now - lastResume) >= RESUME_INTERVAL;
    }
}
