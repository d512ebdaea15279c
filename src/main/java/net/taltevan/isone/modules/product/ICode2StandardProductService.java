/*
 * Declares a get/save/reset mapping from the key (merchantId, categoryId, brandId, sph) to a
 * standard product id.
 */
package net.taltevan.isone.modules.product;

public interface ICode2StandardProductService {
    public String getStandardProductIdByName(String merchantId, String categoryId, String brandId, String sph) throws Exception;

    public void saveName2StandardProductId(String merchantId, String categoryId, String brandId, String sph, String productId) throws Exception;

    public void resetName2StandardProductId(String merchantId, String categoryId, String brandId, String sph, String productId) throws Exception;
}
