/*
 * Checks contact name lookup against the static CommonData.ContactNameCache: a cached name comes
 * back as is, an uncached number gets a leading plus, a number cached with a null name looks up as
 * null, and NameFormatter trims spaces.
 */
package com.elvalio.itelmobiledialer.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ContactDataHelperTest {

    @Test
    public void aContactShowsItsNameAndOtherNumbersTheirInternationalForm() {
        CommonData.ContactNameCache.put("8801711000001", "Alice");
        CommonData.ContactNameCache.put("8801711000003", null);
        assertEquals("Alice", ContactDataHelper.getContactName("8801711000001"));
        assertEquals("+8801711000002", ContactDataHelper.getContactName("8801711000002"));
        assertNull(ContactDataHelper.lookupNumber("8801711000003"));
        assertEquals("+8801711000002", ContactDataHelper.formatName("+8801711000002"));
        assertEquals("Bob Smith", NameFormatter.format(" Bob Smith "));
    }
}
