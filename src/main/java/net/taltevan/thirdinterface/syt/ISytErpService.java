/*
 * Declares the ERP order operations: a queue service accessor, adding, listing and updating
 * OrderBillBean orders, logging OrderStatusBean changes, and reading member card and product data
 * as JSONObject lists.
 */
package net.taltevan.thirdinterface.syt;

import java.util.List;

import net.taltevan.isone.modules.queue.IQueueService;
import net.taltevan.thirdinterface.syt.bean.OrderBillBean;
import net.taltevan.thirdinterface.syt.bean.OrderStatusBean;

import org.json.JSONObject;

public interface ISytErpService {

    public IQueueService getErpOrderQueService();//定义解耦消息服务

    public boolean addOrderInfo(OrderBillBean billBean);//添加订单信息

    /**
     * All three filters arrive as Strings; any parsing of time is left to implementations.
     */
    public List<OrderBillBean> getByListErpOrderInfo(String time, String orderID,String orderState);//获取订单信息

    public boolean updateErpOrder(OrderBillBean billBean);//变更订单信息

    public void addOrderStatus(OrderStatusBean bean);//记录订单状态变更日志

    public List<JSONObject> getByListErpMemberCardInfo();//获取会员卡信息

    public void addMemberCard(JSONObject jo);//添加会员卡

    public  List<JSONObject> getByListErpProductInfo();//获取商品信息

}
