package com.bridatix.aligner;

import com.bridatix.aligner.core.Api;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;

/** The login screen (log in, register, reset) and the ways a session ends: expiry and maintenance. */
public class AuthTest extends AppCase {
    /** A returning user who has not logged in yet: the app opens on the login screen. */
    private void loggedOut() {
        returning();
        repo().putKv("skipLogin", null);
    }

    private void untilToastStarts(String prefix) { until(() -> toast() != null && toast().startsWith(prefix)); }

    // Agreement required, the server's error in the red line, then a login that syncs.
    @Test public void logInWithAccountAndPassword() throws Exception {
        register("li@x.com", "老用户", null);
        loggedOut();
        launch();
        type(0, "li@x.com");
        type(1, "wrong11");
        click("登录");
        assertNotNull(find("请先阅读并勾选同意《用户协议》和《隐私政策》"));
        tick();
        click("登录");
        until(() -> lookup("账号或密码不正确") != null);
        type(1, "secret1");
        click("登录");
        until(a::isReady);
        assertEquals("登录成功", toast());
        assertEquals("li@x.com", repo().kv("lastPhone"));
        until(() -> server.user("li@x.com").settings != null);
    }

    // A code by email, a 5-digit code and a bad invite code refused, then the new account logs in.
    @Test public void registerByEmailCode() {
        loggedOut();
        launch();
        click("还没有账号？立即注册");
        type(0, "new@x.com");
        tick();
        click("获取验证码");
        untilToastStarts("验证码已发送到 new@x.com");
        String code = server.lastCode("new@x.com");
        type(1, code.substring(0, 5));
        type(2, "secret1");
        type(3, "secret1");
        type(4, "小新");
        type(5, "AB");
        click("注册并登录");
        assertNotNull(find("请输入 6 位邮箱验证码"));
        type(1, code);
        click("注册并登录");
        assertNotNull(find("邀请码是 6 位字母或数字"));
        type(5, "");
        click("注册并登录");
        until(a::isReady);
        assertEquals("注册成功", toast());
        assertEquals("小新", server.user("new@x.com").nickname);
        assertNotNull(repo().kv("token"));
    }

    // Reset by code; a mismatched confirmation is refused; the login form comes back filled in.
    @Test public void resetPasswordByEmailCode() throws Exception {
        register("rs@x.com", "老用户", null);
        loggedOut();
        launch();
        click("忘记密码？");
        type(0, "rs@x.com");
        click("获取验证码");
        untilToastStarts("验证码已发送到 rs@x.com");
        type(1, server.lastCode("rs@x.com"));
        type(2, "newpass1");
        type(3, "newpass2");
        click("重置密码");
        assertNotNull(find("两次输入的密码不一致"));
        type(3, "newpass1");
        click("重置密码");
        untilToastStarts("密码已重置，请用新密码登录");
        assertEquals("newpass1", server.user("rs@x.com").password);
        assertNotNull(find("rs@x.com"));
        tick();
        click("登录");
        until(a::isReady);
    }

    // A 401 that cannot be refreshed drops the login, keeps local rows and shows the login screen.
    @Test public void expiredSessionAsksForLoginAgain() throws Exception {
        returning();
        signIn("ex@x.com");
        repo().putKv("token", "stale");
        repo().putKv("refreshToken", "stale");
        repo().takeOff();
        launch();
        until(() -> lookup("登录已过期，请重新登录") != null);
        assertNull(repo().kv("token"));
        assertNull(repo().kv("user"));
        assertEquals(1, repo().snapshot().sessions.size());
    }

    // Maintenance freezes sync and refuses logout; once it ends, a resume syncs again.
    @Test public void maintenanceFreezesSyncAndLogout() throws Exception {
        returning();
        signIn("mt@x.com");
        server.maintenance(true);
        launch();
        until(Api.maintenance::active);
        click("我的");
        assertNotNull(find("服务器维护中，维护结束后自动同步"));
        click("数据与备份");
        click("立即同步");
        assertEquals("同步失败：服务器维护中", toast());
        assertEquals("服务器维护中", a.sync.lastError());
        click("账号与安全");
        click("退出登录");
        click("退出");
        untilToastStarts("退出失败：服务器维护中");
        assertNotNull(repo().kv("token"));
        server.maintenance(false);
        controller.pause().resume();
        until(() -> !Api.maintenance.active());
        until(() -> {
            ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
            return server.user("mt@x.com").settings != null;
        });
    }
}
