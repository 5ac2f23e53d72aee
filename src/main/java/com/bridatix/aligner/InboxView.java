/*
 * Builds the message page in code: a header with a back button and context links, a scrolling list
 * of message cards, and a bottom bar that shows only in selection mode. render() is the single
 * redraw path. It reloads the whole list from InboxStore, empties all three containers and
 * rebuilds them from the selecting flag and the picked key set. Every click handler therefore only
 * changes that state or the store and then calls render() again. onBack() and destroy() form the
 * exit contract with MainActivity, and after destroy() render() does nothing.
 */
package com.bridatix.aligner;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bridatix.aligner.core.Inbox;
import com.bridatix.aligner.core.T;

import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/** 「消息通知」页：本地消息中心。
 *  每条一行：左圈图标 + 标题 + 时间 + 类型 + 描述；未读为深色 + 图标右上红点；点击标记已读。顶部「全部已读」、
 *  「管理」进入多选（全选 + 删除）。读改删委托 {@link InboxStore}（纯逻辑在 core.Inbox）。 */
final class InboxView {

    final MainActivity activity;
    final FrameLayout view;
    private final LinearLayout content;
    /**
     * headActions and bottom are created once in the constructor and are emptied and refilled on
     * every render().
     */
    private LinearLayout headActions, bottom, actions;
    /**
     * selecting switches between normal and multi-select mode; closed is set by destroy() and
     * stops any later render().
     */
    private boolean selecting, closed;
    /**
     * Keys of the messages ticked in selection mode; cleared whenever that mode is entered or
     * left.
     */
    private final HashSet<String> picked = new HashSet<>();

    InboxView(MainActivity a) {
        activity = a;
        view = new FrameLayout(a);
        view.setBackground(Ui.pageBg());
        // A clickable root consumes touches, so taps on empty parts of the page do not reach views
        // underneath it.
        view.setClickable(true);

        LinearLayout root = Ui.vbox(a);

        // 标题行
        LinearLayout head = Ui.hbox(a);
        head.setPadding(Ui.dp(a, 8), Ui.dp(a, 6), Ui.dp(a, 12), Ui.dp(a, 6));
        head.addView(Ui.iconButton(a, R.drawable.ic_back, 0xFF111827, v -> onBack()),
                new LinearLayout.LayoutParams(Ui.dp(a, 44), Ui.dp(a, 44)));
        TextView t = Ui.text(a, "消息通知", 20, 0xFF111827, true);
        LinearLayout.LayoutParams tp = Ui.weight(1);
        tp.leftMargin = Ui.dp(a, 4);
        head.addView(t, tp);
        headActions = Ui.hbox(a);
        headActions.setGravity(Gravity.CENTER_VERTICAL);
        head.addView(headActions, Ui.wrap());
        root.addView(head, Ui.matchW());

        ScrollView scroll = new ScrollView(a);
        // Lets the content stretch to the viewport height, so a short list still fills the scroll
        // area.
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        content = Ui.vbox(a);
        content.setPadding(Ui.dp(a, 16), Ui.dp(a, 8), Ui.dp(a, 16), Ui.dp(a, 32));
        scroll.addView(content, new FrameLayout.LayoutParams(-1, -2));
        // Height 0 with weight 1 gives the list all the height left between the header and the
        // bottom bar.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

        // 多选底栏（管理状态才显示）
        bottom = Ui.hbox(a);
        bottom.setGravity(Gravity.CENTER_VERTICAL);
        bottom.setBackgroundColor(Color.WHITE);
        bottom.setPadding(Ui.dp(a, 16), Ui.dp(a, 10), Ui.dp(a, 16), Ui.dp(a, 10));
        bottom.setVisibility(View.GONE);
        root.addView(bottom, Ui.matchW());

        view.addView(root, new FrameLayout.LayoutParams(-1, -1));
        // Draws the stored messages at once, before the sync started below reports back.
        render();
        // 进入时同步一次消息，完成后在主线程重绘
        NoticeSync.fetch(a, true, () -> a.runOnUiThread(this::render));
    }

    // ------------------------------------------------------------ 渲染
    void render() {
        // Stops redraws after destroy(), for example when the sync callback arrives after the page
        // was closed.
        if (closed) return;
        content.removeAllViews();
        headActions.removeAllViews();
        bottom.removeAllViews();
        JSONArray arr = InboxStore.load(activity);
        // An empty list forces selection mode off, so deleting the last messages or an outside
        // clear never leaves the bar showing.
        if (arr.length() == 0) selecting = false;
        bottom.setVisibility(selecting ? View.VISIBLE : View.GONE);

        // The empty state returns before headActions is filled, so neither mark-all nor manage is
        // offered.
        if (arr.length() == 0) {
            LinearLayout empty = Ui.card(activity, content);
            empty.setGravity(Gravity.CENTER_HORIZONTAL);
            empty.setPadding(Ui.dp(activity, 24), Ui.dp(activity, 32),
                    Ui.dp(activity, 24), Ui.dp(activity, 32));
            empty.addView(Ui.iconCircle(activity, R.drawable.ic_bell, 0, 64),
                    new LinearLayout.LayoutParams(Ui.dp(activity, 64), Ui.dp(activity, 64)));
            TextView e1 = Ui.text(activity, "暂时没有消息", 17, 0xFF111827, true);
            e1.setPadding(0, Ui.dp(activity, 14), 0, Ui.dp(activity, 6));
            LinearLayout.LayoutParams ep = Ui.wrap();
            ep.gravity = Gravity.CENTER_HORIZONTAL;
            empty.addView(e1, ep);
            TextView e2 = Ui.mute(activity, "佩戴、换牙套、复诊提醒，签到、积分兑换进度和系统通知，都会记录在这里。");
            e2.setGravity(Gravity.CENTER);
            empty.addView(e2, Ui.matchW());
            return;
        }

        // The mark-all link appears only when at least one message is unread; the manage link is
        // always offered in normal mode.
        int unread = Inbox.unread(arr);
        if (!selecting) {
            if (unread > 0) headActions.addView(headLink("全部已读", 0xFF1677FF, v -> {
                InboxStore.markAllRead(activity);
                render();
            }));
            headActions.addView(headLink("管理", 0xFF6B7280, v -> {
                selecting = true;
                picked.clear();
                render();
            }));
        } else {
            headActions.addView(headLink("完成", 0xFF1677FF, v -> {
                selecting = false;
                picked.clear();
                render();
            }));
            // Full selection is judged by count alone: with 3 messages and 3 picked keys the
            // button offers to deselect and clears; otherwise a tap picks every key.
            boolean all = picked.size() == arr.length();
            TextView allBtn = Ui.text(activity, all ? "取消全选" : "全选", 15, 0xFF111827, true);
            allBtn.setPadding(0, Ui.dp(activity, 10), Ui.dp(activity, 10), Ui.dp(activity, 10));
            allBtn.setOnClickListener(v -> {
                picked.clear();
                // Uses the arr and all captured in this render pass, so the tap acts on the list
                // as it was drawn.
                if (!all) for (int i = 0; i < arr.length(); i++) {
                    JSONObject o = arr.optJSONObject(i);
                    if (o != null) picked.add(o.optString("key"));
                }
                render();
            });
            bottom.addView(allBtn, Ui.wrap());
            TextView cnt = Ui.text(activity, "已选 " + picked.size() + " 条", 13, 0xFF9CA3AF, false);
            bottom.addView(cnt, Ui.weight(1));
            Button del = Ui.button(activity, "删除", Ui.Style.DANGER, true);
            // The delete button is disabled while nothing is picked, and its handler also returns
            // early in that case.
            Ui.setEnabled(del, !picked.isEmpty());
            del.setOnClickListener(v -> {
                if (picked.isEmpty()) return;
                Ui.confirm(activity, "删除 " + picked.size() + " 条消息？", "只删除本机的消息记录，不影响提醒。",
                        "删除", Ui.Style.DANGER, () -> {
                    // A copy is handed over, so clearing picked right after leaves the passed set
                    // intact.
                    InboxStore.removeKeys(activity, new HashSet<>(picked));
                    picked.clear();
                    selecting = false;
                    render();
                });
            });
            bottom.addView(del, Ui.wrap());
        }

        for (int i = 0; i < arr.length(); i++) {
            JSONObject item = arr.optJSONObject(i);
            // Entries that are not JSON objects are skipped; missing fields fall back to the
            // org.json defaults of empty string, 0 and false, so a record without read counts as
            // unread.
            if (item == null) continue;
            final String key = item.optString("key");
            final String kind = item.optString("kind");
            final long at = item.optLong("at");
            final boolean read = item.optBoolean("read");

            LinearLayout row = Ui.card(activity, content);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setPadding(Ui.dp(activity, 16), Ui.dp(activity, 16), Ui.dp(activity, 16), Ui.dp(activity, 16));
            ((LinearLayout.LayoutParams) row.getLayoutParams()).bottomMargin = Ui.dp(activity, 10);

            // 左：圈图标；管理态换成选择框，未读带红点
            FrameLayout lead = new FrameLayout(activity);
            // In selection mode a 24 dp checkbox is centred in the 42 dp slot: ticked is a blue
            // disc with a white check, unticked a white disc with a grey ring and a fully
            // transparent check.
            if (selecting) {
                boolean ck = picked.contains(key);
                ImageView cb = Ui.icon(activity, R.drawable.ic_check, ck ? Color.WHITE : 0x00FFFFFF, 24);
                GradientDrawable bg = Ui.round(ck ? 0xFF1677FF : Color.WHITE, Ui.dp(activity, 12));
                if (!ck) bg.setStroke(Ui.dp(activity, 2), 0xFFE5E7EB);
                cb.setBackground(bg);
                int pd = Ui.dp(activity, 4);
                cb.setPadding(pd, pd, pd, pd);
                lead.addView(cb, new FrameLayout.LayoutParams(Ui.dp(activity, 24), Ui.dp(activity, 24), Gravity.CENTER));
            } else {
                lead.addView(Ui.iconCircle(activity, iconFor(kind), tintFor(kind), 42),
                        new FrameLayout.LayoutParams(Ui.dp(activity, 42), Ui.dp(activity, 42)));
                // Only unread messages in normal mode get the 11 dp red dot with a white ring,
                // placed at the top end corner of the icon.
                if (!read) {
                    View dot = new View(activity);
                    GradientDrawable dd = Ui.round(0xFFE5484D, Ui.dp(activity, 5));
                    dd.setStroke(Ui.dp(activity, 2), Color.WHITE);
                    dot.setBackground(dd);
                    lead.addView(dot, new FrameLayout.LayoutParams(Ui.dp(activity, 11), Ui.dp(activity, 11),
                            Gravity.TOP | Gravity.END));
                }
            }
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Ui.dp(activity, 42), Ui.dp(activity, 42));
            lp.rightMargin = Ui.dp(activity, 12);
            row.addView(lead, lp);

            // 中：标题行（标题 + 右上时间）+ 类型 + 描述
            LinearLayout mid = Ui.vbox(activity);
            LinearLayout titleRow = Ui.hbox(activity);
            titleRow.setGravity(Gravity.CENTER_VERTICAL);
            // Read messages get a grey title and lighter body text; the title is cut to one line
            // with an ellipsis.
            TextView ti = Ui.text(activity, item.optString("title"), 16, read ? 0xFF6B7280 : 0xFF111827, true);
            ti.setSingleLine(true);
            ti.setEllipsize(TextUtils.TruncateAt.END);
            titleRow.addView(ti, Ui.weight(1));
            TextView tm = Ui.text(activity, T.ymdhm(at), 12, 0xFF9CA3AF, false);
            tm.setPadding(Ui.dp(activity, 8), 0, 0, 0);
            titleRow.addView(tm, Ui.wrap());
            mid.addView(titleRow, Ui.matchW());

            String body = item.optString("body");
            TextView tag = Ui.text(activity, Inbox.kindLabel(kind), 12, 0xFF9CA3AF, false);
            tag.setPadding(0, Ui.dp(activity, 2), 0, 0);
            mid.addView(tag, Ui.wrap());

            // The body line is left out when the body is empty, so the card ends at the type
            // label.
            if (!body.isEmpty()) {
                TextView b = Ui.text(activity, body, 14, read ? 0xFF9CA3AF : 0xFF6B7280, false);
                b.setLineSpacing(0, 1.3f);
                b.setPadding(0, Ui.dp(activity, 6), 0, 0);
                mid.addView(b, Ui.matchW());
            }
            row.addView(mid, Ui.weight(1));

            row.setOnClickListener(v -> {
                if (selecting) {
                    // picked.remove returns false when the key was absent, so one tap toggles it:
                    // an absent key is added, a present one removed.
                    if (!picked.remove(key)) picked.add(key);
                    render();
                } else if (!read) {
                    InboxStore.markRead(activity, key);
                    render();
                }
            });
            // 长按进入管理态并预选
            row.setOnLongClickListener(v -> {
                // While already selecting, the long press is left unconsumed and changes neither
                // the mode nor the picks.
                if (selecting) return false;
                selecting = true;
                picked.clear();
                // Enters selection mode with only the pressed message ticked.
                picked.add(key);
                render();
                return true;
            });
        }
    }

    /** 类型徽标颜色：文字色 / 背景色。 */
    private static int tagFg(String kind) {
        // Gives the four reminder kinds fixed text colours; every other kind, including checkin,
        // redeem and hospital, gets the grey default.
        return switch (kind) {
            case "off" -> 0xFFC2620A;
            case "tray" -> 0xFF1677FF;
            case "visit" -> 0xFF16A34A;
            case "notice" -> 0xFF7C3AED;
            default -> 0xFF6B7280;
        };
    }

    private static int tagBg(String kind) {
        // Matches tagFg kind by kind: the same four kinds get a light background of the matching
        // hue, and all others a neutral grey.
        return switch (kind) {
            case "off" -> 0xFFFFF1E3;
            case "tray" -> 0xFFE8F1FF;
            case "visit" -> 0xFFE3F6EC;
            case "notice" -> 0xFFF0EAFF;
            default -> 0xFFEEF2F7;
        };
    }

    // ------------------------------------------------------------ 元素
    private TextView headLink(String text, int color, View.OnClickListener c) {
        TextView t = Ui.text(activity, text, 15, color, true);
        // Padding on each side widens the tap area of the small header text.
        t.setPadding(Ui.dp(activity, 10), Ui.dp(activity, 8),
                Ui.dp(activity, 6), Ui.dp(activity, 8));
        t.setOnClickListener(c);
        return t;
    }

    /** 图标 + 文字的横向按钮，带点击水波纹。 */
    private View actionBtn(int icon, int color, String text, View.OnClickListener c) {
        LinearLayout btn = Ui.hbox(activity);
        btn.setGravity(Gravity.CENTER);
        btn.setPadding(0, Ui.dp(activity, 12), 0, Ui.dp(activity, 12));
        btn.addView(Ui.icon(activity, icon, color, 18),
                new LinearLayout.LayoutParams(Ui.dp(activity, 18), Ui.dp(activity, 18)));
        TextView t = Ui.text(activity, text, 15, color, true);
        t.setPadding(Ui.dp(activity, 6), 0, 0, 0);
        btn.addView(t);
        btn.setBackground(Ui.ripple(null, 0x141677FF));
        btn.setOnClickListener(c);
        return btn;
    }

    /** 竖向分隔线（至少 1px 宽）。 */
    private View vline() {
        View line = new View(activity);
        line.setBackgroundColor(0xFFEEF1F6);
        // The line is 22 dp tall and centred vertically in its row.
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(Math.max(1, Ui.dp(activity, 1)), Ui.dp(activity, 22));
        p.gravity = Gravity.CENTER_VERTICAL;
        line.setLayoutParams(p);
        return line;
    }

    private static int iconFor(String kind) {
        // Unknown kinds, including the empty kind of a record that has none, fall back to the info
        // icon.
        return switch (kind) {
            case "off" -> R.drawable.ic_timer;
            case "tray" -> R.drawable.ic_sync;
            case "visit" -> R.drawable.ic_calendar;
            case "notice" -> R.drawable.ic_bell;
            case "checkin" -> R.drawable.ic_check;
            case "redeem" -> R.drawable.ic_gift;
            case "hospital" -> R.drawable.ic_target;
            default -> R.drawable.ic_info;
        };
    }

    /** 图标圈的色调序号。 */
    private static int tintFor(String kind) {
        // The result is passed to Ui.iconCircle as a tint index; visit, checkin and hospital share
        // index 1, and unknown kinds get 5.
        return switch (kind) {
            case "off" -> 4;
            case "tray" -> 0;
            case "visit", "checkin", "hospital" -> 1;
            case "notice" -> 2;
            case "redeem" -> 3;
            default -> 5;
        };
    }

    // ------------------------------------------------------------ 返回契约
    void onBack() {
        // Back first leaves selection mode and drops the picks; only a back press outside
        // selection mode asks MainActivity to close the page.
        if (selecting) {
            selecting = false;
            picked.clear();
            render();
            return;
        }
        activity.closeInbox();
    }

    void destroy() {
        // Only sets the flag; callbacks that are still pending run, but render() returns at once.
        closed = true;
    }
}
