/*
 * Builds a three-step onboarding screen in a scroll view and keeps the answers in its own fields
 * until the last step. Every step change calls draw, which clears the box and rebuilds the header,
 * title, the step's body and the navigation from the current field values. Stepper rows write
 * values back through a Setter, and on the progress step they also refresh a preview that derives
 * the first-wear and next-swap dates through OnboardPlan and T. next checks each step, and on the
 * last one passes everything to activity.repo.applyOnboarding and then calls
 * onOnboardingDone(false); the skip and login links call onOnboardingDone directly and save
 * nothing.
 */
package com.bridatix.aligner;

import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bridatix.aligner.core.OnboardPlan;
import com.bridatix.aligner.core.T;

import java.util.Calendar;

/** 引导页 3 步：1) 牙套品牌 2) 牙套计划 3) 牙齿进度。可随时跳过，去登录恢复数据。 */
public class OnboardingView {
    /**
     * Root view handed to the activity; hideKeyboard also takes its window token from it.
     */
    final View view;
    private final LinearLayout box;
    private final MainActivity activity;

    private int step;                  // 0..2
    private BrandPicker picker;
    /**
     * Default of 30 trays; the plan stepper keeps it within 1..999.
     */
    private int total = 30;
    /**
     * Kept within 1..60 both by the plan stepper and by the clamp applied to brand defaults.
     */
    private int trayDays = 14;
    private boolean trayDaysTouched;   // 用户手动改过 → 不再被品牌默认值顶掉
    /**
     * The progress stepper keeps it within 1..max(total, 1).
     */
    private int curNo = 1;
    /**
     * Counts today, so 1 means the current tray was started today.
     */
    private int worn = 1;
    private int batch = 0;             // 医生单次配送的牙套副数，0=不确定
    /**
     * -1 until a date is picked or derived; updPreview overwrites it with every value it shows.
     */
    private long firstDay = -1;        // 第 1 副开始佩戴的日期
    private boolean firstManual;       // 用户手动选过初次佩戴日期
    /**
     * preview and firstVal exist only after drawProgress has run, so updPreview must tolerate them
     * being null.
     */
    private TextView preview;
    private TextView firstVal;

    OnboardingView(MainActivity activity) {
        this.activity = activity;
        ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(true);
        scroll.setBackground(Ui.pageBg());
        scroll.setClickable(true); // 把点击止步于引导页，不让事件穿到底下的主视图
        FrameLayout centre = new FrameLayout(activity);
        box = Ui.vbox(activity);
        int pad = Ui.dp(activity, 24);
        box.setPadding(pad, Ui.dp(activity, 16), pad, pad);
        // The content column is capped at 420dp or the screen width, whichever is smaller, so on a
        // narrow phone it spans the full screen.
        int maxW = Math.min(Ui.dp(activity, 420),
                activity.getResources().getDisplayMetrics().widthPixels);
        centre.addView(box, new FrameLayout.LayoutParams(maxW, ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.CENTER_HORIZONTAL));
        scroll.addView(centre, new FrameLayout.LayoutParams(-1, -1));
        view = scroll;
        draw();
    }

    void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Every control is recreated from the stored fields, so a typed number that never passed a
     * stepper's range check is lost on redraw.
     */
    private void draw() {
        box.removeAllViews();

        // 顶栏：进度点 + 跳过
        LinearLayout top = Ui.hbox(activity);
        top.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout dots = Ui.hbox(activity);
        for (int i = 0; i < 3; i++) {
            View dot = new View(activity);
            // On step 1, dot 0 is light blue (done), dot 1 is blue and 22dp wide (current), and
            // dot 2 is grey (ahead).
            int c = i == step ? 0xFF1677FF : (i < step ? 0xFF9CC3FF : 0xFFE5E7EB);
            dot.setBackground(Ui.round(c, Ui.dp(activity, 999)));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    Ui.dp(activity, i == step ? 22 : 8), Ui.dp(activity, 8));
            lp.rightMargin = Ui.dp(activity, 6);
            dots.addView(dot, lp);
        }
        top.addView(dots, Ui.weight(1));
        TextView skip = Ui.text(activity, "跳过", 15, 0xFF6B7280, false);
        skip.setPadding(Ui.dp(activity, 12), Ui.dp(activity, 10),
                0, Ui.dp(activity, 10));
        // Leaves onboarding without storing anything collected so far.
        skip.setOnClickListener(v -> { hideKeyboard(); activity.onOnboardingDone(false); });
        top.addView(skip);
        box.addView(top, Ui.matchW());

        // 品牌标识
        ImageView logo = Ui.image(activity, R.drawable.logo, Ui.dp(activity, 72));
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LinearLayout.LayoutParams logoLp = new LinearLayout.LayoutParams(
                Ui.dp(activity, 72), Ui.dp(activity, 72));
        logoLp.gravity = Gravity.CENTER_HORIZONTAL;
        logoLp.topMargin = Ui.dp(activity, 18);
        logoLp.bottomMargin = Ui.dp(activity, 18);
        box.addView(logo, logoLp);

        String[] titles = {"你戴的是哪个品牌？", "你的矫正计划", "现在戴到第几副了？"};
        String[] subs = {"选择牙套品牌，之后可以在「我的 → 牙套设置」修改",
                "医生给你的牙套总共几副，每副戴几天",
                "从这一副开始记录，换牙套提醒和纪念日会按它来算"};
        TextView title = Ui.text(activity, titles[step], 24, 0xFF111827, true);
        title.setGravity(Gravity.CENTER);
        box.addView(title, Ui.matchW());
        TextView sub = Ui.mute(activity, subs[step]);
        sub.setGravity(Gravity.CENTER);
        sub.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        sub.setPadding(0, Ui.dp(activity, 8), 0, Ui.dp(activity, 26));
        box.addView(sub, Ui.matchW());

        if (step == 0) drawBrand();
        else if (step == 1) drawPlan();
        else drawProgress();

        View gap = new View(activity);
        // With fillViewport on the scroll view, this weighted gap pushes the navigation row to the
        // bottom when the content is shorter than the screen.
        box.addView(gap, new LinearLayout.LayoutParams(1, 0, 1)); // weight 1

        LinearLayout nav = Ui.hbox(activity);
        nav.setPadding(0, Ui.dp(activity, 24), 0, 0);
        if (step > 0) {
            Button back = Ui.button(activity, "上一步", Ui.Style.GHOST, false);
            back.setOnClickListener(v -> { hideKeyboard(); step--; draw(); });
            LinearLayout.LayoutParams bp = Ui.weight(1);
            bp.rightMargin = Ui.dp(activity, 12);
            nav.addView(back, bp);
        }
        Button next = Ui.button(activity, step == 2 ? "开始使用" : "下一步",
                Ui.Style.PRIMARY, false);
        next.setOnClickListener(v -> next());
        // Once the back button exists, the next button takes 1.4 shares of the width against its
        // 1.
        nav.addView(next, Ui.weight(step > 0 ? 1.4f : 1));
        box.addView(nav, Ui.matchW());

        if (step == 0) {
            TextView loginLink = Ui.text(activity, "已有账号？直接登录恢复数据",
                    14, 0xFF1677FF, true);
            loginLink.setGravity(Gravity.CENTER);
            loginLink.setPadding(0, Ui.dp(activity, 16), 0, Ui.dp(activity, 4));
            loginLink.setOnClickListener(v -> { hideKeyboard(); activity.onOnboardingDone(true); });
            box.addView(loginLink, Ui.matchW());
        }
    }

    // ---------- 第 1 步：品牌 ----------

    private void drawBrand() {
        if (picker == null) {
            // Created only once and reused, so the chosen brand survives going back and forth
            // between steps.
            picker = new BrandPicker(activity, "", 2, 56, 16, (b, name) -> {
                // 选品牌时用品牌默认佩戴天数覆盖（用户自己改过就不动）
                if (b != null && b.trayDays != null && !trayDaysTouched) {
                    // A brand default of 90 days would be clamped to 60; a user-edited value is
                    // never replaced.
                    trayDays = Math.max(1, Math.min(60, b.trayDays));
                }
            });
        }
        // A view can have only one parent, so the reused picker is detached before being added
        // again.
        if (picker.view.getParent() != null) {
            ((ViewGroup) picker.view.getParent()).removeView(picker.view);
        }
        box.addView(picker.view, Ui.matchW());
    }

    private TextView chip(String text, boolean selected) {
        // Selected chips get blue bold text, a tinted fill and a 2dp blue border; unselected ones
        // get a 1dp grey border.
        TextView c = Ui.text(activity, text, 16, selected ? 0xFF1677FF : 0xFF111827, selected);
        c.setGravity(Gravity.CENTER);
        GradientDrawable bg = Ui.round(selected ? 0xFFEAF2FF : 0xFFFFFFFF, Ui.dp(activity, 16));
        bg.setStroke(Ui.dp(activity, selected ? 2 : 1), selected ? 0xFF1677FF : 0xFFE5E7EB);
        c.setBackground(bg);
        return c;
    }

    // ---------- 第 2 步：计划 ----------

    private void drawPlan() {
        // Each stepper starts from the stored field, so coming back to this step shows the earlier
        // answers.
        box.addView(stepper("牙套总副数", "副", total, 1, 999, v -> total = v));
        box.addView(Ui.space(activity, 6));
        box.addView(stepper("每副佩戴天数", "天", trayDays, 1, 60,
                v -> { trayDays = v; trayDaysTouched = true; }));
        TextView trayHint = Ui.mute(activity, "常见：每副 7、10 或 14 天");
        trayHint.setPadding(Ui.dp(activity, 4), Ui.dp(activity, 4), 0, 0);
        box.addView(trayHint, Ui.matchW());

        box.addView(Ui.space(activity, 6));
        // Minimum 0 here, because 0 stands for "not sure" rather than an invalid count.
        box.addView(stepper("这次医生给了几副（用于自动预约复诊）", "副", batch, 0,
                200, v -> batch = v));
        TextView batchHint = Ui.mute(activity, "填 0 表示不确定，之后可在「复诊」里设置");
        batchHint.setPadding(Ui.dp(activity, 4), Ui.dp(activity, 4), 0, 0);
        box.addView(batchHint, Ui.matchW());
    }

    // ---------- 第 3 步：进度 ----------

    private void drawProgress() {
        // Upper bound follows total, and Math.max keeps it at least 1.
        box.addView(stepper("从第几副开始", "副", curNo, 1, Math.max(total, 1), v -> {
            curNo = v; updPreview();
        }));
        box.addView(Ui.space(activity, 6));
        box.addView(stepper("这一副已经戴了几天（含今天）", "天", worn, 1, 999, v -> {
            worn = v; updPreview();
        }));
        box.addView(Ui.space(activity, 6));
        box.addView(firstDayRow());

        preview = Ui.text(activity, "", 14, 0xFF1677FF, false);
        preview.setLineSpacing(0, 1.3f);
        preview.setBackground(Ui.round(0xFFEAF2FF, Ui.dp(activity, 14)));
        int p = Ui.dp(activity, 14);
        preview.setPadding(p, p, p, p);
        LinearLayout.LayoutParams lp = Ui.matchW();
        lp.topMargin = Ui.dp(activity, 10);
        box.addView(preview, lp);
        updPreview();
    }

    /** 「初次佩戴日期」行：默认按进度推算，点开可改 */
    private LinearLayout firstDayRow() {
        LinearLayout row = Ui.hbox(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setBackground(Ui.ripple(Ui.round(0xFFFFFFFF, Ui.dp(activity, 16)), 0x141677FF));
        row.setPadding(Ui.dp(activity, 16), Ui.dp(activity, 14),
                Ui.dp(activity, 14), Ui.dp(activity, 14));

        LinearLayout texts = Ui.vbox(activity);
        texts.addView(Ui.text(activity, "初次佩戴日期", 15, 0xFF111827, false));
        TextView desc = Ui.text(activity, "第 1 副开始佩戴的日期", 12, 0xFF6B7280, false);
        desc.setPadding(0, Ui.dp(activity, 2), 0, 0);
        texts.addView(desc);
        row.addView(texts, Ui.weight(1));

        // Left empty here; updPreview fills it with the derived or chosen date.
        firstVal = Ui.text(activity, "", 16, 0xFF1677FF, true);
        row.addView(firstVal);
        row.addView(Ui.text(activity, "  ›", 18, 0xFF6B7280, false));

        row.setOnClickListener(v -> { hideKeyboard(); pickFirstDay(); });

        LinearLayout.LayoutParams lp = Ui.matchW();
        lp.bottomMargin = Ui.dp(activity, 6);
        row.setLayoutParams(lp);
        Ui.shadow(row, 2, 0xFF1677FF);
        return row;
    }

    private void pickFirstDay() {
        // The dialog opens on the current first-wear date, or on today if none is set yet.
        long base = firstDay > 0 ? firstDay : System.currentTimeMillis();
        Calendar c = T.cal(base);
        DatePickerDialog picker = new DatePickerDialog(activity,
                (view, y, m, d) -> {
                    long now = System.currentTimeMillis();
                    // 不能晚于今天
                    long day = Math.min(T.of(y, m, d, 0, 0), T.startOfDay(now));
                    firstDay = day;
                    firstManual = true;
                    // 第 1 副：已戴几天跟着日期走
                    if (curNo <= 1) {
                        worn = Math.max(1, OnboardPlan.daysBetween(day, now) + 1);
                        // The worn stepper still shows the old number, so the page is redrawn,
                        // which also reruns updPreview through drawProgress.
                        draw(); // 已戴天数变了，重画整页
                    } else {
                        // For later trays the chosen date stays marked as manual and only the
                        // preview text changes.
                        updPreview();
                    }
                },
                c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        picker.getDatePicker().setMaxDate(System.currentTimeMillis());
        picker.show();
    }

    private void updPreview() {
        // Steppers on other steps can fire before the progress step has been drawn.
        if (preview == null) return;
        long now = System.currentTimeMillis();
        long start;
        if (curNo <= 1) {
            start = OnboardPlan.currentStart(now, worn);
            // On tray 1 the date always comes from worn, so a later move to a higher tray falls
            // back to defaultFirstDay until a date is picked again.
            firstManual = false; // 第 1 副跟着锚定自动走
        } else {
            // 没手动选过时，按进度推算
            start = firstManual && firstDay > 0
                    ? firstDay : OnboardPlan.defaultFirstDay(now, curNo, trayDays, worn);
        }
        // Writing back keeps firstDay equal to what the row shows, so next saves exactly the
        // previewed date.
        firstDay = start;
        if (firstVal != null) firstVal.setText(T.ymd(start));

        // 这一副从首戴日起第 worn 天；+trayDays 天那天换下一副
        long current = T.startOfDay(now);
        // worn 5 with trayDays 14 gives trayStart 4 days ago and swapDay 10 days ahead, so left is
        // 10.
        long trayStart = T.addDays(current, -(worn - 1));
        long swapDay = T.addDays(trayStart, trayDays);
        // The millisecond gap is divided by one day and rounded to a whole number of days; worn 15
        // with trayDays 14 gives left -1, which picks the "change today" branch.
        int left = (int) Math.round((double) (swapDay - current) / (24L * 60 * 60 * 1000));
        Calendar c = T.cal(swapDay);
        String when = (c.get(Calendar.MONTH) + 1) + " 月 " + c.get(Calendar.DAY_OF_MONTH) + " 日";

        StringBuilder sb = new StringBuilder()
                .append("今天是第 ").append(curNo).append(" 副的第 ").append(worn).append(" 天\n");
        // Checked first, so on the last tray the overdue message is never shown.
        if (curNo >= total) {
            sb.append("这是最后一副，坚持到底");
        } else if (left <= 0) {
            sb.append("按每副 ").append(trayDays).append(" 天算，今天就该换第 ")
                    .append(curNo + 1).append(" 副了");
        } else {
            sb.append("下次换牙套：").append(when).append("（还有 ").append(left).append(" 天）");
        }

        // 初次佩戴日期不合法 → 提示，存时也会拦
        if (curNo > 1 && !OnboardPlan.validFirstDay(now, worn, start)) {
            sb.append("\n初次佩戴日期不能晚于第 ").append(curNo).append(" 副开始佩戴的 ")
                    .append(T.md(trayStart));
        } else {
            // Adding 1 makes the first-wear day itself count as day 1.
            sb.append("\n矫正第 ").append(OnboardPlan.daysBetween(start, now) + 1)
                    .append(" 天（从 ").append(T.ymd(start)).append(" 算起）");
        }
        preview.setText(sb.toString());
    }

    /**
     * Builds a labelled number row whose value reaches state only through setter, and only when it
     * parses and lies in [min, max].
     */
    private LinearLayout stepper(String label, String unit, int value, int min, int max, Setter setter) {
        LinearLayout row = Ui.hbox(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setBackground(Ui.round(0xFFFFFFFF, Ui.dp(activity, 16)));
        row.setPadding(Ui.dp(activity, 16), Ui.dp(activity, 10),
                Ui.dp(activity, 10), Ui.dp(activity, 10));
        row.addView(Ui.text(activity, label, 15, 0xFF111827, false), Ui.weight(1));

        EditText field = new EditText(activity);
        field.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Set before the watcher is attached, so showing the initial value does not call setter.
        field.setText(String.valueOf(value));
        field.setGravity(Gravity.CENTER);
        field.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        field.setTypeface(Typeface.DEFAULT_BOLD);
        field.setTextColor(0xFF111827);
        field.setBackground(null);
        field.setPadding(0, 0, 0, 0);
        field.setSingleLine(true);
        field.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int c, int d) {}
            @Override public void onTextChanged(CharSequence s, int a, int c, int d) {}
            @Override public void afterTextChanged(Editable s) {
                int v;
                try { v = Integer.parseInt(s.toString().trim()); } catch (NumberFormatException e) { return; }
                // With max 60, typing 75 leaves the stored value as it was; on blur the text is
                // reset to 60, the watcher sees a valid number and stores it.
                if (v < min || v > max) return;
                setter.set(v);
            }
        });
        field.setOnFocusChangeListener((view, focused) -> {
            if (!focused) {
                // 失焦兜底：越界 / 清空 → 夹回合法范围
                field.setText(String.valueOf(clamp(field, min, max)));
            }
        });

        TextView minus = roundBtn("−");
        TextView plus = roundBtn("+");
        minus.setOnClickListener(v -> {
            int cur = clamp(field, min, max);
            int nv = Math.max(min, cur - 1);
            // setText already fires the watcher with nv; the direct setter call repeats the same
            // value.
            field.setText(String.valueOf(nv));
            setter.set(nv);
        });
        plus.setOnClickListener(v -> {
            int cur = clamp(field, min, max);
            int nv = Math.min(max, cur + 1);
            field.setText(String.valueOf(nv));
            setter.set(nv);
        });
        row.addView(minus);
        row.addView(field, new LinearLayout.LayoutParams(Ui.dp(activity, 54), ViewGroup.LayoutParams.WRAP_CONTENT));
        row.addView(plus);
        TextView unitView = Ui.text(activity, unit, 14, 0xFF6B7280, false);
        unitView.setPadding(Ui.dp(activity, 8), 0, Ui.dp(activity, 4), 0);
        row.addView(unitView);

        LinearLayout.LayoutParams lp = Ui.matchW();
        lp.bottomMargin = Ui.dp(activity, 6);
        row.setLayoutParams(lp);
        Ui.shadow(row, 2, 0xFF1677FF);
        return row;
    }

    private TextView roundBtn(String t) {
        TextView b = Ui.text(activity, t, 20, 0xFF1677FF, true);
        b.setGravity(Gravity.CENTER);
        b.setBackground(Ui.ripple(Ui.round(0xFFEAF2FF, Ui.dp(activity, 999)), 0x1A1677FF));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Ui.dp(activity, 36), Ui.dp(activity, 36));
        b.setLayoutParams(lp);
        b.setIncludeFontPadding(false);
        return b;
    }

    static int clamp(EditText f, int min, int max) {
        int v;
        // Empty text, non-numeric text and numbers too large for an int all throw
        // NumberFormatException and become min; "1234" with max 999 becomes 999.
        try { v = Integer.parseInt(f.getText().toString().trim()); } catch (NumberFormatException e) { v = min; }
        return Math.max(min, Math.min(max, v));
    }

    // ---------- 推进 / 完成 ----------

    private void next() {
        hideKeyboard();
        if (step == 0) {
            // Step 0 needs a non-empty brand, and the message depends on whether the picker is in
            // its free-text "other" mode.
            String brand = picker != null ? picker.value() : "";
            if (brand.length() == 0) {
                Ui.toast(activity, picker != null && picker.isOther()
                        ? "请输入品牌名称" : "请选择牙套品牌");
                return;
            }
            step = 1;
            draw();
        } else if (step == 1) {
            // A total lowered below curNo pulls curNo down, so the progress stepper opens inside
            // its range.
            if (curNo > total) curNo = total;
            step = 2;
            draw();
        } else {
            if (curNo > total) {
                Ui.toast(activity, "当前副数不能超过总副数");
                return;
            }
            long now = System.currentTimeMillis();
            // 初次佩戴日期：还没有时按进度推算
            if (firstDay <= 0) {
                // If no date has been derived yet, it falls back to the same estimate the preview
                // uses.
                firstDay = OnboardPlan.defaultFirstDay(now, curNo, trayDays, worn);
            }
            long first = firstDay;
            // The same check as the preview warning; saving is blocked and the latest allowed date
            // is shown.
            if (curNo > 1 && !OnboardPlan.validFirstDay(now, worn, first)) {
                long latest = OnboardPlan.currentStart(now, worn);
                Ui.toast(activity, "初次佩戴日期不能晚于第 " + curNo + " 副开始佩戴的 "
                        + T.md(latest));
                return;
            }
            String brand = picker != null ? picker.value() : "";
            // The brand is read again from the picker, so its current value is what gets saved.
            activity.repo.applyOnboarding(brand, total, trayDays, curNo, worn, batch, first);
            activity.onOnboardingDone(false);
        }
    }

    /**
     * Callback through which stepper writes a checked value into a field; call sites pass lambdas.
     */
    interface Setter { void set(int value); }
}
