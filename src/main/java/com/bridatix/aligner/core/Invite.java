/*
 * Invite codes and the text of the points shop. A code is 6 ASCII letters or digits, kept in upper
 * case. parseCode finds a code in pasted text in the forms the app itself shares: the
 * "齿刻邀请码:CODE" tail or "邀请码 CODE" phrase, an invite link ending in /i/CODE, or the bare code.
 */
package com.bridatix.aligner.core;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** 邀请码与积分商城文案的纯逻辑（无 android 依赖，JVM 可测）。 */
public final class Invite {
    private Invite() {}

    // The code must not run on into further letters or digits, so "/i/ABCDEFG" is no match.
    private static final Pattern MARKED =
            Pattern.compile("邀请码[\\s\\u3000]*[:：]?[\\s\\u3000]*([A-Za-z0-9]{6})(?![A-Za-z0-9])");
    private static final Pattern LINK = Pattern.compile("/i/([A-Za-z0-9]{6})(?![A-Za-z0-9])");

    /** 规范化输入：去空白与连字符、转大写；null → ""。 */
    public static String normalize(String raw) {
        if (raw == null) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (!Character.isWhitespace(c) && c != '-' && c != '\u3000') sb.append(Character.toUpperCase(c));
        }
        return sb.toString();
    }

    /** 6 位大写字母或数字。 */
    public static boolean valid(String code) {
        return code != null && code.matches("[A-Z0-9]{6}");
    }

    /** 从粘贴文本中找邀请码：先找「邀请码」标记，再找 /i/ 链接，最后看整段是否就是一个码；找不到 → null。 */
    public static String parseCode(CharSequence text) {
        if (text == null) return null;
        String s = text.toString();
        Matcher m = MARKED.matcher(s);
        if (m.find()) return m.group(1).toUpperCase();
        m = LINK.matcher(s);
        if (m.find()) return m.group(1).toUpperCase();
        String code = normalize(s);
        return valid(code) ? code : null;
    }

    /** 库存标签：-1（未给出）→ ""，0 → 已兑完，其余 → 剩余 n 件。 */
    public static String stock(int stock) {
        return stock < 0 ? "" : stock == 0 ? "已兑完" : "剩余 " + stock + " 件";
    }

    /** 兑换单状态文字；cancelled / pending / shipped 之外都算已完成。 */
    public static String statusLabel(String status) {
        return "cancelled".equals(status) ? "已取消" : "pending".equals(status) ? "待处理"
                : "shipped".equals(status) ? "已发货" : "已完成";
    }

    /** 积分明细类型标题；未知类型 → 积分变动。 */
    public static String typeLabel(String type) {
        if (type == null) return "积分变动";
        switch (type) {
            case "checkin": return "每日签到";
            case "inviter": return "邀请好友奖励";
            case "invitee": return "受邀注册奖励";
            case "milestone": return "里程碑奖励";
            case "redeem": return "积分兑换";
            case "refund": return "兑换退回";
            case "admin": return "系统调整";
            default: return "积分变动";
        }
    }

    /** 带符号的积分数：正数加 +，其余原样。 */
    public static String delta(int delta) {
        return delta > 0 ? "+" + delta : String.valueOf(delta);
    }
}
