/*
 * Upgrades a user's member group based on their first finished order: it takes that order's close
 * time and, for each complete range whose window starting there has not yet ended, totals finished
 * orders in the window and collects the range's target group when the total reaches the range
 * amount. Of the collected targets the one with the longest group path wins, and nothing changes
 * when isHigherThanUpGrade reports the current group of that type already ranks it. After a
 * successful update a task is queued at the group's end time, unless the group is c_101 or never
 * expires, and the change is logged. Downgrade does nothing.
 */
package net.taltevan.isone.modules.businessruleEx.plan.excutor.ruleExecutorImpl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.RichGeneralRulePlan;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.UserCurGroup;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.UserGroup;
import net.taltevan.isone.modules.businessruleEx.plan.excutor.IUserUpOrDownGradeRuleExecutor;
import net.taltevan.isone.modules.businessruleEx.rule.bean.BusinessRule;
import net.taltevan.isone.modules.businessruleEx.rule.bean.BuyUserPromoteRange;
import net.taltevan.isone.modules.businessruleEx.rule.bean.FirstBuyRule;
import net.taltevan.isone.modules.jobs.IsoneJobsEngine;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.isone.modules.user.MemberGradeUtil;
import net.taltevan.isone.tasks.memberGrade.MemberGradePlanTask;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.json.JSONObject;

/**
 * 首次购物升级规则执行器
 */
public class FirstBuyRuleExecutor extends AbstractUserUpOrDownGradeRuleExecutor implements IUserUpOrDownGradeRuleExecutor {

	public void applyDownGradeRule(String merchantId, String userId, RichGeneralRulePlan plan, BusinessRule rule) throws Exception {
		//不能降级
	}

	public void applyUpGradeRule(String merchantId, String userId, RichGeneralRulePlan plan, BusinessRule rule) throws Exception {
		FirstBuyRule firstBuyRule = (FirstBuyRule) rule;

		//获取第一次下单成功的订单
		JSONObject firstOrder = getFirstSuccessOrder(userId);
		// A user with no finished order, or one without close info, is left as is.
		if (firstOrder == null) return;

		JSONObject closeInfo = OrderUtil.getOrderCloseInfo(firstOrder);
		if (closeInfo == null) return;

		long firstOrderTime = closeInfo.optLong("closeTime");
		long curTime = System.currentTimeMillis();

		//1、确定累计购物的时间范围。规则分为是否包含升级规则生效前的时间段两种情况
		String applyType = firstBuyRule.getApplyType();
		Date ruleBeginTime = firstBuyRule.getBeginDate();
		// applyType must not be null; with all_not_applyType a first order closed before the
		// rule's begin date disqualifies the user for every range.
		if (applyType.equals("all_not_applyType") && firstOrderTime < ruleBeginTime.getTime()) {
			//升级规则生效日期必须要在首次购物时间之前
			return;
		}

		HashMap<String, List<JSONObject>> orderCache = new HashMap<String, List<JSONObject>>();

		List<UserGroup> availToGroupIds = new ArrayList<UserGroup>();

		List<BuyUserPromoteRange> ranges = firstBuyRule.getRanges();
		// 规则
		for (BuyUserPromoteRange range : ranges) {
			if (isNull(range))
				continue;

			String userGroupType = range.getUserGroupType();
			String toGroupId = range.getToUserGroupId(); //要升到的目标会员
			String buyBehavior = range.getBuyBehavior();
			String period = range.getPeriod();
			int periodNumber = range.getPeriodNumber();
			BigDecimal amount = range.getAmount();
			//1、是否在有效期，

			//生效时间
			long rangePeriodEndTime = getEndTime(period, periodNumber, firstOrderTime);
			// Ranges whose window already ended are skipped, e.g. month with periodNumber 3 from a
			// first order in January ends in April.
			if (rangePeriodEndTime < curTime) {
				//规则已经过期
				continue;
			}

			// 累计购物。
			if (buyBehavior.equals("buy_amount")) {
				// The begin time depends only on rule-level data and the window end only on period
				// and count, so this key is enough for ranges sharing a period to reuse one order
				// fetch.
				String key = buyBehavior + "_" + period + "_" + periodNumber;
				List<JSONObject> totalOrders = orderCache.get(key);
				if (totalOrders == null) {
					long beginTime = firstOrderTime;
					// before_not_applyType starts counting at the rule's begin date instead of the
					// first order.
					if (applyType.equals("before_not_applyType")) {
						beginTime = ruleBeginTime.getTime();
					}

					totalOrders = getTotalOrderByFirstOrderTime(userId, beginTime, rangePeriodEndTime);
					orderCache.put(key, totalOrders);
				}

				long totalOrderPrice = calcTotalOrderPrice(totalOrders, firstBuyRule.isIncludeDeliveryPrice());

				// The amount is scaled by 100 to match the integer price units, e.g. 50.5 becomes
				// 5050; only buy_amount ranges can add a target.
				if (totalOrderPrice >= PriceUtil.multiply100(amount).longValue()) {
					//找到可以升级的组
					UserGroup ug = new UserGroup();
					ug.setGroupId(toGroupId);
					ug.setGroupType(userGroupType);
					availToGroupIds.add(ug);
				}
			}
		}

		if (availToGroupIds.size() == 0)
			return;

		//如果存在多项规则可升级的，那就提升到更高级别的。
		UserGroup toGroup = availToGroupIds.get(0);
		// Reduces the targets pairwise, so the deepest group survives and among equals the
		// earliest range wins.
		for (int i = 1; i < availToGroupIds.size(); i++) {
			UserGroup ug = availToGroupIds.get(i);
			toGroup = compareGroupId(toGroup, ug);
		}

		if (toGroup != null) {
			// 比较当前等级和升级的等级。
			JSONObject jUser = IsoneModulesEngine.userService.getUser(userId);
			UserCurGroup ucg = getUserGrade(jUser, toGroup.getGroupType());

			if (isHigherThanUpGrade(ucg, toGroup.getGroupId())) {
				// 如果已经高于升级规则
				return;
			}

			// 升级
			HashMap<String, JSONObject> memberGroupCache = new HashMap<String, JSONObject>();
			String oldGroupName = MemberGradeUtil.getMemberAllGroupName(jUser, memberGroupCache);

			long newBeginTime = System.currentTimeMillis();
			// The end time comes from the plan rule that targets this group, or the far-future
			// constant when none matches.
			long newEndTime = getValidEndTime(plan, toGroup.getGroupId(), newBeginTime);
			boolean isOK = IsoneModulesEngine.memberService.updateMemberGroup(userId, toGroup.getGroupType(), toGroup.getGroupId(), newBeginTime, newEndTime);
			if (isOK) {
				String description = "满足首次购物升级规则【" + firstBuyRule.getName() + "[" + firstBuyRule.getId() + "]】升级";

				if (!toGroup.getGroupId().equals("c_101") && newEndTime != 4102415999000l) { // c_101 普通会员，如果结束时间为2099-12-31 23:59:59则不设置异步
					MemberGradePlanTask task = new MemberGradePlanTask();
					task.setUserId(userId);
					task.setMerchantId(merchantId);

					IsoneJobsEngine.slowTaskRunner.submit(task, newEndTime);
				}

				doUserGroupUpdateLog(userId, oldGroupName, description);
			}
		}
	}

	/**
	 * Depth is the count of semicolon-separated ids in each group's path up to c_101; the longer
	 * path wins and g1 wins ties, e.g. paths of 3 and 2 parts return g1.
	 */
	UserGroup compareGroupId(UserGroup g1, UserGroup g2) throws Exception {
		String groupIdPath1 = IsoneBaseEngine.columnService.getColumnIdPath(g1.getGroupId(), "c_101", ";");
		String groupIdPath2 = IsoneBaseEngine.columnService.getColumnIdPath(g2.getGroupId(), "c_101", ";");

		if (groupIdPath1.split(";").length >= groupIdPath2.split(";").length) {
			return g1;
		}

		return g2;
	}

	/**
	 * 获取用户下的第一个成功的完成订单*
	 * 
	 * @param userId
	 * @return
	 */
	private JSONObject getFirstSuccessOrder(String userId) {
		try {
			ISortList isList = IsoneOrderEngine.orderService.getList(userId, "c_o_u_1000", "112");
			int count = (int) isList.getSize();
			if (count > 0) {
				int pageSize = 5;
				// Pages backwards from the list tail in steps of 5. For count 12 the starts are 7,
				// 2, then -3 clamped to 0, so the last page overlaps the previous one. Within a
				// page, orders are checked from the page end backwards.
				int start = count - pageSize;
				while (start > -pageSize) {
					if (start < 0) start = 0;
					List<SortListObject> list = isList.getRange(start, pageSize);

					List<JSONObject> allCompletedOrders = IsoneOrderEngine.orderService.getListData(list, false);
					// 从列表末尾向前分页查找已完成的订单
					for (int i = allCompletedOrders.size() - 1; i >= 0; i--) {
						JSONObject jOrder = allCompletedOrders.get(i);
						boolean isFinished = OrderUtil.checkOrderIsFinish(jOrder);
						if (isFinished) {
							return jOrder;
						}
					}

					start = start - pageSize;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return null;
	}

	/**
	 * 从首次下单成功的时间 +指定规则
	 * 
	 * @param beginTime
	 * @param endTime
	 * @return
	 */
	List<JSONObject> getTotalOrderByFirstOrderTime(String userId, long beginTime, long endTime) throws Exception {
		// Delegates to getCompletedOrders, so only finished orders closed inside the inclusive
		// window are returned.
		return getCompletedOrders(userId, beginTime, endTime);
	}

}
