package net.taltevan.isone.modules.bom;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.json.JSONObject;

/**
 * Reads the bills of material of combination products: each entry names a sub product (relObjId,
 * relSkuId, relRealSkuId) and its amount in one combination.
 */
public class BomUtil {

    /**
     * The BOM entries of a combination product, in list order; empty for any other product.
     */
    public static List<JSONObject> getListByObjid(String productId) throws Exception {
        IBomService bomService = IsoneModulesEngine.bomService;
        ISortList list = bomService.getBomList(productId, IBomService.OBJTYPE_COMBINATION);
        List<SortListObject> sobjs = list.getRange(0, (int) list.getSize());
        return bomService.getListData(sobjs, false);
    }

    /**
     * The sub products of a combination product (its BOM entries).
     */
    public static List<JSONObject> getCombilations(String productId) throws Exception {
        return getListByObjid(productId);
    }

    /**
     * A product is a combination when it has BOM entries.
     */
    public static boolean isCombiProduct(String productId) throws Exception {
        return IsoneModulesEngine.bomService.getBomList(productId, IBomService.OBJTYPE_COMBINATION).getSize() > 0;
    }

    /**
     * v1 / v2, rounded half up to scale decimals.
     */
    public static double div(long v1, long v2, int scale) {
        return new BigDecimal(v1).divide(new BigDecimal(v2), scale, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    /**
     * The merchant's combination products in the column that contain the product, at most number
     * of them (all when number is negative).
     */
    public static List<JSONObject> getCBNListByProductId(String columnId, String merchantId, String productId, int number) throws Exception {
        List<String> ids = new ArrayList<String>();
        ISortList list = IsoneModulesEngine.productService.getList(merchantId, columnId);
        for (SortListObject sobj : list.getRange(0, (int) list.getSize())) {
            if (number >= 0 && ids.size() >= number) {
                break;
            }
            for (JSONObject jBom : getListByObjid(sobj.getObjid())) {
                if (productId.equals(jBom.optString("relObjId"))) {
                    ids.add(sobj.getObjid());
                    break;
                }
            }
        }
        return IsoneModulesEngine.productService.getListDataByIds(ids, false);
    }
}
