package net.taltevan.isone.modules.delivery;

import java.util.List;

import net.taltevan.pigeon.list.ISortList;

import org.json.JSONObject;

/**
 * 配送方式相关接口
 */
public interface IDeliveryService {
    // 配送规则是否启用
    public static final String RULE_ENABLE_Y = "1";
    /**
     * Rule enable flags are the strings "1" and "0". They are not Y/N like the inheritance flags
     * in IDelMerchantService.
     */
    public static final String RULE_ENABLE_N = "0";

    /**
     * 添加配送方式信息
     *
     * @param jDeliveryWay 配送方式信息
     * @return 配送方式编号
     * @throws Exception
     */
    public String addDeliveryWay(JSONObject jDeliveryWay) throws Exception;

    /**
     * 删除配送方式信息
     *
     * @param deliveryWayId 配送方式编号
     * @throws Exception
     */
    public void deleteDeliveryWay(String deliveryWayId) throws Exception;

    /**
     * 更新配送方式信息
     *
     * @param jDeliveryWay 配送方式信息
     * @throws Exception
     */
    public void updateDeliveryWay(JSONObject jDeliveryWay) throws Exception;

    /**
     * 获得配送方式信息
     *
     * @param deliveryWayId 配送方式编号
     * @throws Exception
     */
    public JSONObject getDeliveryWay(String deliveryWayId) throws Exception;

    /**
     * 获得配送方式信息
     *
     * @param ids
     * @return 配送方式
     * @throws Exception
     */
    public List<JSONObject> getDeliveryWays(List<String> ids) throws Exception;

    /**
     * 更新配送方式排序信息
     *
     * @param deliveryWayId 配送方式编号
     * @param pos           排序值
     */
    public void updateDWPos(String deliveryWayId, int pos) throws Exception;

    /**
     * 获得默认配送方式信息
     *
     * @return
     */
    public List<JSONObject> listDeliveryWays();

    // 配送规则相关===========================================================

    /**
     * 获得配送规则长列表对象
     *
     * @return 配送规则列表
     * @throws Exception
     */
    public ISortList getDeliveryRulesList(String merchantId) throws Exception;

    /**
     * 添加配送规则信息
     *
     * @param jDeliveryRule 配送规则信息
     * @return 配送规则编号
     * @throws Exception
     */
    public String addDeliveryRule(JSONObject jDeliveryRule, String merchantId) throws Exception;

    /**
     * 删除配送规则信息
     *
     * @param deliveryRuleId 配送规则编号
     * @throws Exception
     */
    public void deleteDeliveryRule(String deliveryRuleId) throws Exception;

    /**
     * 更新配送规则信息
     *
     * @param jDeliveryRule 配送方式信息
     * @throws Exception
     */
    public void updateDeliveryRule(JSONObject jDeliveryRule) throws Exception;

    /**
     * 获得配送规则信息
     *
     * @param deliveryRuleId 配送规则编号
     * @throws Exception
     */
    public JSONObject getDeliveryRule(String deliveryRuleId) throws Exception;

    /**
     * 获取配送规则
     *
     * @param merchantId 商户id
     * @param skipCount
     * @param pageSize
     * @return
     */
    public List<JSONObject> listDeliveryRules(String merchantId, int skipCount, int pageSize);


    /**
     * 获取配送规则模板
     *
     * @param merchantId 商户id
     */
    public List<JSONObject> listDeliveryRulesAndTemplateRules(String merchantId);

    /**
     * 获取配送规则
     *
     * @param skipCount
     * @param pageSize
     * @return
     */
    public List<JSONObject> listDeliveryRules(int skipCount, int pageSize);


    /**
     * 获得配送规则信息
     *
     * @param ids
     * @return 配送规则
     * @throws Exception
     */
    public List<JSONObject> getDeliveryRuleList(List<String> ids) throws Exception;

    /**
     * 获得默认配送规则信息
     *
     * @return
     */
    public List<JSONObject> listDeliveryRules();

    /**
     * 更新配送规则排序信息
     *
     * @param deliveryRuleId 配送规则编号
     * @param pos            排序值
     */
    public void updateDRPos(String deliveryRuleId, int pos) throws Exception;

    /**
     * 获得店铺的配送规则列表
     *
     * @param merchantId 店铺id
     * @throws Exception
     */
    public ISortList getDeliveryRules(String merchantId) throws Exception;

    /**
     * 获得配送规则列表
     *
     * @throws Exception
     */
    public ISortList getDeliveryRules() throws Exception;

    /**
     * stopUsing and startUsing act on a rule for one merchant. Unlike most methods here, they
     * declare no checked exception.
     */
    public void  stopUsing(String deliveryRuleId,String merchantId);

    public void  startUsing(String deliveryRuleId,String merchantId);


    /**
     * getDeliveryWays returns the sorted list, and getDeliveryWayObjects returns the loaded
     * objects.
     */
    public ISortList getDeliveryWays() throws Exception;
    public List<JSONObject> getDeliveryWayObjects() throws Exception;

    public String getNewKey(String tag) throws Exception;

    public JSONObject getDeliveryWayCode(String code) throws Exception;

    /**
     * The return type is the Boolean wrapper, so callers should not unbox it without a null check.
     */
    public Boolean deleteDeliveryWayCode(String code) throws Exception;


}
