package net.taltevan.thirdinterface.udb;

import net.taltevan.isone.security.DesService;

/**
 * Byte conversions for the UDB messages.
 */
public class HexUtils {

    /**
     * A string of decimal digits as one byte per digit, e.g. "12345678" gives 1,2,...,8; the UDB
     * initial vector is given this way. Anything that is not all digits gives null.
     */
    public static byte[] strToByte(String src) throws Exception {
        return DesService.strToByte(src);
    }
}
