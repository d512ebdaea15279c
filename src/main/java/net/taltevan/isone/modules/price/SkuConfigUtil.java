/*
 * Derives inventory-mode settings. It reads the configured "ProductGetInventoryModes" object,
 * picks a default mode id from the ERP flags, and formats that mode's display name from the
 * configured "values" list.
 */
package net.taltevan.isone.modules.price;

import net.taltevan.pigeon.adapter.StaticPigeonEngine;
import net.taltevan.pigeon.util.CommonTools;
import net.taltevan.thirdinterface.angjie.common.JointConfig;

import org.json.JSONArray;
import org.json.JSONObject;

public class SkuConfigUtil {

    /**
     * 获取商品库存模式
     *
     * @return
     * @throws Exception
     */
    public static JSONObject getProductGetInventoryModes() throws Exception {
        // Loaded by name through CommonTools with the pigeon engine's flex-object factory.
        return CommonTools.getObject("ProductGetInventoryModes",
                StaticPigeonEngine.pigeon.getFlexObjectFactory());
    }


    /**
     * 获取默认的库存同步方式
     *
     * @param isERP
     * @param thirdERP
     * @return
     * @throws Exception
     */
    public static String getDefaultInventoryMode(boolean isERP, String thirdERP) throws Exception {
        // isERP takes precedence over thirdERP.
        if (isERP) {
            return "erp";
        } else if (thirdERP != null && (thirdERP.equals("1") || thirdERP.equals("2"))) {
            // thirdERP "1" or "2" yields "erp_angjie" only while JointConfig reports inventory as
            // open; otherwise it falls back to "local".
            if (JointConfig.inventoryOpenState()) {
                return "erp_angjie";
            } else {
                return "local";
            }
        } else {
            return "local";
        }
    }

    /**
     * 获取默认的库存模式name
     *
     * @param isERP
     * @param thirdERP
     * @param inventoryModes
     * @return
     * @throws Exception
     */
    public static String getDefaultInventoryModeName(boolean isERP, String thirdERP, JSONObject inventoryModes) throws Exception {
        String mode = getDefaultInventoryMode(isERP, thirdERP);
        if (inventoryModes != null) {
            JSONArray tempInventoryModes = inventoryModes.optJSONArray("values");
            if (tempInventoryModes != null) {
                for (int i = 0; i < tempInventoryModes.length(); i++) {
                    JSONObject jMode = tempInventoryModes.optJSONObject(i);
                    String id = jMode.optString("id");
                    // Matched by id: mode "local" with an entry {id:"local", name:"X"} returns
                    // "默认(X)".
                    if (id.equals(mode)) {
                        return "默认(" + jMode.optString("name") + ")";
                    }
                }
            }
        }
        // Used when the list is missing or has no entry for the mode.
        return "默认(商城)";
    }

}
