package com.bridatix.aligner;

import com.bridatix.aligner.core.Api;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;

/** Api's rules as SyncManager meets them: token refresh on 401, a lost session, maintenance, no network. */
public class ApiRulesTest extends AppCase {
    private SyncManager sync() { return SyncManager.get(RuntimeEnvironment.getApplication()); }

    private String await(java.util.function.Consumer<SyncManager.Callback> call) {
        String[] out = {"pending"};
        call.accept(e -> out[0] = e);
        until(() -> !"pending".equals(out[0]));
        return out[0];
    }

    private String syncNow() { return await(cb -> sync().syncNow(cb)); }

    private String sendCode(String email) { return await(cb -> sync().runPublic(api -> api.sendEmailCode(email, "register"), cb)); }

    // A 401 with a good refresh token: the pair is renewed and saved, and the call is retried.
    @Test public void refreshesTheTokenAndRetries() throws Exception {
        signIn("rf@x.com");
        String refresh = repo().kv("refreshToken");
        repo().putKv("token", "stale");
        assertNull(syncNow());
        String token = repo().kv("token");
        assertNotEquals("stale", token);
        assertNotEquals(refresh, repo().kv("refreshToken"));
        assertEquals("rf@x.com", new Api(server.baseUrl(), token).me().getString("email"));
        assertNotNull(server.user("rf@x.com").settings);
    }

    // A 401 with no refresh token: a call with expireOn401=false keeps the login, a sync drops it.
    @Test public void unrefreshable401LosesTheSession() throws Exception {
        signIn("lost@x.com");
        repo().putKv("token", "stale");
        repo().putKv("refreshToken", null);
        boolean[] expired = {false};
        sync().addListener(new SyncManager.Listener() {
            @Override public void onSyncStateChanged() {}
            @Override public void onAuthExpired() { expired[0] = true; }
        });
        assertEquals("登录已过期，请重新登录", await(cb -> sync().run(api -> api.me(), false, cb)));
        assertEquals("stale", repo().kv("token"));
        assertFalse(expired[0]);
        assertEquals("登录已过期", syncNow());
        assertNull(repo().kv("token"));
        assertNull(repo().kv("user"));
        assertTrue(expired[0]);
    }

    // A maintenance reply raises the shared flag with its own text; sync then sends nothing; a probe clears it.
    @Test public void maintenanceRepliesFreezeUntilTheProbeSeesTheServerBack() throws Exception {
        signIn("mn@x.com");
        server.maintenance(true);
        assertEquals("服务器维护中", sendCode("a@x.com"));
        assertTrue(Api.maintenance.active());
        server.maintenance(false);
        assertEquals("服务器维护中", syncNow());
        assertNull(server.user("mn@x.com").settings);
        boolean[] probed = {false};
        sync().checkMaintenance(() -> probed[0] = true);
        until(() -> probed[0]);
        assertFalse(Api.maintenance.active());
        assertNull(syncNow());
    }

    // No server: public and signed-in calls fail with the network message and the login is kept.
    @Test public void networkFailureMessage() throws Exception {
        signIn("nw@x.com");
        server.stop();
        assertEquals("网络连接失败，请稍后再试", sendCode("b@x.com"));
        assertEquals("网络连接失败，请稍后再试", syncNow());
        assertEquals("网络连接失败，请稍后再试", sync().lastError());
        assertNotNull(repo().kv("token"));
    }
}
