/*
 * Converts coordinates between WGS-84 and GCJ-02 inside a fixed latitude/longitude box, measures
 * great-circle distance and formats it for display, and parses candidate-place JSON. wgsToGcj is
 * the direct forward transform. gcjToWgs has no closed form, so it inverts the forward transform
 * by repeatedly calling wgsToGcj and correcting its guess. Parsed places are kept only if their
 * name is non-empty and Model.Settings.validCoord accepts their coordinates.
 */
package com.bridatix.aligner.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 位置/地理的纯逻辑（无 android 依赖，JVM 可测）：
 *   - GCJ-02 ↔ WGS-84 坐标换算（国外坐标原样返回）；
 *   - Haversine 球面距离 + 米/公里展示；
 *   - 候选地点 {name,address,lat,lng,distanceM} 数组的解析。
 */
public final class Geo {
    private Geo() {}

    // ── GCJ-02 ↔ WGS-84 ─────────────────

    private static final double semiMajorAxis = 6378245.0; // 长半轴

    private static final double eccentricitySq = 0.00669342162296594323; // 第一偏心率平方

    public static boolean outOfChina(double lat, double lng) {
        // The test is a simple rectangle in degrees. Points outside it pass through both
        // conversions unchanged.
        return lng < 72.004 || lng > 137.8347 || lat < 0.8293 || lat > 55.8271;
    }

    /**
     * Called with x as the longitude offset from 105 and y as the latitude offset from 35. The
     * result is the raw latitude offset that wgsToGcj later scales to degrees.
     */
    private static double tLat(double x, double y) {
        double r = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
        r += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        r += (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0;
        r += (160.0 * Math.sin(y / 12.0 * Math.PI) + 320.0 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
        return r;
    }

    /**
     * Takes the same offset arguments as tLat and gives the raw longitude offset.
     */
    private static double tLng(double x, double y) {
        double r = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
        r += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        r += (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0;
        r += (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
        return r;
    }

    /** WGS-84 → GCJ-02。[lat,lng]。 */
    public static double[] wgsToGcj(double lat, double lng) {
        if (outOfChina(lat, lng)) return new double[]{lat, lng};
        double dLat = tLat(lng - 105.0, lat - 35.0);
        double dLng = tLng(lng - 105.0, lat - 35.0);
        double radLat = lat / 180.0 * Math.PI;
        double magic = 1 - eccentricitySq * Math.sin(radLat) * Math.sin(radLat);
        double sqrtMagic = Math.sqrt(magic);
        // Converts the raw latitude offset to degrees using the meridian radius of curvature of
        // the ellipsoid, a(1-e²)/(1-e²sin²φ)^{3/2}.
        dLat = dLat * 180.0 / ((semiMajorAxis * (1 - eccentricitySq)) / (magic * sqrtMagic) * Math.PI);
        // The longitude offset uses the prime-vertical radius a/√(1-e²sin²φ) scaled by cos φ, the
        // radius of that latitude's parallel.
        dLng = dLng * 180.0 / (semiMajorAxis / sqrtMagic * Math.cos(radLat) * Math.PI);
        return new double[]{lat + dLat, lng + dLng};
    }

    /** GCJ-02 → WGS-84：迭代反解（至多 10 次，误差 < 1e-9 提前结束）。[lat,lng]。 */
    public static double[] gcjToWgs(double lat, double lng) {
        if (outOfChina(lat, lng)) return new double[]{lat, lng};
        // The GCJ point itself is the first guess for the WGS point.
        double wLat = lat, wLng = lng;
        for (int i = 0; i < 10; i++) {
            double[] towards = wgsToGcj(wLat, wLng);
            // This is how far the forward transform of the current guess misses the target.
            // Subtracting it moves the guess by that amount.
            double dLat = towards[0] - lat, dLng = towards[1] - lng;
            wLat -= dLat;
            wLng -= dLng;
            // The exit test comes after the correction is applied, so the last step is kept. After
            // 10 rounds the latest guess is returned whether or not it met the tolerance.
            if (Math.abs(dLat) < 1e-9 && Math.abs(dLng) < 1e-9) break;
        }
        return new double[]{wLat, wLng};
    }

    // ── 球面距离 + 展示 ─────────────────────────────────────────────────────

    /** Haversine 球面距离（米）。 */
    public static double distanceM(double lat1, double lng1, double lat2, double lng2) {
        // The mean Earth radius in metres, which suits a spherical Haversine model.
        final double R = 6371008.8;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        // Clamping to 1 keeps asin defined when rounding pushes √a slightly above 1 for nearly
        // antipodal points.
        return R * 2 * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    /** 展示米/公里（NaN/负 → ""；不足 1000 米取整到 10 米，至少 10 米）。 */
    public static String fmtDistance(double m) {
        if (Double.isNaN(m) || m < 0) return "";
        // 4 m rounds to 0 and is raised to "10 米". 463 m gives "460 米".
        if (m < 1000) return Math.max(10, Math.round(m / 10.0) * 10) + " 米";
        // 1234 m gives "1.2 公里". Locale.US keeps '.' as the decimal separator on any default
        // locale.
        if (m < 10_000) return String.format(Locale.US, "%.1f 公里", m / 1000.0);
        // From 10 km upward the value is rounded to whole kilometres, so 12600 m gives "13 公里".
        return Math.round(m / 1000.0) + " 公里";
    }

    /** 坐标格式化为 6 位小数。 */
    public static String formatSix(double value) {
        return String.format(Locale.US, "%.6f", value);
    }

    // ── 候选地点解析 ─

    /** 一个候选地点（name 非空 + lat/lng 合法才算有效）。 */
    public static class Place {
        public String name = "", address = "";
        public double lat = Double.NaN, lng = Double.NaN, distanceM = Double.NaN;

        public static Place fromJson(JSONObject o) {
            Place p = new Place();
            // isNull is checked so that a JSON null name or address becomes empty, not text.
            // Missing numbers default to NaN so they fail valid().
            p.name = o.isNull("name") ? "" : o.optString("name", "").trim();
            p.address = o.isNull("address") ? "" : o.optString("address", "").trim();
            p.lat = o.optDouble("lat", Double.NaN);
            p.lng = o.optDouble("lng", Double.NaN);
            p.distanceM = o.optDouble("distanceM", Double.NaN);
            return p;
        }

        public boolean valid() { return !name.isEmpty() && Model.Settings.validCoord(lat, lng); }
    }

    /** 地点数组 → 有效地点清单（丢不合法项；保持原顺序）。 */
    public static List<Place> parsePlaces(JSONArray arr) {
        List<Place> out = new ArrayList<>();
        if (arr == null) return out;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o == null) continue;
            Place p = Place.fromJson(o);
            // Invalid entries are dropped without error, and the others keep their array order.
            if (p.valid()) out.add(p);
        }
        return out;
    }
}
