/*
 * Maps a lottery's rule type string to one shared rule service instance. The map of four services
 * is built on the first lookup. getLotteryRuleServiceById first loads the lottery through
 * LotteryUtil and then looks up its rule type.
 */
package net.taltevan.isone.modules.lottery;

import java.util.Map;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.modules.lottery.bean.Lottery;
import net.taltevan.isone.modules.lottery.impl.IntegralLotteryService;
import net.taltevan.isone.modules.lottery.impl.LotteryQualificationRuleService;
import net.taltevan.isone.modules.lottery.impl.ManyTimesLotteryRuleService;
import net.taltevan.isone.modules.lottery.impl.NormalLotteryRuleService;

import org.apache.commons.lang.StringUtils;

/**
 * 抽奖规则帮助类
 */
public class LotteryRuleHelper {

	public static final String Lottery_RuleType_Normal = "NormalLotteryRule"; // 正常抽奖规则
	public static final String Lottery_RuleType_ManyTimes = "ManyTimesLotteryRule"; // 多次抽奖规则
	public static final String Lottery_RuleType_Qualification = "LotteryQualificationRule"; // 资格抽奖规则
	public static final String Lottery_RuleType_Integral = "IntegralLotteryRule";// 积分抽奖规则

	/**
	 * 规则服务
	 */
	private static volatile Map<String, ILotteryRuleService> lotteryRules = null;

	private static void init(Map<String, ILotteryRuleService> factories) {
		factories.put(Lottery_RuleType_Normal, new NormalLotteryRuleService());
		factories.put(Lottery_RuleType_ManyTimes,
				new ManyTimesLotteryRuleService());
		factories.put(Lottery_RuleType_Qualification,
				new LotteryQualificationRuleService());
		factories.put(Lottery_RuleType_Integral,
				new IntegralLotteryService());

	}

	public static ILotteryRuleService getLotteryRuleService(
			String lotteryRuleType) throws Exception {
		// Uses double-checked locking: the map is fully filled in a local variable before it is
		// published through the volatile field, so a reader that sees the field non-null never
		// sees a half-built map.
		if (lotteryRules == null) {
			synchronized (LotteryRuleHelper.class) {
				if (lotteryRules == null) {
					Map<String, ILotteryRuleService> rules = new ConcurrentHashMapExt<String, ILotteryRuleService>();
					init(rules);
					lotteryRules = rules;
				}
			}
		}
		return lotteryRules.get(lotteryRuleType);
	}

	public static ILotteryRuleService getLotteryRuleServiceById(String lotteryId)
			throws Exception {

		Lottery lottery = LotteryUtil.getLottery(lotteryId);
		if (lottery == null) {
			return null;
		}
		String lotteryRuleType = lottery.getRuleType();
		// A missing lottery or a blank rule type returns null. LotteryUtil callers read that as
		// not eligible, zero chances or nothing to update.
		if (StringUtils.isNotBlank(lotteryRuleType)) {
			return getLotteryRuleService(lotteryRuleType);
		}
		return null;
	}
}
