/*
 * Keeps a local repository in step with a server through one app-wide instance, and also handles
 * login, registration, logout and generic background API calls. Sync requests are debounced on the
 * main thread, then run one at a time on a single-thread executor, where doSync trades outgoing
 * changes for incoming ones for up to four rounds. The running and rerun flags fold requests that
 * arrive mid-sync into one follow-up run after a successful pass. Callbacks and most listener
 * events are posted to the main-thread handler. A 401 during sync or a generic call clears the
 * stored login data and broadcasts onAuthExpired.
 */
package com.bridatix.aligner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.bridatix.aligner.core.Api;
import com.bridatix.aligner.core.SyncProtocol;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** 同步编排：本地仓库与服务器之间的增量同步，网络经 {@link Api}。 */
public class SyncManager {
    public interface Listener { void onSyncStateChanged(); void onAuthExpired(); }
    /**
     * Every path in this class delivers the callback on the main thread.
     */
    public interface Callback { void done(String error); }   // error==null 成功
    public interface ApiTask { void run(Api api) throws Api.ApiException; }
    public interface AuthCall { JSONObject call(Api api) throws Api.ApiException; }

    private static SyncManager instance;
    /**
     * Synchronized so concurrent first calls cannot build two instances; only the application
     * context is kept, so a passed-in Activity is not retained.
     */
    public static synchronized SyncManager get(Context ctx) {
        if (instance == null) instance = new SyncManager(ctx.getApplicationContext());
        return instance;
    }

    private final Api api;
    private final Context ctx;
    private final Repo repo;
    /**
     * Sync, auth, logout, run and runPublic tasks all share this one thread, so they never overlap
     * on the shared api and repo; a public call can wait behind a long sync.
     */
    private final ExecutorService exec = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    /**
     * True from the moment start claims a sync until its worker finishes, including while it waits
     * in the executor queue.
     */
    private volatile boolean running;
    private volatile boolean rerun;
    private volatile boolean checking;
    /**
     * An empty string means the last sync succeeded; waitIdle maps it back to a null error.
     */
    private volatile String lastError = "";

    private SyncManager(Context ctx) {
        this.ctx = ctx;
        this.repo = Repo.get(ctx);
        // The token given here may go stale, so doSync and run reload it from the repository
        // before each use.
        this.api = new Api("http://203.0.113.10/api", repo.kv("token"));
        // 令牌存取：Api 换到的新令牌经此落库并同步到共享的 api
        Api.tokenStore = new Api.TokenStore() {
            @Override public String access() { return repo.kv("token"); }
            @Override public String refresh() { return repo.kv("refreshToken"); }
            @Override public void save(String access, String refresh) {
                repo.putKv("token", access); repo.putKv("refreshToken", refresh); api.setToken(access);
            }
            @Override public void lost() {}
        };
    }

    /**
     * The contains check stops a listener registered twice from being notified twice.
     */
    public void addListener(Listener l) { if (!listeners.contains(l)) listeners.add(l); }
    public void removeListener(Listener l) { listeners.remove(l); }

    /**
     * Reads the stored token, not the in-memory one, so isLoggedIn stays true after forgetToken.
     */
    public boolean isLoggedIn() { String t = repo.kv("token"); return t != null && !t.isEmpty(); }
    public boolean isRunning() { return running; }
    public String lastError() { return lastError; }
    public long lastSyncAt() { return repo.kvLong("lastSyncAt", 0); }
    /**
     * Falls back to an empty object when nothing is cached or the cached text does not parse, so
     * callers never get null.
     */
    public JSONObject user() { String u = repo.kv("user"); if (u == null) return new JSONObject(); try { return new JSONObject(u); } catch (Exception e) { return new JSONObject(); } }

    /**
     * One shared instance is needed so removeCallbacks can cancel a pending debounced request.
     */
    private final Runnable syncRunnable = new Runnable() { @Override public void run() { start(null); } };

    /** 防抖触发同步。未登录静默。 */
    public void request(long delayMs) {
        if (!isLoggedIn()) return;
        // Example: request(500) and then request(500) again 200 ms later cancels the first post,
        // so one sync starts 500 ms after the second call.
        main.removeCallbacks(syncRunnable);
        main.postDelayed(syncRunnable, delayMs);
    }

    public void syncNow(final Callback cb) { main.removeCallbacks(syncRunnable); start(cb); }

    private void notifyState() { main.post(new Runnable() { @Override public void run() { for (Listener l : listeners) l.onSyncStateChanged(); } }); }

    /**
     * Synchronized so the test of running and the claim of a new run cannot interleave with the
     * worker clearing running.
     */
    private synchronized void start(final Callback cb) {
        if (!isLoggedIn()) { if (cb != null) post(cb, "未登录"); return; }
        // 维护态：冻结同步
        if (Api.maintenance.active()) {
            lastError = "服务器维护中";
            notifyState();
            if (cb != null) post(cb, "服务器维护中");
            return;
        }
        // A call during a sync only sets rerun; a waiting callback polls through waitIdle and gets
        // the error of the run already in progress.
        if (running) {
            rerun = true;
            if (cb != null) main.postDelayed(new Runnable() { @Override public void run() { waitIdle(cb, 0); } }, 300);
            return;
        }
        // rerun is reset here, so only requests that arrive after this point cause a follow-up.
        running = true; rerun = false; notifyState();
        exec.execute(new Runnable() {
            @Override public void run() {
                String error = doSync();
                // Cleared under the same lock start uses, so a concurrent start either sees
                // running and sets rerun, or begins a fresh run.
                synchronized (SyncManager.this) { running = false; }
                notifyState();
                if (cb != null) post(cb, error);
                // The follow-up runs only after success, so a failing server does not cause
                // back-to-back retries.
                if (rerun && error == null) main.post(syncRunnable);
            }
        });
    }

    private void waitIdle(final Callback cb, final int tries) {
        // With tries from 0 to 200 and a 300 ms step, polling gives up after roughly a minute and
        // reports whatever lastError holds then.
        if (running && tries <= 200) { main.postDelayed(new Runnable() { @Override public void run() { waitIdle(cb, tries + 1); } }, 300); return; }
        cb.done(lastError.isEmpty() ? null : lastError);
    }

    private void post(final Callback cb, final String err) {
        main.post(new Runnable() { @Override public void run() { cb.done(err); } });
    }

    /** 真正的同步环：回合循环到 dirtyRemaining==false（上限 4 回合）。 */
    private String doSync() {
        boolean changed = false;
        try {
            api.setToken(repo.kv("token"));
            for (int turn = 0; turn < 4; turn++) {
                // A null token ends the sync with an error, without calling the server.
                if (api.token() == null) { return "未登录"; }
                long since = repo.kvLong("lastSyncServerTime", 0);
                SyncProtocol.Outgoing out = repo.collectOutgoing(since);
                JSONObject body = SyncProtocol.buildRequest(out);
                JSONObject resp = api.sync(body);
                // The device clock is passed in alongside the response.
                SyncProtocol.Incoming in = SyncProtocol.parseResponse(resp, System.currentTimeMillis());
                Repo.MergeResult r = repo.applyIncoming(in, out);
                // The cursor moves only when the server reports a positive time, so the next round
                // asks from the same point otherwise.
                if (in.serverTime > 0) repo.putKv("lastSyncServerTime", String.valueOf(in.serverTime));
                // Accumulated across rounds: one round with changes still triggers repo.changed
                // even if later rounds change nothing.
                changed |= r.changed;
                if (!r.dirtyRemaining) break;
            }
            // Also written when all four rounds run out with dirty data still left; that case
            // counts as success.
            repo.putKv("lastSyncAt", String.valueOf(System.currentTimeMillis()));
            lastError = "";
            return null;
        } catch (Api.ApiException e) {
            // A 401 clears the session before the error is returned.
            if (e.isUnauthorized()) { authExpired(); lastError = "登录已过期"; return lastError; }
            lastError = e.isMaintenance() ? "服务器维护中" : e.getMessage();
            return lastError;
        } catch (Exception e) {
            // Any other failure, such as a malformed response, is reported as a data format error.
            lastError = "数据格式错误"; return lastError;
        }
        finally {
            // Runs on every exit, including errors, so changes merged in earlier rounds are still
            // announced.
            if (changed) repo.changed(false); else repo.refreshAutoVisit();
        }
    }

    private void authExpired() {
        repo.putKv("token", null); repo.putKv("refreshToken", null); repo.putKv("user", null);
        // Dropping the sync cursor forces a full pull after the next login; local records are left
        // in place.
        repo.putKv("lastSyncServerTime", null); api.setToken(null);
        main.post(new Runnable() { @Override public void run() { for (Listener l : listeners) l.onAuthExpired(); } });
    }

    // ---- 登录 / 注册 ----
    public void authenticate(final boolean register, final String phone, final String password,
                             final String nickname, final Callback cb) {
        // Delegates with no invite code.
        authenticate(register, phone, password, nickname, null, cb);
    }

    /** 手机注册可带邀请码。 */
    public void authenticate(final boolean register, final String phone, final String password,
                             final String nickname, final String inviteCode, final Callback cb) {
        auth(new AuthCall() {
            @Override public JSONObject call(Api client) throws Api.ApiException {
                return register ? client.register(phone, password, nickname, inviteCode)
                                : client.login(phone, password);
            }
        }, phone, cb);
    }

    /** 账号登录。 */
    public void loginAccount(final String account, final String password, final Callback cb) {
        auth(new AuthCall() {
            @Override public JSONObject call(Api client) throws Api.ApiException {
                return client.loginAccount(account, password);
            }
        }, account, cb);
    }

    /** 邮箱注册。 */
    public void registerEmail(final String email, final String code, final String password,
                              final String nickname, final String inviteCode, final Callback cb) {
        auth(new AuthCall() {
            @Override public JSONObject call(Api client) throws Api.ApiException {
                return client.registerEmail(email, code, password, nickname, inviteCode);
            }
        }, email, cb);
    }

    /** 公开接口：不带令牌、401 不清会话。 */
    public void runPublic(final ApiTask task, final Callback cb) {
        exec.execute(new Runnable() {
            @Override public void run() {
                // A fresh client without a token leaves the shared api untouched and keeps a 401
                // from ending the session.
                try { task.run(new Api("http://203.0.113.10/api", null)); post(cb, null); }
                catch (Api.ApiException e) { post(cb, e.getMessage()); }
                catch (Exception e) { post(cb, "网络连接失败，请稍后再试"); }
            }
        });
    }

    /** 换用新令牌：只换令牌，不动数据，不触发同步。 */
    public void adoptTokens(JSONObject obj) {
        if (obj == null) return;
        String tok = obj.optString("token", "");
        // A missing or empty token leaves every stored value unchanged.
        if (tok.isEmpty()) return;
        repo.putKv("token", tok);
        String rt = obj.optString("refreshToken", "");
        // An empty refresh token, or the literal text null, is stored as null.
        repo.putKv("refreshToken", rt.isEmpty() || "null".equals(rt) ? null : rt);
        api.setToken(tok);
    }

    /** 清掉内存里的访问令牌，不动本地库。 */
    public void forgetToken() {
        main.removeCallbacks(syncRunnable);
        // Only the in-memory token is cleared; listeners are then called directly on the calling
        // thread.
        api.setToken(null);
        lastError = "";
        for (Listener l : listeners) l.onSyncStateChanged();
    }

    /**
     * The phone parameter carries whatever identifier the caller used (phone, account or email)
     * and is saved as lastPhone.
     */
    private void auth(final AuthCall call, final String phone, final Callback cb) {
        exec.execute(new Runnable() {
            @Override public void run() {
                try {
                    // A tokenless client keeps a stale session token from being sent with the
                    // credentials.
                    Api client = new Api("http://203.0.113.10/api", null);
                    JSONObject obj = call.call(client);
                    String tok = obj.optString("token", "");
                    // A reply without a token becomes an ApiException, so its message reaches the
                    // callback like any server error.
                    if (tok.isEmpty()) throw new Api.ApiException(500, "服务器返回格式不对");
                    JSONObject user = obj.optJSONObject("user");
                    // 本机已有数据：全部挂脏，待登录后同步上传
                    if (repo.snapshot().hasUserData()) repo.markAllDirty();
                    // 强制下一轮全量拉取
                    repo.putKv("lastSyncServerTime", "0");
                    repo.putKv("token", tok);
                    String rt = obj.optString("refreshToken", "");
                    repo.putKv("refreshToken", rt.isEmpty() || "null".equals(rt) ? null : rt);
                    repo.putKv("user", user == null ? "{}" : user.toString());
                    repo.putKv("lastPhone", phone);
                    repo.putKv("skipLogin", null);
                    // The shared api switches to the new token before the callback fires and the
                    // first sync is posted.
                    api.setToken(tok);
                    lastError = "";
                    post(cb, null);
                    // 登录后立即同步一次
                    main.post(new Runnable() { @Override public void run() { syncNow(null); } });
                } catch (Api.ApiException e) { post(cb, e.getMessage()); }
                catch (Exception e) { post(cb, "出错了：" + e.getMessage()); }
            }
        });
    }

    public void logout(final Callback cb) {
        // Cancelled first so a debounced sync cannot fire while the logout is running.
        main.removeCallbacks(syncRunnable);
        // 维护态拒绝登出
        if (Api.maintenance.active() && isLoggedIn()) { post(cb, "服务器维护中"); return; }
        exec.execute(new Runnable() {
            @Override public void run() {
                String error = null;
                if (isLoggedIn()) {
                    // doSync is called directly rather than through start, so running is not set;
                    // pending changes are uploaded before the wipe.
                    error = doSync();
                    // 同步失败且仍登录：不登出、不清本地，未上传的改动留着
                    if (error != null && isLoggedIn()) { post(cb, error); return; }
                    // A failed server-side logout is ignored; the local wipe happens regardless.
                    try { api.logout(repo.kv("refreshToken")); } catch (Exception ignored) {}
                }
                final String err = error;
                main.post(new Runnable() { @Override public void run() {
                    // Alarms are cancelled and local data wiped on the main thread, then listeners
                    // and the callback follow.
                    AlarmSync.cancelAll(ctx);
                    repo.wipeLocal();
                    api.setToken(null); lastError = "";
                    for (Listener l : listeners) l.onSyncStateChanged();
                    cb.done(err);
                } });
            }
        });
    }

    /** 通用后台 API 调用。任意网络/服务端错误经 cb 回主线程；401 当会话失效：清本地登录态 + 广播 onAuthExpired。 */
    public void run(final ApiTask task, final Callback cb) { run(task, true, cb); }

    /** @param expireOn401 为 false 时 401 不当会话失效，不清登录态。 */
    public void run(final ApiTask task, final boolean expireOn401, final Callback cb) {
        exec.execute(new Runnable() {
            @Override public void run() {
                // The token is reloaded from the repository for each call, so tokens saved through
                // adoptTokens or tokenStore are used.
                try { api.setToken(repo.kv("token")); task.run(api); post(cb, null); }
                catch (Api.ApiException e) {
                    // With expireOn401 false, a 401 still reaches the callback as a message but
                    // keeps the login.
                    if (e.isUnauthorized() && expireOn401) authExpired();
                    post(cb, e.getMessage());
                }
                catch (Exception e) { post(cb, "出错了：" + e.getMessage()); }
            }
        });
    }

    // ---- 维护探测 ----
    /** 探测服务器是否维护。done 在主线程回调（无论结果）；探测进行中时不再重复发起。 */
    public void checkMaintenance(final Runnable done) {
        // A second caller gets done at once, before the probe already in flight has finished.
        if (checking) { if (done != null) main.post(done); return; }   // 进行中别再起一发
        checking = true;
        // A separate thread keeps the probe from queueing behind a long sync on the executor.
        new Thread(new Runnable() { public void run() {
            try { new Api("http://203.0.113.10/api", null).checkMaintenance(); }
            catch (Exception ignored) {}   // 探测失败忽略
            finally { checking = false; if (done != null) main.post(done); }
        } }).start();
    }

    /** 把用户信息写入本地缓存，供 user() 读取。 */
    public void saveUser(JSONObject user) { if (user != null) repo.putKv("user", user.toString()); }
}
