package net.taltevan.isone.modules.businessruleEx.plan;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import net.taltevan.isone.base.dynaattr.DynaAttrUtil;
import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneProductEngine;
import net.taltevan.isone.modules.bom.BomUtil;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.BuyItem;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.PresentRecord;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.ReadableAttribute;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.RuleResultKeeper;
import net.taltevan.isone.modules.filemanagement.ImageRelatedFileUtil;
import net.taltevan.isone.modules.freegroup.tools.FreeGroupUtil;
import net.taltevan.isone.modules.freegroup.tools.FreeGroupValueUtil;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.isone.modules.price.ProductPriceUtil;
import net.taltevan.isone.modules.price.SkuUtil;
import net.taltevan.isone.modules.product.ProductUtil;
import net.taltevan.isone.modules.shoppingcart.ShoppingCartUtil;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BusinessRuleUtil {

    /**
     * Copies the user's chosen presents, low-price presents, chosen rules, denied rules and chosen
     * order rule from the cart JSON into the keeper. A missing array leaves that keeper list
     * unchanged, and duplicates are kept.
     */
    private static void restoreUserSelection(JSONObject jCartOrItem, RuleResultKeeper keeper) throws JSONException {
        JSONArray jPresents = jCartOrItem.optJSONArray("userSelectedPresents");
        if (jPresents != null) {
            List<PresentRecord> userSelectedPresents = new ArrayList<PresentRecord>();
            for (int i = 0; i < jPresents.length(); i++) {
                JSONObject jPresent = jPresents.optJSONObject(i);
                if (jPresent != null) {
                    PresentRecord presentRecord = new PresentRecord();
                    presentRecord.setProductId(jPresent.optString("productId"));
                    presentRecord.setRuleId(jPresent.optString("ruleId"));
                    presentRecord.setSkuId(jPresent.optString("skuId"));
                    long number = jPresent.optLong("number");
                    // optLong returns 0 when "number" is missing or not numeric, so such presents
                    // count as one.
                    if (number == 0) {
                        number = 1;
                    }
                    presentRecord.setNumber(new BigDecimal(number));
                    userSelectedPresents.add(presentRecord);
                }
            }
            keeper.setUserSelectedPresents(userSelectedPresents);
        }

        jPresents = jCartOrItem.optJSONArray("userSelectedLowPricePresents");
        if (jPresents != null) {
            List<PresentRecord> userSelectedLowPricePresents = new ArrayList<PresentRecord>();
            for (int i = 0; i < jPresents.length(); i++) {
                JSONObject jPresent = jPresents.optJSONObject(i);
                if (jPresent != null) {
                    PresentRecord presentRecord = new PresentRecord();
                    presentRecord.setProductId(jPresent.optString("productId"));
                    presentRecord.setRuleId(jPresent.optString("ruleId"));
                    presentRecord.setSkuId(jPresent.optString("skuId"));
                    long number = jPresent.optLong("number");
                    if (number == 0) {
                        number = 1;
                    }
                    presentRecord.setNumber(new BigDecimal(number));
                    userSelectedLowPricePresents.add(presentRecord);
                }
            }
            keeper.setUserSelectedLowPricePresents(userSelectedLowPricePresents);
        }

        JSONArray jUserSelectedRuleIds = jCartOrItem.optJSONArray("userSelectedRules");
        if (jUserSelectedRuleIds != null) {
            List<String> ruleIds = new ArrayList<String>(jUserSelectedRuleIds.length());
            for (int i = 0; i < jUserSelectedRuleIds.length(); i++) {
                String ruleId = jUserSelectedRuleIds.optString(i);
                ruleIds.add(ruleId);
            }
            keeper.setUserSelectedRuleIds(ruleIds);
        }

        JSONArray jUserDeniedRuleIds = jCartOrItem.optJSONArray("userDeniedRules");
        if (jUserDeniedRuleIds != null) {
            List<String> ruleIds = new ArrayList<String>(jUserDeniedRuleIds.length());
            for (int i = 0; i < jUserDeniedRuleIds.length(); i++) {
                String ruleId = jUserDeniedRuleIds.optString(i);
                ruleIds.add(ruleId);
            }
            keeper.setUserDeniedRuleIds(ruleIds);
        }

        // optString returns "" when the key is absent, so the keeper's order rule id is always
        // overwritten, with "" if nothing was chosen.
        String selectedOrderRuleId = jCartOrItem.optString("selectedOrderRuleId");
        keeper.setSelectedOrderRuleId(selectedOrderRuleId);
    }

    /**
     * Builds one sub-item per BOM entry of a combination product, with prices, weight, volume and,
     * when bomsAttrs has an entry for that product, its attributes. Non-combination items are left
     * unchanged.
     */
    private static void loadCombiSubProducts(BuyItem item) throws Exception {
        if (!item.isCombiProduct()) {
            return;
        }
        List<JSONObject> jSubBoms = BomUtil.getListByObjid(item.getProductId());

        List<String> ids = new ArrayList<String>();
        for (int j = 0; j < jSubBoms.size(); j++) {
            JSONObject jSubBom = jSubBoms.get(j);
            ids.add(jSubBom.optString("relObjId"));
        }

        long bomRealPayPrice = ProductPriceUtil.getRealPayPrice(item.getBuyUserId(), item.getMerchantId(), item.getProductId(), item.getSkuId());
        // This must run before the loop below, which reads each BOM entry's unitPrice.
        BomUtil.calcAndSetBomItemsUnitPrice(item.getBuyUserId(), jSubBoms, bomRealPayPrice);

        List<JSONObject> jSubProducts = IsoneModulesEngine.productService.getListDataByIds(ids, true);
        ImageRelatedFileUtil.getProductsFirstRelatedSizeImageFullPath(jSubProducts, "40X40", "/upload/nopic_40.gif");

        List<BuyItem> subItems = new ArrayList<BuyItem>();
        for (int j = 0; j < jSubBoms.size(); j++) {
            JSONObject jSubBom = jSubBoms.get(j);
            // Sub-products are paired with BOM entries by index, so this relies on
            // getListDataByIds returning products in the same order and count as ids.
            JSONObject jSubProduct = jSubProducts.get(j);

            BuyItem subItem = new BuyItem();

            subItem.setProductName(jSubProduct.optString("name"));
            subItem.setProductVersionId(jSubProduct.optString("_v"));
            subItem.setBrandId(jSubProduct.optString("brandColumnId"));
            subItem.setColumnId(jSubProduct.optString("columnId"));
            subItem.setProductId(jSubBom.optString("relObjId"));
            subItem.setSkuId(jSubBom.optString("relSkuId"));
            subItem.setRealSkuId(jSubBom.optString("relRealSkuId"));
            subItem.setIcon(jSubProduct.optString("image0"));
            subItem.setNumber(new BigDecimal(jSubBom.optLong("amount")));
            subItem.setColumnIds(ProductUtil.getStringColumnIds(subItem.getProductId()));

            long totalProductPrice = jSubBom.optLong("unitPrice");
            subItem.setTotalPrice(PriceUtil.divide100(new BigDecimal(totalProductPrice)));
            // Unit and total price are the same value: the total is not multiplied by the sub-item
            // amount.
            subItem.setUnitPrice(subItem.getTotalPrice());
            subItem.setPriceEntityId(jSubBom.optString("entityId"));

            subItem.setUnitWeight(ShoppingCartUtil.getOneProductWeight(jSubProduct));
            // Weight and volume scale by both the sub-item amount and the parent's number, e.g.
            // 200 × 2 × 3 = 1200. Fractions of either number are dropped by longValue.
            subItem.setTotalWeight(subItem.getUnitWeight() * subItem.getNumber().longValue() * item.getNumber().longValue());
            subItem.setUnitVolume(ShoppingCartUtil.getOneProductVolume(jSubProduct));
            subItem.setTotalVolume(subItem.getUnitVolume() * subItem.getNumber().longValue() * item.getNumber().longValue());

            JSONObject jBomsAttrs = item.getBomsAttrs();
            if (jBomsAttrs != null) {
                JSONObject jAttrs = jBomsAttrs.optJSONObject(subItem.getProductId());
                if (jAttrs != null) {
                    subItem.setAttrs(jAttrs);
                    List<JSONObject> skus = IsoneModulesEngine.pskuService.getAllList(subItem.getProductId());
                    JSONObject sku = SkuUtil.getSku(skus, subItem.getAttrs());
                    // The attribute string is only set when a SKU matches the chosen attributes.
                    // Otherwise the sub-item keeps the attributes without a string.
                    if(sku!= null) {
                        JSONArray jAttrsConfigs = DynaAttrUtil.getProductInventoryPropertyAttrs(jSubProduct);
                        String attrString = DynaAttrUtil.getAttrStringAndFillSku(jSubProduct, jAttrsConfigs, sku);
                        subItem.setAttrsString(attrString);
                    }
                }
            }
            subItems.add(subItem);
        }
        item.setCombiItems(subItems);
    }

    /**
     * 获取自由组合中的子商品
     *
     * @param jCartOrItem
     * @param item
     */
    private static void loadFreeGroupSubProducts(JSONObject jCartOrItem, BuyItem item) throws Exception {
        // Returns without change unless the item is a free group and the cart JSON lists
        // freeGroupSubProducts. In that case the item's own name, icon, prices and points are
        // replaced by the free group's values.
        if (!item.isFreeGroupProduct()) {
            return;
        }
        JSONArray smallSubProducts = jCartOrItem.optJSONArray("freeGroupSubProducts");
        if (smallSubProducts == null) {
            return;
        }
        JSONObject jFreeGroup = IsoneProductEngine.normalFreeGroupService.getFreeGroup(item.getProductId());
        long unitPrice = FreeGroupValueUtil.getUnitPrice(jFreeGroup);
        List<JSONObject> jSubItems = Util.toJSONObjectList(smallSubProducts);
        // This must run before the loop below, which reads each sub-item's unitPrice.
        FreeGroupUtil.calcAndSetFreeGroupItemsUnitPrice(item.getBuyUserId(), jSubItems, unitPrice);

        List<String> ids = new ArrayList<String>();
        for (int i = 0; i < jSubItems.size(); i++) {
            JSONObject jSubItem = jSubItems.get(i);
            ids.add(jSubItem.optString("id"));
        }
        long totalMarketPrice = 0;
        List<JSONObject> jProducts = IsoneModulesEngine.productService.getListDataByIds(ids, true);
        String spec = jCartOrItem.optString("subSpec");
        // subSpec takes priority over spec. The fallback image is named from the spec's first two
        // characters, e.g. "60X60" gives "/upload/nopic_60.gif".
        spec = StringUtils.isBlank(spec) ? jCartOrItem.optString("spec") : spec;
        if (StringUtils.isBlank(spec)) {
            ImageRelatedFileUtil.getProductsFirstRelatedSizeImageFullPath(jProducts, "40X40", "/upload/nopic_40.gif");
        } else {
            String iSpec = spec.substring(0, 2);
            ImageRelatedFileUtil.getProductsFirstRelatedSizeImageFullPath(jProducts, spec, "/upload/nopic_" + iSpec + ".gif");
        }
        List<BuyItem> subItems = new ArrayList<BuyItem>();
        for (int i = 0; i < jSubItems.size(); i++) {
            JSONObject jSubItem = jSubItems.get(i);
            // Products are paired with sub-items by index, so this relies on getListDataByIds
            // keeping the order and count of ids.
            JSONObject jSubProduct = jProducts.get(i);
            BuyItem subItem = new BuyItem();
            subItem.setProductName(jSubProduct.optString("name"));
            subItem.setProductVersionId(jSubProduct.optString("_v"));
            subItem.setBrandId(jSubProduct.optString("brandColumnId"));
            subItem.setColumnId(jSubProduct.optString("columnId"));
            subItem.setProductId(jSubItem.optString("id"));
            subItem.setSkuId(jSubItem.optString("skuId"));
            subItem.setRealSkuId(jSubItem.optString("realSkuId"));
            subItem.setIcon(jSubProduct.optString("image0"));
            subItem.setNumber(new BigDecimal(jSubItem.optInt("amount")));
            subItem.setColumnIds(ProductUtil.getStringColumnIds(subItem.getProductId()));

            // Market price adds up each sub-item's marketPrice once, ignoring its amount, and
            // becomes the group's market unit price below.
            totalMarketPrice += jSubItem.optLong("marketPrice");
            long totalProductPrice = jSubItem.optLong("unitPrice");
            subItem.setTotalPrice(PriceUtil.divide100(new BigDecimal(totalProductPrice)));
            subItem.setUnitPrice(subItem.getTotalPrice());

            subItem.setUnitWeight(ShoppingCartUtil.getOneProductWeight(jSubProduct));
            subItem.setTotalWeight(subItem.getUnitWeight() * subItem.getNumber().longValue() * item.getNumber().longValue());
            subItem.setUnitVolume(ShoppingCartUtil.getOneProductVolume(jSubProduct));
            subItem.setTotalVolume(subItem.getUnitVolume() * subItem.getNumber().longValue() * item.getNumber().longValue());


            subItem.setReadableAttributes(SkuUtil.getReadableAttributes(subItem.getProductId(), subItem.getSkuId()));
            List<ReadableAttribute> readableAttrs = subItem.getReadableAttributes();
            String attrsValue = "";
            if (readableAttrs != null) {
                for (ReadableAttribute ra : readableAttrs) {
                    // Name:value pairs are joined with no separator, e.g. "Color:Red" and
                    // "Size:XL" give "Color:RedSize:XL".
                    attrsValue += ra.getAttrName() + ":" + ra.getValueName();
                }
            }
            subItem.setAttrs(jSubItem.optJSONObject("attrs"));
            subItem.setAttrsString(attrsValue);
            subItems.add(subItem);
        }
        //重新设置自由组合的值
        item.setIcon("/upload/freegroup.png");
        if (StringUtils.equals(FreeGroupValueUtil.getPublishState(jFreeGroup), "1")) {
            item.setPublishState(true);
        }
        // The group total is the free group's own unit price times the item number, e.g. 1999 × 3
        // = 5997, before divide100. Sub-item prices do not enter it.
        long totalProductPrice = unitPrice * item.getNumber().longValue();
        item.setProductName(FreeGroupValueUtil.getFreeGroupName(jFreeGroup));
        item.setUnitPrice(PriceUtil.divide100(new BigDecimal(unitPrice)));
        item.setTotalPrice(PriceUtil.divide100(new BigDecimal(totalProductPrice)));
        item.setMarketUnitPrice(PriceUtil.divide100(new BigDecimal(totalMarketPrice)));
        //自由组合商品不支持生成下单后兑换的积分
        item.setTotalPoints(null);
        item.setUnitPoints(null);
        //自由组合商品当前省略该特卖属性
        item.setSpecialPrice(false);
        item.setCombiItems(subItems);
    }

    private static void restoreWeightAndVolume(BuyItem item, JSONObject jsonItem) {
        item.setUnitWeight(jsonItem.optLong("unitWeight"));
        // Unit weight and volume come from the JSON, and the totals are recomputed from the
        // number, e.g. 150 × 4 = 600. A fractional number is truncated by longValue.
        item.setTotalWeight(item.getNumber().longValue() * item.getUnitWeight());
        item.setUnitVolume(jsonItem.optLong("unitVolume"));
        item.setTotalVolume(item.getNumber().longValue() * item.getUnitVolume());

    }


    /**
     * Rebuilds a BuyItem from one cart-line JSON object. The combination and free-group flags are
     * set before the sub-item loading and price branches that depend on them.
     */
    public static BuyItem getBuyItem(JSONObject jsonItem) throws Exception {
        BuyItem item = new BuyItem();
        item.setCombiProduct(jsonItem.optBoolean("isCombiProduct"));
        //判断是否是积分商品
        item.setIntegralProduct(jsonItem.optString("objType").equals("integral"));
        item.setBuyUserId(jsonItem.optString("buyUserId"));
        item.setMerchantId(jsonItem.optString("merchantId"));
        item.setProductId(jsonItem.optString("productId"));
        item.setSkuId(jsonItem.optString("skuId"));
        if (jsonItem.optString("amount") != null) {
            item.setNumber(new BigDecimal(jsonItem.optString("amount")));
        }
        if (item.isCombiProduct()) {
            item.setUnitPrice(new BigDecimal(jsonItem.optString("unitPrice")));
            // This needs amount to have been parsed above, or getNumber has nothing to multiply.
            item.setTotalPrice(item.getNumber().multiply(item.getUnitPrice()));
        }
        item.setRealSkuId(jsonItem.optString("realSkuId"));
        item.setProductVersionId(jsonItem.optString("productVersionId"));
        item.setCartId(jsonItem.optString("cartId"));
        item.setResellerId(jsonItem.optString("resellerId"));
        item.setItemId(jsonItem.optString("itemId"));
        // The key's presence marks the item as a present, whatever its value: absent or JSON null
        // gives false, and any other value gives true, including false.
        item.setPresent(!jsonItem.isNull("isPresent"));
        item.setReadableAttributes(SkuUtil.getReadableAttributes(item.getProductId(), item.getSkuId()));
        List<ReadableAttribute> readableAttrs = item.getReadableAttributes();
        String attrsValue = "";
        if (readableAttrs != null) {
            for (ReadableAttribute ra : readableAttrs) {
                attrsValue += ra.getAttrName() + ":" + ra.getValueName();
            }
        }
        item.setAttrs(jsonItem.optJSONObject("attrs"));
        item.setAttrsString(attrsValue);
        item.setColumnIds(ProductUtil.getStringColumnIds(item.getProductId()));

        // This replaces the name:value string set above with value names only, joined by commas,
        // e.g. "Red" and "XL" give "Red,XL".
        if (item.getReadableAttributes() != null) {
            String attrsString = "";
            for (int i = 0; i < item.getReadableAttributes().size(); i++) {
                ReadableAttribute ra = item.getReadableAttributes().get(i);
                if (i == 0) {
                    attrsString = ra.getValueName();
                } else {
                    attrsString += ("," + ra.getValueName());
                }
            }
            item.setAttrsString(attrsString);
        }
        item.setIcon(jsonItem.optString("icon"));
        item.setProductName(jsonItem.optString("productName"));
        item.setChecked(jsonItem.optBoolean("checked"));
        //判断是否为自由组合商品
        item.setFreeGroupProduct(jsonItem.optBoolean("isFreeGroup"));
        if (item.isFreeGroupProduct()) {
            //是自由组合商品则加载自由组合商品的子商品
            loadFreeGroupSubProducts(jsonItem, item);
        }


        if (item.isCombiProduct()) {
            loadCombiProductSubItems(jsonItem, item);
        }

        restoreUserSelection(jsonItem, item);
        item.setBomsAttrs(jsonItem.optJSONObject("bomsAttrs"));

        item.setObjType(jsonItem.optString("objType"));
        item.setObjId(jsonItem.optString("objId"));
        item.setObjName(jsonItem.optString("objName"));
        item.setCardBatchId(jsonItem.optString("cardBatchId"));
        //isVirtual为0或不存在时，是需要派送的商品
        item.setNeedDelivery(jsonItem.optInt("isVirtual") == 0);

        item.setAddTime(jsonItem.optLong("addTime"));
        // Missing money fields default to "0". A non-numeric string makes the BigDecimal
        // constructor throw NumberFormatException.
        item.setAddPrice(new BigDecimal(jsonItem.optString("addPrice", "0")));

        //设置税率
        if (StringUtils.isNotBlank(jsonItem.optString("taxRate")) && Util.isNumb(jsonItem.optString("taxRate"))) {
            item.setTaxRate(new BigDecimal(jsonItem.optString("taxRate")));
        }

        // Only plain items take their prices, weight and volume from the JSON. Combination items
        // get prices from unitPrice and amount above, and free groups get prices from the free
        // group record.
        if (!item.isFreeGroupProduct() && !item.isCombiProduct()) {
            restoreWeightAndVolume(item, jsonItem);

            item.setTotalPrice(new BigDecimal(jsonItem.optString("totalPrice", "0")));
            item.setUnitPrice(new BigDecimal(jsonItem.optString("unitPrice", "0")));//实际价格

            item.setPriceId(jsonItem.optString("priceId"));
            item.setPriceVersionId(jsonItem.optString("priceVersionId"));
            item.setPriceValueId(jsonItem.optString("priceValueId"));
            item.setPriceEntityId(jsonItem.optString("entityId"));
            item.setPriceEntityTypeId(jsonItem.optString("entityTypeId"));
            item.setMoneyTypeId(jsonItem.optString("moneyTypeId"));
            item.setMoneyTypeName(jsonItem.optString("moneyTypeName"));
            item.setLimitCount(jsonItem.optInt("limitCount"));

            item.setIntegralPrice(new BigDecimal(jsonItem.optString("integralPrice", "0")));
            item.setTotalIntegralPrice(new BigDecimal(jsonItem.optString("totalIntegralPrice", "0")));
            item.setDepositPrice(new BigDecimal(jsonItem.optString("depositPrice", "0")));
            item.setTotalDepositPrice(new BigDecimal(jsonItem.optString("totalDepositPrice", "0")));
            item.setBalancePrice(new BigDecimal(jsonItem.optString("balancePrice", "0")));
            item.setTotalBalancePrice(new BigDecimal(jsonItem.optString("totalBalancePrice", "0")));

            //设置商品可以兑换的总积分和单个商品兑换积分
            item.setTotalPoints(new BigDecimal(jsonItem.optString("totalPoints", "0")));
            item.setUnitPoints(new BigDecimal(jsonItem.optString("unitPoints", "0")));

            item.setMarketUnitPrice(new BigDecimal(jsonItem.optString("marketUnitPrice", "0")));

        }

        return item;
    }


}
