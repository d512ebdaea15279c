/*
 * Behavior rule bean for member recommendation with two sets of settings: card batches and an
 * amount for the recommender, and card batches and an amount for the recommended member, plus a
 * shared list of ranges. Accessors store and return the references as given, and getType yields
 * the fixed code "RMGC".
 */
package net.taltevan.isone.modules.businessruleEx.rule.bean;

import java.util.List;

public class RecommendMemberGiveCardRule extends GeneralBehaviorRule {
	List<GeneralObject> recommenderCardBatches;
	/**
	 * The int amounts read as 0 until set, while the list fields stay null until set.
	 */
	int recommenderAmount;
	List<GeneralObject> recommendedCardBatches;
	int recommendedAmount;

	List<RecommendMemberMostRange> ranges;

	public List<GeneralObject> getRecommenderCardBatches() {
		return recommenderCardBatches;
	}

	public void setRecommenderCardBatches(
			List<GeneralObject> recommenderCardBatches) {
		this.recommenderCardBatches = recommenderCardBatches;
	}

	public int getRecommenderAmount() {
		return recommenderAmount;
	}

	public void setRecommenderAmount(int recommenderAmount) {
		this.recommenderAmount = recommenderAmount;
	}

	public List<GeneralObject> getRecommendedCardBatches() {
		return recommendedCardBatches;
	}

	public void setRecommendedCardBatches(
			List<GeneralObject> recommendedCardBatches) {
		this.recommendedCardBatches = recommendedCardBatches;
	}

	public int getRecommendedAmount() {
		return recommendedAmount;
	}

	public void setRecommendedAmount(int recommendedAmount) {
		this.recommendedAmount = recommendedAmount;
	}

	public List<RecommendMemberMostRange> getRanges() {
		return ranges;
	}

	public void setRanges(List<RecommendMemberMostRange> ranges) {
		this.ranges = ranges;
	}

	@Override
	public String getType() {
		return "RMGC";
	}
}
