/*
 * Value holder for one item in a repartition: id, quantity, unit price, line total, share amounts
 * and rate string. The line total is computed once in the constructor, so price 250 and amount 3
 * give 750; the share fields and the rate are filled later through setters.
 */
package net.taltevan.isone.modules.order.pricerepartitionpolicy.bean;

public class RepartitionItem {
	private String itemId;// 货品id
	private long amount;// 购买数量
	private long price;// 货品的单价
	private long allPrice;// 货品的总价
	private long sharePrice; // 凑数费用
	private long allSharePrice;// 凑零费用的金额
	private String rate;// 所占比率


	public RepartitionItem(String sItemId, long lAmount, long lPrice) {
		this.itemId = sItemId;
		this.amount = lAmount;
		this.price = lPrice;
		this.allPrice = this.price * this.amount;
	}

	public long getAllPrice() {
		return allPrice;
	}

	public String getItemId() {
		return itemId;
	}

	public long getAmount() {
		return amount;
	}

	public long getPrice() {
		return price;
	}

	public String getRate() {
		return rate;
	}

	public void setRate(String rate) {
		this.rate = rate;
	}

	public long getSharePrice() {
		return sharePrice;
	}

	public void setSharePrice(long sharePrice) {
		this.sharePrice = sharePrice;
	}
	public long getAllSharePrice() {
		return allSharePrice;
	}

	public void setAllSharePrice(long allSharePrice) {
		this.allSharePrice = allSharePrice;
	}
}
