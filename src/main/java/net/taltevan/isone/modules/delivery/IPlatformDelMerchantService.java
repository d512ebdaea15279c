package net.taltevan.isone.modules.delivery;

import java.util.List;

import net.taltevan.pigeon.list.ISortList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 平台配送服务商管理
 */
public interface IPlatformDelMerchantService {

    /**
     * parameterType codes for deleteParameters are the string "0" for system parameters and "1"
     * for merchant parameters.
     */
    public static final String PARAMETER_TYPE_SYSTEM = "0";//系统参数
    public static final String PARAMETER_TYPE_BUSINESS = "1";//商家参数

    /**
     * 添加配送服务商
     * @param jDeliveryMerchant
     * @return  配送服务商id
     * @throws Exception
     */
    public String addDeliveryMerchant(JSONObject jDeliveryMerchant) throws Exception;

    /**
     * 删除配送服务商
     * @param deliveryMerchantId
     * @throws Exception
     */
    public void deleteDeliveryMerchant(String deliveryMerchantId) throws Exception;

    /**
     * 更新配送服务商
     * @param jDeliveryMerchant
     * @throws Exception
     */
    public void updateDeliveryMerchant(JSONObject jDeliveryMerchant) throws Exception;

    /**
     * 获取单个配送服务商
     * @param deliveryMerchantId
     * @return
     * @throws Exception
     */
    public JSONObject getDeliveryMerchant(String deliveryMerchantId) throws Exception;

    /**
     * 删除单个配送服务商参数
     * @param deliveryMerchantId
     * @param parameterType
     * @throws Exception
     */
    public void deleteParameters(String deliveryMerchantId, String parameterType) throws Exception;


    /**
     * 添加配送服务商参数
     * @param deliveryMerchantId
     * @param parameters
     * @throws Exception
     */
    public void addParameters(String deliveryMerchantId, JSONArray parameters)  throws Exception;


    /**
     * 获取配送服务商列表
     * @return
     * @throws Exception
     */
    public ISortList getDeliveryMerchants() throws Exception;

    /**
     * 获取配送服务商列表
     * @param ids
     * @return
     * @throws Exception
     */
    public List<JSONObject> getDeliveryMerchants(List<String> ids) throws Exception;

    /**
     * 更新配送平台的排序信息
     * @param deliveryMerchantId 配送平台id
     * @param pos                配送平台pos
     * @throws Exception
     */
    public void updateDMPos(String deliveryMerchantId,int pos) throws Exception;


    /**
     * 根据配送服务商获取 所有使用该服务商的配送商
     * @param deliveryMerchantId 配送服务商id
     * @return
     * @throws Exception
     */
    public ISortList getAllDelMerchantByDeliveryMerchantId(String deliveryMerchantId) throws Exception;


}
