/*
 * Declares product operations driven by third-party product and column codes: adding, updating,
 * deleting and repricing products, changing publish state, and keeping links between local and
 * third-party product IDs. Every method declares Exception, so callers must handle failures from
 * any implementation.
 */
package net.taltevan.thirdinterface.taifu;

/**
 * 第三方商品信息service
 *
 */
public interface IExchangeThirdProductInfoService {

    public void addThirdProduct( String merchantId, String thirdProductCode, String thirdColumnCode, String productName) throws Exception;

    public void updateThirdProduct(String merchantId, String thirdProductCode, String productName, String thirdColumnCode) throws Exception;

    /**
     * The price change takes a change type plus two separate price values, all as Strings. No
     * numeric type is declared here, so parsing and validation belong to the implementation.
     */
    public void updateProductPrice(String merchantId, String thirdSKUCode, String changeType, String tfChangePriceValue, String changePriceValue) throws Exception;

    public void deleteThirdProduct( String merchantId, String thirdProductCode, String thirdColumnCode, String productName) throws Exception;

    public String getColumnIdByThirdCode(String thirdColumnCode) throws Exception;

    /**
     * publishState is the only int parameter in this interface; every other argument is a String.
     */
    public void noversionUpdatePublishState( String productId,int publishState, String thirdProductCode) throws Exception;

    public String getRelationProductId(String thirdProductId) throws Exception;

    public void relationProductList(String productId, String thirdProductId) throws Exception;

    public void deleteRelationProductId( String productId, String thirdProductId) throws Exception;

    public String getRelationProductCode(String productId) throws Exception;
}
