/*
 * Routes an appraisal to the merchant, product or after-service credit executor held on
 * IsoneCreditEngine according to its appraisal type; M2U and any other type are accepted and
 * ignored.
 */
package net.taltevan.isone.modules.credit.executor;

import net.taltevan.isone.modules.IsoneCreditEngine;
import net.taltevan.isone.modules.credit.AppraiseUtil;

import org.json.JSONObject;

public class CreditExecutorHelper {
	public static void doExecuteAppraise(JSONObject jAppraise) throws Exception {		
		String apprType = AppraiseUtil.getAppraiseType(jAppraise);

		if(apprType.equals("U2M")) {
			IsoneCreditEngine.merchantCreditExecutor.executeAppraise(jAppraise);
		}
		else if (apprType.equals("U2P")) {
			IsoneCreditEngine.productCreditExecutor.executeAppraise(jAppraise);
		}
		else if (apprType.equals("U2P_AS")) {
			IsoneCreditEngine.afterServiceCreditExecutor.executeAppraise(jAppraise);
		}
		else if(apprType.equals("M2U")){

		}
	}
}
