/*
 * Covers the gates a first start passes before the tabs: privacy consent, the three-step
 * onboarding and skipping login. Consent is kept in kv under PrivacyGate.KV as the accepted policy
 * version, so a different stored version reopens the dialog. consentedAndMigrated sets that
 * version and v1Migrated so launch opens directly on onboarding.
 */
package com.bridatix.aligner;

import com.bridatix.aligner.core.Model;
import com.bridatix.aligner.core.T;

import org.junit.Test;

import static org.junit.Assert.*;

/** First-start gates: privacy consent, onboarding, skipping login. */
public class OnboardingTest extends AppCase {
    /**
     * Marks consent and the v1 migration as done so launch opens on the brand question.
     */
    private void consentedAndMigrated() {
        repo().putKv(PrivacyGate.KV, PrivacyGate.POLICY_VERSION);
        repo().putKv("v1Migrated", "1");
    }

    @Test public void aNewPolicyAsksAgainAndSecondThoughtsGoBack() {
        // An older stored version counts as no consent to the current policy, so the dialog shows
        // again.
        repo().putKv(PrivacyGate.KV, "2020-01-01");
        launch();
        assertNotNull(find("欢迎使用齿刻"));
        click("不同意");
        assertNotNull(find("温馨提示"));
        click("再看看");
        assertNotNull(find("欢迎使用齿刻"));
        click("同意");
        assertEquals(PrivacyGate.POLICY_VERSION, repo().kv(PrivacyGate.KV));
        assertNull(lookup("欢迎使用齿刻"));
    }

    /**
     * With nothing stored, refusing the dialog and then its follow-up finishes the activity and
     * leaves the consent key unset.
     */
    @Test public void refusingTwiceQuitsWithoutConsent() {
        launch();
        click("不同意");
        click("不同意并退出");
        assertTrue(a.isFinishing());
        assertNull(repo().kv(PrivacyGate.KV));
    }

    /**
     * The plan step takes 20 trays of 10 days, the progress step tray 3 and day 2; the saved
     * settings, trays and onboarded flag are then checked.
     */
    @Test public void onboardingAppliesBrandPlanAndProgress() {
        consentedAndMigrated();
        launch();
        assertNotNull(find("你戴的是哪个品牌？"));
        click("时代天使");
        click("下一步");
        assertNotNull(find("你的矫正计划"));
        type(0, "20");
        type(1, "10");
        click("下一步");
        assertNotNull(find("现在戴到第几副了？"));
        type(0, "3");
        type(1, "2");
        // The preview's change day is the one the 换牙套 tab plans, on T's calendar: day 2 of 10.
        java.util.Calendar swap = T.cal(T.addDays(T.startOfDay(System.currentTimeMillis()), 9));
        assertTrue(String.valueOf(find("今天是第 3 副的第 2 天").getText()).contains("下次换牙套："
                + (swap.get(java.util.Calendar.MONTH) + 1) + " 月 " + swap.get(java.util.Calendar.DATE) + " 日"));
        click("开始使用");
        Model.Settings s = repo().settings();
        assertEquals("时代天使", s.brand);
        assertEquals(20, s.totalTrays);
        assertEquals(10, s.trayDays);
        assertTrue(s.softHard);
        assertEquals("1", repo().kv("onboarded"));
        Model.Snapshot snap = repo().snapshot();
        // Trays 1 to 3 exist for the phase, tray 3 current; being on its day 2 means it started at
        // yesterday's midnight.
        assertEquals(3, snap.phaseTrays().size());
        assertEquals(3, snap.currentTray().no);
        assertEquals(T.addDays(T.startOfDay(System.currentTimeMillis()), -1), snap.currentTray().startAt);
        assertNotNull(find("暂不登录，先离线使用"));
    }

    /**
     * 下一步 with no brand is refused by a toast and the page stays; 跳过 still marks onboarding done
     * but leaves the brand empty and creates no trays.
     */
    @Test public void onboardingNeedsABrandAndSkippingSavesNothing() {
        consentedAndMigrated();
        launch();
        click("下一步");
        assertEquals("请选择牙套品牌", toast());
        assertNotNull(find("你戴的是哪个品牌？"));
        click("跳过");
        assertEquals("1", repo().kv("onboarded"));
        assertEquals("", repo().settings().brand);
        assertTrue(repo().snapshot().trays.isEmpty());
        assertNotNull(find("暂不登录，先离线使用"));
    }

    /**
     * With skipLogin cleared the login gate shows; choosing offline use stores skipLogin "1", so a
     * relaunch after destroying the activity enters the app with no gate.
     */
    @Test public void skippingLoginEntersTheAppAndSticks() {
        returning();
        repo().putKv("skipLogin", null);
        launch();
        click("暂不登录，先离线使用");
        assertEquals("1", repo().kv("skipLogin"));
        assertTrue(a.isReady());
        click("我的");
        assertNotNull(find("未登录"));
        controller.pause().stop().destroy();
        launch();
        assertTrue(a.isReady());
        assertNull(lookup("暂不登录，先离线使用"));
    }
}
