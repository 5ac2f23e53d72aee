package com.bridatix.aligner;

import android.Manifest;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bridatix.aligner.core.Api;
import com.bridatix.aligner.core.Checkin;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Logged-in pages: a signed-in returning user, and taps that look at sheets first, then the top page (or the tabs). */
abstract class MemberCase extends AppCase {
    static final String ME = "me@x.com";
    long uid;

    /** A returning user signed in as ME, with today's check-in prompt and the first-wear card already behind. */
    void member() throws Exception {
        returning();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        uid = signIn(ME).getJSONObject("user").getLong("id");
        repo().putKv("checkin_prompt_day", Checkin.today(System.currentTimeMillis()));
        repo().putKv("milestones_" + uid, "{\"init\":true,\"items\":[{\"key\":\"first_wear\",\"phase\":1,\"sent\":true}]}");
    }

    /** Registers another account on the stand-in (optionally with an inviter code) and returns its token. */
    String account(String email, String invite) throws Exception {
        return register(email, "好友", invite).getString("token");
    }

    /**
     * Opens a page by tapping entry, then signs in as another account, as a login does, once the
     * page's requests are answered but before their replies land: the page never shows stale, and
     * shows fresh once the new account's requests, held until then, are answered.
     */
    void switchAccountMidLoad(String entry, String stale, String fresh) throws Exception {
        tappable(entry).performClick();
        CountDownLatch reached = new CountDownLatch(1), gate = new CountDownLatch(1);
        a.sync.run(api -> { reached.countDown(); try { gate.await(); } catch (InterruptedException ignored) {} }, e -> {});
        assertTrue(reached.await(10, TimeUnit.SECONDS));
        signIn("b@x.com");
        a.onLoggedIn(false);
        idle();
        assertFalse(shows(stale));
        gate.countDown();
        until(() -> shows(fresh));
    }

    Api api() { return new Api(server.baseUrl(), repo().kv("token")); }

    /** The page on top of the overlay layer, or the tab screen when no page is open. */
    View top() {
        ViewGroup p = a.overlayRoot();
        return p.getChildCount() > 0 ? p.getChildAt(p.getChildCount() - 1) : roots().get(0);
    }

    /** The tappable view showing s: newest sheet first, then the top page; exact text before a prefix. */
    View tappable(String s) {
        List<View> scopes = new ArrayList<>(roots());
        scopes.remove(0);
        java.util.Collections.reverse(scopes);
        scopes.add(top());
        for (boolean exact : new boolean[]{true, false})
            for (View root : scopes)
                for (TextView t : all(root, TextView.class)) {
                    String x = String.valueOf(t.getText());
                    if (!(exact ? x.equals(s) : x.startsWith(s))) continue;
                    View v = t;
                    while (!v.isClickable() && v != root && v.getParent() instanceof View) v = (View) v.getParent();
                    if (v.isClickable() && v != root) return v;
                }
        fail("nothing to tap: " + s);
        return null;
    }

    void tap(String s) { tappable(s).performClick(); idle(); }

    /** Whether s shows on the top page. */
    boolean shows(String s) {
        for (TextView t : all(top(), TextView.class)) if (String.valueOf(t.getText()).equals(s)) return true;
        return false;
    }
}
