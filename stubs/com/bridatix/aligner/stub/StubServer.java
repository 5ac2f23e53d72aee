/*
 * Stand-in for the app's server (http://203.0.113.10/api), which cannot be reached here. It serves
 * every route core.Api calls from memory on 127.0.0.1 only: accounts and tokens,
 * sync, album, check-in, points, invites, shop, milestones, hospital binding, geo, notices and
 * releases. It sends no mail: each email code it issues is printed to System.out. Hospitals, doctors
 * and bind codes come from stubs/hospitals.json; rewards, releases and one pending hospital request
 * are seeded below. Errors are a non-2xx status with {"error":"<中文句子>"}.
 */
package com.bridatix.aligner.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class StubServer {
    static final long DAY = 86400000L;
    // 签到与邀请的积分配置（app 里没有写死的数字）
    static final int DAILY = 10, BONUS_EVERY = 7, BONUS = 50, INVITER = 100, INVITEE = 50;
    static final Map<String, Integer> MILESTONE_POINTS = Map.ofEntries(
            Map.entry("first_wear", 10), Map.entry("tray1_done", 20), Map.entry("day_7", 20),
            Map.entry("day_30", 50), Map.entry("day_100", 100), Map.entry("halfway", 100),
            Map.entry("streak_7", 30), Map.entry("streak_30", 80), Map.entry("last_tray", 100),
            Map.entry("graduate", 200), Map.entry("new_phase", 50));
    // 同步的三类记录及各自必需的数字字段
    static final String[][] COLS = {{"sessions", "startAt"}, {"trays", "no", "startAt"}, {"appointments", "at"}};

    /** One synced record as the client sent it, with the change marker it was stored under. */
    public record Row(JSONObject json, long marker) {}

    /** One account and everything it owns; tests read it through {@link #user}. */
    public static final class User {
        public long id, createdAt, avatarAt, invitedBy, invitedAt;
        public String phone = "", email = "", password, nickname = "", code;
        public int points;
        public byte[] avatar;
        public final Map<String, Map<String, Row>> sync = new HashMap<>();
        public Row settings;
        public final Map<String, JSONObject> photos = new LinkedHashMap<>(), milestones = new LinkedHashMap<>();
        public final Map<String, byte[]> jpegs = new HashMap<>();
        public final TreeSet<String> checkins = new TreeSet<>();
        public final List<JSONObject> logs = new ArrayList<>(), redemptions = new ArrayList<>();
        public JSONObject binding;

        JSONObject json() {
            return o("id", id, "nickname", nickname, "phone", phone, "email", email, "createdAt", createdAt, "avatarAt", avatarAt);
        }
    }

    static final class Fail extends RuntimeException {
        final int status;
        Fail(int status, String msg) { super(msg); this.status = status; }
    }

    static final class Code { String code; long sentAt; int tries; }

    interface H { Object run(Req r) throws Exception; }

    record Route(String verb, Pattern path, H h) {}

    /** 一次请求：路径参数、查询串、原始请求体，以及按 Bearer 令牌取到的用户。 */
    final class Req {
        final HttpExchange x; final Matcher m; final byte[] raw; JSONObject body;
        Req(HttpExchange x, Matcher m, byte[] raw) { this.x = x; this.m = m; this.raw = raw; }

        String arg(int i) { return m.group(i); }
        JSONObject body() throws JSONException {
            if (body == null) body = raw.length == 0 ? new JSONObject() : new JSONObject(new String(raw, UTF_8));
            return body;
        }
        String s(String k) throws JSONException { return body().isNull(k) ? "" : body().optString(k, ""); }
        String q(String k, String def) {
            String qs = x.getRequestURI().getRawQuery();
            for (String p : qs == null ? new String[0] : qs.split("&")) {
                int i = p.indexOf('=');
                if (i > 0 && p.substring(0, i).equals(k) && i < p.length() - 1) return URLDecoder.decode(p.substring(i + 1), UTF_8);
            }
            return def;
        }
        String bearer() {
            String a = x.getRequestHeaders().getFirst("Authorization");
            return a != null && a.startsWith("Bearer ") ? a.substring(7).trim() : "";
        }
        User user() {
            User u = access.get(bearer());
            if (u == null) throw new Fail(401, "登录已过期，请重新登录");
            return u;
        }
    }

    private final HttpServer http;
    private final List<Route> routes = new ArrayList<>();
    private final SecureRandom rnd = new SecureRandom();
    private final Map<Long, User> users = new LinkedHashMap<>();
    private final Map<String, User> access = new HashMap<>(), refresh = new HashMap<>();
    private final Map<String, Code> codes = new HashMap<>(); // "kind:email" → 当前验证码
    private final Map<String, String> lastCodes = new HashMap<>();
    private final Map<String, JSONObject[]> bindCodes = new HashMap<>(); // 绑定码 → {医院, 医生|null}
    private final List<JSONObject> hospitals = new ArrayList<>(), requests = new ArrayList<>(),
            notices = new ArrayList<>(), rewards = new ArrayList<>(), releases = new ArrayList<>();
    private final Map<Integer, byte[]> apks = new HashMap<>();
    private boolean maintenance;
    private long seq, clock;

    private StubServer(int port) throws Exception {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.createContext("/api", this::serve);
        routes();
        seed();
        http.start();
    }

    public static StubServer start(int port) throws Exception { return new StubServer(port); }

    public String baseUrl() { return "http://127.0.0.1:" + http.getAddress().getPort() + "/api"; }

    public void stop() { http.stop(0); }

    public static void main(String[] args) throws Exception {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8787);
        System.out.println("[stub] stand-in server at " + s.baseUrl());
        Thread.currentThread().join();
    }

    // ---- test access ----

    /** 最近一次发给该邮箱的验证码（任何用途），没有则 null。 */
    public synchronized String lastCode(String email) { return lastCodes.get(email.trim().toLowerCase()); }

    /** 维护开关：打开后每个接口都回 503「服务器维护中」。 */
    public synchronized void maintenance(boolean on) { maintenance = on; }

    /** 发布一个新版本及其安装包（检查更新的测试用）。 */
    public synchronized void addRelease(int code, String name, String notes) { release(code, name, notes, now()); }

    private void release(int code, String name, String notes, long createdAt) {
        releases.add(o("versionCode", code, "versionName", name, "notes", notes, "createdAt", createdAt, "force", false,
                "apkUrl", baseUrl() + "/releases/" + code + "/apk"));
        apks.put(code, ("stand-in APK " + name).getBytes(UTF_8));
    }

    /** 按手机号或邮箱找账号，没有则 null。 */
    public synchronized User user(String phoneOrEmail) {
        String a = phoneOrEmail.trim().toLowerCase();
        return a.contains("@") ? byEmail(a) : byPhone(a);
    }

    // ---- plumbing ----

    private void on(String verb, String path, H h) { routes.add(new Route(verb, Pattern.compile(path), h)); }

    private void serve(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath().substring(4);
        int status = 200;
        Object out = null;
        try {
            byte[] raw = x.getRequestBody().readAllBytes();
            synchronized (this) {
                if (maintenance) throw new Fail(503, "服务器维护中");
                for (Route rt : routes) {
                    Matcher m = rt.path.matcher(path);
                    if (rt.verb.equals(x.getRequestMethod()) && m.matches()) { out = rt.h.run(new Req(x, m, raw)); break; }
                }
                if (out == null) throw new Fail(404, "接口不存在");
            }
        } catch (Fail f) {
            status = f.status; out = o("error", f.getMessage());
        } catch (JSONException | NumberFormatException e) {
            status = 400; out = o("error", "请求格式不对");
        } catch (Exception e) {
            e.printStackTrace();
            status = 500; out = o("error", "服务器出错了，请稍后再试");
        }
        boolean bin = out instanceof byte[];
        byte[] b = bin ? (byte[]) out : out.toString().getBytes(UTF_8);
        x.getResponseHeaders().set("Content-Type", !bin ? "application/json; charset=utf-8"
                : path.endsWith("/apk") ? "application/vnd.android.package-archive" : "image/jpeg");
        x.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
        try (OutputStream os = x.getResponseBody()) { os.write(b); }
    }

    static JSONObject o(Object... kv) {
        JSONObject j = new JSONObject();
        try {
            for (int i = 0; i < kv.length; i += 2) j.put((String) kv[i], kv[i + 1] == null ? JSONObject.NULL : kv[i + 1]);
        } catch (JSONException e) { throw new IllegalArgumentException(e); }
        return j;
    }

    static JSONObject ok() { return o("ok", true); }

    static long now() { return System.currentTimeMillis(); }

    static LocalDate today() { return LocalDate.now(ZoneId.of("Asia/Shanghai")); }

    /** 同步变更标记：毫秒时钟，严格递增，重启后也不会变小。 */
    private long tick() { return clock = Math.max(now(), clock + 1); }

    private String random(String chars, int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(chars.charAt(rnd.nextInt(chars.length())));
        return sb.toString();
    }

    // ---- accounts ----

    private User byPhone(String p) { for (User u : users.values()) if (!p.isEmpty() && p.equals(u.phone)) return u; return null; }
    private User byEmail(String e) { for (User u : users.values()) if (!e.isEmpty() && e.equals(u.email)) return u; return null; }
    private User byCode(String c) { for (User u : users.values()) if (c.equals(u.code)) return u; return null; }

    static String email(String e) {
        e = e.trim().toLowerCase();
        if (e.length() > 128 || !e.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Fail(400, "邮箱格式不对");
        return e;
    }

    static String phone(String p) {
        p = p.trim();
        if (!p.matches("1\\d{10}")) throw new Fail(400, "手机号格式不对");
        return p;
    }

    static String password(String p) {
        if (p.length() < 6 || p.length() > 64) throw new Fail(400, "密码需要 6–64 位");
        return p;
    }

    static String nickname(String n) {
        n = n.trim();
        if (n.length() > 20) throw new Fail(400, "昵称最多 20 个字");
        return n;
    }

    private JSONObject sendCode(String kind, String email) {
        String key = kind + ":" + email;
        Code c = codes.get(key);
        long now = now();
        if (c != null && now - c.sentAt < 60000) throw new Fail(429, "请 " + ((60000 - (now - c.sentAt)) / 1000 + 1) + " 秒后再试");
        c = new Code();
        c.code = String.format("%06d", rnd.nextInt(1000000));
        c.sentAt = now;
        codes.put(key, c);
        lastCodes.put(email, c.code);
        System.out.println("[stub] 邮箱验证码 " + kind + " " + email + ": " + c.code);
        return o("cooldown", 60);
    }

    private void useCode(String kind, String email, String code) {
        String key = kind + ":" + email;
        Code c = codes.get(key);
        if (c == null || now() - c.sentAt > 10 * 60000) throw new Fail(400, "验证码已过期，请重新获取");
        if (!c.code.equals(code.trim())) {
            if (++c.tries >= 5) codes.remove(key);
            throw new Fail(400, "验证码不正确");
        }
        codes.remove(key);
    }

    private JSONObject tokens(User u) {
        String a = random("0123456789abcdef", 32), f = random("0123456789abcdef", 32);
        access.put(a, u);
        refresh.put(f, u);
        return o("token", a, "refreshToken", f, "user", u.json());
    }

    private void revoke(User u) {
        access.values().removeIf(v -> v == u);
        refresh.values().removeIf(v -> v == u);
    }

    /** 注册：校验输入与邀请码，邮箱注册再核对验证码，然后建号并绑定邀请人。 */
    private JSONObject create(Req r, String phone, String email) throws Exception {
        String pw = password(r.s("password")), nick = nickname(r.s("nickname"));
        String ic = r.s("inviteCode").trim().toUpperCase();
        User inviter = ic.isEmpty() ? null : byCode(ic);
        if (!ic.isEmpty() && inviter == null) throw new Fail(400, "邀请码不存在");
        if (!email.isEmpty()) useCode("register", email, r.s("code"));
        User u = new User();
        u.id = ++seq;
        u.phone = phone; u.email = email; u.password = pw; u.nickname = nick; u.createdAt = now();
        do u.code = random("ABCDEFGHJKLMNPQRSTUVWXYZ23456789", 6); while (byCode(u.code) != null);
        users.put(u.id, u);
        if (inviter != null) link(u, inviter);
        return tokens(u);
    }

    // ---- points, invites, notices ----

    private void points(User u, String type, int delta, String note) {
        u.points = Math.max(0, u.points + delta);
        u.logs.add(o("type", type, "delta", delta, "balance", u.points, "note", note, "createdAt", now()));
    }

    private void link(User invitee, User inviter) {
        invitee.invitedBy = inviter.id;
        invitee.invitedAt = now();
        points(inviter, "inviter", INVITER, "邀请好友 " + invitee.nickname);
        points(invitee, "invitee", INVITEE, "填写好友邀请码");
    }

    private boolean canBind(User u) { return u.invitedBy == 0 && now() - u.createdAt < 7 * DAY; }

    static String mask(User u) {
        if (!u.phone.isEmpty()) return u.phone.substring(0, 3) + "****" + u.phone.substring(7);
        int at = u.email.indexOf('@');
        return at < 0 ? "" : u.email.charAt(0) + "***" + u.email.substring(at);
    }

    private void notice(long userId, String kind, String title, String content) {
        notices.add(o("id", ++seq, "userId", userId, "kind", kind, "title", title, "content", content, "createdAt", now()));
    }

    private int streak(User u, LocalDate from) {
        int n = 0;
        while (u.checkins.contains(from.toString())) { n++; from = from.minusDays(1); }
        return n;
    }

    private boolean redeemed(User u, JSONObject rw) {
        for (JSONObject d : u.redemptions) if (holds(d, rw)) return true;
        return false;
    }

    /** Whether redemption d is a live (not cancelled) one of reward rw. */
    static boolean holds(JSONObject d, JSONObject rw) {
        return d.optLong("rewardId") == rw.optLong("id") && !"cancelled".equals(d.optString("status"));
    }

    // ---- hospitals ----

    /** The bound hospital's id, or 0 when not bound. */
    static long boundId(User u) { return u.binding == null ? 0 : u.binding.optJSONObject("hospital").optLong("id"); }

    private void bind(User u, JSONObject hospital, JSONObject doctor, String source) {
        if (u.binding != null && boundId(u) != hospital.optLong("id"))
            throw new Fail(409, "已绑定其他医院，请先解绑");
        boolean share = u.binding != null && u.binding.optBoolean("sharePhotos");
        u.binding = o("hospital", hospital, "doctor", doctor, "confirmedAt", now(), "source", source, "sharePhotos", share);
    }

    static double dist(double lat1, double lng1, double lat2, double lng2) {
        double p = Math.PI / 180, a = Math.pow(Math.sin((lat2 - lat1) * p / 2), 2)
                + Math.cos(lat1 * p) * Math.cos(lat2 * p) * Math.pow(Math.sin((lng2 - lng1) * p / 2), 2);
        return 12742000 * Math.asin(Math.sqrt(a));
    }

    private void seed() throws Exception {
        JSONArray hs = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/hospitals.json")), UTF_8)).getJSONArray("hospitals");
        for (int i = 0; i < hs.length(); i++) {
            JSONObject h = hs.getJSONObject(i);
            JSONObject hv = o("id", h.getLong("id"), "name", h.getString("name"), "city", h.getString("city"),
                    "address", h.getString("address"), "lat", h.getDouble("lat"), "lng", h.getDouble("lng"));
            hospitals.add(hv);
            bindCodes.put(h.getString("code"), new JSONObject[]{hv, null});
            JSONArray ds = h.getJSONArray("doctors");
            for (int j = 0; j < ds.length(); j++) {
                JSONObject d = ds.getJSONObject(j);
                bindCodes.put(d.getString("code"), new JSONObject[]{hv, o("id", d.getLong("id"), "name", d.getString("name"), "title", d.getString("title"))});
            }
        }
        // 医院发起的一条待确认邀请：给手机号 13800138000，晨光齿科 · 张蕾
        JSONObject[] c = bindCodes.get("D2000021");
        requests.add(o("id", ++seq, "phone", "13800138000", "hospital", c[0], "doctor", c[1], "createdAt", now()));
        rewards.add(o("id", 1L, "name", "牙套收纳盒", "description", "便携硬壳收纳盒，外出摘戴不丢失", "kind", "physical",
                "imageUrl", "", "stock", 20, "oncePerUser", true, "oncePerIp", false, "points", 500));
        rewards.add(o("id", 2L, "name", "正畸咬胶（2 支）", "description", "帮助牙套贴合到位", "kind", "physical",
                "imageUrl", "", "stock", -1, "oncePerUser", false, "oncePerIp", false, "points", 200));
        rewards.add(o("id", 3L, "name", "护理指南电子版", "description", "隐形矫治日常护理要点合集", "kind", "virtual",
                "imageUrl", "", "stock", -1, "oncePerUser", true, "oncePerIp", true, "points", 50));
        release(1, "1.0", "首个版本\n佩戴计时、换牙套提醒与复诊记录", 1735689600000L);
    }

    // ---- routes ----

    private void routes() {
        on("GET", "/ping", r -> o("ok", true, "serverTime", tick()));

        on("POST", "/auth/login", r -> {
            String a = r.s("account").trim().toLowerCase();
            User u = a.contains("@") ? byEmail(a) : byPhone(a);
            if (u == null || !u.password.equals(r.s("password"))) throw new Fail(403, "账号或密码不正确");
            return tokens(u);
        });
        on("POST", "/auth/register", r -> {
            String p = phone(r.s("phone"));
            if (byPhone(p) != null) throw new Fail(409, "该手机号已注册，请直接登录");
            return create(r, p, "");
        });
        on("POST", "/auth/register-email", r -> {
            String e = email(r.s("email"));
            if (byEmail(e) != null) throw new Fail(409, "该邮箱已注册，请直接登录");
            return create(r, "", e);
        });
        on("POST", "/auth/email-code", r -> {
            String e = email(r.s("email")), kind = r.s("kind");
            if (!kind.equals("register") && !kind.equals("reset")) throw new Fail(400, "验证码用途不对");
            if (kind.equals("register") && byEmail(e) != null) throw new Fail(409, "该邮箱已注册，请直接登录");
            if (kind.equals("reset") && byEmail(e) == null) throw new Fail(404, "该邮箱还没有注册");
            return sendCode(kind, e);
        });
        on("POST", "/auth/reset-password", r -> {
            String e = email(r.s("email")), pw = password(r.s("password"));
            User u = byEmail(e);
            if (u == null) throw new Fail(404, "该邮箱还没有注册");
            useCode("reset", e, r.s("code"));
            u.password = pw;
            revoke(u);
            return ok();
        });
        on("POST", "/auth/refresh", r -> {
            User u = refresh.remove(r.s("refreshToken"));
            if (u == null) throw new Fail(401, "登录已过期，请重新登录");
            return tokens(u);
        });
        on("POST", "/auth/logout", r -> {
            refresh.remove(r.s("refreshToken"));
            access.remove(r.bearer());
            return ok();
        });

        on("GET", "/me", r -> r.user().json());
        on("PUT", "/me/nickname", r -> {
            User u = r.user();
            String n = nickname(r.s("nickname"));
            if (n.isEmpty()) throw new Fail(400, "昵称不能为空");
            u.nickname = n;
            return u.json();
        });
        on("POST", "/me/password", r -> {
            User u = r.user();
            if (!u.password.equals(r.s("oldPassword"))) throw new Fail(403, "原密码不正确");
            u.password = password(r.s("newPassword"));
            revoke(u);
            return tokens(u);
        });
        on("POST", "/me/phone", r -> {
            User u = r.user();
            String p = phone(r.s("phone"));
            if (!u.password.equals(r.s("password"))) throw new Fail(403, "密码不正确");
            User other = byPhone(p);
            if (other != null && other != u) throw new Fail(409, "该手机号已被其他账号使用");
            u.phone = p;
            return u.json();
        });
        on("POST", "/me/email-code", r -> {
            User u = r.user();
            String e = email(r.s("email"));
            if (e.equals(u.email)) throw new Fail(400, "新邮箱与当前邮箱相同");
            if (byEmail(e) != null) throw new Fail(409, "该邮箱已被其他账号使用");
            return sendCode("bind", e);
        });
        on("POST", "/me/email", r -> {
            User u = r.user();
            String e = email(r.s("email"));
            User other = byEmail(e);
            if (other != null && other != u) throw new Fail(409, "该邮箱已被其他账号使用");
            useCode("bind", e, r.s("code"));
            u.email = e;
            return u.json();
        });
        on("POST", "/me/delete", r -> {
            User u = r.user();
            if (!u.password.equals(r.s("password"))) throw new Fail(403, "密码不正确");
            users.remove(u.id);
            revoke(u);
            notices.removeIf(n -> n.optLong("userId") == u.id);
            return ok();
        });
        on("PUT", "/me/avatar", r -> {
            User u = r.user();
            if (r.raw.length == 0) throw new Fail(400, "图片是空的");
            u.avatar = r.raw;
            u.avatarAt = Math.max(now(), u.avatarAt + 1);
            return u.json();
        });
        on("DELETE", "/me/avatar", r -> {
            User u = r.user();
            u.avatar = null;
            u.avatarAt = 0;
            return u.json();
        });
        on("GET", "/me/avatar", r -> {
            User u = r.user();
            if (u.avatar == null) throw new Fail(404, "还没有设置头像");
            return u.avatar;
        });

        // 同步：按 updatedAt 后写者胜（相等时收下推送），墓碑照存，推送落败时回带服务器的版本。
        on("POST", "/sync", r -> {
            User u = r.user();
            JSONObject b = r.body(), out = new JSONObject();
            long since = b.optLong("since", 0);
            for (String[] col : COLS) {
                Map<String, Row> rows = u.sync.computeIfAbsent(col[0], k -> new LinkedHashMap<>());
                Set<Row> lost = new HashSet<>();
                JSONArray in = b.optJSONArray(col[0]);
                for (int i = 0; in != null && i < in.length(); i++) {
                    JSONObject j = in.optJSONObject(i);
                    boolean valid = j != null && j.opt("id") instanceof String && !j.optString("id").isEmpty();
                    for (int k = 1; valid && k < col.length; k++) valid = j.opt(col[k]) instanceof Number;
                    if (!valid) continue;
                    Row old = rows.get(j.getString("id"));
                    if (old != null && old.json.optLong("updatedAt") > j.optLong("updatedAt")) lost.add(old);
                    else rows.put(j.getString("id"), new Row(j, tick()));
                }
                JSONArray arr = new JSONArray();
                for (Row w : rows.values()) if (w.marker > since || lost.contains(w)) arr.put(w.json);
                out.put(col[0], arr);
            }
            JSONObject s = b.optJSONObject("settings");
            if (s != null && (u.settings == null || s.optLong("updatedAt") >= u.settings.json.optLong("updatedAt")))
                u.settings = new Row(s, tick());
            out.put("settings", u.settings == null ? JSONObject.NULL : u.settings.json);
            out.put("serverTime", tick());
            return out;
        });

        on("GET", "/photos", r -> new JSONArray(r.user().photos.values()));
        on("PUT", "/photos/([^/]+)", r -> {
            User u = r.user();
            if (r.raw.length == 0) throw new Fail(400, "图片是空的");
            JSONObject p = o("id", r.arg(1), "trayNo", Integer.parseInt(r.q("trayNo", "0")), "angle", r.q("angle", "other"),
                    "takenAt", Long.parseLong(r.q("takenAt", String.valueOf(now()))));
            u.photos.put(r.arg(1), p);
            u.jpegs.put(r.arg(1), r.raw);
            return p;
        });
        on("GET", "/photos/([^/]+)", r -> {
            byte[] b = r.user().jpegs.get(r.arg(1));
            if (b == null) throw new Fail(404, "照片不存在");
            return b;
        });
        on("DELETE", "/photos/([^/]+)", r -> {
            User u = r.user();
            if (u.photos.remove(r.arg(1)) == null) throw new Fail(404, "照片不存在");
            u.jpegs.remove(r.arg(1));
            return ok();
        });

        on("GET", "/checkin", r -> {
            User u = r.user();
            LocalDate today = today();
            String month = r.q("month", "");
            if (!month.matches("\\d{4}-\\d{2}")) month = today.toString().substring(0, 7);
            JSONArray days = new JSONArray();
            for (String d : u.checkins) if (d.startsWith(month + "-")) days.put(d);
            boolean done = u.checkins.contains(today.toString());
            return o("month", month, "monthDays", days, "today", today.toString(), "checkedToday", done, "enabled", true,
                    "streak", streak(u, done ? today : today.minusDays(1)), "total", u.checkins.size(), "points", u.points,
                    "dailyPoints", DAILY, "bonusEvery", BONUS_EVERY, "bonusPoints", BONUS);
        });
        on("POST", "/checkin", r -> {
            User u = r.user();
            LocalDate today = today();
            String day = today.toString();
            if (!u.checkins.add(day)) throw new Fail(409, "今天已经签到过了");
            int streak = streak(u, today), bonus = streak % BONUS_EVERY == 0 ? BONUS : 0;
            points(u, "checkin", DAILY + bonus, bonus > 0 ? "连续签到 " + streak + " 天" : "每日签到");
            notice(u.id, "checkin", "签到成功", "今日签到获得 " + (DAILY + bonus) + " 积分，已连续签到 " + streak + " 天");
            return o("day", day, "gained", DAILY + bonus, "bonus", bonus, "streak", streak, "points", u.points,
                    "nextBonusIn", BONUS_EVERY - streak % BONUS_EVERY);
        });

        on("GET", "/invite", r -> {
            User u = r.user();
            JSONArray list = new JSONArray();
            for (User v : users.values())
                if (v.invitedBy == u.id) list.put(o("nickname", v.nickname, "phoneMasked", mask(v), "at", v.invitedAt));
            return o("code", u.code, "url", baseUrl().replace("/api", "/i/") + u.code, "points", u.points,
                    "inviterPoints", INVITER, "inviteePoints", INVITEE, "invitedCount", list.length(), "invitees", list,
                    "enabled", true, "canBind", canBind(u));
        });
        on("POST", "/invite/bind", r -> {
            User u = r.user();
            String c = r.s("code").trim().toUpperCase();
            if (u.invitedBy != 0) throw new Fail(409, "已经填过邀请码了");
            if (!canBind(u)) throw new Fail(403, "注册超过 7 天，不能再补填邀请码");
            if (c.equals(u.code)) throw new Fail(400, "不能填写自己的邀请码");
            User inviter = byCode(c);
            if (inviter == null) throw new Fail(404, "邀请码不存在");
            link(u, inviter);
            return o("inviteePoints", INVITEE, "points", u.points);
        });

        on("GET", "/rewards", r -> {
            User u = r.user();
            JSONArray arr = new JSONArray();
            for (JSONObject rw : rewards) arr.put(new JSONObject(rw.toString()).put("redeemed", rw.optBoolean("oncePerUser") && redeemed(u, rw)));
            return arr;
        });
        on("GET", "/redemptions", r -> new JSONArray(r.user().redemptions));
        on("POST", "/rewards/(\\d+)/redeem", r -> {
            User u = r.user();
            JSONObject rw = null;
            for (JSONObject x : rewards) if (x.getLong("id") == Long.parseLong(r.arg(1))) rw = x;
            if (rw == null) throw new Fail(404, "商品不存在");
            int price = rw.getInt("points"), stock = rw.getInt("stock");
            String ip = r.x.getRemoteAddress().getAddress().getHostAddress();
            if (stock == 0) throw new Fail(409, "已经兑完了");
            if (rw.optBoolean("oncePerUser") && redeemed(u, rw)) throw new Fail(409, "每人限兑一次，你已经兑换过了");
            if (rw.optBoolean("oncePerIp"))
                for (User v : users.values())
                    for (JSONObject d : v.redemptions)
                        if (holds(d, rw) && ip.equals(d.optString("clientIp"))) throw new Fail(409, "同一网络限兑一次");
            String name = r.s("contactName").trim(), phone = r.s("contactPhone").trim(), addr = r.s("address").trim();
            if ("physical".equals(rw.optString("kind")) && (name.isEmpty() || !phone.matches("1\\d{10}") || addr.length() < 5))
                throw new Fail(400, "请填写完整的收货信息");
            if (u.points < price) throw new Fail(400, "积分不足");
            if (stock > 0) rw.put("stock", stock - 1);
            points(u, "redeem", -price, "兑换 " + rw.getString("name"));
            JSONObject d = o("id", ++seq, "rewardId", rw.getLong("id"), "rewardName", rw.getString("name"), "kind", rw.getString("kind"),
                    "points", price, "contactName", name, "contactPhone", phone, "address", addr, "status", "pending",
                    "adminNote", "", "createdAt", now(), "clientIp", ip);
            u.redemptions.add(0, d);
            return o("balance", u.points, "redemption", d);
        });
        on("GET", "/points/logs", r -> {
            User u = r.user();
            int page = Math.max(1, Integer.parseInt(r.q("page", "1"))), per = Math.max(1, Integer.parseInt(r.q("perPage", "30")));
            List<JSONObject> all = new ArrayList<>(u.logs);
            Collections.reverse(all);
            int from = Math.min(all.size(), (page - 1) * per);
            return o("items", new JSONArray(all.subList(from, Math.min(all.size(), from + per))), "total", all.size(), "points", u.points);
        });

        on("GET", "/milestones", r -> new JSONArray(r.user().milestones.values()));
        on("POST", "/milestones", r -> {
            User u = r.user();
            String key = r.s("key");
            int phase = r.body().optInt("phase", 1);
            if (key.isEmpty() || phase < 1) throw new Fail(400, "里程碑参数不对");
            JSONObject m = u.milestones.get(key + ":" + phase);
            if (m == null) {
                int pts = MILESTONE_POINTS.getOrDefault(key, 0);
                m = o("key", key, "phase", phase, "unlockedAt", r.body().optLong("at", now()), "points", pts);
                u.milestones.put(key + ":" + phase, m);
                if (pts > 0) points(u, "milestone", pts, "里程碑奖励");
            }
            return o("points", m.getInt("points"), "totalPoints", u.points);
        });

        on("GET", "/hospital", r -> {
            User u = r.user();
            JSONArray pending = new JSONArray();
            for (JSONObject q : requests) if (!u.phone.isEmpty() && u.phone.equals(q.optString("phone"))) pending.put(q);
            return o("binding", u.binding, "pending", pending);
        });
        on("GET", "/hospital/codes/([^/]+)", r -> {
            r.user();
            JSONObject[] c = bindCodes.get(r.arg(1).toUpperCase());
            if (c == null) throw new Fail(404, "绑定码不存在或已失效");
            return o("code", r.arg(1).toUpperCase(), "hospital", c[0], "doctor", c[1]);
        });
        on("POST", "/hospital/bind", r -> {
            User u = r.user();
            JSONObject[] c = bindCodes.get(r.s("code").trim().toUpperCase());
            if (c == null) throw new Fail(404, "绑定码不存在或已失效");
            if (c[1] == null && boundId(u) == c[0].optLong("id"))
                throw new Fail(409, "已经绑定了这家医院");
            bind(u, c[0], c[1], "qr".equals(r.s("source")) ? "qr" : "code");
            return ok();
        });
        on("POST", "/hospital/requests/(\\d+)/(accept|decline)", r -> {
            User u = r.user();
            JSONObject q = null;
            for (JSONObject x : requests)
                if (x.getLong("id") == Long.parseLong(r.arg(1)) && !u.phone.isEmpty() && u.phone.equals(x.optString("phone"))) q = x;
            if (q == null) throw new Fail(404, "邀请不存在或已处理");
            if (r.arg(2).equals("accept")) bind(u, q.getJSONObject("hospital"), q.optJSONObject("doctor"), "phone");
            requests.remove(q);
            return ok();
        });
        on("POST", "/hospital/unbind", r -> {
            r.user().binding = null;
            return ok();
        });
        on("PUT", "/hospital/share-photos", r -> {
            User u = r.user();
            if (u.binding == null) throw new Fail(404, "还没有绑定医院");
            u.binding.put("sharePhotos", r.body().optBoolean("on"));
            return o("sharePhotos", u.binding.getBoolean("sharePhotos"));
        });

        on("GET", "/geo/hospitals", r -> {
            r.user();
            double lat = Double.parseDouble(r.q("lat", "")), lng = Double.parseDouble(r.q("lng", ""));
            String kw = r.q("kw", "").trim();
            List<JSONObject> out = new ArrayList<>();
            for (JSONObject h : hospitals)
                if (h.getString("name").contains(kw) || h.getString("address").contains(kw))
                    out.add(o("name", h.getString("name"), "address", h.getString("address"), "lat", h.getDouble("lat"),
                            "lng", h.getDouble("lng"), "distanceM", Math.round(dist(lat, lng, h.getDouble("lat"), h.getDouble("lng")))));
            out.sort(Comparator.comparingLong(p -> p.optLong("distanceM")));
            return new JSONArray(out);
        });
        on("GET", "/geo/reverse", r -> {
            r.user();
            double lat = Double.parseDouble(r.q("lat", "")), lng = Double.parseDouble(r.q("lng", ""));
            for (JSONObject h : hospitals)
                if (dist(lat, lng, h.getDouble("lat"), h.getDouble("lng")) < 500) return o("name", h.getString("name"), "address", h.getString("address"));
            return o("name", "", "address", "");
        });

        on("GET", "/notices", r -> {
            User u = r.user();
            long after = Long.parseLong(r.q("after", "0"));
            JSONArray arr = new JSONArray();
            for (JSONObject n : notices)
                if (n.getLong("id") > after && (n.getLong("userId") == 0 || n.getLong("userId") == u.id)) arr.put(n);
            return arr;
        });

        on("GET", "/releases", r -> new JSONArray(releases));
        on("GET", "/releases/(\\d+)/apk", r -> {
            byte[] b = apks.get(Integer.parseInt(r.arg(1)));
            if (b == null) throw new Fail(404, "安装包不存在");
            return b;
        });
    }
}
