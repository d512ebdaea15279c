package net.taltevan.isone.modules.lottery;

/**
 * 抽奖规则服务
 */
public interface ILotteryRuleService {

	/**
	 * 是否符合抽奖条件
	 * 
	 * @param lotteryId
	 * @param userId
	 * @return
	 * @throws Exception
	 */
	boolean isMatchLotteryRule(String lotteryId, String userId) throws Exception;

	/**
	 * 获取用户可抽奖的次数（从规则计算）
	 * 
	 * @param userId
	 * @param lotteryId
	 * @return
	 * @throws Exception
	 */
	int getHitAwardCount(String userId, String lotteryId) throws Exception;

	/**
	 * 更新抽奖次数
	 * 
	 * @param lotteryId
	 * @param userId
	 * @param hitAwardCount
	 * @throws Exception
	 */
	void updateHitAwardCount(String lotteryId, String userId, int hitAwardCount)
			throws Exception;

}
