/*
 * Computes an orthodontic aligner user's achievement milestones from a snapshot of trays, settings
 * and daily wear, and keeps a persistent ledger of the ones already unlocked. compute builds one M
 * per milestone for the current phase: first tray, day counts, halfway and last tray, graduation,
 * wear streaks and a new-phase marker. It then orders them by KEYS and stamps each with a day and
 * tray number. Ledger.record turns newly unlocked results into Rec entries keyed by phase and key.
 * pending, ack and mergeServer then track which entries have been sent and their points, and
 * toJson/parse carry the ledger between runs.
 */
package com.bridatix.aligner.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Milestones {
  private Milestones() {}

  public static final String FIRST_WEAR = "first_wear";
  public static final String TRAY1_DONE = "tray1_done";
  public static final String DAY_7 = "day_7";
  public static final String DAY_30 = "day_30";
  public static final String DAY_100 = "day_100";
  public static final String HALFWAY = "halfway";
  public static final String STREAK_7 = "streak_7";
  public static final String STREAK_30 = "streak_30";
  public static final String LAST_TRAY = "last_tray";
  public static final String GRADUATE = "graduate";
  public static final String NEW_PHASE = "new_phase";

  /**
   * Display order for milestones; compute re-sorts its items into this order, and history walks
   * each phase in it.
   */
  public static final String[] KEYS = {
      NEW_PHASE, FIRST_WEAR, DAY_7, TRAY1_DONE, STREAK_7, DAY_30, STREAK_30, HALFWAY, DAY_100, LAST_TRAY, GRADUATE,
  };

  /**
   * Unknown keys fall back to the key itself, so a title is never null for a non-null key.
   */
  public static String title(String key) {
    if (FIRST_WEAR.equals(key)) return "初戴纪念";
    if (TRAY1_DONE.equals(key)) return "第一副毕业";
    if (DAY_7.equals(key)) return "矫正 7 天";
    if (DAY_30.equals(key)) return "矫正 30 天";
    if (DAY_100.equals(key)) return "矫正 100 天";
    if (HALFWAY.equals(key)) return "半程达成";
    if (STREAK_7.equals(key)) return "连续达标 7 天";
    if (STREAK_30.equals(key)) return "连续达标 30 天";
    if (LAST_TRAY.equals(key)) return "最后一副";
    if (GRADUATE.equals(key)) return "矫正毕业证书";
    if (NEW_PHASE.equals(key)) return "新征程";
    return key;
  }

  public static String shortTitle(String key) {
    if (GRADUATE.equals(key)) return "矫正毕业";
    return title(key);
  }

  /**
   * Unknown keys give an empty line rather than null.
   */
  public static String line(String key) {
    if (FIRST_WEAR.equals(key)) return "美好笑容，从戴上第一副开始";
    if (TRAY1_DONE.equals(key)) return "第一副顺利完成，牙齿已经在悄悄改变";
    if (DAY_7.equals(key)) return "一周适应期已过，坚持就是胜利";
    if (DAY_30.equals(key)) return "坚持一个月，习惯已经养成";
    if (DAY_100.equals(key)) return "百日坚持，每一天都算数";
    if (HALFWAY.equals(key)) return "已经走过一半，终点就在前方";
    if (STREAK_7.equals(key)) return "连续一周佩戴达标，自律的你最闪耀";
    if (STREAK_30.equals(key)) return "连续 30 天达标，你的毅力令人佩服";
    if (LAST_TRAY.equals(key)) return "最后一副，冲刺完美笑容";
    if (GRADUATE.equals(key)) return "恭喜完成矫正，笑容从此更自信";
    if (NEW_PHASE.equals(key)) return "精调再出发，向更完美的笑容前进";
    return "";
  }

  /**
   * Counts whole days between the starts of the two days, rounding rather than truncating, so a
   * gap a few hours off a whole day still counts whole. For example, 25 h gives 1 and 47 h gives
   * 2. The result is negative when b is earlier than a.
   */
  static int daysBetween(long a, long b) {
    long da = T.startOfDay(a);
    long db = T.startOfDay(b);
    return (int) Math.round((double) (db - da) / T.DAY);
  }

  /**
   * One milestone's state for a single phase; target and cur are in the unit named by unit, and at
   * is only meaningful when unlocked is true.
   */
  public static class M {
    public String key;
    public int phase;
    public int target;
    public int cur;
    public String unit = "";
    public boolean unlocked;
    public long at;
    public int dayNo;
    public int trayNo;

    public String progressText() {
      if (unlocked) return "已达成";
      if (target <= 0) return "未开始";
      // cur is capped at target here, so overshoot shows as 7/7 rather than 9/7.
      return Math.min(cur, target) + "/" + target + " " + unit;
    }

    public float fraction() {
      if (target <= 0) return 0f;
      // A negative cur is treated as 0 and the result stays within 0..1.
      return Math.min(1f, Math.max(0, cur) / (float) target);
    }
  }

  public static class Result {
    public List<M> items = new ArrayList<>();
    public int totalTrays;
    public int totalDays;
    public double avgWearHours;
    public int curStreak;
    public int phase;
    public long phaseStart;

    /**
     * Linear lookup by key; returns null for NEW_PHASE in phase 1, since compute only creates it
     * from phase 2.
     */
    public M get(String key) {
      for (M q : items) if (q.key.equals(key)) return q;
      return null;
    }

    public int unlockedCount() {
      int n = 0;
      for (M q : items) if (q.unlocked) n++;
      return n;
    }
  }

  /**
   * Adds the new M to r.items immediately, so later steps in compute can read it through res.get.
   */
  private static M mk(Result r, String key) {
    M p = new M();
    p.key = key;
    p.phase = r.phase;
    r.items.add(p);
    return p;
  }

  /**
   * Returns the earliest start among trays numbered no or higher, or -1 if none exists; callers
   * test for a value of 0 or more before using it.
   */
  private static long firstTrayAtLeast(List<Model.Tray> trays, int no) {
    long best = -1L;
    for (Model.Tray t : trays) {
      if (t.no >= no && (best < 0 || t.startAt < best)) best = t.startAt;
    }
    return best;
  }

  public static Result compute(Model.Snapshot snap, long now) {
    Model.Settings st = snap.settings;
    Result res = new Result();
    // A stored phase of 0 or below is treated as phase 1.
    res.phase = Math.max(1, st.phase);
    long today = T.startOfDay(now);
    List<Model.Tray> trays = snap.phaseTrays();
    // Guarantees the list is non-empty, so firstTray below is never null.
    if (trays.isEmpty()) trays.add(snap.currentTray());
    Model.Tray curTray = snap.currentTray();

    long phaseStart = Long.MAX_VALUE;
    for (Model.Tray t : trays) phaseStart = Math.min(phaseStart, T.startOfDay(t.startAt));
    boolean dbOne = false;
    for (Model.Tray t : trays) if (t.no == 1 && t.id != null) dbOne = true;
    // In phase 1, the settings start date can move the phase start earlier only when no stored
    // tray numbered 1 exists.
    if (res.phase == 1 && !dbOne && st.startedAt > 0L) {
      phaseStart = Math.min(phaseStart, T.startOfDay(st.startedAt));
    }
    res.phaseStart = phaseStart;
    boolean started = phaseStart <= now;

    Model.Tray firstTray = null;
    for (Model.Tray t : trays) {
      if (t.no != 1) continue;
      if (firstTray == null || t.startAt < firstTray.startAt) firstTray = t;
    }
    // With no tray numbered 1, the earliest tray of the phase stands in as the first tray.
    if (firstTray == null) {
      for (Model.Tray t : trays) if (firstTray == null || t.startAt < firstTray.startAt) firstTray = t;
    }

    // Day number of now within the phase, counting the start day as day 1. A phase starting Monday
    // gives 3 at noon on Wednesday, and 0 before the phase starts.
    int n0 = started ? daysBetween(phaseStart, now) + 1 : 0;

    int totalTrays = Math.max(1, st.totalTrays);
    int tdays = Math.max(1, st.trayDays);
    // Rounds up, so 25 trays make tray 13 the halfway point, and 24 trays make tray 12.
    int halfNo = (totalTrays + 1) / 2;

    M p = mk(res, FIRST_WEAR);
    p.target = 1; p.unit = "";
    if (firstTray.startAt <= now) { p.unlocked = true; p.at = T.startOfDay(firstTray.startAt); p.cur = 1; }

    p = mk(res, TRAY1_DONE);
    p.target = tdays; p.unit = "天";
    long t1End = T.addDays(T.startOfDay(firstTray.startAt), tdays);
    long t1cap = Long.MAX_VALUE;
    // The first tray counts as done at whichever comes first: its planned end after tdays days, or
    // the start day of any later-numbered tray.
    for (Model.Tray t : trays) if (t != firstTray && t.no > firstTray.no && t.startAt < t1cap) t1cap = t.startAt;
    if (t1cap != Long.MAX_VALUE) t1cap = T.startOfDay(t1cap);
    long t1done = Math.min(t1End, t1cap);
    if (t1done <= now) { p.unlocked = true; p.at = t1done; p.cur = tdays; }
    else p.cur = Math.max(0, daysBetween(firstTray.startAt, now));

    int[] dayTargets = {7, 30, 100};
    String[] dayKeys = {DAY_7, DAY_30, DAY_100};
    for (int i = 0; i < 3; i++) {
      p = mk(res, dayKeys[i]);
      p.target = dayTargets[i]; p.unit = "天"; p.cur = n0;
      // The unlock date is the day the count was reached. DAY_7 lands on phaseStart plus 6 days,
      // the seventh day.
      if (started && n0 >= dayTargets[i]) { p.unlocked = true; p.at = T.addDays(phaseStart, dayTargets[i] - 1); }
    }

    p = mk(res, HALFWAY);
    p.target = halfNo; p.unit = "副";
    p.cur = curTray.no;
    long hAt = firstTrayAtLeast(trays, halfNo);
    if (hAt >= 0 && hAt <= now) { p.unlocked = true; p.at = T.startOfDay(hAt); }

    p = mk(res, LAST_TRAY);
    p.target = totalTrays; p.unit = "副";
    p.cur = curTray.no;
    long lAt = firstTrayAtLeast(trays, totalTrays);
    if (lAt >= 0 && lAt <= now) { p.unlocked = true; p.at = T.startOfDay(lAt); }

    p = mk(res, GRADUATE);
    p.target = totalTrays * tdays; p.unit = "天";
    p.cur = Math.max(0, n0);
    // Depends on LAST_TRAY having been computed above. Graduation falls tdays days after the last
    // tray's start day.
    if (res.get(LAST_TRAY).unlocked) {
      long gAt = T.addDays(res.get(LAST_TRAY).at, tdays);
      if (gAt <= now) { p.unlocked = true; p.at = gAt; p.cur = p.target; }
    }

    long goalMs = st.goalMs();
    M streak7 = mk(res, STREAK_7);
    M streak30 = mk(res, STREAK_30);
    streak7.target = 7; streak30.target = 30;
    streak30.unit = "天"; streak7.unit = "天";
    int streak = 0;
    long wearSum = 0;
    int dayCnt = 0;
    if (started) {
      // The scan is capped at 3650 days from the phase start.
      int totalDayScan = Math.min(n0, 3650);
      for (int i = 0; i < totalDayScan; i++) {
        long d0 = T.addDays(phaseStart, i);
        WearStats.Day d = WearStats.day(snap, d0, now);
        boolean isToday = d0 == today;
        // Only complete days with a nonzero span feed the average wear, so today's partial wear
        // never lowers it.
        if (d.full && d.span > 0) { wearSum += d.wear; dayCnt++; }
        // today still counts toward the streak even before the day is complete
        boolean counted = d.span > 0 && d.wear >= goalMs && (d.full || isToday);
        // Each streak unlocks once, dated on the day the run first reached its length. A later
        // broken run does not relock it.
        if (counted) {
          streak++;
          if (streak == 7 && !streak7.unlocked) { streak7.unlocked = true; streak7.at = d0; }
          if (streak == 30 && !streak30.unlocked) { streak30.unlocked = true; streak30.at = d0; }
        } else if (!isToday) {
          streak = 0;
        }
      }
    }
    res.curStreak = streak;
    streak7.cur = streak; streak30.cur = streak;
    // Once unlocked, the streak milestones show full progress even if the current run has since
    // dropped.
    if (streak7.unlocked) streak7.cur = 7;
    if (streak30.unlocked) streak30.cur = 30;

    if (res.phase >= 2) {
      p = mk(res, NEW_PHASE);
      p.target = 1;
      // NEW_PHASE unlocks on the phase start day as soon as the phase has begun.
      if (started) { p.unlocked = true; p.at = phaseStart; p.cur = 1; }
    }

    res.avgWearHours = dayCnt == 0 ? 0 : (double) wearSum / dayCnt / T.HOUR;
    int maxNo = 0;
    for (Model.Tray t : trays) if (t.startAt <= now) maxNo = Math.max(maxNo, t.no);
    res.totalTrays = maxNo;
    // After graduation the day count stops at the graduation date, without the +1 used for n0.
    res.totalDays = res.get(GRADUATE).unlocked ? daysBetween(phaseStart, res.get(GRADUATE).at) : n0;

    List<M> sorted = new ArrayList<>();
    for (String k : KEYS) { M q = res.get(k); if (q != null) sorted.add(q); }
    for (M q : sorted) {
      long at = q.unlocked ? q.at : now;
      // Locked milestones are numbered by today and unlocked ones by their unlock day. An unlock
      // on the phase start day is day 1.
      q.dayNo = started ? Math.max(1, daysBetween(phaseStart, at) + 1) : 0;
      // Graduation uses the plain day difference, so a graduation 84 days after phase start is day
      // 84.
      if (GRADUATE.equals(q.key) && q.unlocked) q.dayNo = Math.max(1, daysBetween(phaseStart, at));
      // The tray is probed at the last millisecond of the unlock day, so a tray started that same
      // day counts. For graduation it is the millisecond before the graduation day begins, and for
      // locked items it is now.
      long probe = q.unlocked ? (GRADUATE.equals(q.key) ? q.at : q.at + T.DAY) - 1 : now;
      q.trayNo = trayOn(trays, probe);
    }
    res.items = sorted;
    return res;
  }

  /**
   * Picks the latest-started tray at or before t; on a tie in start time the higher number wins,
   * and with no match it returns 1.
   */
  static int trayOn(List<Model.Tray> trays, long t) {
    Model.Tray best = null;
    for (Model.Tray tr : trays) {
      if (tr.startAt <= t && (best == null || tr.startAt > best.startAt
          || (tr.startAt == best.startAt && tr.no > best.no))) best = tr;
    }
    return best == null ? 1 : best.no;
  }

  public static class Rec {
    public String key;
    public int phase;
    public long at;
    /**
     * -1 stays until ack or a server merge sets a points value.
     */
    public int points = -1;
    public boolean sent;
    public boolean silent;
    public int dayNo;
    public int trayNo;
    /**
     * Ledger key, for example "2:halfway", so the same milestone can be recorded once per phase.
     */
    public String id() { return phase + ":" + key; }
  }

  public static class Ledger {
    public boolean init;
    public final LinkedHashMap<String, Rec> items = new LinkedHashMap<>();

    public static Ledger parse(String json) {
      Ledger q = new Ledger();
      // A null or empty string gives an empty ledger with init false, which makes the next record
      // call treat past unlocks as silent.
      if (json == null || json.isEmpty()) return q;
      try {
        JSONObject o = new JSONObject(json);
        q.init = o.optBoolean("init", false);
        JSONArray arr = o.optJSONArray("items");
        if (arr == null) return q;
        for (int i = 0; i < arr.length(); i++) {
          JSONObject e = arr.getJSONObject(i);
          Rec r = new Rec();
          r.key = e.getString("key");
          r.phase = e.optInt("phase", 1);
          r.at = e.optLong("at");
          r.points = e.optInt("points", -1);
          r.sent = e.optBoolean("sent");
          r.silent = e.optBoolean("silent");
          r.dayNo = e.optInt("dayNo");
          r.trayNo = e.optInt("trayNo");
          q.items.put(r.id(), r);
        }
      } catch (JSONException ignored) {}
      return q;
    }

    public String toJson() {
      JSONObject o = new JSONObject();
      try {
        o.put("init", init);
        JSONArray arr = new JSONArray();
        for (Rec r : items.values()) {
          JSONObject e = new JSONObject();
          e.put("key", r.key); e.put("phase", r.phase); e.put("at", r.at);
          e.put("points", r.points); e.put("sent", r.sent); e.put("silent", r.silent);
          e.put("dayNo", r.dayNo); e.put("trayNo", r.trayNo);
          arr.put(e);
        }
        o.put("items", arr);
      } catch (JSONException ignored) {}
      return o.toString();
    }

    public Rec get(String key, int phase) { return items.get(phase + ":" + key); }

    public List<Rec> record(Result res, long now) {
      List<Rec> out = new ArrayList<>();
      long today = T.startOfDay(now);
      for (M p : res.items) {
        // Skips milestones that are still locked or already in the ledger, so repeated calls never
        // duplicate a record.
        if (!p.unlocked || get(p.key, p.phase) != null) continue;
        Rec r = new Rec();
        r.key = p.key; r.phase = p.phase; r.at = p.at;
        r.dayNo = p.dayNo; r.trayNo = p.trayNo;
        // on the very first run, milestones reached before today are recorded silently
        r.silent = !init && p.at < today;
        // Silent records are still stored, so later calls will not return them. pending still
        // lists them until ack or mergeServer marks them sent.
        items.put(r.id(), r);
        if (!r.silent) out.add(r);
      }
      // Set after the loop so that every item in this first pass is judged against the same
      // pre-run state.
      init = true;
      return out;
    }

    public List<Rec> pending() {
      List<Rec> out = new ArrayList<>();
      for (Rec r : items.values()) if (!r.sent) out.add(r);
      return out;
    }

    public void ack(String key, int phase, int points) {
      Rec r = get(key, phase);
      // Unknown milestones are ignored, and negative points are stored as 0.
      if (r == null) return;
      r.sent = true;
      r.points = Math.max(0, points);
    }

    public void mergeServer(JSONArray arr) {
      if (arr == null) return;
      for (int i = 0; i < arr.length(); i++) {
        JSONObject e = arr.optJSONObject(i);
        if (e == null) continue;
        String key = e.optString("key", "");
        if (key.isEmpty()) continue;
        // Phases below 1 from the server are stored as phase 1, matching the key used by get.
        int phase = Math.max(1, e.optInt("phase", 1));
        Rec r = get(key, phase);
        // A milestone known only to the server is added as silent and already sent, so it is
        // neither announced nor resent.
        if (r == null) {
          r = new Rec();
          r.key = key; r.phase = phase; r.at = e.optLong("unlockedAt", 0);
          r.silent = true;
          items.put(r.id(), r);
        }
        r.sent = true;
        // Points are overwritten only when the server entry carries them; otherwise the local
        // value stays.
        if (e.has("points")) r.points = e.optInt("points", 0);
      }
    }

    public List<Rec> history(int currentPhase) {
      List<Rec> out = new ArrayList<>();
      // Only phases before currentPhase are listed, newest phase first, in KEYS order within each
      // phase. Records with keys outside KEYS are left out.
      for (int p = currentPhase - 1; p >= 1; p--) {
        for (String k : KEYS) {
          Rec r = get(k, p);
          if (r != null) out.add(r);
        }
      }
      return out;
    }

    public int countPhase(int phase) {
      int n = 0;
      for (Rec r : items.values()) if (r.phase == phase) n++;
      return n;
    }
  }
}
