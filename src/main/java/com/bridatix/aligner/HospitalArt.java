/*
 * Draws a fixed tooth illustration with a small corner badge, authored in a 120×120 coordinate
 * box. That box is centred in the view and scaled to the shorter side. `badge` chooses between a
 * check and a cross and sets the badge gradient colours. One `Paint` is reused for every layer, so
 * each step clears the shader, path effect or shadow it set before the next step draws. The tooth
 * outline is built once and redrawn on every frame.
 */
package com.bridatix.aligner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.view.View;

/**
 * 牙齿插画 + 右上角小标记（CHECK ✓ / CROSS 十字）。
 *
 * 以 120×120 为基准坐标系等比缩放，适配任意尺寸。
 */
final class HospitalArt extends View {

  /**
   * Badge choices. Any value other than `CHECK` draws the cross.
   */
  static final int CROSS = 0;
  static final int CHECK = 1;

  private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Path tooth = new Path();
  private final int badge;

  HospitalArt(android.content.Context ctx, int badge) {
    super(ctx);
    this.badge = badge;
    setLayerType(LAYER_TYPE_SOFTWARE, null); // 软件图层（阴影需要）
    // 牙齿轮廓（120×120 基准）：顶部双圆冠 + 中凹 + 双尖根
    tooth.moveTo(30, 40);
    tooth.cubicTo(30, 22, 50, 20, 60, 28);
    tooth.cubicTo(70, 20, 90, 22, 90, 40);
    tooth.cubicTo(90, 55, 84, 65, 82, 80);
    tooth.cubicTo(80, 95, 74, 102, 70, 102);
    tooth.cubicTo(65, 102, 65, 80, 60, 76);
    tooth.cubicTo(55, 80, 55, 102, 50, 102);
    tooth.cubicTo(46, 102, 40, 95, 38, 80);
    tooth.cubicTo(36, 65, 30, 55, 30, 40);
    tooth.close();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    // Example: a 200×120 view gives size 120, a shift of 40 on x and a scale of 1.
    float size = Math.min(getWidth(), getHeight());
    if (size <= 0) return;
    canvas.save();
    canvas.translate((getWidth() - size) / 2f, (getHeight() - size) / 2f);
    float s = size / 120f;
    canvas.scale(s, s);

    // 1) 柔和渐变背景圆
    p.setStyle(Paint.Style.FILL);
    p.setShader(
        new RadialGradient(
            60, 58, 54, new int[] {0xFFFFFFFF, 0xFFE3EFFF, 0xFFD3E6FF}, new float[] {0f, 0.7f, 1f}, Shader.TileMode.CLAMP));
    canvas.drawCircle(60, 62, 52, p);
    // The shader must be cleared, because while one is set it replaces the paint colour and later
    // fills would ignore `setColor`.
    p.setShader(null);

    // 2) 背景虚线环
    p.setStyle(Paint.Style.STROKE);
    p.setStrokeWidth(1.2f);
    p.setColor(0x661677FF);
    p.setPathEffect(new DashPathEffect(new float[] {3, 4}, 0));
    canvas.drawCircle(60, 62, 57, p);
    // Without this reset the tooth outline below would also be dashed.
    p.setPathEffect(null);

    // 3) 牙齿主体（白底 + 主色描边 + 轻柔阴影）
    p.setStyle(Paint.Style.FILL);
    p.setColor(0xFFFFFFFF);
    p.setShadowLayer(6, 0, 3, 0x401677FF);
    canvas.drawPath(tooth, p);
    // The shadow is cleared so only the white fill casts it, not the outline drawn over it.
    p.clearShadowLayer();
    p.setStyle(Paint.Style.STROKE);
    p.setStrokeJoin(Paint.Join.ROUND);
    p.setStrokeCap(Paint.Cap.ROUND);
    p.setStrokeWidth(3.2f);
    p.setColor(0xFF1677FF);
    canvas.drawPath(tooth, p);

    // 4) 高光（左上的浅蓝色圆弧）
    Path hi = new Path();
    hi.moveTo(37, 42);
    hi.quadTo(37, 31, 47, 30);
    p.setStrokeWidth(3);
    p.setColor(0xFF9CC8FF);
    canvas.drawPath(hi, p);

    // 5) 小标记（右上角渐变实心圆 + 白色符号）
    p.setStyle(Paint.Style.FILL);
    int badgeA = badge == CHECK ? 0xFF22A06B : 0xFF1D6BFF; // 绿 / 蓝
    int badgeB = badge == CHECK ? 0xFF34D399 : 0xFF22D3EE;
    // The gradient runs diagonally across the badge circle's bounding box at centre (86, 34),
    // radius 15.
    p.setShader(new LinearGradient(70, 20, 98, 48, badgeA, badgeB, Shader.TileMode.CLAMP));
    p.setShadowLayer(5, 0, 2, 0x401677FF);
    canvas.drawCircle(86, 34, 15, p);
    p.clearShadowLayer();
    p.setShader(null);
    // The white ring is drawn over the edge of the gradient fill, at the same centre and radius.
    p.setStyle(Paint.Style.STROKE);
    p.setStrokeWidth(3f);
    p.setColor(0xFFFFFFFF);
    canvas.drawCircle(86, 34, 15, p);
    p.setStrokeWidth(3.6f);
    if (badge == CHECK) { // ✓（两段折线）
      Path ck = new Path();
      ck.moveTo(79, 34.5f);
      ck.lineTo(84, 39.5f);
      ck.lineTo(93, 29.5f);
      canvas.drawPath(ck, p);
    } else { // 十字（+）
      canvas.drawLine(86, 27, 86, 41, p);
      canvas.drawLine(79, 34, 93, 34, p);
    }

    // 6) 点缀小星星 + 小圆点
    p.setStyle(Paint.Style.FILL);
    star(canvas, 20, 30, 5.5f, 0xFF22D3EE);
    star(canvas, 101, 60, 4f, 0xFF7C5CFF);
    p.setColor(0xFFA78BFA);
    canvas.drawCircle(100, 82, 3f, p);
    p.setColor(0xFF93C5FD);
    canvas.drawCircle(22, 88, 2.6f, p);
    p.setColor(0xFFBFDBFE);
    canvas.drawCircle(14, 58, 2f, p);

    // Undoes the translate and scale so the parent's canvas state is left unchanged.
    canvas.restore();
  }

  /** 四角星 */
  private void star(Canvas c, float cx, float cy, float r, int color) {
    Path st = new Path();
    st.moveTo(cx, cy - r);
    st.quadTo(cx, cy, cx + r, cy);
    st.quadTo(cx, cy, cx, cy + r);
    st.quadTo(cx, cy, cx - r, cy);
    st.quadTo(cx, cy, cx, cy - r);
    st.close();
    p.setColor(color);
    c.drawPath(st, p);
  }
}
