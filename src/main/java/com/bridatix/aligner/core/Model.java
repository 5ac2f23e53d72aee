/*
 * Holds the wear sessions, tray changes and appointments that are written to and read from JSON,
 * together with the global Settings and a Snapshot that bundles them. Each record type writes
 * itself with toJson and is rebuilt by a static fromJson that accepts missing optional keys.
 * Settings.fromJson starts from defaults and ends with sanitize, so out-of-range values fall back
 * to defaults. The Snapshot queries openSession, currentTray, phaseTrays and trayChangeAt read
 * settings.phase, trayDays and changeHour. TRAY_ORDER ranks newer trays first and is used both for
 * sorting and for the current-tray search.
 */
package com.bridatix.aligner.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 纯数据模型与通用工具，零 Android 依赖（仅用 org.json）。
 */
public final class Model {

    private Model() {}

    /** 生成随机 UUID 字符串。 */
    public static String uuid() {
        return UUID.randomUUID().toString();
    }

    /** 记录基类。 */
    public static abstract class Rec {
        /**
         * Written and read by every toJson/fromJson pair; the seed tray returned by
         * Snapshot.currentTray is the one record here with a null id.
         */
        public String id;
        public long updatedAt;
        /**
         * Soft-delete flag that travels with the record; Phases.history skips trays that have it
         * set.
         */
        public boolean deleted;
        public boolean dirty; // 本地修改标记（不进 JSON）
        public abstract JSONObject toJson() throws JSONException;
    }

    /** 佩戴会话：endAt==null 表示佩戴中。 */
    public static class Session extends Rec {
        public long startAt;
        /**
         * Boxed so that null can mean the session is still open; toJson writes JSONObject.NULL in
         * that case.
         */
        public Long endAt;

        public Session() {}

        public Session(String id, long startAt, Long endAt, long updatedAt) {
            this.id = id;
            this.startAt = startAt;
            this.endAt = endAt;
            this.updatedAt = updatedAt;
        }

        public boolean isOpen() { return endAt == null; }

        /** 结束时间，开放中返回 fallback（如当前时刻）。 */
        public long endOr(long fallback) { return endAt != null ? endAt : fallback; }

        @Override
        public JSONObject toJson() throws JSONException {
            JSONObject o = new JSONObject();
            o.put("id", id);
            o.put("startAt", startAt);
            o.put("endAt", endAt == null ? JSONObject.NULL : endAt);
            o.put("updatedAt", updatedAt);
            o.put("deleted", deleted);
            return o;
        }

        /**
         * id and startAt are required, because getString and getLong throw JSONException when the
         * key is absent; the other fields fall back to defaults.
         */
        public static Session fromJson(JSONObject o) throws JSONException {
            Session s = new Session();
            s.id = o.getString("id");
            s.startAt = o.getLong("startAt");
            // An absent key and an explicit JSON null both give an open session; the isNull check
            // keeps getLong from being called on a JSON null.
            s.endAt = (o.has("endAt") && !o.isNull("endAt")) ? o.getLong("endAt") : null;
            s.updatedAt = o.optLong("updatedAt", 0);
            s.deleted = o.optBoolean("deleted", false);
            return s;
        }
    }

    /**
     * 换托盘记录：no 为副号，phase 为所属阶段（≥1）。
     */
    public static class Tray extends Rec {
        /**
         * Tray number within its phase; TRAY_ORDER uses it as the last tie-breaker.
         */
        public int no;
        public long startAt;  // 换上该托盘的时刻
        public int phase = 1; // 第几段阶段，≥1

        public Tray() {}

        public Tray(String id, int no, long startAt, long updatedAt) {
            this.id = id;
            this.no = no;
            this.startAt = startAt;
            this.updatedAt = updatedAt;
        }

        @Override
        public JSONObject toJson() throws JSONException {
            JSONObject o = new JSONObject();
            o.put("id", id);
            o.put("no", no);
            o.put("startAt", startAt);
            o.put("phase", phase);
            o.put("updatedAt", updatedAt);
            o.put("deleted", deleted);
            return o;
        }

        public static Tray fromJson(JSONObject o) throws JSONException {
            Tray t = new Tray();
            t.id = o.getString("id");
            t.no = o.getInt("no");
            t.startAt = o.getLong("startAt");
            // Clamped to at least 1, so a stored 0 or a negative phase becomes phase 1.
            t.phase = Math.max(1, o.optInt("phase", 1));
            t.updatedAt = o.optLong("updatedAt", 0);
            t.deleted = o.optBoolean("deleted", false);
            return t;
        }
    }

    /** 预约复诊：某一时刻 + 备注；auto 标记自动生成的预约。 */
    public static class Appt extends Rec {
        public long at;
        /**
         * Never null after either constructor or fromJson, and toJson also writes an empty string
         * in place of null.
         */
        public String note = "";
        public boolean auto;

        public Appt() {}

        public Appt(String id, long at, String note, long updatedAt) {
            this.id = id;
            this.at = at;
            this.note = note == null ? "" : note;
            this.updatedAt = updatedAt;
        }

        @Override
        public JSONObject toJson() throws JSONException {
            JSONObject o = new JSONObject();
            o.put("id", id);
            o.put("at", at);
            o.put("note", note == null ? "" : note);
            o.put("auto", auto);
            o.put("updatedAt", updatedAt);
            o.put("deleted", deleted);
            return o;
        }

        public static Appt fromJson(JSONObject o) throws JSONException {
            Appt a = new Appt();
            a.id = o.getString("id");
            a.at = o.getLong("at");
            // isNull is checked first, so a JSON null always yields an empty note.
            a.note = (o.isNull("note") ? "" : o.optString("note", ""));
            a.auto = o.optBoolean("auto", false);
            a.updatedAt = o.optLong("updatedAt", 0);
            a.deleted = o.optBoolean("deleted", false);
            return a;
        }
    }

    /** 全局设置。dirty 仅本地变更标记，不进 JSON。 */
    public static class Settings {
        /**
         * Daily wear target in hours; sanitize keeps it within 1..24 (default 22), and goalMs
         * converts it to milliseconds.
         */
        public double goalHours = 22;
        /**
         * Minutes; sanitize resets any value below 1 to 30.
         */
        public int offRemindMin = 30;
        /**
         * Days per tray, at least 1 after sanitize; trayChangeAt, effSoftDays and softHardOn all
         * depend on it.
         */
        public int trayDays = 14;
        public int totalTrays = 30;
        /**
         * Hour 0..23 that trayChangeAt passes to T.atHour.
         */
        public int changeHour = 9;
        /**
         * Set by defaults from now; currentTray uses it as the start of the seed tray.
         */
        public long startedAt;
        public String brand = "";
        /** 分批下发的托盘数。 */
        public int batchCount = 0;
        /** 批次起始副号。 */
        public int batchStartTray = 0;
        /** 复诊时间（时、分）。 */
        public int visitHour = 10;
        public int visitMinute = 0;
        public boolean weekendOnly = false;
        /** 复诊医院。 */
        public String hospitalName = "";
        public String hospitalAddress = "";
        /** 医院经纬度（hasHospitalCoord 为真时才有效）。 */
        public double hospitalLat = Double.NaN;
        public double hospitalLng = Double.NaN;
        /** 当前阶段，从 1 起。 */
        public int phase = 1;
        /** 是否启用软硬切换策略；JSON 缺省时按品牌是否含"时代天使"判定。 */
        public boolean softHard = false;
        /** 软垫天数（每副）；0 或越界时按 trayDays/2（取整，最小 1）算。 */
        public int softDays = 0;

        /**
         * hasUserData treats any value above 0 as a sign of user data.
         */
        public long updatedAt;
        /**
         * Carried over by copy, but toJson never writes it.
         */
        public boolean dirty;

        /**
         * Every field except startedAt keeps its field initialiser, so only startedAt depends on
         * now.
         */
        public static Settings defaults(long now) {
            Settings s = new Settings();
            s.startedAt = T.startOfDay(now);
            return s;
        }

        /** 品牌是否含"时代天使"（softHard 缺省时的判定依据）。 */
        public static boolean isSoftHardBrand(String brand) {
            return brand != null && brand.contains("时代天使");
        }

        /** 软硬'切'策略是否实际生效（开关 + 一副至少 2 天才有一天硬戴）。 */
        public boolean softHardOn() {
            return softHard && trayDays >= 2;
        }

        /** 实际软垫天数；未设或越界退回 trayDays/2 取整（最小 1）。 */
        public int effSoftDays() {
            // Example: with trayDays 14 and softDays 0 the result is 7; softDays 13 is kept;
            // softDays 14 falls back to 7. With trayDays 1 no softDays fits the range, so the
            // result is max(1, 0) = 1.
            return (softDays >= 1 && softDays <= trayDays - 1) ? softDays : Math.max(1, trayDays / 2);
        }

        /** null → ""；截首尾空白；超上限截断。 */
        static String clip(String s, int max) {
            if (s == null) return "";
            s = s.trim();
            return s.length() > max ? s.substring(0, max) : s;
        }

        /** 是否有有效的医院经纬度。 */
        public boolean hasHospitalCoord() {
            return validCoord(hospitalLat, hospitalLng);
        }

        /** 经纬度是否在合法范围且非全 0。 */
        public static boolean validCoord(double lat, double lng) {
            // NaN, infinities, out-of-range values and the exact pair 0,0 all fail. The NaN values
            // set by clearHospitalCoord therefore always count as having no coordinate.
            return !Double.isNaN(lat) && !Double.isNaN(lng)
                    && !Double.isInfinite(lat) && !Double.isInfinite(lng)
                    && lat >= -90 && lat <= 90 && lng >= -180 && lng <= 180
                    && !(lat == 0 && lng == 0);
        }

        public void clearHospitalCoord() {
            hospitalLat = Double.NaN;
            hospitalLng = Double.NaN;
        }

        /**
         * 22 hours gives 79200000 ms and 21.5 gives 77400000; the cast drops any fraction of a
         * millisecond.
         */
        public long goalMs() { return (long) (goalHours * T.HOUR); }

        /**
         * Copies field by field. A field added to Settings must also be added here and in toJson,
         * fromJson and sanitize, or it is lost on copy or round trip.
         */
        public Settings copy() {
            Settings s = new Settings();
            s.goalHours = goalHours;
            s.offRemindMin = offRemindMin;
            s.trayDays = trayDays;
            s.totalTrays = totalTrays;
            s.changeHour = changeHour;
            s.startedAt = startedAt;
            s.brand = brand;
            s.batchCount = batchCount;
            s.batchStartTray = batchStartTray;
            s.visitHour = visitHour;
            s.visitMinute = visitMinute;
            s.weekendOnly = weekendOnly;
            s.hospitalName = hospitalName;
            s.hospitalAddress = hospitalAddress;
            s.hospitalLat = hospitalLat;
            s.hospitalLng = hospitalLng;
            s.phase = phase;
            s.softHard = softHard;
            s.softDays = softDays;
            s.updatedAt = updatedAt;
            s.dirty = dirty;
            return s;
        }

        public JSONObject toJson() throws JSONException {
            JSONObject o = new JSONObject();
            o.put("goalHours", goalHours);
            o.put("offRemindMin", offRemindMin);
            o.put("trayDays", trayDays);
            o.put("totalTrays", totalTrays);
            o.put("changeHour", changeHour);
            o.put("startedAt", startedAt);
            o.put("brand", brand == null ? "" : brand);
            o.put("batchCount", batchCount);
            o.put("batchStartTray", batchStartTray);
            o.put("visitHour", visitHour);
            o.put("visitMinute", visitMinute);
            o.put("weekendOnly", weekendOnly);
            o.put("hospitalName", hospitalName == null ? "" : hospitalName);
            o.put("hospitalAddress", hospitalAddress == null ? "" : hospitalAddress);
            // 医院坐标（可选，有效时才写）
            if (hasHospitalCoord()) { o.put("hospitalLat", hospitalLat); o.put("hospitalLng", hospitalLng); }
            o.put("phase", phase);
            o.put("softHard", softHard);
            o.put("softDays", softDays);
            o.put("updatedAt", updatedAt);
            return o;
        }

        /**
         * Each key falls back to the defaults value when absent, and sanitize then repairs bad
         * values, so the result always stays within the ranges sanitize enforces. The keys phase
         * and softDays fall back to 1 and 0 directly.
         */
        public static Settings fromJson(JSONObject o, long now) {
            Settings s = defaults(now);
            s.goalHours = o.optDouble("goalHours", s.goalHours);
            s.offRemindMin = o.optInt("offRemindMin", s.offRemindMin);
            s.trayDays = o.optInt("trayDays", s.trayDays);
            s.totalTrays = o.optInt("totalTrays", s.totalTrays);
            s.changeHour = o.optInt("changeHour", s.changeHour);
            s.startedAt = o.optLong("startedAt", s.startedAt);
            s.brand = o.isNull("brand") ? "" : o.optString("brand", "");
            s.batchCount = o.optInt("batchCount", s.batchCount);
            s.batchStartTray = o.optInt("batchStartTray", s.batchStartTray);
            s.visitHour = o.optInt("visitHour", s.visitHour);
            s.visitMinute = o.optInt("visitMinute", s.visitMinute);
            s.weekendOnly = o.optBoolean("weekendOnly", s.weekendOnly);
            s.hospitalName = o.isNull("hospitalName") ? "" : o.optString("hospitalName", "");
            s.hospitalAddress = o.isNull("hospitalAddress") ? "" : o.optString("hospitalAddress", "");
            // Both coordinates must be present and non-null before either is read; otherwise both
            // keep the NaN values from defaults, and sanitize clears a pair that only partly fits
            // the range.
            if (o.has("hospitalLat") && o.has("hospitalLng")
                    && !o.isNull("hospitalLat") && !o.isNull("hospitalLng")) {
                s.hospitalLat = o.optDouble("hospitalLat", Double.NaN);
                s.hospitalLng = o.optDouble("hospitalLng", Double.NaN);
            }
            s.phase = o.optInt("phase", 1);
            // softHard 缺失时按品牌兜底；有字段以它为准
            s.softHard = (o.has("softHard") && !o.isNull("softHard")) ? o.optBoolean("softHard", false) : isSoftHardBrand(s.brand);
            s.softDays = o.optInt("softDays", 0);
            s.updatedAt = o.optLong("updatedAt", 0);
            s.sanitize();
            return s;
        }

        /** 越界/坏值回退默认。 */
        public void sanitize() {
            if (Double.isNaN(goalHours) || goalHours < 1 || goalHours > 24) goalHours = 22;
            if (offRemindMin < 1) offRemindMin = 30;
            if (trayDays < 1) trayDays = 14;
            if (totalTrays < 1) totalTrays = 30;
            if (changeHour < 0 || changeHour > 23) changeHour = 9;
            if (brand == null) brand = "";
            brand = brand.trim();
            if (brand.length() > 30) brand = brand.substring(0, 30);
            if (phase < 1 || phase > 99) phase = 1;
            if (softDays < 0 || softDays > 365) softDays = 0;
            hospitalName = clip(hospitalName, 40);
            hospitalAddress = clip(hospitalAddress, 120);
            // 任一坐标越界/全0 就整体清掉（避免半套坐标）
            if (!hasHospitalCoord()) clearHospitalCoord();
            if (batchCount < 0 || batchCount > 200) batchCount = 0;
            if (batchStartTray < 0 || batchStartTray > 500) batchStartTray = 0;
            if (visitHour < 0 || visitHour > 23) visitHour = 10;
            if (visitMinute < 0 || visitMinute > 59) visitMinute = 0;
        }
    }

    /** 全量快照。 */
    public static class Snapshot {
        /**
         * currentTray's seed path, trayChangeAt and hasUserData read this without a null check, so
         * it must be set before they are called.
         */
        public Settings settings;
        public List<Session> sessions = new ArrayList<>();
        public List<Tray> trays = new ArrayList<>();
        public List<Appt> appts = new ArrayList<>();

        /**
         * Sessions are sorted by startAt and appointments by at, both ascending; trays are sorted
         * newest first by TRAY_ORDER.
         */
        public void sort() {
            Collections.sort(sessions, new Comparator<Session>() {
                public int compare(Session a, Session b) { return Long.compare(a.startAt, b.startAt); }
            });
            Collections.sort(trays, TRAY_ORDER);
            Collections.sort(appts, new Comparator<Appt>() {
                public int compare(Appt a, Appt b) { return Long.compare(a.at, b.at); }
            });
        }

        /** 当前开放中的会话（最新一条 open），无则 null。 */
        public Session openSession() {
            Session cur = null;
            for (Session s : sessions) {
                if (s.isOpen() && (cur == null || s.startAt > cur.startAt)) cur = s;
            }
            return cur;
        }

        /** 当前阶段内最新的托盘；无记录时生成一条未保存的起始托盘。 */
        public Tray currentTray() {
            int phase = settings == null ? 1 : settings.phase;
            Tray latest = null;
            for (Tray t : trays) {
                if (t.phase != phase) continue;
                // A negative compare means t ranks ahead of latest, so on a full tie the earlier
                // list entry is kept.
                if (latest == null || TRAY_ORDER.compare(t, latest) < 0) latest = t;
            }
            if (latest == null) {
                Tray seed = new Tray(null, 1, settings.startedAt, 0);
                seed.phase = phase;
                // 新阶段无换托记录：以所有记录中最晚的戴上日为起点
                if (phase > 1) {
                    long last = -1;
                    for (Tray t : trays) if (t.startAt > last) last = t.startAt;
                    if (last > 0) seed.startAt = T.startOfDay(last);
                }
                return seed;
            }
            return latest;
        }

        /** 当前阶段的换托记录（新→旧）。 */
        public List<Tray> phaseTrays() {
            // Returns a new list that only holds the trays of settings.phase; the order of trays
            // itself is unchanged.
            int phase = settings == null ? 1 : settings.phase;
            List<Tray> out = new ArrayList<>();
            for (Tray t : trays) if (t.phase == phase) out.add(t);
            Collections.sort(out, TRAY_ORDER);
            return out;
        }

        /** 当前副的下次换托日：戴上日 + 一副天数（trayDays），取换托小时 → 到期时刻。 */
        public long trayChangeAt() {
            // The current tray's start goes through T.startOfDay, then T.addDays with trayDays,
            // then T.atHour with changeHour. With no trays in the phase, the seed tray from
            // currentTray supplies the start.
            long d0 = T.startOfDay(currentTray().startAt);
            return T.atHour(T.addDays(d0, settings.trayDays), settings.changeHour);
        }

        /** 是否已有任何用户数据。 */
        public boolean hasUserData() {
            // Settings count as user data only once updatedAt has been set above 0.
            return !sessions.isEmpty() || !trays.isEmpty() || !appts.isEmpty()
                    || settings.updatedAt > 0;
        }
    }

    /** 换托排序：新的在前（phase DESC, startAt DESC, no DESC）。 */
    public static final Comparator<Tray> TRAY_ORDER = new Comparator<Tray>() {
        // Example: a phase 2 tray ranks before any phase 1 tray regardless of dates; within a
        // phase a later startAt comes first, and equal starts put the higher no first.
        public int compare(Tray a, Tray b) {
            int c = Integer.compare(b.phase, a.phase);
            if (c != 0) return c;
            c = Long.compare(b.startAt, a.startAt);
            return c != 0 ? c : Integer.compare(b.no, a.no);
        }
    };
}
