/*
 * Decides whether a points rule may fire for a user, books the resulting points to an account, and
 * previews point gifts for products and group-buys. executeRule checks the merchant's permission
 * and calls checkRule. It then computes the amount from a fixed, per-grade or percentage value,
 * updates the account, and only then rewrites the per-user rule log through calcDoCount. checkRule
 * and calcDoCount share that log, keyed by rule id and holding firstDoTime, lastDoTime and
 * doCount, so the check must come before the update. The preview methods reach checkRule through
 * getIntegralRuleGive but write nothing and catch their own exceptions.
 */
package net.taltevan.isone.modules.integralrule;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.merchant.MerchantSysArgumentUtil;
import net.taltevan.isone.modules.merchant.tools.MerchantValueUtil;
import net.taltevan.isone.modules.pricepolicy.PricePolicyHelper;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class IntegralRuleHelper {
	
	/**
	 * 检查规则是否可执行
	 * @param userId 用户id
	 * @param jRule 规则json对象
	 * @throws Exception
	 */
	public static boolean checkRule(String userId, JSONObject jRule) throws Exception{
		if(jRule == null){
			return false;
		}
		String ruleId = jRule.optString("id");
		String enabled = jRule.optString("enabled");
		String cycle = jRule.optString("cycle");
		int totalTimes = jRule.optInt("totalTimes");
		long timeSpace = jRule.optLong("timeSpace");
		
		// Only the exact value "Y" enables the rule; a missing field reads as empty and disables
		// it.
		if(!enabled.equals("Y")){//规则未开启
			return false;
		}
		
		long currentTime = System.currentTimeMillis();
		
		// Reads the same per-user log that executeRule writes back, keyed by rule id.
		JSONObject jNearestRuleLog = IsoneModulesEngine.integralRuleService.getNearestRuleLog(userId);
		
		if(jNearestRuleLog != null){//查询最后一次执行规则记录
			JSONObject jRuleLog = jNearestRuleLog.optJSONObject(ruleId);//取该条规则的最后执行记录
			if(jRuleLog != null){
				//获取时间、该周期已执行次数等参数
				long firstDoTime = jRuleLog.optLong("firstDoTime");
				long lastDoTime = jRuleLog.optLong("lastDoTime");
				int doCount = jRuleLog.optInt("doCount");
				/* 判断执行规则是否符合条件：
				 * 1.执行周期和设置周期是否一致。
				 * 2.执行时间距离当前时间是否满足间隔时间。
				 * 3.该周期已执行次数是否大于可执行次数。*/
				if(cycle.equals("once")){//循环周期为单次时，不再执行
					return false;
				}else{					
					// timeSpace is in seconds. A record with no lastDoTime reads as 0 here, so
					// this check passes for it.
					if((currentTime - lastDoTime) < (timeSpace * 1000)){//执行时间距离当前时间不满足间隔时间
						return false;
					}else{
						//可执行总次数不等于0，且该周期已执行次数=可执行总次数时
						if(totalTimes != 0){	
							Calendar calendar = Calendar.getInstance();
							Calendar firstCalendar = Calendar.getInstance();
							firstCalendar.setTimeInMillis(firstDoTime);
							if(cycle.equals("day")){
								// Day periods are compared as formatted short dates, so a first
								// run at 23:50 and a check at 00:10 the next day fall in different
								// periods, and the count no longer blocks.
								String curDate = DateUtil.getShortDate(currentTime);
								String doDate = DateUtil.getShortDate(firstDoTime);
								if(curDate.equals(doDate) && doCount >= totalTimes){
									return false;
								}
							}else if(cycle.equals("week")){
								int week = calendar.get(Calendar.WEEK_OF_YEAR);
								int firstWeek = firstCalendar.get(Calendar.WEEK_OF_YEAR);
								// Comparing the week-year as well as the week stops week 1 of one
								// year from matching week 1 of another.
								if(firstWeek == week && firstCalendar.getWeekYear() == calendar.getWeekYear() && doCount >= totalTimes){
									return false;
								}
							}else if(cycle.equals("month")){
								int month = calendar.get(Calendar.MONTH);
								int firstMonth = firstCalendar.get(Calendar.MONTH);
								if(firstMonth == month && firstCalendar.get(Calendar.YEAR) == calendar.get(Calendar.YEAR) && doCount >= totalTimes){
									return false;
								}
							}else if(cycle.equals("year")){
								int year = calendar.get(Calendar.YEAR);
								int firstYear = firstCalendar.get(Calendar.YEAR);
								if(firstYear == year && doCount >= totalTimes){
									return false;
								}
							}else{
								// Any other cycle value compares doCount with totalTimes over all
								// time, because calcDoCount never resets the count for such
								// cycles.
								if(doCount >= totalTimes){
									return false;
								}
							}
						}
					}
				}
			}
		}
		
		return true;
	}
	
	/**
	 * 执行积分规则，返回规则是否被执行成功
	 * @param merchantId 商家id，标识执行规则的商家为A商家，如在A商户扫码识别赚取了积分
	 * @param userId 用户id
	 * @param ruleId 规则id
	 * @param payPrice 消费最终价格（单位为分），仅对计算赚取积分的规则有效；
	 * @throws Exception
	 */
	public static boolean executeRule(String merchantId,String userId,String ruleId,long payPrice) throws Exception{
		
		// The head merchant skips the check on whether the merchant may give points.
		if(!merchantId.equals("head_merchant")){
			JSONObject jMerchant = IsoneModulesEngine.merchantService.getMerchant(merchantId);
			String canGiveIntegral = MerchantValueUtil.getCanGiveIntegralState(jMerchant);
			if(canGiveIntegral.equals("0")){//商家不可赚送积分
				return false;
			}
		}
		// When the app is not multi-merchant, the account change is booked against head_merchant,
		// even though the merchant check above used the caller's id.
		boolean multi_merchant = MerchantSysArgumentUtil.isAppMulMerchant();
		if (multi_merchant == false) {
            merchantId = "head_merchant";
        }
		JSONObject jRule = IsoneModulesEngine.integralRuleService.getIntegralRule(ruleId);
		
		boolean isCanContinue = IntegralRuleHelper.checkRule(userId, jRule);
		if(!isCanContinue){
			/*可以执行积分规则条件约束：
			 * 1，执行业务时，积分规则为开启状态，
			 * 2，达到规则规定的循环周期，例如规定每天1次，但第2次发生就不执行。 
			 * 3，该执行周期内执行总次数尚未达到规则规定的最大次数。 
			 * 4，距离最后一次执行业务的时间已经达到规则规定的间隔毫秒数。 */
			return false;
		}
		//执行积分操作
		long resultValue = 0;
		String name = jRule.optString("name");
		String ruleType = jRule.optString("ruleType");
		String perGrade = jRule.optString("perGrade");
		String perPercent = jRule.optString("perPercent");
		String value = jRule.optString("value");
		
		if(perGrade.equals("Y")){//若按会员等级判断，则根据用户的会员id查询
			JSONObject jGradeValue = jRule.optJSONObject("gradeValue");
			if(jGradeValue == null){
				return false;
			}
			// A user with a blank id, the id "-1", or no stored record falls back to grade c_101.
			String gradeId = "c_101";
			if(StringUtils.isNotBlank(userId) && !userId.equals("-1")){//无会员id时，默认为普通会员
				JSONObject jUser = IsoneModulesEngine.memberService.getUser(userId);
				if(jUser != null){
					gradeId = IsoneModulesEngine.memberService.getMemberGroupId(jUser, "c_101");
				}
			}
			// A grade missing from gradeValue yields an empty value, and the blank check below
			// then returns false.
			value = jGradeValue.optString(gradeId);
		}
		
		if(StringUtils.isBlank(value)){
			return false;
		}
		
		if(perPercent.equals("Y")){//按收入百分比计算
			// A zero price returns false, with no account change and no log write.
			if(payPrice == 0){
				return false;
			}
			BigDecimal bd = new BigDecimal(payPrice);
			BigDecimal scaleBd = new BigDecimal(value);
			// Here value is a percentage. A payPrice of 2500 with value "5" gives 2500 × 0.05 =
			// 125 after half-up rounding. Dividing by 100 always terminates, so the exact divide
			// cannot throw.
			BigDecimal result = bd.multiply(scaleBd.divide(new BigDecimal("100.00")));
			resultValue = result.setScale(0, BigDecimal.ROUND_HALF_UP).longValue();//根据百分比计算后将浮点数进行四舍五入
			
		}else{//不按收入百分比计算
			// A value that is not an integer makes parseLong throw, and the exception reaches the
			// caller before any account change.
			resultValue = Long.parseLong(value);
		}
		
		
		// A ruleType other than award or punish changes no account and no log, yet the method
		// still returns true.
		if(ruleType.equals("award")){//积分赚取
			boolean isOk = IsoneModulesEngine.accountService.updateAccount(userId,merchantId,
					"activitiesIntegral", resultValue, name, userId, 
					"objType_user", "transationType_order");
			// The log only advances when the account update succeeds; otherwise the method returns
			// false.
			if(isOk){
				// The log is re-read after the account update, and the whole per-user object is
				// written back with this rule's entry replaced.
				JSONObject jNearestRuleLog = IsoneModulesEngine.integralRuleService.getNearestRuleLog(userId);
				JSONObject jRuleLog = null;
				if(jNearestRuleLog == null){//若无最后执行规则日志，则新增日志
					jNearestRuleLog = new JSONObject();
					jNearestRuleLog.put("userId", userId);
					
					jRuleLog = new JSONObject();
					jRuleLog.put("firstDoTime", String.valueOf(System.currentTimeMillis()));
					jRuleLog.put("lastDoTime", String.valueOf(System.currentTimeMillis()));
					jRuleLog.put("doCount", "1");
					
					jNearestRuleLog.put(ruleId, jRuleLog);
				}else{
					jRuleLog = jNearestRuleLog.optJSONObject(ruleId);
					//根据循环周期和时间及执行次数，更新第一次执行时间和执行次数
					if(jRuleLog == null){
						jRuleLog = new JSONObject();
						//若该用户无该规则执行记录，则新增
						jRuleLog.put("firstDoTime", String.valueOf(System.currentTimeMillis()));
						jRuleLog.put("lastDoTime", String.valueOf(System.currentTimeMillis()));
						jRuleLog.put("doCount", "1");
					}else{
						//若该用户有该规则的执行记录，参考用户第一次执行该规则的时间和执行次数，对该规则的执行周期和次数进行计算
						IntegralRuleHelper.calcDoCount(jRuleLog, jRule);
					}
					jNearestRuleLog.put(ruleId, jRuleLog);
				}
				IsoneModulesEngine.integralRuleService.updateNearestRuleLog(userId, jNearestRuleLog);
			}else{
				return false;
			}
		}else if(ruleType.equals("punish")){//积分惩罚，扣除积分操作
			// Punish books the same amount negated, so it debits the account; the log is then
			// advanced the same way as for an award.
			boolean isOk = IsoneModulesEngine.accountService.updateAccount(userId, merchantId, 
					"activitiesIntegral", -resultValue, name, userId, 
					"objType_user", "transationType_order");
			if(isOk){
				JSONObject jNearestRuleLog = IsoneModulesEngine.integralRuleService.getNearestRuleLog(userId);
				JSONObject jRuleLog = null;
				if(jNearestRuleLog == null){
					jNearestRuleLog = new JSONObject();
					jRuleLog = new JSONObject();
					jRuleLog.put("firstDoTime", String.valueOf(System.currentTimeMillis()));
					jRuleLog.put("lastDoTime", String.valueOf(System.currentTimeMillis()));
					jRuleLog.put("doCount", "1");
					jNearestRuleLog.put(ruleId, jRuleLog);
				}else{
					jRuleLog = jNearestRuleLog.optJSONObject(ruleId);
					//根据循环周期和时间及执行次数，更新第一次执行时间和执行次数
					if(jRuleLog == null){
						jRuleLog = new JSONObject();
						//若该用户无该规则执行记录，则新增
						jRuleLog.put("firstDoTime", String.valueOf(System.currentTimeMillis()));
						jRuleLog.put("lastDoTime", String.valueOf(System.currentTimeMillis()));
						jRuleLog.put("doCount", "1");
					}else{
						//若该用户有该规则的执行记录，参考用户第一次执行该规则的时间和执行次数，对该规则的执行周期和次数进行计算
						IntegralRuleHelper.calcDoCount(jRuleLog, jRule);
					}
					jNearestRuleLog.put(ruleId, jRuleLog);
				}
				IsoneModulesEngine.integralRuleService.updateNearestRuleLog(userId, jNearestRuleLog);
			}else{
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Moves the log entry into the current period. If firstDoTime lies in an earlier day, week,
	 * month or year than now, the entry restarts at count 1 with both times set to now. Otherwise
	 * the count goes up by one and only lastDoTime moves. Example: with cycle month, a first run
	 * in March and a call in April reset doCount to 1.
	 */
	private static void calcDoCount(JSONObject jRuleLog,JSONObject jRule) throws Exception{
		long firstDoTime = jRuleLog.optLong("firstDoTime");
		int doCount = jRuleLog.optInt("doCount");
		String cycle = jRule.optString("cycle");
		
		long currentTime = System.currentTimeMillis();
		Calendar calendar = Calendar.getInstance();
		Calendar firstCalendar = Calendar.getInstance();
		firstCalendar.setTimeInMillis(firstDoTime);
		
		if(cycle.equals("day")){
			String curDate = DateUtil.getShortDate(currentTime);
			String doDate = DateUtil.getShortDate(firstDoTime);
			if(!curDate.equals(doDate)){
				//若当前日期不等于执行时记录的日期
				jRuleLog.put("firstDoTime", String.valueOf(currentTime));
				jRuleLog.put("lastDoTime", String.valueOf(currentTime));
				jRuleLog.put("doCount", "1");
				return;
			}
		}else if(cycle.equals("week")){
			int week = calendar.get(Calendar.WEEK_OF_YEAR);
			int firstWeek = firstCalendar.get(Calendar.WEEK_OF_YEAR);
			if(firstWeek != week || firstCalendar.getWeekYear() != calendar.getWeekYear()){
				jRuleLog.put("firstDoTime", String.valueOf(currentTime));
				jRuleLog.put("lastDoTime", String.valueOf(currentTime));
				jRuleLog.put("doCount", "1");
				return;
			}
		}else if(cycle.equals("month")){
			int month = calendar.get(Calendar.MONTH);
			int firstMonth = firstCalendar.get(Calendar.MONTH);
			if(firstMonth != month || firstCalendar.get(Calendar.YEAR) != calendar.get(Calendar.YEAR)){
				jRuleLog.put("firstDoTime", String.valueOf(currentTime));
				jRuleLog.put("lastDoTime", String.valueOf(currentTime));
				jRuleLog.put("doCount", "1");
				return;
			}
		}else if(cycle.equals("year")){
			int year = calendar.get(Calendar.YEAR);
			int firstYear = firstCalendar.get(Calendar.YEAR);
			if(firstYear != year){
				jRuleLog.put("firstDoTime", String.valueOf(currentTime));
				jRuleLog.put("lastDoTime", String.valueOf(currentTime));
				jRuleLog.put("doCount", "1");
				return;
			}
		}
		
		// Cycles "once" and any unknown value never reset, so their count keeps growing. Here
		// doCount is stored as a number, while new entries store it as the string "1".
		jRuleLog.put("doCount", doCount + 1);
		jRuleLog.put("lastDoTime", String.valueOf(currentTime));
	}
	
	/**
	 * 计算并获取赠送的平台积分额度（后台充值、购买时）
	 * @param ruleId
	 * @param userId
	 * @param payPrice
	 */
	public static long getIntegralRuleGive(String ruleId,String userId,long payPrice){
		try{
			JSONObject jRule = IsoneModulesEngine.integralRuleService.getIntegralRule(ruleId);
			
			boolean isCanContinue = IntegralRuleHelper.checkRule(userId, jRule);
			if(!isCanContinue){
				return 0;
			}
			
			String perGrade = jRule.optString("perGrade");
			String perPercent = jRule.optString("perPercent");
			String value = jRule.optString("value");
			
			if(perGrade.equals("Y")){//若按会员等级判断，则根据用户的会员id查询
				JSONObject jGradeValue = jRule.optJSONObject("gradeValue");
				if(jGradeValue == null){
					return 0;
				}
				String gradeId = "c_101";
				if(StringUtils.isNotBlank(userId) && !userId.equals("-1")){//无会员id时，默认为普通会员
					JSONObject jUser = IsoneModulesEngine.memberService.getUser(userId);
					if(jUser != null){
						gradeId = IsoneModulesEngine.memberService.getMemberGroupId(jUser, "c_101");
					}
				}
				value = jGradeValue.optString(gradeId);
			}
			
			if(StringUtils.isBlank(value)){
				return 0;
			}
			
			long resultValue = 0;
			if(perPercent.equals("Y")){//按收入百分比计算
				if(payPrice == 0){
					return 0;
				}
				BigDecimal bd = new BigDecimal(payPrice);
				BigDecimal scaleBd = new BigDecimal(value);
				// Here value is divided by 10000. A payPrice of 2500 with value "500" gives 2500 ×
				// 0.05 = 125 after half-up rounding.
				BigDecimal result = bd.multiply(scaleBd.divide(new BigDecimal("10000.00")));
				resultValue = result.setScale(0, BigDecimal.ROUND_HALF_UP).longValue();
			}else{
				resultValue = Long.parseLong(value);
			}
			
			return resultValue;
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return 0;
	}
	
	/**
	 * 计算商品购买积分赠送额度（计算此后会返回给前台，用户界面的展示）
	 * @param ruleId
	 * @param userId
	 * @param productId
	 * @param productVersionId
	 * @param attrs
	 * @param amount
	 */
	public static JSONObject getProductIntegralGive(String ruleId,String userId,String productId,String productVersionId,
			String attrs,int amount){
		// Returns merchantGive, systemGive and totalGive. If the product or merchant is missing,
		// or any step throws, the object comes back without those keys.
		JSONObject result = new JSONObject();
		try{
			JSONObject jProduct;
			if(StringUtils.isBlank(productVersionId)){
				jProduct = IsoneModulesEngine.productService.getProduct(productId);
			}else{
				jProduct = IsoneModulesEngine.productService.getProduct(productId, productVersionId);
			}
			if(jProduct == null){
				return result;
			}
			
			String merchantId = jProduct.optString("merchantId");
			long buyCanGetIntegral = jProduct.optLong("buyCanGetIntegral");
			
			JSONObject jMerchant = IsoneModulesEngine.merchantService.getMerchant(merchantId);
			if(jMerchant == null){
				return result;
			}
			
			long merchantGive = 0;
			// The merchant's gift is all or nothing. It is paid only when the merchant's
			// activitiesIntegral balance, read under head_merchant, covers the whole
			// buyCanGetIntegral, which here is not multiplied by amount.
			if(buyCanGetIntegral > 0){//商品设有购买赠送积分
				long merchantIntegral = 0;
				JSONObject jAccount = IsoneModulesEngine.accountService.getAccount(merchantId, "head_merchant", "activitiesIntegral");
				if(jAccount != null){
					merchantIntegral = jAccount.optLong("amount");
				}
				long totalBuyGive = buyCanGetIntegral;
				
				if(merchantIntegral >= totalBuyGive){
					merchantGive = totalBuyGive;
				}
			}
			
			long ruleGive = 0;
			String canGiveIntegral = MerchantValueUtil.getCanGiveIntegralState(jMerchant);
			
			if(canGiveIntegral.equals("1")){//商家可赠送积分
				String priceContext = "{factories:[{factory:RPF}]}";
				JSONObject jContext = new JSONObject(priceContext);
				Map cxt = jContext.getObjectMap();
				if(StringUtils.isNotBlank(attrs)){
					cxt.put("attrs", new JSONObject(attrs));
				}
				List<JSONObject> priceList = PricePolicyHelper.getPriceValueList(productId, userId, merchantId, amount, cxt, "normalPricePolicy");
				// An empty price list makes get(0) throw, and the catch below then returns an
				// empty result.
				JSONObject priceValue = priceList.get(0);
				long realPayPrice = 0;
				if(priceValue != null){
					realPayPrice = priceValue.optLong("totalPrice");
				}
				// The system gift runs the rule preview on the policy's totalPrice, so it still
				// applies the rule's enabled flag, cycle and limits for this user.
				ruleGive = IntegralRuleHelper.getIntegralRuleGive(ruleId, userId, realPayPrice);
			}
			
			result.put("merchantGive", merchantGive);
			result.put("systemGive", ruleGive);
			result.put("totalGive", merchantGive + ruleGive);
		}catch(Exception e){
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * 计算团购积分赠送额度（计算此后会返回给前台，用户界面的展示）
	 * @param ruleId
	 * @param userId
	 * @param grouponId
	 * @param amount
	 */
	public static JSONObject getGrouponIntegralGive(String ruleId,String userId,String grouponId,int amount){
		// Builds the same three keys as getProductIntegralGive, but takes the merchant and price
		// from the group-buy record.
		JSONObject result = new JSONObject();
		try{
			JSONObject jGroupon = IsoneModulesEngine.groupOnService.getGroupOn(grouponId);
			if(jGroupon == null){
				return result;
			}
			
			String merchantId = jGroupon.optString("merchantId");
			long buyCanGetIntegral = jGroupon.optLong("buyCanGetIntegral");
			
			JSONObject jMerchant = IsoneModulesEngine.merchantService.getMerchant(merchantId);
			if(jMerchant == null){
				return result;
			}
			
			long merchantGive = 0;
			if(buyCanGetIntegral > 0){//商品设有购买赠送积分
				long merchantIntegral = 0;
				JSONObject jAccount = IsoneModulesEngine.accountService.getAccount(merchantId, "head_merchant", "activitiesIntegral");
				if(jAccount != null){
					merchantIntegral = jAccount.optLong("amount");
				}
				// The per-unit gift is multiplied by quantity: 20 points × 3 units needs a
				// merchant balance of at least 60, otherwise merchantGive stays 0.
				long totalBuyGive = buyCanGetIntegral * amount;
				
				if(merchantIntegral >= totalBuyGive){
					merchantGive = totalBuyGive;
				}
			}
			
			long ruleGive = 0;
			String canGiveIntegral = MerchantValueUtil.getCanGiveIntegralState(jMerchant);
			
			if(canGiveIntegral.equals("1")){//商家可赠送积分
				// The payable price is the group-buy price times amount, with no price policy
				// applied.
				long realPayPrice = jGroupon.optLong("price") * amount;
				ruleGive = IntegralRuleHelper.getIntegralRuleGive(ruleId, userId, realPayPrice);
			}
			
			result.put("merchantGive", merchantGive);
			result.put("systemGive", ruleGive);
			result.put("totalGive", merchantGive + ruleGive);
		}catch(Exception e){
			e.printStackTrace();
		}
		return result;
	}
}
