/*
 * Declares brand operations keyed by merchant and third-party IDs: adding, updating and deleting
 * brands, linking third-party brand IDs to local brand IDs and codes, searching by name, checking
 * children under a column, and logging calls. Every method declares Exception, so callers must
 * handle failures from any implementation.
 */
package net.taltevan.thirdinterface.taifu;

import org.json.JSONObject;

/**
 * 第三方品牌接口SERVICE
 */
public interface IExchangeThirdBrandService {

	public void addBrandByThird(String merchantId, String thirdBrandId, String brandName,String thirdColumnId) throws Exception;

	public void updateBrand(String brandId, String brandName) throws Exception;

    public void deleteBrand( String merchantId,String thirdBrandId,String brandId) throws Exception;

    public JSONObject checkChild(String brandId, String thirdColumnId)throws Exception;

    public String addErpColumn(String productId,String columnId,String columnName,String rootColumnId) throws Exception;

    public void saveLogs(String thirdBrandId,String paramsState,String params)throws Exception;

    public String searchBrand(String brandName) throws Exception;

    public String getRelationBrandId(String thirdBrandId) throws Exception;

    /**
     * relationBrandList and deleteRelationBrandId take the same (brandId, thirdBrandId) pair.
     * getRelationBrandId looks up by thirdBrandId alone, and getRelationBrandCode looks up by
     * brandId alone.
     */
    public void relationBrandList(String brandId, String thirdBrandId ) throws Exception;

    public void deleteRelationBrandId( String brandId,String thirdBrandId) throws Exception;

    public String getRelationBrandCode( String brandId )throws Exception;

    public String searchBrandForTaifu(String brandName)throws Exception;
}
