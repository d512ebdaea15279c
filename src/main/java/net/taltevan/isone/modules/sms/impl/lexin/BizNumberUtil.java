package net.taltevan.isone.modules.sms.impl.lexin;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Business ids for the LeXin gateway: the time to the millisecond followed by a four-digit
 * counter, so ids made in the same millisecond still differ.
 */
public class BizNumberUtil {
    private static final AtomicInteger SEQ = new AtomicInteger();

    public static String createBizId() {
        String time = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
        return time + String.format("%04d", SEQ.getAndIncrement() % 10000);
    }
}
