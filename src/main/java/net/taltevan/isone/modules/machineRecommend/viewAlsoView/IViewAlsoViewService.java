/*
 * Contract for reading and storing related-product lists keyed by comma-separated input product
 * ids.
 */
package net.taltevan.isone.modules.machineRecommend.viewAlsoView;

import java.util.List;

public interface IViewAlsoViewService {
    public List<String> getViewAlsoView(String productId) throws Exception;

    public void setViewAlsoView(String productId, List<String> productIds) throws Exception;

}
