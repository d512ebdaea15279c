/*
 * Builds a self-submitting HTML form for a card payment gateway and handles the gateway's return
 * notification. getPayHTML loads the merchant's gateway settings by paymentId, signs billNo,
 * orderId, amount, timeout and url with getContent plus MD5, writes them as hidden fields, and
 * schedules a rollback task for an hour later. getFromBank reloads the key, re-signs every posted
 * parameter except mac and compares the result with the posted mac. It then checks billNo against
 * the record's outerId and, on returnCode 00, sums the amounts in rsp and marks the record paid.
 * Both methods write into the instance fields, so values from one call stay in the object for the
 * next.
 */
package net.taltevan.isone.modules.payment.applyimpl;

import java.math.BigDecimal;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.jobs.IsoneJobsEngine;
import net.taltevan.isone.modules.payment.PaymentUtil;
import net.taltevan.isone.modules.payment.bean.RealPayRecord;
import net.taltevan.isone.modules.payment.process.OneCardPayRollbackTask;
import net.taltevan.isone.modules.price.PriceUtil;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class OneCardRealPay extends AbstractPayInterface {
	String paygateway="";
	String return_url="";
	String out_trade_no = "";
	/**
	 * Default kept unless the merchant config holds a non-blank timeout; since the field persists,
	 * a value set by an earlier call also stays.
	 */
	String timeout = "6";
	String total_fee ="";
	String key="";
	@Override
	public String getPayHTML(JSONObject jRealPayRec) throws Exception {
		StringBuffer html = new StringBuffer();
		String msg = "";
		try {
			String paymentId = jRealPayRec.optString("paymentId");
			ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService
					.getParameterByPaymentId(paymentId);
			// On an empty config a message string is returned in place of the form HTML.
			if (hm.size() <= 0) {
				msg = "支付接口参数没有配置，请与管理员联系";
				return msg ;
			}
			if(!hm.containsKey("paygateway")){
				msg = "一卡通支付网关paygateway没有配置，请与管理员联系！";
				return msg ;
			}
			paygateway = (String) hm.get("paygateway");
			key = "";
			if (!hm.containsKey("key")) {
				msg = "一卡通支付商户密匙参数key没有配置，请与管理员联系！";
				return msg ;
			}
			key = (String) hm.get("key");
			return_url = "";
			if (hm.containsKey("return_url")) {
				return_url = (String) hm.get("return_url");
			}
			return_url = PaymentUtil.getHttpUrl(return_url, "/payment");
			// The blank check runs after PaymentUtil.getHttpUrl, so it catches a blank result from
			// that call as well as a missing setting.
			if (StringUtils.isBlank(return_url)) {
				msg = "参数return_url配置不正确，请与管理员联系！";
				return msg ;
			}
			if (hm.containsKey("timeout")) {
				String to = (String) hm.get("timeout");
				if (StringUtils.isNotBlank(to)) {
					timeout = to;
				}
			}
			String orderAliasCodes = jRealPayRec.optString("orderAliasCodes");
			out_trade_no = jRealPayRec.optString("outerId");
			total_fee = PriceUtil.getMoneyValue(jRealPayRec.optLong("needPayMoneyAmount"));
			Map<String,String> params = new ConcurrentHashMapExt<String,String>();
			params.put("billNo", out_trade_no);
			params.put("orderId", orderAliasCodes);
			params.put("amount", total_fee);
			params.put("timeout", timeout);
			params.put("url", return_url);
	        // Example: billNo=B1, orderId=O1, amount=1.00, timeout=6, url=U are sorted to give
	        // "amount=1.00billNo=B1orderId=O1timeout=6url=U" followed by the key, and md5Hex turns
	        // that into lowercase hex. The same strings are then written to the form fields, so
	        // the gateway can recompute the same mac.
	        String mac =DigestUtils.md5Hex(getContent(params,key));
	        html.append("<form name='payOrderForm' id=\"payOrderForm\" target='_top' method='post' action='"+paygateway+"'>");
			html.append("<input name='billNo' type='hidden' value='"+out_trade_no+"'>");
			html.append("<input name='orderId' type='hidden' value='"+orderAliasCodes+"'>");
			html.append("<input name='amount' type='hidden' value='"+total_fee+"'>");
			html.append("<input name='mac' type='hidden' value='"+mac+"'>");
			html.append("<input name='timeout' type='hidden' value='"+timeout+"'>");
			html.append("<input name='url' type='hidden' value='"+return_url+"'>");
			html.append("<input type='submit' value='' style='cursor:pointer;'>");
			html.append("</form>");
			try {
				OneCardPayRollbackTask task = new OneCardPayRollbackTask();
				task.setOrderId(jRealPayRec.optString("orderIds"));
				task.setPayRecId(out_trade_no);
				// The task runs 3600000 ms (one hour) after now and carries the order ids and
				// outerId; if scheduling throws, the error is only printed and the form is still
				// returned.
				IsoneJobsEngine.taskRunner.submit(task, System.currentTimeMillis() + 3600000l);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			// Any exception while reading config or building the form yields one generic message
			// instead of HTML.
			msg = "支付接口参数有误，请与管理员联系";
			e.printStackTrace();
			return msg;
		}
		return html.toString();
	}

	/**
	 * Returns an empty string on full payment, a "PAY_SOME_" message on partial payment, or an
	 * "ERROR" message when a check fails; only the 00 path updates the record.
	 */
	@Override
	public String getFromBank(HttpServletRequest request,JSONObject jRealPayRec, String strMs,String signMs) throws Exception {
		String errorMsg = "";
		try {
			ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService
					.getParameterByPaymentId(jRealPayRec.getString("paymentId"));
			if (hm.size() <= 0) {
				errorMsg = "ERROR2，支付接口参数没有配置，请与管理员联系";
				return errorMsg ;
			}
			
			key = "";
			if (!hm.containsKey("key")) {
				errorMsg = "ERROR5，一卡通支付商户密匙参数key没有配置，请与管理员联系！";
				return errorMsg ;
			}
			key = (String) hm.get("key");
			//开始对通知数据进行解析，解析报文并存储明细
           	out_trade_no= request.getParameter("billNo");
           	total_fee= request.getParameter("amount");
           	String tranDate= request.getParameter("tranDate");
           	String num= request.getParameter("num");
           	String returnCode= request.getParameter("returnCode");//00表示支付成功
           	String rsp= request.getParameter("rsp");
           	// rsp must be present before signing, because the paid amount is later taken from it.
           	if(StringUtils.isBlank(rsp)){
           		errorMsg = "ERROR7，一卡通支付明细返回为空，请与管理员联系！";
				return errorMsg ;
           	}
           	Map<String,String> params = new ConcurrentHashMapExt<String,String>();
			// Every posted parameter is signed, and a parameter with several values becomes one
			// comma-joined string, e.g. a=[x,y] gives "x,y"; getContent drops mac itself.
			Map requestParams = request.getParameterMap();
			for (Iterator iter = requestParams.keySet().iterator(); iter
					.hasNext();) {
				String name = (String) iter.next();
				String[] values = (String[]) requestParams.get(name);
				String valueStr = "";
				for (int i = 0; i < values.length; i++) {
					valueStr = (i == values.length - 1) ? valueStr + values[i]
							: valueStr + values[i] + ",";
				}

				params.put(name, valueStr);
			}
			String mySign =DigestUtils.md5Hex(getContent(params,key));
            String mac = request.getParameter("mac");
            // mySign is never null, so a request without mac fails here.
            if(!StringUtils.equals(mySign, mac)){
            	errorMsg = "ERROR11，一卡通签名验证失败，请与管理员联系！";
				return errorMsg ;
            }
            if(!StringUtils.equals(out_trade_no, jRealPayRec.optString("outerId"))){
            	errorMsg = "ERROR12，一卡通支付单号与支付记录不符，请与管理员联系！";
				return errorMsg ;
            }
			params = null;
           	if("00".equals(returnCode)){
           		// bankSN stores this fixed column header followed by the raw rsp text.
           		String tId= "行号|卡号,支付金额(元),交易流水号,支付时间｜ =";
           		String tranSerialNo= tId+rsp;
           		long payMoneyAmount=0;
           		// rsp rows are split on "|" and each row on ","; field 1 is the row's amount.
           		// Example: "1,12.50,S1,T|2,7.50,S2,T" gives 12.50 and 7.50, each passed through
           		// multiply100 and added.
           		String[] rsps=rsp.split("\\|");
           		for(int i=0;i<rsps.length;i++){
           			if(rsps[i]!=null){
           				String[] details=rsps[i].split("\\,");
           				String paidAmount=details[1];
           				payMoneyAmount=payMoneyAmount+PriceUtil.multiply100(paidAmount);
           			}
           		}
				System.out.println("***********************payMoneyAmount="+payMoneyAmount);
				String id = jRealPayRec.optString("id");
				jRealPayRec.put("bankSN", tranSerialNo);
				BigDecimal amountBigDec = new BigDecimal(payMoneyAmount);
				jRealPayRec.put("paidMoneyAmount", amountBigDec);
				// The bean is rebuilt from the JSON after bankSN and paidMoneyAmount are put in,
				// so the update carries both values.
				RealPayRecord rpr = (RealPayRecord) Util.bytesToBean(
						jRealPayRec.toString().getBytes("utf-8"),
						RealPayRecord.class);
				BigDecimal needPayMoney = rpr.getNeedPayMoneyAmount();
				// Example: need 2000, paid 1500 gives 500 > 0, so the partial message is returned,
				// but the record is still set to paid below.
				if ((needPayMoney.subtract(amountBigDec)).longValue() > 0) {
					errorMsg = "PAY_SOME_部分支付成功";
				}
				rpr.setPayState("paid");
				rpr.setPaidTime(System.currentTimeMillis());
				IsoneModulesEngine.realPayRecordService.updateRealPayRecord(id,
						rpr);
           	}else{
           		// Any code other than "00" returns this error and leaves the record unchanged.
           		errorMsg = "ERROR14，订单支付失败失败状态是"+returnCode;
				return errorMsg ;
           	}
		} catch (Exception e) {
			e.printStackTrace();
			errorMsg = "ERROR15，一卡通支付通知处理失败，请与管理员联系";
			return errorMsg;
		}
		return errorMsg;
	}

	@Override
	public JSONObject refund(JSONObject jPayRec) throws Exception {
		return null;
	}

	@Override
	public JSONObject query(JSONObject jPayRec) throws Exception {
		return null;
	}
	 /**
	  * Each byte is mapped to 0–255 and padded to two hex digits, e.g. -1 becomes 255 → "ff" and
	  * 10 becomes "0a"; the result is upper-cased and the text is encoded in the platform default
	  * charset.
	  */
	 public static String md5(String text) throws Exception {
			String re_md5 = new String();
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(text.getBytes());
			byte b[] = md.digest();

			int i;
			StringBuffer buf = new StringBuffer("");
			for (int offset = 0; offset < b.length; offset++) {
				i = b[offset];
				if (i < 0)
					i += 256;
				if (i < 16)
					buf.append("0");
				buf.append(Integer.toHexString(i));
			}
			re_md5 = buf.toString();
			return re_md5.toUpperCase();

		}
	 // Sorted key=value pairs (without mac), followed by the merchant key
	 private static String getContent(Map params, String privateKey) {
			// Keys are sorted in natural String order, which is case-sensitive, so uppercase names
			// sort before lowercase ones.
			List keys = new ArrayList(params.keySet());
			Collections.sort(keys);
			String prestr = "";
			for (int i = 0; i < keys.size(); i++) {
				String key = (String) keys.get(i);
	            if(!StringUtils.equals("mac",key))
	            {
	            	String value = (String)params.get(key);
					// Pairs are joined with no separator, and a null value is appended as "null".
					prestr = prestr + key + "=" + value;
	            }
				
			}
			// The merchant key is appended directly with no separator, so both sides must use the
			// same key string.
			return (prestr+privateKey);
		}

}
