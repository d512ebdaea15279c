/*
 * Behavior rule bean holding a single BigDecimal point value, with the fixed type code "RGP".
 */
package net.taltevan.isone.modules.businessruleEx.rule.bean;

import java.math.BigDecimal;

/**
 * 行为规则下的 【用户注册】
 * 
 */
public class RegisterGivePointRule extends GeneralBehaviorRule {

	BigDecimal points;

	public BigDecimal getPoints() {
		return points;
	}

	public void setPoints(BigDecimal points) {
		this.points = points;
	}

	@Override
	public String getType() {
		return "RGP";
	}

}
