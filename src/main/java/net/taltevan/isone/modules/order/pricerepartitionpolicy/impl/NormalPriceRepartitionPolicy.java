/*
 * Splits a total amount across an order's items in proportion to each item's rate, writing each
 * item's per-unit share and total share back onto the items and returning the same object.
 * calculatePriceShare screens out null, zero and empty input, then calculate runs three steps: a
 * first pass that gives each priced item its weighted share, a second pass that spreads what is
 * left by the same rates, and a final step that puts any last remainder onto one chosen item. The
 * comparator orders items by total price so that final step can pick the cheapest one.
 */
package net.taltevan.isone.modules.order.pricerepartitionpolicy.impl;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

import net.taltevan.isone.modules.order.pricerepartitionpolicy.IPriceRepartitionService;
import net.taltevan.isone.modules.order.pricerepartitionpolicy.bean.PriceRepartition;
import net.taltevan.isone.modules.order.pricerepartitionpolicy.bean.RepartitionItem;
import net.taltevan.isone.modules.price.PriceUtil;

public class NormalPriceRepartitionPolicy implements IPriceRepartitionService {

    @Override
    public PriceRepartition calculatePriceShare(PriceRepartition priceRepartition) throws Exception {
        // A null argument comes back as null, so callers must handle a null result.
        if (priceRepartition == null) {
            return priceRepartition;// 对象为空时，直接返回；
        }
        long repPrice = priceRepartition.getRepartitionPrice();// 待分摊的总钱数
        List<RepartitionItem> itemList = priceRepartition.getItemList();// 待分摊的条目；
        if (repPrice == 0 || itemList == null || itemList.size() == 0) {
            return priceRepartition;// 当钱数为0或者同等级的条目为空时，直接返回；
        }
        return this.calculate(priceRepartition);// 进行正常的逻辑计算；
    }

    /**
     * Orders items by total price ascending, so after sorting, element 0 is the item with the
     * smallest total price.
     */
    private class RepartitionItemComparator implements Comparator<RepartitionItem> {

        @Override
        public int compare(RepartitionItem o1, RepartitionItem o2) {
            long o1Price = o1.getAllPrice();
            long o2Price = o2.getAllPrice();
            if (o1Price < o2Price) {
                return -1;
            } else if (o1Price > o2Price) {
                return 1;
            } else {
                return 0;
            }
        }

    }

    private PriceRepartition calculate(PriceRepartition priceRepartition) throws Exception {
        long repPrice = priceRepartition.getRepartitionPrice();
        // Rates must be set before either pass reads getRate, so this call has to come first.
        priceRepartition.setItemsRate();
        List<RepartitionItem> itemList = priceRepartition.getItemList();
        List<RepartitionItem> oddItemList = new Vector<RepartitionItem>();
        List<RepartitionItem> evenItemList = new Vector<RepartitionItem>();
        long leftRepPrice = repPrice;// 总共需要分摊的价格；

        String rate = null;// 权重；

        long itemUnitPrice = 0;
        long itemAmount = 0;
        long itemSharePrice = 0;
        long itemShareTotalPrice = 0;

        RepartitionItem highestItem = null;// 找出价格最高的对象；

        long higherPrice = 0;

        // 第一轮先计算出所有条目分摊的金额，总金额算出并累加；
        for (RepartitionItem item : itemList) {
            itemAmount = item.getAmount();// 条目对应的数量；
            itemUnitPrice = item.getPrice();// 单价；
            rate = item.getRate();// 权重
            if ((itemAmount == 0) || (itemUnitPrice == 0)) {
                continue;// 当数量或者单价为0时，进行下一个的计算；
            }

            // The per-unit share is the whole amount times the item's rate; the item's total share
            // is that times its quantity, e.g. a per-unit share of 30 with quantity 2 gives 60.
            itemSharePrice = PriceUtil.mulString(String.valueOf(repPrice), rate);
            itemShareTotalPrice = (itemSharePrice * itemAmount);
            item.setSharePrice(itemSharePrice);
            item.setAllSharePrice(itemShareTotalPrice);
            leftRepPrice -= itemShareTotalPrice;
            // Items are grouped by whether their quantity is odd or even so the final step can
            // match the parity of the remainder.
            if (itemAmount % 2 == 0) {
                evenItemList.add(item);// 偶数；
            } else {
                oddItemList.add(item);// 奇数；
            }

            // The strict > keeps the first item met among those tied for the highest unit price.
            if (itemUnitPrice > higherPrice) {
                higherPrice = itemUnitPrice;
                highestItem = item;
            }
        }

        if (leftRepPrice != 0) {
            // 第二轮进行分摊，并进行条目再扣减
            long twoRepPrice = leftRepPrice;
            // Every item gets its share here, including those skipped in the first pass for zero
            // quantity or price; twoRepPrice is fixed, so each item's share is computed from the
            // same remainder while leftRepPrice keeps shrinking.
            for (RepartitionItem item : itemList) {
                itemAmount = item.getAmount();// 条目对应的数量；
                rate = item.getRate();// 权重；

                itemSharePrice = PriceUtil.mulString(String.valueOf(twoRepPrice), rate);
                itemShareTotalPrice = (itemSharePrice * itemAmount);
                item.setSharePrice(item.getSharePrice() + itemSharePrice);
                item.setAllSharePrice(item.getAllSharePrice() + itemShareTotalPrice);
                leftRepPrice -= itemShareTotalPrice;
            }
        }

        if (leftRepPrice != 0) {
            // 再次对扣减剩余金额进行奇偶数排查，并加到对应的条目中；
            RepartitionItem itemTemp = null;
            if (oddItemList.size() > 0 && evenItemList.size() > 0) {
                // An even remainder goes to the even-quantity item with the smallest total price
                // and an odd one to the smallest odd-quantity item, e.g. a remainder of 3 picks
                // the cheapest odd-quantity item.
                if (leftRepPrice % 2 == 0) {
                    Collections.sort(evenItemList, new RepartitionItemComparator());
                    itemTemp = evenItemList.get(0);
                } else {
                    Collections.sort(oddItemList, new RepartitionItemComparator());
                    itemTemp = oddItemList.get(0);
                }

                // 当该条目剩余金额不大于0时，则把最后的余款扣到价格最高的条目；
                if (itemTemp.getAllPrice() - itemTemp.getAllSharePrice() + leftRepPrice <= 0) {
                    itemTemp = highestItem;
                }
            } else {
                // When either parity group is empty, the highest-priced item takes the remainder.
                itemTemp = highestItem;
            }
            // 最后，将余下的部分加到选中的条目上；
            long oneItemAddSharePrice = leftRepPrice / itemTemp.getAmount();

            itemTemp.setSharePrice(itemTemp.getSharePrice() + oneItemAddSharePrice);
            itemTemp.setAllSharePrice(itemTemp.getAllSharePrice() + leftRepPrice);
        }

        return priceRepartition;
    }
}
