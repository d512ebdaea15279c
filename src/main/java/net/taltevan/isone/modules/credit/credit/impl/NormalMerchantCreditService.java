/*
 * Keeps one credit document per merchant, holding an overall score, counts of positive, moderate
 * and negative appraisals, and a score group for each aspect. updateCredit locks the credit id and
 * loads the document, or starts from getDefaultCredit. It then runs every setter against the
 * update values and saves only if at least one reported a change. Each aspect setter delegates to
 * calcAndSetScore, which adds to a running total, a count and a count per star value. The grade
 * rule and appraisal options are read from fixed ids.
 */
package net.taltevan.isone.modules.credit.credit.impl;

import net.taltevan.isone.modules.credit.credit.IMerchantCreditService;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.resourcelock.IResourceLock;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class NormalMerchantCreditService implements IMerchantCreditService {

	IPigeonEngine pigeon;
	
	/**
	 * Must be injected through setLocker before updateCredit is called; the read methods do not
	 * use it.
	 */
	IResourceLock locker;
	
	public void setPigeon(IPigeonEngine pigeon) {
		this.pigeon = pigeon;
	}
	
	public void setLocker(IResourceLock locker) {
		this.locker = locker;
	}

	@Override
	public JSONObject getCredit(String merchantId) throws Exception {
		String id = this.getCreditId(merchantId);
		String s = pigeon.getFlexObjectFactory().getContent(id);
		if (StringUtils.isNotBlank(s)) return new JSONObject(s);
		return null;
	}
	
	/**
	 * Builds a new zeroed structure on every call. logisticsSpeedScore is not included;
	 * calcAndSetScore creates that group on its first update.
	 */
	@Override
	public JSONObject getDefaultCredit() throws Exception{
		JSONObject jDefaultCredit = new JSONObject();
		jDefaultCredit.put("totalScore", 0);
		JSONObject jDescScore = new JSONObject();
		jDescScore.put("totalScore", 0);
		jDescScore.put("amount", 0);
		jDefaultCredit.put("descScore", jDescScore);
		JSONObject jServiceScore = new JSONObject();
		jServiceScore.put("totalScore", 0);
		jServiceScore.put("amount", 0);
		jDefaultCredit.put("serviceScore", jServiceScore);
		JSONObject jRateScore = new JSONObject();
		jRateScore.put("totalScore", 0);
		jRateScore.put("amount", 0);
		jDefaultCredit.put("rateScore", jRateScore);
		JSONObject jQualityScore = new JSONObject();
		jQualityScore.put("totalScore", 0);
		jQualityScore.put("amount", 0);
		jDefaultCredit.put("qualityScore", jQualityScore);
		JSONObject jAfterServiceScore = new JSONObject();
		jAfterServiceScore.put("totalScore", 0);
		jAfterServiceScore.put("amount", 0);
		jDefaultCredit.put("afterServiceScore", jAfterServiceScore);
		
		return jDefaultCredit;
	}

	@Override
	public boolean updateCredit(String merchantId, JSONObject jUpdateValues) throws Exception {
		String id = this.getCreditId(merchantId);
		// Lock and Unlock bracket the whole read-modify-write on this credit id; Unlock runs in
		// finally, so it happens even when a setter or the save throws.
		locker.Lock(id);
		try {
			JSONObject jCredit = this.getCredit(merchantId);
			if (jCredit == null) {
				jCredit = this.getDefaultCredit();
				jCredit.put("id", id);
				jCredit.put("merchantId", merchantId);
			}
			// Each setter runs in its own statement, so every present key is applied before the
			// combined check; a key absent from jUpdateValues leaves its part unchanged and its
			// setter returns false.
			boolean updateTotalScore = this.setTotalScore(jCredit, jUpdateValues);
			boolean updateDescScore = this.setDescScore(jCredit, jUpdateValues);
			boolean updateServiceScore = this.setServiceScore(jCredit, jUpdateValues);
			boolean updateRateScore = this.setRateScore(jCredit, jUpdateValues);
			boolean updateQualityScore = this.setQualityScore(jCredit, jUpdateValues);
			boolean updateAfterService = this.setAfterServiceScore(jCredit, jUpdateValues);
			boolean updateLogisticsSpeed = this.setLogisticsSpeedScore(jCredit, jUpdateValues);
			
			if (updateTotalScore || updateDescScore || updateServiceScore ||
					updateRateScore || updateQualityScore || updateAfterService ||
					updateLogisticsSpeed) {
				
				// Nothing is written when no setter changed the document, for example when an
				// update holds only isRollback.
				pigeon.getFlexObjectFactory().saveContent(id, jCredit.toString());
				return true;
			}
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			locker.Unlock(id);
		}
	}

	/**
	 * 设置商家总分
	 */
	private boolean setTotalScore(JSONObject jCredit, JSONObject jUpdateValues) throws Exception {
		// Only -1, 0 and 1 are accepted and other numbers return false, but a value that optInt
		// cannot read as a number becomes 0 and is accepted.
		if (jUpdateValues.isNull("totalScore")) return false;
		boolean isRollback = jUpdateValues.optBoolean("isRollback", false);
		int updateTotalScore = jUpdateValues.optInt("totalScore");
		if (updateTotalScore != -1 && updateTotalScore != 0 && updateTotalScore != 1) return false;
		
		long totalScore = jCredit.optLong("totalScore", 0);
		long result = totalScore + updateTotalScore;
		// The total is floored at zero: a total of 0 with an update of -1 stays 0.
		if (result < 0) result = 0;
		jCredit.put("totalScore", result);
		// With isRollback the same value goes to rollbackCommentAmount, which decrements a count
		// instead of incrementing one.
		if (isRollback) 
			this.rollbackCommentAmount(jCredit, updateTotalScore);
		else
			this.setCommentAmount(jCredit, updateTotalScore);
		return true;
	}

	/**
	 * 统计全部评价数量
	 */
	private void setCommentAmount(JSONObject jCredit, int updateTotalScore) throws Exception {
		// Values other than -1, 0 and 1 change nothing, and setTotalScore has already excluded
		// them.
		if (updateTotalScore == 1) {//好评
			long amount = jCredit.optLong("positiveAmount", 0);
			jCredit.put("positiveAmount", amount + 1);
		} else if (updateTotalScore == 0) {//中评
			long amount = jCredit.optLong("moderateAmount", 0);
			jCredit.put("moderateAmount", amount + 1);
		} else if (updateTotalScore == -1) {//差评
			long amount = jCredit.optLong("negativeAmount", 0);
			jCredit.put("negativeAmount", amount + 1);
		}
	}
	
	/**
	 * 取消评价时，Amount计数回滚
	 */
	private void rollbackCommentAmount(JSONObject jCredit, int updateTotalScore) throws Exception {
		// The sign is reversed compared with setCommentAmount: a rollback carrying -1 undoes a
		// positive appraisal, matching the -1 applied to totalScore. Each count is floored at
		// zero.
		if (updateTotalScore == -1) {//取消好评
			long amount = jCredit.optLong("positiveAmount", 0);
			amount = amount - 1;
			if (amount < 0) amount = 0;
			jCredit.put("positiveAmount", amount);
		} else if (updateTotalScore == 0) {//取消中评
			long amount = jCredit.optLong("moderateAmount", 0);
			amount = amount - 1;
			if (amount < 0) amount = 0;
			jCredit.put("moderateAmount", amount);
		} else if (updateTotalScore == 1) {//取消差评
			long amount = jCredit.optLong("negativeAmount", 0);
			amount = amount - 1;
			if (amount < 0) amount = 0;
			jCredit.put("negativeAmount", amount);
		}
		
	}
	
	/**
	 * 设置描述相符评分
	 */
	private boolean setDescScore(JSONObject jCredit, JSONObject jUpdateValues) throws Exception {
		String scoreKey = "descScore";
		return this.calcAndSetScore(jCredit, jUpdateValues, scoreKey);
	}
	
	/**
	 * 设置服务态度评分
	 */
	private boolean setServiceScore(JSONObject jCredit, JSONObject jUpdateValues) throws Exception {
		String scoreKey = "serviceScore";
		return this.calcAndSetScore(jCredit, jUpdateValues, scoreKey);
	}
	
	/**
	 * 设置物流评分
	 */
	private boolean setRateScore(JSONObject jCredit, JSONObject jUpdateValues) throws Exception {
		String scoreKey = "rateScore";
		return this.calcAndSetScore(jCredit, jUpdateValues, scoreKey);
	}
	
	/**
	 * 设置产品即店铺整体质量
	 */
	private boolean setQualityScore(JSONObject jCredit, JSONObject jUpdateValues) throws Exception {
		String scoreKey = "qualityScore";
		return this.calcAndSetScore(jCredit, jUpdateValues, scoreKey);
	}
	
	/**
	 * 设置售后服务评分
	 */
	private boolean setAfterServiceScore(JSONObject jCredit, JSONObject jUpdateValues) throws Exception {
		String scoreKey = "afterServiceScore";
		return this.calcAndSetScore(jCredit, jUpdateValues, scoreKey);
	}
	
	/**
	 * 设置物流速度评分
	 */
	private boolean setLogisticsSpeedScore(JSONObject jCredit, JSONObject jUpdateValues) throws Exception {
		String scoreKey = "logisticsSpeedScore";
		return this.calcAndSetScore(jCredit, jUpdateValues, scoreKey);
	}
	
	private boolean calcAndSetScore(JSONObject jCredit, JSONObject jUpdateValues, String scoreKey) throws Exception{
		// Unlike totalScore, this value has no range check, and updateScore is added as given.
		if (jUpdateValues.isNull(scoreKey)) return false;
		boolean isRollback = jUpdateValues.optBoolean("isRollback", false);
		int updateScore = jUpdateValues.optInt(scoreKey);
		JSONObject jScore = jCredit.optJSONObject(scoreKey);
		// A group missing from the document, such as logisticsSpeedScore in the default, starts
		// empty.
		if (jScore == null) jScore = new JSONObject();
		long totalScore = jScore.optLong("totalScore", 0);
		long amount = jScore.optLong("amount", 0);
		// Example: starting from totalScore 8 and amount 2, an update of 5 gives 13 and 3 and adds
		// one to star5Amount. From the same start, a rollback carrying -5 gives 3 and 1 and
		// subtracts one from star5Amount, because the star key uses the absolute value. These
		// counts are not floored at zero.
		jScore.put("totalScore", totalScore + updateScore);
		if (isRollback) {
			jScore.put("amount", amount - 1);
		}else {
			jScore.put("amount", amount + 1);
		}
		String starKey = "star"+Math.abs(updateScore)+"Amount";
		long starAmount = jScore.optLong(starKey, 0);
		if (isRollback) {
			jScore.put(starKey, starAmount - 1);
		}else {
			jScore.put(starKey, starAmount + 1);
		}
		jCredit.put(scoreKey, jScore);
		return true;
	}
	
	/**
	 * Merchant "m7" maps to "credit_m7"; getCredit and updateCredit both use this id, and it is
	 * also the lock key.
	 */
	@Override
	public String getCreditId(String merchantId) throws Exception {
		return "credit_" + merchantId;
	}

	@Override
	public JSONObject getMerchantCreditGradeRule() throws Exception {
		// One shared document under a fixed id; returns null when nothing is stored there.
		String id = "MerchantCreditGradeRule_100";
		String s = pigeon.getFlexObjectFactory().getContent(id);
		if (StringUtils.isNotBlank(s)) return new JSONObject(s);
		return null;
	}

	@Override
	public JSONObject getMerchantAppraiseOptions() throws Exception {
		// Read the same way as the grade rule: a fixed id, and null when the content is blank.
		String id = "MerchantAppraiseOptions_100";
		String s = pigeon.getFlexObjectFactory().getContent(id);
		if (StringUtils.isNotBlank(s)) return new JSONObject(s);
		return null;
	}

}
