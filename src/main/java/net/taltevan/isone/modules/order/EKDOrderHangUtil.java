/*
 * Queries and changes an order's state in the ewjEKD app by running that app's internal pages
 * through Is1AppMarketEngine.pageExecutor, using the isPackHang, unPackHang and unStockOut
 * operations. Each method puts orderId, a type and appId into a params map and reads one Boolean
 * from the output map that the page fills. A blank orderId returns false without calling the page.
 * Any exception is printed and yields false, including one caused by a missing or non-Boolean
 * output value.
 */
package net.taltevan.isone.modules.order;

import java.util.HashMap;
import java.util.Map;

import net.taltevan.isone.modules.appmarket.Is1AppMarketEngine;

import org.apache.commons.lang.StringUtils;

public class EKDOrderHangUtil {

    public static boolean isPickingHang(final String orderId) {

        boolean isHang   = false;
        try {
            if (StringUtils.isBlank(orderId)) {
                return isHang;
            }

            Map params = new HashMap();
            Map output = new HashMap();
            params.put("orderId", orderId);
            params.put("type", "isPackHang");
            params.put("appId", "ewjEKD");

            Is1AppMarketEngine.pageExecutor.execInternalPage("ewjEKD", "jspInterface/checkEkdStateProcess.jsx",
                "jspInterface/checkEkdStateProcess.jsx", params, output);

             // A missing isPass value is null; unboxing it into a boolean throws
             // NullPointerException, and the catch turns that into false.
             isHang = (Boolean)output.get("isPass");

        } catch (Exception e) {
            e.printStackTrace();
        }
        return isHang;
    }

    public static boolean unHangOrder(final String orderId) {

        boolean isUnHang   = false;
        try {
            if (StringUtils.isBlank(orderId)) {
                return isUnHang;
            }

            Map params = new HashMap();
            Map output = new HashMap();
            params.put("orderId", orderId);
            params.put("type", "unPackHang");
            params.put("appId", "ewjEKD");

            // unHangOrder and unStockOut call the same updateEkdStateProcess.jsx page and differ
            // only in type; both read the isUpdateOk value.
            Is1AppMarketEngine.pageExecutor.execInternalPage("ewjEKD", "jspInterface/updateEkdStateProcess.jsx",
                "jspInterface/updateEkdStateProcess.jsx", params, output);

           isUnHang = (Boolean)output.get("isUpdateOk");

        } catch (Exception e) {
            e.printStackTrace();
        }
        return isUnHang;
    }

    public static boolean unStockOut(final String orderId) {
        boolean isUpdate   = false;
        try {
            if (StringUtils.isBlank(orderId)) {
                return isUpdate;
            }

            Map params = new HashMap();
            Map output = new HashMap();
            params.put("orderId", orderId);
            params.put("type", "unStockOut");
            params.put("appId", "ewjEKD");

            Is1AppMarketEngine.pageExecutor.execInternalPage("ewjEKD", "jspInterface/updateEkdStateProcess.jsx",
                "jspInterface/updateEkdStateProcess.jsx", params, output);

            isUpdate = (Boolean)output.get("isUpdateOk");

        } catch (Exception e) {
            e.printStackTrace();
        }

        return isUpdate;
    }

}
