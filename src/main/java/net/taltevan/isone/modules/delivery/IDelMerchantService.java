package net.taltevan.isone.modules.delivery;

import java.util.List;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 配送商户相关接口
 */
public interface IDelMerchantService {


    /**
     * 配送商户配置中包括所有配置参数
     */
    public static final String PAYMENT_ALL = "mpay_all";

    //是继承，否不继承总店 Y:继承 N:否
    public static final String ISINHERIT_HEADMERCHANT_Y = "Y";
    /**
     * Inheritance flags are the strings "Y" and "N". These are the only two values defined here.
     */
    public static final String ISINHERIT_HEADMERCHANT_N = "N";

    /**
     * 添加配送商户信息
     *
     * @param jDelMerchant 配送商户信息
     * @return 配送商户编号
     * @throws Exception
     */
    public String addDelMerchant(JSONObject jDelMerchant, String authority, String merchantId) throws Exception;

    /**
     * 删除配送商户信息
     *
     * @param delMerchantId 配送商户编号
     * @throws Exception
     */
    public void deleteDelMerchant(String delMerchantId) throws Exception;

    /**
     * 更新配送商户信息
     *
     * @param jDelMerchant 配送商户信息
     * @throws Exception
     */
    public void updateDelMerchant(JSONObject jDelMerchant) throws Exception;

    /**
     * 获得配送商户信息
     *
     * @param delMerchantId 配送商户编号
     * @throws Exception
     */
    public JSONObject getDelMerchant(String delMerchantId) throws Exception;

    /**
     * 根据商户编号获取所有配送商户
     *
     * @return 配送商户列表
     * @throws Exception
     */
    public List<JSONObject> getDelMerchants(String merchantId) throws Exception;

    /**
     * 获得长列表对象
     *
     * @return 排序列表
     * @throws Exception
     */
    public ISortList getList(String merchantId) throws Exception;

    /**
     * 获得长列表对应的配送商户数据
     *
     * @return 配送商户列表
     * @throws Exception
     */
    public List<JSONObject> getListData(List<SortListObject> sortList, boolean withDetail) throws Exception;

    /**
     * 根据IDs查询配送商户
     * @param ids
     * @param withDetail
     * @return
     * @throws Exception
     */
    public List<JSONObject> getListDataByIds(List<String> ids, boolean withDetail) throws Exception;

    /**
     * 该商户是否使用该配送商户
     *
     * @param merchantId 商户编号
     * @return 是否使用该配送商户
     * @throws Exception
     */
    public boolean checkMerchantHasUseDeliveryMerchant(String merchantId,String deliveryMerchantId) throws Exception;

    /**
     * 获得使用该配送商户的商家
     * @param merchantId 商家id
     * @return 配送商户
     * @throws Exception
     */
    public JSONObject getMerchantHasUseDeliveryMerchant(String merchantId,String deliveryMerchantId) throws Exception;

    /**
     * Has no modifier, but interface methods are implicitly public, the same as the rest.
     */
    ConcurrentHashMapExt getParameterByPaymentId(String paymentId) throws Exception;


    /**
     * Takes both merchantId and orderId, unlike getParameterByPaymentId, which takes only a
     * payment id.
     */
    public ConcurrentHashMapExt getSystemParameterMap(String merchantId,String orderId) throws Exception;

    /**
     * pos is the sort value for the delivery merchant.
     */
    public void updatePos(String delMerchantId, int pos) throws Exception;

    /**
     * 获取配送商户对应的服务商参数信息
     * @param delMerchantId  配送商户id
     * @return
     * @throws Exception
     */
    public JSONObject getDeliveryMerchantByDelMerchantId(String delMerchantId) throws Exception;

    /**
     * 获取快递的物流信息
     * @param merchantId 商户Id
     * @param orderId  订单id
     * @param aliasCode 订单编号
     * @param wayBillNo 运单号
     * @return
     * @throws Exception
     */
    public  JSONArray getDeliveryInfoByBill(String merchantId, String orderId,String aliasCode,String wayBillNo,String sCom) throws Exception;



}
