/*
 * On boot, restarts notice polling and rebuilds reminders: through `AlarmSync` once `Migrator`
 * reports done, otherwise, or on any exception, through `Notifier.rescheduleAll`.
 */
package com.bridatix.aligner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** 开机广播：重建排程 */
public class BootReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context ctx, Intent i) {
    // 开机恢复轮询
    NoticeSync.schedulePoll(ctx);
    // 迁移完成后由 AlarmSync 排程，否则（或出错时）走 Notifier 重排
    try {
      if (Migrator.isDone(ctx)) AlarmSync.apply(ctx);
      else Notifier.rescheduleAll(ctx);
    } catch (Exception e) {
      Notifier.rescheduleAll(ctx);
    }
  }
}
