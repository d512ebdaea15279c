package net.taltevan.thirdinterface.angjie.service;

import org.json.JSONObject;

public interface IOperateAngJieBasicInfoService {
    /*
    *设置商品信息从POS机传到商城的最大标志为当前POS机中的最大Id
    * */
    String setMaxInfoTypeId(String cErpID, String infoType) throws Exception;
    /*
    *保存标志
    * */
    void saveMaxInfoId(String cErpID, String infoType) throws Exception;
    /*
    *更新商品信息从POS机传到商城的最大标志为传入的商品中的最大Id
    * */
    int getMaxInfoId(String cErpID) throws Exception;
    /**
     * 获取POS机中基本信息中的标志大于当前标志中的数据列表
     * @param cErpID
     * @param page
     * @param pageSize
     * @param infoType
     * infoType:1代表goodsType商品类型, 2代表goodsColor商品颜色, 3代表goodsSize商品尺寸, 4代表goods商品列表
     * @return
     * @throws Exception
     */
    JSONObject getAngJieERPBasicsInfo(String cErpID, int page, int pageSize,int infoType) throws Exception;
    /**
     * 添加商品
     * @param pProdInfo
     * @throws Exception
     */
    void addAngJieProduct(JSONObject pProdInfo) throws Exception;
    /**
     * 更新商品
     * @param pProdInfo
     * @param cErpID
     * @throws Exception
     */
    void updateAngJieProduct(JSONObject pProdInfo,String cErpID) throws Exception;

    void addOrUpdateAngJieProductPrice(JSONObject pProdInfo,String cErpID) throws Exception;
    /**
     * 添加或更新一些标签信息 颜色，尺寸，商品类别
     * @param UuId
     * @param infoType
     * @throws Exception
     */
    void relationInfo(String UuId,String infoType) throws Exception;
}
