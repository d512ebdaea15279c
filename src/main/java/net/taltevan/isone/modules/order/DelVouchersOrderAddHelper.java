/*
 * Checks the inputs of an order paid with delivery vouchers and computes the order's weight and
 * delivery fee. The validity methods return a JSONObject whose result is 1 on success, or 0 with
 * errCode and info on failure; validityVouchers can also throw an OERT400 exception when a
 * selected ticket fails its status check. validityVouchers resolves the selected ticket numbers to
 * tickets, checks their status, loads each distinct ticket type and lists the bound products for
 * each ticket. calculateOrderTotalWeight sums product weights, and calculateOrderDeliveryPrice
 * feeds that weight and the product price into the order's delivery rule, with an enabled delivery
 * point's own freight taking precedence. The freezeVouchers flag is written to and read from the
 * order object.
 */
package net.taltevan.isone.modules.order;

import java.util.List;
import java.util.Map;
import java.util.Vector;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.delivery.DeliveryUtil;
import net.taltevan.isone.modules.deliveryticket.bean.BindProductBean;
import net.taltevan.isone.modules.deliveryticket.bean.DeliveryTicket;
import net.taltevan.isone.modules.deliveryticket.bean.DeliveryTicketType;
import net.taltevan.isone.modules.deliveryticket.service.DeliveryTicketHelper;
import net.taltevan.isone.modules.merchant.MerchantUtil;
import net.taltevan.isone.modules.order.bean.OrderExceptionResultTypes;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.isone.modules.shoppingcart.ShoppingCartUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class DelVouchersOrderAddHelper {

    /**
     * A blank id is not an error: the result is 1, and because org.json drops a key that is put
     * with a null value, it carries no deliveryPoint. Only a non-blank id that resolves to nothing
     * fails, with errCode 115.
     */
    public static JSONObject validityDelPoint(String delPointId) throws Exception {

        JSONObject jCheckResult = new JSONObject();
        JSONObject jDeliveryPointInfo = null;
        if (StringUtils.isNotBlank(delPointId)) {
            jDeliveryPointInfo = IsoneModulesEngine.deliveryPointService.getDeliveryPoint(delPointId);
            if (jDeliveryPointInfo == null || jDeliveryPointInfo.length() <= 0) {
                jCheckResult.put("result", 0);
                jCheckResult.put("info", "自提点信息不存在。");
                jCheckResult.put("errCode", 115);
                return jCheckResult;
            }
        }
        jCheckResult.put("result", 1);
        jCheckResult.put("deliveryPoint", jDeliveryPointInfo);
        return jCheckResult;
    }

    public static JSONObject validitySellerAndBuyer(final String sellerId, final String buyerId) throws Exception {

        JSONObject jCheckResult = new JSONObject();
        // result starts at 0, so each early return reports failure. The checks run in this order:
        // seller exists (31), seller is visible (29), buyer exists (30), buyer is enabled (28).
        // The first failure is the one returned.
        jCheckResult.put("result", 0);
        JSONObject jMerchant = IsoneModulesEngine.merchantService.getMerchant(sellerId);
        if (jMerchant == null) {
            jCheckResult.put("errCode", 31);
            jCheckResult.put("info", "商家信息不存在。");
            return jCheckResult;
        }
        if (!MerchantUtil.isCanBeShow(jMerchant)) {
            jCheckResult.put("errCode", 29);
            jCheckResult.put("info", "商家信息不可用。");
            return jCheckResult;
        }
        JSONObject jUser = IsoneModulesEngine.memberService.getUser(buyerId);
        if (jUser == null) {
            jCheckResult.put("errCode", 30);
            jCheckResult.put("info", "用户信息不存在。");
            return jCheckResult;
        }
        // Only the exact string "1" counts as enabled; a missing isEnable reads as "" and fails
        // the check.
        if (!jUser.optString("isEnable").equals("1")) {
            jCheckResult.put("errCode", 28);
            jCheckResult.put("info", "用户信息不可用。");
            return jCheckResult;
        }

        jCheckResult.put("buyer", jUser);
        jCheckResult.put("seller", jMerchant);
        jCheckResult.put("result", 1);
        return jCheckResult;
    }

    public static JSONObject validityVouchers(final JSONObject jDelVouchers) throws Exception {
        JSONObject jCheckResult = new JSONObject();
        jCheckResult.put("result", 0);
        if (jDelVouchers == null || jDelVouchers.length() == 0) {
            jCheckResult.put("errCode", 40);
            jCheckResult.put("info", "提货券信息不存在。");
            return jCheckResult;
        }

        //首先判断用户传递进来的提货券数量是否大于0；
        JSONArray jVouchersIdArray = jDelVouchers.names();
        List<String> usedVouchersIdList = new Vector<String>(); // 购买时所用的提货券编号

        JSONObject jVouchers = null;
        int length = jVouchersIdArray.length();
        // The keys of jDelVouchers are ticket numbers, and each value is an object whose checked
        // field must be 1 for that ticket to be used. Empty values and unchecked entries are
        // skipped.
        for (int i = 0; i < length; i++) {
            jVouchers = jDelVouchers.optJSONObject(jVouchersIdArray.optString(i));
            if (jVouchers == null || jVouchers.length() == 0) {
                continue;
            }
            if (jVouchers.optInt("checked") != 1) {
                continue;
            }
            usedVouchersIdList.add(jVouchersIdArray.optString(i));
        }
        if (usedVouchersIdList.size() == 0) {
            jCheckResult.put("errCode", 41);
            jCheckResult.put("info", "您没有选择提货券。");
            return jCheckResult;
        }

        // The selected numbers are resolved as objType_general tickets. The status map returned by
        // checkDeliveryTicketsValid is keyed by ticket id, not by ticket number.
        List<DeliveryTicket> usedVouchersObjList =
            DeliveryTicketHelper.getTicketByTicketNumbers("objType_general", usedVouchersIdList);
        List<String> vouchersTypeIdList = new Vector<String>(); // 所购买的提货券的类型；
        JSONObject jResult = DeliveryTicketHelper.checkDeliveryTicketsValid(usedVouchersObjList);
        JSONArray jCheckArray = new JSONArray();
        String strResult = null;
        String ticketTypeId = null;
        for (DeliveryTicket delTicket : usedVouchersObjList) {
            strResult = jResult.optString(delTicket.getId());
            // "0" means the ticket is valid. Every other code is collected with a message, so all
            // failing tickets are reported together in one exception instead of stopping at the
            // first. Each valid ticket adds its type id only once, so several tickets of one type
            // lead to a single type lookup.
            if (!strResult.equals("0")) {
                JSONObject jTemp = new JSONObject();
                jTemp.put("vouchersNumb", delTicket.getTicketNumber());
                jTemp.put("info", getTicketCheckResultDesc(strResult));
                jCheckArray.put(jTemp);
                continue;
            }
            ticketTypeId = delTicket.getTicketTypeId();
            if (!vouchersTypeIdList.contains(ticketTypeId)) {
                vouchersTypeIdList.add(ticketTypeId);
            }
        }
        // Here failure is thrown rather than returned as result 0, so callers must handle both
        // forms of failure.
        if (jCheckArray.length() > 0) {
            throw new Exception(
                OrderExceptionInfoHelper.buildExceptionInfo(OrderExceptionResultTypes.OERT400, jCheckArray.toString()));
        }

        List<DeliveryTicketType> deliveryTicketTypeList = DeliveryTicketHelper.getDeliveryTicketTypes(vouchersTypeIdList);
        //从提货券类型集合中找到提货券类型id对应类型的对象
        final Map<String, DeliveryTicketType> typeId2productList = new ConcurrentHashMapExt<String, DeliveryTicketType>(
            deliveryTicketTypeList.size());
        // Types are indexed by id so that each ticket can find its type in the second pass.
        for (DeliveryTicketType delTicketType : deliveryTicketTypeList) {
            typeId2productList.put(delTicketType.getId(), delTicketType);
        }

        DeliveryTicketType deliveryTicketType = null;

        JSONArray vouchersListInfo = new JSONArray();
        JSONArray allProductListInfo = new JSONArray();
        // The second pass covers every selected ticket: each one gets its id, its number, its
        // type's total price, and the type's bound products with their quantities stored as
        // amount.
        for (final DeliveryTicket delTicket : usedVouchersObjList) {
            deliveryTicketType = typeId2productList.get(delTicket.getTicketTypeId());
            List<BindProductBean> bindProductBeanList = deliveryTicketType.getBindProduct();
            JSONArray jProductArrayTemp = new JSONArray();
            for (BindProductBean bindProductBean : bindProductBeanList) {
                JSONObject jProductTemp = new JSONObject();
                jProductTemp.put("productId", bindProductBean.getProductId());
                jProductTemp.put("skuId", bindProductBean.getSkuId());
                jProductTemp.put("amount", bindProductBean.getQuantity());
                jProductArrayTemp.put(jProductTemp);
                // allVouchersProducts is a flat list of product ids only; a product bound to
                // several tickets appears once for each binding.
                allProductListInfo.put(bindProductBean.getProductId());
            }
            // 将相应的券的信息封装到jOneVouchersInfo对象中；
            JSONObject jOneVouchersInfo = new JSONObject();
            jOneVouchersInfo.put("id", delTicket.getId());
            jOneVouchersInfo.put("numb", delTicket.getTicketNumber());
            jOneVouchersInfo.put("price", deliveryTicketType.getTotalPrice());
            jOneVouchersInfo.put("products", jProductArrayTemp);
            vouchersListInfo.put(jOneVouchersInfo);

        }
        jCheckResult.put("allVouchersProducts", allProductListInfo); // 所有提货券上商品信息集合
        jCheckResult.put("vouchersListInfo", vouchersListInfo); // 所有选中券的详细集合
        jCheckResult.put("result", 1);
        return jCheckResult;
    }

    /**
     * Maps a non-"0" status code from checkDeliveryTicketsValid to a message; any unlisted code
     * falls through to the message for a valid ticket.
     */
    private static String getTicketCheckResultDesc(String checkResult) {
        if (checkResult.equals("-1")) {
            return "提货券不存在";
        }
        if (checkResult.equals("1_1")) {
            return "提货券已冻结";
        }
        if (checkResult.equals("1_2")) {
            return "提货券已作废";
        }
        if (checkResult.equals("1_3")) {
            return "提货券未激活";
        }
        if (checkResult.equals("1_4")) {
            return "提货券已发货";
        }
        if (checkResult.equals("1_5")) {
            return "提货券已兑换";
        }
        if (checkResult.equals("4")) {
            return "提货券密码不正确";
        }
        if (checkResult.equals("2")) {
            return "批次已冻结";
        }
        if (checkResult.equals("3")) {
            return "提货券已失效";
        }
        return "提货券正确";
    }

    public static long calculateOrderDeliveryPrice(final JSONObject jOrder,
                                                   final long totalWeights, final long totalProductPrice) throws Exception {

        final JSONObject deliveryInfo = OrderUtil.getDeliveryInfo(jOrder);
        final JSONObject jDeliveryRule = deliveryInfo.optJSONObject("deliveryRule");
        long totalDeliveryPrice = 0L;
        // Without a deliveryRule the fee is 0, and no delivery-point freight is considered.
        if (jDeliveryRule != null) {
            final JSONObject jCxt = new JSONObject();
            jCxt.put("totalProductPrice", totalProductPrice);
            jCxt.put("totalWeight", totalWeights);

            totalDeliveryPrice = DeliveryUtil.getDeliveryPrice(jDeliveryRule, jCxt);

            //根据配送点属性及该城市的配送点是否启用这两方面来算
            String isDeliveryPoint = jOrder.optString("isDeliveryPoint");
            // For a delivery-point order whose point has enable set to "1" and a non-blank
            // freight, that freight, scaled by PriceUtil.multiply100, replaces the rule's price
            // rather than being added to it.
            if (null != isDeliveryPoint && isDeliveryPoint.equals("1")) {
                final JSONObject jDeliveryPointInfo = OrderUtil.getDeliveryPointInfo(jOrder);
                String enable = jDeliveryPointInfo.optString("enable");
                if (StringUtils.isNotBlank(enable) && enable.equals("1")) {
                    String freight = jDeliveryPointInfo.optString("freight");
                    if (StringUtils.isNotBlank(freight)) {
                        totalDeliveryPrice = PriceUtil.multiply100(freight);
                    }
                }
            }
        }
        // The fee is also written back into the delivery info object returned by
        // OrderUtil.getDeliveryInfo.
        deliveryInfo.put("totalDeliveryPrice", totalDeliveryPrice);
        return totalDeliveryPrice;
    }

    public static long calculateOrderTotalWeight(final List<JSONObject> productList) throws Exception {
        long totalWeight = 0L;
        long weight = 0L;
        long amount = 0L;
        String productId = null;
        // objId holds the product id, and a missing buyAmount reads as 0 and adds nothing.
        // Example: a single product weighing 250 with buyAmount 3 plus a combination weighing 400
        // with buyAmount 2 gives 750 + 800 = 1550. An empty list gives 0.
        for (JSONObject jProduct : productList) {
            productId = jProduct.optString("objId");
            final String combiType = jProduct.optString("combiType");
            // A blank or "0" combiType counts as a single product whose weight is multiplied by
            // buyAmount. A combination product's weight is likewise multiplied by buyAmount.
            if (StringUtils.isBlank(combiType) || "0".equals(combiType)) {
                weight = ShoppingCartUtil.getOneProductWeight(productId);
                amount = jProduct.optLong("buyAmount");
                totalWeight += weight * amount;
            } else {
                totalWeight += ShoppingCartUtil.getCombiProductWeight(productId) * jProduct.optLong("buyAmount");
            }

        }
        return totalWeight;
    }

    /**
     * 是否设置为订单冻结提货券状态
     */
    public static void setOrderFreezeVouchers(JSONObject jOrder, boolean freeze) throws Exception {
        // Stores the flag on the order object as 1 or 0.
        jOrder.put("freezeVouchers", freeze ? 1 : 0);
    }

    /**
     * 判断订单提货券状态是否冻结
     */
    public static boolean checkOrderFreezeVouchers(JSONObject jOrder) throws Exception {
        // Any value other than 1, including a missing key, means the vouchers are not frozen.
        int freezeVouchers = jOrder.optInt("freezeVouchers");
        if (freezeVouchers == 1){
            return Boolean.TRUE;
        }
        return  Boolean.FALSE;
    }
}
