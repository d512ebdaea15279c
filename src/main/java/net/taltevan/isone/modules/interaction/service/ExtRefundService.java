package net.taltevan.isone.modules.interaction.service;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.commons.Util;
import net.taltevan.isone.functions.account.AccountFunction;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.merchant.MerchantSysArgumentUtil;
import net.taltevan.isone.modules.order.OrderCardApplyHelper;
import net.taltevan.isone.modules.order.OrderItemUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderItemObjectType;
import net.taltevan.isone.modules.order.bean.OrderType;
import net.taltevan.isone.modules.orderrefund.RefundHelper;
import net.taltevan.isone.modules.orderrefund.tools.RefundOrderValueUtil;
import net.taltevan.isone.modules.payment.applyimpl.AlipayMobile.util.StringUtil;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.isone.modules.price.SkuUtil;
import net.taltevan.isone.modules.sysargument.SysArgumentUtil;
import net.taltevan.isone.modules.user.UserUtil;
import net.taltevan.isone.open.product.SkuRatioGet;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Instances hold only the injected storage engine. The per-merchant ERP cache lives in each call's
 * own HashMap, so no merchant state carries over from one call to the next.
 */
public class ExtRefundService {
	/**
	 * Storage engine used for flex content reads and writes, sorted lists and id generation; it
	 * stays null until setPigeon is called.
	 */
	IPigeonEngine pigeon;

	/**
	 * Injection point for the storage engine; every method that reads or writes lists or flex
	 * content depends on this having been called first.
	 */
	public void setPigeon(IPigeonEngine pigeon) {
		this.pigeon = pigeon;
	}

	/**
	 * 获取B2C退货单信息
	 */
	public JSONArray getRefundDocs(List<SortListObject> lists,
			String merchantId) throws Exception {
		// Output order follows the id order of the given sort-list entries. An entry is dropped
		// when its content is blank, when its merchantId differs from the argument, or when its
		// conversion throws; each such exception is printed and the loop moves on, so the array
		// can be shorter than the list.
		JSONArray jRefunds = new JSONArray();
		// An id list that is null or empty skips the loop and yields an empty array rather than an
		// error.
		List<String> ids = Util.getIds(lists);
		if (ids != null && ids.size() > 0) {
			for (int i = 0; i < ids.size(); i++) {
				try {
					String refundContent = pigeon.getFlexObjectFactory()
							.getContent(ids.get(i));
					if (StringUtils.isNotBlank(refundContent)) {
						JSONObject jRefund = new JSONObject(refundContent);
						if (jRefund != null) {
							String mid = jRefund.optString("merchantId");
							// equals is called on the document's value, so a null merchantId
							// argument matches no document.
							if (mid.equals(merchantId)) {// 过滤商家
								// The converted record replaces the raw document, and isFromB2C is
								// added to the converted copy, not to the stored content.
								jRefund = modifyRefundDocInfo(jRefund);
								jRefund.put("isFromB2C", true);
								jRefunds.put(jRefund);
							}
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return jRefunds;
	}

	/**
	 * 获取B2C退货单信息
	 */
	public JSONArray getRefundDocsForERPInit(List<SortListObject> lists,
			String merchantId) throws Exception {
		// Same read-and-filter loop as getRefundDocs, plus three gates: a non-empty states object,
		// a refund state chosen by the merchant's erpRefundWhen setting, and an approval state of
		// state_1. Documents that pass go through the ERP-init conversion.
		JSONArray jRefunds = new JSONArray();
		List<String> ids = Util.getIds(lists);
		if (ids != null && ids.size() > 0) {
			for (int i = 0; i < ids.size(); i++) {
				try {
					String id = ids.get(i);
					String refundContent = pigeon.getFlexObjectFactory()
							.getContent(id);
					if (StringUtils.isNotBlank(refundContent)) {
						JSONObject jRefund = new JSONObject(refundContent);
						if (jRefund != null) {
							String mid = jRefund.optString("merchantId");
							if (mid.equals(merchantId)) {// 过滤商家
								JSONObject states = jRefund
										.optJSONObject("states");
								// A document with no states, or an empty one, is skipped before
								// the merchant setting is even read.
								if (states == null || states.length() == 0) {
									continue;
								}

								// erpRefundWhen为"1"时只推送退款已完成的单据，否则只推送退款未完成的单据
								String erpRefundWhen = "2";

								try {

									// A setting object with no value key gives optString an empty
									// result, which is not "1", so such a merchant also falls into
									// the unfinished-only branch.
									JSONObject argObj = SysArgumentUtil
											.getSysArgument(
													merchantId,
													"col_m_sysargument_interaction",
													"erpRefundWhen");
									if (argObj != null) {
										erpRefundWhen = argObj
												.optString("value");
									}
								} catch (Exception e) {
								}
								// Finished-only mode needs a refundState whose state equals
								// Refund_1; for example, a document in Refund_2, or one with no
								// refundState, is skipped.
								if (StringUtils.equals("1", erpRefundWhen)) {

									JSONObject refundState = states
											.optJSONObject("refundState");
									if (refundState == null) {
										continue;
									}
									String refundStateValue = refundState
											.optString("state");
									if (!StringUtil.equals("Refund_1",
											refundStateValue)) {
										continue;
									}
								} else {
									// 1.退款状态不是”处理完成“（Refund_1）
									JSONObject refundState = states
											.optJSONObject("refundState");
									// In unfinished-only mode a missing or empty refundState lets
									// the document through, and only the Refund_1 state is
									// excluded.
									if (refundState != null
											&& refundState.length() > 0) {
										String refundStateValue = refundState
												.optString("state");
										if (StringUtil.equals("Refund_1",
												refundStateValue)) {
											continue;
										}
									}

								}
								// 2.审批状态为”已同意“(state_1)

								JSONObject approveState = states
										.optJSONObject("approveState");
								// If approveState is absent, this call throws and the outer catch
								// drops the document, so only documents that carry approveState
								// with state_1 reach conversion.
								String approveStateValue = approveState
										.optString("state");
								if (StringUtils.isNotBlank(approveStateValue)
										&& approveStateValue.equals("state_1")) {
									// The ERP-init conversion also fills refundStatus and complete
									// from the refund state, which the plain conversion does not.
									jRefund = modifyRefundDocInfoForERPInit(jRefund);
									jRefund.put("isFromB2C", true);
									jRefunds.put(jRefund);
								}

							}
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		return jRefunds;
	}

	/**
	 * Returns an empty object for a null input. When no order matches the alias code, the result
	 * holds only aliasCode and refundType. Any exception is printed and rethrown, so getRefundDocs
	 * drops just that one document.
	 */
	public JSONObject modifyRefundDocInfo(JSONObject jRefund) throws Exception {
		JSONObject jRefund_result = new JSONObject();
		if (jRefund != null) {
			try {
				// 订单号
				String aliasCode = RefundOrderValueUtil.getOrderAliasCode(jRefund);
				// 退货单类型
				String refundType = jRefund.optString("refundType");// return退货，cancel取消，change变更，reason 原因
				// Here the alias code comes from RefundOrderValueUtil, whereas the ERP-init
				// variant reads the orderAliasCode field directly.
				jRefund_result.put("aliasCode", aliasCode);
				jRefund_result.put("refundType", refundType);

				String returnDocId = "";

				// Every section below depends on this order lookup; a null order leaves the result
				// with only the two keys already set.
				JSONObject jOrder = IsoneOrderEngine.orderService
						.getOrderByAliasCode(aliasCode);
				if (jOrder != null) {
					// 退款单Id
					jRefund_result.put("refundId", jRefund.optString("id"));
					// 退货单ID
					jRefund_result.put("refDocId",
							jRefund.optString("returnOrderId"));
					// 关闭理由
					JSONObject closeInfo = jRefund.optJSONObject("closeInfo");
					// closeInfo is copied only when present, so the key is absent rather than null
					// for documents that were never closed.
					if (null != closeInfo) {
						jRefund_result.put("closeInfo", closeInfo);
					}

					JSONObject jBuyer = new JSONObject();
					/***** 买家信息 start ***********/
					JSONObject jBuyerInfo = jRefund.optJSONObject("buyerInfo");// 买家信息
					// A missing buyerInfo is replaced by an empty object so each optString below
					// yields an empty string instead of throwing; the same object feeds
					// buyerLoginId in the order section.
					if (jBuyerInfo == null) {
						jBuyerInfo = new JSONObject();
					}
					// 买家用户ID
					jBuyer.put("buyerUserId", jBuyerInfo.optString("userId"));
					// 会员登录名
					jBuyer.put("loginId", jBuyerInfo.optString("loginId"));
					// 会员真实名
					jBuyer.put("realName", jBuyerInfo.optString("realName"));

					// 买家联系手机/联系人
					JSONObject jDelivery = new JSONObject();
					JSONObject jDeliveryInfo = jRefund
							.optJSONObject("deliveryInfo");// 用户配送信息
					// Same empty-object fallback for deliveryInfo, whose fields are reused below
					// in the buyer and order sections.
					if (jDeliveryInfo == null) {
						jDeliveryInfo = new JSONObject();
					}
					jDelivery.put("address", jDeliveryInfo.optString("address"));// 配送地址
					jDelivery.put("userName",
							jDeliveryInfo.optString("userName"));// 会员真实名，收货人
					// regionPath is filled from the same address field as address, not from a
					// separate region value.
					jDelivery.put("regionPath",
							jDeliveryInfo.optString("address"));// 配送地址
					jDelivery.put("deliveryRuleName",
							jDeliveryInfo.optString("deliveryRuleName"));
					jDelivery.put("mobile", jDeliveryInfo.optString("mobile"));// 手机号
					jDelivery.put("postalCode",
							jDeliveryInfo.optString("postalCode"));
					jDelivery.put("phone", jDeliveryInfo.optString("phone"));// 电话
					// The buyer section repeats the delivery phone and receiver name, so both
					// sections carry those values.
					jBuyer.put("phone", jDeliveryInfo.optString("phone"));
					jBuyer.put("pickUserName",
							jDeliveryInfo.optString("userName"));// 提货人

					jRefund_result.put("buyerInfo", jBuyer);
					jRefund_result.put("deliveryInfo", jDelivery);

					/***** 用户信息 end ***********/
					/***** 订单信息 start ***********/
					JSONObject jOrderBaseInfo = new JSONObject();
					// Pay state codes are turned into display labels; a missing pay state keeps
					// the 未支付 default, and an unknown code passes through as its raw string. For
					// example, state p201 becomes 已支付, while an unlisted code such as x stays x.
					JSONObject jStates = OrderUtil.getStates(jOrder);
					// 支付状态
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
					// 订单处理状态
					JSONObject jProcessState = OrderUtil.getProcessState(jStates);
					// Same mapping pattern for the processing state: a missing state keeps the 未处理
					// default, and unlisted codes are copied through unchanged.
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
					// 查订单信息
					String orderType = jOrder.optString("orderType");// common普通订单，group团购订单，panic抢购订单，pack包裹订单，tryuse试用订单，auction拍卖订单
					// Only the six listed OrderType names are turned into labels; any other order
					// type string is copied as-is.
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
					// 查订单信息
					jOrderBaseInfo.put("payState", payState);
					jOrderBaseInfo.put("processState", processState);
					// totalPrice is the order's totalOrderRealPrice as a long, and optLong gives 0
					// when that key is missing.
					JSONObject jOrderPriceInfo = jOrder
							.optJSONObject("priceInfo");
					jOrderBaseInfo.put("totalPrice",
							jOrderPriceInfo.optLong("totalOrderRealPrice"));// 总金额
					jOrderBaseInfo.put("orderCreateTime",
							jOrder.optString("createTime"));// 下单日期
					jOrderBaseInfo.put("orderType", orderType);// 订单类型
					// 买家登录名
					jOrderBaseInfo.put("buyerLoginId",
							jBuyerInfo.optString("loginId"));
					// 配送方式
					jOrderBaseInfo.put("deliveryRuleName",
							jDeliveryInfo.optString("deliveryRuleName"));
					// 填充退货单 修改使用
					jRefund_result.put("orderBaseInfo", jOrderBaseInfo);

					/***** 订单信息 end ***********/
					/***** 退货单信息 start ***********/
					jRefund_result.put("refundStatus", "0");// 退款状态：0-未退款，1-退款成功，2-已退款（网银线下操作），-1-退款失败
					// refundTime and fillFormDate below are the moment of conversion in epoch
					// milliseconds, not times read from the stored document.
					jRefund_result.put("refundTime",
							String.valueOf(System.currentTimeMillis()));// 退款时间
					jRefund_result.put("isPrint", "0");// 是否打印
					jRefund_result.put("isApproval", "0");// 是否审核
					// This string placeholder is overwritten further down in this method by the
					// document's factRefundPrice as a long.
					jRefund_result.put("factRefundPrice", "0");// 实际退款金额
					// 财务审批状态 finApproveState：0-未批准,1-已批准,2-拒绝批准
					jRefund_result.put("finApproveState", "0");
					jRefund_result.put("isComplete", "0");// 是否完成

					// 填充退款原因使用
					JSONObject jReason = jRefund.optJSONObject("reason");
					// The refund's own reason wins, and its name is copied into a reason key on
					// that same object. Otherwise the order's reason object is used as-is; with
					// org.json, putting a null value removes the key, so no reason key is written
					// when both are absent.
					if (jReason == null) {
						jReason = jOrder.optJSONObject("reason");
					} else {
						jReason.put("reason", jReason.optString("name"));
					}
					jRefund_result.put("reason", jReason);

					// 退货退款总金额
					jRefund_result.put("totalRefundPrice",
							jRefund.optString("totalRefundPrice"));
					// 退货运费
					jRefund_result.put("totalMoveRefundPrice",
							jRefund.optString("deliveryPrice"));
					// 其他优惠
					jRefund_result.put("otherDiscountPrice",
							jRefund.optString("otherDiscountPrice"));
					// 实际退款金额
					jRefund_result.put("factRefundPrice",
							jRefund.optLong("factRefundPrice"));
					// 客服补偿
					jRefund_result.put("totalExpensePrice",
							jRefund.optString("totalExpensePrice"));
					// 处理意见
					jRefund_result.put("responsibility",
							jRefund.optString("responsibility"));
					// 退货描述
					jRefund_result.put("description",
							jRefund.optString("remark"));
					// 申请时间 fillFormDate
					jRefund_result.put("fillFormDate",
							String.valueOf(System.currentTimeMillis()));
					// 填单人
					jRefund_result.put("fillFormUser",
							jRefund.optString("applyUser"));
					// The applicant is resolved through the admin service by the applyUser key,
					// and UserUtil turns the result into the display name stored as
					// fillFormUserName.
					JSONObject jUser = IsoneModulesEngine.adminService
							.getUserByKey(jRefund.optString("applyUser"));
					String applyUserName = UserUtil.getRealName(jUser);
					// 填单人姓名
					jRefund_result.put("fillFormUserName", applyUserName);

					// 申请人与审批人真实姓名
					jRefund_result.put("exApproveUserName",
							jRefund.optString("approveUserName"));
					jRefund_result.put("exApproveUser",
							jRefund.optString("approveUserLoginId"));
					
					// The exchange rate is passed through as the document's string, or as an empty
					// string when absent.
					String rateOfExchange = jRefund.optString("rateOfExchange");
					jRefund_result.put("rateOfExchange",rateOfExchange);
					
					
					jRefund_result.put("isStore", "true");
					String merchantId = OrderUtil.getSellerId(jOrder);
					// getJSONArray throws when refundInfo is missing, and the catch below
					// rethrows, so such a document fails conversion. The same array object handed
					// to convertRefundWay is what gets stored under refundInfo.
					JSONArray jRefundInfo = jRefund.getJSONArray("refundInfo");
					RefundHelper.convertRefundWay(jRefundInfo, false, "0",
							merchantId);
					jRefund_result.put("refundInfo", jRefundInfo);

					// B2C内部的退款单状态

					jRefund_result.put("B2CRefundStates",
							OrderUtil.getStates(jRefund));

					// payDetails支付方式详情

					JSONArray array1 = new JSONArray();
					// Each pay record is flattened into one payDetails entry; payInterfaceId is
					// converted through RefundHelper using the seller id taken from the order, not
					// the refund document.
					JSONArray jPayInfos = OrderUtil.getPayRecArrayInfo(jRefund);
					for (int i = 0; i < jPayInfos.length(); i++) {
						JSONObject jPayInfo = jPayInfos.optJSONObject(i);
						JSONObject jPayDetails = new JSONObject();
						jPayDetails.put("payMoneyAmount",
								jPayInfo.optString("moneyAmount"));
						jPayDetails
								.put("paymentName", jPayInfo
										.optString("paymentName"));
						jPayDetails.put("state", jPayInfo.optString("state"));
						jPayDetails.put("paymentType", RefundHelper
								.convertPayInterfaceId(jPayInfo
										.optString("payInterfaceId"), false,
										merchantId));
						array1.put(jPayDetails);
					}

					jRefund_result.put("payDetails", array1);

					/***** 退货单明细信息 start ***********/
					JSONArray jItems_result = new JSONArray();
					// Items come from the refund document keyed by item id, and the output array
					// follows the key iteration order.
					JSONObject jItems = OrderUtil.getOrderItems(jRefund);
					Iterator it = jItems.keys();
					while (it.hasNext()) {
						String itemId = (String) it.next();
						// 商品
						JSONObject jItem = jItems.optJSONObject(itemId);

						// Combined items inside virtual goods are removed through the key iterator
						// and produce no output entry.
						if (OrderItemUtil.checkItemIsVirtual(jItem)
								&& OrderItemUtil.getItemObjectType(jItem) == OrderItemObjectType.combine) {
							// 虚物品中的组合商品不需要传到ERP
							it.remove();
							continue;
						}
						JSONObject jItem_result = new JSONObject();
						// Prices are read as longs, with 0 for missing keys. totalSalePayPrice
						// prefers refundTotalPrice; only when that key is absent does it fall back
						// to totalSalePayPrice, so a present refundTotalPrice of 0 is kept as 0.
						JSONObject jPriceInfo = jItem.optJSONObject("priceInfo");

						long amount = jItem.optLong("amount");
						long exchangedAmount = jItem.optLong("exchangedAmount");
						long unitPrice = jPriceInfo.optLong("unitPrice");
						long refundPrice = jPriceInfo.optLong("refundPrice");
						long totalSalePayPrice = jPriceInfo
								.optLong("refundTotalPrice");
						if (!jPriceInfo.has("refundTotalPrice")) {// 兼容老数据，保留之前的规则
							totalSalePayPrice = jPriceInfo
									.optLong("totalSalePayPrice");
						}
						long totalPrice = jPriceInfo.optLong("totalPrice");

						// amount 商品数量
						jItem_result.put("amount", amount);

						// saleAmount 售卖单位
						jItem_result.put("saleAmount", exchangedAmount);

						// unitPrice 单位价格
						jItem_result.put("unitPrice", unitPrice);

						// refundPrice 按售卖单位计算时的退款价格
						jItem_result.put("refundPrice", refundPrice);

						// totalSalePayPrice 售卖单位对应的实际支付价格
						jItem_result.put("totalSalePayPrice", totalSalePayPrice);

						// totalPayPrice 货品单位对应的实际支付价格
						jItem_result.put("totalPayPrice", totalPrice);

						// skuName
						jItem_result.put("skuName", jItem.optString("name"));// 货品规格名称

						// 商品编码
						String productId = jItem.optString("productId");
						// productId is also the key used below to load every sku of the product
						// when a ratio conversion applies.
						jItem_result.put("productId", productId);

						// Fallback value for the sku key whenever no usable ratio or product sku
						// list exists.
						String itemRealSkuId = OrderItemUtil.getRealSkuId(jItem);

						/* 根据sku的换算比例 转为基本单位的sku start */
						JSONObject itemRatioRealSkuIdObj = SkuRatioGet
								.getSkuRatio(jItem.optString("skuId"));
						// 有换算比例
						if (itemRatioRealSkuIdObj != null
								&& itemRatioRealSkuIdObj.length() > 0) {
							// 转换数量
							String ratio = itemRatioRealSkuIdObj
									.optString("ratio");
							// 要转换的sku
							String baseSkuId = itemRatioRealSkuIdObj
									.optString("baseSkuId");
							// With a ratio and a base sku, the item is restated in base units.
							// saleAmount and amount are multiplied by the ratio, refundPrice
							// becomes totalSalePayPrice divided by the new saleAmount rounded
							// half-up to a whole number, and unitPrice is divided by the ratio.
							// Example: exchangedAmount 2, amount 2, ratio 6, totalSalePayPrice
							// 1000, unitPrice 600 gives saleAmount 12, amount 12, refundPrice 83
							// (from 83.33) and unitPrice 100.
							if (StringUtils.isNotBlank(ratio)
									&& StringUtils.isNotBlank(baseSkuId)) {
								// sku对应的商品所有的sku
								List<JSONObject> skus = IsoneModulesEngine.pskuService
										.getAllList(productId);
								// An empty or null sku list for the product means no conversion at
								// all; the sku falls back and the unconverted quantities stay.
								if (skus != null && skus.size() > 0) {
									// 获取转换的基本单位的sku对象
									JSONObject newSku = SkuUtil
											.getSkuBySkuId(skus, baseSkuId);
									jItem_result.put("sku", newSku.optString("skuId"));
									// 售卖单位*（ratio转换数量）
									jItem_result
											.put("saleAmount",
													exchangedAmount
															* Integer
																	.parseInt(ratio));
									// totalSalePayPrice/售卖单位
									jItem_result
											.put("refundPrice",
													new BigDecimal(
															totalSalePayPrice)
															.divide(new BigDecimal(
																	jItem_result.optInt("saleAmount")),
																	0,
																	BigDecimal.ROUND_HALF_UP));
									// 实际购买数量*（ratio转换数量）
									jItem_result.put("amount", amount
											* Integer.parseInt(ratio));
									// unitPrice/转换数量
									jItem_result
											.put("unitPrice",
													new BigDecimal(
															unitPrice)
															.divide(new BigDecimal(
																	ratio),
																	0,
																	BigDecimal.ROUND_HALF_UP));
								} else {
									jItem_result.put("sku", itemRealSkuId);
								}

							} else {
								jItem_result.put("sku", itemRealSkuId);
							}
						} else {
							jItem_result.put("sku", itemRealSkuId);
						}
						
						// The real sku id comes from the sku service first and falls back to the
						// item's own realSkuId field when blank. It is used only as the newSkuId
						// fallback below.
						String realSkuId =IsoneModulesEngine.pskuService.getRealSkuIdBySkuId(jItem.optString("skuId"));
						if(StringUtils.isBlank(realSkuId)){
							realSkuId = jItem.optString("realSkuId");
						}

						// Second pass of the same conversion, this time writing newSkuId. The
						// quantities are recomputed from the same unchanged locals, so when the
						// ratio lookup returns the same ratio they equal the first pass; only the
						// fallback id source differs from the sku key.
						JSONObject newRatioRealSkuIdObj = SkuRatioGet
								.getSkuRatio(jItem.optString("skuId"));
						if (newRatioRealSkuIdObj != null
								&& newRatioRealSkuIdObj.length() > 0) {
							// 转换数量
							String ratio = newRatioRealSkuIdObj
									.optString("ratio");
							// 要转换的sku
							String baseSkuId = newRatioRealSkuIdObj
									.optString("baseSkuId");
							if (StringUtils.isNotBlank(ratio)
									&& StringUtils.isNotBlank(baseSkuId)) {
								// sku对应的商品所有的sku
								List<JSONObject> skus = IsoneModulesEngine.pskuService
										.getAllList(productId);
								if (skus != null && skus.size() > 0) {
									// 获取转换的基本单位的sku对象
									JSONObject newSku = SkuUtil
											.getSkuBySkuId(skus, baseSkuId);
									jItem_result.put("newSkuId", newSku.optString("skuId"));
									// 售卖单位*（ratio转换数量）
									jItem_result
											.put("saleAmount",
													exchangedAmount
															* Integer
																	.parseInt(ratio));
									// totalSalePayPrice/售卖单位
									jItem_result
											.put("refundPrice",
													new BigDecimal(
															totalSalePayPrice)
															.divide(new BigDecimal(
																	jItem_result.optInt("saleAmount")),
																	0,
																	BigDecimal.ROUND_HALF_UP));
									// 实际购买数量*（ratio转换数量）
									jItem_result.put("amount", amount
											* Integer.parseInt(ratio));
									// unitPrice/转换数量
									jItem_result
											.put("unitPrice",
													new BigDecimal(
															unitPrice)
															.divide(new BigDecimal(
																	ratio),
																	0,
																	BigDecimal.ROUND_HALF_UP));
								} else {
									jItem_result.put("newSkuId", realSkuId);
								}

							} else {
								jItem_result.put("newSkuId", realSkuId);
							}
						} else {
							jItem_result.put("newSkuId", realSkuId);
						}

						/* 根据sku的换算比例 转为基本单位的sku end */

						// 产品名称 name
						jItem_result.put("name", jItem.optString("name"));

						// 凭证状态 voucherState
						jItem_result.put("voucherState", "0");

						// B2C SKU_ID
						jItem_result.put("skuId", jItem.optString("skuId"));

						// 币种名称 moneyTypeName
						jItem_result.put("moneyTypeName", jItem
								.optString("moneyTypeName"));

						// 退货单据编码
						if (StringUtils.isNotBlank(returnDocId)) {
							jItem_result.put("returnDocId", returnDocId);
						}
						jItems_result.put(jItem_result);
					}
					// Items are attached after the loop, so a throw inside the loop means the
					// method rethrows and no partial item list is returned.
					jRefund_result.put("items", jItems_result);
					/***** 退货单明细信息 end ***********/

				}

			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			}
		}

		return jRefund_result;
	}

	/**
	 * Mirrors modifyRefundDocInfo with these differences: the alias code comes from the
	 * orderAliasCode field, and closeInfo, buyerUserId, the applicant and approver names and the
	 * initial refundStatus are left out. refundInfo is read optionally, and refundStatus plus
	 * complete are derived from the refund state after the order block, even when no order
	 * matches.
	 */
	public JSONObject modifyRefundDocInfoForERPInit(JSONObject jRefund)
			throws Exception {
		JSONObject jRefund_result = new JSONObject();
		if (jRefund != null) {
			try {
				// 订单号
				String aliasCode = jRefund.optString("orderAliasCode");
				// 退货单类型
				String refundType = jRefund.optString("refundType");// return退货，cancel取消，change变更，reason
																	// 原因
				jRefund_result.put("aliasCode", aliasCode);
				jRefund_result.put("refundType", refundType);

				String returnDocId = "";

				// As in the plain conversion, a null order skips every section up to the
				// refund-state mapping at the end.
				JSONObject jOrder = IsoneOrderEngine.orderService
						.getOrderByAliasCode(aliasCode);
				if (jOrder != null) {
					// 退款单Id
					jRefund_result.put("refundId", jRefund.optString("id"));
					// 退货单ID
					jRefund_result.put("refDocId",
							jRefund.optString("returnOrderId"));

					JSONObject jBuyer = new JSONObject();
					/***** 买家信息 start ***********/
					JSONObject jBuyerInfo = jRefund.optJSONObject("buyerInfo");// 买家信息
					if (jBuyerInfo == null) {
						jBuyerInfo = new JSONObject();
					}
					// 会员登录名
					jBuyer.put("loginId", jBuyerInfo.optString("loginId"));
					// 会员真实名
					jBuyer.put("realName", jBuyerInfo.optString("realName"));

					// 买家联系手机/联系人
					JSONObject jDelivery = new JSONObject();
					JSONObject jDeliveryInfo = jRefund
							.optJSONObject("deliveryInfo");// 用户配送信息
					if (jDeliveryInfo == null) {
						jDeliveryInfo = new JSONObject();
					}
					jDelivery.put("address", jDeliveryInfo.optString("address"));// 配送地址
					jDelivery.put("userName",
							jDeliveryInfo.optString("userName"));// 会员真实名，收货人
					jDelivery.put("regionPath",
							jDeliveryInfo.optString("address"));// 配送地址
					jDelivery.put("deliveryRuleName",
							jDeliveryInfo.optString("deliveryRuleName"));
					jDelivery.put("mobile", jDeliveryInfo.optString("mobile"));// 手机号
					jDelivery.put("postalCode",
							jDeliveryInfo.optString("postalCode"));
					jDelivery.put("phone", jDeliveryInfo.optString("phone"));// 电话
					jBuyer.put("phone", jDeliveryInfo.optString("phone"));
					jBuyer.put("pickUserName",
							jDeliveryInfo.optString("userName"));// 提货人

					jRefund_result.put("buyerInfo", jBuyer);
					jRefund_result.put("deliveryInfo", jDelivery);

					/***** 用户信息 end ***********/
					/***** 订单信息 start ***********/
					JSONObject jOrderBaseInfo = new JSONObject();
					JSONObject jStates = OrderUtil.getStates(jOrder);
					// 支付状态
					JSONObject jPayState = OrderUtil.getPayState(jStates);
					// Pay and processing state labels use the same code table and defaults as
					// modifyRefundDocInfo; unlisted codes pass through unchanged.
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
					// 订单处理状态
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
					// 查订单信息
					String orderType = jOrder.optString("orderType");// common普通订单，group团购订单，panic抢购订单，pack包裹订单，tryuse试用订单，auction拍卖订单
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
					// 查订单信息
					jOrderBaseInfo.put("payState", payState);
					jOrderBaseInfo.put("processState", processState);
					JSONObject jOrderPriceInfo = jOrder
							.optJSONObject("priceInfo");
					jOrderBaseInfo.put("totalPrice",
							jOrderPriceInfo.optLong("totalOrderRealPrice"));// 总金额
					jOrderBaseInfo.put("orderCreateTime",
							jOrder.optString("createTime"));// 下单日期
					jOrderBaseInfo.put("orderType", orderType);// 订单类型
					// 买家登录名
					jOrderBaseInfo.put("buyerLoginId",
							jBuyerInfo.optString("loginId"));
					// 配送方式
					jOrderBaseInfo.put("deliveryRuleName",
							jDeliveryInfo.optString("deliveryRuleName"));
					// 填充退货单 修改使用
					jRefund_result.put("orderBaseInfo", jOrderBaseInfo);

					/***** 订单信息 end ***********/
					/***** 退货单信息 start ***********/
					jRefund_result.put("refundTime",
							String.valueOf(System.currentTimeMillis()));// 退款时间
					jRefund_result.put("isPrint", "0");// 是否打印
					jRefund_result.put("isApproval", "0");// 是否审核
					
					// 实际退款金额
					JSONArray jRefundInfo = jRefund.optJSONArray("refundInfo");
					// Written directly as a long from the document, with no string placeholder
					// first; optLong gives 0 when absent.
					long factRefundPrice = jRefund.optLong("factRefundPrice");
					jRefund_result.put("factRefundPrice", factRefundPrice);// 实际退款金额
					// 财务审批状态 finApproveState：0-未批准,1-已批准,2-拒绝批准
					jRefund_result.put("finApproveState", "0");
					jRefund_result.put("isComplete", "0");// 是否完成

					// 填充退款原因使用
					JSONObject jReason = jRefund.optJSONObject("reason");
					if (jReason == null) {
						jReason = jOrder.optJSONObject("reason");
					} else {
						jReason.put("reason", jReason.optString("name"));
					}
					jRefund_result.put("reason", jReason);

					// 退货退款总金额
					jRefund_result.put("totalRefundPrice",
							jRefund.optString("totalRefundPrice"));
					// 退货运费
					jRefund_result.put("totalMoveRefundPrice",
							jRefund.optString("deliveryPrice"));
					// 其他优惠
					jRefund_result.put("otherDiscountPrice",
							jRefund.optString("otherDiscountPrice"));
					// 客服补偿
					jRefund_result.put("totalExpensePrice",
							jRefund.optString("totalExpensePrice"));
					// 处理意见
					jRefund_result.put("responsibility",
							jRefund.optString("responsibility"));
					// 退货描述
					jRefund_result.put("description",
							jRefund.optString("remark"));
					// 申请时间 fillFormDate
					jRefund_result.put("fillFormDate",
							String.valueOf(System.currentTimeMillis()));
					// 填单人
					jRefund_result.put("fillFormUser",
							jRefund.optString("applyUser"));

					String rateOfExchange = jRefund.optString("rateOfExchange");
					jRefund_result.put("rateOfExchange",rateOfExchange);
					
					jRefund_result.put("isStore", "true");
					String merchantId = OrderUtil.getSellerId(jOrder);
					RefundHelper.convertRefundWay(jRefundInfo, false, "0",
							merchantId);
					jRefund_result.put("refundInfo", jRefundInfo);

					// B2C内部的退款单状态

					jRefund_result.put("B2CRefundStates",
							OrderUtil.getStates(jRefund));

					// payDetails支付方式详情

					JSONArray array1 = new JSONArray();
					JSONArray jPayInfos = OrderUtil.getPayRecArrayInfo(jRefund);
					for (int i = 0; i < jPayInfos.length(); i++) {
						JSONObject jPayInfo = jPayInfos.optJSONObject(i);
						JSONObject jPayDetails = new JSONObject();
						jPayDetails.put("payMoneyAmount",
								jPayInfo.optString("moneyAmount"));
						jPayDetails
								.put("paymentName", jPayInfo
										.optString("paymentName"));
						jPayDetails.put("state", jPayInfo.optString("state"));
						jPayDetails.put("paymentType", RefundHelper
								.convertPayInterfaceId(jPayInfo
										.optString("payInterfaceId"), false,
										merchantId));
						array1.put(jPayDetails);
					}

					jRefund_result.put("payDetails", array1);

					/***** 退货单明细信息 start ***********/
					JSONArray jItems_result = new JSONArray();
					// Item conversion, including the double ratio pass, matches
					// modifyRefundDocInfo line for line, so any change to the unit rules has to be
					// made in both methods.
					JSONObject jItems = OrderUtil.getOrderItems(jRefund);
					Iterator it = jItems.keys();
					while (it.hasNext()) {
						String itemId = (String) it.next();
						// 商品
						JSONObject jItem = jItems.optJSONObject(itemId);

						if (OrderItemUtil.checkItemIsVirtual(jItem)
								&& OrderItemUtil.getItemObjectType(jItem) == OrderItemObjectType.combine) {
							// 虚物品中的组合商品不需要传到ERP
							it.remove();
							continue;
						}
						JSONObject jItem_result = new JSONObject();
						JSONObject jPriceInfo = jItem.optJSONObject("priceInfo");

						long amount = jItem.optLong("amount");
						long exchangedAmount = jItem.optLong("exchangedAmount");
						long unitPrice = jPriceInfo.optLong("unitPrice");
						long refundPrice = jPriceInfo.optLong("refundPrice");
						long totalSalePayPrice = jPriceInfo
								.optLong("refundTotalPrice");
						if (!jPriceInfo.has("refundTotalPrice")) {// 兼容老数据，保留之前的规则
							totalSalePayPrice = jPriceInfo
									.optLong("totalSalePayPrice");
						}
						long totalPrice = jPriceInfo.optLong("totalPrice");

						// amount 商品数量
						jItem_result.put("amount", amount);

						// saleAmount 售卖单位
						jItem_result.put("saleAmount", exchangedAmount);

						// unitPrice 单位价格
						jItem_result.put("unitPrice", unitPrice);

						// refundPrice 按售卖单位计算时的退款价格
						jItem_result.put("refundPrice", refundPrice);

						// totalSalePayPrice 售卖单位对应的实际支付价格
						jItem_result.put("totalSalePayPrice", totalSalePayPrice);

						// totalPayPrice 货品单位对应的实际支付价格
						jItem_result.put("totalPayPrice", totalPrice);

						// skuName
						jItem_result.put("skuName", jItem.optString("name"));// 货品规格名称

						// 商品编码
						String productId = jItem.optString("productId");
						jItem_result.put("productId", productId);

						String itemRealSkuId = OrderItemUtil.getRealSkuId(jItem);

						/* 根据sku的换算比例 转为基本单位的sku start */
						JSONObject itemRatioRealSkuIdObj = SkuRatioGet
								.getSkuRatio(jItem.optString("skuId"));
						// 有换算比例
						if (itemRatioRealSkuIdObj != null
								&& itemRatioRealSkuIdObj.length() > 0) {
							// 转换数量
							String ratio = itemRatioRealSkuIdObj
									.optString("ratio");
							// 要转换的sku
							String baseSkuId = itemRatioRealSkuIdObj
									.optString("baseSkuId");
							if (StringUtils.isNotBlank(ratio)
									&& StringUtils.isNotBlank(baseSkuId)) {
								// sku对应的商品所有的sku
								List<JSONObject> skus = IsoneModulesEngine.pskuService
										.getAllList(productId);
								if (skus != null && skus.size() > 0) {
									// 获取转换的基本单位的sku对象
									JSONObject newSku = SkuUtil
											.getSkuBySkuId(skus, baseSkuId);
									jItem_result.put("sku", newSku.optString("skuId"));
									// 售卖单位*（ratio转换数量）
									jItem_result
											.put("saleAmount",
													exchangedAmount
															* Integer
																	.parseInt(ratio));
									// totalSalePayPrice/售卖单位
									jItem_result
											.put("refundPrice",
													new BigDecimal(
															totalSalePayPrice)
															.divide(new BigDecimal(
																	jItem_result.optInt("saleAmount")),
																	0,
																	BigDecimal.ROUND_HALF_UP));
									// 实际购买数量*（ratio转换数量）
									jItem_result.put("amount", amount
											* Integer.parseInt(ratio));
									// unitPrice/转换数量
									jItem_result
											.put("unitPrice",
													new BigDecimal(
															unitPrice)
															.divide(new BigDecimal(
																	ratio),
																	0,
																	BigDecimal.ROUND_HALF_UP));
								} else {
									jItem_result.put("sku", itemRealSkuId);
								}

							} else {
								jItem_result.put("sku", itemRealSkuId);
							}
						} else {
							jItem_result.put("sku", itemRealSkuId);
						}
						
						String realSkuId =IsoneModulesEngine.pskuService.getRealSkuIdBySkuId(jItem.optString("skuId"));
						if(StringUtils.isBlank(realSkuId)){
							realSkuId = jItem.optString("realSkuId");
						}

						JSONObject newRatioRealSkuIdObj = SkuRatioGet
								.getSkuRatio(jItem.optString("skuId"));
						if (newRatioRealSkuIdObj != null
								&& newRatioRealSkuIdObj.length() > 0) {
							// 转换数量
							String ratio = newRatioRealSkuIdObj
									.optString("ratio");
							// 要转换的sku
							String baseSkuId = newRatioRealSkuIdObj
									.optString("baseSkuId");
							if (StringUtils.isNotBlank(ratio)
									&& StringUtils.isNotBlank(baseSkuId)) {
								// sku对应的商品所有的sku
								List<JSONObject> skus = IsoneModulesEngine.pskuService
										.getAllList(productId);
								if (skus != null && skus.size() > 0) {
									// 获取转换的基本单位的sku对象
									JSONObject newSku = SkuUtil
											.getSkuBySkuId(skus, baseSkuId);
									jItem_result.put("newSkuId", newSku.optString("skuId"));
									// 售卖单位*（ratio转换数量）
									jItem_result
											.put("saleAmount",
													exchangedAmount
															* Integer
																	.parseInt(ratio));
									// totalSalePayPrice/售卖单位
									jItem_result
											.put("refundPrice",
													new BigDecimal(
															totalSalePayPrice)
															.divide(new BigDecimal(
																	jItem_result.optInt("saleAmount")),
																	0,
																	BigDecimal.ROUND_HALF_UP));
									// 实际购买数量*（ratio转换数量）
									jItem_result.put("amount", amount
											* Integer.parseInt(ratio));
									// unitPrice/转换数量
									jItem_result
											.put("unitPrice",
													new BigDecimal(
															unitPrice)
															.divide(new BigDecimal(
																	ratio),
																	0,
																	BigDecimal.ROUND_HALF_UP));
								} else {
									jItem_result.put("newSkuId", realSkuId);
								}

							} else {
								jItem_result.put("newSkuId", realSkuId);
							}
						} else {
							jItem_result.put("newSkuId", realSkuId);
						}

						/* 根据sku的换算比例 转为基本单位的sku end */

						// 产品名称 name
						jItem_result.put("name", jItem.optString("name"));

						// 凭证状态 voucherState
						jItem_result.put("voucherState", "0");

						// B2C SKU_ID
						jItem_result.put("skuId", jItem.optString("skuId"));

						// 币种名称 moneyTypeName
						jItem_result.put("moneyTypeName", jItem
								.optString("moneyTypeName"));

						// 退货单据编码
						if (StringUtils.isNotBlank(returnDocId)) {
							jItem_result.put("returnDocId", returnDocId);
						}
						jItems_result.put(jItem_result);
					}
					jRefund_result.put("items", jItems_result);
					/***** 退货单明细信息 end ***********/

				}
				
				// This runs outside the order check, so it applies even when no order was found.
				// getRefundDocsForERPInit only passes documents whose states object is non-empty,
				// and other callers must do the same.
				JSONObject states = jRefund.optJSONObject("states");
				JSONObject refundState = states.optJSONObject("refundState");
				// 退款状态：0-未退款，1-退款成功，2-已退款（网银线下操作），-1-退款失败
				if (refundState == null || refundState.length() == 0) {
					jRefund_result.put("refundStatus", "0");
					jRefund_result.put("complete", false);
				} else {
					String refundStatusValue = refundState.optString("state");

					if (StringUtils.equals("Refund_1", refundStatusValue)) {// 已退款
						jRefund_result.put("refundStatus", "1");
						jRefund_result.put("complete", true);
					} else if (StringUtils.equals("Refund_2", refundStatusValue)) {// 处理中
						jRefund_result.put("refundStatus", "2");
						jRefund_result.put("complete", false);
					} else if (StringUtils.equals("Refund_3", refundStatusValue)) {// 退款失败
						jRefund_result.put("refundStatus", "-1");
						jRefund_result.put("complete", false);
					} else {
						jRefund_result.put("complete", false);
					}

				}
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			}
		}

		return jRefund_result;
	}

	/**
	 * 记录退货单退货重新推送erp数据日志
	 * 
	 * @throws Exception
	 */
	public void recordExchangeReturnProductOrderDataLog(String id)
			throws Exception {
		// Logs a return document id at most once per merchant list for a later resend to the ERP.
		// Any exception, including a missing document, is printed and swallowed, so callers never
		// see a failure.
		try {
			// 从订单数据源中通过退货单ID获取退货单
			JSONObject jReturnProductDoc = IsoneOrderEngine.afterService
					.getOrder(id);
			// The per-merchant list name is the merchant id followed by a fixed suffix, so each
			// merchant has its own id list, while midList is shared across all merchants.
			String merchantId = jReturnProductDoc.optString("merchantId");
			ISortList midList = pigeon.getListFactory().getList(
					"exchangeReturnProductOrderDataLog_midList", true);
			ISortList list = pigeon.getListFactory().getList(
					merchantId + "exchangeReturnProductOrderDataLog_List", true);

			// The whole list is read and scanned linearly; an id already present ends the method
			// without adding anything.
			List<SortListObject> lt = list
					.getRange(0, (int) list.getSize());
			List<String> ids = Util.getIds(lt);
			for (int i = 0; i < ids.size(); i++) {
				if (ids.get(i).equals(id)) {
					return;
				}
			}
			long currentTime = System.currentTimeMillis();
			// The date key uses yyyyMMdd from the current time, so each merchant gets at most one
			// midList entry per day as long as isExists reports that pair.
			String yyyymmdd = DateUtil.getStringDate(new Timestamp(currentTime),
					"yyyyMMdd");
			if (!midList.isExists(merchantId, yyyymmdd)) {
				SortListObject midSortLO = new SortListObject();
				midSortLO.setKey(yyyymmdd);
				midSortLO.setObjid(merchantId);
				midList.add(midSortLO);
			}
			// The new id is keyed by the current epoch milliseconds, so list order follows
			// insertion time.
			SortListObject sort = new SortListObject();
			sort.setKey(String.valueOf(System.currentTimeMillis()));
			sort.setObjid(id);
			list.add(sort);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 保存重新推送失败退货单记录
	 * 
	 * @param error
	 * @throws Exception
	 */
	public void saveExchangeReturnProductOrderDataErrorLog(String error)
			throws Exception {
		// Stores the error text as flex content under a generated id and indexes that id in a
		// shared sorted list keyed by time. Failures are printed and swallowed.
		try {
			// 生成错误日志id
			String id = "exchangeReturnProductOrderDataError_"
					+ pigeon.getIdGenerator().getId(
							"exchangeReturnProductOrderDataError");
			ISortList list = pigeon.getListFactory().getList(
					"exchangeReturnProductOrderDataErrorLog", true);
			SortListObject sort = new SortListObject();
			sort.setKey(String.valueOf(System.currentTimeMillis()));
			sort.setObjid(id);
			list.add(sort);
			pigeon.getFlexObjectFactory().saveContent(id, error);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 退优惠券方法（供ERP调用）
	 *
	 * @param mid
	 * @param jReturnCoupons
	 * @param isLocalHost
	 * @return
	 * @throws Exception
	 */
	public JSONObject returnCoupon(String mid,JSONArray jReturnCoupons,boolean isLocalHost) throws Exception {
		// Restores coupons to their owners for each element of the input array, writing success
		// and error into the element itself. The returned object carries the same array under
		// result; success and totalRefundAmount are added only when no element failed.
		JSONObject jReturn = new JSONObject();
		// error is never reset between elements, so any failing element leaves a message here and
		// stops the final success and totalRefundAmount keys from being written.
		String error = new String();
		// 实际退款金额
		long totalRefundAmount = 0;
		try {
			// Caches each merchant's ERP mode for this call only, so repeated merchants in one
			// array read the setting once.
			HashMap<String, Boolean> cacheMap = new HashMap<String, Boolean>();
			
			//遍历购物券，添加到返回值中
			for (int i = 0; i < jReturnCoupons.length(); i++) {
				// A non-object element throws on this cast; the outer catch then returns a failure
				// object without the result array.
				JSONObject jReturnCoupon = (JSONObject) jReturnCoupons.get(i);
				if (jReturnCoupon == null) {
					error = "找不到对应购物券信息";
					jReturnCoupon.put("error", error);
					jReturnCoupon.put("success", false);
				} else {
					jReturnCoupon.optString("loginId");
					
					String couponNo = jReturnCoupon.optString("couponNo");
					
					String refundOrderId = jReturnCoupon.optString("docId");
					// Checks run in order, and the first failing one sets error and success false
					// on the element: refund id, coupon number, user, refund document, merchant
					// id, ERP mode, order alias code, and the user's coupon list.
					if (StringUtils.isBlank(refundOrderId)) {
						error = "退款单Id为空";
						jReturnCoupon.put("error", error);
						jReturnCoupon.put("success", false);
					} else if (StringUtils.isBlank(couponNo)) {
						error = "购物券号为空";
						jReturnCoupon.put("error", error);
						jReturnCoupon.put("success", false);
					} else {
					
						// getUser prefers buyerUserId and falls back to loginId.
						JSONObject jUser = getUser(jReturnCoupon);
						if (jUser == null) {
							error = "找不到对应用户";
							jReturnCoupon.put("error", error);
							jReturnCoupon.put("success", false);
						} else {
							
							JSONObject jRefundOrder = IsoneModulesEngine.refundService
									.getRefund(refundOrderId);
							if (jRefundOrder == null) {
								error = "找不到对应退款单";
								jReturnCoupon.put("error", error);
								jReturnCoupon.put("success", false);
							} else {
								String merchantId = RefundOrderValueUtil
										.getMerchantId(jRefundOrder);
								if (StringUtils.isBlank(merchantId)) {
									error = "退款单不存在merchantId";
									jReturnCoupon.put("error", error);
									jReturnCoupon.put("success", false);
								} else {
									// 判断是否与ERP工作交互
									boolean workWithERP = isWorkWithERP(merchantId, cacheMap);
									// 非本地退款时，商家必须处于与ERP工作交互的状态
									if (!isLocalHost) {
										// Remote calls require the merchant to be in ERP mode, and
										// local calls require it not to be. A mismatch fails only
										// this element, and continue moves to the next one; for
										// example, isLocalHost false with a non-ERP merchant
										// yields the message prefixed with that merchant id.
										if(!workWithERP){
											error = merchantId+"：当前商家并非处于与ＥＲＰ工作交互的状态";
											jReturnCoupon.put("error", error);
											jReturnCoupon.put("success", false);
											continue;
										}
									} else {
										// 本地退款时，商家不能处于与ERP工作交互的状态
										if(workWithERP){
											error = merchantId+"：当前商家并未启用ERP，不允许这样退款";
											jReturnCoupon.put("error", error);
											jReturnCoupon.put("success", false);
											continue;
										}
									}

									// The original order's alias code keys the already-returned
									// record through OrderCardApplyHelper and is quoted in the log
									// texts below.
									String oAliasCode = RefundOrderValueUtil.getOrderAliasCode(jRefundOrder);
									if (StringUtils.isBlank(oAliasCode)) {
										error = "找不到对应退货单的原单据外部号";
										jReturnCoupon.put("error", error);
										jReturnCoupon.put("success", false);
									} else {
										// 获取用户的所有的券，再比对券号
										ISortList sortList = IsoneModulesEngine.cardService
												.getUserCardList(
														jUser.optString("id"),
														"cardType_coupons");

										// Only the user's cards of type cardType_coupons are
										// searched, so a matching number on another card type
										// counts as not found.
										long rowCount = sortList.getSize();
										if (rowCount == 0) {
											error = "该会员找不到券";
											jReturnCoupon.put("error", error);
											jReturnCoupon.put("success", false);
										} else {
											// 取回所有券号
											List<SortListObject> lists = sortList
													.getRange(0, -1);
											// All listed ids are fetched in one call, and the
											// results are matched against couponNo by cardNumber.
											List<String> ids = Util.getIds(lists);
											List<JSONObject> result = IsoneModulesEngine.cardService
													.getListDataByIds(ids,
															false);
											JSONObject jCard;
											// isReBack turns true as soon as any card number
											// matches, even if that card is then rejected as
											// already returned, so the 不存在 error appears only when
											// no card matched at all.
											boolean isReBack = false;
											for (Iterator<JSONObject> it = result
													.iterator(); it.hasNext();) {
												jCard = it.next();
												// A null card writes an error onto the element but
												// the loop keeps going, so a later match can set
												// success true while that error key stays on the
												// element.
												if (jCard == null) {
													error = "该会员找不到卡券";
													jReturnCoupon.put("error", error);
													jReturnCoupon.put("success", false);
													continue;
												}

												if (jCard.optString("cardNumber")
														.equals(couponNo)) {// 匹配券号
													
													//判断是否已退款
													isReBack = true;
													// The hasCardDone check comes before any change, so
													// a coupon already marked as returned for this order
													// is neither updated nor counted again.
													boolean hasCardDone = OrderCardApplyHelper.hasCardDone(oAliasCode, jCard.optString("id"), OrderCardApplyHelper.Card_Done_Type.activate);
													if(hasCardDone){
														error = "该券号:[" + couponNo + "]已退过";
														jReturnCoupon.put("error", error);
														jReturnCoupon.put("success", false);
														continue;
														
													}
													//退回购物券
													totalRefundAmount = totalRefundAmount+ jCard.optLong("amount");
													
													// The card is reset to its full amount and marked
													// not canceled before it is saved.
													jCard.put("remainAmount",
															jCard.optString("amount"));
													jCard.put("canceled", "0");
													// 判断时间是否过期
													long effectedEnd = jCard
															.optLong("effectedEnd");
													if (effectedEnd < System
															.currentTimeMillis()) {
														
													}
													// 保存券
													IsoneModulesEngine.cardService
															.updateCard(jCard);

													// 增加操作日志
													JSONObject jCardOperaLog = new JSONObject();
													jCardOperaLog.put(
															"operateType", "取消作废");
													jCardOperaLog
															.put("operateReason",
																	"回退已使用的券！订单号为:"
																			+ oAliasCode);
													jCardOperaLog.put(
															"operateContent",
															"取消作废，卡号为:"
																	+ jCard.optString("cardNumber"));
													jCardOperaLog.put(
															"operateUser",
															"系统");
													jCardOperaLog.put("operateTime",
															String.valueOf(System
																	.currentTimeMillis()));
													IsoneModulesEngine.cardService
															.addOperateLogs(
																	jCardOperaLog,
																	jCard.optString("id"));
													
													long transactionAmount = PriceUtil
															.multiply100(jCard
																	.optDouble("amount"));
													// Passes the negated amount with the operate reason
													// and alias code to the consume log, so the entry
													// refers to this order.
													IsoneModulesEngine.cardService
															.addConsumeLogs(
																	jCard.optString("id"),
																	"4",
																	-transactionAmount,
																	jCardOperaLog
																			.optString("operateReason"),
																	oAliasCode);
													// 设置成已退过
													boolean cardDone = OrderCardApplyHelper
															.setCardDone(
																	oAliasCode,
																	jCard.optString("id"),
																	OrderCardApplyHelper.Card_Done_Type.activate,
																	false);
													if (!cardDone) {
														error = "该券号:[" + couponNo + "]已退过";
														jReturnCoupon.put("error", error);
														jReturnCoupon.put("success", false);
														continue;
													}
													jReturnCoupon.put("success", isReBack);
												}
											}
											// 没有找到
											if (!isReBack) {
												error = "该券号:[" + couponNo + "]不存在";
												jReturnCoupon.put("error", error);
												jReturnCoupon.put("success", false);
											} 
										}
									}
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			jReturn.put("exception", InteractionUtils.getExceptionLog(e));
			jReturn.put("success", false);
			return jReturn;
		}
		// 判断是否有错误
		if (StringUtils.isBlank(error)
				&& StringUtils.isBlank(jReturn.optString("exception"))) {
			jReturn.put("success", true);
			jReturn.put("totalRefundAmount", totalRefundAmount);
		}
		jReturn.put("result", jReturnCoupons);// 返回值数组
		return jReturn;
	}
	
	/**
	 * 退积分方法（供ERP调用）
	 * 
	 * @param mid
	 * @param jReturnIntegral
	 * @param isLocalHost
	 * @return
	 * @throws Exception
	 */
	public JSONObject returnIntegral(String mid,JSONArray jReturnIntegral,boolean isLocalHost) throws Exception {
		// Returns or deducts shopping points per element. A request of "check" only reports an
		// earlier outcome through getIsRefundedInfo. Otherwise a positive integral is a return of
		// paid points and a negative one a deduction of gifted points, booked through
		// updateAccount and logged under the element id plus _forERP.
		JSONObject jReturn = new JSONObject();
		String error = new String();
		int ii = 0;
		try {
			HashMap<String, Boolean> cacheMap = new HashMap<String, Boolean>();
			
			//遍历积分，添加到返回值中
			for (int i = 0; i < jReturnIntegral.length(); i++) {
				JSONObject jUserIntegral = (JSONObject) jReturnIntegral.get(i);
				if (jUserIntegral == null) {
					error = "找不到对应积分信息";
					jUserIntegral.put("error", error);
					jUserIntegral.put("success", false);
				} else {
					jUserIntegral.optString("loginId");
					long integral = jUserIntegral.optLong("integral");
					String rateOfExchange = jUserIntegral.optString("rateOfExchange");
					
					// A blank rate falls back to the interaction-wide default; the rate is only
					// used in the negative branch when the merchant is in ERP mode.
					if(StringUtils.isBlank(rateOfExchange)){
						rateOfExchange = InteractionUtils.getSRateOfRmb2IntegralExchange();
					}
					
					String refundOrderId = jUserIntegral.optString("docId");
					// This id is shared by the check read and the outcome write, so a repeated
					// request with request=check reports what the earlier call stored.
					String id = jUserIntegral.optString("id")+"_forERP";
					String order = jUserIntegral.optString("request");
					//ERP请求查询退款状态
					if(order.equals("check"))
					{
						getIsRefundedInfo(jUserIntegral,id);
					}
					else
					{
						// Zero is rejected, while both positive and negative values go on to the
						// refund checks.
						if (integral == 0) {
							error = "实际退款金额为0或者空值";
							jUserIntegral.put("error", error);
							jUserIntegral.put("success", false);
						} else {
							JSONObject jUser = getUser(jUserIntegral);
							if (jUser == null) {
								error = "找不到对应用户";
								jUserIntegral.put("error", error);
								jUserIntegral.put("success", false);
							} else {
								
								JSONObject jRefundOrder = IsoneModulesEngine.refundService
										.getRefund(refundOrderId);
								if (jRefundOrder == null) {
									error = "找不到对应退款单";
									jUserIntegral.put("error",error+"，传入退款单编号:"+refundOrderId);
									jUserIntegral.put("success", false);
								} else {
									String merchantId = RefundOrderValueUtil
											.getMerchantId(jRefundOrder);
									if (StringUtils.isBlank(merchantId)) {
										error = "退款单不存在merchantId";
										jUserIntegral.put("error", error);
										jUserIntegral.put("success", false);
									} else {
										//判断是否与ERP工作交互
										boolean workWithERP = isWorkWithERP(merchantId, cacheMap);
										// 非本地退款时，商家必须处于与ERP工作交互的状态
										if (!isLocalHost) {
											if(!workWithERP){
												error = merchantId+"：当前商家并非处于与ＥＲＰ工作交互的状态";
												jUserIntegral.put("error", error);
												jUserIntegral.put("success", false);
												continue;
											}
										} else {
											// 本地退款时，商家不能处于与ERP工作交互的状态
											if(workWithERP){
												error = merchantId+"：当前商家并未启用ERP，不允许这样退款";
												jUserIntegral.put("error", error);
												jUserIntegral.put("success", false);
												continue;
											}
										}
										String aliasCode = "";
										String refundType = RefundOrderValueUtil
												.getRefundType(jRefundOrder);
										// Return-type refunds quote the return order's alias code,
										// and every other type quotes the original order's alias
										// code.
										if (refundType.equals("return")) {// 退货逻辑
											aliasCode = RefundOrderValueUtil
													.getReturnOrderAliasCode(jRefundOrder);
										}
										else
										{
											aliasCode = RefundOrderValueUtil
													.getOrderAliasCode(jRefundOrder);
										}

										// The order id is passed to updateAccount as the
										// transaction's order reference, separate from the alias
										// code quoted in the reason text.
										String orderId = RefundOrderValueUtil
												.getOrderId(jRefundOrder);

										String transactionType = "";
										String reason = "";
										// Positive values first pass through
										// AccountFunction.getAccountDeductionAmount, which can
										// change the amount booked, and are recorded as
										// transationType_order_rollpay with a reason text chosen
										// by refund type.
										if (integral > 0) {
											//过滤掉有设定账户抵付额度的积分数额
											integral = AccountFunction.getAccountDeductionAmount(integral);											
											// 退还相应积分
											if (refundType.equals("return")) {
												reason += "退货单退货成功后退还的积分，退货单号为：" + aliasCode;
											} else if (refundType
													.equals("change")) {
												reason += "订单变更成功后退还的积分，订单号为：" + aliasCode;
											} else if (refundType
													.equals("cancel")) {
												reason += "订单取消成功后退还的积分，订单号为：" + aliasCode;
											} else if (refundType
													.equals("reason")) {
												reason += "订单特殊原因申请退款成功后退还的积分，订单号为：" + aliasCode;
											} else {
												reason += "订单退货、变更、取消等成功后操作退还的积分，订单号为：" + aliasCode;
											}
											transactionType = "transationType_order_rollpay";
										} else {
											// 判断是否与ERP工作交互
											boolean isErp = InteractionSysArgumentUtils
													.getWorkWithERP(merchantId);
											// 按汇率把金额换算为积分
											if (isErp) {
												// The amount is divided by 100, then divided by the
												// rate at two decimals rounded half-up, then
												// multiplied by 100 and truncated to a long.
												// Example: integral -1000 with rate 0.5 gives -10,
												// then -20.00, then -2000. A rate of 0 throws here,
												// and the outer catch aborts the whole array.
												BigDecimal bRateOfExchange = new BigDecimal(rateOfExchange);
												BigDecimal bMoney = new BigDecimal(String.valueOf(integral));
												BigDecimal bYuan = bMoney.divide(new BigDecimal("100"));// 转换单位。
												BigDecimal bInteraction = bYuan.divide(bRateOfExchange ,2, BigDecimal.ROUND_HALF_UP);
												integral = bInteraction.multiply(new BigDecimal("100")).longValue();
											}

											if (refundType.equals("return")) {
												reason += "退货单退货成功后扣除赠送的积分，退货单号为：" + aliasCode;
											} else if (refundType.equals("change")) {
												reason += "订单变更成功后扣除赠送的积分，订单号为：" + aliasCode;
											} else if (refundType.equals("cancel")) {
												reason += "订单取消成功后扣除赠送的积分，订单号为：" + aliasCode;
											} else if (refundType.equals("reason")) {
												reason += "订单特殊原因申请退款成功后扣除赠送的积分，订单号为：" + aliasCode;
											} else {
												reason += "订单退货、变更、取消等操作成功后扣除赠送的积分，订单号为：" + aliasCode;
											}
											transactionType = "transationType_order_rollback";
										}
										// 进行数据库操作算钱
										boolean multi_merchant = MerchantSysArgumentUtil
												.isAppMulMerchant();
										// In a single-merchant setup, every booking goes to
										// head_merchant whatever merchant the refund names.
										if (!multi_merchant) {
											merchantId = "head_merchant";
										}
										// Books the signed amount on the user's shoppingIntegral
										// account; a false return is treated as a failed update.
										boolean isOk = IsoneModulesEngine.accountService
												.updateAccount(jUser
														.optString("id"),
														merchantId,
														"shoppingIntegral",
														integral, reason,
														"u_0", "objType_user",
														transactionType,
														orderId);
										boolean success = true;

										if (!isOk) {
											error = "修改积分失败";
											jUserIntegral.put("error", error);
											success = false;
											jUserIntegral.put("success", success);

										} else {
											jUserIntegral.put("success", success);
										}
										// The outcome is written for success and failure alike
										// under the _forERP id, replacing any earlier record for
										// that id.
										saveRefundLog(id, "returnIntegral", success, error, reason);
									
									}
								}
							}
						}
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			jReturn.put("exception", InteractionUtils.getExceptionLog(e));
			jReturn.put("success", false);
			return jReturn;
		}

		// 判断是否有错误
		if (StringUtils.isBlank(error)
				&& StringUtils.isBlank(jReturn.optString("exception"))

		) {
			jReturn.put("success", true);
		}
		jReturn.put("result", jReturnIntegral);// 返回值数组
		return jReturn;
	}

	/**
	 * 退预存款方法（供ERP调用）
	 * 
	 * @param mid
	 * @param jReturnEWallet
	 * @param isLocalHost
	 * @return
	 * @throws Exception
	 */
	public JSONObject returnEWallet(String mid,JSONArray jReturnEWallet,boolean isLocalHost) throws Exception {
		// Returns stored balance per element, following the same check and log pattern as
		// returnIntegral. The validation order differs: the eWallet key check, then the check
		// request, refund, merchant and ERP mode, and only then the zero amount and the user.
		JSONObject jReturn = new JSONObject();
		String error = new String();
		int ii = 0;
		try {
			HashMap<String, Boolean> cacheMap = new HashMap<String, Boolean>();
			
			// The array length is read once; elements are updated in place, so the length does not
			// change during the loop.
			int length = jReturnEWallet.length();
			//遍历预存款，添加到返回值中
			for (int i = 0; i < length; i++) {
				JSONObject jUserEWallet = (JSONObject) jReturnEWallet.get(i);
				if (jUserEWallet == null) {
					error = "找不到对应预存款信息";
					jUserEWallet.put("error", error);
					jUserEWallet.put("success", false);
				} else {
					// The key must be present even if its value is 0; a present 0 passes this
					// check and is rejected later as a zero amount.
					if (!jUserEWallet.has("eWallet")) {
						error = "预存款记录信息没有预存款的实际价值信息。（预存款记录信息为："+jUserEWallet.toString()+")";
						jUserEWallet.put("error", error);
						jUserEWallet.put("success", false);
					} else {
						// 记录请求日志的id
						String id = "";
					
						jUserEWallet.optString("loginId");
						
						long eWallet = jUserEWallet.optLong("eWallet");

						String refundOrderId = jUserEWallet.optString("docId");
						// Read from the same eWallet key, so the booked amount and the real money
						// amount passed to updateAccount are equal.
						long realMoneyAmount = jUserEWallet.optLong("eWallet");
						id = jUserEWallet.optString("id")+"_forERP";
						String order = jUserEWallet.optString("request");
						//ERP请求查询退款状态
						if(order.equals("check"))
						{
							// A check request skips every refund validation and only reports the
							// stored outcome for this id.
							getIsRefundedInfo(jUserEWallet,id);
						}
						else
						{
							JSONObject jRefundOrder = IsoneModulesEngine.refundService
									.getRefund(refundOrderId);
							if (jRefundOrder == null) {
								error = "找不到对应退款单";
								jUserEWallet.put("error",error+"，传入退款单编号:"+refundOrderId);
								jUserEWallet.put("success", false);
							} else {
								String merchantId = RefundOrderValueUtil
										.getMerchantId(jRefundOrder);
								if (StringUtils.isBlank(merchantId)) {
									error = "退款单不存在merchantId";
									jUserEWallet.put("error", error);
									jUserEWallet.put("success", false);
								} else {
									// 判断是否与ERP工作交互
									boolean workWithERP = isWorkWithERP(merchantId, cacheMap);
									// 非本地退款时，商家必须处于与ERP工作交互的状态
									if (!isLocalHost) {
										if(!workWithERP){
											error = merchantId+"：当前商家并非处于与ＥＲＰ工作交互的状态";
											jUserEWallet.put("error", error);
											jUserEWallet.put("success", false);
											continue;
										}
									} else {
										// 本地退款时，商家不能处于与ERP工作交互的状态
										if(workWithERP){
											error = merchantId+"：当前商家并未启用ERP，不允许这样退款";
											jUserEWallet.put("error", error);
											jUserEWallet.put("success", false);
											continue;
										}
									}
									// 退款类型
									String refundType = RefundOrderValueUtil
											.getRefundType(jRefundOrder);
									// B2c订单的别名编号
									String aliasCode = "";
									if (refundType.equals("return")) {// 退货逻辑
										aliasCode = RefundOrderValueUtil
												.getReturnOrderAliasCode(jRefundOrder);
									}
									else
									{
										aliasCode = RefundOrderValueUtil
												.getOrderAliasCode(jRefundOrder);
									}

									String orderId = RefundOrderValueUtil
											.getOrderId(jRefundOrder);

									// Unlike returnIntegral, the zero check comes after the refund
									// and ERP checks, so a zero amount for a missing refund
									// reports the missing refund instead.
									if (eWallet == 0) {
										error = "实际退款金额为0或者空值";
										jUserEWallet.put("error", error);
										jUserEWallet.put("success", false);
									} else {
										JSONObject jUser = getUser(jUserEWallet);
										if (jUser == null) {
											error = "找不到对应用户";
											jUserEWallet.put("error", error);
											jUserEWallet.put("success", false);
										} else {
											String reason = "";
											if (refundType.equals("return")) {
												reason += "退货单退货成功后退还的预存款，退货单号为：" + aliasCode;
											} else if (refundType
													.equals("change")) {
												reason += "订单变更成功后退还的预存款，订单号为：" + aliasCode;
											} else if (refundType
													.equals("cancel")) {
												reason += "订单取消成功后退还的预存款，订单号为：" + aliasCode;
											} else if (refundType
													.equals("reason")) {
												reason += "订单特殊原因申请退款成功后退还的预存款，订单号为：" + aliasCode;
											} else {
												reason += "订单退货、变更、取消等成功后操作退还的预存款，订单号为：" + aliasCode;
											}

											// 进行数据库操作算钱
											boolean multi_merchant = MerchantSysArgumentUtil
													.isAppMulMerchant();
											if (!multi_merchant) {
												// 如果不是多商家
												merchantId = "head_merchant";
											}
											// This overload returns a result object, and only its
											// status flag decides success. The amount is booked as
											// transationType_order_rollpay under the merchant, or
											// head_merchant in a single-merchant setup.
											JSONObject jDoResult = IsoneModulesEngine.accountService
													.updateAccount(
															jUser
																	.optString("id"),
															merchantId,// 商家编号
															"eWallet",
															eWallet,
															reason,
															"u_0",
															"objType_user",
															"transationType_order_rollpay",
															orderId,
															true,
															realMoneyAmount,
															null);

											boolean isOk = jDoResult
													.optBoolean("status");
											boolean success = true;

											if (!isOk) {
												error = "修改预存款失败";
												jUserEWallet.put("error", error);
												success = false;
												jUserEWallet.put("success", false);
											} else {
												jUserEWallet.put("success", true);
											}
											// The outcome record is written whether the update
											// succeeded or not, replacing any earlier record under
											// the same id.
											saveRefundLog(id, "returnEWallet", success, error, reason);
										}
									}
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			jReturn.put("exception", InteractionUtils.getExceptionLog(e));
			jReturn.put("success", false);
			return jReturn;
		}

		// 判断是否有错误
		if (StringUtils.isBlank(error)
				&& StringUtils.isBlank(jReturn.optString("exception"))

		) {
			jReturn.put("success", true);
		}

		jReturn.put("result", jReturnEWallet);// 返回值数组
		return jReturn;

	}
	
	/**
	 * 保存退款操作的日志
	 * @param id
	 * @param type
	 * @param success
	 * @param error
	 * @param reason
	 * @throws Exception
	 */
	private void saveRefundLog(String id, String type,boolean success,String error,String reason) throws Exception
	{
		// The onceRefund marker "yes" is what getIsRefundedInfo looks for; LogTime holds epoch
		// milliseconds as a string, and saving replaces any earlier content under the id.
		JSONObject jResult = new JSONObject();
		jResult.put("onceRefund", "yes");
		jResult.put("error", error);
		jResult.put("success", success);
		jResult.put("LogTime", String.valueOf(System.currentTimeMillis()));	
		jResult.put("reason", reason);
		jResult.put("type", type);
		pigeon.getFlexObjectFactory().saveContent(id, jResult.toString());
	}
	
	
	/**
	 * 判断是否退过款，防止ERP二遍退款
	 * @param jUserRefund
	 * @param id
	 * @return
	 * @throws Exception
	 */
	private boolean getIsRefundedInfo(JSONObject jUserRefund,String id) throws Exception
	{
		// Returns true only when a record with onceRefund "yes" exists, copying its success flag
		// and, on failure, its error onto the element. Example: a stored record with success false
		// and error 修改积分失败 leaves the element failed with that message. With no record, the
		// element gets the unknown-error message and false is returned.
		if (StringUtils.isNotBlank(id)) {
			String status = pigeon.getFlexObjectFactory().getContent(id);
			if(StringUtils.isNotBlank(status)){
				JSONObject jStatus = new JSONObject(status);
				String onceRefund = jStatus.optString("onceRefund");
				String error = jStatus.optString("error");
				boolean success = jStatus.optBoolean("success");
				if (StringUtils.isNotBlank(onceRefund)
						&& onceRefund.equals("yes")) {//已有退款记录
					if(success)
					{
						jUserRefund.put("success", true);
					}
					else
					{
						jUserRefund.put("success", false);
						jUserRefund.put("error", error);
					}	
					return true;
				}
			}
		}	
		jUserRefund.put("success", false);
		jUserRefund.put("error","出现未知错误，商城未执行退款操作。");
		return false;
	}
	
	
	/**
	 * 查找用户，优先用buyerUserId，否则用loginId
	 * @param obj
	 * @return
	 * @throws Exception
	 */
	private JSONObject getUser(JSONObject obj) throws Exception
	{
		// Whatever the user service returns is passed back unchanged, and callers treat null as
		// user not found.
		JSONObject user = null;
		
		String loginId = obj.optString("loginId");
		
		String userId = obj.optString("buyerUserId");
		
		// A non-blank buyerUserId wins even when loginId is also given; loginId is used only as
		// the lookup key when no user id was supplied.
		if (StringUtils.isNotBlank(userId)) {
			user = IsoneModulesEngine.userService.getUser(userId, false);
		} else {
			user = IsoneModulesEngine.userService
					.getUserByKey(loginId);
		}
		
		return user;
	}
	/**
     * 判断当前商家是否是与ERP工作交互
     *
     * @param merchantId
     * @param cacheMap
     * @throws Exception
     */
    public boolean isWorkWithERP(String merchantId, HashMap<String, Boolean> cacheMap) throws Exception {

        // A blank merchant id or a null map returns false without reading any setting. Otherwise
        // the first call for a merchant reads the setting and stores it, and later calls in the
        // same request return the cached value; for example, two elements for one merchant cause a
        // single read.
        if (StringUtils.isBlank(merchantId) || cacheMap == null) {
            return false;
        } else {
            Boolean isErp = cacheMap.get(merchantId);
            if (isErp == null) {
                isErp = InteractionSysArgumentUtils.getWorkWithERP(merchantId);
                cacheMap.put(merchantId, isErp);
            }
            return isErp;
        }
    }
}
