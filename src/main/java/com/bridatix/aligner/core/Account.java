/*
 * Validates phone-or-email login input and six-digit verification codes, normalises the value sent
 * for login, builds masked phone and email labels, and computes the resend cooldown. Everything is
 * static and stateless. loginError and loginValue both pick email or phone by whether the trimmed
 * input contains '@', so the submitted value takes the same form that was validated. The masking
 * helpers turn null or the literal text "null" into "", which lets maskedLabel and profileLine
 * move on to the next field.
 */
package com.bridatix.aligner.core;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * 手机/邮箱登录的纯逻辑（无 android 依赖，JVM 可测）—— 账号校验、验证码校验、脱敏展示、重发冷却。
 *
 * 规则：
 *  - 账号只允许「1 开头 11 位手机号」或「邮箱」；
 *  - 验证码 6 位数字；
 *  - 重发冷却剩余秒数钳到 [0,total]。
 */
public final class Account {
    private Account() {}

    /**
     * The pattern needs a local part, '@', a domain with at least one dot, and a final label of
     * two or more letters. validEmail lowercases the input before matching.
     */
    private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+\\-]+@[A-Za-z0-9.\\-]+\\.[A-Za-z]{2,}$");

    /** 邮箱规范化：去空格 + 小写；null → ""。 */
    public static String normEmail(String email) {
        return email == null ? "" : email.trim().toLowerCase(Locale.ROOT);
    }

    /** 邮箱格式校验（规范化后至多 128 字符）。 */
    public static boolean validEmail(String email) {
        String v = normEmail(email);
        // The length cap is checked on the trimmed, lowercased value before the regex runs.
        return v.length() <= 128 && EMAIL.matcher(v).matches();
    }

    /** 手机号校验：1 开头 11 位。 */
    public static boolean validPhone(String phone) {
        // Surrounding spaces are allowed because the input is trimmed before matching, and
        // loginValue trims the same way.
        return phone != null && phone.trim().matches("1\\d{10}");
    }

    /**
     * 登录账号校验：含 '@' 则按邮箱，否则按手机号。合法返 null，否则中文原因。
     * 两种错误只会触一种，单返回够用。
     */
    public static String loginError(String raw) {
        String v = raw == null ? "" : raw.trim();
        if (v.isEmpty()) return "请输入手机号或邮箱";
        // Any '@' commits the input to the email check, so "138@x" gets the email message, not the
        // phone message.
        if (v.indexOf('@') >= 0) return validEmail(v) ? null : "请输入正确的邮箱地址";
        return validPhone(v) ? null : "请输入正确的 11 位手机号或邮箱";
    }

    /** 提交给后端的登录值：邮箱规范化，手机号去空格。 */
    public static String loginValue(String raw) {
        String v = raw == null ? "" : raw.trim();
        if (v.indexOf('@') >= 0) {
            return normEmail(v);
        }
        return v;
    }

    /** 验证码格式校验：6 位数字。 */
    public static boolean validCode(String code) {
        return code != null && code.trim().matches("\\d{6}");
    }

    /**
     * 手机号脱敏展示（保留前 3 位与后 4 位，中间 ****）：
     *  - 非 11 位纯数字原样返回；null/"null" → ""。
     */
    public static String maskPhone(String phone) {
        if (phone == null || "null".equals(phone)) return "";
        if (!phone.matches("\\d{11}")) return phone;
        // For example, "13812345678" becomes "138****5678": the first 3 characters, then the
        // characters from index 7 (the last 4).
        return phone.substring(0, 3) + "****" + phone.substring(7);
    }

    /**
     * 邮箱脱敏展示（ad***@gmail.com）：
     *  - 本地部分保留前 2 位 + "***"，域名原样；本地长度 ≤ 2 只保留首 1 位；
     *  - 无 '@' 或 '@' 居首原样返回；null/"null" → ""。
     */
    public static String maskEmail(String email) {
        if (email == null || "null".equals(email)) return "";
        int at = email.indexOf('@');
        // A result of -1 (no '@') or 0 (empty local part) returns the input unchanged. This also
        // keeps substring(0, 1) below from running on an empty string.
        if (at <= 0) return email;
        String local = email.substring(0, at);
        String keep = local.length() <= 2 ? local.substring(0, 1) : local.substring(0, 2);
        return keep + "***" + email.substring(at);
    }

    /** 优先展示脱敏手机号，无则脱敏邮箱，都无返回 ""。 */
    public static String maskedLabel(String phone, String email) {
        String p = maskPhone(phone);
        return p.isEmpty() ? maskEmail(email) : p;
    }

    /**
     * 「我的」页顶部一行资料展示：脱敏手机号 · 方案摘要。
     *  - 两者都有时用 " · " 连接；只有其一则只展示它；都无返回 ""；
     *  - 方案摘要 null/"null" 视为空。
     */
    public static String profileLine(String phone, String planSummary) {
        String label = maskPhone(phone);
        String summary = planSummary == null || "null".equals(planSummary) ? "" : planSummary;
        // Only the phone is used here, never an email, so an email-only account gets just the
        // summary.
        if (label.isEmpty() || summary.isEmpty()) return label.isEmpty() ? summary : label;
        return label + " · " + summary;
    }

    /** 重发冷却剩余秒数：total 减已过秒数 (now-sentAt)/1000，钳到 [0,total]；未发送过（sentAt ≤ 0）→ 0。 */
    public static int cooldownLeft(long sentAtMs, long nowMs, int totalSec) {
        if (sentAtMs <= 0) return 0;
        // Integer division truncates elapsed time. With total 60, sent at 1000 ms and now at 16500
        // ms, 15 s have passed, so 45 are left.
        long left = (long) totalSec - (nowMs - sentAtMs) / 1000L;
        // If now is earlier than sentAt, left would exceed total, so Math.min clamps it back to
        // totalSec.
        return left > 0 ? (int) Math.min(left, totalSec) : 0;
    }
}
