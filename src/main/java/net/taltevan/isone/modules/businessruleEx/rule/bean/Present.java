/*
 * A GeneralObject gift entry plus amount, the quantity given; OrderPresentRule lists these.
 */
package net.taltevan.isone.modules.businessruleEx.rule.bean;

import java.math.BigDecimal;

public class Present extends  GeneralObject {
	/**
	 * 赠送数量
	 */
	BigDecimal amount;
	public BigDecimal getAmount() {
		return amount;
	}
	public void setAmount(BigDecimal amount) {
		this.amount = amount;
	}
}
