/*
 * Reads the isPerERPCode flag from an export config object; a null config or an absent key both
 * give false.
 */
package net.taltevan.isone.modules.product.productexport;

import org.json.JSONObject;

public class ExportConfig {

    //是否必须以商品ERP码作为唯一标识
    public static boolean isPerERPCode(JSONObject jConfig) throws Exception {
        if(jConfig != null){
            return jConfig.optBoolean("isPerERPCode");
        }
        return false;
    }
}
