/*
 * Declares the single strategy used to expand the bundled items of an order JSON object into
 * separate items.
 */
package net.taltevan.isone.modules.order.combinesplitpolicy;

import org.json.JSONObject;

public interface ICombineSplitPolicy {

    /**
     * 组合炸开，将一个订单中的组合商品裂变为普通商品和套装商品
     * @throws Exception
     */
	public void doSplitCombineItems(JSONObject jOrder)throws Exception;
}
