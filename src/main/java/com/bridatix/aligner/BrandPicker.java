/*
 * Builds a grid of brand chips from the brand list resolved from repo key `brands_json`. A saved
 * brand missing from that list is added as an extra chip, and a trailing "其他" chip comes last.
 * Selection lives in `sel`, `other` and `otherText`. Every chip click updates that state, rebuilds
 * the whole grid through `draw`, then notifies the listener with the matching brand (or null) and
 * `value()`. While "其他" is chosen, a text field follows the grid, and each edit updates
 * `otherText` and notifies without a rebuild.
 */
package com.bridatix.aligner;

import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bridatix.aligner.core.Brands;

import java.util.ArrayList;
import java.util.List;

/** 品牌选择 chip 网格。持有选中态并自绘，调用方 addView(view) 并读取 value()。 */
final class BrandPicker {

  interface Listener {
    void changed(Brands.Brand selected, String value);
  }

  /**
   * The root container belongs to the picker. `draw` removes and recreates all of its children, so
   * callers should only add `view` itself to their layout.
   */
  final LinearLayout view;

  private final MainActivity activity;
  private final List<Brands.Brand> list;
  /** 传入但不在品牌库里的品牌名（保持可选中）；null = 无。 */
  private final String extra;
  private final int cols;
  private final int chipH;
  private final int textSp;
  private final Listener listener;

  /**
   * `sel` keeps the last chosen name even while `other` is true. `otherText` also survives
   * switching away, so returning to "其他" restores what was typed.
   */
  private String sel = "";
  private boolean other;
  private String otherText = "";

  BrandPicker(MainActivity context, String brandValue, int columns, int chipHeightDp, int textSizeSp,
      Listener listener) {
    activity = context;
    cols = columns;
    chipH = chipHeightDp;
    textSp = textSizeSp;
    this.listener = listener;
    list = Brands.resolve(context.repo.kv("brands_json"));
    // A null value is treated like an empty one: no chip starts selected.
    String b = brandValue == null ? "" : brandValue.trim();
    // 已记录的品牌不在品牌库里 → 记作自定义并保持可选中
    extra = !b.isEmpty() && Brands.find(list, b) == null ? b : null;
    sel = b;
    view = Ui.vbox(context);
    draw();
  }

  /** 当前品牌值：选了「其他」返回 otherText，否则返回选中品牌名 */
  String value() {
    return other ? otherText.trim() : sel;
  }

  boolean isOther() {
    return other;
  }

  List<Brands.Brand> brands() {
    return list;
  }

  // ==== 品牌 chip === 选中用淡底 + 主色描边，未选浅灰描边；末尾「其他」
  private void draw() {
    // Rebuilds everything, including the text field, so the state fields are the only thing that
    // lasts between redraws.
    view.removeAllViews();
    List<String> names = new ArrayList<>();
    for (Brands.Brand b : list) names.add(b.name);
    if (extra != null) names.add(extra);
    names.add("其他");
    LinearLayout row = null;
    for (int i = 0; i < names.size(); i++) {
      // A new row starts every `cols` chips. With `cols` 3 and 7 names, the rows hold 3, 3 and 1.
      if (i % cols == 0) {
        row = Ui.hbox(activity);
        LinearLayout.LayoutParams rp = Ui.matchW();
        rp.bottomMargin = Ui.dp(activity, 10);
        view.addView(row, rp);
      }
      String name = names.get(i);
      // Only the last entry counts as the "其他" chip, so a brand that happens to carry that name
      // elsewhere behaves as a normal brand.
      boolean isOtherChip = "其他".equals(name) && i == names.size() - 1;
      boolean cs = isOtherChip ? other : (!other && name.equals(sel));
      TextView chip = chip(name, cs);
      chip.setOnClickListener(
          new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              if (isOtherChip) {
                other = true;
              } else {
                other = false;
                sel = name;
                // The keyboard is hidden only when a regular brand is picked. Picking "其他" instead
                // rebuilds with a focused input field.
                hideKeyboard();
              }
              draw();
              // Passes null for "其他" and also for the extra chip, because the constructor only
              // sets `extra` when the find returned null.
              if (listener != null)
                listener.changed(isOtherChip ? null : Brands.find(list, name), value());
            }
          });
      LinearLayout.LayoutParams cp =
          new LinearLayout.LayoutParams(0, Ui.dp(activity, chipH), 1);
      // Every column except the last gets a right margin so the gaps stay even.
      if (i % cols != cols - 1) cp.rightMargin = Ui.dp(activity, 10);
      row.addView(chip, cp);
    }
    // Pads the final partial row with invisible weight-1 views so its chips stay the same width as
    // full rows. With 7 names and `cols` 3, `rest` is 1 and two spacers are added.
    int rest = names.size() % cols;
    if (rest != 0 && row != null) {
      for (int i = rest; i < cols; i++) {
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(0, 1, 1);
        if (i != cols - 1) sp.rightMargin = Ui.dp(activity, 10);
        row.addView(new View(activity), sp);
      }
    }
    // 选中「其他」→ 展开名称输入框（自动获得焦点）
    if (other) {
      EditText ot = Ui.maxLen(Ui.input(activity, "输入品牌名称", InputType.TYPE_CLASS_TEXT), 30);
      ot.setText(otherText);
      ot.setSelection(otherText.length());
      ot.addTextChangedListener(
          new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int c, int a) {}

            @Override
            public void onTextChanged(CharSequence s, int i, int b, int c) {}

            @Override
            public void afterTextChanged(Editable e) {
              // Only the state is updated here, with no redraw, so the field keeps its focus and
              // cursor while the user types.
              otherText = e.toString();
              if (listener != null) listener.changed(null, value());
            }
          });
      view.addView(Ui.field(activity, null, ot));
      // The field takes focus on every rebuild while "其他" stays selected.
      ot.requestFocus();
    }
  }

  private TextView chip(String name, boolean selected) {
    TextView t =
        Ui.text(
            activity, name, textSp, selected ? 0xFF1677FF : 0xFF111827, selected);
    t.setGravity(Gravity.CENTER);
    t.setSingleLine(true);
    // 长名末端省略
    t.setEllipsize(TextUtils.TruncateAt.END);
    t.setPadding(Ui.dp(activity, 6), 0, Ui.dp(activity, 6), 0);
    // A selected chip gets a light fill; an unselected one gets a white fill.
    GradientDrawable g = Ui.round(selected ? 0xFFEAF2FF : 0xFFFFFFFF, Ui.dp(activity, 14));
    // 选中加粗主色描边，未选浅灰（#E5E7EB）
    g.setStroke(Ui.dp(activity, selected ? 2 : 1), selected ? 0xFF1677FF : 0xFFE5E7EB);
    t.setBackground(g);
    return t;
  }

  private void hideKeyboard() {
    InputMethodManager imm =
        (InputMethodManager) activity.getSystemService(MainActivity.INPUT_METHOD_SERVICE);
    // Uses the grid's window token, so the keyboard is dismissed for whichever window hosts the
    // picker.
    if (imm != null)
      imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
  }
}
