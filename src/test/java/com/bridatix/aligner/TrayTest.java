/*
 * Exercises the trays tab and the due-change prompt through the UI, checking the current tray and
 * settings after each step. It covers moving to the next tray, editing the current number and
 * start date, restarting a phase, the input checks on these forms, and folding earlier phases.
 * Some cases prepare state through repo() before launch, such as backdating the current tray so a
 * change or hard-film prompt is due when the app opens. The snooze and done markers the prompt
 * writes are read back from key-value storage.
 */
package com.bridatix.aligner;

import com.bridatix.aligner.core.Model;
import com.bridatix.aligner.core.Prompts;
import com.bridatix.aligner.core.T;

import org.junit.Test;

import static org.junit.Assert.*;

/** Trays tab and the in-app tray-change / hard-film prompt. */
public class TrayTest extends AppCase {
    /**
     * Base for every date in this class, fixed per instance so picked and expected dates agree.
     */
    private final long today = T.startOfDay(System.currentTimeMillis());

    private Model.Tray cur() { return repo().snapshot().currentTray(); }

    @Test public void nextTrayEditCurrentAndRestartPhase() {
        returning();
        launch();
        click("换牙套");
        click("换下一副（第 2 副）");
        assertNotNull(find("换上第 2 副？"));
        // The next-tray flow asks for confirmation before anything is recorded.
        click("换好了");
        assertEquals("已记录：第 2 副", toast());
        assertEquals(2, cur().no);
        click("修改当前副数 / 开始日期");
        type(0, "6");
        click("保存");
        assertEquals(6, cur().no);
        assertNotNull(find("第 6 副"));
        // Restarting with a new total of 12 starts phase 2: settings get phase 2 and totalTrays
        // 12, and the current tray goes back to number 1, now in phase 2.
        click("重启矫正（精调 / 新一轮牙套）");
        type(0, "12");
        click("下一步");
        click("开始");
        assertEquals("已开始第 2 阶段", toast());
        Model.Settings s = repo().settings();
        assertEquals(2, s.phase);
        assertEquals(12, s.totalTrays);
        assertEquals(1, cur().no);
        assertEquals(2, cur().phase);
        assertNotNull(find("换牙套记录 · 第 2 阶段"));
    }

    @Test public void trayFormsRejectBadInputAndTheLastTrayHasNoNext() {
        returning();
        launch();
        click("换牙套");
        click("修改当前副数 / 开始日期");
        // An empty number is rejected before any date check.
        type(0, "");
        click("保存");
        assertEquals("请填写完整", toast());
        type(0, "35");
        click(T.ymd(today));
        // A future start date is refused even when the number is valid.
        pick(T.addDays(today, 1));
        click("保存");
        assertEquals("开始日期不能是未来", toast());
        // The date button now shows the rejected pick, so it is found by tomorrow's label to set
        // today back.
        click(T.ymd(T.addDays(today, 1)));
        pick(today);
        click("保存");
        assertEquals(35, cur().no);
        // totalTrays also reads 35, so tray 35 is the last one and the next-tray button is
        // disabled.
        assertEquals(35, repo().settings().totalTrays);
        assertFalse(find("换下一副（第 36 副）").isEnabled());
        click("重启矫正（精调 / 新一轮牙套）");
        // A restart cannot continue without a new total.
        click("下一步");
        assertEquals("请填写新阶段总副数", toast());
        type(0, "12");
        click(T.ymd(today));
        // A start forty days ahead is refused as too far, and the phase stays 1 because nothing
        // was started.
        pick(T.addDays(today, 40));
        click("下一步");
        assertEquals("开始日期太远了", toast());
        assertEquals(1, repo().settings().phase);
    }

    @Test public void trayRecordsAndEarlierPhasesFold() {
        returning();
        // The fold flag is static and would otherwise carry over between cases, so it is reset to
        // start folded.
        TrayTab.phasesOpen = false;
        // Onboarding 28 days back with 14-day trays and tray 3 current yields two finished 14-day
        // rows ending yesterday and a current row starting today.
        repo().applyOnboarding("", 30, 14, 3, 1, 0, T.addDays(today, -28));
        launch();
        click("换牙套");
        assertNotNull(find(T.md(T.addDays(today, -28)) + " – " + T.md(T.addDays(today, -15)) + " · 14 天"));
        assertNotNull(find(T.md(T.addDays(today, -14)) + " – " + T.md(T.addDays(today, -1)) + " · 14 天"));
        assertNotNull(find(T.md(today) + " 起"));
        assertNotNull(find("3 副"));
        // Restarting today turns the onboarding phase into history; idle() lets the tab redraw
        // with that phase folded.
        repo().restartPhase(12, 10, today, 0);
        idle();
        assertNotNull(find("展开 ▼"));
        assertNull(lookup("第 1 阶段（初始矫正）"));
        click("历史阶段");
        assertNotNull(find("收起 ▲"));
        assertNotNull(find("第 1 阶段（初始矫正）"));
        // The folded summary counts 3 trays and runs from the first tray's start to the restart
        // day.
        assertNotNull(find("共 3 副 · " + T.ymd(T.addDays(today, -28)) + " 至 " + T.ymd(today)));
        click("历史阶段");
        assertNull(lookup("第 1 阶段（初始矫正）"));
    }

    @Test public void dueTrayChangePromptRecordsTheNextTray() {
        returning();
        // Backdating tray 1 by fifteen days is expected to make its change due on launch.
        repo().editCurrentTray(1, T.addDays(today, -15));
        launch();
        assertNotNull(find("该换第 2 副牙套了"));
        click("已更换");
        assertEquals("已换上第 2 副", toast());
        assertEquals(2, cur().no);
        // Accepting records tray 2 as starting today and hides the prompt.
        assertEquals(today, cur().startAt);
        assertNull(lookup("该换第 2 副牙套了"));
    }

    @Test public void laterSnoozesTheDuePrompt() {
        returning();
        repo().editCurrentTray(1, T.addDays(today, -15));
        launch();
        long before = System.currentTimeMillis();
        click("稍后");
        // The snooze deadline must equal the click time plus Prompts.SNOOZE, bounded by clock
        // readings taken before and after the click.
        long snooze = repo().kvLong("prompt_snooze", 0);
        assertTrue(snooze >= before + Prompts.SNOOZE && snooze <= System.currentTimeMillis() + Prompts.SNOOZE);
        assertEquals(1, cur().no);
        // After another action the prompt stays hidden while snoozed, and the tray number is
        // unchanged.
        click("摘下牙套");
        assertNull(lookup("该换第 2 副牙套了"));
    }

    @Test public void hardFilmPromptIsMarkedDoneForThisTray() {
        returning();
        Model.Settings s = repo().settings();
        s.brand = "时代天使";
        s.softHard = true;
        // softHard on, a brand set and tray 1 backdated eight days are expected to make the
        // hard-film prompt due.
        repo().saveSettings(s);
        repo().editCurrentTray(1, T.addDays(today, -8));
        launch();
        assertNotNull(find("该换第 1 副硬膜了"));
        click("已更换");
        // The done marker is saved as a decimal string of a due moment, not the click time; the
        // tray number does not change.
        assertEquals(String.valueOf(T.atHour(T.addDays(today, -1), 9)), repo().kv("prompt_hard_done"));
        assertEquals(1, cur().no);
        click("摘下牙套");
        assertNull(lookup("该换第 1 副硬膜了"));
    }
}
