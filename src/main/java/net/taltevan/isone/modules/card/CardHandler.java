/*
 * Builds JSON views of cards, card batches and consume logs, and binds cards to members, through
 * static calls on the card, batch, type, member, order and column services held by the engine
 * classes. The list methods share one path: get a sorted id list or a full-text search result,
 * take one page of ids, load those records, then reshape each one with buildCardField or
 * buildConsumeLogField. Within one call, batch records are cached in a JSONObject keyed by batch
 * id, so each batch is loaded once per page. bindCard2User checks the user and card, binds and may
 * activate the card, records the binding, and for two card types credits the member's account and
 * then empties the card.
 */
package net.taltevan.isone.modules.card;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.taltevan.discovery.search.client.query.SortField;
import net.taltevan.discovery.search.client.services.SearchResults;
import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.commons.Util;
import net.taltevan.isone.functions.card.CardFunction;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.card.card.CardSearchArgs;
import net.taltevan.isone.lucene.search.card.card.ConsumeLogSearchArgs;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.OrderItemUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Has no fields and keeps no state between calls. Most list methods catch every exception and
 * return whatever result object they had built up to that point.
 */
public class CardHandler {

	/**
	 * 获得会员的卡券列表，并标记每张卡券是否可用
	 * 
	 * @param userId
	 * @param innerTypeId
	 * @param strStart
	 * @param strLimit
	 * @return
	 * @throws Exception
	 */
	public static JSONObject getUserCardList(String userId, String innerTypeId, String strStart,
			String strLimit) throws Exception {
		JSONObject jResult = new JSONObject();
		try {
			// A non-numeric start or limit throws here and is caught below, so the caller gets an
			// empty object with neither "lists" nor "total".
			int start = Integer.parseInt(strStart);
			int limit = Integer.parseInt(strLimit);

			ISortList sortList = IsoneModulesEngine.cardService.getUserCardList(userId, innerTypeId);
			// The total is the size of the whole list, taken before paging, so callers can page
			// through it.
			int total = (int) sortList.getSize();
			// Start and limit go to getRange unchanged, without the clamping that
			// getStatisticalCardList does.
			List<SortListObject> lists = sortList.getRange(start, limit);
			List<String> ids = Util.getIds(lists);
			List<JSONObject> result = IsoneModulesEngine.cardService.getListDataByIds(ids, false);

			// 检测卡券是否符合使用要求
			boolean isPass = false;
			for (JSONObject jCard : result) {
				// The result of CardUtils.checkCard is stored on each card object as "usable" Y or
				// N. The cards are changed in place before they are put into the result.
				isPass = net.taltevan.isone.functions.card.CardUtils
						.checkCard(jCard, Boolean.TRUE, Boolean.FALSE);
				if (isPass) {
					jCard.put("usable", "Y");
				} else {
					jCard.put("usable", "N");
				}
			}

			jResult.put("lists", result);
			jResult.put("total", total);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return jResult;
	}

	/**
	 * 卡券更新
	 * 
	 * @param cardId
	 * @param stateName
	 * @param stateValue
	 * @return
	 * @throws Exception
	 */
	public static boolean updateCashCard(String cardId, String stateName, String stateValue)
			throws Exception {
		try {
			// Returns false when the card is missing or any step throws. It returns true only
			// after updateCard returns.
			JSONObject jCard = IsoneModulesEngine.cardService.getCard(cardId);
			if (jCard == null) {
				return false;
			}
			// stateName can be any field name. The whole card record is written back with that one
			// field overwritten.
			jCard.put(stateName, stateValue);
			IsoneModulesEngine.cardService.updateCard(jCard);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * 根据卡id得到cash card
	 * 
	 * @param cardId
	 * @return
	 * @throws Exception
	 */
	public static JSONObject getCard(String cardId) throws Exception {
		return IsoneModulesEngine.cardService.getCard(cardId);
	}

	/**
	 * 通过卡类型和卡号得到卡信息
	 * 
	 * @param innerTypeId
	 * @param cardNumber
	 * @return
	 * @throws Exception
	 */
	public static JSONObject getCard(String innerTypeId, String cardNumber) throws Exception {
		// The card id is resolved from the inner type and card number, and then the full record is
		// loaded with it.
		String cardId = IsoneModulesEngine.cardService.getCardId(innerTypeId, cardNumber);
		return IsoneModulesEngine.cardService.getCard(cardId);
	}

	/**
	 * 卡券统一查询列表
	 * 
	 * @param innerTypeId
	 * @param merchantId
	 * @param start
	 * @param limit
	 * @return
	 */
	public static JSONObject getStatisticalCardList(String innerTypeId, String merchantId,
			int start, int limit) {
		JSONObject jResult = new JSONObject();
		try {
			ISortList iSortList = IsoneModulesEngine.cardService.getList(innerTypeId, merchantId);
			// 获得指定的范围的数据列表
			long rowCount = iSortList.getSize();
			long last = 0;

			// The count is clamped to the rows that remain. For example, with rowCount 25, start
			// 20 and limit 10, last becomes 25 and then 25 - 20 = 5, so getRange(20, 5) is called.
			if (start + limit > rowCount) {
				last = rowCount;
			} else {
				last = start + limit;
			}

			last -= start;

			List<SortListObject> lists = iSortList.getRange(start, (int) last);

			List<String> ids = Util.getIds(lists);
			List<JSONObject> cardLists = IsoneModulesEngine.cardService.getListDataByIds(ids, false);

			JSONObject jBatchCard = null;
			// Per-call cache of batch records keyed by cardBatchId, so cards from the same batch
			// reuse one lookup.
			JSONObject jBatchCards = new JSONObject();

			JSONArray resultList = new JSONArray();
			for (JSONObject jCard : cardLists) {
				String cardBatchId = jCard.optString("cardBatchId");
				jBatchCard = jBatchCards.optJSONObject(cardBatchId);
				// optJSONObject returns null for an id not yet seen. Putting a null batch into an
				// org.json JSONObject stores nothing, so a batch that cannot be found is looked up
				// again for every card that has it.
				if (jBatchCard == null) {
					jBatchCard = IsoneModulesEngine.cardBatchService.getCardBatch(cardBatchId);
					jBatchCards.put(cardBatchId, jBatchCard);
				}
				// buildCardField reads batchCardObj to fill in batchOuterName.
				jCard.put("batchCardObj", jBatchCard);
				resultList.put(buildCardField(jCard));
			}

			jResult.put("resultList", resultList);
			jResult.put("total", (int) rowCount);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return jResult;
	}

	/**
	 * 卡券查询(lucene)
	 * 
	 * @param searchArg
	 * @param start
	 * @param limit
	 * @return
	 */
	public static JSONObject getSearchStatisticalCardList(JSONObject searchArg, int start, int limit) {
		JSONObject jResult = new JSONObject();
		try {

			String innerTypeId = searchArg.optString("innerTypeId");
			String merchantId = searchArg.optString("merchantId");
			// optLong gives 0 for a missing key, so 0 means "no bound". Each of the four time
			// limits below is set only when it is non-zero.
			long beginTimeStart = searchArg.optLong("beginTimeStart");
			long beginTimeStop = searchArg.optLong("beginTimeStop");
			long endTimeStart = searchArg.optLong("endTimeStart");
			long endTimeStop = searchArg.optLong("endTimeStop");
			String boundStatus = searchArg.optString("boundStatus");
			String useStatus = searchArg.optString("useStatus");
			String batchId = searchArg.optString("batchId");

			CardSearchArgs searchArgs = new CardSearchArgs();

			searchArgs.setMerchantId(merchantId);
			searchArgs.setInnerTypeId(innerTypeId);

			if (beginTimeStart != 0) {
				searchArgs.setEffectedBegin_start(beginTimeStart);
			}

			if (beginTimeStop != 0) {
				searchArgs.setEffectedBegin_stop(beginTimeStop);
			}

			if (endTimeStart != 0) {
				searchArgs.setEffectedEnd_start(endTimeStart);
			}

			if (endTimeStop != 0) {
				searchArgs.setEffectedEnd_stop(endTimeStop);
			}

			// Blank filters are left unset, so the search does not filter on those fields.
			if (StringUtils.isNotBlank(boundStatus)) {
				searchArgs.setBound(boundStatus);
			}
			if (StringUtils.isNotBlank(useStatus)) {
				searchArgs.setUseStatus(useStatus);
			}

			if (StringUtils.isNotBlank(batchId)) {
				searchArgs.setCardBatchId(batchId);
			}

			// Paging is handed to the search engine. It returns the total number of matches and
			// only the ids for this page.
			searchArgs.setFetchCount(limit);
			searchArgs.setFromPath(start);
			searchArgs.setSortFields(new SortField[] { new SortField("id", SortField.Type.STRING,
					true) });

			SearchResults searchResult = IsoneFulltextSearchEngine.searchServices.search(searchArgs);
			int total = searchResult.getTotal();

			List<String> ids = searchResult.getLists();
			List<JSONObject> cardLists = IsoneModulesEngine.cardService.getListDataByIds(ids, false);

			JSONObject jBatchCard = null;
			JSONObject jBatchCards = new JSONObject();

			JSONArray resultList = new JSONArray();
			for (JSONObject jCard : cardLists) {
				String cardBatchId = jCard.optString("cardBatchId");
				jBatchCard = jBatchCards.optJSONObject(cardBatchId);
				if (jBatchCard == null) {
					jBatchCard = IsoneModulesEngine.cardBatchService.getCardBatch(cardBatchId);
					jBatchCards.put(cardBatchId, jBatchCard);
				}
				jCard.put("batchCardObj", jBatchCard);
				resultList.put(buildCardField(jCard));
			}

			jResult.put("resultList", resultList);
			jResult.put("total", total);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return jResult;
	}

	/**
	 * 构建需要的字段
	 * 
	 * @return
	 * @throws Exception
	 */
	private static JSONObject buildCardField(JSONObject jCard) throws Exception {
		JSONObject jCardRecord = new JSONObject();
		jCardRecord.put("id", jCard.optString("id"));
		jCardRecord.put("cardNumber", jCard.optString("cardNumber"));
		// A missing amount or remainAmount is shown as "0", not as an empty string.
		jCardRecord.put("amount", jCard.optString("amount", "0"));
		jCardRecord.put("remainAmount", jCard.optString("remainAmount", "0"));
		// Missing dates come through optLong as 0 before DateUtil formats them.
		String effectedBegin = DateUtil.getLongDate(jCard.optLong("effectedBegin"));
		String effectedEnd = DateUtil.getLongDate(jCard.optLong("effectedEnd"));
		jCardRecord.put("effectedTime", effectedBegin + " 至 " + effectedEnd);

		// 激活状态
		jCardRecord.put("activated", jCard.optString("activated"));
		// 冻结状态
		jCardRecord.put("frozen", jCard.optString("frozen"));
		// 作废状态
		jCardRecord.put("canceled", jCard.optString("canceled"));
		// 销售状态
		jCardRecord.put("saleStatus", jCard.optString("saleStatus"));

		// 转赠情况
		String isGiving = "否";
		// A card counts as given away only when bound is exactly "1" and boundUserId is not blank.
		if (StringUtils.equals("1", jCard.optString("bound"))
				&& StringUtils.isNotBlank(jCard.optString("boundUserId"))) {
			isGiving = "是";
		}
		jCardRecord.put("isGiving", isGiving);

		// 使用情况
		long lAmount = jCard.optLong("amount");
		long remainAmount = jCard.optLong("remainAmount");

		String useStatus = "否";
		String consumptionCategory = "";
		// For example, amount 100 and remain 40 give 100 - 40 = 60 > 0, so the card is used.
		// Amount 100 and remain 100 give 0, so it is not used. A remaining amount of 0 always
		// counts as used, even when the amount fields are missing.
		if (remainAmount == 0 || (lAmount - remainAmount) > 0) {
			useStatus = "是";
			// Consumption categories are looked up only for used cards, from the order alias codes
			// in relationOrder.
			consumptionCategory = getConsumptionCategory(jCard.optJSONArray("relationOrder"));
		}
		jCardRecord.put("useStatus", useStatus);
		// 供应商
		jCardRecord.put("supplier", "");
		// 消费分类
		jCardRecord.put("consumptionCategory", consumptionCategory);

		// 卡券名称
		String batchOuterName = "";
		JSONObject jBatchCard = jCard.optJSONObject("batchCardObj");
		if (jBatchCard != null) {
			batchOuterName = jBatchCard.optString("outerName");
		}
		jCardRecord.put("batchOuterName", batchOuterName);

		return jCardRecord;
	}

	/**
	 * 获得消费分类
	 * 
	 * @param orderNoArray
	 */
	private static String getConsumptionCategory(JSONArray orderNoArray) {

		// Category names are joined with a trailing "|". For example, two matching items give
		// "A|B|".
		StringBuffer categoryName = new StringBuffer();

		try {
			if (orderNoArray == null || orderNoArray.length() == 0) {
				return categoryName.toString();
			}

			String aliasCode = "";
			Map<String, String> orderAliasCodeMap = new HashMap<String, String>();

			int length = orderNoArray.length();
			for (int i = 0; i < length; i++) {
				aliasCode = orderNoArray.optString(i);
				JSONObject jOrder = IsoneOrderEngine.orderService.getOrderByAliasCode(aliasCode);
				// An order is skipped when it cannot be found or when its id was already
				// processed, so duplicate alias codes for one order add nothing. The check depends
				// on the stored alias code not being blank.
				if (jOrder == null
						|| StringUtils.isNotBlank(orderAliasCodeMap.get(jOrder.optString("id")))) {
					continue;
				}
				JSONArray productItems = OrderUtil.getItems(jOrder);
				// Each item with a non-blank category adds its column name. The same category on
				// two items appears twice.
				for (int j = 0; j < productItems.length(); j++) {
					JSONObject orderItem = productItems.optJSONObject(j);
					String categoryId = OrderItemUtil.getItemCategory(orderItem);
					if (StringUtils.isNotBlank(categoryId)) {
						JSONObject jColumn = IsoneBaseEngine.columnService.getColumn(categoryId);
						if (jColumn != null) {
							categoryName.append(jColumn.optString("name")).append("|");
						}
					}
				}
				orderAliasCodeMap.put(jOrder.optString("id"), OrderUtil.getOrderAliasCode(jOrder));
			}
			orderAliasCodeMap = null;
		} catch (Exception e) {
			// On an exception, the names gathered so far are still returned.
			e.printStackTrace();
		}
		return categoryName.toString();
	}

	/**
	 * 获得消费日志列表
	 * 
	 * @param innerTypeId
	 * @param start
	 * @param limit
	 * @return
	 */
	public static JSONObject getConsumeLogsList(String innerTypeId, int start, int limit) {
		JSONObject jResult = new JSONObject();
		try {
			ISortList iSortList = IsoneModulesEngine.cardService.getAllConsumeLogsList(innerTypeId);
			int total = (int) iSortList.getSize();
			List<SortListObject> lists = iSortList.getRange(start, limit);
			List<String> ids = Util.getIds(lists);
			// Log records are loaded by id through cardService, just as cards are.
			List<JSONObject> listLogs = IsoneModulesEngine.cardService.getListDataByIds(ids, false);
			JSONArray resultList = new JSONArray();
			for (JSONObject jLog : listLogs) {
				JSONObject jLogRecord = buildConsumeLogField(jLog);
				// A log whose card is missing, or whose conversion throws, comes back as null and
				// is dropped. The page can then hold fewer rows, while total still counts those
				// logs.
				if (jLogRecord != null) {
					resultList.put(jLogRecord);
				}
			}
			jResult.put("resultList", resultList);
			jResult.put("total", total);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jResult;
	}

	/**
	 * 消费日志LUCENE查询
	 * 
	 * @param jSearchArgs
	 * @param start
	 * @param limit
	 * @return
	 */
	public static JSONObject getSearchConsumeLogList(JSONObject jSearchArgs, int start, int limit)
			throws Exception {

		JSONObject jResult = new JSONObject();
		try {
			if (jSearchArgs == null) {
				// Null search arguments give an empty object with no "total".
				return jResult;
			}
			String cardNumber = jSearchArgs.optString("cardNumber");
			String transactionType = jSearchArgs.optString("transactionType");
			String innerTypeId = jSearchArgs.optString("innerTypeId");
			long transactionBeginTime = jSearchArgs.optLong("transactionBeginTime");
			long transactionEndTime = jSearchArgs.optLong("transactionEndTime");

			ConsumeLogSearchArgs searchArgs = new ConsumeLogSearchArgs();
			searchArgs.setInnerTypeId(innerTypeId);
			if (StringUtils.isNotBlank(cardNumber)) {
				searchArgs.setCardNumber(cardNumber);
			}
			if (StringUtils.isNotBlank(transactionType)) {
				searchArgs.setTransactionType(transactionType);
			}
			// Time limits are applied only when they are positive, so 0 or a missing value leaves
			// that end of the range open.
			if (transactionBeginTime > 0) {
				searchArgs.setTransactionBeginTime(transactionBeginTime);
			}
			if (transactionEndTime > 0) {
				searchArgs.setTransactionEndTime(transactionEndTime);
			}
			searchArgs.setFetchCount(limit);
			searchArgs.setFromPath(start);
			// 按交易时间倒序排序
			searchArgs.setSortFields(new SortField[] { new SortField("transactionTime",
					SortField.Type.STRING, true) });

			SearchResults searchResult = IsoneFulltextSearchEngine.searchServices.search(searchArgs);
			int total = searchResult.getTotal();
			List<String> ids = searchResult.getLists();
			List<JSONObject> listLogs = IsoneModulesEngine.cardService.getListDataByIds(ids, false);

			JSONArray resultList = new JSONArray();
			for (JSONObject jLog : listLogs) {
				JSONObject jLogRecord = buildConsumeLogField(jLog);
				if (jLogRecord != null) {
					resultList.put(jLogRecord);
				}
			}
			jResult.put("resultList", resultList);
			jResult.put("total", total);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jResult;
	}

	/**
	 * 构建消费字段
	 * 
	 * @param jLog
	 * @return
	 */
	private static JSONObject buildConsumeLogField(JSONObject jLog) {
		JSONObject jLogRecord = null;
		try {
			// Each log causes its own card lookup, plus user, card-type and order lookups. The
			// work grows with page size times the related orders per card.
			JSONObject jCard = IsoneModulesEngine.cardService.getCard(jLog.optString("cardId"));

			if (jCard == null) { // 如果卡查询为空，直接返回
				return jLogRecord;
			}

			jLogRecord = new JSONObject();

			// 会员名称
			String userId = jCard.optString("boundUserId");
			// The login id falls back to the raw bound user id when no user record is found.
			String loginId = userId;
			JSONObject jUser = IsoneModulesEngine.userService.getUser(userId);
			if (jUser != null) {
				loginId = jUser.optString("loginId");
			}

			// 卡类型
			String innerType = "购物券";
			// "购物券" is used only when the card type cannot be found.
			JSONObject jCardType = IsoneModulesEngine.cardTypeService.getCardType(jCard
					.optString("cardTypeId"));
			if (jCardType != null) {
				innerType = jCardType.optString("outerName");
			}

			// 交易类型(1:消费 2:绑定 3:下订成功 4:充值)
			String transType = jLog.optString("transactionType");
			if (StringUtils.equals("1", transType)) {
				transType = "消费";
			} else if (StringUtils.equals("2", transType)) {
				transType = "绑定";
			} else if (StringUtils.equals("3", transType)) {
				transType = "下订成功";
			} else if (StringUtils.equals("4", transType)) {
				transType = "充值";
			}

			// Reuses buildCardField so that remainAmount, effectedTime, useStatus,
			// consumptionCategory and supplier match the card list columns.
			jCard = buildCardField(jCard);
			// 拼装jLogRecord
			jLogRecord.put("loginId", loginId);
			jLogRecord.put("innerType", innerType);
			jLogRecord.put("remainAmount", jCard.optString("remainAmount"));
			jLogRecord.put("effectedTime", jCard.optString("effectedTime"));
			jLogRecord.put("transType", transType);
			jLogRecord.put("transBeforeAmount", jLog.optString("beforeAmount"));
			jLogRecord.put("transAmount", jLog.optString("transactionAmount"));
			jLogRecord.put("transAfterAmount", jLog.optString("afterAmount"));
			jLogRecord.put("useStatus", jCard.optString("useStatus"));
			jLogRecord.put("consumptionCategory", jCard.optString("consumptionCategory"));
			jLogRecord.put("supplier", jCard.optString("supplier"));
			jLogRecord.put("transReason", jLog.optString("transactionReason"));
			jLogRecord.put("transTime", DateUtil.getLongDate(jLog.optLong("transactionTime")));
			// The person shown is the card's bound member, not a value read from the log itself.
			jLogRecord.put("transPerson", loginId);
			jLogRecord.put("id", jLog.optString("id"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jLogRecord;
	}

	/**
	 * 后台绑定卡到指定用户
	 * 
	 * @param cardId
	 * @param userId
	 * @return
	 * @throws Exception
	 */
	public static JSONObject bindCard2User(String cardId, String userId) throws Exception {
		JSONObject jResult = new JSONObject();
		// The result starts as success. Each failed check overwrites success and msg and returns
		// early.
		jResult.put("success", Boolean.TRUE);
		jResult.put("msg", "绑定成功");
		if (StringUtils.isBlank(cardId) || StringUtils.isBlank(userId)) {
			jResult.put("success", Boolean.FALSE);
			jResult.put("msg", "卡号或用户ID不能为空!");
			return jResult;
		}

		JSONObject userObj = IsoneModulesEngine.memberService.getUser(userId);
		if (userObj == null || userObj.length() == 0) {
			jResult.put("success", Boolean.FALSE);
			jResult.put("msg", "用户不存在!");
			return jResult;
		}

		JSONObject jCard = IsoneModulesEngine.cardService.getCard(cardId);
		if (jCard == null || jCard.length() == 0) {
			jResult.put("success", Boolean.FALSE);
			jResult.put("msg", "卡不存在!");
			return jResult;
		}

		// 如果当前卡正处于被绑定的情况，则给出“绑定失败”提示：此卡已经在绑定过。
		if (StringUtils.isNotBlank(jCard.optString("boundUserId")) && !"0".equals(jCard.optString("bound"))) {
			jResult.put("success", Boolean.FALSE);
			jResult.put("msg", "卡号:" + jCard.optString("cardNumber") + " 绑定失败,原因:此卡已经在绑定过.");
			return jResult;
		}

		boolean isOk = net.taltevan.isone.functions.card.CardUtils.checkSingleCard(jCard);

		if (!isOk) {
			// 卡验证不通过，退出
			jResult.put("success", Boolean.FALSE);
			jResult.put("msg", "卡号:" + jCard.optString("cardNumber") + " 验证不通过。");
			return jResult;
		}

		// One timestamp is shared by boundTime, activatedTime, canceledTime and saleStatusTime so
		// that they match. modifyTime and the log times read the clock again.
		String currTime = String.valueOf(System.currentTimeMillis());

		// 绑定卡券
		jCard.put("bound", "1");
		jCard.put("boundUserId", userId);
		jCard.put("boundTime", currTime);
		// 未激活的卡券在绑定时自动激活
		if ("0".equals(jCard.optString("activated"))) {
			JSONObject jUser = IsoneModulesEngine.memberService.getUser(userId);
			JSONObject jCardOperaLog = new JSONObject();

			jCard.put("activated", "1");
			jCard.put("activatedUser", jUser == null ? userId : jUser.optString("loginId"));
			jCard.put("activatedTime", currTime);
			jCardOperaLog.put("operateType", "激活");
			jCardOperaLog.put("operateContent", "绑定会员激活卡，卡号为:" + jCard.optString("cardNumber"));
			jCardOperaLog.put("operateUser", jUser == null ? userId : jUser.optString("loginId"));
			jCardOperaLog.put("operateTime", String.valueOf(System.currentTimeMillis()));
			IsoneModulesEngine.cardService.addOperateLogs(jCardOperaLog, cardId);
		}
		jCard.put("modifyTime", String.valueOf(System.currentTimeMillis()));
		// The binding is saved before userBindList and any recharge. There is no try block in this
		// method, so an exception from a later step propagates with this update already stored.
		IsoneModulesEngine.cardService.updateCard(jCard);

		// 会员记录
		String cardTypeId = jCard.optString("cardTypeId");
		JSONObject jCardType = IsoneModulesEngine.cardTypeService.getCardType(cardTypeId);
		// Adds the card to the member's bound list under the type's innerTypeId.
		IsoneModulesEngine.cardService.userBindList(userId, cardId, jCardType.optString("innerTypeId"));

		// 预存
		if ("cardType_preDepositRecharge".equals(jCardType.optString("innerTypeId"))) {
			// Only on success is the card canceled, marked sold and emptied. On failure the method
			// returns success false.
			isOk = CardFunction.addAmountToAccount(jCard, userId, "eWallet");
			if (isOk) {
				// Reloads the stored card before reading the remaining amount and setting the
				// final fields.
				jCard = IsoneModulesEngine.cardService.getCard(cardId);
				// The remaining amount is captured before it is set to "0". It is converted by
				// PriceUtil.multiply100 and then passed to the consume log.
				long remainAmount = PriceUtil.multiply100(jCard.optString("remainAmount"));
				jCard.put("canceled", "1");
				jCard.put("canceledTime", currTime);
				jCard.put("saleStatus", "1");
				jCard.put("saleStatusTime", currTime);
				jCard.put("remainAmount", "0");
				jCard.put("modifyTime", String.valueOf(System.currentTimeMillis()));
				IsoneModulesEngine.cardService.updateCard(jCard);

				JSONObject jCardOperaLog = new JSONObject();
				jCardOperaLog.put("operateType", "赠送/使用");
				jCardOperaLog.put("operateContent", "后台绑定卡充值，卡号为:" + jCard.optString("cardNumber"));
				jCardOperaLog.put("operateUser", "系统");
				jCardOperaLog.put("operateTime", String.valueOf(System.currentTimeMillis()));
				IsoneModulesEngine.cardService.addOperateLogs(jCardOperaLog, cardId);

				// Logged as transaction type "1", which buildConsumeLogField shows as "消费".
				IsoneModulesEngine.cardService.addConsumeLogs(cardId, "1", remainAmount,
						"(后台绑定卡充值)", "");
			} else {
				jResult.put("success", Boolean.FALSE);
				// At this point the card is already bound and saved. Only the recharge is reported
				// as failed.
				jResult.put("msg", "卡号:" + jCard.optString("cardNumber") + " 已绑定,但充值失败.");
			}
		}

		// 积分
		if ("cardType_integralRecharge".equals(jCardType.optString("innerTypeId"))) {
			// Follows the same steps as the pre-deposit branch, but credits "shoppingIntegral".
			// The two innerTypeId tests cannot both match, so at most one branch runs.
			isOk = CardFunction.addAmountToAccount(jCard, userId, "shoppingIntegral");
			if (isOk) {
				jCard = IsoneModulesEngine.cardService.getCard(cardId);
				long remainAmount = PriceUtil.multiply100(jCard.optString("remainAmount"));
				jCard.put("canceled", "1");
				jCard.put("canceledTime", currTime);
				jCard.put("saleStatus", "1");
				jCard.put("saleStatusTime", currTime);
				jCard.put("remainAmount", "0");
				jCard.put("modifyTime", String.valueOf(System.currentTimeMillis()));
				IsoneModulesEngine.cardService.updateCard(jCard);

				JSONObject jCardOperaLog = new JSONObject();
				jCardOperaLog.put("operateType", "赠送/使用");
				jCardOperaLog.put("operateContent", "后台绑定卡充值，卡号为:" + jCard.optString("cardNumber"));
				jCardOperaLog.put("operateUser", "系统");
				jCardOperaLog.put("operateTime", String.valueOf(System.currentTimeMillis()));
				IsoneModulesEngine.cardService.addOperateLogs(jCardOperaLog, cardId);

				IsoneModulesEngine.cardService.addConsumeLogs(cardId, "1", remainAmount,
						"(后台绑定卡充值)", "");
			} else {
				jResult.put("success", Boolean.FALSE);
				jResult.put("msg", "卡号:" + jCard.optString("cardNumber") + " 已绑定,但充值失败.");
			}
		}

		return jResult;
	}

	public static boolean checkCardPassword(JSONObject jCard, String password) throws Exception {
		return net.taltevan.isone.functions.card.CardUtils.checkCardPassword(jCard, password);
	}

	/**
	 * 获得卡批次列表
	 * 
	 * @param merchantId
	 * @return
	 * @throws Exception
	 */
	public static JSONObject getCardBatchList(String merchantId) throws Exception {
		JSONObject jResult = new JSONObject();
		try {
			ISortList isortlist = IsoneModulesEngine.cardBatchService.getList(merchantId);
			long rowCount = isortlist.getSize();
			// Fetches every batch in a single range. The total includes batch ids whose records
			// are missing, even though those are skipped below.
			List<SortListObject> lists = isortlist.getRange(0, (int) isortlist.getSize());
			JSONArray resultList = new JSONArray();
			for (SortListObject sortObj : lists) {
				String objId = sortObj.getObjid();
				JSONObject jCardBatch = IsoneModulesEngine.cardBatchService.getCardBatch(objId);
				if (jCardBatch == null) {
					continue;
				}
				JSONObject jType = new JSONObject();
				// The display name is the outer name followed by the batch id in brackets, for
				// example "Spring [b1]".
				jType.put("name", jCardBatch.optString("outerName") + " ["
						+ jCardBatch.optString("id") + "]");
				jType.put("id", jCardBatch.optString("id"));
				resultList.put(jType);
			}
			jResult.put("resultList", resultList);
			jResult.put("total", (int) rowCount);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jResult;
	}
}
