/*
 * Static helpers for delivery merchant JSON records. They read and add named parameters under a
 * record's "values" object, and resolve a delivery merchant through the platform service to a
 * payment interface instance. They also build a PayPal NVP caller from stored payment parameters
 * and find a merchant's delivery merchant by ERP number or by name. The helpers that call services
 * catch every exception, print it and return null, so for callers null means either not found or
 * failed.
 */
package net.taltevan.isone.modules.delivery;

import com.paypal.sdk.profiles.APIProfile;
import com.paypal.sdk.profiles.ProfileFactory;
import com.paypal.sdk.services.NVPCallerServices;

import java.util.List;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.payment.applyimpl.AbstractPayInterface;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * 配送商户帮助类
 */
public class DelMerchantUtil {

    /**
     * Returns the "values" object, or null when the record is null or has no object under that
     * key. The other parameter helpers read it through this method.
     */
    public static JSONObject getParameters(JSONObject jPayment) throws Exception {

        if (jPayment == null) {
            return null;
        }

        return jPayment.optJSONObject("values");
    }

    public static JSONObject getDelMerchantParameter(JSONObject jDelMerchant, String innerName) throws Exception {

        if (jDelMerchant == null) {
            return null;
        }


        JSONObject values = getParameters(jDelMerchant);
        if (values == null) {
            return null;
        }

        // Parameters are keyed by their innerName, the same key addDelMerchantParameter stores
        // them under. An unknown name gives null.
        JSONObject value = values.optJSONObject(innerName);

        return value;
    }


    public static void addDelMerchantParameter(JSONObject jDelMerchant, JSONObject jParameter) throws Exception {

        if (jDelMerchant == null) {
            return;
        }

        // A missing values object is created and attached before innerName is checked, so a blank
        // innerName can still leave an empty values object on the record.
        JSONObject values = getParameters(jDelMerchant);
        if (values == null) {
            values = new JSONObject();
            jDelMerchant.put("values", values);
        }

        String innerName = jParameter.optString("innerName");
        if (StringUtils.isBlank(innerName)) {
            return;
        }

        // A parameter that already has this innerName is replaced.
        values.put(innerName, jParameter);
    }

    /**
     * Resolves in two steps. The record's deliveryMerchantId selects a platform delivery merchant,
     * and that merchant's payInterfaceAPI names a class that is loaded and instantiated. A missing
     * record, a blank id or class name, or a class that cannot be created or cast all give null.
     */
    public static AbstractPayInterface getDeliveryMerchant(String DelMerchantId) {
        try {

            JSONObject delMerchant = IsoneModulesEngine.delMerchantService.getDelMerchant(DelMerchantId);
            if (delMerchant == null)
                return null;

            String deliveryMerchantId = delMerchant.optString("deliveryMerchantId");
            if (StringUtils.isBlank(deliveryMerchantId))
                return null;

            JSONObject jDeliveryMerchant = IsoneModulesEngine.flatformDelMerchantService.getDeliveryMerchant(deliveryMerchantId);

            if (jDeliveryMerchant == null)
                return null;

            String payInterfaceAPI = jDeliveryMerchant.optString("payInterfaceAPI");
            if (!StringUtils.isNotBlank(payInterfaceAPI))
                return null;

            // newInstance needs an accessible no-argument constructor, and each call yields a new
            // instance.
            Class payInterfaceClass = Class.forName(payInterfaceAPI.trim().toString());
            return (AbstractPayInterface) payInterfaceClass.newInstance();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            return null;
        } catch (InstantiationException e) {
            e.printStackTrace();
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reads the payment parameters for the pay record's paymentId. All four of apiUsername,
     * apiPassword, apiSignature and environment must be present, otherwise the result is null, and
     * any exception also gives null.
     */
    public static NVPCallerServices getCallerInstance(JSONObject payRec) {
        String apiUsername = "";
        String apiPassword = "";
        String apiSignature = "";
        String environment = "";

        NVPCallerServices caller = null;

        try {
            ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(payRec.optString("paymentId"));

            if (hm.size() <= 0) return null;

            if (!hm.containsKey("apiUsername")) return null;
            apiUsername = (String) hm.get("apiUsername");
            if (!hm.containsKey("apiPassword")) return null;
            apiPassword = (String) hm.get("apiPassword");
            if (!hm.containsKey("apiSignature")) return null;
            apiSignature = (String) hm.get("apiSignature");
            if (!hm.containsKey("environment")) return null;
            environment = (String) hm.get("environment");

            // Each call builds a new profile and caller from the stored values, and nothing is
            // kept between calls.
            APIProfile profile = ProfileFactory.createSignatureAPIProfile();
            profile.setAPIUsername(apiUsername);
            profile.setAPIPassword(apiPassword);
            profile.setSignature(apiSignature);
            profile.setEnvironment(environment);
            if (caller == null) {
                caller = new NVPCallerServices();
            }
            caller.setAPIProfile(profile);
            return caller;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * 通过配送商户ERP编号获取商户的详细信息和配置
     *
     * @param merchantId         商户编号
     * @param delMerchantERPCode 配送商户ERP编号
     * @return
     */
    public static JSONObject getDelMerchantByERPNo(String merchantId, String delMerchantERPCode) {

        JSONObject jDelMerchant = null;

        try {
            ISortList isLists = IsoneModulesEngine.delMerchantService.getList(merchantId);
            // Only the entries that getRange(0, 100) returns are searched, so delivery merchants
            // outside that range are never matched.
            List<SortListObject> lst = isLists.getRange(0, 100);
            List<JSONObject> jDelMerchantList = IsoneModulesEngine.delMerchantService.getListData(lst, false);
            for (JSONObject delMerchant : jDelMerchantList) {
                String delMerchantERPNo = delMerchant.optString("delMerchantERPNo");
                // The first record whose delMerchantERPNo equals the code wins. A null code never
                // matches, and no match or an exception gives null.
                if (delMerchantERPNo != null && delMerchantERPNo.equals(delMerchantERPCode)) {
                    jDelMerchant = delMerchant;
                    break;
                }
            }

            return jDelMerchant;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 通过配送商户名称获取商户的详细信息和配置
     *
     * @param merchantId      商户编号
     * @param delMerchantName 配送商户名称
     * @return
     */
    public static JSONObject getDelMerchantByName(String merchantId, String delMerchantName) {
        try {
            ISortList isLists = IsoneModulesEngine.delMerchantService.getList(merchantId);
            List<SortListObject> lst = isLists.getRange(0, 100);
            List<JSONObject> jDelMerchantList = IsoneModulesEngine.delMerchantService.getListData(lst, false);
            for (JSONObject delMerchant : jDelMerchantList) {
                String name = delMerchant.optString("delMerchantName");
                // This is an exact name match that returns the first hit. A missing name reads as
                // an empty string, so a null delMerchantName never matches.
                if (name.equals(delMerchantName)) {
                    return delMerchant;
                }
            }

            return null;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
