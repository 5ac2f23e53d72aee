/*
 * Builds and rebuilds a single scrolling card that serves three modes: account-and-password login,
 * email-code registration and email-code password reset. Each mode change calls draw, which first
 * saves the typed account, email and invite text, then wipes and refills the card, so every field
 * reference is replaced on each rebuild. Submissions check input locally, set busy, and hand the
 * work to the activity's sync layer. Its callbacks either report an error in the banner or pass
 * control back to the activity. A self-reposting Runnable drives the 60-second resend countdown,
 * and codeSentAt keeps that countdown across rebuilds.
 */
package com.bridatix.aligner;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Outline;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bridatix.aligner.core.Account;
import com.bridatix.aligner.core.Api;
import com.bridatix.aligner.core.Invite;

/**
 * The login / register / reset screen. Three modes share one card:
 * account+password login, email-code register, and email-code password reset.
 */
public class AuthView {
    /**
     * Values for mode; register is derived from mode on each draw rather than set separately.
     */
    private static final int LOGIN = 0, REGISTER = 1, RESET = 2;

    private final MainActivity activity;
    final View view;

    /**
     * Shown once: draw puts it in the error line and then clears it, so a later rebuild starts
     * with an empty banner.
     */
    private String msg;                  /* reason banner, one-shot */
    private int mode = LOGIN;
    /**
     * Recomputed at the start of every draw as mode == REGISTER; it is read by draw and goLabel.
     */
    private boolean register;
    /**
     * True between start and finish (or the reset callback); while set, submit, the mode switch,
     * the forgot link and the skip link all do nothing.
     */
    private boolean busy;
    /**
     * Exists only in LOGIN mode; email and code exist only in REGISTER and RESET, and nick and
     * invite only in REGISTER. Each draw nulls these fields, so null means the current mode lacks
     * that input.
     */
    private EditText phone;              /* account input in LOGIN mode */
    private EditText email, pw, pw2, code, nick, invite;
    private Button go, codeBtn;
    private TextView err;
    /**
     * Written by the checkbox listener, so a rebuilt checkbox starts in the user's last choice.
     */
    private boolean agreeKept;           /* agreement checkbox state, kept across re-draws */

    /* Inputs and checkbox survive re-draws (e.g. flipping login<->register),
       so a half-typed invite code is not lost when the form rebuilds. */
    private String keepAccount, keepEmail, keepInvite;
    /**
     * Rebuilt on every draw, including in RESET, where its row is never attached; the submit paths
     * read it directly.
     */
    private CheckBox agree;

    /* Code-resend cooldown, as long as the server's reply says (60 s by default). It survives
       re-draws so a flip between login and register does not reset it. */
    private long codeSentAt;        /* System.currentTimeMillis() of the last send */
    private int codeCooldown = 60;  /* seconds, from the last send's reply */
    private String codeSentTo;      /* the address the code was sent to */
    /**
     * While true, updateCodeBtn shows the sending label, and further sendCode calls return at
     * once.
     */
    private boolean codeBusy;       /* request in flight */
    /**
     * Each run calls updateCodeBtn, which posts this Runnable again one second later only while
     * time remains, so the chain ends when the countdown reaches zero.
     */
    private final Runnable tick = new Runnable() {
        public void run() { updateCodeBtn(); }   /* repaint the countdown, stop at 0: no poll-on-idle */
    };

    /* cancelable: pushed over the main content, so it can be backed out of.
       Otherwise the user can only log in or skip.  msg: optional reason banner. */
    final boolean cancelable;

    /**
     * The scroll view, frame and card are created once; only the card's children are replaced by
     * draw, which runs here for the first time.
     */
    AuthView(MainActivity a, String msg, boolean cancelable) {
        activity = a;
        this.msg = msg;
        this.cancelable = cancelable;
        ScrollView sv = new ScrollView(a);
        sv.setFillViewport(true);
        sv.setBackground(Ui.pageBg());
        /* A full-screen layer, not a modal: swallow taps so they cannot fall
           through to whatever is still laid out behind. */
        sv.setClickable(true);

        FrameLayout wrap = new FrameLayout(a);

        box = Ui.vbox(a);
        int pad = Ui.dp(a, 24);
        box.setPadding(pad, pad, pad, pad);
        // The card is 380dp wide, or the full screen width when the screen is narrower, and it is
        // centred in the frame.
        FrameLayout.LayoutParams clp = new FrameLayout.LayoutParams(
            Math.min(Ui.dp(a, 380), a.getResources().getDisplayMetrics().widthPixels),
            ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        wrap.addView(box, clp);

        sv.addView(wrap, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        view = sv;
        draw();
    }

    /**
     * Assigned in the constructor and kept for the view's lifetime; draw empties and refills it.
     */
    private final LinearLayout box;

    /* Show a reason in the banner without rebuilding the layered form under it. */
    void setMessage(String text) {
        // err is set by the first draw in the constructor, so in practice only a null text is
        // skipped; the form and its inputs are left as they are.
        if (text == null || err == null) return;
        err.setText(text);
    }

    /**
     * Uses the scroll view's window token, so it has an effect only while the view is attached.
     */
    void hideKeyboard() {
        InputMethodManager im = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (im != null) im.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Rebuilds the whole card for the current mode. It is called from the constructor, from mode
     * switches and after a successful reset.
     */
    private void draw() {
        /* Capture whatever was showing before the wipe. */
        if (phone != null) keepAccount = phone.getText().toString();
        else if (keepAccount == null) keepAccount = activity.repo.kv("lastPhone");
        if (email != null) keepEmail = email.getText().toString();
        /* Prefill the email with the account when the account looks like one. */
        if (keepEmail == null && keepAccount != null && keepAccount.indexOf('@') >= 0) {
            keepEmail = keepAccount;
        }
        if (invite != null) keepInvite = invite.getText().toString();
        // Dropping old references keeps later code from reading inputs that are no longer on
        // screen; pw, err, agree and go are reassigned below.
        invite = null; phone = null; email = null; code = null; nick = null; pw2 = null; codeBtn = null;
        // Any pending countdown tick is cancelled here; updateCodeBtn below posts a fresh one if a
        // cooldown is still running.
        view.removeCallbacks(tick);
        register = mode == REGISTER;
        box.removeAllViews();

        /* logo */
        ImageView logo = Ui.image(activity, R.drawable.logo, Ui.dp(activity, 92));
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        /* The shadow follows a rounded outline inset from the bitmap's edges. */
        Ui.shadow(logo, 10.0f, 0xFF1677FF);
        logo.setOutlineProvider(new ViewOutlineProvider() {
            @Override public void getOutline(View v, Outline out) {
                // The outline is inset by 6% of the width and rounded by 22% of it; a 276-pixel
                // view gives an inset of round(16.56) = 17 and a radius of about 60.7.
                int in = Math.round(v.getWidth() * 0.06f);
                out.setRoundRect(in, in, v.getWidth() - in, v.getHeight() - in,
                    v.getWidth() * 0.22f);
            }
        });
        LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(
            Ui.dp(activity, 92), Ui.dp(activity, 92));
        ilp.gravity = Gravity.CENTER_HORIZONTAL;
        ilp.bottomMargin = Ui.dp(activity, 22);
        ilp.topMargin = Ui.dp(activity, 12);
        box.addView(logo, ilp);

        TextView title = Ui.text(activity,
            mode == RESET ? "找回密码" : (register ? "注册账号" : "登录齿刻"), 26, 0xFF111827, true);
        title.setGravity(Gravity.CENTER); box.addView(title, Ui.matchW());
        TextView sub = Ui.mute(activity, mode == RESET
            ? "用注册邮箱接收验证码，设置新密码"
            : (register ? "用邮箱注册，数据会安全保存到云端" : "登录后数据自动备份，换手机也不丢"));
        sub.setGravity(Gravity.CENTER); sub.setPadding(0, Ui.dp(activity, 8), 0, Ui.dp(activity, 28));
        box.addView(sub, Ui.matchW());

        if (mode == LOGIN) {
            phone = Ui.withIcon(Ui.maxLen(
                Ui.input(activity, "手机号/邮箱",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS), 128), R.drawable.ic_user);
            if (keepAccount != null) phone.setText(keepAccount);
            box.addView(Ui.field(activity, null, phone));
        } else {
            email = Ui.withIcon(Ui.maxLen(
                Ui.input(activity, "邮箱",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS), 128), R.drawable.ic_mail);
            // RESET also reuses keepEmail, so an email typed while registering carries over to the
            // reset form.
            if (keepEmail != null) email.setText(keepEmail);
            box.addView(Ui.field(activity, null, email));

            /* code + send button share one card */
            code = Ui.withIcon(Ui.maxLen(
                Ui.input(activity, "6 位验证码", InputType.TYPE_CLASS_NUMBER), 6), R.drawable.ic_check);
            codeBtn = Ui.button(activity, "获取验证码", Ui.Style.GHOST, true);
            codeBtn.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { sendCode(); }
            });
            LinearLayout codeRow = Ui.hbox(activity);
            codeRow.setGravity(Gravity.CENTER_VERTICAL);
            codeRow.addView(code, Ui.weight(1));
            LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            gp.leftMargin = Ui.dp(activity, 10);
            codeRow.addView(codeBtn, gp);
            box.addView(Ui.field(activity, null, codeRow));
            // Sets the button label and enabled state at once, which also resumes a countdown left
            // running by an earlier mode.
            updateCodeBtn();
        }

        pw = Ui.withIcon(Ui.input(activity,
            mode == RESET ? "新密码（至少 6 位）" : "密码（至少 6 位）",
            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD), R.drawable.ic_lock);
        box.addView(Ui.field(activity, null, pw));
        // Only REGISTER and RESET ask for confirmation; submitEmail compares the two fields.
        if (mode != LOGIN) {
            pw2 = Ui.withIcon(Ui.input(activity, "确认密码",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD), R.drawable.ic_lock);
            box.addView(Ui.field(activity, null, pw2));
        }

        if (mode == LOGIN) {
            TextView forgot = Ui.text(activity, "忘记密码？", 13, 0xFF1677FF, false);
            forgot.setGravity(Gravity.END);
            forgot.setPadding(0, 0, Ui.dp(activity, 4), Ui.dp(activity, 10));
            forgot.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    if (busy) return;
                    // keepAccount is saved by the next draw, so an account typed in the login
                    // field can prefill the reset email.
                    mode = RESET; draw();
                }
            });
            box.addView(forgot, Ui.matchW());
        }

        /* Nickname and invite code, only shown when registering. */
        if (register) {
            nick = Ui.withIcon(Ui.maxLen(
                Ui.input(activity, "昵称（选填）", InputType.TYPE_CLASS_TEXT), 20), R.drawable.ic_user);
            box.addView(Ui.field(activity, null, nick));

            invite = Ui.withIcon(Ui.maxLen(Ui.input(activity, "邀请码（选填）",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS), 6), R.drawable.ic_sparkle);
            // setFilters replaces the view's whole filter array, so the 6-character limit is
            // listed again beside AllCaps.
            invite.setFilters(new InputFilter[] {
                new InputFilter.AllCaps(),
                new InputFilter.LengthFilter(6)
            });
            if (keepInvite != null) invite.setText(keepInvite);
            box.addView(Ui.field(activity, null, invite));

            /* Offer to lift a shared invite code off the clipboard. */
            TextView paste = Ui.text(activity, "粘贴好友分享的邀请码", 13, 0xFF1677FF, false);
            paste.setGravity(Gravity.END);
            paste.setPadding(0, 0, Ui.dp(activity, 4), Ui.dp(activity, 10));
            paste.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    String code = clipboardCode();
                    // keepInvite is also updated, although the next draw would save the field text
                    // anyway.
                    if (code != null) { invite.setText(code); keepInvite = code; }
                    else Ui.toast(activity, "剪贴板里没有找到邀请码");
                }
            });
            box.addView(paste, Ui.matchW());
        }

        /* error line */
        err = Ui.text(activity, msg == null ? "" : msg, 13, 0xFFE5484D, false);
        err.setMinHeight(Ui.dp(activity, 20));
        err.setPadding(0, 0, 0, Ui.dp(activity, 8));
        box.addView(err, Ui.matchW());
        msg = null;

        /* Agreement sits above the primary button; hidden while resetting a password. */
        LinearLayout agreeRow = Ui.hbox(activity);
        agreeRow.setGravity(Gravity.CENTER_VERTICAL);
        agreeRow.setPadding(0, 0, 0, Ui.dp(activity, 12));
        agree = new CheckBox(activity);
        agree.setChecked(agreeKept);
        agree.setButtonTintList(ColorStateList.valueOf(0xFF1677FF));
        agree.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton b, boolean on) { agreeKept = on; }
        });
        agreeRow.addView(agree);
        SpannableStringBuilder lead = new SpannableStringBuilder("我已阅读并同意");
        docLink(lead, "《用户协议》", "terms.html", "用户协议");
        lead.append("和");
        docLink(lead, "《隐私政策》", "privacy.html", "隐私政策");
        TextView leadText = Ui.text(activity, lead, 13, 0xFF6B7280, false);
        // Without a movement method the ClickableSpans in this TextView would not receive taps.
        leadText.setMovementMethod(LinkMovementMethod.getInstance());
        leadText.setHighlightColor(0);   /* no tap highlight */
        agreeRow.addView(leadText, Ui.weight(1));
        // The row is built in every mode but attached only outside RESET, and the reset path never
        // checks agreement.
        if (mode != RESET) box.addView(agreeRow, Ui.matchW());

        go = Ui.button(activity, goLabel(), Ui.Style.PRIMARY, false);
        go.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { submit(); }
        });
        box.addView(go);

        /* mode switch */
        TextView switchTxt = Ui.text(activity, mode == LOGIN ? "还没有账号？立即注册"
            : (mode == RESET ? "想起密码了？返回登录" : "已有账号？去登录"), 15, 0xFF1677FF, true);
        switchTxt.setGravity(Gravity.CENTER);
        switchTxt.setPadding(0, Ui.dp(activity, 18), 0, Ui.dp(activity, 6));
        switchTxt.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (busy) return;
                // Every mode except LOGIN switches back to LOGIN, so RESET returns to login, not
                // to register.
                mode = (mode == LOGIN) ? REGISTER : LOGIN;
                draw();
            }
        });
        box.addView(switchTxt, Ui.matchW());

        /* skip — last of all, subdued ink, no card. Backs out when cancelable,
           otherwise continues into the app without logging in. */
        TextView skip = Ui.text(activity,
            cancelable ? "返回" : "暂不登录，先离线使用", 14, 0xFF6B7280, false);
        skip.setGravity(Gravity.CENTER);
        skip.setPadding(0, Ui.dp(activity, 10), 0, Ui.dp(activity, 10));
        skip.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (busy) return;
                // A layered screen is simply hidden. Otherwise the activity continues without a
                // login.
                if (cancelable) activity.hideAuth();
                else activity.onSkipLogin();
            }
        });
        box.addView(skip, Ui.matchW());
    }

    /* A tappable, non-underlined document link inside a single TextView. */
    private void docLink(SpannableStringBuilder sb,
                         final String label, final String asset, final String title) {
        // The span covers exactly the label just appended; SPAN_EXCLUSIVE_EXCLUSIVE keeps later
        // appended text, such as the joining word, out of the link.
        int start = sb.length();
        sb.append(label);
        sb.setSpan(new ClickableSpan() {
            @Override public void onClick(View w) { PrivacyGate.openDoc(activity, asset, title); }
            @Override public void updateDrawState(TextPaint ds) {
                ds.setColor(0xFF1677FF);
                ds.setUnderlineText(false);
            }
        }, start, sb.length(), android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /* Lift an invite code off the clipboard. Anything else on the clipboard
       is ignored. */
    private String clipboardCode() {
        try {
            ClipboardManager cm =
                (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            // Only the first clip item is read, coerced to text, and handed to Invite.parseCode;
            // null means nothing usable was found.
            if (cm == null || !cm.hasPrimaryClip()) return null;
            ClipData data = cm.getPrimaryClip();
            if (data == null || data.getItemCount() == 0) return null;
            CharSequence text = data.getItemAt(0).coerceToText(activity);
            return Invite.parseCode(text);
        } catch (Exception e) {
            return null;
        }
    }

    private String goLabel() {
        // Uses register, so it must be called after draw has updated that flag, as finish does.
        return mode == RESET ? "重置密码" : (register ? "注册并登录" : "登录");
    }

    /** Repaint the send button: idle, counting down, or sending. */
    private void updateCodeBtn() {
        if (codeBtn == null) return;
        // The seconds left come from Account.cooldownLeft, using the last send time, the current
        // time and the server's cooldown. A codeSentAt of zero means no code has been sent yet.
        int left = Account.cooldownLeft(codeSentAt, System.currentTimeMillis(), codeCooldown);
        // The in-flight state wins over the countdown, so the button stays disabled while a
        // request is pending.
        if (codeBusy) {
            codeBtn.setText("发送中…");
            codeBtn.setEnabled(false);
        } else if (left > 0) {
            codeBtn.setText(left + " 秒后重发");
            codeBtn.setEnabled(false);
            /* Stops itself at 0: no poll-on-idle. */
            view.postDelayed(tick, 1000);
        } else {
            // After the first send the idle label changes to a resend prompt, because codeSentAt
            // stays non-zero.
            codeBtn.setText(codeSentAt > 0 ? "重新获取" : "获取验证码");
            codeBtn.setEnabled(true);
        }
    }

    private void sendCode() {
        // email is null in LOGIN, where no send button exists.
        if (codeBusy) return;
        if (email == null) return;
        final String em = Account.normEmail(email.getText().toString());
        err.setText("");
        if (!Account.validEmail(em)) { err.setText("请输入正确的邮箱地址"); return; }
        // Registration needs agreement before a code is even requested; the reset flow does not.
        if (mode == REGISTER && !agree.isChecked()) {
            err.setText("请先阅读并勾选同意《用户协议》和《隐私政策》");
            return;
        }
        final String kind = mode == RESET ? "reset" : "register";
        codeBusy = true;
        updateCodeBtn();     /* grey it out now, before the round-trip */
        final int[] cooldown = {60};
        // The request runs through runPublic. The callback clears codeBusy on both outcomes, and
        // it starts the cooldown only on success, so a failed send can be retried at once.
        activity.sync.runPublic(new SyncManager.ApiTask() {
            public void run(Api api) throws Api.ApiException {
                cooldown[0] = api.sendEmailCode(em, kind);
            }
        }, new SyncManager.Callback() {
            @Override public void done(String error) {
                codeBusy = false;
                if (error == null) {
                    // The cooldown is timed from the moment the reply arrives, not from when the
                    // button was tapped.
                    codeSentAt = System.currentTimeMillis();
                    codeCooldown = cooldown[0];
                    codeSentTo = em;
                    Ui.toast(activity, "验证码已发送到 " + em + "，10 分钟内有效");
                    if (code != null) code.requestFocus();
                } else {
                    err.setText(error);
                }
                updateCodeBtn();    /* start the countdown, or re-enable the button */
            }
        });
    }

    private void submit() {
        if (busy) return;
        // LOGIN uses the account field; REGISTER and RESET share the email path.
        if (mode == LOGIN) { submitPhone(); return; }
        submitEmail();
    }

    private void submitPhone() {
        String account = phone.getText().toString().trim();
        String password = pw.getText().toString();
        err.setText("");
        // Account.loginError returns a message for an unusable account and null otherwise; the
        // value sent is then rewritten by Account.loginValue.
        String accountError = Account.loginError(account);
        if (accountError != null) { err.setText(accountError); return; }
        // Login checks only the 6-character minimum; the 64-character maximum is enforced only on
        // the email path.
        if (password.length() < 6) { err.setText("密码至少 6 位"); return; }
        if (!agree.isChecked()) {
            err.setText("请先阅读并勾选同意《用户协议》和《隐私政策》");
            return;
        }
        start();
        activity.sync.loginAccount(Account.loginValue(account), password, new SyncManager.Callback() {
            @Override public void done(String error) { finish(error, false); }
        });
    }

    private void submitEmail() {
        // Checks run in a fixed order and the first failure is shown. The code message tells apart
        // "not yet requested" from "wrong format" using codeSentAt.
        final String em = Account.normEmail(email.getText().toString());
        final String emailCode = code.getText().toString().trim();
        final String password = pw.getText().toString();
        err.setText("");
        if (!Account.validEmail(em)) { err.setText("请输入正确的邮箱地址"); return; }
        if (!Account.validCode(emailCode)) {
            err.setText(codeSentAt > 0 ? "请输入 6 位邮箱验证码" : "请先获取邮箱验证码");
            return;
        }
        if (password.length() < 6) { err.setText(mode == RESET ? "新密码至少 6 位" : "密码至少 6 位"); return; }
        if (password.length() > 64) { err.setText("密码最多 64 位"); return; }
        // pw2 is non-null here because draw creates it in every mode except LOGIN.
        if (!password.equals(pw2.getText().toString())) { err.setText("两次输入的密码不一致"); return; }

        if (mode == RESET) {
            start();
            activity.sync.runPublic(new SyncManager.ApiTask() {
                public void run(Api api) throws Api.ApiException {
                    api.resetPassword(em, emailCode, password);
                }
            }, new SyncManager.Callback() {
                @Override public void done(String error) {
                    if (error != null) { finish(error, false); return; }
                    // busy is cleared by hand because this success path skips finish.
                    busy = false;
                    // The email becomes the login account and the cooldown is reset, so the login
                    // form is prefilled and a later register or reset starts with a fresh send
                    // button.
                    keepAccount = em; codeSentAt = 0; mode = LOGIN; msg = null;
                    draw();
                    // This must follow draw, which has just replaced pw with a new empty field.
                    pw.setText(password);
                    Ui.toast(activity, "密码已重置，请用新密码登录");
                }
            });
            return;
        }
        if (!agree.isChecked()) {
            err.setText("请先阅读并勾选同意《用户协议》和《隐私政策》");
            return;
        }
        /* Invite code is optional; when given it must be valid. */
        final String invite = this.invite != null
            ? Invite.normalize(this.invite.getText().toString()) : "";
        if (!invite.isEmpty() && !Invite.valid(invite)) {
            err.setText("邀请码是 6 位字母或数字");
            return;
        }
        start();
        // A blank nickname is sent as an empty string; finish is told this was a registration.
        activity.sync.registerEmail(em, emailCode, password,
            this.nick != null ? this.nick.getText().toString().trim() : "", invite,
            new SyncManager.Callback() {
                @Override public void done(String error) { finish(error, true); }
            });
    }

    private void start() {
        busy = true;
        // Locks the primary button until finish puts back its label or the reset path rebuilds the
        // card.
        go.setEnabled(false); go.setText("请稍候…");
        hideKeyboard();
    }

    /**
     * Success hands off to the activity. Failure shows the error and re-enables the button with
     * the current mode's label.
     */
    private void finish(String error, boolean wasRegistration) {
        busy = false;
        if (error == null) {
            /* No pending self-repaint past this screen — the tick must not fire
               against a view that is being torn down. */
            view.removeCallbacks(tick);
            activity.onLoggedIn(wasRegistration);
            return;
        }
        err.setText(error);
        go.setEnabled(true); go.setText(goLabel());
    }
}
