/*
 * Applies a U2M appraisal directly to the merchant's credit. It returns early on a wrong type, an
 * already effective appraisal, a blank merchant id or missing content. It then copies up to five
 * star ratings into one update object for the merchant credit service, and marks the appraisal
 * effective only when that service reports a change.
 */
package net.taltevan.isone.modules.credit.executor.impl;

import net.taltevan.isone.modules.IsoneCreditEngine;
import net.taltevan.isone.modules.credit.AppraiseUtil;
import net.taltevan.isone.modules.credit.executor.IMerchantCreditExecutor;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class NormalMerchantCreditExecutor implements IMerchantCreditExecutor {

	@Override
	public void executeAppraise(JSONObject jAppraise) throws Exception {
		String apprType = AppraiseUtil.getAppraiseType(jAppraise);
		if(apprType == null || !apprType.equals("U2M")) return;
		
		//判断评价是否已经生效，如果评价已经生效，则直接返回
		if(AppraiseUtil.isEffect(jAppraise)) return;
		
		//获取被评价的商家，如果没有，直接返回
		String merchantId = AppraiseUtil.getAppraiseObjId(jAppraise);
		if(StringUtils.isBlank(merchantId)) return;
		
		
		//获取评价的内容，如果没有，则直接返回
		JSONObject jAppraiseInfo = AppraiseUtil.getAppraiseInfo(jAppraise);
		if(jAppraiseInfo == null) return;
		
		//判断当前评价是否满足规则，如果不满足，则直接返回
		if(!isMatchRule(jAppraise)) return;
		
		// Ratings are read as strings and forwarded unchanged; optString yields an empty string
		// for an absent key, so absent ratings are left out of the update rather than sent as
		// zero.
		String descScore = jAppraiseInfo.optString("descStar");
		String serviceScore = jAppraiseInfo.optString("servStar");
		String rateScore = jAppraiseInfo.optString("rateStar");
		String qualityScore = jAppraiseInfo.optString("qualityStar");
		String logisticsSpeedScore = jAppraiseInfo.optString("logisticsSpeedStar");
		
		JSONObject jUpdateValue = new JSONObject();
		
		//描述相符
		if(StringUtils.isNotBlank(descScore)) {
			jUpdateValue.put("descScore", descScore);
		}
		//服务态度
		if(StringUtils.isNotBlank(serviceScore)) {
			jUpdateValue.put("serviceScore", serviceScore);
		}
		//发货速度
		if(StringUtils.isNotBlank(rateScore)) {
			jUpdateValue.put("rateScore", rateScore);
		}
		//质量
		if(StringUtils.isNotBlank(qualityScore)) {
			jUpdateValue.put("qualityScore", qualityScore);
		}
		//物流速度
		if(StringUtils.isNotBlank(logisticsSpeedScore)) {
			jUpdateValue.put("logisticsSpeedScore", logisticsSpeedScore);
		}
		
		//更新商家信用
		boolean updateOk = IsoneCreditEngine.merchantCreditService.updateCredit(merchantId, jUpdateValue);
		
		//更新评价的状态为已经生效
		if(updateOk) {
			IsoneCreditEngine.merchantAppraiseService.updateAppraiseState(jAppraise.optString("id"), true, true);
		}
		
		return;
	}
	
	/**
	 * Always returns true, so certification state never blocks a merchant appraisal.
	 */
	public boolean isMatchRule(JSONObject jAppraise) throws Exception {
		//商家评价没有额外的规则限制
		return true;
	}
}
