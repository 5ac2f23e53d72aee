/*
 * Handles alarm broadcasts. A notice-poll action runs the notice fetch asynchronously and holds
 * the broadcast open through goAsync. Any other broadcast must carry an id and an at extra and
 * posts a notification. Off-slot ids are checked against AlarmSync's fired set, so a slot already
 * delivered by catch-up is dropped instead of shown twice.
 */
package com.bridatix.aligner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Alarm / notification delivery, plus the notice poll.
 *
 *  • NOTICE_POLL action → fetch the notice feed asynchronously.
 *  • id "off..." → shown as an "off" notification; if that slot already fired, only its
 *    stored alarm entry is removed.
 *  • anything else → notification under its own id. */
public class AlarmReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context ctx, Intent intent) {
        if ("com.bridatix.aligner.NOTICE_POLL".equals(intent.getAction())) {
            // goAsync keeps the broadcast alive after onReceive returns; finish runs only when
            // fetch invokes the Runnable.
            final PendingResult pr = goAsync();
            NoticeSync.fetch(ctx, true, new Runnable() { public void run() { pr.finish(); } });
            return;
        }
        String id = intent.getStringExtra("id");
        if (id == null) return;
        // A missing extra gives 0, which skips both the fired check and the marking below.
        long at = intent.getLongExtra("at", 0);
        if (id.startsWith("off")) {
            if (at > 0 && AlarmSync.wasFired(ctx, id, at)) {
                ctx.getSharedPreferences("alarms", Context.MODE_PRIVATE).edit().remove(id).apply();
                return;                              // this slot was already delivered
            }
            if (at > 0) AlarmSync.markFired(ctx, id, at);
            // Every off slot posts under the one id "off" rather than its own id.
            Notifier.show(ctx, "off", intent.getStringExtra("title"), intent.getStringExtra("body"));
        } else {
            Notifier.show(ctx, id, intent.getStringExtra("title"), intent.getStringExtra("body"));
        }
        // Removing the delivered id means a later AlarmSync.apply no longer counts it as pending.
        ctx.getSharedPreferences("alarms", Context.MODE_PRIVATE).edit().remove(id).apply();
        // Also refresh notices whenever an alarm fires.
        NoticeSync.fetch(ctx, false, null);
    }
}
