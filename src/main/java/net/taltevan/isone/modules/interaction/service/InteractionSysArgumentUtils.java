/*
 * Reads per-merchant interaction settings from the system argument store: timing intervals, ERP
 * and DSS switches, URLs, an account id, interface-mapping strings and the inventory mode. Each
 * getter returns a built-in default when the merchant id is blank, the argument is absent or the
 * lookup throws. Most getters share one rule: outside multi-merchant mode, "head_merchant" is read
 * as "m_100". The sellable-count and DSS getters instead send a blank or head_merchant id to the
 * head_merchant entry of col_sysargument_interaction. Only getWorkWithERP caches its answer, in a
 * shared concurrent map.
 */
package net.taltevan.isone.modules.interaction.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.taltevan.isone.functions.sysargument.SysArgumentFunction;
import net.taltevan.isone.modules.merchant.MerchantSysArgumentUtil;
import net.taltevan.isone.modules.sysargument.SysArgumentUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class InteractionSysArgumentUtils {
    public static int getLockOneProductTime(String merId) {
        // The 500 default holds for a blank merId or a missing argument. If the argument exists
        // without a readable integer "value", optInt gives 0 and 0 is returned.
        int lockOneProductTime = 500;//锁定一个商品的间隔时间

        try {
            JSONObject argObj = null;

            boolean isAppMulMerchant = MerchantSysArgumentUtil.isAppMulMerchant();
            //如果merchantId为头商户，就当做为单商户
            if (StringUtils.isBlank(merId)) {
                return lockOneProductTime;
            }

            // The remap applies only in single-merchant mode; in multi-merchant mode head_merchant
            // is looked up under its own id.
            if (!isAppMulMerchant && merId.equals("head_merchant")) {
                merId = "m_100";
            }
            argObj = SysArgumentUtil.getSysArgument(merId, "col_m_sysargument_interaction", "lockOneProductTime");
            if (argObj != null) {
                lockOneProductTime = argObj.optInt("value");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return lockOneProductTime;
    }

    public static int getReleaseOneProductTime(String merId) {
        // Same lookup as getLockOneProductTime under the key releaseOneProductTime, with the same
        // 500 default and the same 0 for an unreadable value.
        int releaseOneProductTime = 500;//释放锁定的商品的间隔时间


        try {

            JSONObject argObj = null;
            boolean isAppMulMerchant = MerchantSysArgumentUtil.isAppMulMerchant();
            //如果merchantId为头商户，就当做为单商户
            if (StringUtils.isBlank(merId)) {
                return releaseOneProductTime;
            }

            if (!isAppMulMerchant && merId.equals("head_merchant")) {
                merId = "m_100";
            }
            argObj = SysArgumentUtil.getSysArgument(merId, "col_m_sysargument_interaction", "releaseOneProductTime");
            if (argObj != null) {
                releaseOneProductTime = argObj.optInt("value");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        return releaseOneProductTime;
    }

    public static int getReadSkuInventoryTime(String merId) {
        // The argument key read is readSkuInvTime; defaults behave as in getLockOneProductTime.
        int readSkuInvTime = 500;//读取SKU库存的间隔时间

        try {
            JSONObject argObj = null;

            boolean isAppMulMerchant = MerchantSysArgumentUtil.isAppMulMerchant();
            //如果merchantId为头商户，就当做为单商户
            if (StringUtils.isBlank(merId)) {
                return readSkuInvTime;
            }

            if (!isAppMulMerchant && merId.equals("head_merchant")) {
                merId = "m_100";
            }
            argObj = SysArgumentUtil.getSysArgument(merId, "col_m_sysargument_interaction", "readSkuInvTime");
            if (argObj != null) {
                readSkuInvTime = argObj.optInt("value");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return readSkuInvTime;
    }


    /**
     * Holds getWorkWithERP results per merchant id. Nothing in this class removes entries, so a
     * changed isErp argument is not seen for an id that is already cached.
     */
    static Map<String, Boolean> workWithERPMap = new ConcurrentHashMap<String, Boolean>();

    /**
     * 判断系统是否与erp对接工作
     *
     * @param merId
     * @return
     */
    public static boolean getWorkWithERP(String merId) {
        boolean isErp = Boolean.FALSE;

        try {
            JSONObject argObj = null;
            if (StringUtils.isBlank(merId)) {
                return false;
            }
            // The lookup uses the id as passed, before the remap, while the put uses the remapped
            // id. So in single-merchant mode a head_merchant call re-reads the argument each time,
            // while an m_100 call hits the cache.
            if (workWithERPMap.containsKey(merId)) {
                return workWithERPMap.get(merId).booleanValue();
            }
            boolean isAppMulMerchant = MerchantSysArgumentUtil.isAppMulMerchant();

            if (!isAppMulMerchant && merId.equals("head_merchant")) {
                merId = "m_100";
            }
            argObj = SysArgumentUtil.getSysArgument(merId, "col_m_sysargument_interaction", "isErp");
            if (argObj != null) {
                isErp = argObj.optBoolean("value");
            }
        } catch (Exception e) {
            e.printStackTrace();
            return isErp;
        }
        // The result is stored under the id after any head_merchant remap. A false caused by an
        // exception is not cached.
        workWithERPMap.put(merId, isErp);
        return isErp;
    }

    /**
     * sysArgumentKey selects which argument is read. The result is null for a blank merId or a
     * missing argument, and "" when the argument has no "value".
     */
    public static String getERPUrl(String merId, String sysArgumentKey) {
        String erpUrl = null;

        try {

            JSONObject argObj = null;
            boolean isAppMulMerchant = MerchantSysArgumentUtil.isAppMulMerchant();
            //如果merchantId为头商户，就当做为单商户
            if (StringUtils.isBlank(merId)) {
                return erpUrl;
            }

            if (!isAppMulMerchant && merId.equals("head_merchant")) {
                merId = "m_100";
            }

            argObj = SysArgumentUtil.getSysArgument(merId, "col_m_sysargument_interaction", sysArgumentKey);
            if (argObj != null) {
                erpUrl = argObj.optString("value");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return erpUrl;
    }

    /**
     * 获取ERP系统用户ID
     *
     * @param merId
     * @return
     */
    public static String getERPAcId(String merId) {
        // The results differ by case: a blank merId gives "", an absent argument gives null, and
        // an argument without a value gives "". This getter reads through SysArgumentFunction
        // rather than SysArgumentUtil.
        String acId = "";

        try {
            boolean isAppMulMerchant = MerchantSysArgumentUtil.isAppMulMerchant();
            //如果merchantId为头商户，就当做为单商户
            if (StringUtils.isBlank(merId)) {
                return acId;
            }

            if (!isAppMulMerchant && merId.equals("head_merchant")) {
                merId = "m_100";
            }

            JSONObject sysArg_acId = SysArgumentFunction.getSysArgument(merId, "col_m_sysargument_interaction", "acId");
            if (sysArg_acId == null) {
                return null;
            }
            acId = sysArg_acId.optString("value");
        } catch (Exception ex) {

            ex.printStackTrace();
        }

        return acId;
    }


    /**
     * 获取可售数量的计算方式
     *
     * @param merId
     * @return
     */
    public static String getSellAbleCountType(String merId) {
        String sellableCountType = null;

        try {
            JSONObject argObj = null;

            // There is no multi-merchant check or remap: any non-blank id other than head_merchant
            // reads the merchant collection. Blank or head_merchant reads
            // col_sysargument_interaction under head_merchant.
            if (!StringUtils.isBlank(merId) && !merId.equals("head_merchant")) {
                argObj = SysArgumentUtil.getSysArgument(merId, "col_m_sysargument_interaction", "GetSellableCountType");
            } else {
                argObj = SysArgumentUtil.getSysArgument("head_merchant", "col_sysargument_interaction", "GetSellableCountType");
            }

            if (argObj != null) {
                sellableCountType = argObj.optString("value");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sellableCountType;
    }

    public static String getERP2EMallITFMapValue(String merId) {
        String mapStr = null;
        try {
            boolean isAppMulMerchant = MerchantSysArgumentUtil.isAppMulMerchant();

            //如果merchantId为头商户，就当做为单商户
            if (StringUtils.isBlank(merId)) {
                return mapStr;
            }

            if (!isAppMulMerchant && merId.equals("head_merchant")) {
                merId = "m_100";
            }
            // The string comes from InteractionUtils.getStrSysArgument rather than a JSON "value"
            // field. The reverse getter below differs only in the key EMall2ERPItfIdMap.
            mapStr = InteractionUtils.getStrSysArgument(merId, "col_m_sysargument_interaction", "ERP2EMallItfIdMap");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return mapStr;
    }

    public static String getEMall2ERPITFMapValue(String merId) {
        String mapStr = null;
        try {
            boolean isAppMulMerchant = MerchantSysArgumentUtil.isAppMulMerchant();

            //如果merchantId为头商户，就当做为单商户
            if (StringUtils.isBlank(merId)) {
                return mapStr;
            }

            if (!isAppMulMerchant && merId.equals("head_merchant")) {
                merId = "m_100";
            }
            mapStr = InteractionUtils.getStrSysArgument(merId, "col_m_sysargument_interaction", "EMall2ERPItfIdMap");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return mapStr;
    }

    /**
     * A global setting, read from col_sysargument under head_merchant for every caller. It is true
     * only for exactly "1": "0", "true" or a missing argument all give false. Any exception also
     * gives false and, unlike the other getters, is not printed.
     */
    public static boolean getInventoryMode() throws Exception {
        try {

            JSONObject jInventoryMode = SysArgumentUtil.getSysArgument("head_merchant", "col_sysargument", "Inventory_Mode");
            if (jInventoryMode == null) {
                return false;
            }
            String inventoryMode = jInventoryMode.optString("value");
            if (StringUtils.isNotBlank(inventoryMode) && inventoryMode.equals("1")) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 判断系统是否与dss对接工作
     *
     * @param merId
     * @return
     */
    private static boolean getWorkWithDSS(String merId) {
        boolean idDSS = Boolean.FALSE;


        try {
            JSONObject argObj = null;
            // Routing matches getSellAbleCountType. A missing argument, an unreadable value or an
            // exception leaves false.
            if (!StringUtils.isBlank(merId) && !merId.equals("head_merchant")) {
                argObj = SysArgumentUtil.getSysArgument(merId, "col_m_sysargument_interaction", "isDSS");
            } else {
                argObj = SysArgumentUtil.getSysArgument("head_merchant", "col_sysargument_interaction", "isDSS");
            }
            if (argObj != null) {
                idDSS = argObj.optBoolean("value");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        return idDSS;
    }

    /**
     * Reads Dss_Url with the same routing as getWorkWithDSS: null for a missing argument, "" when
     * it lacks a value.
     */
    private static String getDSSUrl(String merId) {
        String dssUrl = null;

        try {
            JSONObject argObj = null;
            if (!StringUtils.isBlank(merId) && !merId.equals("head_merchant")) {
                argObj = SysArgumentUtil.getSysArgument(merId, "col_m_sysargument_interaction", "Dss_Url");
            } else {
                argObj = SysArgumentUtil.getSysArgument("head_merchant", "col_sysargument_interaction", "Dss_Url");
            }

            if (argObj != null) {
                dssUrl = argObj.optString("value");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dssUrl;
    }
}
