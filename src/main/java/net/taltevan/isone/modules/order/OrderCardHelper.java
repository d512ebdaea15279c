/*
 * Static helpers for the card, points and stored-value side of orders. They sort card-use business
 * rules by type. They check the cards a buyer applies against each rule's cap and work out gift
 * cards from product and category rules. They credit or debit user accounts with a retry, and,
 * when an order is edited in the back office, cancel or restore paid tickets and deduct points or
 * stored value for newly added pay records. Data moves through JSON objects taken from the order
 * (pay records, price info, coupon lists), which these methods write into, and each back-office
 * change is also recorded through orderLogService. The stored-value deduction holds the order lock
 * from its first step until a finally block releases it.
 */
package net.taltevan.isone.modules.order;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.functions.account.AccountFunction;
import net.taltevan.isone.functions.card.CardFunction;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.businessrule.BusinessRuleType;
import net.taltevan.isone.modules.businessrule.rule.match.RuleMatchUtil;
import net.taltevan.isone.modules.merchant.MerchantSysArgumentUtil;
import net.taltevan.isone.modules.order.bean.OrderItemPriceKey;
import net.taltevan.isone.modules.order.bean.OrderLogType;
import net.taltevan.isone.modules.order.bean.OrderPayPriceKey;
import net.taltevan.isone.modules.order.bean.OrderPriceKey;
import net.taltevan.isone.modules.price.PriceUtil;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.impl.LogFactoryImpl;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every member is static, so the class only serves as a namespace and is never instantiated
 * itself.
 */
public abstract class OrderCardHelper {

	
	/**
	 * Shared logger for the account update methods below, which write the stack message here after
	 * printing the trace.
	 */
	public static Log log = LogFactoryImpl.getLog(OrderCardHelper.class);
	

	/**
	 * Null or empty input returns at once with nothing set. Each rule is filed by its
	 * businessType: productUseCard and categoryUseCard rules form two groups, any other type is
	 * dropped, and null entries are skipped. Each non-empty group is then passed to
	 * OrderUtil.setUserBusinessRuleInfo with its type and the user id.
	 */
	public static void setOrderUseCardBusinessRule(JSONObject jOrder, List<JSONObject> ruleObjects, String userId) throws Exception {
		if (jOrder == null || ruleObjects == null || jOrder.length() == 0 || ruleObjects.size() == 0) {
			return;
		}
		JSONArray categoryRuleObj = new JSONArray();
		JSONArray productRuleObj = new JSONArray();
		String sBusinessRuleType = null;
		BusinessRuleType businessRuleType = null;

		for (JSONObject jObj : ruleObjects) {
			if (jObj == null) {
				continue;
			}
			sBusinessRuleType = jObj.optString("businessType");
			// Enum valueOf throws IllegalArgumentException when businessType is missing (optString
			// gives "") or is not a constant name, so one such rule aborts the whole call before
			// anything is set.
			businessRuleType = BusinessRuleType.valueOf(sBusinessRuleType);
			if (businessRuleType == BusinessRuleType.productUseCard) {
				productRuleObj.put(jObj);
			} else if (businessRuleType == BusinessRuleType.categoryUseCard) {
				categoryRuleObj.put(jObj);
			}

		}
		// The product group is applied before the category group; when both exist,
		// setUserBusinessRuleInfo is called twice on the same order object in that order.
		if (productRuleObj.length() > 0) {
			OrderUtil.setUserBusinessRuleInfo(jOrder, productRuleObj, BusinessRuleType.productUseCard, userId);
		}
		if (categoryRuleObj.length() > 0) {
			OrderUtil.setUserBusinessRuleInfo(jOrder, categoryRuleObj, BusinessRuleType.categoryUseCard, userId);
		}
	}

	//检查使用的卡券业务规则
	public static Map checkOrderUseCardBusinessRule(String useCardRuleInfo, long totalOrderRealPrice)
			throws Exception {
		// useCardRuleInfo is split by Helper.getSemicolonCompose into entries, each split by
		// getColonCompose into a rule id and a card list, which getCommaCompose splits again. Per
		// rule, the applied cards are capped at the rule's useMaxNumber. The sum over rules is
		// then capped at totalOrderRealPrice and returned in the map as curUseCardMoneyAmount.
		long curUseCardMoneyAmount = 0l;
		List<String> cardIdLists = new ArrayList<String>();
		List<String> cardNumberLists = new ArrayList<String>();
		List<JSONObject> ruleObjects = new ArrayList<JSONObject>();
		
		// Defaults returned when nothing usable is found: isOk false, code 1, zero amount. Codes
		// 201 (rule without useMaxNumber) and 202 (one card too many) return early. The lists put
		// here are the same objects filled later, except ruleObjects, which is replaced at 107 and
		// reaches the map only through the final put.
		Map jStat = new ConcurrentHashMapExt();
		jStat.put("curUseCardMoneyAmount", curUseCardMoneyAmount);
		jStat.put("cardIds", cardIdLists);
		jStat.put("cardNumbers", cardNumberLists);
		jStat.put("ruleObjects", ruleObjects);
		jStat.put("isOk", Boolean.FALSE);
		jStat.put("code", 1);
		if (StringUtils.isNotBlank(useCardRuleInfo)) {
			String[] ruleWithCardIdInfo = Helper.getSemicolonCompose(useCardRuleInfo);
			if (ruleWithCardIdInfo != null && ruleWithCardIdInfo.length > 0) {
				// If the same rule id appears twice, the later card list replaces the earlier one
				// in this map, while ruleIds holds the id twice for the lookup.
				Map<String, List<String>> rule2CardIdMap = new ConcurrentHashMapExt();
				List<String> ruleIds = new Vector<String>();
				String[] rule2CardIds = null;
				String[] cardIds = null;
				String ruleId = null;
				for (String ruleWithCard : ruleWithCardIdInfo) {
					if (StringUtils.isBlank(ruleWithCard)) {
						continue;
					}
					rule2CardIds = Helper.getColonCompose(ruleWithCard);
					if (rule2CardIds == null || rule2CardIds.length < 2) {
						continue;
					}
					cardIds = Helper.getCommaCompose(rule2CardIds[1]);
					if (cardIds == null || cardIds.length == 0) {
						continue;
					}
					ruleId = rule2CardIds[0];
					ruleIds.add(ruleId);
					rule2CardIdMap.put(ruleId, Helper.changeArrToCollection(cardIds));
				}

				Map<String, JSONObject> rule2objMap = new ConcurrentHashMapExt();
				// The rules are fetched in one call and keyed by their id, so a rule id the
				// service does not return is skipped later without an error.
				ruleObjects = IsoneModulesEngine.businessRuleService.getListByIDS(ruleIds);
				for (JSONObject jObj : ruleObjects) {
					ruleId = jObj.optString("id");
					rule2objMap.put(ruleId, jObj);
				}

				List<JSONObject> cardInfos =null;
				List<String> cardIdInfos =null;
				JSONObject jRuleInfo = null;
				JSONObject jOptionIfno = null;
				String sUseMaxMoneyAmount = null;
				String sCardNumber = null;
				
				
				long totalCardMoneyAmount = 0l;
				long cardMoneyAmount = 0l;
				long smallerCardMoneyAmount = 0l;
				long useMaxMoneyAmount = 0l;
				// Totals are reset per rule, because the cap and the smallest-card test apply to
				// each rule's own cards; only curUseCardMoneyAmount accumulates across rules.
				for (Map.Entry<String, List<String>> entry : rule2CardIdMap.entrySet()) {
					ruleId = entry.getKey();
					jRuleInfo = rule2objMap.get(ruleId);
					if (jRuleInfo == null || jRuleInfo.length() == 0) {
						continue;
					}
					
					totalCardMoneyAmount = 0l;
					smallerCardMoneyAmount = 0l;
					
					jOptionIfno = jRuleInfo.optJSONObject("operation");
					sUseMaxMoneyAmount = jOptionIfno.optString("useMaxNumber");
					// A rule without a cap stops the whole check with code 201, even if earlier
					// rules already passed.
					if (StringUtils.isBlank(sUseMaxMoneyAmount)) {
						jStat.put("isOk", Boolean.FALSE);
						jStat.put("code", 201);
						return jStat;
					}
					// The cap gets the same multiply100 scaling as each card amount at 165, so the
					// two are compared in one unit.
					useMaxMoneyAmount = PriceUtil.multiply100(sUseMaxMoneyAmount);
					
					cardIdInfos = entry.getValue();
					if (cardIdInfos == null || cardIdInfos.size() == 0) {
						continue;
					}
					cardInfos = IsoneModulesEngine.cardService.getListDataByIds(cardIdInfos, Boolean.FALSE);
					if (cardInfos == null || cardInfos.size() == 0) {
						continue;
					}
					for (JSONObject jObj : cardInfos) {
						if (jObj == null || jObj.length() == 0) {
							continue;
						}
						// Card numbers are collected before the amount test, so zero-amount cards
						// still appear in cardNumbers.
						sCardNumber = jObj.optString("cardNumber");
						if (StringUtils.isNotBlank(sCardNumber)) {
							cardNumberLists.add(sCardNumber);
						}
						
						// optLong yields a whole number, so only an integer amount reaches the
						// scaling; a missing or zero amount skips the card and leaves the
						// smallest-card tracking untouched.
						cardMoneyAmount = jObj.optLong("amount");
						if (cardMoneyAmount == 0) {
							continue;
						}
						cardMoneyAmount = PriceUtil.multiply100(String.valueOf(cardMoneyAmount));
						totalCardMoneyAmount += cardMoneyAmount;
						
						// Tracks the smallest non-zero card amount; 0 serves as "not set yet",
						// which works because zero amounts never get here.
						if (smallerCardMoneyAmount == 0 || smallerCardMoneyAmount > cardMoneyAmount) {
							smallerCardMoneyAmount = cardMoneyAmount;
						}	
					}
					
					// Going over the cap is allowed only when the smallest card is needed to reach
					// it. With a cap of 100 and cards 60 and 50, the total 110 is over, but
					// 110-50=60 is under, so the rule adds exactly 100. With cards 60, 50 and 40,
					// 150-40=110 still reaches 100, so the check fails with code 202.
					if (totalCardMoneyAmount > useMaxMoneyAmount) {
						if ((totalCardMoneyAmount - smallerCardMoneyAmount) >= useMaxMoneyAmount) {
							jStat.put("isOk", Boolean.FALSE);
							jStat.put("code", 202);
							return jStat;
						}
						curUseCardMoneyAmount = curUseCardMoneyAmount + useMaxMoneyAmount;
					} else {
						curUseCardMoneyAmount = curUseCardMoneyAmount + totalCardMoneyAmount;
					}
					// The requested ids for this rule are added, not only the ones the card
					// service returned with an amount.
					cardIdLists.addAll(cardIdInfos);
				}
				
				// The summed card value never exceeds the order's real price, e.g. 300 of cards on
				// a 250 order gives 250.
				if (curUseCardMoneyAmount > totalOrderRealPrice) {
					curUseCardMoneyAmount = totalOrderRealPrice;
				}
			}
		}
		// Only a positive amount turns isOk true; otherwise the default map is returned, still
		// referencing the card id and number lists filled so far.
		if (curUseCardMoneyAmount > 0) {
			jStat.put("curUseCardMoneyAmount", curUseCardMoneyAmount);
			jStat.put("cardIds", cardIdLists);
			jStat.put("cardNumbers", cardNumberLists);
			jStat.put("ruleObjects", ruleObjects);
			jStat.put("isOk", Boolean.TRUE);
			jStat.put("code", 1);
		}
		return jStat;
	}

	// 赠送商品卡券
	public static JSONObject operatingGiveCardOfProduct(JSONObject jBindRule) throws Exception {
		// Reads productGiftCard entries of ruleId and productId, loads those control rules and
		// tags each one with buyProductId. It sums cardNumber times the card batch amount into
		// amount, and builds cardBatch2Amount as "batch:count" pairs joined by commas, the format
		// changeCardBatch2Amount parses.
		JSONObject jResult = new JSONObject();
		long totalGiftPrice = 0;
		JSONArray jProductRule = jBindRule.optJSONArray("productGiftCard");
		StringBuffer sCardBatch2Amount = new StringBuffer();
		// 有商品绑定赠从卡券的规则
		JSONArray jRulesArray = new JSONArray();
		if (jProductRule != null && jProductRule.length() > 0) {
			List<String> ids = new ArrayList<String>();
			Map<String, String> rule_productMap = new HashMap<String, String>();

			JSONObject jRule = null;
			String ruleId = null;
			String productId = null;
			for (int i = 0; i < jProductRule.length(); i++) {
				// The cast throws ClassCastException if an array element is not a JSON object.
				jRule = (JSONObject) jProductRule.get(i);
				ruleId = jRule.optString("ruleId");
				productId = jRule.optString("productId");
				if (StringUtils.isBlank(ruleId) || StringUtils.isBlank(productId)) {
					continue;
				}
				// Entries with a blank ruleId or productId are dropped. For a repeated ruleId the
				// last productId wins, while the id is listed once per entry.
				rule_productMap.put(ruleId, productId);
				ids.add(ruleId);
			}

			List<JSONObject> rules = IsoneModulesEngine.controlRuleService.getControlRuleByIDS(ids);
			JSONObject jOperation = null;
			JSONObject jCardBatch = null;
			String cardBatch = null;
			long cardMoneyAmount = 0;
			long cardAmount = 0;
			long amount = 0;
			// Only rules the service returns are counted, and each is tagged with its product
			// before being added to ruleList.
			for (JSONObject jObj : rules) {
				ruleId = jObj.optString("id");
				productId = rule_productMap.get(ruleId);
				jObj.put("buyProductId", productId);
				jRulesArray.put(jObj);

				jOperation = jObj.optJSONObject("operation");
				cardBatch = jOperation.optString("cardBatch");
				jCardBatch = IsoneModulesEngine.cardBatchService.getCardBatch(cardBatch);
				cardMoneyAmount = jCardBatch.optLong("amount");
				cardAmount = jOperation.optLong("cardNumber");
				// The batch amount is used as stored, without the multiply100 scaling of the check
				// method: 2 cards of a batch with amount 50 add 100.
				amount = cardAmount * cardMoneyAmount;
				totalGiftPrice = totalGiftPrice + amount;

				sCardBatch2Amount.append(cardBatch);
				sCardBatch2Amount.append(":");
				sCardBatch2Amount.append(cardAmount);
				sCardBatch2Amount.append(",");
			}
			// Drops the trailing comma; the guard keeps an empty builder untouched when no rule
			// was processed.
			if (sCardBatch2Amount.length() > 0) {
				sCardBatch2Amount.delete(sCardBatch2Amount.length() - 1, sCardBatch2Amount.length());
			}
		}
		// 设置赠送卡券
		jResult.put("amount", totalGiftPrice);
		// The result always carries all three keys, with 0, an empty array and an empty string
		// when there is nothing to give.
		jResult.put("ruleList", jRulesArray);
		jResult.put("cardBatch2Amount", sCardBatch2Amount.toString());
		return jResult;
	}

	// 赠送类目卡券
	public static JSONObject operatingGiveCardOfCategory(JSONObject jBindRule) throws Exception {
		// Same calculation as operatingGiveCardOfProduct, but read from categoryGiftCard, whose
		// entries carry a productIds array that is copied to each rule as buyProductIds.
		JSONObject jResult = new JSONObject();
		long totalGiftPrice = 0;
		JSONArray jProductRule = jBindRule.optJSONArray("categoryGiftCard");
		StringBuffer sCardBatch2Amount = new StringBuffer();
		// 有商品绑定赠从卡券的规则
		JSONArray jRulesArray = new JSONArray();
		// With no category rules, the same empty result shape as the product variant is returned
		// without calling any service.
		if (jProductRule == null || jProductRule.length() <= 0) {
			jResult.put("amount", totalGiftPrice);
			jResult.put("ruleList", jRulesArray);
			jResult.put("cardBatch2Amount", sCardBatch2Amount.toString());
			return jResult;
		}

		List<String> ids = new ArrayList<String>();
		Map<String, JSONArray> rule_productMap = new HashMap<String, JSONArray>();

		String ruleId = null;
		JSONArray productIds = null;
		for (int i = 0; i < jProductRule.length(); i++) {
			JSONObject jRule = (JSONObject) jProductRule.get(i);
			ruleId = jRule.optString("ruleId");
			productIds = jRule.optJSONArray("productIds");
			// Unlike the product variant, blank ruleIds and missing productIds are not filtered
			// here; they are passed on to the rule lookup as they are.
			rule_productMap.put(ruleId, productIds);
			ids.add(ruleId);
		}

		List<JSONObject> rules = IsoneModulesEngine.controlRuleService.getControlRuleByIDS(ids);
		JSONObject jOperation = null;
		JSONObject jCardBatch = null;
		String cardBatch = null;
		long cardMoneyAmount = 0;
		long cardAmount = 0;
		long amount = 0;
		for (JSONObject jObj : rules) {
			ruleId = jObj.optString("id");
			productIds = rule_productMap.get(ruleId);
			jObj.put("buyProductIds", productIds);
			jRulesArray.put(jObj);

			jOperation = jObj.optJSONObject("operation");
			cardBatch = jOperation.optString("cardBatch");
			jCardBatch = IsoneModulesEngine.cardBatchService.getCardBatch(cardBatch);
			cardMoneyAmount = jCardBatch.optLong("amount");
			cardAmount = jOperation.optLong("cardNumber");
			amount = cardAmount * cardMoneyAmount;
			totalGiftPrice = totalGiftPrice + amount;

			sCardBatch2Amount.append(cardBatch);
			sCardBatch2Amount.append(":");
			sCardBatch2Amount.append(cardAmount);
			sCardBatch2Amount.append(",");
		}
		if (sCardBatch2Amount.length() > 0) {
			sCardBatch2Amount.delete(sCardBatch2Amount.length() - 1, sCardBatch2Amount.length());
		}

		// 设置赠送卡券
		jResult.put("amount", totalGiftPrice);
		jResult.put("ruleList", jRulesArray);
		jResult.put("cardBatch2Amount", sCardBatch2Amount.toString());
		return jResult;
	}

	/**
	 * Parses "batch:count" pairs separated by commas and sums the counts per batch. For example,
	 * "b1:2,b2:1,b1:3" gives b1=5 and b2=1. Blank pairs are skipped.
	 */
	public static Map<String, Integer> changeCardBatch2Amount(String cardBatch2Amount) throws Exception {
		Map<String, Integer> cardBatch2AmountMap = new ConcurrentHashMapExt();
		String[] cardBatch2Amounts = Helper.getCommaCompose(cardBatch2Amount);
		String cardBatch = null;
		String cardAmount = null;
		int amount = 0;
		for (String batch2AmountTemp : cardBatch2Amounts) {
			if (StringUtils.isBlank(batch2AmountTemp)) {
				continue;
			}
			String[] batch_amount = Helper.getColonCompose(batch2AmountTemp);
			if (batch_amount == null || batch_amount.length == 0) {
				continue;
			}
			cardBatch = batch_amount[0];
			cardAmount = batch_amount[1];
			// A count that is not an integer makes parseInt throw NumberFormatException and aborts
			// the whole parse.
			amount = Integer.parseInt(cardAmount);
			// Repeated batches are added to the earlier count rather than replacing it.
			if (cardBatch2AmountMap.containsKey(cardBatch)) {
				amount = amount + cardBatch2AmountMap.get(cardBatch);
			}
			cardBatch2AmountMap.put(cardBatch, amount);
		}
		return cardBatch2AmountMap;
	}

	public static List<String> getCardIdInfoByCardBatch2AmountInfo(String cardBatch2Amount) throws Exception {
		// For each batch, asks CardFunction.getRandomFreezeCard for that many cards and
		// concatenates the ids it returns; the order across batches follows the map's iteration.
		Map<String, Integer> batch2AmountMap = changeCardBatch2Amount(cardBatch2Amount);
		List<String> freezeCardIds = new Vector<String>();
		String cardBatchId = null;
		int cardAmount = 0;
		for (Map.Entry<String, Integer> entry : batch2AmountMap.entrySet()) {
			cardBatchId = entry.getKey();
			cardAmount = entry.getValue();
			freezeCardIds.addAll(CardFunction.getRandomFreezeCard(cardBatchId, cardAmount));
		}
		return freezeCardIds;
	}

	public static JSONObject setCartItemGiveIntegral(JSONObject jCartItem, JSONObject jOrderItemPriceInfo)
			throws Exception {
		// Picks the orderIntegral rule matched by the cart item that has the largest price and
		// multiplies that price by the item's amount. Both values go into the item price info and
		// the returned status, with isCategoryIntegral true when the winning rule carries a
		// ruleId.
		long giveMaxIntegral = 0;
		long totalGiveMaxIntegral = 0;
		long giveIntegral = 0;
		boolean isCategoryIntegral = Boolean.FALSE;
		try {
			// 取购物车项匹配的订单积分规则，取赠送积分最大的一条
			JSONArray orderIntegralRules = RuleMatchUtil.getCartRulesByType(jCartItem,
					BusinessRuleType.orderIntegral.name());
			if (orderIntegralRules != null && orderIntegralRules.length() > 0) {
				JSONObject rule = null;
				int length = orderIntegralRules.length();
				for (int i = 0; i < length; i++) {
					rule = orderIntegralRules.getJSONObject(i);
					if (rule == null) {
						continue;
					}
					giveIntegral = rule.optLong("price");
					// The strict comparison keeps the first rule on ties, and rules whose price is
					// zero or negative are never chosen.
					if (giveMaxIntegral < giveIntegral) {
						giveMaxIntegral = giveIntegral;
						if (StringUtils.isNotBlank(rule.optString("ruleId"))) {
							isCategoryIntegral = Boolean.TRUE;
						} else {
							isCategoryIntegral = Boolean.FALSE;
						}
					}
				}
			}
			
			if (giveMaxIntegral > 0) {
				// For rule prices 5 and 8 and a cart amount of "3", giveIntegral is 8 and the
				// total is 24 as computed by PriceUtil.mulString.
				totalGiveMaxIntegral = PriceUtil.mulString(String.valueOf(giveMaxIntegral), jCartItem.optString("amount"));
				// 设置价格信息
				OrderPriceUtil.setPriceLongValue(jOrderItemPriceInfo, OrderItemPriceKey.totalGiveProductIntegral, totalGiveMaxIntegral);
				OrderPriceUtil.setPriceLongValue(jOrderItemPriceInfo, OrderItemPriceKey.giveProductIntegral, giveMaxIntegral);
			}
		} catch (Exception ex) {
			// Errors are only printed; the method still returns the values reached so far, e.g. a
			// positive giveIntegral with a total of 0 if the multiplication failed.
			ex.printStackTrace();
		}

		JSONObject jStat = new JSONObject();
		jStat.put("giveIntegral", giveMaxIntegral);
		jStat.put("totalGiveIntegral", totalGiveMaxIntegral);
		jStat.put("isCategoryIntegral", isCategoryIntegral);
		return jStat;
	}
	
	/**
	 * An empty list is returned without a service call when the order lists no gift cards;
	 * otherwise card data is loaded for the listed ids.
	 */
	public static List<JSONObject> getOrderGiveTicketList(JSONObject jOrder) throws Exception {
		JSONArray jGiveTicketInfo = OrderCardUtil.getGiveCouponsCardInfo(jOrder);
		if (jGiveTicketInfo == null || jGiveTicketInfo.length() == 0) {
			return new Vector<JSONObject>();
		}
		return IsoneModulesEngine.cardService.getListDataByIds(Helper.changeJSONArray2List(jGiveTicketInfo),
				Boolean.FALSE);
	}

	/**
	 * Same as getOrderGiveTicketList, but for the card ids from OrderCardUtil.getCouponsCardInfo.
	 */
	public static List<JSONObject> getOrderGetTicketList(JSONObject jOrder) throws Exception {
		JSONArray jGetTicketInfo = OrderCardUtil.getCouponsCardInfo(jOrder);
		if (jGetTicketInfo == null || jGetTicketInfo.length() == 0) {
			return new Vector<JSONObject>();
		}
		return IsoneModulesEngine.cardService.getListDataByIds(Helper.changeJSONArray2List(jGetTicketInfo),
				Boolean.FALSE);
	}

	public static long getUserIntegralMoneyAmount(String userId) throws Exception {
		return getUserMoneyAmount(userId, "shoppingIntegral");
	}

	public static long getUserEWalletMoneyAmount(String userId) throws Exception {
		return getUserMoneyAmount(userId, "eWallet");
	}
	
	public static long getUserMyWalletMoneyAmount(String userId) throws Exception {
		return getUserMoneyAmount(userId, "myWallet");
	}

	/**
	 * Returns 0 when the user has no account of that type; otherwise the balance comes from
	 * AccountFunction.getObjAmount for the account's id. The three wrappers above differ only in
	 * the account type string they pass.
	 */
	public static long getUserMoneyAmount(String userId, String accountType) throws Exception {
		JSONObject jAccount = AccountFunction.getUserAccount(userId, accountType);
		long amount = 0;
		if (null != jAccount) {
			amount = AccountFunction.getObjAmount(jAccount.optString("id"), userId);
		}
		return amount;
	}

	/**
	 * 用于修改订单，释放给会员赠送的卡券
	 */
	public static void unFreezeGiveCardInfo(JSONObject jOldOrder, JSONObject jNewOrder, String userId) throws Exception {
		// Nothing is released when the old order had no gift cards.
		JSONArray jOldGiveCardArray = OrderCardUtil.getGiveCouponsCardInfo(jOldOrder);
		if (jOldGiveCardArray == null || jOldGiveCardArray.length() == 0) {
			return;
		}

		JSONArray jNewGiveCardArray = OrderCardUtil.getGiveCouponsCardInfo(jNewOrder);
		String orderAliasCode = OrderUtil.getOrderAliasCode(jNewOrder);
		// If the new order has no gift cards, every old gift card is released in one call, with a
		// reason naming the order alias code.
		if (jNewGiveCardArray == null || jNewGiveCardArray.length() == 0) {
			CardFunction.unfreezeCardAndBind(userId, jOldGiveCardArray, Boolean.FALSE, "修改订单(" + orderAliasCode
					+ ")取消赠券。");
		} else {
			int oldGiveLength = jOldGiveCardArray.length();
			int newGiveLength = jNewGiveCardArray.length();
			// Equal counts are taken as unchanged, and the ids are not compared.
			if (oldGiveLength == newGiveLength) {
				return;
			}

			// 取得新订单中不能释放的卡券信息
			List<String> oldGiveCardList = Helper.changeJSONArray2List(jOldGiveCardArray);
			List<String> newGiveCardList = Helper.changeJSONArray2List(jNewGiveCardArray);
			// List.remove drops one matching occurrence per new id, so old=[a,b,c] with new=[a]
			// releases b and c; new ids absent from the old list have no effect.
			for (String giveCardIdTemp : newGiveCardList) {
				oldGiveCardList.remove(giveCardIdTemp);
			}

			if (oldGiveCardList.size() == 0) {
				return;
			}
			CardFunction.unfreezeCardAndBind(userId, Helper.changeList2JSONArray(oldGiveCardList), Boolean.FALSE,
					"修改订单(" + orderAliasCode + ")取消部分赠券。");

		}
	}

	public static boolean addUserIntegral(JSONObject jOrder, long integralMoneyAmount, String addUserId, String addReason)
			throws Exception {
		// A zero amount counts as success without touching the account. The sign of the amount is
		// dropped by Math.abs, so the account is always credited.
		if (integralMoneyAmount == 0) {
			return Boolean.TRUE;
		}

		int tryTimes = 2;
		boolean result = Boolean.FALSE;
		try {
			// In single-merchant mode every account change goes to "head_merchant" instead of the
			// order's seller.
			String merchantId = OrderUtil.getSellerId(jOrder);
			boolean isMulMerchant = MerchantSysArgumentUtil.isAppMulMerchant();
			if (!isMulMerchant) {
				merchantId = "head_merchant";
			}

			// At most two attempts: tryTimes goes 2 to 1 before the first call and 1 to 0 before
			// the retry, after which the loop stops whatever the result.
			do {
				tryTimes--;
				result = IsoneModulesEngine.accountService.updateAccount(OrderUtil.getBuyerId(jOrder), merchantId,
						"shoppingIntegral", Math.abs(integralMoneyAmount), addReason, addUserId,
						"objType_user", "transationType_order", OrderUtil.getOrderId(jOrder),
						Boolean.TRUE.booleanValue());
			} while (!result && tryTimes > 0);
			return result;
		} catch (Exception ex) {
			// Exceptions are not rethrown; the caller gets the last result, which stays false when
			// no call succeeded.
			ex.printStackTrace();
			log.info(ExceptionUtil.getStackMsg(ex));
		}
		return result;
	}

	public static boolean addUserEWallet(JSONObject jOrder, long eWalletMoneyAmount, String discount, String addUserId, String addReason)
			throws Exception {
		// The stored-value and wallet variants differ only in the account type they pass to
		// addEWallet.
		return addEWallet(jOrder, "eWallet", eWalletMoneyAmount, discount, addUserId, addReason);
	}

	public static boolean addUserMyWallet(JSONObject jOrder, long eWalletMoneyAmount, String discount, String addUserId, String addReason)
			throws Exception {
		return addEWallet(jOrder, "myWallet", eWalletMoneyAmount, discount, addUserId, addReason);
	}

	public static boolean addEWallet(JSONObject jOrder, String accountType, long eWalletMoneyAmount, String discount, String addUserId, String addReason)
			throws Exception {
		// Works like addUserIntegral (zero short-circuit, seller or head merchant, two attempts)
		// but also sends a real amount and the discount used to derive it.
		if (eWalletMoneyAmount == 0) {
			return Boolean.TRUE;
		}

		int tryTimes = 2;
		boolean result = Boolean.FALSE;
		try {
			String merchantId = OrderUtil.getSellerId(jOrder);
			boolean isMulMerchant = MerchantSysArgumentUtil.isAppMulMerchant();
			if (!isMulMerchant) {
				merchantId = "head_merchant";
			}
			
			// A blank discount falls back to "1".
			if (StringUtils.isBlank(discount)) {
				discount = "1";
			}
            // Computed once before the loop, so a retry sends the same real amount as the first
            // attempt.
            long realMoneyAmount = PriceUtil.mulString(String.valueOf(eWalletMoneyAmount), discount);
			JSONObject jResult = null;
			do {
				tryTimes--;
				jResult = IsoneModulesEngine.accountService.updateAccount(OrderUtil.getBuyerId(jOrder), 
						merchantId, accountType, 
						Math.abs(eWalletMoneyAmount), 
						addReason, 
						addUserId, 
						"objType_user", 
						"transationType_order", 
						OrderUtil.getOrderId(jOrder), 
						Boolean.TRUE.booleanValue(), realMoneyAmount, discount);
				// Success is read from the status field of the service's JSON reply.
				result = jResult.optBoolean("status");
				
			} while (!result && tryTimes > 0);
			return result;
		} catch (Exception ex) {
			ex.printStackTrace();
			log.info(ExceptionUtil.getStackMsg(ex));
		}
		return result;
	}
	
	/**
	 * 后台修改订单，作废会员购物券支付的卡券
	 * 返回结果m-result(1:作废成功;0:作废失败;11:没有使用购物券支付)
	 * */
	public static JSONObject cancelUserCardInfoForUpdateOrder(JSONObject jOrder, String userId, String userName, 
			String modifyTime, String ip) throws Exception {
		// Considers only pay records that are temporary, in state "1" and paid through "payi_2".
		// Their card ids are cancelled together. The log, the order's coupon list and each pay
		// record are then updated with the ids that were actually cancelled, and card numbers are
		// taken from the id suffix.
		JSONObject jResult = new JSONObject();
		//取得购物券的支付信息
		JSONObject jPayRec = null;
		String payInterfaceId = null;
		String payRecId = null;
		List<JSONObject> ticketPayRecList = new Vector<JSONObject>(); 
		JSONArray jPayRecArray = OrderUtil.getPayRecArrayInfo(jOrder);
		int length = jPayRecArray.length();
		for (int i = 0; i < length; i++) {
			jPayRec = jPayRecArray.optJSONObject(i);
			if (jPayRec == null) {
				continue;
			}
			payRecId = jPayRec.optString("payRecId");
			// Pay records that checkIsTempId rejects are left out of this whole method.
			if (!OrderUpdateHelper.checkIsTempId(payRecId)) {//非临时添加的支付记录
				continue;
			}
			payInterfaceId = jPayRec.optString("payInterfaceId");
			if (jPayRec.optString("state").equals("1")
					&& payInterfaceId.equals("payi_2")) {//找出需要使用的购物券支付信息
				ticketPayRecList.add(jPayRec);
			}
		}
		// Result 11 means there was nothing to cancel; no card or order data is touched.
		if (ticketPayRecList.size() == 0) {
			jResult.put("result", 11);//没有使用购物券支付
			jResult.put("info", "没有使用购物券支付，无需作废购物券信息。");
			return jResult;
		}
		
		//取得需要作废的卡券ID列表
		List<String> ticketIdList = new Vector<String>();
		List<String> onePayRecTicketIdList = null;
		String onePayRecId = null;
		Map<String, List<String>> payRecId2List = new ConcurrentHashMapExt();
		for (JSONObject jPayRecInfo : ticketPayRecList) {
			// One qualifying record without card ids fails the whole call with result 0 before any
			// card is cancelled.
			onePayRecTicketIdList = Helper.changeArrToCollection(Helper.getCommaCompose(jPayRecInfo.optString("cardIds")));
			if (onePayRecTicketIdList == null || onePayRecTicketIdList.size() == 0) {
				jResult.put("result", 0);//购物券支付方式没有购物券信息
				jResult.put("info", "购物券支付方式没有购物券信息。");
				return jResult;
			}
			ticketIdList.addAll(onePayRecTicketIdList);
			
			onePayRecId = jPayRecInfo.optString("payRecId");
			payRecId2List.put(onePayRecId, onePayRecTicketIdList);
			
		}
		String reason = "修改订单使用购物券支付，订单为：" + OrderUtil.getOrderAliasCode(jOrder) + "。";
		// The service returns the ids it managed to cancel, which can be fewer than were asked
		// for.
		List<String> modifyCardIdList = CardFunction.modifyCardStatusWithCanceled(ticketIdList, reason, 
				OrderUtil.getOrderAliasCode(jOrder), modifyTime);
		if (modifyCardIdList != null && modifyCardIdList.size() > 0) {
			try {
				// A failure while writing the log is printed and does not stop the order updates
				// below.
				JSONObject jUpdateLog = new JSONObject();
				jUpdateLog.put("ip", ip);
				jUpdateLog.put("userId", userId);
				jUpdateLog.put("realName", userName);
				jUpdateLog.put("updateMid", "head_merchant");
				jUpdateLog.put("updateMerName", "系统平台");
				jUpdateLog.put("time", modifyTime);
				jUpdateLog.put("description", "后台修改订单使用购物券支付。");
				jUpdateLog.put("oldValue", "");
				jUpdateLog.put("newValue", "后台修改订单使用购物券支付成功，券号为：" + 
					getCardNumByCardIdList(modifyCardIdList));
				IsoneOrderEngine.orderLogService.addLog(OrderUtil.getOrderId(jOrder), 
						OrderLogType.OLT117, jUpdateLog);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			
			//更新作废的卡券
			JSONArray jCardIds = OrderCardUtil.getCouponsCardInfo(jOrder);
			// Cancelled ids are appended to the existing coupon list without a duplicate check;
			// setCouponsCardInfo below writes the list back, which matters when a new array was
			// built here.
			if (jCardIds != null && jCardIds.length() > 0) {
				for (String cardId : modifyCardIdList) {
					jCardIds.put(cardId);
				}
			} else {
				jCardIds = Helper.changeList2JSONArray(modifyCardIdList);
			}
			OrderCardUtil.setCouponsCardInfo(jOrder, jCardIds);
			
			//修改支付方式中的卡券作废状态信息
			List<String> onePayRecModifyCardIdList = null;
			for (JSONObject jPayRecInfo : ticketPayRecList) {
				onePayRecId = jPayRecInfo.optString("payRecId");
				onePayRecTicketIdList = payRecId2List.get(onePayRecId);
				// Each pay record keeps only its own ids that were actually cancelled, found
				// through Helper.getContainList.
				onePayRecModifyCardIdList = Helper.getContainList(modifyCardIdList, onePayRecTicketIdList);
				jPayRecInfo.put("modifyCardIds", Helper.changeList2String(onePayRecModifyCardIdList, ","));
				// The transaction serial number is the comma-joined card numbers, while the remark
				// joins the same numbers with "<BR/>".
				jPayRecInfo.put("tranSerialNo", 
						Helper.changeList2String(getCardNumByCardIdList(onePayRecModifyCardIdList), ","));
				jPayRecInfo.put("remark", userName + "修改订单支付，购物券号为：<BR/>" + 
						Helper.changeList2String(
								getCardNumByCardIdList(onePayRecModifyCardIdList), "<BR/>"));
				//修改支付方式详细信息中的交易流水号信息
				JSONArray jDetailArray = OrderUtil.getPayDetails(jPayRecInfo);
				// Each pay detail gets the record's new serial number and remark.
				if (jDetailArray != null && jDetailArray.length() > 0) {
					int payDetailLength = jDetailArray.length();
					JSONObject jDetail = null;
					for (int i = 0; i < payDetailLength; i++) {
						jDetail = jDetailArray.optJSONObject(i);
						jDetail.put("tranSerialNo", jPayRecInfo.optString("tranSerialNo"));
						jDetail.put("remark", jPayRecInfo.optString("remark"));
					}
				}
			}
		}
		
		jResult.put("cardIds", modifyCardIdList);
		// Result 1 only when every requested id was cancelled; a partial cancel returns 0, yet the
		// cancelled ids are still listed and applied above.
		if (modifyCardIdList.size() == ticketIdList.size()) {
			jResult.put("result", 1);
			jResult.put("info", "使用购物券支付成功。");
		} else {
			jResult.put("result", 0);
			jResult.put("info", "使用购物券支付失败。");
		}
		return jResult;
	}
	
	/**
	 * 后台修改订单，取消作废购物券
	 * 返回结果m-result(1:取消作废成功;0:取消作废失败)
	 * */
	public static JSONObject unCancelUserCardInfoForUpdateOrder(JSONObject jOrder, 
			List<String> freezeCardIdList, String userId, String userName, String modifyTime, String ip) 
			throws Exception {
		// Restores the given cards through modifyCardStatusWithUnCanceled and logs the restored
		// card numbers when at least one changed.
		JSONObject jResult = new JSONObject();
		String reason = "修改订单回退使用的购物券，订单号为：" + OrderUtil.getOrderAliasCode(jOrder) + "。";
		List<String> modifyCardIdList = CardFunction.modifyCardStatusWithUnCanceled(freezeCardIdList, reason,
				OrderUtil.getOrderAliasCode(jOrder), modifyTime);
		if (modifyCardIdList != null && modifyCardIdList.size() > 0) {
			try {
				JSONObject jUpdateLog = new JSONObject();
				jUpdateLog.put("ip", ip);
				jUpdateLog.put("userId", userId);
				jUpdateLog.put("realName", userName);
				jUpdateLog.put("updateMid", "head_merchant");
				jUpdateLog.put("updateMerName", "系统平台");
				jUpdateLog.put("time", modifyTime);
				jUpdateLog.put("description", "后台修改订单失败回退使用的购物券。");
				jUpdateLog.put("oldValue", "");
				jUpdateLog.put("newValue", "后台修改订单失败回退使用的购物券成功，券号为：" + 
					getCardNumByCardIdList(modifyCardIdList));
				IsoneOrderEngine.orderLogService.addLog(OrderUtil.getOrderId(jOrder), 
						OrderLogType.OLT117, jUpdateLog);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		
		jResult.put("cardIds", modifyCardIdList);
		// As in the cancel method, success requires every given id to be restored.
		if (modifyCardIdList.size() == freezeCardIdList.size()) {
			jResult.put("result", 1);
			jResult.put("info", "回退购物券成功。");
		} else {
			jResult.put("result", 0);
			jResult.put("info", "回退购物券失败。");
		}
		return jResult;
	}
	
	/**
	 * 后台修改订单，返回积分
	 * 返回值:true or false
	 * */
	public static boolean addUserIntegralForUpdateOrder(JSONObject jOrder, long integralMoneyAmount, 
			String addReason, String addUserId, String userName, String time, String ip) throws Exception {
		// Credits points exactly like addUserIntegral, with two attempts. On success it also
		// raises integralRefundPrice and writes an OLT118 log.
		if (integralMoneyAmount == 0) {
			return Boolean.TRUE;
		}

		int tryTimes = 2;
		boolean result = Boolean.FALSE;
		try {
			String merchantId = OrderUtil.getSellerId(jOrder);
			boolean isMulMerchant = MerchantSysArgumentUtil.isAppMulMerchant();
			if (!isMulMerchant) {
				merchantId = "head_merchant";
			}

			do {
				tryTimes--;
				result = IsoneModulesEngine.accountService.updateAccount(OrderUtil.getBuyerId(jOrder), merchantId,
						"shoppingIntegral", Math.abs(integralMoneyAmount), addReason, addUserId,
						"objType_user", "transationType_order", OrderUtil.getOrderId(jOrder),
						Boolean.TRUE.booleanValue());
			} while (!result && tryTimes > 0);
			
			// These updates run only after the account was credited. Their errors are printed and
			// do not change the returned true.
			if (result) {
				//增加价格中的回退积分金额
				try {
					JSONObject jOrderPriceInfo = OrderUtil.getPriceInfo(jOrder);
					long integralRefundPrice = OrderPriceUtil.getPriceLongValue(
							jOrderPriceInfo, OrderPriceKey.integralRefundPrice);
					// The refund price grows by the absolute amount: an existing 300 with an
					// amount of -200 becomes 500.
					OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.integralRefundPrice, 
							Math.abs(integralMoneyAmount) + integralRefundPrice);
				
				
					//记录后台修改订单的日志
					JSONObject jUpdateLog = new JSONObject();
					jUpdateLog.put("ip", ip);
					jUpdateLog.put("userId", addUserId);
					jUpdateLog.put("realName", userName);
					jUpdateLog.put("updateMid", "head_merchant");
					jUpdateLog.put("updateMerName", "系统平台");
					jUpdateLog.put("time", time);
					jUpdateLog.put("description", "后台修改订单失败后回退使用的积分。");
					jUpdateLog.put("oldValue", "");
					jUpdateLog.put("newValue", "后台修改订单失败后回退使用的积分成功，积分额为：" + 
							PriceUtil.getMoneyValue(Math.abs(integralMoneyAmount)));
					IsoneOrderEngine.orderLogService.addLog(OrderUtil.getOrderId(jOrder), 
							OrderLogType.OLT118, jUpdateLog);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			return result;
		} catch (Exception ex) {
			ex.printStackTrace();
			log.info(ExceptionUtil.getStackMsg(ex));
		}
		return result;
	}
	
	/**
	 * 后台修改订单，返回储值
	 * 返回值:true or false
	 * */
	public static boolean addUserEWalletForUpdateOrder(JSONObject jOrder, long eWalletMoneyAmount, 
			String addReason, String addUserId, String userName, String time, String ip) 
			throws Exception {
		// Credits stored value with two attempts. On success it adds the amount to cardRefundPrice
		// and writes an OLT118 log.
		if (eWalletMoneyAmount == 0) {
			return Boolean.TRUE;
		}

		int tryTimes = 2;
		boolean result = Boolean.FALSE;
		try {
			String merchantId = OrderUtil.getSellerId(jOrder);
			boolean isMulMerchant = MerchantSysArgumentUtil.isAppMulMerchant();
			if (!isMulMerchant) {
				merchantId = "head_merchant";
			}

			
			//获取储值的当前折扣值
			String orderEWalletDiscount = OrderVirtualUtil.getVirtualDiscountRate(
					jOrder, OrderVirtualUtil.VirtualType.eWallet);
			// The real amount uses the discount rate recorded on the order, not the user's current
			// rate, and unlike addEWallet a blank rate is not replaced by "1".
			long realMoneyAmount = PriceUtil.mulString(String.valueOf(eWalletMoneyAmount), 
					orderEWalletDiscount);
			JSONObject jDoneResult = null;
			do {
				tryTimes--;
				jDoneResult = IsoneModulesEngine.accountService.updateAccount(OrderUtil.getBuyerId(jOrder), merchantId,
						"eWallet", Math.abs(eWalletMoneyAmount), addReason, addUserId,
						"objType_user", "transationType_order", OrderUtil.getOrderId(jOrder),
						Boolean.TRUE.booleanValue(), realMoneyAmount, orderEWalletDiscount);
				result = jDoneResult.optBoolean("status");
			} while (!result && tryTimes > 0);
			
			if (result) {
				//增加价格中的回退储值金额
				try {
					JSONObject jOrderPriceInfo = OrderUtil.getPriceInfo(jOrder);
					long cardRefundPrice = OrderPriceUtil.getPriceLongValue(
							jOrderPriceInfo, OrderPriceKey.cardRefundPrice);
					// The refund price grows by the absolute nominal amount, not by the discounted
					// real amount.
					OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.cardRefundPrice, 
							Math.abs(eWalletMoneyAmount) + cardRefundPrice);
									
					//记录后台修改订单的日志
					JSONObject jUpdateLog = new JSONObject();
					jUpdateLog.put("ip", ip);
					jUpdateLog.put("userId", addUserId);
					jUpdateLog.put("realName", userName);
					jUpdateLog.put("updateMid", "head_merchant");
					jUpdateLog.put("updateMerName", "系统平台");
					jUpdateLog.put("time", time);
					jUpdateLog.put("description", "后台修改订单失败后回退使用的预存款。");
					jUpdateLog.put("oldValue", "");
					jUpdateLog.put("newValue", "后台修改订单失败后回退使用的预存款成功，金额为：" + 
							PriceUtil.getMoneyValue(Math.abs(eWalletMoneyAmount)));
					IsoneOrderEngine.orderLogService.addLog(OrderUtil.getOrderId(jOrder), 
							OrderLogType.OLT118, jUpdateLog);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				
			}
			return result;
		} catch (Exception ex) {
			ex.printStackTrace();
			log.info(ExceptionUtil.getStackMsg(ex));
		}
		return result;
	}
	
	/**
	 * 后台修改订单，扣减用户积分账户
	 * 返回值
	 * m-result(1:使用积分支付成功;0:使用积分支付失败;11:没有使用积分支付)
	 * m-moneyAmount(积分对应的金额)
	 * m-integralAmount(扣取的积分)
	 */
	public static JSONObject reduceUserIntegralInfoForUpdateOrder(JSONObject jOrder, 
			String userId, String userName, String updateTime, String ip) throws Exception {
		// Adds up payMoneyAmount of the temporary, state "1", "payi_4" pay records. That money is
		// converted to points and deducted from the buyer's shoppingIntegral account in one
		// attempt. On success the records are stamped with the account log id, integralPayPrice is
		// raised, and an OLT118 log is written.
		JSONObject jResult = new JSONObject();
		//判断是否使用积分付款
		JSONArray jPayRecArray = OrderUtil.getPayRecArrayInfo(jOrder);
		JSONObject jPayRec = null;
		String payInterfaceId = null;
		long totalMoneyAmount = 0l;
		int length = jPayRecArray.length();
		for (int i = 0; i < length; i++) {
			jPayRec = jPayRecArray.optJSONObject(i);
			if (jPayRec == null) {
				continue;
			}
			if (!OrderUpdateHelper.checkIsTempId(jPayRec.optString("payRecId"))) {
				continue;
			}
			
			//判断是否为积分支付
			payInterfaceId = jPayRec.optString("payInterfaceId");
			// This filter is repeated in the stamping loop below, so exactly the records summed
			// here get the serial number.
			if (jPayRec.optString("state").equals("1")
				&& payInterfaceId.equals("payi_4")) {
				totalMoneyAmount += OrderPriceUtil.getPriceLongValue(
					jPayRec, OrderPayPriceKey.payMoneyAmount);
			}
		}
		// Zero means no points payment was added, and result 11 is returned before any account
		// change.
		if (totalMoneyAmount == 0) {//没有积分支付
			jResult.put("result", 11);
			jResult.put("info", "没有使用积分支付，无需扣减会员积分账户信息。");
			return jResult;
		}
		
		// The money total becomes a point count through OrderHelper.changeRMB2INTEGRAL; the
		// deduction and the price update use that point count.
		long integralAmount = OrderHelper.changeRMB2INTEGRAL(jOrder, totalMoneyAmount);
		//扣减用户的积分账户
		String transactionReason = "后台修改订单使用积分支付，订单号为：" + OrderUtil.getOrderAliasCode(jOrder);
		
		// Single-merchant mode uses "head_merchant", as in the credit methods.
		String merchantId = OrderUtil.getSellerId(jOrder);
		boolean isMulMerchant = MerchantSysArgumentUtil.isAppMulMerchant();
		if (!isMulMerchant) {
			merchantId = "head_merchant";
		}
		//交易的实际积分数额
		long accountMoneyAmount = IsoneModulesEngine.accountService.calculateRealTransactionAmt(
				OrderUtil.getBuyerId(jOrder), -integralAmount, merchantId, "shoppingIntegral");
		
		// There is no retry here, and the real amount comes from calculateRealTransactionAmt for
		// the same negative point count.
		JSONObject jDoneResult = 
			IsoneModulesEngine.accountService.updateAccount(
				OrderUtil.getBuyerId(jOrder), merchantId, 
				"shoppingIntegral", -integralAmount, transactionReason, userId,
				"objType_user",
				"transationType_order", OrderUtil.getOrderId(jOrder), Boolean.FALSE.booleanValue(), accountMoneyAmount, "");
		Boolean doneReduceIntegral = jDoneResult.optBoolean("status");
		String logId = jDoneResult.optString("logId");
		if (doneReduceIntegral) {
			//更新订单的价格信息，更新支付流水号信息和备注
			try {
				// The account log id becomes the tranSerialNo of each matching record and of all
				// its pay details.
				for (int i = 0; i < length; i++) {
					jPayRec = jPayRecArray.optJSONObject(i);
					if (jPayRec == null) {
						continue;
					}
					if (!OrderUpdateHelper.checkIsTempId(jPayRec.optString("payRecId"))) {
						continue;
					}
					
					//判断是否为积分支付
					payInterfaceId = jPayRec.optString("payInterfaceId");
					if (jPayRec.optString("state").equals("1")
						&& payInterfaceId.equals("payi_4")) {
						jPayRec.put("tranSerialNo", logId);
						JSONArray jDetailArray = OrderUtil.getPayDetails(jPayRec);
						if (jDetailArray != null && jDetailArray.length() > 0) {
							int payDetailLength = jDetailArray.length();
							JSONObject jDetail = null;
							for (int j = 0; j < payDetailLength; j++) {
								jDetail = jDetailArray.optJSONObject(j);
								jDetail.put("tranSerialNo", jPayRec.optString("tranSerialNo"));
							}
						}
					}
				}
				//增加积分支付价格
				JSONObject jOrderPriceInfo = OrderUtil.getPriceInfo(jOrder);
				long oldIntegralPayPrice = OrderPriceUtil.getPriceLongValue(
						jOrderPriceInfo, OrderPriceKey.integralPayPrice);
				// integralPayPrice grows by the point count, e.g. 100 points added to an existing
				// 50 gives 150.
				OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.integralPayPrice, 
						oldIntegralPayPrice + integralAmount);
				
				//记录后台修改订单的日志
				JSONObject jUpdateLog = new JSONObject();
				jUpdateLog.put("ip", ip);
				jUpdateLog.put("userId", userId);
				jUpdateLog.put("realName", userName);
				jUpdateLog.put("updateMid", "head_merchant");
				jUpdateLog.put("updateMerName", "系统平台");
				jUpdateLog.put("time", updateTime);
				jUpdateLog.put("description", "后台修改订单使用积分支付。");
				jUpdateLog.put("oldValue", "");
				jUpdateLog.put("newValue", "后台修改订单使用积分支付成功，积分额为：" + PriceUtil.getMoneyValue(integralAmount));
				IsoneOrderEngine.orderLogService.addLog(OrderUtil.getOrderId(jOrder), 
						OrderLogType.OLT118, jUpdateLog);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} 
		// Both amounts are returned even when the deduction failed, so callers must check result.
		jResult.put("moneyAmount", totalMoneyAmount);
		jResult.put("integralAmount", integralAmount);
		if (doneReduceIntegral) {
			jResult.put("result", 1);
			jResult.put("info", "使用积分支付成功。");
		} else {
			jResult.put("result", 0);
			jResult.put("info", "使用积分支付失败。");
		}
		return jResult;
	}
	
	/**
	 * 后台修改订单，扣减用户储值账户
	 * 返回值
	 * m-result(1:使用储值支付成功;0:使用储值支付失败;11:没有使用储值支付)
	 * m-eWalletAmount(储值账户中扣取的金额)
	 */
	public static JSONObject reduceEWalletForUpdateOrder(JSONObject jOrder, 
			String userId, String userName, String updateTime, String ip) throws Exception {
		// Runs under the order lock: the finally block unlocks even on the early return or an
		// exception, and an unlock failure is only printed.
		JSONObject jResult = new JSONObject();
		String orderId = OrderUtil.getOrderId(jOrder);
		try {
			//锁定订单
			IsoneOrderEngine.orderService.getLocker().Lock(orderId);
			//取得新生成的储值支付单数额
			long totalMoneyAmount = getTempAddPaidPayRecMoneyAmount(jOrder, "payi_5");
			// The amount is the sum from temporary state "1" "payi_5" records; zero returns result
			// 11 with no account change.
			if (totalMoneyAmount == 0) {//没有储值支付
				jResult.put("result", 11);
				jResult.put("info", "没有使用预存款支付，无需扣减会员预存款账户信息。");
				return jResult;
			}
			
			String merchantId = OrderUtil.getSellerId(jOrder);
			boolean isMulMerchant = MerchantSysArgumentUtil.isAppMulMerchant();
			if (!isMulMerchant) {
				merchantId = "head_merchant";
			}
			
			String buyerId = OrderUtil.getBuyerId(jOrder);
			
			//判断原来的储值账户扣款折扣是否和现在的一致
			boolean isDiscountEqual = Boolean.FALSE;
			String userEWalletDiscount = getUserEWalletDiscount(buyerId, merchantId);
			String orderEWalletDiscount = OrderVirtualUtil.getVirtualDiscountRate(jOrder, OrderVirtualUtil.VirtualType.eWallet);
			// The rates are compared as strings, so equal values written differently count as
			// different; a blank order rate counts as equal.
			if (StringUtils.isBlank(orderEWalletDiscount) || userEWalletDiscount.equals(orderEWalletDiscount)) {
				isDiscountEqual = Boolean.TRUE;
			}
			
			//扣减用户的储值账户
			JSONObject jDoneResult = null;
			boolean doneReduceEWallet = Boolean.FALSE;
			// The deduction uses the user's current rate; the real amount sent is negative, and
			// the service's realAmount then replaces this value.
			long realMoneyAmount = PriceUtil.mulString(String.valueOf(totalMoneyAmount), userEWalletDiscount);
			jDoneResult = 
				IsoneModulesEngine.accountService.updateAccount(
					buyerId, merchantId, 
					"eWallet", -Math.abs(totalMoneyAmount), 
					"后台修改订单使用预存款支付，订单号为：" + OrderUtil.getOrderAliasCode(jOrder), 
					userId,
					"objType_user",
					"transationType_order", orderId, 
					Boolean.FALSE.booleanValue(), -Math.abs(realMoneyAmount), userEWalletDiscount);
			doneReduceEWallet = jDoneResult.optBoolean("status");
			realMoneyAmount = jDoneResult.optLong("realAmount");//实扣掉的储值金额
			String logId = jDoneResult.optString("logId");
			
			long oldRealMoneyAmount = OrderVirtualUtil.getVirtualDiscountAmount(jOrder, OrderVirtualUtil.VirtualType.eWallet);//储值实际支付的金额
			// When the rates differ, a blended rate is recomputed over old and new payments: old
			// records of 1000 with a recorded real amount of 900, plus this 500 with a realAmount
			// of 400, give PriceUtil.divide(1300, 1500, 4).
			if (!isDiscountEqual) {
				//取得已经储值支付的单据的总金额
				long oldTotalMoneyAmount = getOldPaidPayRecMoneyAmount(jOrder, "payi_5");
				//计算新折扣值
				long allRealMoneyAmount = realMoneyAmount + oldRealMoneyAmount;
				long allTotalMoneyAmount = totalMoneyAmount + oldTotalMoneyAmount;
				userEWalletDiscount = PriceUtil.divide(allRealMoneyAmount, allTotalMoneyAmount, 4);
			}
			
			// The order's stored-value rate and real amount are written whether or not the
			// deduction succeeded.
			OrderVirtualUtil.setVirtualDiscountInfo(jOrder, OrderVirtualUtil.VirtualType.eWallet, userEWalletDiscount, Math.abs(realMoneyAmount) + oldRealMoneyAmount);
			
			if (doneReduceEWallet) {
				//更新订单的价格信息，更新支付流水号信息和备注
				try {
					JSONArray jPayRecArray = OrderUtil.getPayRecArrayInfo(jOrder);
					JSONObject jPayRec = null;
					String payInterfaceId = null;
					int length = jPayRecArray.length();
					for (int i = 0; i < length; i++) {
						jPayRec = jPayRecArray.optJSONObject(i);
						if (jPayRec == null) {
							continue;
						}
						if (!OrderUpdateHelper.checkIsTempId(jPayRec.optString("payRecId"))) {
							continue;
						}
						
						//判断是否为储值支付
						payInterfaceId = jPayRec.optString("payInterfaceId");
						if (jPayRec.optString("state").equals("1")
							&& payInterfaceId.equals("payi_5")) {
							jPayRec.put("tranSerialNo", logId);
							JSONArray jDetailArray = OrderUtil.getPayDetails(jPayRec);
							if (jDetailArray != null && jDetailArray.length() > 0) {
								int payDetailLength = jDetailArray.length();
								JSONObject jDetail = null;
								for (int j = 0; j < payDetailLength; j++) {
									jDetail = jDetailArray.optJSONObject(j);
									jDetail.put("tranSerialNo", jPayRec.optString("tranSerialNo"));
								}
							}
						}
					}
					//增加储值支付价格
					JSONObject jOrderPriceInfo = OrderUtil.getPriceInfo(jOrder);
					long oldEWalletPayPrice = OrderPriceUtil.getPriceLongValue(
							jOrderPriceInfo, OrderPriceKey.cardPayPrice);
					// cardPayPrice grows by the nominal amount taken from the pay records, not by
					// the discounted real amount.
					OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.cardPayPrice, 
							oldEWalletPayPrice + totalMoneyAmount);
					
					//记录后台修改订单的日志
					JSONObject jUpdateLog = new JSONObject();
					jUpdateLog.put("ip", ip);
					jUpdateLog.put("userId", userId);
					jUpdateLog.put("realName", userName);
					jUpdateLog.put("updateMid", "head_merchant");
					jUpdateLog.put("updateMerName", "系统平台");
					jUpdateLog.put("time", updateTime);
					jUpdateLog.put("description", "后台修改订单使用预存款支付。");
					jUpdateLog.put("oldValue", "");
					jUpdateLog.put("newValue", "后台修改订单使用预存款支付成功，金额为：" + PriceUtil.getMoneyValue(totalMoneyAmount));
					IsoneOrderEngine.orderLogService.addLog(OrderUtil.getOrderId(jOrder), 
							OrderLogType.OLT118, jUpdateLog);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			} 
			// eWalletAmount is returned for both success and failure.
			jResult.put("eWalletAmount", totalMoneyAmount);
			if (doneReduceEWallet) {
				jResult.put("result", 1);
				jResult.put("info", "使用预存款支付成功。");
			} else {
				jResult.put("result", 0);
				jResult.put("info", "使用预存款支付失败。");
			}
		} finally {
			try {
				// Unlocking here pairs with the Lock at the start on every exit path.
				IsoneOrderEngine.orderService.getLocker().Unlock(orderId);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		
		return jResult;
	}
	
	//取得会员储值账户折扣值
	public static String getUserEWalletDiscount(String buyerId, String merchantId) throws Exception {
		// Returns the buyer's current eWallet rate from the account service for the given
		// merchant.
		return IsoneModulesEngine.accountService.getAccountDiscountRate(
				buyerId, merchantId, "eWallet");
	}
	
	//取新增临时支付记录付款总额
	public static long getTempAddPaidPayRecMoneyAmount(
			JSONObject jOrder, String checkPayInterfaceId) throws Exception {
		// Only temporary records in state "1" with the given interface count;
		// getOldPaidPayRecMoneyAmount sums the complementary non-temporary ones, so between them
		// they cover every paid record of that interface.
		JSONArray jPayRecArray = OrderUtil.getPayRecArrayInfo(jOrder);
		JSONObject jPayRec = null;
		String payInterfaceId = null;
		long totalMoneyAmount = 0l;
		int length = jPayRecArray.length();
		for (int i = 0; i < length; i++) {
			jPayRec = jPayRecArray.optJSONObject(i);
			if (jPayRec == null) {
				continue;
			}
			if (!OrderUpdateHelper.checkIsTempId(jPayRec.optString("payRecId"))) {
				continue;
			}
			
			//判断是否为指定的支付接口
			payInterfaceId = jPayRec.optString("payInterfaceId");
			if (jPayRec.optString("state").equals("1")
				&& payInterfaceId.equals(checkPayInterfaceId)) {
				totalMoneyAmount += OrderPriceUtil.getPriceLongValue(
					jPayRec, OrderPayPriceKey.payMoneyAmount);
			}
		}
		return totalMoneyAmount;
	}
	
	//取原有(非临时)支付记录付款总额
	public static long getOldPaidPayRecMoneyAmount(
			JSONObject jOrder, String checkPayInterfaceId) throws Exception {
		// Mirror of getTempAddPaidPayRecMoneyAmount with the temp test inverted, giving the amount
		// already paid before the edit.
		JSONArray jPayRecArray = OrderUtil.getPayRecArrayInfo(jOrder);
		JSONObject jPayRec = null;
		String payInterfaceId = null;
		long totalMoneyAmount = 0l;
		int length = jPayRecArray.length();
		for (int i = 0; i < length; i++) {
			jPayRec = jPayRecArray.optJSONObject(i);
			if (jPayRec == null) {
				continue;
			}
			if (OrderUpdateHelper.checkIsTempId(jPayRec.optString("payRecId"))) {
				continue;
			}
			
			//判断是否为指定的支付接口
			payInterfaceId = jPayRec.optString("payInterfaceId");
			if (jPayRec.optString("state").equals("1")
				&& payInterfaceId.equals(checkPayInterfaceId)) {
				totalMoneyAmount += OrderPriceUtil.getPriceLongValue(
					jPayRec, OrderPayPriceKey.payMoneyAmount);
			}
		}
		return totalMoneyAmount;
	}
	

	/**
	 * 返回券号
	 **/
	public static List<String> getCardNumByCardIdList(List<String> cardIdList) throws Exception {
		// The numbers come back in the same order as the ids, one per id.
		List<String> cardNumbers = new Vector<String>();
		for (String cardIdTemp : cardIdList) {
			cardNumbers.add(getCardNumByCardId(cardIdTemp));
		}
		return cardNumbers;
	}
	
	/**
	 * 取卡券ID中最后一个下划线之后的部分作为券号
	 **/
	public static String getCardNumByCardId(String cardId) throws Exception {
		// For "x_y_123" the result is "123"; an id without an underscore gives lastIndexOf -1, so
		// the whole id is returned.
		return cardId.substring(cardId.lastIndexOf("_") + 1, cardId.length());
	}
	
	/**
	 * 返回卡券列表的总金额
	 * */
	public static long getTicketTotalMoneyAmount(List<String> canceledCardIdList) throws Exception {
		// Returns 0 when no cards are found; otherwise the amounts are summed after multiply100
		// scaling.
		long totalMoneyAmount = 0l;
		List<JSONObject> cardList = IsoneModulesEngine.cardService
			.getListDataByIds(canceledCardIdList, Boolean.FALSE);
		if (cardList == null || cardList.size() == 0) {
			return totalMoneyAmount;
		}
		for (JSONObject jCard : cardList) {
			// The amount is read as a string here, so any fractional part reaches multiply100,
			// unlike the optLong reading in checkOrderUseCardBusinessRule.
			totalMoneyAmount += PriceUtil.multiply100(jCard.optString("amount"));
		}
		return totalMoneyAmount;
	}
	
}
