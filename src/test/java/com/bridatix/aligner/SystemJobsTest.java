/*
 * Tests the work the app does without a direct tap: keeping the automatic follow-up visit in step
 * with the tray plan, arming and delivering take-off reminders through AlarmManager and
 * AlarmReceiver, rebuilding alarms on boot, and the file provider's access rules. Armed alarms are
 * also recorded in the "alarms" SharedPreferences under slot keys such as off1 or appt_<id>_h, and
 * delivered or cancelled ones leave it, so tests check both the shadow AlarmManager and that
 * store.
 */
package com.bridatix.aligner;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.bridatix.aligner.core.Migration;
import com.bridatix.aligner.core.Model;
import com.bridatix.aligner.core.T;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Work the app does on its own: auto visit, reminders, boot, file provider. */
public class SystemJobsTest extends AppCase {
    /**
     * One minute in milliseconds.
     */
    private static final long MIN = 60000L;

    private Application app() { return RuntimeEnvironment.getApplication(); }

    private ShadowAlarmManager alarms() { return shadowOf(app().getSystemService(AlarmManager.class)); }

    /**
     * The store of armed alarms by key, which boot reads back before the migration is done.
     */
    private SharedPreferences stored() { return app().getSharedPreferences("alarms", 0); }


    /**
     * The first appointment whose id starts with "visit-", the automatic visit, or null if none.
     */
    private Model.Appt visit() {
        for (Model.Appt x : repo().snapshot().appts) if (x.id.startsWith("visit-")) return x;
        return null;
    }

    /**
     * The number of messages in the in-app inbox; each delivered reminder adds one.
     */
    private int inbox() { return InboxStore.load(app()).length(); }

    /**
     * The first visit's note covers trays 3–5. Saving 4 in the plan page's first field makes 4 the
     * last tray, so the same visit moves 14 days earlier, is labeled the last batch, and keeps a
     * stored reminder under appt_<id>_h.
     */
    @Test public void autoVisitFollowsATrayPlanChange() {
        repo().applyOnboarding("隐适美", 10, 14, 3, 14, 3);
        returning();
        launch();
        Model.Appt v = visit();
        assertTrue(v.auto);
        assertEquals("预计复诊 · 第 3–5 副戴完", v.note);
        click("我的");
        click("品牌与矫正计划");
        type(0, "4");
        click("保存");
        Model.Appt w = visit();
        assertEquals(v.id, w.id);
        assertEquals("预计复诊 · 第 3–4 副戴完（最后一批）", w.note);
        assertEquals(T.addDays(v.at, -14), w.at);
        assertTrue(stored().contains("appt_" + w.id + "_h"));
    }

    // A new phase gets its own auto visit; the old future one is tombstoned, a manual one kept.
    @Test public void restartingThePhaseReplacesOnlyTheAutoVisit() {
        // A manual visit is saved three days ahead. Restarting the phase with 12 trays gives an
        // auto visit with a new id covering trays 1–12, and exactly two appointments remain, the
        // manual one first.
        repo().applyOnboarding("隐适美", 10, 14, 3, 14, 3);
        returning();
        repo().saveAppt(null, System.currentTimeMillis() + 3 * 1440 * MIN, "手动复诊");
        launch();
        String old = visit().id;
        click("换牙套");
        click("重启矫正（精调 / 新一轮牙套）");
        type(0, "12");
        click("下一步");
        click("开始");
        Model.Appt v = visit();
        assertNotEquals(old, v.id);
        assertEquals("预计复诊 · 第 1–12 副戴完（最后一批）", v.note);
        assertEquals(2, repo().snapshot().appts.size());
        assertEquals("手动复诊", repo().snapshot().appts.get(0).note);
    }

    /**
     * Taking trays off opens a session and arms off1, off2 and off3 at 30, 45 and 75 minutes after
     * its start. Passing off1's saved intent to AlarmReceiver posts a notification and an inbox
     * entry of kind off with a key starting "r:off:", and drops off1 from the store.
     */
    @Test public void takingTraysOffArmsRemindersAndTheReceiverPostsThem() throws Exception {
        returning();
        launch();
        click("摘下牙套");
        long start = repo().snapshot().openSession().startAt;
        ShadowAlarmManager.ScheduledAlarm off1 = reminder("off1");
        assertEquals(start + 30 * MIN, off1.getTriggerAtMs());
        assertEquals(start + 45 * MIN, reminder("off2").getTriggerAtMs());
        assertEquals(start + 75 * MIN, reminder("off3").getTriggerAtMs());
        new AlarmReceiver().onReceive(app(), shadowOf(off1.operation).getSavedIntent());
        NotificationManager nm = app().getSystemService(NotificationManager.class);
        assertEquals("该戴回牙套啦", shadowOf(nm).getAllNotifications().get(0).extras.getString("android.title"));
        JSONObject m = InboxStore.load(app()).getJSONObject(0);
        assertEquals("该戴回牙套啦", m.getString("title"));
        assertEquals("off", m.getString("kind"));
        assertTrue(m.getString("key").startsWith("r:off:"));
        assertFalse(stored().contains("off1"));
    }

    // One delivery per off slot, a missed slot caught up once, and putting trays on cancels the rest.
    @Test public void offRemindersAreDeliveredOnceAndCancelledOnPutOn() {
        // The imported session began 40 minutes ago and is still open, so at launch the 30-minute
        // off1 slot has passed: it is caught up once as an inbox message and not armed. Delivering
        // off2 twice and re-syncing still adds just one message, two in all; putting trays back on
        // cancels off3 and removes it from the store.
        Migration.Imported imp = new Migration.Imported();
        long now = System.currentTimeMillis();
        imp.sessions.add(new Model.Session(Model.uuid(), now - 40 * MIN, null, now));
        repo().importData(imp, false);
        returning();
        launch();
        assertEquals(1, inbox());
        assertNull(reminder("off1"));
        Intent off2 = shadowOf(reminder("off2").operation).getSavedIntent();
        new AlarmReceiver().onReceive(app(), off2);
        new AlarmReceiver().onReceive(app(), off2);
        AlarmSync.apply(app());
        assertEquals(2, inbox());
        click("戴回牙套");
        assertNull(reminder("off3"));
        assertFalse(stored().contains("off3"));
    }

    /**
     * Cancels every scheduled alarm, iterating a copy since cancel changes the shadow's list, then
     * sends BOOT_COMPLETED to BootReceiver as after a device restart.
     */
    private void reboot() {
        AlarmManager am = app().getSystemService(AlarmManager.class);
        for (ShadowAlarmManager.ScheduledAlarm x : new ArrayList<>(alarms().getScheduledAlarms())) am.cancel(x.operation);
        new BootReceiver().onReceive(app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
    }

    /**
     * After a take-off, boot restores the notice poll as a repeating alarm with interval
     * NoticeSync.POLL and re-arms off1.
     */
    @Test public void bootRebuildsRemindersAndTheNoticePoll() {
        returning();
        repo().takeOff();
        idle();
        reboot();
        assertEquals(NoticeSync.POLL, alarm(NoticeSync.ACTION_POLL).getIntervalMs());
        assertNotNull(reminder("off1"));
    }

    // Before the v1 migration is done the stored alarms are re-armed as stored; after it, from the data.
    @Test public void bootBeforeMigrationReArmsStoredAlarms() {
        // One stored entry is an hour ahead, one a minute past. Boot re-arms the future one at its
        // stored time and drops the past one from both AlarmManager and the store. After
        // returning(), boot rebuilds from app data, which holds no appointment x, so appt_x_h is
        // neither armed nor kept.
        long now = System.currentTimeMillis();
        stored().edit().putString("appt_x_h", "{\"at\":" + (now + 60 * MIN) + ",\"title\":\"t\",\"body\":\"b\"}")
                .putString("old", "{\"at\":" + (now - MIN) + ",\"title\":\"t\",\"body\":\"b\"}").commit();
        reboot();
        assertEquals(now + 60 * MIN, reminder("appt_x_h").getTriggerAtMs());
        assertNull(reminder("old"));
        assertFalse(stored().contains("old"));
        returning();
        reboot();
        assertNull(reminder("appt_x_h"));
        assertFalse(stored().contains("appt_x_h"));
    }

    /**
     * Reads the whole file through the descriptor; closing the stream releases the descriptor.
     */
    private static byte[] read(ParcelFileDescriptor fd) throws IOException {
        try (FileInputStream in = new FileInputStream(fd.getFileDescriptor())) { return in.readAllBytes(); }
    }

    private static FileOutputStream write(ParcelFileDescriptor fd) { return new FileOutputStream(fd.getFileDescriptor()); }

    // The streams close the descriptors; closing a ParcelFileDescriptor itself fails on this JVM.
    @Test public void providerServesItsFilesReadOnlyExceptTheCameraFile() throws Exception {
        // The poster is listed by name and its 3-byte size and reads back with "r"; opened with
        // "rw" it still yields a descriptor that rejects writes. The camera file takes writes with
        // "w". The APK URI and an unknown path both resolve to the file from ApkProvider.newFile.
        ApkProvider p = Robolectric.setupContentProvider(ApkProvider.class, ApkProvider.AUTH);
        Files.write(ApkProvider.posterFile(app()).toPath(), new byte[]{1, 2, 3});
        try (Cursor c = p.query(ApkProvider.posterUri(), null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("齿刻邀请海报.png", c.getString(0));
            assertEquals(3, c.getLong(1));
        }
        assertArrayEquals(new byte[]{1, 2, 3}, read(p.openFile(ApkProvider.posterUri(), "r")));
        FileOutputStream ro = write(p.openFile(ApkProvider.posterUri(), "rw"));
        try {
            ro.write(9);
            fail("poster is writable");
        } catch (IOException expected) { }
        try (FileOutputStream out = write(p.openFile(ApkProvider.camUri(), "w"))) { out.write(new byte[]{7, 7}); }
        assertArrayEquals(new byte[]{7, 7}, Files.readAllBytes(ApkProvider.camFile(app()).toPath()));
        File apk = ApkProvider.newFile(app());
        Files.write(apk.toPath(), new byte[]{5});
        for (Uri u : new Uri[]{ApkProvider.uri(app()), Uri.parse("content://" + ApkProvider.AUTH + "/unknown")})
            try (Cursor c = p.query(u, null, null, null, null)) {
                assertTrue(c.moveToFirst());
                assertEquals(apk.getName(), c.getString(0));
            }
        assertArrayEquals(new byte[]{5}, read(p.openFile(ApkProvider.uri(app()), "r")));
    }
}
