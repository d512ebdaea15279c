/*
 * Builds a 19-character order alias from three parts: a yyyyMMddHHmmss timestamp, two digits cut
 * from a random long's decimal text, and the last three digits of an id drawn from
 * StaticPigeonEngine's id generator under "aliasCode". The order JSON is never read. getCurTime
 * keeps the formatted timestamp in static fields shared by every instance, and reformats it only
 * when more than 1000 ms have passed since the last refresh.
 */
package net.taltevan.isone.modules.order.aliascodepolicy.impl;

import java.util.Random;

import net.taltevan.isone.modules.order.aliascodepolicy.IAliasCodeGenerator;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;

import org.apache.commons.lang.time.DateFormatUtils;
import org.json.JSONObject;

/**
 * 订单别名生成策略
 */
public class DefaultAliasCodeGenerator implements IAliasCodeGenerator {


    private static String LOCK_KEY = "DefaultAliasCodeGenerator";
    private static Random random = new Random();
    private static String sCurTime = null;
    private static long lCurTime = 0L;


    @Override
    public String getAliasCode(JSONObject jOrder) throws Exception {

        StringBuilder sb = new StringBuilder(19);

        // 当前时间14位
        sb.append(getCurTime());

        // 插入生成ID的order值, 3位
        long aliasCodeId = StaticPigeonEngine.pigeon.getIdGenerator().getId("aliasCode");
        String aliasCode = aliasCodeId + "";
        // Keeps the last three digits, e.g. id 123456 gives "456"; the id needs at least three
        // digits or substring throws.
        aliasCode = aliasCode.substring(aliasCode.length() - 3, aliasCode.length());

        // 随机数2位 + ID后3位
        sb.append(String.valueOf(random.nextLong()).substring(5, 7)).append(aliasCode);

        return sb.toString();
    }

    private String getCurTime() {
        long nowTime = System.currentTimeMillis();

        if (nowTime - lCurTime > 1000) {
            synchronized (LOCK_KEY) {
                sCurTime = DateFormatUtils.format(nowTime, "yyyyMMddHHmmss");
                lCurTime = nowTime;
            }
        }
        return sCurTime;
    }
}
