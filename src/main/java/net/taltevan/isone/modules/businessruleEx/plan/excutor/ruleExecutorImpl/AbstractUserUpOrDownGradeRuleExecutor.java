/*
 * Shared helpers for member-grade rule executors: they read a user's current member group of a
 * given type, turn a period name and count into a span or a time bound, collect the user's
 * finished orders in a close-time window, and total their price, distinct order days or granted
 * points. A subclass computes a window with getEndTime or getBeginTime, passes it to
 * getCompletedOrders, feeds the orders to calcTotalOrderPrice or calcTotalOrderCount and compares
 * the result with a rule amount. getValidEndTime picks how long a new group lasts from the plan's
 * one-step rules, and doUserGroupUpdateLog records the old and new group names after a change. The
 * order-reading helpers print and swallow exceptions, returning what they gathered or a default.
 */
package net.taltevan.isone.modules.businessruleEx.plan.excutor.ruleExecutorImpl;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.account.IAccountService;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.RichGeneralRulePlan;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.UserCurGroup;
import net.taltevan.isone.modules.businessruleEx.plan.excutor.PeriodType;
import net.taltevan.isone.modules.businessruleEx.rule.bean.BusinessRule;
import net.taltevan.isone.modules.businessruleEx.rule.bean.BuyUserPromoteRange;
import net.taltevan.isone.modules.businessruleEx.rule.bean.DownGradeRange;
import net.taltevan.isone.modules.businessruleEx.rule.bean.OneStepUserUpOrDownGradeRule;
import net.taltevan.isone.modules.businessruleEx.rule.bean.UpGradeRange;
import net.taltevan.isone.modules.log.ObjectLogHelper;
import net.taltevan.isone.modules.order.OrderPriceUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderPriceKey;
import net.taltevan.isone.modules.user.MemberGradeUtil;
import net.taltevan.isone.modules.user.UserUtil;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.json.JSONObject;

/**
 * 
 *  用户升级降级规则执行器
 */
public class AbstractUserUpOrDownGradeRuleExecutor {

	/**
	 * Returns true when columnService.contains accepts the target group as first argument and the
	 * current group as second, the same argument order getUserGrade uses for a type and a group; a
	 * null current group means the user has no group of that type, so the answer is false.
	 */
	boolean isHigherThanUpGrade(UserCurGroup ucg, String upToUserGroupId) throws Exception {
		if (ucg == null)
			return false;

		String groupId = ucg.getGroupId();
		// 在树形结构中，如果upToUserGroupId在groupId的下方。说明当前用户已经高于升级规则的设定
		if (IsoneBaseEngine.columnService.contains(upToUserGroupId, groupId)) {
			return true;
		}

		return false;
	}

	/**
	 * 获取用户相应会员类型的会员等级
	 * 
	 * @param jUser
	 * @param userGroupType
	 * @return
	 * @throws Exception
	 */
	UserCurGroup getUserGrade(JSONObject jUser, String userGroupType) throws Exception {
		// 当前等级
		JSONObject memberGroups = MemberGradeUtil.getMemberGroups(jUser);
		// Returns the first stored group that lies under userGroupType, in the map's iteration
		// order; with no groups or no match the result is null.
		if (memberGroups != null) {
			Map m = memberGroups.getObjectMap();
			for (Object o : m.values()) {
				JSONObject group = (JSONObject) o;
				String groupId = group.optString("groupId");
				// 只查找对应的类型
				if (IsoneBaseEngine.columnService.contains(userGroupType, groupId)) {
					UserCurGroup userGroup = new UserCurGroup();
					userGroup.setGroupId(group.optString("groupId"));
					userGroup.setAllGroupId(group.optString("allGroupId"));

					// 原来的会员等级没有这一项
					long beginTime = group.optLong("beginTime");
					long endTime = group.optLong("endTime");
					// Groups without beginTime fall back to createTime, and groups without endTime
					// are treated as ending now, at the call time.
					if (beginTime == 0) {
						beginTime = group.optLong("createTime");
					}
					if (endTime == 0) {
						endTime = System.currentTimeMillis();
					}
					userGroup.setCreateTime(group.optLong("createTime"));
					userGroup.setBeginTime(beginTime);
					userGroup.setEndTime(endTime);
					return userGroup;
				}
			}
		}

		return null;
	}

	/**
	 * Turns a period into a length in milliseconds, with a month fixed at 30 days and a year at
	 * 365; for example week with periodNumber 2 gives 1209600000. unlimited, or any type the
	 * switch does not list, returns the same constant used elsewhere as an absolute time.
	 */
	long getPeriodTime(String period, int periodNumber) {
		switch (PeriodType.getPeriodType(period)) {
			case unlimited:
				return 4102415999000l; // 2099-12-31 23:59:59
			case day:
				return 24 * 60 * 60 * 1000L * periodNumber;
			case week:
				return 7 * 24 * 60 * 60 * 1000L * periodNumber;
			case month:
				return 30 * 24 * 60 * 60 * 1000L * periodNumber;
			case year:
				// The long literal 1000L makes the last multiplication long; a full year in
				// milliseconds is 31536000000, beyond the int range.
				return 365 * 24 * 60 * 60 * 1000L * periodNumber;
		}

		return 4102415999000l; // 2099-12-31 23:59:59
	}

	/**
	 * Adds the period to beginTime; months and years go through Calendar so they follow calendar
	 * lengths. Calendar.set is lenient by default, so a month past the end of the year rolls over,
	 * e.g. December (month 11) plus 3 gives March of the next year.
	 */
	long getEndTime(String period, int periodNumber, long beginTime) {
		switch (PeriodType.getPeriodType(period)) {
			case unlimited:
				return 4102415999000l; // 2099-12-31 23:59:59
			case day:
				return beginTime + 24 * 60 * 60 * 1000l * periodNumber;
			case week:
				return beginTime + 7 * 24 * 60 * 60 * 1000l * periodNumber;
			case month: {
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(beginTime);
				calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH) + periodNumber);
				return calendar.getTimeInMillis();
			}

			case year:
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(beginTime);
				calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) + periodNumber);
				return calendar.getTimeInMillis();
		}

		return 4102415999000l; // 2099-12-31 23:59:59
	}

	/**
	 * Mirror of getEndTime that steps back from endTime; unlimited yields ten years earlier so the
	 * window still has a begin before its end, and a type the switch does not list returns endTime
	 * itself, giving a zero-width window.
	 */
	long getBeginTime(String period, int periodNumber, long endTime) {
		switch (PeriodType.getPeriodType(period)) {
			case unlimited: {
				//如果是无限期，开始时间应该小于结束时间，例如为10年，为了避免硬编码，只能用这种方式来获取值
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(endTime);
				calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) - 10);
				return calendar.getTimeInMillis();
			}
			case day:
				return endTime - 24 * 60 * 60 * 1000l * periodNumber;
			case week:
				return endTime - 7 * 24 * 60 * 60 * 1000l * periodNumber;
			case month: {
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(endTime);
				calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH) - periodNumber);
				return calendar.getTimeInMillis();
			}

			case year:
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(endTime);
				calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) - periodNumber);
				return calendar.getTimeInMillis();
		}

		return endTime;
	}

	/**
	 * 获取指定时间范围内的已完成的订单
	 * 
	 * @param userId
	 * @param beginTime
	 * @param endTime
	 * @return
	 */
	List<JSONObject> getCompletedOrders(String userId, long beginTime, long endTime) {
		// Loads the whole list with getRange(0, -1) and keeps finished orders whose close time
		// lies in [beginTime, endTime], both ends inclusive; an exception ends the scan and
		// returns what was already collected.
		List<JSONObject> result = new ArrayList<JSONObject>();

		try {

			ISortList isList = IsoneOrderEngine.orderService.getList(userId, "c_o_u_1000", "112");

			List<SortListObject> list = isList.getRange(0, -1);

			List<JSONObject> allCompletedOrders = IsoneOrderEngine.orderService.getListData(list, false);
			for (JSONObject jOrder : allCompletedOrders) {
				boolean isFinished = OrderUtil.checkOrderIsFinish(jOrder);
				if (isFinished) {
					// 关闭时间
					JSONObject closeInfo = OrderUtil.getOrderCloseInfo(jOrder);
					long closeTime = closeInfo.optLong("closeTime");

					if (closeTime >= beginTime && closeTime <= endTime) {

						result.add(jOrder);
					}

				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}

	/**
	 * 获取最近以完成的订单
	 * 
	 * @param userId
	 * @return
	 */
	JSONObject getLatestCompletedOrder(String userId) {
		// Pages from the head of the list in steps of 5 (for 12 entries the starts are 0, 5, 10)
		// and returns the first finished order in list order, or null.
		try {

			ISortList isList = IsoneOrderEngine.orderService.getList(userId, "c_o_u_1000", "112");
			int count = (int) isList.getSize();

			if (count > 0) {
				int start = 0;
				int pageSize = 5;

				while (start < count) {
					List<SortListObject> list = isList.getRange(start, pageSize);

					List<JSONObject> allCompletedOrders = IsoneOrderEngine.orderService.getListData(list, false);
					// do find
					for (JSONObject jOrder : allCompletedOrders) {
						boolean isFinished = OrderUtil.checkOrderIsFinish(jOrder);
						if (isFinished) {
							// 返回关闭的最后一个订单
							return jOrder;
						}
					}

					start += pageSize;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return null;
	}

	/**
	 * 获取最近以完成的订单的时间
	 * 
	 * @param userId
	 * @return
	 */
	long getLatestCompletedOrderTime(String userId) {
		try {
			JSONObject jOrder = getLatestCompletedOrder(userId);

			if (jOrder != null) {
				JSONObject closeInfo = OrderUtil.getOrderCloseInfo(jOrder);
				if (closeInfo != null) {
					return closeInfo.optLong("closeTime");
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// Falls back to the current time when there is no finished order, no close info, or an
		// error.
		return System.currentTimeMillis();
	}

	/**
	 * 计算订单总金额
	 * 
	 * @param orderList
	 * @param includeDeliveryPrice
	 *            true: 包含运费 false:不包含运费
	 * @return
	 * @throws Exception
	 */
	long calcTotalOrderPrice(List<JSONObject> orderList, boolean includeDeliveryPrice) throws Exception {
		// Sums one price key per order: the product total by default, or the real order total
		// including delivery when includeDeliveryPrice is set. An order whose price read throws is
		// skipped and adds nothing.
		long totalMoney = 0;
		OrderPriceKey orderPriceKey = OrderPriceKey.totalProductPrice;
		if (includeDeliveryPrice) {
			orderPriceKey = OrderPriceKey.totalOrderRealPrice;
		}
		for (JSONObject jOrder : orderList) {
			try {
				JSONObject jPriceInfo = OrderUtil.getPriceInfo(jOrder);
				long totalOrderPayPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo, orderPriceKey);
				totalMoney = totalMoney + totalOrderPayPrice;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return totalMoney;
	}

	/**
	 * 计算指定宗旨的订单数量,(如果购买的时间方式为周、月 ，那只算每天的一个订单,例如在一天中下了2张订单，第二天下了３张，累加下来就是有累计购买的天是两天，那么去重的次数为2)
	 * 
	 * @param
	 * @return
	 */
	int calcTotalOrderCount(List<JSONObject> orderList, String orderTimeType) throws Exception {

		// orderTimeType must not be null. unlimited counts every order as given; any other type
		// counts distinct creation days, so orders on day A at 11:00 and 12:00 plus one on day B
		// count as 2. Orders without createTime are left out of the day count.
		if (orderTimeType.equals("unlimited")) { // 如果是无限期，那只能把每个符合条件的订单返回而不是考虑时间带来的影响
			return orderList.size();
		}
		int count = 0;
		HashMap<String, String> cache = new HashMap<String, String>();
		for (JSONObject jOrder : orderList) {
			long createTime = jOrder.optLong("createTime");
			if (createTime > 0) {
				// 转换为日期,例如他在2016-01-09 11:00还是2016-01-09 12:00去重，日期相同才去重
				String createTimeYYMMDD = DateUtil.getStringDate(createTime, "yyyyMMdd");
				String temp = cache.get(createTimeYYMMDD);
				if (temp == null) { // 没有指定的日期
					count++;
					cache.put(createTimeYYMMDD, createTimeYYMMDD);
				}
			}
		}
		return count;
	}

	/**
	 * 获取总的积分: the points granted (increases of the member's shoppingIntegral account, as its
	 * account logs record them) in the period that ends at endTime, both bounds inclusive.
	 * 
	 * @param userId
	 * @param endTime
	 * @param period
	 * @param periodNumber
	 * @return
	 */
	long getTotalGetPoint(String userId, long endTime, String period, int periodNumber) throws Exception {
		// The whole log list of the account is loaded and filtered in memory; e.g. period day with
		// periodNumber 3 makes the window start 259200000 ms before endTime.
		long beginTime = getBeginTime(period, periodNumber, endTime);
		String accountId = IsoneModulesEngine.accountService.getId(userId, "head_merchant", IAccountService.ACCOUNT_TYPE_SHOPPINGINTEGRAL);
		ISortList logList = IsoneModulesEngine.accountLogsService.getAccountLogsByObjId(accountId);
		List<JSONObject> logs = IsoneModulesEngine.accountLogsService.getListDataByIds(Util.getIds(logList.getRange(0, -1)), false);
		long totalPoint = 0;
		for (JSONObject jLog : logs) {
			long transactionTime = jLog.optLong("transactionTime");
			long amount = jLog.optLong("transactionAmount");
			if (amount > 0 && transactionTime >= beginTime && transactionTime <= endTime) {
				totalPoint += amount;
			}
		}
		return totalPoint;
	}

	long getValidEndTime(RichGeneralRulePlan plan, String toGroupId, long beginTime) {
		// Uses the first one-step rule, in available-rule order, whose target equals toGroupId and
		// extends beginTime by that rule's validity.
		List<BusinessRule> rules = plan.getAvailableRules();
		for (BusinessRule rule : rules) {
			if (rule instanceof OneStepUserUpOrDownGradeRule) {
				OneStepUserUpOrDownGradeRule oneStepUserUpOrDownGradeRule = (OneStepUserUpOrDownGradeRule) rule;
				if (oneStepUserUpOrDownGradeRule.getUpToUserGroupId().equals(toGroupId)) {
					return getEndTime(oneStepUserUpOrDownGradeRule.getValidity(), oneStepUserUpOrDownGradeRule.getValidityNumber(),
							beginTime);
				}
			}
		}

		// 没有结束时间。到2099年过期
		return 4102415999000l;
	}

	/**
	 * Each isNull overload returns true when any field it checks is missing, so callers skip that
	 * range; only the listed getters are checked.
	 */
	boolean isNull(DownGradeRange range) {
		if (range.getBeginAmount() == null || range.getEndAmount() == null || range.getOrderTimeType() == null
				|| range.getDownToUserGroupId() == null)
			return true;
		return false;
	}

	boolean isNull(UpGradeRange range) {
		if (range.getPeriod() == null || range.getAmount() == null || range.getFromUserGroupId() == null)
			return true;
		return false;
	}

	boolean isNull(BuyUserPromoteRange range) {
		if (range.getPeriod() == null || range.getAmount() == null || range.getToUserGroupId() == null
				|| range.getUserGroupType() == null || range.getBuyBehavior() == null)
			return true;
		return false;
	}

	/**
	 * The user is read again after the update, so newValue shows the group now stored, while
	 * callers take oldGroupName before updating. The change is credited to the real name of user
	 * u_sys. Errors are printed and not passed to the caller.
	 */
	void doUserGroupUpdateLog(String objectUserId, String oldGroupName, String updateDescription) {
		try {
			HashMap<String, JSONObject> memberGroupCache = new HashMap<String, JSONObject>();
			JSONObject objectUser = IsoneModulesEngine.userService.getUser(objectUserId);
			String newGroupName = MemberGradeUtil.getMemberAllGroupName(objectUser, memberGroupCache);

			JSONObject objectLog = new JSONObject();

			JSONObject jLogUser = IsoneModulesEngine.userService.getUser("u_sys");
			String realName = UserUtil.getRealName(jLogUser);

			objectLog.put("modifyUser", realName);
			objectLog.put("modifyTime", String.valueOf(System.currentTimeMillis()));
			objectLog.put("ip", "系统IP");
			objectLog.put("description", updateDescription);
			objectLog.put("oldValue", oldGroupName);
			objectLog.put("newValue", newGroupName);
			ObjectLogHelper.addLog("objectLog", objectUserId, "ObjLogType_userMember_membergroup", objectLog);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
