/*
 * Static helpers for delivery vouchers: thin pass-throughs to DeliveryTicketHelper for ticket and
 * ticket-type lookups, plus builders that read the delivery-voucher cart held by IsoneOrderEngine.
 * getDeliveryTicketsInfo takes one voucher from the cart's "vouchers" object, resolves its ticket
 * type, checks stock for each product bound to that type, and marks the ones the cart has picked.
 * getProductWeightAndAmount loads the cart, collects every picked product under every voucher, and
 * sums weight, item count and ticket-type prices. getDelVouchers returns the cart's own "vouchers"
 * object, adding an empty one when it is missing, so later changes go into the same cart JSON that
 * setDelVouchersCart stores.
 */
package net.taltevan.isone.functions.deliveryVouchers;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.taltevan.isone.functions.product.ProductFunction;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.deliveryticket.bean.BindProductBean;
import net.taltevan.isone.modules.deliveryticket.bean.DeliveryTicket;
import net.taltevan.isone.modules.deliveryticket.bean.DeliveryTicketType;
import net.taltevan.isone.modules.deliveryticket.service.DeliveryTicketHelper;
import net.taltevan.isone.modules.order.DelVouchersOrderAddHelper;
import net.taltevan.isone.modules.order.OrderItemHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeliveryVouchersFunction {

    public static DeliveryTicket getTicketByTicketNumber(String objType, String ticketNumber) throws Exception {
        return DeliveryTicketHelper.getTicketByTicketNumber(objType, ticketNumber);
    }


    public static DeliveryTicketType getDeliveryTicketType(String id) {
        return DeliveryTicketHelper.getDeliveryTicketType(id);
    }


    public static List<DeliveryTicket> getTicketByTicketNumbers(String objType, String[] ticketNumbers) {
        return DeliveryTicketHelper.getTicketByTicketNumbers(objType, ticketNumbers);
    }


    public static List<DeliveryTicketType> getDeliveryTicketTypes(List<String> ids) {
        return DeliveryTicketHelper.getDeliveryTicketTypes(ids);
    }


    /**
     * Builds one voucher's product list; any exception, including a voucherNO absent from vouchers
     * (voucher is then null), an unknown ticket or a non-numeric quantity, is printed and turned
     * into a null result.
     */
    public static JSONObject getDeliveryTicketsInfo(String voucherNO, JSONObject vouchers) throws Exception {
        JSONObject jVoucherInfo = new JSONObject();
        JSONArray jVoucherArry = new JSONArray();
        String amount = "";             //选择商品数量
        String voucherCanCheck = "0";   //该购物券是否可选  0:不可选 1:可选
        List<JSONObject> jProductList = null;
        int matchCount = 0;
        try {
            // Each entry of the voucher's "products" array is expected as "productId:skuId", the
            // same form matched below and split in getProductWeightAndAmount.
            JSONObject voucher = vouchers.optJSONObject(voucherNO);
            JSONArray jProductArry = voucher.optJSONArray("products");
            String canBuy = "0";                //该商品已选数量是否可购买
            String isCheckedStr = "0";          //是否选中
            DeliveryTicket deliveryTicket = DeliveryVouchersFunction.getTicketByTicketNumber("objType_general", voucherNO);
            DeliveryTicketType deliveryTicketType = DeliveryVouchersFunction.getDeliveryTicketType(deliveryTicket.getTicketTypeId());
            List<BindProductBean> productList = deliveryTicketType.getBindProduct();
            // amount is the number of products the ticket type allows the buyer to choose, passed
            // back as a string.
            amount = String.valueOf(deliveryTicketType.getChooseProductCount());
            for (BindProductBean product : productList) {
                // matchCount is reset per product, so it only reflects whether this product is
                // picked.
                matchCount = 0;
                // Stock is checked for the full bound quantity, parsed from its string form.
                boolean isFit = OrderItemHelper.checkSkuInventory(product.getProductId(),
                        product.getSkuId(),
                        Long.parseLong(product.getQuantity()));
                if (isFit) {
                    canBuy = "1";
                    // voucherCanCheck is never reset inside the loop. Once one product passes the
                    // stock check it stays "1", and every entry is given the final value after
                    // the loop.
                    voucherCanCheck = "1";
                    if (jProductArry != null) {
                        // Matching is an exact string compare, e.g. product "12" with sku "3"
                        // matches only "12:3"; the break keeps matchCount at 0 or 1. Out-of-stock
                        // products are never matched, so they always get isChecked "0".
                        for (int j = 0; j < jProductArry.length(); j++) {
                            String jProductInfo = jProductArry.optString(j);
                            if (jProductInfo.equals(product.getProductId() + ":" + product.getSkuId())) {
                                matchCount++;
                                break;
                            }
                        }
                    }
                } else {
                    canBuy = "0";
                }
                if (matchCount > 0) {
                    isCheckedStr = "1";
                } else {
                    isCheckedStr = "0";
                }
                JSONObject jVoucher = new JSONObject();
                jVoucher.put("isChecked", isCheckedStr);
                jVoucher.put("productId", product.getProductId());
                jVoucher.put("skuId", product.getSkuId());
                jVoucher.put("canBuy", canBuy);
                jVoucher.put("buyAmount", product.getQuantity());
                jVoucher.put("voucherCanCheck", voucherCanCheck);
                jVoucherArry.put(jVoucher);
            }
            for (int k = 0; k < jVoucherArry.length(); k++) {
                jVoucherArry.optJSONObject(k).put("voucherCanCheck", voucherCanCheck);
            }
            // Result shape: {"amount": choose count, "jVoucherArry": [{isChecked, productId,
            // skuId, canBuy, buyAmount, voucherCanCheck}, ...]}.
            jVoucherInfo.put("amount", amount);
            jVoucherInfo.put("jVoucherArry", jVoucherArry);
            return jVoucherInfo;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }


    /**
     * 计算购物车中卡券商品的总重量、数量及总价
     */
    public static JSONObject getProductWeightAndAmount(HttpServletRequest request, HttpServletResponse response, String userId,
                                                       String merchantId) throws Exception {
        JSONObject result = new JSONObject();
        List<JSONObject> versionList = new Vector<JSONObject>();

        // The user-keyed cart is tried first; only when it is null or has no keys is the
        // request-based cart read instead.
        JSONObject jVouchersCart = DeliveryVouchersFunction.getDelVouchersCart(userId, merchantId);
        if (jVouchersCart == null || jVouchersCart.length() == 0) {
            jVouchersCart = DeliveryVouchersFunction.getDelVouchersCart(request, response, merchantId);
        }

        // getDelVouchers may insert an empty "vouchers" object into the cart JSON it is given.
        JSONObject jVouchers = DeliveryVouchersFunction.getDelVouchers(jVouchersCart);
        Map vouchersMap = jVouchers.getObjectMap();
        JSONArray products = null;
        String voucherNo = "";
        String[] voucherNos = new String[]{};

        // For every voucher, each picked "productId:skuId" entry adds that product's JSON to
        // versionList, so the same product picked under two vouchers is counted twice. No catch
        // here: a voucher without a "products" array throws out of the method.
        Iterator iterator = vouchersMap.entrySet().iterator();
        while(iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            voucherNo += entry.getKey().toString() + ",";
            JSONObject voucher = (JSONObject)entry.getValue();
            products = voucher.optJSONArray("products");
            for(int i = 0; i < products.length(); i++) {
                String vproduct = products.optString(i);
                String pId = vproduct.split(":")[0];
                JSONObject product = ProductFunction.getProduct(pId);
                versionList.add(product);
            }
        }

        //去掉voucherNo中最后一个","
        if (voucherNo.length() > 0) {
            // Strips the trailing comma before splitting, e.g. "A,B," becomes "A,B" and then ["A",
            // "B"]; with no vouchers voucherNos stays an empty array.
            voucherNo = voucherNo.substring(0, voucherNo.length() - 1);
            voucherNos = voucherNo.split(",");
        }

        List<String> voucherTypeIds = new Vector<String>();
        // Ticket-type ids are gathered in the order the helper returns the tickets.
        List<DeliveryTicket> deliveryTickets = DeliveryVouchersFunction.getTicketByTicketNumbers("objType_general", voucherNos);
        for(int z=0; z < deliveryTickets.size(); z++){
            voucherTypeIds.add(deliveryTickets.get(z).getTicketTypeId());
        }

        // totalProductPrice is the sum of totalPrice over the returned ticket types, each parsed
        // as a long; a non-numeric price throws NumberFormatException.
        long totalProductPrice = 0;
        List<DeliveryTicketType> deliveryTicketTypes = DeliveryVouchersFunction.getDeliveryTicketTypes(voucherTypeIds);
        for (DeliveryTicketType deliveryTicketType : deliveryTicketTypes) {
            totalProductPrice += Long.parseLong(deliveryTicketType.getTotalPrice());
        }

        // Weight is computed as a long from the collected product JSON and stored as a double.
        long weight = DelVouchersOrderAddHelper.calculateOrderTotalWeight(versionList);
        result.put("weight", (double)weight);
        // productAmount is the number of picked product entries, not the sum of their quantities.
        result.put("productAmount", versionList.size());
        result.put("totalProductPrice", totalProductPrice);
        return result;
    }

    /**
     * 获取储藏柜
     *
     * @param request  传入
     * @param response 传入
     * @param merId    商户id
     */
    public static JSONObject getDelVouchersCart(HttpServletRequest request,
                                                HttpServletResponse response,
                                                String merId) throws Exception {
        // Request-based variant; it passes true as the last argument, where the user-id variant
        // below passes false.
        return IsoneOrderEngine.delVouchersShoppingCart.getShoppingCart(request, response, merId, true);
    }


    /**
     * 获取储藏柜对象
     */
    public static JSONObject getDelVouchersCart(String userId,
                                                String merId) throws Exception {
        return IsoneOrderEngine.delVouchersShoppingCart.getShoppingCart(userId, merId, false);
    }


    /**
     * 存储储藏柜数据
     */
    public static boolean setDelVouchersCart(JSONObject jDelVouchersCartInfo) throws Exception {
        // Always returns true; a failed update can only show up as a thrown exception.
        IsoneOrderEngine.delVouchersShoppingCart.updateShoppingCart(jDelVouchersCartInfo);
        return true;
    }

    /**
     * 获取卡券信息
     */
    public static JSONObject getDelVouchers(JSONObject jDelVouchersCartInfo) throws Exception {
        // When the cart has no "vouchers" object, an empty one is attached to the cart before
        // returning, so callers always get a live object they can fill.
        JSONObject jVouchers = jDelVouchersCartInfo.optJSONObject("vouchers");
        if (jVouchers == null) {
            jVouchers = new JSONObject();
            jDelVouchersCartInfo.put("vouchers", jVouchers);
        }
        return jVouchers;
    }

}
