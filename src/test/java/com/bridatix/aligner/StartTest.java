package com.bridatix.aligner;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;

/** The start-up chain: consent, v1 migration, onboarding, login gate, tabs. */
public class StartTest extends AppCase {
    @Test public void freshInstallWalksTheChainToTheTabs() {
        launch();
        click("同意");
        assertEquals(PrivacyGate.POLICY_VERSION, repo().kv(PrivacyGate.KV));
        // The v1 page runs no script here, so the migration ends at its 6 s cap.
        ShadowLooper.idleMainLooper(7, TimeUnit.SECONDS);
        click("跳过");
        click("暂不登录，先离线使用");
        assertTrue(a.isReady());
        assertNotNull(find("摘下牙套"));
    }
}
