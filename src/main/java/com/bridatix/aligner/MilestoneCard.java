/*
 * Renders shareable milestone cards and a graduation certificate as 1080×1440 ARGB bitmaps, drawn
 * entirely on an off-screen Canvas. A caller fills an Info and calls draw. draw sends the
 * "graduate" key to drawCert and every other key to drawCard, and thumb wraps draw and scales the
 * result down. Both layouts share three helpers: who for the display name, logoTile for the logo
 * square, and qrBlock for the QR code, whose target comes from qrUrl. Only drawCert reads the
 * photos and totals, decoding them through load and cropping them with photo. Every call allocates
 * a new bitmap that the caller then owns.
 */
package com.bridatix.aligner;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;

import com.bridatix.aligner.core.Milestones;
import com.bridatix.aligner.core.T;

import java.io.File;
import java.util.Locale;

/**
 * 里程碑纪念卡/毕业证书 (1080×1440)。二维码指向站点首页或邀请页 /i/{code}；
 * 毕业证书包含历程数据与前后对比照片。纯 Canvas 离屏绘制。
 */
final class MilestoneCard {
    private MilestoneCard() {}

    /**
     * Plain input holder that the caller fills before drawing; the drawing code only reads it and
     * never keeps it after the call returns.
     */
    static final class Info {
        String key;
        /**
         * A value above 1 switches the card header, the new_phase kicker and the certificate
         * sentence to wording that names the phase number.
         */
        int phase = 1;                       // 阶段序号
        long at;                             // 达成时间
        String nickname = "";
        /**
         * Zero or negative values are printed as 1 on the card because drawCard clamps them with
         * Math.max.
         */
        int dayNo, trayNo;                   // 当前在第几天/第几副
        String inviteCode = "";              // 邀请码(空→站点首页)
        String brand = "";                   // 牙套品牌
        File before, after;                  // [毕业] 前后对比照片(可 null→金句占位)
        // [毕业] 历程数据
        int totalDays, totalTrays;
        /**
         * Printed with one decimal in Locale.US, so the separator is always a dot; zero or
         * negative shows "--" instead.
         */
        double avgHours;
    }

    /**
     * Every coordinate in both layouts is hard-coded against this canvas size, so changing W or H
     * needs every drawing position rechecked.
     */
    static final int W = 1080, H = 1440;
    static final String SITE = "http://203.0.113.10/";

    /** 有邀请码 → 邀请页 /i/{code}，无 → 站点首页。 */
    static String qrUrl(Info in) {
        // A null or empty invite code falls back to the bare site root; otherwise the code is
        // appended after "i/" as it stands.
        return (in.inviteCode != null && !in.inviteCode.isEmpty())
                ? SITE + "i/" + in.inviteCode : SITE;
    }

    /** 奖牌中央的主字。 */
    static String glyph(String k) {
        // Keys that share a number, such as day_7 and streak_7, get the same glyph; sub() gives
        // them different kicker text.
        if ("first_wear".equals(k)) return "初戴";
        if ("tray1_done".equals(k)) return "No.1";
        if ("day_7".equals(k) || "streak_7".equals(k)) return "7";
        if ("day_30".equals(k) || "streak_30".equals(k)) return "30";
        if ("day_100".equals(k)) return "100";
        if ("halfway".equals(k)) return "50%";
        if ("last_tray".equals(k)) return "冲刺";
        if ("new_phase".equals(k)) return "NEW";
        // Any unmatched key, including graduate, falls through to a star, although the certificate
        // layout never calls this method.
        return "★";
    }

    // ════════════════════════════════ 普通里程碑卡 ════════════════════════════════

    static Bitmap draw(Context ctx, Info in) {
        // The only place where the layout is chosen; every other key, including null, gets the
        // ordinary card.
        return "graduate".equals(in.key) ? drawCert(ctx, in) : drawCard(ctx, in);
    }

    static Bitmap thumb(Context ctx, Info in, int dst) {
        Bitmap full = draw(ctx, in);
        // Keeps the 3:4 aspect ratio, so dst = 300 gives a height of round(300 × 1440 / 1080) =
        // 400.
        int h = Math.round(dst * H / (float) W);
        Bitmap t = Bitmap.createScaledBitmap(full, dst, h, true);
        // createScaledBitmap can hand back the source itself when the size is unchanged (dst =
        // 1080), so the full bitmap is recycled only when a separate copy came back.
        if (t != full) full.recycle();
        return t;
    }

    private static String who(Info in) {
        // A null or blank nickname becomes the default user label; otherwise surrounding
        // whitespace is trimmed.
        String n = (in.nickname == null || in.nickname.trim().isEmpty())
                ? "齿刻用户" : in.nickname.trim();
        // Counts code points rather than chars, so a surrogate pair is never split. A
        // 15-code-point name keeps its first 12 code points plus "…".
        n = n.codePointCount(0, n.length()) > 12
                ? n.substring(0, n.offsetByCodePoints(0, 12)) + "…" : n;
        return n;
    }

    private static void logoTile(Context ctx, Canvas c,
                                 float x, float y, float size, int bg) {
        Paint tile = new Paint(Paint.ANTI_ALIAS_FLAG);
        tile.setColor(bg);
        // The corner radius scales with the tile, so a 96 px tile gets about 25 px corners.
        c.drawRoundRect(new RectF(x, y, x + size, y + size),
                size * 0.26f, size * 0.26f, tile);
        Bitmap logo = Ui.bitmap(ctx, R.drawable.logo, 300);
        // Falls back to the launcher icon; if both lookups give null, only the rounded background
        // is drawn.
        if (logo == null) logo = Ui.bitmap(ctx, R.mipmap.ic_launcher, 300);
        if (logo != null) {
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            // A 6% inset on every side keeps the logo clear of the rounded corners.
            float pad = size * 0.06f;
            c.drawBitmap(logo, new Rect(0, 0, logo.getWidth(), logo.getHeight()),
                    new RectF(x + pad, y + pad, x + size - pad, y + size - pad), p);
        }
    }

    private static void qrBlock(Canvas c, Info in, float x, float y,
                                float size, int accent) {
        Paint card = new Paint(Paint.ANTI_ALIAS_FLAG);
        card.setColor(0xFFFFFFFF);
        // The white backing extends 10 px beyond the code on every side, which gives the QR a
        // quiet zone even on the blue card.
        c.drawRoundRect(new RectF(x - 10, y - 10, x + size + 10, y + size + 10),
                18, 18, card);
        Poster.drawQr(c, Poster.qr(qrUrl(in)), x, y, size);
        Paint hint = Poster.text(accent, 24, false);
        // The hint names the invite code only when there is one, matching the target that qrUrl
        // chose.
        String s = (in.inviteCode != null && !in.inviteCode.isEmpty())
                ? "扫码一起戴 · 邀请码 " + in.inviteCode : "扫码下载齿刻";
        // Limited to 50 px wider than the code so the hint cannot run far past the QR column.
        Poster.fit(hint, s, size + 50);
        // The baseline sits 46 px under the code, which leaves room below the 10 px backing
        // margin.
        c.drawText(s, x + size / 2f, y + size + 46, hint);
    }

    private static Bitmap drawCard(Context ctx, Info in) {
        Bitmap bmp = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        // 背景：蓝色渐变 + 细网格
        Paint bg = new Paint();
        bg.setShader(new LinearGradient(0, 0, W / 2f, H,
                new int[]{0xFF3B9CFF, 0xFF1D6BFF, 0xFF1446C8},
                new float[]{0f, 0.5f, 1f}, Shader.TileMode.CLAMP));
        c.drawRect(0, 0, W, H, bg);
        Paint grid = new Paint(Paint.ANTI_ALIAS_FLAG);
        grid.setColor(0x10FFFFFF);
        grid.setStrokeWidth(2f);
        // The grid stops at y = 820 so it stays in the blue upper area and does not show under the
        // white info card.
        for (int x = 0; x <= W; x += 90) c.drawLine(x, 0, x, 820, grid);
        for (int y = 0; y <= 820; y += 90) c.drawLine(0, y, W, y, grid);
        // 角落光晕
        Paint glow = new Paint(Paint.ANTI_ALIAS_FLAG);
        glow.setColor(0x14FFFFFF);
        c.drawCircle(W - 40, 120, 240, glow);
        c.drawCircle(60, 760, 180, glow);

        // 页眉：品牌 + 阶段 + 日期
        final int ACC = 0xFF5B8DEF;
        logoTile(ctx, c, 64, 64, 96, 0xFFFFFFFF);
        Paint brand = Poster.text(0xFFFFFFFF, 44, true);
        brand.setTextAlign(Paint.Align.LEFT);
        c.drawText("齿刻", 184, 112, brand);
        Paint sub = Poster.text(0xCCFFFFFF, 26, false);
        sub.setTextAlign(Paint.Align.LEFT);
        // Phase 1 shows the generic MILESTONE label; later phases show their number instead.
        c.drawText("纪念卡 · "
                + (in.phase > 1 ? "第 " + in.phase + " 阶段" : "MILESTONE"), 186, 150, sub);
        Paint date = Poster.text(0xE6FFFFFF, 30, true);
        date.setTextAlign(Paint.Align.RIGHT);
        // T.ymd output has its dashes swapped for dots only in this header; the lower date line
        // keeps the dashes.
        c.drawText(T.ymd(in.at).replace('-', '.'), W - 64, 116, date);

        // 主视觉：奖牌 + 核心字符
        Paint halo = new Paint(Paint.ANTI_ALIAS_FLAG);
        halo.setColor(0x1FFFFFFF);
        c.drawCircle(W / 2f, 430, 246, halo);
        halo.setColor(0x33FFFFFF);
        c.drawCircle(W / 2f, 430, 218, halo);
        Paint medal = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The gradient runs diagonally across the 400 px square that bounds the medal: 340 to 740
        // around the centre x of 540, and 230 to 630 around y = 430.
        medal.setShader(new LinearGradient(340, 230, 740, 630,
                0xFFFFFFFF, 0xFFDDEBFF, Shader.TileMode.CLAMP));
        c.drawCircle(W / 2f, 430, 200, medal);
        Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeWidth(4f);
        ring.setColor(0x661677FF);
        ring.setPathEffect(new DashPathEffect(new float[]{14, 10}, 0));
        c.drawCircle(W / 2f, 430, 178, ring);
        String g = glyph(in.key);
        Paint gp = Poster.text(0xFF1677FF,
                g.charAt(0) >= '\u4e00' ? 120 : 170, true);
        // 290 px keeps the glyph inside the dashed ring, whose radius is 178.
        Poster.fit(gp, g, 290);
        // Moving the baseline down by 30% of the text size roughly centres the glyph on the medal
        // centre at y = 430.
        c.drawText(g, W / 2f, 430 + gp.getTextSize() * 0.30f, gp);
        Paint kicker = Poster.text(ACC, 28, true);
        kicker.setLetterSpacing(0.10f);
        // new_phase shows the phase number here; every other key takes its label from sub().
        c.drawText("new_phase".equals(in.key)
                ? "第 " + in.phase + " 阶段" : sub(in.key), W / 2f, 582, kicker);

        // 标题 + 金句
        Paint tp = Poster.text(0xFFFFFFFF, 92, true);
        String title = Milestones.title(in.key);
        Poster.fit(tp, title, W - 140);
        c.drawText(title, W / 2f, 790, tp);
        Paint lp = Poster.text(0xE6FFFFFF, 36, false);
        String line = Milestones.line(in.key);
        Poster.fit(lp, line, W - 160);
        c.drawText(line, W / 2f, 860, lp);

        // The same rounded card is first drawn 12 px lower in a translucent dark colour, which
        // acts as a drop shadow under the white card drawn next.
        Paint card = new Paint(Paint.ANTI_ALIAS_FLAG);
        card.setColor(0x40001A66);
        c.drawRoundRect(new RectF(64, 942, W - 64, 1388), 40, 40, card);
        card.setColor(0xFFFFFFFF);
        c.drawRoundRect(new RectF(64, 930, W - 64, 1376), 40, 40, card);
        // x = 742 and size 230 put the QR's right edge, plus its 10 px backing, 108 px inside the
        // canvas edge, on the card's right side.
        qrBlock(c, in, W - 338, 984, 230, 0xFF6B7280);

        Paint nick = Poster.text(0xFF111827, 52, true);
        nick.setTextAlign(Paint.Align.LEFT);
        String who = who(in);
        // 582 px is the width left of the QR column, starting from the text at x = 120.
        Poster.fit(nick, who, 582);
        c.drawText(who, 120, 1040, nick);
        Paint meta = Poster.text(0xFF1677FF, 40, true);
        meta.setTextAlign(Paint.Align.LEFT);
        // Zero or negative day and tray numbers display as 1.
        c.drawText("第 " + Math.max(1, in.dayNo) + " 天 · 第 "
                + Math.max(1, in.trayNo) + " 副", 120, 1118, meta);
        Paint day = Poster.text(0xFF6B7280, 32, false);
        day.setTextAlign(Paint.Align.LEFT);
        c.drawText(T.ymd(in.at) + " 达成", 120, 1178, day);
        // The brand line is skipped when the brand is null or empty, leaving a gap above the
        // footer.
        if (in.brand != null && !in.brand.isEmpty()) {
            String brand2 = "品牌 · " + in.brand;
            // Reuses the date paint, so a long brand passed through fit here also applies to that
            // paint.
            Poster.fit(day, brand2, 582);
            c.drawText(brand2, 120, 1230, day);
        }
        Paint site = Poster.text(0xFF9CA3AF, 26, false);
        site.setTextAlign(Paint.Align.LEFT);
        c.drawText("齿刻 · 隐形牙套佩戴管家", 120, 1328, site);
        return bmp;
    }

    // ════════════════════════════════ 毕业证书 ════════════════════════════════

    private static Bitmap drawCert(Context ctx, Info in) {
        Bitmap bmp = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        // 底：淡蓝渐变 + 双框
        Paint bg = new Paint();
        bg.setShader(new LinearGradient(0, 0, 0, H,
                0xFFF7FAFF, 0xFFEAF2FF, Shader.TileMode.CLAMP));
        c.drawRect(0, 0, W, H, bg);
        Paint fr = new Paint(Paint.ANTI_ALIAS_FLAG);
        fr.setStyle(Paint.Style.STROKE);
        fr.setColor(0xFF1D6BFF);
        fr.setStrokeWidth(10);
        c.drawRoundRect(new RectF(30, 30, W - 30, H - 30), 28, 28, fr);
        fr.setStrokeWidth(3);
        fr.setColor(0xFFB9933F);
        c.drawRoundRect(new RectF(54, 54, W - 54, H - 54), 18, 18, fr);
        // 四角菱形装饰
        Paint dia = new Paint(Paint.ANTI_ALIAS_FLAG);
        dia.setColor(0xFFB9933F);
        // The diamonds are centred on the four corners of the inner 54 px frame.
        float[][] cs = {{54, 54}, {W - 54, 54}, {54, H - 54}, {W - 54, H - 54}};
        for (float[] co : cs) {
            Path p = new Path();
            // Half-diagonal of each diamond, so each one spans 32 px across.
            float s = 16;
            p.moveTo(co[0], co[1] - s); p.lineTo(co[0] + s, co[1]);
            p.lineTo(co[0], co[1] + s); p.lineTo(co[0] - s, co[1]); p.close();
            c.drawPath(p, dia);
        }
        // 品牌（Logo + 标题居中）
        logoTile(ctx, c, W / 2f - 56, 92, 112, 0xFFFFFFFF);
        Paint t = Poster.text(0xFF1446C8, 96, true);
        t.setLetterSpacing(0.12f);
        c.drawText("矫正毕业证书", W / 2f, 330, t);
        Paint en = Poster.text(0xFFB9933F, 28, true);
        en.setLetterSpacing(0.30f);
        c.drawText("CERTIFICATE OF COMPLETION", W / 2f, 380, en);

        // 证明语
        Paint who = Poster.text(0xFF111827, 40, false);
        String nick = who(in);
        // Phase above 1 names the phase that was completed; phase 1 uses the general completion
        // wording.
        String line = "兹证明 " + nick + (in.phase > 1
                ? " 完成第 " + in.phase + " 阶段隐形牙套矫正"
                : " 已完成隐形牙套矫正");
        Poster.fit(who, line, W - 200);
        c.drawText(line, W / 2f, 470, who);
        Paint dt = Poster.text(0xFF6B7280, 32, false);
        // The brand is appended after a separator only when it is present.
        String d2 = T.ymd(in.at) + " 毕业"
                + ((in.brand != null && !in.brand.isEmpty()) ? " · " + in.brand : "");
        c.drawText(d2, W / 2f, 526, dt);

        // ── 历程数据 ──
        String[] v = { String.valueOf(Math.max(1, in.totalDays)),
                String.valueOf(Math.max(1, in.totalTrays)),
                in.avgHours > 0 ? String.format(Locale.US, "%.1f", in.avgHours) : "--" };
        // Labels line up by index with the values in v.
        String[] l = { "矫正天数", "佩戴副数", "日均佩戴(小时)" };
        Paint card = new Paint(Paint.ANTI_ALIAS_FLAG);
        card.setColor(0xFFFFFFFF);
        c.drawRoundRect(new RectF(110, 580, W - 110, 770), 28, 28, card);
        Paint divp = new Paint(); divp.setColor(0xFFE5ECF8);
        for (int i = 0; i < 3; i++) {
            // Each of the three columns is a third of the 860 px card width. Their centres fall at
            // about x = 253, 540 and 827.
            float cx = 110 + (W - 220) * i / 3f + (W - 220) / 6f;
            Paint vp = Poster.text(0xFF1677FF, 72, true);
            c.drawText(v[i], cx, 680, vp);
            Paint lp = Poster.text(0xFF6B7280, 28, false);
            c.drawText(l[i], cx, 732, lp);
            // Draws a 2 px divider on the left edge of columns 1 and 2, at about x = 397 and 683.
            if (i > 0) c.drawRect(cx - (W - 220) / 6f - 1, 620,
                    cx - (W - 220) / 6f + 1, 730, divp);
        }

        // 前/后对比照片
        Bitmap b0 = load(in.before, 600), b1 = load(in.after, 600);
        // Photos appear only when both decode; one photo alone is never shown by itself.
        if (b0 != null && b1 != null) {
            // Each of the two photos is (1080 − 220 − 40) / 2 = 410 px wide, with a 40 px gap
            // between them.
            float pw = (W - 220 - 40) / 2f, ph = 280f, top = 800f;
            photo(c, b0, 110, top, pw, ph, "矫正前");
            photo(c, b1, 110 + pw + 40, top, pw, ph, "矫正后");
            // The decoded bitmaps are only needed for this drawing, so they are recycled right
            // away.
            b0.recycle(); b1.recycle();
        } else {
            // 缺少照片 → 金句占位
            if (b0 != null) b0.recycle(); if (b1 != null) b1.recycle();
            Paint q = Poster.text(0xFF1446C8, 44, true);
            c.drawText("「" + Milestones.line(in.key) + "」", W / 2f, 950, q);
            Paint q2 = Poster.text(0xFF6B7280, 30, false);
            c.drawText("每一次坚持，都写进了今天的笑容里", W / 2f, 1020, q2);
        }

        // 圆章 + 二维码 + 尾注
        Paint seal = new Paint(Paint.ANTI_ALIAS_FLAG);
        seal.setStyle(Paint.Style.STROKE);
        seal.setColor(0xCCE53935);
        seal.setStrokeWidth(8);
        // The seal is a thick outer ring at radius 104 and a thin inner ring at radius 88, both
        // centred at (230, 1210).
        c.drawCircle(230, 1210, 104, seal);
        seal.setStrokeWidth(3);
        c.drawCircle(230, 1210, 88, seal);
        Paint sp = Poster.text(0xCCE53935, 40, true);
        c.drawText("齿刻", 230, 1206, sp);
        Paint sp2 = Poster.text(0xCCE53935, 26, true);
        c.drawText("认证 · 毕业", 230, 1248, sp2);

        // The certificate uses a smaller 180 px QR at x = 780, beside the seal.
        qrBlock(c, in, W - 300, 1100, 180, 0xFF6B7280);
        Paint tail = Poster.text(0xFF9CA3AF, 24, false);
        c.drawText("齿刻 · 隐形牙套佩戴管家", W / 2f, H - 74, tail);
        return bmp;
    }

    private static void photo(Canvas c, Bitmap src,
                              float x, float y, float w, float h, String tag) {
        RectF dst = new RectF(x, y, x + w, y + h);
        // Takes the larger scale factor so the photo covers the whole box (centre-crop).
        float sx = w / src.getWidth(), sy = h / src.getHeight();
        float s = Math.max(sx, sy);
        // cw and ch are the source region that maps onto the box.
        float cw = w / s, ch = h / s;
        // For a 600×800 source in a 410×280 box: s = 410/600 ≈ 0.683, cw = 600 and ch = 410. That
        // gives L = 0 and T = round(195) = 195, so the source rect is (0, 195, 600, 605).
        int L = Math.round((src.getWidth() - cw) / 2f), T = Math.round((src.getHeight() - ch) / 2f);
        // save and restore limit the rounded clip to this photo; the tag text after restore is
        // drawn unclipped.
        c.save();
        Path clip = new Path();
        clip.addRoundRect(dst, 24, 24, Path.Direction.CW);
        c.clipPath(clip);
        Paint pp = new Paint(Paint.FILTER_BITMAP_FLAG);
        c.drawBitmap(src, new Rect(L, T, Math.round(L + cw), Math.round(T + ch)), dst, pp);
        Paint tagBg = new Paint();
        tagBg.setColor(0x99000000);
        // The 60 px dark strip is drawn inside the clip so it follows the rounded bottom corners.
        c.drawRect(x, y + h - 60, x + w, y + h, tagBg);
        c.restore();
        Paint tp = Poster.text(0xFFFFFFFF, 30, true);
        c.drawText(tag, x + w / 2f, y + h - 18, tp);
    }

    private static Bitmap load(File f, int max) {
        // A missing file gives null, which the certificate treats as a missing photo.
        if (f == null || !f.exists()) return null;
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            // The first pass reads only the dimensions, so choosing a sample size costs no pixel
            // memory.
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(f.getAbsolutePath(), o);
            // 按 2 的幂加大采样率，直到长边不再超过 max 的两倍
            int sample = 1;
            while (Math.max(o.outWidth, o.outHeight) / (sample * 2) >= max) sample *= 2;
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = sample;
            return BitmapFactory.decodeFile(f.getAbsolutePath(), o2);
        } catch (Throwable t) { return null; }
    }

    /**
     * Supplies the small kicker label under the medal; unmatched keys get MILESTONE.
     */
    static String sub(String k) {
        if ("day_7".equals(k) || "day_30".equals(k) || "day_100".equals(k)) return "DAYS";
        if ("streak_7".equals(k) || "streak_30".equals(k)) return "连续达标";
        if ("halfway".equals(k)) return "HALFWAY";
        if ("tray1_done".equals(k)) return "第一副完成";
        if ("last_tray".equals(k)) return "LAST TRAY";
        return "MILESTONE";
    }
}
