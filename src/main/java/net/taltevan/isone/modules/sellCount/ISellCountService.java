/*
 * Contract for named counters per merchant, product and SKU: set a count, change it by a signed
 * amount, read it, and build the counter name.
 */
package net.taltevan.isone.modules.sellCount;

public interface ISellCountService {
    /**
     * Values passed as countType; each becomes the last part of the counter name.
     */
    String ONCEMUSTBUYCOUNT = "onceMustBuyCount";
    String SELLABLECOUNT = "sellableCount";
    String GROUPONCOUNT = "grouponCount";
    String ONCEMUSTBUYGROUPONCOUNT = "onceMustBuyGrouponCount";
    String PANICBUYCOUNT = "panicbuyCount";
    String ONCEMUSTBUYPANICBUYCOUNT = "onceMustBuyPanicbuyCount";
    String TRIALONCOUNT = "trialonCount";
    String ONCEMUSTBUYTRIALONCOUNT = "onceMustBuyTrialonCount";

    public boolean setSellCount(String merchantId, String productId, String skuId, String countType, int count) throws Exception;

    public boolean updateSellCount(String merchantId, String productId, String skuId, String countType, int count) throws Exception;

    public long getSellCount(String merchantId, String productId, String skuId, String countType) throws Exception;

    public String getSellableCountName(String merchantId, String productId, String skuId, String countType);

}
