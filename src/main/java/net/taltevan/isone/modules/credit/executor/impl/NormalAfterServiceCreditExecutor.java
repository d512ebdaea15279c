/*
 * Applies a U2P_AS appraisal to the merchant's credit. The type, effect, product, merchant,
 * content and certification checks each return early on failure. The content's star value is then
 * passed to the merchant credit service as afterServiceScore, and the appraisal is marked
 * effective only if that update reports success.
 */
package net.taltevan.isone.modules.credit.executor.impl;

import net.taltevan.isone.modules.IsoneCreditEngine;
import net.taltevan.isone.modules.credit.AppraiseUtil;
import net.taltevan.isone.modules.credit.CreditConstants;
import net.taltevan.isone.modules.credit.executor.IAfterServiceCreditExecutor;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class NormalAfterServiceCreditExecutor implements IAfterServiceCreditExecutor {
	
	@Override
	public void executeAppraise(JSONObject jAppraise) throws Exception {
		String apprType = AppraiseUtil.getAppraiseType(jAppraise);
		if(apprType == null || !apprType.equals("U2P_AS")) return;
		
		//判断评价是否已经生效，如果评价已经生效，则直接返回
		if(AppraiseUtil.isEffect(jAppraise)) return;
		
		//获取被评价的产品，如果没有，直接返回
		String productId = AppraiseUtil.getAppraiseObjId(jAppraise);
		if(StringUtils.isBlank(productId)) return;
		
		//获取评价对应的商家，如果没有，直接返回
		String merchantId = AppraiseUtil.getMerchantId(jAppraise);
		if(StringUtils.isBlank(merchantId)) return;
		
		//获取评价的内容，如果没有，则直接返回
		JSONObject jAppraiseInfo = AppraiseUtil.getAppraiseInfo(jAppraise);
		if(jAppraiseInfo == null) return;
		
		//判断当前评价是否满足规则，如果不满足，则直接返回
		if(!isMatchRule(jAppraise)) return;
		
		// optString gives an empty string for a missing star, so the key is left out and the
		// merchant service receives an empty update object.
		String afterServiceScore = jAppraiseInfo.optString("star");	
		JSONObject jUpdateValue = new JSONObject();
		if(StringUtils.isNotBlank(afterServiceScore)) {
			jUpdateValue.put("afterServiceScore", afterServiceScore);
		}
		//更新商家信用
		boolean updateOk = IsoneCreditEngine.merchantCreditService.updateCredit(merchantId, jUpdateValue);
		//更新评价的状态为已经生效
		if(updateOk) {
			IsoneCreditEngine.afterServiceAppraiseService.updateAppraiseState(jAppraise.optString("id"), true, true);
		}
		
		return;
	}
	
	/**
	 * Rejects only the CERTIFY_STATE_NOTPASS state; every other certification state lets the
	 * appraisal count.
	 */
	public boolean isMatchRule(JSONObject jAppraise) throws Exception {
		//获取评论的认证状态
		String certifyState = AppraiseUtil.getCertifyState(jAppraise);		
		//认证状态为"2"时，此次评论不可以用于信用更新
		if(certifyState.equals(CreditConstants.CERTIFY_STATE_NOTPASS)){
			return false;
		}
		return true;
	}
	
}
