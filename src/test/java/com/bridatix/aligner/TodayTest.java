/*
 * Drives the Today tab through the launched app and checks each UI step against the repository
 * snapshot. Taking the aligner off opens a session with no end and arms the off1 reminder, and
 * putting it back on closes that session. Manual off records are added, edited and deleted through
 * the form, which rejects bad times. The email-prompt cases store login keys before launch,
 * because the prompt is expected only for a signed-in account without an email.
 */
package com.bridatix.aligner;

import com.bridatix.aligner.core.Api;
import com.bridatix.aligner.core.Migration;
import com.bridatix.aligner.core.Model;
import com.bridatix.aligner.core.T;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.*;

/** Today tab: off-time sessions and the email-binding prompt. */
public class TodayTest extends AppCase {
    /**
     * Asserts there is exactly one session before returning it, so a save that adds a record
     * instead of updating one fails here.
     */
    private Model.Session only() {
        assertEquals(1, repo().snapshot().sessions.size());
        return repo().snapshot().sessions.get(0);
    }

    @Test public void putOnClosesTheOpenSessionAndTakeOffArmsTheReminder() {
        returning();
        // Forty minutes back, so the put-on toast should report 40分钟 and the closed session must
        // last at least 40 × 60000 ms.
        long start = System.currentTimeMillis() - 40 * 60000L;
        Migration.Imported imp = new Migration.Imported();
        // A null end marks the session as still off, so the tab opens in the taken-off state.
        imp.sessions.add(new Model.Session(Model.uuid(), start, null, start));
        repo().importData(imp, false);
        launch();
        assertNotNull(find("已摘下"));
        assertNotNull(find("本次已摘"));
        click("戴回牙套");
        assertEquals("已戴上，本次摘下 40分钟", toast());
        assertNull(repo().snapshot().openSession());
        // Compared with >= rather than equality because time passes between the import and the
        // click.
        assertTrue(only().endAt - start >= 40 * 60000L);
        assertNotNull(find("1 次摘下"));
        click("摘下牙套");
        assertNotNull(find("已摘下"));
        assertNotNull(repo().snapshot().openSession());
        // A new take-off opens another session and arms the off1 reminder again.
        assertNotNull(reminder("off1"));
    }

    @Test public void aTakeOffUnderThirtySecondsLeavesNoRecord() {
        returning();
        launch();
        click("摘下牙套");
        assertNotNull(reminder("off1"));
        click("戴回牙套");
        assertTrue(toast().startsWith("已戴上"));
        // Putting the aligner back on at once stays under thirty seconds: the toast still confirms
        // it, but no session is kept and the armed reminder is cancelled.
        assertTrue(repo().snapshot().sessions.isEmpty());
        assertNull(reminder("off1"));
        assertNotNull(find("佩戴中"));
        assertNotNull(find("今天还没有摘下过，太棒了"));
    }

    @Test public void addEditAndDeleteAnOffRecord() {
        returning();
        launch();
        click("补记一次摘下");
        click("保存");
        Model.Session s = only();
        // A manual record defaults to thirty minutes; the 2000 ms delta absorbs clock movement
        // while the form is open.
        assertEquals(30 * 60000L, s.endAt - s.startAt, 2000);
        // List rows are labelled by start and end time joined by an en dash, so the label is
        // rebuilt from the saved session to open its editor.
        click(T.hm(s.startAt) + " – " + T.hm(s.endAt));
        assertNotNull(find("编辑摘下记录"));
        long yesterday8 = T.atHour(T.addDays(T.startOfDay(System.currentTimeMillis()), -1), 8);
        click(T.ymd(s.startAt));
        pick(yesterday8);
        click("保存");
        assertEquals(yesterday8, only().startAt);
        // Moving the start to the previous day keeps the same id, so it is an edit, and
        // settings.startedAt follows the record back to that day.
        assertEquals(s.id, only().id);
        assertEquals(T.startOfDay(yesterday8), repo().settings().startedAt);
        click(T.hm(yesterday8) + " – ");
        click("删除");
        assertEquals("已删除", toast());
        assertTrue(repo().snapshot().sessions.isEmpty());
        assertNotNull(find("今天还没有摘下过，太棒了"));
    }

    @Test public void anOffRecordMustEndAfterItStartsAndNotInTheFuture() {
        returning();
        launch();
        long tomorrow = T.addDays(System.currentTimeMillis(), 1);
        click("补记一次摘下");
        // The start date button shows the default start, thirty minutes ago; picking tomorrow
        // there puts the start after the end, which is rejected first.
        click(T.ymd(System.currentTimeMillis() - 30 * 60000L));
        pick(tomorrow);
        click("保存");
        assertEquals("戴回时间要晚于摘下时间", toast());
        // Now the end date is moved past tomorrow, which fails the no-future rule instead.
        click(T.ymd(System.currentTimeMillis()));
        pick(T.addDays(tomorrow, 1));
        click("保存");
        assertEquals("不能记录未来的时间", toast());
        // After both rejections the form is still open and nothing was saved.
        assertNotNull(find("补记一次摘下"));
        assertTrue(repo().snapshot().sessions.isEmpty());
    }

    @Test public void emailPromptOpensTheBindingSheetOrGoesAway() throws Exception {
        returning();
        // Registers an account through Api on the stub server and stores its tokens and user JSON,
        // giving a signed-in account that has no email.
        JSONObject o = new Api(server.baseUrl(), null).register("13912345678", "secret1", "小齿", null);
        repo().putKv("token", o.getString("token"));
        repo().putKv("refreshToken", o.optString("refreshToken", null));
        repo().putKv("user", o.getJSONObject("user").toString());
        launch();
        click("绑定邮箱，换套不错过");
        assertNotNull(find("绑定邮箱"));
        // The binding sheet is dismissed with back presses and idle() before the prompt's own
        // dismiss action is used.
        ShadowDialog.getLatestDialog().onBackPressed();
        a.onBackPressed();
        idle();
        click("不再提示");
        // Turning the prompt off is persisted as emailTipOff = "1" and explained by a toast.
        assertEquals("1", repo().kv("emailTipOff"));
        assertEquals("可以随时在「我的 → 个人资料」里绑定邮箱", toast());
        assertNull(lookup("绑定邮箱，换套不错过"));
    }

    @Test public void emailPromptIsOnlyForSignedInUsersWithoutEmail() throws Exception {
        returning();
        launch();
        // Without a sign-in the prompt does not appear.
        assertNull(lookup("绑定邮箱，换套不错过"));
        // The activity is torn down so the next launch starts fresh with the signed-in account.
        controller.pause().stop().destroy();
        signIn("mia@example.com");
        launch();
        assertNotNull(find("佩戴中"));
        assertNull(lookup("绑定邮箱，换套不错过"));
    }
}
