/*
 * Checks ContactsAPI's contact import against the Live Contacts endpoint served by
 * PartnerStandIns. The setup seeds one account with location loc-1 and delegation token dt-1. The
 * tests ask for that account's contacts with the matching token and with a wrong one.
 */
package net.taltevan.thirdinterface.Invitation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Map;

import net.taltevan.thirdinterface.PartnerJobsTest;
import net.taltevan.thirdinterface.PartnerStandIns;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

/** The Live Contacts import against the Live Contacts stand-in (stubs/partners), at the seeded liveContactsUrl. */
public class LiveContactsJobsTest {

    /**
     * One PartnerStandIns serves the whole class.
     */
    @ClassRule
    public static final PartnerStandIns STAND_INS = new PartnerStandIns();

    @BeforeClass
    public static void start() throws Exception {
        // Seeds two contacts: one with two emails, and one whose name has an ampersand, which must
        // come back unescaped.
        PartnerJobsTest.call("/livecontacts/accounts", "{\"locationID\":\"loc-1\",\"delegationToken\":\"dt-1\",\"contacts\":["
                + "{\"ID\":\"c1\",\"displayName\":\"小李\",\"emails\":[\"li@example.com\",\"li2@example.com\"]},"
                + "{\"ID\":\"c2\",\"displayName\":\"Wang & Co\",\"emails\":[\"wang@example.com\"]}]}");
    }

    @Test
    @SuppressWarnings("rawtypes")
    public void contactsOfTheConsentAreAnswered() throws Exception {
        // The result is keyed by contact ID, and each value is a map that holds displayName and an
        // emails String array in the order they were seeded.
        Map contacts = new ContactsAPI().getContacts(new WindowsLiveLogin.ConsentToken("dt-1", "loc-1"));
        assertEquals(2, contacts.size());
        assertEquals("小李", ((Map) contacts.get("c1")).get("displayName"));
        assertArrayEquals(new String[] {"li@example.com", "li2@example.com"}, (String[]) ((Map) contacts.get("c1")).get("emails"));
        assertEquals("Wang & Co", ((Map) contacts.get("c2")).get("displayName"));
    }

    // a token the account did not give: no contacts XML comes back
    @Test
    public void wrongTokenGivesNoContacts() throws Exception {
        try {
            // A token the account does not hold makes getContacts throw an exception with the
            // message "wrong xml file.", and fail() catches the case where nothing is thrown.
            new ContactsAPI().getContacts(new WindowsLiveLogin.ConsentToken("dt-wrong", "loc-1"));
            fail();
        } catch (Exception e) {
            assertEquals("wrong xml file.", e.getMessage());
        }
    }
}
