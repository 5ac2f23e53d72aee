/*
 * The visit parts of the appointment and hospital tabs: the treatment-progress card with the
 * planned next visit and its settings sheet (batch, visit time, weekends only), the read-only
 * hospital block of the appointment sheet, the sheet that sets my clinic hospital, and the hand-off
 * to a map app or the clipboard. Also the titled switch row and the int parser other sheets share.
 * Everything is saved through Repo, whose change listeners redraw the tabs.
 */
package com.bridatix.aligner;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.bridatix.aligner.core.Geo;
import com.bridatix.aligner.core.HospitalBind;
import com.bridatix.aligner.core.Model;
import com.bridatix.aligner.core.Phases;
import com.bridatix.aligner.core.Pickers;
import com.bridatix.aligner.core.T;
import com.bridatix.aligner.core.VisitPlan;

import org.json.JSONObject;

/** 复诊计划卡与设置、就诊医院设置、导航与复制地址，以及通用的开关行。 */
final class VisitUi {
    private VisitUi() {}

    /** 矫正进度卡：当前副 / 总副数、本批范围和下次复诊（自动预约被删时可恢复）。 */
    static void card(final MainActivity a, final Model.Snapshot snap, LinearLayout c) {
        // The card is built from one snapshot plus the repo's current plan and visit record, and
        // every listener below captures these values, so a tap acts on what was shown at the last
        // redraw. A null plan means the batch is used up; the card then shows only a hint instead
        // of a next visit.
        final Model.Settings st = snap.settings;
        final Model.Tray cur = snap.currentTray();
        long now = System.currentTimeMillis();
        final VisitPlan.Plan p = a.repo.visitPlan();
        final Model.Appt visit = a.repo.visitAppt();

        c.addView(Ui.section(a, "矫正进度", st.phase > 1 ? Phases.label(st.phase) : null));
        LinearLayout card = Ui.card(a, c);
        // Finished trays only, as on the tray tab: tray 1 of 20 is 0 %.
        float done = Math.max(0f, Math.min(1f, (cur.no - 1) / (float) Math.max(1, st.totalTrays)));
        card.addView(Ui.row(a, Ui.text(a, "第 " + cur.no + " / " + st.totalTrays + " 副", 17, 0xFF111827, true),
                Ui.num(a, "已完成 " + Math.round(done * 100) + "%", 15, 0xFF1677FF)));
        Ui.ProgressLine bar = new Ui.ProgressLine(a, done, 0xFF1677FF, 8);
        ((LinearLayout.LayoutParams) bar.getLayoutParams()).topMargin = Ui.dp(a, 8);
        ((LinearLayout.LayoutParams) bar.getLayoutParams()).bottomMargin = Ui.dp(a, 12);
        card.addView(bar);

        if (p == null) {
            card.addView(Ui.mute(a, "这一批牙套已经排完，领到新牙套后在「复诊设置」里更新本批副数"));
        } else {
            card.addView(Ui.mute(a, "本批 " + p.rangeText() + (p.finalBatch ? " · 最后一批" : "")));
            // A live visit record (auto or edited) is the next visit; otherwise the plan's time.
            boolean live = visit != null && !visit.deleted;
            // The record's own time wins even if it was edited away from the plan; the plan's time
            // is used only when there is no record or it is deleted.
            long at = live ? visit.at : p.at;
            // d can be negative. The pill reads past, today, tomorrow or "N days", and d <= 1
            // (including past) uses the OFF style to draw attention.
            int d = VisitPlan.daysUntil(at, now);
            LinearLayout col = Ui.vbox(a);
            // Three states: a live record, a record that exists but is deleted, or no record at
            // all.
            col.addView(Ui.mute(a, live ? "下次复诊" : visit != null ? "自动复诊已删除 · 按计划应为" : "预计复诊"));
            col.addView(Ui.text(a, T.md(at) + " " + T.wk(at) + " " + T.hm(at), 18, 0xFF111827, true));
            if (!st.hospitalName.isEmpty()) col.addView(Ui.mute(a, "🏥 " + st.hospitalName));
            LinearLayout row = Ui.row(a, col, Ui.pill(a, d < 0 ? "已过" : d == 0 ? "今天" : d == 1 ? "明天" : d + " 天后",
                    d <= 1 ? Ui.Pill.OFF : Ui.Pill.INFO));
            row.setPadding(0, Ui.dp(a, 12), 0, 0);
            card.addView(row, Ui.matchW());
            // A live record opens its editor. A deleted one gets a restore button. With no record,
            // the row takes no action.
            if (live) {
                row.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) { ApptTab.edit(a, visit); }
                });
            } else if (visit != null) {
                Button revive = Ui.button(a, "恢复自动预约", Ui.Style.PRIMARY, true);
                revive.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        a.repo.reviveAutoVisit();
                        Ui.toast(a, "已恢复自动预约复诊");
                    }
                });
                LinearLayout.LayoutParams rlp = Ui.matchW();
                rlp.topMargin = Ui.dp(a, 10);
                card.addView(revive, rlp);
            }
        }

        Button set = Ui.button(a, "复诊设置", Ui.Style.GHOST, true);
        set.setOnClickListener(new View.OnClickListener() {
            // The sheet gets the same snapshot and plan as the card rather than reading fresh
            // ones.
            @Override public void onClick(View v) { settingsSheet(a, snap, p); }
        });
        LinearLayout.LayoutParams slp = Ui.matchW();
        slp.topMargin = Ui.dp(a, 10);
        card.addView(set, slp);
    }

    /** 复诊设置：本批起始副、本批副数（0 = 不确定）、复诊时间、只约周末。 */
    private static void settingsSheet(final MainActivity a, Model.Snapshot snap, VisitPlan.Plan p) {
        final Model.Settings st = snap.settings;
        final int curNo = snap.currentTray().no;
        final Ui.Sheet s = Ui.sheet(a, "复诊设置");
        // Once the batch is used up, the start defaults to the next batch.
        final int start = VisitPlan.settingsStart(p, st, curNo, System.currentTimeMillis());
        // The upper bound is at least 1, so a zero tray total still gives a valid range.
        final EditText first = SettingsTab.num(a, s.body, "本批从第几副开始", String.valueOf(start), "副",
                1, Math.max(1, st.totalTrays));
        final EditText count = SettingsTab.num(a, s.body, "这次医生给了几副（0 表示不确定）",
                String.valueOf(st.batchCount), "副", 0, 200);
        // Visit time as minutes of the day in half-hour steps; the stored time is slotted in.
        final Ui.PickField time = Ui.pickField(a, "复诊时间",
                Pickers.range(0, 23 * 60 + 30, 30, st.visitHour * 60 + st.visitMinute),
                st.visitHour * 60 + st.visitMinute, new Ui.Fmt() {
                    // Splits the minute value into hours and minutes, e.g. 570 → 9 and 30.
                    @Override public String label(double v) { return T.pad((long) v / 60) + ":" + T.pad((long) v % 60); }
                });
        s.body.addView(Ui.field(a, "复诊时间", time.view));
        final Switch weekend = toggle(a, s.body, "只约周末", "复诊日落在工作日时提前到之前的周六或周日", st.weekendOnly);
        s.addButton("取消", Ui.Style.GHOST, new Runnable() {
            @Override public void run() { s.dismiss(); }
        });
        s.addButton("保存", Ui.Style.PRIMARY, new Runnable() {
            @Override public void run() {
                // toInt turns an empty or non-numeric field into 0. An empty start therefore fails
                // the range check, and an empty count saves as 0, meaning uncertain.
                int f = toInt(first), n = toInt(count), m = time.intValue();
                // With a tray total of 0, every start is rejected.
                if (f < 1 || f > st.totalTrays) { Ui.toast(a, "起始副数需在 1–" + st.totalTrays + " 之间"); return; }
                if (n < 0 || n > 200) { Ui.toast(a, "副数需在 0–200 之间"); return; }
                // An untouched start that only followed the current tray keeps following it.
                int bs = f == start && st.batchStartTray <= 0 ? 0 : f;
                s.dismiss();
                // Hospital name and address are passed back unchanged, so this save only touches
                // the visit fields. 570 minutes is saved as hour 9, minute 30.
                a.repo.saveVisitSettings(bs, n, m / 60, m % 60, weekend.isChecked(),
                        st.hospitalName, st.hospitalAddress, false);
                Ui.toast(a, "已保存，复诊会按新计划自动预约");
            }
        });
        Ui.show(s);
    }

    /** 复诊编辑单里的医院信息（只读）。 */
    static void hospital(MainActivity a, Model.Settings s, LinearLayout body) {
        // Empty name or address is replaced by placeholder text rather than left blank.
        body.addView(Ui.iconRow(a, R.drawable.ic_hospital, 1,
                s.hospitalName.isEmpty() ? "就诊医院" : s.hospitalName,
                s.hospitalAddress.isEmpty() ? "未填写地址" : s.hospitalAddress, null, null));
    }

    /** 设置我的就诊医院：名称 + 地址，可用当前位置选点；platformHospital 非空时用它预填。 */
    static void hospitalSheet(final MainActivity a, Model.Snapshot snap, JSONObject platformHospital) {
        final Model.Settings st = snap.settings;
        final Ui.Sheet s = Ui.sheet(a, "就诊医院");
        final EditText name = Ui.maxLen(Ui.input(a, "医院名称", InputType.TYPE_CLASS_TEXT), 40);
        final EditText addr = Ui.maxLen(Ui.input(a, "详细地址（用于导航）", InputType.TYPE_CLASS_TEXT), 120);
        if (platformHospital != null) {
            String pn = platformHospital.optString("name", "");
            // Android's optString returns the text "null" for a JSON null, so that case is blanked
            // by hand.
            name.setText("null".equals(pn) ? "" : pn);
            addr.setText(HospitalBind.addressLine(platformHospital));
        } else {
            name.setText(st.hospitalName);
            addr.setText(st.hospitalAddress);
        }
        s.body.addView(Ui.field(a, "医院名称", name));
        s.body.addView(Ui.field(a, "地址", addr));
        // The picked place; its coordinate is saved only while the address still reads as picked.
        final Geo.Place[] picked = new Geo.Place[1];
        Button here = Ui.iconButtonText(a, "用当前位置", R.drawable.ic_target, Ui.Style.GHOST, true);
        here.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                LocationPicker.start(a, new LocationPicker.OnPick() {
                    @Override public void picked(Geo.Place pl) {
                        // The name is replaced only when the picked place has one. The address is
                        // always replaced.
                        if (!pl.name.isEmpty()) name.setText(pl.name);
                        addr.setText(pl.address);
                        picked[0] = pl;
                    }
                });
            }
        });
        s.body.addView(here, Ui.matchW());
        s.addButton("取消", Ui.Style.GHOST, new Runnable() {
            @Override public void run() { s.dismiss(); }
        });
        s.addButton("保存", Ui.Style.PRIMARY, new Runnable() {
            @Override public void run() {
                String n = name.getText().toString().trim(), ad = addr.getText().toString().trim();
                Geo.Place pl = picked[0];
                // The coordinate is kept only if the address text still equals the picked one
                // after trimming. Editing the address by hand after picking saves NaN instead.
                boolean coord = pl != null && pl.address.trim().equals(ad);
                s.dismiss();
                // Visit fields come from the snapshot taken when the sheet opened and are written
                // back as they were.
                a.repo.saveVisitSettings(st.batchStartTray, st.batchCount, st.visitHour, st.visitMinute,
                        st.weekendOnly, n, ad, coord ? pl.lat : Double.NaN, coord ? pl.lng : Double.NaN,
                        coord, false);
                Ui.toast(a, "已保存就诊医院");
            }
        });
        Ui.show(s);
    }

    /** 交给地图应用：有坐标按坐标定位（带医院名），否则按地址搜索。 */
    static void navigate(MainActivity a, Model.Settings s) {
        // Without a hospital name, the address serves as the map label.
        String label = s.hospitalName.isEmpty() ? s.hospitalAddress : s.hospitalName;
        // Built even without a coordinate, but only the coordinate branch uses it.
        String ll = Geo.formatSix(s.hospitalLat) + "," + Geo.formatSix(s.hospitalLng);
        // With a coordinate, the map centres there and shows a pin labelled with the encoded name.
        // Otherwise it searches the encoded address from 0,0.
        Uri uri = s.hasHospitalCoord()
                ? Uri.parse("geo:" + ll + "?q=" + ll + "(" + Uri.encode(label) + ")")
                : Uri.parse("geo:0,0?q=" + Uri.encode(s.hospitalAddress));
        try {
            a.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            Ui.toast(a, "没有找到地图应用，可以复制地址到地图里搜索");
        }
    }

    static void copy(MainActivity a, String text) {
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        // Without a clipboard service, nothing is copied and no toast appears.
        if (cm == null) return;
        // "地址" is only the clip's description; the text itself is what gets pasted.
        cm.setPrimaryClip(ClipData.newPlainText("地址", text));
        Ui.toast(a, "地址已复制");
    }

    /** 标题 + 灰色说明 + 右侧开关的一行，加进 box；监听由调用方自己设。 */
    static Switch toggle(MainActivity a, LinearLayout box, String title, String subtitle, boolean checked) {
        // The text column takes the remaining width with weight 1, and the switch keeps its own
        // size on the right. Callers read isChecked from the returned switch, as the visit
        // settings sheet does at save time.
        LinearLayout row = Ui.hbox(a);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, Ui.dp(a, 8), 0, Ui.dp(a, 8));
        LinearLayout col = Ui.vbox(a);
        col.addView(Ui.text(a, title, 15, 0xFF111827, true));
        TextView sub = Ui.mute(a, subtitle);
        // The right padding keeps a long subtitle from running into the switch.
        sub.setPadding(0, Ui.dp(a, 2), Ui.dp(a, 8), 0);
        col.addView(sub);
        row.addView(col, Ui.weight(1));
        Switch sw = new Switch(a);
        sw.setChecked(checked);
        row.addView(sw, Ui.wrap());
        box.addView(row, Ui.matchW());
        return sw;
    }

    /** 去空白解析整数；空或非法 → 0。 */
    static int toInt(EditText e) {
        // Examples: " 12 " → 12, "" → 0, "1.5" → 0. A number too large for int also throws and
        // becomes 0.
        try { return Integer.parseInt(e.getText().toString().trim()); }
        catch (NumberFormatException ex) { return 0; }
    }
}
