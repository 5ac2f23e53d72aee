/*
 * Checks invite codes: normalizing to upper case without spaces or dashes, accepting only six
 * letters or digits, pulling a code out of shared text or an /i/ link, and the labels for stock,
 * point changes, order status and log types.
 */
package com.bridatix.aligner.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class InviteTest {

    @Test
    public void normalizeAndValidate() {
        assertEquals("", Invite.normalize(null));
        assertEquals("", Invite.normalize("  "));
        assertEquals("AB12CD", Invite.normalize(" ab1-2cd "));
        assertTrue(Invite.valid("AB12CD"));
        // Five characters or an underscore fail validation.
        assertFalse(Invite.valid("AB12C"));
        assertFalse(Invite.valid("AB_2CD"));
    }

    @Test
    public void parseCodeFromSharedText() {
        // InviteView's share text, and the milestone share text with an /i/ link.
        assertEquals("K7P2QZ", Invite.parseCode("我在用「齿刻」记录隐形牙套佩戴，推荐给你！注册时填我的邀请码 K7P2QZ，"
                + "可得 50 积分。下载：http://x/i/K7P2QZ  齿刻邀请码:K7P2QZ"));
        assertEquals("AB12CD", Invite.parseCode("一起来记录：http://203.0.113.10/i/ab12cd"));
        assertEquals("AB12CD", Invite.parseCode("齿刻邀请码： AB12CD"));
        assertEquals("AB12CD", Invite.parseCode(" ab12cd\n"));
    }

    @Test
    public void parseCodeRejectsOtherText() {
        assertNull(Invite.parseCode(null));
        assertNull(Invite.parseCode(""));
        // A link without an /i/ path yields no code.
        assertNull(Invite.parseCode("http://203.0.113.10/"));
        // Seven characters after the label are not a code, so nothing is taken.
        assertNull(Invite.parseCode("齿刻邀请码:AB12CDE"));
    }

    @Test
    public void labels() {
        // A negative stock has no label, and zero reads as sold out.
        assertEquals("", Invite.stock(-1));
        assertEquals("已兑完", Invite.stock(0));
        // Positive changes get a plus sign; zero has none.
        assertEquals("+5", Invite.delta(5));
        assertEquals("-5", Invite.delta(-5));
        assertEquals("0", Invite.delta(0));
        assertEquals("已取消", Invite.statusLabel("cancelled"));
        assertEquals("已完成", Invite.statusLabel("done"));
        assertEquals("积分变动", Invite.typeLabel("???"));
    }
}
