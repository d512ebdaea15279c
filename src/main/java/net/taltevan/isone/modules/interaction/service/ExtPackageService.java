/*
 * Turns package records pushed by an ERP into stored pack orders tied to a shop order, and keeps
 * that order's cash-on-delivery pay records and price totals in step with what the package reports
 * as collected. savePackage drives the inbound path. It finds the order by alias code, optionally
 * rewrites the ERP JSON into the internal order shape through modifyPackageField, links package
 * and order, stores both through the pigeon engine, reconciles pay records in
 * setOrderPayRecByPackOrder and sends a shipping notice. The outbound methods post form requests
 * to per-merchant ERP URLs to cancel, update or query packages, and log rejected answers. The
 * pigeon field backs every storage call and must be injected before use.
 */
package net.taltevan.isone.modules.interaction.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Vector;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.commons.UTF8PostMethod;
import net.taltevan.isone.functions.user.MemberFunction;
import net.taltevan.isone.modules.IsoneInteractionEngine;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.delivery.DelMerchantUtil;
import net.taltevan.isone.modules.delivery.impl.kuaiDi100.KuaiDi100Util;
import net.taltevan.isone.modules.interaction.bean.InteractionLogAction;
import net.taltevan.isone.modules.interaction.bean.InteractionLogType;
import net.taltevan.isone.modules.interaction.bean.InteractionObjectType;
import net.taltevan.isone.modules.order.OrderHelper;
import net.taltevan.isone.modules.order.OrderInterfaceHelper;
import net.taltevan.isone.modules.order.OrderItemUtil;
import net.taltevan.isone.modules.order.OrderPriceUtil;
import net.taltevan.isone.modules.order.OrderRefInfoHelper;
import net.taltevan.isone.modules.order.OrderRefInfoUtils;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.PackOrderUtil;
import net.taltevan.isone.modules.order.PayRecKeyGeneratorUtil;
import net.taltevan.isone.modules.order.bean.OrderItemPriceKey;
import net.taltevan.isone.modules.order.bean.OrderLogType;
import net.taltevan.isone.modules.order.bean.OrderPayPriceKey;
import net.taltevan.isone.modules.order.bean.OrderPriceKey;
import net.taltevan.isone.modules.order.bean.OrderSource;
import net.taltevan.isone.modules.order.bean.OrderState;
import net.taltevan.isone.modules.order.bean.OrderType;
import net.taltevan.isone.modules.order.bean.RefOrderType;
import net.taltevan.isone.modules.order.orderrule.OrderStateAutoDealHelper;
import net.taltevan.isone.modules.user.UserUtil;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Methods work on the JSONObject arguments in place: the package and order passed in are mutated
 * rather than copied. They are only persisted where a method calls saveContent or the order
 * service update.
 */
public class ExtPackageService {

    /**
     * Storage engine for flex content, sorted lists and id generation. It stays null until
     * setPigeon runs, so savePackage, setOrderPayRecByPackOrder, the error log and getContent all
     * depend on it being injected first.
     */
    IPigeonEngine pigeon;

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }
    
    /**
     * 保存ERP包裹
     * @param jPackage
     * @return
     */
    public boolean savePackage(JSONObject jPackage,boolean needBuildPackage) throws Exception {
        // A null package is rejected before any lookup. Any other failure in the outer try is
        // printed and gives false. The order pay update and the notice each have their own catch,
        // so a failure there cannot turn an already stored package into a false result.
        if (jPackage == null) {
            return false;
        }

        try {
	        //获取erp的通知对应的订单信息Start
	        String aliasCode = jPackage.optString("aliasCode");
	        // Every later step reads and writes this one order object, found only through the
	        // package's aliasCode; both the package conversion and the pay reconciliation change
	        // it in place.
	        JSONObject jOrder = IsoneOrderEngine.orderService.getOrderByAliasCode(aliasCode);
	        // When needBuildPackage is false the package JSON is stored as received, apart from
	        // the ref fields added next. When true, modifyPackageField first replaces its id with
	        // an o_pack_ form and copies party, delivery, money and state data into it.
	        if(needBuildPackage){
	            //修改erp包裹字段 Start
	            modifyPackageField(jPackage,jOrder);
	            //修改erp包裹字段 End
	        }
	        
	        //读取erp包裹对应的订单字段 Start
	        loadPackOrderRefInfo(jPackage,jOrder);
	        //读取erp包裹对应的订单字段 End 
	
	        //保存erp包裹信息 Start
	        String packageId = jPackage.optString("id");
	
	        RefOrderType refOrderType = OrderRefInfoHelper.changeOrderType2refOrderType(OrderType.pack);
	        // The link is appended only when no pack-type ref entry already exists for this order
	        // id, package id and alias code, so repeated pushes of the same package do not add
	        // duplicate links to the order.
	        if(!OrderRefInfoUtils.checkOrderRefInfoByOrderId(OrderUtil.getOrderId(jOrder),packageId, aliasCode, refOrderType)){
	        	OrderRefInfoUtils.appendOrderRefInfo(jOrder, packageId, aliasCode, refOrderType);
	        }
	        // The package is overwritten in full under its id on every push; no merge with an
	        // earlier stored version happens here.
	        pigeon.getFlexObjectFactory().saveContent(packageId, jPackage.toString());
	        //保存erp包裹信息 End
	
	        try {
	            //修改订单价格信息和支付单信息 Start
	        	OrderInterfaceHelper.reSumOrderItemsAmounts(jOrder);
		        // Item totals are re-summed and the order saved first, and only then are the COD
		        // pay records adjusted. That second step saves the order again when it runs to its
		        // end.
		        pigeon.getFlexObjectFactory().saveContent(jOrder.optString("id"), jOrder.toString());
	            setOrderPayRecByPackOrder(jPackage,jOrder);
	            //修改订单价格信息和支付单信息 End
	        }catch (Exception e){
	            // A failure in re-summing or pay reconciliation is only printed: the package is
	            // already stored, and processing goes on to the notice.
	            e.printStackTrace();
	        }
	        
	        // Only packages that PackOrderUtil.isPackOrderShipping accepts trigger the buyer
	        // notice; any other package returns true right after storage.
	        boolean isSigned = PackOrderUtil.isPackOrderShipping(jPackage);
	        if(isSigned){
	        	// 包裹状态为发货时发送通知
	        	try{
			        JSONObject buyerInfo = OrderUtil.getBuyerInfo(jOrder);
			        String merchantId = OrderUtil.getSellerId(jOrder);
			        String merchantName = OrderUtil.getSellerName(jOrder);
			        // The seller name falls back to the merchant record's name_cn when the order
			        // carries none.
			        if(StringUtils.isBlank(merchantName)){
			        	JSONObject jMerchant = IsoneModulesEngine.merchantService.getMerchant(merchantId);
			        	merchantName = jMerchant.optString("name_cn");
			        }
			        JSONObject jUser = MemberFunction.getUser(buyerInfo.optString("userId"));
			        
			        // The notice goes only to buyers that MemberFunction resolves. An unknown user
			        // id skips it silently, and savePackage still returns true.
			        if(jUser!=null){
				        String loginId = jUser.optString("loginId");
				        long createTime = jOrder.optLong("createTime");
				        // A package without logisticsFeedback throws at the next line. The catch
				        // below prints the message, and no notice goes out.
				        JSONObject logisticsFeedback = jPackage.optJSONObject("logisticsFeedback");
				        String waybillNumber = logisticsFeedback.optString("waybillNumber");
				        String logisticsName = logisticsFeedback.optString("logisticsName");
				        // Each label key is a bracketed placeholder with its brackets
				        // backslash-escaped, paired with the value for that placeholder.
				        JSONObject jLabel = new JSONObject();
				        jLabel.put("\\[order:owner\\]", loginId);
				        jLabel.put("\\[order:time\\]",   DateUtil.getLongDate(createTime));
				        jLabel.put("\\[order:number\\]",   aliasCode);
				        jLabel.put("\\[order:bill\\]",  waybillNumber);
				        jLabel.put("\\[order:logisticsName\\]",  logisticsName);
				        jLabel.put("\\[order:merchantName\\]",  merchantName);
				        
				        // 添加通知标签收货人手机号
				        JSONObject jDeliveryInfo = OrderUtil.getDeliveryInfo(jOrder);
				        if(jDeliveryInfo != null){
				        	// The mobile is trimmed before the blank test, so a whitespace-only
				        	// number leaves the user:mobile placeholder out of the labels.
				        	String deliveryMobile = jDeliveryInfo.optString("mobile").trim();
					        if(StringUtils.isNotBlank(deliveryMobile)){
					        	jLabel.put("\\[user:mobile\\]", deliveryMobile);
					        }
				        }
				        // The notice is addressed to the buyer's user id and scoped by the
				        // seller's merchant id.
				        IsoneModulesEngine.noticeTrigger.sendNotice(buyerInfo.optString("userId"), "notice_50600", merchantId,  jLabel);
			        }
	        	}
	        	catch(Exception e){
	        		System.out.println("--------trigger error------\n" + e.getMessage());
	        	} 
	        }
            return true;
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 读取Pack订单信息
     * @param jPackage
     * @param jOrder
     */
    public void loadPackOrderRefInfo(JSONObject jPackage,JSONObject jOrder) throws Exception {
        // Fills refOrderId and refOrderAliasCode on the package. For a merged package
        // (combineState "1") these are comma-separated lists that gain this order at most once.
        // Otherwise they are simply overwritten with this order's id and alias.
        String combineState =   jPackage.optString("combineState");
        if(combineState.equals("1")){//合并订单
            String refOrderId = jPackage.optString("refOrderId");
            String refOrderAliasCode = jPackage.optString("refOrderAliasCode");
            // An empty list starts with just this order, whatever refOrderAliasCode held before.
            if(StringUtils.isBlank(refOrderId)){
                refOrderId =  OrderUtil.getOrderId(jOrder);
                refOrderAliasCode  = OrderUtil.getOrderAliasCode(jOrder);
            }else{
                String orderId = OrderUtil.getOrderId(jOrder);
                String orderAliasCode  = OrderUtil.getOrderAliasCode(jOrder);
                // Both sides are wrapped in commas so an id that is a prefix of another does not
                // match. With refOrderId "o_12,o_3" and order "o_1", ",o_12,o_3," does not contain
                // ",o_1,", so the list becomes "o_12,o_3,o_1".
                if(("," + refOrderId + ",").indexOf("," + orderId + ",")<0){
                    // The two lists are extended together so each alias stays at the same position
                    // as its id. Only the id list is checked for the duplicate.
                    refOrderId += "," + orderId;
                    refOrderAliasCode  += "," +orderAliasCode;
                }
            }
            jPackage.put("refOrderId",refOrderId);
            jPackage.put("refOrderAliasCode",refOrderAliasCode);
        }else{
            jPackage.put("refOrderId", OrderUtil.getOrderId(jOrder));
            jPackage.put("refOrderAliasCode", OrderUtil.getOrderAliasCode(jOrder));
        }
    }


    /**
     * 更新订单货到付款的支付信息
     * @param jPackage 发货单
     * @param jOrder  发货单关联的订单
     * @throws Exception
     */
    public void setOrderPayRecByPackOrder(JSONObject jPackage, JSONObject jOrder) throws Exception {
        // Moves cash collected on a COD package into the order's pay records. The order is left
        // alone when it has finish info, when the package's paymentType is not COD, when the order
        // has no offline-capable pay record, and when the package reports no payment and no
        // earlier package record exists to replace.
        if(jOrder.optString("payType").equals("300")){//如果是在线支付的订单,不用处理原订单的支付信息
            return ;
        }
        JSONObject jFinishInfo = OrderUtil.getOrderFinishInfo(jOrder);
        if(jFinishInfo != null && jFinishInfo.length()>0){
            return ;
        }
        String paymentType = jPackage.optString("paymentType");
        // Only the exact string "COD" passes; a blank or differently spelled type stops here
        // without saving.
        if(StringUtils.isBlank(paymentType) || !paymentType.equals("COD")){
            return ;
        }
        //获取发货单中总的货到付款金额
        long packTotalPayMoney = 0;
        // packTotalPayMoney sums payMoneyAmount over the package's raw payments array, whatever
        // each payment's state. It is later compared with the paid COD records to decide whether
        // unpaid records get rebalanced.
        JSONArray jPayments = jPackage.optJSONArray("payments");
        if(jPayments!=null) {
        	JSONObject jOnePayment = null;
            int length = jPayments.length();
            for (int i = 0; i < length; i++) {
                jOnePayment = jPayments.optJSONObject(i);
                if(jOnePayment!=null){
                    packTotalPayMoney += jOnePayment.optLong("payMoneyAmount");
                }
            }
        }
        
        //获取支持货到付款的支付方式
        List<String> offLinePayInterfaceIdList = InteractionHelper.getOffLinePayInterfaceIdList();
        
        //获取原始订单中总的货到付款支付金额
        long orderCodTotalMoneyAmount = 0;
        // Two views of the same pay records are used. Records are looked up and removed by
        // payRecId in the keyed map, and the array is scanned in order.
        JSONObject jOrderPayRecsInfo = OrderUtil.getPayRecsInfo(jOrder);
        JSONArray payRecArrayInfo = OrderUtil.getPayRecArrayInfo(jOrder);
        List<String> removePayRecId = new ArrayList<String>();//需要移除的记录ID
        List<String> unPaidPayRecId = new ArrayList<String>();//待付款状态的记录ID
        String paramPackageId = jPackage.optString("id");
        
        int length = payRecArrayInfo.length();
        for(int i=0; i<length; i++){
            JSONObject orgPackPayRec = payRecArrayInfo.optJSONObject(i);
            // Only records with an offline interface count, and orderCodTotalMoneyAmount sums the
            // moneyAmount of all of them. A record created from this same package is marked for
            // removal, so a repeated push replaces it instead of adding a second. Any other
            // offline record in state "0" becomes a candidate to absorb or give up the COD amount.
            if(offLinePayInterfaceIdList.contains(orgPackPayRec.optString("payInterfaceId"))){//在offline支持的配置里
                orderCodTotalMoneyAmount += OrderPriceUtil.getPriceLongValue(orgPackPayRec, OrderPayPriceKey.moneyAmount);
                String packageOrderId = orgPackPayRec.optString("packageOrderId");
                if(packageOrderId.equals(paramPackageId) && orgPackPayRec.optBoolean("comeFromPackage")){//已经在已收款列表中
                    removePayRecId.add(orgPackPayRec.optString("payRecId"));
                }else if(orgPackPayRec.optString("state").equals("0")){//待付款
                	unPaidPayRecId.add(orgPackPayRec.optString("payRecId"));
                }
            }
        }
        
        // With no offline amount on the order there is nothing to reconcile, and the order is not
        // saved by this method.
        if(orderCodTotalMoneyAmount == 0){
            return;
        }
        
        // Nothing collected and no earlier package record: the order is left unchanged and not
        // saved.
        if(packTotalPayMoney==0 && removePayRecId.size()==0){
            return;
        }
         //重新计算他们的price
        JSONObject jOrderPriceInfo = OrderUtil.getPriceInfo(jOrder);
        // orderRealPrice stays fixed for the rest of the method; the paid and due totals below are
        // recomputed against it.
        long orderRealPrice = OrderPriceUtil.getPriceLongValue(jOrderPriceInfo, OrderPriceKey.totalOrderRealPrice);//订单实付总计
        long totalOrderNeedPayPrice = 0;
        String rprId = null;
        JSONObject jRemovePayRecInfo = null;
        // Removing the earlier package records turns their amounts back into debt.
        // totalOrderNeedPayPrice becomes their summed moneyAmount: one earlier record of 8000
        // gives 8000 to re-add as unpaid, and no removed record gives 0.
        for(int i=0, len=removePayRecId.size(); i<len; i++){
            rprId = removePayRecId.get(i);
            jRemovePayRecInfo = jOrderPayRecsInfo.optJSONObject(rprId);
            totalOrderNeedPayPrice += OrderPriceUtil.getPriceLongValue(jRemovePayRecInfo, OrderPayPriceKey.moneyAmount);
            jOrderPayRecsInfo.remove(rprId);
        }
        
        if(unPaidPayRecId.size()==0){//没有待付款的记录，则需要新生成
            
            // With no unpaid offline record, a fresh unpaid record is created for the returned
            // amount. It uses one newly generated key and the seller's first non-online payment,
            // so the seller must have at least one. With real price 10000 and 8000 returned, the
            // order becomes due 8000 and paid 2000.
            List<String> newPayRecIdList = PayRecKeyGeneratorUtil.getPayRecKeyListForUpdateOrder(jOrder, 1);
            List<JSONObject> merPaymentList = IsoneModulesEngine.merchantPaymentService.getMerchantPayUnOnLinePayments(OrderUtil.getSellerId(jOrder));
            JSONObject jPayment = merPaymentList.get(0);
            String newPayRecId = newPayRecIdList.get(0);
            
            JSONObject jNewOnePayRec = new JSONObject();
            OrderPriceUtil.setPriceLongValue(jNewOnePayRec, OrderPayPriceKey.moneyAmount,  totalOrderNeedPayPrice);
            OrderPriceUtil.setPriceLongValue(jNewOnePayRec, OrderPayPriceKey.payMoneyAmount, 0);
            OrderPriceUtil.setPriceLongValue(jNewOnePayRec, OrderPayPriceKey.needPayMoneyAmount, totalOrderNeedPayPrice);
            jNewOnePayRec.put("payInterfaceId", jPayment.optString("payInterfaceId"));
            jNewOnePayRec.put("paymentId", jPayment.optString("id"));
            jNewOnePayRec.put("paymentName", jPayment.optString("paymentName"));
            jNewOnePayRec.put("state", "0");//状态：待付款
            jNewOnePayRec.put("stateName", OrderHelper.getPayRecStateName("0"));
            
            OrderUtil.setOrderPayRecId(jNewOnePayRec, newPayRecId);
            
            OrderUtil.addPayRecInfo(jOrder, jOrderPayRecsInfo, jNewOnePayRec, OrderUtil.getOrderType(jOrder), "u_0");
            // The new id joins the unpaid list so the rebalancing below can consume it like any
            // other unpaid record.
            unPaidPayRecId.add(newPayRecId);
            
            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.totalOrderNeedPayPrice, totalOrderNeedPayPrice);
            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.totalOrderPayPrice, orderRealPrice - totalOrderNeedPayPrice);
            
        }else{  //只添加在第一个待付款记录中
            // Otherwise the returned amount is added to the first unpaid record in array order. An
            // existing 3000 plus 8000 returned gives moneyAmount and needPayMoneyAmount 11000. The
            // order's due total grows by 8000, and paid is set to real price minus the new due
            // total.
            JSONObject jPayRec = jOrderPayRecsInfo.optJSONObject(unPaidPayRecId.get(0));
            long oldMoneyAmount = OrderPriceUtil.getPriceLongValue(jPayRec, OrderPayPriceKey.moneyAmount);
            OrderPriceUtil.setPriceLongValue(jPayRec, OrderPayPriceKey.moneyAmount, oldMoneyAmount + totalOrderNeedPayPrice);
            OrderPriceUtil.setPriceLongValue(jPayRec, OrderPayPriceKey.needPayMoneyAmount, oldMoneyAmount + totalOrderNeedPayPrice);
            
            long oldOrderNeedPayPrice = OrderPriceUtil.getPriceLongValue(jOrderPriceInfo, OrderPriceKey.totalOrderNeedPayPrice);
            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.totalOrderNeedPayPrice, oldOrderNeedPayPrice + totalOrderNeedPayPrice);
            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.totalOrderPayPrice, orderRealPrice - totalOrderNeedPayPrice - oldOrderNeedPayPrice);

        }
        
        //变更支付记录
        if(packTotalPayMoney>0){        
	        // This part runs only when the package reports collected money. An empty package pay
	        // record array returns here, before the save at the end of the method, so the changes
	        // made above are not saved by this call.
	        JSONArray jPackPayRecArray = OrderUtil.getPayRecArrayInfo(jPackage);
	        if(jPackPayRecArray==null || jPackPayRecArray.length()==0){
	            return ;
	        }
	        // One key is generated per package record so that newPayRecIdList.get(i) below is
	        // always in range, though only paid offline records use theirs.
	        List<String> newPayRecIdList = PayRecKeyGeneratorUtil.getPayRecKeyListForUpdateOrder(jOrder, jPackPayRecArray.length());
	        
	        JSONObject jPackPayRec = null;
	        String payRecInterfaceId = null;
	        long packOrderCODTotalPayPrice = 0;//发货单中COD总付款金额
	        long oneCodPayPrice = 0;
	        int length1 = jPackPayRecArray.length();
	        for(int i=0; i< length1; i++){
	            jPackPayRec = jPackPayRecArray.optJSONObject(i);
	            payRecInterfaceId = jPackPayRec.optString("payInterfaceId");
	            String state = jPackPayRec.optString("state");
	            // Only package records in state "1" with an offline interface are copied into the
	            // order as received records.
	            if(state.equals("1") && offLinePayInterfaceIdList.contains(payRecInterfaceId)){//是对应的结款，而且是付款状态
	                oneCodPayPrice = OrderPriceUtil.getPriceLongValue(jPackPayRec, OrderPayPriceKey.payMoneyAmount);
	                // The package total adds the full amount before any cap, so it can exceed what
	                // the copied order records carry.
	                packOrderCODTotalPayPrice += oneCodPayPrice;
	                if(orderCodTotalMoneyAmount>0){//在订单的支付方式中，显示有对应的结款
	                    // Each copied amount is capped by what remains of the order's offline
	                    // total. With an order offline total of 10000 and package records of 7000
	                    // and 5000, the first is copied as 7000 leaving 3000. The second is capped
	                    // to 3000 leaving 0, and any later record is counted but not copied.
	                    if(oneCodPayPrice >  orderCodTotalMoneyAmount){
	                        oneCodPayPrice = orderCodTotalMoneyAmount;
	                        orderCodTotalMoneyAmount =0;
	                    }else{
	                        orderCodTotalMoneyAmount -= oneCodPayPrice;
	                    }
	                    String tranSerialNo = "";
	
	                    JSONObject jPayDetails = new JSONObject();
	                    jPayDetails.put("paymentId", jPackPayRec.optString("paymentId"));
	                    jPayDetails.put("paymentName", jPackPayRec.optString("paymentName"));
	                    jPayDetails.put("tranSerialNo", tranSerialNo);
	                    jPayDetails.put("remark", "ERP包裹确认已收款");
	                    jPayDetails.put("state", "1");
	                    jPayDetails.put("stateName", OrderHelper.getPayRecStateName("1"));
	                    // The package record's lastModifyTime serves as both the create time and
	                    // the pay time of the detail.
	                    jPayDetails.put("createTime", jPackPayRec.optString("lastModifyTime"));
	                    jPayDetails.put("payTime", jPackPayRec.optString("lastModifyTime"));
	                    OrderPriceUtil.setPriceLongValue(jPayDetails, OrderPayPriceKey.payMoneyAmount,oneCodPayPrice);
	                    OrderPriceUtil.setPriceLongValue(jPayDetails,OrderPayPriceKey.moneyAmount, oneCodPayPrice);
	                    
	                    JSONObject jNewOnePayRec = new JSONObject();
	                    OrderPriceUtil.setPriceLongValue(jNewOnePayRec,OrderPayPriceKey.moneyAmount,oneCodPayPrice);
	                    OrderPriceUtil.setPriceLongValue(jNewOnePayRec,OrderPayPriceKey.payMoneyAmount,oneCodPayPrice);
	                    OrderPriceUtil.setPriceLongValue(jNewOnePayRec,OrderPayPriceKey.needPayMoneyAmount,0);
	                    jNewOnePayRec.put("payInterfaceId", payRecInterfaceId);
	                    jNewOnePayRec.put("paymentId", jPackPayRec.optString("paymentId"));
	                    jNewOnePayRec.put("paymentName", jPackPayRec.optString("paymentName"));
	                    jNewOnePayRec.put("state", "1");//状态：结款
	                    jNewOnePayRec.put("stateName", OrderHelper.getPayRecStateName("1"));
	                    jNewOnePayRec.put("lastModifyTime", jPackPayRec.optString("lastModifyTime"));
	                    jNewOnePayRec.put("lastModifyUserId", jPackPayRec.optString("lastModifyUserId"));
	                    // comeFromPackage and packageOrderId are what the removal scan above
	                    // matches, so the next push of this package replaces these records instead
	                    // of stacking new ones.
	                    jNewOnePayRec.put("comeFromPackage",Boolean.TRUE);
	                    jNewOnePayRec.put("packageOrderId", jPackage.optString("id"));
	                    
	                    
	                    OrderUtil.setPayDetails(jNewOnePayRec, jPayDetails, "u_0");
	                    OrderUtil.setOrderPayRecId(jNewOnePayRec, newPayRecIdList.get(i));
	                    
	                    // Each copied record is added under its generated key with u_0 as the
	                    // modifying user.
	                    OrderUtil.addPayRecInfo(jOrder, jOrderPayRecsInfo, jNewOnePayRec, OrderUtil.getOrderType(jOrder), "u_0");
	                }
	            }
	        }
	        
	        // If the paid offline records in the package do not add up to the payments total read
	        // at the start, the rebalancing and the total reset are skipped. The method then
	        // returns without reaching the save at its end.
	        if(packOrderCODTotalPayPrice != packTotalPayMoney){
	            return ;
	        }
	        long orderTotalUnPayPrice = 0;//原订单的待付款总计
	        
	        // Sums the moneyAmount of every unpaid record collected earlier, including one created
	        // above.
	        for(String payRecId : unPaidPayRecId){
	        	orderTotalUnPayPrice += OrderPriceUtil.getPriceLongValue(jOrderPayRecsInfo.optJSONObject(payRecId), OrderPayPriceKey.moneyAmount);
	        }
	        
	        // Example with unpaid records of 3000 and 5000 (8000) against 6000 collected. After
	        // the ascending sort, the 3000 record is removed and 3000 is left. The 5000 record
	        // keeps 2000 as its moneyAmount and needPayMoneyAmount with payMoneyAmount 0, and the
	        // remainder goes negative, which ends the loop.
	        if(orderTotalUnPayPrice > packOrderCODTotalPayPrice){//原订单支付的少一点
	            //根据当前发货单中调整支付单
	            long leftCODPrice = packOrderCODTotalPayPrice;
	            //将待付款中的记录按照支付金额排一下序，保证前面的记录是需要付款金额最低的，一个个的置成已付款
	            
	            List<JSONObject> unPayRecList = new Vector<JSONObject>();
	            for(String payRecId : unPaidPayRecId){
	            	unPayRecList.add(jOrderPayRecsInfo.optJSONObject(payRecId));
	            }
	            
	            // Sorting ascending by moneyAmount clears whole small records first. Since the
	            // loop stops as soon as the remainder is not positive, at most one record is left
	            // partly reduced.
	            Collections.sort(unPayRecList, new PayRecComparator());
	            
	            long oneMoneyAmount = 0;
	            for(JSONObject jPayRec : unPayRecList){
	            	if(leftCODPrice<=0){
	            		break;
	            	}
	                payRecInterfaceId = jPayRec.optString("payInterfaceId");
	                // Unpaid records with a non-offline interface are left untouched and do not
	                // use up any of the remaining amount.
	                if(!offLinePayInterfaceIdList.contains(payRecInterfaceId)){//不能转成对应的结款方式
	                    continue;
	                }
	                oneMoneyAmount   = OrderPriceUtil.getPriceLongValue(jPayRec, OrderPayPriceKey.moneyAmount);
	                if(oneMoneyAmount>leftCODPrice){//需要扣减掉
	                    OrderPriceUtil.setPriceLongValue(jPayRec, OrderPayPriceKey.payMoneyAmount, 0);
	                    OrderPriceUtil.setPriceLongValue(jPayRec, OrderPayPriceKey.moneyAmount, oneMoneyAmount - leftCODPrice);
	                    OrderPriceUtil.setPriceLongValue(jPayRec, OrderPayPriceKey.needPayMoneyAmount, oneMoneyAmount - leftCODPrice);
	                }else{//需要去掉
	                    jOrderPayRecsInfo.remove(jPayRec.optString("payRecId"));
	                }
	                leftCODPrice -= oneMoneyAmount;
	            }
	        }else{//原订单支付的变多了
	            //直接将本订单的待付款单删除掉
	            for(String payRecId : unPaidPayRecId){
	                // When the collected money covers all unpaid amounts, every unpaid record is
	                // dropped. Any surplus lives only in the copied received records.
	                jOrderPayRecsInfo.remove(payRecId);
	            }
	        }
	        
	        //然后重设一下金额数
	        long totalPayMoneyAmount = 0;
	        JSONObject jPayRec = null;
	        // The array is read again after the additions and removals above, so the totals are
	        // rebuilt from the records as they now stand. Paid is the sum of payMoneyAmount, and
	        // due is real price minus paid: 10000 real and 6000 paid give 4000 due.
	        payRecArrayInfo = OrderUtil.getPayRecArrayInfo(jOrder);
	        int length2 = payRecArrayInfo.length();
	        for(int i=0; i< length2; i++){
	            jPayRec = payRecArrayInfo.getJSONObject(i);
	            totalPayMoneyAmount += OrderPriceUtil.getPriceLongValue(jPayRec, OrderPayPriceKey.payMoneyAmount);
	        }
	        OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.totalOrderPayPrice, totalPayMoneyAmount);
	        OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.totalOrderNeedPayPrice, orderRealPrice - totalPayMoneyAmount);
        }
        // Saved directly through the flex store, not through the order service update that
        // updatePayInfoState uses.
        pigeon.getFlexObjectFactory().saveContent(jOrder.optString("id"), jOrder.toString());
    }

    public void modifyPackageField(JSONObject jPackage, JSONObject jOrder) throws Exception {

        // Rewrites an ERP package in place into the internal pack order shape: id, order-derived
        // fields, logistics info, items with price info, pay records, totals, payType and four
        // state groups. A null or empty package is left as is. Any later failure is printed and
        // leaves the package partly converted, since the steps are applied one after another to
        // the same object.
        if(jPackage == null || jPackage.length() == 0){
            return ;
        }

        try{
        	String packageId = jPackage.optString("id");
            // An id that already contains o_pack_ is kept, so converting the same package twice
            // does not stack the prefix.
            packageId = getFlexObjectName(packageId);
            
            jPackage.put("id", packageId);
            jPackage.put("orderType", OrderType.pack.name());
            jPackage.put("orderSource", OrderSource.erp.name());
            
            // merchantId is blank when the order lacks it; the items loop then takes the package's
            // own merchantId instead.
            String merchantId = jOrder.optString("merchantId");

            //要填下面字段
            jPackage.put("createUserId", jOrder.optString("createUserId"));
            jPackage.put("sellerMerchantId", merchantId);
            // Re-puts the package's own createTime as a string; a missing value becomes an empty
            // string.
            jPackage.put("createTime", jPackage.optString("createTime"));
            
            
            // Each field below is removed and then taken from the order. With org.json a put of
            // null removes the key, so a field the order lacks ends up absent on the package
            // rather than keeping the ERP value.
            jPackage.remove("creatorInfo");
            jPackage.put("creatorInfo", jOrder.optJSONObject("creatorInfo"));
            jPackage.remove("buyerInfo");
            jPackage.put("buyerInfo", jOrder.optJSONObject("buyerInfo"));
            jPackage.remove("sellerInfo");
            jPackage.put("sellerInfo", jOrder.optJSONObject("sellerInfo"));
            jPackage.remove("orderOwners");
            jPackage.put("orderOwners", jOrder.optJSONObject("orderOwners"));
            jPackage.remove("dealStep");
            jPackage.put("dealStep", jOrder.optJSONObject("dealStep"));
            
            jPackage.remove("payType");
            jPackage.put("payType", jOrder.optJSONObject("payType"));
            jPackage.remove("moneyTypeId");
            jPackage.put("moneyTypeId", jOrder.optString("moneyTypeId"));
            jPackage.remove("moneyTypeName");
            jPackage.put("moneyTypeName", jOrder.opt("moneyTypeName"));
            jPackage.remove("tarMoneyTypeId");
            jPackage.put("tarMoneyTypeId", jOrder.opt("tarMoneyTypeId"));
            jPackage.remove("tarMoneyTypeName");
            jPackage.put("tarMoneyTypeName", jOrder.opt("tarMoneyTypeName"));
            jPackage.remove("lastModifyUserId");
            jPackage.put("lastModifyUserId", jOrder.opt("lastModifyUserId"));
            jPackage.put("lastModifyTime", jOrder.opt("lastModifyTime"));

            jPackage.remove("invoiceInfo");
            jPackage.put("invoiceInfo", jOrder.optJSONObject("invoiceInfo"));

            jPackage.remove("orderColumns");
            jPackage.put("orderColumns", jOrder.optJSONArray("orderColumns"));


            // These ERP-only fields are dropped with no replacement from the order.
            jPackage.remove("isPickingPrint");
            jPackage.remove("acId");
            jPackage.remove("buyerDescription");
            jPackage.remove("isLmdOk");
            jPackage.remove("totalObjectAmount");
            jPackage.remove("packageOrders");
            jPackage.remove("fillformUser");
            jPackage.remove("isLock");

           	jPackage.remove("deliveryInfo");
           	jPackage.put("deliveryInfo", jOrder.optJSONObject("deliveryInfo"));
           

           	jPackage.remove("deliveryRulesHistoryInfo");
           	jPackage.put("deliveryRulesHistoryInfo", jOrder.optJSONObject("deliveryRulesHistoryInfo"));
           	
           	jPackage.remove("userBusRule");
           	jPackage.put("userBusRule", jOrder.optJSONObject("userBusRule"));
           	
           	jPackage.remove("deliveryInfoExt");
           	jPackage.put("deliveryInfoExt", jOrder.optJSONObject("deliveryInfoExt"));
           
           	
            try{
            	// Logistics info is built only when the ERP sent logisticsFeedback. Its errors,
            	// including the tracking subscription, are caught locally so that item and pay
            	// conversion still run.
            	JSONObject logisticsFeedback = jPackage.optJSONObject("logisticsFeedback");
            	if(logisticsFeedback!=null){
	            	JSONObject jLogisticsInfo = new JSONObject();
	            	jLogisticsInfo.put("distributorId", logisticsFeedback.optString("logisticsId"));
	            	jLogisticsInfo.put("distributor", logisticsFeedback.optString("logisticsName"));
	            	jLogisticsInfo.put("waybillID", logisticsFeedback.optString("waybillNumber"));
	
	                //快递100
	                jLogisticsInfo.put("logisticsAliascode", logisticsFeedback.optString("logisticsAliascode"));
	                jLogisticsInfo.put("logisticsWebsite", logisticsFeedback.optString("logisticsWebsite"));
	                
	            	try{
	
	            		String logisticsAliascode = logisticsFeedback.optString("logisticsAliascode");
		                // A tracking subscription happens only when the feedback has an ERP
		                // logistics code that maps to a delivery merchant of this seller. It is
		                // keyed by the order id, not the package id.
		                if(StringUtils.isNotBlank(logisticsAliascode)){
		                	JSONObject delMerchant = DelMerchantUtil.getDelMerchantByERPNo(merchantId, logisticsAliascode);
		
		                	if(delMerchant!=null){
		                        //快递100 自动订阅（订单Id、物流单号、物流商Id）
		                        KuaiDi100Util.send(OrderUtil.getOrderId(jOrder), logisticsFeedback.optString("waybillNumber"), delMerchant.optString("id"));
		                	}
		                }
	                }
	                catch(Exception e){
	                   e.printStackTrace();
	                }
	
	            	// Set after the subscription attempt, whose own catch means a failed
	            	// subscription does not keep the logistics info off the package.
	            	OrderUtil.setLogisticsInfo(jPackage, jLogisticsInfo, "u_0");
                }
            }
            catch (Exception e){
                e.printStackTrace();
            }
            
            //包裹订单处理		
            
            JSONArray jaItems =  new JSONArray();
            // The items array is required. Without it the loop throws, and the outer catch skips
            // pay records, totals and states.
            JSONArray jItems = jPackage.optJSONArray("items");
            JSONObject attrs = null;
            JSONObject jItem;
            Map cxt = null;
            long totalItemPrice = 0;
            for (int n=0; n<jItems.length(); n++){
	        	jItem = jItems.optJSONObject(n);
                String realSkuId = jItem.optString("sku");
                // The fallback happens per item, but once taken from the package the value stays
                // for later items and for the payment lookup after the loop.
                if(StringUtils.isBlank(merchantId)){
                	merchantId = jPackage.optString("merchantId");
                }
                String productId = jItem.optString("emallProductId");
                if(StringUtils.isBlank(productId)){
                	// The product id comes from emallProductId when present, otherwise from the
                	// sku mapping for this merchant. An unknown product only leaves the title
                	// empty.
                	productId = IsoneModulesEngine.pskuService.getProductId(merchantId, realSkuId);
                }
                JSONObject jProduct = IsoneModulesEngine.productService.getProduct(productId);
                if(jProduct==null){
                	jProduct = new JSONObject();
                }
                String productTitle = jProduct.optString("title");
                Long amount = jItem.optLong("amount");

                jItem.put("productId", productId);
                jItem.put("name", jItem.optString("skuName"));
                jItem.put("productVersionId", "");
                jItem.put("realSkuId", realSkuId);
                jItem.put("skuVersionId", "");
                jItem.put("title", productTitle);
                
                // The emall attribute fields, when present, become the internal attrs values.
                // Absent ones get empty defaults, so these keys exist on every converted item.
                if(jItem.has("emallAttrsValue")){
	            	JSONObject jItemAttrs = jItem.optJSONObject("emallAttrs");
	            	String itemAttrsValue = jItem.optString("emallAttrsValue");
	                jItem.put("attrsValue",null ==  itemAttrsValue?"":itemAttrsValue);
	                jItem.put("attrs",  jItemAttrs == null?new JSONObject():jItemAttrs);
                }
                else{
	                jItem.put("attrsValue","");
	                jItem.put("attrs", new JSONObject());
                }
                    
                if(jItem.has("emallInputOnlyAttrsValue")){
	            	JSONObject jItemInputAttrs = jItem.optJSONObject("emallInputOnlyAttrs");
	            	String itemInputAttrsValue = jItem.optString("emallInputOnlyAttrsValue");
	                jItem.put("inputOnlyAttrsValue",  null == itemInputAttrsValue?"":itemInputAttrsValue);
	                jItem.put("inputOnlayAttrs", jItemInputAttrs == null?new JSONObject():jItemInputAttrs);
                }
                else{
	                jItem.put("inputOnlyAttrsValue","");
	                jItem.put("inputOnlayAttrs", new JSONObject());
                }

                // ERP bookkeeping fields are stripped. itemId and skuId are removed here and set
                // again from the emall values just below.
                jItem.remove("skuName");
                jItem.remove("warehouse");
                jItem.remove("ledgers");
                jItem.remove("packageItemId");
                jItem.remove("skuId");
                jItem.remove("manageBy");
                jItem.remove("ena");
                jItem.remove("lockAmount");
                jItem.remove("orderId");
                jItem.remove("itemId");

                // Every item is tagged with RMB, whatever money type the order carries.
                jItem.put("moneyTypeId", "moneytype_RMB");
                jItem.put("moneyTypeName", "RMB");
                jItem.put("merchantId", merchantId);
                jItem.put("parentItemId", jItem.optString("emallParentItemId"));
                jItem.put("itemId", jItem.optString("emallItemId"));
                jItem.put("skuId", jItem.optString("emallSkuId"));
                jItem.put("isPresent", jItem.optString("emallIsPresent"));
            	jItem.put("isProductPresent", 0);
            	jItem.put("isCategoryPresent", 0);
            	jItem.put("isOrderPresent", 0);
            	jItem.put("objType", "");
                // An alias code already on the item is kept; only items without one get this
                // order's alias.
                if(!jItem.has("orderAliasCode")){
                	jItem.put("orderAliasCode", OrderUtil.getOrderAliasCode(jOrder) );
                }
                
                if(jItem.has("emallNeedDelivery")){
                	jItem.put("needDelivery", jItem.optString("emallNeedDelivery"));
                }
              
                //设置订单商品价格信息 begin
                long unitPrice = 0;
                long totalPrice = 0;
                long savedPrice = 0;
                long totalSavedPrice = 0;
                long singlePreferPrice = 0;
                long singleDelPreferPrice = 0;
                String priceId = null;
                String priceVersionId = null;
                String entityTypeId = null;
                String entityId = null;

                JSONObject jOrderItemPriceInfo = null;
                // The item's price info object is filled in place. The four reference ids are put
                // as null, which under org.json removes those keys.
                jOrderItemPriceInfo = OrderItemUtil.getItemPriceInfo(jItem);
                
                jOrderItemPriceInfo.put("priceId", priceId);
                jOrderItemPriceInfo.put("priceVersionId", priceVersionId);
                jOrderItemPriceInfo.put("entityTypeId", entityTypeId);
                jOrderItemPriceInfo.put("entityId", entityId);

                unitPrice = jItem.optLong("unitPrice");
                jItem.remove("unitPrice");
                // unitPrice is moved off the item into the price info, and the ERP item total is
                // removed. totalPrice is recomputed as unitPrice times amount rather than taken
                // from the ERP.
                totalPrice = unitPrice * amount;
                jItem.remove("totalPayPrice");
                totalSavedPrice = jItem.optLong("totalSavedPayPrice");
                jItem.remove("totalSavedPayPrice");
                
                long giveProductIntegral =  jItem.optLong("emallGiveIntegral");
                
                long costPrice = jItem.optLong("costPrice");
                long costTotalPrice = jItem.optLong("costTotalPrice");
                long profitPrice =jItem.optLong("profitPrice");
                long profitTotalPrice = jItem.optLong("profitTotalPrice");
                long marketPrice = jItem.optLong("emallMarketPrice");
                // The per-unit saving is market price minus unit price, floored at 0. Market 1200,
                // unit 1000 and amount 3 give savedPrice 200, totalSavedPrice 600 and totalPrice
                // 3000. A unit price above market gives 0 for both savings.
                savedPrice =  marketPrice - unitPrice;
                
                OrderPriceUtil.setPriceLongValue(jOrderItemPriceInfo, OrderItemPriceKey.unitPrice, unitPrice);
                OrderPriceUtil.setPriceLongValue(jOrderItemPriceInfo, OrderItemPriceKey.totalPrice, totalPrice);
                OrderPriceUtil.setPriceLongValue(jOrderItemPriceInfo, OrderItemPriceKey.savedPrice, savedPrice<0? 0: savedPrice);
                OrderPriceUtil.setPriceLongValue(jOrderItemPriceInfo, OrderItemPriceKey.totalSavedPrice, (savedPrice<0? 0: savedPrice) * amount);
                OrderPriceUtil.setPriceLongValue(jOrderItemPriceInfo, OrderItemPriceKey.costPrice, costPrice);
                OrderPriceUtil.setPriceLongValue(jOrderItemPriceInfo, OrderItemPriceKey.costTotalPrice, costTotalPrice);
                OrderPriceUtil.setPriceLongValue(jOrderItemPriceInfo, OrderItemPriceKey.profitPrice, profitPrice);
                OrderPriceUtil.setPriceLongValue(jOrderItemPriceInfo, OrderItemPriceKey.profitTotalPrice, profitTotalPrice);
                OrderPriceUtil.setPriceLongValue(jOrderItemPriceInfo, OrderItemPriceKey.marketPrice, marketPrice);
                // Promotion, gift and card fields are zeroed. Only the product integral comes from
                // the ERP, and its total is scaled by amount: 5 per unit times 3 gives 15.
                OrderPriceUtil.setPriceLongValue(jOrderItemPriceInfo, OrderItemPriceKey.giveProductPreferPrice, 0);
                OrderPriceUtil.setPriceLongValue(jOrderItemPriceInfo, OrderItemPriceKey.giveCategoryPreferPrice, 0);
                OrderPriceUtil.setPriceLongValue(jOrderItemPriceInfo, OrderItemPriceKey.giveOrderPreferPrice, 0);
                OrderPriceUtil.setPriceLongValue(jOrderItemPriceInfo, OrderItemPriceKey.giveProductDelPreferPrice, 0);
                OrderPriceUtil.setPriceLongValue(jOrderItemPriceInfo, OrderItemPriceKey.giveCategoryDelPreferPrice, 0);
                OrderPriceUtil.setPriceLongValue(jOrderItemPriceInfo, OrderItemPriceKey.giveProductIntegral, giveProductIntegral);
                OrderPriceUtil.setPriceLongValue(jOrderItemPriceInfo, OrderItemPriceKey.totalGiveProductIntegral, giveProductIntegral * amount);
                OrderPriceUtil.setPriceLongValue(jOrderItemPriceInfo, OrderItemPriceKey.giveCategoryIntegral, 0);
                OrderPriceUtil.setPriceLongValue(jOrderItemPriceInfo, OrderItemPriceKey.giveOrderIntegral, 0);
                OrderPriceUtil.setPriceLongValue(jOrderItemPriceInfo, OrderItemPriceKey.giveProductCard, 0);
                OrderPriceUtil.setPriceLongValue(jOrderItemPriceInfo, OrderItemPriceKey.giveCategoryCard, 0);
                OrderPriceUtil.setPriceLongValue(jOrderItemPriceInfo, OrderItemPriceKey.giveTicket, 0);
                OrderPriceUtil.setPriceLongValue(jOrderItemPriceInfo, OrderItemPriceKey.getOrderIntegral, 0);
                OrderPriceUtil.setPriceLongValue(jOrderItemPriceInfo, OrderItemPriceKey.getCard, 0);
                OrderPriceUtil.setPriceLongValue(jOrderItemPriceInfo, OrderItemPriceKey.getTicket, 0);
                //设置订单商品价格信息 end
	            totalItemPrice += totalPrice;
	            // Only items that reach this point are in the new items list, and their totalPrice
	            // values sum into totalItemPrice, which feeds the product and real totals below.
	            jaItems.put(jItem);

            }
            OrderUtil.setItemsInfo(jPackage, jaItems);
            
            // Package payments are matched to the seller's payments by internal payInterfaceId. An
            // entry whose mapped interface has no seller payment is dropped.
            Map<String,JSONObject> payInterfaceId2payment = getMerPayInterfaceId2Payment(merchantId);
            //获取订单中的支付信息
            JSONArray jPayRecs = new JSONArray();
            JSONArray jPayInfos = jPackage.optJSONArray("payInfo");
            long totalPayMoneyAmount = 0;
            if(jPayInfos != null && jPayInfos.length() > 0){
                int erpPayRecLength = jPayInfos.length();
                JSONObject jPayInfo = null;
                JSONObject jShopPayRecInfo = null;
                String payInterfaceId = null;

                // payInfo entries always become received records, each after its ERP paymentType
                // is mapped to an internal interface id. A failure on one entry is printed and the
                // loop moves on to the next.
                for (int n=0; n<erpPayRecLength; n++) {
                	try{
	                    jPayInfo = jPayInfos.optJSONObject(n);
	                    if (jPayInfo != null) {
	                    	payInterfaceId = jPayInfo.optString("paymentType");
	                    	payInterfaceId = InteractionHelper.changeERP2EMallByPayInterfaceId(payInterfaceId,merchantId);
	                        jShopPayRecInfo = payInterfaceId2payment.get(payInterfaceId);
	                        
	                        if(jShopPayRecInfo != null){
								// The amount arrives as a decimal string and is rounded to a whole
								// number with BigDecimal rounding mode 4, ROUND_HALF_UP: "1999.5"
								// gives 2000. A missing amount makes new BigDecimal("") throw,
								// which skips that entry.
								long payMoneyAmount = ( new BigDecimal(jPayInfo.optString("payMoneyAmount"))).setScale(0, 4).longValue();
								String tranSerialNo = "";
								
								JSONObject jPayDetails = new JSONObject();
								jPayDetails.put("paymentId", jShopPayRecInfo.optString("id"));
								jPayDetails.put("paymentName", jShopPayRecInfo.optString("paymentName"));
								jPayDetails.put("tranSerialNo", tranSerialNo);
								jPayDetails.put("remark", "ERP包裹确认已收款");
								jPayDetails.put("state", "1");
								jPayDetails.put("stateName", OrderHelper.getPayRecStateName("1"));
								jPayDetails.put("createTime", jPayInfo.optString("lastModifyTime"));
								jPayDetails.put("payTime", jPayInfo.optString("lastModifyTime"));
								OrderPriceUtil.setPriceLongValue(jPayDetails, OrderPayPriceKey.payMoneyAmount,payMoneyAmount);
								OrderPriceUtil.setPriceLongValue(jPayDetails,OrderPayPriceKey.moneyAmount, payMoneyAmount);
			                    
								JSONObject jPayRec = new JSONObject();
								OrderPriceUtil.setPriceLongValue(jPayRec,OrderPayPriceKey.moneyAmount,payMoneyAmount);
								OrderPriceUtil.setPriceLongValue(jPayRec,OrderPayPriceKey.payMoneyAmount,payMoneyAmount);
								OrderPriceUtil.setPriceLongValue(jPayRec,OrderPayPriceKey.needPayMoneyAmount,0);
								jPayRec.put("paymentName", jShopPayRecInfo.optString("paymentName"));
								jPayRec.put("paymentId", jShopPayRecInfo.optString("id"));
								jPayRec.put("tranSerialNo", tranSerialNo);
								jPayRec.put("remark", "ERP包裹确认已收款");
								jPayRec.put("payInterfaceId", payInterfaceId);
								jPayRec.put("state", "1");
								jPayRec.put("stateName", OrderHelper.getPayRecStateName("1"));
			                    // The record id comes from getRandomPayRecId, not from the key
			                    // generator that setOrderPayRecByPackOrder uses for order records.
			                    jPayRec.put("payRecId", getRandomPayRecId());
								jPayRec.put("lastModifyUserId", "u_0");
								jPayRec.put("lastModifyTime", jPayInfo.optString("lastModifyTime"));
			                    if(!jPayRec.has("orderAliasCode")){
			                    	jPayRec.put("orderId", OrderUtil.getOrderId(jOrder));
			                    	jPayRec.put("orderAliasCode", OrderUtil.getOrderAliasCode(jOrder));
			                    }
								OrderUtil.setPayDetails(jPayRec, jPayDetails, "u_0");
								
								jPayRecs.put(jPayRec);
								totalPayMoneyAmount += payMoneyAmount;
	                        }
	                    }
                	}
                	catch(Exception e){
                		e.printStackTrace();
                	}
                }
            }
            //获取订单中的支付信息
            JSONArray jPaymentArray = jPackage.optJSONArray("payments");
            if (jPaymentArray != null && jPaymentArray.length() > 0) {
                int erpPaymentLength = jPaymentArray.length();
                JSONObject jERPPayment = null;
                JSONObject jShopPayment = null;
                long payMoneyAmount = 0;
                String payInterfaceId = null;
                String state = null;
                // Unlike payInfo, payments carry a state. State "1" becomes a received record with
                // pay details and adds to the paid total; anything else becomes an unpaid record
                // whose whole amount is due. Amounts are read as whole numbers. There is no
                // per-entry catch, so one failing entry ends the whole conversion.
                for (int i=0; i<erpPaymentLength; i++) {
                	jERPPayment = jPaymentArray.optJSONObject(i);
                    if (jERPPayment != null) {
                    	payInterfaceId = jERPPayment.optString("paymentType");
                    	payInterfaceId = InteractionHelper.changeERP2EMallByPayInterfaceId(payInterfaceId,merchantId);
                        jShopPayment = payInterfaceId2payment.get(payInterfaceId);
                        
                        if(jShopPayment != null){
							JSONObject jPayRec = new JSONObject();
	                        payMoneyAmount = jERPPayment.optLong("payMoneyAmount");
							OrderPriceUtil.setPriceLongValue(jPayRec, OrderPayPriceKey.moneyAmount, payMoneyAmount);
							state = jERPPayment.optString("state");
							
							if(state.equals("1")){//付款
								String tranSerialNo = "";
								
								JSONObject jPayDetails = new JSONObject();
								jPayDetails.put("paymentId", jShopPayment.optString("id"));
								jPayDetails.put("paymentName", jShopPayment.optString("paymentName"));
								jPayDetails.put("tranSerialNo", tranSerialNo);
								jPayDetails.put("remark", "ERP包裹确认已收款");
								jPayDetails.put("state", "1");
								jPayDetails.put("stateName", OrderHelper.getPayRecStateName("1"));
								jPayDetails.put("createTime", jERPPayment.optString("payTime"));
								jPayDetails.put("payTime", jERPPayment.optString("payTime"));
								OrderPriceUtil.setPriceLongValue(jPayDetails, OrderPayPriceKey.payMoneyAmount,payMoneyAmount);
								OrderPriceUtil.setPriceLongValue(jPayDetails,OrderPayPriceKey.moneyAmount, payMoneyAmount);
								
								OrderPriceUtil.setPriceLongValue(jPayRec, OrderPayPriceKey.payMoneyAmount, payMoneyAmount);
								OrderPriceUtil.setPriceLongValue(jPayRec, OrderPayPriceKey.needPayMoneyAmount, 0);
								jPayRec.put("tranSerialNo", tranSerialNo);
								jPayRec.put("remark", "ERP包裹确认已收款");
								jPayRec.put("state", "1");
								jPayRec.put("stateName", OrderHelper.getPayRecStateName("1"));
								OrderUtil.setPayDetails(jPayRec, jPayDetails, "u_0");
								
								totalPayMoneyAmount += payMoneyAmount;
							}
							else{
								OrderPriceUtil.setPriceLongValue(jPayRec, OrderPayPriceKey.payMoneyAmount, 0);
								OrderPriceUtil.setPriceLongValue(jPayRec, OrderPayPriceKey.needPayMoneyAmount, payMoneyAmount);
								jPayRec.put("state", "0");
								jPayRec.put("stateName", OrderHelper.getPayRecStateName("0"));
							}
                            jPayRec.put("paymentName", jShopPayment.optString("paymentName"));
                            jPayRec.put("paymentId", jShopPayment.optString("id"));
                            jPayRec.put("payRecId", getRandomPayRecId());
                            jPayRec.put("payInterfaceId", payInterfaceId);
							jPayRec.put("lastModifyUserId", "u_0");
							jPayRec.put("lastModifyTime", jERPPayment.optString("payTime"));
		                    if(!jPayRec.has("orderAliasCode")){
		                    	jPayRec.put("orderId", OrderUtil.getOrderId(jOrder));
		                    	jPayRec.put("orderAliasCode", OrderUtil.getOrderAliasCode(jOrder));
		                    }
                            
							jPayRecs.put(jPayRec);
                        }
                    }
                }
            }
            
            
            // Replaces the package's pay records with those built from both arrays, in
            // payInfo-then-payments order.
            OrderUtil.setPayRecArrayInfo(jPackage, jPayRecs);
            
            
            
            //设置订单json对象中的价格信息 begin
            JSONObject jPriceInfo = OrderUtil.getPriceInfo(jPackage);
            JSONObject jNewPriceInfo = new JSONObject();

            long totalOrderRealPrice = 0;
            // New totals are written only when the package already had price info. Otherwise
            // totalOrderRealPrice stays 0, and the payment status below is judged against 0. Only
            // totalDeliveryPrice is carried over from the ERP totals.
            if (jPriceInfo != null) {
            	OrderPriceUtil.setPriceLongValue(jNewPriceInfo, OrderPriceKey.totalProductPrice, totalItemPrice);
                OrderPriceUtil.setPriceLongValue(jNewPriceInfo, OrderPriceKey.totalOrderSavedPrice, 0);
                
                //设置配送费用
                long totalDeliveryPrice = jPriceInfo.optLong("totalDeliveryPrice");
                // With items 3000 and delivery 500 the real price is 3500; with 2000 paid, 1500 is
                // left due.
                OrderPriceUtil.setPriceLongValue(jNewPriceInfo, OrderPriceKey.totalDeliveryPrice, totalDeliveryPrice);
                
                //订单实付金额=商品总计+配送费用
                totalOrderRealPrice = totalItemPrice + totalDeliveryPrice;
                
                //设置订单实付金额
                OrderPriceUtil.setPriceLongValue(jNewPriceInfo, OrderPriceKey.totalOrderRealPrice,  totalOrderRealPrice);
                //设置订单已付金额
                OrderPriceUtil.setPriceLongValue(jNewPriceInfo, OrderPriceKey.totalOrderPayPrice, totalPayMoneyAmount);
                //设置订单待付金额
                OrderPriceUtil.setPriceLongValue(jNewPriceInfo, OrderPriceKey.totalOrderNeedPayPrice, totalOrderRealPrice-totalPayMoneyAmount );
                OrderUtil.setPriceInfo(jPackage, jNewPriceInfo);

            }

            //设置订单json对象中的价格信息 end


           //设置支付方式,如果是cbd，PayType=300，如果是货到付款，PayType=301
            String paymentType = jPackage.optString("paymentType");
            
            // Any paymentType other than CBD or COD is stored unchanged as payType, replacing what
            // was copied from the order.
            if(paymentType.equals("CBD")){
            	paymentType=  "300";
            }
            else if(paymentType.equals("COD")){
                paymentType=  "301";
            }
            jPackage.put("payType", paymentType);
            
		    
            
            //setState 
            JSONObject states = jPackage.optJSONObject("states");
		    // Existing package states are kept and extended; a package without states gets a new
		    // object.
		    if(states==null){
		    	states = new JSONObject();
		   	}

            
            
            //设置付款状态 begin
            JSONObject jPayState = new JSONObject();
            String paymentStatus = "pkc100";
            OrderState orderPayState = OrderUtil.getPayStateValue(OrderUtil.getStates(jOrder));
            String orderPayType = OrderUtil.getOrderPayType(jOrder);
            // The package counts as paid (pkc102) outright when the order's pay state is p201 and
            // its pay type is "300". Otherwise it does so when the state-"1" records cover the
            // real price: real 3500 with 3500 paid gives pkc102, and 3400 paid gives pkc100.
            if( orderPayState == OrderState.p201&& orderPayType.equals("300") ){
            	// 订单为在线支付且状态为p201时，直接标记为已付款
                paymentStatus = "pkc102";
            }else{
	            long totalOrderPaidPrice = getPackOrderTotalPaidPrice(jPackage);
	            if (totalOrderRealPrice <= totalOrderPaidPrice) {
                    paymentStatus = "pkc102";
	            }
                else{
                    paymentStatus = "pkc100";
                }
            }
            jPayState.put("state", paymentStatus);

            OrderUtil.setPKCollectState(states, jPayState, "u_0");
            
            //设置付款状态 end
            //设置配送状态 begin
            JSONObject jDeliveryState = new JSONObject();
            String deliveryState = "";

        	
        	
           	JSONObject jLogisticsFeedback = jPackage.optJSONObject("logisticsFeedback");
           	// The ERP delivery status is used only when feedback is present, non-empty and its
           	// logisticsImportType is not "1". Otherwise the package's stored delivery state and
           	// stock state decide. Status codes outside the listed ones are kept as given.
           	if(jLogisticsFeedback!=null && jLogisticsFeedback.length()!=0 &&
           			(jLogisticsFeedback==null || !"1".equals(jLogisticsFeedback.optString("logisticsImportType")))){
           		
	           	deliveryState = jLogisticsFeedback.optString("deliveryStatus");
	           	if(deliveryState.equals("0")){
	           		deliveryState = "pks103";
	           	}
	           	else if(deliveryState.equals("1")){
	           		deliveryState = "pks105";
	           	}
	           	else if(deliveryState.equals("2")){
	           		deliveryState = "pks106";
	           	}
	           	//系统设置退货状态时，需要同步改变发货单的状态
	           	else if(deliveryState.equals("3")){
	           		deliveryState = "pks104";
	           	}
	           	else if(deliveryState.equals("4")){
	           		deliveryState = "pks107";
	           	}
           	}
           	else{
	            // For the stored state, blank and "0" map to pks100, "1" to pks103 and "3" to
	            // pks104. Other values, including codes already in pks form, pass through.
	            JSONObject deliveryStateJson = states.optJSONObject("deliveryState");
	            if(null!=deliveryStateJson){
	            	deliveryState = deliveryStateJson.optString("state");
	            }
	            if (StringUtils.isBlank(deliveryState) ) {
	                deliveryState = "pks100";
	            } else if( deliveryState.equals("0")){
	            	deliveryState = "pks100";
	            } else if( deliveryState.equals("1")){
	            	deliveryState = "pks103";
	            } else if( deliveryState.equals("3")){
	            	deliveryState = "pks104";
	            }
	            
	           
	            // Unless the result is pks103, a stock state overrides it: "0" gives pks100, "1",
	            // "3" or "4" give pks101, and "2" gives pks102. Other stock values leave it alone.
	            // The override also replaces a pks104 result.
	            if(!deliveryState.equals("pks103")){
	                JSONObject jStockState = states.optJSONObject("stockState");
	                if (jStockState != null) {
	                    String stockState = jStockState.optString("state");
	                    if (stockState.equals("0")) {
	                        deliveryState = "pks100";
	
	                    } else if (stockState.equals("1") || stockState.equals("4") || stockState.equals("3")) {
	                        deliveryState = "pks101";
	
	                    } else if (stockState.equals("2")) {
	                        deliveryState = "pks102";
	
	                    } 
	                }            	
	            }
            }
            jDeliveryState.put("state", deliveryState);
            
            String confirmDate = jPackage.optString("confirmDate");
            // confirmDate is stamped as the modification time of the pks103 entry, and finishTime
            // of the pks105 entry, only when that is the resulting state.
            if(StringUtils.isNotBlank(confirmDate) && deliveryState.equalsIgnoreCase("pks103")){
            
                JSONObject stateJson = new JSONObject();
                stateJson.put("lastModifyUserId", "u_0");
                stateJson.put("lastModifyTime", confirmDate);
                jDeliveryState.put(deliveryState, stateJson);
                
            }
            String finishDate = jPackage.optString("finishTime");
	        if(StringUtils.isNotBlank(finishDate) && deliveryState.equalsIgnoreCase("pks105")){
	            
	            JSONObject stateJson = new JSONObject();
	            stateJson.put("lastModifyUserId", "u_0");
	            stateJson.put("lastModifyTime", finishDate);
	            jDeliveryState.put(deliveryState, stateJson);
	            
	        }
           
            OrderUtil.setPKShipState(states, jDeliveryState, "u_0");

            //审核状态
            
            JSONObject jProcessState = new JSONObject();
            String pkProcessState = null;
            pkProcessState = jPackage.optString("packageProcessState");
            // Depends on deliveryState and paymentStatus from the steps above, so those must run
            // first. Blank becomes pkp100 and "0" pkp111. "1" becomes pkp110 only with pks105 and
            // pkc102, else pkp101. Other values pass through.
            if (StringUtils.isBlank(pkProcessState)) {
            	pkProcessState ="pkp100";
            } 
            else if( pkProcessState.equals("0")){
            	pkProcessState = "pkp111";
            }
            else if( pkProcessState.equals("1")){
            	if(deliveryState.equalsIgnoreCase("pks105")&&paymentStatus.equals("pkc102")){
            		pkProcessState ="pkp110";
            	}
            	else{
                    pkProcessState ="pkp101";
            	}
            } 
            jProcessState.put("state", pkProcessState);
            OrderUtil.setPKProcessState(states, jProcessState, "u_0");
            //退货状态
            try{
	            String pkRefundState = jPackage.optString("refundStatus");
	            // "0" and any value not listed below, including a missing one, end up as pkr100.
	            if ("0".equals(pkRefundState)){
	                pkRefundState = "pkr100";
	            }
	            else if ("1".equals(pkRefundState)){
	                pkRefundState = "pkr103";
	            }
	            else if ("-1".equals(pkRefundState)){
	                pkRefundState = "pkr102";
	            }
	            else if ("2".equals(pkRefundState)){
	                pkRefundState = "pkr101";
	            }
	            else{
	                pkRefundState = "pkr100";
	            }
	        	JSONObject jRefundState = new JSONObject();
	        	jRefundState.put("state", pkRefundState);
	            OrderUtil.setPKRefundState(states, jRefundState, "u_0");
            
            }
            catch(Exception e){
            	e.printStackTrace();
            }
           // states is written back last, so an exception earlier in the method leaves the package
           // without its new states.
           jPackage.put("states", states);

        }catch (Exception e){
            e.printStackTrace();
        }


    }


    public long getPackOrderTotalPaidPrice(JSONObject jPackOrder) throws Exception {
        // Sums payMoneyAmount of records in state "1" only: records of 2000 received and 1500
        // unpaid give 2000. A null or empty package, or one without pay records, gives 0.
        long totalPaidPrice = 0;


        if(jPackOrder == null || jPackOrder.length() == 0){
            return totalPaidPrice;
        }
        JSONArray jPayRecArray = OrderUtil.getPayRecArrayInfo(jPackOrder);
        if(jPayRecArray == null || jPayRecArray.length() == 0){
            return totalPaidPrice;
        }

        int length = jPayRecArray.length();
        JSONObject jPayRec = null;
        for(int i=0; i<length; i++){
            jPayRec = jPayRecArray.optJSONObject(i);
            if(jPayRec != null){
                if(jPayRec.optString("state").equals("1")){
                    totalPaidPrice += OrderPriceUtil.getPriceLongValue(jPayRec, OrderPayPriceKey.payMoneyAmount);
                }
            }
        }
        return totalPaidPrice;
    }


     public String getBigDecimal(String value){
        // Turns a whole-unit amount string into a two-decimal string by dividing by 100, then
        // rounding with mode 4 (ROUND_HALF_UP): "12345" gives "123.45" and "5" gives "0.05". Blank
        // input returns null. Unparsable input also returns null, after the error is printed.
        try{
            if(StringUtils.isBlank(value)){
                return null;
            }
            return  new BigDecimal(value).divide(new BigDecimal(100)).setScale(2,4).toString();
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }


    public JSONObject getPayRec(String payInterfaceId,JSONObject jOrder , String stateInfo){
        // Returns the first record in array order whose payInterfaceId equals the argument and,
        // when stateInfo is non-null, whose state equals it; a null stateInfo matches any state.
        // No match, or any exception such as a null payInterfaceId, gives null.
        try{
            JSONArray jaPayRecs = OrderUtil.getPayRecArrayInfo(jOrder);

            if(jaPayRecs!=null){
                JSONObject jPayRec = null;
                String orderPayInterfaceId =null;
                String state = null;
                for(int i=0; i<jaPayRecs.length(); i++){
                    jPayRec = jaPayRecs.optJSONObject(i);
                    if(jPayRec!=null){
                        if(stateInfo!=null){
                            state = jPayRec.optString("state");
                            if(!state.equals(stateInfo)){
                                continue;
                            }
                        }
                        orderPayInterfaceId = jPayRec.optString("payInterfaceId");
                        if(payInterfaceId.equals(orderPayInterfaceId)){
                            return jPayRec;
                        }
                    }
                }
            }
            return null;
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }

    public void updateOrderPayRecsState(JSONObject jOrder, JSONObject jPackage) throws Exception {
        // Passes every pay record of the order, then of the package, through updatePayInfoState,
        // but only for non-"300" orders whose process state is p112. Each call saves the object it
        // was given. Each record has its own catch, so one failing record does not stop the rest.
        // Missing states or processState leave everything untouched.
        try{
            //如果订单是在线支付的，则不同步
            String strPayType = jOrder.optString("payType");
            if("300".equals(strPayType)){
            	return;
            }
            
            JSONObject jState = jOrder.optJSONObject("states");
            if(jState!=null){
                JSONObject jProcessState = jState.optJSONObject("processState");
                if(jProcessState!=null){
                    String processState = jProcessState.optString("state");
                    if("p112".equals(processState)){
                        JSONArray arrayOrderPayRecs = OrderUtil.getPayRecArrayInfo(jOrder);
                        if(arrayOrderPayRecs!=null){

		                    for(int i=0; i< arrayOrderPayRecs.length();i++){
		                        try{
		                            JSONObject jPayInfo = arrayOrderPayRecs.optJSONObject(i);
		                            updatePayInfoState(jOrder,jPayInfo);

		                        }catch (Exception e){
		                            e.printStackTrace();
		                        }
		                    }
                        }

                        JSONArray arrayPackagePayRecs = OrderUtil.getPayRecArrayInfo(jPackage);
                        if(arrayPackagePayRecs!=null){
	                    	for(int i=0; i< arrayPackagePayRecs.length();i++){
		                        try{
		                            JSONObject jPayInfo = arrayPackagePayRecs.optJSONObject(i);
		                            updatePayInfoState(jPackage,jPayInfo);
		
		                        }catch (Exception e){
		                            e.printStackTrace();
		                        }
		                    }
                        }
                    }
                }
            }


        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    public Map<String,JSONObject> getMerPayInterfaceId2Payment(String merId) throws Exception {
        List<JSONObject> paymentList = IsoneModulesEngine.merchantPaymentService.getMerchantPayments(merId);
        // Later payments with the same payInterfaceId replace earlier ones, and null entries are
        // skipped. A payment without the field is keyed by the empty string, since optString gives
        // "" for a missing key.
        Map<String, JSONObject> payInterfaceId2payment = new ConcurrentHashMapExt<String, JSONObject>();
        JSONObject jPayment = null;
        String payInterfaceId = null;
        for(int i=0, len=paymentList.size(); i<len; i++){
            jPayment = paymentList.get(i);
            if(jPayment==null){
                continue;
            }
            payInterfaceId= jPayment.optString("payInterfaceId");
            payInterfaceId2payment.put(payInterfaceId, jPayment);
        }
        return payInterfaceId2payment;
    }

    public void updatePayInfoState(JSONObject jOrder , JSONObject jPayInfo) throws Exception {
       // Marks one pay record as received using decimal amount strings scaled by 100. It
       // recomputes the order's paid and due totals when the record was not already received, then
       // saves the order, writes an order log with before and after summaries and runs automatic
       // state handling. Any failure is printed, and the steps after it do not run.
       try{

        //1已收款  2已申请退款  3已退款
        String state = "1";
        
        //need money
        String paymentId = jPayInfo.optString("paymentId");
        
        
        String sMoneyAmount = jPayInfo.optString("fMoneyAmount");
        String sPayMoneyAmount = jPayInfo.optString("fPayMoneyAmount");
        String remarks = "erp exchange";

        BigDecimal bdMoneyAmount = new BigDecimal(sMoneyAmount);
        bdMoneyAmount = bdMoneyAmount.multiply(new BigDecimal(100));
        // The amount is multiplied by 100 and rounded half-even: "12.34" gives 1234, "12.345"
        // gives 1234 and "12.355" gives 1236. A blank value throws, and the outer catch ends the
        // update with nothing saved.
        long moneyAmount = bdMoneyAmount.setScale(0, BigDecimal.ROUND_HALF_EVEN).longValue();

        String oldState = jPayInfo.optString("state");
        // The old state and paid amount are captured before the record changes; they decide below
        // whether the order totals move, and by how much.
        long oldPayMoneyAmount = OrderPriceUtil.getPriceLongValue(jPayInfo, OrderPayPriceKey.payMoneyAmount);

        // The log entry names u_0 as the acting user, with its real name and the current time in
        // milliseconds as a string.
        JSONObject jUpdateLog = new JSONObject();
        //操作信息
        String ip = "203.0.113.10";
        jUpdateLog.put("ip", ip);
        JSONObject jUser = IsoneModulesEngine.userService.getUser("u_0");
        String realName = UserUtil.getRealName(jUser);
        jUpdateLog.put("userId", "u_0");
        jUpdateLog.put("realName", realName);
        jUpdateLog.put("time", String.valueOf(System.currentTimeMillis()));



        
        //旧值
        StringBuffer payRecInfo = new StringBuffer();
        String payRecState = jPayInfo.optString("state");
        payRecState = OrderHelper.getPayRecStateName(payRecState);
        
        if(jPayInfo != null){
            payRecInfo.append("支付方式：").append(jPayInfo.optString("paymentName")).append("<BR/>");
            payRecInfo.append("支付状态：").append(payRecState).append("<BR/>");
            payRecInfo.append("需付金额：").append(jPayInfo.optString("fMoneyAmount")).append("<BR/>");
            payRecInfo.append("已付金额：").append(jPayInfo.optString("fPayMoneyAmount")).append("<BR/>");
            payRecInfo.append("待付金额：").append(jPayInfo.optString("fNeedPayMoneyAmount")).append("<BR/>");
	        jUpdateLog.put("payRecInfo_old", jPayInfo);
        }
        
        // The payment name and interface are refreshed only when the merchant payment still
        // exists; otherwise the record keeps its old ones.
        JSONObject payment = IsoneModulesEngine.merchantPaymentService.getMerchantPayment(paymentId);
        if (payment != null && payment.length() > 0) {
        	jPayInfo.put("paymentId", paymentId);
        	jPayInfo.put("paymentName", payment.optString("paymentName"));
        	jPayInfo.put("payInterfaceId", payment.optString("payInterfaceId"));
        }
        //不管是否支付 money都是用更新的表单的值
        OrderPriceUtil.setPriceLongValue(jPayInfo, OrderPayPriceKey.moneyAmount, moneyAmount);
        

        // Only the exact strings "0" and "0.00" count as nothing paid, which makes the paid amount
        // equal the full amount. "0.0" takes the other branch and gives paid 0, with the full
        // amount due.
        if("0.00".equals(sPayMoneyAmount) || "0".equals(sPayMoneyAmount)){
        	if(state.equals("1")){
        		//如果指定的置为收款而实际付款金额又为0的话，就更新成和金额一样
        		OrderPriceUtil.setPriceLongValue(jPayInfo, OrderPayPriceKey.payMoneyAmount, moneyAmount);
        		OrderPriceUtil.setPriceLongValue(jPayInfo, OrderPayPriceKey.needPayMoneyAmount, 0);
        	}
        }else{

            BigDecimal bdPayMoneyAmount = new BigDecimal(sPayMoneyAmount);
            bdPayMoneyAmount = bdPayMoneyAmount.multiply(new BigDecimal(100));
            long payMoneyAmount = bdPayMoneyAmount.setScale(0, BigDecimal.ROUND_HALF_EVEN).longValue();
            
            long needPayMoneyAmount = moneyAmount - payMoneyAmount;
            if (needPayMoneyAmount < 0) {
                System.out.println("negativeErr");
                // Returns after printing once the paid amount exceeds the full amount. By then the
                // record already carries the new money amount and payment fields, but the order is
                // neither saved nor logged.
                return;
            }

            OrderPriceUtil.setPriceLongValue(jPayInfo, OrderPayPriceKey.payMoneyAmount, payMoneyAmount);
            OrderPriceUtil.setPriceLongValue(jPayInfo, OrderPayPriceKey.needPayMoneyAmount, needPayMoneyAmount);
        }

        jPayInfo.put("remarks", remarks);
        jPayInfo.put("state", state);
        jPayInfo.put("stateName", OrderHelper.getPayRecStateName(state));


        //重新计算订单价格信息begin
        String newState = jPayInfo.optString("state");
        // state is always "1" here, so the totals are recomputed only when the record was not
        // already "1". Only an increase in paid amount moves money from due to paid. Old paid 0
        // and new 5000 on totals of due 5000 and paid 0 give due 0 and paid 5000; a decrease
        // leaves both totals unchanged.
        boolean doOrderPriceCalculate =  Boolean.TRUE;
        if(newState.equals("0")){
            doOrderPriceCalculate = Boolean.FALSE;
        }else if(oldState.equals(newState) && (newState.equals("3") || newState.equals("1"))){
            doOrderPriceCalculate = Boolean.FALSE;
        }

        if(doOrderPriceCalculate){
            long newPayMoneyAmount = OrderPriceUtil.getPriceLongValue(jPayInfo, OrderPayPriceKey.payMoneyAmount);
            JSONObject jPriceInfo = OrderUtil.getPriceInfo(jOrder);
            long totalOrderPayPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderPayPrice);
            long totalOrderNeedPayPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderNeedPayPrice);
            if(newState.equals("3")){//退款
                totalOrderNeedPayPrice += newPayMoneyAmount;
                totalOrderPayPrice -=  newPayMoneyAmount;
                if(totalOrderPayPrice<0){
                    System.out.print("payNegative");
                    return ;
                }
            }else{
                long curTimePayMoneyAmount = newPayMoneyAmount - oldPayMoneyAmount;//本次实付款相对原来来说，新增了多少款的
                if(curTimePayMoneyAmount>0){
                    totalOrderNeedPayPrice -= curTimePayMoneyAmount;
                    totalOrderPayPrice += curTimePayMoneyAmount;                    
                }
            }
            OrderPriceUtil.setPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderNeedPayPrice, totalOrderNeedPayPrice);
            OrderPriceUtil.setPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderPayPrice, totalOrderPayPrice);
        }
        //重新计算订单价格信息end
        
        OrderHelper.redoOrderPayType(jOrder);
        // redoOrderPayType runs before the update so the saved order carries its result. The log
        // and automatic state handling follow the save.
        IsoneOrderEngine.orderService.updateOrder(jOrder.optString("id"), jOrder, "u_0");

        //新值
        StringBuffer newPayRecInfo = new StringBuffer();
        // The after-summary reads the same display fields in the same order as the before-summary,
        // so the log pairs them line by line.
        String newPayRecState = jPayInfo.optString("state");
        newPayRecState = OrderHelper.getPayRecStateName(newPayRecState);
        
        if(jPayInfo != null){
            newPayRecInfo.append("支付方式：").append(jPayInfo.optString("paymentName")).append("<BR/>");
            newPayRecInfo.append("支付状态：").append(newPayRecState).append("<BR/>");
            newPayRecInfo.append("需付金额：").append(jPayInfo.optString("fMoneyAmount")).append("<BR/>");
            newPayRecInfo.append("已付金额：").append(jPayInfo.optString("fPayMoneyAmount")).append("<BR/>");
            newPayRecInfo.append("待付金额：").append(jPayInfo.optString("fNeedPayMoneyAmount")).append("<BR/>");
        }

        
        //扩展内容
        StringBuffer deleteRemarks = new StringBuffer();
        deleteRemarks.append("后台修改支付信息").append("<BR/>");
        deleteRemarks.append("备注：").append(remarks);
        
        //写操作日志
        jUpdateLog.put("oldValue", payRecInfo.toString());
        jUpdateLog.put("newValue", newPayRecInfo.toString());

        jUpdateLog.put("description", deleteRemarks.toString());
		jUpdateLog.put("payRecInfo_new", jPayInfo);
		
        //addLog
        IsoneOrderEngine.orderLogService.addLog(jOrder.optString("id"), OrderLogType.OLT105, jUpdateLog);
        // Automatic state handling runs last, after the log, with the given text as its reason.
        OrderStateAutoDealHelper.doOrderStateAutoDeal(null, jOrder, "u_0", "对接修改支付信息");
       }
    catch(Exception e){
        e.printStackTrace();
    }
    }


	public String getFlexObjectName(String packageId) throws Exception{
		// Strips everything up to and including the first underscore, or the first hyphen when
		// there is none, then prefixes o_pack_. "erp_88_1" gives "o_pack_88_1", "pk-77" gives
		// "o_pack_77", and "123" gives "o_pack_123". An id containing o_pack_ anywhere is returned
		// unchanged.
		if(packageId.indexOf("o_pack_")>=0){
			return packageId;
		}
		int bIndex = packageId.indexOf("_");
		if(bIndex<0)
			bIndex = packageId.indexOf("-");
		packageId = packageId.substring(bIndex+1, packageId.length());
		return "o_pack_" + packageId;
	}
	
	
    public boolean cancelPackage(String aliasCode, String merchantId, String cancelType, JSONObject jOrderUpdateContent) throws Exception {


        // Posts aliasCode, acId, cancelType and the update content as JSON text (empty when null)
        // to the merchant's erpUrlPackageCancel. Returns true only when the response's success
        // field is the string "true"; a rejection is logged as po_cancel. Missing configuration,
        // network errors and unparsable responses all return false.
        if (StringUtils.isBlank(aliasCode) ||StringUtils.isBlank(merchantId)||StringUtils.isBlank(cancelType)){
            return false;
        }
        
        try{

            boolean isErp = InteractionSysArgumentUtils.getWorkWithERP(merchantId);

            //判断该商户是否是对接erp，如果不是对接erp则返回
            if(!isErp){
                System.out.print("系统参数isErp的值为false");
                return false;
            }

            //system argument key
            String sysArgumentKey = "erpUrlPackageCancel";

            //获取系统参数，如果获取不了，说明没有配置
            String url = InteractionSysArgumentUtils.getERPUrl(merchantId, sysArgumentKey);
            if (StringUtils.isBlank(url)) {
                System.out.print("系统参数erpUrlPackageCancel的值没有设置");
                return false;
            }

            String acId = InteractionSysArgumentUtils.getERPAcId(merchantId);
            if (StringUtils.isBlank(acId)) {
                System.out.print("商家 " + merchantId + " 的acId 参数没有设置。");
                return false;
            }


            List<NameValuePair> params = new ArrayList<NameValuePair>();

            NameValuePair pair = new NameValuePair();
            pair.setName("aliasCode");
            pair.setValue(aliasCode);
            params.add( pair);

            NameValuePair pair1 = new NameValuePair();
            pair1.setName("acId");
            pair1.setValue(acId);
            params.add( pair1);

            NameValuePair pair2 = new NameValuePair();
            pair2.setName("cancelType");
            pair2.setValue(cancelType);
            params.add( pair2);

            NameValuePair pair3 = new NameValuePair();
            pair3.setName("orderUpdateContent");
            pair3.setValue(null==jOrderUpdateContent?"":jOrderUpdateContent.toString());
            params.add( pair3);
            

            UTF8PostMethod post = new UTF8PostMethod(url);
            NameValuePair[] emptyArray = new NameValuePair[0];
            post.setRequestHeader("CONTENT-TYPE","application/x-www-form-urlencoded;character=utf-8");
            post.setRequestBody(params.toArray(emptyArray));
            HttpClient client = new HttpClient() ;
            // The 5000 ms limit covers opening the connection; no read limit is set here.
            client.getHttpConnectionManager().getParams().setConnectionTimeout(5000);
            String strResponse;
            try{
                client.executeMethod(post);
                strResponse = post.getResponseBodyAsString();
            }finally{
                // The connection is released in finally, after the body has been read into a
                // string, so it is freed even when the request throws.
                post.releaseConnection();
            }
            JSONObject jResult = new JSONObject(strResponse);

            // getString throws when success or error is missing; the outer catch prints it and the
            // method returns false.
            if(jResult.getString("success").equals("true")){
                return true;
            }
            else{
                //写一下日志
            	
                String error = (jResult.getString("error") + ", 订单号：" + aliasCode);

                System.out.println( error);

                JSONObject content = IsoneInteractionEngine.interactionService.getInteractionLogContent("0", InteractionObjectType.packOrderType.name(),
                        InteractionLogType.packageOrder.name(), InteractionLogAction.po_cancel.name(),
                        DateUtil.getNowTime(), jResult.toString(), aliasCode, "0", "系统", "");
                IsoneInteractionEngine.interactionService.addInteractionLog("interactionLog", IsoneInteractionEngine.interactionService.getSubListName("interactionLog", "yyyyMMdd"), content.toString());

            }
        }
        catch(Exception e){
            e.printStackTrace();
        }

        return false;


    }

    public boolean cancelPackage(String aliasCode, String merchantId, String cancelType) throws Exception {


        // Sends the same request as the four-argument overload, minus orderUpdateContent. A
        // missing acId returns false without a message, parsing has its own catch, and a rejection
        // goes to saveExchangePackageDataErrorLog instead of the interaction log.
        if (StringUtils.isBlank(aliasCode) ||StringUtils.isBlank(merchantId)||StringUtils.isBlank(cancelType)){
            return false;
        }
        
        try{

            boolean isErp = InteractionSysArgumentUtils.getWorkWithERP(merchantId);

            //判断该商户是否是对接erp，如果不是对接erp则返回
            if(!isErp){
                System.out.print("系统参数isErp的值为false");
                return false;
            }

            //system argument key
            String sysArgumentKey = "erpUrlPackageCancel";

            //获取系统参数，如果获取不了，说明没有配置
            String url = InteractionSysArgumentUtils.getERPUrl(merchantId, sysArgumentKey);
            if (StringUtils.isBlank(url)) {
                System.out.print("系统参数erpUrlPackageCancel的值没有设置");
                return false;
            }

            String acId = InteractionSysArgumentUtils.getERPAcId(merchantId);
            if (StringUtils.isBlank(acId)) {
                return false;
            }


            List<NameValuePair> params = new ArrayList<NameValuePair>();

            NameValuePair pair = new NameValuePair();
            pair.setName("aliasCode");
            pair.setValue(aliasCode);
            params.add( pair);

            NameValuePair pair1 = new NameValuePair();
            pair1.setName("acId");
            pair1.setValue(acId);
            params.add( pair1);

            NameValuePair pair2 = new NameValuePair();
            pair2.setName("cancelType");
            pair2.setValue(cancelType);
            params.add( pair2);

            UTF8PostMethod post = new UTF8PostMethod(url);
            NameValuePair[] emptyArray = new NameValuePair[0];
            post.setRequestHeader("CONTENT-TYPE","application/x-www-form-urlencoded;character=utf-8");
            post.setRequestBody(params.toArray(emptyArray));
            HttpClient client = new HttpClient() ;
            client.getHttpConnectionManager().getParams().setConnectionTimeout(5000);
            String strResponse;
            try{
                client.executeMethod(post);
                strResponse = post.getResponseBodyAsString();
            }finally{
                post.releaseConnection();
            }

            try{
                JSONObject jResult = new JSONObject(strResponse);
                if(jResult.getString("success").equals("true")){
                    return true;
                }
                else{
                    //写一下日志
	            	
	                String error = (jResult.getString("error") + ", 订单号：" + aliasCode);
	                saveExchangePackageDataErrorLog(error);
                }

            }
            catch (Exception e){
                e.printStackTrace();
            }

        }
        catch(Exception e){
            e.printStackTrace();
        }

        return false;


    }


    public boolean modifyPackageInfo(String aliasCode, String merchantId, String cancelType, JSONObject jOrderUpdateContent) throws Exception {


        // Same request shape as the four-argument cancelPackage, cancelType parameter included,
        // but posted to erpUrlUpdatePackage, with rejections logged as po_update.
        if (StringUtils.isBlank(aliasCode) ||StringUtils.isBlank(merchantId)||StringUtils.isBlank(cancelType)){
            return false;
        }
        
        try{

            boolean isErp = InteractionSysArgumentUtils.getWorkWithERP(merchantId);

            //判断该商户是否是对接erp，如果不是对接erp则返回
            if(!isErp){
                System.out.print("系统参数isErp的值为false");
                return false;
            }

            //system argument key
            String sysArgumentKey = "erpUrlUpdatePackage";

            //获取系统参数，如果获取不了，说明没有配置
            String url = InteractionSysArgumentUtils.getERPUrl(merchantId, sysArgumentKey);
            if (StringUtils.isBlank(url)) {
                System.out.print("系统参数erpUrlUpdatePackage的值没有设置");
                return false;
            }

            String acId = InteractionSysArgumentUtils.getERPAcId(merchantId);
            if (StringUtils.isBlank(acId)) {
                System.out.print("商家 " + merchantId + " 的acId 参数没有设置。");
                return false;
            }


            List<NameValuePair> params = new ArrayList<NameValuePair>();

            NameValuePair pair = new NameValuePair();
            pair.setName("aliasCode");
            pair.setValue(aliasCode);
            params.add( pair);

            NameValuePair pair1 = new NameValuePair();
            pair1.setName("acId");
            pair1.setValue(acId);
            params.add( pair1);

            NameValuePair pair2 = new NameValuePair();
            pair2.setName("cancelType");
            pair2.setValue(cancelType);
            params.add( pair2);

            NameValuePair pair3 = new NameValuePair();
            pair3.setName("orderUpdateContent");
            pair3.setValue(null==jOrderUpdateContent?"":jOrderUpdateContent.toString());

            params.add( pair3);

            UTF8PostMethod post = new UTF8PostMethod(url);
            NameValuePair[] emptyArray = new NameValuePair[0];
            post.setRequestHeader("CONTENT-TYPE","application/x-www-form-urlencoded;character=utf-8");
            post.setRequestBody(params.toArray(emptyArray));
            HttpClient client = new HttpClient() ;
            client.getHttpConnectionManager().getParams().setConnectionTimeout(5000);
            String strResponse;
            try{
                client.executeMethod(post);
                strResponse = post.getResponseBodyAsString();
            }finally{
                post.releaseConnection();
            }
            JSONObject jResult = new JSONObject(strResponse);

            if(jResult.getString("success").equals("true")){
                return true;
            }
            else{
                //写一下日志
            	
                String error = (jResult.getString("error") + ", 订单号：" + aliasCode);

                System.out.println( error);

                JSONObject content = IsoneInteractionEngine.interactionService.getInteractionLogContent("0", InteractionObjectType.packOrderType.name(),
                        InteractionLogType.packageOrder.name(), InteractionLogAction.po_update.name(),
                        DateUtil.getNowTime(), jResult.toString(), aliasCode, "0", "系统", "");
                IsoneInteractionEngine.interactionService.addInteractionLog("interactionLog", IsoneInteractionEngine.interactionService.getSubListName("interactionLog", "yyyyMMdd"), content.toString());

            }
        }
        catch(Exception e){
            e.printStackTrace();
        }

        return false;

    }

    public boolean checkPackageCancel(String aliasCode, String merchantId) throws Exception {


        // The answer is inverted relative to the other calls: success "true" returns false, while
        // a rejection is logged as po_check_cancel and returns true. Configuration gaps, request
        // failures and unparsable responses also return false, the same as success.
        if (StringUtils.isBlank(aliasCode) || StringUtils.isBlank(merchantId)){
            return false;
        }
        
        try{

            boolean isErp = InteractionSysArgumentUtils.getWorkWithERP(merchantId);

            //判断该商户是否是对接erp，如果不是对接erp则返回
            if(!isErp){
                System.out.print("系统参数isErp的值为false");
                return false;
            }

            //system argument key
            String sysArgumentKey = "erpUrlCheckPackageCancel";

            //获取系统参数，如果获取不了，说明没有配置
            String url = InteractionSysArgumentUtils.getERPUrl(merchantId, sysArgumentKey);
            if (StringUtils.isBlank(url)) {
                System.out.print("系统参数erpUrlCheckPackageCancel的值没有设置");
                return false;
            }

            String acId = InteractionSysArgumentUtils.getERPAcId(merchantId);
            if (StringUtils.isBlank(acId)) {
                return false;
            }


            List<NameValuePair> params = new ArrayList<NameValuePair>();

            NameValuePair pair = new NameValuePair();
            pair.setName("aliasCode");
            pair.setValue(aliasCode);
            params.add( pair);

            NameValuePair pair1 = new NameValuePair();
            pair1.setName("acId");
            pair1.setValue(acId);
            params.add( pair1);


            UTF8PostMethod post = new UTF8PostMethod(url);
            NameValuePair[] emptyArray = new NameValuePair[0];
            post.setRequestHeader("CONTENT-TYPE","application/x-www-form-urlencoded;character=utf-8");
            post.setRequestBody(params.toArray(emptyArray));
            HttpClient client = new HttpClient() ;
            client.getHttpConnectionManager().getParams().setConnectionTimeout(5000);
            String strResponse;
            try{
                client.executeMethod(post);
                strResponse = post.getResponseBodyAsString();
            }finally{
                post.releaseConnection();
            }

            try{
                JSONObject jResult = new JSONObject(strResponse);

                if(jResult.getString("success").equals("true")){
                    return false;
                }
                else{
                    //写一下日志
                	
                    String error = (jResult.getString("error") + ", 订单号：" + aliasCode);

                    System.out.println( error);

                    JSONObject content = IsoneInteractionEngine.interactionService.getInteractionLogContent("0", InteractionObjectType.packOrderType.name(),
                            InteractionLogType.packageOrder.name(), InteractionLogAction.po_check_cancel.name(),
                            DateUtil.getNowTime(), jResult.toString(), aliasCode, "0", "系统", "");
                    IsoneInteractionEngine.interactionService.addInteractionLog("interactionLog", IsoneInteractionEngine.interactionService.getSubListName("interactionLog", "yyyyMMdd"), content.toString());
                    return true;
                }

            }
            catch (Exception e){
                e.printStackTrace();
            }

        }
        catch(Exception e){
            e.printStackTrace();
        }

        return false;


    }

    public boolean checkOrderPackageIsExist(String aliasCode, String merchantId) throws Exception {


        // Returns true only when the ERP answers success "true" at erpUrlCheckOrderPackageIsExist.
        // A rejection is logged as po_check_exists and returns false, like every failure, so false
        // does not tell a missing package from an unreachable ERP.
        if (StringUtils.isBlank(aliasCode) || StringUtils.isBlank(merchantId)){
            return false;
        }
       
        try{

            boolean isErp = InteractionSysArgumentUtils.getWorkWithERP(merchantId);

            //判断该商户是否是对接erp，如果不是对接erp则返回
            if(!isErp){
                System.out.print("系统参数isErp的值为false");
                return false;
            }

            //system argument key
            String sysArgumentKey = "erpUrlCheckOrderPackageIsExist";

            //获取系统参数，如果获取不了，说明没有配置
            String url = InteractionSysArgumentUtils.getERPUrl(merchantId, sysArgumentKey);
            if (StringUtils.isBlank(url)) {
                System.out.print("系统参数erpUrlCheckOrderPackageIsExist的值没有设置");
                return false;
            }

            String acId = InteractionSysArgumentUtils.getERPAcId(merchantId);
            if (StringUtils.isBlank(acId)) {
                System.out.print("商家 " + merchantId + " 的acId 参数没有设置。");
                return false;
            }


            List<NameValuePair> params = new ArrayList<NameValuePair>();

            NameValuePair pair = new NameValuePair();
            pair.setName("aliasCode");
            pair.setValue(aliasCode);
            params.add( pair);

            NameValuePair pair1 = new NameValuePair();
            pair1.setName("acId");
            pair1.setValue(acId);
            params.add( pair1);


            UTF8PostMethod post = new UTF8PostMethod(url);
            NameValuePair[] emptyArray = new NameValuePair[0];
            post.setRequestHeader("CONTENT-TYPE","application/x-www-form-urlencoded;character=utf-8");
            post.setRequestBody(params.toArray(emptyArray));
            HttpClient client = new HttpClient() ;
            client.getHttpConnectionManager().getParams().setConnectionTimeout(5000);
            String strResponse;
            try{
                client.executeMethod(post);
                strResponse = post.getResponseBodyAsString();
            }finally{
                post.releaseConnection();
            }

            try{
                JSONObject jResult = new JSONObject(strResponse);

                if(jResult.getString("success").equals("true")){
                    return true;
                }
                else{
                    //写一下日志
                	
                    String error = (jResult.getString("error") + ", 订单号：" + aliasCode);

                    System.out.println( error);

                    JSONObject content = IsoneInteractionEngine.interactionService.getInteractionLogContent("0", InteractionObjectType.packOrderType.name(),
                            InteractionLogType.packageOrder.name(), InteractionLogAction.po_check_exists.name(),
                            DateUtil.getNowTime(), jResult.toString(), aliasCode, "0", "系统", "");
                    IsoneInteractionEngine.interactionService.addInteractionLog("interactionLog", IsoneInteractionEngine.interactionService.getSubListName("interactionLog", "yyyyMMdd"), content.toString());
                    return false;
                }

            }
            catch (Exception e){
                e.printStackTrace();
            }

        }
        catch(Exception e){
            e.printStackTrace();
        }

        return false;


    }

    public void saveExchangePackageDataErrorLog(String error) throws Exception {
        try{

            // The id is generated first; a sorted-list entry keyed by the current time in
            // milliseconds then points to it, and the error text is stored under that id. Failures
            // are printed and not rethrown.
            String id = getExchangePackageDataErrorId();
            ISortList list = pigeon.getListFactory().getList("exchangePackageDataErrorLog", true);
            SortListObject sort = new SortListObject();
            sort.setKey(String.valueOf(System.currentTimeMillis()));
            sort.setObjid(id);
            list.add(sort);
            pigeon.getFlexObjectFactory().saveContent(id, error);
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    private String getExchangePackageDataErrorId() throws Exception {
        // The id is the exchangePackageDataError_ prefix plus the next value of the generator
        // sequence of the same name.
        return "exchangePackageDataError_" + pigeon.getIdGenerator().getId("exchangePackageDataError");
    }


	public String getContent(String name) throws Exception {
		// A blank name returns null without touching storage.
		if (StringUtils.isNotBlank(name)) {
			return pigeon.getFlexObjectFactory().getContent(name);
		}
		return null;
	}
    /**
     * Orders pay records by ascending moneyAmount for the unpaid rebalancing in
     * setOrderPayRecByPackOrder.
     */
    private class PayRecComparator implements Comparator<JSONObject> {
    	private long getMoneyAmount(JSONObject jPayRec){
    		long moneyAmount = 0;
    		// A record whose amount cannot be read is printed and sorts as 0, ahead of every
    		// positive amount.
    		try{
    			moneyAmount = OrderPriceUtil.getPriceLongValue(jPayRec, OrderPayPriceKey.moneyAmount);
    		}
    		catch(Exception ex){
    			ex.printStackTrace();
    		}
    		return moneyAmount;
    	}
        @Override
        public int compare(JSONObject o1, JSONObject o2){
        	long l1 = getMoneyAmount(o1);
        	long l2 = getMoneyAmount(o2);
            // Explicit comparisons are used instead of subtracting two longs into an int result,
            // which could overflow for large amounts.
            if (l1 < l2)
                return -1;
            else if (l1 > l2)
                return 1;
            return 0;
        }

    }
    public String getRandomPayRecId() {
		// Takes characters 2 through 9 of the decimal form of a random long, giving eight
		// characters. For a negative value the sign sits at index 0, so the sign and one digit are
		// both skipped.
		Random r = new Random();
		String rr = Long.toString(r.nextLong());
		return rr.substring(2, 10);
	}
}
