/*
 * Product-level rule holding highTimes, the points multiple for matching products; 2 would mean
 * double points. Its type code is php, and isProductRule stays true.
 */
package net.taltevan.isone.modules.businessruleEx.rule.bean;

import java.math.BigDecimal;

public class HighPointRule extends GeneralBuyFlowRule {
	BigDecimal highTimes;  //积分倍数
	public BigDecimal getHighTimes() {
		return highTimes;
	}

	public void setHighTimes(BigDecimal highTimes) {
		this.highTimes = highTimes;
	}

	
	@Override
	public String getType() {
		return "php";
	}

}
