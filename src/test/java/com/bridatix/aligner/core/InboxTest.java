/*
 * Checks the inbox kept as a JSON array. Parsing gives an empty array for null, empty or broken
 * text. Adding replaces a record with the same key and puts the newest first. The remaining cases
 * cover unread counts, removal by key, and how reminder tags map to kinds and labels.
 */
package com.bridatix.aligner.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONArray;
import org.junit.Test;

public class InboxTest {

    @Test
    public void parseNeverFails() {
        assertEquals(0, Inbox.parse(null).length());
        assertEquals(0, Inbox.parse("").length());
        assertEquals(0, Inbox.parse("{broken").length());
    }

    @Test
    public void addKeepsOneRecordPerKeyNewestFirst() throws Exception {
        // Adding n:1:1 a second time leaves one record for that key, at index 0 with the later
        // title.
        JSONArray a = Inbox.add(new JSONArray(), "notice", "旧", "", "n:1:1", 1000);
        a = Inbox.add(a, "off", "别的", null, "r:off:2000", 2000);
        a = Inbox.add(a, "notice", "新", "正文", "n:1:1", 3000);
        assertEquals(2, a.length());
        assertEquals("n:1:1", a.getJSONObject(0).getString("key"));
        assertEquals("新", a.getJSONObject(0).getString("title"));
        // The off record was added with a null body and is stored with an empty string.
        assertEquals("", a.getJSONObject(1).getString("body"));
        assertTrue(Inbox.has(a, "r:off:2000"));
        assertFalse(Inbox.has(a, "n:1:2"));
        // Survives the store's round trip through a string.
        assertEquals(2, Inbox.unread(Inbox.parse(a.toString())));
    }

    @Test
    public void readAndRemoveByKey() {
        JSONArray a = Inbox.add(new JSONArray(), "tray", "t", "", "a", 1);
        a = Inbox.add(a, "visit", "v", "", "b", 2);
        a = Inbox.add(a, "off", "o", "", "c", 3);
        // A non-object entry is mixed in; the read and remove helpers must cope with it.
        a.put("not an object");
        Inbox.markRead(a, "b");
        // Marking b read leaves a and c unread.
        assertEquals(2, Inbox.unread(a));
        Inbox.markAllRead(a);
        assertEquals(0, Inbox.unread(a));

        JSONArray left = Inbox.removeKeys(a, new HashSet<>(Arrays.asList("a", "c")));
        // Removing a and c leaves one entry, so the stray string is dropped as well.
        assertEquals(1, left.length());
        assertTrue(Inbox.has(left, "b"));
        assertEquals(0, Inbox.remove(left, "b").length());
    }

    @Test
    public void kindMapping() {
        // off stays off, hard counts as a tray reminder, an appt_ tag is a visit, and anything
        // else is a notice.
        assertEquals("off", Inbox.kindOf("off"));
        assertEquals("tray", Inbox.kindOf("hard"));
        assertEquals("visit", Inbox.kindOf("appt_42_d"));
        assertEquals("notice", Inbox.kindOf("something"));
        assertEquals("checkin", Inbox.noticeKind("checkin"));
        // noticeKind keeps checkin and falls back to notice for an empty kind.
        assertEquals("notice", Inbox.noticeKind(""));
        assertEquals("复诊提醒", Inbox.kindLabel("visit"));
        // An empty kind gets the generic label.
        assertEquals("消息", Inbox.kindLabel(""));
        // Each firing is its own message and never collides with a notice key.
        assertFalse(Inbox.reminderKey("tray", 1).equals(Inbox.reminderKey("tray", 2)));
        assertFalse(Inbox.reminderKey("1", 2).startsWith("n:"));
    }
}
