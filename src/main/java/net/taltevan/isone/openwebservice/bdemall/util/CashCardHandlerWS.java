/*
 * Static client helpers for the remote cash card service, each returning a JSON object with a
 * status string and a msg, where status "0" means success. Each public method reads the endpoint
 * address from configuration and builds a fresh stub with an encrypted SOAP header. It then makes
 * one remote call with holder objects as out parameters and maps the success flag and message into
 * the result. A payment runs in order: prepareTransCashCardPayment returns transId and
 * totalUsedAmount, which confirmTransCashCardPayment or cancelTransCashCardPayment then take as
 * strings.
 */
package net.taltevan.isone.openwebservice.bdemall.util;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.Calendar;

import javax.xml.rpc.ServiceException;
import javax.xml.rpc.holders.BooleanHolder;
import javax.xml.rpc.holders.IntHolder;
import javax.xml.rpc.holders.StringHolder;

import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.isone.modules.storedcard.service.utils.StoredCardSysArgConfig;
import net.taltevan.isone.openwebservice.bdemall.CashCardPayment;
import net.taltevan.isone.openwebservice.bdemall.CrmCashCardWebServiceLocator;
import net.taltevan.isone.openwebservice.bdemall.CrmCashCardWebServiceSoap_BindingStub;
import net.taltevan.isone.openwebservice.bdemall.holders.CashCardHolder;

import org.apache.axis.message.SOAPHeaderElement;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 储值卡webservice工具类
 */
public class CashCardHandlerWS {

	/**
     * 获取储值卡信息
     */
    public static JSONObject getCashCardInfo(String sCardNo, String password) throws Exception {
    	// A blank address returns status -1 before any connection attempt; all five public methods
    	// begin with this same check.
    	String wsUlr = StoredCardSysArgConfig.getWebServiceSoapAddress();//获取webService服务地址
    	if(StringUtils.isBlank(wsUlr)){
    		return setResultInfo("-1", "ws url没有获取失败");
    	}
    	CrmCashCardWebServiceSoap_BindingStub bindingStub = null;
    	// Any failure while building the stub, including a wrapped ServiceException, becomes
    	// status -2 carrying the exception message.
    	try {
    		bindingStub = getWebServiceSoapStub(wsUlr);
		} catch (Exception ex) {
			ex.printStackTrace();
			return setResultInfo("-2", "ws服务器连接失败："+ex.getMessage());
		}

        // Empty holders that the remote call fills in with the success flag, the service message
        // and the card.
        BooleanHolder booleanHolder = new BooleanHolder();
        StringHolder  stringHolder = new StringHolder();
        CashCardHolder cashCardHolder = new CashCardHolder();
        
        try {
        	//获取配置项信息
        	String storeCode = StoredCardSysArgConfig.getStoreCode();
        	String cardCodeToCheck = StoredCardSysArgConfig.getCardCodeToCheck();
        	String verifyCode = StoredCardSysArgConfig.getVerifyCode();
        	String key = StoredCardSysArgConfig.getWebServiceEncryptKey();
        	
        	//加密储值卡号及密码，再传入webservice服务器
        	String encryptCardNo = DesEncryptBD.encrypt(sCardNo, key);
            String encryptPwd = DesEncryptBD.encrypt(password, key);
			// Status codes here differ from the other methods: a refusal by the service returns -4
			// and a RemoteException returns -3.
			bindingStub.getCashCard(2, encryptCardNo, cardCodeToCheck, verifyCode, encryptPwd, storeCode, booleanHolder, stringHolder, cashCardHolder);
            if (booleanHolder.value) {
            	JSONObject jStoredCard = new JSONObject();
            	// On success msg holds the card JSON as a string with remainAmount, the decrypted
            	// cardNumber and id, so callers must parse msg to read it.
            	jStoredCard.put("remainAmount", cashCardHolder.value.getBalance());//余额
            	String cardCode = cashCardHolder.value.getCardCode();
                // A blank card code is passed through as returned, since there is nothing to
                // decrypt.
                if(StringUtils.isNotBlank(cardCode)){
                	cardCode = DesEncryptBD.decrypt(cardCode, key);//解密储值卡返回的卡号
                }
            	jStoredCard.put("cardNumber", cardCode);//储值卡号
            	jStoredCard.put("id", cashCardHolder.value.getCardId());//储值卡id
            	return setResultInfo("0", jStoredCard.toString());//0：成功，其他：失败
            } else {
            	return setResultInfo("-4",stringHolder.value);
            }
        } catch (RemoteException ee) {
        	ee.printStackTrace();
        	return setResultInfo("-3","调用方法失败："+ee.getMessage());
        }
    }
    
    /**
     * 预支付
     */
    public static JSONObject prepareTransCashCardPayment(JSONArray jUsedCards,String orderAliases) throws Exception {
    	String wsUlr = StoredCardSysArgConfig.getWebServiceSoapAddress();//获取webService服务地址
    	if(StringUtils.isBlank(wsUlr)){
    		return setResultInfo("-1", "ws url没有获取失败");
    	}
    	CrmCashCardWebServiceSoap_BindingStub bindingStub = null;
    	try {
    		bindingStub = getWebServiceSoapStub(wsUlr);
		} catch (Exception ex) {
			ex.printStackTrace();
			return setResultInfo("-2", "ws服务器连接失败："+ex.getMessage());
		}
    	
    	try {
        	String storeCode = StoredCardSysArgConfig.getStoreCode();//获取配置项信息
        	String posId = StoredCardSysArgConfig.getPosId();
        	String cashier = StoredCardSysArgConfig.getCashier();
        	// The bill id is taken before the call so it goes with the payment, but it is saved
        	// against the order aliases only when the service accepts it.
        	int billId = CashCardHelper.getCashCardBillId();//获取billId
        	long totalUsedAmount = 0l;//总的已用金额
        	
			// Each usedAmount is in hundredths and sent divided by 100 at scale 2, while the
			// running total stays in hundredths; e.g. 1250 and 300 send 12.5 and 3.0 and give a
			// total of 1550. A missing usedAmount or cardId reads as 0, and an empty array sends
			// no payments with a total of 0.
			int length = jUsedCards.length();
			CashCardPayment[] cardPayments = new CashCardPayment[length];
			for(int i=0;i<length;i++){
				JSONObject jCard = jUsedCards.optJSONObject(i);
				long usedAmount = jCard.optLong("usedAmount");
				totalUsedAmount += usedAmount;
				double payMoney = PriceUtil.div(usedAmount, 100.0, 2);
				cardPayments[i] = new CashCardPayment(jCard.optInt("cardId"), payMoney);
			}
			Calendar cTime = Calendar.getInstance();
	        cTime.setTimeInMillis(System.currentTimeMillis());
	        BooleanHolder booleanHolder = new BooleanHolder();
            StringHolder  stringHolder = new StringHolder();
            IntHolder transId = new IntHolder();
            
            bindingStub.prepareTransCashCardPayment(storeCode, posId, billId, cashier, cTime, cardPayments, booleanHolder, stringHolder, transId);
            // Only an accepted prepare records billId against orderAliases, so a refused one
            // leaves no mapping behind.
            if(booleanHolder.value){
            	//保存order_aliases 与billId
    			CashCardHelper.saveOrderAliases2billId(String.valueOf(billId),orderAliases);
    			JSONObject jResult = setResultInfo("0", stringHolder.value);//0：成功，其他：失败
				// transId goes back as a string and totalUsedAmount in hundredths, the forms
				// confirm and cancel expect to receive.
				jResult.put("transId", String.valueOf(transId.value));
				jResult.put("totalUsedAmount", totalUsedAmount);//总的已用金额
				return jResult;
            }else {
           	 	return setResultInfo("-3",stringHolder.value);
           }
		} catch (RemoteException ee) {
			ee.printStackTrace();
        	return setResultInfo("-4","调用预支付方法失败："+ee.getMessage());
		}
	}

    
    /**
     * 确定支付
     */
	public static JSONObject confirmTransCashCardPayment(String transId,String totalUsedAmount) throws Exception {
		String wsUlr = StoredCardSysArgConfig.getWebServiceSoapAddress();//获取webService服务地址
    	if(StringUtils.isBlank(wsUlr)){
    		return setResultInfo("-1", "ws url没有获取失败");
    	}
    	CrmCashCardWebServiceSoap_BindingStub bindingStub = null;
    	try {
    		bindingStub = getWebServiceSoapStub(wsUlr);
		} catch (Exception ex) {
			ex.printStackTrace();
			return setResultInfo("-2", "ws服务器连接失败："+ex.getMessage());
		}
    	
		// Both parses run outside the try, so a non-numeric transId or totalUsedAmount throws
		// NumberFormatException to the caller instead of returning a status; e.g. "1550" gives a
		// payMoney of 15.5.
		int i_transId = Integer.parseInt(transId);
		double payMoney = PriceUtil.divide100(new BigDecimal(totalUsedAmount)).doubleValue();
		
		try {
			BooleanHolder booleanHolder = new BooleanHolder();
            StringHolder  stringHolder = new StringHolder();
            // The type argument is 0 in both confirm and cancel; a refusal maps to -3 and a
            // RemoteException to -4, as in prepare.
            bindingStub.confirmTransCashCardPayment(i_transId, 0, payMoney, booleanHolder, stringHolder);
            if(booleanHolder.value){
           	 return setResultInfo("0",stringHolder.value);
            }else{
           	 return setResultInfo("-3",stringHolder.value);
            }
		} catch (RemoteException ee) {
			ee.printStackTrace();
        	return setResultInfo("-4","确定支付失败："+ee.getMessage());
		}
	}
	
	/**
	 * 取消支付
	 */
	public static JSONObject cancelTransCashCardPayment(String transId,String totalUsedAmount) throws Exception {
		String wsUlr = StoredCardSysArgConfig.getWebServiceSoapAddress();//获取webService服务地址
    	if(StringUtils.isBlank(wsUlr)){
    		return setResultInfo("-1", "ws url没有获取失败");
    	}
    	CrmCashCardWebServiceSoap_BindingStub bindingStub = null;
    	try {
    		bindingStub = getWebServiceSoapStub(wsUlr);
		} catch (Exception ex) {
			ex.printStackTrace();
			return setResultInfo("-2", "ws服务器连接失败："+ex.getMessage());
		}
    	
		int i_transId = Integer.parseInt(transId);
		double payMoney = PriceUtil.divide100(new BigDecimal(totalUsedAmount)).doubleValue();
		
		try {
			BooleanHolder booleanHolder = new BooleanHolder();
            StringHolder  stringHolder = new StringHolder();
            bindingStub.cancelTransCashCardPayment(i_transId, 0, payMoney, booleanHolder, stringHolder);
            if(booleanHolder.value){
           	 // Success reports a fixed message rather than the service's own message.
           	 return setResultInfo("0","取消交易成功");
            }else{
           	 return setResultInfo("-3",stringHolder.value);
            }
		} catch (RemoteException ee) {
			ee.printStackTrace();
        	return setResultInfo("-4","冲正支付失败："+ee.getMessage());
		}
	}

	/**
	 * 修改卡密
	 */
	public static JSONObject changeCardPassword(String sCardNo, String oldPassword,String newPassword) throws Exception{
		String wsUlr = StoredCardSysArgConfig.getWebServiceSoapAddress();//获取webService服务地址
    	if(StringUtils.isBlank(wsUlr)){
    		return setResultInfo("-1", "ws url没有获取失败");
    	}
    	CrmCashCardWebServiceSoap_BindingStub bindingStub = null;
    	try {
    		bindingStub = getWebServiceSoapStub(wsUlr);
		} catch (Exception ex) {
			ex.printStackTrace();
			return setResultInfo("-2", "ws服务器连接失败："+ex.getMessage());
		}
		
		// Unlike the other methods, this try catches every Exception, so encryption and
		// configuration failures also become status -4.
		try{
			String cardCodeToCheck = StoredCardSysArgConfig.getCardCodeToCheck();
			String verifyCode = StoredCardSysArgConfig.getVerifyCode();
			BooleanHolder booleanHolder = new BooleanHolder();
        	StringHolder  stringHolder = new StringHolder();
        	
        	String key = StoredCardSysArgConfig.getWebServiceEncryptKey();
        	//加密
        	String encryptCardNo = DesEncryptBD.encrypt(sCardNo, key);
        	String encryptOldPwd = DesEncryptBD.encrypt(oldPassword, key);
        	String encryptNewPwd = DesEncryptBD.encrypt(newPassword, key);
        	
        	// Uses the same type 2 as getCashCardInfo, with the card number and both passwords
        	// encrypted.
        	bindingStub.changeCardPassowrd(2,
							        		encryptCardNo, 
							        		cardCodeToCheck, 
							        		verifyCode, 
							        		encryptOldPwd, 
							        		encryptNewPwd, 
							        		booleanHolder, 
											stringHolder);
        	if(booleanHolder.value){
          	 	return setResultInfo("0","修改成功");
           	}else{
           		return setResultInfo("-3",stringHolder.value);
           	}
		}catch(Exception e){
			e.printStackTrace();
        	return setResultInfo("-4","修改密码失败："+e.getMessage());
		}
	}
	
	
	/**
	 * A new locator and stub are built on every call, pointed at the address just read, so no stub
	 * is shared between calls.
	 */
	private static CrmCashCardWebServiceSoap_BindingStub getWebServiceSoapStub(String soapAddress) throws Exception{
		CrmCashCardWebServiceLocator crmCashCardWebService = new CrmCashCardWebServiceLocator();
		CrmCashCardWebServiceSoap_BindingStub binding;
        crmCashCardWebService.setCrmCashCardWebServiceSoapEndpointAddress(soapAddress);
        try {
            binding = (CrmCashCardWebServiceSoap_BindingStub) crmCashCardWebService.getCrmCashCardWebServiceSoap();
            
            // The header credentials are encrypted with the same key as card data and put in a
            // CrmSoapHeader element with UserId and Password children; setting it on the stub
            // sends it with the call.
            String headUserId = StoredCardSysArgConfig.getWebServiceSoapHeadUserId();
            String headPwd = StoredCardSysArgConfig.getWebServiceSoapHeadPwd();
            String key = StoredCardSysArgConfig.getWebServiceEncryptKey();
            
            //SOAP头中的账号密码需加密后传递
            String userName = DesEncryptBD.encrypt(headUserId, key);
            String password = DesEncryptBD.encrypt(headPwd, key);
            String ns = "http://tempuri.org/";
            SOAPHeaderElement soapHeaderElement = new SOAPHeaderElement(ns, "CrmSoapHeader");
            soapHeaderElement.setNamespaceURI(ns);
            soapHeaderElement.addChildElement("UserId").setValue(userName);
            soapHeaderElement.addChildElement("Password").setValue(password);
            binding.setHeader(soapHeaderElement);
            
        } catch (ServiceException jre) {
            // The linked cause is printed on its own, then the ServiceException is wrapped so
            // callers need only catch Exception.
            if (jre.getLinkedCause() != null){
            	jre.getLinkedCause().printStackTrace();
            }
            throw new Exception("JAX-RPC ServiceException caught: " + jre, jre);
        }
        // Axis takes the timeout in milliseconds, so 60 * 1000 allows one minute per call.
        binding.setTimeout(60 * 1000);
        return binding;
    }
	
	
	
	/**
	 * Every result in this class is built here, so callers can read status and msg from any return
	 * value.
	 */
	private static JSONObject setResultInfo(String status,String msg) throws Exception{
		JSONObject jResult = new JSONObject();
		jResult.put("status", status);
		jResult.put("msg", msg);
		return jResult;
	}
}
