package com.bridatix.aligner;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.bridatix.aligner.core.Api;
import com.bridatix.aligner.stub.StubServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Base of the app's job tests: a fresh stand-in server and a fresh app per test, and finders by text. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {
    protected StubServer server;
    protected ActivityController<MainActivity> controller;
    protected MainActivity a;

    @Before public void freshApp() throws Exception {
        server = StubServer.start(0);
        System.setProperty("aligner.api", server.baseUrl());
        reset(Repo.class, "instance", null);
        reset(SyncManager.class, "instance", null);
        Field on = Api.Maintenance.class.getDeclaredField("on");
        on.setAccessible(true);
        on.set(Api.maintenance, false);
    }

    @After public void stopServer() { server.stop(); }

    private static void reset(Class<?> c, String field, Object value) throws Exception {
        Field f = c.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    protected Repo repo() { return Repo.get(RuntimeEnvironment.getApplication()); }

    /** A returning user: consent given, migration done, onboarding finished, login skipped. */
    protected void returning() {
        Repo r = repo();
        r.putKv(PrivacyGate.KV, PrivacyGate.POLICY_VERSION);
        r.putKv("v1Migrated", "1");
        r.putKv("onboarded", "1");
        r.putKv("skipLogin", "1");
    }

    /** Registers an account on the stand-in by email code (password secret1); returns its tokens and user. */
    protected JSONObject register(String email, String nickname, String invite) throws Exception {
        Api api = new Api(server.baseUrl(), null);
        api.sendEmailCode(email, "register");
        return api.registerEmail(email, server.lastCode(email), "secret1", nickname, invite);
    }

    /** Registers an account on the stand-in and stores its login as the app does. */
    protected JSONObject signIn(String email) throws Exception {
        JSONObject o = register(email, "测试", null);
        Repo r = repo();
        r.putKv("token", o.getString("token"));
        r.putKv("refreshToken", o.optString("refreshToken", null));
        r.putKv("user", o.getJSONObject("user").toString());
        r.putKv("skipLogin", null);
        return o;
    }

    /** Starts the app as its launcher does and lets the main looper run. */
    protected MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        a = controller.get();
        idle();
        return a;
    }

    /** Runs what is due on the main looper, also what comes due within the next moments. */
    protected void idle() { ShadowLooper.idleMainLooper(); }

    /** Lets background work (executors, plain threads, the stand-in server) finish until cond holds. */
    protected void until(BooleanSupplier cond) {
        for (int i = 0; i < 400; i++) {
            idle();
            if (cond.getAsBoolean()) return;
            try { Thread.sleep(25); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        fail("condition not reached");
    }

    /** Every window's root view, the newest (dialogs, sheets) last. */
    protected static List<View> roots() {
        List<View> out = new ArrayList<>();
        WindowManagerGlobal g = WindowManagerGlobal.getInstance();
        for (String name : g.getViewRootNames()) {
            View v = g.getRootView(name);
            if (v != null && v.isShown()) out.add(v);
        }
        return out;
    }

    /** The shown view whose text equals s (or, failing that, starts with it), newest window first. */
    protected static TextView find(String s) {
        TextView v = lookup(s);
        assertNotNull("no view with text " + s, v);
        return v;
    }

    protected static TextView lookup(String s) {
        List<View> r = roots();
        for (boolean exact : new boolean[]{true, false})
            for (int i = r.size() - 1; i >= 0; i--) {
                for (TextView v : all(r.get(i), TextView.class)) {
                    String t = String.valueOf(v.getText());
                    if (exact ? t.equals(s) : t.startsWith(s)) return v;
                }
            }
        return null;
    }

    /** Taps the view with text s, or its nearest clickable parent. */
    protected void click(String s) {
        View v = find(s);
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        idle();
    }

    /** Types into the n-th shown EditText of the newest window that has any. */
    protected void type(int n, String text) {
        List<View> r = roots();
        for (int i = r.size() - 1; i >= 0; i--) {
            List<EditText> edits = all(r.get(i), EditText.class);
            if (!edits.isEmpty()) { edits.get(n).setText(text); return; }
        }
        fail("no input field");
    }

    /** Ticks the first shown CheckBox of the newest window that has one. */
    protected void tick() {
        List<View> r = roots();
        for (int i = r.size() - 1; i >= 0; i--) {
            List<CheckBox> b = all(r.get(i), CheckBox.class);
            if (!b.isEmpty()) { b.get(0).setChecked(true); idle(); return; }
        }
        fail("no checkbox");
    }

    /** Shown views of a class under root, in drawing order. */
    static <V extends View> List<V> all(View root, Class<V> c) {
        List<V> out = new ArrayList<>();
        collect(root, c, out);
        return out;
    }

    private static <V extends View> void collect(View v, Class<V> c, List<V> out) {
        if (!v.isShown()) return;
        if (c.isInstance(v)) out.add(c.cast(v));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), c, out);
    }

    protected static String toast() { return ShadowToast.getTextOfLatestToast(); }

    /** Waits until the latest toast reads exactly s. */
    protected void untilToast(String s) { until(() -> s.equals(toast())); }

    /** The armed alarm whose intent has this action, or null. */
    protected static ShadowAlarmManager.ScheduledAlarm alarm(String action) {
        for (ShadowAlarmManager.ScheduledAlarm x : shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class)).getScheduledAlarms())
            if (action.equals(shadowOf(x.operation).getSavedIntent().getAction())) return x;
        return null;
    }

    /** The armed alarm of reminder id (its action carries the ALARM. prefix), or null. */
    protected static ShadowAlarmManager.ScheduledAlarm reminder(String id) { return alarm("com.bridatix.aligner.ALARM." + id); }

    /** Picks the item labelled label in the newest single-choice list dialog (a PickField's list). */
    protected void choose(String label) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence[] items = shadowOf(d).getItems();
        for (int i = 0; i < items.length; i++)
            if (label.contentEquals(items[i])) { shadowOf(d).clickOnItem(i); idle(); return; }
        fail("no item " + label);
    }

    /** Answers the newest date picker, and the time picker it may open next, with the moment ms. */
    protected void pick(long ms) {
        java.util.Calendar c = com.bridatix.aligner.core.T.cal(ms);
        android.app.DatePickerDialog d = (android.app.DatePickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        d.updateDate(c.get(java.util.Calendar.YEAR), c.get(java.util.Calendar.MONTH), c.get(java.util.Calendar.DATE));
        d.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Dialog t = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (t instanceof android.app.TimePickerDialog && t.isShowing()) {
            ((android.app.TimePickerDialog) t).updateTime(c.get(java.util.Calendar.HOUR_OF_DAY), c.get(java.util.Calendar.MINUTE));
            ((AlertDialog) t).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
        }
    }
}
