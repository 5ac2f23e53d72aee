/*
 * Exercises the milestone card wall, the point award for unlocking a card, the update log and the
 * manual update check against the test server, mostly as a signed-in member. Award state lives in
 * the kv entry "milestones_" plus the user id, whose items gain "sent":true once the server grants
 * the points. The unlock card is held back while the check-in prompt is up. The update tests add a
 * release on the server and reach it through the about page.
 */
package com.bridatix.aligner;

import android.content.Intent;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Milestone wall and unlock award, update log and update check. */
public class MilestoneUpdateTest extends MemberCase {
    /**
     * Reaches one row of the about page from the 我的 tab.
     */
    void about(String row) {
        click("我的");
        tap("关于齿刻");
        tap(row);
    }

    @Test public void lockedCardShowsItsProgress() throws Exception {
        member();
        launch();
        click("我的");
        tap("纪念卡");
        assertTrue(shows("矫正 7 天"));
        ((ViewGroup) find("矫正 7 天").getParent()).getChildAt(0).performClick();
        assertEquals("「矫正 7 天」未解锁，进度 1/7 天", toast());
    }

    /**
     * Unlike member(), no check-in prompt day or milestone kv is preset, so launch shows the
     * check-in prompt and first_wear is evaluated fresh. The 10 points are granted and marked sent
     * while the prompt is up, but the unlock card only appears after 稍后 dismisses it.
     */
    @Test public void unlockCardWaitsForTheCheckinPromptAndAwardsPoints() throws Exception {
        returning();
        signIn(ME);
        launch();
        until(() -> lookup("去签到") != null);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Uses the server's id for ME, the same id member() reads from the sign-in reply.
        String kv = "milestones_" + server.user(ME).id;
        until(() -> repo().kv(kv) != null && repo().kv(kv).contains("\"sent\":true"));
        assertEquals(10, server.user(ME).points);
        assertNull(lookup("解锁新纪念卡"));
        tap("稍后");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNotNull(find("「初戴纪念」"));
        assertNotNull(find("+10 积分"));
        // The server keys the award by milestone key and phase, "first_wear:1".
        assertTrue(server.user(ME).milestones.containsKey("first_wear:1"));
    }

    /**
     * Clearing the member's milestone kv makes first_wear due again. During maintenance the award
     * fails, a pending label shows and points stay 0; once maintenance ends and the activity is
     * recreated, the award is sent and marked done.
     */
    @Test public void awardFailedInMaintenanceIsSentNextTime() throws Exception {
        member();
        repo().putKv("milestones_" + uid, null);
        server.maintenance(true);
        launch();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        until(() -> lookup("积分发放中…") != null);
        assertEquals(0, server.user(ME).points);
        server.maintenance(false);
        controller.pause().stop().destroy();
        launch();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        until(() -> server.user(ME).points == 10);
        until(() -> repo().kv("milestones_" + uid).contains("\"sent\":true"));
    }

    /**
     * The added release 1.1 is shown as newer than the running one, with its notes and an update
     * button, and the fetched list is cached in kv releases_json.
     */
    @Test public void updateLogShowsNewerRelease() throws Exception {
        member();
        launch();
        server.addRelease(2, "1.1", "新增前后对比\n修复提醒");
        about("更新日志");
        until(() -> shows("v1.1"));
        assertTrue(shows("新版本"));
        assertTrue(shows("当前版本"));
        assertTrue(shows("新增前后对比"));
        assertTrue(shows("立即更新"));
        assertTrue(repo().kv("releases_json").contains("\"1.1\""));
    }

    /**
     * The first check finds nothing newer and toasts so; after 1.1 is added, the second check
     * offers it. Tapping 立即更新 writes the download to ApkProvider's file and starts an ACTION_VIEW
     * with the package-archive type on the provider's content URI, leaving updateState at 2.
     */
    @Test public void manualUpdateCheckDownloadsAndInstalls() throws Exception {
        member();
        launch();
        about("检查更新");
        untilToast("已是最新版本");
        server.addRelease(2, "1.1", "新增前后对比");
        about("检查更新");
        until(() -> lookup("发现新版本 v1.1") != null);
        tap("立即更新");
        Intent[] out = new Intent[1];
        until(() -> (out[0] = shadowOf(a).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, out[0].getAction());
        assertEquals("application/vnd.android.package-archive", out[0].getType());
        assertEquals(ApkProvider.uri(a), out[0].getData());
        assertEquals("stand-in APK 1.1", new String(Files.readAllBytes(ApkProvider.file(a).toPath()), StandardCharsets.UTF_8));
        assertEquals(2, a.updateState);
    }
}
