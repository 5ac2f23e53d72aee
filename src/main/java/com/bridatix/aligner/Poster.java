/*
 * Renders a fixed 1080×1600 invite poster onto a new bitmap, using hard-coded pixel coordinates
 * throughout. draw paints its layers back to front, so each later call covers the earlier ones:
 * gradient, translucent circles, logo tile, headline, white card, inviter line, QR panel, invite
 * code, bonus pill and footer. The QR comes from qr, which encodes the URL into a zxing module
 * matrix, and drawQr, which scales that matrix into a square. Text lines share text for centred
 * paints and fit for shrinking a line to a width. No state is kept between calls.
 */
package com.bridatix.aligner;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;

import com.google.zxing.EncodeHintType;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;
import com.google.zxing.qrcode.encoder.QRCode;

import java.util.HashMap;
import java.util.Map;

/**
 * Draws the invite poster bitmap.
 */
final class Poster {
    private Poster() {}

    /**
     * Every literal coordinate in draw assumes these sizes, so changing them alone misplaces
     * elements.
     */
    static final int W = 1080;
    static final int H = 1600;

    /** QR matrix (zxing), or null if it can't be made. */
    static ByteMatrix qr(String url) {
        // Any failure yields null, whether a null URL or data too long to encode. drawQr then
        // leaves a blank white square instead of the whole poster failing.
        try {
            Map<EncodeHintType, Object> h = new HashMap<>();
            h.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            // Level Q lets a scanner recover roughly a quarter of damaged modules, which gives
            // room for print or screen noise.
            QRCode q = Encoder.encode(url, ErrorCorrectionLevel.Q, h);
            return q.getMatrix();
        } catch (Throwable t) { return null; }
    }

    /** Draw the QR (white quiet zone + modules). Leaves a blank white square if no matrix. */
    static void drawQr(Canvas c, ByteMatrix m, float ql, float qt, float size) {
        // white background + quiet zone
        Paint white = new Paint(); white.setColor(Color.WHITE);
        // The white square is painted before the null check, so a missing matrix still leaves a
        // clean white area.
        c.drawRect(ql, qt, ql + size, qt + size, white);
        if (m == null) return;
        int n = m.getWidth();
        float quiet = 4f;                       // QR spec quiet zone, in modules
        // The size is split across n modules plus four quiet modules on each side. For example, n
        // = 29 with size 520 gives 520 / 37 ≈ 14.05 px per module, and the modules start about
        // 56.2 px in from each edge.
        float cell = size / (n + quiet * 2);
        float ox = ql + quiet * cell, oy = qt + quiet * cell;
        // Anti-aliasing is off so module edges stay hard for scanners.
        Paint dark = new Paint(); dark.setColor(0xFF0F1B33); dark.setAntiAlias(false);
        for (int y = 0; y < m.getHeight(); y++) for (int x = 0; x < n; x++)
            if (m.get(x, y) == 1)
                c.drawRect(ox + x * cell, oy + y * cell, ox + (x + 1) * cell + 0.6f, oy + (y + 1) * cell + 0.6f, dark);
    }

    /**
     * Centre alignment makes the x given to drawText the midpoint, which is why callers pass W /
     * 2f.
     */
    static Paint text(int color, float size, boolean bold) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        p.setColor(color); p.setTextSize(size);
        p.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        p.setTextAlign(Paint.Align.CENTER);
        return p;
    }

    /** Shrink the font until the text fits maxWidth. */
    static void fit(Paint p, String s, float maxWidth) {
        while (p.measureText(s) > maxWidth && p.getTextSize() > 18f) p.setTextSize(p.getTextSize() - 2f);
    }

    /** Renders the invite poster; name is the inviter's display name. */
    static Bitmap draw(Context ctx, String name, String code, String inviteUrl, int pointsReward) {
        // Each call allocates a new bitmap of 1080 × 1600 × 4 bytes, about 6.9 MB, and hands it to
        // the caller.
        Bitmap bmp = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);

        // 1. gradient background
        Paint g = new Paint();
        // The gradient runs from the top-left corner to (432, 1600), so it tilts slightly rather
        // than running straight down.
        g.setShader(new LinearGradient(0, 0, W * 0.4f, H, new int[]{0xFF2F7BFF, 0xFF1D6BFF, 0xFF1550D6},
                new float[]{0f, 0.55f, 1f}, Shader.TileMode.CLAMP));
        c.drawRect(0, 0, W, H, g);

        // 2. soft circles
        Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);
        // An alpha byte of 0x16 keeps these white circles faint, and they sit partly off the
        // canvas.
        dot.setColor(0x16FFFFFF); c.drawCircle(W - 60, 140, 260, dot);
        c.drawCircle(80, H - 140, 220, dot);
        dot.setColor(0x0FFFFFFF); c.drawCircle(120, 380, 120, dot);
        c.drawCircle(W - 120, H - 420, 160, dot);

        // 3. logo tile
        Paint tile = new Paint(Paint.ANTI_ALIAS_FLAG); tile.setColor(0x33001A66);
        // This darker tile is drawn 10 px lower before the white tile, so it shows only as a drop
        // shadow; swapping the order would cover the tile.
        c.drawRoundRect(new RectF(456, 106, 624, 274), 44, 44, tile);
        tile.setColor(Color.WHITE);
        c.drawRoundRect(new RectF(456, 96, 624, 264), 44, 44, tile);
        // logo: prefer the logo drawable, fallback to app icon, then nothing.
        Bitmap logo = Ui.bitmap(ctx, R.drawable.logo, 300);
        if (logo == null) logo = Ui.bitmap(ctx, R.mipmap.ic_launcher, 300);
        if (logo != null) {
            Paint lp = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            // The whole logo is scaled into a 148 px square inset 10 px inside the tile, so a
            // non-square image is stretched.
            c.drawBitmap(logo, new Rect(0, 0, logo.getWidth(), logo.getHeight()),
                    new RectF(456 + 10, 96 + 10, 624 - 10, 264 - 10), lp);
        }

        // 4. headline
        Paint t1 = text(Color.WHITE, 64, true);
        // The headline shrinks in 2 px steps until it fits 960 px or reaches 18 px.
        fit(t1, "齿刻 · 隐形牙套佩戴管家", W - 120);
        c.drawText("齿刻 · 隐形牙套佩戴管家", W / 2f, 368, t1);
        c.drawText("佩戴计时 · 换套提醒 · 复诊管理 · 矫正相册", W / 2f, 426, text(0xD9FFFFFF, 34, false));

        // 5. card
        Paint card = new Paint(Paint.ANTI_ALIAS_FLAG); card.setColor(0x40001A66);
        // The card shadow works like the tile's: a translucent copy shifted 14 px down, drawn
        // first.
        c.drawRoundRect(new RectF(84, 534, W - 84, H - 86), 48, 48, card);
        card.setColor(Color.WHITE);
        RectF cardR = new RectF(84, 520, W - 84, H - 100);
        c.drawRoundRect(cardR, 48, 48, card);

        // 6. inviter line
        String who = (name == null || name.trim().isEmpty()) ? "你的好友" : name.trim();
        // cap display length to keep it elegant
        if (who.codePointCount(0, who.length()) > 12) who = who.substring(0, who.offsetByCodePoints(0, 12)) + "…";
        Paint t2 = text(0xFF111827, 44, true);
        // who is already capped at 12 code points plus an ellipsis, so a 15-character name shows
        // its first 12. fit then shrinks the line to 832 px if it is still too wide.
        String line = who + " 邀请你一起用齿刻";
        fit(t2, line, W - 248);
        c.drawText(line, W / 2f, 612, t2);
        c.drawText("科学记录佩戴时长，矫正效果看得见", W / 2f, 666, text(0xFF6B7280, 32, false));

        // 7. QR panel
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG); p.setColor(0xFFEAF2FF);
        c.drawRoundRect(new RectF(258, 688, 822, 1252), 32, 32, p);
        // qrLeft = (1080 − 520) / 2 = 280, which leaves a 22 px panel border on every side of the
        // QR.
        float qrSize = 520, qrTop = 710, qrLeft = (W - qrSize) / 2f;
        drawQr(c, qr(inviteUrl), qrLeft, qrTop, qrSize);
        c.drawText("我的邀请码", W / 2f, 1302, text(0xFF6B7280, 30, false));
        // 8. big code
        Paint ct = text(0xFF1677FF, 76, true);
        ct.setLetterSpacing(0.18f);
        ct.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
        // A null code draws nothing. The x of 548 sits 8 px right of the 540 centre used
        // elsewhere.
        c.drawText(code == null ? "" : code, 548, 1388, ct);
        String bonus = pointsReward > 0 ? "扫码下载 · 注册填邀请码得 " + pointsReward + " 积分" : "扫码下载 · 注册时填写邀请码";
        Paint t4 = text(0xFFC76A00, 32, true);
        fit(t4, bonus, W - 288);
        // The pill is the text width plus 32 px padding on each side. For example, 600 px of text
        // gives bhalf 332 and a pill from 208 to 872.
        float bhalf = (t4.measureText(bonus) + 64) / 2;
        Paint bb = new Paint(Paint.ANTI_ALIAS_FLAG); bb.setColor(0xFFFFF4E5);
        c.drawRoundRect(new RectF(W / 2f - bhalf, 1406, W / 2f + bhalf, 1478), 36, 36, bb);
        c.drawText(bonus, W / 2f, 1456, t4);

        // 9. footer (strip scheme to keep it tidy)
        Paint ft = text(0xCCFFFFFF, 28, false);
        // A null URL makes this line end with an empty address.
        c.drawText("长按识别二维码，或浏览器打开 " + stripScheme(inviteUrl), W / 2f, 1556, ft);
        return bmp;
    }

    /** "https://invite.example/i/a.html" -> "invite.example/i/a.html" */
    static String stripScheme(String u) {
        if (u == null) return "";
        return u.replaceFirst("^https?://", "");
    }
}
