/*
 * Checks bind-code normalization, for typed codes and for codes inside a link, and the address
 * line shown for a hospital.
 */
package com.bridatix.aligner.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;

public class HospitalBindTest {

    @Test
    public void normalizeCodeAcceptsTypedOrLinkedCodes() {
        // Spaces and dashes are removed and letters upper-cased; from a link the code comes from
        // the path, and the query and fragment are ignored.
        assertEquals("H1234567", HospitalBind.normalizeCode(" h123-4567 "));
        assertEquals("DABC1234", HospitalBind.normalizeCode("https://x.example/b/dabc1234/?from=qr#top"));
    }

    @Test
    public void normalizeCodeRejectsWrongShapes() {
        assertNull(HospitalBind.normalizeCode(null));
        // A leading X, seven characters or an underscore each make the result null.
        assertNull(HospitalBind.normalizeCode("X1234567"));
        assertNull(HospitalBind.normalizeCode("H123456"));
        assertNull(HospitalBind.normalizeCode("H123_567"));
    }

    @Test
    public void addressLineAddsCityOnlyWhenMissing() throws Exception {
        assertEquals("上海某路1号", HospitalBind.addressLine(new JSONObject("{\"city\":\"上海\",\"address\":\"某路1号\"}")));
        // The city is prefixed only when the address does not already start with it; null fields
        // give an empty line.
        assertEquals("上海市某路1号", HospitalBind.addressLine(new JSONObject("{\"city\":\"上海\",\"address\":\"上海市某路1号\"}")));
        assertEquals("", HospitalBind.addressLine(new JSONObject("{\"city\":null,\"address\":null}")));
    }
}
