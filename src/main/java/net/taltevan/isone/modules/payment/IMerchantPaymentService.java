/*
 * Declares the service for a merchant's payment methods as JSON records. It covers create, update,
 * delete and single fetch, plus per-merchant lists in full, simplified, online-only, offline-only
 * and third-party forms. It also maps payment methods to pay interfaces and their parameter
 * tables. getList returns the merchant's sorted list, whose entries getListData turns into JSON.
 * Argument order differs: getPaymentByPayInterface takes the interface id first, while
 * checkMerchantHasUsePayInterface and merchantHasAppliedPayInterface take the merchant id first,
 * and since all are Strings a swapped call still compiles.
 */
package net.taltevan.isone.modules.payment;

import java.util.List;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.json.JSONObject;

/**
 * 商家使用的支付方式
 */
public interface IMerchantPaymentService {
    public static final String PAYMENT_ALL = "mpay_all";

    public static final String ISINHERIT_HEADMERCHANT_Y = "Y";

    public static final String ISINHERIT_HEADMERCHANT_N = "N";

    /**
     * Besides the payment JSON, takes the acting userName and ip; what the returned String holds
     * is set by the implementation.
     */
    public String addMerchantPayment(JSONObject jMerchantPayment, String userName, String ip) throws Exception;

    public void deleteMerchantPayment(String paymentId) throws Exception;

    public void updateMerchantPayment(JSONObject jMerchantPayment) throws Exception;

    public JSONObject getMerchantPayment(String paymentId) throws Exception;

    public List<JSONObject> getMerchantSimplePayments(String merchantId) throws Exception;

    /**
     * Adds the includingDisabledInterface switch to the one-argument form; the value the short
     * form uses is left to the implementation.
     */
    public List<JSONObject> getMerchantSimplePayments(String merchantId, boolean includingDisabledInterface) throws Exception;

    public List<JSONObject> getMerchantPayments(String merchantId) throws Exception;
    
    public List<JSONObject> getMerchantThirdPartPayments(String merchantId) throws Exception ;
    /**
     * 获取可以在线支付的支付方式
     *
     * @param merchantId
     * @return
     * @throws Exception
     */
    public List<JSONObject> getMerchantPayOnLinePayments(String merchantId) throws Exception;

    /**
     * 获取线下支付的支付方式
     *
     * @param merchantId
     * @return
     * @throws Exception
     */
    public List<JSONObject> getMerchantPayUnOnLinePayments(String merchantId) throws Exception;

    /**
     * The SortListObject entries of this list are the input type that getListData expects.
     */
    public ISortList getList(String merchantId) throws Exception;

    public List<JSONObject> getListData(List<SortListObject> listObjects,
                                        boolean withDetail) throws Exception;

    /**
     * Id-based counterpart of getListData, for callers that hold plain id strings rather than list
     * entries, with the same withDetail switch.
     */
    public List<JSONObject> getListDataByIds(List<String> ids,
                                             boolean withDetail) throws Exception;

    /**
     * 根据支付接口id,获取商户的对应支付方式
     * 
     * @param payInterfaceId
     * @param headMerchantId
     * @return
     * @throws Exception
     */
    public JSONObject getPaymentByPayInterface(String payInterfaceId,
                                               String headMerchantId) throws Exception;

    /**
     * 检查商家是否使用了某个支付接口
     * 
     * @param headMerchantId
     * @param payInterfaceId
     * @return
     * @throws Exception
     */
    public boolean checkMerchantHasUsePayInterface(String headMerchantId,
                                                   String payInterfaceId) throws Exception;

    /**
     * 根据payInterfaceId获取支付方式
     * 
     * @param merchantId
     * @param payInterfaceId
     * @return
     * @throws Exception
     */
    public List<JSONObject> getMerPaymentByPayInterface(
                                                           String merchantId,
                                                           List<String> payInterfaceId) throws Exception;

    /**
     * 查询payInterface是否已经关联了支付方式
     * 
     * @param merchantId
     * @param payInterfaceId
     * @return
     * @throws Exception
     */
    public boolean merchantHasAppliedPayInterface(String merchantId,
                                                  String payInterfaceId) throws Exception;

    /**
     * 支付接口申请页面获取支付详细配置
     * 
     * @param paymentId
     * @return
     * @throws Exception
     */
    public ConcurrentHashMapExt getParameterByPaymentId(String paymentId) throws Exception;

    /**
     * 获取当前系统的商家配置信息
     * 
     * @param payInterfaceId
     * @param paymentId
     * @return
     * @throws Exception
     */
    public ConcurrentHashMapExt getSystemParameterMap(String payInterfaceId,
                                                      String paymentId) throws Exception;

    /**
     * 更新支付方式的排序位置
     *
     * @param paymentId
     * @param pos
     * @throws Exception
     */
    public void updatePos(String paymentId, int pos) throws Exception;

}
