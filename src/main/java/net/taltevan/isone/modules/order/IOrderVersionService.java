package net.taltevan.isone.modules.order;

import java.util.List;

import org.json.JSONObject;

/**
 * 订单版本服务
 * 功能：记录订单历史版本
 */
public interface IOrderVersionService {

    /**
     * 获取当前订单版本id
     *
     * @param orderId 订单id
     * @return OrderVersion id
     * @throws Exception
     */
    public String getNowOrderVersionId(String orderId) throws Exception;

    /**
     * 创建历史订单版本
     *
     * @param orderId 订单id
     * @return OrderVersion id
     * @throws Exception
     */
    public long createOrderVersion(String orderId) throws Exception;

    /**
     * 添加订单历史版本
     *
     * @param orderId      订单id
     * @param jVersionInfo 订单版本信息
     * @return true,执行成功; false,执行错误
     * @throws Exception
     */
    public boolean addOrderVersionInfo(String orderId, JSONObject jVersionInfo) throws Exception;

    /**
     * 保存订单历史版本，注意：不同于增加，这里如果已经存在了同orderId和versionId的版本，则该方法将覆盖该版本;
     * 强烈不推荐使用该方法;
     *
     * @param orderId      订单id
     * @param jVersionInfo 订单版本信息
     * @return true,执行成功; false,执行错误
     * @throws Exception
     */
    public boolean saveOrderVersionInfo(String orderId, JSONObject jVersionInfo) throws Exception;

    /**
     * 获取订单历史版本信息
     *
     * @param versionId 历史版本id
     * @return 订单历史版本
     * @throws Exception
     */
    public JSONObject getOrderVersionInfo(String versionId) throws Exception;

    /**
     * 获取订单所有历史版本信息列表
     *
     * @param orderId 订单id
     * @return List<JSONObject> 订单历史版本列表,如果不存在则size为0
     */
    public List<JSONObject> getAllOrderVersionInfoByOrderId(String orderId) throws Exception;

}
