/*
 * Runs a lottery draw for one user and delivers the prize. doAward takes a per-user lock and
 * checks eligibility through the rule service chosen by the lottery's rule type. It then spends
 * one chance, keeps only the awards that still have stock and draws one by weighted random number.
 * Next it takes one unit of that award's stock, gives the prize through doGiveAward and only then
 * stores a hit record. The other methods wrap the rule service or the lottery service to provide
 * chance counts and hit records.
 */
package net.taltevan.isone.modules.lottery;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import net.taltevan.isone.commons.Util;
import net.taltevan.isone.functions.card.CardFunction;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.lottery.bean.Award;
import net.taltevan.isone.modules.lottery.bean.HitAward;
import net.taltevan.isone.modules.lottery.bean.Lottery;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class LotteryUtil {

	
	public static Lottery getLottery(String lotteryId) throws Exception {
		return IsoneModulesEngine.lotteryService.getLottery(lotteryId);
	}
	
	/**
	 * 获取奖品列表
	 * 
	 * @param lottery
	 * @return
	 * @throws Exception
	 */
	public static List<Award> getLotteryAwards(Lottery lottery)
			throws Exception {
		if (lottery != null) {
			return lottery.getAwards();
		}
		return null;
	}

	/**
	 * 获取奖品列表
	 * 
	 * @param lotteryId
	 * @return
	 * @throws Exception
	 */
	public static List<Award> getLotteryAwards(String lotteryId)
			throws Exception {
		Lottery lottery = getLottery(lotteryId);
		if (lottery != null) {
			return lottery.getAwards();
		}
		return null;
	}

	/**
	 * 获取随机奖品
	 * 
	 * @param awards
	 * @param rangeNum
	 * @return
	 */
	private static Award doRandomAward(List<Award> awards, int rangeNum) {
		// Each award owns a run of hitPercent numbers laid end to end. With percents 10 and 30 and
		// rangeNum 100, a draw of 1 to 10 picks the first award, 11 to 40 picks the second, and 0
		// or 41 to 99 returns null. A rangeNum of zero or less makes nextInt throw, which is
		// caught here and also gives null.
		try {
			if (awards.size() > 0) {
				// 生成随机数
				SecureRandom rd = new SecureRandom();
				int randomNum = rd.nextInt(rangeNum);
				int aSize = awards.size();
				int hitPercents[] = new int[aSize];
				int i = 0;
				for (Award award : awards) {
					hitPercents[i] = award.getHitPercent();
					// 中奖区间
					int beginNum = 0, endNum = 0;
					// beginNum is recomputed from scratch for each award as the sum of the earlier
					// percents.
					for (int j = 0; j < i; j++) {
						beginNum = beginNum + hitPercents[j];
					}
					endNum = beginNum + hitPercents[i];

					if (randomNum > beginNum && randomNum <= endNum) {
						return award;
					}
					i++;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * 抽奖服务
	 * 
	 * @param lotteryId
	 * @param userId
	 * @return
	 */
	public static Award doAward(String lotteryId, String userId)
			throws Exception {

		//加锁
		String lockId = "LotteryUtil_doAward_" + userId;
		// The lock is keyed by user only, so one user's draws run one at a time across all
		// lotteries. The finally block releases it on every return and exception.
		StaticPigeonEngine.pigeon.getLock().Lock(lockId);
		try {
			// 判断是否符合抽奖条件
			boolean isMatchRule = isMatchLotteryRule(lotteryId, userId);
			if (!isMatchRule) {
				return null;
			}

			// 抽奖
			Lottery lottery = getLottery(lotteryId);
			if (lottery == null) {
				return null;
			}

			ILotteryRuleService lotteryRuleService = LotteryRuleHelper
					.getLotteryRuleServiceById(lotteryId);
			// The chance is spent before the draw, so a draw that wins nothing still uses it up.
			if (lotteryRuleService != null) {
				// 抽奖次数减一
				lotteryRuleService.updateHitAwardCount(lotteryId, userId, -1);
			}

			int amount = lottery.getAmount();

			// 获取抽奖活动所有有效奖品列表
			List<Award> awards = lottery.getAwards();
			List<Award> hasAmountAwards = new ArrayList<Award>();
			for (int i = 0; i < awards.size(); i++) {
				Award radonHitAward = awards.get(i);
				String awardId = radonHitAward.getId();

				long awardCount = IsoneModulesEngine.lotteryService
						.getAwardCount(lotteryId, awardId);
				// Shrinking amount for sold-out awards keeps the odds of the rest. With amount 100
				// and awards of 10 and 30, if the first is out of stock, amount becomes 90 and the
				// second still covers 30 of 90 numbers.
				if (awardCount > 0) {
					// 添加此奖品到有效奖品列表
					hasAmountAwards.add(radonHitAward);
				} else {
					// 有奖品已发放完毕，设置当前奖品没有中奖次数的数量
					amount -= radonHitAward.getHitPercent();
				}

			}
			if (hasAmountAwards.size() == 0) {
				return null;
			}

			// 随机抽奖
			Award radonHitAward = doRandomAward(hasAmountAwards, amount);
			if (radonHitAward == null) {
				return null;
			}
			String awardId = radonHitAward.getId();
			long awardCount = IsoneModulesEngine.lotteryService.getAwardCount(
					lotteryId, awardId);
			// Stock is read again for the drawn award, and updateAwardCount must report success
			// before the prize counts as won.
			if (awardCount <= 0) {
				// 奖品没有
				return null;
			}

			boolean isOk = IsoneModulesEngine.lotteryService.updateAwardCount(
					lotteryId, awardId, -1);
			if (!isOk) {
				return null;
			}

			HitAward hitAward = new HitAward();
			hitAward.setHitUserId(userId);
			hitAward.setLotteryId(lotteryId);
			hitAward.setHitAwardId(radonHitAward.getId());
			hitAward.setHitAwardName(radonHitAward.getName());
			hitAward.setDescription(radonHitAward.getDescription());
			hitAward.setType(HitAward.REAL_RECODE);

			// This check comes after the stock decrement, so a "none" award takes one unit of
			// stock but is neither given nor recorded.
			if ("none".equals(radonHitAward.getType())) {
				return null;
			}

			// 给用户发放奖品
			radonHitAward.setLotteryId(lotteryId);
			// The lottery id set on the award just before this call lets a "time" prize find its
			// rule service. The hit record is written only after delivery succeeds.
			boolean isSuccess = doGiveAward(radonHitAward, userId);
			if (!isSuccess) {
				return null;
			}
			// 中奖记录入数据库
			IsoneModulesEngine.lotteryService.addHitAward(lotteryId, hitAward);

			return radonHitAward;
		} finally {
			//解锁
			StaticPigeonEngine.pigeon.getLock().Unlock(lockId);
		}
	}

	/**
	 * 给用户发放奖品
	 * 
	 * @param award
	 * @param userId
	 * @return
	 * @throws Exception
	 */
	private static boolean doGiveAward(Award award, String userId)
			throws Exception {

		if (award == null)
			return false;

		String type = award.getType();
		if (StringUtils.isBlank(type))
			return false;

		// Point prizes are multiplied by 100 through PriceUtil and credited to the
		// shoppingIntegral account under the head merchant.
		if (type.equals("point")) {
			// 奖品是积分：
			// 修改用户积分账户
			String merchantId = "head_merchant";
			String transactionReason = award.getDescription();
			return IsoneModulesEngine.accountService.updateAccount(userId,
					merchantId, "shoppingIntegral",
					PriceUtil.multiply100(award.getAmount()),
					transactionReason, "u_sys", "objType_user",
					"transationType_user_register");

		} else if (type.equals("card")) {
			// 奖品是其它卡
			String transactionReason = award.getDescription();
			String cardBatch = award.getCardBatches();

			if (StringUtils.isBlank(cardBatch))
				return false;
			// Batch ids are comma separated and blanks are dropped, so "b1,,b2" binds cards from
			// b1 and b2.
			String[] cardBatches = cardBatch.split(",");
			List<String> cardIds = new ArrayList<String>();
			for (int i = 0; i < cardBatches.length; i++) {
				if (!StringUtils.isBlank(cardBatches[i])) {
					cardIds.add(cardBatches[i]);
				}
			}

			return CardFunction.batchBindCards2UserNoPwd(userId, cardIds,
					award.getAmount(), transactionReason);

		} else if (type.equals("time")) {
			// 抽奖次数
			ILotteryRuleService lotteryRuleService = LotteryRuleHelper
					.getLotteryRuleServiceById(award.getLotteryId());
			// Without a rule service, this branch falls through to the final return false.
			if (lotteryRuleService != null) {
				// 抽奖次数增加
				lotteryRuleService.updateHitAwardCount(award.getLotteryId(),
						userId, 1);
				return true;
			}

		} else if (type.equals("userGroup")) {
			// 加入用户组
			String userGroupId = award.getUserGroupId();
			if (StringUtils.isBlank(userGroupId)) {
				return (Boolean) false;
			} else {
				long beginTime = System.currentTimeMillis(); // 现在的时间
				// 有效期至2099年底
				long endTime = 4102415999000L;
				IsoneModulesEngine.memberService.addUserToGroup(userId,
						userGroupId, beginTime, endTime);
				return true;
			}

		} else if (type.equals("other")) {
			// 其它奖品
			return true;
		}

		return false;
	}

	/**
	 * 获取用户最后一次中奖记录
	 * 
	 * @param lotteryId
	 * @param userId
	 * @return
	 * @throws Exception
	 */
	public static HitAward getLastHitAwardByLotteryId(String lotteryId,
			String userId) throws Exception {
		HitAward hitAward = null;

		ISortList iSortList = IsoneModulesEngine.lotteryService
				.getUserHitAwardList(lotteryId, userId);
		if (iSortList != null) {
			// Only the entry at position 0 of the user's hit list is read; an empty or missing
			// list gives null.
			List<SortListObject> list = iSortList.getRange(0, 1);
			if (list.size() > 0) {
				SortListObject sobj = list.get(0);
				hitAward = IsoneModulesEngine.lotteryService.getHitAward(sobj
						.getObjid());
			}
		}
		return hitAward;
	}

	/**
	 * 判断是否符合抽奖条件
	 * 
	 * @param lotteryId
	 * @param userId
	 * @return
	 * @throws Exception
	 */
	public static boolean isMatchLotteryRule(String lotteryId, String userId)
			throws Exception {
		ILotteryRuleService lotteryRuleService = LotteryRuleHelper
				.getLotteryRuleServiceById(lotteryId);
		if (lotteryRuleService == null) {
			return false;
		}
		return lotteryRuleService.isMatchLotteryRule(lotteryId, userId);
	}

	/**
	 * 根据抽奖，获取可抽奖的次数（从规则计算）
	 * 
	 * @param userId
	 * @param lotteryId
	 * @return
	 * @throws Exception
	 */
	public static int getHitAwardCount(String userId, String lotteryId)
			throws Exception {
		ILotteryRuleService lotteryRuleService = LotteryRuleHelper
				.getLotteryRuleServiceById(lotteryId);
		if (lotteryRuleService == null) {
			return 0;
		}
		return lotteryRuleService.getHitAwardCount(userId, lotteryId);
	}

	/**
	 * 更新抽奖次数
	 * 
	 * @param lotteryId
	 * @param userId
	 * @param count
	 * @throws Exception
	 */
	public static void updateHitAwardCount(String lotteryId, String userId,
			int count) throws Exception {
		ILotteryRuleService lotteryRuleService = LotteryRuleHelper
				.getLotteryRuleServiceById(lotteryId);
		if (lotteryRuleService == null) {
			return;
		}
		lotteryRuleService.updateHitAwardCount(lotteryId, userId, count);
	}

	/**
	 * 获取用户抽奖列表(列表)
	 * 
	 * @param lotteryId
	 * @param userId
	 */
	public static List<JSONObject> getUserHitAwardList(String lotteryId,
			String userId, int start, int limit) throws Exception {
		// Blank ids return null rather than an empty list, and hit records whose content is
		// missing are dropped from the result.
		if (StringUtils.isBlank(lotteryId) || StringUtils.isBlank(userId)) {
			return null;
		}
		ISortList iSortList = IsoneModulesEngine.lotteryService
				.getUserHitAwardList(lotteryId, userId);
		List<SortListObject> list = iSortList.getRange(start, limit);

		return IsoneModulesEngine.lotteryService.getListDataByIds(
				Util.getIds(list), false);
	}

}
