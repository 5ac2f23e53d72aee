/*
 * Tests the invite page, entering an inviter code, points-shop redemption, and paged points
 * history for a member. Invitees and balances are built on the server with account(email,
 * inviterCode). The assertions show the numbers: each invitee who uses the member's code adds 100
 * points (2 invitees give 200, 31 give 3100). Binding an inviter code gives the new user 50 and
 * the inviter 100. Each test checks the server's user record together with the page text.
 */
package com.bridatix.aligner;

import android.content.ClipboardManager;
import android.content.Context;
import android.widget.Button;

import com.bridatix.aligner.stub.StubServer;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.*;

/** Invite page, inviter code, points shop and points history. */
public class InvitePointsTest extends MemberCase {
    /**
     * Reads the member's own invite code from the server record on every call.
     */
    String code() { return server.user(ME).code; }

    /** Opens 我的 and taps row; waits for the invite page's loads. */
    void openFromMe(String row) {
        launch();
        click("我的");
        tap(row);
        // The invite page is ready only when both the list placeholder and the poster placeholder
        // are gone.
        until(() -> lookup("正在加载…") == null && lookup("海报生成中…") == null);
    }

    @Test public void inviteCopiesLinkAndListsInvitees() throws Exception {
        member();
        // Registering an account with this member's code counts it as an invitee, so the page
        // shows 1 人.
        account("friend@x.com", code());
        openFromMe("邀请好友");
        assertTrue(shows("1 人"));
        assertTrue(shows("好友"));
        tap("复制邀请链接");
        assertEquals("邀请链接已复制，发给好友吧", toast());
        String clip = String.valueOf(((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText());
        assertTrue(clip.contains(code()));
        // The share link is the API base with /api replaced by /i/, followed by the code. A base
        // ending in /api therefore yields one ending in /i/ plus the code.
        assertTrue(clip.contains(server.baseUrl().replace("/api", "/i/") + code()));
        // A second invitee shows on 我的 as soon as the reopened page closes.
        account("friend2@x.com", code());
        a.onBackPressed();
        tap("邀请好友");
        until(() -> shows("2 人"));
        a.onBackPressed();
        // Two invitees at 100 points each give the 200 shown on 我的.
        assertNotNull(find("已邀请 2 人 · 积分 200"));
    }

    @Test public void accountSwitchDropsTheOldAccountsInvites() throws Exception {
        member();
        account("friend@x.com", code());
        launch();
        click("我的");
        // The helper receives the entry, the count for this account with one invitee, and the
        // count a fresh account would show.
        switchAccountMidLoad("邀请好友", "1 人", "0 人");
    }

    @Test public void bindInviterCode() throws Exception {
        // The inviter is created first, so its code already exists when the member enters it.
        account("inviter@x.com", null);
        member();
        openFromMe("邀请好友");
        type(0, server.user("inviter@x.com").code);
        tap("确定");
        untilToast("填写成功，获得 50 积分");
        StubServer.User me = server.user(ME);
        assertEquals(server.user("inviter@x.com").id, me.invitedBy);
        // Binding gives the inviter 100 points and the member 50; the entry for filling in a code
        // then disappears.
        assertEquals(100, server.user("inviter@x.com").points);
        until(() -> shows("50"));
        assertNull(lookup("填写邀请码"));
    }

    @Test public void inviterCodeMistakes() throws Exception {
        member();
        openFromMe("邀请好友");
        // A 3-character code is refused locally. ZZZZZZ has the right shape, so only the server
        // can reject it. The member's own code is refused as well.
        type(0, "AB1");
        tap("确定");
        assertEquals("邀请码是 6 位字母或数字", toast());
        type(0, "ZZZZZZ");
        tap("确定");
        untilToast("邀请码不存在");
        type(0, code());
        tap("确定");
        untilToast("不能填写自己的邀请码");
        // After all three refusals invitedBy is still 0, so nothing was bound.
        assertEquals(0, server.user(ME).invitedBy);
    }

    @Test public void redeemWithAddress() throws Exception {
        member();
        // Two invitees give 200 points, enough for the first reward; after redeeming, the balance
        // is 0.
        account("f1@x.com", code());
        account("f2@x.com", code());
        openFromMe("积分商城");
        tap("兑换");
        assertNotNull(find("填写收货信息"));
        type(0, "张三");
        type(1, "13800000000");
        type(2, "上海市浦东新区世纪大道 1 号");
        tap("下一步");
        tap("确认兑换");
        untilToast("兑换成功，我们会尽快处理");
        StubServer.User me = server.user(ME);
        JSONObject d = me.redemptions.get(0);
        assertEquals("正畸咬胶（2 支）", d.getString("rewardName"));
        assertEquals("上海市浦东新区世纪大道 1 号", d.getString("address"));
        assertEquals(0, me.points);
        // The receiver's name is remembered locally in redeemName for the next form.
        assertEquals("张三", repo().kv("redeemName"));
        until(() -> shows("1 笔"));
        assertTrue(shows("正畸咬胶（2 支）"));
        a.onBackPressed();
        assertNotNull(find("已邀请 2 人 · 积分 0"));
    }

    @Test public void redeemRules() throws Exception {
        member();
        account("f1@x.com", code());
        account("f2@x.com", code());
        openFromMe("积分商城");
        // A reward priced above the balance is shown as a disabled 积分不足 button.
        Button box = (Button) tappable("积分不足");
        assertFalse(box.isEnabled());
        tap("兑换");
        type(0, "");
        tap("下一步");
        assertEquals("请填写收货人", toast());
        type(0, "张三");
        type(1, "1380000");
        tap("下一步");
        assertEquals("请填写正确的 11 位手机号", toast());
        type(1, "13800000000");
        type(2, "上海");
        tap("下一步");
        assertEquals("请填写详细收货地址", toast());
        type(2, "上海市浦东新区世纪大道 1 号");
        tap("下一步");
        // Redeeming directly through the API spends the balance after the form was checked, so the
        // confirm tap fails on the server with 积分不足. Only that API redemption is recorded.
        api().redeem(3, "", "", "");
        tap("确认兑换");
        untilToast("兑换失败：积分不足");
        assertEquals(1, server.user(ME).redemptions.size());
    }

    @Test public void pointsHistoryPages() throws Exception {
        member();
        // 31 invitees produce 31 history entries and a top balance of 3100. The first page stops
        // short of the oldest entry (balance 100), which 加载更多 loads before the button disappears.
        for (int i = 0; i < 31; i++) account("f" + i + "@x.com", code());
        openFromMe("积分商城");
        tap("积分明细");
        until(() -> shows("共 31 笔"));
        assertTrue(shows("余额 3100"));
        assertFalse(shows("余额 100"));
        tap("加载更多");
        until(() -> shows("余额 100"));
        assertNull(lookup("加载更多"));
    }
}
