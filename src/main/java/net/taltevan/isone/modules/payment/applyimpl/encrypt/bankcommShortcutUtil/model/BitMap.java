/*
 * Builds a field-presence bitmap by setting one bit per field number.
 */
package net.taltevan.isone.modules.payment.applyimpl.encrypt.bankcommShortcutUtil.model;

import java.util.List;

/**
 * 8583位图：第n域存在时第n位（从1起，高位在前）置1
 */
public class BitMap {

    private final byte[] bitMap;

    public BitMap(int size) {
        // size is in bits, e.g. 64 gives 8 bytes; any remainder below 8 is dropped.
        bitMap = new byte[size / 8];
    }

    public void addBits(List<Integer> fields) {
        for (Integer field : fields) {
            // Null or out-of-range field numbers are skipped silently, and duplicates just set the
            // same bit again.
            if (field == null || field < 1 || field > bitMap.length * 8) {
                continue;
            }
            int index = field - 1;
            // Field 11: index 10 selects byte 1 and mask 0x80>>>2 = 0x20.
            bitMap[index / 8] |= (byte) (0x80 >>> (index % 8));
        }
    }

    public byte[] getBitMap() {
        return bitMap;
    }
}
