/*
 * Builds the hospital tab's content into the LinearLayout passed to each build call, and drives
 * the platform binding flow around it. The platform state for the logged-in account lives in mine.
 * It is fetched by load and refreshed when the account changes, after every binding action, or
 * when build runs more than a minute after the last fetch; each finished request calls render,
 * which triggers a full rebuild. Binding starts from the QR scanner overlay, a picked photo
 * decoded on a background executor, or a typed code, and all three paths reach confirmBind, which
 * looks the code up before binding. Accept, decline, unbind and photo-share changes all go through
 * act, and the closed flag set by destroy makes every late callback return without touching the
 * UI.
 */
package com.bridatix.aligner;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ReplacementSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.bridatix.aligner.core.Api;
import com.bridatix.aligner.core.HospitalBind;
import com.bridatix.aligner.core.MapNav;
import com.bridatix.aligner.core.Model;
import com.bridatix.aligner.core.QrDecode;
import com.bridatix.aligner.core.T;

import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * “我的医院” tab。
 *
 * 医院绑定信息一律读平台接口（[Api#myHospital]），需要登录；加载失败时只显示“加载失败 + 重试”。
 *
 * 无论绑定与否，底部都有“复诊”区（[ApptTab]）和“我的就诊医院”卡片（[#clinicCard]），
 * 后者保存在本地 Settings.hospitalName/hospitalAddress，与平台绑定互不覆盖。
 *
 * 绑定后区块：医院信息 + 照片共享开关（默认不共享）+ 解除绑定（二次确认）。
 * 页面自身管 scanner 覆盖层（扫码/相册），MainActivity 只做传递。
 */
final class MyHospitalView {

    /**
     * Request codes that the host hands back to onPermission and onResult; each of those methods
     * matches only its own code and returns false otherwise, so these values must stay distinct
     * from any other request codes routed through the same callbacks.
     */
    static final int REQ_CAMERA = 7301;
    static final int REQ_PICK = 7302;

    final MainActivity a;

    /**
     * Container from the latest build call; every section method appends to it, so sections appear
     * on screen in the order build calls them.
     */
    private LinearLayout content;

    /**
     * Account id the cached data belongs to. Starting at null rather than an empty string makes
     * the first checkAccount see a change even when logged out, because curUid returns an empty
     * string in that case.
     */
    private String uid = null;
    /**
     * Kept across failed reloads: load only replaces it when a response arrived, so the page keeps
     * showing the last good data while err holds the newest failure.
     */
    private JSONObject mine;          // 平台 my-hospital 结果
    private String err;               // 加载失败原因
    private boolean loading;          // load() 有请求在途
    /**
     * Time of the last finished load, successful or not; it is zero until then, which makes the
     * one-minute staleness check in build true on the first build.
     */
    private long loadedAt;
    /**
     * Set by act for the duration of a request and briefly by the share dialog's dismiss handler;
     * while it is set, the photo-share switch listener ignores changes, so programmatic setChecked
     * calls never start a request.
     */
    private boolean busy;             // 绑定动作或共享开关在途
    /**
     * Set once by destroy; asynchronous callbacks check it before touching views because they can
     * finish after the page is gone.
     */
    private boolean closed;

    /**
     * Non-null exactly while the scan overlay is attached; showScanner and closeScanner keep this
     * field in step with the overlay root.
     */
    private QrScanView scanner;

    /**
     * Bound to the looper of the constructing thread; onResult posts decode results through it so
     * the follow-up UI work runs there instead of on the executor.
     */
    private final Handler handler = new Handler();
    /**
     * A single worker thread, so photo decodes run one at a time in submission order; it is shut
     * down in destroy.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    MyHospitalView(MainActivity a) {
        this.a = a;
    }

    // MARK: - 数据（一律从平台读）

    private String curUid() {
        // Returns an empty string when logged out and when the user object or its id is missing,
        // so callers treat all three cases alike as no account.
        if (!a.sync.isLoggedIn()) return "";
        JSONObject user = a.sync.user();
        return user == null ? "" : user.optString("id", "");
    }

    /** 登录账号变化时重新加载并重绘。 */
    void onAccountChanged() {
        if (checkAccount()) render();
    }

    /**
     * Returns false when the account is unchanged. On a change it drops the cached data and error
     * before loading, so a new account never sees the previous account's hospital; for a logout
     * (empty id) it only clears.
     */
    private boolean checkAccount() {
        String id = curUid();
        if (id.equals(uid)) return false;
        uid = id;
        mine = null;
        err = null;
        if (!id.isEmpty()) load();
        return true;
    }

    void load() {
        // Returns here without setting loading or loadedAt, so while maintenance lasts build keeps
        // calling load and each call does nothing.
        if (Api.maintenance.active()) {
            // 服务器维护期间不发请求。
            return;
        }
        loading = true;
        // The one-element array lets the background task hand its result to the callback, because
        // anonymous classes can only capture effectively final locals.
        final JSONObject[] result = new JSONObject[1];
        a.sync.run(new SyncManager.ApiTask() {
            @Override public void run(Api api) throws Api.ApiException {
                result[0] = api.myHospital();
            }
        }, new SyncManager.Callback() {
            @Override public void done(String error) {
                // loading and loadedAt are reset before the closed check so they stay consistent
                // even after destroy; only the UI updates below are skipped.
                loading = false;
                loadedAt = System.currentTimeMillis();
                if (closed) return;
                // Overwritten on every completion, so a successful reload clears an earlier
                // failure message.
                err = error;
                if (result[0] != null) {
                    mine = result[0];
                }
                render();
            }
        });
    }

    void render() {
        // Skips the redraw when destroyed or when the tab index is not 3, so background loads
        // never rebuild another tab; the full re-render calls build again.
        if (closed || a.tab != 3) return;
        a.render();
    }

    /** 当前绑定的医院对象；未绑定时为 null。 */
    JSONObject boundHospital() {
        // Returns null when nothing has loaded, when there is no binding, or when the binding has
        // no hospital object.
        JSONObject binding = mine == null ? null : HospitalBind.binding(mine);
        return binding == null ? null : binding.optJSONObject("hospital");
    }

    // MARK: - 构建

    void build(LinearLayout content, Model.Snapshot snap) {
        this.content = content;
        // Runs first so the refresh check below uses the current account's uid. A new account has
        // already started a load here, which sets loading and keeps the check from firing a second
        // request.
        checkAccount();
        // 距上次加载超过 1 分钟自动刷新一次
        if (!uid.isEmpty() && !loading
                && System.currentTimeMillis() - loadedAt > T.MIN) {
            // Example: a logged-in uid, no request in flight and loadedAt 61 seconds ago triggers
            // a refresh; at 59 seconds nothing happens, and an empty uid never loads.
            load();
        }

        // Stays null unless bound platform data is present; the trailing sections use it to pick
        // the clinic-card prefill and the bound or unbound variants.
        JSONObject binding = null;
        // Branch order sets priority: logged out first, then any loaded data (shown even if the
        // latest reload failed), then maintenance, loading and error states; the last branch
        // covers the remaining case where nothing is loaded, in flight or failed.
        if (!a.sync.isLoggedIn()) {
            loginPage();
        } else if (mine != null) {
            // Pending invitations are added before the bound or unbound page, so they sit at the
            // top whichever page follows.
            JSONArray pending = HospitalBind.pending(mine);
            boolean hasPending = pending.length() > 0;
            if (hasPending) {
                content.addView(Ui.section(a, "待处理的绑定邀请",
                        pending.length() + " 条"));
                for (int i = 0; i < pending.length(); i++) {
                    pendingCard(pending.optJSONObject(i));
                }
            }
            binding = HospitalBind.binding(mine);
            // hasPending switches the unbound subtitle so that it points at the invitations listed
            // above.
            if (binding != null) boundPage(binding);
            else unboundPage(hasPending);
        } else if (Api.maintenance.active()) {
            content.addView(Ui.empty(a,
                    "服务器维护中，医院信息暂时无法加载；复诊和就诊医院可照常使用"));
        } else if (loading) {
            content.addView(Ui.empty(a, "正在加载医院信息…"));
        } else if (err != null) {
            content.addView(Ui.empty(a,
                    MainActivity.errText("医院信息加载失败：", err)));
            Button retry = Ui.button(a, "重试",
                    Ui.Style.GHOST, false);
            retry.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // load runs before render so the redraw already sees loading set and shows the
                    // loading message in place of the error.
                    load();
                    render();
                }
            });
            LinearLayout.LayoutParams lp = Ui.matchW();
            lp.bottomMargin = dp(14);
            content.addView(retry, lp);
        } else {
            content.addView(Ui.empty(a, "正在加载医院信息…"));
        }

        // 复诊日程：无论绑定与否都有，是不以绑定为前提的独立能力。
        content.addView(Ui.section(a, "复诊", null));
        // The appointment section is built from the snapshot regardless of login or binding state.
        ApptTab.build(a, snap, content);

        // “我的就诊医院”单独一张卡片（绑定态和未绑定态都显示，不与平台绑定混在一起）。
        clinicCard(snap.settings, binding == null ? null : binding.optJSONObject("hospital"));

        // Bound accounts get the privacy card with their actual photo-share flag, plus the unbind
        // link. Everyone else, including logged-out users, gets the how-to steps and the privacy
        // card with sharing off.
        if (binding != null) {
            privacy(binding.optBoolean("sharePhotos", false));
            unbindLink(binding);
        } else {
            howTo();
            privacy(false);
        }
    }

    // MARK: - 就诊医院卡片（Settings.hospitalName / Settings.hospitalAddress）

    /** 就诊医院卡片（绑定态/未绑定态共用）。已绑定的医院名称与本地不同时，给出“用它的
     *  名称和地址作为就诊医院”的提示。可以导航时才给“导航到医院”按钮。 */
    private void clinicCard(Model.Settings s, final JSONObject platformHospital) {
        // The card reads only local settings; platformHospital matters only for the prefill tip at
        // the bottom and may be null.
        content.addView(Ui.section(a, "我的就诊医院", null));
        LinearLayout card = Ui.card(a, content);

        // True when either the name or the address is filled, so a card with only an address still
        // counts as set and shows a generic title in place of the missing name.
        final boolean hasSet = !s.hospitalName.isEmpty() || !s.hospitalAddress.isEmpty();
        LinearLayout row = Ui.hbox(a);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(Ui.iconCircle(a, R.drawable.ic_hospital, 1, 44));

        LinearLayout info = Ui.vbox(a);
        info.setPadding(dp(12), 0, 0, 0);
        info.addView(Ui.text(a,
                hasSet ? (s.hospitalName.isEmpty() ? "就诊医院" : s.hospitalName)
                       : "还没有设置就诊医院", 16, 0xFF111827, true));
        TextView addrLabel = Ui.text(a,
                hasSet ? (s.hospitalAddress.isEmpty() ? "未填写地址" : s.hospitalAddress)
                       : "设置后，复诊提醒里会带上医院，并可一键导航",
                13, 0xFF6B7280, false);
        addrLabel.setLineSpacing(0, 1.25f);
        info.addView(addrLabel);
        row.addView(info, Ui.weight(1));
        card.addView(row, Ui.matchW());

        // 地址：点一下复制。
        if (!s.hospitalAddress.isEmpty()) {
            // Captured at build time, so a click copies the address shown on this card; the
            // listener is attached only when there is an address to copy.
            final String copyAddr = s.hospitalAddress;
            addrLabel.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    VisitUi.copy(a, copyAddr);
                }
            });
        }

        LinearLayout actions = Ui.hbox(a);
        // Navigation is offered only when MapNav accepts the stored address and coordinates. This
        // also decides the button styles, so exactly one primary button appears on the card.
        boolean nav = MapNav.canNavigate(s.hospitalAddress, s.hospitalLat, s.hospitalLng);

        Button edit = Ui.button(a, hasSet ? "修改" : "设置就诊医院",
                nav ? Ui.Style.GHOST : Ui.Style.PRIMARY, true);
        edit.setGravity(Gravity.CENTER);
        edit.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Reads a fresh snapshot at click time rather than the one passed to build, so the
                // sheet shows the latest settings; null means no platform prefill.
                VisitUi.hospitalSheet(a, a.repo.snapshot(), null);
            }
        });
        if (nav) {
            Button navBtn = iconBtn("导航到医院", R.drawable.ic_target, Ui.Style.PRIMARY);
            navBtn.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    VisitUi.navigate(a, a.repo.snapshot().settings);
                }
            });
            // Weights of 1.4 to 1 give the navigate button about 58% of the row (1.4 / 2.4) and
            // the edit button the rest, minus the 10dp gap.
            actions.addView(navBtn, Ui.weight(1.4f));
            LinearLayout.LayoutParams lp = Ui.weight(1);
            lp.leftMargin = dp(10);
            actions.addView(edit, lp);
        } else {
            actions.addView(edit, Ui.weight(1));
        }
        LinearLayout.LayoutParams aLp = Ui.matchW();
        aLp.topMargin = dp(14);
        card.addView(actions, aLp);

        // 已绑定的医院名称与本地不同 → 提示一键用平台返回的医院名称/地址填写。
        String platformName = platformHospital == null
                ? "" : platformHospital.optString("name", "");
        // Example: bound to a hospital named X while the local name is empty or Y shows the tip.
        // Once the local name equals X, or the platform name is blank, the tip is hidden.
        if (!platformName.isEmpty() && !platformName.equals(s.hospitalName)) {
            TextView fill = Ui.tip(a,
                    "你已绑定「" + platformName + "」，点此用它的名称和地址作为就诊医院（可再修改）");
            fill.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Passes the platform hospital object so the sheet opens prefilled with its
                    // name and address, which can still be edited before saving.
                    VisitUi.hospitalSheet(a, a.repo.snapshot(), platformHospital);
                }
            });
            LinearLayout.LayoutParams lp = Ui.matchW();
            lp.topMargin = dp(12);
            lp.bottomMargin = 0;
            card.addView(fill, lp);
        }
    }

    // MARK: - 通用小控件

    private int dp(float v) {
        return Ui.dp(a, v);
    }

    /** 带图标的按钮：图标替换文字前的第一个占位字符，与文字作为一个整体居中。 */
    private Button iconBtn(String title, int iconRes, Ui.Style style) {
        // The button starts in the plain style; only its text is replaced below.
        Button b = Ui.button(a, title, style, false);
        // Icon colour follows the style: white on the primary fill, and the blue accent on other
        // styles.
        int color = style == Ui.Style.PRIMARY ? 0xFFFFFFFF : 0xFF1677FF;
        Drawable ic = Ui.tinted(a, iconRes, color, 20);
        // Two non-breaking spaces lead the title and the span covers only the first, so the icon
        // replaces it and the second stays as a gap that a line break cannot remove. Because the
        // icon is part of the text, centre gravity centres the icon and title as one unit.
        SpannableStringBuilder ssb = new SpannableStringBuilder("\u00A0\u00A0" + title);
        ssb.setSpan(new CenterIcon(ic), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        b.setText(ssb);
        b.setGravity(Gravity.CENTER);
        return b;
    }

    /**
     * Adds a gradient card to content immediately and returns it, so callers can append buttons
     * inside. artDp is the square size of the illustration, and a null subtitle omits that line.
     */
    private LinearLayout hero(int badge, String title, String subtitle, int artDp) {
        LinearLayout box = Ui.vbox(a);
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        box.setPadding(dp(18), dp(20), dp(18), dp(18));
        GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[] { 0xFFEAF3FF, 0xFFFFFFFF, 0xFFE6F7FB });
        bg.setCornerRadius(dp(22));
        box.setBackground(bg);
        Ui.shadow(box, 6f, 0x661677FF);
        LinearLayout.LayoutParams lp = Ui.matchW();
        lp.bottomMargin = dp(14);
        content.addView(box, lp);

        HospitalArt art = new HospitalArt(a, badge);
        box.addView(art, new LinearLayout.LayoutParams(dp(artDp), dp(artDp)));

        TextView t = Ui.text(a, title, 20, 0xFF111827, true);
        t.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams tLp = Ui.matchW();
        tLp.topMargin = dp(10);
        box.addView(t, tLp);

        if (subtitle != null) {
            TextView s = Ui.text(a, subtitle, 14, 0xFF6B7280, false);
            s.setGravity(Gravity.CENTER);
            s.setLineSpacing(0, 1.3f);
            LinearLayout.LayoutParams sLp = Ui.matchW();
            sLp.topMargin = dp(6);
            box.addView(s, sLp);
        }
        return box;
    }

    /**
     * Builds a tappable card with an icon, a bold title and a one-line subtitle that is cut off
     * with an ellipsis; the caller supplies the layout params.
     */
    private LinearLayout tile(int icon, int tone, String title, String subtitle,
            final View.OnClickListener listener) {
        LinearLayout box = Ui.vbox(a);
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        box.setPadding(dp(8), dp(14), dp(8), dp(12));
        box.setBackground(Ui.ripple(Ui.round(0xFFFFFFFF, dp(18)),
                0x1A1677FF));
        Ui.shadow(box, 3f, 0x441677FF);

        box.addView(Ui.iconCircle(a, icon, tone, 40));
        TextView t = Ui.text(a, title, 15, 0xFF111827, true);
        t.setGravity(Gravity.CENTER);
        t.setSingleLine(true);
        LinearLayout.LayoutParams tLp = Ui.matchW();
        tLp.topMargin = dp(8);
        box.addView(t, tLp);

        TextView s = Ui.text(a, subtitle, 12, 0xFF6B7280, false);
        s.setGravity(Gravity.CENTER);
        s.setSingleLine(true);
        s.setEllipsize(TextUtils.TruncateAt.END);
        box.addView(s, Ui.matchW());

        box.setClickable(true);
        box.setOnClickListener(listener);
        Ui.pressScale(box);
        return box;
    }

    // MARK: - 绑定入口

    private void actions(LinearLayout box) {
        // Adds the binding entry points to the given container rather than to content, so they end
        // up inside the hero card; scanning, typing a code and picking a photo each eventually
        // reach confirmBind.
        Button scan = iconBtn("扫码绑定", R.drawable.ic_scan, Ui.Style.PRIMARY);
        scan.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                openScanner();
            }
        });
        LinearLayout.LayoutParams sLp = Ui.matchW();
        sLp.topMargin = dp(18);
        box.addView(scan, sLp);

        LinearLayout row = Ui.hbox(a);
        LinearLayout byCode = tile(R.drawable.ic_keypad, 2, "输入绑定码", "印在二维码下方",
                new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        codeSheet();
                    }
                });
        LinearLayout byPhoto = tile(R.drawable.ic_image, 5, "相册识别", "选择二维码图片",
                new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        pickPhoto();
                    }
                });
        // Both tiles have zero width and weight 1, so they split the row evenly; the 6dp margins
        // on their facing sides form a 12dp gap.
        LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        l.rightMargin = dp(6);
        LinearLayout.LayoutParams rr = new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        rr.leftMargin = dp(6);
        row.addView(byCode, l);
        row.addView(byPhoto, rr);
        LinearLayout.LayoutParams rLp = Ui.matchW();
        rLp.topMargin = dp(12);
        box.addView(row, rLp);
    }

    private void howTo() {
        content.addView(Ui.section(a, "如何绑定", "3 步完成"));
        LinearLayout card = Ui.card(a, content);
        card.setPadding(dp(10), dp(18), dp(10), dp(16));

        LinearLayout row = Ui.hbox(a);
        row.setGravity(Gravity.TOP);
        // texts, icons and tones are parallel arrays indexed by step, so each must keep at least
        // as many entries as the loop bound of 3.
        String[][] texts = {
            { "索取二维码", "前台或医生处" },
            { "扫码确认", "核对后同意" },
            { "医生随访", "查看佩戴复诊" }
        };
        int[] icons = { R.drawable.ic_qr, R.drawable.ic_scan, R.drawable.ic_doctor };
        int[] tones = { 0, 5, 1 };
        for (int i = 0; i < 3; i++) {
            LinearLayout step = Ui.vbox(a);
            step.setGravity(Gravity.CENTER_HORIZONTAL);

            // 图标右上角叠一个步骤序号角标。
            FrameLayout ring = new FrameLayout(a);
            FrameLayout.LayoutParams cLp = new FrameLayout.LayoutParams(dp(46), dp(46), Gravity.CENTER);
            ring.addView(Ui.iconCircle(a, icons[i], tones[i], 46), cLp);
            TextView badge = Ui.text(a, String.valueOf(i + 1), 11, 0xFFFFFFFF, true);
            badge.setGravity(Gravity.CENTER);
            badge.setBackground(Ui.gradient(0xFF1D6BFF, 0xFF3B9CFF, dp(9)));
            FrameLayout.LayoutParams bLp = new FrameLayout.LayoutParams(dp(18), dp(18),
                    Gravity.TOP | Gravity.RIGHT);
            ring.addView(badge, bLp);
            // The 54×50dp frame is larger than the 46dp icon centred in it, which leaves room for
            // the badge anchored at the top-right corner to overhang the circle.
            step.addView(ring, new LinearLayout.LayoutParams(dp(54), dp(50)));

            TextView t1 = Ui.text(a, texts[i][0], 13, 0xFF111827, true);
            t1.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams t1Lp = Ui.matchW();
            t1Lp.topMargin = dp(8);
            step.addView(t1, t1Lp);
            TextView t2 = Ui.text(a, texts[i][1], 11, 0xFF6B7280, false);
            t2.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams t2Lp = Ui.matchW();
            t2Lp.topMargin = dp(2);
            step.addView(t2, t2Lp);
            row.addView(step, new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1));

            // A chevron follows every step except the last, giving two separators for three steps;
            // a 17dp top margin centres the 16dp icon on the 50dp icon frame (17 + 8 = 25).
            if (i < 2) {
                ImageView chev = Ui.icon(a, R.drawable.ic_chevron, 0xFFB6CCF0, 16);
                LinearLayout.LayoutParams cvLp = new LinearLayout.LayoutParams(dp(16), dp(16));
                cvLp.topMargin = dp(17);
                row.addView(chev, cvLp);
            }
        }
        card.addView(row, Ui.matchW());
    }

    private void privacy(boolean sharePhotos) {
        content.addView(Ui.section(a, "医生能看到什么", null));
        LinearLayout card = Ui.card(a, content);

        String[] items = { "每日佩戴时长", "佩戴达标率", "当前第几副牙套", "复诊安排" };
        LinearLayout grid = Ui.vbox(a);
        // Two rows of two cells map onto the four items by r * 2 + c, so row 1 column 0 shows
        // items[2]; the 5dp margins on facing sides give a 10dp gap.
        for (int r = 0; r < 2; r++) {
            LinearLayout row = Ui.hbox(a);
            for (int c = 0; c < 2; c++) {
                LinearLayout cell = Ui.hbox(a);
                cell.setGravity(Gravity.CENTER_VERTICAL);
                cell.setPadding(dp(10), dp(9), dp(8), dp(9));
                cell.setBackground(Ui.round(0xFFE8F7EF, dp(12)));
                ImageView check = Ui.icon(a, R.drawable.ic_check, 0xFF22A06B, 18);
                cell.addView(check, new LinearLayout.LayoutParams(dp(18), dp(18)));
                TextView t = Ui.text(a, items[r * 2 + c], 13, 0xFF111827, false);
                t.setSingleLine(true);
                t.setEllipsize(TextUtils.TruncateAt.END);
                LinearLayout.LayoutParams tLp = Ui.weight(1);
                tLp.leftMargin = dp(6);
                cell.addView(t, tLp);

                LinearLayout.LayoutParams cLp = new LinearLayout.LayoutParams(0,
                        LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                if (c == 0) cLp.rightMargin = dp(5);
                else cLp.leftMargin = dp(5);
                row.addView(cell, cLp);
            }
            LinearLayout.LayoutParams rLp = Ui.matchW();
            if (r == 1) rLp.topMargin = dp(10);
            grid.addView(row, rLp);
        }
        card.addView(grid, Ui.matchW());

        View line = Ui.divider(a);
        LinearLayout.LayoutParams lLp = Ui.matchW();
        lLp.topMargin = dp(14);
        lLp.bottomMargin = dp(6);
        card.addView(line, lLp);

        // The first lock line reflects the current photo-share state; callers pass false whenever
        // there is no binding.
        lockRow(card, sharePhotos
                ? "照片：你已开启共享，可随时关闭" : "照片默认不共享，需要你单独开启");
        lockRow(card, "只能查看，不能修改你的记录；可随时解除绑定");
    }

    /**
     * Adds one row with an amber lock icon and grey text that takes the remaining width and may
     * wrap.
     */
    private void lockRow(LinearLayout card, String text) {
        LinearLayout row = Ui.hbox(a);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(2), dp(7), 0, dp(3));
        row.addView(Ui.icon(a, R.drawable.ic_lock, 0xFFF59E0B, 18),
                new LinearLayout.LayoutParams(dp(18), dp(18)));
        TextView t = Ui.text(a, text, 13, 0xFF6B7280, false);
        LinearLayout.LayoutParams tLp = Ui.weight(1);
        tLp.leftMargin = dp(8);
        row.addView(t, tLp);
        card.addView(row, Ui.matchW());
    }

    // MARK: - 登录页

    private void loginPage() {
        // hero returns its card, so the login button is placed inside it, beneath the subtitle.
        LinearLayout box = hero(HospitalArt.CROSS, "登录后绑定医院",
                "绑定你的口腔医院或主治医生，医生可以随访你的佩戴情况", 120);
        Button login = Ui.button(a, "登录 / 注册",
                Ui.Style.PRIMARY, false);
        login.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                a.showAuth(null, true);
            }
        });
        LinearLayout.LayoutParams lp = Ui.matchW();
        lp.topMargin = dp(18);
        box.addView(login, lp);
    }

    // MARK: - 未绑定页

    private void unboundPage(boolean hasPending) {
        // Only the subtitle depends on pending invitations; the actions are the same either way.
        LinearLayout box = hero(HospitalArt.CROSS, "还没有绑定医院",
                hasPending
                        ? "可以同意上面的邀请，或扫描医院提供的二维码"
                        : "向医院索取「齿刻」绑定二维码，绑定后医生可以随访你的佩戴情况",
                120);
        // The binding actions go inside the hero card, not below it.
        actions(box);
    }

    // MARK: - 待处理邀请卡片

    private void pendingCard(final JSONObject p) {
        LinearLayout card = Ui.card(a, content);
        // The invitation's hospital object supplies the title and the name used in the decline
        // dialog.
        final JSONObject h = p.optJSONObject("hospital");

        LinearLayout top = Ui.hbox(a);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.addView(Ui.iconCircle(a, R.drawable.ic_hospital, 4, 44));

        LinearLayout info = Ui.vbox(a);
        info.setPadding(dp(12), 0, 0, 0);
        info.addView(Ui.text(a, h.optString("name"), 17, 0xFF111827, true));
        // An empty doctor label drops the doctor line and the words about the doctor from the note
        // below.
        final String doctor = HospitalBind.doctorLabel(p.optJSONObject("doctor"));
        long createdAt = p.optLong("createdAt", 0);
        if (!doctor.isEmpty()) {
            info.addView(Ui.text(a, "主治医生：" + doctor, 13, 0xFF6B7280, false));
        }
        // A missing or zero createdAt omits the invitation date line.
        if (createdAt > 0) {
            info.addView(Ui.text(a, "邀请于 " + T.ymd(createdAt),
                    12, 0xFF9CA3AF, false));
        }
        top.addView(info, Ui.weight(1));
        top.addView(Ui.pill(a, "待确认", Ui.Pill.OFF), Ui.wrap());
        card.addView(top, Ui.matchW());

        TextView note = Ui.text(a, "同意后，该医院"
                + (doctor.isEmpty() ? "" : "和医生") + "可以查看你的佩戴时长、牙套进度和复诊安排"
                + "（照片默认不共享）。", 13, 0xFF6B7280, false);
        note.setLineSpacing(0, 1.3f);
        note.setPadding(0, dp(12), 0, dp(14));
        card.addView(note);

        LinearLayout btns = Ui.hbox(a);
        Button decline = Ui.button(a, "拒绝", Ui.Style.GHOST, true);
        decline.setGravity(Gravity.CENTER);
        Button accept = Ui.button(a, "同意绑定", Ui.Style.PRIMARY, true);
        accept.setGravity(Gravity.CENTER);
        btns.addView(decline, Ui.weight(1));
        LinearLayout.LayoutParams alp = Ui.weight(1);
        alp.leftMargin = dp(10);
        btns.addView(accept, alp);
        card.addView(btns, Ui.matchW());

        // Read once at build time and captured by both dialogs; a missing id reads as 0.
        final long id = p.optLong("id");
        final String name = h.optString("name");
        decline.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Decline and accept both confirm first and then go through act, which reloads
                // afterwards so the next render reflects the server's updated invitation list.
                Ui.confirm(a, "拒绝邀请？",
                        "拒绝后「" + name + "」无法查看你的任何数据。",
                        "拒绝", Ui.Style.DANGER, new Runnable() {
                            @Override public void run() {
                                act(new SyncManager.ApiTask() {
                                    @Override public void run(Api api) throws Api.ApiException {
                                        api.declineHospital(id);
                                    }
                                }, "已拒绝");
                            }
                        });
            }
        });
        accept.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Ui.confirm(a, "同意绑定？",
                        HospitalBind.targetLabel(p) + "\n\n同意后对方可以查看你的佩戴数据，你可以随时解除。",
                        "同意", Ui.Style.PRIMARY, new Runnable() {
                            @Override public void run() {
                                act(new SyncManager.ApiTask() {
                                    @Override public void run(Api api) throws Api.ApiException {
                                        api.acceptHospital(id);
                                    }
                                }, "已绑定 " + name);
                            }
                        });
            }
        });
    }

    // MARK: - 已绑定页

    private void infoRow(LinearLayout card, int icon, String label, String value, boolean first) {
        // Adds a row with an icon, a grey label and a bold value, right-aligned in the remaining
        // width.
        LinearLayout row = Ui.hbox(a);
        row.setGravity(Gravity.CENTER_VERTICAL);
        // The first row gets less top padding so the block starts close to the card edge.
        row.setPadding(0, dp(first ? 4 : 10), 0, dp(4));
        row.addView(Ui.icon(a, icon, 0xFF1677FF, 18),
                new LinearLayout.LayoutParams(dp(18), dp(18)));
        TextView l = Ui.text(a, label, 14, 0xFF6B7280, false);
        LinearLayout.LayoutParams lLp = Ui.wrap();
        lLp.leftMargin = dp(8);
        row.addView(l, lLp);
        TextView v = Ui.text(a, value, 14, 0xFF111827, true);
        v.setGravity(Gravity.RIGHT);
        LinearLayout.LayoutParams vLp = Ui.weight(1);
        vLp.leftMargin = dp(12);
        row.addView(v, vLp);
        card.addView(row, Ui.matchW());
    }

    private void unbindLink(JSONObject binding) {
        // Captured for the dialog text when the link is built, not when it is clicked.
        final JSONObject h = binding.optJSONObject("hospital");
        TextView link = Ui.text(a, "解除绑定", 14, 0xFF9AA3B2, false);
        link.setGravity(Gravity.CENTER);
        link.setPadding(dp(16), dp(12), dp(16), dp(12));
        link.setBackground(Ui.ripple(null, 0x14E5484D));
        LinearLayout.LayoutParams lp = Ui.wrap();
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        lp.topMargin = dp(4);
        content.addView(link, lp);
        link.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Ui.confirm(a, "解除绑定？",
                        "解除后「" + h.optString("name") + "」和医生将立即无法查看你的数据。"
                                + "之后可以重新扫码绑定。",
                        "解除绑定", Ui.Style.DANGER, new Runnable() {
                            @Override public void run() {
                                act(new SyncManager.ApiTask() {
                                    @Override public void run(Api api) throws Api.ApiException {
                                        api.unbindHospital();
                                    }
                                }, "已解除绑定");
                            }
                        });
            }
        });
    }

    /**
     * The hero shows the bound hospital's name, with place and binding details in a translucent
     * inner box.
     */
    private void boundPage(final JSONObject binding) {
        JSONObject h = binding.optJSONObject("hospital");
        // An empty place line becomes a null subtitle, which hero omits.
        String place = HospitalBind.placeLine(h);
        LinearLayout box = hero(HospitalArt.CHECK, h.optString("name"),
                place.isEmpty() ? null : place, 96);

        TextView pill = Ui.pill(a, "已绑定 · 医生可随访", Ui.Pill.ON);
        LinearLayout.LayoutParams pLp = Ui.wrap();
        pLp.topMargin = dp(10);
        pLp.gravity = Gravity.CENTER_HORIZONTAL;
        box.addView(pill, pLp);

        LinearLayout info = Ui.vbox(a);
        info.setPadding(dp(14), dp(10), dp(14), dp(12));
        info.setBackground(Ui.round(0xCCFFFFFF, dp(16)));
        String doctor = HospitalBind.doctorLabel(binding.optJSONObject("doctor"));
        long confirmedAt = binding.optLong("confirmedAt", 0);
        infoRow(info, R.drawable.ic_doctor, "主治医生", doctor.isEmpty() ? "未指定" : doctor, true);
        String bindDate = confirmedAt > 0 ? T.ymd(confirmedAt) : "—";
        infoRow(info, R.drawable.ic_calendar, "绑定日期", bindDate, false);
        infoRow(info, R.drawable.ic_qr, "绑定方式",
                HospitalBind.sourceLabel(binding.optString("source")), false);
        LinearLayout.LayoutParams iLp = Ui.matchW();
        iLp.topMargin = dp(16);
        box.addView(info, iLp);

        // 还没有主治医生时，提供绑定医生的入口。
        if (binding.optJSONObject("doctor") == null) {
            Button bindDoctor = iconBtn("绑定主治医生",
                    R.drawable.ic_scan, Ui.Style.GHOST);
            LinearLayout.LayoutParams dLp = Ui.matchW();
            dLp.topMargin = dp(12);
            box.addView(bindDoctor, dLp);
            bindDoctor.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    bindMenu();
                }
            });
        }

        // 照片共享开关（默认不共享；开启有二次知情同意）
        LinearLayout shareCard = Ui.card(a, content);
        // The switch starts from the server's sharePhotos flag, and a missing flag reads as off.
        final Switch sw = VisitUi.toggle(a, shareCard, "与医院共享照片",
                "开启后医院可查看你的矫正相册照片；关闭后立即停止共享",
                binding.optBoolean("sharePhotos", false));
        sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton b, boolean on) {
                // Returns when busy is set. This covers both a request from act still in flight
                // and the dismiss handler below resetting the switch.
                if (busy) return;
                if (on) {
                    // 开启要二次知情同意。弹窗未经确认就关闭时，开关不应停在“打开
                    // 却实际没开启”的状态——所以用 dismiss 回调负责还原（确认共享时不还原）。
                    final boolean[] confirmed = { false };
                    Ui.Sheet s = Ui.sheet(a, "与医院共享照片？");
                    TextView t = Ui.text(a,
                            "牙齿照片属于敏感个人信息。开启后，已绑定的医院和医生可以查看你矫正相"
                            + "册中的照片，你可以随时关闭。", 15, 0xFF6B7280, false);
                    t.setPadding(Ui.dp(a, 2), 0, 0, Ui.dp(a, 16));
                    s.body.addView(t);
                    s.addButton("取消", Ui.Style.GHOST, new Runnable() {
                        @Override public void run() {
                            s.dismiss();
                        }
                    });
                    s.addButton("同意共享", Ui.Style.PRIMARY, new Runnable() {
                        @Override public void run() {
                            // Set before dismiss because dismiss fires the dismiss listener, which
                            // must already see the confirmation.
                            confirmed[0] = true;
                            s.dismiss();
                            share(true);
                        }
                    });
                    s.dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override public void onDismiss(DialogInterface dlg) {
                            if (!confirmed[0]) {
                                // busy brackets setChecked so the listener call it triggers
                                // returns early, and no stop-sharing request is sent for sharing
                                // that never started.
                                busy = true;
                                sw.setChecked(false);
                                busy = false;
                            }
                        }
                    });
                    Ui.show(s);
                } else {
                    // Turning sharing off needs no confirmation and goes straight to the server.
                    share(false);
                }
            }
        });
    }

    // MARK: - 绑定菜单 / 输入绑定码

    private void bindMenu() {
        // Each button dismisses this sheet before opening the next step, so only one sheet or the
        // scanner overlay is shown at a time.
        final Ui.Sheet sheet = Ui.sheet(a, "绑定医生");
        Button scan = Ui.button(a, "扫码绑定",
                Ui.Style.PRIMARY, false);
        scan.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                sheet.dismiss();
                openScanner();
            }
        });
        sheet.body.addView(scan, Ui.matchW());
        Button code = Ui.button(a, "输入绑定码",
                Ui.Style.GHOST, false);
        code.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                sheet.dismiss();
                codeSheet();
            }
        });
        LinearLayout.LayoutParams lp = Ui.matchW();
        lp.topMargin = Ui.dp(a, 10);
        sheet.body.addView(code, lp);
        sheet.addButton("取消", Ui.Style.GHOST, new Runnable() {
            @Override public void run() {
                sheet.dismiss();
            }
        });
        Ui.show(sheet);
    }

    private void codeSheet() {
        final Ui.Sheet sheet = Ui.sheet(a, "输入绑定码");
        // Input is capitalised and capped at 64 characters; the real format check is normalizeCode
        // on submit.
        final EditText input = Ui.maxLen(Ui.input(a, "8 位绑定码，如 H7K2MQ9P",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
                        | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS), 64);
        sheet.body.addView(Ui.field(a, "绑定码", input), Ui.matchW());
        TextView tip = Ui.text(a, "绑定码印在医院提供的二维码下方，不区分大小写。",
                12, 0xFF6B7280, false);
        sheet.body.addView(tip);
        sheet.addButton("取消", Ui.Style.GHOST, new Runnable() {
            @Override public void run() {
                sheet.dismiss();
            }
        });
        sheet.addButton("下一步", Ui.Style.PRIMARY, new Runnable() {
            @Override public void run() {
                // normalizeCode returns null for input it rejects, and the sheet then stays open
                // so the code can be corrected.
                String code = HospitalBind.normalizeCode(input.getText().toString());
                if (code == null) {
                    Ui.toast(a, "绑定码格式不正确");
                    return;
                }
                sheet.dismiss();
                // Typed codes are bound with source "code", while scans and photos use "qr".
                confirmBind(code, "code");
            }
        });
        Ui.show(sheet);
    }

    // MARK: - 扫码

    private void openScanner() {
        // Without camera permission this requests it and returns; the scanner opens later from
        // onPermission if permission is granted.
        if (a.checkSelfPermission(Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            a.requestPermissions(new String[] { Manifest.permission.CAMERA }, REQ_CAMERA);
            return;
        }
        showScanner();
    }

    boolean onPermission(int requestCode, int[] grantResults) {
        if (requestCode != REQ_CAMERA) return false;
        // An empty or null results array counts as denied, so an interrupted permission prompt
        // falls through to the hint toast.
        boolean ok = grantResults != null && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (ok) showScanner();
        else Ui.toast(a, "未获得相机权限，可以选择相册中的二维码图片或输入绑定码");
        return true;
    }

    private void showScanner() {
        // Prevents stacking two overlays and opening one after destroy.
        if (scanner != null || closed) return;
        scanner = new QrScanView(a, new QrScanView.Listener() {
            @Override public void onCode(String raw) {
                // The overlay is closed and released before the lookup starts; the scanned text
                // goes to confirmBind unnormalised.
                closeScanner();
                confirmBind(raw, "qr");
            }

            @Override public void onPickPhoto() {
                closeScanner();
                pickPhoto();
            }

            @Override public void onClose() {
                closeScanner();
            }
        });
        // -1 for both dimensions is MATCH_PARENT, so the overlay covers the whole overlay root.
        a.overlayRoot().addView(scanner.view, new FrameLayout.LayoutParams(-1, -1));
    }

    private void closeScanner() {
        // Returns when no overlay is open, so onBack, destroy and the listener callbacks can all
        // call it without checking. The scanner is destroyed before its view is detached, and the
        // field is cleared last so showScanner can open a new one.
        if (scanner == null) return;
        scanner.destroy();
        a.overlayRoot().removeView(scanner.view);
        scanner = null;
    }

    // MARK: - 相册识别二维码

    private void pickPhoto() {
        // CATEGORY_OPENABLE limits results to URIs that can be opened as a stream, which decodeUri
        // needs.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            a.startActivityForResult(intent, REQ_PICK);
        } catch (ActivityNotFoundException e) {
            Ui.toast(a, "没有找到相册应用");
        }
    }

    boolean onResult(int requestCode, int resultCode, Intent data) {
        // Returns true for its own code even when the pick was cancelled or returned no URI, which
        // marks the result as handled with nothing further to do.
        if (requestCode != REQ_PICK) return false;
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) return true;
        final Uri uri = data.getData();
        Ui.toast(a, "正在识别…");
        // Reading and decoding run on the executor, and the outcome is posted back through
        // handler; closed is checked there because destroy may have run in the meantime.
        executor.submit(new Runnable() {
            @Override public void run() {
                String decoded = null;
                try {
                    decoded = decodeUri(uri);
                } catch (Throwable t) {
                    decoded = null;
                }
                final String raw = decoded;
                handler.post(new Runnable() {
                    @Override public void run() {
                        if (closed) return;
                        // A null raw (no code found) and text that normalizeCode rejects both lead
                        // to the dialog below; its message depends on whether any QR text was
                        // found.
                        String code = HospitalBind.normalizeCode(raw);
                        if (code != null) {
                            confirmBind(code, "qr");
                        } else {
                            Ui.confirm(a, "无法识别",
                                    raw != null
                                            ? "这不是齿刻的医院绑定二维码。"
                                            : "没有在图片中找到二维码，请拍得更清晰、让二维码"
                                                    + "占满画面后重试，或直接输入绑定码。",
                                    "输入绑定码", Ui.Style.PRIMARY, new Runnable() {
                                        @Override public void run() {
                                            codeSheet();
                                        }
                                    });
                        }
                    }
                });
            }
        });
        return true;
    }

    private String decodeUri(Uri uri) throws Exception {
        InputStream in = a.getContentResolver().openInputStream(uri);
        byte[] bytes = AlbumView.readAll(in);
        // A bounds-only pass reads the image size without allocating pixels; a non-positive width
        // means the bytes are not a decodable image.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        if (bounds.outWidth <= 0) return null;
        // Tries three target sizes and stops at the first that yields text. The sample size is the
        // largest power of two that keeps the longer side at or above the target. For 4000×3000,
        // targets 1200 and 1800 both give sample 2 (about 2000×1500) and 800 gives sample 4 (about
        // 1000×750); a longer side under 2400 decodes at full size for the first target.
        int[] targets = new int[] { 1200, 1800, 800 };
        for (int target : targets) {
            int sample = 1;
            while (Math.max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= target) sample *= 2;
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inSampleSize = sample;
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, o);
            // A failed decode at one size moves on to the next target instead of giving up.
            if (bitmap == null) continue;
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            int[] pixels = new int[w * h];
            bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
            // The bitmap is recycled as soon as its pixels are copied, so only the int array stays
            // alive during QR decoding.
            bitmap.recycle();
            String text = QrDecode.fromArgb(pixels, w, h);
            if (text != null) return text;
        }
        return null;
    }

    // MARK: - 绑定确认

    private void confirmBind(final String raw, final String source) {
        // First only looks the code up; nothing is bound until the user accepts the confirmation
        // built from the lookup result.
        final JSONObject[] result = new JSONObject[1];
        a.sync.run(new SyncManager.ApiTask() {
            @Override public void run(Api api) throws Api.ApiException {
                result[0] = api.lookupBindCode(raw);
            }
        }, new SyncManager.Callback() {
            @Override public void done(String error) {
                if (closed) return;
                JSONObject found = result[0];
                // Needs both no error and a non-null result; otherwise the invalid-code dialog
                // shows the server's message if there is one, or a generic hint.
                if (error == null && found != null) {
                    JSONObject h = found.optJSONObject("hospital");
                    String place = HospitalBind.placeLine(h);
                    String doctor = HospitalBind.doctorLabel(found.optJSONObject("doctor"));
                    // Missing hospital, place or doctor parts are dropped from the message rather
                    // than shown blank.
                    String msg = (h == null ? "" : h.optString("name"))
                            + (place.isEmpty() ? "" : "\n" + place)
                            + (doctor.isEmpty() ? "" : "\n主治医生：" + doctor)
                            + "\n\n绑定后对方可以查看你的佩戴时长、牙套进度和复诊安排"
                            + "（照片默认不共享）。你可以随时解除。";
                    Ui.confirm(a, "绑定到这家医院？", msg, "确认绑定",
                            Ui.Style.PRIMARY, new Runnable() {
                                @Override public void run() {
                                    act(new SyncManager.ApiTask() {
                                        @Override public void run(Api api)
                                                throws Api.ApiException {
                                            // The bind request sends the same raw text that was
                                            // looked up, along with the source chosen by the
                                            // caller.
                                            api.bindHospital(raw, source);
                                        }
                                    }, "已绑定 " + HospitalBind.targetLabel(found));
                                }
                            });
                } else {
                    Ui.confirm(a, "绑定码无效",
                            error != null ? error : "请向医院确认二维码是否最新",
                            "重新输入", Ui.Style.PRIMARY, new Runnable() {
                                @Override public void run() {
                                    codeSheet();
                                }
                            });
                }
            }
        });
    }

    // MARK: - 动作

    private void share(final boolean on) {
        // Both directions go through act, so the switch change is followed by a toast and a reload
        // of the server state.
        act(new SyncManager.ApiTask() {
            @Override public void run(Api api) throws Api.ApiException {
                api.shareHospitalPhotos(on);
            }
        }, on ? "已开启照片共享" : "已停止照片共享");
    }

    /**
     * Every state-changing request takes this path. busy is held while the request runs and
     * cleared before the closed check so it never stays set. On success the result is toasted with
     * okMsg, and load runs even after a failure so the page redraws from server state.
     */
    private void act(final SyncManager.ApiTask task, final String okMsg) {
        busy = true;
        a.sync.run(task, new SyncManager.Callback() {
            @Override public void done(String error) {
                busy = false;
                if (closed) return;
                if (error != null) {
                    Ui.toast(a, MainActivity.errText("操作失败：", error));
                } else {
                    Ui.toast(a, okMsg);
                }
                load();
            }
        });
    }

    // MARK: - 生命周期

    void onPause() {
        // Stops the scanner but keeps the overlay and the scanner reference, so scannerOpen still
        // reports it as open.
        if (scanner != null) scanner.stop();
    }

    /** 返回键：扫描覆盖层打开时先收起它。 */
    boolean onBack() {
        // Consumes the back press only when an overlay was open and has now been closed; otherwise
        // the host handles it.
        if (scanner != null) {
            closeScanner();
            return true;
        }
        return false;
    }

    /**
     * True exactly while the scan overlay is attached.
     */
    boolean scannerOpen() {
        return scanner != null;
    }

    /**
     * closed is set first so callbacks from requests still in flight return early. shutdownNow
     * attempts to interrupt a running decode, and removing the handler's callbacks drops decode
     * results already posted.
     */
    void destroy() {
        closed = true;
        closeScanner();
        executor.shutdownNow();
        handler.removeCallbacksAndMessages(null);
    }

    /** 用图标替换一个字符的位置，并在行内垂直居中绘制。 */
    static final class CenterIcon extends ReplacementSpan {
        /**
         * The span's width and vertical offset come from the drawable's bounds; if the bounds are
         * empty, it takes no width and draws nothing visible.
         */
        final Drawable icon;

        CenterIcon(Drawable icon) {
            this.icon = icon;
        }

        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end,
                Paint.FontMetricsInt fm) {
            // fm is left untouched, so the line height comes from the text and the icon never
            // makes the button taller.
            return icon.getBounds().width();
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end,
                float x, int top, int y, int bottom, Paint paint) {
            canvas.save();
            // Centres the icon between the line's top and bottom. For top 0, bottom 40 and a 20px
            // icon the shift is (0 + 40 - 20) / 2 = 10. save and restore keep the translation from
            // affecting the text drawn afterwards.
            canvas.translate(x, (top + bottom - icon.getBounds().height()) / 2f);
            icon.draw(canvas);
            canvas.restore();
        }
    }
}
