/*
 * Stores each product's credit as a JSON document in the pigeon flex object store, under the key
 * pcredit_ plus the product id. updateCredit is the write path. Under a lock on that key it loads
 * the stored document, or a default holding totalScore 0, id and productId. It then applies a
 * total-score change with good, moderate and bad counters and a description-score tally, and saves
 * only if either part changed. An update with isRollback true and negated values reverses an
 * earlier update through the same path.
 */
package net.taltevan.isone.modules.credit.credit.impl;

import net.taltevan.isone.modules.credit.credit.IProductCreditService;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.resourcelock.IResourceLock;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class NormalProductCreditService implements IProductCreditService {
	IPigeonEngine pigeon;
	IResourceLock locker;
	public void setPigeon(IPigeonEngine pigeon) {
		this.pigeon = pigeon;
	}
	public void setLocker(IResourceLock locker) {
		this.locker = locker;
	}

	@Override
	public JSONObject getCredit(String productId) throws Exception {
		String id = getCreditId(productId);
		String content = pigeon.getFlexObjectFactory().getContent(id);
		if(StringUtils.isNotBlank(content)) {
			return new JSONObject(content);
		}
		return null;
	}

	@Override
	public JSONObject getDefaultCredit() throws Exception {
		JSONObject jDefaultCredit = new JSONObject();
		jDefaultCredit.put("totalScore", 0);
		
		return jDefaultCredit;
	}

	@Override
	public boolean updateCredit(String productId, JSONObject jUpdateValues) throws Exception {
		String id = getCreditId(productId);
		// The lock spans read, modify and save, so concurrent updates to one product through this
		// locker cannot lose each other's increments; the finally block releases it on every path.
		locker.Lock(id); 
		try{
			JSONObject jCredit = getCredit(productId);
			if(jCredit==null) {
				jCredit = getDefaultCredit();
				jCredit.put("id", id);
				jCredit.put("productId", productId);
			}
			
			//更新总分
			boolean updateTotalScore = setTotalScore(jCredit, jUpdateValues);
			//更新描述相符分
			boolean updateDescScore = setDescScore(jCredit, jUpdateValues);
			// When neither key is present, or the total score is out of range, nothing is saved
			// and false is returned.
			if(updateTotalScore || updateDescScore) {
				pigeon.getFlexObjectFactory().saveContent(id, jCredit.toString());
				return true;
			}
			return false;
		}
		catch(Exception e) {
			e.printStackTrace();
			throw e;
		}
		finally{
			locker.Unlock(id);
		}
	}
	
	//总分更新公式，SCORE_NEW=SCORE_OLD+NEW_APPR_SCORE，结果不小于0
	private boolean setTotalScore(JSONObject jCredit, JSONObject jUpdateValues) throws Exception {
		if(jUpdateValues.isNull("totalScore")) return false;
		
		boolean isRollback = jUpdateValues.optBoolean("isRollback", false);
		int updateTotalScore = jUpdateValues.optInt("totalScore");
		// Only -1, 0 and 1 are applied; any other value changes nothing.
		if(updateTotalScore!=-1 && updateTotalScore!=0 && updateTotalScore!=1){
			return false;
		}
		long totalScore = jCredit.optLong("totalScore",0);
		long result = totalScore + updateTotalScore;
		// Clamped at zero: a stored 0 updated by -1 gives -1, which is saved as 0.
		if(result<0) result=0;
		jCredit.put("totalScore", result);
		
		if(isRollback) {
			rollbackCommentAmount(jCredit, updateTotalScore);
		}
		else {
			setCommentAmount(jCredit, updateTotalScore);
		}
		
		return true;
	}
	
	
	//描述相符：累加总分、评价次数及各星级次数
	private boolean setDescScore(JSONObject jCredit, JSONObject jUpdateValues) throws Exception {
		String scoreKey = "totalDescScore";
		return calcAndSetScore(jCredit, jUpdateValues, scoreKey);
	}
	
	private void setCommentAmount(JSONObject jCredit, int updateTotalScore) throws Exception {
		if(updateTotalScore==1) {
			long amount = jCredit.optLong("positiveAmount", 0);
			jCredit.put("positiveAmount", (amount+1));
		}
		else if(updateTotalScore==0) {
			long amount = jCredit.optLong("moderateAmount", 0);
			jCredit.put("moderateAmount", (amount+1));
		}
		else if(updateTotalScore==-1) {
			long amount = jCredit.optLong("negativeAmount", 0);
			jCredit.put("negativeAmount", (amount+1));
		}
	}
	
	/**
	 * Called with negated scores, so the signs are inverted: a rolled-back good review arrives as
	 * -1 and lowers positiveAmount, and a rolled-back bad one arrives as 1 and lowers
	 * negativeAmount; each counter stops at zero.
	 */
	private void rollbackCommentAmount(JSONObject jCredit, int updateTotalScore) throws Exception {
		if(updateTotalScore==-1) {
			long amount = jCredit.optLong("positiveAmount", 0);
			amount = amount-1;
			if(amount<0) amount = 0;
			jCredit.put("positiveAmount", amount);
		}
		else if(updateTotalScore==0) {
			long amount = jCredit.optLong("moderateAmount", 0);
			amount = amount-1;
			if(amount<0) amount = 0;
			jCredit.put("moderateAmount", amount);
		}
		else if(updateTotalScore==1) {
			long amount = jCredit.optLong("negativeAmount", 0);
			amount = amount-1;
			if(amount<0) amount = 0;
			jCredit.put("negativeAmount", amount);
		}
	}
	
	/**
	 * Adds the signed star value to the nested totalScore and moves amount and the per-star
	 * counter one step in the direction isRollback picks. The star key uses the absolute value, so
	 * a rollback of -5 still reaches star5Amount. These values are not clamped, and any non-null
	 * value under the key yields true.
	 */
	private boolean calcAndSetScore(JSONObject jCredit, JSONObject jUpdateValues, String scoreKey) throws Exception{
		if(jUpdateValues.isNull(scoreKey)) return false;
		
		boolean isRollback = jUpdateValues.optBoolean("isRollback", false);
		
		int updateScore = jUpdateValues.optInt(scoreKey);
		JSONObject jScore = jCredit.optJSONObject(scoreKey);
		if(jScore==null) {
			jScore = new JSONObject();
		}
		long totalScore = jScore.optLong("totalScore",0);
		long amount = jScore.optLong("amount",0);
		
		jScore.put("totalScore", totalScore+updateScore);
		if(isRollback) {
			jScore.put("amount", amount-1);
		}
		else {
			jScore.put("amount", amount+1);
		}
		
		String starKey = "star"+Math.abs(updateScore)+"Amount";
		long starAmount = jScore.optLong(starKey,0);
		if(isRollback) {
			jScore.put(starKey, starAmount-1);
		}
		else {
			jScore.put(starKey, starAmount+1);
		}
		jCredit.put(scoreKey, jScore);
		return true;
	}

	@Override
	public String getCreditId(String productId) throws Exception {
		return "pcredit_"+productId;
	}
	
	
}
