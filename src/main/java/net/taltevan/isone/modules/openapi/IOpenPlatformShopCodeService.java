/*
 * Operations on a merchant's shop codes: generating a code, checking whether one exists, mapping a
 * code to a shop id, and reading that id back.
 */
package net.taltevan.isone.modules.openapi;

public interface IOpenPlatformShopCodeService {
    public String getAutoShopCode(String merchantId) throws Exception;
    public boolean isExistShopCode(String merchantId, String shopCode) throws Exception;
    public void saveShopCode2ShopId(String merchantId, String shopCode, String shopId) throws Exception;
    public String getShopIdByShopCode(String merchantId, String shopCode) throws Exception;
}
