/*
 * Pushes pending orders into an ERP intermediate table, but only when the head_merchant system
 * argument "isAbutmentErp" is "true". run reads that switch, then walks a fixed range of two order
 * lists and hands each order id to saveOrderToERP, with type 1 for the first list and type 2 for
 * the second. saveOrderToERP loads the order and drops it early on a set of delivery, payment,
 * approval, pay-state and process-state filters. Otherwise it assembles one OrderBillBean with
 * detail and payment children and sends it through sytErpService. On success it stamps the order
 * with "isSendsytErp"="ok" so later runs skip it, and an order log is written when a push fails or
 * succeeds. A static flag guarded by LOCK_KEY lets only one run call work at a time.
 */
package net.taltevan.thirdinterface.syt.process;

import java.sql.Timestamp;
import java.util.Iterator;
import java.util.List;

import net.taltevan.isone.functions.sysargument.SysArgumentFunction;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.OrderItemUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderLogType;
import net.taltevan.isone.modules.order.bean.OrderState;
import net.taltevan.isone.modules.order.bean.OrderType;
import net.taltevan.isone.modules.sysargument.SysArgumentUtil;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.thirdinterface.syt.bean.OrderBillBean;
import net.taltevan.thirdinterface.syt.bean.OrderDetailBean;
import net.taltevan.thirdinterface.syt.bean.OrderPayBean;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 实时对接ERP
 *
 */
public class SytErpSaveProcess {
    /**
     * Re-entry guard for run. It is read and written only inside synchronized blocks on LOCK_KEY.
     * A caller that finds it true returns at once instead of waiting, so overlapping triggers are
     * dropped rather than queued.
     */
    public static boolean isRunning = false;
    /**
     * Used as the monitor for the guard. Because string literals are interned, any synchronized
     * block on this same literal in the JVM shares the one lock.
     */
    public static final String LOCK_KEY = "SytErpSaveProcess";
    private static Log log = LogFactory.getLog(SytErpSaveProcess.class);

    /**
     * The args parameter is not read. Each call processes at most one batch from each of the two
     * order lists.
     */
    public static void run(String[] args) throws Exception {

        // The check and the set happen in a single synchronized block so two callers cannot both
        // see false and both proceed. The batch work itself runs outside the lock.
        synchronized (LOCK_KEY) {
            if (isRunning) {
                return;
            }
            isRunning = true;
        }
        try {
            // The switch is compared exactly and case-sensitively after trimming. A missing
            // argument or a blank value keeps the default "false", and nothing is pushed.
            JSONObject jSysArgument = SysArgumentFunction.getAllSysArgument("head_merchant", "col_sysargument");
            String isAbutmentErp = "false";
            JSONObject jshowCardInfo = SysArgumentUtil.getValue(jSysArgument, "isAbutmentErp");
            if (jshowCardInfo != null && StringUtils.isNotBlank(jshowCardInfo.getString("value"))) {
                isAbutmentErp = jshowCardInfo.getString("value").trim();
            }
            if (isAbutmentErp.equals("true")) {
                //新的，待处理的订单
                ISortList isList = IsoneOrderEngine.orderService.getList("m_100", "c_o_m_1000_102");
                // Only the range 0..100 of the list is read per call. Entries beyond it are not
                // visited in this call.
                List<SortListObject> list = isList.getRange(0, 100);
                for (SortListObject sortListObject : list) {
                    if (sortListObject == null) {
                        continue;
                    }
                    String orderId = sortListObject.getObjid();
                    // saveOrderToERP returns "1" on a successful push and "0" otherwise. It
                    // catches its own exceptions, so one bad order does not stop the loop. The
                    // result is not acted on here.
                    String ruslt = SytErpSaveProcess.saveOrderToERP(orderId, 1);
                    if ("1".equals(ruslt)) {
                    }
                }

                //已支付，已确认订单
                ISortList isList1 = IsoneOrderEngine.orderService.getList("m_100", "c_o_m_1000_100");
                List<SortListObject> list1 = isList1.getRange(0, 100);
                for (SortListObject sortListObject : list1) {
                    if (sortListObject == null) {
                        continue;
                    }
                    String orderId = sortListObject.getObjid();
                    // Type 2 differs from type 1 only in the filters applied at the start of
                    // saveOrderToERP. Everything after those filters is shared.
                    String ruslt = SytErpSaveProcess.saveOrderToERP(orderId, 2);
                    if ("1".equals(ruslt)) {
                    }
                }
            }

        } catch (Exception e) {
            // Only failures reading the system arguments or the lists reach here. They end the
            // whole batch.
            e.printStackTrace();
            log.error(e);
        } finally {
            try {
                synchronized (LOCK_KEY) {
                    // Clearing the flag in finally keeps an exception from leaving it stuck at
                    // true, which would make every later run return immediately.
                    isRunning = false;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * 保存订单信息到中间表
     *
     * @param orderId 订单ID
     * @param type     1、新的，待处理的订单 2、已支付，已确认订单
     * @return
     */
    public static String saveOrderToERP(String orderId, int type) {
        // Result code: "0" for a skipped, failed or missing order. It becomes "1" only after
        // addOrderInfo returns true.
        String ruslt="0";
        // Collects failure text for the order log. The finally block writes an OLT120 log when
        // this is non-empty and an OLT116 log when the result is "1". Silent filter skips produce
        // no log.
        String errMsg = "";
        try {
            JSONObject jOrder = IsoneOrderEngine.orderService.getOrder(orderId);
            if (jOrder == null) {
                return ruslt;
            }
            // Orders already marked by a successful push below are skipped, so repeated runs do
            // not resend them.
            if ("ok".equals(jOrder.optString("isSendsytErp"))) {
                return ruslt;
            }
            String isDeliveryPoint = jOrder.optString("isDeliveryPoint");
            String paymentType = jOrder.optString("payType");
            // Type 2 keeps only store-pickup orders (isDeliveryPoint "1") whose payType is not
            // "300". For example, a pickup order with payType "301" passes, and a home-delivery
            // order returns "0" here.
            if (type == 2) {
                //只处理到店自提且不是在线支付的订单，其余直接过滤掉
                if (!"1".equals(isDeliveryPoint) ) {
                    return ruslt;
                }
                if(paymentType.equals("300")){
                    return ruslt;
                }
            }else if(type==1){
                // Type 1 skips an order whose states.approvalState.state is "a101". An order
                // lacking either node is kept.
                JSONObject jOrderStatus = jOrder.optJSONObject("states");
                if (jOrderStatus != null) {
                    JSONObject jOrderApprovalState = jOrderStatus.optJSONObject("approvalState");
                    if (jOrderApprovalState != null) {
                        String approvalState = jOrderApprovalState.optString("state");
                        if ("a101".equals(approvalState)) {
                            return ruslt;
                        }
                    }
                }
            }
            String waybillID = "";
            String distributor = "";
            // Waybill number and distributor name both stay "" when the logistics node or the
            // field is blank.
            JSONObject logisticsInfo = OrderUtil.getLogisticsInfo(jOrder);
            if (logisticsInfo != null) {
                if (StringUtils.isNotBlank(logisticsInfo.optString("billNo"))) {
                    waybillID = logisticsInfo.optString("billNo");
                }
                if (StringUtils.isNotBlank(logisticsInfo.optString("delMerchantName"))) {
                    distributor = logisticsInfo.optString("delMerchantName");
                }
            }
            //订单为配送到家，并且没有配送商，过滤掉不需要处理
            if (!"1".equals(isDeliveryPoint)) {
                if (StringUtils.isBlank(distributor)) {
                    return ruslt;
                }

            }
            String aliasCode = jOrder.optString("aliasCode");
            JSONObject buyerInfo = jOrder.optJSONObject("buyerInfo");
            String userId = buyerInfo.optString("userId");

            String cardCode = "";
            //查找会员卡号
            String cardId = IsoneModulesEngine.userService.getCardInfoUser(userId);
            if(StringUtils.isNotBlank(cardId)){

                String s = StaticPigeonEngine.pigeon.getFlexObjectFactory().getContent("SytCardInfo_" + cardId);
                if(StringUtils.isNotBlank(s)){
                    JSONObject obj=new JSONObject(s);
                    if(obj!=null){
                          cardCode=obj.optString("cardCode");
                    }
                }
            }

            //loginid
            String loginId = buyerInfo.optString("loginId");

            //订单创建时间
            long lCreateOrderTime = jOrder.optLong("createTime");
            // createTime is in milliseconds. A missing value gives 0, which becomes the epoch
            // timestamp.
            Timestamp createDate = new Timestamp(lCreateOrderTime);

            //订单来源 --网站
            String orderSourceId = jOrder.optString("orderSource");

            String orderSourceName = OrderUtil.getOrderSourceName(orderSourceId);

            //订单最后一次修改时间
            long lLastModifyOrderTime = jOrder.optLong("lastModifyTime", lCreateOrderTime);
            Timestamp modifydate = new Timestamp(lLastModifyOrderTime);
            //付款方式
            if (paymentType.equals("300")) {
                paymentType = "在线支付";
            } else if (paymentType.equals("301")) {
                paymentType = "货到付款";
            }

            //支付状态
            JSONObject jStates = OrderUtil.getStates(jOrder);
            JSONObject jPayState = OrderUtil.getPayState(jStates);
            String payStatus = "";
            // Pay-state filter. "p201" is accepted only for home delivery and sent as 已支付, and
            // "p200" only for store pickup as 待支付. Any other state skips the order. For example, a
            // pickup order in p201 returns "0". A missing or empty pay state leaves payStatus ""
            // and continues.
            if (jPayState != null && jPayState.length() > 0) {

                payStatus = jPayState.optString("state");
                if(payStatus.equals("p201")){
                    if ("1".equals(isDeliveryPoint)) {//到店自提订单不处理
                        return ruslt;
                    }
                    payStatus = "已支付";
                }else if(payStatus.equals("p200")){
                    if (!"1".equals(isDeliveryPoint)) {//派送订单不处理
                        return ruslt;
                    }
                    payStatus = "待支付";
                } else {
                    return ruslt;
                }
            }
            //获取订单的进度状态
            JSONObject jProcessState = OrderUtil.getProcessState(jStates);
            String processStatus = "未发货";
            // Only orders whose process state is missing, empty, p100 or p101 continue, all sent
            // as 未发货. Any other state means the order has progressed and is skipped.
            if (jProcessState == null || jProcessState.length() <= 0) {
                processStatus = "未发货";
            } else {
                processStatus = jProcessState.optString("state");
                if (processStatus.equals(OrderState.p101.name())
                        || processStatus.equals(OrderState.p100.name()
                )) {
                    processStatus = "未发货";
                } else {
                    //已进入后续进度的订单不处理
                    return ruslt;
                }
            }
            //订单总额
            double orderTotal = 0;
            double orderHasPayPrice = 0;
            double orderToBePayPrice = 0;
            JSONObject priceInfo = jOrder.optJSONObject("priceInfo");
            if (priceInfo != null) {
                String orderTotalPrice = priceInfo.optString("fTotalOrderPrice");
                if (StringUtils.isNotBlank(orderTotalPrice)) {
                    orderTotal = Double.parseDouble(orderTotalPrice);
                }

                String orderPayTotalPrice = priceInfo.optString("fTotalOrderPayPrice");
                if (StringUtils.isNotBlank(orderPayTotalPrice)) {
                    orderHasPayPrice = Double.parseDouble(orderPayTotalPrice);
                }
                String orderNeedPayPrice = priceInfo.optString("fTotalOrderNeedPayPrice");
                if (StringUtils.isNotBlank(orderNeedPayPrice)) {
                    orderToBePayPrice = Double.parseDouble(orderNeedPayPrice);
                }
            }
            //订单类型
            OrderType orderType= OrderUtil.getOrderType(jOrder);
            String orderTypeStr = orderType.getDesc();

            //是否到店自提标志
            int DeliveryPoint = 0;
            // The ERP flag is 1 for store pickup and 0 for everything else, including a missing
            // isDeliveryPoint.
            if ("1".equals(isDeliveryPoint)) {
                DeliveryPoint = 1;
            }

            String address = "";
            String phone = "";
            String name = "";
            String area = "";
            String code = "";
            String deliveryMethod = "";
            String postalCode = "";
            String regionPath = "";
            String region_state = "";
            String region_city = "";
            String region_district = "";
            double totalDeliveryPrice = 0;
            //获取备注
            JSONObject jOrderDesc = OrderUtil.getOrderDescription(jOrder);
            String description = "";
            if (jOrderDesc != null) {
                //订单的留言信息的结点数据结构
                description = jOrderDesc.optString("info");
            }


            JSONObject deliveryInfo = jOrder.optJSONObject("deliveryInfo");
            if (deliveryInfo != null) {
                //收货人姓名
                name = deliveryInfo.optString("userName");
                //地址
                address = deliveryInfo.optString("address");
                //电话
                phone = deliveryInfo.optString("phone");

                // A non-blank mobile number replaces the landline phone.
                String mobile = deliveryInfo.optString("mobile");
                if (StringUtils.isNotBlank(mobile)) {
                    phone = mobile;
                }
                //省 市 区
                regionPath = deliveryInfo.optString("regionPath");
                // The region path is split on "-" first. If that yields one piece, it is split on
                // spaces instead. Piece 0 is skipped, and pieces 1, 2 and 3 fill state, city and
                // district, with extras ignored. Example: "A-B-C-D" gives B, C, D, and "A B C"
                // gives B, C and an empty district.
                String[] regionStr = regionPath.split("-");
                if(regionStr.length<=1){
                    regionStr = regionPath.split(" ");
                    for(int i=1;i<regionStr.length;i++){
                        if(i==1){
                            region_state = regionStr[i];
                        }else if(i==2){
                            region_city = regionStr[i];
                        }else if(i==3){
                            region_district = regionStr[i];
                        }
                    }
                }else{
                    for(int i=1;i<regionStr.length;i++){
                        if(i==1){
                            region_state = regionStr[i];
                        }else if(i==2){
                            region_city = regionStr[i];
                        }else if(i==3){
                            region_district = regionStr[i];
                        }
                    }
                }
                //配送方式
                deliveryMethod = deliveryInfo.optString("deliveryWayName");
                //邮编
                postalCode = deliveryInfo.optString("postalCode");

                // The delivery fee is read only when deliveryInfo exists, so an order without it
                // sends 0.
                if (priceInfo != null) {
                    //邮费
                    if (StringUtils.isNotBlank(priceInfo.optString("fTotalDeliveryPrice"))) {
                        totalDeliveryPrice = Double.parseDouble(priceInfo.optString("fTotalDeliveryPrice"));
                    }
                }

            }

            // For store pickup, the store's address and phone overwrite the delivery values, and
            // its contact is used only when no receiver name was found. Store name and code also
            // feed the delivery area, delivery-person, duifname and duifbsh fields below.
            if (isDeliveryPoint.equals("1")) {//为门店订单
                //订单在到店自提时，本身的属性
                JSONObject deliveryPoint = jOrder.optJSONObject("deliveryPoint");
                if (deliveryPoint != null) {
                    //收货人地址 即为下单时间门店的地址
                    address = deliveryPoint.optString("address");
                    //收货人电话 即为下单时间门店的电话
                    phone = deliveryPoint.optString("phone");
                    if (StringUtils.isBlank(name)) {
                        //联系人--门店的联系人
                        name = deliveryPoint.optString("contact");
                    }
                    //门店名称
                    area = deliveryPoint.optString("name");
                    //门店编码code
                    code = deliveryPoint.optString("code");
                }
            }
            String cInvoiceType = "";
            String cInvoiceName = "";
            String cInvoiceContent = "";
            String invoiceDescription = "";
            // Each invoice field stays "" unless the invoice node holds a non-blank value.
            JSONObject jInvoiceInfo = jOrder.optJSONObject("invoiceInfo");
            if (jInvoiceInfo != null) {
                if (StringUtils.isNotBlank(jInvoiceInfo.optString("invoiceType"))) {
                    cInvoiceType = jInvoiceInfo.optString("invoiceType");
                }
                if (StringUtils.isNotBlank(jInvoiceInfo.optString("invoiceDescription"))) {
                    invoiceDescription = jInvoiceInfo.optString("invoiceDescription");
                }
                if (StringUtils.isNotBlank(jInvoiceInfo.optString("invoiceTitle"))) {
                    cInvoiceName = jInvoiceInfo.optString("invoiceTitle");
                }
                if (StringUtils.isNotBlank(jInvoiceInfo.optString("invoiceContent"))) {
                    cInvoiceContent = jInvoiceInfo.optString("invoiceContent");
                }
            }


            String cDeliverTime = "";
            String BuyerMessage = "";
            // Requested delivery time and buyer message come from the extended delivery info and
            // default to "".
            JSONObject jDeliveryInfoExt = OrderUtil.getDeliveryInfoExt(jOrder);
            if (jDeliveryInfoExt != null) {

                if (StringUtils.isNotBlank(jDeliveryInfoExt.optString("deliveryTime"))) {
                    cDeliverTime = jDeliveryInfoExt.optString("deliveryTime");
                }
                if (StringUtils.isNotBlank(jDeliveryInfoExt.optString("description"))) {
                    BuyerMessage = jDeliveryInfoExt.optString("description");
                }
            }
            // The handler name defaults to 管理员 unless disposeInfo carries a non-blank realName.
            String cOrderprocessing = "管理员";
            JSONObject jDisposeInfo = jOrder.optJSONObject("disposeInfo");
            if (jDisposeInfo != null) {

                if (StringUtils.isNotBlank(jDisposeInfo.optString("realName"))) {
                    cOrderprocessing = jDisposeInfo.optString("realName");
                }
            }
            //1.订单信息
            OrderBillBean orderBillBean = new OrderBillBean();
            //订单编号
            orderBillBean.setoId(aliasCode);
            //用户Id
            orderBillBean.setcMemberId(userId);
            //下单时间
            orderBillBean.setcOrderDateTime(createDate);
            //付款方式
            orderBillBean.setcPayType(paymentType);
            //订单来源
            orderBillBean.setcType(orderSourceName);
            //订单最后一次修改时间
            orderBillBean.setcAuditDatetime(modifydate);
            //订单的进度状态
            orderBillBean.setcProcessStatus(processStatus);
            //订单的支付状态
            orderBillBean.setPayState(payStatus);
            //订单总额
            orderBillBean.setOrderTotal(orderTotal);
            //订单已支付的金额 实付
            orderBillBean.setOrderHasPayPrice(orderHasPayPrice);
            //订单待支付的金额
            orderBillBean.setOrderToBePayPrice(orderToBePayPrice);
            //是否到店自提标志
            orderBillBean.setDeliveryPoint(DeliveryPoint);
            // These are the region pieces split from regionPath above. They are "" when there was
            // no deliveryInfo or too few pieces.
            orderBillBean.setReceiver_state(region_state);
            orderBillBean.setReceiver_city(region_city);
            orderBillBean.setReceiver_district(region_district);
            //收货人地址 即为下单时间门店的地址
            orderBillBean.setcDeliverAddress(address);
            //收货人姓名 即为下单时间门店的联系人
            orderBillBean.setcName(name);
            //收货人电话 即为下单时间门店的电话
            orderBillBean.setcTelephone(phone);
            //配货时间
            orderBillBean.setcArriveTime("");
            //送货时间
            orderBillBean.setcDeliverTime(cDeliverTime);

            orderBillBean.setcOthers("");
            //卖家备注
            orderBillBean.setcNote(description);

            orderBillBean.setcOrderType(orderTypeStr);

            orderBillBean.setcDeliveryMode(deliveryMethod);
            //门店名称
            orderBillBean.setcDeliveryArea(area);
            //邮编
            orderBillBean.setcPostalCode(postalCode);
            //邮费
            orderBillBean.setTotalDeliveryPrice(totalDeliveryPrice);
            //运单号
            orderBillBean.setcBillNo(waybillID);
            //配送商名称
            orderBillBean.setcDelMerchantName(distributor);
            //配送员
            orderBillBean.setcOwnDelivername(area);

            orderBillBean.setcOrderprocessing(cOrderprocessing);

            orderBillBean.setCloginId(loginId);

            orderBillBean.setcCardId(cardCode);

            orderBillBean.setcBuyerMessage(BuyerMessage);

            orderBillBean.setcFplx(cInvoiceType);

            orderBillBean.setcInvoiceTitle(cInvoiceName);

            orderBillBean.setcInvoiceContent(cInvoiceContent);

            orderBillBean.setcInvoiceDescription(invoiceDescription);

            // This field is always sent as 否.
            orderBillBean.setIs_zx("否");
            //门店名称
            orderBillBean.setDuifname(area);

            //门店编号
            orderBillBean.setDuifbsh(code);

            //2.订单详细列表
            //获取订单中所有的项
            JSONObject jItems = OrderUtil.getOrderItems(jOrder);
            // Items are walked by key. A top-level combine item (no parentItemId, objType
            // "combine") is removed through the iterator and not sent. Its child items carry a
            // parent id and are still sent.
            Iterator it = jItems.keys();
            while (it.hasNext()) {
                String itemId = (String) (it.next());
                //每项基本信息
                JSONObject jItem = jItems.optJSONObject(itemId);

                //该项的父项ID
                String sParentItemId = jItem.optString("parentItemId");
                String sObjType = jItem.optString("objType");
                if (StringUtils.isBlank(sParentItemId) && sObjType.equals("combine")) {//组合商品主项不写入对接的中间表
                    //从订单项中移除该组合商品主项
                    it.remove();
                    continue;
                }
                double unitPrice = 0;
                double OriginalUnitPrice = 0;
                JSONObject jItemPriceInfo = jItem.optJSONObject("priceInfo");
                if (jItemPriceInfo != null) {
                    if (StringUtils.isNotBlank(jItemPriceInfo.optString("fUnitPrice"))) {
                        unitPrice = Double.parseDouble(jItemPriceInfo.optString("fUnitPrice"));
                    }
                    if (StringUtils.isNotBlank(jItemPriceInfo.optString("fOriginalUnitPrice"))) {
                        OriginalUnitPrice = Double.parseDouble(jItemPriceInfo.optString("fOriginalUnitPrice"));
                    }
                }
                // The SKU id comes from OrderItemUtil. cSpid is the product's dynamic attribute
                // attr_000_004 value, and stays "" if the product, DynaAttrs or the attribute is
                // missing.
                String realSkuId = OrderItemUtil.getNewestRealSkuId(jItem);
                String cSpid = "";
                JSONObject jProduct = IsoneModulesEngine.productService.getProduct(jItem.optString("productId"));
                if (jProduct != null) {
                    JSONObject dynaAttrs = jProduct.optJSONObject("DynaAttrs");
                    if (dynaAttrs != null) {
                        JSONObject attr = dynaAttrs.optJSONObject("attr_000_004");
                        if (attr != null && StringUtils.isNotBlank(attr.optString("value"))) {
                            cSpid = attr.optString("value");
                        }
                    }

                }
                OrderDetailBean orderDetailBean = new OrderDetailBean();
                //订单编号
                orderDetailBean.setoId(aliasCode);
                //包装id
                orderDetailBean.setAcId("");
                //存储id
                orderDetailBean.setWhId("");
                //产品规格id
                orderDetailBean.setSkuId(realSkuId);
                //商品编号
                orderDetailBean.setcGcode(jItem.optString("productId"));
                //商品名称
                orderDetailBean.setcName(jItem.optString("name"));

                orderDetailBean.setcSpid(cSpid);

                // The gift flag is 1 only when the item's isPresent is exactly "1".
                int isPresent = 0;
                if (StringUtils.isNotBlank(jItem.optString("isPresent")) && "1".equals(jItem.optString("isPresent"))) {
                    isPresent = 1;
                }

                orderDetailBean.setPresent(isPresent);

                String cType = "";
                if (StringUtils.isNotBlank(jItem.optString("moneyTypeName"))) {
                    cType = jItem.optString("moneyTypeName");
                }

                orderDetailBean.setcType(jItem.optString("moneyTypeName"));
                //原单价
                orderDetailBean.setcPrice(OriginalUnitPrice);
                //成交单价
                orderDetailBean.setcPriceDisc(unitPrice);
                // Quantity is parsed as a double and stays 0 when blank.
                double amount = 0;
                if (StringUtils.isNotBlank(jItem.optString("amount"))) {
                    amount = Double.parseDouble(jItem.optString("amount"));
                }
                //购买数量
                orderDetailBean.setcNumber(amount);

                if (orderDetailBean != null) {
                    orderBillBean.getListOrderDetail().add(orderDetailBean);
                }
            }

            //3.订单支付记录
            JSONArray jaPayRecs = OrderUtil.getPayRecArrayInfo(jOrder);
            if (jaPayRecs != null && jaPayRecs.length() > 0) {
                for (int i = 0; i < jaPayRecs.length(); i++) {
                    JSONObject jPayRecs = jaPayRecs.getJSONObject(i);
                    if (jPayRecs != null) {
                        //支付最后的修改时间
                        long lpayTime = jPayRecs.optLong("lastModifyTime");
                        double cAmount = 0;
                        double cPayAmount = 0;
                        if (StringUtils.isNotBlank(jPayRecs.optString("fMoneyAmount"))) {
                            cAmount = Double.parseDouble(jPayRecs.optString("fMoneyAmount"));
                        }
                        if (StringUtils.isNotBlank(jPayRecs.optString("fPayMoneyAmount"))) {
                            cPayAmount = Double.parseDouble(jPayRecs.optString("fPayMoneyAmount"));
                        }
                        Timestamp date = new Timestamp(lpayTime);
                        OrderPayBean orderPayBean = new OrderPayBean();
                        //订单编号
                        orderPayBean.setoId(aliasCode);
                        //需支付的金额
                        orderPayBean.setcAmount(cAmount);

                        String state = "";
                        if ("1".equals(jPayRecs.optString("state"))) {
                            state = "已支付";
                        } else {
                            state = "未支付";
                        }
                        //支付的状态
                        orderPayBean.setcStatus(state);
                        //支付类型
                        orderPayBean.setcType(jPayRecs.optString("paymentName"));
                        //目前还没有录入
                        orderPayBean.setcBank("");
                        orderPayBean.setcAccount("");
                        orderPayBean.setcName("");
                        //已支付的金额
                        orderPayBean.setcPayAmount(cPayAmount);
                        //支付备注
                        orderPayBean.setcNote(jPayRecs.optString("remark"));
                        //实际支付的时间
                        orderPayBean.setcPayDate(date);

                        if (orderPayBean != null) {
                            orderBillBean.getListOrderPay().add(orderPayBean);
                        }
                    }
                }

            }
            //调接口
            boolean isOk = IsoneModulesEngine.sytErpService.addOrderInfo(orderBillBean);
            if (isOk) {
                ruslt = "1";
                //保存该订单已做过处理
                jOrder.put("isSendsytErp", "ok");
                IsoneOrderEngine.orderService.updateOrder(jOrder.optString("id"), jOrder, "u_0");
            }else{
                // On a false return the order stays unmarked. A later run will try it again.
                errMsg += "执行已支付已确认订单对接到示例商家ERP中间表插入失败</br>";
            }


        } catch (Exception ex) {
            // Any exception in the method, including parse failures and missing nodes, lands here
            // with the result still at whatever it was.
            errMsg += "执行已支付已确认订单对接到示例商家ERP中间表出现异常信息：" + ex.getMessage() + "</br>";
            ex.printStackTrace();
            log.info(ex);
        } finally {
            try {

                // The log entry uses fixed system identity values: loopback ip, user u_0 and the
                // head_merchant merchant.
                StringBuilder sb = new StringBuilder(128);
                sb.append("执行已支付已确认订单对接到示例商家ERP").append("<BR/>");

                JSONObject jUpdateLog = new JSONObject();


                jUpdateLog.put("ip", "127.0.0.1");
                jUpdateLog.put("userId", "u_0");
                jUpdateLog.put("realName", "管理员");
                jUpdateLog.put("updateMid", "head_merchant");
                jUpdateLog.put("updateMerName", "系统平台");

                jUpdateLog.put("time", System.currentTimeMillis());
                jUpdateLog.put("description", sb.toString());
                jUpdateLog.put("oldValue", "");
                // The error branch is checked first, so an order with both a success result and an
                // error message gets an OLT120 log. A skipped order matches neither branch and
                // gets no log.
                if (errMsg.length() > 0) {
                    jUpdateLog.put("newValue", "执行失败，异常信息为：" + errMsg);
                    IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT120, jUpdateLog);
                } else if ("1".equals(ruslt)) {
                    jUpdateLog.put("newValue", "执行成功。");
                    IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT116, jUpdateLog);
                }
            } catch (Exception ex) {
                // Logging failures are swallowed so the result still reaches the caller.
                ex.printStackTrace();
                log.info(ex);
            }
        }
        return ruslt;
    }

}
