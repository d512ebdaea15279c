/*
 * Handles sku ratios. A per-sku ratio object names a base sku ("baseSkuId") and an integer "ratio"
 * multiplier. It is used to scale amounts into base-sku units and to resolve the base sku's
 * realSkuId. A stored relation per base sku lists its child sku ids, and this is changed under a
 * pigeon-engine lock keyed by the base sku id. That lock stops concurrent add and remove calls
 * from overwriting each other's read-modify-write.
 */
package net.taltevan.isone.modules.price;

import java.util.List;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class SkuRatioUtil {

    /**
     * 根据ratio参数获取基准sku的realSkuId.
     *
     * @param jSkuRatio
     * @return
     * @throws Exception
     */
    public static String getBaseRealSkuId(JSONObject jSkuRatio) throws Exception {
        if (jSkuRatio != null) {
            String baseSkuId = jSkuRatio.optString("baseSkuId");
            if (StringUtils.isNotBlank(baseSkuId)) {
                // The base sku's product is resolved first, then its full sku list, and the base
                // sku is found by id within it. The returned value is that sku's "skuId" field, or
                // "" if any step yields nothing.
                String productId = IsoneModulesEngine.pskuService.getProductId(baseSkuId);
                List<JSONObject> skus = IsoneModulesEngine.pskuService.getAllList(productId);
                JSONObject baseSku = SkuUtil.getSkuBySkuId(skus, baseSkuId);
                if (baseSku != null) {
                    return baseSku.optString("skuId");
                }
            }
        }
        return "";
    }


    /**
     * 获取sku的ratio参数
     *
     * @param skuId
     * @return
     * @throws Exception
     */
    public static JSONObject getSkuRatio(String skuId) throws Exception {
        if (StringUtils.isBlank(skuId)) {
            return null;
        }
        return IsoneModulesEngine.pskuService.getSkuRatio(skuId);
    }

    /**
     * 获取用户真实的amount = ratio * amount
     *
     * @param skuId
     * @param amount
     * @return
     * @throws Exception
     */
    public static long getSkuAmount(String skuId, long amount) throws Exception {
        // A blank skuId or a zero amount returns 0 before any ratio lookup.
        if (StringUtils.isBlank(skuId) || amount == 0) {
            return 0;
        }
        JSONObject jRatio = getSkuRatio(skuId);
        // With no ratio stored, the amount is returned unscaled.
        if (jRatio == null || jRatio.length() <= 0) {
            return amount;
        } else {
            int ratio = getRatio(jRatio);
            // Amount 3 with ratio 12 gives 36; the int ratio is widened to long before
            // multiplying.
            return amount * ratio;
        }
    }

    /**
     * 获取用户真实的amount = ratio * amount
     *
     * @param jRatio
     * @param amount
     * @return
     * @throws Exception
     */
    public static long getSkuAmount(JSONObject jRatio, long amount) throws Exception {
        // No zero-amount shortcut is needed here, because 0 times any ratio is 0.
        if (jRatio == null || jRatio.length() == 0) {
            return amount;
        } else {
            int ratio = getRatio(jRatio);
            return amount * ratio;
        }
    }

    /**
     * 获取用户基准sku
     *
     * @param jRatio
     * @return
     * @throws Exception
     */
    public static String getBaseSkuId(JSONObject jRatio) throws Exception {
        if (jRatio == null || jRatio.length() == 0) {
            return null;
        } else {
            return jRatio.optString("baseSkuId");
        }
    }

    /**
     * 获取sku的ratio参数
     *
     * @param jRatio
     * @return
     * @throws Exception
     */
    public static int getRatio(JSONObject jRatio) throws Exception {
        if (jRatio == null || jRatio.length() == 0) {
            return 1;
        } else {
            // A missing or zero "ratio" reads as 1, so a bad field leaves amounts unchanged
            // instead of zeroing them.
            return jRatio.optInt("ratio") == 0 ? 1 : jRatio.optInt("ratio");
        }
    }

    /**
     * 根据skuID，获取基准sku的realSkuId.
     *
     * @param skuId
     * @param realSkuId
     * @return
     * @throws Exception
     */
    public static String getBaseRealSkuId(String skuId, String realSkuId) throws Exception {
        if (StringUtils.isBlank(skuId) || StringUtils.isBlank(realSkuId)) {
            // Blank inputs pass the given realSkuId through unchanged.
            return realSkuId;
        }
        JSONObject jRatio = getSkuRatio(skuId);
        if (jRatio == null) {
            return realSkuId;
        }
        // The base sku is resolved through its product with SkuUtil.getSkuById. If it is not
        // found, the caller's realSkuId is kept.
        String baseSkuId = getBaseSkuId(jRatio);
        String productId = IsoneModulesEngine.pskuService.getProductId(baseSkuId);
        JSONObject jSku = SkuUtil.getSkuById(productId, baseSkuId);
        if (jSku == null) {
            return realSkuId;
        } else {
            return jSku.optString("skuId");
        }
    }

    /**
     * 建立baseSku和其子孙skuID关系
     *
     * @param baseSkuId
     * @param skuId
     */
    public static void setBaseSkuRelation(String baseSkuId, String skuId) throws Exception {
        // Removal builds the same lock id, so adds and removes on one base sku run one at a time.
        String lockId = "UpdateBaseSkuRelationLockId_" + baseSkuId;
        try {
            // Locking happens inside try, and finally unlocks on every exit, including the early
            // return.
            StaticPigeonEngine.pigeon.getLock().Lock(lockId);
            //首先获取baseSkuId的关系
            JSONObject jRelation = IsoneModulesEngine.pskuService.getBaseSkuRatioRelation(baseSkuId);
            // The relation is created on first use with the base id and an empty children list.
            if (jRelation == null) {
                jRelation = new JSONObject();
                jRelation.put("baseSkuId", baseSkuId);
            }
            JSONArray jChildrenSkuIds = jRelation.optJSONArray("childrenSkuIds");
            if (jChildrenSkuIds == null) {
                jChildrenSkuIds = new JSONArray();
                jRelation.put("childrenSkuIds", jChildrenSkuIds);
            }
            //判定skuId在不在里面
            boolean isExist = false;
            for (int i = 0; i < jChildrenSkuIds.length(); i++) {
                String tempSkuId = jChildrenSkuIds.optString(i);
                if (tempSkuId.equals(skuId)) {
                    isExist = true;
                    break;
                }
            }
            // A sku already listed causes no save, which keeps the children list free of repeats.
            if (isExist) {
                return;
            }
            jChildrenSkuIds.put(skuId);
            IsoneModulesEngine.pskuService.saveBaseSkuRatioRelation(baseSkuId, jRelation);
        } finally {
            StaticPigeonEngine.pigeon.getLock().Unlock(lockId);
        }
    }

    /**
     * 解除baseSku和skuID的关系
     *
     * @param baseSkuId
     * @param skuId
     */
    public static void removeBaseSkuRelation(String baseSkuId, String skuId) throws Exception {
        String lockId = "UpdateBaseSkuRelationLockId_" + baseSkuId;
        try {
            StaticPigeonEngine.pigeon.getLock().Lock(lockId);
            //首先获取baseSkuId的关系
            JSONObject jRelation = IsoneModulesEngine.pskuService.getBaseSkuRatioRelation(baseSkuId);
            if (jRelation == null) {
                return;
            }
            JSONArray jChildrenSkuIds = jRelation.optJSONArray("childrenSkuIds");
            if (jChildrenSkuIds == null) {
                return;
            }
            //判定skuId在不在里面
            boolean hasRemoved = false;
            // Rebuilds the list without every occurrence of skuId.
            JSONArray jNewChildrenSkuIds = new JSONArray();
            for (int i = 0; i < jChildrenSkuIds.length(); i++) {
                String tempSkuId = jChildrenSkuIds.optString(i);
                if (tempSkuId.equals(skuId)) {
                    hasRemoved = true;
                } else {
                    jNewChildrenSkuIds.put(tempSkuId);
                }
            }
            // Nothing matched, so the stored relation is left untouched.
            if (!hasRemoved) {
                return;
            }
            // 将重新构造好的jNewChildrenSkuIds保存数据库
            jRelation.put("childrenSkuIds", jNewChildrenSkuIds);
            IsoneModulesEngine.pskuService.saveBaseSkuRatioRelation(baseSkuId, jRelation);
        } finally {
            StaticPigeonEngine.pigeon.getLock().Unlock(lockId);
        }
    }

    /**
     * 获取baseSkuId的所有相关联的SkuIds
     *
     * @param baseSkuId
     * @return
     * @throws Exception
     */
    public static JSONArray getAllBaseSkuRelativeSkuIds(String baseSkuId) throws Exception {
        // Read without the lock. It returns null when no relation exists, or when the relation has
        // no "childrenSkuIds".
        JSONObject jRelation = IsoneModulesEngine.pskuService.getBaseSkuRatioRelation(baseSkuId);
        if (jRelation == null) {
            return null;
        }
        return jRelation.optJSONArray("childrenSkuIds");
    }

}
