/*
 * Robolectric tests for the local jobs on the 复诊 tab: manual appointments and their reminder
 * alarms, the visit-plan card and its settings, the clinic hospital, and navigation to it. open()
 * prepares a returning user wearing tray 3 from two days before today, launches the app and
 * switches to the tab. Each test acts through visible text, then compares the Repo's settings and
 * appointments, the alarms armed for reminders named appt_<id>_d and appt_<id>_h, and the toasts
 * and text on screen. Expected times are worked out from one shared `now` with the T helpers.
 */
package com.bridatix.aligner;

import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;

import com.bridatix.aligner.core.Model;
import com.bridatix.aligner.core.T;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The 复诊 tab's local jobs: appointments, the visit-plan card, my clinic hospital, navigation. */
public class ApptVisitTest extends AppCase {
    /**
     * The label begins with two no-break spaces, so both exact and prefix lookups need them.
     */
    private static final String NAV = "\u00A0\u00A0导航到医院";
    /**
     * Taken once per test instance, so open() and the expected times share the same moment.
     */
    private final long now = System.currentTimeMillis();

    /** A returning user wearing tray 3 for two days, on the 复诊 tab. */
    private void open() {
        returning();
        repo().editCurrentTray(3, T.addDays(T.startOfDay(now), -2));
        launch();
        click("复诊");
    }

    /**
     * The first appointment not created by the visit plan, or null once it is deleted.
     */
    private Model.Appt manual() {
        for (Model.Appt x : repo().snapshot().appts) if (!x.auto) return x;
        return null;
    }

    /** Trigger time of the armed alarm for reminder id, or -1. */
    private long at(String id) {
        ShadowAlarmManager.ScheduledAlarm s = reminder(id);
        return s == null ? -1 : s.getTriggerAtMs();
    }

    @Test public void job7_addEditDeleteAppointment() {
        open();
        click("添加复诊");
        type(0, "星河口腔 王医生");
        // Saving with only a note gives the default time: 7 days from now at 10:00.
        click("保存");
        assertEquals("已保存，会按时提醒", toast());
        Model.Appt ap = manual();
        long at = T.atHour(T.addDays(now, 7), 10);
        assertEquals(at, ap.at);
        assertEquals("星河口腔 王医生", ap.note);
        // The day-before reminder fires at 20:00 the evening before, and the hour reminder fires 2
        // hours before.
        assertEquals(T.atHour(T.addDays(at, -1), 20), at("appt_" + ap.id + "_d"));
        assertEquals(at - 2 * 3600000L, at("appt_" + ap.id + "_h"));
        assertNotNull(find("还有 7 天"));

        click("星河口腔 王医生");
        type(0, "问附件");
        click("保存");
        assertEquals("问附件", manual().note);
        assertNotNull(find("问附件"));

        click("问附件");
        click("删除");
        assertEquals("已删除", toast());
        assertNull(manual());
        assertEquals(-1, at("appt_" + ap.id + "_h"));
        assertNull(lookup("问附件"));
    }

    @Test public void job8_visitCardSettingsAndRevive() {
        open();
        assertNotNull(find("第 3 / 30 副"));
        assertNotNull(find("已完成 7%"));
        click("复诊设置");
        type(1, "2");
        click("10:00");
        ListView lv = ShadowAlertDialog.getLatestAlertDialog().getListView();
        assertEquals("14:30", lv.getItemAtPosition(29));
        lv.performItemClick(null, 29, 29);
        idle();
        assertNotNull(find("14:30"));
        // The weekend switch is the second child of the row two levels above the label.
        Switch weekend = (Switch) ((android.view.ViewGroup) find("只约周末").getParent().getParent()).getChildAt(1);
        weekend.performClick();
        click("保存");
        assertEquals("已保存，复诊会按新计划自动预约", toast());
        Model.Settings s = repo().settings();
        assertEquals(2, s.batchCount);
        // The start-tray field was left blank, so it stays 0 while the plan still covers trays
        // 3–4, from the current tray 3 plus a count of 2.
        assertEquals(0, s.batchStartTray);
        assertEquals(14, s.visitHour);
        assertEquals(30, s.visitMinute);
        assertTrue(s.weekendOnly);
        Model.Appt v = repo().visitAppt();
        assertTrue(v.auto);
        assertEquals(repo().visitPlan().at, v.at);
        assertEquals("预计复诊 · 第 3–4 副戴完", v.note);
        int dow = T.cal(v.at).get(Calendar.DAY_OF_WEEK);
        assertTrue(dow == Calendar.SATURDAY || dow == Calendar.SUNDAY);
        assertNotNull(find("本批 第 3–4 副 · 每副 14 天"));
        // The auto-booked visit gets the same 2-hour reminder as a manual one.
        assertEquals(v.at - 2 * 3600000L, at("appt_" + v.id + "_h"));

        click("下次复诊");
        click("删除");
        assertEquals("已删除，这一批不会再自动预约", toast());
        // Deleting the auto visit marks it deleted instead of removing it, and the card then shows
        // the planned time with a way to restore it.
        assertTrue(repo().visitAppt().deleted);
        assertNotNull(find("自动复诊已删除 · 按计划应为"));
        click("恢复自动预约");
        assertEquals("已恢复自动预约复诊", toast());
        v = repo().visitAppt();
        assertFalse(v.deleted);
        assertTrue(v.auto);
        assertEquals(repo().visitPlan().at, v.at);
        assertNotNull(find("下次复诊"));
    }

    @Test public void visitSettingsRejectOutOfRangeNumbers() {
        open();
        click("复诊设置");
        // The start tray must be 1–30, so 0 and 31 are both refused.
        type(0, "0");
        click("保存");
        assertEquals("起始副数需在 1–30 之间", toast());
        type(0, "31");
        click("保存");
        assertEquals("起始副数需在 1–30 之间", toast());
        type(0, "5");
        type(1, "201");
        click("保存");
        assertEquals("副数需在 0–200 之间", toast());
        // Rejected values save nothing; the count is still its default 0.
        assertEquals(0, repo().settings().batchCount);
        type(1, "3");
        click("保存");
        assertEquals(5, repo().settings().batchStartTray);
        // Start 5 with count 3 covers trays 5 through 5 + 3 − 1 = 7.
        assertEquals("预计复诊 · 第 5–7 副戴完", repo().visitAppt().note);
    }

    @Test public void job9_setClinicHospitalByTyping() {
        open();
        click("设置就诊医院");
        type(0, "星河口腔医院");
        type(1, "上海市静安区南京西路 1000 号");
        click("保存");
        assertEquals("已保存就诊医院", toast());
        Model.Settings s = repo().settings();
        assertEquals("星河口腔医院", s.hospitalName);
        assertEquals("上海市静安区南京西路 1000 号", s.hospitalAddress);
        // A typed address has no coordinates, yet the navigation row still shows because the
        // address is not blank.
        assertFalse(s.hasHospitalCoord());
        assertNotNull(find("🏥 星河口腔医院"));
        assertNotNull(find(NAV));
        click("添加复诊");
        // A new appointment's note field is filled in with the hospital name.
        assertTrue(find("星河口腔医院") instanceof EditText);
    }

    @Test public void job11_navigateAndCopyAddress() {
        returning();
        repo().saveVisitSettings(0, 0, 10, 0, false, "星河口腔医院", "上海市静安区南京西路 1000 号", 31.2286, 121.4547, true, false);
        open();
        click(NAV);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        // With coordinates, navigation opens a geo uri at them, formatted to 6 decimals, with the
        // encoded hospital name as the label.
        assertEquals("geo:31.228600,121.454700?q=31.228600,121.454700(" + Uri.encode("星河口腔医院") + ")", i.getData().toString());

        click("上海市静安区南京西路 1000 号");
        assertEquals("地址已复制", toast());
        ClipboardManager cm = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager.class);
        assertEquals("上海市静安区南京西路 1000 号", cm.getPrimaryClip().getItemAt(0).getText().toString());

        click("修改");
        type(1, "上海市静安区南京西路 1001 号");
        click("保存");
        // Editing the address drops the stored coordinates.
        assertFalse(repo().settings().hasHospitalCoord());
        // Makes startActivity fail when no app can handle the intent, so the app shows its
        // no-map-app toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        click(NAV);
        assertEquals("没有找到地图应用，可以复制地址到地图里搜索", toast());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        click(NAV);
        // Without coordinates, navigation searches the encoded address at geo:0,0.
        assertEquals("geo:0,0?q=" + Uri.encode("上海市静安区南京西路 1001 号"),
                shadowOf(a).getNextStartedActivity().getData().toString());
    }
}
