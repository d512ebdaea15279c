/*
 * Sets up a payment library in two steps: log4j is configured from log4j.xml in a system config
 * directory, then the payment environment is initialized from its own path. The caller either
 * passes both paths directly or reads them from a JSON record that saveConfig stored under a fixed
 * key. The no-argument initConfig therefore needs saveConfig to have run earlier. A static flag,
 * set only after both steps return, turns later calls into no-ops.
 */
package net.taltevan.isone.modules.payment.applyimpl.encrypt.cfcapayutil;

import java.io.File;

import net.taltevan.pigeon.adapter.StaticPigeonEngine;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.xml.DOMConfigurator;
import org.json.JSONObject;

import payment.api.system.PaymentEnvironment;

/**
 * 中金金证支付工具类
 */
public class CFCAPayUtil {
    private static final String CFCAPAYCONFIG_KEY = "CFCAPayConfig_key";
    /**
     * Stays 0 until both setup steps finish, then becomes 1; getIsInitialize reports it.
     */
    private static int isInitialize = 0;

    public static void initConfig(String systemConfigPath, String paymentConfigPath) throws Exception {
        if (isInitialize == 0) {
            // For example, a directory "conf" gives "conf/log4j.xml" on a system whose separator
            // is '/'.
            String log4jConfigFile = systemConfigPath + File.separatorChar + "log4j.xml";
            DOMConfigurator.configure(log4jConfigFile);
            PaymentEnvironment.initialize(paymentConfigPath);
            // Set last, so if either configure call throws, the next call tries the whole setup
            // again.
            isInitialize = 1;
        }
    }

    /**
     * 保存配置信息
     *
     * @param systemConfigPath
     * @param paymentConfigPath
     */
    public static void saveConfig(String systemConfigPath, String paymentConfigPath) throws Exception {
        JSONObject jConfig = new JSONObject();
        jConfig.put("systemConfigPath", systemConfigPath);
        jConfig.put("paymentConfigPath", paymentConfigPath);
        StaticPigeonEngine.pigeon.getFlexObjectFactory().saveContent(CFCAPAYCONFIG_KEY, jConfig.toString());
    }

    /**
     * 从数据库中通过key为“CFCAPayConfig_key”读取。如果存在该配置，则进行初始化。
     */
    public static void initConfig() throws Exception {
        if (isInitialize == 0) {
            String value = StaticPigeonEngine.pigeon.getFlexObjectFactory().getContent(CFCAPAYCONFIG_KEY);
            if (StringUtils.isBlank(value)) {
                // Fails here instead of going on to initialize with empty paths when no record was
                // saved.
                throw new Exception("No initialization configuration");
            }
            JSONObject jConfig = new JSONObject(value);
            // optString yields "" for a field the record lacks, and that value is passed on
            // unchanged.
            initConfig(jConfig.optString("systemConfigPath"), jConfig.optString("paymentConfigPath"));
        }
    }

    public static int getIsInitialize() {
        return isInitialize;
    }
}
