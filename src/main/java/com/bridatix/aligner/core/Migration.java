/*
 * Turns legacy v1 app data and versioned JSON backups into a fresh set of records for the client
 * state, and writes a snapshot back out as a format-2 backup. parseBackup reads the "format" field
 * to choose a path. A matching format goes through the Model fromJson readers, and anything else
 * that has settings plus trays or sessions is handed to fromV1. Every imported record gets
 * updatedAt set to now and is flagged dirty and not deleted; every id is replaced except visit
 * appointment ids. Bad rows are skipped one by one; only unparseable text, missing settings or an
 * unrecognized structure throws.
 */
package com.bridatix.aligner.core;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 纯函数（无 Android 依赖）：
 *   · 旧版 v1 数据 → 新数据      {@link #fromV1}
 *   · 旧版 auth 会话 → 手机号     {@link #phoneFromV1Auth}
 *   · 带版本的 JSON 全量备份 导出/导入      {@link #exportBackup} / {@link #parseBackup}
 */
public final class Migration {

    private Migration() {}

    /**
     * exportBackup writes this value and parseBackup compares against it; any other value, or
     * none, is only accepted if the structure looks like v1.
     */
    public static final int BACKUP_FORMAT = 2;

    /** 解析结果：要接入客户端状态的数据（全部 dirty，待上传）。 */
    public static class Imported {
        public Model.Settings settings;
        public List<Model.Session> sessions = new ArrayList<>();
        public List<Model.Tray> trays = new ArrayList<>();
        public List<Model.Appt> appts = new ArrayList<>();
        /**
         * Settings are ignored here because every successful parse fills them.
         */
        public boolean isEmpty() { return sessions.isEmpty() && trays.isEmpty() && appts.isEmpty(); }
    }

    /** 取整数值；缺失、null 或非数字时回退为 def。 */
    private static long num(JSONObject o, String key, long def) {
        if (o == null || !o.has(key) || o.isNull(key)) return def;
        // A value that cannot be read as a number yields NaN and so falls back to def; a
        // fractional value is truncated by the cast, e.g. 3.9 becomes 3.
        double d = o.optDouble(key, Double.NaN);
        return Double.isNaN(d) ? def : (long) d;
    }

    /**
     * Both flags are forced so that each imported record is uploaded as a live record.
     */
    private static <R extends Model.Rec> R dirty(R r) { r.dirty = true; r.deleted = false; return r; }

    /** 旧版 auth 会话 JSON → 手机号（取不到 null）。 */
    public static String phoneFromV1Auth(String json) {
        try {
            // The literal text "null" counts as no session, just like null or empty input.
            if (json == null || json.isEmpty() || "null".equals(json)) return null;
            JSONObject u = new JSONObject(json).optJSONObject("user");
            String p = u == null || u.isNull("phone") ? null : u.optString("phone", null);
            return (p == null || p.isEmpty()) ? null : p;
        } catch (JSONException e) { return null; }
    }

    // ── 旧版 v1 → 新数据 ────────────────────────
    public static Imported fromV1(String v1Json, long now) throws JSONException {
        JSONObject root = new JSONObject(v1Json);
        JSONObject st = root.optJSONObject("settings");
        // Only unparseable JSON or missing settings fails the whole v1 import; every later section
        // is optional.
        if (st == null) throw new JSONException("no settings");

        Imported out = new Imported();

        // Starting from defaults keeps any field v1 lacks; sanitize runs only after all v1 values
        // are copied, so it applies to the imported values.
        Model.Settings s = Model.Settings.defaults(now);
        s.goalHours = st.optDouble("goalH", 22);
        s.offRemindMin = (int) num(st, "offRemindMin", 30);
        s.trayDays = (int) num(st, "trayDays", 14);
        s.totalTrays = (int) num(st, "totalTrays", 30);
        s.changeHour = (int) num(st, "changeHour", 9);
        long startedAt = num(root, "startedAt", -1);
        // A missing key yields -1, which leaves the default startedAt unchanged.
        if (startedAt > 0) s.startedAt = startedAt;
        s.sanitize();
        s.updatedAt = now; s.dirty = true;
        out.settings = s;

        JSONArray sessions = root.optJSONArray("sessions");
        if (sessions != null) {
            for (int i = 0; i < sessions.length(); i++) {
                JSONObject x = sessions.optJSONObject(i);
                if (x == null) continue;
                long a = num(x, "s", -1), b = num(x, "e", -1);
                // The end must be strictly after the start, e.g. s=1000 with e=1000 is dropped.
                if (a <= 0 || b <= a) continue;              // 坏行跳过
                out.sessions.add(dirty(new Model.Session(Model.uuid(), a, b, now)));
            }
        }

        // 「进行中的摘下」加为开放 session：startAt 不晚于 now+60s 时才接收
        JSONObject state = root.optJSONObject("state");
        if (state != null && state.optBoolean("off", false)) {
            long offStart = num(state, "offStart", -1);
            // With now=1,000,000, an offStart of 1,060,000 is kept and 1,060,001 is dropped; the
            // null end makes the session open.
            if (offStart > 0 && offStart <= now + T.MIN)
                out.sessions.add(dirty(new Model.Session(Model.uuid(), offStart, null, now)));
        }

        JSONArray trays = root.optJSONArray("trays");
        if (trays != null) {
            for (int i = 0; i < trays.length(); i++) {
                JSONObject x = trays.optJSONObject(i);
                if (x == null) continue;
                int no = (int) num(x, "n", -1); long start = num(x, "start", -1);
                // Trays need a number of at least 1 and a positive start.
                if (no < 1 || start <= 0) continue;
                out.trays.add(dirty(new Model.Tray(Model.uuid(), no, start, now)));
            }
        }

        JSONArray appts = root.optJSONArray("appts");
        if (appts != null) {
            for (int i = 0; i < appts.length(); i++) {
                JSONObject x = appts.optJSONObject(i);
                if (x == null) continue;
                long at = num(x, "at", -1);
                if (at <= 0) continue;
                // isNull also covers a missing key, so an absent or null note becomes an empty
                // string.
                String note = x.isNull("note") ? "" : x.optString("note", "");
                out.appts.add(dirty(new Model.Appt(Model.uuid(), at, note, now)));
            }
        }

        // 有更早的 session 时，startedAt 回溯到其当天零点
        for (Model.Session se : out.sessions) {
            // This runs after the open session is added, so an older in-progress removal can also
            // move startedAt; the value only ever moves earlier.
            if (se.startAt < s.startedAt) s.startedAt = T.startOfDay(se.startAt);
        }
        return out;
    }

    // ── 全量备份：导出 / 导入（新 id，全部 dirty 待上传）─────
    public static String exportBackup(Model.Snapshot snap, long now) throws JSONException {
        JSONObject root = new JSONObject();
        // Appointments go under "appointments" here, while v1 data uses "appts".
        root.put("app", "齿刻");
        root.put("format", BACKUP_FORMAT);
        root.put("exportedAt", now);
        root.put("settings", snap.settings.toJson());
        JSONArray sArr = new JSONArray();
        for (Model.Session x : snap.sessions) sArr.put(x.toJson());
        root.put("sessions", sArr);
        JSONArray tArr = new JSONArray();
        for (Model.Tray x : snap.trays) tArr.put(x.toJson());
        root.put("trays", tArr);
        JSONArray aArr = new JSONArray();
        for (Model.Appt x : snap.appts) aArr.put(x.toJson());
        root.put("appointments", aArr);
        return root.toString();
    }

    public static Imported parseBackup(String text, long now) throws JSONException {
        // Null input becomes an empty string, which the JSONObject constructor rejects, so it ends
        // in JSONException.
        String body = text == null ? "" : text.trim();
        JSONObject root = new JSONObject(body);
        if (root.optInt("format", 0) == BACKUP_FORMAT) {
            Imported out = new Imported();
            JSONObject s = root.optJSONObject("settings");
            if (s == null) throw new JSONException("no settings");
            out.settings = Model.Settings.fromJson(s, now);
            out.settings.updatedAt = now; out.settings.dirty = true;
            JSONArray sessions = root.optJSONArray("sessions");
            if (sessions != null) for (int i = 0; i < sessions.length(); i++) {
                // getJSONObject throws on a non-object element, so unlike fromV1 one such element
                // aborts the whole import.
                Model.Session x = Model.Session.fromJson(sessions.getJSONObject(i));
                if (x.deleted) continue;
                // Open sessions have a null end and so pass this check.
                if (x.endAt != null && x.endAt <= x.startAt) continue;  // 过滤坏行，不中止
                x.id = Model.uuid(); x.updatedAt = now; out.sessions.add(dirty(x));
            }
            JSONArray trays = root.optJSONArray("trays");
            if (trays != null) for (int i = 0; i < trays.length(); i++) {
                Model.Tray x = Model.Tray.fromJson(trays.getJSONObject(i));
                if (x.deleted || x.no < 1) continue;
                x.id = Model.uuid(); x.updatedAt = now; out.trays.add(dirty(x));
            }
            JSONArray appts = root.optJSONArray("appointments");
            if (appts != null) for (int i = 0; i < appts.length(); i++) {
                Model.Appt x = Model.Appt.fromJson(appts.getJSONObject(i));
                if (x.deleted) continue;
                // 来访 id 保留；其余按普通约会处理，重新分配 id
                if (!VisitPlan.isVisitId(x.id)) { x.id = Model.uuid(); x.auto = false; }
                x.updatedAt = now; out.appts.add(dirty(x));
            }
            // 开放 session 至多留最近一条（不变量「至多一个开放」）
            Model.Session keep = null;
            // The strict > keeps the first of any equal starts; e.g. open sessions starting at 100
            // and 200 leave only 200, while closed sessions all stay in order.
            for (Model.Session x : out.sessions) if (x.isOpen() && (keep == null || x.startAt > keep.startAt)) keep = x;
            java.util.List<Model.Session> fixed = new java.util.ArrayList<>();
            for (Model.Session x : out.sessions) if (!x.isOpen() || x == keep) fixed.add(x);
            out.sessions = fixed;
            return out;
        }
        // v1 格式：无版本号但结构像
        if (!root.has("settings") || !(root.has("trays") || root.has("sessions")))
            throw new JSONException("unknown format");
        return fromV1(body, now);
    }
}
