package net.taltevan.thirdinterface.udb.impl;

import static org.junit.Assert.assertEquals;

import net.taltevan.isone.security.DesService;

import org.junit.Test;

public class NormalUdbServiceTest {
    static final String KEY = "0123456789ABCDEFFEDCBA98765432100123456789ABCDEF";

    /** The UDB login string is triple-DES CBC with the digit vector, readable by the project's DesService too. */
    @Test
    public void encryptedLoginStringDecryptsToTextAndDigest() throws Exception {
        NormalUdbService udb = new NormalUdbService();
        String enc = udb.buildEncryptString("12345678", "2026-01-01 00:00:00$http://localhost/back", KEY, "d1g");
        assertEquals("2026-01-01 00:00:00$http://localhost/back$d1g", udb.getDecryptString("12345678", enc, KEY));
        assertEquals("2026-01-01 00:00:00$http://localhost/back$d1g", DesService.decString(enc, "12345678", KEY));
    }
}
