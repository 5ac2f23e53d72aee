/*
 * Checks the check-in helpers with fixed numbers: days left to the next bonus, how much of a cycle
 * counts as done, the streak after one more day, and month arithmetic across year ends.
 */
package com.bridatix.aligner.core;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CheckinTest {

    @Test
    public void bonusCycle() {
        // Five days into a 7-day cycle leaves 2; with a third argument of 0 the countdown is 0.
        assertEquals(2, Checkin.nextBonusIn(5, 7, 10));
        assertEquals(7, Checkin.nextBonusIn(7, 7, 10));
        assertEquals(0, Checkin.nextBonusIn(5, 7, 0));
        assertEquals(7, Checkin.cycleDone(7, true, 7));
        assertEquals(0, Checkin.cycleDone(7, false, 7));
        assertEquals(6, Checkin.streakAfter(5, false));
        assertEquals(5, Checkin.streakAfter(5, true));
    }

    @Test
    public void calendarAcrossYears() {
        assertEquals("2023-12", Checkin.shift("2024-01", -1));
        assertEquals("2025-01", Checkin.shift("2024-12", 1));
        assertEquals(29, Checkin.daysIn("2024-02"));
        assertEquals(6, Checkin.leadBlanks("2024-09"));   // 1 Sep 2024 is a Sunday
    }
}
