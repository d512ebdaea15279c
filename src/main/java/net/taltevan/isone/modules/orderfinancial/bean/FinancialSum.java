/*
 * Totals for one pay interface: its id and name with an amount held both as a long and as a
 * separately set string. Nothing here keeps the two amount fields in step, so callers must set
 * both.
 */
package net.taltevan.isone.modules.orderfinancial.bean;

public class FinancialSum {
	private String payInterfaceId;
	private String payInterfaceName;
	private long payMoneyAmount;
	private String fpayMoneyAmount;

	public String getPayInterfaceId() {
		return payInterfaceId;
	}

	public void setPayInterfaceId(String payInterfaceId) {
		this.payInterfaceId = payInterfaceId;
	}

	public String getPayInterfaceName() {
		return payInterfaceName;
	}

	public void setPayInterfaceName(String payInterfaceName) {
		this.payInterfaceName = payInterfaceName;
	}

	public long getPayMoneyAmount() {
		return payMoneyAmount;
	}

	public void setPayMoneyAmount(long payMoneyAmount) {
		this.payMoneyAmount = payMoneyAmount;
	}

	public String getFpayMoneyAmount() {
		return fpayMoneyAmount;
	}

	public void setFpayMoneyAmount(String fpayMoneyAmount) {
		this.fpayMoneyAmount = fpayMoneyAmount;
	}

}
