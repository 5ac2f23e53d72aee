/*
 * Draws one rounded vertical bar per entry against a fixed 0–24h axis, with five gridlines and a
 * dashed goal line that carries a label tag. `setData` swaps in parallel arrays and requests a
 * redraw, and `onDraw` reads them all by the same index. Each bar takes a different gradient when
 * its `miss` flag is set and is drawn translucent when its `faded` flag is set. The paints and the
 * shared `RectF`/`Path` are set up once and reused on every draw.
 */
package com.bridatix.aligner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

import com.bridatix.aligner.core.T;

/** 柱状图（每项时长 0–24h + 目标虚线） */
public class BarChartView extends View {
  /**
   * Parallel arrays: `miss`, `faded` and `labels` must be at least as long as `hours`, because
   * `onDraw` indexes them by each `hours` position.
   */
  private float[] hours = new float[0];
  private boolean[] miss = new boolean[0];
  private boolean[] faded = new boolean[0];
  private String[] labels = new String[0];
  /**
   * Goal shown until the first `setData` call.
   */
  private float goal = 22f;
  private final Paint bar = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint goalP = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint lbl = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint grid = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint yl = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint tagBg = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint tagTxt = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint slot = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final RectF r = new RectF();
  private final Path path = new Path();

  public BarChartView(Context c) {
    super(c);
    goalP.setStyle(Paint.Style.STROKE);
    goalP.setStrokeWidth(Ui.dp(c, 1.5f));
    goalP.setColor(0xFFF59E0B);
    goalP.setPathEffect(new DashPathEffect(new float[] {Ui.dp(c, 6), Ui.dp(c, 4)}, 0));
    lbl.setColor(0xFF9CA3AF);
    lbl.setTextSize(Ui.dp(c, 11));
    lbl.setTextAlign(Paint.Align.CENTER);
    yl.setColor(0xFF9CA3AF);
    yl.setTextSize(Ui.dp(c, 10));
    yl.setTextAlign(Paint.Align.LEFT);
    grid.setColor(0xFFEEF2F8);
    grid.setStrokeWidth(Math.max(1, Ui.dp(c, 1)));
    tagBg.setColor(0xFFFFF4E5);
    tagTxt.setColor(0xFFD97706);
    tagTxt.setTextSize(Ui.dp(c, 10));
    tagTxt.setFakeBoldText(true);
    tagTxt.setTextAlign(Paint.Align.CENTER);
    slot.setColor(0xFFF3F6FB);
  }

  /**
   * Keeps the caller's array references rather than copies, so later changes to those arrays
   * appear on the next redraw.
   */
  public void setData(float[] h, boolean[] mi, boolean[] fd, String[] ln, float g) {
    hours = h;
    miss = mi;
    faded = fd;
    labels = ln;
    goal = g;
    invalidate();
  }

  @Override
  protected void onDraw(Canvas cv) {
    int n = hours.length;
    // With no entries nothing is drawn at all, not even the grid or the goal line.
    if (n == 0) return;
    Context c = getContext();
    float w = getWidth(), h = getHeight();
    // Space is reserved at the bottom for bar labels, at the top for the goal tag and on the left
    // for the y-axis text.
    float bot = Ui.dp(c, 22), top = Ui.dp(c, 18), left = Ui.dp(c, 26);
    float ch = h - bot - top, cw = w - left;
    int max = 24;
    // Gridlines fall at 0, 6, 12, 18 and 24h, with 24h at the top of the chart area.
    for (int i = 0; i <= 4; i++) {
      int v = max * i / 4;
      float y = top + ch - ((float) v / max) * ch;
      cv.drawLine(left, y, w, y, grid);
      cv.drawText(v + "h", 0, y + Ui.dp(c, 3.5f), yl);
    }
    // The gap between slots shrinks from 10dp to 3dp when there are more than 10 bars. Example at
    // 1px per dp: cw 300 with 7 bars gives slots of (300−60)/7 ≈ 34.3, and bars are capped at 22.
    float bs = Ui.dp(c, n > 10 ? 3 : 10);
    float slotW = (cw - bs * (n - 1)) / n;
    float barW = Math.min(slotW, Ui.dp(c, 22));
    float barR = barW / 2f;
    for (int i = 0; i < n; i++) {
      float xc = left + i * (slotW + bs) + slotW / 2f;
      // Hours are clamped to 0–24 before scaling, so 12h fills half the chart height and 30h fills
      // all of it.
      float f = Math.max(0, Math.min(24, hours[i])) / 24f, bh = f * ch;
      // The pale background track appears only when there are 10 bars or fewer.
      if (n <= 10) {
        r.set(xc - barR, top, xc + barR, top + ch);
        cv.drawRoundRect(r, barR, barR, slot);
      }
      // Bars under half a pixel are skipped. Any other bar is at least min(bar width, 4dp) tall,
      // so small non-zero values still show as rounded pills.
      if (bh > 0.5f) {
        float yb = top + ch, yt = yb - Math.max(bh, Math.min(barR * 2, Ui.dp(c, 4)));
        int tc = miss[i] ? 0xFFFF9F68 : 0xFF5AB0FF, bc = miss[i] ? 0xFFF05A7E : 0xFF1D6BFF;
        // A fresh gradient spans each bar's own height, so short bars still show both end colours.
        bar.setShader(new LinearGradient(0, yt, 0, yb, tc, bc, Shader.TileMode.CLAMP));
        bar.setAlpha(faded[i] ? 120 : 255);
        r.set(xc - barR, yt, xc + barR, yb);
        cv.drawRoundRect(r, barR, barR, bar);
      }
      if (labels[i] != null && !labels[i].isEmpty())
        cv.drawText(labels[i], xc, h - Ui.dp(c, 5), lbl);
    }
    // The goal uses the same clamp and mapping as the bars.
    float gy = top + ch - (Math.max(0, Math.min(24, goal)) / 24f) * ch;
    path.reset();
    path.moveTo(left, gy);
    path.lineTo(w, gy);
    cv.drawPath(path, goalP);
    String gt = "目标 " + T.fmtHours(goal) + "h";
    float tw = tagTxt.measureText(gt) + Ui.dp(c, 12), th = Ui.dp(c, 16);
    // The tag sits right-aligned, 3dp above the goal line. For goals near 24h it would rise above
    // the view, so the offset pushes it back down to y = 0.
    r.set(w - tw, gy - th - Ui.dp(c, 3), w, gy - Ui.dp(c, 3));
    if (r.top < 0) r.offset(0, -r.top);
    cv.drawRoundRect(r, th / 2, th / 2, tagBg);
    cv.drawText(gt, r.centerX(), r.centerY() + Ui.dp(c, 3.5f), tagTxt);
  }
}
