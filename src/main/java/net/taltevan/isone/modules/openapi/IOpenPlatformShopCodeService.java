package net.taltevan.isone.modules.openapi;

public interface IOpenPlatformShopCodeService {
    public String getAutoShopCode(String platformFlag) throws Exception;
    public boolean isExistShopCode(String platformFlag, String shopCode) throws Exception;
    public void saveShopCode2ShopId(String platformFlag, String shopCode, String shopId) throws Exception;
    public String getShopIdByShopCode(String platformFlag, String shopCode) throws Exception;
}
