/*
 * Turns stored after-sale return and exchange documents, loaded by id from the pigeon content
 * store, into JSON records for an ERP. It also keeps per-merchant sorted lists of recorded return
 * and exchange ids, plus error logs. The return readers take a page of SortListObjects, load each
 * id's content and keep only documents whose merchantId matches. Each kept return goes through a
 * modify method that joins it with its sales order from IsoneOrderEngine.orderService, while the
 * exchange reader returns documents as stored. A failure for one id is printed and the loop moves
 * on. setPigeon must run before any reader or recorder; the modify methods never touch pigeon.
 */
package net.taltevan.isone.modules.interaction.service;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.OrderItemUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.afterservice.bean.AfterSaleState;
import net.taltevan.isone.modules.order.afterservice.tools.ReturnOrderValueUtil;
import net.taltevan.isone.modules.order.bean.OrderItemObjectType;
import net.taltevan.isone.modules.order.bean.OrderType;
import net.taltevan.isone.modules.orderrefund.RefundHelper;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.isone.modules.price.SkuUtil;
import net.taltevan.isone.modules.user.UserUtil;
import net.taltevan.isone.open.product.SkuRatioGet;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.thirdinterface.angjie.common.AngJieInterfaceUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no state beyond the injected engine. Each modify method builds a new result object per
 * call, so conversions do not depend on one another or on call order.
 */
public class ExtAfterService {

    /**
     * Gives access to the content store (getFlexObjectFactory), the sorted list factory and the id
     * generator. It stays null until setPigeon runs, and every list reader, recorder and error
     * logger dereferences it.
     */
    IPigeonEngine pigeon;

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

    /**
     * 退货单列表，供erp
     *
     * @param lists
     * @param merchantId
     * @return
     * @throws Exception
     */
    public JSONArray getReturnProductOrder(List<SortListObject> lists, String merchantId) throws Exception {
        JSONArray jReturns = new JSONArray();
        // Util.getIds maps the page to its object ids in order. A null or empty id list leaves the
        // returned array empty.
        List<String> ids = Util.getIds(lists);
        if (ids != null && ids.size() > 0) {
            for (int i = 0; i < ids.size(); i++) {
                try {
                    // Each id keys a JSON document in the content store. Blank content is skipped
                    // quietly, not counted as an error.
                    String returnContent = pigeon.getFlexObjectFactory().getContent(ids.get(i));
                    if (StringUtils.isNotBlank(returnContent)) {
                        JSONObject jReturn = new JSONObject(returnContent);
                        if (jReturn != null) {
                            String mid = jReturn.optString("merchantId");
                            // optString gives an empty string when merchantId is missing, so such
                            // documents never match a non-empty merchantId argument. A null
                            // argument matches nothing.
                            if (mid.equals(merchantId)) {
                                // modifyReturnInfo returns an empty object when the alias is blank
                                // or no order is found. That empty object is still flagged and
                                // appended, so an entry may carry nothing but isFromB2C.
                                jReturn = modifyReturnInfo(jReturn);
                                jReturn.put("isFromB2C", true);
                                jReturns.put(jReturn);
                            }
                        }
                    }
                } catch (Exception e) {
                    // A parse or conversion failure for one id is only printed. The loop then
                    // continues with the next id, so one bad document never drops the rest of the
                    // page.
                    e.printStackTrace();

                }
            }
        }
        return jReturns;
    }

    /**
     * 已审核通过的退货单列表，供erp原始接口
     *
     * @param lists
     * @param merchantId
     * @return
     * @throws Exception
     */
    public JSONArray getReturnProductOrderForERPInit(List<SortListObject> lists, String merchantId) throws Exception {
        JSONArray jReturns = new JSONArray();
        List<String> ids = Util.getIds(lists);
        if (ids != null && ids.size() > 0) {
            for (int i = 0; i < ids.size(); i++) {
                try {
                    String returnContent = pigeon.getFlexObjectFactory().getContent(ids.get(i));
                    if (StringUtils.isNotBlank(returnContent)) {
                        JSONObject jReturn = new JSONObject(returnContent);
                        if (jReturn != null) {
                            String mid = jReturn.optString("merchantId");
                            if (mid.equals(merchantId)) {
                                // Only returns whose states.approveState.state is exactly state_1
                                // are converted. A document missing states or approveState is
                                // skipped without any log line.
                                JSONObject states = jReturn.optJSONObject("states");
                                if (states != null) {

                                    JSONObject approveState = states.optJSONObject("approveState");
                                    if (approveState != null) {
                                        String approveStateValue = approveState.optString("state");
                                        if (StringUtils.isNotBlank(approveStateValue) && approveStateValue.equals("state_1")) {

                                            jReturn = modifyReturnInfoForERPInit(jReturn);
                                            jReturn.put("isFromB2C", true);
                                            jReturns.put(jReturn);

                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                }
            }
        }
        return jReturns;
    }


    /**
     * Builds the ERP view of one return by joining it with the sales order named by
     * orderAliasCode. The result stays empty when jReturn is null, the alias is blank or no order
     * matches. Any exception inside the body is printed and stops the build at that point. The
     * caller then gets the sections written before the failure, in the order they appear below.
     */
    public JSONObject modifyReturnInfo(JSONObject jReturn) throws Exception {
        JSONObject jReturn_result = new JSONObject();
        if (jReturn != null) {
            try {
                String aliasCode = jReturn.optString("orderAliasCode");

                if (StringUtils.isNotBlank(aliasCode)) {

                    JSONObject jOrder = IsoneOrderEngine.orderService.getOrderByAliasCode(aliasCode);
                    if (jOrder != null) {

                        jReturn_result.put("aliasCode", aliasCode);//订单别名
                        jReturn_result.put("returnId", jReturn.optString("id"));//退货单的id

                        JSONObject jBuyer = new JSONObject();
                        // A missing buyerInfo is replaced by an empty object. The optString reads
                        // below then yield empty strings instead of throwing.
                        JSONObject jBuyerInfo = jReturn.optJSONObject("buyerInfo");
                        if (jBuyerInfo == null) {
                            jBuyerInfo = new JSONObject();
                        }
                        jBuyer.put("loginId", jBuyerInfo.optString("loginId"));//买家登陆账号
                        jBuyer.put("realName", jBuyerInfo.optString("realName"));
                        jReturn_result.put("buyerInfo", jBuyer);


                        JSONObject jDelivery = new JSONObject();
                        JSONObject jDeliveryInfo = jReturn.optJSONObject("deliveryInfo");
                        if (jDeliveryInfo == null) {
                            jDeliveryInfo = new JSONObject();
                        }
                        jDelivery.put("address", jDeliveryInfo.optString("address"));
                        jDelivery.put("userName", jDeliveryInfo.optString("userName"));
                        jDelivery.put("regionPath", jDeliveryInfo.optString("address"));
                        jDelivery.put("deliveryRuleName", jDeliveryInfo.optString("deliveryRuleName"));
                        jDelivery.put("mobile", jDeliveryInfo.optString("mobile"));
                        jDelivery.put("postalCode", jDeliveryInfo.optString("postalCode"));
                        jDelivery.put("phone", jDeliveryInfo.optString("phone"));
                        // jBuyer was already put into the result above, and org.json keeps the
                        // reference. The phone and pickup name added here therefore still appear
                        // under buyerInfo in the output.
                        jBuyer.put("phone", jDeliveryInfo.optString("phone"));
                        jBuyer.put("pickUserName", jDeliveryInfo.optString("userName"));
                        jReturn_result.put("deliveryInfo", jDelivery);//收货信息


                        JSONObject jOrderBaseInfo = new JSONObject();
                        JSONObject jStates = OrderUtil.getStates(jOrder);
                        String payState = OrderUtil.getPayStateValue(jStates).getDesc();//支付状态
                        String processState = OrderUtil.getProcessStateValue(jStates).getDesc();//处理状态
                        String orderType = jOrder.optString("orderType");
                        // OrderType.valueOf throws IllegalArgumentException for an empty or
                        // unknown orderType. The outer catch then ends the build, leaving only
                        // aliasCode, returnId, buyerInfo and deliveryInfo in the result.
                        orderType = OrderType.valueOf(orderType).getDesc();

                        jOrderBaseInfo.put("payState", payState);
                        jOrderBaseInfo.put("processState", processState);
                        jOrderBaseInfo.put("orderCreateTime", jOrder.optString("createTime"));//订单创建时间
                        jOrderBaseInfo.put("aliasCode", aliasCode);//订单别名
                        jOrderBaseInfo.put("orderType", orderType);//订单类型
                        jOrderBaseInfo.put("buyerLoginId", jBuyerInfo.optString("loginId"));//买家账号,
                        jOrderBaseInfo.put("deliveryRuleName", jDeliveryInfo.optString("deliveryRuleName"));//配送方式
                        jReturn_result.put("orderBaseInfo", jOrderBaseInfo);//订单基本信息

                        // payType code 300 becomes CBD and 301 becomes COD. Any other code,
                        // including an empty one, is exported unchanged.
                        String paymentType = jOrder.optString("payType");
                        if (paymentType.equals("300")) {
                            paymentType = "CBD";
                        } else if (paymentType.equals("301")) {
                            paymentType = "COD";
                        }
                        jReturn_result.put("paymentType", paymentType);//支付方式

                        JSONObject jPickInfo = new JSONObject();
                        JSONObject jReturnDeliveryInfo = jReturn.optJSONObject("returnDeliveryInfo");
                        if (jReturnDeliveryInfo == null) {
                            jReturnDeliveryInfo = new JSONObject();
                        }
                        // pickInfo is filled from the return's own returnDeliveryInfo, not from
                        // the order's delivery. Each nested level falls back to an empty object,
                        // so a missing part gives empty strings.
                        JSONObject deliverypayer = jReturnDeliveryInfo.optJSONObject("deliveryPayer");
                        if (deliverypayer == null) {
                            deliverypayer = new JSONObject();
                        }
                        String returnDeliveryPayer = deliverypayer.optString("value");//返回运费承担方


                        JSONObject jDeliveryType = jReturnDeliveryInfo.optJSONObject("deliveryType");
                        if (jDeliveryType == null) {
                            jDeliveryType = new JSONObject();
                        }

                        String deliveryTypeName = jDeliveryType.optString("value");
                        jPickInfo.put("pickFreight", jReturn.optString("deliveryPrice"));//取件运费，对应“运费”
                        jPickInfo.put("pickTelephone", jReturnDeliveryInfo.optString("phone"));//取件电话对应“电话”
                        jPickInfo.put("pickMobile", jReturnDeliveryInfo.optString("mobile"));//取件手机号对应“手机”
                        jPickInfo.put("pickPostalCode", jReturnDeliveryInfo.optString("postalCode"));//取件邮编对应“邮编”
                        jPickInfo.put("pickExpressName", jReturnDeliveryInfo.optString("deliveryName"));//取件快递对应“物流公司”
                        jPickInfo.put("pickExpressNo", jReturnDeliveryInfo.optString("deliveryNo"));//取件快递对应“物流单号”
                        jPickInfo.put("pickFreightBear", returnDeliveryPayer);//取件运费承担对应“运费承担方”
                        jPickInfo.put("pickUserName", jReturnDeliveryInfo.optString("userName"));//取件人对应“取件人”
                        jPickInfo.put("pickAddress", jReturnDeliveryInfo.optString("address"));//取件地址对应“地址”
                        jPickInfo.put("warehousingLogistics", deliveryTypeName);//入库物流
                        jReturn_result.put("pickInfo", jPickInfo);//取件信息


                        String merchantId = OrderUtil.getSellerId(jOrder);
                        // getJSONArray throws JSONException when refundInfo is absent or not an
                        // array. The build then ends through the outer catch before the price,
                        // state, pay and item sections are written.
                        JSONArray jRefundInfo = jReturn.getJSONArray("refundInfo");
                        // The seller id is taken from the order, not from the return, and passed
                        // in with the refund array. After the call, that same array object is
                        // stored in the result.
                        RefundHelper.convertRefundWay(jRefundInfo, false, "0", merchantId);
                        jReturn_result.put("refundInfo", jRefundInfo);

                        // The three totals are copied as the stored strings with no unit
                        // conversion. The AngJie main rows, by contrast, pass the same fields
                        // through PriceUtil.divide100.
                        String deliveryPrice = jReturn.optString("deliveryPrice");//总运费
                        jReturn_result.put("totalMovePrice", deliveryPrice);
                        String totalRefundPrice = jReturn.optString("totalRefundPrice");//总商品价格，退货完成时的实际退款金额
                        jReturn_result.put("totalRefundPrice", totalRefundPrice);
                        String totalExpensePrice = jReturn.optString("totalExpensePrice");//总金额，对应“应退金额”
                        jReturn_result.put("totalExpensePrice", totalExpensePrice);


                        jReturn_result.put("description", jReturn.optString("remark"));//售后申请的描述说明，对应“售后描述”
                        jReturn_result.put("cusDescription", jReturn.optString("cusRemark"));//客户填写的售后描述
                        // orderInfo and its duty object must exist. optJSONObject returns null
                        // when either is missing, and the next dereference throws into the outer
                        // catch.
                        JSONObject jReturnState = jReturn.optJSONObject("orderInfo");
                        JSONObject jDuty = jReturnState.optJSONObject("duty");
                        String duty = jDuty.optString("value");
                        jReturn_result.put("responsible", duty);//duty对应“商城责任：0卖家责任，1客户责任”
                        JSONObject jReason = jReturnState.optJSONObject("reason");
                        if (jReason == null) {
                            jReason = new JSONObject();
                        } else {
                            // The reason object from orderInfo gains a reason key copied from its
                            // name. put writes into that nested object, so the caller's jReturn
                            // document changes as well.
                            jReason.put("reason", jReason.optString("name"));
                        }
                        jReturn_result.put("reason", jReason);
                        // fillFormDate records the moment of this conversion, as epoch
                        // milliseconds in a string. It is not the time the return was created.
                        jReturn_result.put("fillFormDate", String.valueOf(System.currentTimeMillis()));//填单日期,对应“售后申请日期”
                        jReturn_result.put("fillFormUserName", jReturn.optString("createUserName"));//填表人，对应“售后申请人”
                        String createUserId = jReturn.optString("createUserId");
                        // getUser is called with whatever createUserId holds, possibly an empty
                        // string. UserUtil.getLoginId then turns the loaded user into the exported
                        // fillFormUser login.
                        JSONObject jUser = IsoneModulesEngine.userService.getUser(createUserId);
                        String createUserLoginId = UserUtil.getLoginId(jUser);
                        jReturn_result.put("fillFormUser", createUserLoginId);
                        jReturn_result.put("aftermarketType", "0");//售后类型，对应“申请的类型：0退货售后，1换货售后”
                        jReturn_result.put("orderType", "0");//退换货订单类型，对应“订单类型：0销售单，1退货单”
                        jReturn_result.put("buyerLoginId", jBuyerInfo.optString("loginId"));//买家账号,

                        // All four flags start at "0", and each becomes "1" only on one exact
                        // state string. state_1 sets approveStatus, state_2 sets cancelState
                        // instead, Warehousing_Y sets warehousingState and Refund_1 sets
                        // refundStatus. For example, approveState state_2 with refundState
                        // Refund_1 gives approveStatus 0, cancelState 1, refundStatus 1 and
                        // warehousingState 0.
                        JSONObject states = OrderUtil.getStates(jReturn);
                        String approveStatus = "0";
                        String refundStatus = "0";
                        String cancelState = "0";
                        String warehousingState = "0";
                        if (states != null && states.length() > 0) {

                            JSONObject approveState = states.optJSONObject("approveState");
                            if (approveState != null && approveState.length() > 0) {
                                String approveStateValue = approveState.optString("state");
                                if (StringUtils.equals("state_1", approveStateValue)) {
                                    approveStatus = "1";
                                } else if (StringUtils.equals("state_2", approveStateValue)) {
                                    cancelState = "1";
                                }
                            }
                            JSONObject jWarehousingState = states.optJSONObject("warehousingState");
                            if (jWarehousingState != null && jWarehousingState.length() > 0) {
                                String warehousingStateValue = jWarehousingState.optString("state");
                                if (StringUtils.equals("Warehousing_Y", warehousingStateValue)) {
                                    warehousingState = "1";
                                }
                            }

                            JSONObject jRefundState = states.optJSONObject("refundState");
                            if (jRefundState != null && jRefundState.length() > 0) {
                                String refundStateValue = jRefundState.optString("state");
                                if (StringUtils.equals("Refund_1", refundStateValue)) {
                                    refundStatus = "1";
                                }
                            }
                        }
                        jReturn_result.put("approveStatus", approveStatus);//审核状态：1已通过，0未审核
                        jReturn_result.put("refundStatus", refundStatus);//是否退款：退款状态，1是，0否
                        jReturn_result.put("cancelState", cancelState);//是否取消，1是，0否
                        jReturn_result.put("warehousingState", warehousingState);//是否到货已经入库,1是，0否
                        // The unmapped states object goes out next to the mapped flags. When
                        // states is null, JSONObject.put drops the key instead of storing a null.
                        jReturn_result.put("B2CAfterStates", states);//B2C售后单状态
                        JSONArray array1 = new JSONArray();
                        // Each pay record becomes a row with only amount, payment name and state.
                        // The loop relies on getPayRecArrayInfo returning a non-null array.
                        JSONArray jPayInfos = OrderUtil.getPayRecArrayInfo(jReturn);
                        for (int i = 0; i < jPayInfos.length(); i++) {
                            JSONObject jPayInfo = jPayInfos.optJSONObject(i);

                            JSONObject jPayDetails = new JSONObject();
                            jPayDetails.put("payMoneyAmount", jPayInfo.optString("moneyAmount"));
                            jPayDetails.put("paymentName", jPayInfo.optString("paymentName"));
                            jPayDetails.put("state", jPayInfo.optString("state"));
                            array1.put(jPayDetails);
                        }
                        jReturn_result.put("payDetails", array1);//支付信息


                        // Items come as an object keyed by item id. The output array follows that
                        // object's key iteration order, not any order stored in the items.
                        JSONObject jItems = OrderUtil.getOrderItems(jReturn);

                        JSONArray jItems_result = new JSONArray();
                        Iterator it = jItems.keys();
                        while (it.hasNext()) {
                            String itemId = (String) it.next();
                            JSONObject jItem = jItems.optJSONObject(itemId);

                            String sParentItemId = jItem.optString("parentItemId");
                            String sObjType = jItem.optString("objType");
                            // A combine item with no parent is left out of the output. it.remove
                            // also deletes its key from the items object that getOrderItems
                            // returned. Children of a combine have a non-blank parentItemId and
                            // are exported normally.
                            if (StringUtils.isBlank(sParentItemId) && sObjType.equals("combine")) {
                                it.remove();
                                continue;
                            }
                            JSONObject jItem_result = new JSONObject();


                            JSONObject jItemPriceInfo = jItem.optJSONObject("priceInfo");
                            // Prices are read as longs, and a missing key gives 0.
                            long unitPrice = jItemPriceInfo.optLong("unitPrice");
                            long totalPrice = jItemPriceInfo.optLong("totalPrice");
                            long refundPrice = jItemPriceInfo.optLong("refundPrice");
                            long totalSalePayPrice = jItemPriceInfo.optLong("refundTotalPrice");
                            // refundTotalPrice is used whenever the key exists, even if its value
                            // is 0. totalSalePayPrice is read only when that key is absent.
                            if (!jItemPriceInfo.has("refundTotalPrice")) {
                                totalSalePayPrice = jItemPriceInfo.optLong("totalSalePayPrice");
                            }

                            // These are default values. The ratio branch below overwrites
                            // saleAmount, refundPrice, amount and unitPrice for SKUs that have a
                            // ratio and base SKU.
                            jItem_result.put("amount", jItem.optString("amount"));//退货数量，对应“退货数量”
                            jItem_result.put("saleAmount", jItem.optString("exchangedAmount"));//销售数量   !!!!!
                            jItem_result.put("unitPrice", unitPrice);//退货价格
                            jItem_result.put("totalPayPrice", totalPrice);//实际付款金额
                            jItem_result.put("refundPrice", refundPrice);//优惠平摊价，对应“退货价格”  !!!!!
                            jItem_result.put("totalSalePayPrice", totalSalePayPrice);//应退金额   !!!!!


                            String productId = jItem.optString("productId");
                            jItem_result.put("productId", productId);//productId对应“商品编号”

                            String itemRealSkuId = OrderItemUtil.getRealSkuId(jItem);//条目里获取的realSkuId
                            // getSkuRatio returns a ratio and baseSkuId for the item's skuId. When
                            // both are set and the product's SKU list is non-empty, quantities are
                            // multiplied by the ratio and prices are split by it. Example: ratio
                            // 6, exchangedAmount 2, amount 2, totalSalePayPrice 1000 and unitPrice
                            // 500 give saleAmount 12 and amount 12. refundPrice is 1000/12 rounded
                            // half up, which is 83, and unitPrice is 500/6, also 83.
                            JSONObject itemRatioRealSkuIdObj = SkuRatioGet.getSkuRatio(jItem.optString("skuId"));
                            if (itemRatioRealSkuIdObj != null && itemRatioRealSkuIdObj.length() > 0) {
                                String ratio = itemRatioRealSkuIdObj.optString("ratio");
                                String baseSkuId = itemRatioRealSkuIdObj.optString("baseSkuId");
                                if (StringUtils.isNotBlank(ratio) && StringUtils.isNotBlank(baseSkuId)) {
                                    List<JSONObject> skus = IsoneModulesEngine.pskuService.getAllList(productId);
                                    if (skus != null && skus.size() > 0) {

                                        JSONObject newSku = SkuUtil.getSkuBySkuId(skus, baseSkuId);
                                        jItem_result.put("skuId", newSku.optString("skuId"));//RealSkuId对应“商品编号”，如果有虚拟商品 就是实体商品的id
                                        // Integer.parseInt throws NumberFormatException for a
                                        // non-numeric ratio. A scaled saleAmount of 0 makes the
                                        // BigDecimal divide throw ArithmeticException. Either way
                                        // the whole build ends through the outer catch, not just
                                        // this item.
                                        jItem_result.put("saleAmount", jItem.optInt("exchangedAmount") * Integer.parseInt(ratio));
                                        // refundPrice divides by the saleAmount already stored in
                                        // jItem_result, so it must be computed after the
                                        // saleAmount put above.
                                        jItem_result.put("refundPrice", new BigDecimal(totalSalePayPrice).divide(new BigDecimal(jItem_result.optInt("saleAmount")), 0, BigDecimal.ROUND_HALF_UP));
                                        jItem_result.put("amount", jItem.optInt("amount") * Integer.parseInt(ratio));
                                        jItem_result.put("unitPrice", new BigDecimal(unitPrice).divide(new BigDecimal(ratio), 0, BigDecimal.ROUND_HALF_UP));
                                    } else {
                                        jItem_result.put("skuId", itemRealSkuId);//skuId对应“商品款别”
                                    }
                                } else {
                                    jItem_result.put("skuId", itemRealSkuId);//skuId对应“商品款别”
                                }
                            } else {
                                // Without a usable ratio, the real SKU id that OrderItemUtil reads
                                // from the item is exported as skuId.
                                jItem_result.put("skuId", itemRealSkuId);//skuId对应“商品款别”
                            }


                            // The SKU service supplies realSkuId, falling back to the item's
                            // stored realSkuId when the service gives a blank. The value is used
                            // only as newSkuId when no ratio applies.
                            String realSkuId = IsoneModulesEngine.pskuService.getRealSkuIdBySkuId(jItem.optString("skuId"));
                            if (StringUtils.isBlank(realSkuId)) {
                                realSkuId = jItem.optString("realSkuId");
                            }


                            // The ratio is looked up again for the same skuId. When it applies,
                            // the four scaled values are recomputed from the unchanged item
                            // fields, so they match the first block. The only extra output here is
                            // newSkuId.
                            JSONObject newRatioRealSkuIdObj = SkuRatioGet.getSkuRatio(jItem.optString("skuId"));
                            if (newRatioRealSkuIdObj != null && newRatioRealSkuIdObj.length() > 0) {
                                String ratio = newRatioRealSkuIdObj.optString("ratio");
                                String baseSkuId = newRatioRealSkuIdObj.optString("baseSkuId");
                                if (StringUtils.isNotBlank(ratio) && StringUtils.isNotBlank(baseSkuId)) {
                                    List<JSONObject> skus = IsoneModulesEngine.pskuService.getAllList(productId);
                                    if (skus != null && skus.size() > 0) {

                                        JSONObject newSku = SkuUtil.getSkuBySkuId(skus, baseSkuId);
                                        jItem_result.put("newSkuId", newSku.optString("skuId"));//RealSkuId对应“商品编号”，如果有虚拟商品 就是实体商品的id
                                        jItem_result.put("saleAmount", jItem.optInt("exchangedAmount") * Integer.parseInt(ratio));
                                        jItem_result.put("refundPrice", new BigDecimal(totalSalePayPrice).divide(new BigDecimal(jItem_result.optInt("saleAmount")), 0, BigDecimal.ROUND_HALF_UP));
                                        jItem_result.put("amount", jItem.optInt("amount") * Integer.parseInt(ratio));
                                        jItem_result.put("unitPrice", new BigDecimal(unitPrice).divide(new BigDecimal(ratio), 0, BigDecimal.ROUND_HALF_UP));
                                    } else {
                                        jItem_result.put("newSkuId", realSkuId);//skuId对应“新的商品款别”
                                    }
                                } else {
                                    jItem_result.put("newSkuId", realSkuId);//skuId对应“新的商品款别”
                                }
                            } else {
                                jItem_result.put("newSkuId", realSkuId);//skuId对应“新的商品款别”
                            }


                            jItem_result.put("name", jItem.optString("name"));//name对应“商品名称”
                            jItem_result.put("skuName", jItem.optString("name"));//name对应“商品款别名称”
                            // substring(10, 13) keeps the three characters after a ten-character
                            // prefix, so moneytype_RMB yields RMB. A moneyTypeId shorter than 13
                            // characters throws StringIndexOutOfBoundsException into the outer
                            // catch, and items is then never written.
                            jItem_result.put("moneyTypeName", jItem.optString("moneyTypeId").substring(10, "moneytype_RMB".length()));//moneyTypeName对应“币种”


                            jItems_result.put(jItem_result);
                        }
                        jReturn_result.put("items", jItems_result);//items为订单条目信息


                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return jReturn_result;
    }


    /**
     * Builds the same sections as modifyReturnInfo, with these differences. It maps order state
     * codes to fixed labels itself and reads duty and reason from the return's top level first.
     * The applicant fields are named exApply*, and approveStatus and a complete flag come from
     * warehousing, refund and ERP sales status. An empty or partly filled result arises under the
     * same conditions as in modifyReturnInfo.
     */
    public JSONObject modifyReturnInfoForERPInit(JSONObject jReturn) throws Exception {
        JSONObject jReturn_result = new JSONObject();
        if (jReturn != null) {
            try {
                String aliasCode = jReturn.optString("orderAliasCode");

                if (StringUtils.isNotBlank(aliasCode)) {

                    JSONObject jOrder = IsoneOrderEngine.orderService.getOrderByAliasCode(aliasCode);
                    if (jOrder != null) {

                        jReturn_result.put("aliasCode", aliasCode);//订单别名
                        jReturn_result.put("returnId", jReturn.optString("id"));//退货单的id

                        JSONObject jBuyer = new JSONObject();
                        JSONObject jBuyerInfo = jReturn.optJSONObject("buyerInfo");
                        if (jBuyerInfo == null) {
                            jBuyerInfo = new JSONObject();
                        }
                        jBuyer.put("loginId", jBuyerInfo.optString("loginId"));//买家登陆账号
                        jBuyer.put("realName", jBuyerInfo.optString("realName"));
                        jReturn_result.put("buyerInfo", jBuyer);


                        JSONObject jDelivery = new JSONObject();
                        JSONObject jDeliveryInfo = jReturn.optJSONObject("deliveryInfo");
                        if (jDeliveryInfo == null) {
                            jDeliveryInfo = new JSONObject();
                        }
                        jDelivery.put("address", jDeliveryInfo.optString("address"));
                        jDelivery.put("userName", jDeliveryInfo.optString("userName"));
                        jDelivery.put("regionPath", jDeliveryInfo.optString("address"));
                        jDelivery.put("deliveryRuleName", jDeliveryInfo.optString("deliveryRuleName"));
                        jDelivery.put("mobile", jDeliveryInfo.optString("mobile"));
                        jDelivery.put("postalCode", jDeliveryInfo.optString("postalCode"));
                        jDelivery.put("phone", jDeliveryInfo.optString("phone"));
                        jBuyer.put("phone", jDeliveryInfo.optString("phone"));
                        jBuyer.put("pickUserName", jDeliveryInfo.optString("userName"));
                        jReturn_result.put("deliveryInfo", jDelivery);//收货信息


                        JSONObject jOrderBaseInfo = new JSONObject();
                        JSONObject jStates = OrderUtil.getStates(jOrder);
                        // Pay codes p200, p201 and p202 become 未支付, 已支付 and 部分支付. A missing pay
                        // state gives 未支付, and any other code is exported as the raw code.
                        JSONObject jPayState = OrderUtil.getPayState(jStates);
                        String payState = "未支付";
                        if (jPayState != null) {
                            payState = jPayState.optString("state");
                            if (payState.equals("p200")) {
                                payState = "未支付";
                            } else if (payState.equals("p201")) {
                                payState = "已支付";
                            } else if (payState.equals("p202")) {
                                payState = "部分支付";
                            }
                        }

                        // Process codes p100, p101, p102, p112 and p111 get fixed labels. A
                        // missing process state gives 未处理, and any other code stays raw.
                        JSONObject jProcessState = OrderUtil.getProcessState(jStates);
                        String processState = "未处理";
                        if (jProcessState != null) {
                            processState = jProcessState.optString("state");

                            if (processState.equals("p100")) {
                                processState = "未处理";
                            } else if (processState.equals("p101")) {
                                processState = "已确认";
                            } else if (processState.equals("p102")) {
                                processState = "配送中";
                            } else if (processState.equals("p112")) {
                                processState = "已签收";
                            } else if (processState.equals("p111")) {
                                processState = "已取消";
                            }
                        }


                        // Unlike modifyReturnInfo, an unknown or empty orderType does not throw
                        // here. It is exported unchanged.
                        String orderType = jOrder.optString("orderType");
                        if (orderType.equals(OrderType.common.name())) {
                            orderType = "普通订单";
                        } else if (orderType.equals(OrderType.group.name())) {
                            orderType = "团购订单";
                        } else if (orderType.equals(OrderType.panic.name())) {
                            orderType = "抢购订单";
                        } else if (orderType.equals(OrderType.auction.name())) {
                            orderType = "拍卖订单";
                        } else if (orderType.equals(OrderType.pack.name())) {
                            orderType = "包裹订单";
                        } else if (orderType.equals(OrderType.tryuse.name())) {
                            orderType = "试用订单";
                        }

                        jOrderBaseInfo.put("payState", payState);
                        jOrderBaseInfo.put("processState", processState);
                        jOrderBaseInfo.put("orderCreateTime", jOrder.optString("createTime"));//订单创建时间
                        jOrderBaseInfo.put("aliasCode", aliasCode);//订单别名
                        jOrderBaseInfo.put("orderType", orderType);//订单类型
                        jOrderBaseInfo.put("buyerLoginId", jBuyerInfo.optString("loginId"));//买家账号,
                        jOrderBaseInfo.put("deliveryRuleName", jDeliveryInfo.optString("deliveryRuleName"));//配送方式
                        jReturn_result.put("orderBaseInfo", jOrderBaseInfo);//订单基本信息

                        String paymentType = jOrder.optString("payType");
                        if (paymentType.equals("300")) {
                            paymentType = "CBD";
                        } else if (paymentType.equals("301")) {
                            paymentType = "COD";
                        }
                        jReturn_result.put("paymentType", paymentType);//支付方式


                        JSONObject jPickInfo = new JSONObject();
                        JSONObject jReturnDeliveryInfo = jReturn.optJSONObject("returnDeliveryInfo");
                        if (jReturnDeliveryInfo == null) {
                            jReturnDeliveryInfo = new JSONObject();
                        }
                        JSONObject deliverypayer = jReturnDeliveryInfo.optJSONObject("deliveryPayer");
                        if (deliverypayer == null) {
                            deliverypayer = new JSONObject();
                        }
                        String returnDeliveryPayer = deliverypayer.optString("value");//返回运费承担方


                        JSONObject jDeliveryType = jReturnDeliveryInfo.optJSONObject("deliveryType");
                        if (jDeliveryType == null) {
                            jDeliveryType = new JSONObject();
                        }

                        String deliveryTypeName = jDeliveryType.optString("value");
                        jPickInfo.put("pickFreight", jReturn.optString("deliveryPrice"));//取件运费，对应“运费”
                        jPickInfo.put("pickTelephone", jReturnDeliveryInfo.optString("phone"));//取件电话对应“电话”
                        jPickInfo.put("pickMobile", jReturnDeliveryInfo.optString("mobile"));//取件手机号对应“手机”
                        jPickInfo.put("pickPostalCode", jReturnDeliveryInfo.optString("postalCode"));//取件邮编对应“邮编”
                        jPickInfo.put("pickExpressName", jReturnDeliveryInfo.optString("deliveryName"));//取件快递对应“物流公司”
                        jPickInfo.put("pickExpressNo", jReturnDeliveryInfo.optString("deliveryNo"));//取件快递对应“物流单号”
                        jPickInfo.put("pickFreightBear", returnDeliveryPayer);//取件运费承担对应“运费承担方”
                        jPickInfo.put("pickUserName", jReturnDeliveryInfo.optString("userName"));//取件人对应“取件人”
                        jPickInfo.put("pickAddress", jReturnDeliveryInfo.optString("address"));//取件地址对应“地址”
                        jPickInfo.put("warehousingLogistics", deliveryTypeName);//入库物流
                        jReturn_result.put("pickInfo", jPickInfo);//取件信息


                        String merchantId = OrderUtil.getSellerId(jOrder);
                        // As in modifyReturnInfo, a missing refundInfo throws JSONException here.
                        // The refund status, totals, duty and items are then never written.
                        JSONArray jRefundInfo = jReturn.getJSONArray("refundInfo");
                        RefundHelper.convertRefundWay(jRefundInfo, false, "0", merchantId);
                        jReturn_result.put("refundInfo", jRefundInfo);

                        // Refund_1 becomes "1", Refund_3 becomes "-1", and any other non-blank
                        // state becomes "0". When the state is blank, refundStatus is left out.
                        // The mapped value is reused below when deciding complete.
                        String refundState = ReturnOrderValueUtil.getRefundStateValue(jReturn);
                        if (StringUtils.isNotBlank(refundState)) {
                            if (StringUtils.equals("Refund_1", refundState)) {
                                refundState = "1";
                            } else if (StringUtils.equals("Refund_3", refundState)) {
                                refundState = "-1";
                            } else {
                                refundState = "0";
                            }
                            jReturn_result.put("refundStatus", refundState);
                        }


                        String deliveryPrice = jReturn.optString("deliveryPrice");//总运费
                        jReturn_result.put("totalMovePrice", deliveryPrice);
                        String totalRefundPrice = jReturn.optString("totalRefundPrice");//总商品价格，退货完成时的实际退款金额
                        jReturn_result.put("totalRefundPrice", totalRefundPrice);
                        String totalExpensePrice = jReturn.optString("totalExpensePrice");//总金额，对应“应退金额”
                        jReturn_result.put("totalExpensePrice", totalExpensePrice);

                        jReturn_result.put("description", jReturn.optString("remark"));//售后申请的描述说明，对应“售后描述”

                        // The return's top-level duty is used first: its name 商城责任 gives "0", 客户责任
                        // gives "1", and any other name is kept. Only when that object is absent
                        // is orderInfo.duty.value read, and that path requires orderInfo to exist.
                        String duty = "";
                        JSONObject jDuty = jReturn.optJSONObject("duty");

                        if (jDuty != null) {
                            duty = jDuty.optString("name");
                            if (duty.equals("商城责任")) {
                                duty = "0";//商城责任
                            } else if (duty.equals("客户责任")) {
                                duty = "1";
                            }
                        } else {

                            JSONObject jOrderInfo = jReturn.optJSONObject("orderInfo");
                            jDuty = jOrderInfo.optJSONObject("duty");
                            if (jDuty != null) {
                                duty = jDuty.optString("value");
                            }
                        }

                        jReturn_result.put("responsible", duty);//duty对应“商城责任：0卖家责任，1客户责任”
                        // Here reason comes from the return's top level rather than from
                        // orderInfo. It gains a reason key copied from its name inside the source
                        // document.
                        JSONObject jReason = jReturn.optJSONObject("reason");
                        if (jReason == null) {
                            jReason = new JSONObject();
                        } else {
                            jReason.put("reason", jReason.optString("name"));
                        }
                        jReturn_result.put("reason", jReason);

                        jReturn_result.put("fillFormDate", String.valueOf(System.currentTimeMillis()));//填单日期
                        // The applicant is exported as exApplyUserName and exApplyUser, where
                        // modifyReturnInfo uses the fillForm names. The login is found by loading
                        // createUserId through userService.
                        jReturn_result.put("exApplyUserName", jReturn.optString("createUserName"));//申请人，.对应“填单人”
                        String createUserId = jReturn.optString("createUserId");
                        JSONObject jUser = IsoneModulesEngine.userService.getUser(createUserId);
                        String createUserLoginId = UserUtil.getLoginId(jUser);
                        jReturn_result.put("exApplyUser", createUserLoginId);//用户账号
                        jReturn_result.put("aftermarketType", "0");//售后类型，对应“申请的类型：0退货售后，1换货售后”
                        jReturn_result.put("orderType", "0");//退换货订单类型，对应“订单类型：0销售单，1退货单”
                        jReturn_result.put("buyerLoginId", jBuyerInfo.optString("loginId"));//买家账号,

                        JSONArray array1 = new JSONArray();
                        JSONArray jPayInfos = OrderUtil.getPayRecArrayInfo(jReturn);
                        for (int i = 0; i < jPayInfos.length(); i++) {
                            JSONObject jPayInfo = jPayInfos.optJSONObject(i);

                            JSONObject jPayDetails = new JSONObject();
                            jPayDetails.put("payMoneyAmount", jPayInfo.optString("moneyAmount"));
                            jPayDetails.put("paymentName", jPayInfo.optString("paymentName"));
                            jPayDetails.put("state", jPayInfo.optString("state"));
                            array1.put(jPayDetails);
                        }
                        jReturn_result.put("payDetails", array1);//支付信息


                        // Items follow the same rules as in modifyReturnInfo. Parentless combine
                        // items are dropped and removed from the items object, and ratio SKUs are
                        // scaled with the same formulas.
                        JSONObject jItems = OrderUtil.getOrderItems(jReturn);

                        JSONArray jItems_result = new JSONArray();
                        Iterator it = jItems.keys();
                        while (it.hasNext()) {
                            String itemId = (String) it.next();
                            JSONObject jItem = jItems.optJSONObject(itemId);

                            String sParentItemId = jItem.optString("parentItemId");
                            String sObjType = jItem.optString("objType");
                            if (StringUtils.isBlank(sParentItemId) && sObjType.equals("combine")) {
                                it.remove();
                                continue;
                            }
                            JSONObject jItem_result = new JSONObject();


                            JSONObject jItemPriceInfo = jItem.optJSONObject("priceInfo");
                            long unitPrice = jItemPriceInfo.optLong("unitPrice");
                            long totalPrice = jItemPriceInfo.optLong("totalPrice");
                            long refundPrice = jItemPriceInfo.optLong("refundPrice");
                            long totalSalePayPrice = jItemPriceInfo.optLong("refundTotalPrice");
                            if (!jItemPriceInfo.has("refundTotalPrice")) {
                                totalSalePayPrice = jItemPriceInfo.optLong("totalSalePayPrice");
                            }

                            jItem_result.put("amount", jItem.optString("amount"));//退货数量，对应“退货数量”
                            jItem_result.put("saleAmount", jItem.optString("exchangedAmount"));//销售数量   !!!!!
                            jItem_result.put("unitPrice", unitPrice);//退货价格
                            jItem_result.put("totalPayPrice", totalPrice);//实际付款金额
                            jItem_result.put("refundPrice", refundPrice);//优惠平摊价，对应“退货价格”  !!!!!
                            jItem_result.put("totalSalePayPrice", totalSalePayPrice);//应退金额   !!!!!


                            String productId = jItem.optString("productId");
                            jItem_result.put("productId", productId);//productId对应“商品编号”

                            String itemRealSkuId = OrderItemUtil.getRealSkuId(jItem);//条目里获取的realSkuId
                            JSONObject itemRatioRealSkuIdObj = SkuRatioGet.getSkuRatio(jItem.optString("skuId"));
                            if (itemRatioRealSkuIdObj != null && itemRatioRealSkuIdObj.length() > 0) {
                                String ratio = itemRatioRealSkuIdObj.optString("ratio");
                                String baseSkuId = itemRatioRealSkuIdObj.optString("baseSkuId");
                                if (StringUtils.isNotBlank(ratio) && StringUtils.isNotBlank(baseSkuId)) {
                                    List<JSONObject> skus = IsoneModulesEngine.pskuService.getAllList(productId);
                                    if (skus != null && skus.size() > 0) {

                                        JSONObject newSku = SkuUtil.getSkuBySkuId(skus, baseSkuId);
                                        jItem_result.put("skuId", newSku.optString("skuId"));//RealSkuId对应“商品编号”，如果有虚拟商品 就是实体商品的id
                                        jItem_result.put("saleAmount", jItem.optInt("exchangedAmount") * Integer.parseInt(ratio));
                                        jItem_result.put("refundPrice", new BigDecimal(totalSalePayPrice).divide(new BigDecimal(jItem_result.optInt("saleAmount")), 0, BigDecimal.ROUND_HALF_UP));
                                        jItem_result.put("amount", jItem.optInt("amount") * Integer.parseInt(ratio));
                                        jItem_result.put("unitPrice", new BigDecimal(unitPrice).divide(new BigDecimal(ratio), 0, BigDecimal.ROUND_HALF_UP));
                                    } else {
                                        jItem_result.put("skuId", itemRealSkuId);//skuId对应“商品款别”
                                    }
                                } else {
                                    jItem_result.put("skuId", itemRealSkuId);//skuId对应“商品款别”
                                }
                            } else {
                                jItem_result.put("skuId", itemRealSkuId);//skuId对应“商品款别”
                            }


                            String realSkuId = IsoneModulesEngine.pskuService.getRealSkuIdBySkuId(jItem.optString("skuId"));
                            if (StringUtils.isBlank(realSkuId)) {
                                realSkuId = jItem.optString("realSkuId");
                            }


                            JSONObject newRatioRealSkuIdObj = SkuRatioGet.getSkuRatio(jItem.optString("skuId"));
                            if (newRatioRealSkuIdObj != null && newRatioRealSkuIdObj.length() > 0) {
                                String ratio = newRatioRealSkuIdObj.optString("ratio");
                                String baseSkuId = newRatioRealSkuIdObj.optString("baseSkuId");
                                if (StringUtils.isNotBlank(ratio) && StringUtils.isNotBlank(baseSkuId)) {
                                    List<JSONObject> skus = IsoneModulesEngine.pskuService.getAllList(productId);
                                    if (skus != null && skus.size() > 0) {

                                        JSONObject newSku = SkuUtil.getSkuBySkuId(skus, baseSkuId);
                                        jItem_result.put("newSkuId", newSku.optString("skuId"));//RealSkuId对应“商品编号”，如果有虚拟商品 就是实体商品的id
                                        jItem_result.put("saleAmount", jItem.optInt("exchangedAmount") * Integer.parseInt(ratio));
                                        jItem_result.put("refundPrice", new BigDecimal(totalSalePayPrice).divide(new BigDecimal(jItem_result.optInt("saleAmount")), 0, BigDecimal.ROUND_HALF_UP));
                                        jItem_result.put("amount", jItem.optInt("amount") * Integer.parseInt(ratio));
                                        jItem_result.put("unitPrice", new BigDecimal(unitPrice).divide(new BigDecimal(ratio), 0, BigDecimal.ROUND_HALF_UP));
                                    } else {
                                        jItem_result.put("newSkuId", realSkuId);//skuId对应“新的商品款别”
                                    }
                                } else {
                                    jItem_result.put("newSkuId", realSkuId);//skuId对应“新的商品款别”
                                }
                            } else {
                                jItem_result.put("newSkuId", realSkuId);//skuId对应“新的商品款别”
                            }


                            jItem_result.put("name", jItem.optString("name"));//name对应“商品名称”
                            jItem_result.put("skuName", jItem.optString("name"));//name对应“商品款别名称”
                            jItem_result.put("moneyTypeName", jItem.optString("moneyTypeId").substring(10, "moneytype_RMB".length()));//moneyTypeName对应“币种”


                            jItems_result.put(jItem_result);
                        }
                        jReturn_result.put("items", jItems_result);//items为订单条目信息


                        // approveStatus starts at "0" and complete at false. Only a Warehousing_Y
                        // state raises approveStatus to "1", and complete also needs a refund
                        // state of Refund_1 or Refund_3. Example: Warehousing_Y with Refund_3
                        // gives warehousingState 1, approveStatus 1 and complete true.
                        // Warehousing_N gives approveStatus 0, complete false and no
                        // warehousingState key.
                        jReturn_result.put("approveStatus", "0");//审核状态：1已通过，0未审核
                        jReturn_result.put("complete", false);
                        String warehousingState = ReturnOrderValueUtil.getWarehousingStateValue(jReturn);
                        // Warehousing_N becomes "0", Warehousing_Y becomes "1", and any other
                        // value is kept as it is. Only "1" is ever written to the result.
                        if (StringUtils.equals(AfterSaleState.Warehousing_N.name(), warehousingState)) {
                            warehousingState = "0";
                        } else if (StringUtils.equals(AfterSaleState.Warehousing_Y.name(), warehousingState)) {
                            warehousingState = "1";
                        }

                        if (StringUtils.isNotBlank(warehousingState) && warehousingState.equals("1")) {
                            jReturn_result.put("warehousingState", warehousingState);
                            jReturn_result.put("approveStatus", "1");//审核状态：1已通过，0未审核
                            if (StringUtils.isNotBlank(refundState) && (refundState.equals("1") || refundState.equals("-1"))) {
                                jReturn_result.put("complete", true);
                            }
                        }

                        // A non-blank salesOrderStatus sent back by the ERP decides complete last.
                        // "4" sets it true and any other value sets it false, even when the
                        // warehousing and refund checks above had set it true.
                        JSONObject jSalesOrderStatus = jReturn.optJSONObject("salesOrderStatus");
                        if (jSalesOrderStatus != null) {
                            String salesOrderStatus = jSalesOrderStatus.optString("salesOrderStatus");
                            if (StringUtils.isNotBlank(salesOrderStatus)) {
                                if (salesOrderStatus.equals("4")) {//从erp回传过来的“已完成”状态
                                    jReturn_result.put("complete", true);
                                } else {
                                    jReturn_result.put("complete", false);
                                }
                            }
                        }


                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return jReturn_result;
    }




    /**
     * 退货单的主表、明细和退款信息，供昂捷erp
     *
     * @param lists
     * @param merchantId
     * @return
     * @throws Exception
     */
    public JSONObject getReturnOrderWithAngJieERP(List<SortListObject> lists, String merchantId) throws Exception {
        // The result holds three arrays. They contain one main row per return with a found order,
        // one side row per exported item and one pay row per refundInfo entry. Rows of one return
        // share rId and oId.
        JSONObject jReturns = new JSONObject();
        JSONArray jMainReturnOrders = new JSONArray();
        JSONArray jSideReturnOrders = new JSONArray();
        JSONArray jPayReturnOrders = new JSONArray();

        List<String> ids = Util.getIds(lists);

        if (ids != null && ids.size() > 0) {

            for (int i = 0; i < ids.size(); i++) {
                try {
                    String returnContent = pigeon.getFlexObjectFactory().getContent(ids.get(i));
                    if (StringUtils.isNotBlank(returnContent)) {
                        JSONObject jReturn = new JSONObject(returnContent);
                        if (jReturn != null) {
                            String mid = jReturn.optString("merchantId");
                            if (mid.equals(merchantId)) {
                                // Side and pay rows are built into fresh arrays first and are
                                // appended to the shared arrays only after all three calls
                                // succeed, so a failing return adds no rows, and the loop then
                                // continues with the next id.
                                JSONArray jSide = modifySideReturnInfo(jReturn, new JSONArray());
                                JSONArray jPay = modifyPayReturnInfo(jReturn, new JSONArray());
                                // modifyMainReturnInfo appends to the shared array and returns
                                // that same array, so the reassignment keeps the reference. It
                                // appends nothing, without throwing, when the order is missing;
                                // the return's side and pay rows are still added in that case.
                                jMainReturnOrders = modifyMainReturnInfo(jReturn, jMainReturnOrders);
                                for (int k = 0; k < jSide.length(); k++) {
                                    jSideReturnOrders.put(jSide.get(k));
                                }
                                for (int k = 0; k < jPay.length(); k++) {
                                    jPayReturnOrders.put(jPay.get(k));
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        jReturns.put("mainReturnOrders", jMainReturnOrders);
        jReturns.put("sideReturnOrders", jSideReturnOrders);
        jReturns.put("payReturnOrders", jPayReturnOrders);

        return jReturns;
    }


    /**
     * Appends one main row for the return to jMainReturnOrders and returns that same array.
     * Nothing is appended when orderAliasCode is blank or no order is found. Any exception is
     * printed and rethrown, so getReturnOrderWithAngJieERP skips the whole return.
     */
    public JSONArray modifyMainReturnInfo(JSONObject jReturn, JSONArray jMainReturnOrders) throws Exception {
        JSONObject jReturn_result = new JSONObject();
        try {
            String aliasCode = jReturn.optString("orderAliasCode");
            if (StringUtils.isNotBlank(aliasCode)) {

                JSONObject jOrder = IsoneOrderEngine.orderService.getOrderByAliasCode(aliasCode);
                if (jOrder != null) {
                    // buyerInfo is read from the order, not the return, and must exist, since
                    // userId is read from it without a null check.
                    JSONObject buyerInfo = jOrder.optJSONObject("buyerInfo");
                    String userId = buyerInfo.optString("userId");

                    // The store id is looked up from the order's merchantId. The side rows use the
                    // return's merchantId for the same lookup.
                    String acId = AngJieInterfaceUtil.getAcId(jOrder.optString("merchantId"));//获取门店id
                    // Two aliases are in play. The return's own aliasCode is exported as rId, and
                    // orderAliasCode, which names the sales order, is exported as oId.
                    String returnId = jReturn.optString("aliasCode");// 退货单号
                    String id = jReturn.optString("id");// 退货单id

                    long lReturnCreateTime = jReturn.optLong("createTime");// 售后申请创建时间
                    Date date = new Date(lReturnCreateTime);
                    // SimpleDateFormat uses the JVM default time zone. A return without createTime
                    // reads as 0, which formats as the epoch instant in that zone.
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    String cApplyTime = formatter.format(date);

                    // The return's overall state is folded into three codes.
                    // protocol_wait_sellerconfirm gives "0", refund_success gives "1", and every
                    // other state, including an empty one, gives "2".
                    String approveStatus = jReturn.optString("state");// 商家审核状态  0-未审核 1-审核通过 2-审核不通过
                    if (approveStatus.equals("protocol_wait_sellerconfirm")) {
                        approveStatus = "0";
                    } else if (approveStatus.equals("refund_success")) {
                        approveStatus = "1";
                    } else {
                        approveStatus = "2";
                    }
                    // A stored value of exactly "0" is kept as that string. Any other stored
                    // value, including a missing one read as an empty string, is read as a long
                    // and passed to PriceUtil.divide100. A missing or non-numeric value reads as
                    // the long 0.
                    String deliveryPrice = jReturn.optString("deliveryPrice");// 运费
                    if (!deliveryPrice.equals("0")) {
                        deliveryPrice = PriceUtil.divide100(jReturn.optLong("deliveryPrice"));
                    }
                    String totalRefundPrice = jReturn.optString("totalRefundPrice");// 应退退货金额 *****数
                    if (!totalRefundPrice.equals("0")) {
                        totalRefundPrice = PriceUtil.divide100(jReturn.optLong("totalRefundPrice"));
                    }
                    String totalExpensePrice = jReturn.optString("totalExpensePrice");// 实退退货金额  ****数
                    if (!totalExpensePrice.equals("0")) {
                        totalExpensePrice = PriceUtil.divide100(jReturn.optLong("totalExpensePrice"));
                    }

                    String orderType = jOrder.optString("orderType");// 订单类型
                    String orderSource = jOrder.optString("orderSource");// 订单来源

                    JSONObject jReturnDeliveryInfo = jReturn.optJSONObject("returnDeliveryInfo");
                    if (jReturnDeliveryInfo == null) {
                        jReturnDeliveryInfo = new JSONObject();
                    }

                    JSONObject deliverypayer = jReturnDeliveryInfo.optJSONObject("deliveryPayer");
                    if (deliverypayer == null) {
                        deliverypayer = new JSONObject();
                    }
                    String returnDeliveryPayer = deliverypayer.optString("value");//返回运费承担方


                    JSONObject jDeliveryType = jReturnDeliveryInfo.optJSONObject("deliveryType");
                    if (jDeliveryType == null) {
                        jDeliveryType = new JSONObject();
                    }

                    String cPickUserName = jReturnDeliveryInfo.optString("userName");//取件人对应“取件人”
                    String deliveryName = jReturnDeliveryInfo.optString("deliveryName");
                    String deliveryTypeName = jDeliveryType.optString("value");
                    String cPickPostalCode = jReturnDeliveryInfo.optString("postalCode");
                    String adderss = jReturnDeliveryInfo.optString("address");
                    String mobile = jReturnDeliveryInfo.optString("mobile");
                    // orderInfo and its duty object must exist, since both are dereferenced
                    // without a null check.
                    JSONObject jReturnState = jReturn.optJSONObject("orderInfo");
                    JSONObject jDuty = jReturnState.optJSONObject("duty");
                    String responsible = jDuty.optString("value");//duty对应“商城责任：0卖家责任，1客户责任”

                    // Defaults to "0". It is replaced by orderInfo.storageState.value whenever
                    // storageState exists, even if that value is empty.
                    String warehousingState = "0";// 是否到货已经入库(1是 0否)
                    JSONObject jStorageState = jReturnState.optJSONObject("storageState");
                    if (jStorageState != null){
                         warehousingState = jStorageState.optString("value");
                    }


                    JSONObject jReason = jReturnState.optJSONObject("reason");
                    String reason = "";
                    if (jReason != null) {
                         reason = jReason.optString("name");
                    }

                    jReturn_result.put("id", id);// 接口主键
                    jReturn_result.put("acId", acId);// 门店id 是必填（不清楚什么字段）
                    jReturn_result.put("oId", aliasCode);// *****数
                    jReturn_result.put("rId", returnId);// *****数
                    jReturn_result.put("cApplyTime", cApplyTime);// 售后申请创建时间
                    jReturn_result.put("approveStatus", approveStatus);// 商家审核状态  0-未审核 1-审核通过 2-审核不通过
                    jReturn_result.put("cRetPrice", totalRefundPrice);// 应退退货金额 *****数
                    jReturn_result.put("cRealRetPrice", totalExpensePrice);// 实退退货金额  ****数
                    jReturn_result.put("cPickFreight", deliveryPrice);// 取件运费   *****数
                    // cRetStatus, cReturnMode, isFromB2C and cNote are written as fixed values on
                    // every row.
                    jReturn_result.put("cRetStatus", "0");// 申请状态
                    jReturn_result.put("cOrderType", orderType);// 订单类型
                    jReturn_result.put("cType", orderSource);// 订单来源
                    jReturn_result.put("cPickPostalCode", cPickPostalCode);// 取件邮编
                    jReturn_result.put("cPickFreightBear", returnDeliveryPayer);// 取件运费承担
                    jReturn_result.put("cPickExpressName", deliveryName);// 取件快递对应“物流公司
                    jReturn_result.put("warehousingLogistics", deliveryTypeName);//入库物流
                    jReturn_result.put("cPickUserName", cPickUserName);// 退货联系人
                    jReturn_result.put("cReturnMode", "");// 收货方式
                    jReturn_result.put("cGetAddress", adderss);// 收货地址
                    jReturn_result.put("cTelephone", mobile);// 电话（手机）
                    jReturn_result.put("responsible", responsible);// 责任方
                    jReturn_result.put("cReason", reason);// 退货原因
                    jReturn_result.put("isFromB2C", true);
                    jReturn_result.put("warehousingState", warehousingState);
                    jReturn_result.put("cusDescription", jReturn.optString("cusRemark"));// 售后申请客户的描述说明
                    jReturn_result.put("cMemberId", userId);// 用户的id
                    jReturn_result.put("cNote", "");// 商家审核备注


                    jMainReturnOrders.put(jReturn_result);

                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        }
        return jMainReturnOrders;
    }

    /**
     * Appends one side row per exported item to jSideReturnOrders and returns the same array.
     * Exceptions are printed and rethrown. Rows already added stay in the array passed in, which
     * is why getReturnOrderWithAngJieERP passes a fresh one.
     */
    public JSONArray modifySideReturnInfo(JSONObject jReturn, JSONArray jSideReturnOrders) throws Exception {
        try {
            String returnId = jReturn.optString("aliasCode");// 退货单号
            String aliasCode = jReturn.optString("orderAliasCode");
            // Every side row gets this same fixed warehouse id.
            String whId = "c_warehouse_root";
            String acId = AngJieInterfaceUtil.getAcId(jReturn.optString("merchantId"));//获取门店id

            JSONObject jItems = OrderUtil.getOrderItems(jReturn);

            JSONArray jItems_result = new JSONArray();
            Iterator it = jItems.keys();
            while (it.hasNext()) {
                String itemId = (String) it.next();
                JSONObject jItem = jItems.optJSONObject(itemId);

                String sParentItemId = jItem.optString("parentItemId");
                String sObjType = jItem.optString("objType");
                // As in the other item exports, a combine item without a parent is skipped and its
                // key is removed from the items object.
                if (StringUtils.isBlank(sParentItemId) && sObjType.equals("combine")) {
                    it.remove();
                    continue;
                }
                JSONObject jItem_result = new JSONObject();


                JSONObject jItemPriceInfo = jItem.optJSONObject("priceInfo");
                // cPrice copies fUnitPrice exactly as stored, with no conversion.
                // cAftermarketPrice is refundPrice passed through PriceUtil.divide100.
                String unitPrice = jItemPriceInfo.optString("fUnitPrice");// 商品原始售价  *****数
                String refundPriceStr = PriceUtil.divide100(jItemPriceInfo.optLong("refundPrice"));
                // getNewestRealSkuId supplies the SKU here. No ratio lookup or quantity scaling is
                // applied to side rows.
                String realSkuId = OrderItemUtil.getNewestRealSkuId(jItem);// RealSkuId对应“商品编号”，如果有虚拟商品 就是实体商品的id



                jItem_result.put("rId", returnId);// *****数
                jItem_result.put("oId", aliasCode);// *****数
                jItem_result.put("acId", acId);// 门店id 是必填（不清楚什么字段）
                jItem_result.put("whId", whId);// 仓库id

                // cNumber is the item's amount and cAftermarketTotal its exchangedAmount, both as
                // the stored strings.
                jItem_result.put("cNumber", jItem.optString("amount"));// 购买数量   *****数
                jItem_result.put("cAftermarketTotal", jItem.optString("exchangedAmount"));// 申请售后数量   *****数
                jItem_result.put("cPrice", unitPrice);// 商品原始售价  *****数
                jItem_result.put("cAftermarketPrice", refundPriceStr);// 申请售后时优惠均摊价   *****数
                jItem_result.put("skuId", realSkuId);//skuId对应“商品款别”
                jItem_result.put("cGcode", jItem.optString("productId"));// 商品的公码
                jItem_result.put("cName", jItem.optString("name"));// 商品的名字
                jItem_result.put("isPresent", "");// 是否为赠品
                // Same three-character slice as the ERP item export. A moneyTypeId shorter than 13
                // characters throws, and the exception is rethrown to the caller.
                jItem_result.put("cType", jItem.optString("moneyTypeId").substring(10, "moneytype_RMB".length()));// 商品的货币单位

                jSideReturnOrders.put(jItem_result);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;

        }
        return jSideReturnOrders;
    }


    /**
     * Writes one pay row per refundInfo entry. refundInfo must be present, because optJSONArray
     * returns null otherwise and the loop then throws; the caller catches that and appends no
     * rows for that return.
     */
    public JSONArray modifyPayReturnInfo(JSONObject jReturn, JSONArray jPayReturnOrders) throws Exception {
        try {
            String rId = jReturn.optString("aliasCode");// 退货单号
            String oId = jReturn.optString("orderAliasCode");// 订单ID
            JSONArray jPayInfos = jReturn.optJSONArray("refundInfo");
            for (int i = 0; i < jPayInfos.length(); i++) {
                JSONObject jPayInfo = jPayInfos.optJSONObject(i);

                JSONObject jPayDetails = new JSONObject();

                jPayDetails.put("rId", rId);
                jPayDetails.put("oId", oId);
                // money is read as a long and passed through PriceUtil.divide100. cStatus and
                // cPayAmount are fixed at "0" on every pay row.
                jPayDetails.put("cAmount", PriceUtil.divide100(jPayInfo.optLong("money")));// 退款金额  *****数
                jPayDetails.put("cType", jPayInfo.optString("refundWay"));// 退款方式获取
                jPayDetails.put("cStatus", "0");// 退款状态（0待付款、1付款成功、2付款失败）
                jPayDetails.put("cPayAmount", "0");// 退款金额
                jPayDetails.put("cBank", jPayInfo.optString("accountName"));// 收款银行
                jPayDetails.put("cAccount", jPayInfo.optString("bankAccount"));// 银行账号
                jPayDetails.put("cName", "");// 收款人姓名
                jPayDetails.put("cNote", "");// 备注
                String payTime = "";
                // cPayDate formats the refund entry's lastModifyTime in the JVM default time zone.
                // An entry without that field reads as 0 and gets the epoch instant.
                long lpayTime = jPayInfo.optLong("lastModifyTime");//最后修改时间
                Date date = new Date(lpayTime);
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                payTime = formatter.format(date);
                jPayDetails.put("cPayDate", payTime);// 付款时间*******

                jPayReturnOrders.put(jPayDetails);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;

        }
        return jPayReturnOrders;
    }

    /**
     * 将退货单加入到list中
     *
     * @param id
     * @throws Exception
     */
    public void recordExchangeReturnProductOrderDataLog(String id) throws Exception {
        try {
            // The return is loaded only to learn its merchant. Any failure while loading or
            // reading it is printed, and neither list is touched.
            JSONObject returnProductDoc = IsoneOrderEngine.afterService.getOrder(id);
            String merchantId = returnProductDoc.optString("merchantId");
            // Two lists are kept. The shared midList holds merchants by day, with objid set to the
            // merchant and key set to yyyyMMdd. The per-merchant list, named by prefixing the
            // merchant id, holds return ids keyed by recording time.
            ISortList midList = pigeon.getListFactory().getList("exchangeReturnProductOrderDataLog_midList", true);
            ISortList list = pigeon.getListFactory().getList(merchantId + "exchangeReturnProductOrderDataLog_List", true);

            // The duplicate check reads the whole per-merchant list and scans every id. An id
            // already present returns early, before either list is changed. The cost grows with
            // the list's size.
            List<SortListObject> lt = list.getRange(0, (int) list.getSize());
            List<String> ids = Util.getIds(lt);
            for (int i = 0; i < ids.size(); i++) {
                if (ids.get(i).equals(id)) {
                    return;
                }
            }

            long currentTime = System.currentTimeMillis();//当前时间
            // The day key is the current day as eight digits in yyyyMMdd form, produced by
            // DateUtil from the current timestamp.
            String yyyymmdd = DateUtil.getStringDate(new Timestamp(currentTime), "yyyyMMdd");

            // isExists(merchantId, yyyymmdd) lets only the first recorded return of a merchant on
            // a given day add a midList entry. Later returns that day skip this step.
            if (!midList.isExists(merchantId, yyyymmdd)) {
                SortListObject midSortLO = new SortListObject();
                midSortLO.setKey(yyyymmdd);
                midSortLO.setObjid(merchantId);
                midList.add(midSortLO);

            }
            SortListObject sort = new SortListObject();
            // The sort key comes from a second currentTimeMillis read, so it can be slightly later
            // than the time used for the day key. Ids recorded within the same millisecond get
            // equal keys.
            sort.setKey(String.valueOf(System.currentTimeMillis()));
            sort.setObjid(id);
            list.add(sort);
        } catch (Exception e) {
            // Any exception is printed and not rethrown, so callers get no signal that recording
            // failed.
            e.printStackTrace();
        }

    }

    /**
     * 保存退货单异常日志
     *
     * @param error
     * @throws Exception
     */
    public void saveExchangeReturnProductOrderDataErrorLog(String error) throws Exception{
        try {
            // The log id is the generated value behind a fixed prefix. The id is added to the
            // error list before the error text is saved under it. If saveContent fails, the list
            // keeps an entry with no stored content.
            String id = "exchangeReturnProductOrderDataError_" + pigeon.getIdGenerator().getId("exchangeReturnProductOrderDataError");
            ISortList list = pigeon.getListFactory().getList("exchangeReturnProductOrderDataErrorLog", true);
            SortListObject sort = new SortListObject();
            sort.setKey(String.valueOf(System.currentTimeMillis()));
            sort.setObjid(id);
            list.add(sort);
            pigeon.getFlexObjectFactory().saveContent(id,error);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    /**
     * 换货单列表
     * @param lists
     * @param merchantId
     * @return
     * @throws Exception
     */
    public JSONArray getChangeProductOrder(List<SortListObject> lists,String merchantId) throws Exception{
        // Unlike the return readers, exchange documents are returned as stored plus isFromB2C,
        // with no call to modifyChangeInfo. A null page or blank merchantId gives an empty array.
        JSONArray jChanges = new JSONArray();
        if(lists != null && StringUtils.isNotBlank(merchantId)){

            List<String> ids = Util.getIds(lists);
            if(ids != null && ids.size() > 0){
                for(int i = 0;i < ids.size();i++){
                    try{
                        String changeContent = pigeon.getFlexObjectFactory().getContent(ids.get(i));
                        // Content is not checked for blank first. Null or empty content makes the
                        // JSONObject constructor throw, and the catch below skips that id.
                        JSONObject jChange = new JSONObject(changeContent);
                        if(jChange != null && merchantId.equals(jChange.optString("merchantId"))){
                            jChange.put("isFromB2C", true);
                            jChanges.put(jChange);

                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

        }
        return jChanges;
    }

    /**
     * Builds the ERP view of one exchange from several sources. Buyer data comes from the exchange
     * and delivery data from the original order. Inbound pickup comes from
     * returnDeliveryInfo.inStore and outbound shipping from returnDeliveryInfo.outStore. Fees,
     * duty, reason, pay rows, returned items and the replacement newItems follow. The result is
     * empty for a null input, blank alias or missing order; other failures are printed and leave
     * it partly filled.
     */
    public JSONObject modifyChangeInfo(JSONObject jChange) throws Exception{
        JSONObject jChange_result = new JSONObject();
        if(jChange != null){
            try{
                String aliasCode = jChange.optString("orderAliasCode");
                if(StringUtils.isNotBlank(aliasCode)){
                    JSONObject jOrder = IsoneOrderEngine.orderService.getOrderByAliasCode(aliasCode);
                    if(jOrder != null){
                        jChange_result.put("aliasCode", aliasCode);
                        jChange_result.put("returnId",jChange.optString("id"));

                        JSONObject jBuyer = new JSONObject();
                        JSONObject jBuyerInfo = jChange.optJSONObject("buyerInfo");
                        if(jBuyerInfo == null){
                            jBuyerInfo = new JSONObject();
                        }
                        jBuyer.put("loginId",jBuyerInfo.optString("loginId"));
                        jBuyer.put("realName",jBuyerInfo.optString("realName"));

                        JSONObject jDelivery = new JSONObject();
                        // Delivery details come from the order here, whereas the return methods
                        // read deliveryInfo from the return document.
                        JSONObject deliveryInfo = jOrder.optJSONObject("deliveryInfo");
                        if(deliveryInfo == null){
                            deliveryInfo = new JSONObject();
                        }
                        String regionPath = deliveryInfo.optString("regionPath");
                        if(regionPath != null && !regionPath.equals("")){
                            regionPath += regionPath + " ";
                            String address = deliveryInfo.optString("address");
                            if(address != null && !address.equals("")){
                                regionPath += address;
                            }
                        }
                        jDelivery.put("address",deliveryInfo.optString("address"));
                        jDelivery.put("userName",deliveryInfo.optString("userName"));
                        jDelivery.put("regionPath",deliveryInfo.optString("regionPath"));
                        jDelivery.put("deliveryRuleName",deliveryInfo.optString("deliveryRuleName"));
                        jDelivery.put("mobile",deliveryInfo.optString("mobile"));
                        jDelivery.put("postalCode",deliveryInfo.optString("postalCode"));
                        jDelivery.put("phone",deliveryInfo.optString("phone"));
                        jBuyer.put("phone",deliveryInfo.optString("phone"));
                        jBuyer.put("pickUserName",deliveryInfo.optString("userName"));


                        jChange_result.put("buyerInfo",jBuyer);
                        jChange_result.put("deliveryInfo",jDelivery);

                        JSONObject jOrderBaseInfo = new JSONObject();//订单基本信息
                        JSONObject jStates = OrderUtil.getStates(jOrder);
                        // Pay and process states use the same code tables as
                        // modifyReturnInfoForERPInit, with missing states getting the first label
                        // and unmapped codes kept raw.
                        JSONObject jPayState = OrderUtil.getPayState(jStates);
                        String payState = "未支付";
                        if(jPayState != null){
                            payState = jPayState.optString("state");
                            if(payState.equals("p200")){
                                payState = "未支付";
                            } else if(payState.equals("p201")){
                                payState = "已支付";
                            } else if(payState.equals("p202")){
                                payState = "部分支付";
                            }
                        }
                        JSONObject jProcessState = OrderUtil.getProcessState(jStates);
                        String processState = "未处理";
                        if(jProcessState != null) {
                            processState = jProcessState.optString("state");

                            if (processState.equals("p100")) {
                                processState = "未处理";
                            } else if (processState.equals("p101")) {
                                processState = "已确认";
                            } else if (processState.equals("p102")) {
                                processState = "配送中";
                            } else if (processState.equals("p112")) {
                                processState = "已签收";
                            } else if (processState.equals("p111")) {
                                processState = "已取消";
                            }
                        }
                        String orderType = jOrder.optString("orderType");
                        if(orderType.equals(OrderType.common.name())){
                            orderType = "普通订单";
                        }else if(orderType.equals(OrderType.group.name())){
                            orderType = "团购订单";
                        }else if(orderType.equals(OrderType.panic.name())){
                            orderType = "抢购订单";
                        }else if(orderType.equals(OrderType.auction.name())){
                            orderType = "拍卖订单";
                        }else if(orderType.equals(OrderType.pack.name())){
                            orderType = "包裹订单";
                        } else if(orderType.equals(OrderType.tryuse.name())){
                            orderType = "试用订单";
                        }
                        jOrderBaseInfo.put("payState", payState);
                        jOrderBaseInfo.put("processState", processState);
                        jOrderBaseInfo.put("orderCreateTime", jOrder.optString("createTime"));
                        jOrderBaseInfo.put("aliasCode", aliasCode);
                        jOrderBaseInfo.put("orderType", orderType);
                        jOrderBaseInfo.put("deliveryRuleName", deliveryInfo.optString("deliveryRuleName"));
                        jChange_result.put("orderBaseInfo", jOrderBaseInfo);

                        JSONObject jPickInfo = new JSONObject();//取件信息
                        JSONObject jReturnDeliveryInfo = jChange.optJSONObject("returnDeliveryInfo");
                        if(jReturnDeliveryInfo == null){
                            jReturnDeliveryInfo = new JSONObject();
                        }
                        // Inbound pickup data sits one level deeper than for returns, under
                        // returnDeliveryInfo.inStore. Each missing level falls back to an empty
                        // object.
                        JSONObject jInStore = jReturnDeliveryInfo.optJSONObject("inStore");
                        if(jInStore == null){
                            jInStore = new JSONObject();
                        }
                        JSONObject deliverypayer = jInStore.optJSONObject("deliveryPayer");
                        if(deliverypayer == null){
                            deliverypayer = new JSONObject();
                        }
                        String returnDeliveryPayer = deliverypayer.optString("value");//返回运费承担方


                        JSONObject jDeliveryType = jInStore.optJSONObject("deliveryType");
                        if(jDeliveryType == null){
                            jDeliveryType = new JSONObject();
                        }
                        // 上门提货 becomes "0" and 客户寄回 becomes "1". Any other name, including an
                        // empty one, stays as the name string.
                        String deliveryTypeName = jDeliveryType.optString("name");
                        if(deliveryTypeName.equals("上门提货")){
                            deliveryTypeName = "0";
                        }else if(deliveryTypeName.equals("客户寄回")){
                            deliveryTypeName = "1";
                        }


                        JSONObject jBackupType = jInStore.optJSONObject("backupType");
                        if(jBackupType == null){
                            jBackupType = new JSONObject();
                        }
                        // 快递 becomes "-1", EMS becomes "0" and 客户自提 becomes "1". Any other name is
                        // kept, so returnMode may hold free text or an empty string.
                        String backupTypeName = jBackupType.optString("name");
                        if(backupTypeName.equals("快递")){
                            backupTypeName = "-1";
                        }else if(backupTypeName.equals("EMS")){
                            backupTypeName = "0";
                        }else if(backupTypeName.equals("客户自提")){
                            backupTypeName = "1";
                        }

                        // inStorePrice is stored as a string and converted to a long by
                        // PriceUtil.multiply100. pickFreight here is therefore a number, while the
                        // return methods export it as a string.
                        long lfreight = PriceUtil.multiply100(jInStore.optString("inStorePrice"));
                        jPickInfo.put("pickFreight", lfreight);
                        jPickInfo.put("pickTelephone", jInStore.optString("phone"));
                        jPickInfo.put("pickPostalCode", jInStore.optString("postalCode"));
                        jPickInfo.put("pickExpressName", jInStore.optString("deliveryRuleName"));
                        jPickInfo.put("pickFreightBear", returnDeliveryPayer);
                        jPickInfo.put("pickUserName", jInStore.optString("userName"));
                        jPickInfo.put("pickAddress", jInStore.optString("address"));
                        jPickInfo.put("warehousingLogistics", deliveryTypeName);

                        jPickInfo.put("returnMode", backupTypeName);
                        jChange_result.put("pickInfo", jPickInfo);

                        JSONObject logisticDeliveryInfo = new JSONObject();
                        JSONObject jOutStore = jReturnDeliveryInfo.optJSONObject("outStore");
                        if(jOutStore == null)
                        {
                            jOutStore = new JSONObject();
                        }
                        JSONObject outPayer = jOutStore.optJSONObject("deliveryPayer");
                        if(outPayer == null){
                            outPayer = new JSONObject();
                        }
                        String returnDeliveryPayer_out = outPayer.optString("value");//返回运费承担方


                        JSONObject jDeliveryType_out = jOutStore.optJSONObject("deliveryType");
                        if(jDeliveryType_out == null){
                            jDeliveryType_out = new JSONObject();
                        }
                        // Outbound logistics has only two codes. The exact name 上门取货 gives "0";
                        // anything else, including a missing deliveryType, gives "1".
                        String deliveryTypeName_out = jDeliveryType_out.optString("name");
                        if(deliveryTypeName_out.equals("上门取货")){
                            deliveryTypeName_out = "0";
                        }else {
                            deliveryTypeName_out = "1";//门店自送
                        }


                        JSONObject jBackupType_out = jOutStore.optJSONObject("backupType");
                        if(jBackupType_out == null){
                            jBackupType_out = new JSONObject();
                        }
                        String backupTypeName_out = jBackupType_out.optString("name");
                        if(backupTypeName_out.equals("快递")){
                            backupTypeName_out = "-1";
                        }else if(backupTypeName_out.equals("EMS")){
                            backupTypeName_out = "0";
                        }else if(backupTypeName_out.equals("客户自提")){
                            backupTypeName_out = "1";
                        }

                        long ldelivery = PriceUtil.multiply100(jChange.optJSONObject("returnDeliveryInfo").optJSONObject("outStore").optString("outStorePrice"));
                        logisticDeliveryInfo.put("deliveryFreight",ldelivery);
                        logisticDeliveryInfo.put("deliveryTelephone",jOutStore.optString("phone"));
                        logisticDeliveryInfo.put("deliveryUserName",jOutStore.optString("userName"));
                        logisticDeliveryInfo.put("deliveryPostalCode",jOutStore.optString("postalCode"));
                        logisticDeliveryInfo.put("deliveryExpressName", jOutStore.optString("deliveryRuleName"));//配送快递
                        logisticDeliveryInfo.put("deliveryFreightBear",returnDeliveryPayer_out);//配送运费承担
                        logisticDeliveryInfo.put("deliveryAddress",jOutStore.optString("address"));//配送地址
                        logisticDeliveryInfo.put("outLogistics",deliveryTypeName_out);//出库物流
                        logisticDeliveryInfo.put("sentMode",backupTypeName_out);//寄送方式
                        logisticDeliveryInfo.put("deliveryRequired",jOutStore.optString("remark"));//配送要求
                        jChange_result.put("logisticDeliveryInfo",logisticDeliveryInfo);

                        // The three fee totals are copied as strings from the exchange's own
                        // priceInfo. A missing priceInfo gives empty strings.
                        JSONObject jPriceInfo = jChange.optJSONObject("priceInfo");
                        //费用明细
                        if(jPriceInfo == null){
                            jPriceInfo = new JSONObject();
                        }
                        jChange_result.put("totalMovePrice",jPriceInfo.optString("totalDeliveryPrice"));
                        jChange_result.put("totalWaresPrice",jPriceInfo.optString("totalProductPrice"));
                        jChange_result.put("totalExpensePrice",jPriceInfo.optString("totalOrderRealPrice"));

                        JSONObject jDuty = jChange.optJSONObject("duty");
                        if(jDuty == null){
                            jDuty = new JSONObject();
                        }
                        // Duty uses the same name mapping as modifyReturnInfoForERPInit. A missing
                        // duty gives an empty string, and any other name is kept.
                        String duty = jDuty.optString("name");
                        if(duty.equals("商城责任")){
                            duty = "0";//商城责任
                        }else if(duty.equals("客户责任")){
                            duty = "1";
                        }
                        jChange_result.put("responsible",duty);

                        JSONObject jReason = jChange.optJSONObject("reason");
                        if(jReason == null){
                            jReason = new JSONObject();
                        }else{
                            jReason.put("reason",jReason.optString("name"));
                        }
                        jChange_result.put("reason",jReason);
                        jChange_result.put("description",jChange.optString("remark"));
                        // fillFormUser here is the creator's display name. The return methods
                        // instead export a login id resolved through userService.
                        jChange_result.put("fillFormDate",String.valueOf(System.currentTimeMillis()));
                        jChange_result.put("fillFormUser",jChange.optString("createUserName"));
                        jChange_result.put("orderType",jChange.optString("orderType"));
                        // These four status flags are set to "0" on every conversion, and nothing
                        // later in this method changes them.
                        jChange_result.put("deliveryState","0");
                        jChange_result.put("warehousingState","0");
                        jChange_result.put("approveStatus","0");
                        jChange_result.put("createPackage","0");

                        JSONArray array = new JSONArray();
                        JSONArray jPayInfos = OrderUtil.getPayRecArrayInfo(jChange);
                        for(int i=0;i<jPayInfos.length();i++){
                            JSONObject jPayDetails = new JSONObject();
                            JSONObject jPayInfo = jPayInfos.optJSONObject(i);
                            jPayDetails.put("payMoneyAmount",jPayInfo.optString("moneyAmount"));
                            jPayDetails.put("paymentName",jPayInfo.optString("paymentName"));
                            jPayDetails.put("state",jPayInfo.optString("state"));
                            array.put(jPayDetails);
                        }
                        jChange_result.put("payDetails",array);

                        JSONObject jItems = OrderUtil.getOrderItems(jChange);
                        JSONArray jItems_result = new JSONArray();
                        Iterator it = jItems.keys();
                        while(it.hasNext()){
                            String itemId = (String) it.next();
                            JSONObject jItem = jItems.optJSONObject(itemId);
                            // The skip test here is virtual plus combine object type, checked
                            // through OrderItemUtil, not the blank-parent test used for returns.
                            // Skipped items are still removed from the items object.
                            if (OrderItemUtil.checkItemIsVirtual(jItem) && OrderItemUtil.getItemObjectType(jItem) == OrderItemObjectType.combine) {
                                it.remove();
                            } else {


                                JSONObject jItem_result = new JSONObject();
                                long  amount = jItem.optLong("amount");
                                long unitPrice = jItem.optJSONObject("priceInfo").optLong("unitPrice");
                                long refundPrice = jItem.optJSONObject("priceInfo").optLong("refundPrice");//手动录入退货后的价格
                                // Multiplies amount by the manually entered refundPrice; amount 3
                                // and refundPrice 450 give 1350. A product beyond Long.MAX_VALUE
                                // wraps silently, as Java long arithmetic does.
                                long total = amount * refundPrice;

                                jItem_result.put("totalSalePayPrice",total);
                                jItem_result.put("saleAmount",amount);
                                jItem_result.put("skuName", jItem.optString("name"));
                                jItem_result.put("name", jItem.optString("name"));
                                jItem_result.put("voucherState","0");

                                jItem_result.put("sku", OrderItemUtil.getNewestRealSkuId(jItem));
                                jItem_result.put("productId", jItem.optString("productId"));
                                jItem_result.put("unitPrice", unitPrice);
                                jItem_result.put("amount",jItem.optString("amount"));
                                // totalPayPrice is exported as the stored string, while unitPrice
                                // is a long. saleAmount holds amount as a long and amount holds it
                                // as a string.
                                jItem_result.put("totalPayPrice", jItem.optJSONObject("priceInfo").optString("totalPrice")); //总价
                                jItem_result.put("moneyTypeName", jItem.optString("moneyTypeId").substring(10, "moneytype_RMB".length()));
                                jItems_result.put(jItem_result);
                            }
                        }
                        jChange_result.put("items",jItems_result);
                        // newItems must be present, since optJSONArray returns null otherwise and
                        // the loop throws, leaving the result without newItems. isSame is written
                        // into each entry in place. The same array is then put in the result, so
                        // the source exchange document changes too.
                        JSONArray newItems = jChange.optJSONArray("newItems");

                        for(int n = 0;n < newItems.length();n++){
                            JSONObject jNewItems = newItems.optJSONObject(n);
                            String oldSku = jNewItems.optString("oldSku");
                            String newSku = jNewItems.optString("sku");
                            if(oldSku.equals(newSku)){
                                jNewItems.put("isSame", "0");//0表示替换商品和原商品一样，1表示不同
                            }else{
                                jNewItems.put("isSame", "1");

                            }
                        }

                        jChange_result.put("newItems",newItems);
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }

        }
        return jChange_result;
    }


    /**
     * 将新下的换货单加入list中
     */
    public void recordExchangeChangeProductOrderDataLog(String id) throws Exception{
        // A blank id returns at once. Otherwise the steps match
        // recordExchangeReturnProductOrderDataLog, using the exchange list names plus an extra
        // read-only list.
        if(StringUtils.isNotBlank(id))
            try{

                JSONObject jChangeProduct =  IsoneOrderEngine.afterService.getOrder(id);
                String merchantId = jChangeProduct.optString("merchantId");
                ISortList midList = pigeon.getListFactory().getList("exchangeChangeProductOrderDataLog_midList",true);
                ISortList list = pigeon.getListFactory().getList(merchantId + "exchangeChangeProductOrderDataLog_List", true);
                // The per-merchant readOnly list also receives every newly recorded id. The
                // duplicate check below scans only the main list, not this one.
                ISortList list_readOnly = pigeon.getListFactory().getList(merchantId + "exchangeChangeProductOrderDataLog_List_readOnly", true);

                List<SortListObject> lt = list.getRange(0,(int)list.getSize());
                List<String> ids = Util.getIds(lt);
                for(int i = 0;i < ids.size() ;i++ ){
                    if(ids.get(i).equals(id)){
                        return;
                    }
                }

                long currentTime = System.currentTimeMillis();//当前时间
                String yyyymmdd = DateUtil.getStringDate(new Timestamp(currentTime),"yyyyMMdd");

                if(!midList.isExists(merchantId, yyyymmdd)){
                    SortListObject midSortLO = new SortListObject();
                    midSortLO.setKey(yyyymmdd);
                    midSortLO.setObjid(merchantId);
                    midList.add(midSortLO);

                }
                SortListObject sort = new SortListObject();
                sort.setKey(String.valueOf(System.currentTimeMillis()));
                sort.setObjid(id);
                list.add(sort);
                // The same SortListObject instance is added to both lists, so both entries share
                // one key and objid.
                list_readOnly.add(sort);
            } catch (Exception e) {
                e.printStackTrace();
            }
    }

    /**
     * 保存换货单异常日志
     * @param error
     * @throws Exception
     */
    public void saveExchangeChangeProductOrderDataErrorLog(String error) throws Exception {
        try{
            // Follows the return error log's scheme, with its own id counter name, prefix and
            // list. Here too, the list entry is added before the content is saved.
            String id = "exchangeChangeProductOrderDataError_" + pigeon.getIdGenerator().getId("exchangeChangeProductOrderDataError");
            ISortList list = pigeon.getListFactory().getList("exchangeChangeProductOrderDataErrorLog", true);
            SortListObject sort = new SortListObject();
            sort.setKey(String.valueOf(System.currentTimeMillis()));
            sort.setObjid(id);
            list.add(sort);
            pigeon.getFlexObjectFactory().saveContent(id,error);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
