/*
 * Works out which coupon cards an order or cart may use under card rules. getCardRecords walks a
 * rule's amount ranges against the cart's effective price. It returns usable card records followed
 * by at most one recommended record that says how much more to spend. getUsedCards then matches
 * the non-recommended records against the user's cached coupon cards. statCanUseCardBatchAmount
 * adds the same records' amounts to the card batches the order holds and to its usable card total.
 * userHasCards and isIncludeUsedCards are quick batch-id checks against the user's cards and the
 * cards already used.
 */
package net.taltevan.isone.modules.businessruleEx.plan.excutor.ruleExecutorImpl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import net.taltevan.isone.functions.card.CardFunction;
import net.taltevan.isone.modules.businessruleEx.plan.BusinessRuleUtil;
import net.taltevan.isone.modules.businessruleEx.plan.bean.BuyFlowPlan;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.BuyOrderOrCart;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.ruleResults.Card;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.ruleResults.CardBatch;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.ruleResults.CardRecord;
import net.taltevan.isone.modules.businessruleEx.rule.bean.CardRange;
import net.taltevan.isone.modules.businessruleEx.rule.bean.GeneralObject;

public abstract class GeneralCardRuleExecutor extends AbstractBuyFlowRuleExecutor {

	/**
	 * Returns true as soon as any cached coupon card of the user has a batch id equal to a batch
	 * id listed in any range; no cards or no ranges give false, and oc is not read.
	 */
	public boolean userHasCards(BuyOrderOrCart oc, String userId, List<CardRange> ranges)
			throws Exception {
		//  判断是否拥有可用卡
		//  从缓存中取出用户的所有可用卡
		List<Card> allCards = CardFunction.getUserAvailableCardsWithCache(userId,
				"cardType_coupons", 5 * 60 * 1000L);

		for (Card card : allCards) {
			for (CardRange range : ranges) {
				for (GeneralObject generalObject : range.getCardBatches()) {
					if (org.apache.commons.lang.StringUtils.equals(generalObject.getId(), card.getBatchId())) { // 只要有一个为对应的卡，那么该规则就是有效的
						return true;
					}
				}
			}
		}
		// 如果一个对应的卡都没有，则该规则无效，不用判断下去了。
		return false;
	}

	/**
	 * 获取卡的组合
	 * 
	 * @param oc
	 * @param plan
	 * @param userId
	 * @param ranges
	 * @param effectivePrice
	 *            购物车的有效商品金额
	 * @return
	 * @throws Exception 
	 */
	static List<CardRecord> getCardRecords(BuyOrderOrCart oc, BuyFlowPlan plan,
			String merchantId, String userId, List<CardRange> ranges,
			BigDecimal effectivePrice) throws Exception {
		// Records come out in range order: usable records first, then the recommendation that ends
		// the walk. lastCardRec holds the highest tier the price has fully passed, and it is added
		// only once a later range shows it is the best fit.
		List<CardRecord> cardRecords = new Vector<CardRecord>();
		// 最大可使用卡的金额【连续的时候会使用到】
		BigDecimal lastAmount = new BigDecimal(0);// 初始值为0，方便后面累加
		// 最大可使用的卡rec【连续的规则使用】
		CardRecord lastCardRec = null;
		for (int i = 0; i < ranges.size(); i++) {
			CardRange range = ranges.get(i);
			// A range is skipped when it is neither continuous (positive everyAmount) nor a tier
			// with both bounds; it is also skipped when it has no card amount.
			if ((range.getEveryAmount() == null || range.getEveryAmount()
					.compareTo(
							new BigDecimal((0))) == 0)
					&& (range.getBeginAmount() == null || range
							.getEndAmount() == null))
				continue;
			if (range.getAmount() == null)
				continue;
			// Continuous range: only the price above lastAmount, the end of the last fully passed
			// tier, counts. E.g. price 12, lastAmount 0, everyAmount 5, amount 2 gives leftAmount
			// 12 and num 2.40; if roundUpToInt lifts that to 3, the usable record is 3 × 2 = 6 and
			// moreAmount is 3 × 5 − 12 = 3. A continuous range always ends the walk.
			if (range.getEveryAmount() != null && range.getEveryAmount().compareTo(new BigDecimal(0)) > 0) { // 连续的
				// 比lastAmount多出的钱
				BigDecimal leftAmount = effectivePrice
						.add(lastAmount.negate());
				BigDecimal num = leftAmount.divide(range.getEveryAmount(), 2,
						RoundingMode.UP);
				// 不在精确范围内的进1【1.1为2，2.7为3】
				num = BusinessRuleUtil.roundUpToInt(num);
				// 先加入之前区间产生的最大可用卡
				if (lastCardRec != null) {
					cardRecords.add(lastCardRec);
					lastCardRec = null;
				}
				if (num.intValue() > 0) {
					// 产生完全匹配的记录，因为使用了进一的方法，所以可使用的卡可能大于商品的金额
					CardRecord rec = new CardRecord();
					rec.setAmount(num.multiply(range.getAmount()).intValue());
					rec.setAvailableBatches(range.getCardBatches());
					cardRecords.add(rec);
				}
				// 非精确的情况如12元/5元，则会产生2.4不足以抵价更多的，所以需要向上推荐，；整数的情况如10/张，会导致结果为0.
				BigDecimal moreAmount = num.multiply(range.getEveryAmount())
						.add(leftAmount.negate());
				// 推荐再多买一些可再使用一张卡
				CardRecord rec = new CardRecord();
				// The recommendation offers one more card of the range amount; with an exact split
				// such as 10 over 5, its moreAmount is 0.
				rec.setAmount(range.getAmount().intValue());
				rec.setMoreAmount(moreAmount);
				rec.setAvailableBatches(range.getCardBatches());
				rec.setRecommend(true);
				cardRecords.add(rec);
				return cardRecords;
			}

			// Tier case, with begin inclusive and end exclusive. E.g. with tiers [0,100)→10 and
			// [100,200)→25, price 150 passes the first tier (lastCardRec 10), lands in the second
			// and yields only 25 because lastCardRec is cleared. Price 80 yields 10 plus a
			// recommendation of 25, with moreAmount 20 taken from the next tier's begin.
			if (effectivePrice.compareTo(range.getBeginAmount()) >= 0 && effectivePrice.compareTo(range.getEndAmount()) < 0) {
				// 金额落在当前区间内
				CardRecord rec = new CardRecord();
				rec.setAmount(range.getAmount().intValue());
				rec.setAvailableBatches(range.getCardBatches());
				rec.setRecommend(false);
				cardRecords.add(rec);
				lastCardRec = null;
				// 根据下一个区间推荐卡
				if (i < ranges.size() - 1) {
					CardRange next = ranges.get(i + 1);
					if (next.getEveryAmount() != null && next.getEveryAmount().compareTo(BigDecimal.ZERO) > 0) {
						// 距离当前区间上限还差的金额
						BigDecimal moreAmount = range.getEndAmount().add(
								effectivePrice.negate());
						if (moreAmount.compareTo(BigDecimal.ZERO) > 0) {
							if (next.getCardBatches() != null
									&& next.getAmount() != null
									&& next.getAmount().compareTo(
											BigDecimal.ZERO) > 0) {
								rec = new CardRecord();
								rec.setAmount(next.getAmount().intValue());
								rec.setAvailableBatches(next
										.getCardBatches());
								rec.setMoreAmount(moreAmount);
								rec.setRecommend(true);
								rec.setAdd(true);
								cardRecords.add(rec);
							}
						}
						return cardRecords;
					} else if (next.getBeginAmount() != null && next.getBeginAmount().compareTo(BigDecimal.ZERO) > 0
							&& next.getAmount() != null) {
						// 推荐高一个等级的卡
						rec = new CardRecord();
						rec.setAmount(next.getAmount().intValue());
						rec.setAvailableBatches(next.getCardBatches());
						rec.setMoreAmount(next.getBeginAmount().add(
								effectivePrice.negate()));
						rec.setRecommend(true);
						rec.setAdd(false);
						cardRecords.add(rec);
						return cardRecords;
					} else {
						return cardRecords;
					}

				} else {
					return cardRecords;
				}
			} else if (effectivePrice.compareTo(range.getEndAmount()) >= 0) {
				// 产生可最大使用的1个卡
				lastCardRec = new CardRecord();
				lastAmount = range.getEndAmount();
				lastCardRec.setAmount(range.getAmount().intValue());
				lastCardRec.setAvailableBatches(range.getCardBatches());
			} else if (effectivePrice.compareTo(range.getBeginAmount()) < 0) {
				// 先加入之前区间产生的最大可用卡
				if (lastCardRec != null) {
					cardRecords.add(lastCardRec);
					lastCardRec = null;
				}
				CardRecord rec = new CardRecord();
				rec.setAmount(range.getAmount().intValue());
				rec.setAvailableBatches(range.getCardBatches());
				rec.setMoreAmount(range.getBeginAmount().add(
						effectivePrice.negate()));
				rec.setRecommend(true);
				rec.setAdd(false);
				cardRecords.add(rec);
				return cardRecords;
			}
		}
		// Reached when the price is past every tier or no range applied; the last passed tier, if
		// any, is the only usable record.
		if (lastCardRec != null)
			cardRecords.add(lastCardRec);
		return cardRecords;
	}

	/**
	 * 获取按卡的组合可使用的用户卡
	 * 
	 * @return
	 */
	List<Card> getUsedCards(BuyOrderOrCart oc, BuyFlowPlan plan,
			List<CardRecord> cardRecords, String userId) throws Exception {
		List<Card> usedCards = new ArrayList<Card>();
		List<Card> allCards = CardFunction.getUserAvailableCardsWithCache(userId,
				"cardType_coupons", 5 * 60 * 1000L);
		// 可用卡的副本，已使用的卡会从中移除
		List<Card> validCards = new ArrayList<Card>();
		validCards.addAll(allCards);
		// 每一个记录
		for (Iterator<CardRecord> itCardRec = cardRecords.iterator(); itCardRec
				.hasNext();) {
			CardRecord rec = itCardRec.next();
			// Only records before the first recommended one are filled with real cards.
			if (rec.isRecommend())
				break;// 遇到推荐的记录即停止
			int amount = rec.getAmount();
			// 每一种可用的卡
			for (GeneralObject batch : rec.getAvailableBatches()) {
				// Cards are taken greedily in cache order while their balance fits in what is
				// left. A taken card is removed from validCards, so later records cannot reuse it.
				// E.g. amount 10 with balances 6, 5, 4 of one batch: 6 is taken, 5 is skipped, 4
				// is taken, leaving 0.
				for (Iterator<Card> it = validCards.iterator(); it.hasNext();) {
					Card card = it.next();
					String cardBatchId = card.getBatchId();
					if (org.apache.commons.lang.StringUtils.equals(batch.getId(), cardBatchId)) {
						BigDecimal cardAmount = card.getAmount(); // 里面存入的是余额
						if (amount >= cardAmount.intValue()) {
							usedCards.add(card);

							amount -= cardAmount.intValue();

							it.remove();
						}
						if (amount == 0)
							break;
					}
				}
			}

		}
		return usedCards;
	}

	/**
	 * True when any batch of any record, recommended ones included, matches the batch of a card
	 * already used on the order.
	 */
	boolean isIncludeUsedCards(BuyOrderOrCart oc, BuyFlowPlan plan,
			List<CardRecord> cardRecords) {
		List<Card> usedCards = oc.getAllUsedCards();
		for (Iterator<CardRecord> itCardRec = cardRecords.iterator(); itCardRec
				.hasNext();) {
			CardRecord rec = itCardRec.next();
			// 每一种可用的卡
			for (GeneralObject batch : rec.getAvailableBatches()) {
				for (Iterator<Card> it = usedCards.iterator(); it.hasNext();) {
					Card card = it.next();
					if (batch.getId().equals(card.getBatchId())) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * 统计本规则中用户拥有的卡批次可使用的金额，并累加到购物车的可使用卡金额
	 * 
	 * @param oc
	 * @param ruleCardRecords
	 */
	void statCanUseCardBatchAmount(BuyOrderOrCart oc,
			List<CardRecord> ruleCardRecords, String ruleId) {
		if (oc == null)
			return;
		if (ruleCardRecords == null)
			return;
		List<CardBatch> userOwnedCardBatches = oc.getAllCardBatches();
		if (userOwnedCardBatches == null || userOwnedCardBatches.size() == 0) {
			return;
		}
		// Sums the non-recommended record amounts of this rule. Each record amount is also added
		// to every owned batch the record names, so batch totals can exceed the rule total. E.g. a
		// record of 10 naming owned batches A and B adds 10 to each batch and 10 to the order.
		BigDecimal ruleCanUseAmount = BigDecimal.ZERO;
		for (Iterator<CardRecord> itCardRec = ruleCardRecords.iterator(); itCardRec
				.hasNext();) {
			CardRecord ruleRec = itCardRec.next();
			if (ruleRec.isRecommend())
				continue;
			BigDecimal amount = new BigDecimal(ruleRec.getAmount());

			ruleCanUseAmount = ruleCanUseAmount.add(amount);
			for (GeneralObject ruleBatch : ruleRec.getAvailableBatches()) {
				for (CardBatch userOwnedCardBatch : userOwnedCardBatches) {
					if (ruleBatch.getId().equals(userOwnedCardBatch.getId())) {
						// 累加该卡批次可使用的金额
						if (userOwnedCardBatch.getMaxUseAmount() == null)
							userOwnedCardBatch.setMaxUseAmount(amount);
						else {
							userOwnedCardBatch.setMaxUseAmount(userOwnedCardBatch.getMaxUseAmount()
									.add(amount));
						}
						userOwnedCardBatch.setRuleId(ruleId);
						userOwnedCardBatch.setEffected(true);
						// For each rule batch, only the first owned batch with a matching id is
						// updated.
						break;
					}
				}
			}
		}
		// The rule total is added on top of whatever earlier rules already put in the order's
		// usable card amount.
		if (oc.getCanUseCardAmount() == null) {
			oc.setCanUseCardAmount(ruleCanUseAmount);
		} else {
			oc.setCanUseCardAmount(oc.getCanUseCardAmount().add(ruleCanUseAmount));
		}

	}

	/**
	 * Flattens the cards of all batches into one new list; null or empty input gives an empty
	 * list.
	 */
	List<Card> getAllCards(List<CardBatch> cardBatches) {
		List<Card> allCards = new ArrayList<Card>();
		if(cardBatches == null || cardBatches.size() <= 0){
			return allCards;
		}
		for (CardBatch cardBatch : cardBatches) {
			allCards.addAll(cardBatch.getAllCards());
		}
		return allCards;
	}

}
