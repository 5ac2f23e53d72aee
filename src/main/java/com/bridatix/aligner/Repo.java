/*
 * Keeps aligner wear sessions, trays, appointments, one settings row and a key-value table in a
 * single SQLite database, and carries out every read and edit the app makes on them. Reads go
 * through cursor helpers that build Model objects, and snapshot combines them into a sorted view
 * of the live rows. Mutations lock the singleton, usually run in one transaction, and pass each
 * changed row through touch so it gets a new updatedAt and dirty=1. Each then calls changed, which
 * later, on the main thread, reconciles the auto visit, re-arms alarms, requests a sync and
 * notifies listeners. A sync round calls collectOutgoing and then applyIncoming with the same
 * Outgoing.
 */
package com.bridatix.aligner;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.Looper;

import com.bridatix.aligner.core.Brands;
import com.bridatix.aligner.core.Migration;
import com.bridatix.aligner.core.Model;
import com.bridatix.aligner.core.OnboardPlan;
import com.bridatix.aligner.core.SyncMerge;
import com.bridatix.aligner.core.SyncProtocol;
import com.bridatix.aligner.core.T;
import com.bridatix.aligner.core.VisitPlan;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * Local store: SQLite persistence plus every mutation the UI needs.
 * All writes bump `updatedAt` via SyncMerge.bump and set dirty so sync can
 * push them.
 *
 * `changed()` always posts to the main thread (re-arms the alarm, schedules a
 * sync request, notifies UI listeners); there is no synchronous notification.
 */
public class Repo {
    /**
     * Lazily created single instance shared by every caller; the synchronized methods below all
     * lock on it.
     */
    private static Repo instance;

    public static synchronized Repo get(Context ctx) {
        // The application context is kept instead of the caller's, so the long-lived singleton
        // never holds on to a short-lived Activity context.
        if (instance == null) instance = new Repo(ctx.getApplicationContext());
        return instance;
    }

    private final Context ctx;
    private final Helper helper;
    /**
     * Handler on the main looper; changed and refreshAutoVisit post their work here, so it runs
     * after the posting method has returned and released the lock.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A copy-on-write list lets a listener add or remove itself inside onDataChanged without
     * breaking the loop in changed.
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    private Repo(Context ctx) {
        this.ctx = ctx;
        this.helper = new Helper(ctx);
    }

    public interface Listener {
        void onDataChanged();
    }

    public void addListener(Listener l) {
        // The contains check stops the same listener from being registered, and so notified,
        // twice.
        if (!listeners.contains(l)) listeners.add(l);
    }

    public void removeListener(Listener l) {
        listeners.remove(l);
    }

    /**
     * Post-data-change continuation, always run on the main thread:
     * update the auto visit, re-arm the alarm, request a sync if the change
     * was local or the visit changed, then notify all UI listeners.
     */
    public void changed(final boolean localChange) {
        // Work is posted, not run inline, so the caller's synchronized method has finished before
        // ensureAutoVisit takes the lock again.
        main.post(new Runnable() {
            @Override
            public void run() {
                // Keep the auto visit reminder in sync first, so the single
                // sync request below also carries it.
                boolean apptChanged = false;
                try {
                    // Any failure while reconciling the visit is swallowed, so alarms and
                    // listeners still get their update.
                    apptChanged = ensureAutoVisit();
                } catch (Exception ignored) {
                }
                AlarmSync.apply(ctx);
                if (localChange || apptChanged) {
                    // A remote-only change (localChange false, as from wipeLocal) skips the sync
                    // request unless the visit reconcile wrote rows that now need pushing.
                    SyncManager.get(ctx).request(2000L);
                }
                for (Listener l : listeners) l.onDataChanged();
            }
        });
    }

    // -------- kv --------

    public String kv(String key) {
        SQLiteDatabase db = helper.getReadableDatabase();
        // Returns null when the key has no row; putKv with a null value deletes the row, so null
        // always means absent.
        Cursor c = db.rawQuery("SELECT v FROM kv WHERE k=?", new String[]{key});
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    public void putKv(String key, String v) {
        SQLiteDatabase db = helper.getWritableDatabase();
        // A null value removes the key rather than storing NULL, which keeps kv's null result
        // meaning "not set".
        if (v == null) {
            db.delete("kv", "k=?", new String[]{key});
            return;
        }
        ContentValues cv = new ContentValues();
        cv.put("k", key);
        cv.put("v", v);
        // k is the primary key, so CONFLICT_REPLACE turns the insert into an upsert that
        // overwrites any earlier value.
        db.insertWithOnConflict("kv", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public long kvLong(String key, long def) {
        String v = kv(key);
        // Missing or non-numeric values both fall back to def; for example a stored "abc" returns
        // def instead of throwing.
        if (v == null) return def;
        try {
            return Long.parseLong(v);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    // -------- settings --------

    public synchronized Model.Settings settings() {
        SQLiteDatabase db = helper.getReadableDatabase();
        // The cursor is read by position, so the column order here must match the indexes 0 to 20
        // used below; adding a column means changing both.
        Cursor c = db.rawQuery("SELECT goalHours,offRemindMin,trayDays,totalTrays,changeHour,startedAt,updatedAt,dirty,brand,"
                + "batchCount,batchStartTray,visitHour,visitMinute,weekendOnly,hospitalName,hospitalAddress,phase,softHard,softDays,"
                + "hospitalLat,hospitalLng FROM settings WHERE k=1", null);
        try {
            if (c.moveToFirst()) {
                Model.Settings s = new Model.Settings();
                s.goalHours = c.getDouble(0);
                s.offRemindMin = c.getInt(1);
                s.trayDays = c.getInt(2);
                s.totalTrays = c.getInt(3);
                s.changeHour = c.getInt(4);
                s.startedAt = c.getLong(5);
                s.updatedAt = c.getLong(6);
                s.dirty = c.getInt(7) != 0;
                // NULL text columns, such as those added by upgrades to existing rows, are read as
                // empty strings, never null.
                s.brand = c.isNull(8) ? "" : c.getString(8);
                s.batchCount = c.getInt(9);
                s.batchStartTray = c.getInt(10);
                s.visitHour = c.getInt(11);
                s.visitMinute = c.getInt(12);
                s.weekendOnly = c.getInt(13) != 0;
                s.hospitalName = c.isNull(14) ? "" : c.getString(14);
                s.hospitalAddress = c.isNull(15) ? "" : c.getString(15);
                s.phase = c.getInt(16);
                s.softHard = c.getInt(17) != 0;
                s.softDays = c.getInt(18);
                // The coordinate is only taken when both columns are non-null; otherwise the
                // fields keep the values a new Settings object has.
                if (!c.isNull(19) && !c.isNull(20)) {
                    s.hospitalLat = c.getDouble(19);
                    s.hospitalLng = c.getDouble(20);
                }
                // sanitize is applied to every row read here, so callers see the values it
                // produces and not the raw stored ones.
                s.sanitize();
                return s;
            }
        } finally {
            c.close();
        }
        // No settings row yet: seed defaults.
        Model.Settings s = Model.Settings.defaults(now());
        writeSettings(helper.getWritableDatabase(), s);
        return s;
    }

    private static void writeSettings(SQLiteDatabase db, Model.Settings s) {
        ContentValues cv = new ContentValues();
        // The table holds one row, always k=1. REPLACE swaps the whole row, so any column not put
        // here would fall back to its default or NULL.
        cv.put("k", 1);
        cv.put("goalHours", s.goalHours);
        cv.put("offRemindMin", s.offRemindMin);
        cv.put("trayDays", s.trayDays);
        cv.put("totalTrays", s.totalTrays);
        cv.put("changeHour", s.changeHour);
        cv.put("startedAt", s.startedAt);
        cv.put("updatedAt", s.updatedAt);
        cv.put("dirty", s.dirty ? 1 : 0);
        cv.put("brand", s.brand == null ? "" : s.brand);
        cv.put("batchCount", s.batchCount);
        cv.put("batchStartTray", s.batchStartTray);
        cv.put("visitHour", s.visitHour);
        cv.put("visitMinute", s.visitMinute);
        cv.put("weekendOnly", s.weekendOnly ? 1 : 0);
        cv.put("hospitalName", s.hospitalName == null ? "" : s.hospitalName);
        cv.put("hospitalAddress", s.hospitalAddress == null ? "" : s.hospitalAddress);
        cv.put("phase", s.phase);
        cv.put("softHard", s.softHard ? 1 : 0);
        cv.put("softDays", s.softDays);
        // Without a coordinate both columns are stored as NULL, which settings reads back as "no
        // coordinate".
        if (s.hasHospitalCoord()) {
            cv.put("hospitalLat", s.hospitalLat);
            cv.put("hospitalLng", s.hospitalLng);
        } else {
            cv.putNull("hospitalLat");
            cv.putNull("hospitalLng");
        }
        db.insertWithOnConflict("settings", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    // -------- snapshots --------

    private List<Model.Session> sessions(SQLiteDatabase db, String where, String[] args) {
        List<Model.Session> out = new ArrayList<>();
        // The where text is pasted into the SQL while the values travel in args as bound
        // parameters; null where reads every row, tombstones included.
        String sql = "SELECT id,startAt,endAt,updatedAt,deleted,dirty FROM sessions"
                + (where == null ? "" : " WHERE " + where);
        Cursor c = db.rawQuery(sql, args);
        try {
            while (c.moveToNext()) {
                Model.Session s = new Model.Session(c.getString(0), c.getLong(1),
                        c.isNull(2) ? null : c.getLong(2), c.getLong(3));
                s.deleted = c.getInt(4) != 0;
                s.dirty = c.getInt(5) != 0;
                out.add(s);
            }
        } finally {
            c.close();
        }
        return out;
    }

    private List<Model.Tray> trays(SQLiteDatabase db, String where, String[] args) {
        List<Model.Tray> out = new ArrayList<>();
        String sql = "SELECT id,no,startAt,updatedAt,deleted,dirty,phase FROM trays"
                + (where == null ? "" : " WHERE " + where);
        Cursor c = db.rawQuery(sql, args);
        try {
            while (c.moveToNext()) {
                Model.Tray t = new Model.Tray(c.getString(0), c.getInt(1), c.getLong(2), c.getLong(3));
                t.deleted = c.getInt(4) != 0;
                t.dirty = c.getInt(5) != 0;
                // Phase is clamped to at least 1, so a stored 0 reads as 1; upsertTray clamps the
                // same way on write.
                t.phase = Math.max(1, c.getInt(6));
                out.add(t);
            }
        } finally {
            c.close();
        }
        return out;
    }

    private List<Model.Appt> appts(SQLiteDatabase db, String where, String[] args) {
        List<Model.Appt> out = new ArrayList<>();
        String sql = "SELECT id,at,note,updatedAt,deleted,dirty,auto FROM appointments"
                + (where == null ? "" : " WHERE " + where);
        Cursor c = db.rawQuery(sql, args);
        try {
            while (c.moveToNext()) {
                Model.Appt a = new Model.Appt(c.getString(0), c.getLong(1), c.getString(2), c.getLong(3));
                a.deleted = c.getInt(4) != 0;
                a.dirty = c.getInt(5) != 0;
                a.auto = c.getInt(6) != 0;
                out.add(a);
            }
        } finally {
            c.close();
        }
        return out;
    }

    /** Full live snapshot (deleted=0), sorted. */
    public synchronized Model.Snapshot snapshot() {
        // settings may seed the default row on first use, so even this read can write.
        SQLiteDatabase db = helper.getReadableDatabase();
        Model.Snapshot s = new Model.Snapshot();
        s.settings = settings();
        s.sessions = sessions(db, "deleted=0", null);
        s.trays = trays(db, "deleted=0", null);
        s.appts = appts(db, "deleted=0", null);
        // sort is what gives callers their ordering; the SQL above has no ORDER BY.
        s.sort();
        return s;
    }

    /**
     * Whether this device holds any data: any row in sessions, trays or
     * appointments (deleted ones included), or a settings row whose
     * updatedAt is above 0.
     */
    public synchronized boolean hasAnyData() {
        SQLiteDatabase db = helper.getReadableDatabase();
        String[] tables = {"sessions", "trays", "appointments"};
        // Table names come from this fixed list, so the concatenated query only ever names these
        // three tables.
        for (String t : tables) {
            Cursor c = db.rawQuery("SELECT 1 FROM " + t + " LIMIT 1", null);
            boolean exists;
            try {
                exists = c.moveToFirst();
            } finally {
                c.close();
            }
            // Any row counts, including tombstones, so a device that has only deleted data still
            // reports true.
            if (exists) return true;
        }
        // On a fresh install this reads the row settings just seeded, so the answer then depends
        // on the updatedAt that Settings.defaults gives it.
        return settings().updatedAt > 0;
    }

    // -------- time --------

    private static long now() {
        return System.currentTimeMillis();
    }

    /**
     * Every column is written and REPLACE overwrites by id, so the stored row always becomes
     * exactly this object.
     */
    private static void upsertSession(SQLiteDatabase db, Model.Session s) {
        ContentValues cv = new ContentValues();
        cv.put("id", s.id);
        cv.put("startAt", s.startAt);
        if (s.endAt == null) cv.putNull("endAt");
        else cv.put("endAt", s.endAt);
        cv.put("updatedAt", s.updatedAt);
        cv.put("deleted", s.deleted ? 1 : 0);
        cv.put("dirty", s.dirty ? 1 : 0);
        db.insertWithOnConflict("sessions", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    private static void upsertTray(SQLiteDatabase db, Model.Tray t) {
        ContentValues cv = new ContentValues();
        cv.put("id", t.id);
        cv.put("no", t.no);
        cv.put("startAt", t.startAt);
        cv.put("phase", Math.max(1, t.phase));
        cv.put("updatedAt", t.updatedAt);
        cv.put("deleted", t.deleted ? 1 : 0);
        cv.put("dirty", t.dirty ? 1 : 0);
        db.insertWithOnConflict("trays", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    private static void upsertAppt(SQLiteDatabase db, Model.Appt a) {
        ContentValues cv = new ContentValues();
        cv.put("id", a.id);
        cv.put("at", a.at);
        // A null note is stored as an empty string, so rows this class writes never hold a NULL
        // note.
        cv.put("note", a.note == null ? "" : a.note);
        cv.put("auto", a.auto ? 1 : 0);
        cv.put("updatedAt", a.updatedAt);
        cv.put("deleted", a.deleted ? 1 : 0);
        cv.put("dirty", a.dirty ? 1 : 0);
        db.insertWithOnConflict("appointments", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * All local edits pass through here to get a new updatedAt from SyncMerge.bump and dirty=1 for
     * the next push; importData and applyIncoming write rows without it.
     */
    private static <R extends Model.Rec> R touch(R r) {
        r.updatedAt = SyncMerge.bump(r.updatedAt, now());
        r.dirty = true;
        return r;
    }

    private static void touch(Model.Settings s) {
        s.updatedAt = SyncMerge.bump(s.updatedAt, now());
        s.dirty = true;
    }

    // -------- mutations --------

    /**
     * Take the aligner off. No-op if already off (won't stack a second open
     * record).
     */
    public synchronized void takeOff() {
        Model.Snapshot s = snapshot();
        // Already off: returns without a second open session, and without calling changed.
        if (s.openSession() != null) return;
        long t = now();
        SQLiteDatabase db = helper.getWritableDatabase();
        // The session starts at now with no end; updatedAt 0 is only a starting value that touch
        // replaces.
        upsertSession(db, touch(new Model.Session(Model.uuid(), t, null, 0)));
        changed(true);
    }

    /**
     * Put the aligner on: close EVERY open session.
     * Sessions shorter than 30s are discarded as accidental off/on; others are
     * capped at "now" (an open session whose startAt is already >= now closes
     * with endAt = startAt, never negative). Returns now minus the start of the
     * open session, or -1 if nothing was open.
     */
    public synchronized long putOn() {
        Model.Snapshot s = snapshot();
        Model.Session open = s.openSession();
        // -1 signals that nothing was open; no rows change and changed is not called.
        if (open == null) return -1;
        long t = now();
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (Model.Session sess : s.sessions) {
                if (!sess.isOpen()) continue;
                // Example: start 10:00:00 and now 10:00:20 gives 20000 ms, under 30000, so the
                // session is tombstoned. A start at or after now gives a length of 0 and is
                // tombstoned too.
                long end = Math.max(t, sess.startAt);
                if (end - sess.startAt < 30000) {
                    sess.deleted = true;
                } else {
                    sess.endAt = end;
                }
                // Tombstoned sessions are touched as well, so the deletion is pushed on the next
                // sync.
                upsertSession(db, touch(sess));
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        changed(true);
        // The result is measured from the session openSession returned, even when several open
        // sessions were closed.
        return t - open.startAt;
    }

    public synchronized void saveSession(String id, long startAt, long endAt) {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            Model.Session s = null;
            if (id != null) {
                // An id that is no longer stored falls back to a fresh insert.
                List<Model.Session> existing = sessions(db, "id=?", new String[]{id});
                // An id with no stored row, like a null id, leads to a new row with a new uuid.
                if (!existing.isEmpty()) s = existing.get(0);
            }
            if (s == null) s = new Model.Session(Model.uuid(), startAt, endAt, 0);
            s.startAt = startAt;
            s.endAt = endAt;
            // Clearing deleted lets an edit bring back a tombstoned session under the same id.
            s.deleted = false;
            upsertSession(db, touch(s));
            // Editing history can extend the "since" day backwards.
            Model.Settings st = settings();
            // Example: startedAt is 1 March and a session is saved for 27 February; startedAt
            // becomes that day via T.startOfDay, then it is touched and written in the same
            // transaction.
            if (startAt < st.startedAt) {
                st.startedAt = T.startOfDay(startAt);
                touch(st);
                writeSettings(db, st);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        changed(true);
    }

    public synchronized void deleteSession(String id) {
        SQLiteDatabase db = helper.getWritableDatabase();
        List<Model.Session> l = sessions(db, "id=?", new String[]{id});
        // An unknown id is ignored quietly, with no changed call.
        if (l.isEmpty()) return;
        Model.Session s = l.get(0);
        s.deleted = true;
        upsertSession(db, touch(s));
        changed(true);
    }

    /**
     * Change tray. The current tray is stored first if it has no id yet, then
     * the next tray (same phase) is created starting today.
     * Returns the new tray number.
     */
    public synchronized int nextTray() {
        Model.Snapshot s = snapshot();
        Model.Tray current = s.currentTray();
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            // currentTray can return a tray not yet stored (id null); it is saved first so the
            // earlier tray stays on record next to the new one.
            if (current.id == null) {
                current.id = Model.uuid();
                upsertTray(db, touch(current));
            }
            // Example: current tray 4 gives tray 5 starting at T.startOfDay(now) in the same
            // phase; its updatedAt of 0 is replaced by touch.
            Model.Tray next = new Model.Tray(Model.uuid(), current.no + 1, T.startOfDay(now()), 0);
            next.phase = current.phase; // the next tray belongs to the phase being worn
            upsertTray(db, touch(next));
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        changed(true);
        return current.no + 1;
    }

    /**
     * Set the current tray's number and start day. Other trays of the same
     * phase numbered at or above the new number are deleted; lower-numbered
     * ones starting on or after the new start day are moved back by whole
     * cycles. Raises totalTrays when the new number is past the end.
     */
    public synchronized void editCurrentTray(int no, long startAt) {
        Model.Snapshot s = snapshot();
        Model.Tray ongoing = s.currentTray();
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            if (ongoing.id == null) {
                ongoing.id = Model.uuid();
            }
            ongoing.no = no;
            ongoing.startAt = startAt;
            upsertTray(db, touch(ongoing));
            // trayDays is clamped to at least 1, so a stored 0 still gives a real step when trays
            // are moved back.
            int d = Math.max(1, s.settings.trayDays);
            // Trays are re-read after the upsert; the edited tray is skipped by id, and other
            // phases are left alone.
            for (Model.Tray t : trays(db, "deleted=0", null)) {
                if (ongoing.id.equals(t.id) || t.phase != ongoing.phase) continue;
                // Example: new number 5 with trayDays 7. Trays 5 and up are tombstoned; tray 3
                // starting on or after the new day moves to 2×7 = 14 days before it.
                if (t.no >= no) {
                    t.deleted = true;
                    upsertTray(db, touch(t));
                } else if (t.startAt >= startAt) {
                    t.startAt = T.startOfDay(
                            startAt - (long) (no - t.no) * d * T.DAY);
                    upsertTray(db, touch(t));
                }
            }
            // totalTrays only ever grows here; a number below it leaves the setting alone.
            if (no > s.settings.totalTrays) {
                s.settings.totalTrays = no;
                touch(s.settings);
                writeSettings(db, s.settings);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        changed(true);
    }

    /**
     * No transaction is used: this is a single upsert, followed by changed.
     */
    public synchronized void saveAppt(String id, long at, String note) {
        SQLiteDatabase db = helper.getWritableDatabase();
        Model.Appt a = null;
        if (id != null) {
            List<Model.Appt> existing = appts(db, "id=?", new String[]{id});
            if (!existing.isEmpty()) a = existing.get(0); // not found → create fresh
        }
        if (a == null) a = new Model.Appt(Model.uuid(), at, note, 0);
        // An edit that VisitPlan considers manual takes the row out of auto mode.
        if (VisitPlan.editMakesManual(a, at, note)) a.auto = false;
        a.at = at;
        a.note = note == null ? "" : note;
        a.deleted = false;
        upsertAppt(db, touch(a));
        changed(true);
    }

    public synchronized void deleteAppt(String id) {
        SQLiteDatabase db = helper.getWritableDatabase();
        List<Model.Appt> l = appts(db, "id=?", new String[]{id});
        if (l.isEmpty()) return;
        Model.Appt a = l.get(0);
        a.deleted = true;
        upsertAppt(db, touch(a));
        changed(true);
    }

    /**
     * Persist the general settings (goal, reminder, tray plan, change hour,
     * brand, soft/hard). Visit and phase fields are kept from the stored row.
     */
    public synchronized void saveSettings(Model.Settings in) {
        // Starts from the stored row and copies only the general fields, so visit, phase, hospital
        // and startedAt values are never taken from the argument.
        Model.Settings s = settings();
        s.goalHours = in.goalHours;
        s.offRemindMin = in.offRemindMin;
        s.trayDays = in.trayDays;
        s.totalTrays = in.totalTrays;
        s.changeHour = in.changeHour;
        s.brand = in.brand;
        s.softHard = in.softHard;
        s.softDays = in.softDays;
        // sanitize runs after copying, so values it would change are stored in their sanitized
        // form.
        s.sanitize();
        touch(s);
        writeSettings(helper.getWritableDatabase(), s);
        changed(true);
    }

    // -------- hospital visits --------

    /**
     * Visit-record owner: the logged-in user's id when there is a token and a
     * stored user; otherwise a sticky local placeholder.
     */
    public String visitOwner() {
        String token = kv("token");
        String uid = "";
        // The user id is read only while a non-empty token is stored; without a token a stored
        // user is ignored.
        if (token != null && !token.isEmpty()) {
            try {
                String u = kv("user");
                // Bad JSON or a missing id leaves uid empty, which falls through to the
                // placeholder below.
                uid = u == null ? "" : new JSONObject(u).optString("id", "");
            } catch (Exception ignored) {
            }
        }
        if (!uid.isEmpty()) return uid;
        String ph = kv("visitLocal");
        if (ph == null || ph.isEmpty()) {
            // The placeholder is "l" plus the first 10 characters of a uuid with dashes removed,
            // 11 characters in all, and it is stored so later calls return the same value.
            ph = "l" + Model.uuid().replace("-", "").substring(0, 10);
            putKv("visitLocal", ph);
        }
        return ph;
    }

    /** Schedule of the CURRENT phase (trays from previous phases excluded). */
    public synchronized VisitPlan.Plan visitPlan() {
        Model.Snapshot s = snapshot();
        List<Model.Tray> pt = s.phaseTrays();
        // Only the current phase's trays go into the plan, so earlier phases do not affect the
        // visit time.
        return VisitPlan.compute(s.settings, pt, s.currentTray(), now());
    }

    /**
     * The current visit record stored under the owner-scoped key, deleted or
     * not; null if there is none.
     */
    public synchronized Model.Appt visitAppt() {
        List<Model.Appt> l = appts(helper.getReadableDatabase(), "id=?",
                new String[]{VisitPlan.key(visitOwner(), settings())});
        return l.isEmpty() ? null : l.get(0);
    }

    /**
     * Keep the auto visit records in step with the current plan: writes the
     * changes VisitPlan.reconcile returns. Returns whether anything was written.
     */
    public synchronized boolean ensureAutoVisit() {
        Model.Snapshot s = snapshot();
        // No trays at all means there is no plan to base a visit on, so nothing is written.
        if (s.trays.isEmpty()) return false; // nothing to base a plan on yet
        long now = now();
        List<Model.Tray> phaseTrays = s.phaseTrays();
        VisitPlan.Plan p = VisitPlan.compute(s.settings, phaseTrays,
                s.currentTray(), now);
        // When no plan exists the key is null too, and reconcile decides what that means for the
        // stored visit rows.
        String key = p == null ? null
                : VisitPlan.key(visitOwner(), s.settings);
        SQLiteDatabase db = helper.getWritableDatabase();
        List<Model.Appt> writes = VisitPlan.reconcile(key, p,
                appts(db, "id LIKE 'visit-%'", null), now);
        if (writes.isEmpty()) return false;
        db.beginTransaction();
        try {
            // Each row reconcile returns is touched here, so its changes are pushed like any local
            // edit.
            for (Model.Appt a : writes) upsertAppt(db, touch(a));
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // changed is not called here: when the caller is changed it would loop, so callers decide
        // whether to notify.
        return true;
    }

    /** Async convenience: run ensureAutoVisit on the main thread. */
    public void refreshAutoVisit() {
        main.post(new Runnable() {
            @Override
            public void run() {
                boolean written = false;
                try {
                    written = ensureAutoVisit();
                } catch (Exception ignored) {
                }
                // changed runs only when rows were written, so a refresh that finds the visit up
                // to date causes no sync request and no listener calls.
                if (written) changed(true);
            }
        });
    }

    /**
     * Revive the stored visit record under the current key as an auto visit
     * at the current plan's time, if it is deleted or not auto. A live auto
     * record is left as it is.
     */
    private void reviveAutoVisit(SQLiteDatabase db) {
        // Called only from synchronized methods; inside saveVisitSettings the snapshot is taken
        // after writeSettings on the same connection, so the plan uses the new settings.
        Model.Snapshot s = snapshot();
        VisitPlan.Plan p = VisitPlan.compute(s.settings, s.phaseTrays(),
                s.currentTray(), now());
        if (p == null) return;
        List<Model.Appt> l = appts(db, "id=?",
                new String[]{VisitPlan.key(visitOwner(), s.settings)});
        // With no stored row under the key nothing happens; this only revives, and creating rows
        // is left to ensureAutoVisit.
        if (l.isEmpty()) return;
        Model.Appt a = l.get(0);
        if (!a.deleted && a.auto) return;
        // The row is set back to live and auto with the plan's time and note, replacing any manual
        // time the user had set.
        a.deleted = false;
        a.auto = true;
        a.at = p.at;
        a.note = p.autoNote();
        upsertAppt(db, touch(a));
    }

    /** Save the visit settings without a coordinate; reviveVisit also revives the auto visit. */
    public synchronized void saveVisitSettings(int batchStartTray, int batchCount,
                                      int visitHour, int visitMinute,
                                      boolean weekendOnly, String hospitalName,
                                      String hospitalAddress, boolean reviveVisit) {
        // NaN with hasCoord false means "no coordinate given", so the stored one is kept or
        // cleared by the address rule.
        saveVisitSettings(batchStartTray, batchCount, visitHour, visitMinute,
                weekendOnly, hospitalName, hospitalAddress,
                Double.NaN, Double.NaN, false, reviveVisit);
    }

    /**
     * Variant that can also store a coordinate. Without one, the stored
     * coordinate is kept if the trimmed address is unchanged and cleared
     * otherwise.
     */
    public synchronized void saveVisitSettings(int batchStartTray, int batchCount,
                                      int visitHour, int visitMinute,
                                      boolean weekendOnly, String hospitalName,
                                      String hospitalAddress, double hospitalLat,
                                      double hospitalLng, boolean hasCoord,
                                      boolean reviveVisit) {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            Model.Settings s = settings();
            s.batchStartTray = batchStartTray;
            s.batchCount = batchCount;
            s.visitHour = visitHour;
            s.visitMinute = visitMinute;
            s.weekendOnly = weekendOnly;
            // The old address is trimmed and saved before the fields are overwritten, for the
            // comparison below.
            String oldAddr = s.hospitalAddress == null ? "" : s.hospitalAddress.trim();
            s.hospitalName = hospitalName;
            s.hospitalAddress = hospitalAddress;
            if (hasCoord) {
                s.hospitalLat = hospitalLat;
                s.hospitalLng = hospitalLng;
            } else if (!oldAddr.equals(hospitalAddress == null ? "" : hospitalAddress.trim())) {
                s.clearHospitalCoord();
            }
            s.sanitize();
            touch(s);
            writeSettings(db, s);
            // Runs after writeSettings and in the same transaction, so the revived visit uses the
            // new hour, minute and batch values.
            if (reviveVisit) reviveAutoVisit(db);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        changed(true);
    }

    /** Save nothing, just revive the auto visit reminder. */
    public synchronized void reviveAutoVisit() {
        // Runs without a transaction; changed then also runs the normal auto-visit reconcile.
        reviveAutoVisit(helper.getWritableDatabase());
        changed(true);
    }

    /**
     * Start a NEW phase: the current tray is stored if it has no id yet, the
     * phase counter increments, totalTrays/trayDays/batchCount become the new
     * plan with batchStartTray 1, and a fresh tray 1 starts on firstDay's date.
     */
    public synchronized void restartPhase(int totalTrays, int trayDays, long firstDay,
                                 int batchCount) {
        Model.Snapshot s = snapshot();
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            Model.Tray cur = s.currentTray();
            // An unstored current tray is saved first, so the finished phase keeps its last tray
            // on record.
            if (cur.id == null) { // current tray not stored yet
                cur.id = Model.uuid();
                upsertTray(db, touch(cur));
            }
            Model.Settings st = settings();
            // Example: phase 1 becomes 2; a stored 0 also becomes 2 because of the clamp to 1.
            st.phase = Math.max(1, st.phase) + 1;
            st.totalTrays = Math.max(1, totalTrays);
            st.trayDays = Math.max(1, trayDays);
            st.batchStartTray = 1;
            // Other values are clamped here before sanitize: totalTrays and trayDays to at least
            // 1, batchCount to at least 0.
            st.batchCount = Math.max(0, batchCount);
            st.sanitize();
            touch(st);
            writeSettings(db, st);
            Model.Tray next = new Model.Tray(Model.uuid(), 1, T.startOfDay(firstDay), 0);
            // The new tray 1 gets the new phase, so phaseTrays and visitPlan now see only this
            // tray.
            next.phase = st.phase;
            upsertTray(db, touch(next));
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        changed(true);
    }

    // -------- onboarding --------

    public synchronized void applyOnboarding(String brand, int totalTrays, int trayDays, int startTray, int batchSize) {
        // A batchCount of 0 leaves the stored batch fields unchanged; see the check below.
        applyOnboarding(brand, totalTrays, trayDays, startTray, batchSize, 0);
    }

    /** Uses OnboardPlan's default first day. */
    public synchronized void applyOnboarding(String brand, int totalTrays, int trayDays, int startTray, int batchSize,
                                int batchCount) {
        applyOnboarding(brand, totalTrays, trayDays, startTray, batchSize, batchCount,
            OnboardPlan.defaultFirstDay(now(), startTray, trayDays, batchSize));
    }

    /** Writes settings and regenerates the current phase's trays from OnboardPlan. */
    public synchronized void applyOnboarding(String brand, int totalTrays, int trayDays, int startTray, int batchSize,
                                int batchCount, long firstDay) {
        // startTray is clamped to at least 1, and totalTrays is raised to it if needed: for
        // example totalTrays 20 with startTray 25 stores 25.
        startTray = Math.max(1, startTray);
        Model.Settings s = settings();
        s.brand = brand;
        s.trayDays = Math.max(1, trayDays);
        s.totalTrays = Math.max(Math.max(1, totalTrays), startTray);
        // Batch fields are set only for a positive batchCount, and then batchStartTray becomes the
        // onboarding start tray.
        if (batchCount > 0) {
            s.batchCount = batchCount;
            s.batchStartTray = startTray;
        }
        // Set the hard-material flag and soft-liner interval for the brand;
        // brands without the flag keep the user's choices untouched.
        List<Brands.Brand> catalog = Brands.resolve(kv("brands_json"));
        if (Brands.softHardFor(catalog, brand)) {
            s.softHard = true;
            int sd = Brands.softDaysFor(Brands.find(catalog, brand), s.trayDays);
            // A non-positive softDays result keeps the stored interval while softHard is still
            // set.
            if (sd > 0) s.softDays = sd;
        }
        s.sanitize();
        // Settings are touched before the transaction and written first inside it, so the phase
        // used below is the stored one.
        touch(s);
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            writeSettings(db, s);
            int phase = Math.max(1, s.phase);
            // Existing trays of this phase are tombstoned, not removed, so other devices receive
            // the deletions.
            for (Model.Tray t : trays(db, "deleted=0", null)) {
                // Only trays of the current phase are replaced.
                if (t.phase != phase) continue;
                t.deleted = true;
                upsertTray(db, touch(t));
            }
            // Each generated tray is touched so the new plan is pushed on the next sync.
            for (Model.Tray t : OnboardPlan.trays(now(), startTray, s.trayDays, batchSize, firstDay, phase)) {
                upsertTray(db, touch(t));
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // The onboarded flag is written only after the transaction has committed.
        putKv("onboarded", "1");
        changed(true);
    }

    // -------- first wear day --------

    /**
     * The earliest start day among the current phase's trays; falls back to
     * the current tray's day when there are none.
     */
    public synchronized long firstWearDay() {
        Model.Snapshot s = snapshot();
        long min = Long.MAX_VALUE;
        for (Model.Tray t : s.phaseTrays()) {
            min = Math.min(min, T.startOfDay(t.startAt));
        }
        // No stored trays in this phase leaves min at Long.MAX_VALUE, so the current tray's day,
        // even an unstored one, is returned.
        if (min == Long.MAX_VALUE) return T.startOfDay(s.currentTray().startAt);
        return min;
    }

    /**
     * Move the earliest tray 1 of the current phase to firstDay, or create it
     * if there is none. Refuses (returns false) for a future day or when any
     * later tray starts before firstDay.
     */
    public synchronized boolean setFirstWearDay(long firstDay) {
        long fd = T.startOfDay(firstDay);
        // Days are compared after T.startOfDay, so any time today is allowed and tomorrow is
        // refused.
        if (fd > T.startOfDay(now())) return false; // no future days
        Model.Snapshot s = snapshot();
        Model.Tray ongoing = s.currentTray();
        List<Model.Tray> phaseTrays = s.phaseTrays();
        Model.Tray t1 = null;
        for (Model.Tray t : phaseTrays) {
            // With several tray 1 rows in this phase, the earliest one is the one moved.
            if (t.no == 1 && (t1 == null || t.startAt < t1.startAt)) t1 = t;
        }
        // An unstored current tray numbered 1 can be moved too; it gets an id below and is stored.
        if (t1 == null && ongoing.id == null && ongoing.no == 1) t1 = ongoing; // unstored current tray 1
        for (Model.Tray t : phaseTrays) {
            if (t == t1 || t.no <= 1) continue;
            // Example: tray 2 starts on the 10th and firstDay is the 12th, so false is returned
            // and nothing is written.
            if (fd > T.startOfDay(t.startAt)) return false;
        }
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            if (t1 == null) {
                t1 = new Model.Tray(Model.uuid(), 1, fd, 0);
                // A brand-new tray 1 takes the settings phase, at least 1, to match phaseTrays.
                t1.phase = Math.max(1, s.settings.phase);
            }
            if (t1.id == null) {
                t1.id = Model.uuid();
            }
            t1.startAt = fd;
            upsertTray(db, touch(t1));
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        changed(true);
        return true;
    }

    // -------- clear / import --------

    public synchronized void clearAll() {
        // Soft deletes and the settings reset share one transaction, so either both are saved or
        // neither.
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            softDeleteAll(db);
            // Reset settings to defaults, stamped above the stored updatedAt.
            Model.Settings s = settings();
            Model.Settings defaults = Model.Settings.defaults(now());
            // The stored stamp is copied into the defaults first, so touch bumps from it rather
            // than from the stamp defaults(now()) set.
            defaults.updatedAt = s.updatedAt;
            touch(defaults);
            writeSettings(db, defaults);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        changed(true);
    }

    /**
     * Rows become touched tombstones instead of being removed, so sync pushes the deletions;
     * applyIncoming purges them once they are clean.
     */
    private void softDeleteAll(SQLiteDatabase db) {
        for (Model.Session x : sessions(db, "deleted=0", null)) {
            x.deleted = true;
            upsertSession(db, touch(x));
        }
        for (Model.Tray x : trays(db, "deleted=0", null)) {
            x.deleted = true;
            upsertTray(db, touch(x));
        }
        for (Model.Appt x : appts(db, "deleted=0", null)) {
            x.deleted = true;
            upsertAppt(db, touch(x));
        }
    }

    /** Import records and settings; replace soft-deletes the existing rows first. */
    public synchronized void importData(Migration.Imported imp, boolean replace) {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            if (replace) softDeleteAll(db);
            // Imported rows are written as given, without touch, so they keep their own updatedAt,
            // deleted and dirty values.
            for (Model.Session s : imp.sessions) upsertSession(db, s);
            for (Model.Tray t : imp.trays) upsertTray(db, t);
            for (Model.Appt a : imp.appts) upsertAppt(db, a);
            if (imp.settings != null) {
                Model.Settings cur = settings();
                // The imported stamp is bumped against the stored one, and dirty is forced so the
                // imported settings get pushed.
                imp.settings.updatedAt = SyncMerge.bump(cur.updatedAt, imp.settings.updatedAt);
                imp.settings.dirty = true;
                writeSettings(db, imp.settings);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        changed(true);
    }

    // -------- sync support --------

    /** Mark every local row dirty so the next sync pushes everything. */
    public synchronized void markAllDirty() {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("dirty", 1);
        // Tombstones are marked dirty too, so deletions are pushed again as well.
        db.update("sessions", cv, null, null);
        db.update("trays", cv, null, null);
        db.update("appointments", cv, null, null);
        // The settings row is marked dirty too; a never-stamped row gets the
        // current time as updatedAt.
        Model.Settings s = settings();
        // A settings row never stamped (updatedAt 0) gets the current time.
        if (s.updatedAt == 0) s.updatedAt = now();
        s.dirty = true;
        writeSettings(db, s);
    }

    /** Drop every local row and the login/sync keys. */
    public synchronized void wipeLocal() {
        // Rows are removed for real here, unlike clearAll, so nothing about them is left to push.
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete("sessions", null, null);
            db.delete("trays", null, null);
            db.delete("appointments", null, null);
            db.delete("settings", null, null);
            // Only the login and sync keys listed are removed; other kv entries such as
            // "onboarded" and "visitLocal" stay.
            db.delete("kv", "k IN ('token','refreshToken','user','lastSyncServerTime','lastSyncAt')", null);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // false: the wipe is not pushed; a sync is requested only if the visit reconcile writes
        // rows.
        changed(false);
    }

    /** Build the sync push body: all dirty rows, plus settings if dirty. */
    public synchronized SyncProtocol.Outgoing collectOutgoing(long since) {
        SQLiteDatabase db = helper.getReadableDatabase();
        SyncProtocol.Outgoing out = new SyncProtocol.Outgoing();
        // since is only copied for applyIncoming's first-sync check and the caller; the row
        // selection below ignores it.
        out.since = since;
        // Dirty rows are gathered regardless of `since`.
        out.sessions = sessions(db, "dirty=1", null);
        out.trays = trays(db, "dirty=1", null);
        out.appts = appts(db, "dirty=1", null);
        Model.Settings s = settings();
        out.settings = s.dirty ? s : null;
        return out;
    }

    /**
     * changed is set when server data altered the stored rows; dirtyRemaining when rows still wait
     * to be pushed after this merge.
     */
    public static class MergeResult {
        public boolean changed;
        public boolean dirtyRemaining;
    }

    /**
     * Apply the server response in a single transaction: clear dirty only on
     * rows unchanged since the push, merge incoming records, handle the
     * since=0 case, and purge clean tombstones.
     */
    public synchronized MergeResult applyIncoming(SyncProtocol.Incoming in, SyncProtocol.Outgoing out) {
        MergeResult r = new MergeResult();
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            // Clear dirty on rows still at the pushed version.
            for (Model.Session s : out.sessions) clearDirty(db, "sessions", s.id, s.updatedAt);
            for (Model.Tray t : out.trays) clearDirty(db, "trays", t.id, t.updatedAt);
            for (Model.Appt a : out.appts) clearDirty(db, "appointments", a.id, a.updatedAt);
            Model.Settings localSettings = settings();
            // SyncMerge.canClearDirty compares the pushed stamp with the stored settings before
            // their dirty flag is cleared.
            if (out.settings != null && SyncMerge.canClearDirty(out.settings.updatedAt, localSettings.updatedAt, localSettings.dirty)) {
                localSettings.dirty = false;
                writeSettings(db, localSettings);
            }

            // Merge incoming records.
            for (Model.Session remote : in.sessions) {
                List<Model.Session> l = sessions(db, "id=?", new String[]{remote.id});
                Model.Session local = l.isEmpty() ? null : l.get(0);
                // SyncMerge.shouldTake decides from whether a local row exists, its stamp and
                // dirty flag, and the incoming stamp; a missing local row is passed as stamp 0.
                if (SyncMerge.shouldTake(local != null, local == null ? 0 : local.updatedAt, local != null && local.dirty, remote.updatedAt)) {
                    // changed is set only when a field the UI shows differs, so taking a server
                    // row identical to ours does not count as a change.
                    if (local == null || local.updatedAt != remote.updatedAt || local.deleted != remote.deleted
                            || !eq(local.endAt, remote.endAt) || local.startAt != remote.startAt) r.changed = true;
                    // Taken rows are stored clean, since they now match the server.
                    remote.dirty = false;
                    upsertSession(db, remote);
                }
            }
            for (Model.Tray remote : in.trays) {
                List<Model.Tray> l = trays(db, "id=?", new String[]{remote.id});
                Model.Tray local = l.isEmpty() ? null : l.get(0);
                if (SyncMerge.shouldTake(local != null, local == null ? 0 : local.updatedAt, local != null && local.dirty, remote.updatedAt)) {
                    // For trays only the stamp and deleted flag are compared; a number or start
                    // change always comes with a different stamp.
                    if (local == null || local.updatedAt != remote.updatedAt || local.deleted != remote.deleted) r.changed = true;
                    remote.dirty = false;
                    upsertTray(db, remote);
                }
            }
            for (Model.Appt remote : in.appts) {
                List<Model.Appt> l = appts(db, "id=?", new String[]{remote.id});
                Model.Appt local = l.isEmpty() ? null : l.get(0);
                if (SyncMerge.shouldTake(local != null, local == null ? 0 : local.updatedAt, local != null && local.dirty, remote.updatedAt)) {
                    // For appointments the auto flag is compared too, so a remote switch between
                    // auto and manual counts as a change.
                    if (local == null || local.updatedAt != remote.updatedAt || local.deleted != remote.deleted
                            || local.auto != remote.auto) r.changed = true;
                    remote.dirty = false;
                    upsertAppt(db, remote);
                }
            }
            Model.Settings st = settings();
            // SyncMerge.shouldTakeSettings decides whether the server settings replace ours.
            if (SyncMerge.shouldTakeSettings(st, in.settings)) {
                if (st.updatedAt != in.settings.updatedAt) r.changed = true;
                in.settings.dirty = false;
                writeSettings(db, in.settings);
                // st now holds the merged settings, which the first-sync block below relies on.
                st = in.settings;
            }

            // since 0 means the first sync for this device or account.
            if (out.since == 0) {
                // No settings came down and ours are clean: stamp them dirty so they get pushed.
                if (in.settings == null && !st.dirty) {
                    touch(st);
                    writeSettings(db, st);
                }
                // No trays locally or incoming: create tray 1 from the settings' start day.
                // Runs after the settings merge so it uses the merged settings.
                if (trays(db, "deleted=0", null).isEmpty() && in.trays.isEmpty()) {
                    Model.Tray t1 = new Model.Tray(Model.uuid(), 1, T.startOfDay(st.startedAt), 0);
                    t1.phase = st.phase;
                    upsertTray(db, touch(t1));
                    r.changed = true;
                }
            }

            // Purge clean tombstones; visit records are kept.
            db.delete("sessions", "deleted=1 AND dirty=0", null);
            db.delete("trays", "deleted=1 AND dirty=0", null);
            // Deleted visit rows are kept so visitAppt and reviveAutoVisit can still find a record
            // under the visit key.
            db.delete("appointments", "deleted=1 AND dirty=0 AND id NOT LIKE 'visit-%'", null);

            // dirty remaining = rows changed after the push was collected.
            r.dirtyRemaining = countDirty(db) > 0 || settings().dirty;
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return r;
    }

    private static boolean eq(Long a, Long b) {
        // Null-safe equality for the nullable endAt: two nulls are equal, and null never equals a
        // value.
        return a == null ? b == null : a.equals(b);
    }

    private void clearDirty(SQLiteDatabase db, String table, String id, long updatedAt) {
        ContentValues cv = new ContentValues();
        cv.put("dirty", 0);
        // The update matches only a row still dirty at the pushed updatedAt; a row edited since
        // has another stamp and is skipped.
        db.update(table, cv, "id=? AND updatedAt=? AND dirty=1", new String[]{id, String.valueOf(updatedAt)});
    }

    private int countDirty(SQLiteDatabase db) {
        String[] tables = {"sessions", "trays", "appointments"};
        int n = 0;
        for (String t : tables) {
            // Table names come from the fixed list above; tombstones waiting to be pushed are
            // counted as well.
            Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + t + " WHERE dirty=1", null);
            try {
                if (c.moveToFirst()) n += c.getInt(0);
            } finally {
                c.close();
            }
        }
        return n;
    }

    /** Unsynced record count: dirty rows plus the settings dirty bit. */
    public synchronized int pendingCount() {
        // Settings count as one pending record when dirty, on top of the dirty rows.
        return countDirty(helper.getReadableDatabase()) + (settings().dirty ? 1 : 0);
    }

    // -------- helper --------

    private static class Helper extends SQLiteOpenHelper {
        Helper(Context ctx) {
            // Database version 4; raising it makes SQLiteOpenHelper call onUpgrade on existing
            // installs.
            super(ctx, "aligner.db", null, 4);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // onCreate builds the full version 4 schema directly; every column added in onUpgrade
            // must also appear here.
            db.execSQL("CREATE TABLE sessions(id TEXT PRIMARY KEY, startAt INTEGER NOT NULL, "
                    + "endAt INTEGER, updatedAt INTEGER NOT NULL, deleted INTEGER NOT NULL DEFAULT 0, "
                    + "dirty INTEGER NOT NULL DEFAULT 0)");
            db.execSQL("CREATE TABLE trays(id TEXT PRIMARY KEY, no INTEGER NOT NULL, "
                    + "startAt INTEGER NOT NULL, updatedAt INTEGER NOT NULL, "
                    + "deleted INTEGER NOT NULL DEFAULT 0, dirty INTEGER NOT NULL DEFAULT 0, "
                    + "phase INTEGER NOT NULL DEFAULT 1)");
            db.execSQL("CREATE TABLE appointments(id TEXT PRIMARY KEY, at INTEGER NOT NULL, "
                    + "note TEXT, updatedAt INTEGER NOT NULL, deleted INTEGER NOT NULL DEFAULT 0, "
                    + "dirty INTEGER NOT NULL DEFAULT 0, auto INTEGER NOT NULL DEFAULT 0)");
            db.execSQL("CREATE TABLE settings(k INTEGER PRIMARY KEY, goalHours REAL, "
                    + "offRemindMin INTEGER, trayDays INTEGER, totalTrays INTEGER, changeHour INTEGER, "
                    + "startedAt INTEGER, updatedAt INTEGER, dirty INTEGER, brand TEXT, "
                    + "batchCount INTEGER NOT NULL DEFAULT 0, batchStartTray INTEGER NOT NULL DEFAULT 0, "
                    + "visitHour INTEGER NOT NULL DEFAULT 10, visitMinute INTEGER NOT NULL DEFAULT 0, "
                    + "weekendOnly INTEGER NOT NULL DEFAULT 0, hospitalName TEXT, hospitalAddress TEXT, "
                    + "phase INTEGER NOT NULL DEFAULT 1, softHard INTEGER NOT NULL DEFAULT 0, "
                    + "softDays INTEGER NOT NULL DEFAULT 0, "
                    + "hospitalLat REAL, hospitalLng REAL)");
            db.execSQL("CREATE TABLE kv(k TEXT PRIMARY KEY, v TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
            // The blocks add up: a version 2 database runs the "< 3" and "< 4" blocks in order,
            // ending with the version 4 columns.
            if (oldV < 2) {
                db.execSQL("ALTER TABLE settings ADD COLUMN brand TEXT");
            }
            if (oldV < 3) {
                db.execSQL("ALTER TABLE appointments ADD COLUMN auto INTEGER NOT NULL DEFAULT 0");
                db.execSQL("ALTER TABLE settings ADD COLUMN batchCount INTEGER NOT NULL DEFAULT 0");
                db.execSQL("ALTER TABLE settings ADD COLUMN batchStartTray INTEGER NOT NULL DEFAULT 0");
                db.execSQL("ALTER TABLE settings ADD COLUMN visitHour INTEGER NOT NULL DEFAULT 10");
                db.execSQL("ALTER TABLE settings ADD COLUMN visitMinute INTEGER NOT NULL DEFAULT 0");
                db.execSQL("ALTER TABLE settings ADD COLUMN weekendOnly INTEGER NOT NULL DEFAULT 0");
                db.execSQL("ALTER TABLE settings ADD COLUMN hospitalName TEXT");
                db.execSQL("ALTER TABLE settings ADD COLUMN hospitalAddress TEXT");
                db.execSQL("ALTER TABLE trays ADD COLUMN phase INTEGER NOT NULL DEFAULT 1");
                db.execSQL("ALTER TABLE settings ADD COLUMN phase INTEGER NOT NULL DEFAULT 1");
                db.execSQL("ALTER TABLE settings ADD COLUMN softHard INTEGER NOT NULL DEFAULT 0");
                db.execSQL("ALTER TABLE settings ADD COLUMN softDays INTEGER NOT NULL DEFAULT 0");
                // Existing rows whose brand matches this pattern get softHard=1 as the new column
                // is added.
                db.execSQL("UPDATE settings SET softHard=1 WHERE brand LIKE '%时代天使%'");
            }
            if (oldV < 4) {
                // Coordinates are added as nullable REAL, so upgraded rows read as having no
                // coordinate.
                db.execSQL("ALTER TABLE settings ADD COLUMN hospitalLat REAL");
                db.execSQL("ALTER TABLE settings ADD COLUMN hospitalLng REAL");
            }
        }
    }
}
