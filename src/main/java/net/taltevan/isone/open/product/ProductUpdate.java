/*
 * Applies an open-API product update: it loads the stored product, refuses the call if the calling
 * app lacks privilege over the product's merchant, then reshapes the request before handing it to
 * ProductUpdateUtil. The request object is changed in place. Its skus are split into addSkus and
 * updateSkus, and one of two attribute strings is parsed into a dynaAttrs object keyed by
 * attribute ID, checked against the complete attribute template of the product's column. A missing
 * product returns code 101 and denied privilege returns code 102. Attribute parsing or lookup
 * errors return code 199.
 */
package net.taltevan.isone.open.product;

import net.taltevan.isone.base.dynaattr.DynaAttrUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.product.tools.ProductUpdateUtil;
import net.taltevan.isone.modules.product.tools.ProductValueUtil;
import net.taltevan.isone.open.IOpenService;
import net.taltevan.isone.open.tools.MessageHelper;
import net.taltevan.isone.openapi.app.tools.AuthAppPrivilegeHelper;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ProductUpdate implements IOpenService {
    @Override
    public JSONObject exec(JSONObject jParamInfo) throws Exception {
        String appMerchantId = jParamInfo.optString("appMerchantId");
        String productId = jParamInfo.optString("productId");
        return updateProduct(appMerchantId, productId, jParamInfo);
    }

    /**
     * Entry for internal callers: passing a null appMerchantId skips the app privilege check
     * entirely.
     */
    public static JSONObject updateProduct(String productId, JSONObject jProductInfo) throws Exception {
        return updateProduct(null, productId, jProductInfo);
    }

    public static JSONObject updateProduct(String appMerchantId, String productId, JSONObject jProductInfo) throws Exception {
        JSONObject jProduct = IsoneModulesEngine.productService.getProduct(productId);
        if (jProduct == null) {
            return MessageHelper.getMessage("101", "ID为【" + productId + "】的商品不存在");
        }

        // The calling app must be privileged for the product's own stored merchant, not for
        // anything given in the request.
        String merchantId = ProductValueUtil.getMerchantId(jProduct);
        // 检测是否有权限操作该商品
        if (appMerchantId != null && !AuthAppPrivilegeHelper.checkPrivilege(appMerchantId, merchantId)) {
            return MessageHelper.getMessage("102", "当前应用无权操作该商品");
        }

        // 更新商品
        String userId = "u_sys";
        // Every update made through this class uses the fixed system user and URL image mode when
        // calling ProductUpdateUtil.
        JSONObject jConfig = new JSONObject();
        jConfig.put("imageMode", "url");

        // Runs before and outside the try block, so an exception while grouping SKUs reaches the
        // caller instead of becoming a code 199 message.
        groupAndSetUpdateSkus(jProductInfo);
        //转换参数
        try {
            // A non-blank attributes string (IDs) wins; attributes_name (names) is parsed only
            // when attributes is blank, so a request carrying both uses the IDs. If neither is
            // set, dynaAttrs is left as the request had it.
            String attributes = jProductInfo.optString("attributes");
            if (StringUtils.isNotBlank(attributes)) {
                changeDynaAttributes(jProduct, jProductInfo);
            } else {
                changeDynaAttributesName(jProduct, jProductInfo);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Exception messages from the conversions, such as an unknown attribute or an
            // unconfigured standard value, become the text of the code 199 message.
            return MessageHelper.getMessage("199", e.getMessage());
        }
        // jProductInfo now carries addSkus, updateSkus and possibly dynaAttrs alongside the
        // caller's original fields.
        return ProductUpdateUtil.updateProduct(productId, jProductInfo, userId, jConfig);
    }

    /**
     * sku对SKU进行分组（添加和更新）
     *
     * @param jProductInfo
     * @throws Exception
     */
    private static void groupAndSetUpdateSkus(JSONObject jProductInfo) throws Exception {
        // Without a skus array nothing is added, so addSkus and updateSkus exist only when the
        // caller sent skus; an empty array yields two empty groups.
        JSONArray skus = jProductInfo.optJSONArray("skus");
        if (skus != null) {
            JSONArray addSkus = new JSONArray();
            JSONArray updateSkus = new JSONArray();
            for (int i = 0; i < skus.length(); i++) {
                JSONObject jSku = skus.optJSONObject(i);
                // optString yields an empty string for a missing skuId, so an entry without that
                // key is treated as new. Example: [{skuId:"s1"},{}] gives updateSkus
                // [{skuId:"s1"}] and addSkus [{}].
                String skuId = jSku.optString("skuId");
                // 如果skuId为空，说明商品是要新添加的SKU
                if (StringUtils.isBlank(skuId)) {
                    addSkus.put(jSku);
                } else {
                    updateSkus.put(jSku);
                }
            }
            // The original skus array stays in the request next to the two groups.
            jProductInfo.put("addSkus", addSkus);
            jProductInfo.put("updateSkus", updateSkus);
        }
    }

    /**
     * 将动态属性的属性值ID转换为对应的标准值Id或valueIds
     * 参数attributes中多个属性之间使用|分隔，属性ID与标准值Id之间使用:分隔，多个标准值Id之间使用逗号分隔
     * 例如 动态属性ID:标准值Id1,标准值Id2|动态属性ID1:标准值Id3
     *
     * @param jProduct     商品信息
     * @param jProductInfo 要更新的商品信息
     * @throws Exception
     */
    private static void changeDynaAttributes(JSONObject jProduct, JSONObject jProductInfo) throws Exception {
        String tempAttributes = jProductInfo.optString("attributes");
        if (StringUtils.isBlank(tempAttributes)) {
            return;
        }

        JSONObject jDynaAttr = new JSONObject();
        // The character class [|] makes the pipe literal rather than regex alternation. Example:
        // "c1:v1,v2|c2:v3" gives the entries "c1:v1,v2" and "c2:v3".
        String[] attributes = tempAttributes.split("[|]");
        String columnId = ProductValueUtil.getColumnId(jProduct);
        // The template is loaded once per call and every entry is resolved against it, so only
        // attributes defined for the product's column are accepted.
        JSONObject jAttrTemplate = DynaAttrUtil.getCompleteAttrTemplateByColumnId(columnId);
        for (int i = 0; i < attributes.length; i++) {
            String tempAttr = attributes[i];
            // Each entry needs a colon; without one attr[1] throws and the caller reports code
            // 199. All text after the first colon is the value, so "a:b:c" keeps "b:c".
            String[] attr = tempAttr.split(":", 2);
            String attrId = attr[0];
            String attrValue = attr[1];

            JSONObject jCompleteAttr = DynaAttrUtil.getCompleteAttr(jAttrTemplate, attrId);;
            if (jCompleteAttr == null) {
                throw new Exception("参数attributes中的属性ID为【" + attrId + "】在商品分类中不存在，请检查后再试");
            }
            // Any failed entry aborts the whole conversion by throwing, so no partial dynaAttrs is
            // written.
            JSONObject jCheckResult = checkStandardValueId(jCompleteAttr, attrId, attrValue);
            if (!jCheckResult.optString("code").equals("0")) {
                throw new Exception(jCheckResult.optString("msg"));
            }
            JSONObject jValue = jCheckResult.optJSONObject("value");
            // Keyed by attribute ID; if the same ID appears twice, JSONObject.put lets the later
            // entry replace the earlier one.
            jDynaAttr.put(attrId, jValue);
        }
        // Replaces any dynaAttrs object the caller sent.
        jProductInfo.put("dynaAttrs", jDynaAttr);
    }

    /**
     * 将动态属性的属性名称转换为对应的标准值Id或valueIds
     * 参数attributes_name中多个属性之间使用|分隔，属性名称与标准值名称之间使用:分隔，多个标准值名称之间使用逗号分隔
     * 例如 属性名称:标准值名称1,标准值名称2|属性名称1:标准值名称3
     *
     * @param jProduct     商品信息
     * @param jProductInfo 要更新的商品信息
     * @throws Exception
     */
    private static void changeDynaAttributesName(JSONObject jProduct, JSONObject jProductInfo) throws Exception {
        String tempAttributes = jProductInfo.optString("attributes_name");
        if (StringUtils.isBlank(tempAttributes)) {
            return;
        }
        JSONObject jDynaAttr = new JSONObject();
        String[] attributes = tempAttributes.split("[|]");
        String columnId = ProductValueUtil.getColumnId(jProduct);
        JSONObject jAttrTemplate = DynaAttrUtil.getCompleteAttrTemplateByColumnId(columnId);
        for (int i = 0; i < attributes.length; i++) {
            String tempAttr = attributes[i];
            // A name entry is cut at its first colon in the same way as in the ID form, so
            // "Color:Red,Blue" gives name "Color" and value "Red,Blue".
            String[] attr = tempAttr.split(":", 2);
            String attrName = attr[0];
            String attrValue = attr[1];

            // Looks the attribute up by display name within the column template; the matched
            // attribute's id, not the name, becomes the dynaAttrs key.
            JSONObject jCompleteAttr = DynaAttrUtil.getAttrByAttrName(jAttrTemplate, attrName, "0");
            if (jCompleteAttr == null) {
                throw new Exception("参数attributes_name中的属性名称为【" + attrName + "】在商品分类中不存在，请检查后再试");
            }
            JSONObject jCheckResult = checkStandardValueName(jCompleteAttr, attrName, attrValue);
            if (!jCheckResult.optString("code").equals("0")) {
                throw new Exception(jCheckResult.optString("msg"));
            }
            JSONObject jValue = jCheckResult.optJSONObject("value");
            // Two names resolving to the same attribute collapse to one key, and the later entry
            // wins.
            jDynaAttr.put(jCompleteAttr.optString("id"), jValue);
        }
        jProductInfo.put("dynaAttrs", jDynaAttr);
    }

    /**
     * 检测属性值是否存在！
     * 当标准值不为空时，属性值必须存在
     *
     * @param jCompleteAttr 属性配置信息
     * @param attrId        属性Id
     * @param attrValue     属性值
     * @return 如果标准值为空或者标准值不为空而属性值存在，那么返回正确的数据值，即code为0
     * @throws Exception
     */
    private static JSONObject checkStandardValueId(JSONObject jCompleteAttr, String attrId, String attrValue) throws Exception {
        JSONObject jResult = new JSONObject();
        // type decides how a free value is stored, while inheritedConfig.singleSelection decides
        // between the valueId and valueIds keys.
        String attrType = jCompleteAttr.optString("type");
        JSONObject inheritedConfig = jCompleteAttr.optJSONObject("inheritedConfig");
        JSONArray standardValues = jCompleteAttr.optJSONArray("standardValues");
        // When no standard values are configured, any value is accepted. Decimal attributes go
        // through Double.parseDouble, so "12.5" is stored as the number 12.5, and a non-numeric
        // value throws NumberFormatException, which the caller returns as code 199.
        if (standardValues == null || standardValues.length() == 0) {
            jResult.put("code", "0");
            JSONObject jValue = new JSONObject();
            if (attrType.equals("attrtype_decimal")) {
                jValue.put("value", Double.parseDouble(attrValue));
            } else {
                jValue.put("value", attrValue);
            }
            jResult.put("code", "0");
            jResult.put("value", jValue);
            return jResult;

        }
        String notExistValueIds = "";
        boolean isSingleSelection = false;
        if (inheritedConfig != null && inheritedConfig.optBoolean("singleSelection")) {
            isSingleSelection = true;
        }
        // Each comma-separated ID must equal the id of some standard value, and unmatched IDs are
        // collected comma-joined for the message. Example: standard ids s1,s2 with value "s1,s9"
        // give notExistValueIds "s9" and code 100.
        String[] valueIds = attrValue.split(",");
        for (int k = 0; k < valueIds.length; k++) {
            boolean isExist = false;
            String valueId = valueIds[k];
            for (int i = 0; i < standardValues.length(); i++) {
                JSONObject jValue = standardValues.optJSONObject(i);
                String id = jValue.optString("id");
                if (valueId.equals(id)) {
                    isExist = true;
                    break;
                }
            }
            if (!isExist) {
                if (notExistValueIds.length() == 0) {
                    notExistValueIds = valueId;
                } else {
                    notExistValueIds = notExistValueIds + "," + valueId;
                }
            }
        }

        if (notExistValueIds.length() == 0) {
            JSONObject jValue = new JSONObject();
            // On success the caller's string is stored unchanged, so "s1,s2" is kept as one
            // comma-joined string under valueIds, or under valueId for single selection.
            if (isSingleSelection) {
                jValue.put("valueId", attrValue);
            } else {
                jValue.put("valueIds", attrValue);
            }
            jResult.put("code", "0");
            jResult.put("value", jValue);
        } else {
            jResult.put("code", "100");
            jResult.put("msg", "参数attributes中的属性ID为【" + attrId + "】的标准值【" + notExistValueIds + "】在属性中未配置，请检查后再试");
        }
        return jResult;
    }

    /**
     * 检测属性值是否存在！
     * 当标准值不为空时，属性值必须存在
     *
     * @param jCompleteAttr 属性配置信息
     * @param attrName      属性名称
     * @param attrValue     属性值
     * @return 如果标准值为空或者标准值不为空而属性值存在，那么返回正确的数据值，即code为0
     * @throws Exception
     */
    private static JSONObject checkStandardValueName(JSONObject jCompleteAttr, String attrName, String attrValue) throws Exception {
        JSONObject jResult = new JSONObject();
        String attrType = jCompleteAttr.optString("type");
        JSONObject inheritedConfig = jCompleteAttr.optJSONObject("inheritedConfig");
        JSONArray standardValues = jCompleteAttr.optJSONArray("standardValues");
        if (standardValues == null || standardValues.length() == 0) {
            JSONObject jValue = new JSONObject();
            if (attrType.equals("attrtype_decimal")) {
                jValue.put("value", Double.parseDouble(attrValue));
            } else {
                jValue.put("value", attrValue);
            }
            jResult.put("code", "0");
            jResult.put("value", jValue);
            return jResult;

        }
        // Unlike the ID form, names are translated: valueIds collects the id of each matched name
        // in input order.
        String notExistValueNames = "";
        String valueIds = "";
        boolean isSingleSelection = false;
        if (inheritedConfig != null && inheritedConfig.optBoolean("singleSelection")) {
            isSingleSelection = true;
        }
        String[] valueNames = attrValue.split(",");
        for (int k = 0; k < valueNames.length; k++) {
            boolean isExist = false;
            String valueName = valueNames[k];
            // The first standard value with an equal name wins, and matching uses String.equals,
            // so it is exact and case-sensitive. Example: values {id a, name Red} and {id b, name
            // Blue} with input "Blue,Red" give valueIds "b,a", while "Red,Green" gives
            // notExistValueNames "Green" and code 100.
            for (int i = 0; i < standardValues.length(); i++) {
                JSONObject jValue = standardValues.optJSONObject(i);
                String id = jValue.optString("id");
                String name = jValue.optString("name");
                if (valueName.equals(name)) {
                    if (valueIds.length() == 0) {
                        valueIds = id;
                    } else {
                        valueIds = valueIds + "," + id;
                    }
                    isExist = true;
                    break;
                }
            }
            if (!isExist) {
                if (notExistValueNames.length() == 0) {
                    notExistValueNames = valueName;
                } else {
                    notExistValueNames = notExistValueNames + "," + valueName;
                }
            }
        }

        if (notExistValueNames.length() == 0) {
            JSONObject jValue = new JSONObject();
            if (isSingleSelection) {
                // Stores the translated ID string, not the names the caller sent.
                jValue.put("valueId", valueIds);
            } else {
                jValue.put("valueIds", valueIds);
            }
            jResult.put("code", "0");
            jResult.put("value", jValue);
        } else {
            jResult.put("code", "100");
            jResult.put("msg", "参数attributes_name中的属性名称为【" + attrName + "】的标准值【" + notExistValueNames + "】在属性中未配置，请检查后再试");
        }
        return jResult;
    }

}
