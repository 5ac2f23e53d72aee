/*
 * Turns the brands_json setting into a sorted list of Brand records. A missing, unparsable or
 * empty library is replaced by the built-in brand list, so callers never get an empty library.
 * Callers usually call resolve once and pass that list to find and softHardFor. softHardFor uses
 * Model.Settings.isSoftHardBrand for names that are not in the list. softDaysFor accepts a brand's
 * softDays only if it is shorter than the given summary length.
 */
package com.bridatix.aligner.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 品牌库（设置项 {@code brands_json}）的纯逻辑（无 android 依赖，JVM 可测）——
 * 解析、查找、按品牌取软硬材质 / softDays 天数。
 *
 * 库缺失、损坏或为空时退内置兜底（{@link #BUILTIN}），不留空库。
 */
public final class Brands {
    private Brands() {}

    /** 品牌库的设置键。 */
    public static final String KV = "brands_json";

    /** 「其他」品牌名：解析时丢弃。 */
    public static final String OTHER = "其他";

    /** 内置兜底品牌（按此顺序作为 sort）。 */
    static final String[] BUILTIN = {"隐适美", "时代天使", "正雅", "美立刻", "易美", "Spark"};

    /** 一个品牌：库 id（0 = 内置兜底）/ 名 / 软硬 / 可选天数上限 / 排序。 */
    public static class Brand {
        public long id;
        public String name;
        public boolean softHard;
        /** 软材质天数；null = 未设置。 */
        public Integer softDays;
        /** 托槽天数；null = 未设置。 */
        public Integer trayDays;
        public int sort;
        public Brand(long id, String name, boolean softHard, Integer softDays,
                Integer trayDays, int sort) {
            this.id = id; this.name = name; this.softHard = softHard; this.softDays = softDays;
            this.trayDays = trayDays; this.sort = sort;
        }
        @Override public String toString() { return name; }
    }

    /** 内置兜底全集（软硬按 {@code Model.Settings.isSoftHardBrand} 判定）。 */
    public static List<Brand> builtin() {
        List<Brand> out = new ArrayList<>();
        for (int i = 0; i < BUILTIN.length; i++) {
            // An id of 0 marks a built-in entry. Day limits stay null because the built-ins carry
            // none.
            out.add(new Brand(0L, BUILTIN[i], Model.Settings.isSoftHardBrand(BUILTIN[i]),
                    null, null, i));
        }
        return out;
    }

    /** 解析正整数字段（数字或数字字符串）：缺省/null/非法/不在 [1,cap] → null。 */
    private static Integer posInt(JSONObject o, String key, int cap) {
        // The has/isNull check means both an absent key and a JSON null give null instead of
        // reaching the parse.
        if (!o.has(key) || o.isNull(key)) return null;
        int v;
        Object raw = o.opt(key);
        // Numeric values are truncated by intValue, so 7.9 becomes 7.
        if (raw instanceof Number) v = ((Number) raw).intValue();
        else {
            // String values are trimmed first, so " 14 " parses to 14. Non-numeric text gives
            // null.
            try { v = Integer.parseInt(String.valueOf(raw).trim()); }
            catch (NumberFormatException e) { return null; }
        }
        // With cap 364, 0 and 365 both give null, and 1 and 364 are kept.
        return v >= 1 && v <= cap ? v : null;
    }

    /**
     * 解析 brands_json 数组：取 name → 品牌（名超 30 字截断；softHard 接受布尔、数字或 "true"，
     * 缺省为 false；softDays ≤ 364、trayDays ≤ 365，越界省略）；按 (sort, id) 排序；
     * 丢非对象/名空/重名/「其他」。null 或空数组 → 空列表。
     */
    public static List<Brand> parse(JSONArray arr) {
        List<Brand> out = new ArrayList<>();
        if (arr == null) return out;
        Set<String> seen = new HashSet<>();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o == null) continue;
            // isNull is checked first so that a JSON null name counts as empty, not as text.
            String name = o.isNull("name") ? "" : o.optString("name", "").trim();
            // Duplicates are found on the truncated name, the one the library keeps. The first
            // occurrence wins, and "其他" never enters the library.
            if (name.length() > 30) name = name.substring(0, 30);
            if (name.isEmpty() || OTHER.equals(name) || !seen.add(name)) continue;
            Object soft = o.opt("softHard");
            // true, any non-zero number, or the exact text "true" gives true. A missing key gives
            // String.valueOf(null), which is "null", so it gives false, as does "TRUE".
            boolean softHard = soft instanceof Boolean ? (Boolean) soft
                    : (soft instanceof Number ? ((Number) soft).intValue() != 0
                    : "true".equals(String.valueOf(soft)));
            // id and sort default to 0 when absent.
            out.add(new Brand(o.optLong("id", 0), name, softHard, posInt(o, "softDays", 364),
                    posInt(o, "trayDays", 365), o.optInt("sort", 0)));
        }
        // Entries are ordered by ascending sort, and equal sorts by ascending id. For example,
        // sort 1 / id 9 comes before sort 1 / id 12, and both come before sort 2 / id 3.
        Collections.sort(out, new Comparator<Brand>() {
            @Override public int compare(Brand a, Brand b) {
                return a.sort != b.sort ? (a.sort < b.sort ? -1 : 1)
                        : Long.compare(a.id, b.id);
            }
        });
        return out;
    }

    /**
     * 从 brands_json 文本取库（{@link #parse} + 兜底）：缺/坏/空 → 内置兜底。
     */
    public static List<Brand> resolve(String brandsJson) {
        if (brandsJson != null && !brandsJson.trim().isEmpty()) {
            // Any parse failure, such as malformed text or a JSON object instead of an array, is
            // swallowed here and falls through to the built-ins.
            try {
                List<Brand> out = parse(new JSONArray(brandsJson));
                // An array whose entries are all dropped by parse also falls through to the
                // built-ins.
                if (!out.isEmpty()) return out;
            } catch (Exception ignore) { /* 兜底 */ }
        }
        return builtin();
    }

    /** 按 name（去空格）命中库内品牌；null / 空 / 未命中 → null。 */
    public static Brand find(List<Brand> brands, String name) {
        if (name == null) return null;
        String t = name.trim();
        if (t.isEmpty()) return null;
        // The match is exact and case-sensitive against names that parse already trimmed. brands
        // must be non-null.
        for (Brand b : brands) if (b.name.equals(t)) return b;
        return null;
    }

    /**
     * 品牌 → 是否软硬材质：库内命中用库值；未命中退 {@link Model.Settings#isSoftHardBrand}。
     */
    public static boolean softHardFor(List<Brand> brands, String name) {
        Brand b = find(brands, name);
        return b != null ? b.softHard : Model.Settings.isSoftHardBrand(name);
    }

    /**
     * 品牌 → softDays 天数：命中品牌且 softDays 在 [1, trayDays - 1] 内 → 用它；否则 0。
     */
    public static int softDaysFor(Brand b, int trayDays) {
        if (b == null || b.softDays == null) return 0;
        int d = b.softDays;
        // With trayDays 14, softDays 7 is returned and 14 gives 0. With trayDays of 1 or
        // less the result is always 0.
        return d >= 1 && d <= trayDays - 1 ? d : 0;
    }

}
