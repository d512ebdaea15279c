/*
 * Creates an order from an open-platform request and returns a result object whose code is "0" on
 * success or another code with a message on any rejection. addOrder validates the request fields
 * and resolves the seller, creator and buyer. It builds the item lines from SKU codes through
 * generateItems and adds delivery and invoice data. It then computes the price totals, sets the
 * starting states and saves the order through the order service. It then reloads the saved order,
 * records the supplied payments through doPayOrder, and may move the order to a requested starting
 * process state. The jConfig flags isNeedCheckHasPayAmount, isAllowItemPriceNull and
 * isAllowTradeNoNull decide how strict the payment and price checks are.
 */
package net.taltevan.isone.open.order;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.openapi.CommonOrderUtil;
import net.taltevan.isone.modules.order.OrderHelper;
import net.taltevan.isone.modules.order.OrderItemUtil;
import net.taltevan.isone.modules.order.OrderPayRecUtil;
import net.taltevan.isone.modules.order.OrderPriceUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.PayRecKeyGeneratorUtil;
import net.taltevan.isone.modules.order.bean.OrderItemObjectType;
import net.taltevan.isone.modules.order.bean.OrderItemPriceKey;
import net.taltevan.isone.modules.order.bean.OrderPayPriceKey;
import net.taltevan.isone.modules.order.bean.OrderPriceKey;
import net.taltevan.isone.modules.order.bean.OrderState;
import net.taltevan.isone.modules.order.bean.OrderStateType;
import net.taltevan.isone.modules.order.bean.OrderType;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.isone.modules.price.SkuUtil;
import net.taltevan.isone.modules.pricepolicy.PricePolicyHelper;
import net.taltevan.isone.modules.product.tools.ProductValueUtil;
import net.taltevan.isone.modules.shoppingcart.bean.CartType;
import net.taltevan.isone.modules.user.UserUtil;
import net.taltevan.isone.open.IOpenService;
import net.taltevan.isone.open.tools.MessageHelper;
import net.taltevan.isone.openapi.app.tools.AuthAppPrivilegeHelper;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Open-API service whose static addOrder does all the work. The inherited updateOrderState is used
 * after saving, both to mark the order paid and to apply the requested process state.
 */
public class OrderAdd extends AbstractOrderUpdateState implements IOpenService {

	/**
	 * Any app merchant that is neither head_merchant nor starts with og_ has the request's
	 * merchantId overwritten with its own id, so such an app can only create orders for itself.
	 * The other apps keep the merchantId they sent, which addOrder then checks with
	 * AuthAppPrivilegeHelper.
	 */
	@Override
	public JSONObject exec(JSONObject jParamInfo) throws Exception {
        String appMerchantId = jParamInfo.optString("appMerchantId");
		if(!appMerchantId.equals("head_merchant")&&!appMerchantId.startsWith("og_")){
			jParamInfo.put("merchantId",appMerchantId);
		}
        // An empty config makes every optBoolean flag read false. So payment totals are not
        // checked before saving, each item must carry a price, and each payment record must carry
        // a tradeNo.
        JSONObject jConfig = new JSONObject();
		return OrderAdd.addOrder(appMerchantId, jParamInfo, jConfig);
	}

	/**
	 * Passing a null appMerchantId skips the app privilege check in addOrder, because that check
	 * runs only for a non-null id.
	 */
	public static JSONObject addOrder(JSONObject jOrderInfo, JSONObject jConfig) throws Exception {
		return addOrder(null, jOrderInfo, jConfig);
	}

	/**
	 * Validation fails fast: the first bad field returns its own code, so codes 101 to 113 and 201
	 * to 235 are reported before anything is written. Only after the order is saved can doPayOrder
	 * or the state change fail. Those later failures still carry orderId and orderAliasCode,
	 * because the order already exists by then.
	 */
	public static JSONObject addOrder(String appMerchantId, JSONObject jOrderInfo, JSONObject jConfig) throws Exception {
		// System user id. It is the fallback creator and the acting user for the state changes
		// below.
		String userId = "u_sys";
		try{
			/**********************1.生成订单信息*****************************************************************************/

			/**********************1.1 获取参数信息*****************************************************************************/
			String payType = jOrderInfo.optString("payType");//支付类型
			// The seller of the order. When the call comes through exec, this field may already
			// have been replaced by the app's merchant id.
			String sellerMerId = jOrderInfo.optString("merchantId");

			String creator = jOrderInfo.optString("creator");//下单人
			String buyer = jOrderInfo.optString("buyer");//购买者

			String aliasCode = jOrderInfo.optString("aliasCode");//别名
			String createTime = jOrderInfo.optString("createTime");//下单时间

			String fromOrderId = jOrderInfo.optString("fromOrderId");//源订单ID

			String orderSourceKey = jOrderInfo.optString("orderSource");//订单来源
			String orderSourceItemId = jOrderInfo.optString("orderSourceItemId");//订单来源项目ID

			String orderTypeKey = jOrderInfo.optString("orderType");//订单类型
			String toProcessStateKey = jOrderInfo.optString("processState");//订单初始处理状态

			String deliveryPrice = jOrderInfo.optString("deliveryPrice");//总运费
			String deliveryPreferPrice = jOrderInfo.optString("deliveryPreferPrice");//总运费优惠

            String strOrderPreferPrice = jOrderInfo.optString("orderPreferPrice");//订单优惠

			String certificate = jOrderInfo.optString("certificate");//凭证

            String extValues = jOrderInfo.optString("extValues");//扩展属性
            String extSearchAbleValues = jOrderInfo.optString("extSearchAbleValues"); //扩展查询属性


			//校验app商家操作权限
			if (appMerchantId != null && !AuthAppPrivilegeHelper.checkPrivilege(appMerchantId, sellerMerId)) {
				return MessageHelper.getMessage("101", "当前应用无权添加订单到ID为【" + sellerMerId + "】的商家上");
			}

			// The order source must be known to OrderUtil. The type and state lookups below return
			// null instead of throwing on an unknown key, so each one is reported under its own
			// code.
			JSONObject jOrderSource = OrderUtil.getOrderSource(orderSourceKey);
			OrderType orderType = getOrderTypeByKey(orderTypeKey);

			OrderState toInitProcessState = getOrderStateByKey(toProcessStateKey);

			//***********************验证订单参数*********************************************************************/
			if (jOrderSource == null) {
				return MessageHelper.getMessage("102", "订单来源【" + orderSourceKey + "】不存在");
			}

			if (orderType == null) {
				return MessageHelper.getMessage("103", "订单类型【" + orderTypeKey + "】不存在");
			}

			if (toInitProcessState == null) {
				return MessageHelper.getMessage("104", "订单生成时的初始处理状态【" + toProcessStateKey + "】验证失败");
			}

			// Only these two pay types are accepted. addNotPayRec later reads the stored pay type
			// and creates its unpaid record on the cash-on-delivery interface when the type is
			// 301.
			if (StringUtils.isBlank(payType) || !(payType.equals("300") || payType.equals("301"))) {
				return MessageHelper.getMessage("105", "订单支付类型【" + payType + "】不合法，必须为：300（在线支付），301（货到付款）");
			}
			//***********************验证订单参数*********************************************************************/

			//(不计运费优惠金额在内)总运费
			long totalDeliveryPrice = 0;
			//总运费优惠
			long totalDeliveryPreferPrice = 0;

			if (StringUtils.isNotBlank(deliveryPrice)) {
				if (!Util.isNumb(deliveryPrice)) {
					return MessageHelper.getMessage("106", "订单总运费 (不计运费优惠金额在内)【" + deliveryPrice + "】格式不正确，必须为整数或者小数");
				} else {
					// Delivery amounts arrive as decimal strings and go through multiply100, the
					// same conversion every other amount in this class uses, so all the totals
					// below are longs on one scale.
					totalDeliveryPrice = PriceUtil.multiply100(deliveryPrice);
				}
			}
			if (StringUtils.isNotBlank(deliveryPreferPrice)) {
				if (!Util.isNumb(deliveryPreferPrice)) {
					return MessageHelper.getMessage("107", "订单总运费优惠【" + deliveryPreferPrice + "】格式不正确，必须为整数或者小数");
				} else {
					totalDeliveryPreferPrice = PriceUtil.multiply100(deliveryPreferPrice);
				}
			}

			// Both delivery values default to zero when blank. A discount sent without a delivery
			// price therefore fails here, because any positive discount is then larger than zero.
			if (totalDeliveryPreferPrice > totalDeliveryPrice) {
				return MessageHelper.getMessage("108", "订单总运费优惠【" + deliveryPreferPrice + "】不能大于订单总运费【" + deliveryPrice + "】");
			}

            //1.2 获取商家信息
            JSONObject jSellerMerchant = IsoneModulesEngine.merchantService.getMerchant(sellerMerId);
            if (jSellerMerchant == null) {
                return MessageHelper.getMessage("109", "ID为【" + sellerMerId + "】的商家不存在");
            }
            // Loaded on every call but only used as the creator when no creator is given.
            JSONObject jSysUser=IsoneModulesEngine.memberService.getUser(userId);

            //1.2 获取下单人的信息
			JSONObject jCreateUser = null;
			if(StringUtils.isNotBlank(creator)){
				jCreateUser = getUser(creator);
				if (jCreateUser == null) {
					return MessageHelper.getMessage("110", "订单创建人【" + creator + "】不存在");
				}
			}else{
				jCreateUser =jSysUser;
			}
			// The creator's id is the acting user for setCreatorInfo, setBuyerInfo, setSellerInfo,
			// the invoice data and orderService.addOrder.
			String createUserId = jCreateUser.optString("id");

			/** 1.3 获取订单的购买人信息 */
			if(!StringUtils.isNotBlank(buyer)){
				return MessageHelper.getMessage("112", "订单购买人不能为空");
			}
			JSONObject jBuyerUser = getUser(buyer);
			if (jBuyerUser == null) {
				return MessageHelper.getMessage("111", "订单购买人【" + buyer + "】不存在");
			}

			String buyerUserId = jBuyerUser.optString("id");

			//1.4 设置订单创建时间
			long lCreateTime = 0;
			// The creation time is optional. When it is blank, or parses to zero or less, no
			// createTime is written to the order.
			if (StringUtils.isNotBlank(createTime)) {
				try {
					lCreateTime = DateUtil.getLongTime(createTime);
				} catch (Exception e) {
					return MessageHelper.getMessage("113", "下单时间为【" + createTime + "】的格式非法，正确的格式为：2016-07-10 10:10:15");
				}
			}

			//***********************获取订单参数*********************************************************************/
			//1.5 获取基本信息
			JSONObject jOrder = new JSONObject();

			jOrder.put("payType", payType);//订单支付类型

			if (lCreateTime > 0) {
				jOrder.put("createTime", String.valueOf(lCreateTime));//订单创建时间
			}

			if (StringUtils.isNotBlank(aliasCode)) {
				jOrder.put("aliasCode", aliasCode);
			}

			jOrder.put("orderType", orderType.name());
			jOrder.put("orderSource", orderSourceKey);

			if (StringUtils.isNotBlank(orderSourceItemId)) {
				jOrder.put("orderSourceItemId", orderSourceItemId);
			}

			if (StringUtils.isNotBlank(fromOrderId)) {
				jOrder.put("fromOrderId", fromOrderId);
			}

			//1.6 获取订单导出的金额类型
			//使用平台的默认记账类型
			JSONObject moneyTypes = PriceUtil.getDefaultMoneyType("head_merchant");
			String moneyTypeName = moneyTypes.optString("code");
			String moneyTypeId = moneyTypes.optString("id");

			jOrder.put("moneyTypeId", moneyTypeId);
			jOrder.put("moneyTypeName", moneyTypeName);
			jOrder.put("tarMoneyTypeId", moneyTypeId);
			jOrder.put("tarMoneyTypeName", moneyTypeName);

			// 签收单号
			if (StringUtils.isNotBlank(certificate)) {
				jOrder.put("certificate", certificate);
			}

			//1.7 设置订单的所属商家
			jOrder.put("merchantId", sellerMerId);
			// 设置订单的卖家
			jOrder.put("sellerMerchantId", sellerMerId);

			//1.7.1 设置订单的创建人
			String creatorRealName = UserUtil.getRealName(jCreateUser);
			String creatorLoginId = jCreateUser.optString("loginId");
			JSONObject jCreateUserInfo = new JSONObject();
			jCreateUserInfo.put("userId", createUserId);
			jCreateUserInfo.put("loginId", creatorLoginId);
			jCreateUserInfo.put("realName", creatorRealName);

			// Each OrderUtil setter receives the acting user id along with the data block it
			// writes into jOrder.
			OrderUtil.setCreatorInfo(jOrder, jCreateUserInfo, createUserId);

			//1.7.2 设置订单购买人信息
			String buyerRealName = UserUtil.getRealName(jBuyerUser);
			String buyerLoginId = jBuyerUser.optString("loginId");
			JSONObject jBuyerInfo = new JSONObject();
			jBuyerInfo.put("userId", buyerUserId);
			jBuyerInfo.put("loginId", buyerLoginId);
			jBuyerInfo.put("realName", buyerRealName);

			OrderUtil.setBuyerInfo(jOrder, jBuyerInfo, createUserId);

			//1.7.3 设置商家信息
			JSONObject jSellerInfo = new JSONObject();
			jSellerInfo.put("merId", sellerMerId);
			jSellerInfo.put("merName", jSellerMerchant.opt("name_cn"));

			OrderUtil.setSellerInfo(jOrder, jSellerInfo, createUserId);

			//1.7.4 设置人民币对积分的兑换比率
			String sRate = OrderHelper.getRateOfRMB2INTEGRAL();
			OrderUtil.setRMB2INTEGRALRateInfo(jOrder, sRate);



			//***********************获取订单项目参数*********************************************************************/

            JSONObject jCheckOrderItemsResult = generateItems(jOrderInfo, buyerUserId, sellerMerId, jConfig);
            if (!jCheckOrderItemsResult.optString("code").equals("0")) {
                return jCheckOrderItemsResult;
            }

            OrderUtil.setItemsInfo(jOrder, jCheckOrderItemsResult.optJSONArray("items"));

            long totalProductPrice = jCheckOrderItemsResult.optLong("totalProductPrice");
            long totalProductRealPrice = jCheckOrderItemsResult.optLong("totalProductRealPrice");

            //不包括1.产品满赠优惠和2.产品全局策略和3.赠品在内的单品优惠金额
            long totalProductSavedPrice = (totalProductPrice - totalProductRealPrice);
            //单品优惠总价
            // 包括1.产品满赠优惠和2.产品全局策略和3.赠品在内的单品优惠金额
            long totalProductSinglePreferPrice = (totalProductPrice - totalProductRealPrice);
            //产品赠送金额
            long totalProductGivePrice = 0;


            //1.11 验证配送信息
			JSONObject jCheckDeliveryInfoResult = checkAndSetDeliveryInfo(jOrder, jOrderInfo, buyerUserId);
			if (!jCheckDeliveryInfoResult.optString("code").equals("0")) {
				return jCheckDeliveryInfoResult;
			}

            //1.12 验证发票信息
            setInvoiceInfo(jOrder, jOrderInfo, createUserId);


            long integralMoneyAmount = 0;//订单使用的积分

            long eWalletPayPrice = 0;//支付的E卡积分金额

			//1.13 生成订单的价格信息
			JSONObject jOrderPriceInfo = new JSONObject();
			//订单层面的优惠
			long productPreferPrice = 0;//产品优惠
			// The order-level discount is optional. A malformed value is reported under code 107,
			// the same code used for a malformed delivery discount.
			long orderPreferPrice = 0;//订单优惠（返点）
            if (StringUtils.isNotBlank(strOrderPreferPrice)) {
                if (!Util.isNumb(strOrderPreferPrice)) {
                    return MessageHelper.getMessage("107", "订单优惠金额【" + strOrderPreferPrice + "】格式不正确，必须为整数或者小数");
                } else {
                    orderPreferPrice = PriceUtil.multiply100(strOrderPreferPrice);
                }
            }

            long ticketPayPrice = 0;//支付优惠卷


            //订单总价(不含优惠) 等于 产品总价(不含优惠) + 总运费(不含运费优惠)

            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.totalProductPrice, totalProductRealPrice); 	//产品总价

            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.totalDeliveryPrice, totalDeliveryPrice); 		//总运费

            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.productPreferPrice, productPreferPrice); 	//产品优惠金额

            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.orderPreferPrice, orderPreferPrice); 			//订单优惠/调整金额

            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.deliveryProductPreferPrice, totalDeliveryPreferPrice);//运费优惠


            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.cardPayPrice, eWalletPayPrice); 			//支付的E卡金额

            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.myWalletPayPrice, eWalletPayPrice); 		//支付的公司E卡金额

            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.ticketPayPrice, ticketPayPrice); 			//支付的优惠券金额

            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.integralPayPrice, integralMoneyAmount); 		//支付的积分金额


            // The whole single-item discount is stored under the category rebate key as well as
            // being counted in totalOrderPreferPrice.
            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.categorySufRebatePreferPrice, totalProductSinglePreferPrice);//品类满减优惠金额


            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.cardGivePrice, 0); 			//赠送E卡金额

            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.ticketGivePrice, 0); 			//赠送优惠卷金额

            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.integralGivePrice, totalProductGivePrice); 	//赠送积分(总赠品金额)


            //订单总价
            long totalOrderPrice = totalProductPrice + totalDeliveryPrice;

            //总优惠  包括订单优惠，单品优惠、赠品优惠、运费优惠
            long totalOrderPreferPrice = orderPreferPrice + totalProductSinglePreferPrice + totalDeliveryPreferPrice;

            long totalOrderRealPrice = totalOrderPrice - totalOrderPreferPrice;			//实际支付金额，未除去支付E卡积分和优惠卷

            // Nothing is paid yet, so the amount still to pay starts as the full real price.
            // Later, addPayRec moves each payment from the amount still to pay into the amount
            // paid.
            long totalOrderPayPrice = 0;
            long totalOrderNeedPayPrice = totalOrderRealPrice;

            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.totalOrderPrice, totalOrderPrice);

            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.totalOrderRealPrice, totalOrderRealPrice);

            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.totalOrderPayPrice, totalOrderPayPrice);

            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.totalOrderNeedPayPrice, totalOrderNeedPayPrice);

            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.totalOrderSavedPrice, totalProductSavedPrice);

            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.totalOrderPreferPrice, totalOrderPreferPrice);

            OrderUtil.setPriceInfo(jOrder, jOrderPriceInfo);


			//***********************获取支付记录信息*********************************************************************/
            boolean isNeedCheckHasPayAmount = jConfig.optBoolean("isNeedCheckHasPayAmount");
            if (isNeedCheckHasPayAmount) {
                JSONObject jPayRecCheck = checkAndGetTotalPayRecPrice(sellerMerId, jOrderInfo, jConfig);
                if (!jPayRecCheck.optString("code").equals("0")) {
                    return jPayRecCheck;
                }

                long totalPayedPrice = jPayRecCheck.optLong("totalPayedPrice");
                if (totalOrderNeedPayPrice != totalPayedPrice) {
                    return MessageHelper.getMessage("120", "支付记录的总金额与订单成交金额不一致");
                }
            }


			//***********************设置订单的处理状态*********************************************************************/
			//订单的处理状态
            OrderUtil.updateStateValue(jOrder, OrderStateType.processState, OrderState.p100, userId);

			//新订单的支付状态
            OrderUtil.updateStateValue(jOrder, OrderStateType.payState, OrderState.p200, userId);

			//订单的审核状态
            OrderUtil.updateStateValue(jOrder, OrderStateType.approvalState, OrderState.a100, userId);

			//***********************校验 扩展属性*********************************************************************/
            //1.9 获取扩展属性对应的配置对象信息
			if(StringUtils.isNotBlank(extValues)){
                // Extension fields can only add keys. Any key already set on jOrder above, such as
                // payType or merchantId, is kept and the extension value for it is dropped.
                JSONObject jExtValues = new JSONObject(extValues);
                Map extMap = jExtValues.getObjectMap();
                Iterator it = extMap.entrySet().iterator();

                while(it.hasNext()){
                    Map.Entry entry = (Map.Entry)it.next();
                    String key = (String)entry.getKey();
                    String value = (String)entry.getValue();

                    if (jOrder.has(key)) {
                        continue;
                    }
                    jOrder.put(key, value);
                }
            }
			//1.10 获取扩展查询属性对应的配置对象信息
			if(StringUtils.isNotBlank(extSearchAbleValues)){
                // Searchable values are merged into any existing searchAbleValues object, and keys
                // from the request overwrite keys already there.
                JSONObject jSearchAbleValues = jOrder.optJSONObject("searchAbleValues");
                if (jSearchAbleValues == null) {
                    jSearchAbleValues = new JSONObject();
                }

                JSONObject jExtValues = new JSONObject(extSearchAbleValues);
                Map extMap = jExtValues.getObjectMap();
                Iterator it = extMap.entrySet().iterator();

                while(it.hasNext()){
                    Map.Entry entry = (Map.Entry)it.next();
                    String key = (String)entry.getKey();
                    String value = (String)entry.getValue();

                    jSearchAbleValues.put(key, value);
                }

                jOrder.put("searchAbleValues", jSearchAbleValues);
            }


            /**********************2.添加订单*****************************************************************************/
			//添加订单
			String orderId = IsoneOrderEngine.orderService.addOrder(jOrder, orderType, createUserId);
			if (StringUtils.isBlank(orderId)) {
				return MessageHelper.getMessage("121", "添加订单出现异常，请稍后再试");
			}

			//重新获取订单对象
			jOrder = IsoneOrderEngine.orderService.getOrder(orderId);
			/**************3.支付订单***************************************************************************************/
			JSONObject jDoPay = doPayOrder(jOrderInfo,jOrder,jConfig);
			if (!jDoPay.optString("code").equals("0")) {
				jDoPay.put("msg", "订单添加成功，但是修改订单支付记录时出现异常，异常信息为：" + jDoPay.optString("msg"));
				jDoPay.put("orderId", orderId);
				jDoPay.put("orderAliasCode", OrderUtil.getOrderAliasCode(jOrder));
				return jDoPay;
			}

			/**
			 *
			 * 4.设置订单初始处理状态
			 */
			//重新获取订单对象
			jOrder = IsoneOrderEngine.orderService.getOrder(orderId);
			JSONObject jStates = OrderUtil.getStates(jOrder);
			OrderState processState = OrderUtil.getProcessStateValue(jStates);
			// No change is made when the requested state is p100, which the order already has, or
			// when the stored process state already matches the request. Otherwise
			// updateOrderState moves the order and stores the reason text.
			if (toInitProcessState.equals(OrderState.p100) || processState.equals(toInitProcessState)) {
			} else {
				OrderStateType toInitStateType = OrderStateType.processState;//修改订单处理状态
				JSONObject jInitStateResult = updateOrderState(orderId, jOrder, toInitStateType, toInitProcessState, "下单时的订单初始状态设置");
				if (!jInitStateResult.optString("code").equals("0")) {
					jInitStateResult.put("msg", "订单添加成功，但是修改订单初始处理状态时出现异常，异常信息为：" + jInitStateResult.optString("msg"));
					jInitStateResult.put("orderId", orderId);
					jInitStateResult.put("orderAliasCode", OrderUtil.getOrderAliasCode(jOrder));
					return jInitStateResult;
				}
			}

			/**********************订单添加成功*****************************************************************************/
			JSONObject jResult = new JSONObject();
			jResult.put("code", "0");
			jResult.put("msg", "操作成功");

			jResult.put("orderId", orderId);
			jResult.put("orderAliasCode", OrderUtil.getOrderAliasCode(jOrder));

			return jResult;
		}catch (Exception e){
			e.printStackTrace();
			return MessageHelper.getMessage("999", "添加订单出现异常，异常信息为："+e.getMessage());
		}
	}

	/**
	 * 根据调用者入参LoginId或者UserId，获取对应的用户JSONObject对象
	 *
	 * @param loginId LoginId或者UserId
	 * @return
	 * @throws Exception
	 */
	private static JSONObject getUser(String loginId) throws Exception {

		// An id starting with u_ is looked up by user id. Any other value, including an email or a
		// login name, goes through getUserByKey. Both calls return null for an unknown user.
		if (loginId.startsWith("u_")) { //用户的UserId前缀都为 u_,如果为UserId，则直接使用UserId获取用户详细信息
			return IsoneModulesEngine.memberService.getUser(loginId);
		}

		return IsoneModulesEngine.memberService.getUserByKey(loginId);
	}


	/**
	 * Builds one order item per entry in the request's items. For each entry it maps the sent SKU
	 * code to a product and its SKU, prices the line through the price policy, and adds the line's
	 * original and deal totals to two running sums. The first bad entry returns its error and
	 * drops every item built so far.
	 */
	private static JSONObject generateItems(JSONObject jOrderInfo, String buyerUserId, String sellerMerId, JSONObject jConfig) throws Exception {
		JSONObject jResult = new JSONObject();
		JSONArray items = new JSONArray();

		// Price factory context passed unchanged to PricePolicyHelper.getPriceValueList for every
		// item.
		String priceContext = "{factories:[{factory:MF,isBasePrice:true},{factory:RPF}]}";
		JSONObject jContext = new JSONObject(priceContext);
		Map cxt = jContext.getObjectMap();

		//产品的原价总金额  (不含 产品全局策略和 赠品 在内的单品优惠金额)
		long totalProductPrice = 0;
		//产品成交单价的总金额 (不含 产品全局策略和 赠品 在内的单品优惠金额)
		long totalProductRealPrice = 0;

		/** 2.1 商品明细项目 */
		String merchantId = jOrderInfo.optString("merchantId");//商品所属商家ID

		// An empty items array yields no items and zero totals. If items is missing or unparsable,
		// getItems returns null, the loop throws, and addOrder's catch reports code 999.
		JSONArray tempItems = getItems(jOrderInfo);
		for (int i = 0; i < tempItems.length(); i++) {
			JSONObject tempItem = tempItems.optJSONObject(i);
			String realSkuId = tempItem.optString("skuId");//订单来源的SaleSkuCode，在反查ProductId和SkuId时起作用，但并不是商品的SkuCode

			// The sent skuId is a sale code that is unique per merchant. It is first mapped to a
			// product id, then matched against that product's SKUs below.
			String productId = IsoneModulesEngine.code2ProductService.getProductIdByRealSkuId(merchantId, realSkuId);
			if (StringUtils.isBlank(productId)) {
				return MessageHelper.getMessage("201", "商品编码为【" + realSkuId + "】的商品不存在");
			}

			//获取商品信息
			JSONObject jProduct = IsoneModulesEngine.productService.getProduct(productId);
			if (jProduct == null) {
				return MessageHelper.getMessage("202", "商品编码为【" + realSkuId + "】的商品不存在");
			}

			//获取商品名称
			String productName = ProductValueUtil.getProductName(jProduct);

			//获取商品对应的SKUId，作为明细项的skuId，使用 productId+realSkuId 获取实际skuId
			List<JSONObject> skus = IsoneModulesEngine.pskuService.getAllList(productId);
			JSONObject jSku = SkuUtil.getSkuByRealSkuId(skus, realSkuId);
			if (jSku == null) {
				return MessageHelper.getMessage("203", "商品编码为【" + realSkuId + "】的SKU不存在");
			}

			//获取商品的数量
			int amount = tempItem.optInt("amount");
			//根据商品ID获取商品的定价信息数组,其中 0: marketPricePolicy 市场零售价, 1: normalPricePolicy 零售价
			List<JSONObject> prices = PricePolicyHelper.getPriceValueList(productId, buyerUserId, sellerMerId, amount, cxt, "normalPricePolicy");

			//获取市场价price对象
			JSONObject marketPriceValue = prices.get(0);

			//获取实际支付的价格
			JSONObject realPayPriceValue = prices.get(1);


			// A missing normal price rejects the item. A missing market price only falls back to
			// the deal unit price further down.
			if (realPayPriceValue == null) {
				return MessageHelper.getMessage("204", "商品编码为【" + realSkuId + "】对应的商品ID为【" + productId + "】的商品没有设置售价");
			}

			/** 实际支付价格相关属性*/
			String priceId = realPayPriceValue.optString("priceId");
			String priceVersionId = realPayPriceValue.optString("priceVersionId");
			String moneyTypeId = realPayPriceValue.optString("moneyTypeId");
			String moneyTypeName = realPayPriceValue.optString("moneyTypeName");
			String entityTypeId = realPayPriceValue.optString("entityTypeId");
			String entityId = realPayPriceValue.optString("entityId");

			// The policy's unit price serves as the original price. A price sent in the request
			// takes its place as the deal price.
			long oriUnitPrice = realPayPriceValue.optLong("unitPrice");//实际支付单价
			String tempUnitPrice = tempItem.optString("price");//传过来的单价
			long unitPrice = 0;
			if (StringUtils.isNotBlank(tempUnitPrice)) {
				if (!Util.isNumb(tempUnitPrice)) {
					return MessageHelper.getMessage("205", "商品编码为【" + realSkuId + "】的成交价格式不正确，必须为整数或者小数");
				} else {
					unitPrice = PriceUtil.multiply100(tempUnitPrice);
				}
			} else {

				//单价可能为空的情况
				boolean isAllowItemPriceNull = jConfig.optBoolean("isAllowItemPriceNull");
				if (!isAllowItemPriceNull) {
					return MessageHelper.getMessage("206", "商品编码为【" + realSkuId + "】的为空");
				} else {
					unitPrice = oriUnitPrice;
				}
			}

			//2.2.3 生成普通订单项目对象
			JSONObject item = new JSONObject();
			JSONObject jOrderItemPriceInfo;
			item.put("merchantId", jProduct.optString("merchantId"));//商品所属商家信息
			item.put("cartType", CartType.common.name());
			item.put("productVersionId", jProduct.optString("_v"));//商城的商品DType的版本号
			item.put("attrsValue", SkuUtil.getAttrsValueBySku(jSku));
			item.put("amount", amount);
			item.put("productId", productId);//商品ID
			item.put("skuId", jSku.optString("id"));//商品对应的SKUID
			item.put("realSkuId", realSkuId);//项目对应的商品编码
			item.put("name", productName);//商品名称

			//记账类型
			item.put("moneyTypeId", moneyTypeId);//记账类型ID
			item.put("moneyTypeName", moneyTypeName);//记账类型名称

			//商品所属的品牌类型
			OrderItemUtil.setItemBrand(item, jProduct.optString("brandColumnId"));
			//商品所属的品类
			OrderItemUtil.setItemCategory(item, jProduct.optString("columnId"));

			item.put("isPresent", "0");//是赠品  0：否 1：是
			item.put("parentItemId", "");
			item.put("isProductPresent", 0);//是否产品级别赠品
			item.put("isCategoryPresent", 0);//是否品类级别赠品
			item.put("isOrderPresent", 0);//是否整单级别赠品

			//订单项目来源  普通商品购买
			OrderItemUtil.setItemObjectType(item, OrderItemObjectType.common);
			// Stores the minimum purchase count for this product and SKU as the item's object
			// amount.
			OrderItemUtil.setItemObjectAmount(item, IsoneModulesEngine.pskuService.getOnceMustBuyCount(productId, item.optString("skuId")));

			/** 成交价格价信息 */
			jOrderItemPriceInfo = OrderItemUtil.getItemPriceInfo(item);
			jOrderItemPriceInfo.put("priceId", priceId);//记账类型
			jOrderItemPriceInfo.put("priceVersionId", priceVersionId);//记账类型
			jOrderItemPriceInfo.put("entityTypeId", entityTypeId);//实体类型ID
			jOrderItemPriceInfo.put("entityId", entityId);//实体ID
			/** 产品优惠相关价格信息 */
			//当产品的原价比成交单价小的时候，产品的原价根据成交单价进行设置
			if (oriUnitPrice < unitPrice) {
				oriUnitPrice = unitPrice;
			}
			//产品成交单品总价
			long totalRealPrice = unitPrice * amount;//实际成交金额
			//产品原价单品总价
			long totalPrice = oriUnitPrice * amount;
			//单品全局策略优惠价格 不包括 赠品优惠金额
			long singlePreferPrice = totalPrice - totalRealPrice;
			long marketUnitPrice = unitPrice;            //市场零售价，默认以实际成交价格为准
			if (marketPriceValue != null) {
				marketUnitPrice = marketPriceValue.optLong("unitPrice");    //市场零售价，使用市场零售价格价格类型
			}

			OrderPriceUtil.setPriceLongValue(jOrderItemPriceInfo, OrderItemPriceKey.originalUnitPrice, oriUnitPrice);//产品原价单价
			OrderPriceUtil.setPriceLongValue(jOrderItemPriceInfo, OrderItemPriceKey.unitPrice, unitPrice);            //产品成交单价
			// The item's totalPrice key holds the deal total, not the original total.
			OrderPriceUtil.setPriceLongValue(jOrderItemPriceInfo, OrderItemPriceKey.totalPrice, totalRealPrice);    //产品成交单品总价

            OrderPriceUtil.setPriceLongValue(jOrderItemPriceInfo, OrderItemPriceKey.marketPrice, marketUnitPrice);        //市场零售价单价

			// The line discount computed above is stored under giveProductPreferPrice.
			OrderPriceUtil.setPriceLongValue(jOrderItemPriceInfo, OrderItemPriceKey.giveProductPreferPrice, singlePreferPrice);
            /** 产品优惠相关价格信息 end*/

			/** 产品总价计算 */
            //订单产品原价总金额、产品成交单价的总金额
			totalProductPrice += totalPrice;
            totalProductRealPrice += totalRealPrice;

            items.put(item);
		}


		jResult.put("code", "0");
		jResult.put("items", items);
		jResult.put("totalProductPrice", totalProductPrice);
		jResult.put("totalProductRealPrice", totalProductRealPrice);

		return jResult;
	}

	/**
	 * Resolves the region and delivery rule, writes the delivery block and an empty extension
	 * block into jOrder, and returns code "0". Any missing rule, unknown region or missing
	 * delivery data returns an error before jOrder is touched.
	 */
	private static JSONObject checkAndSetDeliveryInfo(JSONObject jOrder, JSONObject jOrderInfo, String buyerUserId) throws Exception {
		//配送信息是必须的
		JSONObject jDeliveryInfo = getDeliveryInfo(jOrderInfo);
		if (jDeliveryInfo == null) {
			return MessageHelper.getMessage("231", "配送信息为空");
		}

		String userName = jDeliveryInfo.optString("userName");//收件人
		String regionId = jDeliveryInfo.optString("regionId");//地区Id
		String province = jDeliveryInfo.optString("province");//省
		String city = jDeliveryInfo.optString("city");//市
		String town = jDeliveryInfo.optString("town");//区域
		String address = jDeliveryInfo.optString("address");//详细地址
		String mobile = jDeliveryInfo.optString("mobile");//手机号
		String phone = jDeliveryInfo.optString("phone");//电话
		String postalCode = jDeliveryInfo.optString("postalCode");//邮编
		String deliveryRuleId = jDeliveryInfo.optString("deliveryRuleId");//配送方式

        //身份证
        String idCard = jDeliveryInfo.optString("idCard");
        //身份证正面
        String idCardFrontPic = jDeliveryInfo.optString("idCardFrontPic");
        //身份证反面
        String idCardBackPic = jDeliveryInfo.optString("idCardBackPic");

		// A delivery rule is required. Its way id, name, way name, description and the whole rule
		// object are copied into the delivery data.
		if (StringUtils.isBlank(deliveryRuleId)) {
			return MessageHelper.getMessage("232", "配送规则ID参数为空");
		}

		JSONObject jDeliveryRule = IsoneModulesEngine.deliveryService.getDeliveryRule(deliveryRuleId);
		if (jDeliveryRule == null) {
			return MessageHelper.getMessage("233", "ID为【" + deliveryRuleId + "】的配送规则未设置");
		}

		// The region is resolved in this order. An explicit regionId must exist as a column.
		// Without one, a town selects the province, city and town lookup, and otherwise a province
		// selects the province and city lookup. When none of these is given, the default region is
		// kept.
		if (StringUtils.isNotBlank(regionId)) {
			JSONObject jRegionColumn = IsoneBaseEngine.columnService.getColumn(regionId);
			if (jRegionColumn == null) {
				return MessageHelper.getMessage("234", "地区ID为【" + regionId + "】地区不存在");
			}
		} else {
			regionId = "c_region_1602";//默认地区：中国
			if (StringUtils.isNotBlank(town)) {
				regionId = CommonOrderUtil.getRegionId(province, city, town);
				if (StringUtils.isBlank(regionId)) {
					return MessageHelper.getMessage("235", "地区【" + province + " " + town + "】不存在");
				}
			} else if (StringUtils.isNotBlank(province)) {
				regionId = CommonOrderUtil.getRegionIdForJingdong(province, city);
				if (StringUtils.isBlank(regionId)) {
					return MessageHelper.getMessage("235", "地区【" + province + " " + city + "】不存在");
				}
			}
		}

		JSONObject deliveryInfo = new JSONObject();

		deliveryInfo.put("addressId", "");

		deliveryInfo.put("userName", userName);
		deliveryInfo.put("regionId", regionId);
		// The region path is built from the col_region column tree, joined with "-", and leaves
		// out the first level.
		deliveryInfo.put("regionPath", IsoneBaseEngine.columnService.getColumnNamePathWithoutFirst(regionId, "col_region", "-"));
		deliveryInfo.put("mobile", mobile);
		deliveryInfo.put("phone", phone);
		deliveryInfo.put("postalCode", postalCode);
		deliveryInfo.put("address", address);

		// The id-card number and both picture fields are copied only when the number is present.
		// The pictures alone are ignored.
		if (StringUtils.isNotBlank(idCard)) {
			deliveryInfo.put("idCard", idCard);
			deliveryInfo.put("idCardFrontPic", idCardFrontPic);
			deliveryInfo.put("idCardBackPic", idCardBackPic);
		}

		deliveryInfo.put("deliveryRuleId", deliveryRuleId);
		deliveryInfo.put("deliveryWayId", jDeliveryRule.optString("deliveryWayId"));
		deliveryInfo.put("deliveryRuleName", jDeliveryRule.optString("name"));
		deliveryInfo.put("deliveryWayName", jDeliveryRule.optString("deliveryWayName"));
		deliveryInfo.put("deliveryRuleDescription", jDeliveryRule.optString("calculateDescription"));
		deliveryInfo.put("deliveryRule", jDeliveryRule);

		OrderUtil.setDeliveryInfo(jOrder, deliveryInfo, buyerUserId);

		/**********************4.2.10 订单配送拓展信息*********************************************************************************/
		JSONObject deliveryInfoExt = new JSONObject();

		// The request carries no delivery time or remark, so both are always stored as empty.
		String deliveryTime = "";//配送时间
		deliveryInfoExt.put("deliveryTime", OrderHelper.getDeliveryTimeDesc(deliveryTime));
		deliveryInfoExt.put("deliveryTimeKey", deliveryTime);

		String description = "";//订单备注描述
		deliveryInfoExt.put("description", description);

		OrderUtil.setDeliveryInfoExt(jOrder, deliveryInfoExt, buyerUserId);

		JSONObject jResult = new JSONObject();
		jResult.put("code", "0");
		return jResult;
	}

	/**
	 * Invoice data is written only when invoice is non-blank or invoiceKey is yes. needInvoiceKey
	 * becomes yes when the title, content and address are all present, or when invoiceKey is yes.
	 * For example, an invoice value with only a title is stored with needInvoiceKey no.
	 */
	private static void setInvoiceInfo(JSONObject jOrder, JSONObject jOrderInfo, String buyerUserId) throws Exception {

		JSONObject tempInvoiceInfo = jOrderInfo.optJSONObject("invoiceInfo");
		if (tempInvoiceInfo != null) {
			// 发票抬头　发票内容  是否有发票
			String invoice = tempInvoiceInfo.optString("invoice");
			String invoiceKey = tempInvoiceInfo.optString("invoiceKey");
			String invoiceTitle = tempInvoiceInfo.optString("invoiceTitle");
			String invoiceContent = tempInvoiceInfo.optString("invoiceContent");
			String invoiceAddress = tempInvoiceInfo.optString("invoiceAddress");
			String invoiceType = tempInvoiceInfo.optString("invoiceType");

			String needInvoice = "不需要";
			String needInvoiceKey = "no";

			if (!StringUtils.isBlank(invoiceTitle) && !StringUtils.isBlank(invoiceContent) && !StringUtils.isBlank(invoiceAddress)) {
				needInvoice = "需要";
				needInvoiceKey = "yes";
			}

			if (!StringUtils.isBlank(invoiceKey) && invoiceKey.equals("yes")) {
				needInvoice = "需要";
				needInvoiceKey = "yes";
			}

			if (StringUtils.isNotBlank(invoice) || (!StringUtils.isBlank(invoiceKey) && invoiceKey.equals("yes"))) {
				JSONObject invoiceInfo = new JSONObject();
				invoiceInfo.put("invoiceType", invoiceType);//发票类型：增值税发票、普通发票
				// Only the exact ordinary-invoice label maps to com. Any other value, blank
				// included, maps to vat.
				if (invoiceType.equals("普通发票")) {
					invoiceInfo.put("invoiceTypeKey", "com");
				} else {
					invoiceInfo.put("invoiceTypeKey", "vat");
				}

				invoiceInfo.put("needInvoice", needInvoice);//是否需要发票名称
				invoiceInfo.put("needInvoiceKey", needInvoiceKey);//是否需要发票标识
				invoiceInfo.put("invoiceTitle", invoiceTitle);//发票抬头
				invoiceInfo.put("invoiceContent", invoiceContent);//发票内容
				invoiceInfo.put("invoicePostAddress", invoiceAddress);//发票邮寄地址

				OrderUtil.setInvoiceInfo(jOrder, invoiceInfo, buyerUserId);
			}
		}

	}

	/**
	 * Runs on the reloaded, saved order. It clears unpaid records, adds one paid record per
	 * request entry, adds an unpaid record for any remainder, saves the order, and marks it paid
	 * when the payments match the amount due exactly. Exceptions become code 399, which addOrder
	 * wraps with the order id.
	 */
	private static JSONObject doPayOrder(JSONObject jOrderInfo, JSONObject jOrder, JSONObject jConfig) throws Exception {
		try {
			String orderId = OrderUtil.getOrderId(jOrder);
			JSONObject jPriceInfo = OrderUtil.getPriceInfo(jOrder);

			// The amount due is read once, before addPayRec lowers the stored value, so the
			// comparisons below use the full amount.
			long totalOrderNeedPayPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderNeedPayPrice);

			boolean isAllowTradeNoNull = jConfig.optBoolean("isAllowTradeNoNull", false);
			String userId = "u_sys";
			//删除待支付的支付记录信息
			deleteUnPayPayRecord(jOrder);

			long totalPayedPrice = 0;

			/**2.1 添加支付单信息*/
			JSONArray jPayRecs = getPayRecs(jOrderInfo);
			for (int i = 0; i < jPayRecs.length(); i++) {
				JSONObject jPayRec = jPayRecs.optJSONObject(i);
				// Null or empty entries are skipped without error and add nothing to the paid
				// total.
				if(jPayRec == null || jPayRec.length()==0) continue;
				String payInterfaceId = jPayRec.optString("payInterfaceId");
				String amount = jPayRec.optString("amount");
				String tradeNo = jPayRec.optString("tradeNo");
				if (StringUtils.isBlank(payInterfaceId)) {
					return MessageHelper.getMessage("301", "支付记录的payInterfaceId不能为空");
				}
				if (StringUtils.isBlank(amount)) {
					return MessageHelper.getMessage("302", "payInterfaceId为【" + payInterfaceId + "】对应的支付记录的amount不能为空");
				}
				//校验 金额是不是 数字
				if (!Util.isNumb(amount)) {
					return MessageHelper.getMessage("303", "payInterfaceId为【" + payInterfaceId + "】支付记录的amount格式错误");
				}
				if (!isAllowTradeNoNull && StringUtils.isBlank(tradeNo)) {//是否验证第三方交易流水号不能为空
					return MessageHelper.getMessage("304", "payInterfaceId为【" + payInterfaceId + "】支付记录的tradeNo不能为空");
				}

				// addPayRec changes jOrder in memory, adding the record and moving the amount into
				// the paid total. Nothing is saved until updateOrder below.
				JSONObject jResult = addPayRec(jOrder, payInterfaceId, amount, tradeNo);
				if (!"0".equals(jResult.optString("code"))) {
					return jResult;
				}

				//总支付金额
				totalPayedPrice += PriceUtil.multiply100(amount);
			}
			boolean isUpdatePayRecs = false;
			//添加未支付的记录
			if (totalOrderNeedPayPrice > totalPayedPrice) {
				addNotPayRec( jOrder, totalOrderNeedPayPrice, totalPayedPrice);
				isUpdatePayRecs = true;
			}
			// The order is saved only when a payment or an unpaid record was added. With no
			// payRecs and nothing due, the order is left as stored.
			if (jPayRecs.length() > 0 || isUpdatePayRecs) {
					/**更新支付记录信息**/
					IsoneOrderEngine.orderService.updateOrder(orderId, jOrder, userId);

					//订单支付完全 更新订单的支付状态
					if (totalPayedPrice == totalOrderNeedPayPrice) {
						//订单支付状态为 已支付
						OrderStateType toStateType = OrderStateType.payState;//修改订单支付状态
						OrderState toState = OrderState.p201;
						return updateOrderState(orderId, jOrder, toStateType, toState, "下单时根据订单支付记录设置支付状态");
					}
			}

            return MessageHelper.getMessage("0", "操作成功");
		} catch (Exception e) {
			e.printStackTrace();
            return MessageHelper.getMessage("399", "操作出现异常，异常信息为：" + e.getMessage());
		}
	}

	/**
	 * 添加支付记录信息
	 *
	 * @param jOrder 订单Entity
	 * @param amount 支付金额
	 * @param tradeNo 交易号
	 * @return 成功时code为0
	 */
	private static JSONObject addPayRec(JSONObject jOrder, String payInterfaceId, String amount, String tradeNo) throws Exception {

		JSONObject jPayInterface = IsoneModulesEngine.payInterfaceService.getPayInterface(payInterfaceId);
		if (jPayInterface == null) {
			return MessageHelper.getMessage("251", "商城没有payInterfaceId为【" + payInterfaceId + "】的支付方式");
		}

		//添加支付记录明细
		BigDecimal lowerLimit = BigDecimal.ZERO;
		BigDecimal expenseRation = BigDecimal.ZERO;

		JSONObject payInterfaceValues = jPayInterface.optJSONObject("values");
		if (payInterfaceValues != null && payInterfaceValues.length() > 0) {
			if (payInterfaceValues.optJSONObject("lowerLimit") != null && payInterfaceValues.optJSONObject("lowerLimit").length() > 0) {
				JSONObject jLowerLimit = payInterfaceValues.optJSONObject("lowerLimit");
				// A blank or missing default counts as zero. longValue drops any fraction, so
				// "10.5" becomes 10.
				lowerLimit = new BigDecimal(StringUtils.isBlank(jLowerLimit.optString("defaultValue")) ? "0" : jLowerLimit.optString("defaultValue"));
			}
			if (payInterfaceValues.optJSONObject("expenseRation") != null && payInterfaceValues.optJSONObject("expenseRation").length() > 0) {
				JSONObject jExpenseRation = payInterfaceValues.optJSONObject("expenseRation");
				// The expense ratio is rounded half-up to four decimals, so "0.00125" becomes
				// 0.0013.
				expenseRation = new BigDecimal(StringUtils.isBlank(jExpenseRation.optString("defaultValue")) ? "0" : jExpenseRation.optString("defaultValue")).setScale(4, BigDecimal.ROUND_HALF_UP);
			}
		}
		JSONObject jPayRecs = OrderUtil.getPayRecsInfo(jOrder);

		long payAmount = PriceUtil.multiply100(amount);

		//生成新的支付单ID
		List<String> newPayRecIdList = PayRecKeyGeneratorUtil.getPayRecKeyListForUpdateOrder(jOrder, 1);
		String newPayRecId = newPayRecIdList.get(0);

		JSONObject jPayInfo = new JSONObject();
		jPayInfo.put("orderId", OrderUtil.getOrderId(jOrder));
		jPayInfo.put("paymentId", payInterfaceId);//支付ID
		jPayInfo.put("payInterfaceId", payInterfaceId);
		jPayInfo.put("paymentName", jPayInterface.optString("payInterfaceName"));//支付名称

		jPayInfo.put("payMoneyAmount", payAmount);
		jPayInfo.put("fPayMoneyAmount", amount);

		jPayInfo.put("remark", "开放平台接口下单即支付增加支付记录");

		jPayInfo.put("state", "1");//支付记录默认状态 为付款完成
		jPayInfo.put("stateName", OrderHelper.getPayRecStateName("1"));//支付记录默认状态名称 为付款完成

		jPayInfo.put("needPayMoneyAmount", 0);
		jPayInfo.put("fNeedPayMoneyAmount", "0.00");

		jPayInfo.put("moneyAmount", payAmount);
		jPayInfo.put("fMoneyAmount", amount);

		jPayInfo.put("tranSerialNo", tradeNo);

		/**
		 * 2.1.7 支付单本身信息
		 */
		jPayInfo.put("payRecId", newPayRecId);//生成新的支付单ID

		OrderPriceUtil.setPriceLongValue(jPayInfo, OrderPayPriceKey.lowerLimit, lowerLimit.longValue());        //费用起始额度
		OrderPriceUtil.setPriceDoubleValue(jPayInfo, OrderPayPriceKey.expenseRation, expenseRation.doubleValue());
		jPayInfo.put("lastModifyUserId", "u_sys");
		jPayInfo.put("lastModifyTime", System.currentTimeMillis());

		// The record is keyed by its id inside the order's pay records, and the mapping from
		// record id to order id is registered through OrderPayRecUtil.
		jPayRecs.put(jPayInfo.optString("payRecId"), jPayInfo);
		OrderPayRecUtil.addOrderPayRecId2OrderId(newPayRecId, OrderUtil.getOrderId(jOrder));

		/**
		 * 添加支付明细信息
		 */
		JSONObject jPayDetail = new JSONObject();
		jPayDetail.put("payRecId", jPayInfo.optString("payRecId"));
		jPayDetail.put("payInterfaceId", jPayInfo.optString("payInterfaceId"));//支付ID
		jPayDetail.put("paymentId", jPayInfo.optString("paymentId"));//支付ID
		jPayDetail.put("paymentName", jPayInfo.optString("paymentName"));//支付名称
		jPayDetail.put("tranSerialNo", tradeNo);

		jPayDetail.put("state", "1");//支付明细默认状态 为付款成功
		jPayDetail.put("stateName", OrderHelper.getPayRecStateName("1"));//支付明细默认状态名称 为付款成功

		// Creation and pay times are both the record's last-modified time, written as a string.
		jPayDetail.put("createTime", jPayInfo.optString("lastModifyTime"));//创建时间
		jPayDetail.put("payTime", jPayInfo.optString("lastModifyTime"));//支付时间

		OrderPriceUtil.setPriceLongValue(jPayDetail, OrderPayPriceKey.payMoneyAmount, payAmount);
		OrderPriceUtil.setPriceLongValue(jPayDetail, OrderPayPriceKey.moneyAmount, payAmount);
		OrderPriceUtil.setPriceLongValue(jPayDetail, OrderPayPriceKey.lowerLimit, lowerLimit.longValue());        //费用起始额度
		OrderPriceUtil.setPriceDoubleValue(jPayDetail, OrderPayPriceKey.expenseRation, expenseRation.doubleValue());

		OrderUtil.setPayDetails(jPayInfo, jPayDetail, "u_sys");

		JSONObject jPriceInfo = OrderUtil.getPriceInfo(jOrder);
		long totalOrderNeedPayPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderNeedPayPrice);
		long totalOrderPayPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderPayPrice);
		// Worked example: with 8300 due and 0 paid, a payment of 5000 leaves 3300 due and 5000
		// paid. A second payment then subtracts from those updated values.
		OrderPriceUtil.setPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderNeedPayPrice, totalOrderNeedPayPrice-payAmount);
		OrderPriceUtil.setPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderPayPrice, totalOrderPayPrice+payAmount);
		return MessageHelper.getMessage("0", "成功");
	}

	/**
	 * Adds one unpaid record for the remainder, the amount due minus the amount paid. It uses the
	 * cash-on-delivery interface when the order's pay type is 301 and the online interface
	 * otherwise. No pay-interface lookup, fee limit or ratio is read.
	 */
	private static void addNotPayRec( JSONObject jOrder, long totalOrderNeedPayPrice, long totalPayedPrice) throws Exception {
		JSONObject jPayRecs = OrderUtil.getPayRecsInfo(jOrder);
		long payAmount = totalOrderNeedPayPrice - totalPayedPrice;
		// The long remainder is formatted back into a decimal string for the f-prefixed display
		// fields.
		String amount = PriceUtil.divide100(payAmount);
		//生成新的支付单ID
		List<String> newPayRecIdList = PayRecKeyGeneratorUtil.getPayRecKeyListForUpdateOrder(jOrder, 1);
		String newPayRecId = newPayRecIdList.get(0);
		String payInterfaceId = "payi_1";
		String payInterfaceName = "在线支付";
		String payType = OrderUtil.getOrderPayType(jOrder);
		if (payType.equals("301")){
			payInterfaceId = "payi_0";
			payInterfaceName = "货到付款";
		}
		JSONObject jPayInfo = new JSONObject();
		jPayInfo.put("orderId", OrderUtil.getOrderId(jOrder));
		jPayInfo.put("paymentId", payInterfaceId);//支付ID
		jPayInfo.put("payInterfaceId", payInterfaceId);
		jPayInfo.put("paymentName", payInterfaceName);//支付名称

		jPayInfo.put("payMoneyAmount", 0);
		jPayInfo.put("fPayMoneyAmount", "0.00");

		jPayInfo.put("remark", "开放平台接口下单即支付增加支付记录");

		jPayInfo.put("state", "0");//支付记录默认状态
		jPayInfo.put("stateName", OrderHelper.getPayRecStateName("0"));//支付记录默认状态名称

		jPayInfo.put("needPayMoneyAmount",payAmount );
		jPayInfo.put("fNeedPayMoneyAmount",amount);

		jPayInfo.put("moneyAmount", payAmount);
		jPayInfo.put("fMoneyAmount",amount);

		jPayInfo.put("tranSerialNo", "");

		/**
		 * 2.1.7 支付单本身信息
		 */
		jPayInfo.put("payRecId", newPayRecId);//生成新的支付单ID

		jPayInfo.put("lastModifyUserId", "u_sys");
		jPayInfo.put("lastModifyTime", System.currentTimeMillis());

		jPayRecs.put(jPayInfo.optString("payRecId"), jPayInfo);
		OrderPayRecUtil.addOrderPayRecId2OrderId(newPayRecId, OrderUtil.getOrderId(jOrder));

	}

	//校验支付方式及金额
	private static JSONObject checkAndGetTotalPayRecPrice(String merchantId, JSONObject jOrderInfo, JSONObject jConfig) throws Exception {

		//获取支付记录总金额
		long totalPayedPrice = 0;

		JSONArray jPayRecs = getPayRecs(jOrderInfo);
		boolean isAllowTradeNoNull = jConfig.optBoolean("isAllowTradeNoNull", false);

		for (int i = 0; i < jPayRecs.length(); i++) {
			JSONObject jPayRec = jPayRecs.optJSONObject(i);
			if(jPayRec == null || jPayRec.length()==0) continue;
			String payInterfaceId = jPayRec.optString("payInterfaceId");

			/** 验证三方工具参数 */
			JSONObject jPayInterface = IsoneModulesEngine.payInterfaceService.getPayInterface(payInterfaceId);
			if (jPayInterface == null) {
				return MessageHelper.getMessage("241", "商城没有payInterfaceId为【" + payInterfaceId + "】的支付方式");
			}

            String paymentMerchantId = merchantId;

            // A merchant with no stored inherit setting counts as inheriting, so its payment
            // interfaces are checked against head_merchant.
            if (isInheritPlatform(merchantId)) {
                paymentMerchantId = "head_merchant";
            }

            boolean isY = IsoneModulesEngine.merchantPaymentService.checkMerchantHasUsePayInterface(paymentMerchantId, payInterfaceId);
            if (!isY) {
                return MessageHelper.getMessage("242", "商家" + merchantId + "没有配置payInterfaceId为【" + payInterfaceId + "】的支付方式");
            }

			String amount = jPayRec.optString("amount");
			String tradeNo = jPayRec.optString("tradeNo");
			if (StringUtils.isBlank(payInterfaceId)) {
				return MessageHelper.getMessage("243", "payInterfaceId不能为空");
			}
			if (StringUtils.isBlank(amount)) {
				return MessageHelper.getMessage("244", "amount不能为空");
			}
			//校验 金额是不是 数字
			if (!Util.isNumb(amount)) {
				return MessageHelper.getMessage("245", "amount【" + amount + "】格式错误，必须为整数或者小数");
			}

			if (!isAllowTradeNoNull && StringUtils.isBlank(tradeNo)) {//是否验证第三方交易流水号不能为空
				return MessageHelper.getMessage("246", "tradeNo不能为空");
			}
			// Null or empty entries were skipped above, so they add nothing. The result is
			// compared with totalOrderNeedPayPrice in addOrder.
			totalPayedPrice += PriceUtil.multiply100(amount);
		}

		JSONObject jResult = new JSONObject();
		jResult.put("code", "0");
		jResult.put("totalPayedPrice", totalPayedPrice);

		return jResult;
	}

	/**
	 * Removes each listed unpaid id from the order's pay records in memory. A null or empty list
	 * and blank ids are skipped.
	 */
	private static void deleteUnPayPayRecord(JSONObject jOrder) throws Exception {
		List<String> unPayRecIds = OrderHelper.getUnPayPayIdsInfo(jOrder);
		JSONObject jPayRecs = OrderUtil.getPayRecsInfo(jOrder);
		if (unPayRecIds != null && unPayRecIds.size() > 0) {
			for (String payRecId : unPayRecIds) {
				if (StringUtils.isBlank(payRecId)) {
					continue;
				}
				jPayRecs.remove(payRecId);
			}
		}
	}

	/**
	 * Accepts items either as a JSON array or as a string holding one. It returns null when the
	 * value is missing or does not parse.
	 */
	private static JSONArray getItems(JSONObject jOrderInfo) throws Exception{
		JSONArray items = jOrderInfo.optJSONArray("items");
		if(items==null){
			try{
				items = new JSONArray(jOrderInfo.optString("items"));
			}catch (JSONException e){

			}
		}
		return items;
	}

	/**
	 * Same dual form as getItems, but it never returns null: a missing or unparsable value becomes
	 * an empty array, so callers simply loop zero times.
	 */
	private static JSONArray getPayRecs(JSONObject jOrderInfo) throws Exception{
		JSONArray payRecs = jOrderInfo.optJSONArray("payRecs");
		if(payRecs==null){
			try{
				payRecs = new JSONArray(jOrderInfo.optString("payRecs"));
			}catch (JSONException e){

			}
		}
		if(payRecs==null){
			payRecs = new JSONArray();
		}
		return payRecs;
	}

	/**
	 * Returns null when deliveryInfo is missing or does not parse, which checkAndSetDeliveryInfo
	 * reports under code 231.
	 */
	private static JSONObject getDeliveryInfo(JSONObject jOrderInfo) throws Exception{
		JSONObject deliveryInfo = jOrderInfo.optJSONObject("deliveryInfo");
		if(deliveryInfo==null){
			try{
				deliveryInfo = new JSONObject(jOrderInfo.optString("deliveryInfo"));
			}catch (JSONException e){

			}
		}
		return deliveryInfo;
	}

	/**
	 * The key must match an enum constant name exactly, case included. Any other value, the empty
	 * string included, gives null.
	 */
	private static OrderType getOrderTypeByKey(String orderTypeKey) throws Exception{
		OrderType value = null;
		try {
			value = OrderType.valueOf(orderTypeKey);
		}catch (IllegalArgumentException e){

		}
		return value;
	}


	/**
	 * Same exact-name rule as getOrderTypeByKey: an unknown or empty key gives null, reported by
	 * addOrder under code 104.
	 */
	private static OrderState getOrderStateByKey(String orderStateKey) throws Exception{
		OrderState value = null;
		try {
			value = OrderState.valueOf(orderStateKey);
		}catch (IllegalArgumentException e){

		}
		return value;
	}

    /**
     * Reads a stored content value under a per-merchant key, for example
     * paymentSetting_m1_inheritPlatform for merchant m1. A blank value means inheriting. Otherwise
     * only "T" means inheriting, and any other value means the merchant's own payment settings are
     * used.
     */
    private static boolean isInheritPlatform(String merchantId) throws Exception {
        String key = "paymentSetting_" + merchantId + "_inheritPlatform";

        String s = StaticPigeonEngine.pigeon.getFlexObjectFactory().getContent(key);
        if (StringUtils.isBlank(s)) {
            return true;
        }
        return s.equals("T");
    }

}
