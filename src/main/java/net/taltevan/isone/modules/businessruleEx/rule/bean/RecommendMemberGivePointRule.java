/*
 * Behavior rule bean holding BigDecimal point values for the recommender and for the recommended
 * member, plus a list of ranges of the same type the card-giving variant uses; getType returns the
 * fixed code "RMGP".
 */
package net.taltevan.isone.modules.businessruleEx.rule.bean;

import java.math.BigDecimal;
import java.util.List;

public class RecommendMemberGivePointRule extends GeneralBehaviorRule {
	/**
	 * Null until set, since BigDecimal fields get no numeric default.
	 */
	BigDecimal recommenderPoint;
	BigDecimal recommendedPoint;

	List<RecommendMemberMostRange> ranges;

	public BigDecimal getRecommenderPoint() {
		return recommenderPoint;
	}

	public void setRecommenderPoint(BigDecimal recommenderPoint) {
		this.recommenderPoint = recommenderPoint;
	}

	public BigDecimal getRecommendedPoint() {
		return recommendedPoint;
	}

	public void setRecommendedPoint(BigDecimal recommendedPoint) {
		this.recommendedPoint = recommendedPoint;
	}

	public List<RecommendMemberMostRange> getRanges() {
		return ranges;
	}

	public void setRanges(List<RecommendMemberMostRange> ranges) {
		this.ranges = ranges;
	}

	@Override
	public String getType() {
		return "RMGP";
	}

}
