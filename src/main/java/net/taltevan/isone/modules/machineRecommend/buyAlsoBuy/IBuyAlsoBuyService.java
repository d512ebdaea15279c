/*
 * Contract for reading and storing related-product lists keyed by a comma-separated set of input
 * product ids.
 */
package net.taltevan.isone.modules.machineRecommend.buyAlsoBuy;

import java.util.List;

public interface IBuyAlsoBuyService {

    public List<String> getBuyAlsoBuy(String productIdsString) throws Exception;

    /**
     * @param inputProductIds, separate by comma like 'id1,id2,id3'
     */
    public void setBuyAlsoBuy(String inputProductIds, List<String> productIds) throws Exception;
}
