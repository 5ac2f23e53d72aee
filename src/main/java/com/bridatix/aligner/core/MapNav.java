/*
 * Decides whether the app offers navigation to the hospital: a map app can route to valid
 * coordinates or search a written address, so either one is enough.
 */
package com.bridatix.aligner.core;

/** 导航到医院的纯逻辑（无 android 依赖，JVM 可测）。 */
public final class MapNav {
    private MapNav() {}

    /** 有合法坐标或非空地址 → 可导航。 */
    public static boolean canNavigate(String address, double lat, double lng) {
        return Model.Settings.validCoord(lat, lng) || (address != null && !address.trim().isEmpty());
    }
}
