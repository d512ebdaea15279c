package net.taltevan.isone.modules.domain;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.merchant.tools.MerchantValueUtil;
import net.taltevan.isone.modules.organization.OrganizationUtil;
import net.taltevan.isone.modules.sysargument.SysArgumentUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * 域名
 */
public class DomainUtil {

    /**
     * Reads the stored argument on every call and lets exceptions reach the caller, unlike the
     * overload below that reads a getAllDomain result.
     */
    public static String getCookieDomain() throws Exception {
        String cookieDomain = SysArgumentUtil.getSysArgumentStringValue(
                "head_merchant",
                IDomainService.COLUMNID_DOMAIN_ARGUMENT, "cookieDomain");
        return cookieDomain;
    }

    /**
     * Exceptions are printed and swallowed, so a failure returns an object holding only the keys
     * written before it; if the argument lookup itself fails the object is empty.
     */
    public static JSONObject getAllDomain() {
        JSONObject jDomain = new JSONObject();
        try {
            JSONObject jSysArgument = IsoneModulesEngine.sysArgumentService.getSysArgument(
                    "head_merchant",
                    IDomainService.COLUMNID_DOMAIN_ARGUMENT);
            JSONObject jValues = SysArgumentUtil.getValues(jSysArgument);

            //一级主域名，org或merchant会有自己的一级域名，其他统一
            String webDomain = SysArgumentUtil.getSysArgumentStringValue(jValues, "webDomain");
            // Blank values become "" so the result never holds null and setDomain can compare
            // webDomain with equals("") without a null check.
            if (StringUtils.isBlank(webDomain)) {
                webDomain = "";
            }
            //一级COOKIE域名
            String cookieDomain = SysArgumentUtil.getSysArgumentStringValue(jValues, "cookieDomain");
            if (StringUtils.isBlank(cookieDomain)) {
                cookieDomain = "";
            }

            jDomain.put("webDomain", webDomain);
            jDomain.put("cookieDomain", cookieDomain);
            setDomain(jDomain, webDomain, "defaultDomain", jValues);
            setDomain(jDomain, webDomain, "shoppingDomain", jValues);
            setDomain(jDomain, webDomain, "infoDomain", jValues);
            setDomain(jDomain, webDomain, "memberDomain", jValues);
            setDomain(jDomain, webDomain, "grouponDomain", jValues);
            setDomain(jDomain, webDomain, "panicbuyDomain", jValues);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jDomain;
    }

    /**
     * A blank sub-domain writes "" to both keys. A sub-domain with an empty webDomain keeps the
     * sub-domain but leaves the Full value "".
     */
    private static void setDomain(JSONObject jDomain, String webDomain, String domainType, JSONObject jValues) throws Exception {
        String domainValue = SysArgumentUtil.getSysArgumentStringValue(jValues, domainType);
        if (StringUtils.isBlank(domainValue)) {
            jDomain.put(domainType, "");
            jDomain.put(domainType + "Full", "");
        }
        else {
            String domainValueFull = "";
            // webDomain must be non-null here; getAllDomain ensures this by normalising blanks to
            // "".
            if (!webDomain.equals("")) {
                domainValueFull = "http://" + domainValue + "." + webDomain;
            }
            jDomain.put(domainType, domainValue);
            jDomain.put(domainType + "Full", domainValueFull);
        }
    }

    public static String getMerchantDomainFull(JSONObject jMerchant, String webDomain) throws Exception {
        if (jMerchant != null && StringUtils.isNotBlank(webDomain)) {
            String subDomain = MerchantValueUtil.getDomain(jMerchant);
            if (StringUtils.isNotBlank(subDomain)) {
                return "http://" + subDomain + "." + webDomain;
            }
        }
        return "";
    }

    /**
     * Same rules as getMerchantDomainFull, with the sub-domain taken from
     * OrganizationUtil.getDomain.
     */
    public static String getOrganizationDomainFull(JSONObject jOrganization, String webDomain) throws Exception {
        if (jOrganization != null && StringUtils.isNotBlank(webDomain)) {
            String subDomain = OrganizationUtil.getDomain(jOrganization);
            if (StringUtils.isNotBlank(subDomain)) {
                return "http://" + subDomain + "." + webDomain;
            }
        }
        return "";
    }

    /**
     * optString gives "" when the key is absent; a null argument throws NullPointerException.
     */
    public static String getWebDomain(JSONObject jAllDomain) throws Exception {
        return jAllDomain.optString("webDomain");
    }

    public static String getCookieDomain(JSONObject jAllDomain) throws Exception {
        return jAllDomain.optString("cookieDomain");
    }
}
