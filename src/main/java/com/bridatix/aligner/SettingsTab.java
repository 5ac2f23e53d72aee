/*
 * Builds the "我的" (Me) tab from a Model.Snapshot and provides the bottom sheets and menus that its
 * rows open. build() fills the given container top to bottom: a profile card with sync status, a
 * tray-plan summary, an invite banner, a common-features list, a settings list and a footer. The
 * sheets validate their input, then write a copy of Model.Settings through a.repo.saveSettings or
 * call the activity or the sync manager. Menus created by menu() are remembered in lastMenu, so
 * that close() can dismiss the menu before running the chosen item's action. Server calls go
 * through a.sync.run, and its callbacks re-enable the buttons and show any error text as a toast.
 */
package com.bridatix.aligner;

import android.app.DatePickerDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.bridatix.aligner.core.Account;
import com.bridatix.aligner.core.Api;
import com.bridatix.aligner.core.Brands;
import com.bridatix.aligner.core.Migration;
import com.bridatix.aligner.core.Milestones;
import com.bridatix.aligner.core.Model;
import com.bridatix.aligner.core.Pickers;
import com.bridatix.aligner.core.T;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;

/** "我的" 标签页。 */
final class SettingsTab {

    /**
     * Every member is static, so the constructor is private and the class is never instantiated.
     */
    private SettingsTab() {}

    /**
     * The sheet most recently shown by menu(). close() dismisses it before running a row's action,
     * so only one menu is tracked at a time and a newer menu replaces the older reference.
     */
    private static Ui.Sheet lastMenu;

    /**
     * Checks run in a fixed priority: logged out, server maintenance, sync in progress, last
     * error, never synced, then time since the last sync. The returned text's prefixes ("同步失败",
     * "已同步") are also matched by build() to pick the pill colour, so both must change together.
     */
    static String syncLabel(MainActivity a) {
        SyncManager s = a.sync;
        if (!s.isLoggedIn()) return "未登录，数据只保存在本机";
        if (Api.maintenance.active()) {
            // During maintenance the count of records still waiting to upload is appended only
            // when it is above zero.
            int p = a.repo.pendingCount();
            return "服务器维护中，维护结束后自动同步" + (p > 0 ? " · " + p + " 条待上传" : "");
        }
        if (s.isRunning()) return "正在同步…";
        String err = s.lastError();
        if (err != null && !err.isEmpty()) return "同步失败：" + err;
        long t = s.lastSyncAt();
        if (t == 0) return "尚未同步";
        // Elapsed whole minutes since lastSyncAt, truncated by integer division. For example, 119
        // seconds gives 1, and a timestamp in the future gives a negative value.
        long min = (System.currentTimeMillis() - t) / T.MIN;
        int p = a.repo.pendingCount();
        // Under 1 minute (including negative values) reads "刚刚" and 1–59 minutes reads "N 分钟前".
        // Sixty minutes or more switches to the absolute month-day and hour-minute of the sync.
        String when = min < 1 ? "刚刚" : min < 60 ? min + " 分钟前"
                : T.md(t) + " " + T.hm(t);
        return "已同步 · " + when + (p > 0 ? " · " + p + " 条待上传" : "");
    }

    /** 手机号脱敏：11 位数字只留前 3 位和后 4 位（其他格式原样返回）。 */
    static String maskPhone(String p) {
        if (p == null) return "";
        // Only strings of exactly eleven digits are masked: the first three and the last four
        // characters are kept and the middle four become asterisks. Anything else, including
        // numbers with a country prefix or spaces, passes through unchanged.
        if (p.matches("\\d{11}")) return p.substring(0, 3) + "****" + p.substring(7);
        return p;
    }

    /**
     * Appends every section of the tab to box in display order. The logged-in state is read once
     * at the start, so every branch below uses the same value even if the session changes
     * mid-build.
     */
    static void build(MainActivity a, Model.Snapshot s, LinearLayout box) {
        final MainActivity activity = a;
        boolean loggedIn = a.sync.isLoggedIn();
        long now = System.currentTimeMillis();

        // ── 头部资料卡：头像 + 昵称 + 手机号 + 同步状态胶囊 ──
        LinearLayout hero = Ui.card(a, box);
        LinearLayout top = Ui.hbox(a);
        // The avatar is built for the current login state. When logged in, it and the whole hero
        // card both open the profile page.
        ImageView av = ProfileView.avatarView(a, 60, loggedIn);
        Ui.shadow(av, 4, 0xFF1677FF);
        top.addView(av, new LinearLayout.LayoutParams(
                Ui.dp(a,60), Ui.dp(a,60)));
        if (loggedIn) {
            // Fetches the avatar asynchronously. The callback re-renders only if activity.tab is
            // still 4 when it fires, so a fetch that finishes after the user switches tabs does
            // not redraw the page.
            Avatar.fetch(a, new Runnable() { public void run() {
                if (activity.tab == 4) activity.render();
            }});
            // 头像和整张卡都可点，直达资料页
            View.OnClickListener profile = new View.OnClickListener() {
                @Override public void onClick(View v) { activity.openProfile(); }
            };
            av.setOnClickListener(profile);
            hero.setOnClickListener(profile);
        }

        LinearLayout info = Ui.vbox(a);
        LinearLayout.LayoutParams ip = Ui.weight(1);
        ip.leftMargin = Ui.dp(a,14);
        if (loggedIn) {
            // The user JSON comes from the sync manager. optString defaults keep missing fields
            // from throwing.
            org.json.JSONObject u = a.sync.user();
            String nick = u.optString("nickname", "");
            // An empty nickname, or the literal string "null" (which can come back from JSON nulls
            // converted to text), is replaced by a generic default name.
            if (nick.isEmpty() || "null".equals(nick)) nick = "牙套用户";
            // 昵称整行可点，直达资料页（同头像）
            LinearLayout nickRow = Ui.hbox(a);
            TextView name = Ui.text(a, nick, 20, 0xFF111827, true);
            name.setSingleLine(true); name.setEllipsize(TextUtils.TruncateAt.END);
            nickRow.addView(name, Ui.wrap());
            ImageView pencil = Ui.icon(a, R.drawable.ic_edit, 0xFF9CA3AF, 18);
            LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(
                    Ui.dp(a,18), Ui.dp(a,18));
            pp.leftMargin = Ui.dp(a,6); nickRow.addView(pencil, pp);
            nickRow.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { activity.openProfile(); }
            });
            info.addView(nickRow);

            String phone = u.optString("phone", "");
            // If no phone is stored, the account's numeric id is shown instead. Otherwise the
            // phone is masked by Account.maskPhone, not by this class's own maskPhone.
            TextView ph = Ui.text(a, phone.isEmpty() ? "账号 ID " + u.optLong("id")
                    : Account.maskPhone(phone), 14, 0xFF6B7280, false);
            ph.setSingleLine(true); ph.setEllipsize(TextUtils.TruncateAt.END);
            ph.setPadding(0, Ui.dp(a,3), 0, Ui.dp(a,6));
            info.addView(ph);

            String syncText = syncLabel(a);
            // The pill style is chosen by the label's prefix: a failure prefix gives BAD, a synced
            // prefix gives ON, and every other state (running, maintenance, never synced) gives
            // INFO.
            TextView st = Ui.pill(a, syncText,
                    syncText.startsWith("同步失败") ? Ui.Pill.BAD
                  : syncText.startsWith("已同步") ? Ui.Pill.ON : Ui.Pill.INFO);
            st.setEllipsize(TextUtils.TruncateAt.END);
            info.addView(st);
            // The pill is kept on the activity as syncText, which lets the activity reach this
            // view after the build.
            a.syncText = st;
            top.addView(info, ip);
        } else {
            info.addView(Ui.text(a, "未登录", 20, 0xFF111827, true));
            TextView desc = Ui.text(a, "登录后数据自动备份到云端，换手机也不会丢", 13, 0xFF6B7280, false);
            desc.setPadding(0, Ui.dp(a,4), 0, 0); info.addView(desc);
            top.addView(info, ip);
            Button go = Ui.button(a, "登录", Ui.Style.PRIMARY, true);
            go.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { activity.showAuth(null, true); }
            });
            LinearLayout.LayoutParams bp = Ui.wrap();
            bp.leftMargin = Ui.dp(a,8); top.addView(go, bp);
        }
        hero.addView(top, Ui.matchW());

        // ── 当前牙套矫正摘要 ──
        Model.Settings st = s.settings;
        // The current tray number and start are captured here for the row click handlers below.
        Model.Tray cur = s.currentTray();
        int curNo = cur.no;
        long firstDay = Long.MAX_VALUE;
        // The first wear day is the earliest start-of-day among the trays of the current phase.
        // For example, trays starting on the 3rd and the 10th give the 3rd.
        for (Model.Tray t : s.phaseTrays()) firstDay = Math.min(firstDay, T.startOfDay(t.startAt));
        // With no phase trays the loop leaves the sentinel MAX_VALUE, so the current tray's start
        // day is used instead.
        if (firstDay == Long.MAX_VALUE) firstDay = T.startOfDay(cur.startAt);
        // A stored phase of 0 or less is shown as phase 1.
        int phase = Math.max(1, st.phase);

        List<View> teeth = new ArrayList<>();
        // Summary line for the plan. The brand falls back to a "not set" label, and the soft-film
        // part is appended only when softHardOn() is true.
        String sub = (st.brand.length() > 0 ? st.brand + " · " : "未设置品牌 · ")
                + "共 " + st.totalTrays + " 副 · 每副 " + st.trayDays + " 天 · " + st.changeHour + " 点提醒"
                + (st.softHardOn() ? " · 软膜 " + st.effSoftDays() + " 天" : "");
        teeth.add(Ui.iconRow(a, R.drawable.ic_tooth, 5,
                "品牌与矫正计划", sub, null, new View.OnClickListener() {
            @Override public void onClick(View v) { traySheet(activity, st, curNo); }
        }));
        teeth.add(Ui.iconRow(a, R.drawable.ic_sync, 0,
                "当前牙套", "第 " + curNo + " 副 · " + T.ymd(T.startOfDay(cur.startAt)) + " 开始佩戴", null, new View.OnClickListener() {
            @Override public void onClick(View v) { TrayTab.editCurrent(activity, cur); }
        }));
        // A final copy is needed because firstDay is reassigned above and so cannot be captured by
        // the anonymous listener.
        long finalFirstDay = firstDay;
        teeth.add(Ui.iconRow(a, R.drawable.ic_calendar, 1,
                "初次佩戴日期", T.ymd(firstDay)
                + (phase > 1 ? " · 第 " + phase + " 阶段第 1 副" : " · 第 1 副开始佩戴"),
                null, new View.OnClickListener() {
            @Override public void onClick(View v) { firstDayPicker(activity, finalFirstDay, phase); }
        }));
        box.addView(Ui.section(a, "牙套设置", null));
        Ui.addRows(Ui.listCard(a, box), teeth);

        // ── 邀请好友横幅 ──
        Ui.Banner inv = Ui.banner(a, 0.52f, R.drawable.banner_invite, 0.50f);
        box.addView(inv.view);
        inv.overlay.setPadding(Ui.dp(a,18), Ui.dp(a,14),
                Ui.dp(a,4), Ui.dp(a,14));
        TextView ih = Ui.text(a, "邀请好友 · 一起变美", 17, 0xFF111827, true);
        // 单行显示，放不下时自动缩小字号。
        ih.setMaxLines(1);
        // Auto-size is configured from 12 to 17 sp in steps of 1, so the headline shrinks instead of
        // wrapping.
        ih.setAutoSizeTextTypeUniformWithConfiguration(12, 17, 1, TypedValue.COMPLEX_UNIT_SP);
        inv.overlay.addView(ih, Ui.matchW());
        // 没有奖励配置时用默认文案；r[2] 为 0 时不提积分，否则写出好友与自己各得多少积分。
        int[] r = a.inviteRewards();
        TextView isub = Ui.text(a, r == null
                ? "每邀请 1 位好友\n得 100 积分"
                : (r[2] == 0
                        ? "邀请好友一起记录\n矫正路上不孤单"
                        : "好友注册得 " + r[1] + " 积分\n你得 " + r[0] + " 积分"),
                13, 0xFF4B5563, false);
        isub.setLineSpacing(0, 1.25f);
        isub.setMaxLines(2);  // 最多两行，放不下时缩小字号
        isub.setAutoSizeTextTypeUniformWithConfiguration(10, 13, 1, TypedValue.COMPLEX_UNIT_SP);
        isub.setPadding(0, Ui.dp(a,5), 0, 0);
        inv.overlay.addView(isub, Ui.matchW());
        // Invite statistics are looked up only when logged in. A null result, whether logged out
        // or not loaded yet, simply omits the stats line.
        org.json.JSONObject ii = loggedIn ? a.inviteInfo() : null;
        if (ii != null) {
            TextView istat = Ui.text(a, "已邀请 " + ii.optInt("invitedCount", 0) + " 人 · 积分 " + ii.optInt("points", 0),
                    12, 0xFF1677FF, true);
            istat.setMaxLines(1);
            istat.setAutoSizeTextTypeUniformWithConfiguration(9, 12, 1, TypedValue.COMPLEX_UNIT_SP);  // 积分大时缩字号保证单行
            istat.setPadding(0, Ui.dp(a,4), 0, 0);
            inv.overlay.addView(istat, Ui.matchW());
        }
        Button iv = Ui.iconButtonText(a, "邀请好友", R.drawable.ic_gift, Ui.Style.PRIMARY, true);
        iv.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { a.openInvite(InviteView.PAGE_INVITE); }
        });
        LinearLayout.LayoutParams ibp = Ui.wrap();
        ibp.topMargin = Ui.dp(a,10);
        inv.overlay.addView(iv, ibp);
        inv.view.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { a.openInvite(InviteView.PAGE_INVITE); }
        });
        // Asks the activity to refresh invite info after the banner is built, so the values shown
        // here are whatever was cached at build time.
        if (loggedIn) a.refreshInviteInfo();

        // ── 常用功能：佩戴设置、我的医院与复诊、矫正相册、纪念卡、积分商城 ──
        List<View> common = new ArrayList<>();
        String runSub = "目标 " + T.fmtHours(st.goalHours) + " 小时"
                + " · 摘下 " + st.offRemindMin + " 分钟提醒";
        common.add(Ui.iconRow(a, R.drawable.ic_target, 0,
                "佩戴设置", runSub, null, new View.OnClickListener() {
            @Override public void onClick(View v) { wearSheet(activity, st); }
        }));
        common.add(Ui.iconRow(a, R.drawable.ic_hospital, 1,
                "我的医院与复诊",
                st.hospitalName.isEmpty() ? "绑定医院 · 复诊安排 · 就诊医院导航"
                        : st.hospitalName + " · 复诊安排",
                null, new View.OnClickListener() {
            @Override public void onClick(View v) { activity.openMyHospital(); }
        }));
        common.add(Ui.iconRow(a, R.drawable.ic_camera, 2,
                "矫正相册", "记录每副牙套的变化，前后对比", null, new View.OnClickListener() {
            @Override public void onClick(View v) { activity.openAlbum(); }
        }));
        // The milestone count falls back to an empty string, which selects the generic subtitle
        // below.
        String milestoneSub = "";
        try {
            // The milestones' cached last result is preferred, and result() is called only when
            // last is null.
            Milestones.Result mr = activity.milestones().last != null
                    ? activity.milestones().last : activity.milestones().result();
            Milestones.Ledger ledger = activity.milestones().ledger();
            int cnt = 0;
            for (Milestones.M p : mr.items)
                if (p.unlocked || ledger.get(p.key, p.phase) != null) cnt++;
            milestoneSub = cnt + "/" + mr.items.size();
        } catch (RuntimeException ignored) { }
        common.add(Ui.iconRow(a, R.drawable.ic_sparkle, 3,
                "纪念卡",
                milestoneSub.isEmpty() ? "每个里程碑都值得纪念"
                        : "已解锁 " + milestoneSub,
                null, new View.OnClickListener() {
            @Override public void onClick(View v) { activity.openMilestones(); }
        }));
        common.add(Ui.iconRow(a, R.drawable.ic_gift, 4,
                "积分商城", "签到、邀请赚积分，兑换好礼", null, new View.OnClickListener() {
            @Override public void onClick(View v) { activity.openInvite(InviteView.PAGE_SHOP); }
        }));
        box.addView(Ui.section(a, "常用功能", null));
        Ui.addRows(Ui.listCard(a, box), common);

        // ── 设置：登录、通知、数据、账号、关于 ──
        List<View> app = new ArrayList<>();
        // The login row is added only when logged out. The account row further down is added only
        // when logged in.
        if (!loggedIn)
            app.add(Ui.iconRow(a, R.drawable.ic_user, 0,
                    "登录 / 注册", "开启云端备份与多设备同步", null, new View.OnClickListener() {
                @Override public void onClick(View v) { activity.showAuth(null, true); }
            }));
        // canExactAlarm() decides both the subtitle and whether an "去开启" pill is attached as the
        // row's trailing view.
        app.add(Ui.iconRow(a, R.drawable.ic_bell, 4,
                "提醒与通知", activity.canExactAlarm() ? "测试通知 · 收不到提醒怎么办"
                        : "需要允许准时提醒（闹钟权限）",
                activity.canExactAlarm() ? null : Ui.pill(a, "去开启", Ui.Pill.OFF),
                new View.OnClickListener() {
            @Override public void onClick(View v) { notifySheet(activity); }
        }));
        app.add(Ui.iconRow(a, R.drawable.ic_cloud, 0,
                "数据与备份", loggedIn ? "同步 · 导出 · 导入 · 清空" : "导出 · 导入 · 清空",
                null, new View.OnClickListener() {
            @Override public void onClick(View v) { dataSheet(activity); }
        }));
        if (loggedIn)
            app.add(Ui.iconRow(a, R.drawable.ic_lock, 1,
                    "账号与安全", "个人资料 · 修改密码 · 注销 · 退出登录", null, new View.OnClickListener() {
                @Override public void onClick(View v) { accountSheet(activity); }
            }));
        // When a.updateState equals 2, the subtitle shows latestVersion and the row gets the
        // updateBadge. Any other state shows the installed version and the menu's contents.
        String aboutSub = a.updateState == 2
                        ? "发现新版本 v" + a.latestVersion
                        : "v" + a.versionName() + " · 检查更新 · 更新日志 · 隐私协议";
        app.add(Ui.iconRow(a, R.drawable.ic_info, 2,
                "关于齿刻", aboutSub,
                a.updateState == 2 ? updateBadge(a) : null,
                new View.OnClickListener() {
            @Override public void onClick(View v) { aboutMenu(activity); }
        }));
        box.addView(Ui.section(a, "设置", null));
        Ui.addRows(Ui.listCard(a, box), app);

        // ── 页脚：LOGO + 版权与版本 + 数据保存提示（放在「设置」分组下方） ──
        LinearLayout foot = Ui.hbox(a); foot.setGravity(Gravity.CENTER);
        foot.setPadding(0, Ui.dp(a,10), 0, Ui.dp(a,8));
        ImageView mark = Ui.image(a, R.drawable.logo_small, Ui.dp(a,20));
        mark.setScaleType(ImageView.ScaleType.FIT_CENTER);
        foot.addView(mark, new LinearLayout.LayoutParams(
                Ui.dp(a,20), Ui.dp(a,20)));
        // The footer repeats the installed version name next to the small logo.
        TextView copy = Ui.text(a, "© 2026 齿刻 · v" + a.versionName(), 13, 0xFF9CA3AF, false);
        copy.setPadding(Ui.dp(a,8), 0, 0, 0); foot.addView(copy);
        box.addView(foot, Ui.matchW());
        // The note under the footer follows loggedIn as read at the start of build(), not a fresh
        // check.
        TextView fnote = Ui.text(a,
                loggedIn ? "数据已云端备份" : "数据只保存在本机", 12, 0xFF9CA3AF, false);
        fnote.setGravity(Gravity.CENTER); box.addView(fnote, Ui.matchW());
    }

    // ── 底部菜单：数据与备份、账号与安全、关于各用一个 ──

    private static void menu(MainActivity a, String title, List<View> rows) {
        // Builds a titled sheet from the given rows plus a close button, shows it, and only then
        // records it in lastMenu for close() to use.
        final Ui.Sheet sheet = Ui.sheet(a, title);
        Ui.addRows(sheet.body, rows);
        sheet.addButton("关闭", Ui.Style.GHOST, new Runnable() {
            @Override public void run() { sheet.dismiss(); }
        });
        Ui.show(sheet);
        lastMenu = sheet;
    }

    /** 点菜单项：先收起菜单，再执行动作。 */
    private static View.OnClickListener close(final Runnable action) {
        // Wraps an action so that a tap first dismisses lastMenu and then runs it. Any sheet or
        // dialog the action opens therefore appears after the menu is gone.
        return new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (lastMenu != null) lastMenu.dismiss();
                action.run();
            }
        };
    }

    /**
     * The immediate-sync row exists only while logged in. The export, import and clear rows are
     * always present.
     */
    static void dataSheet(final MainActivity a) {
        List<View> rows = new ArrayList<>();
        if (a.sync.isLoggedIn())
            rows.add(Ui.iconRow(a, R.drawable.ic_cloud, 0, "立即同步",
                    "把本机记录和云端合并", null, close(new Runnable() {
                public void run() {
                    Ui.toast(a, "正在同步…");
                    // The completion callback toasts either success or the error text and
                    // re-renders the whole page to refresh the sync pill and counts.
                    a.sync.syncNow(new SyncManager.Callback() {
                        @Override public void done(String err) {
                            Ui.toast(a, err == null ? "同步完成" : MainActivity.errText("同步失败：", err));
                            a.render();
                        }
                    });
                    // Runs right after syncNow is started, not when it finishes, so the activity
                    // can show the running state at once.
                    a.onSyncStateChanged();
                }
            })));
        rows.add(Ui.iconRow(a, R.drawable.ic_upload, 1, "导出备份",
                "复制或分享一份完整备份", null, close(new Runnable() {
            public void run() { exportBackup(a); }
        })));
        rows.add(Ui.iconRow(a, R.drawable.ic_download, 2, "导入备份",
                "从之前导出的内容恢复", null, close(new Runnable() {
            public void run() { importBackup(a); }
        })));
        rows.add(Ui.iconRow(a, R.drawable.ic_trash, 3, "清空数据",
                "删除所有记录，无法恢复", null, close(new Runnable() {
            public void run() {
                // Clearing requires a second confirmation. When logged in, the warning text also
                // says the cloud copy will be cleared.
                Ui.confirm(a, "清空所有数据？",
                        "所有佩戴记录、牙套进度和复诊都会被删除，无法恢复。"
                                + (a.sync.isLoggedIn() ? "云端数据也会一起清空。" : ""),
                        "清空", Ui.Style.DANGER, new Runnable() {
                    public void run() { a.repo.clearAll(); Ui.toast(a, "已清空"); }
                });
            }
        })));
        menu(a, "数据与备份", rows);
    }

    /**
     * Every row goes through close(), so the account menu is dismissed before a profile page,
     * password sheet or confirmation appears.
     */
    static void accountSheet(final MainActivity a) {
        List<View> rows = new ArrayList<>();
        rows.add(Ui.iconRow(a, R.drawable.ic_user, 0,
                "个人资料", "头像 · 昵称 · 手机号 · 邮箱", null, close(new Runnable() {
            public void run() { a.openProfile(); }
        })));
        rows.add(Ui.iconRow(a, R.drawable.ic_lock, 4,
                "修改密码", "定期更换更安全", null, close(new Runnable() {
            public void run() { changePassword(a); }
        })));
        rows.add(Ui.iconRow(a, R.drawable.ic_logout, 2,
                "退出登录", "退出前会先同步到云端", null, close(new Runnable() {
            public void run() {
                // Logout asks for confirmation first. a.logout() runs only from the confirm
                // button.
                Ui.confirm(a, "退出登录？",
                        "退出前会先把数据同步到云端，本机数据随后清除。"
                                + "下次登录会自动恢复。",
                        "退出", Ui.Style.DANGER, new Runnable() {
                    public void run() { a.logout(); }
                });
            }
        })));
        rows.add(Ui.iconRow(a, R.drawable.ic_trash, 3,
                "注销账号", "永久删除账号和云端全部数据", null, close(new Runnable() {
            public void run() { deleteAccount(a); }
        })));
        menu(a, "账号与安全", rows);
    }

    /**
     * The update row reuses the same updateState == 2 test as the main list so both show the badge
     * together. Tapping it calls checkUpdate(true).
     */
    static void aboutMenu(final MainActivity a) {
        List<View> rows = new ArrayList<>();
        rows.add(Ui.iconRow(a, R.drawable.ic_sync, 0,
                "检查更新",
                a.updateState == 2
                        ? "发现新版本 v" + a.latestVersion : "当前版本 v" + a.versionName(),
                a.updateState == 2 ? updateBadge(a) : null,
                close(new Runnable() {
            public void run() { a.checkUpdate(true); }
        })));
        rows.add(Ui.iconRow(a, R.drawable.ic_clock, 1,
                "更新日志", "查看历次更新", null, close(new Runnable() {
            public void run() { a.openTimeline(); }
        })));
        rows.add(Ui.iconRow(a, R.drawable.ic_lock, 5,
                "隐私与协议", "用户协议 · 隐私政策 · 撤回同意", null, close(new Runnable() {
            public void run() { privacySheet(a); }
        })));
        rows.add(Ui.iconRow(a, R.drawable.ic_info, 2,
                "关于齿刻", "版本信息与联系方式", null, close(new Runnable() {
            public void run() { aboutSheet(a); }
        })));
        menu(a, "关于齿刻", rows);
    }

    // ── 各类设置表单（底部滑出）────────────────

    static void wearSheet(final MainActivity a, final Model.Settings st) {
        // Edits only the daily wear goal and the off-reminder delay, starting from the given
        // settings.
        final Ui.Sheet sheet = Ui.sheet(a, "佩戴设置");
        // Goal choices run from 12 to 24 hours in half-hour steps, seeded with the stored goal.
        final Ui.PickField goal = pick(a, sheet.body, "每日佩戴目标", "每日佩戴目标",
                Pickers.range(12, 24, 0.5, st.goalHours), st.goalHours, "小时");
        // Reminder choices run from 5 to 120 minutes in steps of 5, seeded with the stored delay.
        final Ui.PickField remind = pick(a, sheet.body, "摘下多久后提醒戴回", "摘下多久后提醒戴回",
                Pickers.range(5, 120, 5, st.offRemindMin), st.offRemindMin, "分钟");
        sheet.addButton("取消", Ui.Style.GHOST, new Runnable() {
            public void run() { sheet.dismiss(); }
        });
        sheet.addButton("保存", Ui.Style.PRIMARY, new Runnable() {
            public void run() {
                // Values are rechecked on save even though they come from pickers. NaN, a goal
                // outside 12–24, a reminder under 5 or over 1440 each stop the save with a toast.
                double g = goal.value(), rm = remind.value();
                if (Double.isNaN(g) || g < 12 || g > 24) { Ui.toast(a, "每日目标需在 12–24 小时之间"); return; }
                if (Double.isNaN(rm) || rm < 5) { Ui.toast(a, "提醒时间至少 5 分钟"); return; }
                if (rm > 1440) { Ui.toast(a, "请检查填写的数字"); return; }
                // The settings object is copied before the fields change, so the snapshot's
                // instance is never modified, and the copy is handed to saveSettings.
                Model.Settings s = st.copy();
                // Rounds the goal to the nearest half hour. For example, 13.3 becomes round(26.6)
                // = 27, which becomes 13.5.
                s.goalHours = Math.round(g * 2) / 2.0;
                s.offRemindMin = (int) Math.round(rm);
                sheet.dismiss(); a.repo.saveSettings(s); Ui.toast(a, "设置已保存");
            }
        });
        Ui.show(sheet);
    }

    /** 品牌与矫正计划：品牌、每副天数、总副数、换牙套提醒时间、分软硬膜与软膜天数。
     *  总副数不会低于当前牙套的序号。 */
    static void traySheet(final MainActivity a, final Model.Settings st, final int curNo) {
        // The brand picker's listener closes over one-element arrays because anonymous classes can
        // only capture effectively final locals, and these values change or are filled in after
        // the listener is created.
        final Ui.Sheet sheet = Ui.sheet(a, "牙套设置");
        // Once the user picks a days-per-tray value, brand changes stop overwriting it.
        final boolean[] trayTouched = new boolean[1];  // 用户手动改过每副天数就不再自动带出
        // Remembers that the soft/hard switch was turned on by a brand change, so only that case
        // is switched back off when a non-soft/hard brand is chosen.
        final boolean[] autoSoft = new boolean[1];     // 是否由切品牌自动打开的分软硬膜（用于自动关回）
        final Switch[] hardRef = new Switch[1];
        final Ui.PickField[] softRef = new Ui.PickField[1];
        final Ui.PickField[] trayRef = new Ui.PickField[1];
        // The picker is created before the switch and the fields it updates, so its callbacks must
        // tolerate empty references.
        final BrandPicker bp = new BrandPicker(a, st.brand, 3, 44, 14, new BrandPicker.Listener() {
            @Override public void changed(Brands.Brand b, String name) {
                // An event fired while the sheet is still being built finds hardRef unset and is
                // ignored.
                if (hardRef[0] == null) return;  // 初始化事件，控件还没建好
                // 分软硬膜的品牌：选中即自动打开「分软硬膜」开关。
                boolean brandSoftHard = (b != null) ? b.softHard : Model.Settings.isSoftHardBrand(name);
                // 品牌自带每副天数 → 回填未手动改过的每副天数。
                if (b != null && b.trayDays != null && !trayTouched[0] && !name.equals(st.brand)) {
                    trayRef[0].set(b.trayDays.intValue());
                    trayTouched[0] = false;
                }
                if (brandSoftHard) {
                    if (!hardRef[0].isChecked()) { hardRef[0].setChecked(true); autoSoft[0] = true; }
                    // 按每副天数带出该品牌的软膜天数；选中的天数小于 2 时用原设置的每副天数。
                    int picked = trayRef[0].intValue();
                    int avgTray = picked < 2 ? st.trayDays : picked;
                    int d = Brands.softDaysFor(b, avgTray);
                    // Brands.softDaysFor returning 0 or less means no preset, and the soft-days
                    // field is then left as it was.
                    if (d > 0) softRef[0].set(d);   // 品牌有预设才自动填入天数
                } else if (autoSoft[0]) { hardRef[0].setChecked(false); autoSoft[0] = false; }
            }
        });
        sheet.body.addView(Ui.field(a, "牙套品牌", bp.view));
        // Days-per-tray choices run from 1 to 60, seeded with the saved value.
        final Ui.PickField trayDays = pick(a, sheet.body, "每副佩戴天数", "每副佩戴天数",
                Pickers.range(1, 60, 1, st.trayDays), st.trayDays, "天");
        trayRef[0] = trayDays;
        // Any pick by the user marks the field as touched and blocks later auto-fill from brands.
        trayDays.setListener(new Ui.PickListener() {
            public void picked(double v) { trayTouched[0] = true; }
        });
        // decimal is false, so this is the integer stepper limited to 1–999.
        final EditText total = num(a, sheet.body, "牙套总副数", String.valueOf(st.totalTrays), "副", false);
        // The hour field writes into this one-element array, and save reads it from there.
        final int[] hourV = {st.changeHour};
        sheet.body.addView(Ui.field(a, "换牙套提醒时间", Ui.hourField(a, hourV)));
        final Switch hard = VisitUi.toggle(a, sheet.body, "分软硬膜", "时代天使等品牌每副分软膜、硬膜，到点提醒换硬膜", st.softHard);
        final Ui.PickField soft = pick(a, sheet.body, "每副软膜天数", "每副软膜天数",
                Pickers.range(1, 30, 1, st.effSoftDays()), st.effSoftDays(), "天");
        // References are filled in only now, which is what enables the brand listener's guard from
        // here on.
        hardRef[0] = hard; softRef[0] = soft;
        sheet.addButton("取消", Ui.Style.GHOST, new Runnable() {
            public void run() { sheet.dismiss(); }
        });
        sheet.addButton("保存", Ui.Style.PRIMARY, new Runnable() {
            public void run() {
                // Total trays is parsed from free text. Unparseable input becomes NaN and fails
                // the checks below.
                double dv = trayDays.value(), t = parse(total), cv = hourV[0];
                if (Double.isNaN(dv) || dv < 1 || Double.isNaN(t) || t < 1
                        || Double.isNaN(cv) || cv < 0 || cv > 23) { Ui.toast(a, "请检查填写的数字"); return; }
                // Upper limits: 365 days per tray and 999 trays. These are stricter for total
                // trays than the parser alone.
                if (dv > 365 || t > 999) { Ui.toast(a, "请检查填写的数字"); return; }
                int td = (int) Math.round(dv);
                Model.Settings s = st.copy();
                s.trayDays = td;
                // Total trays is never saved below the current tray number. For example, entering
                // 20 while on tray 25 stores 25.
                s.totalTrays = Math.max((int) Math.round(t), curNo);
                s.changeHour = (int) Math.round(cv);
                s.brand = bp.value();
                s.softHard = hard.isChecked();
                // Soft days are validated and stored only when the switch is on. When it is off,
                // the copied settings keep their previous softDays.
                if (s.softHard) {
                    double sv = soft.value();
                    // Soft days must lie in 1 to td − 1, so at least one day per tray remains hard
                    // film. For example, td 14 allows 1–13.
                    if (Double.isNaN(sv) || sv < 1 || sv > td - 1) {
                        Ui.toast(a, "软膜天数需在 1–" + Math.max(1, td - 1) + " 天之间"); return;
                    }
                    // A value equal to td / 2 (integer division) is stored as 0, and any other
                    // value is stored as picked. For example, td 15 with 7 stores 0, while 6
                    // stores 6.
                    s.softDays = (int) Math.round(sv) == td / 2 ? 0 : (int) Math.round(sv);
                }
                // 每日佩戴目标与摘下提醒在「佩戴设置」里改。
                sheet.dismiss();
                a.repo.saveSettings(s);
                Ui.toast(a, "设置已保存");
            }
        });
        Ui.show(sheet);
    }

    /** 选初次佩戴日期（不晚于今天），确认后改写第 1 副的开始日期。 */
    static void firstDayPicker(final MainActivity a, long current, final int phase) {
        // The dialog opens on the current first wear day.
        Calendar c = T.cal(current);
        DatePickerDialog dlg = new DatePickerDialog(a, new DatePickerDialog.OnDateSetListener() {
            @Override public void onDateSet(DatePicker picker, int year, int month, int dayOfMonth) {
                // The chosen date is clamped to today's start of day, so a future date can never
                // be passed on, even though the picker also limits it.
                final long day = Math.min(T.of(year, month, dayOfMonth, 0, 0), T.startOfDay(System.currentTimeMillis()));
                Ui.confirm(a, "修改初次佩戴日期？",
                        "把" + (phase > 1 ? "第 " + phase + " 阶段" : "") + "第 1 副的开始佩戴日期改为 "
                                + T.ymd(day) + "。纪念卡的天数会按新日期重新计算，其他牙套的日期不变。",
                        "确认修改", Ui.Style.PRIMARY, new Runnable() {
                    public void run() {
                        // setFirstWearDay returns false when the repository refuses the date, and
                        // that case is reported with the later-tray message.
                        if (a.repo.setFirstWearDay(day)) Ui.toast(a, "初次佩戴日期已更新");
                        else Ui.toast(a, "日期不能晚于之后任一副牙套的开始日期");
                    }
                });
            }
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        // The picker blocks dates after now. The clamp above covers the time part.
        dlg.getDatePicker().setMaxDate(System.currentTimeMillis());
        dlg.show();
    }

    // ── 提醒与通知 ──────────────────────────────────────

    static void notifySheet(final MainActivity a) {
        // Explains how to keep reminders working, offers the exact-alarm settings when needed, and
        // can send a test notification.
        final Ui.Sheet sheet = Ui.sheet(a, "提醒与通知");
        TextView tip = Ui.text(a, "如果收不到提醒：在手机「设置 → 应用 → 齿刻」里允许通知，"
                + "并把电池优化设为「不优化 / 允许后台运行」。", 14, 0xFF6B7280, false);
        tip.setLineSpacing(0, 1.35f);
        tip.setPadding(Ui.dp(a,2), 0, 0, Ui.dp(a,14));
        sheet.body.addView(tip);
        // The permission button appears only while canExactAlarm() is false.
        if (!a.canExactAlarm()) {
            Button allow = Ui.button(a, "允许准时提醒（闹钟权限）", Ui.Style.GHOST, false);
            allow.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { a.openExactAlarmSettings(); }
            });
            sheet.body.addView(allow);
            sheet.body.addView(Ui.space(a, 6));
        }
        sheet.addButton("关闭", Ui.Style.GHOST, new Runnable() {
            public void run() { sheet.dismiss(); }
        });
        sheet.addButton("发测试通知", Ui.Style.PRIMARY, new Runnable() {
            // The toast is shown right after testNotify() returns, whether or not the notification
            // is displayed.
            public void run() { a.testNotify(); Ui.toast(a, "已发送测试通知"); }
        });
        Ui.show(sheet);
    }

    /**
     * Shows the logo, app name, installed version and a description, in a sheet with no title.
     */
    static void aboutSheet(final MainActivity a) {
        final Ui.Sheet sheet = Ui.sheet(a, null);
        LinearLayout head = Ui.vbox(a); head.setGravity(Gravity.CENTER_HORIZONTAL);
        ImageView icon = Ui.image(a, R.drawable.logo, Ui.dp(a,72));
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        head.addView(icon, new LinearLayout.LayoutParams(Ui.dp(a,72), Ui.dp(a,72)));
        TextView h = Ui.text(a, "齿刻", 20, 0xFF111827, true);
        h.setPadding(0, Ui.dp(a,10), 0, 0); head.addView(h);
        head.addView(Ui.text(a, "v" + a.versionName(), 13, 0xFF9CA3AF, false));
        sheet.body.addView(head, Ui.matchW());
        TextView desc = Ui.text(a,
                "齿刻帮你记录隐形牙套的佩戴时间：摘下、戴回一键记录，按每日目标统计达标情况，按时提醒戴回、换牙套和复诊。登录后数据自动同步到云端，换手机登录即可恢复。",
                14, 0xFF374151, false);
        desc.setLineSpacing(0, 1.45f);
        desc.setPadding(Ui.dp(a,2), Ui.dp(a,14), 0, Ui.dp(a,12));
        sheet.body.addView(desc);
        sheet.addButton("知道了", Ui.Style.GHOST, new Runnable() {
            public void run() { sheet.dismiss(); }
        });
        Ui.show(sheet);
    }

    // ── 表单小件 ──────────────────────────────────────────

    static EditText num(MainActivity a, LinearLayout box, String label, String value, String unit, boolean decimal) {
        // Integer fields are redirected to the stepper overload with the range 1–999. Only decimal
        // fields get a plain numeric input with a unit suffix.
        if (!decimal) return num(a, box, label, value, unit, 1, 999);   // 整数一律用步进器
        EditText e = Ui.input(a, "", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        e.setText(value);
        box.addView(Ui.field(a, label, Ui.withUnit(a, e, unit)));
        return e;
    }

    /** 带 − / + 步进器的整数输入框：随时可直接手输，−/+ 在 [min,max] 内加减。 */
    static EditText num(MainActivity a, LinearLayout box, String label, String value, String unit,
                        int min, int max) {
        // The stepper's − and + stay within min..max, while the text remains freely editable.
        // Callers must still range-check the parsed value.
        EditText e = Ui.input(a, "", InputType.TYPE_CLASS_NUMBER);
        e.setText(value);
        box.addView(Ui.field(a, label, Ui.withStepper(a, e, unit, min, max)));
        return e;
    }

    /** 带单位尾标的选择字段，只能选给定值域内的值。 */
    static Ui.PickField pick(MainActivity a, LinearLayout box, String label, String title,
                          double[] choices, double current, String suffix) {
        // Wraps Ui.pickField in a labelled field, adds it to box, and returns it so the caller can
        // read value() on save.
        Ui.PickField pf = Ui.pickField(a, title, choices, current, suffix);
        box.addView(Ui.field(a, label, pf.view));
        return pf;
    }

    /**
     * Trims the text and parses it as a double. Empty or malformed text gives NaN, which every
     * caller treats as invalid.
     */
    private static double parse(EditText e) {
        try { return Double.parseDouble(e.getText().toString().trim()); }
        catch (NumberFormatException ex) { return Double.NaN; }
    }

    // ── 隐私与协议 ─────────────────────

    /** 协议与隐私中心：用户协议 / 隐私政策（应用内查看） + 撤回同意。 */
    static void privacySheet(final MainActivity a) {
        // The two document rows open bundled HTML pages through PrivacyGate.openDoc. The third row
        // starts consent withdrawal.
        final Ui.Sheet sheet = Ui.sheet(a, "隐私与协议");
        List<View> rows = new ArrayList<>();
        rows.add(Ui.iconRow(a, R.drawable.ic_info, 0, "用户协议",
                "使用齿刻的约定", null, new View.OnClickListener() {
            public void onClick(View v) { PrivacyGate.openDoc(a, "terms.html", "用户协议"); }
        }));
        rows.add(Ui.iconRow(a, R.drawable.ic_lock, 5, "隐私政策",
                "我们如何处理你的信息", null, new View.OnClickListener() {
            public void onClick(View v) { PrivacyGate.openDoc(a, "privacy.html", "隐私政策"); }
        }));
        rows.add(Ui.iconRow(a, R.drawable.ic_trash, 3, "撤回隐私政策同意",
                "撤回后将清除本机数据并退出", null, new View.OnClickListener() {
            public void onClick(View v) {
                // The sheet is dismissed before the confirmation dialog is shown. Cancelling the
                // dialog therefore leaves no sheet open.
                sheet.dismiss();
                Ui.confirm(a, "撤回同意？", "撤回后齿刻将停止处理你的信息，"
                                + "清除本机数据并退出。云端数据会保留，如需删除请使用"
                                + "「注销账号」。下次打开需要重新同意才能使用。", "撤回并退出",
                        Ui.Style.DANGER, new Runnable() {
                    public void run() { a.revokeConsent(); }
                });
            }
        }));
        Ui.addRows(sheet.body, rows);
        sheet.addButton("关闭", Ui.Style.GHOST, new Runnable() {
            public void run() { sheet.dismiss(); }
        });
        Ui.show(sheet);
    }

    // ── 注销账号 ────────────────────────────────────────

    static void deleteAccount(final MainActivity a) {
        // Permanent deletion needs the login password, which is sent to the server through the
        // sync manager.
        final Ui.Sheet sheet = Ui.sheet(a, "注销账号");
        TextView tip = Ui.text(a, "注销后，你的账号、云端佩戴记录、牙套设置、复诊、矫正相册照片、"
                + "积分和兑换记录将被立即永久删除，无法恢复。\n\n请输入登录密码确认。",
                14, 0xFF374151, false);
        tip.setLineSpacing(0, 1.4f);
        tip.setPadding(Ui.dp(a,2), 0, 0, Ui.dp(a,12));
        sheet.body.addView(tip);
        final EditText pw = Ui.input(a, "登录密码",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        sheet.body.addView(Ui.field(a, null, pw));
        sheet.addButton("取消", Ui.Style.GHOST, new Runnable() {
            public void run() { sheet.dismiss(); }
        });
        // A null action is passed and a click listener is set instead, so the button can disable
        // itself while the request is in flight.
        final Button ok = sheet.addButton("永久注销", Ui.Style.DANGER, null);
        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final String password = pw.getText().toString();
                if (password.isEmpty()) { Ui.toast(a, "请输入密码"); return; }
                // Disabling prevents repeated taps from sending several delete requests. The
                // callback enables it again on both outcomes.
                ok.setEnabled(false);
                a.sync.run(new SyncManager.ApiTask() {
                    public void run(Api api) throws Api.ApiException { api.deleteAccount(password); }
                }, false, new SyncManager.Callback() {
                    public void done(String err) {
                        ok.setEnabled(true);
                        // On success the sheet closes and the activity's onAccountDeleted handles
                        // what follows. Errors stay on the sheet as a toast.
                        if (err == null) { sheet.dismiss(); a.onAccountDeleted(); }
                        else Ui.toast(a, err);
                    }
                });
            }
        });
        Ui.show(sheet);
    }

    // ── 修改密码 ────────────────────────────────────────

    static void changePassword(final MainActivity a) {
        // The old password must be non-empty and the new one at least 6 characters before anything
        // is sent.
        final Ui.Sheet sheet = Ui.sheet(a, "修改密码");
        final EditText oldPw = Ui.input(a, "", InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        final EditText newPw = Ui.input(a, "", InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        sheet.body.addView(Ui.field(a, "原密码", oldPw));
        sheet.body.addView(Ui.field(a, "新密码（至少 6 位）", newPw));
        sheet.addButton("取消", Ui.Style.GHOST, new Runnable() {
            public void run() { sheet.dismiss(); }
        });
        final Button ok = sheet.addButton("保存", Ui.Style.PRIMARY, null);
        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final String o = oldPw.getText().toString(), n = newPw.getText().toString();
                if (o.isEmpty()) { Ui.toast(a, "请输入原密码"); return; }
                if (n.length() < 6) { Ui.toast(a, "新密码至少 6 位"); return; }
                ok.setEnabled(false);
                a.sync.run(new SyncManager.ApiTask() {
                    public void run(Api api) throws Api.ApiException {
                        // The tokens returned by the server are adopted inside the background
                        // task, before the callback reports success.
                        a.sync.adoptTokens(api.changePassword(o, n));
                    }
                }, false, new SyncManager.Callback() {
                    public void done(String err) {
                        // The button is enabled again before the result is handled, so the user
                        // can retry after an error.
                        ok.setEnabled(true);
                        if (err == null) { sheet.dismiss(); Ui.toast(a, "密码已修改"); }
                        else Ui.toast(a, err);
                    }
                });
            }
        });
        Ui.show(sheet);
    }

    // ── 修改昵称 ────────────────────────────────────────

    static void editNickname(final MainActivity a, String current) {
        // The input is limited to 20 characters through Ui.maxLen.
        final Ui.Sheet sheet = Ui.sheet(a, "修改昵称");
        final EditText name = Ui.maxLen(
                Ui.input(a, "昵称（最多 20 字）", InputType.TYPE_CLASS_TEXT), 20);
        // A null value or the literal string "null" leaves the field empty instead of showing that
        // text.
        if (current != null && !"null".equals(current)) name.setText(current);
        sheet.body.addView(Ui.field(a, null, name));
        sheet.addButton("取消", Ui.Style.GHOST, new Runnable() {
            public void run() { sheet.dismiss(); }
        });
        sheet.addButton("保存", Ui.Style.PRIMARY, new Runnable() {
            public void run() {
                // The name is trimmed before sending. Validation is left to the server call.
                final String v = name.getText().toString().trim();
                a.sync.run(new SyncManager.ApiTask() {
                    public void run(Api api) throws Api.ApiException {
                        JSONObject u = api.updateNickname(v);
                        // The returned user object is saved locally before the callback runs, so
                        // a.render() then shows the new nickname.
                        a.sync.saveUser(u);
                    }
                }, new SyncManager.Callback() {
                    public void done(String err) {
                        if (err == null) {
                            sheet.dismiss(); Ui.toast(a, "昵称已保存"); a.render();
                        } else Ui.toast(a, err);
                    }
                });
            }
        });
        Ui.show(sheet);
    }

    // ── 导出 / 导入 ─────────────────────────────────────

    static void exportBackup(final MainActivity a) {
        // Serialises the full repository snapshot with the current time. Any failure shows a toast
        // and no sheet opens.
        String json;
        try { json = Migration.exportBackup(a.repo.snapshot(), System.currentTimeMillis()); }
        catch (Exception e) { Ui.toast(a, "导出失败"); return; }
        final String payload = json;
        final Ui.Sheet sheet = Ui.sheet(a, "导出备份");
        TextView info = Ui.mute(a, "备份内容是一段文字（JSON）。可以复制后保存到备忘录，或直接分享发给自己。");
        info.setPadding(0, 0, 0, Ui.dp(a,10)); sheet.body.addView(info);
        final EditText box = Ui.input(a, "", InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        box.setText(payload); box.setTextSize(12); box.setMaxLines(10);
        // With a null key listener the field cannot be edited, and setTextIsSelectable keeps
        // selection and copying available.
        box.setKeyListener(null);   // 只读，但允许选中复制
        box.setTextIsSelectable(true);
        sheet.body.addView(Ui.field(a, null, box));
        sheet.addButton("复制", Ui.Style.GHOST, new Runnable() {
            public void run() {
                // If the clipboard service is unavailable, copying silently does nothing.
                ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
                if (cm != null) {
                    cm.setPrimaryClip(ClipData.newPlainText("齿刻备份", payload));
                    Ui.toast(a, "已复制到剪贴板");
                }
            }
        });
        sheet.addButton("分享", Ui.Style.PRIMARY, new Runnable() {
            public void run() {
                try {
                    // Sends the backup as plain text through the system chooser, with the date in
                    // the subject. Failure to start the chooser becomes a toast.
                    Intent i = new Intent(Intent.ACTION_SEND);
                    i.setType("text/plain");
                    i.putExtra(Intent.EXTRA_SUBJECT, "齿刻备份 " + T.ymd(System.currentTimeMillis()));
                    i.putExtra(Intent.EXTRA_TEXT, payload);
                    a.startActivity(Intent.createChooser(i, "分享备份"));
                } catch (Exception ex) { Ui.toast(a, "无法分享"); }
            }
        });
        Ui.show(sheet);
    }

    static void importBackup(final MainActivity a) {
        // The pasted text is parsed only when 导入 is tapped, and the data is replaced only after a
        // second confirmation.
        final Ui.Sheet sheet = Ui.sheet(a, "导入备份");
        TextView info = Ui.mute(a, "粘贴之前导出的内容（新旧版本的备份都可以），会覆盖当前数据。");
        info.setPadding(0, 0, 0, Ui.dp(a,10)); sheet.body.addView(info);
        final EditText box = Ui.input(a, "在这里粘贴备份内容",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        box.setTextSize(12); box.setMinLines(6); box.setMaxLines(10);
        box.setGravity(Gravity.TOP | Gravity.START);
        sheet.body.addView(Ui.field(a, null, box));
        Button paste = Ui.button(a, "从剪贴板粘贴", Ui.Style.GHOST, true);
        paste.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
                // Only the first clip item is used, coerced to text. An absent or empty clipboard
                // shows a toast instead.
                if (cm != null && cm.hasPrimaryClip() && cm.getPrimaryClip() != null
                        && cm.getPrimaryClip().getItemCount() > 0) {
                    CharSequence t = cm.getPrimaryClip().getItemAt(0).coerceToText(a);
                    box.setText(t == null ? "" : t);
                } else Ui.toast(a, "剪贴板是空的");
            }
        });
        sheet.body.addView(paste);
        sheet.addButton("取消", Ui.Style.GHOST, new Runnable() {
            public void run() { sheet.dismiss(); }
        });
        sheet.addButton("导入", Ui.Style.PRIMARY, new Runnable() {
            public void run() {
                Migration.Imported in;
                // Parsing happens before the sheet is dismissed, so invalid content keeps the
                // sheet open with its text for correction.
                try { in = Migration.parseBackup(box.getText().toString(), System.currentTimeMillis()); }
                catch (Exception e) { Ui.toast(a, "内容格式不对，导入失败"); return; }
                // After a successful parse the sheet closes and the confirmation shows the counts
                // of sessions, trays and appointments about to replace the current data.
                sheet.dismiss();
                Ui.confirm(a, "覆盖当前数据？",
                        "将导入 " + in.sessions.size() + " 条摘下记录、" + in.trays.size()
                                + " 副牙套记录、" + in.appts.size() + " 个复诊，当前数据会被替换。",
                        "导入", Ui.Style.PRIMARY, new Runnable() {
                    // The import runs only from the confirm button. Cancelling discards the parsed
                    // data.
                    public void run() { a.repo.importData(in, true); Ui.toast(a, "导入成功"); }
                });
            }
        });
        Ui.show(sheet);
    }

    /** 新版本红点（8dp 圆点）。 */
    static View updateBadgeDot(Context ctx) {
        // An 8dp square with a 4dp corner radius, which draws a circle. Its layout params are
        // already set, so a caller can add it without passing its own.
        View dot = new View(ctx);
        dot.setBackground(Ui.round(0xFFE5484D, Ui.dp(ctx, 4)));
        dot.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(ctx, 8), Ui.dp(ctx, 8)));
        return dot;
    }

    /** 新版本提醒：红点 + NEW 胶囊。 */
    static View updateBadge(Context ctx) {
        // A horizontal row of the same red dot, with a 6dp gap, followed by a "NEW" pill in the
        // BAD style. It is used as the trailing view of update rows.
        LinearLayout badge = Ui.hbox(ctx);
        badge.setGravity(Gravity.CENTER_VERTICAL);
        View dot = new View(ctx);
        dot.setBackground(Ui.round(0xFFE5484D, Ui.dp(ctx, 4)));
        LinearLayout.LayoutParams dp = new LinearLayout.LayoutParams(Ui.dp(ctx, 8), Ui.dp(ctx, 8));
        dp.rightMargin = Ui.dp(ctx, 6);
        badge.addView(dot, dp);
        badge.addView(Ui.pill(ctx, "NEW", Ui.Pill.BAD));
        return badge;
    }
}
