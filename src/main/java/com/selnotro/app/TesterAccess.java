/*
 * Stores tester-program enrolment in private SharedPreferences and measures its fixed 14-day
 * window on a clock anchored to server time rather than the device wall clock. `save` records the
 * server-issued window together with anchors: server time, elapsed realtime, the boot count, and
 * the offset from the wall clock. `now` rebuilds the current time from those anchors, and
 * `remaining` and `state` are built on top of `now`.
 */
package com.selnotro.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.provider.Settings;

import org.json.JSONObject;

final class TesterAccess {
    /**
     * 14 days in milliseconds, or 1,209,600,000. `save` accepts only windows of exactly this
     * length.
     */
    static final long LENGTH = 14L * 24L * 60L * 60L * 1000L;

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("iron-tester-program", Context.MODE_PRIVATE);
    }

    static boolean enrolled(Context context) {
        return prefs(context).getBoolean("accepted", false);
    }

    /**
     * Returns -1 when the boot count can't be read. `now` then treats the boot as different and
     * falls back to the stored offset.
     */
    private static int boot(Context context) {
        try {
            return Settings.Global.getInt(context.getContentResolver(), Settings.Global.BOOT_COUNT, -1);
        } catch (Exception ignored) {
            return -1;
        }
    }

    static synchronized long now(Context context) {
        SharedPreferences p = prefs(context);
        long wall = System.currentTimeMillis();
        long elapsed = SystemClock.elapsedRealtime();
        if (!enrolled(context)) return wall;
        long base = p.getLong("base-elapsed", elapsed);
        int currentBoot = boot(context);
        // This is a same-boot case only when the stored boot matches and elapsed realtime has not
        // gone below its anchor. The default of -2 never equals -1 or a real count.
        boolean sameBoot = currentBoot >= 0 && p.getInt("boot", -2) == currentBoot && elapsed >= base;
        // Within the same boot, the time is the server time plus elapsed ticks. For example,
        // server-time 1,000,000, base 5,000 and elapsed 65,000 give 1,060,000. Otherwise it is the
        // wall clock corrected by the offset measured at save.
        long candidate = sameBoot
                ? p.getLong("server-time", wall) + (elapsed - base)
                : wall + p.getLong("server-offset", 0L);
        // The reported time never goes backwards, so rewinding the wall clock
        // cannot extend an active tester period.
        long last = p.getLong("last-time", candidate);
        long result = Math.max(last, candidate);
        // The high-water mark is persisted only when it has moved by at least one second, which
        // keeps preference writes down on frequent calls.
        if (result - last >= 1000L) p.edit().putLong("last-time", result).apply();
        return result;
    }

    static long remaining(Context context) {
        // Clamped at zero, so a finished window reports 0 rather than a negative value.
        return enrolled(context) ? Math.max(0L, prefs(context).getLong("ends", 0L) - now(context)) : 0L;
    }

    static synchronized boolean save(Context context, JSONObject result) {
        if (!result.optBoolean("accepted")) return false;
        long start = result.optLong("startsAt", 0L), end = result.optLong("endsAt", 0L);
        long server = result.optLong("serverTime", 0L);
        // The window must have a positive start, be exactly `LENGTH` long, and have a server time
        // not earlier than its start.
        if (start <= 0L || end - start != LENGTH || server < start) return false;
        SharedPreferences p = prefs(context);
        // Once enrolled, only the same window is accepted. A matching response simply re-anchors
        // the clock.
        if (enrolled(context) && (p.getLong("starts", 0L) != start || p.getLong("ends", 0L) != end)) return false;
        // `commit` writes synchronously and returns whether it succeeded. `last-time` keeps the
        // larger of the old and new values, so the clock stays monotonic.
        return p.edit().putBoolean("accepted", true).putString("choice", "yes")
                .putLong("starts", start).putLong("ends", end).putLong("server-time", server)
                .putLong("base-elapsed", SystemClock.elapsedRealtime()).putInt("boot", boot(context))
                .putLong("server-offset", server - System.currentTimeMillis())
                .putLong("last-time", Math.max(server, p.getLong("last-time", server))).commit();
    }

    static JSONObject state(Context context) {
        SharedPreferences p = prefs(context);
        JSONObject value = new JSONObject();
        try {
            value.put("choice", p.getString("choice", ""));
            value.put("accepted", enrolled(context));
            value.put("configured", false);
            value.put("completionSeen", p.getBoolean("completion-seen", false));
            if (enrolled(context)) {
                long remaining = remaining(context);
                value.put("startsAt", p.getLong("starts", 0L));
                value.put("endsAt", p.getLong("ends", 0L));
                value.put("serverTime", now(context));
                // Ceiling division by one day. 1 ms left gives 1, 86,400,001 ms gives 2, and 0
                // gives 0.
                value.put("daysLeft", (remaining + 86_399_999L) / 86_400_000L);
                value.put("status", remaining > 0L ? "active" : "completed");
            } else if (p.getString("choice", "").equals("yes")) {
                value.put("pending", true);
            }
        } catch (Exception ignored) {}
        return value;
    }
}
