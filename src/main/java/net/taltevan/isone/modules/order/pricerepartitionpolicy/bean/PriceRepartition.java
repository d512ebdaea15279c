/*
 * Holds an amount to redistribute over a list of order items, and derives totals and per-item
 * rates from them. getTotalItemPrice sums the line totals, getTotalSharePrice sums each item's
 * share amount, and setItemsRate sorts the items by id before giving each one a rate string.
 */
package net.taltevan.isone.modules.order.pricerepartitionpolicy.bean;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;

public class PriceRepartition {

	long repartitionPrice;// 需要重新结算的金额

	List<RepartitionItem> itemList;// 需要重新结算的货品信息

	public long getTotalItemPrice(){
		long totalPrice = 0L;
		for(RepartitionItem item : itemList){
			totalPrice += item.getAllPrice();
		}

		return totalPrice;
	}

	// 算出所有货品凑零费用的总和
	public long getTotalSharePrice(){
		long totalSharePrice = 0L;
		long oneShareTotalPrice = 0L;
		for(RepartitionItem item : itemList){
			oneShareTotalPrice = item.getAllSharePrice();
			totalSharePrice += oneShareTotalPrice;
		}

		return totalSharePrice;
	}

	/**
	 * Sorts itemList in place, then sets each rate to the item's unit price over the sum of line
	 * totals, rounded half-up to four decimals. For example, A at 300×1 and B at 100×2 total 500,
	 * giving 0.6000 and 0.2000. A nonempty list whose total is zero throws ArithmeticException.
	 */
	public void setItemsRate() throws Exception {
		long totalPrice = this.getTotalItemPrice();
		Collections.sort(itemList,new RepartitionItemComparator());

		long onePrice = 0L;
		for(RepartitionItem item : itemList){
			onePrice = item.getPrice();
			item.setRate(this.getDivBigDecimal(onePrice,totalPrice));


		}

	}

    private String getDivBigDecimal(long onePrice,long totalPrice){
		BigDecimal b1 = new BigDecimal(onePrice);
		BigDecimal b2 = new BigDecimal(totalPrice);
		BigDecimal result = b1.divide(b2,4, BigDecimal.ROUND_HALF_UP);
		return result.toString();
	}
	public long getRepartitionPrice() {
		return repartitionPrice;
	}

	public void setRepartitionPrice(long repartitionPrice) {
		this.repartitionPrice = repartitionPrice;
	}

	public List<RepartitionItem> getItemList() {
		return itemList;
	}

	public void setItemList(List<RepartitionItem> itemList) {
		this.itemList = itemList;
	}
}
