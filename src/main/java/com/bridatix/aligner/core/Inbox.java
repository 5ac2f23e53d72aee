/*
 * The list logic of the local inbox. The whole inbox is one JSON array of records
 * {key, kind, title, body, at, read}; InboxStore loads it, lets these helpers edit or rebuild it and
 * saves the result. markRead and markAllRead change the array they are given, the others return
 * the array to save. Entries that are not objects are ignored, and a record without read counts as
 * unread, matching how InboxView reads them.
 */
package com.bridatix.aligner.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 消息中心列表的纯逻辑（无 android 依赖，JVM 可测）：解析、入箱（同键替换）、已读、删除、类型映射。 */
public final class Inbox {
    private Inbox() {}

    /** 最多保留的条数（按时间保留最新的）。 */
    private static final int MAX = 200;

    /** 存储串 → 列表；null、空串或损坏内容 → 空列表（从不返回 null）。 */
    public static JSONArray parse(String json) {
        if (json == null || json.isEmpty()) return new JSONArray();
        try {
            return new JSONArray(json);
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    /** 入箱一条未读消息：同键旧记录被替换；按时间新→旧排列，只留最新 MAX 条。返回要保存的新列表。 */
    public static JSONArray add(JSONArray arr, String kind, String title, String body, String key, long at) {
        List<JSONObject> list = new ArrayList<>();
        JSONObject o = new JSONObject();
        try {
            // null would drop the field, so it is stored as "".
            o.put("key", key == null ? "" : key).put("kind", kind == null ? "" : kind)
                    .put("title", title == null ? "" : title).put("body", body == null ? "" : body)
                    .put("at", at).put("read", false);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        list.add(o);
        for (int i = 0; i < arr.length(); i++) {
            JSONObject it = arr.optJSONObject(i);
            if (it != null && !it.optString("key").equals(o.optString("key"))) list.add(it);
        }
        // Stable sort, so the new record stays ahead of older ones with the same time.
        list.sort((a, b) -> Long.compare(b.optLong("at"), a.optLong("at")));
        JSONArray out = new JSONArray();
        for (int i = 0; i < list.size() && i < MAX; i++) out.put(list.get(i));
        return out;
    }

    public static boolean has(JSONArray arr, String key) {
        for (int i = 0; i < arr.length(); i++) {
            JSONObject it = arr.optJSONObject(i);
            if (it != null && it.optString("key").equals(key)) return true;
        }
        return false;
    }

    /** 未读条数（缺 read 字段算未读）。 */
    public static int unread(JSONArray arr) {
        int n = 0;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject it = arr.optJSONObject(i);
            if (it != null && !it.optBoolean("read")) n++;
        }
        return n;
    }

    /** 全部标为已读（就地修改）。 */
    public static void markAllRead(JSONArray arr) {
        markRead(arr, null);
    }

    /** 把该键的消息标为已读（就地修改）；key 为 null 时标全部。 */
    public static void markRead(JSONArray arr, String key) {
        for (int i = 0; i < arr.length(); i++) {
            JSONObject it = arr.optJSONObject(i);
            if (it == null || (key != null && !it.optString("key").equals(key))) continue;
            try {
                it.put("read", true);
            } catch (JSONException ignored) {}
        }
    }

    public static JSONArray remove(JSONArray arr, String key) {
        return removeKeys(arr, Collections.singleton(key));
    }

    /** 去掉键在集合中的消息，返回新列表。 */
    public static JSONArray removeKeys(JSONArray arr, Set<String> keys) {
        JSONArray out = new JSONArray();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject it = arr.optJSONObject(i);
            if (it != null && !keys.contains(it.optString("key"))) out.put(it);
        }
        return out;
    }

    /** 类型标签（标题下的灰字）。 */
    public static String kindLabel(String kind) {
        if (kind == null) return "消息";
        switch (kind) {
            case "off": return "佩戴提醒";
            case "tray": return "换牙套提醒";
            case "visit": return "复诊提醒";
            case "notice": return "系统通知";
            case "checkin": return "签到";
            case "redeem": return "积分兑换";
            case "hospital": return "医院";
            default: return "消息";
        }
    }

    /** 服务端通知的 kind → 收件箱类型：签到、兑换、医院原样保留，其余都算系统通知。 */
    public static String noticeKind(String serverKind) {
        return "checkin".equals(serverKind) || "redeem".equals(serverKind) || "hospital".equals(serverKind)
                ? serverKind : "notice";
    }

    /** 一次提醒的收件箱键：id + 触发时间，每次触发各成一条；前缀 r: 与通知键 n: 区分。 */
    public static String reminderKey(String id, long at) {
        return "r:" + id + ":" + at;
    }

    /** 提醒 id → 收件箱类型：off* → off，tray/hard → tray，appt_* → visit，其余 → notice。 */
    public static String kindOf(String reminderId) {
        if (reminderId == null) return "notice";
        if (reminderId.startsWith("off")) return "off";
        if (reminderId.equals("tray") || reminderId.equals("hard")) return "tray";
        if (reminderId.startsWith("appt_")) return "visit";
        return "notice";
    }
}
