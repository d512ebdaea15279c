/*
 * Reshapes stored order JSON for export to outside systems and queues orders for that export. The
 * two getOrders methods load orders by id through the order service and pass each one to
 * addFieldIntoOrder. That method builds a new flat object holding buyer, delivery, item, payment,
 * state, invoice, price, channel and merchant data. getOrdersWithAngJieERP instead splits each
 * order into main, side and payment rows using three private builders. The two addRecordOrder
 * methods add qualifying orders to per-merchant sorted lists in the pigeon store, keep a per-day
 * index of merchants and flag new entries as unsent. setPigeon must run before any method that
 * reads the pigeon field.
 */
package net.taltevan.isone.modules.interaction.service;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.commons.Util;
import net.taltevan.isone.functions.merchant.MerchantFunction;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.OrderHelper;
import net.taltevan.isone.modules.order.OrderInteractHelper;
import net.taltevan.isone.modules.order.OrderItemUtil;
import net.taltevan.isone.modules.order.OrderPriceUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.OrderVirtualUtil;
import net.taltevan.isone.modules.order.bean.OrderItemPriceKey;
import net.taltevan.isone.modules.order.bean.OrderPriceKey;
import net.taltevan.isone.modules.order.bean.OrderState;
import net.taltevan.isone.modules.order.bean.OrderType;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.isone.modules.price.SkuUtil;
import net.taltevan.isone.modules.user.UserUtil;
import net.taltevan.isone.open.product.SkuRatioGet;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.util.CommonTools;
import net.taltevan.thirdinterface.angjie.common.AngJieInterfaceUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExtOrderService {
    /**
     * Storage engine used for sorted lists, flex content and id generation; it stays null until
     * setPigeon is called. addMainFieldIntoOrderWithAngJie writes through
     * StaticPigeonEngine.pigeon instead.
     */
    IPigeonEngine pigeon;

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

    /**
     * Converts the orders named by the sorted-list entries into export objects, in the order
     * getListDataByIds returns them. merchantId only gates the call and is never used to filter.
     * An order whose conversion throws is logged and left out, so the result can be shorter than
     * the id list.
     */
    public JSONArray getOrders(List<SortListObject> lists, String merchantId)
            throws Exception {
        JSONArray jOrders = new JSONArray();

        // A null list or a blank merchant id returns an empty array, not null.
        if (lists == null || !StringUtils.isNotBlank(merchantId)) {
            return jOrders;
        }

        List<String> ids = Util.getIds(lists);
        if (ids == null || ids.size() == 0) {
            return jOrders;
        }

        // The false argument is passed through unchanged to the order service.
        List<JSONObject> orderList = IsoneOrderEngine.orderService.getListDataByIds(ids, false);
        if (orderList == null || orderList.size() == 0) {
            return jOrders;
        }

        JSONObject jOrder = null;
        int length = orderList.size();
        for (int i = 0; i < length; i++) {
            try {
                jOrder = orderList.get(i);
                if (jOrder != null) {
                    jOrder = addFieldIntoOrder(jOrder);
                    jOrders.put(jOrder);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return jOrders;
    }

    /**
     * Returns one page of converted orders together with paging data. page is 1-based and number
     * is the page size. With number 0 the ceiling division throws ArithmeticException, which is
     * caught, so the caller gets an empty model.
     */
    public ConcurrentHashMapExt getOrders(String columnId, String merchantId,
                                          int page, int number) {
        ConcurrentHashMapExt model = new ConcurrentHashMapExt();
        // The list type is fixed to "all", so the merchant's complete order list is paged.
        String listType = "all";
        try {

            ISortList isList = IsoneOrderEngine.orderService.getList(merchantId, columnId, listType);
            int count = (int) isList.getSize();
            // Ceiling division: count 23 with number 10 gives pageCount (23+9)/10 = 3.
            int pageCount = (count + number - 1) / number;
            int start = (page - 1) * number;
            long last;
            // Clamps the end of the page to the list size. For page 3 with number 10 and count 23,
            // start is 20 and the end is clamped to 23.
            if (start + number > count) {
                last = count;
            } else {
                last = start + number;
            }
            // Turns the end index into a length, because getRange takes a start and a count. In
            // the example above it takes 23-20 = 3 entries.
            last -= start;
            List<SortListObject> list = isList.getRange(start, (int) last);

            List<String> ids = Util.getIds(list);
            List<JSONObject> jOrders = IsoneOrderEngine.orderService.getListDataByIds(ids, false);

            for (int i = 0; i < jOrders.size(); i++) {
                JSONObject jOrder = jOrders.get(i);
                // Each order is replaced in place by its converted form. One failing order aborts
                // the whole page through the outer catch.
                jOrders.set(i, addFieldIntoOrder(jOrder));
            }
            // The order list is stored as serialized JSON text, while count, page and pageCount
            // are stored as integers.
            model.put("lists", jOrders.toString());
            model.put("count", count);
            model.put("page", page);
            model.put("pageCount", pageCount);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // The keys are only put after every step succeeds, so any failure returns a model with no
        // keys.
        return model;
    }

    /**
     * Builds a new object instead of changing the input, copying and deriving only selected
     * fields. A null order returns an empty object. Some lookups (region paths, product and
     * recycle checks, price parsing) can throw and fail the whole conversion.
     */
    public JSONObject addFieldIntoOrder(JSONObject jOrder)
            throws Exception {
        JSONObject jNew = new JSONObject();
        if (jOrder != null) {
            // 积分兑换信息
            String rmb2integralRate = OrderUtil.getRMB2INTEGRALRateInfo(jOrder);
            // The exchange rate comes from the order itself, with the global rate as fallback. If
            // the fallback throws, the key is left out and rmb2integralRate keeps its blank value.
            if (StringUtils.isNotBlank(rmb2integralRate)) {
                jNew.put("RateOfRmb2IntegralExchange", rmb2integralRate);
            } else {
                try {
                    rmb2integralRate = OrderHelper.getRateOfRMB2INTEGRAL();
                    jNew.put("RateOfRmb2IntegralExchange", rmb2integralRate);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // 货币类型
            String moneyTypeName = jOrder.optString("moneyTypeName");
            // A missing money type name is resolved from moneyTypeId by looking up the "code"
            // entry in the configured money types.
            if (StringUtils.isBlank(moneyTypeName)) {
                JSONObject moneyTypes = IsoneModulesEngine.priceService.getMoneyTypes();
                moneyTypeName = PriceUtil.getMoneyTypeName(moneyTypes,
                        jOrder.optString("moneyTypeId"), "code");
            }

            // 订单的属性
            OrderType orderType = OrderUtil.getOrderType(jOrder);
            String orderTypeName = orderType.getDesc();

            // 订单的来源
            String orderSourceId = jOrder.optString("orderSource");
            String orderSourceName = OrderUtil.getOrderSourceName(orderSourceId);

            // 获取用户信息
            JSONObject jBuyerInfo_result = new JSONObject();
            JSONObject jBuyerInfo = OrderUtil.getBuyerInfo(jOrder);
            // Buyer fields are filled only when the order carries buyer info and the member
            // service also returns that user. Otherwise jBuyerInfo_result stays empty and every
            // later optString read on it yields "".
            if (jBuyerInfo != null) {
                JSONObject buyerUser = IsoneModulesEngine.memberService.getUser(jBuyerInfo
                        .optString("userId"));
                if (buyerUser != null) {
                    String loginId = buyerUser.optString("loginId");
                    if (StringUtils.isBlank(loginId)) {
                        // Users created through integration may have no login id, so a fixed
                        // placeholder label is exported in its place.
                        loginId = "未设置(对接用户)";
                    }
                    String userRegionPath = "";
                    // A failing region lookup is logged together with the region id and leaves the
                    // path empty, so one bad region does not abort the order.
                    try {
                        userRegionPath = IsoneBaseEngine.columnService
                                .getColumnNamePathWithoutFirst(
                                        buyerUser.optString("region"), "col_region",
                                        " ");
                    } catch (Exception e) {
                        e.printStackTrace();
                        System.out.println("##########pigeon error: invalid id:"+ buyerUser.optString("region"));
                    }
                    // The region names are joined with single spaces and then every space is
                    // removed. A path "A B C" is exported as "ABC".
                    userRegionPath = userRegionPath.replaceAll(" ", "");
                    jBuyerInfo_result.put("userRegionPath", userRegionPath);

                    jBuyerInfo_result.put("loginId", loginId);
                    jBuyerInfo_result.put("phone", buyerUser.optString("phone"));
                    jBuyerInfo_result.put("email", buyerUser.optString("email"));
                    jBuyerInfo_result.put("mobilPhone",
                            buyerUser.optString("mobilePhone"));
                    jBuyerInfo_result.put("realName", jBuyerInfo.optString("realName"));

                    jBuyerInfo_result.put("userId", jBuyerInfo.optString("userId"));
                }
            }

            // 获取配送信息
            JSONObject jDeliveryInfo_result = new JSONObject();
            JSONObject jDeliveryInfo = OrderUtil.getDeliveryInfo(jOrder);
            if (jDeliveryInfo != null) {
                // 获取价格信息
                JSONObject jPriceInfo = OrderUtil.getPriceInfo(jOrder);
                long deliveryProductPreferPrice = OrderPriceUtil.getPriceLongValue(
                        jPriceInfo, OrderPriceKey.deliveryProductPreferPrice);
                long totalDeliveryPrice = OrderPriceUtil.getPriceLongValue(
                        jPriceInfo, OrderPriceKey.totalDeliveryPrice);
                // Net delivery charge for the delivery block. Unlike the priceInfo block further
                // down, it is not clamped at zero: a total of 1000 with a product delivery
                // discount of 1200 gives -200 here.
                totalDeliveryPrice = totalDeliveryPrice - deliveryProductPreferPrice;
                // These two lookups sit outside any try block, so an exception from either one
                // fails the whole order conversion.
                String regionNamePath = IsoneBaseEngine.columnService
                        .getColumnNamePathWithoutFirst(
                                jDeliveryInfo.optString("regionId"), "col_region", " ");
                // regionPath is a space-separated name path and regionIdPath is a comma-separated
                // id path for the same region.
                String regionIdPath = IsoneBaseEngine.columnService.getColumnIdPath(
                        jDeliveryInfo.optString("regionId"), "col_region", ",");
                jDeliveryInfo_result.put("regionId", jDeliveryInfo.optString("regionId"));
                jDeliveryInfo_result.put("regionPath", regionNamePath);
                jDeliveryInfo_result.put("regionIdPath", regionIdPath);
                jDeliveryInfo_result.put("phone", jDeliveryInfo.optString("phone"));
                jDeliveryInfo_result.put("postalCode",
                        jDeliveryInfo.optString("postalCode"));
                jDeliveryInfo_result.put("address", jDeliveryInfo.optString("address"));
                jDeliveryInfo_result.put("userName",
                        jDeliveryInfo.optString("userName"));
                jDeliveryInfo_result.put("totalDeliveryPrice", totalDeliveryPrice);

                jDeliveryInfo_result.put("deliveryRuleName",
                        jDeliveryInfo.optString("deliveryRuleName"));
                jDeliveryInfo_result.put("deliveryWayCode",
                        jDeliveryInfo.optString("deliveryWayCode"));
                jDeliveryInfo_result.put("mobile", jDeliveryInfo.optString("mobile"));
            }

            // 商品信息
            JSONArray items_result = new JSONArray();
            JSONArray items = OrderHelper.getItemsWithoutVirtual(jOrder);
            String merchantId = OrderUtil.getSellerId(jOrder);
            // The merchant's "recycle_1000" list is read once per order. It is only used to
            // confirm deleted products when an item's product version cannot be found.
            ISortList relist = IsoneModulesEngine.recycleService.getRecycleList(merchantId,
                    "recycle_1000");
            if (items != null) {
                for (int j = 0; j < items.length(); j++) {
                    JSONObject item_result = new JSONObject();
                    JSONObject jItem = items.optJSONObject(j);
                    // A missing item price block is replaced by an empty object, so the price
                    // fields below export as "".
                    JSONObject jPriceInfo = jItem.optJSONObject("priceInfo");
                    if (jPriceInfo == null) {
                        jPriceInfo = new JSONObject();
                    }
                    //商品单价
                    item_result.put("unitPrice", jPriceInfo.optString("unitPrice"));
                    //当前商品的总价格
                    item_result.put("totalPayPrice",
                            jPriceInfo.optString("totalPrice"));
                    // 当前商品总节约金额
                    item_result.put("totalSavedPayPrice",
                            jPriceInfo.optString("totalSavedPrice"));
                    // 供货单价 supplyPrice
                    item_result.put("supplyPrice",
                            jPriceInfo.optString("supplyPrice"));
                    // 总供货价格 totalSupplyPrice
                    item_result.put("totalSupplyPrice",
                            jPriceInfo.optString("totalSupplyPrice"));
                    // 积分赠送  和人民币赠送
                    String giveProductIntegral = jPriceInfo
                            .optString("giveProductIntegral");
                    // Blank values default to "0" so mulString2 always gets two operands. Once the
                    // rate is set to "0" here, it stays "0" for later items and for the
                    // order-level price block.
                    if (StringUtils.isBlank(giveProductIntegral)) {
                        giveProductIntegral = "0";
                    }
                    if (StringUtils.isBlank(rmb2integralRate)) {
                        rmb2integralRate = "0";
                    }
                    item_result.put("giveIntegral", giveProductIntegral);
                    // Converts the gifted points into money: giveProductIntegral times the
                    // exchange rate.
                    item_result.put("giveRMBIntegral",
                            PriceUtil.mulString2(giveProductIntegral, rmb2integralRate));

                    // Both "id" and "itemId" carry the order item id.
                    item_result.put("id", jItem.optString("itemId"));
                    item_result.put("amount", jItem.optString("amount"));
                    item_result.put("rejectedAmount", jItem.optString("rejectedAmount"));
                    item_result.put("name", jItem.optString("name"));
                    item_result.put("itemId", jItem.optString("itemId"));
                    item_result.put("productId", jItem.optString("productId"));
                    String productId = jItem.optString("productId");
                    JSONObject jProduct = IsoneModulesEngine.productService.getProduct(productId,
                            jItem.optString("productVersionId"));
                    // The versioned product is missing, so the item is only accepted if the
                    // product was deleted and sits in the merchant's recycle list. Otherwise an
                    // exception aborts this order's conversion.
                    if (jProduct == null) {
                        // 商品版本不存在时，确认商品已在回收站中
                        jProduct = IsoneModulesEngine.productService.getProduct(productId, false);
                        String hisKey_recycle = productId + "_" + "hd";
                        String noversionStr = "";
                        String newNoversionGetStr = productId + "_NoVersionObject";
                        noversionStr = pigeon.getFlexObjectFactory().getContent(
                                newNoversionGetStr);
                        // noversion data is taken from the product record first and from the flex
                        // object "<productId>_NoVersionObject" second.
                        JSONObject noversionObj = jProduct.optJSONObject("noversion");
                        JSONObject newNoversionObj = StringUtils.isNotBlank(noversionStr)
                                ? new JSONObject(noversionStr) : new JSONObject();
                        if (noversionObj == null) {
                            noversionObj = newNoversionObj;
                        }
                        if (noversionObj == null) {
                            throw new Exception("product is not exists,productId="
                                    + jProduct.optString("objId"));
                        }

                        long deleteTime = 0;

                        // deleteTime is read from the product's noversion data first. The
                        // flex-stored copy is used only when that value is 0 or missing, and 0
                        // from both sources throws.
                        deleteTime = noversionObj.optLong("deleteTime");
                        if (deleteTime == 0) {
                            deleteTime = newNoversionObj.optLong("deleteTime");
                        }
                        if (deleteTime == 0) {
                            throw new Exception("product's deleteTime is not exists,productId="
                                    + jProduct.optString("objId"));
                        }
                        // The recycle list is keyed by the reverse-comparable deletion time in
                        // seconds, so membership is checked with that derived key plus the product
                        // id.
                        String key = getKeyRevertTime(deleteTime);
                        if (!relist.isExists(key, jProduct.optString("objId"))) {
                            throw new Exception(
                                    "product is not in recycle list,productId="
                                            + jProduct.optString("objId"));
                        }
                    }
                    // skuId defaults to the item's real sku id and is replaced only by the
                    // bundled-sale (搭售) conversion below.
                    String itemRealSkuId = OrderItemUtil.getRealSkuId(jItem);
                    // 查询是否是搭售商品
                    JSONObject itemRatioRealSkuIdObj = SkuRatioGet.getSkuRatio(OrderItemUtil.getSkuId(jItem));
                    // 如果是搭售品的话，换成基础sku，数量乘以比例
                    if (itemRatioRealSkuIdObj != null && itemRatioRealSkuIdObj.length() > 0) {
                        String ratio = itemRatioRealSkuIdObj.optString("ratio");
                        String baseSkuId = itemRatioRealSkuIdObj.optString("baseSkuId");
                        // Bundled-sale conversion. The base sku replaces the sold sku and the
                        // amount is multiplied by the ratio: amount 2 with ratio 6 becomes 12. A
                        // ratio that is not an integer makes parseInt throw and fails the order.
                        if (StringUtils.isNotBlank(ratio) && StringUtils.isNotBlank(baseSkuId)) {
                            List<JSONObject> skus = IsoneModulesEngine.pskuService.getAllList(productId);
                            if (skus != null && skus.size() > 0) {
                                JSONObject newSku = SkuUtil.getSkuBySkuId(skus, baseSkuId);
                                item_result.put("skuId", newSku.optString("skuId"));
                                item_result.put("amount", jItem.optInt("amount") * Integer.parseInt(ratio));
                                // The unit price is recomputed as the line total divided by the
                                // converted amount, rounded half-up to whole units. A totalPrice
                                // of 3001 over 12 units gives 250.
                                item_result.put("unitPrice", (new BigDecimal(jPriceInfo.optLong("totalPrice")).divide(new BigDecimal(item_result.optInt("amount")), 0, BigDecimal.ROUND_HALF_UP)));
                            } else {
                                item_result.put("skuId", itemRealSkuId);
                            }
                        } else {
                            item_result.put("skuId", itemRealSkuId);
                        }
                    } else {
                        item_result.put("skuId", itemRealSkuId);
                    }
                    // newSkuId falls back to the real sku mapped from the item's sku id, and then
                    // to the item's own realSkuId field.
                    String realSkuId = IsoneModulesEngine.pskuService
                            .getRealSkuIdBySkuId(jItem.optString("skuId"));
                    if (StringUtils.isBlank(realSkuId)) {
                        realSkuId = jItem.optString("realSkuId");
                    }
                    // 查询是否是搭售商品
                    JSONObject newRatioRealSkuIdObj = SkuRatioGet.getSkuRatio(OrderItemUtil.getSkuId(jItem));
                    // 如果是搭售品的话，换成基础sku，数量乘以比例
                    if (newRatioRealSkuIdObj != null && newRatioRealSkuIdObj.length() > 0) {
                        String ratio = newRatioRealSkuIdObj.optString("ratio");
                        String baseSkuId = newRatioRealSkuIdObj.optString("baseSkuId");
                        if (StringUtils.isNotBlank(ratio) && StringUtils.isNotBlank(baseSkuId)) {
                            List<JSONObject> skus = IsoneModulesEngine.pskuService.getAllList(productId);
                            if (skus != null && skus.size() > 0) {
                                JSONObject newSku = SkuUtil.getSkuBySkuId(skus, baseSkuId);
                                item_result.put("newSkuId", newSku.optString("skuId"));
                                item_result.put("amount", jItem.optInt("amount") * Integer.parseInt(ratio));
                                item_result.put("unitPrice", (new BigDecimal(jPriceInfo.optInt("totalPrice")).divide(new BigDecimal(item_result.optInt("amount")), 0, BigDecimal.ROUND_HALF_UP)));
                            } else {
                                item_result.put("newSkuId", realSkuId);
                            }
                        } else {
                            item_result.put("newSkuId", realSkuId);
                        }
                    } else {
                        item_result.put("newSkuId", realSkuId);
                    }
                    item_result.put("moneyTypeName",
                            jItem.optString("moneyTypeName"));
                    item_result.put("isPresent", jItem.optString("isPresent"));
                    item_result.put("vouchersNumb",
                            OrderItemUtil.getItemVouchersNumb(jItem));
                    item_result
                            .put("needDelivery",
                                    OrderItemUtil.checkItemNeedDelivery(jItem) ? "1"
                                            : "0");
                    // 虚拟方面信息
                    if (orderType == OrderType.virtual) {
                        item_result.put("cardBatchId",
                                OrderItemUtil.getItemCardBatchId(jItem));
                        item_result.put("emallCardBatchId",
                                OrderItemUtil.getItemCardBatchId(jItem));
                    }
                    item_result.put("emallIsPresent", jItem.optString("isPresent"));
                    item_result.put("emallProductId",
                            OrderItemUtil.getProductId(jItem));
                    item_result.put("emallCategoryId",
                            OrderItemUtil.getItemCategory(jItem));
                    item_result.put("emallBrandId",
                            OrderItemUtil.getItemBrand(jItem));
                    item_result.put("emallSkuId", OrderItemUtil.getSkuId(jItem));
                    item_result.put("emallItemId",
                            OrderItemUtil.getOrderItemId(jItem));
                    item_result.put("emallParentItemId",
                            OrderItemUtil.getOrderParentItemId(jItem));
                    // The emall* price fields are read as long values through the price-key
                    // helpers, while the earlier price fields are copied as strings.
                    item_result.put("emallMarketPrice", OrderPriceUtil
                            .getPriceLongValue(jPriceInfo,
                                    OrderItemPriceKey.marketPrice));
                    item_result.put("emallOriginalUnitPrice", OrderPriceUtil
                            .getPriceLongValue(jPriceInfo,
                                    OrderItemPriceKey.originalUnitPrice));
                    // 积分赠送
                    item_result.put("emallGiveIntegral", OrderPriceUtil
                            .getPriceLongValue(jPriceInfo,
                                    OrderItemPriceKey.giveProductIntegral));

                    // 商品附属的代金券id
                    item_result.put("emallVouchersId",
                            OrderItemUtil.getItemVouchersId(jItem));
                    item_result.put("emallAttrs", OrderItemUtil.getItemAttrs(jItem));
                    item_result.put("emallAttrsValue",
                            OrderItemUtil.getItemAttrValues(jItem));
                    item_result.put("emallInputOnlyAttrs",
                            OrderItemUtil.getItemInputOnlyAttrs(jItem));
                    item_result.put("emallInputOnlyAttrsValue",
                            OrderItemUtil.getItemInputOnlyAttrValues(jItem));
                    // 判断商品是否需要配送， 1是需要配送， 0不需要配送
                    item_result.put("emallNeedDelivery",
                            item_result.optString("needDelivery"));

                    // Third-party codes and the product spec come from the item's dynamic values.
                    // Each one defaults to "" when those values are absent.
                    JSONObject jItemDynaValues = OrderItemUtil
                            .getItemDynaValues(jItem);
                    String thirdCategoryCode = "";
                    String thirdBrandCode = "";
                    String thirdPromotionId = "";
                    String productSpec = "";
                    if (null != jItemDynaValues) {
                        thirdCategoryCode = jItemDynaValues
                                .optString("thirdCategoryCode");
                        thirdBrandCode = jItemDynaValues.optString("thirdBrandCode");
                        thirdPromotionId = jItemDynaValues
                                .optString("thirdPromotionId");
                        productSpec = jItemDynaValues.optString("productSpec");
                    }
                    item_result.put("thirdCategoryCode", thirdCategoryCode);
                    item_result.put("thirdBrandCode", thirdBrandCode);
                    item_result.put("thirdPromotionId", thirdPromotionId);
                    item_result.put("productSpec", productSpec);

                    items_result.put(item_result);
                }
            }

            // 支付信息
            JSONArray jPayInfos = new JSONArray();
            JSONArray jaPayRecs = OrderUtil.getPayRecArrayInfo(jOrder);
            if (jaPayRecs != null && jaPayRecs.length() > 0) {
                // Each payment record becomes one pay-info entry with its payment details copied
                // field by field. A JSONException on a single detail skips only that detail.
                for (int i = 0; i < jaPayRecs.length(); i++) {
                    JSONObject jPayRecs = jaPayRecs.getJSONObject(i);
                    JSONArray jPayDetails_result = new JSONArray();
                    JSONArray jPayDetails = jPayRecs.optJSONArray("payDetails");
                    if (jPayDetails != null) {
                        for (int n = 0; n < jPayDetails.length(); n++) {
                            try {
                                JSONObject payDetails = jPayDetails.optJSONObject(n);
                                if (payDetails != null) {
                                    JSONObject payDetails_result = new JSONObject();
                                    payDetails_result.put("paymentName",
                                            payDetails.optString("paymentName"));
                                    payDetails_result.put("payMoneyAmount", payDetails
                                            .optString("payMoneyAmount"));
                                    payDetails_result.put("createTime",
                                            payDetails.optString("createTime"));
                                    payDetails_result.put("stateName",
                                            payDetails.optString("stateName"));
                                    payDetails_result.put("state",
                                            payDetails.optString("state"));
                                    payDetails_result.put("tranSerialNo",
                                            payDetails.optString("tranSerialNo"));
                                    payDetails_result.put("payTime",
                                            payDetails.optString("payTime"));
                                    jPayDetails_result.put(payDetails_result);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    String payTime = jPayRecs.optString("lastModifyTime");
                    // 将支付接口id转换成对接方的id
                    String payInterfaceId = jPayRecs.optString("payInterfaceId");
                    // Maps the internal payment interface id to the external side's id for this
                    // merchant. The mapped id is exported as "paymentType" on each pay entry.
                    payInterfaceId = InteractionHelper
                            .changeEMall2ERPByPayInterfaceId(payInterfaceId,
                                    merchantId);

                    JSONObject jPayInfo = new JSONObject();
                    jPayInfo.put("paymentName", jPayRecs.optString("paymentName"));
                    jPayInfo.put("paymentType", payInterfaceId);
                    jPayInfo.put("payMoneyAmount",
                            jPayRecs.optString("payMoneyAmount"));
                    jPayInfo.put("needPayMoneyAmount",
                            jPayRecs.optString("needPayMoneyAmount"));
                    jPayInfo.put("state", jPayRecs.optString("state"));
                    jPayInfo.put("tranSerialNo", jPayRecs.optString("tranSerialNo"));
                    jPayInfo.put("stateName", jPayRecs.optString("stateName"));
                    jPayInfo.put("moneyAmount", jPayRecs.optString("moneyAmount"));
                    jPayInfo.put("lastModifyTime", payTime);
                    jPayInfo.put("payDetails", jPayDetails_result);

                    jPayInfos.put(jPayInfo);
                }
            }
            String paymentType = jOrder.optString("payType");
            // Pay-type codes 300 and 301 are exported as CBD and COD. Any other value, including
            // "" when the field is missing, passes through unchanged.
            if (paymentType.equals("300")) {
                paymentType = "CBD";
            } else if (paymentType.equals("301")) {
                paymentType = "COD";
            }

            // 支付状态
            JSONObject jStates = OrderUtil.getStates(jOrder);
            JSONObject jPayState = OrderUtil.getPayState(jStates);
            String payState = "0";// 未支付
            // Pay state mapping: p200→"0", p201→"1", p202→"2". A missing state exports "0", and an
            // unknown state code is exported as-is.
            if (jPayState != null && jPayState.length() > 0) {
                payState = jPayState.optString("state");
                if (payState.equals("p200")) {// 未支付
                    payState = "0";
                } else if (payState.equals("p201")) {// 部分支付
                    payState = "1";
                } else if (payState.equals("p202")) {// 完成支付
                    payState = "2";
                }
            }
            JSONObject jProcessState = OrderUtil.getProcessState(jStates);
            String orderProcessState = "0";
            String deliveryTime = "";
            String confirmUserName = "";
            String confirmTime = "";
            String rejectTime = "";
            // Process state mapping: p100→"0", p101→"1", p102→"2", p112→"3", p111→"4", p113→"5".
            // An absent state exports "0", and an unknown code passes through raw.
            if (jProcessState != null && jProcessState.length() > 0) {
                orderProcessState = jProcessState.optString("state");
                if(orderProcessState.equals(OrderState.p100.name())) {
                	orderProcessState = "0";// 未审核
                	
                }else if (orderProcessState.equals(OrderState.p101.name())) {
                    orderProcessState = "1";// 完成审核
                } else if (orderProcessState.equals(OrderState.p102.name())) {
                    orderProcessState = "2";// 已出货
                } else if (orderProcessState.equals(OrderState.p112.name())) {
                    orderProcessState = "3";
                } else if (orderProcessState.equals(OrderState.p111.name())) {
                    orderProcessState = "4";
                } else if(orderProcessState.equals(OrderState.p113.name())) {
                	orderProcessState = "5";// 审核被拒
                }

                // Each sub-state object records its own last change. The p101 entry supplies the
                // confirming admin's real name and the confirmation time.
                JSONObject jP101 = jProcessState
                        .optJSONObject(OrderState.p101.name());
                if (jP101 != null && jP101.length() > 0) {
                    String lastModifyUserId = jP101.optString("lastModifyUserId");
                    JSONObject jUser = IsoneModulesEngine.adminService.getUser(lastModifyUserId, false);
                    confirmUserName = UserUtil.getRealName(jUser);

                    confirmTime = StringUtils.isBlank(jP101.optString("lastModifyTime")) ? ""
                            : jP101.optString("lastModifyTime");

                }
                // The p102 time becomes deliveryTime and the p113 time becomes rejectTime. Both
                // stay "" when the sub-state is missing.
                JSONObject jP102 = jProcessState
                        .optJSONObject(OrderState.p102.name());
                if (jP102 != null && jP102.length() > 0) {

                    deliveryTime = StringUtils.isBlank(jP102
                            .optString("lastModifyTime")) ? "" : jP102
                            .optString("lastModifyTime");

                }
                JSONObject jP113 = jProcessState
                        .optJSONObject(OrderState.p113.name());
                if (jP113 != null && jP113.length() > 0) {

                    rejectTime = StringUtils.isBlank(jP113
                            .optString("lastModifyTime")) ? "" : jP113
                            .optString("lastModifyTime");

                }
            }

            // 组合发票信息对象
            JSONObject jInvoiceInfo_result = new JSONObject();
            JSONObject jInvoiceInfo = jOrder.optJSONObject("invoiceInfo");
            // An order without invoice data exports only needInvoice, set to the fixed label
            // "不需要".
            if (jInvoiceInfo == null) {
                jInvoiceInfo_result.put("needInvoice", "不需要");
            } else {
                String needInvoice = jInvoiceInfo.optString("needInvoice");
                jInvoiceInfo_result.put("needInvoice", needInvoice);
                jInvoiceInfo_result.put("invoiceType",
                        jInvoiceInfo.optString("invoiceType"));
                jInvoiceInfo_result.put("invoiceDescription",
                        jInvoiceInfo.optString("invoiceDescription"));
                jInvoiceInfo_result.put("invoiceTitle",
                        jInvoiceInfo.optString("invoiceTitle"));
                jInvoiceInfo_result.put("invoiceContent",
                        jInvoiceInfo.optString("invoiceContent"));
            }

            JSONObject priceInfo_result = new JSONObject();
            JSONObject priceInfo = jOrder.optJSONObject("priceInfo");
            if (priceInfo != null) {
                long orderDeliveryPrice = OrderPriceUtil.getPriceLongValue(priceInfo,
                        OrderPriceKey.totalDeliveryPrice);
                long orderDeliveryPreferPrice = OrderPriceUtil.getPriceLongValue(
                        priceInfo, OrderPriceKey.deliveryProductPreferPrice);
                String integralGivePrice = priceInfo.optString("integralGivePrice");
                String integralPayPrice = priceInfo.optString("integralPayPrice");
                // The order-level delivery price is clamped at zero. A total of 1000 with a
                // discount of 1200 gives 0 here, while the delivery block above shows -200.
                orderDeliveryPrice = orderDeliveryPrice > orderDeliveryPreferPrice ? orderDeliveryPrice
                        - orderDeliveryPreferPrice
                        : 0;
                priceInfo_result.put("totalProductPayPrice",
                        priceInfo.optString("totalProductPrice"));
                priceInfo_result.put("totalSavedPayPrice",
                        priceInfo.optString("totalOrderSavedPrice"));
                priceInfo_result.put("totalDeliveryPrice", orderDeliveryPrice);
                priceInfo_result.put("categorySufRebatePreferPrice", OrderPriceUtil
                        .getPriceLongValue(priceInfo,
                                OrderPriceKey.categorySufRebatePreferPrice));
                priceInfo_result.put("deliveryCategoryPreferPrice", OrderPriceUtil
                        .getPriceLongValue(priceInfo,
                                OrderPriceKey.deliveryCategoryPreferPrice));
                priceInfo_result.put("deliveryProductPreferPrice", OrderPriceUtil
                        .getPriceLongValue(priceInfo,
                                OrderPriceKey.deliveryProductPreferPrice));
                // orderPreferPrice 订单的优惠金额
                BigDecimal orderPreferPrice = BigDecimal.ZERO;
                // When orderPreferPrice is absent, it is derived as the sum of three discounts:
                // for example 100 + 50 + 30 = 180. A stored value is parsed with new BigDecimal,
                // so non-numeric text throws and fails the order.
                if (StringUtils.isBlank(priceInfo.optString("orderPreferPrice"))) {
                    orderPreferPrice = (new BigDecimal(OrderPriceUtil
                            .getPriceLongValue(priceInfo,
                                    OrderPriceKey.categorySufRebatePreferPrice)))
                            .add(new BigDecimal(OrderPriceUtil
                                    .getPriceLongValue(priceInfo,
                                            OrderPriceKey.deliveryCategoryPreferPrice)))
                            .add(new BigDecimal(OrderPriceUtil
                                    .getPriceLongValue(priceInfo,
                                            OrderPriceKey.deliveryProductPreferPrice)));
                } else {
                    orderPreferPrice = new BigDecimal(
                            priceInfo.optString("orderPreferPrice"));
                }
                priceInfo_result.put("totalOrderNeedPayPrice",
                        priceInfo.optString("totalOrderNeedPayPrice"));

                priceInfo_result.put("totalOrderPayPrice",
                        priceInfo.optString("totalOrderRealPrice"));
                priceInfo_result.put("orderPreferPrice", orderPreferPrice.toString());
                priceInfo_result.put("cardPayPrice",
                        priceInfo.optString("cardPayPrice"));
                priceInfo_result.put("ticketPayPrice",
                        priceInfo.optString("ticketPayPrice"));
                priceInfo_result.put("integralPayPrice",
                        priceInfo.optString("integralPayPrice"));
                // Money value of points spent and of points gifted, each computed as points times
                // the exchange rate.
                priceInfo_result.put("integralPayRMBPrice",
                        PriceUtil.mulString2(integralPayPrice, rmb2integralRate));
                priceInfo_result.put("cardGivePrice",
                        priceInfo.optString("cardGivePrice"));
                priceInfo_result.put("ticketGivePrice",
                        priceInfo.optString("ticketGivePrice"));
                priceInfo_result.put("integralGivePrice",
                        priceInfo.optString("integralGivePrice"));
                // 积分相应的人民币价格
                priceInfo_result.put("integralGiveRMBPrice",
                        PriceUtil.mulString2(integralGivePrice, rmb2integralRate));
            }
            String isDeliveryPoint = jOrder.optString("isDeliveryPoint");
            // The delivery point object is copied only when isDeliveryPoint is exactly "1". The
            // flag itself is always exported.
            if (StringUtils.isNotBlank(isDeliveryPoint)
                    && isDeliveryPoint.equals("1")) {
                jNew.put("deliveryPoint", jOrder.optJSONObject("deliveryPoint"));
            }
            jNew.put("isDeliveryPoint", isDeliveryPoint);


            JSONObject description = jOrder.optJSONObject("description");
            if (null != description) {
                String info = description.optString("info");
                jNew.put("orderDescriptionInfo", info);
            }

            jNew.put("moneyTypeName", moneyTypeName);
            jNew.put("invoiceInfo", jInvoiceInfo_result);
            jNew.put("priceInfo", priceInfo_result);
            jNew.put("lastModifyTime", jOrder.optString("lastModifyTime"));
            jNew.put("id", jOrder.optString("id"));
            jNew.put("finishInfo", OrderUtil.getOrderFinishInfo(jOrder));
            jNew.put("closeInfo", OrderUtil.getOrderCloseInfo(jOrder));

            jNew.put("orderPayState", payState);
            jNew.put("orderProcessState", orderProcessState);
            jNew.put("createTime", jOrder.optString("createTime"));
            jNew.put("aliasCode", jOrder.optString("aliasCode"));
            jNew.put("paymentType", paymentType);
            // The buyer values come from jBuyerInfo_result, so they are "" when the buyer could
            // not be resolved.
            jNew.put("buyerLoginId", jBuyerInfo_result.optString("loginId"));
            jNew.put("orderTypeName", orderTypeName);
            jNew.put("orderType", orderType.name());
            jNew.put("source", orderSourceName);
            jNew.put("sourceType", orderSourceId);
            jNew.put("moneyTypeId", moneyTypeName);
            jNew.put("createUserId", jBuyerInfo_result.optString("loginId"));
            jNew.put("lastModifyUserId", jOrder.optString("lastModifyUserId"));
            jNew.put("phone", jBuyerInfo_result.optString("phone"));
            jNew.put("buyerInfo", jBuyerInfo_result);
            jNew.put("deliveryInfo", jDeliveryInfo_result);
            jNew.put("deliveryInfoExt", jOrder.optJSONObject("deliveryInfoExt"));

            jNew.put("confirmUserName", confirmUserName);
            jNew.put("confirmTime", confirmTime);
            jNew.put("deliveryTime", deliveryTime);
            jNew.put("rejectTime", rejectTime);

            jNew.put("items", items_result);
            jNew.put("payInfo", jPayInfos);


            jNew.put("logisticsInfo", OrderUtil.getLogisticsInfo(jOrder));

            // 订单的渠道信息
            jNew.put("orderChannels", getOrderChannelInfo(OrderUtil.getDynaAttrs(jOrder)));

            // 虚拟订单增加的相关信息
            jNew.put("virtualDiscountInfo", OrderVirtualUtil.getVirtualDiscountInfo(jOrder));

            jNew.put("useCardInfo", jOrder.optJSONObject("useCardInfo"));

            //取得商户信息
            JSONObject jMObject = MerchantFunction.getMerchant(merchantId);
            JSONObject jMerchant = new JSONObject();
            jMerchant.put("mId", merchantId);
            jMerchant.put("name_cn", jMObject != null ? jMObject.optString("name_cn") : "未知");

            jNew.put("merchantInfo", jMerchant);
        }
        return jNew;
    }

    /**
     * Resolves the order channel from the attribute "attr_order_001": its valueId is looked up in
     * the standard values, and that value's value and name become id and name. A missing
     * attribute, a missing standard value, or a blank value or name all yield the default channel.
     */
    public JSONObject getOrderChannelInfo(JSONObject jOrderDynaState) throws Exception {
        if (null == jOrderDynaState) {
            return getDefaultOrderChannelInfo();
        }

        JSONObject jChannelInfo = jOrderDynaState.optJSONObject("attr_order_001");
        if (null == jChannelInfo) {
            return getDefaultOrderChannelInfo();
        }

        String valueId = jChannelInfo.optString("valueId");
        JSONObject jStandardValueInfo = IsoneBaseEngine.standardValueService.getValue(valueId);
        if (null == jStandardValueInfo) {
            return getDefaultOrderChannelInfo();
        }

        String value = jStandardValueInfo.optString("value");
        String name = jStandardValueInfo.optString("name");
        if (StringUtils.isBlank(value) || StringUtils.isBlank(name)) {
            return getDefaultOrderChannelInfo();
        }

        JSONObject jValueInfo = new JSONObject();
        jValueInfo.put("id", value);
        jValueInfo.put("name", name);
        return jValueInfo;
    }

    /**
     * Default channel returned whenever the order has no resolvable channel attribute.
     */
    private JSONObject getDefaultOrderChannelInfo() throws Exception {
        JSONObject jChannel = new JSONObject();
        jChannel.put("id", "emall");
        jChannel.put("name", "商城");
        return jChannel;
    }

    /**
     * Adds a new entry to the "exchangeOrderDataErrorLog" list, keyed by the current time in
     * milliseconds, and then stores the error text under the entry's id. Every exception is
     * printed and swallowed.
     */
    public void saveExchangeOrderDataErrorLog(String error) throws Exception {
        try {
            String id = getExchangeOrderDataErrorId();
            ISortList list = pigeon.getListFactory().getList("exchangeOrderDataErrorLog", true);
            SortListObject sort = new SortListObject();
            sort.setKey(String.valueOf(System.currentTimeMillis()));
            sort.setObjid(id);
            list.add(sort);
            pigeon.getFlexObjectFactory().saveContent(id, error);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getExchangeOrderDataErrorId() throws Exception {
        // Ids are built as "exchangeOrderDataError_" plus the next value from the generator named
        // "exchangeOrderDataError".
        String id = "exchangeOrderDataError_"
                + pigeon.getIdGenerator().getId(
                "exchangeOrderDataError");
        return id;
    }

    /**
     * Stores "<userId>_<lockTiem>" as flex content under "<orderId>_key", replacing any earlier
     * value. Exceptions are printed and swallowed.
     */
    public void setOrderKey(String orderId, String userId, String lockTiem)
            throws Exception {
        try {
            String id = orderId + "_key";
            pigeon.getFlexObjectFactory().saveContent(id,
                    userId + "_" + lockTiem);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the stored "<userId>_<time>" string for the order, or null when none exists or the
     * read throws.
     */
    public String getOrderKey(String orderId) throws Exception {
        String key = null;
        try {
            String id = orderId + "_key";
            key = pigeon.getFlexObjectFactory().getContent(id);
            if (key != null) {
                return key;
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return key;
    }

    /**
     * Queues an order for export when its process state is anything other than p100, or when
     * totalOrderPayPrice is above zero. So a p100 order with nothing paid is skipped. Blank ids,
     * unknown orders and orders without a process state return silently.
     */
    public void addRecordOrder(String orderId) throws Exception {
        if (StringUtils.isBlank(orderId)) {
            return;
        }

        JSONObject jOrder = IsoneOrderEngine.orderService.getOrder(orderId);
        if (jOrder == null) {
            return;
        }
        JSONObject jStates = OrderUtil.getStates(jOrder);
        JSONObject jProcessState = OrderUtil.getProcessState(jStates);
        if (jProcessState == null) {
            return;
        }
        String processState = jProcessState.optString("state");
        if (StringUtils.isBlank(processState)) {
            return;
        }

        JSONObject jPriceInfo = jOrder.optJSONObject("priceInfo");
        long totalOrderPayPrice = jPriceInfo.optLong("totalOrderPayPrice");
        if (!processState.equals(OrderState.p100.name())
                || (processState.equals(OrderState.p111.name())
                && OrderInteractHelper.getOrderSendToERPFlag(orderId))
                || totalOrderPayPrice > 0) {
            try {

                // Two lists are involved: a global index of merchant ids per day, and a
                // per-merchant order list keyed by the order's creation time.
                String merId = OrderUtil.getSellerId(jOrder);
                //保存商户idList
                ISortList midList = pigeon.getListFactory().getList("exchangeOrderDataLog_midList", true);
                //获取订单列表
                ISortList list = pigeon.getListFactory().getList(merId + "_exchangeOrderDataLog_list", true);
                String sOrderCreateTime = String.valueOf(OrderUtil.getOrderCreateTimeMilli(jOrder));
                // 已存在的都过滤
                if (!list.isExists(orderId, sOrderCreateTime)) {
                    long currentTime = System.currentTimeMillis();
                    // The merchant index uses today's date (yyyyMMdd) as its key, so each merchant
                    // is recorded at most once per day.
                    String yyyymmdd = DateUtil.getStringDate(new Timestamp(currentTime), "yyyyMMdd");
                    if (!midList.isExists(merId, yyyymmdd)) {
                        SortListObject midSortLO = new SortListObject();
                        midSortLO.setKey(yyyymmdd);
                        midSortLO.setObjid(merId);
                        midList.add(midSortLO);
                    }
                    SortListObject sortLO = new SortListObject();
                    sortLO.setKey(sOrderCreateTime);
                    sortLO.setObjid(orderId);
                    list.add(sortLO);
                    //新加入队列的订单设置未发送状态
                    if (!OrderInteractHelper.getOrderSendToERPFlag(orderId)) {
                        OrderInteractHelper
                                .setOrderSendToERPFlag(orderId, "u_0");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The time is cut from milliseconds to seconds and turned into an 11-character
     * reverse-comparable string. addFieldIntoOrder checks this key against the recycle list.
     */
    private String getKeyRevertTime(long dateTime) throws Exception {
        dateTime = dateTime / 1000;
        return CommonTools.getRevertComparableString(dateTime, 11);
    }


    /**
     * Builds three parallel arrays for the ERP: main orders, side rows (items, plus a delivery row
     * when there is a delivery charge) and payment rows. When the ids or orders come back empty,
     * it returns an object without the three keys. A null list or blank merchant id returns the
     * three keys with empty arrays.
     */
    public JSONObject getOrdersWithAngJieERP(List<SortListObject> lists, String merchantId)
            throws Exception {
        JSONObject jOrders = new JSONObject();
        JSONArray jMainOrders = new JSONArray();//主订单
        JSONArray jSideOrders = new JSONArray();//副订单
        JSONArray jPayOrders = new JSONArray(); //付款信息
        if (lists != null && StringUtils.isNotBlank(merchantId)) {
            List<String> ids = Util.getIds(lists);
            if (ids == null || ids.size() == 0) {
                return jOrders;
            }

            List<JSONObject> orderList = IsoneOrderEngine.orderService.getListDataByIds(ids, false);
            if (orderList == null || orderList.size() == 0) {
                return jOrders;
            }

            JSONObject jOrder = null;
            int length = orderList.size();
            for (int i = 0; i < length; i++) {
                try {
                    jOrder = orderList.get(i);
                    if (jOrder != null) {
                        // The builders append to shared arrays in sequence. An exception after the
                        // main builder leaves that order's main row in place without its side or
                        // payment rows.
                        jMainOrders = addMainFieldIntoOrderWithAngJie(jOrder, jMainOrders);
                        jSideOrders = addSideFieldIntoOrderWithAngJie(jOrder, jSideOrders);
                        long totalDeliveryPrice = jOrder.optJSONObject("priceInfo").optLong("totalDeliveryPrice");
                        // A delivery item row is appended only for a positive totalDeliveryPrice.
                        if (totalDeliveryPrice > 0) {
                            jSideOrders = AngJieInterfaceUtil
                                    .addDeliveryProduct(jSideOrders, jOrder);
                        }
                        jPayOrders = addPayFieldIntoOrderWithAngJie(jOrder, jPayOrders);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        jOrders.put("mainOrders", jMainOrders);
        jOrders.put("sideOrders", jSideOrders);
        jOrders.put("payOrders", jPayOrders);

        return jOrders;
    }

    /**
     * 根据订单信息组装ERP用的支付订单格式
     *
     * @param jOrder     已经取出的订单信息
     * @param jPayOrders ERP需要的支付信息的订单格式
     * @return jPayOrders 返回传入的支付信息的订单
     * @throws Exception
     */
    private JSONArray addPayFieldIntoOrderWithAngJie(JSONObject jOrder, JSONArray jPayOrders) throws Exception {
        JSONArray jaPayRecs = OrderUtil.getPayRecArrayInfo(jOrder);
        JSONObject jCardPay = null;
        boolean hasCardPay = false;
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        if (jaPayRecs != null && jaPayRecs.length() > 0) {
            for (int i = 0; i < jaPayRecs.length(); i++) {
                JSONObject jPayRecs = jaPayRecs.getJSONObject(i);
                // Card payments (payi_101) are held back. Each card actually used becomes its own
                // row after the loop, and if several card records exist, only the last one is
                // kept.
                if (jPayRecs.optString("payInterfaceId").equals("payi_101")) {//遇到卡支付需要把他放到后面再处理
                    hasCardPay = true;
                    jCardPay = jPayRecs;
                    continue;
                }
                // Times are formatted as yyyy-MM-dd HH:mm:ss in the JVM's default time zone. A
                // missing lastModifyTime reads as 0 and formats as the epoch.
                long lpayTime = jPayRecs.optLong("lastModifyTime");
                Date date = new Date(lpayTime);
                String payTime = formatter.format(date);


                JSONObject jPayInfo = new JSONObject();
                jPayInfo.put("oId", jOrder.optString("aliasCode"));// 订单号
                // The "f"-prefixed amount fields are exported here, not the raw amounts.
                jPayInfo.put("cAmount", jPayRecs.optString("fMoneyAmount"));// 支付总额
                jPayInfo.put("cStatus", jPayRecs.optString("state"));// 支付状态
                jPayInfo.put("cType", jPayRecs.optString("paymentName"));// 支付方式中文
                jPayInfo.put("cBank", "");
                jPayInfo.put("cAccount", "");
                jPayInfo.put("cName", "");
                jPayInfo.put("cPayAmount", jPayRecs.optString("fPayMoneyAmount"));// 支付金额
                jPayInfo.put("cPayDate", payTime);// 支付时间
                jPayInfo.put("cNote", jPayRecs.optString("remark"));// 备注

                jPayOrders.put(jPayInfo);
            }
        }
        if (hasCardPay && jCardPay != null) {
            JSONArray jCardDetails = jOrder.optJSONArray("useCards");
            int cardDetailLength = 0;
            // One row per entry in the order's useCards array, giving the card type as cBank and
            // the card number as cAccount. Status, time and note come from the held card payment
            // record. With no useCards, no card rows are written.
            if (jCardDetails != null && (cardDetailLength = jCardDetails.length()) > 0) {
                for (int j = 0; j < cardDetailLength; j++) {
                    JSONObject jCardDetail = jCardDetails.optJSONObject(j);
                    long lpayTime = jCardPay.optLong("lastModifyTime");

                    Date date = new Date(lpayTime);
                    String payTime = formatter.format(date);


                    JSONObject jPayInfo = new JSONObject();
                    jPayInfo.put("oId", jOrder.optString("aliasCode"));// 订单号
                    jPayInfo.put("cAmount", jCardDetail.optString("useAmount"));// 卡使用金额
                    jPayInfo.put("cStatus", jCardPay.optString("state"));// 支付状态
                    jPayInfo.put("cType", jCardPay.optString("paymentName"));// 支付方式中文
                    jPayInfo.put("cBank", jCardDetail.optString("cardType"));// 卡类型
                    jPayInfo.put("cAccount", jCardDetail.optString("cardNo"));// 卡号
                    jPayInfo.put("cName", "");
                    jPayInfo.put("cPayAmount", jCardDetail.optString("useAmount"));// 卡使用金额
                    jPayInfo.put("cPayDate", payTime);// 支付时间
                    jPayInfo.put("cNote", jCardPay.optString("remark"));// 备注

                    jPayOrders.put(jPayInfo);
                }
            }
        }
        return jPayOrders;
    }

    /**
     * 将订单中的商品数据转换成ERP使用的副订单格式
     *
     * @param jOrder      从数据中获取的订单
     * @param jSideOrders 副订单列表
     * @return 返回追加后的副订单列表
     * @throws Exception
     */
    private JSONArray addSideFieldIntoOrderWithAngJie(JSONObject jOrder, JSONArray jSideOrders) throws Exception {
        // 商品信息
        JSONArray items = OrderHelper.getItemsWithoutVirtual(jOrder);
        // Every side row uses the same fixed warehouse id.
        String whId = "c_warehouse_root";

        if (items != null) {
            for (int j = 0; j < items.length(); j++) {
                JSONObject angjieItem = new JSONObject();
                JSONObject item = items.optJSONObject(j);
                // The customer id is derived from the order's merchantId, so it is the same for
                // every item of an order.
                String acId = AngJieInterfaceUtil.getAcId(jOrder.optString("merchantId"));
                String realSkuId = item.optString("realSkuId");
                String prodictId = item.optString("productId");
                String isPresent = item.optString("isPresent");
                String productName = item.optString("name");
                String moneyType = item.optString("moneyTypeName");
                // 价格
                JSONObject itemPriceInfo = item.optJSONObject("priceInfo");
                if (itemPriceInfo == null) {
                    itemPriceInfo = new JSONObject();
                }
                // cPrice carries the formatted market price and cPriceDisc the formatted unit
                // price. Both are "" when the item has no price block.
                String unitPrice = itemPriceInfo.optString("fUnitPrice");
                String marketPrice = itemPriceInfo.optString("fMarketPrice");

                // 数量
                String amount = item.optString("amount");

                // 虚拟订单信息
                String cCardBatchId = "";
                String cardNumber = "";
                String orderType = jOrder.optString("orderType");
                // Card batch and card number are filled only for virtual orders. The number comes
                // from the item's cardIds object.
                if (orderType.equals("virtual")) {
                    cCardBatchId = item.optString("cardBatchId");
                    JSONObject jCardIds = item.optJSONObject("cardIds");
                    if (jCardIds != null) {
                        cardNumber = jCardIds.optString("number");
                    }
                }

                angjieItem.put("oId", jOrder.optString("aliasCode"));// 订单号
                angjieItem.put("acId", acId);// 客户id
                angjieItem.put("whId", whId);// 仓库id
                angjieItem.put("skuId", realSkuId);// 规格ID
                angjieItem.put("cGcode", prodictId);// 商品编码
                angjieItem.put("cName", productName);// 商品名

                angjieItem.put("isPresent", isPresent);// 是否赠品
                angjieItem.put("cType", moneyType);// 币种
                angjieItem.put("cPrice", marketPrice);// 单价
                angjieItem.put("cPriceDisc", unitPrice);
                angjieItem.put("cNumber", amount);// 数量
                angjieItem.put("cCardBatchId", cCardBatchId);// 虚拟订单才使用 cCardBatchId
                angjieItem.put("cCardNumber", cardNumber);// 卡号

                jSideOrders.put(angjieItem);
            }
        }

        return jSideOrders;
    }


    /**
     * 将数据库中的订单数据转换成ERP使用的主订单格式
     *
     * @param jOrder      从数据中获取的订单
     * @param jMainOrders 主订单列表
     * @return 返回追加后的主订单列表
     * @throws Exception
     */
    public JSONArray addMainFieldIntoOrderWithAngJie(JSONObject jOrder, JSONArray jMainOrders) throws Exception {
        JSONObject jNew = new JSONObject();
        if (jOrder != null) {
            String acId = AngJieInterfaceUtil.getAcId(jOrder.optString("merchantId"));
            String aliasCode = jOrder.optString("aliasCode");
            JSONObject buyerInfo = jOrder.optJSONObject("buyerInfo");
            String userId = buyerInfo.optString("userId");
            long lCreateOrderTime = jOrder.optLong("createTime");
            Date date = new Date(lCreateOrderTime);
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String createTime = formatter.format(date);
            String orderSource = jOrder.optString("orderSource");
            long lLastModifyOrderTime = jOrder.optLong("lastModifyTime");
            Date modifydate = new Date(lLastModifyOrderTime);
            String lastModifyTime = formatter.format(modifydate);

            String paymentType = jOrder.optString("payType");
            // Pay-type codes 300 and 301 are exported as CBD and COD, the same as in
            // addFieldIntoOrder.
            if (paymentType.equals("300")) {
                paymentType = "CBD";
            } else if (paymentType.equals("301")) {
                paymentType = "COD";
            }

            JSONObject jStates = OrderUtil.getStates(jOrder);

            JSONObject jPayState = OrderUtil.getPayState(jStates);
            String payStatus = "0";// 未支付
            // Pay state mapping: p200→"0", p201→"1", p202→"2". A missing state exports "0", and
            // any other code passes through.
            if (jPayState != null && jPayState.length() > 0) {
                payStatus = jPayState.optString("state");
                if (payStatus.equals("p200")) {// 未支付
                    payStatus = "0";
                } else if (payStatus.equals("p201")) {// 部分支付
                    payStatus = "1";
                } else if (payStatus.equals("p202")) {// 完成支付
                    payStatus = "2";
                }
            }
            JSONObject jProcessState = OrderUtil.getProcessState(jStates);
            String processStatus = "0";
            // This mapping covers p100, p101, p102, p112 and p111. Any other state code, p113
            // included, is exported unchanged.
            if (jProcessState != null && jProcessState.length() > 0) {
                processStatus = jProcessState.optString("state");
                if(processStatus.equals(OrderState.p100.name())) {
                	processStatus = "0";// 未审核
                	
                }else if (processStatus.equals(OrderState.p101.name())) {
                    processStatus = "1";// 完成审核
                } else if (processStatus.equals(OrderState.p102.name())) {
                    processStatus = "2";// 已出货
                } else if (processStatus.equals(OrderState.p112.name())) {
                    processStatus = "3";
                } else if (processStatus.equals(OrderState.p111.name())) {
                    processStatus = "4";
                }
            }

            JSONObject priceInfo = jOrder.optJSONObject("priceInfo");
            // Order totals and adjustments are copied from the formatted "f"-prefixed price
            // strings.
            String orderTotalPrice = priceInfo.optString("fTotalOrderPrice");
            String orderPayTotalPrice = priceInfo.optString("fTotalOrderPayPrice");
            String orderNeedPayPrice = priceInfo.optString("fTotalOrderNeedPayPrice");
            String fCategorySufRebatePreferPrice = priceInfo.optString("fCategorySufRebatePreferPrice");
            String fDeliveryProductPreferPrice = priceInfo.optString("fDeliveryProductPreferPrice");

            String orderType = jOrder.optString("orderType");
            String isDeliveryPoint = jOrder.optString("isDeliveryPoint");

            String address = "";
            String phone = "";
            String name = "";
            String area = "";
            String deliveryMethod = "";
            String postalCode = "";
            String totalDeliveryPrice = "";
            String deliveryTime = "";

            //备注
            String cNote = "";

            if (null != OrderUtil.getDeliveryInfoExt(jOrder)) {
            }
            JSONObject jDeliveryInfoExt = OrderUtil.getDeliveryInfoExt(jOrder);
            // The note starts with the buyer's message from the extended delivery info. Bracketed
            // delivery-time and pickup-code tags are then appended: a message "call first" with
            // delivery time "weekend" becomes "call first【配送要求：weekend】".
            if (null != jDeliveryInfoExt) {
                String userMessage = jDeliveryInfoExt.optString("description");//购买者备注
                cNote = userMessage;
            }

            // For virtual orders with a known member, the name is taken from the order's
            // buyerInfo. A delivery block, if present, overwrites it below.
            if (orderType.equals("virtual")) {
                JSONObject buyerUser = IsoneModulesEngine.memberService.getUser(userId);
                if (buyerUser != null) {
                    if (StringUtils.isNotBlank(buyerUser.optString("realName"))) {
                        name = buyerInfo.optString("realName");
                    } else {
                        name = buyerInfo.optString("realName");
                    }
                }
            }

            //配送信息
            JSONObject deliveryInfo = OrderUtil.getDeliveryInfo(jOrder);
            if (deliveryInfo != null) {
                address = deliveryInfo.optString("address");
                phone = deliveryInfo.optString("phone");
                String mobile = deliveryInfo.optString("mobile");
                // A non-blank mobile number takes precedence over the landline.
                if (StringUtils.isNotBlank(mobile)) {
                    phone = mobile;
                }
                name = deliveryInfo.optString("userName");
                String regionPath = deliveryInfo.optString("regionPath");
                deliveryMethod = deliveryInfo.optString("deliveryWayName");
                postalCode = deliveryInfo.optString("postalCode");
                area = regionPath;
                // The delivery charge is read only when delivery info exists and defaults to
                // "0.00" further down.
                totalDeliveryPrice = jOrder.optJSONObject("priceInfo").optString("fTotalDeliveryPrice");
            }
            JSONObject deliveryInfoExt = OrderUtil.getDeliveryInfoExt(jOrder);
            if (deliveryInfoExt != null) {
                deliveryTime = deliveryInfoExt.optString("deliveryTime");
                if (StringUtils.isNotBlank(deliveryTime)) {
                    cNote += "【配送要求：" + deliveryTime + "】";
                }
            }
            if (isDeliveryPoint.equals("1")) {
                JSONObject deliveryPoint = jOrder.optJSONObject("deliveryPoint");
                String validate = deliveryPoint.optString("validate");
                if (StringUtils.isNotBlank(validate)) {
                    cNote += "【自提验证码：" + validate + "】";
                }
            }
            if (StringUtils.isBlank(totalDeliveryPrice)) {
                totalDeliveryPrice = "0.00";
            }


            JSONObject jInvoiceInfo = jOrder.optJSONObject("invoiceInfo");
            if (jInvoiceInfo == null) {
                jNew.put("cInvoiceType", "");//  发票类型
                jNew.put("cInvoiceName", "");// 发票抬头
                jNew.put("cInvoiceContent", "");//  发票内容
            } else {
                jNew.put("cInvoiceType", jInvoiceInfo.optString("invoiceType"));//  发票类型
                jNew.put("cInvoiceName", jInvoiceInfo.optString("invoiceTitle"));// 发票抬头
                jNew.put("cInvoiceContent", jInvoiceInfo.optString("invoiceContent"));//  发票内容
            }
            jNew.put("id", jOrder.optString("id"));
            jNew.put("acId", acId);
            jNew.put("oId", aliasCode);
            jNew.put("cMemberId", userId);
            jNew.put("cOrderDateTime", createTime);
            jNew.put("cType", orderSource);//订单来源
            jNew.put("cAuditDatetime", lastModifyTime);
            jNew.put("cProcessStatus", processStatus);// 订单状态
            jNew.put("payState", payStatus);// 支付状态
            jNew.put("orderTotal", orderTotalPrice);//订单总额
            jNew.put("orderHasPayPrice", orderPayTotalPrice);// 已付款金额
            jNew.put("orderToBePayPrice", orderNeedPayPrice);// 待付款金额
            jNew.put("cGdsAlter", fCategorySufRebatePreferPrice);// 商品调整金额
            jNew.put("cFreightAlter", fDeliveryProductPreferPrice);// 运费调整金额
            jNew.put("isDeliveryPoint", isDeliveryPoint);// 判断是否自提
            // The delivery address is the region path followed directly by the street address,
            // with no separator.
            jNew.put("cDeliverAddress", area + address);// 配送地址（城市+街道地址）
            jNew.put("cDeliveryArea", area);// 城市
            jNew.put("cName", name);// 名字
            jNew.put("cTelephone", phone);// 电话
            jNew.put("cArriveTime", "");
            jNew.put("cDeliverTime", "");
            jNew.put("cOthers", "");
            jNew.put("cNote", cNote);// 备注
            jNew.put("cOrderType", orderType);// 订单类型
            jNew.put("cDeliveryMode", deliveryMethod);//配送方式
            jNew.put("cPostalCode", postalCode);// 邮编
            jNew.put("totalDeliveryPrice", totalDeliveryPrice);
            jNew.put("cPayType", paymentType);
            // A copy of the finished row is saved as flex content keyed by the order's alias code
            // plus a fixed suffix, overwriting any earlier copy for that order.
            StaticPigeonEngine.pigeon.getFlexObjectFactory().saveContent(aliasCode + "_angjieOrderTemp_20131012", jNew.toString());
            jMainOrders.put(jNew);
        }
        return jMainOrders;
    }

    /**
     * Same queueing as addRecordOrder(String), except the list names carry the given type prefix
     * and paid price is not considered. Only orders whose process state is not p100 are queued.
     */
    public void addRecordOrder(String orderId, String type) throws Exception {
        if (StringUtils.isBlank(orderId)) {
            return;
        }

        JSONObject jOrder = IsoneOrderEngine.orderService.getOrder(orderId);
        if (jOrder == null) {
            return;
        }
        JSONObject jStates = OrderUtil.getStates(jOrder);
        JSONObject jProcessState = OrderUtil.getProcessState(jStates);

        if (jProcessState == null) {
            return;
        }
        String processState = jProcessState.optString("state");
        if (StringUtils.isBlank(processState)) {
            return;
        }

        if (!processState.equals(OrderState.p100.name())
                || (processState.equals(OrderState.p111.name())
                && OrderInteractHelper.getOrderSendToERPFlag(orderId))
        ) {
            try {

                String merId = OrderUtil.getSellerId(jOrder);
                //保存商户idList
                ISortList midList = pigeon.getListFactory().getList(type + "_exchangeOrderDataLog_midList", true);
                //获取订单列表
                ISortList list = pigeon.getListFactory().getList(merId + "_" + type + "_exchangeOrderDataLog_list", true);
                String sOrderCreateTime = String.valueOf(OrderUtil.getOrderCreateTimeMilli(jOrder));
                // 已存在的都过滤
                if (!list.isExists(orderId, sOrderCreateTime)) {
                    long currentTime = System.currentTimeMillis();
                    String yyyymmdd = DateUtil.getStringDate(new Timestamp(currentTime), "yyyyMMdd");
                    if (!midList.isExists(merId, yyyymmdd)) {
                        SortListObject midSortLO = new SortListObject();
                        midSortLO.setKey(yyyymmdd);
                        midSortLO.setObjid(merId);
                        midList.add(midSortLO);
                    }
                    SortListObject sortLO = new SortListObject();
                    sortLO.setKey(sOrderCreateTime);
                    sortLO.setObjid(orderId);
                    list.add(sortLO);
                    //新加入队列的订单设置未发送状态
                    if (!OrderInteractHelper.getOrderSendToERPFlag(orderId)) {
                        OrderInteractHelper
                                .setOrderSendToERPFlag(orderId, "u_0");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
