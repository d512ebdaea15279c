/*
 * Builds a self-submitting HTML payment form for a mobile payment gateway and checks the gateway's
 * return notification before marking a pay record paid. getPayHTML loads the merchant parameters
 * for a paymentId, copies them and the pay record's values into the instance fields, and signs
 * them through createUrl_Post. It then writes the same values, plus the signature, into form
 * inputs that post to paygateway. getFromBank reloads those parameters, rebuilds a fixed-order
 * string from the request, and verifies SIGN with SignUtil. It then compares order id and amount
 * with the record and updates it on SUCCESS. createUrl_Get and getContent build an MD5-signed GET
 * query string whose signed content is key-sorted.
 */
package net.taltevan.isone.modules.payment.applyimpl;

import com.umpay.mpay.SignEncException;
import com.umpay.mpay.SignUtil;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.alipayutil.Md5Encrypt;
import net.taltevan.isone.modules.payment.bean.RealPayRecord;
import net.taltevan.isone.modules.price.PriceUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * Both payment methods write the fields below, so each field keeps the value from the last call
 * that set it until another call overwrites it.
 */
public class PhonepayRealPay extends AbstractPayInterface {

	// createUrl_Post参数
	String mcode = "101425";                    //服务类型
	/**
	 * Set to the current time as yyyyMMddHHmmss when the form is built, and to the request's mid
	 * when a notification arrives.
	 */
	String mid = "";                             //流水号
	String strdate = "";                          //交易日期
	String strtime = "";                          //交易时间

	String merId = "";        //商户代码
	String orderId = "";                    //商户订单号
	String amount = "";               //交易金额
	String allowNote = "";                      //备注信息
	String authorizeMode = "";                    //验证方式
	String currency = "";                    //交易币种
	String orderDate = "";                    //订单日期
	String period = "";                       //有效期数量
	String periodUnit = "";                    //有效期单位
	String productDesc = "";                    //商品描述
	String productId = "";                    //商品编号
	String productName = "";                    //商品名称
	String txntyp = "S";                      //交易类型
	String callBack = "";                    //回调地址
	String sign = "";

    // getPayHTML参数
    String input_charset = "";
	/**
	 * Default gateway; getPayHTML replaces it with the configured paygateway before building the
	 * form.
	 */
	String paygateway = "http://203.0.113.22:29095/newWpay/pay/uniformPayModSel.pay";




	/**
	 * Returns either the form HTML or a Chinese error message, both as plain strings, so a caller
	 * cannot tell them apart by type.
	 */
	@Override
	public String getPayHTML(JSONObject jRealPayRec) throws Exception {
		StringBuffer html	= new StringBuffer();

		String msg			= "";

		try {
			//根据paymentId获取相关支付接口参数信息
			String paymentId	= jRealPayRec.optString("paymentId");
			ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(paymentId);
			// Required keys are checked one at a time and the first missing one returns its own
			// message, so fields assigned before that point keep their new values.
			if (hm.size()<=0) {
				msg = "支付接口参数没有配置，请与管理员联系";
				return msg;
			}


            if(!hm.containsKey("mcode")){
                msg = "手机支付服务类型参数mcode没有配置，请与管理员联系！";
                return msg;
            }
            mcode		= (String)hm.get("mcode");


            if(!hm.containsKey("paygateway")){
                msg = "手机支付服务类型参数paygateway没有配置，请与管理员联系！";
                return msg;
            }
            paygateway		= (String)hm.get("paygateway");

            Date curDate = new Date();
            SimpleDateFormat strformat = new SimpleDateFormat("yyyyMMddHHmmss");
            mid = strformat.format(curDate);

            if(!hm.containsKey("merId")){
                msg = "手机支付服务类型参数merId没有配置，请与管理员联系！";
                return msg;
            }
            merId		= (String)hm.get("merId");

            allowNote = "";
            if(!hm.containsKey("allowNote")){
                msg = "手机支付服务类型参数allowNote没有配置，请与管理员联系！";
                return msg;
            }
            allowNote = (String)hm.get("allowNote");                    //备注信息

            input_charset = "";
            // input_charset is optional here and, unlike the keys above, does not stop the form
            // from being built.
            if(hm.containsKey("input_charset")){
                input_charset = (String)hm.get("input_charset");
            }

            currency = "";
            if(!hm.containsKey("currency")){
            msg = "手机支付币种currency没有配置，请与管理员联系！";
            return msg;
             }
            currency = (String)hm.get("currency");                    //交易币种

            period = "";
            if(!hm.containsKey("period")){
                msg = "手机支付服务类型参数period没有配置，请与管理员联系！";
                return msg;
            }
            period = (String)hm.get("period");                       //有效期数量

            periodUnit = "";
            if(!hm.containsKey("periodUnit")){
                msg = "手机支付服务类型参数periodUnit没有配置，请与管理员联系！";
                return msg;
            }
            periodUnit = (String)hm.get("periodUnit");                    //有效期单位

            callBack = "";
            if(hm.containsKey("return_url")){
                callBack		= (String)hm.get("return_url");
            }

            // return_url fails both when the key is absent and when it is present but blank or
            // whitespace.
            if (StringUtils.isBlank(callBack)) {
                msg = "支付完成返回URL参数return_url没有配置，请与管理员联系！";
                return msg;
            }

            authorizeMode = "WEB";        //验证方式
            productDesc = "商品信息";           //商品描述

			//商家的支付流水号
            orderId = jRealPayRec.optString("outerId");

			// createTime is read as epoch milliseconds; orderDate formats that instant as
			// yyyyMMdd, while date and time below format the current moment, all in the server's
			// default time zone.
			long longdate 	= jRealPayRec.optLong("createTime");
			Date date 	= new Date(longdate);
			SimpleDateFormat formatter = new SimpleDateFormat ("yyyyMMdd");
			Date nowdate = new Date();

            orderDate = formatter.format(date);
            strdate = formatter.format(nowdate);
            formatter = new SimpleDateFormat ("HHmmss");
            strtime = formatter.format(nowdate);

			StringBuffer subjectBuffer = new StringBuffer();
			subjectBuffer.append("订单号:");
			subjectBuffer.append(jRealPayRec.optString("orderAliasCodes"));

			// The long amount is multiplied by 100 before formatting, so a value of 12 reaches
			// getMoneyValue as 1200; the result is then limited to 15 characters.
			amount = PriceUtil.getMoneyValue(jRealPayRec.optLong("needPayMoneyAmount")*100,false);
            if(amount.length()>15){
                msg = "订单总金额超出了支付平台最大范围";
                return msg;
            }

            productId = jRealPayRec.optString("orderIds");                    //商品编号
            productName = jRealPayRec.optString("orderAliasCodes");                    //商品名称

			//生成签名
			String ItemUrl_post =createUrl_Post(mcode, mid, strdate, strtime, merId,
                                            orderId, amount, allowNote, authorizeMode,
                                            currency, orderDate, period, periodUnit, productDesc,
                                            productId, productName, txntyp, callBack	);

			//获取Icon URL
			String iconPath = jRealPayRec.optString("icon");
			// icon is inherited and is only replaced when the record supplies a non-blank value.
			if(StringUtils.isNotBlank(iconPath))
				icon = iconPath;

			//拼接HTML
			html.append("<form name='payOrderForm' id=\"payOrderForm\" target='_top' method='post' action='" +paygateway+ "'>");
			html.append("<tr><td>商 户 号</td><td>");
			html.append("<input name='merId' type='text' value='"+merId+"'>");
			html.append("</td><tr><br/>");

			html.append("<tr><td>订 单 号<td>");
			html.append("<input name='orderId' type='text' value='"+orderId+"'>");
			html.append("</td><tr><br/>");

			html.append("<tr><td>金 额<td>");
			html.append("<input name='amout' type='text' value='"+amount+"'>");
			html.append("</td><tr><br/>");

			// The remaining signed fields sit in a hidden div; date and time carry strdate and
			// strtime.
			html.append("<div id='debugInf' style='display:none'>");
			html.append("<input name='mcode' type='hidden' value='"+mcode+"'>");     //服务类型
			html.append("<input name='mid' type='hidden' value='"+mid+"'>");     //流水号
			html.append("交易日期：<input name='date' type='text' value='"+strdate+"'>");   //交易日期
			html.append("交易时间<input name='time' type='text' value='"+strtime+"'>");  //交易时间
			html.append("是否允许评论<input name='allowNote' type='text' value='"+allowNote+"'>");  //备注信息
			html.append("推荐确认方式<input name='authorizeMode' type='text' value='"+authorizeMode+"'>");//验证方式
			html.append("币种<input name='currency' type='text' value='"+currency+"'>");  //交易币种
			html.append("订单日期<input name='orderDate' type='text' value='"+orderDate+"'>");  //订单日期
			html.append("有效期数量<input name='period' type='text' value='"+period+"'>");  //有效期数量
			html.append("有效期单位<input name='periodUnit' type='text' value='"+periodUnit+"'>"); //有效期单位
			html.append("商品描述<input name='productDesc' type='text' value='"+productDesc+"'>");  //商品描述
			html.append("商品编号<input name='productId' type='text' value='"+productId+"'>");   //商品编号
			html.append("商品名称<input name='productName' type='text' value='"+productName+"'>"); //商品名称
			html.append("交易类型<input name='txntyp' type='text' value='"+txntyp+"'>"); //交易类型
			html.append("回调<input name='callBack' type='text' value='"+callBack+"'>");  //回调
			// ItemUrl_post holds the signature returned by createUrl_Post, sent as SIGN.
			html.append("签名<input name='SIGN' type='text' value='"+ItemUrl_post+"'>");
			html.append("</div>");

			html.append("<div align='center' style='width:200px'>");
			// The image input is the form's submit control.
			html = html.append("<input type='image' name='subBtn' style='border:0px;cursor:pointer;'>");
			html.append("</div>");
			html.append("</form>");
		} catch (Exception e) {

			// Any exception, including a SignEncException from signing, is turned into this
			// generic message after the stack trace is printed.
			msg ="支付接口参数有误，请与管理员联系";
			e.printStackTrace();
			return msg;
		}

		return html.toString();

	}


	/**
	 * Returns an empty string only when the signature, order id and amount all check out and
	 * status is SUCCESS; every other outcome returns an ERROR-coded message.
	 */
	@Override
	public String getFromBank(HttpServletRequest request, JSONObject jRealPayRec, String strMs,String signMs) throws Exception {
		String errorMsg	= "";
		try {
			String realPayRecId = jRealPayRec.getString("id");
			RealPayRecord rpr = IsoneModulesEngine.realPayRecordService.get(realPayRecId);

			// Assigns and returns the message in one step when no pay record matches the id.
			if(null==rpr)
				return errorMsg="支付记录不存在，请与管理员联系！";

			//根据rpr 的paymentId 获取相关商家支付接口参数信息
			String paymentId	= jRealPayRec.optString("paymentId");
		    // Unlike getPayHTML, this method does not check whether the parameter map is empty or
		    // missing keys before reading it.
		    ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(paymentId);

            mcode     = (String)hm.get("mcode");
            paygateway        = (String)hm.get("paygateway");
            input_charset     = (String)hm.get("input_charset");
            merId = (String)hm.get("merId");
            allowNote			= (String)hm.get("allowNote");
            currency    = (String)hm.get("currency");
            period = (String)hm.get("period");
			periodUnit  = (String)hm.get("periodUnit");
			callBack		= (String)hm.get("return_url");

            sign = request.getParameter("SIGN");

			if (StringUtils.isBlank(sign)) {
				errorMsg="ERROR10，手机支付签名sign返回为空，请与管理员联系！";
				return errorMsg;
			}


			// Multi-valued parameters are joined with commas, e.g. a values array of "1" and "2"
			// becomes "1,2".
			Map params = new ConcurrentHashMapExt();
			Map requestParams = request.getParameterMap();
			Iterator iter = requestParams.keySet().iterator();
			while(iter.hasNext()) {
				String name = (String)iter.next();
				String[] values = (String[])requestParams.get(name);
				String valueStr = "";
				for (int i=0; i<values.length; i++) {
					valueStr = (i==values.length-1)?valueStr + values[i]:valueStr + values[i] +",";
				}
				params.put(name, valueStr);
			}


            orderId = request.getParameter("orderId");
			// The gateway's amount parameter is named amout, the same spelling used when the form
			// was posted.
			String total_fee		= request.getParameter("amout");                            //总金额
			amount = total_fee;

            orderDate = request.getParameter("orderDate");
			String payDate			= request.getParameter("payDate");
            String tranSerialNo     = request.getParameter("omid");
            String txntyp     = request.getParameter("txnTyp");
            String remark  = request.getParameter("remark");
			String trade_status		= request.getParameter("status");
            mid = request.getParameter("mid");

            // Pairs follow a fixed order; merId comes from configuration, not the request, and an
            // absent request parameter is concatenated as the text null.
            String strparms = "";
            strparms = strparms + "merId="+merId+"&mid="+mid+"&omid="+tranSerialNo +"&txnTyp="+txntyp+
                       "&amout="+amount+"&orderId="+orderId+"&orderDate="+orderDate+"&payDate="+payDate+
                       "&remark="+remark+"&status="+trade_status;

            // Verification covers only the pairs listed above.
            boolean hassign = SignUtil.doCheckSign(strparms,sign);

            if(!hassign)
            {
                errorMsg = "ERROR12，手机支付sign签名失败，请与管理员联系！";
                return errorMsg;
            }

            String expectedOrderId = jRealPayRec.optString("outerId");
            // The returned orderId must equal the record's outerId, which getPayHTML sent as
            // orderId.
            if (StringUtils.isBlank(orderId) || !orderId.equals(expectedOrderId)) {
                errorMsg = "ERROR16，手机支付订单号与支付记录不一致，请与管理员联系！";
                return errorMsg;
            }

            // The expected amount is derived exactly as in getPayHTML, and the comparison is done
            // on the long values from PriceUtil.multiply100 rather than on the text.
            String expectedAmount = PriceUtil.getMoneyValue(jRealPayRec.optLong("needPayMoneyAmount")*100,false);
            if (StringUtils.isBlank(amount) || PriceUtil.multiply100(amount) != PriceUtil.multiply100(expectedAmount)) {
                errorMsg = "ERROR17，手机支付金额与支付记录不一致，请与管理员联系！";
                return errorMsg;
            }

			if (hassign) {
				// A missing status parameter makes trade_status null, so equals throws and the
				// catch returns ERROR15.
				if(trade_status.equals("SUCCESS")){
					String amt = amount;
					// Long division drops any remainder, e.g. a multiply100 result of 1250 gives
					// 12.
					long payMoneyAmount = PriceUtil.multiply100(amt)/100;
					rpr.setBankSN(tranSerialNo);//银行交易流水号
					rpr.setPaidMoneyAmount(new BigDecimal(payMoneyAmount));
					rpr.setPayState("paid");
					rpr.setPaidTime(System.currentTimeMillis());//修改支付时间
					// The record is only persisted on SUCCESS; a failed status leaves it
					// unchanged.
					IsoneModulesEngine.realPayRecordService.updateRealPayRecord(rpr.getId(), rpr);
				}else{
					errorMsg="ERROR13，订单支付失败";
				}
			}else{
				errorMsg="ERROR14，sign匹配验证失败";
			}

        } catch (Exception e) {
           e.printStackTrace();
           errorMsg = "ERROR15，手机支付通知处理失败，请与管理员联系";
        }
        return errorMsg;
    }

	/**
	 * Refunds are not carried out through this gateway and always return null.
	 */
	@Override
	public JSONObject refund(JSONObject jPayRec) throws Exception {
		return null;
	}

	/**
	 * Queries always return null.
	 */
	@Override
	public JSONObject query(JSONObject jPayRec) throws Exception {
		return null;
	}


	/**
	 * Builds the key=value string in a fixed order, with values not URL-encoded, and returns only
	 * the signature from SignUtil.doGenerateSign, not a URL; peroidUnit is emitted under the key
	 * periodUnit.
	 */
	public static String createUrl_Post(String mcode,String mid,String date,String time,String merId,String orderId,
              String amount,String allowNote,String authorizeMode,String currency,String orderDate,String period,
                   String peroidUnit,String productDesc,String productId,String productName,String txntyp,String callBack) throws SignEncException {

		String params = "";//要签名的信息

		params = params
                +"mcode="+mcode+"&mid="+mid+"&date="+date+"&time="+time
                +"&merId="+merId+"&orderId="+orderId+"&amout="+amount+"&allowNote="+allowNote
                +"&authorizeMode="+authorizeMode+"&currency="+currency+"&orderDate="+orderDate
                +"&period="+period+"&periodUnit="+peroidUnit+"&productDesc="+productDesc+"&productId="+productId
                +"&productName="+productName+"&txntyp="+txntyp+"&callBack="+callBack;

        // Prints the unsigned string and, below, the signature to standard output on every call.
        System.out.println("signStr========================" + params);

        String sign = SignUtil.doGenerateSign(params.trim());
        System.out.println("sign===========================" + sign);

        return sign;
	}

    /**
     * The signature covers only the entries placed in params, with optional ones added only when
     * non-blank; sign and sign_type are appended after them, and sign_type is not part of the
     * signed content.
     */
    public static String createUrl_Get(String paygateway,String service,String sign_type,String out_trade_no,
                                       String input_charset,String partner,String key,String show_url,String body,
                                       String total_fee,String payment_type,String seller_email,String subject,
                                       String notify_url,String return_url,String paymethod,String defaultbank) {
        // 请求参数
        Map params = new ConcurrentHashMapExt();

        //将参数加入列表准备生成签名
        params.put("service", service);
        params.put("partner", partner);
        params.put("subject", subject);
        if(StringUtils.isNotBlank(body))
            params.put("body", body);                                           //选填参数
        params.put("out_trade_no", out_trade_no);
        params.put("total_fee", total_fee);

        if(StringUtils.isNotBlank(show_url))
            params.put("show_url", show_url);                                   //选填参数

        params.put("payment_type", payment_type);
        params.put("seller_email", seller_email);

        if(StringUtils.isNotBlank(return_url))                                  //选填参数
            params.put("return_url", return_url);
        if(StringUtils.isNotBlank(notify_url))
            params.put("notify_url", notify_url);                               //选填参数

        params.put("paymethod", paymethod);

        if(StringUtils.isNotBlank(defaultbank))                                 //选填参数
            params.put("defaultbank", defaultbank);

        params.put("_input_charset", input_charset);
        //与安全校验码 按照首字母升序排列，并通过 & 拼接在一起
        String sign = Md5Encrypt.md5(getContent(params, key),input_charset);

        String parameter = "";
        parameter = parameter + paygateway;

        // The query string follows the map's own key order, while the signed content from
        // getContent is sorted, so the two orders can differ.
        List keys = new ArrayList(params.keySet());
        for (int i = 0; i < keys.size(); i++) {
            try {
                // If encoding throws, that pair is left out of the query string but still appears
                // in the signed content.
                parameter = parameter + keys.get(i)+"="+ URLEncoder.encode((String)params.get(keys.get(i)),input_charset)+"&";
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        // The signature and sign_type are appended without URL encoding, after the trailing & of
        // the last pair.
        parameter = parameter + "sign="+sign+"&sign_type="+sign_type;

        return parameter;
    }

    /**
     * Joins the sorted pairs with & and appends privateKey with no separator, e.g. entries b=2 and
     * a=1 with key K give a=1&b=2K.
     */
    public static String getContent(Map params, String privateKey) {

        //将哈希表参数 按照键名 升序排列
        List keys = new ArrayList(params.keySet());
        // Sorting the raw list requires every key to be a String so the keys are mutually
        // comparable.
        Collections.sort(keys);

        //与安全校验码 按照首字母升序排列，并通过 & 拼接在一起
        String prestr = "";
        for (int i = 0; i < keys.size(); i++) {
            String key = (String)keys.get(i);
            String value = (String)params.get(key);
            if (i == keys.size() - 1) {
                prestr = prestr + key + "=" + value;
            } else {
                prestr = prestr + key + "=" + value + "&";
            }
        }

        return prestr+privateKey;
    }

}
