/*
 * Copies member points from ERP card rows into store accounts when the head_merchant setting
 * isAbutmentErp is "true". run fetches the ERP member card rows and hands each to
 * isUpdateMemberIntegral, which finds or creates the card, changes the user's shoppingIntegral
 * balance and, on success, adds a log row holding the negated amount. The isRunning flag under
 * LOCK_KEY makes overlapping runs return at once.
 */
package net.taltevan.thirdinterface.syt.process;

import java.math.BigDecimal;
import java.util.List;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.sysargument.SysArgumentUtil;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;

public class SytErpImportMemberIntegralProcess {

    private static Log log = LogFactory.getLog(SytErpImportMemberIntegralProcess.class);

    public static boolean isRunning = false;

    public static final String LOCK_KEY = "SytErpImportMemberIntegralProcess";

    public static void run(String[] args) throws Exception {

        synchronized (LOCK_KEY) {
            if (isRunning) {
                return;
            }
            isRunning = true;
        }
        try {
        	//查询是否对接ERP系统
            JSONObject jArgument = IsoneModulesEngine.sysArgumentService.getSysArgument("head_merchant", "col_sysargument");
            String  isAbutmentErp ="false";
            JSONObject jshowCardInfo = SysArgumentUtil.getValue(jArgument, "isAbutmentErp");
            if (jshowCardInfo != null && StringUtils.isNotBlank(jshowCardInfo.getString("value"))) {
            	isAbutmentErp = jshowCardInfo.getString("value").trim();
            }
            // Any value other than "true" after trimming, including a missing setting, skips the
            // sync.
            if(isAbutmentErp.equals("true")){
              List<JSONObject> list = IsoneModulesEngine.sytErpService.getByListErpMemberCardInfo();
              if(list.size()>0){
            	  for (JSONObject jsonObject : list) {
					  //更新会员积分
            		   isUpdateMemberIntegral(jsonObject);
				  }
              }
            }
        } catch (Exception e) {
            e.printStackTrace();
            log.error(e);
        } finally {
            synchronized (LOCK_KEY) {
                isRunning = false;
            }
        }
    }
    
    /**
     * Exceptions are printed and swallowed here, so one bad row doesn't stop run's loop over the
     * remaining rows.
     */
    public static void isUpdateMemberIntegral(JSONObject jsonObject) {
		try {
			// Card id joins the trimmed kkhcode and idcard with an underscore, e.g. "K1" and "88"
			// give "K1_88"; an unknown card is created and stored with isNewCard "1".
			String id = jsonObject.optString("kkhcode").trim()+ "_" + jsonObject.optString("idcard").trim();
			JSONObject jCardInfo = IsoneModulesEngine.userService.getCardInfo(id);
			if (jCardInfo == null) {
				jCardInfo = new JSONObject();
				jCardInfo.put("id", id);
				// 卡名
				jCardInfo.put("idCard", jsonObject.optString("kkhcode").trim());
				// 卡号
				jCardInfo.put("identificationCard", jsonObject.optString("idcard").trim());
				// 卡内唯一码
				jCardInfo.put("cardCode", jsonObject.optString("cardid").trim());
				// 0老卡，1新卡
				jCardInfo.put("isNewCard", "1");
				// 新增会员卡
				IsoneModulesEngine.userService.addCardInfo(jCardInfo);
			}
			// 用户ID
			String userId = jCardInfo.optString("userId");
			// 查询会员
			JSONObject jUser = IsoneModulesEngine.userService.getUser(userId);
			// Rows whose card has no matching user, or whose jifen is blank, are dropped without
			// changes.
			if (jUser == null) {
				return;
			}
			// 积分数量
			String amount = jsonObject.optString("jifen");
			if (!StringUtils.isNotBlank(amount)) {
				return;
			}
			// new BigDecimal throws on non-numeric text, which ends only this row.
			BigDecimal bdamount = new BigDecimal(amount);
			// 整数部分为0时不处理
			if (bdamount.intValue() != 0) {
				//这个地方要注意  bamount有正负，根据正负变更积分的数量
				double damount = bdamount.doubleValue();
				// Rows whose whole part is zero are skipped, so "0.75" changes nothing. The posted
				// amount is the points times 100 truncated to a long: "12.5" posts 1250 and "-3"
				// posts -300.
				long integral = bdamount.movePointRight(2).longValue();
				// 手动调节积分，产生updateAccount积分账户交易记录，主要是变更相应账户(shoppingIntegral)余额
				boolean isOk = IsoneModulesEngine.accountService.updateAccount(userId, "head_merchant",
						"shoppingIntegral", integral, "同步时空EPR会员积分到商城账户，"
								+ "会员的卡内码是：" + jsonObject.optString("cardid").trim(), "u_0", "objType_user",
						"transactionType_transfer_in");
				if (isOk) {
					// 更新记录表
					JSONObject jMemberCard = new JSONObject();
					// The log row is only written when updateAccount returned true, and stores
					// today's date, the raw card fields, the negated amount (12.5 becomes -12.5)
					// and is_zx "否".
					jMemberCard.put("rq", DateUtil.getShortDate(System.currentTimeMillis()));
					jMemberCard.put("cardid", jsonObject.optString("cardid"));
					jMemberCard.put("kkhcode", jsonObject.optString("kkhcode"));
					jMemberCard.put("idcard", jsonObject.optString("idcard"));
					// 记录取反后的积分，抵消已同步的数量
					damount = -damount;
					jMemberCard.put("jifen", damount);
					jMemberCard.put("is_zx", "否");
					// 新增同步记录表
					IsoneModulesEngine.sytErpService.addMemberCard(jMemberCard);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
