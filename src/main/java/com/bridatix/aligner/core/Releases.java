/*
 * Reads a JSON array of release records into a newest-first list and formats their fields for
 * display. parse(String) guards the raw text and hands the array to parse(JSONArray), which drops
 * invalid entries. date(), lines() and badge() then turn one Release into its date text, its note
 * lines and a marker relative to a running versionCode.
 */
package com.bridatix.aligner.core;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Releases {
    public static final String KV = "releases_json";
    private Releases() {}

    public static class Release {
        public int versionCode;
        public String versionName;
        public String notes;
        public long createdAt;
        public boolean force;
    }

    public static List<Release> parse(JSONArray arr) {
        List<Release> out = new ArrayList<Release>();
        if (arr == null) return out;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o == null) continue;
            int code = o.optInt("versionCode", 0);
            // The isNull check keeps a JSON null from ever becoming text. A missing, null or blank
            // versionName, or a versionCode of 0 or below, drops the entry.
            String name = o.isNull("versionName") ? "" : o.optString("versionName", "").trim();
            if (code <= 0 || name.length() == 0) continue;
            Release r = new Release();
            r.versionCode = code;
            r.versionName = name;
            r.notes = o.isNull("notes") ? "" : o.optString("notes", "");
            r.createdAt = o.optLong("createdAt", 0);
            r.force = o.optBoolean("force", false);
            out.add(r);
        }
        // Sorts by versionCode, highest first; Collections.sort is stable, so equal codes keep
        // their array order. Example: codes 3, 5, 4 become 5, 4, 3.
        Collections.sort(out, new Comparator<Release>() {
            @Override
            public int compare(Release a, Release b) {
                return b.versionCode < a.versionCode ? -1 : (b.versionCode == a.versionCode ? 0 : 1);
            }
        });
        return out;
    }

    public static List<Release> parse(String json) {
        if (json == null || json.length() == 0) return new ArrayList<Release>();
        // Malformed JSON yields an empty list, so neither overload returns null.
        try { return parse(new JSONArray(json)); }
        catch (Exception e) { return new ArrayList<Release>(); }
    }

    public static String date(long ms) {
        if (ms <= 0) return "";
        // A fresh formatter per call means no SimpleDateFormat state is shared between threads.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
        return f.format(new Date(ms));
    }

    public static List<String> lines(String notes) {
        List<String> out = new ArrayList<String>();
        if (notes == null) return out;
        // Removing \r first makes CRLF text split the same as plain \n; lines that are blank after
        // trimming are skipped.
        String[] parts = notes.replace("\r", "").split("\n");
        for (String p : parts) {
            String t = p.trim();
            if (t.length() > 0) out.add(t);
        }
        return out;
    }

    public static String badge(Release r, int current) {
        if (r.versionCode == current) return "current";
        if (r.versionCode > current) return "new";
        return "";
    }
}
