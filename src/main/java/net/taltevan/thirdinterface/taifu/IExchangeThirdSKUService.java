/*
 * Declares SKU operations: adding third-party SKU codes under a product, building attribute text
 * from a rent cycle and stage, and keeping links between local and third-party SKU IDs.
 */
package net.taltevan.thirdinterface.taifu;

public interface IExchangeThirdSKUService {

    public void addThirdSku(String thirdSKUCodes, String status,String thirdProductId) throws Exception;

    public String getThirdAttrs(String rentCycle,String stage)  throws  Exception;

    public String getThirdRealSKUId(String thirdRealSKUId) throws Exception;

    public void relationSKUList(String skuId, String thirdSKUId) throws Exception;

    public void deleteRelationSkuList(  String skuId,String thirdSKUId) throws Exception;

    public String getSkuId(String thirdSkuId) throws Exception;

}
