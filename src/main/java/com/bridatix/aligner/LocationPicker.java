/*
 * Lets the user pick a hospital by location. It takes one position fix, sends the coordinates to
 * the server to search nearby hospitals, and can also turn the current position into an address.
 * start checks login and location permission and then calls open, which builds the sheet and
 * starts locate. A fix reaches got, which stores it in here and calls search; the result rows lead
 * to pick or to reverse. Every async path bumps the shared seq and checks done, so a late or stale
 * callback never redraws a closed sheet or overwrites a newer result.
 */
package com.bridatix.aligner;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bridatix.aligner.core.Api;
import com.bridatix.aligner.core.Geo;
import com.bridatix.aligner.core.Model;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONObject;

/// 「定位选择医院」流程：打开即定位，拿到坐标后经服务端搜索周边医院，也可以用当前位置反查地址。
/// 权限被拒、定位服务关闭、定位超时都给出重试或手动填写的出口，不让「正在定位」悬空。
/// 一次性定位：只在打开时取一次位置，不在后台持续定位。
/// API 30+ 用 getCurrentLocation 拿单次定位，旧系统用 requestSingleUpdate；回调都在主线程。
final class LocationPicker {

    /**
     * Receives the chosen place. pick calls it only after the coordinates pass validation and the
     * sheet has been closed.
     */
    interface OnPick { void picked(Geo.Place place); }

    // 位置权限申请的请求码。
    static final int REQ_LOCATION = 41;

    // 给定位的时限：单次定位进行中超过它就放弃，提示重试，免得界面永远「正在定位」。
    private static final long TIMEOUT_MS = 15000;

    // 上次定位距今不超过它就直接用缓存，省一次等待；更老就按需取一次新的。
    private static final long FRESH_MS = 10 * 60 * 1000;

    private final MainActivity activity;
    private final OnPick pickCallback;

    /**
     * The coordinate from the last successful fix, and null until one arrives. search falls back
     * to locate while it is null, and reverse returns without doing anything.
     */
    private Location here;
    private EditText box;        // 搜索框
    private LinearLayout list;   // 状态文字、重试按钮和搜索结果都放在这里
    /**
     * This one counter is shared by locate, search and reverse. Starting a search therefore also
     * invalidates a pending fix or reverse lookup.
     */
    private int seq;             // 每次异步请求自增，过期的回调据此丢弃，免得后到的旧结果盖掉新的
    /**
     * close sets it, and so does the dismiss listener (back key or outside tap). locate, search
     * and every async callback check it before touching list.
     */
    private boolean done;        // 弹层已收起，后续回调别再动界面
    /**
     * Null until open runs, which is why close guards against null.
     */
    private Ui.Sheet sheet;

    private LocationPicker(MainActivity activity, OnPick pickCallback) {
        this.activity = activity;
        this.pickCallback = pickCallback;
    }

    /// 对外入口。未登录时只给去登录和手动填写两个出口；已有权限就直接打开并定位，
    /// 没有权限就先申请，被拒时说明原因并给出后续出口。
    static void start(final MainActivity activity, final OnPick pickCallback) {
        // Nearby search needs the server, so without a login no picker is built and only the two
        // exits are shown.
        if (!activity.sync.isLoggedIn()) {
            // 没登录：搜索周边要走服务端，这里只给去登录和手动填写。
            Ui.Sheet dialog = Ui.sheet(activity, "定位选择医院");
            TextView hint = Ui.text(activity, "登录后可定位搜索，或手动填写医院名称和地址。",
                    15, 0xFF6B7280, false);
            hint.setLineSpacing(0, 1.3f);
            dialog.body.addView(hint);
            dialog.addButton("手动填写", Ui.Style.GHOST, new Runnable() {
                @Override public void run() { dialog.dismiss(); }
            });
            dialog.addButton("去登录", Ui.Style.PRIMARY, new Runnable() {
                @Override public void run() { dialog.dismiss(); activity.showAuth(null, true); }
            });
            Ui.show(dialog);
            return;
        }
        // The picker is only constructed once permission is known. locate never requests
        // permission itself.
        if (hasPermission(activity)) {
            new LocationPicker(activity, pickCallback).open();
        } else {
            activity.requestLocationPermission(new MainActivity.PermissionResult() {
                @Override public void result(boolean granted) {
                    // 回调说未授权时，再查一次实际权限为准。
                    if (granted || hasPermission(activity)) {
                        // A fresh instance is built here, so state from any earlier picker is not
                        // reused.
                        new LocationPicker(activity, pickCallback).open();
                    } else {
                        denied(activity);
                    }
                }
            });
        }
    }

    /**
     * Either permission is enough. With only coarse location, both providers are still tried.
     */
    static boolean hasPermission(Context context) {
        return context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /// 权限被拒：说明定位的用途；已被彻底拒绝时说明在哪里打开，并给直达应用设置页的入口。
    private static void denied(final MainActivity activity) {
        // 两个权限都不再需要展示理由，视为彻底拒绝，只能去设置里打开。
        boolean permanent =
                !activity.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)
                        && !activity.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION);
        // The explanation is always shown, and the settings hint and button are added only in the
        // permanent case.
        Ui.Sheet dialog = Ui.sheet(activity, "需要位置权限");
        StringBuilder msg = new StringBuilder()
                .append("齿刻只在你点「定位选择医院」时获取一次位置，用来搜索附近的医院和诊所，")
                .append("不会在后台定位，也不会保存你的位置。");
        if (permanent) {
            msg.append("\n\n位置权限已被关闭，可以在系统设置 → 权限 → 位置信息 里打开。");
        }
        msg.append("\n\n也可以直接手动填写医院名称和地址。");
        TextView hint = Ui.text(activity, msg.toString(), 15, 0xFF6B7280, false);
        hint.setLineSpacing(0, 1.3f);
        dialog.body.addView(hint);
        dialog.addButton("手动填写", Ui.Style.GHOST, new Runnable() {
            @Override public void run() { dialog.dismiss(); }
        });
        if (permanent) {
            dialog.addButton("打开设置", Ui.Style.PRIMARY, new Runnable() {
                @Override public void run() {
                    dialog.dismiss();
                    try {
                        // Opens this app's own details page by package URI. If no activity handles
                        // it, the user gets a toast instead of a crash.
                        activity.startActivity(new Intent(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:" + activity.getPackageName())));
                    } catch (Exception e) {
                        Ui.toast(activity, "无法打开设置");
                    }
                }
            });
        }
        Ui.show(dialog);
    }

    /**
     * Builds the search row, the result area and the manual-entry button. The dismiss listener is
     * attached before the sheet is shown, and locate runs last so its first message has a list to
     * draw into.
     */
    private void open() {
        sheet = Ui.sheet(activity, "定位选择医院");
        // 搜索条 = 输入框(左) + 「搜索」按钮(右)。软键盘上的搜索键也会触发。
        LinearLayout searchRow = Ui.hbox(activity);
        searchRow.setGravity(Gravity.CENTER_VERTICAL);
        box = Ui.maxLen(
                Ui.input(activity, "搜索医院 / 口腔诊所（可留空）", android.text.InputType.TYPE_CLASS_TEXT), 40);
        box.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        box.setSingleLine(true);
        box.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Handles both the IME search action and a hardware Enter. Returning true consumes
                // the event so the single-line box does not also act on it.
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    search();
                    return true;
                }
                return false;
            }
        });
        // Weight 1 lets the box take all the width the button leaves.
        searchRow.addView(box, Ui.weight(1));
        Button searchBtn = Ui.button(activity, "搜索", Ui.Style.PRIMARY, true);
        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { search(); }
        });
        LinearLayout.LayoutParams sp = Ui.wrap();
        sp.leftMargin = Ui.dp(activity, 8);
        searchRow.addView(searchBtn, sp);
        sheet.body.addView(searchRow, Ui.matchW());
        // 结果区：「我就在医院」/ 周边结果 / 状态文字 / 重试，随每次状态重绘。
        list = Ui.vbox(activity);
        LinearLayout.LayoutParams lp = Ui.matchW();
        lp.topMargin = Ui.dp(activity, 10);
        sheet.body.addView(list, lp);
        sheet.addButton("手动填写", Ui.Style.GHOST, new Runnable() {
            @Override public void run() { close(); }
        });
        // Covers dismissals that bypass close, so pending callbacks still stop.
        sheet.dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override public void onDismiss(DialogInterface d) { done = true; }
        });
        Ui.show(sheet);
        locate(); // 打开即开始定位
    }

    /**
     * done is set before dismissing, so any callback already queued sees it and returns.
     */
    private void close() {
        done = true;
        if (sheet != null) sheet.dismiss();
    }

    // ---- 结果区 ----

    /// 清空结果区，只显示一段提示文字；button 不为空时下面再加一个按钮（重试/去设置），点了执行 action。
    private void message(String text, String button, final Runnable action) {
        // Each state replaces the whole result area, so only one status, retry button or result
        // list is visible at a time.
        list.removeAllViews();
        TextView t = Ui.empty(activity, text);
        t.setLineSpacing(0, 1.3f);
        list.addView(t);
        if (button != null) {
            Button b = Ui.button(activity, button, Ui.Style.GHOST, false);
            b.setOnClickListener(new View.OnClickListener() {
                // action must be non-null whenever button is non-null, or the tap throws.
                @Override public void onClick(View v) { action.run(); }
            });
            list.addView(b, Ui.matchW());
        }
    }

    // ---- 定位（本机完成，得到的坐标再去查周边） ----

    private void locate() {
        // A retry tapped after the sheet closed does nothing.
        if (done) return;
        message("正在定位…", null, null);
        final LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) {
            // Without a LocationManager there is no retry, only the manual-entry button.
            message("这台设备无法定位，请手动填写。", null, null);
            return;
        }
        final boolean netOn = enabled(lm, LocationManager.NETWORK_PROVIDER);
        final boolean gpsOn = enabled(lm, LocationManager.GPS_PROVIDER);
        if (!netOn && !gpsOn) {
            // 网络和 GPS 定位都关着：给「打开定位设置」直达系统开关页，开完回来点「重新定位」。
            message("手机定位服务已关闭，打开后再试。", "打开定位设置", new Runnable() {
                @Override public void run() {
                    try {
                        activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    } catch (Exception e) {
                        Ui.toast(activity, "无法打开设置");
                    }
                    // Returning from settings does not re-check the providers automatically. The
                    // user has to tap retry, which runs the whole check again.
                    message("打开定位后点下面重新定位。", "重新定位", new Runnable() {
                        @Override public void run() { locate(); }
                    });
                }
            });
            return;
        }

        // 缓存够新就直接用，省一次真正的定位等待；只有没缓存/太旧才按需取一次。
        Location last = lastKnown(lm);
        // abs also accepts a fix whose timestamp is slightly in the future. For example, a fix 4
        // minutes old gives 240000 < 600000 and is used at once, while one 12 minutes old gives
        // 720000 and a fresh fix is requested.
        if (last != null && Math.abs(System.currentTimeMillis() - last.getTime()) < FRESH_MS) {
            got(last);
            return;
        }

        // 向每个开着的 provider 要一次单次定位，回调都在主线程。
        // 有结果/全部发起失败/超时三个出口只收口一次（fin），seq 对不上或弹层已关就丢弃。
        final int my = ++seq;
        final Handler main = new Handler(Looper.getMainLooper());
        final List<LocationListener> waiters = new ArrayList<>();
        // Indexed like provs: slot 0 is network and slot 1 is gps. A slot stays null when that
        // provider is off or on older systems.
        final CancellationSignal[] cancels = new CancellationSignal[2];
        // Cancels pending current-location requests and removes old-style listeners. It is run by
        // whichever exit wins.
        final Runnable cleanup = new Runnable() {
            @Override public void run() {
                for (CancellationSignal c : cancels) if (c != null) { try { c.cancel(); } catch (Exception ignored) {} }
                for (LocationListener l : waiters) { try { lm.removeUpdates(l); } catch (Exception ignored) {} }
            }
        };
        // A one-element array so the anonymous classes can flip it. The first of a fix, the
        // timeout or the all-failed path sets it, and the rest return immediately.
        final boolean[] fin = {false};
        final Location fallback = last; // 超时兜底用的旧缓存（可能为 null）
        final Runnable timeoutTask = new Runnable() {
            @Override public void run() {
                // Cleanup runs even when the result is stale, so no request is left pending after
                // the sheet closes.
                if (fin[0]) return; fin[0] = true; cleanup.run();
                if (my != seq || done) return;
                // A cached fix older than FRESH_MS still beats no fix when the wait runs out.
                if (fallback != null) got(fallback);
                else message("定位超时，请到窗边或室外再试，或手动填写。", "重新定位", new Runnable() {
                    @Override public void run() { locate(); }
                });
            }
        };
        // Posted before any request starts, so a request that never calls back is still ended
        // after 15 s.
        main.postDelayed(timeoutTask, TIMEOUT_MS);

        String[] provs = {LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER};
        boolean[] provOn = {netOn, gpsOn};
        int started = 0;
        for (int i = 0; i < 2; i++) {
            if (!provOn[i]) continue;
            try {
                // The current-location path is used from API 30 up. Its Consumer runs on the main
                // executor, so fin and seq are only touched on the main thread.
                if (Build.VERSION.SDK_INT >= 30) {
                    cancels[i] = new CancellationSignal();
                    lm.getCurrentLocation(provs[i], cancels[i], activity.getMainExecutor(),
                            new Consumer<Location>() {
                                @Override public void accept(Location loc) {
                                    // A null means this provider gave no fix. fin stays false,
                                    // leaving the other provider or the timeout to finish.
                                    if (loc == null) return;
                                    if (fin[0]) return; fin[0] = true;
                                    main.removeCallbacks(timeoutTask); cleanup.run();
                                    // After cleanup, a stale seq or closed sheet drops the
                                    // location instead of storing it in here.
                                    if (my != seq || done) return;
                                    got(loc);
                                }
                            });
                } else {
                    final LocationListener listener = new LocationListener() {
                        @Override public void onLocationChanged(Location loc) {
                            // On the old path, a null location is likewise skipped without ending
                            // the wait.
                            if (fin[0] || loc == null) return; fin[0] = true;
                            main.removeCallbacks(timeoutTask); cleanup.run();
                            if (my != seq || done) return;
                            got(loc);
                        }
                        @Override public void onProviderEnabled(String p) {}
                        @Override public void onStatusChanged(String p, int s, Bundle e) {}
                        @Override public void onProviderDisabled(String p) {}
                    };
                    waiters.add(listener);
                    requestSingle(lm, provs[i], listener);
                }
                // Counts only requests that started without throwing. For example, a provider that
                // throws when requested is skipped and not counted.
                started++;
            } catch (Exception ignored) {}
        }
        // 一个都没发起成功：立刻走超时出口（用旧缓存或提示重新定位）。
        if (started == 0) { main.removeCallbacks(timeoutTask); timeoutTask.run(); }
    }

    // 旧系统上的单次定位，回调投回主线程。
    private static void requestSingle(LocationManager lm, String provider, LocationListener listener) {
        // The listener is called on the main looper, matching the main-executor callbacks of the
        // newer path.
        lm.requestSingleUpdate(provider, listener, Looper.getMainLooper());
    }

    private static boolean enabled(LocationManager lm, String provider) {
        // A provider whose state cannot be read counts as off.
        try { return lm.isProviderEnabled(provider); } catch (Exception e) { return false; }
    }

    /**
     * Returns the newest cached fix across gps, network and passive, or null if none is available.
     * Providers that throw are skipped.
     */
    private static Location lastKnown(LocationManager lm) {
        Location best = null;
        for (String p : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER,
                LocationManager.PASSIVE_PROVIDER}) {
            try {
                Location l = lm.getLastKnownLocation(p);
                // Ties keep the earlier provider in the order gps, network, passive.
                if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
            } catch (Exception ignored) {}
        }
        return best;
    }

    // ---- 搜索(拿到坐标后) ----

    private void got(Location loc) {
        // Storing here first means a later search, retry or reverse uses this fix without locating
        // again.
        here = loc;
        // 拿到坐标即直接按周边搜。
        search();
    }

    /// 按定位坐标 here 搜周边医院，搜索框里的词可留空；还没有坐标就先定位。
    private void search() {
        if (done) return;
        if (here == null) { locate(); return; }
        // A new seq makes any earlier search result that arrives later get dropped.
        final int my = ++seq;
        // An empty keyword asks the server for nearby hospitals with no name filter.
        String kw = box.getText().toString().trim();
        // The coordinates are copied into finals so the task does not read here, which a later fix
        // may replace.
        final double lat = here.getLatitude(), lng = here.getLongitude();
        message(kw.isEmpty() ? "正在搜索附近的医院…" : "正在搜索「" + kw + "」…", null, null);
        final List<Geo.Place> out = new ArrayList<>();
        activity.sync.run(new SyncManager.ApiTask() {
            @Override public void run(Api api) throws Api.ApiException {
                // The task only fills out, and the callback reads it after done reports success
                // with a null err.
                out.addAll(api.geoHospitals(lat, lng, kw));
            }
        }, new SyncManager.Callback() {
            @Override public void done(String err) {
                if (my != seq || done) return;
                if (err != null) {
                    // A failure while logged out is treated as an expired login, and there is no
                    // retry because retrying would fail the same way.
                    if (!activity.sync.isLoggedIn()) {
                        message("登录已过期。登录后可定位搜索，或手动填写。", null, null);
                        return;
                    }
                    message(MainActivity.errText("搜索失败：", err), "重试", new Runnable() {
                        @Override public void run() { search(); }
                    });
                    return;
                }
                show(out, kw);
            }
        });
    }

    /// 列出「我就在医院」和搜索结果，每条带距离；没有结果时在下面给出提示。
    private void show(final List<Geo.Place> out, String kw) {
        // The previous status text or results are cleared before the new rows are drawn.
        list.removeAllViews();
        List<View> rows = new ArrayList<>();
        // This row is always present, even with no results, so the current location can still be
        // used.
        rows.add(Ui.iconRow(activity, R.drawable.ic_target, 1, "我就在医院",
                "用当前位置作为医院地址", null, new View.OnClickListener() {
                    @Override public void onClick(View v) { reverse(); }
                }));
        for (final Geo.Place p : out) {
            TextView dist = Ui.text(activity, Geo.fmtDistance(p.distanceM), 12, 0xFF9CA3AF, false);
            rows.add(Ui.iconRow(activity, R.drawable.ic_tooth, 0, p.name,
                    p.address.isEmpty() ? " " : p.address, dist, new View.OnClickListener() {
                        @Override public void onClick(View v) { pick(p); }
                    }));
        }
        // The card goes into list first, and the empty-result hint is appended below it.
        Ui.addRows(Ui.listCard(activity, list), rows);
        if (out.isEmpty()) {
            list.addView(Ui.empty(activity, kw.isEmpty()
                    ? "附近没有找到医院，试试输入医院名称搜索。"
                    : "没有找到「" + kw + "」，换个关键词试试。"));
        }
    }

    // ---- 反查 + 选中 ----

    /// 用当前坐标反查地址；服务端没给名称和地址时，用坐标本身当地址。
    private void reverse() {
        // Needs an existing fix. The row only appears after a search, which in turn needs here.
        if (here == null || done) return;
        // The new seq also invalidates any earlier search still in flight.
        final int my = ++seq;
        final double lat = here.getLatitude(), lng = here.getLongitude();
        message("正在获取当前位置的地址…", null, null);
        final JSONObject[] out = new JSONObject[1];
        activity.sync.run(new SyncManager.ApiTask() {
            @Override public void run(Api api) throws Api.ApiException {
                out[0] = api.geoReverse(lat, lng);
            }
        }, new SyncManager.Callback() {
            @Override public void done(String err) {
                if (my != seq || done) return;
                // A null object with no error is shown as a plain failure with a retry.
                if (err != null || out[0] == null) {
                    message(err == null ? "获取地址失败" : MainActivity.errText("获取地址失败：", err),
                            "重试", new Runnable() {
                                @Override public void run() { reverse(); }
                            });
                    return;
                }
                JSONObject j = out[0];
                Geo.Place p = new Geo.Place();
                p.name = j.optString("name", "").trim();
                p.address = j.optString("address", "").trim();
                // The literal text "null" is treated as empty, since optString can yield it for a
                // JSON null value.
                if ("null".equals(p.name)) p.name = "";
                if ("null".equals(p.address)) p.address = "";
                // The place always keeps the device coordinates, whatever name or address the
                // server returns.
                p.lat = lat;
                p.lng = lng;
                if (p.address.isEmpty() && p.name.isEmpty()) {
                    // With both name and address empty, the address becomes the two formatted
                    // coordinates joined by ", ".
                    p.address = Geo.formatSix(lat) + ", " + Geo.formatSix(lng);
                }
                pick(p);
            }
        });
    }

    private void pick(Geo.Place p) {
        // Search results come from the server, so their coordinates are checked here. A failing
        // place only shows a toast and the sheet stays open.
        if (!Model.Settings.validCoord(p.lat, p.lng)) {
            Ui.toast(activity, "这个地点没有坐标");
            return;
        }
        // Closing first sets done, so no pending callback redraws the sheet after the caller takes
        // over.
        close();
        pickCallback.picked(p);
    }
}
