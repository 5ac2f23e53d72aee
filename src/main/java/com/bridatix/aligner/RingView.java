/*
 * Draws a circular progress ring: 60 outer tick marks, a full pale track, and from the top a
 * clockwise arc shaded by a sweep gradient, with a blurred copy under it and a round knob at its
 * end. set clamps the fraction, maps the given colour to a gradient pair and animates frac toward
 * it over 900 ms; each animation step redraws. A static lastShown lets a newly created ring start
 * its animation from the last value set on any ring.
 */
package com.bridatix.aligner;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

/** 进度色环控件：渐变进度环 + 60 刻度 + 发光尾 + 末端圆钮。仅呈现，数据由外部设置。 */
public class RingView extends View {
    private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arc = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint glow = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint tick = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint knob = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint knobRing = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private final Matrix gradientMatrix = new Matrix();

    /**
     * The value currently drawn, moved toward target by the animator; onDraw clamps it again to
     * 0..1.
     */
    private float frac;
    private float target;
    private int primaryColor = 0xFF1D6BFF;
    private int accentColor = 0xFF3B9CFF;
    private ValueAnimator anim;
    /**
     * Shared by all instances and updated to the target when an animation starts, not when it
     * ends.
     */
    private static float lastShown;

    public RingView(Context c) {
        super(c);
        final float stroke = Ui.dp(c, 14);
        track.setStyle(Paint.Style.STROKE);
        track.setStrokeWidth(stroke);
        track.setColor(0xFFEEF3FB);

        arc.setStyle(Paint.Style.STROKE);
        arc.setStrokeWidth(stroke);
        arc.setStrokeCap(Paint.Cap.ROUND);

        glow.setStyle(Paint.Style.STROKE);
        glow.setStrokeWidth(stroke);
        glow.setStrokeCap(Paint.Cap.ROUND);
        glow.setMaskFilter(new BlurMaskFilter(Ui.dp(c, 9), BlurMaskFilter.Blur.NORMAL));

        tick.setStyle(Paint.Style.STROKE);
        tick.setStrokeWidth(Ui.dp(c, 1.5f));
        tick.setStrokeCap(Paint.Cap.ROUND);
        tick.setColor(0xFFD5E3FA);

        knob.setColor(0xFFFFFFFF);
        knobRing.setStyle(Paint.Style.STROKE);
        knobRing.setStrokeWidth(Ui.dp(c, 3));

        // BlurMaskFilter, used by the glow paint, needs a software layer to render.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        frac = lastShown; // 从上次显示值起步动画
    }

    /** 设置目标进度（0..1）与环颜色，自动做过渡动画 */
    public void set(float fraction, int color) {
        // Example: 1.3 is clamped to 1 and -0.2 to 0.
        target = Math.max(0f, Math.min(1f, fraction));
        // 几种主题色映射为固定的渐变色对，其它颜色取自身与提亮色
        if (color == 0xFF1677FF || color == 0xFF3B9CFF) {
            primaryColor = 0xFF1D6BFF; accentColor = 0xFF3B9CFF; // 蓝
        } else if (color == 0xFF22A06B) {
            primaryColor = 0xFF1E9E64; accentColor = 0xFF3DD68C; // 绿
        } else if (color == 0xFFE5484D) {
            primaryColor = 0xFFF05A7E; accentColor = 0xFFFF9F68; // 红 → 橙
        } else {
            primaryColor = color;
            accentColor = Ui.lighten(color);
        }
        // Cancelling leaves frac at its mid-animation value, so the new animation continues
        // smoothly from there.
        if (anim != null) anim.cancel();
        // A change under 0.002 is applied at once without animating.
        if (Math.abs(target - frac) < 0.002f) { frac = target; lastShown = frac; invalidate(); return; }
        anim = ValueAnimator.ofFloat(frac, target);
        anim.setDuration(900);
        anim.setInterpolator(new DecelerateInterpolator(1.6f));
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator va) {
                frac = (float) va.getAnimatedValue();
                invalidate();
            }
        });
        anim.start();
        lastShown = target;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the animator from calling invalidate on a view that is no longer attached.
        if (anim != null) anim.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas cv) {
        final float sw = track.getStrokeWidth();
        final float size = Math.min(getWidth(), getHeight());
        // The ring is inset by half the stroke plus 12 dp from the largest centred square, leaving
        // room for the outer ticks.
        final float pad = sw / 2f + Ui.dp(getContext(), 12);
        final float left = (getWidth() - size) / 2f + pad;
        final float top = (getHeight() - size) / 2f + pad;
        oval.set(left, top, left + size - pad * 2f, top + size - pad * 2f);

        // 60 刻度（每 5 个加长），画在环外侧，沿径向朝外，不压环
        final float cx = oval.centerX(), cy = oval.centerY();
        final float r = oval.width() / 2f;
        final float cnt = 60f;
        final float rIn = r + sw / 2f + Ui.dp(getContext(), 4);   // 刻度内端：环外缘 + 4dp 空隙
        final float rOutBase = rIn + Ui.dp(getContext(), 3);      // 刻度基准长度
        for (int i = 0; i < (int) cnt; i++) {
            double ang = 2 * Math.PI * i / cnt;
            // Every fifth tick (i = 0, 5, …, 55) is 2.5 dp longer, giving 12 long ticks.
            float ro = rOutBase + (i % 5 == 0 ? Ui.dp(getContext(), 2.5f) : 0f);
            cv.drawLine(cx + (float) Math.cos(ang) * rIn, cy + (float) Math.sin(ang) * rIn,
                    cx + (float) Math.cos(ang) * ro, cy + (float) Math.sin(ang) * ro, tick);
        }

        // 底轨
        cv.drawArc(oval, 0, 360, false, track);

        // 进度弧：渐变 + 发光 + 末端圆钮
        float shown = Math.max(0f, Math.min(1f, frac));
        // At zero progress only the ticks and track are drawn, with no arc or knob.
        if (shown <= 0f) return;
        // At least one degree, so a very small non-zero value still shows a visible dot.
        float sweep = Math.max(1f, shown * 360f);
        // 端帽按弧线轴向外延伸半径，故渐变色带首尾需各扩一个 halfAng，使渐变整体左移以对齐可见弧段
        float halfAng = (float) Math.toDegrees((sw / 2f) / r);
        float arcEnd = Math.min(1f, (sweep + 2f * halfAng) / 360f);
        SweepGradient sg = new SweepGradient(cx, cy,
                new int[]{primaryColor, accentColor, accentColor},
                new float[]{0f, Math.max(0.01f, arcEnd), 1f});
        gradientMatrix.reset();
        // Turns the gradient's 0° from 3 o'clock to the top, minus halfAng, so the colour starts
        // under the rounded cap at the arc's start.
        gradientMatrix.postRotate(-90f - halfAng, cx, cy);
        sg.setLocalMatrix(gradientMatrix);

        arc.setShader(sg);
        glow.setShader(sg);
        // The glow is drawn under the solid arc with partial alpha, so only its blurred edge
        // shows.
        glow.setAlpha(0x78);
        // 发光尾
        cv.drawArc(oval, -90, sweep, false, glow);
        // 实体弧
        cv.drawArc(oval, -90, sweep, false, arc);

        // 末端圆钮（白底 + 彩色描边）
        double end = Math.toRadians(-90 + sweep);
        float ex = cx + (float) Math.cos(end) * r;
        float ey = cy + (float) Math.sin(end) * r;
        knobRing.setColor(accentColor);
        cv.drawCircle(ex, ey, sw * 0.32f, knob);
        cv.drawCircle(ex, ey, sw * 0.32f, knobRing);
    }
}
