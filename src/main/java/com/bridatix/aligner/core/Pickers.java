/*
 * Builds the value lists for wheel pickers and finds values in them. range produces evenly stepped
 * values and slots the current value in order when it is not already present. withFirst prepends a
 * preferred value, and indexOf and nearest find positions, all comparing within 1e-6. fmt renders
 * a value for display.
 */
package com.bridatix.aligner.core;

import java.util.ArrayList;
import java.util.List;

/**
 * 滚轮选择器共用的数值工具：档位序列 + 当前值并入 + 匹配/就近定位 + 整/小数格式化。
 */
public final class Pickers {
    private Pickers() {}

    /** min..max（含）按 step 的数值序列（四舍五入去浮点噪声）；current 不在档位则按序并入。 */
    public static double[] range(double min, double max, double step, double current) {
        List<Double> v = new ArrayList<>();
        // Example: min 1, max 3 and step 0.5 give n=4 and the values 1, 1.5, 2, 2.5, 3; a current
        // of 2.2 is inserted before 2.5. Rounding to three decimals removes accumulated float
        // error.
        int n = (int) Math.round((max - min) / step);
        for (int i = 0; i <= n; i++) v.add(Math.round((min + i * step) * 1000.0) / 1000.0);
        // A NaN current skips insertion; otherwise it goes before the first value that is not less
        // than it.
        if (!Double.isNaN(current) && indexOf(v, current) < 0) {
            int pos = 0;
            while (pos < v.size() && v.get(pos) < current) pos++;
            v.add(pos, current);
        }
        double[] a = new double[v.size()];
        for (int i = 0; i < a.length; i++) a[i] = v.get(i);
        return a;
    }

    /** 在档位前补入首选值；已存在则原样返回。 */
    public static double[] withFirst(double first, double[] base) {
        // Returns the same array instance when first is already present within 1e-6, otherwise a
        // new array one longer.
        for (double d : base) if (Math.abs(d - first) < 1e-6) return base;
        double[] a = new double[base.length + 1];
        a[0] = first;
        System.arraycopy(base, 0, a, 1, base.length);
        return a;
    }

    private static int indexOf(List<Double> v, double target) {
        for (int i = 0; i < v.size(); i++) if (Math.abs(v.get(i) - target) < 1e-6) return i;
        return -1;
    }

    /** 精确匹配档位下标；找不到返回 -1。 */
    public static int indexOf(double[] arr, double target) {
        for (int i = 0; i < arr.length; i++) if (Math.abs(arr[i] - target) < 1e-6) return i;
        return -1;
    }

    /** 定位用：目标不在档位时取最近一项。 */
    public static int nearest(double[] arr, double target) {
        // Ties keep the lower index, and an empty array returns 0.
        int best = 0;
        for (int i = 1; i < arr.length; i++)
            if (Math.abs(arr[i] - target) < Math.abs(arr[best] - target)) best = i;
        return best;
    }

    /** 整数干净显示（4.0→"4"），半值保留（3.5→"3.5"）。 */
    public static String fmt(double d) {
        // 4.0 prints as "4" through the long cast; any other value uses Double's own text.
        return (d == Math.floor(d)) ? String.valueOf((long) d) : String.valueOf(d);
    }
}
