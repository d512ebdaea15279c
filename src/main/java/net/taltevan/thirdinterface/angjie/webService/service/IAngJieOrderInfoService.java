/*
 * Contract for three order calls that return Strings: send an order with business, merchant and
 * money, send a return order tied to its original order, and query an order by number.
 */
package net.taltevan.thirdinterface.angjie.webService.service;

public interface IAngJieOrderInfoService {
	public String sendOrderInfoToAngjieERP(String orderId,String business_no,String merchantno,String money)throws Exception;
	public String sendRetOrderInfoToAngjieERP(String return_order_no,String orign_order_no,String money)throws Exception;
	public String getOrderStatusWithAngjieERP(String order_no) throws Exception;
}
