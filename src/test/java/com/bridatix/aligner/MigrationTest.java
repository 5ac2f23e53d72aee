/*
 * Drives the first-start v1 migration through the WebView's "Migrator" JavaScript bridge, calling
 * its done method reflectively as the bundled page would, then checks the repo, the kv flags and
 * the screen that follows. Each test first stores consent at the current policy version, so launch
 * goes past the privacy dialog to the migration step. The cases cover a good export, a malformed
 * one, a page that never reports, and a store that already holds data.
 */
package com.bridatix.aligner;

import android.webkit.WebView;

import com.bridatix.aligner.core.Model;
import com.bridatix.aligner.core.T;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** v1 migration on first start: the bundled page reports through the "Migrator" bridge. */
public class MigrationTest extends AppCase {
    /**
     * Returns the first WebView under the decor view, or null once the migration page is gone;
     * tests use the null to show the migration screen closed.
     */
    private WebView web() {
        List<WebView> w = all(a.getWindow().getDecorView(), WebView.class);
        return w.isEmpty() ? null : w.get(0);
    }

    /** The bridge's done(data, auth, phone, skipLogin), as the v1 page calls it. */
    private Runnable report(String data, String auth, String phone, String skipLogin) throws Exception {
        // The bridge and its four-String done method are looked up now, while the page still
        // exists; setAccessible lets the reflective call reach the method even when the bridge
        // class is not public.
        Object bridge = shadowOf(web()).getJavascriptInterface("Migrator");
        Method done = bridge.getClass().getMethod("done", String.class, String.class, String.class, String.class);
        done.setAccessible(true);
        // Wrapping the call in a Runnable lets a test hold a report and deliver it later, as the
        // silent-page test does after the timeout; idle() drains the main looper so the result is
        // applied before the asserts run.
        return () -> {
            try { done.invoke(bridge, data, auth, phone, skipLogin); } catch (Exception e) { throw new RuntimeException(e); }
            idle();
        };
    }

    private void consentAndLaunch() {
        repo().putKv(PrivacyGate.KV, PrivacyGate.POLICY_VERSION);
        launch();
    }

    @Test public void v1DataLandsInTheRepoAndPrefillsTheLogin() throws Exception {
        consentAndLaunch();
        // d20 is midnight twenty days ago and d10 ten days later. The export holds one session
        // from 1 h to 2 h past d10's midnight and one whose end (1) comes before its start (5);
        // the asserts expect only the first, lasting 3,600,000 ms. Trays 1 and 2 start on d20 and
        // d10, so tray 2 is current.
        long d20 = T.addDays(T.startOfDay(System.currentTimeMillis()), -20), d10 = T.addDays(d20, 10);
        String data = "{\"settings\":{\"goalH\":20,\"trayDays\":10,\"totalTrays\":24},\"startedAt\":" + d20
                + ",\"sessions\":[{\"s\":" + (d10 + 3600000) + ",\"e\":" + (d10 + 7200000) + "},{\"s\":5,\"e\":1}]"
                + ",\"trays\":[{\"n\":1,\"start\":" + d20 + "},{\"n\":2,\"start\":" + d10 + "}]}";
        // The phone argument is null, so the number comes from the auth JSON's user object; it is
        // stored as lastPhone and prefilled on the login prompt.
        report(data, "{\"user\":{\"phone\":\"13912345678\"}}", null, null).run();
        Model.Snapshot s = repo().snapshot();
        assertEquals(1, s.sessions.size());
        assertEquals(3600000L, s.sessions.get(0).endAt - s.sessions.get(0).startAt);
        assertEquals(2, s.trays.size());
        assertEquals(2, s.currentTray().no);
        assertEquals(20, s.settings.goalHours, 0);
        assertEquals(10, s.settings.trayDays);
        assertEquals(24, s.settings.totalTrays);
        assertEquals("1", repo().kv("v1Migrated"));
        assertEquals("13912345678", repo().kv("lastPhone"));
        assertNull(web());
        assertNotNull(find("升级完成，请重新登录以恢复云端数据"));
        assertNotNull(find("13912345678"));
    }

    /**
     * Auth is the string "null" and the export is malformed, yet the migration is still marked
     * done and skipLogin saved; no data is imported and no lastPhone is stored even though a phone
     * is passed, and onboarding's brand question follows.
     */
    @Test public void aBadExportStillEndsTheMigrationForAGuest() throws Exception {
        consentAndLaunch();
        report("{oops", "null", "12345", "1").run();
        assertEquals("1", repo().kv("v1Migrated"));
        assertEquals("1", repo().kv("skipLogin"));
        assertNull(repo().kv("lastPhone"));
        assertFalse(repo().hasAnyData());
        assertNotNull(find("你戴的是哪个品牌？"));
    }

    /**
     * After 7 s of looper time with no report, this start gives up: v1Migrated stays unset, the
     * try counter reads 1, and onboarding shows. A report delivered afterwards imports nothing.
     * With the counter preset to 3, the next launch marks the migration done without creating the
     * page.
     */
    @Test public void aSilentPageIsRetriedAtMostThreeTimes() throws Exception {
        consentAndLaunch();
        Runnable late = report("{\"settings\":{},\"trays\":[{\"n\":4,\"start\":1700000000000}]}", null, null, null);
        ShadowLooper.idleMainLooper(7, TimeUnit.SECONDS);
        assertNull(repo().kv("v1Migrated"));
        assertEquals("1", repo().kv("v1MigrateTries"));
        assertNotNull(find("你戴的是哪个品牌？"));
        late.run();
        assertFalse(repo().hasAnyData());
        controller.pause().stop().destroy();
        repo().putKv("v1MigrateTries", "3");
        launch();
        assertEquals("1", repo().kv("v1Migrated"));
        assertNull(web());
    }

    /**
     * A session already in the repo makes launch mark the migration done at once with no WebView
     * created, going straight to the login gate.
     */
    @Test public void existingDataIsNeverOverwritten() {
        repo().saveSession(null, System.currentTimeMillis() - 3600000, System.currentTimeMillis() - 1800000);
        consentAndLaunch();
        assertEquals("1", repo().kv("v1Migrated"));
        assertNull(web());
        assertNotNull(find("暂不登录，先离线使用"));
    }
}
