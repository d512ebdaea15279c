/*
 * Reads and changes a user's account balance in yuan while the account service keeps amounts in
 * hundredths. getUserBalance resolves the account id for user, merchant and type and formats the
 * stored value; updateUserBalance validates the request, uses that balance to refuse overdrafts on
 * debits, scales the amount by 100 and passes it on, returning state and msg instead of throwing
 * for rejected requests.
 */
package net.taltevan.isone.modules.account;

import java.math.BigDecimal;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.price.PriceUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class AccountUtils {
    /**
     * Any failure while resolving or reading the account yields "0", so an unreadable account
     * reads as empty and debits on it are refused.
     */
    public static String getUserBalance(String objId, String merchantId, String accountType) {
        long balance = 0;
        try {
            String accountId = IsoneModulesEngine.accountService.getId(objId, merchantId, accountType);
            balance = IsoneModulesEngine.accountService.getObjAccount(accountId);
            return PriceUtil.divide100(balance);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "0";
    }
    
    /********************************************
     * <p/>
     * 充值扣款
     *******************************************/
    public static JSONObject updateUserBalance(String objId, String merchantId, String accountType, String amount, String reason, String transType) throws Exception {
        JSONObject jResult = new JSONObject();
        // Blank objId or amount, an unknown member, or a zero amount each return state false with
        // a message before any balance change.
        if (StringUtils.isBlank(objId) || StringUtils.isBlank(amount)) {
            jResult.put("state", false);
            jResult.put("msg", "参数不能为空，请与管理员联系");
            return jResult;
        }
        JSONObject jUser = IsoneModulesEngine.memberService.getUser(objId);
        if (jUser == null) {
            jResult.put("state", false);
            jResult.put("msg", "会员不存");
            return jResult;
        }
        String balance = getUserBalance(objId, merchantId, accountType);
        // A non-numeric amount throws NumberFormatException out of this method.
        BigDecimal tranAmount = new BigDecimal(amount);//元
        if (tranAmount.compareTo(BigDecimal.ZERO) == 0) {
            jResult.put("state", false);
            jResult.put("msg", "交易金额不能为零");
            return jResult;
        }
        // 扣款时检查余额是否足够
        if (tranAmount.compareTo(BigDecimal.ZERO) < 0) {
            BigDecimal userBalance = new BigDecimal(balance);
            // A negative amount is a debit: balance 10.00 with -12.50 gives -2.50 and is refused,
            // while -10.00 leaves 0 and passes.
            if (userBalance.compareTo(BigDecimal.ZERO) == 0 || (userBalance.add(tranAmount)).compareTo(BigDecimal.ZERO) < 0) {
                jResult.put("state", false);
                jResult.put("msg", "帐户余额不足");
                return jResult;
            }
        }
        // Scaled to hundredths, e.g. 12.34 becomes 1234; longValue drops any fraction left after
        // scaling.
        long money = PriceUtil.multiply100(tranAmount).longValue();//分
        long realAmount = IsoneModulesEngine.accountServiceExt.calculateRealTransactionAmt(objId, money, merchantId, accountType);
        JSONObject jState = IsoneModulesEngine.accountService.updateAccount(objId, merchantId, accountType, money
                , reason, "u_0", "objType_user"
                , transType, null, true, realAmount, "");
        // The service's status, msg and logId are copied back; logId is empty when none is
        // returned.
        jResult.put("state", jState.optBoolean("status"));
        jResult.put("msg", jState.optString("msg"));
        jResult.put("logId", jState.optString("logId"));
        return jResult;
    }
}
