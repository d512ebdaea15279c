/*
 * Contract for turning a comma-separated product id string into related product ids.
 */
package net.taltevan.isone.modules.machineRecommend.buyAlsoBuy;

import java.util.List;

public interface IBuyAlsoBuyCalculator {

    public List<String> calcBuyAlsoBuy(String productIdStrings) throws Exception;
}
