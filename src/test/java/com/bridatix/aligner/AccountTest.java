/*
 * Robolectric tests that drive the app's account and sync screens by their visible text against
 * the StubServer that AppCase starts for each test. loggedIn has to run first in every test: it
 * registers and stores a login, keeps the server-side user record in `me`, then launches
 * MainActivity. Each test clicks and types through the UI, then checks three things: the server's
 * record of that user, the local Repo, and toasts or alarms.
 */
package com.bridatix.aligner;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.bridatix.aligner.core.Api;
import com.bridatix.aligner.stub.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** A logged-in user's account and sync jobs: sync, password, logout, deletion, profile. */
public class AccountTest extends AppCase {
    /**
     * Server-side record of the signed-in user, whose fields the tests read directly; it stays
     * null until loggedIn runs, so cloudSessions can only be used after it.
     */
    private StubServer.User me;

    /**
     * Order matters: returning sets skipLogin to "1" and signIn then clears it, so the app
     * launches with the stored token instead of skipping login.
     */
    private void loggedIn(String email) throws Exception {
        returning();
        signIn(email);
        me = server.user(email);
        launch();
    }

    private Map<String, StubServer.Row> cloudSessions() {
        // An empty map when the user has never synced sessions, so size and isEmpty checks see 0
        // instead of failing on null.
        return me.sync.getOrDefault("sessions", Map.of());
    }

    /**
     * Only opens the page and taps the button; each click idles the main looper but does not wait
     * for the network, so callers wait on a toast or an until condition.
     */
    private void syncNow() {
        click("我的");
        click("数据与备份");
        click("立即同步");
    }

    // A local session reaches the stand-in; a session pushed by another device comes back.
    @Test public void syncNowPushesAndPulls() throws Exception {
        loggedIn("sy@x.com");
        click("摘下牙套");
        syncNow();
        untilToast("同步完成");
        assertEquals(1, cloudSessions().size());
        // A second client with no token logs in with the same account (register always uses
        // secret1) and plays the part of another device.
        Api other = new Api(server.baseUrl(), null);
        other.setToken(other.loginAccount("sy@x.com", "secret1").getString("token"));
        long now = System.currentTimeMillis();
        // A closed session from two hours ago to one hour ago, stamped as updated now so the next
        // pull returns it.
        JSONObject s = new JSONObject().put("id", "phone-2").put("startAt", now - 7200000)
                .put("endAt", now - 3600000).put("updatedAt", now).put("deleted", false);
        other.sync(new JSONObject().put("since", now).put("sessions", new JSONArray().put(s)));
        syncNow();
        until(() -> repo().snapshot().sessions.size() == 2);
        assertEquals("phone-2", repo().snapshot().sessions.get(0).id);
    }

    // A local change syncs only after the 2 s debounce; a discarded session goes up as a tombstone.
    @Test public void debouncedSyncAndTombstones() throws Exception {
        loggedIn("db@x.com");
        // Each poll advances the main looper 600 ms until the launch-time sync has uploaded
        // settings and stopped, so the later checks only see the sync triggered by the session
        // change.
        until(() -> {
            ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
            return me.settings != null && !a.sync.isRunning();
        });
        click("摘下牙套");
        // 1900 ms is under the 2 s debounce, so nothing has been sent yet; the next 200 ms brings
        // the total to 2100 ms, which passes it.
        ShadowLooper.idleMainLooper(1900, TimeUnit.MILLISECONDS);
        assertFalse(a.sync.isRunning());
        assertTrue(cloudSessions().isEmpty());
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        until(() -> cloudSessions().size() == 1 && !a.sync.isRunning());
        click("戴回牙套");
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // The server keeps the only session row and marks it deleted, instead of removing it.
        until(() -> cloudSessions().values().iterator().next().json().optBoolean("deleted"));
        until(() -> !a.sync.isRunning());
        assertEquals(0, repo().pendingCount());
        assertTrue(repo().snapshot().sessions.isEmpty());
    }

    // A short new password and a wrong old one are refused; the change stores the new tokens.
    @Test public void changePassword() throws Exception {
        loggedIn("pw@x.com");
        String old = repo().kv("token");
        click("我的");
        click("账号与安全");
        click("修改密码");
        type(0, "secret1");
        // "123" has 3 characters, below the minimum of 6, so the app refuses it before any request
        // and the toast can be read at once.
        type(1, "123");
        click("保存");
        assertEquals("新密码至少 6 位", toast());
        type(0, "wrong11");
        type(1, "newpass1");
        click("保存");
        untilToast("原密码不正确");
        // Only the old-password field is retyped; field 1 still holds newpass1 from the previous
        // attempt.
        type(0, "secret1");
        click("保存");
        untilToast("密码已修改");
        assertEquals("newpass1", me.password);
        assertNotEquals(old, repo().kv("token"));
        // The new token must work against the server, not just differ from the old one.
        assertEquals("pw@x.com", new Api(server.baseUrl(), repo().kv("token")).me().getString("email"));
    }

    // Logout syncs first, then wipes local rows and login keys and cancels the alarms.
    @Test public void logOut() throws Exception {
        loggedIn("lo@x.com");
        click("摘下牙套");
        assertNotNull(reminder("off1"));
        click("我的");
        click("账号与安全");
        click("退出登录");
        click("退出");
        untilToast("已退出登录");
        // The session reached the server before local data was wiped.
        assertEquals(1, cloudSessions().size());
        assertNull(repo().kv("token"));
        assertTrue(repo().snapshot().sessions.isEmpty());
        assertNull(reminder("off1"));
        assertNotNull(find("未登录"));
    }

    // Logout offline: the sync before logout fails, so the login and the unsynced session stay.
    @Test public void logOutOfflineKeepsData() throws Exception {
        loggedIn("lf@x.com");
        click("摘下牙套");
        // With the server gone the pre-logout sync fails, and logout stops before wiping anything.
        server.stop();
        click("我的");
        click("账号与安全");
        click("退出登录");
        click("退出");
        untilToast("退出失败：网络连接失败，请稍后再试");
        assertNotNull(repo().kv("token"));
        assertEquals(1, repo().snapshot().sessions.size());
    }

    // The password is required and checked; then the stand-in no longer has the account.
    @Test public void deleteAccount() throws Exception {
        loggedIn("del@x.com");
        click("我的");
        click("账号与安全");
        click("注销账号");
        // An empty password is refused locally, so the toast is checked without waiting.
        click("永久注销");
        assertEquals("请输入密码", toast());
        type(0, "wrong11");
        click("永久注销");
        untilToast("密码不正确");
        type(0, "secret1");
        click("永久注销");
        untilToast("账号已注销");
        assertNull(server.user("del@x.com"));
        assertNull(repo().kv("token"));
    }

    // An avatar picked from the gallery is uploaded; resetting removes it.
    @Test public void avatarFromGalleryAndReset() throws Exception {
        loggedIn("av@x.com");
        click("我的");
        // signIn registers every account with the nickname "测试", so this opens the profile page.
        click("测试");
        click("点击头像可以更换");
        click("从相册选择");
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // A solid-colour 120×80 bitmap compressed to JPEG gives the app real image bytes to read
        // from the picked uri.
        Bitmap bm = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
        bm.eraseColor(0xFF3366CC);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        Uri uri = Uri.parse("content://media/external/images/media/7");
        // The stream must be registered before the result is delivered, since the app reads the
        // uri when it handles the result.
        shadowOf(a.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(jpeg.toByteArray()));
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
        untilToast("头像已更新");
        assertNotNull(me.avatar);
        click("点击头像可以更换");
        click("恢复默认头像");
        untilToast("已恢复默认头像");
        assertNull(me.avatar);
    }

    // Nickname; phone with a wrong then right password; email with a code.
    @Test public void nicknamePhoneAndEmail() throws Exception {
        loggedIn("pf@x.com");
        click("我的");
        click("测试");
        click("昵称");
        type(0, "小齿");
        click("保存");
        untilToast("昵称已保存");
        assertEquals("小齿", me.nickname);
        click("手机号");
        type(0, "13900001111");
        type(1, "wrong11");
        click("保存");
        untilToast("密码不正确");
        type(1, "secret1");
        click("保存");
        untilToast("手机号已更新");
        assertEquals("13900001111", me.phone);
        click("邮箱");
        type(0, "pf2@x.com");
        click("获取验证码");
        untilToast("验证码已发送，请查收邮件");
        // The code the server generated for the new address is typed into the second field.
        type(1, server.lastCode("pf2@x.com"));
        click("保存");
        untilToast("邮箱已更新");
        assertEquals("pf2@x.com", me.email);
        // The profile shows the new address masked.
        assertNotNull(find("pf***@x.com"));
    }
}
