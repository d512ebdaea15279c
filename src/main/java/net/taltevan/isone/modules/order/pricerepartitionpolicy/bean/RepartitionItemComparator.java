/*
 * Orders items by itemId in case-sensitive string order, so A10 sorts before A2; a null id throws.
 */
package net.taltevan.isone.modules.order.pricerepartitionpolicy.bean;

import java.util.Comparator;

public class RepartitionItemComparator implements Comparator<RepartitionItem> {
	@Override
	public int compare(RepartitionItem ri1, RepartitionItem ri2) {
			String o1 =ri1.getItemId();
			String o2 = ri2.getItemId();
			return o1.compareTo(o2);
	}
}
