/*
 * Wraps the SAAS account API held in SaasEngine so callers pass only business arguments: each
 * wrapper reads the API key, partner id and server URL from the system-argument functions at call
 * time and appends them to the remote call. The one shared instance holds no state, so a
 * configuration change is seen on the next call.
 */
package net.taltevan.isone.modules.script;

import java.math.BigDecimal;

import net.taltevan.isone.functions.sysargument.SAASAccountSysArgFunction;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.saasadmin.SaasEngine;

/**
 * 调用SAAS接口会依赖一些配置参数，统一在此处理，复用性更强
 */
public class SAASAPIHelper {

    private static SAASAPIHelper instance = new SAASAPIHelper();

    private SAASAPIHelper() {

    }

    public static SAASAPIHelper getInstance() {
        return instance;
    }

    /**
     * Each getter looks the value up again on every call instead of keeping it, so every wrapped
     * API call performs three configuration lookups.
     */
    public String getSAASKey() throws Exception {
        return SAASAccountSysArgFunction.getAPIServerKey();
    }

    public String getSAASPartnerId() throws Exception {
        return SAASAccountSysArgFunction.getAPIServerPartnerId();
    }

    public String getSAASUrl() throws Exception {
        return SAASAccountSysArgFunction.getAPIServerURL();
    }

    public boolean isDomainOk(String domainName) throws Exception {
        return SaasEngine.saasAccountApi.isDomainOk(domainName, getSAASKey(),
                getSAASPartnerId(), getSAASUrl());
    }

    public String getSaasAccountIdByDomain(String domainName) throws Exception {
        return SaasEngine.saasAccountApi.getSaasAccountIdByDomain(domainName, getSAASKey(),
                getSAASPartnerId(), getSAASUrl());
    }

    public String createSAASAccount(String domainName, String templateName, String packageName) throws Exception {
        return SaasEngine.saasAccountApi.createSaasAccount(domainName, templateName, packageName,
                getSAASKey(), getSAASPartnerId(), getSAASUrl());
    }

    /**
     * The fee arrives as a long and is passed through PriceUtil.divide100 before being wrapped in
     * a BigDecimal for the remote charge.
     */
    public void chargeByAccountId(String saasAccountId, String paymentType, long paymentFee, String comment) throws Exception {
        SaasEngine.saasAccountApi.chargeByAccountId(saasAccountId, paymentType, new BigDecimal(PriceUtil.divide100(paymentFee)), comment, getSAASKey(), getSAASPartnerId(), getSAASUrl());
    }
}
