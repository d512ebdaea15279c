/*
 * Adds one SKU to an existing product through the open API, together with its supply, security,
 * market and member prices and its sellable stock. The public addSku checks the required request
 * fields, loads the product and checks app privilege. It then checks that the ERP code and barcode
 * are unused for the merchant. Next it either confirms that no head SKU exists yet or resolves the
 * SKU's inventory attributes and rejects a duplicate combination. It then creates the SKU, writes
 * its prices into the product's price record and sets stock, saving the product only when it
 * gained a price ID or custom standard values.
 */
package net.taltevan.isone.open.product;

import java.util.List;

import net.taltevan.isone.base.dynaattr.DynaAttrUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.price.SkuUtil;
import net.taltevan.isone.modules.product.tools.ProductCustomStandardValueUtil;
import net.taltevan.isone.modules.product.tools.ProductInfoHelper;
import net.taltevan.isone.modules.product.tools.ProductValueUtil;
import net.taltevan.isone.open.IOpenService;
import net.taltevan.isone.open.tools.MessageHelper;
import net.taltevan.isone.openapi.app.tools.AuthAppPrivilegeHelper;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 新增SKU以及对应的供货价、安全价、市场价、销售价
 * <p/>
 * 如果SKU的属性在分类中未定义，那么需要重新修改商品数据
 */
public class SkuAdd extends AbstractSkuUpdate implements IOpenService {
    @Override
    public JSONObject exec(JSONObject jParamInfo) throws Exception {
        // An empty config leaves isAddIfSamePrice false, and optString gives a non-null
        // appMerchantId, so the privilege check always runs from here.
        String appMerchantId = jParamInfo.optString("appMerchantId");
        JSONObject jConfig = new JSONObject();
        return addSku(appMerchantId, jParamInfo, jConfig);
    }

    public static JSONObject addSku(JSONObject jSkuInfo, JSONObject jConfig) {
        return addSku(null, jSkuInfo, jConfig);
    }

    /**
     * Checks run in a fixed order and the first one that fails decides the returned code. Any
     * exception becomes code 100 with its message, and if even that message cannot be built, null
     * is returned.
     */
    public static JSONObject addSku(String appMerchantId, JSONObject jSkuInfo, JSONObject jConfig) {
        try {
            String productId = jSkuInfo.optString("productId");
            if (StringUtils.isBlank(productId)) {
                return MessageHelper.getMessage("102", "商品ID为空");
            }

            // outerId is the ERP code: it becomes the new SKU's skuId and must not already map to
            // a product of this merchant.
            String realSkuId = jSkuInfo.optString("outerId");
            if (StringUtils.isBlank(realSkuId)) {
                return MessageHelper.getMessage("103", "SKU的外部ID为空");
            }

            String barcode = jSkuInfo.optString("barcode");

            String memberPrice = jSkuInfo.optString("memberPrice");
            if (StringUtils.isBlank(memberPrice)) {
                return MessageHelper.getMessage("104", "售价为空");
            }


            // isNull is true when the key is missing or holds JSON null; any present value, even
            // 0, passes here and is read with optInt further down.
            if (jSkuInfo.isNull("sellableCount")) {
                return MessageHelper.getMessage("105", "可卖数为空");
            }

            JSONObject jProduct = IsoneModulesEngine.productService.getProduct(productId);
            if (jProduct == null) {
                return MessageHelper.getMessage("106", "商品不存在");
            }

            String merchantId = ProductValueUtil.getMerchantId(jProduct);
            // 检测是否有权限操作该商品
            if (appMerchantId != null && !AuthAppPrivilegeHelper.checkPrivilege(appMerchantId, merchantId)) {
                return MessageHelper.getMessage("107", "当前应用无权操作该商品");
            }

            // 检测ERP编码是否存在
            String relProductId = IsoneModulesEngine.code2ProductService.getProductIdByRealSkuId(merchantId, realSkuId);
            if (StringUtils.isNotBlank(relProductId)) {
                return MessageHelper.getMessage("108", "ERP编码为【" + realSkuId + "】的商品已经存在，对应的商品ID为【" + relProductId + "】");
            }
            // 检测条形码是否存在
            if (StringUtils.isNotBlank(barcode)) {
                relProductId = IsoneModulesEngine.code2ProductService.getProductIdByBarcode(merchantId, barcode);
                if (StringUtils.isNotBlank(relProductId)) {
                    return MessageHelper.getMessage("109", "条形码为【" + barcode + "】的商品已经存在");
                }
            }

            String priceId = ProductValueUtil.getPriceId(jProduct);
            String columnId = ProductValueUtil.getColumnId(jProduct);
            // A head SKU takes no inventory attributes, and a product may hold only one; jAttr
            // stays null for it.
            boolean isHead = jSkuInfo.optBoolean("isHead");
            boolean isUpdated = false;
            //开始检测
            List<JSONObject> skus = IsoneModulesEngine.pskuService.getAllList(productId);
            JSONObject jAttr = null;
            if (isHead) {
                JSONObject jHeadSku = SkuUtil.getHeadSku(skus);
                if (jHeadSku != null) {
                    return MessageHelper.getMessage("110", "默认SKU已经存在");
                }
            } else {
                JSONObject jAttrTemplate = DynaAttrUtil.getCompleteAttrTemplateByColumnId(columnId);
                JSONArray jTemplateInventories = DynaAttrUtil.getInventoryProperties(jAttrTemplate);
                // A column template without inventory attributes leaves a product with only its
                // head SKU, so any non-head SKU is refused with code 115.
                if (jTemplateInventories.length() == 0) {
                    return MessageHelper.getMessage("115", "ID为【" + columnId + "】的商品分类不存在库存属性，因此商品不允许存在多个SKU");
                }
                String attrs = jSkuInfo.optString("attrs");
                String name_attrs = jSkuInfo.optString("name_attrs");
                // attrs (IDs) takes precedence over name_attrs, and its comma-split count must
                // equal the number of inventory attributes: with three of them, "a,b" gives code
                // 112. String.split drops trailing empty parts, so "a,b," also counts as two.
                if (StringUtils.isNotBlank(attrs)) {
                    String[] attrValues = attrs.split("[,]");
                    if (attrValues.length != jTemplateInventories.length()) {
                        return MessageHelper.getMessage("112", "SKU对应的库存属性数量不匹配");
                    }
                    jAttr = changeAttrsToJSONObject(attrs);
                    JSONObject sku = SkuUtil.getSku(skus,jAttr);
                    if (sku != null){
                        return MessageHelper.getMessage("113", "相同的库存属性已经存在");
                    }
                }else if(StringUtils.isNotBlank(name_attrs)){
                    JSONObject jProductCustomStandardValues = ProductCustomStandardValueUtil.getCustomStandardValue(jProduct);
                    // The names become an attrs object written back into the request, so
                    // autoAddCustomStandardValues and ProductInfoHelper work on the resolved form;
                    // when custom standard values are added to jProduct, the product is marked for
                    // saving.
                    JSONObject jTempAttr = changeNameAttrsToJSONObject(jAttrTemplate,jProductCustomStandardValues,jSkuInfo,name_attrs);
                    jSkuInfo.put("attrs",jTempAttr);
                    boolean isAdded = ProductCustomStandardValueUtil.autoAddCustomStandardValues(jProduct, jSkuInfo);
                    if (isAdded) {
                        isUpdated = true;
                    }
                    jAttr = ProductInfoHelper.SkuInfo.getAttrs(jSkuInfo);
                    JSONObject sku = SkuUtil.getSku(skus,jAttr);
                    // Returning code 113 here skips the product save further down, even if custom
                    // values were just added to jProduct in memory.
                    if (sku != null){
                        return MessageHelper.getMessage("113", "相同的库存属性已经存在，对应的ERP编码为【" + sku.optString("skuId") + "】");
                    }
                } else {
                    return MessageHelper.getMessage("111", "SKU对应的库存属性为空");
                }
            }

            // A product without a price record ID gets a new one now, stored on jProduct so that
            // the save at the end keeps the link.
            if (StringUtils.isBlank(priceId)) {
                priceId = IsoneModulesEngine.priceService.getNewId();
                jProduct.put("priceId", priceId);
                isUpdated = true;
            }

            // 添加SKU
            String userId = "u_sys";
            // The SKU is created first because the ID it receives keys the price entries and the
            // stock call; the product save comes last.
            String skuId = addSku(productId, realSkuId, barcode, jAttr, isHead);
            addSkuPrice(merchantId, productId, priceId, skuId, jSkuInfo, jConfig, userId);
            // 设置库存
            int sellableCount = jSkuInfo.optInt("sellableCount");
            if (sellableCount > 0) {
                IsoneModulesEngine.pskuService.setSellableCount(productId, skuId, sellableCount);
            }

            if (isUpdated) {
                // Saves the whole product JSON as content under the product's id, covering the new
                // price ID and any added custom standard values.
                IsoneModulesEngine.productService.getPigeon().getFlexObjectFactory()
                        .saveContent(jProduct.optString("id"), jProduct.toString());
            }

            JSONObject jResult = new JSONObject();
            jResult.put("code", "0");
            jResult.put("productId", productId);
            jResult.put("skuId", skuId);
            jResult.put("outerId", realSkuId);
            jResult.put("msg", "添加成功");
            return jResult;
        } catch (Exception e) {
            e.printStackTrace();
            try {
                return MessageHelper.getMessage("100", "SKU添加失败，原因是" + e.getMessage());
            } catch (Exception e1) {
                return null;
            }
        }
    }

    /**
     * 新增SKU
     *
     * @param productId 商品ID
     * @param realSkuId ERP编码
     * @param barcode   条形码
     * @param attrs     SKU属性
     * @param isHead    是否是默认SKU
     * @return SKU的ID
     * @throws Exception
     */
    private static String addSku(String productId, String realSkuId, String barcode, JSONObject attrs, boolean isHead) throws Exception {
        // inheritDefault, isShow and inventoryMode are the same for every SKU added here; only the
        // ERP code, barcode, attributes and head flag come from the request.
        JSONObject jSku = new JSONObject();
        jSku.put("inheritDefault", "1");
        jSku.put("isShow", "1");
        jSku.put("inventoryMode", "default");
        jSku.put("isHead", isHead);
        if (StringUtils.isNotBlank(realSkuId)) {
            jSku.put("skuId", realSkuId);
        }
        if (StringUtils.isNotBlank(barcode)) {
            jSku.put("barcode", barcode);
        }
        if (attrs != null) {
            jSku.put("attrs", attrs);
        }
        // Returns the ID assigned by the SKU service, which addSkuPrice and the stock call then
        // use.
        return IsoneModulesEngine.pskuService.addSku(productId, jSku);
    }


    /**
     * 添加SKU价格
     *
     * @param merchantId 商户ID
     * @param productId  商品ID
     * @param priceId    价格ID
     * @param skuId      SKUID
     * @param jSkuInfo   SKU信息
     * @param jConfig    配置信息
     * @param userId     用户ID
     * @throws Exception
     */
    private static void addSkuPrice(String merchantId, String productId, String priceId, String skuId, JSONObject jSkuInfo, JSONObject jConfig, String userId) throws Exception {
        // The one caller in this class passes the non-null request object, so this guard does not
        // trigger from there.
        if (jSkuInfo == null) {
            return;
        }
        String supplyPrice = ProductInfoHelper.getSupplyPrice(jSkuInfo);
        String securityPrice = ProductInfoHelper.getSecurityPrice(jSkuInfo);
        String marketPrice = ProductInfoHelper.getMarketPrice(jSkuInfo);
        String memberPrice = ProductInfoHelper.getMemberPrice(jSkuInfo);
        boolean isAddIfSamePrice = jConfig.optBoolean("isAddIfSamePrice");
        // 查看当前商品下是否有价格，如果有，那么判断SKU中的标准价格与之是否有差异，如果有差异，那么添加新的SKU价格
        JSONObject jPrice = IsoneModulesEngine.priceService.getPrice(priceId);
        String headSkuId = null;
        boolean isAddPrice = false;
        boolean isAdded = false;
        // When isAddIfSamePrice is false, the head SKU's id is looked up so that checkPriceValue
        // can compare against it; when it is true, headSkuId stays null.
        if (!isAddIfSamePrice) {
            List<JSONObject> skus = IsoneModulesEngine.pskuService.getAllList(productId);
            JSONObject headSku = SkuUtil.getHeadSku(skus);
            if (headSku != null) {
                headSkuId = headSku.optString("id");
            }
        }

        // With no stored price record, a new one is built in memory with its id, product and
        // merchant, and isAddPrice then picks addPrice over updatePrice when saving.
        if (jPrice == null) {
            // 如果商品中不存在价格，那么添加新的价格以及SKU对应的价格
            jPrice = new JSONObject();
            jPrice.put("id", priceId);
            jPrice.put("productId", productId);
            jPrice.put("merchantId", merchantId);
            isAddPrice = true;
        }


        // Each of the four prices is written only when checkPriceValue allows it. isAdded is
        // passed through setPriceValue so that any single write marks the record for saving.
        boolean checkSupplyPrice = checkPriceValue(jPrice, headSkuId, "supplyPrice", supplyPrice, isAddIfSamePrice);
        if (checkSupplyPrice) {
            isAdded = setPriceValue(isAdded, jPrice, skuId, "entitytype_other", "entity_supplyPrice", "N", supplyPrice);
        }

        boolean checkSecurityPrice = checkPriceValue(jPrice, headSkuId, "securityPrice", securityPrice, isAddIfSamePrice);
        if (checkSecurityPrice) {
            isAdded = setPriceValue(isAdded, jPrice, skuId, "entitytype_other", "entity_securitySellPrice", "N", securityPrice);
        }

        boolean checkMarketPrice = checkPriceValue(jPrice, headSkuId, "marketPrice", marketPrice, isAddIfSamePrice);
        if (checkMarketPrice) {
            isAdded = setPriceValue(isAdded, jPrice, skuId, "entitytype_other", "entity_marketPrice", "N", marketPrice);
        }

        boolean checkMemberPrice = checkPriceValue(jPrice, headSkuId, "memberPrice", memberPrice, isAddIfSamePrice);
        if (checkMemberPrice) {
            // The member price is the only one written as a user-group entity with flag Y; the
            // other three use entitytype_other with flag N.
            isAdded = setPriceValue(isAdded, jPrice, skuId, "entitytype_usergroup", "c_101", "Y", memberPrice);
        }

        // When no price was written, nothing is persisted, not even a newly built record.
        if (isAdded) {
            if (isAddPrice) {
                IsoneModulesEngine.priceService.addPrice(jPrice, userId, merchantId, false);
            } else {
                IsoneModulesEngine.priceService.updatePrice(priceId, jPrice, userId, merchantId, false);
            }
        }
    }
}
