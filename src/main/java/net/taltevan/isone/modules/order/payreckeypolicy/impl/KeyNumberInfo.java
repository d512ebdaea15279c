package net.taltevan.isone.modules.order.payreckeypolicy.impl;

import java.util.ArrayList;
import java.util.List;

/**
 * The pay record key numbers an order can use, "01" to "99"; each key is the order's alias code
 * (less its first two characters) followed by one of them.
 */
public class KeyNumberInfo {

    /**
     * A new list on each call, so callers may remove the numbers already used.
     */
    public static List<String> getAllKeyNumbers() {
        List<String> numbers = new ArrayList<String>(99);
        for (int i = 1; i <= 99; i++) {
            numbers.add(i < 10 ? "0" + i : String.valueOf(i));
        }
        return numbers;
    }
}
