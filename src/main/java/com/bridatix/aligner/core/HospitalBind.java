/*
 * Normalises hospital or doctor binding codes that are typed in or pasted from a link, builds the
 * display strings for binding cards, and pulls the current binding and any pending invitations out
 * of a profile response. The helpers are stateless and treat null objects and the literal text
 * "null" as missing, returning "" or null instead of throwing. binding and pending check that an
 * entry carries a hospital object, so targetLabel can rely on one being present.
 */
package com.bridatix.aligner.core;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 绑定医院/医生的纯逻辑（无 android 依赖，JVM 可测）—— 绑定码规范化、展示拼装、
 * 档案响应解析。
 *
 * <p>档案形态：{@code {"binding":{hospital,doctor,...},
 * "pending":[{id,hospital,doctor,...},...]}}。
 */
public final class HospitalBind {
    private HospitalBind() {}

    /**
     * 规范化用户输入的绑定码：可直接输入码，也可粘贴含 /b/ 的链接（取 /b/ 之后部分）。
     * 合法码为 8 位、H 或 D 开头、其余为大写字母或数字；否则返回 null。
     */
    public static String normalizeCode(String userCode) {
        if (userCode == null) return null;
        userCode = userCode.trim();
        // 含 /b/ 时只取其后的部分
        int index = userCode.indexOf("/b/");
        if (index >= 0) {
            userCode = userCode.substring(index + 3);
        }

        // 去掉查询串与锚点
        int cut = userCode.indexOf('?');
        // The query is cut before the fragment. Since '?' usually comes first, this also drops a
        // fragment that follows it.
        if (cut >= 0) {
            userCode = userCode.substring(0, cut);
        }
        cut = userCode.indexOf('#');
        if (cut >= 0) {
            userCode = userCode.substring(0, cut);
        }
        // 去除末尾的 /
        if (userCode.endsWith("/")) {
            userCode = userCode.substring(0, userCode.length() - 1);
        }
        // 去空白与连字符并转大写
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < userCode.length(); i++) {
            char ch = userCode.charAt(i);
            // Spaces, hyphens, tabs, line breaks and the full-width space U+3000 are dropped.
            // Lower-case letters are upper-cased, so "h123-4567" becomes "H1234567".
            if (ch != ' ' && ch != '-' && ch != '\t' && ch != '\n' && ch != '\r' && ch != '\u3000')
                sb.append(Character.toUpperCase(ch));
        }
        String code = sb.toString();
        // Length is checked after stripping, so separators in the input do not count toward the 8
        // characters.
        if (code.length() != 8) return null;
        if (code.charAt(0) != 'H' && code.charAt(0) != 'D') return null;
        for (int i = 1; i < 8; i++) {
            char c = code.charAt(i);
            // Positions 1 to 7 may only be ASCII A–Z or 0–9. Other letters that survive
            // upper-casing are rejected here.
            if (!(c >= 'A' && c <= 'Z') && !(c >= '0' && c <= '9')) return null;
        }
        return code;
    }

    /** source 中文标签。 */
    public static String sourceLabel(String source) {
        // Any other value, including null, gives the generic label "绑定".
        return "code".equals(source) ? "绑定码" : "qr".equals(source) ? "扫码" : "phone".equals(source) ? "医院邀请" : "绑定";
    }

    /** 医生显示名：null → ""；title 非空拼成「姓名（职称）」。 */
    public static String doctorLabel(JSONObject d) {
        if (d == null) return "";
        String name = d.optString("name", "");
        // A name stored as the text "null" is treated as absent, so the doctor part is left out.
        if (name.isEmpty() || "null".equals(name)) return "";
        String title = d.optString("title", "");
        return title.isEmpty() || "null".equals(title) ? name : name + "（" + title + "）";
    }

    /** 地点一行：city · address（任一缺只展示有的；都缺返回 ""）。 */
    public static String placeLine(JSONObject o) {
        if (o == null) return "";
        String city = clean(o.optString("city", ""));
        String addr = clean(o.optString("address", ""));
        if (city.isEmpty()) return addr;
        // City "上海" with address "某路1号" gives "上海 · 某路1号". With one of them missing, only the
        // other is returned.
        return addr.isEmpty() ? city : city + " · " + addr;
    }

    /**
     * 完整地址一行：地址已含城市时只展示地址，否则 city + address 直接拼接（不加 " · "）。
     * 缺省同 {@link #placeLine}（都缺返回 ""）。
     */
    public static String addressLine(JSONObject o) {
        if (o == null) return "";
        String city = clean(o.optString("city", ""));
        String addr = clean(o.optString("address", ""));
        if (addr.isEmpty()) return city;
        // 地址不含城市时在前面补上城市
        return city.isEmpty() || addr.startsWith(city) || addr.contains(city) ? addr : city + addr;
    }

    private static String clean(String s) {
        return s == null || "null".equals(s) ? "" : s.trim();
    }

    /** 绑定/邀请卡的目标一行：hospital.name · doctor.label（无 hospital 返回 ""）。 */
    public static String targetLabel(JSONObject entry) {
        if (entry == null) return "";
        JSONObject hosp = entry.optJSONObject("hospital");
        if (hosp == null) return "";
        String dl = doctorLabel(entry.optJSONObject("doctor"));
        // The doctor part and its " · " separator are added only when doctorLabel gives a
        // non-empty label.
        return hosp.optString("name", "") + (dl.isEmpty() ? "" : " · " + dl);
    }

    /** 档案响应 → 当前绑定对象；无 binding 或其中无 hospital → null。 */
    public static JSONObject binding(JSONObject profile) {
        if (profile == null) return null;
        JSONObject b = profile.optJSONObject("binding");
        // A binding with no hospital object counts as no binding, not a partial one.
        return b != null && b.optJSONObject("hospital") != null ? b : null;
    }

    /**
     * 档案响应 → 待审核邀请列表：丢缺 id/hospital 的坏行；无档案或无 pending → 空数组。
     */
    public static JSONArray pending(JSONObject profile) {
        JSONArray src = profile == null ? null : profile.optJSONArray("pending");
        JSONArray out = new JSONArray();
        if (src == null) return out;
        for (int i = 0; i < src.length(); i++) {
            JSONObject it = src.optJSONObject(i);
            // has("id") only checks that the key exists, so any id value passes. Rows that are not
            // objects, or that have no hospital object, are dropped.
            if (it == null || !it.has("id") || it.optJSONObject("hospital") == null) continue;
            // The new array holds the same JSONObject instances as the profile, so changing a
            // returned entry also changes the profile's entry.
            out.put(it);
        }
        return out;
    }
}
