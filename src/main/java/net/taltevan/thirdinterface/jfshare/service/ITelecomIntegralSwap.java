package net.taltevan.thirdinterface.jfshare.service;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.xml.ws.BindingType;

@WebService(targetNamespace = "http://ws.api.jfbox.com/")
@SOAPBinding(style = SOAPBinding.Style.RPC)
@BindingType("http://www.w3.org/2003/05/soap/bindings/HTTP/")
public interface ITelecomIntegralSwap {

	/**
	 * 积分查询
	 *
	 * @param partnerID
	 *            合作ID
	 * @param partnerPWD
	 *            合作密码
	 * @param userID
	 *            用户唯一标识
	 * @param requestTime
	 *            时间戳
	 * @param requestIP
	 *            请求IP
	 * @param sign
	 *            签名
	 */
	@WebMethod
	public String QueryBonus(@WebParam(name = "partnerID") String partnerID, @WebParam(name = "partnerPWD") String partnerPWD, @WebParam(name = "userID") String userID, @WebParam(name = "requestTime") String requestTime, @WebParam(name = "requestIP") String requestIP, @WebParam(name = "sign") String sign);

	/**
	 * 积分充值，电信积分兑入商城
	 * 
	 * @param partnerID
	 *            合作ID
	 * @param partnerPWD
	 *            合作密码
	 * @param userID
	 *            用户唯一标识
	 * @param requestTime
	 *            时间戳
	 * @param requestIP
	 *            请求IP
	 * @param bonus
	 *            积分
	 * @param orderID
	 *            订单号
	 * @param sign
	 *            签名
	 */
	@WebMethod
	public String BonusPay(@WebParam(name = "partnerID") String partnerID, @WebParam(name = "partnerPWD") String partnerPWD, @WebParam(name = "userID") String userID, @WebParam(name = "requestTime") String requestTime, @WebParam(name = "requestIP") String requestIP, @WebParam(name = "bonus") String bonus, @WebParam(name = "orderID") String orderID,
			@WebParam(name = "sign") String sign);

	/**
	 * 积分交易查询
	 *
	 * @param partnerID
	 *            合作ID
	 * @param partnerPWD
	 *            合作密码
	 * @param userID
	 *            用户唯一标识
	 * @param requestTime
	 *            时间戳
	 * @param requestIP
	 *            请求IP
	 * @param orderID
	 *            订单号
	 * @param sign
	 *            签名
	 */
	@WebMethod
	public String BonusPayLog(@WebParam(name = "partnerID") String partnerID, @WebParam(name = "partnerPWD") String partnerPWD, @WebParam(name = "userID") String userID, @WebParam(name = "requestTime") String requestTime, @WebParam(name = "requestIP") String requestIP, @WebParam(name = "orderID") String orderID, @WebParam(name = "sign") String sign);

}
