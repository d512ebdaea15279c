/*
 * Applies a U2P appraisal first to the product's credit and then, when the appraisal has order
 * info, to the merchant's credit, where it also logs a credit record. The star rating is mapped to
 * a -1, 0 or 1 score, and both numbers go into one update object shared by both services. A failed
 * merchant update reverses the product update with negated values. The appraisal is marked
 * effective only after every required update succeeded.
 */
package net.taltevan.isone.modules.credit.executor.impl;

import net.taltevan.isone.modules.IsoneCreditEngine;
import net.taltevan.isone.modules.credit.AppraiseUtil;
import net.taltevan.isone.modules.credit.CreditConstants;
import net.taltevan.isone.modules.credit.MerchantCreditUtil;
import net.taltevan.isone.modules.credit.executor.IProductCreditExecutor;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class NormalProductCreditExecutor implements IProductCreditExecutor {

	@Override
	public void executeAppraise(JSONObject jAppraise) throws Exception {
		String apprType = AppraiseUtil.getAppraiseType(jAppraise);
		if(apprType == null || !apprType.equals("U2P")) return;
		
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
		// optInt gives 0 for a missing or non-numeric star, which calcTotalScore turns into -1.
		int totalStar = jAppraiseInfo.optInt("star");
		//商品得分转换
		int totalScore = calcTotalScore(totalStar);
		JSONObject jUpdateValue = new JSONObject();
		jUpdateValue.put("totalScore", totalScore);
		jUpdateValue.put("totalDescScore", totalStar);
		
		//更新产品信用
		boolean updateProductCreditOk = IsoneCreditEngine.productCreditService.updateCredit(productId, jUpdateValue);
		// A false result means neither score was applied, so nothing else is touched and the
		// appraisal stays not effective.
		if( !updateProductCreditOk ) return;
		
		//获取订单
		JSONObject jOrderInfo = AppraiseUtil.getOrderInfo(jAppraise);
		//如果订单不存在，则不更新商家信用，只更新评价状态
		if(jOrderInfo==null) {
			boolean isScore = true;
			if(totalScore == 0) {
				isScore = false;
			}
			//更新评价的状态为已经生效
			IsoneCreditEngine.productAppraiseService.updateAppraiseState(jAppraise.optString("id"), isScore, true);
		}
		else {
			// Read before the merchant update so the record can show the total as it was before
			// this appraisal.
			JSONObject jOldMerchantCredit = MerchantCreditUtil.getCredit(merchantId);
			//更新商家信用
			boolean updateMerchantCreditOk = false;
			try {
				updateMerchantCreditOk = IsoneCreditEngine.merchantCreditService.updateCredit(merchantId, jUpdateValue);
			} finally {
				// A merchant update that fails or throws takes the product update back, so the
				// appraisal, still not effective, counts once when it is processed again.
				if(!updateMerchantCreditOk) {
					JSONObject jRollbackValue = new JSONObject();
					// For a five-star appraisal this sends totalScore -1 and totalDescScore -5,
					// which NormalProductCreditService subtracts, also decrementing
					// positiveAmount, amount and star5Amount.
					jRollbackValue.put("isRollback", true);
					jRollbackValue.put("totalScore", -totalScore);
					jRollbackValue.put("totalDescScore", -totalStar);
					IsoneCreditEngine.productCreditService.updateCredit(productId, jRollbackValue);
				}
			}
			if(updateMerchantCreditOk) {
				//生成商家信用记录
				JSONObject jCreditRecord = new JSONObject();
				jCreditRecord.put("merchantId", merchantId);
				jCreditRecord.put("appraiseId", jAppraise.optString("id"));
				jCreditRecord.put("type", "U2M");
				jCreditRecord.put("totalScore", totalScore);
				jCreditRecord.put("description", getRecordReason(totalScore));
				JSONObject jNewMerchantCredit = MerchantCreditUtil.getCredit(merchantId);
				jCreditRecord.put("beforeValue", jOldMerchantCredit.optLong("totalScore"));
				jCreditRecord.put("afterValue", jNewMerchantCredit.optLong("totalScore"));
				//添加商家信用记录
				IsoneCreditEngine.creditRecordService.addCreditRecord("U2M", merchantId, jCreditRecord);
				
				boolean isScore = true;
				// A moderate appraisal, score 0, is still marked effective, but with the first
				// flag false.
				if(totalScore == 0) {
					isScore = false;
				}
				//更新评价的状态为已经生效
				IsoneCreditEngine.productAppraiseService.updateAppraiseState(jAppraise.optString("id"), isScore, true);
			}
		}
		return;
	}
	
	public boolean isMatchRule(JSONObject jAppraise) throws Exception {
		//获取评论的认证状态
		String certifyState = AppraiseUtil.getCertifyState(jAppraise);
		//认证状态为"2"时，此次评论不可以用于信用更新
		if(certifyState.equals(CreditConstants.CERTIFY_STATE_NOTPASS)){
			return false;
		}
		return true;
	}
	
	/**
	 * Maps stars to a score: 4 or more gives 1, exactly 3 gives 0, and anything lower, including 0
	 * or negative values, gives -1.
	 */
	public int calcTotalScore(int totalStar) throws Exception {
		if(totalStar>=4) return 1;
		else if(totalStar==3) return 0;
		return -1;
	}
	
	private String getRecordReason(int totalScore) throws Exception {
		if(totalScore==1){
			return "好评加1分";
		}
		else if(totalScore==-1){
			return "差评扣1分";
		}
		return "中评不加分";
	}
}
