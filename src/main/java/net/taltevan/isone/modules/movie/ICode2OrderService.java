/*
 * Maps a purchase order code within a merchant to its order id, with a lookup, a save and a reset
 * that all take the merchant id first.
 */
package net.taltevan.isone.modules.movie;

public interface ICode2OrderService {
    //购票订单编号2购票订单
    public String getOrderIdByOrderCode(String merchantId, String orderCode) throws Exception;

    public void saveOrderCode2OrderId(String merchantId, String orderCode, String orderId) throws Exception;

    public void resetOrderCode2OrderId(String merchantId, String orderCode, String orderId) throws Exception;

}
