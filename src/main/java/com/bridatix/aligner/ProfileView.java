/*
 * Builds the profile page as a full-screen view whose scrolling body is rebuilt from scratch by
 * render() from the user JSON cached in a.sync. The constructor renders once from that cache,
 * refreshes the user on a background task, and renders again after the refresh and again once the
 * avatar fetch completes. To change the avatar, a bottom sheet starts a camera or gallery
 * activity; the host must pass the result to onResult, which reads and squares the image, uploads
 * it and caches it locally. The phone and email sheets call the API, save the returned user, then
 * re-render this page and the host. The uploading flag drives the hint text, and the closed flag,
 * set by destroy, makes later callbacks skip render.
 */
package com.bridatix.aligner;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bridatix.aligner.core.Account;
import com.bridatix.aligner.core.Api;
import com.bridatix.aligner.core.T;

import java.io.File;
import java.io.FileInputStream;

import org.json.JSONObject;

/**
 * 个人资料页：头像 + 昵称 + 手机号 + 邮箱 + 账号信息。
 */
final class ProfileView {
    /**
     * Request codes passed to startActivityForResult. onResult claims only these two, so no other
     * request the host activity makes may reuse them.
     */
    static final int REQ_CAM = 7201;
    static final int REQ_PICK = 7202;

    /**
     * Host activity. It supplies sync (cached user plus background API runner), the handler h,
     * closeProfile() and its own render().
     */
    final MainActivity a;
    final FrameLayout view;
    /**
     * Sole child of the scroll view; every render() empties it and refills it.
     */
    private final LinearLayout content;
    /**
     * True from the moment onResult starts an upload until its callback runs; render() then swaps
     * the hint under the name.
     */
    private boolean uploading;
    /**
     * Set only by destroy(); render() checks it first so late network callbacks do nothing to a
     * page that is no longer in use.
     */
    private boolean closed;

    ProfileView(MainActivity a) {
        this.a = a;
        view = new FrameLayout(a);
        view.setBackground(Ui.pageBg());
        // A clickable root consumes touches on its empty areas instead of letting them reach views
        // behind it.
        view.setClickable(true);

        LinearLayout col = Ui.vbox(a);
        LinearLayout head = Ui.hbox(a);
        head.setPadding(Ui.dp(a, 8), Ui.dp(a, 6), Ui.dp(a, 12), Ui.dp(a, 6));
        head.addView(Ui.iconButton(a, R.drawable.ic_back, 0xFF111827, new View.OnClickListener() {
            @Override public void onClick(View v) { onBack(); }
        }), new LinearLayout.LayoutParams(Ui.dp(a, 44), Ui.dp(a, 44)));
        TextView title = Ui.text(a, "个人资料", 20, 0xFF111827, true);
        LinearLayout.LayoutParams tp = Ui.weight(1);
        tp.leftMargin = Ui.dp(a, 4);
        head.addView(title, tp);
        col.addView(head, Ui.matchW());

        ScrollView scroll = new ScrollView(a);
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        content = Ui.vbox(a);
        content.setPadding(Ui.dp(a, 16), Ui.dp(a, 8), Ui.dp(a, 16), Ui.dp(a, 32));
        // -1/-2 are MATCH_PARENT/WRAP_CONTENT; with fillViewport, short content still stretches to
        // the scroll view's height.
        scroll.addView(content, new FrameLayout.LayoutParams(-1, -2));
        // Zero height with weight 1 gives the scroll view all the space left under the header.
        col.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        view.addView(col, new FrameLayout.LayoutParams(-1, -1));

        // The first render uses whatever user data is already cached, so the page shows at once
        // instead of waiting for the network.
        render();
        // 打开时刷新一次用户数据，之后再拉取头像
        a.sync.run(new SyncManager.ApiTask() {
            @Override public void run(Api api) throws Api.ApiException { ProfileView.this.a.sync.saveUser(api.me()); }
        }, new SyncManager.Callback() {
            // On error the cached render stays as it is, but the avatar fetch still runs, and its
            // callback re-renders when it finishes.
            @Override public void done(String error) {
                if (error == null) render();
                Avatar.fetch(ProfileView.this.a, new Runnable() { public void run() { render(); } });
            }
        });
    }

    /** 头像视图：有缓存图用圆图，否则用渐变底 + 人像图标。 */
    static ImageView avatarView(MainActivity a, int sizeDp, boolean loggedIn) {
        ImageView iv = new ImageView(a);
        // With loggedIn false the cache is never consulted, so the grey placeholder is always
        // drawn; with true a missing cache falls back to the blue gradient.
        Bitmap bm = loggedIn ? Avatar.cached(a) : null;
        if (bm != null) {
            iv.setImageBitmap(Avatar.circle(bm, Ui.dp(a, sizeDp)));
            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        } else {
            iv.setImageDrawable(Ui.tinted(a, R.drawable.ic_user, Color.WHITE, sizeDp));
            GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                    loggedIn ? new int[]{0xFF5AB0FF, 0xFF1677FF} : new int[]{0xFFC9D6EA, 0xFF9DB0CC});
            g.setShape(GradientDrawable.OVAL);
            iv.setBackground(g);
            // A quarter of the size on each side; at 84dp that is 21dp of padding, leaving a 42dp
            // square for the person icon.
            int p = Ui.dp(a, sizeDp / 4f);
            iv.setPadding(p, p, p, p);
        }
        return iv;
    }

    /** 信息行：左标签 + 右值 + 箭头，整行点击。 */
    private View kvRow(final String label, String value, boolean empty, View.OnClickListener onClick) {
        LinearLayout row = Ui.hbox(a);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(Ui.dp(a, 18), Ui.dp(a, 17),
                Ui.dp(a, 12), Ui.dp(a, 17));
        TextView k = Ui.text(a, label, 16, 0xFF111827, false);
        row.addView(k, Ui.wrap());
        TextView v = Ui.text(a, value, 15,
                empty ? 0xFF1677FF : 0xFF6B7280, false);
        v.setGravity(Gravity.END);
        v.setSingleLine(true);
        // Middle ellipsis keeps both ends of a long masked phone or email visible.
        v.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        LinearLayout.LayoutParams vp = Ui.weight(1);
        vp.leftMargin = Ui.dp(a, 16);
        row.addView(v, vp);
        ImageView ch = Ui.icon(a, R.drawable.ic_chevron, 0xFF9CA3AF, 18);
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(Ui.dp(a, 18), Ui.dp(a, 18));
        cp.leftMargin = Ui.dp(a, 4);
        row.addView(ch, cp);
        // Ripple with no base colour, so the row stays transparent over the card until pressed.
        row.setBackground(Ui.ripple(null, 0x141677FF));
        row.setOnClickListener(onClick);
        return row;
    }

    private View line() {
        View v = Ui.divider(a);
        // Relies on Ui.divider having already attached LinearLayout.LayoutParams; the margins are
        // edited in place so the divider lines up with the 18dp row padding.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) v.getLayoutParams();
        lp.leftMargin = Ui.dp(a, 18);
        lp.rightMargin = Ui.dp(a, 18);
        return v;
    }

    private static LinearLayout.LayoutParams center() {
        // Returns a fresh instance on every call, because callers such as the footer change its
        // margins.
        LinearLayout.LayoutParams lp = Ui.wrap();
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        return lp;
    }

    void render() {
        // Must come before removeAllViews so a closed page is left untouched.
        if (closed) return;
        content.removeAllViews();
        // A logged-out state closes the page instead of drawing an empty profile.
        if (!a.sync.isLoggedIn()) {
            a.closeProfile();
            return;
        }
        final JSONObject user = a.sync.user();
        final String nickname = user.optString("nickname", "");
        // Both an empty nickname and a JSON null (which optString can return as the text "null")
        // show the default name.
        String showName = (nickname.isEmpty() || "null".equals(nickname)) ? "牙套用户" : nickname;
        final String phone = user.optString("phone", "");
        final String email = user.optString("email", "");

        View.OnClickListener avClick = new View.OnClickListener() {
            // Avatar.at(user) > 0 is what decides whether the sheet offers the restore-default
            // option.
            @Override public void onClick(View v) { avatarSheet(Avatar.at(user) > 0); }
        };

        // 头像卡
        LinearLayout card = Ui.card(a, content);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setPadding(Ui.dp(a, 18), Ui.dp(a, 26),
                Ui.dp(a, 18), Ui.dp(a, 22));
        FrameLayout av = new FrameLayout(a);
        av.addView(avatarView(a, 84, true),
                new FrameLayout.LayoutParams(Ui.dp(a, 84), Ui.dp(a, 84), Gravity.CENTER));
        ImageView badge = Ui.icon(a, R.drawable.ic_camera, 0xFF1677FF, 28);
        GradientDrawable bb = Ui.round(0xFFFFFFFF, Ui.dp(a, 14));
        bb.setStroke(Ui.dp(a, 2), 0xFFDCE8FF);
        badge.setBackground(bb);
        int bp = Ui.dp(a, 5);
        badge.setPadding(bp, bp, bp, bp);
        av.addView(badge, new FrameLayout.LayoutParams(Ui.dp(a, 28),
                Ui.dp(a, 28), Gravity.END | Gravity.BOTTOM));
        // The frame and the hint share one listener, so tapping either opens the same sheet.
        av.setOnClickListener(avClick);
        card.addView(av, new LinearLayout.LayoutParams(Ui.dp(a, 88), Ui.dp(a, 88)));

        TextView nm = Ui.text(a, showName, 20, 0xFF111827, true);
        nm.setPadding(0, Ui.dp(a, 12), 0, 0);
        card.addView(nm, center());
        // Reflects the uploading flag, which is why onResult calls render() both before and after
        // the upload.
        TextView hint = Ui.text(a, uploading ? "正在上传头像…" : "点击头像可以更换", 13, 0xFF9CA3AF, false);
        hint.setPadding(0, Ui.dp(a, 4), 0, 0);
        hint.setOnClickListener(avClick);
        card.addView(hint, center());

        // 账号信息
        LinearLayout info = Ui.listCard(a, content);
        info.addView(kvRow("昵称", showName, false, new View.OnClickListener() {
            // Passes the raw nickname, not showName, so the default placeholder name is never
            // pre-filled as if the user had typed it.
            @Override public void onClick(View v) { SettingsTab.editNickname(a, user.optString("nickname", "")); }
        }), Ui.matchW());
        info.addView(line());
        info.addView(kvRow("手机号", phone.isEmpty() ? "去绑定" : Account.maskPhone(phone), phone.isEmpty(),
                new View.OnClickListener() { public void onClick(View v) { phoneSheet(); } }), Ui.matchW());
        info.addView(line());
        info.addView(kvRow("邮箱", email.isEmpty() ? "去绑定" : Account.maskEmail(email), email.isEmpty(),
                new View.OnClickListener() { public void onClick(View v) { emailSheet(); } }), Ui.matchW());
        info.addView(line());
        info.addView(kvRow("登录密码", "修改", false, new View.OnClickListener() {
            @Override public void onClick(View v) { SettingsTab.changePassword(a); }
        }), Ui.matchW());

        // A missing or zero createdAt drops the registration date from the footer; a missing id
        // prints as 0 through optLong.
        long createdAt = user.optLong("createdAt", 0);
        TextView foot = Ui.text(a,
                "账号 ID " + user.optLong("id") + (createdAt > 0 ? " · " + T.ymd(createdAt) + " 注册" : "")
                        + "\n手机号和邮箱都可以用来登录", 12, 0xFF9CA3AF, false);
        foot.setGravity(Gravity.CENTER);
        foot.setLineSpacing(0, 1.3f);
        LinearLayout.LayoutParams fp = center();
        fp.topMargin = Ui.dp(a, 6);
        content.addView(foot, fp);
    }

    // ===== 头像更换 =====

    private void avatarSheet(boolean hasAvatar) {
        // Every option dismisses the sheet before acting, so the camera or picker opens with no
        // sheet left behind it.
        final Ui.Sheet sh = Ui.sheet(a, "更换头像");
        sh.body.addView(Ui.iconRow(a, R.drawable.ic_camera, 0, "拍照", null, null,
                new View.OnClickListener() {
                    public void onClick(View v) { sh.dismiss(); takePhoto(); }
                }));
        sh.body.addView(Ui.iconRow(a, R.drawable.ic_upload, 1, "从相册选择", null, null,
                new View.OnClickListener() {
                    public void onClick(View v) { sh.dismiss(); pickGallery(); }
                }));
        // The restore entry is only added when the user currently has a server-side avatar.
        if (hasAvatar) {
            sh.body.addView(Ui.iconRow(a, R.drawable.ic_trash, 3, "恢复默认头像", null, null,
                    new View.OnClickListener() {
                        public void onClick(View v) { sh.dismiss(); removeAvatar(); }
                    }));
        }
        sh.addButton("取消", Ui.Style.GHOST, new Runnable() {
            public void run() { sh.dismiss(); }
        });
        Ui.show(sh);
    }

    private void takePhoto() {
        Uri uri = ApkProvider.camUri();
        // Deletes any earlier capture first, so the file that onResult reads back can only come
        // from this capture.
        ApkProvider.camFile(a).delete();
        Intent it = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        it.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        // Asks for the front camera through an extra that camera apps are free to ignore.
        it.putExtra("android.intent.extras.CAMERA_FACING", 1);
        // ClipData plus the grant flags give the camera app permission to write to the content URI
        // named in EXTRA_OUTPUT.
        it.setClipData(ClipData.newRawUri("", uri));
        it.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            a.startActivityForResult(it, REQ_CAM);
        } catch (ActivityNotFoundException e) {
            // Both failure paths only show a toast; no request is left pending, so onResult is
            // never called.
            Ui.toast(a, "没有找到相机应用");
        } catch (SecurityException e) {
            Ui.toast(a, "无法打开相机");
        }
    }

    private void pickGallery() {
        Intent it = new Intent(Intent.ACTION_GET_CONTENT);
        // Any image type is accepted; the upload path re-encodes it as JPEG anyway.
        it.setType("image/*");
        it.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            a.startActivityForResult(it, REQ_PICK);
        } catch (ActivityNotFoundException e) {
            Ui.toast(a, "没有找到相册应用");
        }
    }

    /** 处理拍照 / 相册选择的返回，其余请求码返回 false。 */
    boolean onResult(int req, int result, Intent data) {
        // Returns false only for foreign request codes, so the host can go on to its own handlers.
        // A cancelled result or a pick with no URI is still reported as handled.
        if (req != REQ_CAM && req != REQ_PICK) return false;
        if (result != Activity.RESULT_OK) return true;
        // The camera returns nothing in data; its image is read from the fixed camFile path
        // instead.
        final Uri uri = (req == REQ_PICK && data != null) ? data.getData() : null;
        if (req == REQ_PICK && uri == null) return true;
        final boolean cam = req == REQ_CAM;
        uploading = true;
        // Renders before the background task starts, so the "uploading" hint appears at once.
        render();
        // One-slot array so the final local can be filled from inside the anonymous task.
        final byte[][] jpegHolder = new byte[1][];
        a.sync.run(new SyncManager.ApiTask() {
            @Override public void run(Api api) throws Api.ApiException {
                // 读取图片并裁成正方形 JPEG
                try {
                    byte[] raw;
                    if (cam) {
                        File f = ApkProvider.camFile(a);
                        raw = AlbumView.readAll(new FileInputStream(f));
                        // The capture file is removed right after reading, even if the upload then
                        // fails.
                        f.delete();
                    } else {
                        raw = AlbumView.readAll(a.getContentResolver().openInputStream(uri));
                    }
                    jpegHolder[0] = Avatar.squareJpeg(raw);
                } catch (Exception e) {
                    // Any read or decode failure becomes an ApiException, whose message the
                    // callback shows as a toast.
                    throw new Api.ApiException(400, "图片读取失败");
                }
                JSONObject updated = api.uploadAvatar(jpegHolder[0]);
                // The server's updated user is saved before caching, so its avatarAt is what keys
                // the local copy.
                a.sync.saveUser(updated);
                // 把上传的图存到本地缓存
                try { Avatar.store(a, updated.optLong("id"), updated.optLong("avatarAt"), jpegHolder[0]); }
                catch (Exception ignore) {}
            }
        }, new SyncManager.Callback() {
            @Override public void done(String error) {
                // The flag is reset on both success and failure before re-rendering both this page
                // and the host.
                uploading = false;
                if (error == null) Ui.toast(a, "头像已更新");
                else Ui.toast(a, error);
                render();
                a.render();
            }
        });
        return true;
    }

    private void removeAvatar() {
        // Runs without a confirmation step; on success it saves the returned user and drops the
        // locally cached image for that id.
        a.sync.run(new SyncManager.ApiTask() {
            @Override public void run(Api api) throws Api.ApiException {
                JSONObject updated = api.deleteAvatar();
                a.sync.saveUser(updated);
                Avatar.forget(a, updated.optLong("id"));
            }
        }, new SyncManager.Callback() {
            @Override public void done(String error) {
                if (error == null) Ui.toast(a, "已恢复默认头像");
                else Ui.toast(a, error);
                render();
                a.render();
            }
        });
    }

    // ===== 绑定手机 / 邮箱 =====

    private void phoneSheet() {
        final String cur = a.sync.user().optString("phone", "");
        final Ui.Sheet sh = Ui.sheet(a, cur.isEmpty() ? "绑定手机号" : "修改手机号");
        TextView hint = Ui.mute(a, (cur.isEmpty() ? "" : "当前 " + Account.maskPhone(cur) + "。") + "绑定后可以用手机号登录，需要输入登录密码确认。");
        hint.setPadding(0, 0, 0, Ui.dp(a, 10));
        sh.body.addView(hint);
        // Input is capped at 11 characters, and Account.validPhone is checked again on save.
        final EditText pf = Ui.maxLen(Ui.input(a, "新手机号", InputType.TYPE_CLASS_PHONE), 11);
        sh.body.addView(Ui.field(a, null, Ui.withIcon(pf, R.drawable.ic_phone)));
        final EditText pw = Ui.input(a, "登录密码", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        sh.body.addView(Ui.field(a, null, Ui.withIcon(pw, R.drawable.ic_lock)));
        sh.addButton("取消", Ui.Style.GHOST, new Runnable() { public void run() { sh.dismiss(); } });
        sh.addButton("保存", Ui.Style.PRIMARY, new Runnable() {
            public void run() {
                // The phone is trimmed but the password is not, so spaces inside the password are
                // sent exactly as typed.
                final String phone = pf.getText().toString().trim();
                final String pass = pw.getText().toString();
                if (!Account.validPhone(phone)) {
                    Ui.toast(a, "请输入正确的 11 位手机号");
                    return;
                }
                if (pass.isEmpty()) {
                    Ui.toast(a, "请输入登录密码");
                    return;
                }
                a.sync.run(new SyncManager.ApiTask() {
                    @Override public void run(Api api) throws Api.ApiException {
                        a.sync.saveUser(api.changePhone(phone, pass));
                    }
                }, new SyncManager.Callback() {
                    @Override public void done(String error) {
                        // On error the sheet stays open with what was typed, so the user can
                        // retry.
                        if (error == null) {
                            sh.dismiss();
                            Ui.toast(a, "手机号已更新");
                            render();
                            a.render();
                        } else Ui.toast(a, error);
                    }
                });
            }
        });
        Ui.show(sh);
    }

    void emailSheet() {
        final String cur = a.sync.user().optString("email", "");
        final Ui.Sheet sh = Ui.sheet(a, cur.isEmpty() ? "绑定邮箱" : "修改邮箱");
        TextView hint = Ui.mute(a, (cur.isEmpty() ? "" : "当前 " + Account.maskEmail(cur) + "。")
                + "验证码会发到新邮箱。绑定后可以用邮箱登录、找回密码，到换牙套时间也会发邮件提醒你（App 没打开也能收到）。");
        hint.setPadding(0, 0, 0, Ui.dp(a, 10));
        sh.body.addView(hint);
        final EditText ef = Ui.input(a, "新邮箱地址", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        sh.body.addView(Ui.field(a, null, Ui.withIcon(ef, R.drawable.ic_mail)));
        final EditText cf;
        final Button send;
        LinearLayout codeRow = Ui.hbox(a);
        cf = Ui.maxLen(Ui.input(a, "6 位验证码", InputType.TYPE_CLASS_NUMBER), 6);
        codeRow.addView(Ui.field(a, null, cf), Ui.weight(1));
        send = Ui.button(a, "获取验证码", Ui.Style.GHOST, true);
        LinearLayout.LayoutParams sp = Ui.wrap();
        sp.leftMargin = Ui.dp(a, 10);
        sp.gravity = Gravity.CENTER_VERTICAL;
        codeRow.addView(send, sp);
        sh.body.addView(codeRow, Ui.matchW());

        // Time of the last successful send; 0 means no code has been sent yet, which picks the
        // "获取验证码" label over "重新获取".
        final long[] lastSend = {0};
        final Runnable[] tick = new Runnable[1];
        tick[0] = new Runnable() {
            public void run() {
                // tick reposts itself every second while cooldownLeft reports time remaining, and
                // stops reposting once it reaches zero.
                int left = Account.cooldownLeft(lastSend[0], System.currentTimeMillis(), 60);
                if (left > 0) {
                    send.setText(left + " 秒后重发");
                    Ui.setEnabled(send, false);
                    a.h.postDelayed(tick[0], 1000);
                } else {
                    send.setText(lastSend[0] > 0 ? "重新获取" : "获取验证码");
                    Ui.setEnabled(send, true);
                }
            }
        };
        send.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Normalised input is compared with the raw stored address, so matching depends on
                // Account.normEmail agreeing with how the server stores emails.
                final String email = Account.normEmail(ef.getText().toString());
                if (!Account.validEmail(email)) {
                    Ui.toast(a, "请输入正确的邮箱地址");
                    return;
                }
                if (email.equals(cur)) {
                    Ui.toast(a, "这就是当前绑定的邮箱");
                    return;
                }
                // Disabled during the request so it cannot be sent twice. The callback always runs
                // tick, which re-enables the button after a failure because lastSend is not
                // updated.
                Ui.setEnabled(send, false);
                a.sync.run(new SyncManager.ApiTask() {
                    @Override public void run(Api api) throws Api.ApiException { api.sendBindEmailCode(email); }
                }, new SyncManager.Callback() {
                    @Override public void done(String error) {
                        if (error == null) {
                            lastSend[0] = System.currentTimeMillis();
                            Ui.toast(a, "验证码已发送，请查收邮件");
                            cf.requestFocus();
                        } else Ui.toast(a, error);
                        // After a successful send this starts the 60-second countdown shown on the
                        // button.
                        tick[0].run();
                    }
                });
            }
        });
        sh.addButton("取消", Ui.Style.GHOST, new Runnable() {
            // Removes any queued tick so the countdown stops posting to a dismissed sheet.
            public void run() { a.h.removeCallbacks(tick[0]); sh.dismiss(); }
        });
        sh.addButton("保存", Ui.Style.PRIMARY, new Runnable() {
            public void run() {
                final String email = Account.normEmail(ef.getText().toString());
                final String code = cf.getText().toString().trim();
                if (!Account.validEmail(email)) {
                    Ui.toast(a, "请输入正确的邮箱地址");
                    return;
                }
                // The code is only checked locally by Account.validCode; whether a send ever
                // happened is left to the server.
                if (!Account.validCode(code)) {
                    Ui.toast(a, "请输入 6 位验证码");
                    return;
                }
                a.sync.run(new SyncManager.ApiTask() {
                    @Override public void run(Api api) throws Api.ApiException {
                        a.sync.saveUser(api.changeEmail(email, code));
                    }
                }, new SyncManager.Callback() {
                    @Override public void done(String error) {
                        if (error == null) {
                            // Cancels the countdown before dismissing, the same as the cancel
                            // button does.
                            a.h.removeCallbacks(tick[0]);
                            sh.dismiss();
                            Ui.toast(a, "邮箱已更新");
                            render();
                            a.render();
                        } else Ui.toast(a, error);
                    }
                });
            }
        });
        Ui.show(sh);
    }

    // ===== 生命周期 =====

    void onBack() {
        // Closing is delegated to the host, which is expected to call destroy() on this page.
        a.closeProfile();
    }

    void destroy() {
        // Only sets the flag; background tasks already running still finish, but their render()
        // calls return at once.
        closed = true;
    }
}
