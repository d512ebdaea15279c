/*
 * Contract for turning product ids into a list of related product ids.
 */
package net.taltevan.isone.modules.machineRecommend.viewAlsoView;

import java.util.List;

public interface IViewAlsoViewCalculator {
    public List<String> calcViewAlsoView(String productId) throws Exception;
}
