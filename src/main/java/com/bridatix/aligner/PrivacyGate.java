/*
 * Builds a full-screen consent overlay that blocks the app until the user accepts the bundled
 * terms and privacy documents. The constructor creates a dimmed, clickable root around a card, and
 * the card is rebuilt in place. drawMain shows the notice with agree and disagree, disagree
 * switches to drawSecond, and drawSecond either returns to drawMain or ends the task. Agreeing
 * stores POLICY_VERSION under KV and calls Done, while agreed compares that stored value, so
 * consent holds for one policy version only. Links in both texts open the HTML assets in a
 * full-screen dialog through openDoc.
 */
package com.bridatix.aligner;

import android.app.Activity;
import android.app.Dialog;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** 协议弹窗：用户必须主动同意隐私政策与用户协议。 */
public class PrivacyGate {
    static final String KV = "privacyAgreed";
    /**
     * Changing this value makes agreed false for every user who stored the old one, so the gate
     * shows again.
     */
    static final String POLICY_VERSION = "2026-11-11";

    /**
     * Called only after the agreement has been written.
     */
    interface Done { void agreed(); }

    private final MainActivity activity;
    private final Done done;
    /**
     * This is the dimmed root; the constructor never attaches it, so the caller must add it to a
     * layout.
     */
    final View view;
    private final LinearLayout card;

    static boolean agreed(Repo r) { return POLICY_VERSION.equals(r.kv(KV)); }
    /**
     * Writes null under KV and under the photo-consent key. POLICY_VERSION.equals(null) is false,
     * so agreed fails whenever the stored value reads back as null.
     */
    static void revoke(Repo r) { r.putKv(KV, null); r.putKv("photoConsent", null); }

    PrivacyGate(MainActivity a, Done done) {
        this.activity = a;
        this.done = done;
        FrameLayout root = new FrameLayout(a);
        root.setBackgroundColor(0x99000000);
        // Being clickable makes the backdrop consume taps, so views underneath can't be used while
        // the gate shows.
        root.setClickable(true);

        card = Ui.vbox(a);
        card.setBackground(Ui.round(0xFFFFFFFF, Ui.dp(a, 24)));
        int pad = Ui.dp(a, 22);
        card.setPadding(pad, pad, pad, Ui.dp(a, 18));
        // The card is at most 360 dp wide and keeps at least 24 dp of margin on each side. For
        // example, on a 1080 px, 3× screen the result is min(1080, 1080 − 144) = 936 px.
        int width = Math.min(Ui.dp(a, 360), a.getResources().getDisplayMetrics().widthPixels - Ui.dp(a, 48));
        root.addView(card, new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        view = root;
        drawMain();
    }

    private void drawMain() {
        // Clearing the card first lets drawMain and drawSecond swap back and forth without
        // stacking content.
        card.removeAllViews();
        TextView title = Ui.text(activity, "欢迎使用齿刻", 20, 0xFF111827, true);
        title.setGravity(Gravity.CENTER);
        card.addView(title, Ui.matchW());

        SpannableStringBuilder body = new SpannableStringBuilder();
        body.append("感谢你信任齿刻！在使用前，请仔细阅读");
        link(body, "《用户协议》", "terms.html", "用户协议");
        body.append("和");
        link(body, "《隐私政策》", "privacy.html", "隐私政策");
        body.append("。\n\n");
        body.append("· 不登录也能使用，记录只保存在本机。\n");
        body.append("· 登录后，佩戴记录、牙套设置会同步到云端，用于备份和换机恢复。\n");
        body.append("· 矫正相册的牙齿照片属于敏感个人信息，首次上传前会再次征求你的同意。\n");
        body.append("· 我们不收集设备标识符、位置、通讯录，也未接入任何第三方统计或广告 SDK。\n");
        body.append("· 通知、闹钟权限只用于提醒，你可以随时在系统设置中关闭。\n\n");
        body.append("点击「同意」即表示你已阅读并同意上述协议和政策。");

        TextView content = Ui.text(activity, body, 14, 0xFF374151, false);
        content.setLineSpacing(0, 1.4f);
        // LinkMovementMethod is what lets the ClickableSpans receive taps. A highlight colour of 0
        // hides the tint a tap would leave.
        content.setMovementMethod(LinkMovementMethod.getInstance());
        content.setHighlightColor(0);
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(content);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = Ui.dp(activity, 14);
        lp.bottomMargin = Ui.dp(activity, 18);
        card.addView(scroll, lp);
        // This can only change after addView, because the params exist only then. It caps the
        // scroll at 340 dp or half the screen height so the buttons stay on screen.
        scroll.getLayoutParams().height = Math.min(Ui.dp(activity, 340),
                activity.getResources().getDisplayMetrics().heightPixels / 2);

        View agree = Ui.button(activity, "同意", Ui.Style.PRIMARY, false);
        agree.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The version is stored before the callback runs, so consent is recorded even if
                // the callback removes this view.
                activity.repo.putKv(KV, POLICY_VERSION);
                done.agreed();
            }
        });
        card.addView(agree, Ui.matchW());

        TextView disagree = Ui.text(activity, "不同意", 15, 0xFF6B7280, false);
        disagree.setGravity(Gravity.CENTER);
        disagree.setPadding(0, Ui.dp(activity, 14), 0, Ui.dp(activity, 4));
        disagree.setOnClickListener(new View.OnClickListener() {
            // Disagreeing doesn't exit; it first shows the follow-up notice.
            @Override public void onClick(View v) { drawSecond(); }
        });
        card.addView(disagree, Ui.matchW());
    }

    private void drawSecond() {
        card.removeAllViews();
        TextView title = Ui.text(activity, "温馨提示", 20, 0xFF111827, true);
        title.setGravity(Gravity.CENTER);
        card.addView(title, Ui.matchW());

        SpannableStringBuilder body = new SpannableStringBuilder();
        body.append("齿刻需要你同意");
        link(body, "《用户协议》", "terms.html", "用户协议");
        body.append("和");
        link(body, "《隐私政策》", "privacy.html", "隐私政策");
        body.append("后才能为你提供服务。我们只在实现功能所必需的范围内处理你的信息。\n\n如果仍不同意，你可以退出应用。");

        TextView content = Ui.text(activity, body, 14, 0xFF374151, false);
        content.setLineSpacing(0, 1.4f);
        content.setMovementMethod(LinkMovementMethod.getInstance());
        content.setHighlightColor(0);
        content.setPadding(0, Ui.dp(activity, 14), 0, Ui.dp(activity, 18));
        card.addView(content, Ui.matchW());

        View back = Ui.button(activity, "再看看", Ui.Style.PRIMARY, false);
        back.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { drawMain(); }
        });
        card.addView(back, Ui.matchW());

        TextView quit = Ui.text(activity, "不同意并退出", 15, 0xFF6B7280, false);
        quit.setGravity(Gravity.CENTER);
        quit.setPadding(0, Ui.dp(activity, 14), 0, Ui.dp(activity, 4));
        quit.setOnClickListener(new View.OnClickListener() {
            // Quitting stores nothing, so the gate appears again on the next launch.
            @Override public void onClick(View v) { activity.finishAndRemoveTask(); }
        });
        card.addView(quit, Ui.matchW());
    }

    private void link(SpannableStringBuilder sb, String text, final String asset, final String label) {
        // start is taken before the append so the span covers exactly the link text.
        // EXCLUSIVE_EXCLUSIVE stops text appended later from inheriting the link.
        int start = sb.length();
        sb.append(text);
        sb.setSpan(new ClickableSpan() {
            // The document dialog opens over the gate, which stays in place underneath.
            @Override public void onClick(View widget) { openDoc(activity, asset, label); }
            // Links are drawn blue and bold with no underline.
            @Override public void updateDrawState(TextPaint ds) {
                ds.setColor(0xFF1677FF);
                ds.setUnderlineText(false);
                ds.setFakeBoldText(true);
            }
        }, start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Being static, this can be called from any Activity. assetPath is resolved relative to the
     * APK asset folder.
     */
    static void openDoc(Activity a, String assetPath, String label) {
        final Dialog dialog = new Dialog(a, android.R.style.Theme_Material_Light_NoActionBar);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = Ui.vbox(a);
        root.setBackgroundColor(0xFFF7FAFF);
        LinearLayout top = Ui.hbox(a);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setBackgroundColor(0xFFFFFFFF);
        top.setPadding(Ui.dp(a, 6), Ui.dp(a, 6), Ui.dp(a, 16), Ui.dp(a, 6));

        TextView back = Ui.text(a, "‹ 返回", 16, 0xFF1677FF, true);
        back.setPadding(Ui.dp(a, 10), Ui.dp(a, 10), Ui.dp(a, 10), Ui.dp(a, 10));
        back.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { dialog.dismiss(); }
        });
        top.addView(back);
        TextView heading = Ui.text(a, label, 17, 0xFF111827, true);
        heading.setGravity(Gravity.CENTER);
        top.addView(heading, Ui.weight(1));
        // This 64 dp spacer roughly balances the back button, so the weighted heading appears
        // centred.
        top.addView(new View(a), new LinearLayout.LayoutParams(Ui.dp(a, 64), 1));
        root.addView(top, Ui.matchW());

        WebView web = new WebView(a);
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(false);
        settings.setAllowFileAccess(true);
        // A plain WebViewClient keeps link navigation inside this WebView rather than handing it
        // to another app.
        web.setWebViewClient(new WebViewClient());
        web.loadUrl("file:///android_asset/" + assetPath);
        // Zero height with weight 1 makes the page fill all the space below the top bar.
        root.addView(web, new LinearLayout.LayoutParams(-1, 0, 1));
        dialog.setContentView(root);
        dialog.show();
    }
}
