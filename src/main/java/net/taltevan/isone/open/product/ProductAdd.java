/*
 * Handles an open-platform request to create a product. It decides which merchant the product
 * belongs to, checks that merchant and the app's right to it, and then reshapes the payload in
 * place before passing it to ProductAddUtil. The payload JSONObject is shared state that every
 * step changes: skus becomes a JSONArray, each SKU gets realSkuId and a parsed attrs object, and
 * attributes or attributes_name become dynaAttrs. Order matters, because the SKU checks read skus
 * as an array and the attribute conversions need the category template taken from the payload.
 * Validation failures return a coded MessageHelper message, and exceptions thrown while converting
 * attributes are caught and returned as code 199.
 */
package net.taltevan.isone.open.product;

import net.taltevan.isone.base.dynaattr.DynaAttrUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.product.tools.ProductAddUtil;
import net.taltevan.isone.modules.product.tools.ProductInfoHelper;
import net.taltevan.isone.modules.product.tools.ProductValueUtil;
import net.taltevan.isone.open.IOpenService;
import net.taltevan.isone.open.tools.MessageHelper;
import net.taltevan.isone.openapi.app.tools.AuthAppPrivilegeHelper;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ProductAdd extends ProductCommon implements IOpenService {


    public JSONObject exec(JSONObject jParamInfo) throws Exception {

        String appMerchantId = jParamInfo.optString("appMerchantId");

        // Apps whose merchant id is head_merchant or starts with og_ keep the merchantId sent in
        // the request. Any other app has merchantId overwritten with its own id, so it can only
        // add products to itself.
        if (!appMerchantId.equals("head_merchant") && !appMerchantId.startsWith("og_")) {
            jParamInfo.put("merchantId", appMerchantId);
        }

        // appMerchantId comes from optString, so it is never null here and the privilege check in
        // addProduct always runs for this entry point.
        return addProduct(appMerchantId, jParamInfo);

    }

    public static JSONObject addProduct(JSONObject jProductInfo) throws Exception {
        // A null app id skips the app privilege check; the merchant checks below still apply.
        return addProduct(null, jProductInfo);
    }

    public static JSONObject addProduct(String appMerchantId, JSONObject jProductInfo) throws Exception {
        // Products are always added under this fixed system user id, whoever makes the request.
        String userId = "u_sys";

        // Options passed through to ProductAddUtil; publishState is added below only when the
        // request supplies one.
        JSONObject jConfig = new JSONObject();
        jConfig.put("isDoAddNewAsBrandNotExist", false);
        jConfig.put("isSetOtherBrandAsBrandNotExist", true);
        jConfig.put("isAddStandardValueWhenNotExist", true);
        jConfig.put("isAddIfSamePrice", false);
        jConfig.put("isAutoAdd2Erp", true);
        //图片模式为bytes
        jConfig.put("imageMode", "bytes");

        String merchantId = jProductInfo.optString("merchantId");
        if (StringUtils.isBlank(merchantId)) {
            return MessageHelper.getMessage("150", "merchantId参数为空");
        }

        // Even an app that may choose its merchant cannot target the platform id itself.
        if (merchantId.equals("head_merchant")) {
            return MessageHelper.getMessage("151", "merchantId参数不能是平台ID");
        }

        if (appMerchantId != null && !AuthAppPrivilegeHelper.checkPrivilege(appMerchantId, merchantId)) {
            return MessageHelper.getMessage("152", "当前应用无权添加商品到ID为【" + merchantId + "】的商家上");
        }

        JSONObject jMerchant = IsoneModulesEngine.merchantService.getMerchant(merchantId);
        if (jMerchant == null) {
            return MessageHelper.getMessage("153", "ID为【" + merchantId + "】的商家不存在");
        }

        // Any non-blank value other than 1 becomes 0, so "2" or "yes" is stored as 0. A blank
        // value leaves publishState out of the config entirely.
        String publishState = jProductInfo.optString("publishState");
        if (StringUtils.isNotBlank(publishState)) {
            if (!publishState.equals("1")) {
                publishState = "0";
            }
            jConfig.put("publishState", publishState);
        }

        // Must run before the SKU checks, which read skus with optJSONArray and would find no SKUs
        // while it is still a string.
        changeSkus(jProductInfo);

        JSONObject jCheckResult = checkHeadSku(jProductInfo);
        if (!jCheckResult.optString("code").equals("0")) {
            return MessageHelper.getMessage("154", jCheckResult.optString("msg"));
        }

        JSONObject jCheckOtherResult = checkOtherSku(jProductInfo);
        if (!jCheckOtherResult.optString("code").equals("0")) {
            return MessageHelper.getMessage("155", jCheckOtherResult.optString("msg"));
        }
        // Runs only after both SKU checks pass, so SKU attrs are converted only for payloads that
        // go on to be added.
        changeAttrs(jProductInfo);        //先转换商品SKU的属性

        try {
            //然后将attributes或attributes_name中的属性标准值，转成dynaAttrs
            String attributes = jProductInfo.optString("attributes");

            // attributes takes precedence and attributes_name is used only when attributes is
            // blank. When both are blank, dynaAttrs is not set.
            if (StringUtils.isNotBlank(attributes)) {
                changeDynaAttributes(jProductInfo);

            } else {
                changeDynaAttributesName(jProductInfo);
            }
        } catch (Exception e) {
            // An unknown attribute, an unconfigured standard value, an entry without a colon or a
            // non-numeric decimal value all end up here as code 199, carrying the exception
            // message.
            e.printStackTrace();
            return MessageHelper.getMessage("199", e.getMessage());
        }

        //设置同款属性信息
        ProductInfoHelper.setSameStylePropertyInfo(jProductInfo, jProductInfo.optString("sameStyleAttr"));


        return ProductAddUtil.addProduct(jProductInfo, merchantId, userId, jConfig);


    }

    //skus可能是字符串，这里统一转为JSONArray
    private static void changeSkus(JSONObject jProductInfo) throws Exception {
        // optJSONArray returns null when skus is a string. A non-blank string is parsed and
        // written back; malformed JSON throws out of addProduct uncaught.
        JSONArray skus = jProductInfo.optJSONArray("skus");
        if (skus == null) {
            String s = jProductInfo.optString("skus");
            if (StringUtils.isNotBlank(s)) {
                skus = new JSONArray(s);
                jProductInfo.put("skus", skus);
            }
        }

    }


    //将每个SKU中的attrs或name_attrs转成JSON对象，放到attrs下
    private static void changeAttrs(JSONObject jProductInfo) throws Exception {
        JSONArray skus = jProductInfo.optJSONArray("skus");
        if (skus != null) {

            // The category template is fetched once and shared by every SKU's name_attrs
            // conversion.
            String columnId = ProductValueUtil.getColumnId(jProductInfo);

            JSONObject jAttrTemplate = DynaAttrUtil.getCompleteAttrTemplateByColumnId(columnId);

            for (int i = 0; i < skus.length(); i++) {
                JSONObject jSku = skus.optJSONObject(i);
                // Each SKU's outerId is copied to realSkuId, which is blank when the SKU has no
                // outerId.
                jSku.put("realSkuId", jSku.optString("outerId"));
                String attrs = jSku.optString("attrs");
                String name_attrs = jSku.optString("name_attrs");
                // attrs wins over name_attrs. With neither present, the SKU keeps its original
                // attrs value.
                if (StringUtils.isNotBlank(attrs)) {
                    JSONObject jAttrs = changeAttrsToJSONObject(attrs);
                    jSku.put("attrs", jAttrs);
                } else if (StringUtils.isNotBlank(name_attrs)) {
                    JSONObject jAttrs = changeNameAttrsToJSONObject(jAttrTemplate, null, jSku, name_attrs);
                    jSku.put("attrs", jAttrs);
                }
            }
        }
    }


    /**
     * Only the first SKU with isHead true counts. A missing skus array or no head SKU fails with
     * 101.
     */
    private static JSONObject checkHeadSku(JSONObject jProductInfo) throws Exception {
        JSONObject jHeadSku = null;
        JSONArray skus = jProductInfo.optJSONArray("skus");
        if (skus != null) {

            for (int i = 0; i < skus.length(); i++) {
                JSONObject jSku = skus.optJSONObject(i);
                boolean isHead = jSku.optBoolean("isHead");
                if (isHead) {
                    jHeadSku = jSku;
                    break;
                }
            }

        }

        if (jHeadSku == null) {
            return MessageHelper.getMessage("101", "默认SKU为空");
        }

        String memberPrice = jHeadSku.optString("memberPrice");
        // A blank memberPrice on the head SKU fails unless the payload sets isPriceCanNull to
        // true. Prices of the other SKUs are not checked here.
        if (!jProductInfo.optBoolean("isPriceCanNull") && StringUtils.isBlank(memberPrice)) {
            return MessageHelper.getMessage("103", "默认SKU的售价为空");
        }

        return MessageHelper.getMessage("0", "OK");
    }

    private static JSONObject checkOtherSku(JSONObject jProductInfo) throws Exception {

        JSONArray skus = jProductInfo.optJSONArray("skus");
        // A single SKU passes without a lookup. Two or more require the category template to
        // define at least one inventory property; otherwise the result is code 11.
        if (skus != null && skus.length() > 1) {

            String columnId = ProductValueUtil.getColumnId(jProductInfo);

            JSONObject jAttrTemplate = DynaAttrUtil.getCompleteAttrTemplateByColumnId(columnId);

            JSONArray jTemplateInventories = DynaAttrUtil.getInventoryProperties(jAttrTemplate);
            if (jTemplateInventories.length() == 0) {
                return MessageHelper.getMessage("11", "ID为【" + columnId + "】的商品分类不存在库存属性，因此商品不允许存在多个SKU");
            }
        }

        return MessageHelper.getMessage("0", "OK");
    }

    //校验attributes参数中的属性标准值ID，然后放到商品的dynaAttrs下
    private static void changeDynaAttributes(JSONObject jProductInfo) throws Exception {
        //"attributes":"s_7:v_27|s_1:v_4|s_2:1000001,v_19",
        //说明：attributes属性中的标准值，应该是属性中设置的标准值的ID
        String tempAttributes = jProductInfo.optString("attributes");
        if (StringUtils.isBlank(tempAttributes)) {
            return;
        }
        JSONObject jDynaAttr = new JSONObject();

        // Entries are separated by |, and split with limit 2 keeps any later colons in the value.
        // For example, s_2:1000001,v_19 gives attrId s_2 and value 1000001,v_19. An entry without
        // a colon throws ArrayIndexOutOfBoundsException on attr[1].
        String[] attributes = tempAttributes.split("[|]");
        String columnId = ProductValueUtil.getColumnId(jProductInfo);
        JSONObject jAttrTemplate = DynaAttrUtil.getCompleteAttrTemplateByColumnId(columnId);

        for (int i = 0; i < attributes.length; i++) {
            String tempAttr = attributes[i];
            String[] attr = tempAttr.split(":", 2);
            String attrId = attr[0];
            String attrValue = attr[1];

            // An id missing from the category template aborts the whole conversion by throwing, so
            // dynaAttrs is never partly written.
            JSONObject jCompleteAttr = DynaAttrUtil.getCompleteAttr(jAttrTemplate, attrId);
            if (jCompleteAttr == null) {
                throw new Exception("参数attributes中的属性ID为【" + attrId + "】在商品分类中不存在，" +
                        "请检查后再试");
            }

            JSONObject jCheckResult = checkStandardValueId(jCompleteAttr, attrId, attrValue);
            if (!jCheckResult.optString("code").equals("0")) {
                throw new Exception(jCheckResult.optString("msg"));
            }

            JSONObject jValue = jCheckResult.optJSONObject("value");
            // Keyed by attrId, so a repeated id keeps only its last value.
            jDynaAttr.put(attrId, jValue);

        }

        // Replaces any dynaAttrs already present on the payload.
        jProductInfo.put("dynaAttrs", jDynaAttr);
    }

    //修改attributes_name参数中的属性标准值为属性标准值ID，然后放到商品的dynaAttrs下
    private static void changeDynaAttributesName(JSONObject jProductInfo) throws Exception {
        //"attributes_name":"牌子:蓝月亮|形状:方型|功效:去污|功效:除菌",
        String tempAttributes = jProductInfo.optString("attributes_name");
        if (StringUtils.isBlank(tempAttributes)) {
            return;
        }
        JSONObject jDynaAttr = new JSONObject();

        // Parsed the same way as attributes: entries split on |, then split once on the first
        // colon into a name and a value.
        String[] attributes = tempAttributes.split("[|]");
        String columnId = ProductValueUtil.getColumnId(jProductInfo);
        JSONObject jAttrTemplate = DynaAttrUtil.getCompleteAttrTemplateByColumnId(columnId);

        for (int i = 0; i < attributes.length; i++) {
            String tempAttr = attributes[i];
            String[] attr = tempAttr.split(":", 2);
            String attrName = attr[0];
            String attrValue = attr[1];

            // The name is resolved through the category template, and the result is stored under
            // the attribute's id rather than its name.
            JSONObject jCompleteAttr = DynaAttrUtil.getAttrByAttrName(jAttrTemplate, attrName, "0");
            if (jCompleteAttr == null) {
                throw new Exception("参数attributes_name中的属性名称为【" + attrName + "】在商品分类中不存在，" +
                        "请检查后再试");
            }

            JSONObject jCheckResult = checkStandardValueName(jCompleteAttr, attrName, attrValue);
            if (!jCheckResult.optString("code").equals("0")) {
                throw new Exception(jCheckResult.optString("msg"));
            }

            JSONObject jValue = jCheckResult.optJSONObject("value");
            // Because the key is the id, a name listed twice, as in the example above, leaves only
            // its last entry.
            jDynaAttr.put(jCompleteAttr.optString("id"), jValue);

        }

        jProductInfo.put("dynaAttrs", jDynaAttr);
    }

    //判断attrValue中的标准值ID，在属性中是否存在
    private static JSONObject checkStandardValueId(JSONObject jCompleteAttr, String attrId, String attrValue) throws Exception {
        // Returns code 0 with a value object, or code 100 with a msg listing the unknown ids;
        // changeDynaAttributes throws on any code other than 0.
        JSONObject jResult = new JSONObject();

        String attrType = jCompleteAttr.optString("type");
        JSONObject inheritedConfig = jCompleteAttr.optJSONObject("inheritedConfig");

        JSONArray standardValues = jCompleteAttr.optJSONArray("standardValues");
        // Attributes without standard values accept free input. Decimal types go through
        // Double.parseDouble, which throws on non-numeric text; other types are stored as the raw
        // string.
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
        // singleSelection only chooses the output key, valueId versus valueIds.
        if (inheritedConfig != null && inheritedConfig.optBoolean("singleSelection")) {
            isSingleSelection = true;
        }
        // Each comma-separated id must equal the id of some standard value. For example, v_19,v_99
        // against ids v_19 and v_27 records v_99 as missing.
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
                    notExistValueIds += "," + valueId;
                }
            }

        }

        // On success the original attrValue string is stored unchanged as the id list.
        if (notExistValueIds.length() == 0) {
            JSONObject jValue = new JSONObject();
            if (isSingleSelection) {
                jValue.put("valueId", attrValue);
            } else {
                jValue.put("valueIds", attrValue);
            }

            jResult.put("code", "0");
            jResult.put("value", jValue);
        } else {
            jResult.put("code", "100");
            jResult.put("msg", "参数attributes中的属性ID为【" + attrId + "】的标准值【"
                    + notExistValueIds + "】在属性中未配置，请检查后再试");

        }
        return jResult;
    }

    //判断attrValue中的标准值名称，在属性中是否存在，如果存在，则返回标准值ID
    private static JSONObject checkStandardValueName(JSONObject jCompleteAttr, String attrName, String attrValue) throws Exception {
        // Same contract as checkStandardValueId, except that the values are names and are
        // translated to standard value ids.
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

        String notExistValueNames = "";
        String valueIds = "";
        boolean isSingleSelection = false;
        if (inheritedConfig != null && inheritedConfig.optBoolean("singleSelection")) {
            isSingleSelection = true;
        }
        // Each name maps to the id of the first standard value with exactly that name, and the ids
        // are joined in input order. For example, red,blue against {id v_1, name blue} and {id
        // v_2, name red} gives v_2,v_1. Names are compared exactly, without trimming.
        String[] valueNames = attrValue.split(",");
        for (int k = 0; k < valueNames.length; k++) {

            boolean isExist = false;
            String valueName = valueNames[k];

            for (int i = 0; i < standardValues.length(); i++) {
                JSONObject jValue = standardValues.optJSONObject(i);
                String id = jValue.optString("id");
                String name = jValue.optString("name");

                if (valueName.equals(name)) {
                    if (valueIds.length() == 0) {
                        valueIds = id;
                    } else {
                        valueIds += "," + id;
                    }
                    isExist = true;
                    break;
                }
            }

            if (!isExist) {
                if (notExistValueNames.length() == 0) {
                    notExistValueNames = valueName;
                } else {
                    notExistValueNames += "," + valueName;
                }
            }

        }

        // The stored value holds the translated ids, so dynaAttrs has the same shape as when the
        // attributes parameter is used.
        if (notExistValueNames.length() == 0) {
            JSONObject jValue = new JSONObject();
            if (isSingleSelection) {
                jValue.put("valueId", valueIds);
            } else {
                jValue.put("valueIds", valueIds);
            }

            jResult.put("code", "0");
            jResult.put("value", jValue);
        } else {
            jResult.put("code", "100");
            jResult.put("msg", "参数attributes_name中的属性名称为【" + attrName + "】的标准值【"
                    + notExistValueNames + "】在属性中未配置，请检查后再试");

        }
        return jResult;
    }


}
