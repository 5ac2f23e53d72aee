/*
 * Tests the daily check-in and its once-a-day prompt, the local inbox, and notice polling for a
 * signed-in member. The tests drive the UI with tap and until, then check that three records
 * agree: the server's user record, the local key-value entries checkin_prompt_day and
 * checkin_done_day, and the screen. Inbox tests add entries directly through InboxStore before
 * launch. Notification tests build the activity from the intent that a posted notification
 * carries, so they follow the same path a user's tap would take.
 */
package com.bridatix.aligner;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;

import com.bridatix.aligner.core.Checkin;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Daily check-in and its prompt, the inbox and its entries, notice polling. */
public class CheckinInboxTest extends MemberCase {
    /**
     * Computed from the wall clock when the instance is created. JUnit creates a new instance for
     * each test method, so every assertion in a test compares against the same day string.
     */
    final String today = Checkin.today(System.currentTimeMillis());

    /** A member who has not been offered today's check-in yet. */
    void unprompted() throws Exception {
        member();
        // Clearing the prompt day makes the next launch treat today as not yet offered, so the 去签到
        // prompt appears.
        repo().putKv("checkin_prompt_day", null);
    }

    @Test public void checkInFromTheEntryAfterTheDailyPrompt() throws Exception {
        unprompted();
        launch();
        until(() -> lookup("去签到") != null);
        // Dismissing the prompt with 稍后 and then opening 签到 tests the entry path rather than the
        // prompt's own button.
        tap("稍后");
        tap("签到");
        // A label carrying +10 积分 is the state that can still be claimed today.
        until(() -> shows("签到\n+10 积分"));
        tap("签到\n+10 积分");
        untilToast("签到成功 +10 积分");
        // The server's check-in list, its points, and the local done day must all reflect the one
        // check-in.
        assertTrue(server.user(ME).checkins.contains(today));
        assertEquals(10, server.user(ME).points);
        assertEquals(today, repo().kv("checkin_done_day"));
        until(() -> shows("本月已签 1 天"));
        a.onBackPressed();
        tap("签到");
        until(() -> shows("今日\n已签到"));
        // After check-in, the day cell has no click listener, so it cannot be claimed twice.
        assertFalse(find("今日\n已签到").hasOnClickListeners());
        a.onBackPressed();
        a.logout();
        untilToast("已退出登录");
        // Logging out removes the 签到 entry along with the session.
        assertNull(lookup("签到"));
    }

    @Test public void accountSwitchDropsTheOldAccountsStatus() throws Exception {
        member();
        api().checkin();
        launch();
        // The check-in made through the API before launch gives this account the 已签到 state. The
        // helper receives the entry label, this account's label, and the label a fresh account
        // would show.
        switchAccountMidLoad("签到", "今日\n已签到", "签到\n+10 积分");
    }

    @Test public void promptLaterAndDaysAlreadyCheckedIn() throws Exception {
        unprompted();
        launch();
        until(() -> lookup("去签到") != null);
        tap("稍后");
        // Tapping 稍后 stores today as the prompt day, so the pause and resume below must not show
        // the prompt again.
        assertEquals(today, repo().kv("checkin_prompt_day"));
        controller.pause().resume();
        idle();
        assertNull(lookup("去签到"));

        repo().putKv("checkin_prompt_day", null);
        // Checking in through the API with the prompt day cleared simulates a check-in made on
        // another device. The resume then records the done day and does not show the prompt,
        // leaving the prompt day unset.
        api().checkin();
        controller.pause().resume();
        until(() -> today.equals(repo().kv("checkin_done_day")));
        assertNull(lookup("去签到"));
        assertNull(repo().kv("checkin_prompt_day"));
    }

    @Test public void checkInElsewhereFirstIsRefused() throws Exception {
        unprompted();
        launch();
        until(() -> lookup("去签到") != null);
        tap("去签到");
        until(() -> shows("签到\n+10 积分"));
        // The server records today's check-in after the page already shows the claimable button,
        // so the tap reaches a server that refuses it. The page then flips to 已签到.
        api().checkin();
        tap("签到\n+10 积分");
        untilToast("今天已经签到过了");
        until(() -> shows("今日\n已签到"));
        // Only the API check-in is counted: 1.
        assertEquals(1, server.user(ME).checkins.size());
        a.onBackPressed();
        // Going back closes the check-in page and leaves no overlay children.
        assertEquals(0, a.overlayRoot().getChildCount());
    }

    @Test public void inboxReadSelectDelete() throws Exception {
        member();
        long now = System.currentTimeMillis();
        // Three entries with distinct keys and kinds, each one second newer than the last, all
        // unread, so the entry reads 消息 3.
        InboxStore.add(RuntimeEnvironment.getApplication(), "k1", "notice", "通知一", "内容一", now - 3000);
        InboxStore.add(RuntimeEnvironment.getApplication(), "k2", "tray", "通知二", "内容二", now - 2000);
        InboxStore.add(RuntimeEnvironment.getApplication(), "k3", "off", "通知三", "内容三", now - 1000);
        launch();
        tap("消息 3");
        assertTrue(shows("消息通知"));
        tap("通知一");
        // Opening a single entry marks only that one as read: 3 unread becomes 2.
        assertEquals(2, InboxStore.unread(a));
        tap("全部已读");
        assertEquals(0, InboxStore.unread(a));
        // The 全部已读 action is hidden once nothing is unread.
        assertNull(lookup("全部已读"));
        tap("管理");
        tap("通知二");
        assertTrue(shows("已选 1 条"));
        // The first 删除 acts on the selection in manage mode; the second confirms it.
        tap("删除");
        tap("删除");
        JSONArray left = InboxStore.load(a);
        assertEquals(2, left.length());
        // The deletion removes exactly the selected entry, k2, and keeps the other two.
        assertFalse(left.toString().contains("\"k2\""));
        a.onBackPressed();
        idle();
        assertNotNull(find("消息"));
    }

    @Test public void notificationTapOpensTheInbox() throws Exception {
        member();
        Notifier.post(RuntimeEnvironment.getApplication(), "notice-1", "系统通知", "内容");
        Notification n = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class))
                .getAllNotifications().get(0);
        // The saved intent is the one the notification's PendingIntent would deliver. It is used
        // here for a cold start and below for newIntent on the running activity, and both must
        // open the inbox.
        Intent tapped = shadowOf(n.contentIntent).getSavedIntent();
        controller = Robolectric.buildActivity(MainActivity.class, new Intent(tapped)).setup();
        a = controller.get();
        idle();
        assertTrue(shows("消息通知"));
        a.onBackPressed();
        assertFalse(shows("消息通知"));
        controller.newIntent(new Intent(tapped));
        idle();
        assertTrue(shows("消息通知"));
    }

    @Test public void noticePollPutsANewNoticeInTheInbox() throws Exception {
        member();
        launch();
        SharedPreferences sp = a.getSharedPreferences("notice", 0);
        // The check-in is made only after init_<uid> is set for this user, so the notice it
        // produces is picked up by the poll fired below.
        until(() -> sp.getBoolean("init_" + uid, false));
        api().checkin();
        ShadowAlarmManager am = shadowOf(a.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm poll = alarm(NoticeSync.ACTION_POLL);
        // The poll alarm must repeat at NoticeSync.POLL.
        assertEquals(NoticeSync.POLL, poll.interval);
        am.fireAlarm(poll);
        ShadowNotificationManager nm = shadowOf(a.getSystemService(NotificationManager.class));
        // One notice must produce exactly one unread inbox entry and one system notification.
        until(() -> InboxStore.unread(a) == 1 && nm.size() == 1);
        assertEquals("签到成功", InboxStore.load(a).getJSONObject(0).getString("title"));
        // The key is prefixed with n:<uid>:, which ties the inbox entry to the account that polled
        // it.
        assertTrue(InboxStore.load(a).getJSONObject(0).getString("key").startsWith("n:" + uid + ":"));
        Notification n = nm.getAllNotifications().get(0);
        assertEquals("签到成功", shadowOf(n).getContentTitle());
        until(() -> lookup("消息 1") != null);
    }
}
