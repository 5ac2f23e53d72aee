/*
 * Tests the 我的 tab: wear-goal and reminder settings, the brand and plan sheet, the first-wear
 * date, the reminder and notification-permission rows, backup export and import through the
 * clipboard, clearing data, revoking privacy consent, and the about sheet. State is seeded through
 * repo() before launch (settings, onboarding, a take-off session). The sheets are driven with
 * click, choose and type, and the tests assert on toasts and stored values. Refusals are checked
 * by confirming the stored value is unchanged after the error toast, which shows that a failed
 * save writes nothing. Date and document dialogs are reached through ShadowDialog.getLatestDialog.
 */
package com.bridatix.aligner;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.webkit.WebView;

import com.bridatix.aligner.core.Migration;
import com.bridatix.aligner.core.Model;
import com.bridatix.aligner.core.T;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The Me tab's settings sheets, reminders row, backup, clearing, privacy and about. */
public class MeTabTest extends AppCase {
    private void me() { click("我的"); }

    private ClipboardManager clip() { return a.getSystemService(ClipboardManager.class); }

    /**
     * Writes the goal and reminder delay directly to settings, bypassing the sheet's range checks,
     * so out-of-range values can be seeded.
     */
    private void setGoal(double goal, int remind) {
        Model.Settings s = repo().settings();
        s.goalHours = goal;
        s.offRemindMin = remind;
        repo().saveSettings(s);
    }

    @Test public void wearSettingsSaveGoalAndReminderDelay() {
        returning();
        launch();
        me();
        click("佩戴设置");
        // Each row is opened by clicking its current value, then a new value is chosen from the
        // picker.
        click("22 小时");
        choose("20.5 小时");
        click("30 分钟");
        choose("60 分钟");
        click("保存");
        assertEquals("设置已保存", toast());
        assertEquals(20.5, repo().settings().goalHours, 0);
        assertEquals(60, repo().settings().offRemindMin);
        // The 我的 summary line reflects both saved values.
        assertNotNull(find("目标 20.5 小时 · 摘下 60 分钟提醒"));
    }

    // A stored value outside the sheet's range (e.g. from a backup) is refused on save.
    @Test public void wearSettingsRefuseStoredValuesOutOfRange() {
        returning();
        // A 10-hour goal and a 3-minute reminder are both outside the sheet's ranges. The goal is
        // checked first; once it is fixed to 16, the reminder check fails.
        setGoal(10, 3);
        launch();
        me();
        click("佩戴设置");
        click("保存");
        assertEquals("每日目标需在 12–24 小时之间", toast());
        click("10 小时");
        choose("16 小时");
        click("保存");
        assertEquals("提醒时间至少 5 分钟", toast());
        // The goal stays 10 even though the sheet held 16, so a save that fails on any field
        // stores nothing.
        assertEquals(10, repo().settings().goalHours, 0);
    }

    @Test public void brandAndPlanSettingsSaveBrandTotalAndSoftFilm() {
        returning();
        launch();
        me();
        click("品牌与矫正计划");
        // Picking that brand turns on soft and hard films. Saving then leaves a "hard" entry in
        // the alarms preferences.
        click("时代天使");
        type(0, "20");
        click("保存");
        assertEquals("设置已保存", toast());
        Model.Settings s = repo().settings();
        assertEquals("时代天使", s.brand);
        assertTrue(s.softHard);
        assertEquals(20, s.totalTrays);
        assertTrue(a.getSharedPreferences("alarms", 0).contains("hard"));
    }

    // Empty total, soft days not below days per tray, and a total under the current tray.
    @Test public void brandAndPlanSettingsCheckTheirNumbers() {
        // Onboarding sets a total of 30 trays with 14 days per tray.
        repo().applyOnboarding("时代天使", 30, 14, 3, 14);
        returning();
        launch();
        me();
        click("品牌与矫正计划");
        type(0, "");
        click("保存");
        assertEquals("请检查填写的数字", toast());
        type(0, "2");
        click("14 天");
        choose("7 天");
        click("保存");
        // With 7 chosen, the save is refused with the 1–6 soft-day message, and the total stays
        // 30.
        assertEquals("软膜天数需在 1–6 天之间", toast());
        assertEquals(30, repo().settings().totalTrays);
        click("7 天");
        choose("14 天");
        click("保存");
        // After 14 is restored, the save passes; the typed total of 2 is stored as 3.
        assertEquals(3, repo().settings().totalTrays);
        assertEquals(14, repo().settings().trayDays);
    }

    /**
     * Sets the latest DatePickerDialog to the given day's year, month and day-of-month, presses
     * OK, and idles so the sheet sees the choice. Calendar.MONTH is zero-based, as updateDate
     * expects.
     */
    private void pickDate(long day) {
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar c = T.cal(day);
        d.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test public void firstWearDayMovesTrayOneButNotPastTrayTwo() {
        repo().applyOnboarding("隐适美", 30, 14, 3, 14);
        returning();
        launch();
        me();
        long today = T.startOfDay(System.currentTimeMillis());
        click("初次佩戴日期");
        // Moving the first day 50 days back is accepted.
        pickDate(T.addDays(today, -50));
        click("确认修改");
        assertEquals("初次佩戴日期已更新", toast());
        assertEquals(T.addDays(today, -50), repo().firstWearDay());
        click("初次佩戴日期");
        // Moving it forward to 20 days back is refused with the later-tray message, and the
        // 50-days-back value stays stored.
        pickDate(T.addDays(today, -20));
        click("确认修改");
        assertEquals("日期不能晚于之后任一副牙套的开始日期", toast());
        assertEquals(T.addDays(today, -50), repo().firstWearDay());
    }

    @Test public void reminderRowOpensExactAlarmSettingsAndSendsATestNotification() {
        // Exact alarms are disallowed before launch, so the row shows 去开启 and its button opens the
        // system screen for this package.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        returning();
        launch();
        me();
        assertNotNull(find("去开启"));
        click("提醒与通知");
        click("允许准时提醒（闹钟权限）");
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, i.getAction());
        assertEquals("package:com.bridatix.aligner", i.getDataString());
        click("发测试通知");
        assertEquals("已发送测试通知", toast());
        NotificationManager nm = a.getSystemService(NotificationManager.class);
        assertEquals("齿刻测试通知", shadowOf(nm).getAllNotifications().get(0).extras.getString("android.title"));
        // The test notification is posted but not added to the inbox.
        assertEquals(0, InboxStore.load(a).length());
    }

    @Test public void notificationPermissionIsAskedWhenTheAppBecomesReady() {
        returning();
        // Clearing the consent key stops the launch at the privacy gate. No permission is
        // requested until 同意 makes the app ready.
        repo().putKv(PrivacyGate.KV, null);
        launch();
        assertNull(shadowOf(a).getLastRequestedPermission());
        click("同意");
        assertTrue(a.isReady());
        assertEquals(MainActivity.REQ_NOTIFY, shadowOf(a).getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(a).getLastRequestedPermission().requestedPermissions);
        // Once the permission is granted, a fresh launch requests nothing.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        launch();
        assertTrue(a.isReady());
        assertNull(shadowOf(a).getLastRequestedPermission());
    }

    @Test public void exportBackupCopiesFormatTwoJson() throws Exception {
        returning();
        // One take-off session is recorded, so the exported backup is format 2 with one session.
        repo().takeOff();
        launch();
        me();
        click("数据与备份");
        click("导出备份");
        click("复制");
        assertEquals("已复制到剪贴板", toast());
        JSONObject j = new JSONObject(clip().getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(2, j.getInt("format"));
        assertEquals(1, j.getJSONArray("sessions").length());
    }

    @Test public void importBackupReplacesTheDataFromTheClipboard() throws Exception {
        returning();
        repo().takeOff();
        setGoal(20, 30);
        // The backup is taken before clearAll and handed in through the clipboard. Importing needs
        // two 导入 taps: one on the sheet, one on the confirmation.
        String backup = Migration.exportBackup(repo().snapshot(), System.currentTimeMillis());
        repo().clearAll();
        launch();
        me();
        clip().setPrimaryClip(ClipData.newPlainText("b", backup));
        click("数据与备份");
        click("导入备份");
        click("从剪贴板粘贴");
        click("导入");
        click("导入");
        assertEquals("导入成功", toast());
        assertEquals(1, repo().snapshot().sessions.size());
        // The imported session and the 20-hour goal are both restored.
        assertEquals(20, repo().settings().goalHours, 0);
    }

    // Empty clipboard, malformed text (the sheet stays open) and a cancelled confirmation.
    @Test public void importBackupRefusesBadInputAndKeepsDataOnCancel() throws Exception {
        returning();
        // The backup is exported before takeOff, so it differs from the current data by that
        // session. A count of 1 after cancelling shows nothing was replaced.
        String backup = Migration.exportBackup(repo().snapshot(), System.currentTimeMillis());
        repo().takeOff();
        launch();
        me();
        click("数据与备份");
        click("导入备份");
        click("从剪贴板粘贴");
        assertEquals("剪贴板是空的", toast());
        type(0, "{not a backup");
        click("导入");
        // The malformed text is refused with a toast; the sheet stays open and the backup is typed
        // over it.
        assertEquals("内容格式不对，导入失败", toast());
        type(0, backup);
        click("导入");
        click("取消");
        assertEquals(1, repo().snapshot().sessions.size());
    }

    @Test public void clearAllDataResetsToDefaults() {
        returning();
        repo().applyOnboarding("隐适美", 30, 14, 3, 14);
        repo().takeOff();
        setGoal(20, 30);
        launch();
        me();
        click("数据与备份");
        click("清空数据");
        click("清空");
        assertEquals("已清空", toast());
        Model.Snapshot s = repo().snapshot();
        assertTrue(s.sessions.isEmpty() && s.trays.isEmpty() && s.appts.isEmpty());
        // Clearing restores default settings: a 22-hour goal and an empty brand.
        assertEquals(22, s.settings.goalHours, 0);
        assertEquals("", s.settings.brand);
    }

    @Test public void privacySheetOpensDocumentsAndRevokingWipesAndGatesAgain() {
        returning();
        repo().takeOff();
        launch();
        me();
        click("关于齿刻");
        click("隐私与协议");
        click("用户协议");
        Dialog doc = ShadowDialog.getLatestDialog();
        WebView web = all(doc.getWindow().getDecorView(), WebView.class).get(0);
        // The user agreement loads from the app's bundled asset, and ‹ 返回 closes the dialog.
        assertEquals("file:///android_asset/terms.html", shadowOf(web).getLastLoadedUrl());
        click("‹ 返回");
        assertFalse(doc.isShowing());
        click("撤回隐私政策同意");
        // Revoking consent finishes the activity, clears the consent key, and deletes the session.
        click("撤回并退出");
        assertTrue(a.isFinishing());
        assertNull(repo().kv(PrivacyGate.KV));
        assertTrue(repo().snapshot().sessions.isEmpty());
        // The activity is fully destroyed before relaunching, and the new launch stops at the
        // privacy gate again.
        controller.pause().stop().destroy();
        launch();
        assertFalse(a.isReady());
        assertNotNull(find("同意"));
    }

    @Test public void aboutSheetShowsTheVersion() {
        returning();
        launch();
        me();
        click("关于齿刻");
        click("版本信息与联系方式");
        // The sheet shows the versionName with a v prefix.
        assertEquals("1.0", a.versionName());
        assertNotNull(find("v1.0"));
        click("知道了");
        assertNull(lookup("知道了"));
    }
}
