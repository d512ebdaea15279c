/*
 * Turns one stored order item into a flat JSON object of display fields for order pages.
 * showOrderItemViewInfo picks the layout: movie orders go to showMovieOrderItemViewInfo and every
 * other order type goes to showNormalOrderItemViewInfo. Both layouts read the item through
 * OrderItemUtil, read prices through OrderPriceUtil, and copy the results into a new object. That
 * object gets ids, quantities, formatted prices, names, the currency name, a logo, a page link and
 * the payment records. The movie layout also loads the movie through movieService, but only to
 * build its logo with getMovieLogo, and it fills fewer keys.
 */
package net.taltevan.isone.modules.order;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.functions.CommonFunctions;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.movie.tools.MovieValueUtil;
import net.taltevan.isone.modules.order.bean.OrderItemObjectType;
import net.taltevan.isone.modules.order.bean.OrderItemPriceKey;
import net.taltevan.isone.modules.order.bean.OrderType;
import net.taltevan.isone.modules.price.PriceUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class OrderItemViewHelper {

    /**
     * 页面打印：显示订单条目
     *
     * @param orderType    订单类型
     * @param jItem        订单条目对象
     */
    public static JSONObject showOrderItemViewInfo(OrderType orderType, JSONObject jItem,
                                                   String buyerId, String sellerId, JSONObject moneyTypes) throws Exception {
        // Only OrderType.movie takes the movie layout; any other type falls through to the normal
        // layout, and orderType must be non-null because equals is called on it.
        if (orderType.equals(OrderType.movie)) {
            return showMovieOrderItemViewInfo(jItem, buyerId, sellerId, moneyTypes);
        }
        return showNormalOrderItemViewInfo(jItem, buyerId, sellerId, moneyTypes);
    }

    /**
     * 页面打印：显示普通订单条目
     * @param jItem 订单条目对象
     * @param buyerId 买家ID
     * @param sellerId 卖家ID
     * @param moneyTypes 货币列表
     */
    public static JSONObject showNormalOrderItemViewInfo(JSONObject jItem,
                                                         String buyerId, String sellerId, JSONObject moneyTypes) throws Exception {
        // A null item comes back as null rather than an empty object, so callers must check the
        // result before reading keys from it.
        if (jItem == null) {
            return jItem;
        }

        JSONObject jItem_result = new JSONObject();

        OrderItemHelper.getItemObject(jItem);
        // The price info is read once and reused as the source for every formatted price key
        // below.
        JSONObject jPriceInfo = OrderItemUtil.getItemPriceInfo(jItem);

        String isPresent = jItem.optString("isPresent");
        String isLowPrice=jItem.optString("isLowPrice");
        String itemId = OrderItemUtil.getOrderItemId(jItem);
        String productId = OrderItemUtil.getProductId(jItem);
        String objName = OrderItemUtil.getItemObjectName(jItem);
        String objId = OrderItemUtil.getItemObjectId(jItem);
        OrderItemObjectType objType = OrderItemUtil.getItemObjectType(jItem);
        String vouchersNumb = OrderItemUtil.getItemVouchersNumb(jItem);
        String productVersionId = jItem.optString("productVersionId");

        jItem_result.put("itemId", itemId);
        jItem_result.put("productId", productId);
        // The vouchersNumb key is only present when the voucher number is non-blank, so pages must
        // treat a missing key as no voucher.
        if (!StringUtils.isBlank(vouchersNumb)) {
            jItem_result.put("vouchersNumb",vouchersNumb); //提货券编码，展现给前台
        }

        String inventoryAttrsValue = OrderItemUtil.getItemAttrValues(jItem);
        String inputOnlyAttrsValue = OrderItemUtil.getItemInputOnlyAttrValues(jItem);

        String attrsValue = inventoryAttrsValue;

        // The display string joins both attribute texts with an HTML line break, so "Red" and
        // "Engraved" give "Red<BR/>Engraved". When the input-only text is blank, the inventory
        // text is used alone.
        if (StringUtils.isNotBlank(inputOnlyAttrsValue)) {
            attrsValue = inventoryAttrsValue + "<BR/>" + inputOnlyAttrsValue;
        }

        JSONObject jAttrs = OrderItemUtil.getItemAttrs(jItem);
        JSONObject jInputOnlyAttrs = OrderItemUtil.getItemInputOnlyAttrs(jItem);

        jItem_result.put("productVersionId", productVersionId);
        jItem_result.put("amount", OrderItemUtil.getItemAmount(jItem));
        jItem_result.put("signedAmount", OrderItemUtil.getItemSignedAmount(jItem));
        jItem_result.put("rejectedAmount", OrderItemUtil.getItemRejectedAmount(jItem));
        jItem_result.put("shippingAmount", OrderItemUtil.getItemShippingAmount(jItem));
        jItem_result.put("shortAmount", OrderItemUtil.getItemShortAmount(jItem));
        jItem_result.put("receiveAmount", OrderItemUtil.getItemReceiveAmount(jItem));
        jItem_result.put("exchangedAmount", OrderItemUtil.getItemExchangedAmount(jItem));
        jItem_result.put("goodAmount", OrderItemUtil.getItemGoodAmount(jItem));
        jItem_result.put("badAmount", OrderItemUtil.getItemBadAmount(jItem));

        jItem_result.put("newestRealSkuId", OrderItemUtil.getNewestRealSkuId(jItem));
        jItem_result.put("realSkuId", OrderItemUtil.getRealSkuId(jItem));
        jItem_result.put("skuId", OrderItemUtil.getSkuId(jItem));
        jItem_result.put("inventoryAttrsValue", inventoryAttrsValue);
        // Missing attribute objects become the string "{}", so the page always receives a JSON
        // string it can parse. Both attribute maps are stored as strings, not as nested objects.
        jItem_result.put("inventoryAttrs", (jAttrs == null ? "{}" : jAttrs.toString()));
        jItem_result.put("attrsValue", attrsValue);
        jItem_result.put("inputOnlyAttrsValue", inputOnlyAttrsValue);
        jItem_result.put("inputOnlyAttrs", (jInputOnlyAttrs == null ? "{}" : jInputOnlyAttrs.toString()));

        // Each f-prefixed key holds the formatted value of one OrderItemPriceKey taken from the
        // same price info.
        jItem_result.put("fMarketPrice", OrderPriceUtil.getPriceFormatValue(jPriceInfo, OrderItemPriceKey.marketPrice));
        jItem_result.put("fUnitPrice", OrderPriceUtil.getPriceFormatValue(jPriceInfo, OrderItemPriceKey.unitPrice));
        jItem_result.put("fUnEqualPrice", OrderPriceUtil.getPriceFormatValue(jPriceInfo, OrderItemPriceKey.unEqualPrice));
        jItem_result.put("fOriginalUnitPrice", OrderPriceUtil.getPriceFormatValue(jPriceInfo, OrderItemPriceKey.originalUnitPrice));
        jItem_result.put("fTotalPrice", OrderPriceUtil.getPriceFormatValue(jPriceInfo, OrderItemPriceKey.totalPrice));
        //实际节省价格
        jItem_result.put("fTotalSavedPrice", OrderPriceUtil.getPriceFormatValue(jPriceInfo, OrderItemPriceKey.totalSavedPrice));
        jItem_result.put("fGiveIntegral", OrderPriceUtil.getPriceFormatValue(jPriceInfo, OrderItemPriceKey.giveProductIntegral));
        jItem_result.put("fTotalGiveIntegral", OrderPriceUtil.getPriceFormatValue(jPriceInfo, OrderItemPriceKey.totalGiveProductIntegral));
        jItem_result.put("fGiveProductPreferPrice", OrderPriceUtil.getPriceFormatValue(jPriceInfo, OrderItemPriceKey.giveProductPreferPrice));
        jItem_result.put("fGiveCategoryPreferPrice", OrderPriceUtil.getPriceFormatValue(jPriceInfo, OrderItemPriceKey.giveCategoryPreferPrice));
        jItem_result.put("fGiveOrderPreferPrice", OrderPriceUtil.getPriceFormatValue(jPriceInfo, OrderItemPriceKey.giveOrderPreferPrice));
        //取消商品时,返还优惠金额
        jItem_result.put("fGiveProductDelPreferPrice", OrderPriceUtil.getPriceFormatValue(jPriceInfo, OrderItemPriceKey.giveProductDelPreferPrice));
        //取消商品时,返还优惠金额
        jItem_result.put("fGiveCategoryDelPreferPrice", OrderPriceUtil.getPriceFormatValue(jPriceInfo, OrderItemPriceKey.giveCategoryDelPreferPrice));
        // The integral price keys are formatted the same way as the other prices but are stored
        // without the f prefix.
        jItem_result.put("integralPrice", OrderPriceUtil.getPriceFormatValue(jPriceInfo, OrderItemPriceKey.integralPrice));
        jItem_result.put("totalIntegralPrice", OrderPriceUtil.getPriceFormatValue(jPriceInfo, OrderItemPriceKey.totalIntegralPrice));

        //增加商品的税额信息
        jItem_result.put("fTaxPrice", OrderPriceUtil.getPriceFormatValue(jPriceInfo, OrderItemPriceKey.taxPrice));
        jItem_result.put("fTotalTaxPrice", OrderPriceUtil.getPriceFormatValue(jPriceInfo, OrderItemPriceKey.totalTaxPrice));

        //税率信息显示
        jItem_result.put("taxRate", jItem.optString("taxRate"));

        jItem_result.put("merchantId", jItem.optString("merchantId"));
        jItem_result.put("orderAliasCode", jItem.optString("orderAliasCode"));
        jItem_result.put("name", OrderItemUtil.getItemName(jItem));
        jItem_result.put("isPresent", isPresent);
        jItem_result.put("isLowPrice",isLowPrice);
        jItem_result.put("sellerId", sellerId);
        jItem_result.put("buyerId", buyerId);
        jItem_result.put("isVirtual", OrderItemUtil.getItemVirtualFlag(jItem));

        // objType must be non-null here; the page gets both the enum constant name and its display
        // description.
        jItem_result.put("objType", objType.name());
        jItem_result.put("objTypeDesc", objType.getDesc());

        //货币信息显示
        jItem_result.put("moneyTypeName", PriceUtil.getMoneyTypeName(moneyTypes, jItem.optString("moneyTypeId"), "code"));

        //普通logo,属性logo
        jItem_result.put("logo", CommonFunctions.getPicListSizeImage(jItem,
                "attr_10000", "40X40", "/upload/nopic_40.gif", 0));
        // The product link carries the seller id as the m parameter, so it works even when
        // productId is blank.
        jItem_result.put("commonUrl", "/shop/product.jsp?id=" + productId + "&m=" + sellerId);

        long objAmount = OrderItemUtil.getItemObjectAmount(jItem);

        // objAmount is only added when it is positive, so a zero count leaves the key absent
        // rather than "0".
        if (objAmount > 0) {
            jItem_result.put("objAmount", String.valueOf(objAmount));
        }

        // Blank names are normalised to null so that the branches below test a single case;
        // objName and objOrigName then become "".
        if (StringUtils.isBlank(objName)) {
            objName = null;
        }

        // A combo links to the product page using objId, or productId when objId is null. A group
        // item links to the group-buy detail page. A panic item gets a label but no objUrl, and
        // any other object type gets neither key.
        if (objType == OrderItemObjectType.combine) {
            jItem_result.put("objUrl", "/shop/product.jsp?id=" + (objId == null ? productId : objId));
            jItem_result.put("objName", objName == null ? "" : "<B>组合套餐：</B>" + objName);
        } else if (objType == OrderItemObjectType.group) {
            jItem_result.put("objUrl", "/tuan/detail.jsp?id=" + objId);
            jItem_result.put("objName", objName == null ? "" : "<B>限购活动：</B>" + objName);
        } else if (objType == OrderItemObjectType.panic) {
            jItem_result.put("objName", objName == null ? "" : "<B>限购活动：</B>" + objName);
        }

        // 是否支付了
        OrderItemUtil.setItemPayRecs(jItem_result, OrderItemUtil.getItemPayRecs(jItem));

        // objOrigName is the bare name without the HTML label prefix that objName carries.
        jItem_result.put("objOrigName", (objName == null ? "" : objName));
        return jItem_result;
    }

    /**
     * 页面打印：显示电影模块订单条目
     *
     * @param jItem      订单条目
     */
    public static JSONObject showMovieOrderItemViewInfo(JSONObject jItem, String buyerId,
                                                        String sellerId, JSONObject moneyTypes) throws Exception {
        // A null item returns null, as in the normal layout.
        if (jItem == null) {
            return jItem;
        }

        JSONObject jItem_result = new JSONObject();

        OrderItemHelper.getItemObject(jItem);
        JSONObject jPriceInfo = OrderItemUtil.getItemPriceInfo(jItem);

        // The default "0" means a missing isPresent shows as "0" here, whereas the normal layout
        // yields an empty string.
        String isPresent = jItem.optString("isPresent", "0");
        String itemId = OrderItemUtil.getOrderItemId(jItem);
        MovieOrderItemUtil.getCinemaId(jItem);
        MovieOrderItemUtil.getCinemaCode(jItem);
        String movieId = MovieOrderItemUtil.getMovieId(jItem);
        String movieCode = MovieOrderItemUtil.getMovieCode(jItem);
        String objName = OrderItemUtil.getItemObjectName(jItem);
        OrderItemUtil.getItemObjectId(jItem);
        OrderItemObjectType objType = OrderItemUtil.getItemObjectType(jItem);

        // The movie record is only used to build the logo. It may be null, and getMovieLogo
        // handles that.
        JSONObject jMovie = IsoneModulesEngine.movieService.getMovie(movieId, false);

        jItem_result.put("itemId", itemId);

        jItem_result.put("amount", OrderItemUtil.getItemAmount(jItem));
        jItem_result.put("signedAmount", OrderItemUtil.getItemSignedAmount(jItem));
        jItem_result.put("rejectedAmount", OrderItemUtil.getItemRejectedAmount(jItem));
        jItem_result.put("shippingAmount", OrderItemUtil.getItemShippingAmount(jItem));

        // movieCode takes the place of the productId and SKU keys that the normal layout writes.
        jItem_result.put("movieCode", movieCode);

        // These are the same price keys as the normal layout, minus the integral and tax keys.
        jItem_result.put("fMarketPrice", OrderPriceUtil.getPriceFormatValue(jPriceInfo, OrderItemPriceKey.marketPrice));
        jItem_result.put("fUnitPrice", OrderPriceUtil.getPriceFormatValue(jPriceInfo, OrderItemPriceKey.unitPrice));
        jItem_result.put("fUnEqualPrice", OrderPriceUtil.getPriceFormatValue(jPriceInfo, OrderItemPriceKey.unEqualPrice));
        jItem_result.put("fOriginalUnitPrice", OrderPriceUtil.getPriceFormatValue(jPriceInfo, OrderItemPriceKey.originalUnitPrice));
        jItem_result.put("fTotalPrice", OrderPriceUtil.getPriceFormatValue(jPriceInfo, OrderItemPriceKey.totalPrice));
        jItem_result.put("fTotalSavedPrice", OrderPriceUtil.getPriceFormatValue(jPriceInfo, OrderItemPriceKey.totalSavedPrice));
        jItem_result.put("fGiveIntegral", OrderPriceUtil.getPriceFormatValue(jPriceInfo, OrderItemPriceKey.giveProductIntegral));
        jItem_result.put("fTotalGiveIntegral", OrderPriceUtil.getPriceFormatValue(jPriceInfo, OrderItemPriceKey.totalGiveProductIntegral));
        jItem_result.put("fGiveProductPreferPrice", OrderPriceUtil.getPriceFormatValue(jPriceInfo, OrderItemPriceKey.giveProductPreferPrice));
        jItem_result.put("fGiveCategoryPreferPrice", OrderPriceUtil.getPriceFormatValue(jPriceInfo, OrderItemPriceKey.giveCategoryPreferPrice));
        jItem_result.put("fGiveOrderPreferPrice", OrderPriceUtil.getPriceFormatValue(jPriceInfo, OrderItemPriceKey.giveOrderPreferPrice));
        jItem_result.put("fGiveProductDelPreferPrice", OrderPriceUtil.getPriceFormatValue(jPriceInfo, OrderItemPriceKey.giveProductDelPreferPrice));
        jItem_result.put("fGiveCategoryDelPreferPrice", OrderPriceUtil.getPriceFormatValue(jPriceInfo, OrderItemPriceKey.giveCategoryDelPreferPrice));

        jItem_result.put("merchantId", jItem.optString("merchantId"));
        jItem_result.put("orderAliasCode", jItem.optString("orderAliasCode"));

        jItem_result.put("name", OrderItemUtil.getItemName(jItem));
        jItem_result.put("isPresent", (isPresent == null ? "0" : isPresent));
        jItem_result.put("sellerId", sellerId);
        jItem_result.put("buyerId", buyerId);
        jItem_result.put("isVirtual", OrderItemUtil.getItemVirtualFlag(jItem));

        jItem_result.put("objType", objType.name());
        jItem_result.put("objTypeDesc", objType.getDesc());

        //货币信息显示
        jItem_result.put("moneyTypeName", PriceUtil.getMoneyTypeName(moneyTypes, jItem.optString("moneyTypeId"), "code"));

        //电影logo
        jItem_result.put("logo", getMovieLogo(jMovie));
        // The link points to the movie page by movieId, with the seller passed as m.
        jItem_result.put("commonUrl", "/shop/movie.jsp?id=" + movieId + "&m=" + sellerId);

        long objAmount = OrderItemUtil.getItemObjectAmount(jItem);

        if (objAmount > 0) {
            jItem_result.put("objAmount", String.valueOf(objAmount));
        }

        // The input-only attribute keys are written with empty values so that pages reading them
        // behave the same for movie items.
        jItem_result.put("inputOnlyAttrsValue", "");
        jItem_result.put("inputOnlyAttrs", "{}");

        if (StringUtils.isBlank(objName)) {
            objName = null;
        }

        // 是否支付了
        OrderItemUtil.setItemPayRecs(jItem_result, OrderItemUtil.getItemPayRecs(jItem));

        // Movie items get no objName or objUrl; only the bare object name is exposed.
        jItem_result.put("objOrigName", (objName == null ? "" : objName));
        return jItem_result;
    }

    /**
     * 获取电影商品Logo
     */
    private static String getMovieLogo(JSONObject jMovie) {
        // Returns "" when the movie is null, when its logo file id is blank, or when any exception
        // is thrown (the exception is printed). Otherwise it returns the fileService URL at 40X40,
        // with nopic_40.gif as the fallback image.
        String url = "";

        try {
            if (jMovie != null) {
                String pigeonFiledId = MovieValueUtil.getLogoFileId(jMovie);
                if (StringUtils.isNotBlank(pigeonFiledId)) {
                    url = IsoneBaseEngine.fileService.getRelatedUrl(pigeonFiledId, "40X40", "/upload/nopic_40.gif");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return url;
    }
}
