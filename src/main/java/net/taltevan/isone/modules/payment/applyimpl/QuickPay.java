/*
 * Builds the HTML form, with an image submit button, that posts an order payment to an external
 * payment gateway, and handles the gateway's return call that confirms the payment. getPayHTML and
 * getFromBank both load the payment's configuration map and run checkParamter first, which copies
 * the gateway URL, charset, merchant account, key and optional settings into instance fields. The
 * signature code then reads those fields, so that call must come before any signing. Each
 * signature is the uppercase hex MD5 of a parameter string that appendParam builds in a fixed
 * order, ending with the key. Failures come back as returned message strings rather than thrown
 * exceptions.
 */
package net.taltevan.isone.modules.payment.applyimpl;

import java.net.URLEncoder;
import java.sql.Timestamp;

import javax.servlet.http.HttpServletRequest;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.OrderHelper;
import net.taltevan.isone.modules.order.OrderPriceUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderPayPriceKey;
import net.taltevan.isone.modules.order.bean.OrderPriceKey;
import net.taltevan.isone.modules.payment.PaymentUtil;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.MD5Util;
import net.taltevan.isone.modules.price.PriceUtil;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * Payment interface for this gateway; the fields below hold request values that each call
 * overwrites, so a value set by one call stays on the instance until a later call replaces it.
 */
public class QuickPay extends AbstractPayInterface {

	/**
	 * Value of the returned payResult parameter that getFromBank treats as a completed payment;
	 * any other number gives the payment-failed message.
	 */
	public static final int PAY_STATUS_SUCCESS = 10;
	

    /**
     * 支付网关地址
     */
	String payActionUrl = "https://www.99bill.com/gateway/recvMerchantInfoAction.htm";
    /**
     * 字符集
     */
	String inputCharset = "2"; // 1代表UTF-8; 2代表GBK; 3代表GB2312
    /**
     * 接收支付结果的页面地址
     */
	String pageUrl = "";
    /**
     * 服务器接受支付结果的后台地址
     */
	String bgUrl = "";
    /**
     * 网关版本
     */
	String version = "v2.0";
    /**
     * 语言
     */
	String language = "1";
    /**
     * 签名类型
     */
	String signType = "1";
    /**
     * 商户代码
     */
	String merchantAcctId = "";
    /**
     * 全额标志
     */
	String fullAmountFlag = "";
    /**
     * 支付人姓名
     */
	String payerName = "";
    /**
     * 支付人联系方式类型
     */
	String payerContactType = "";
    /**
     * 支付人联系方式
     */
	String payerContact = "";
    /**
     * 商户订单号
     */
	String orderId = "";
    /**
     * 订单总金额
     */
	String orderAmount = "";
    /**
     * 商户提交时间 格式：yyyyMMddHHmmss
     */
	String orderTime = "";
    /**
     * 商品名称
     */
	String productName = "";
    /**
     * 商品数量
     */
	String productNum = "";
    /**
     * 商品代码
     */
	String productId = "";
    /**
     * 商品描述
     */
	String productDesc = "";
    /**
     * 扩展字段1
     */
	String ext1 = "";
    /**
     * 扩展字段2
     */
	String ext2 = "";
    /**
     * 支付方式，默认为00
     */
	String payType = "00";
    /**
     * 银行代码
     */
	String bankId = "";
    /**
     * 同一订单禁止重复提交标志
     */
	String redoFlag = "";
    /**
     * 合作伙伴的账户号
     */
	String pid = "";
    /**
     * 签名字符串
     */
	String signMsg = "";
    /**
     * 网关密匙
     */
	String key = "";

    /**
     * 支付按钮图标地址
     */
    String icon = "images/btn_pay.gif";
    /**
     * 图标宽度
     */
    int icon_width = 162;
    /**
     * 图标高度
     */
    int icon_height = 36;

    /**
     * Returns either the complete form HTML or, if any check fails, a short message for the user
     * in place of the HTML.
     */
    @Override
    public String getPayHTML(JSONObject payRec) throws Exception {
        StringBuffer html=new StringBuffer();
        String msg="";
        try{
            //获取配置信息
            ConcurrentHashMapExt hm= IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(payRec.optString("paymentId"));
            // An empty configuration map ends the call here with a message, so no form is
            // produced.
            if(hm.size()<=0){
                msg="支付接口参数没有配置，请与管理员联系";
                return msg;
            }
            if(hm.containsKey("pageUrl")) pageUrl=(String)hm.get("pageUrl");
            if(hm.containsKey("bgUrl")) bgUrl=(String)hm.get("bgUrl");
            // Either URL alone passes this check; the one not configured keeps its current field
            // value, starting empty, and is then caught by the blank tests after
            // PaymentUtil.getHttpUrl.
            if(!hm.containsKey("pageUrl") && !hm.containsKey("bgUrl")){
                msg="接受支付结果的返回Url没有配置，请与管理员联系";
                return msg;
            }
            pageUrl= PaymentUtil.getHttpUrl(pageUrl,"/payment");
            if(StringUtils.isBlank(pageUrl)){
                msg="参数pageUrl配置不正确，请与管理员联系！";
                return msg;
            }
            bgUrl= PaymentUtil.getHttpUrl(bgUrl,"/payment");
            if(StringUtils.isBlank(bgUrl)){
                msg="参数bgUrl配置不正确，请与管理员联系！";
                return msg;
            }
            if(!hm.containsKey("icon")){
                msg="支付按钮图标url没有配置，请与管理员联系";
                return msg;
            }
            icon=(String)hm.get("icon");
            // Loads actionUrl, charset, merchant account, key and the optional fields into the
            // instance; a non-blank result is an error message and is returned as is, before any
            // signing.
            String ms=checkParamter(hm);
            if(StringUtils.isNotBlank(ms)) return ms;
            String strIcon_width,strIcon_height;
            if(hm.containsKey("icon_width")){
                strIcon_width=(String)hm.get("icon_width");
                // A configured width such as "200" replaces the default; a value parsed to zero or
                // less leaves the current width, initially 162.
                int icon_widthTmp=Util.parseInt(strIcon_width);
                if(icon_widthTmp>0) icon_width=icon_widthTmp;
            }
            if(hm.containsKey("icon_height")){
                strIcon_height=(String)hm.get("icon_height");
                int icon_heightTmp=Util.parseInt(strIcon_height);
                if(icon_heightTmp>0) icon_height=icon_heightTmp;
            }
            if(hm.containsKey("fullAmountFlag")){
                fullAmountFlag=(String)hm.get("fullAmountFlag");
            }
            // ext2 carries the pay record id to the gateway, and the gateway echoes it back in
            // ext2, which the return signature covers.
            JSONObject order=IsoneOrderEngine.orderService.getOrder(payRec.optString("orderId"));
            //参数值
            ext2=payRec.optString("payRecId");
            orderId=payRec.optString("orderId");
            payerName=order.optString("realName");
            // The amount is passed on exactly as stored on the pay record, with no conversion.
            orderAmount=payRec.optString("needPayMoneyAmount");
            // The order's createTime in epoch milliseconds is formatted as the 14-digit
            // yyyyMMddHHmmss string the gateway expects.
            orderTime= DateUtil.getStringDate(new Timestamp(order.optLong("createTime")),"yyyyMMddHHmmss");
            //签名拼串
            String signMsgVal="";
            signMsgVal=appendParam(signMsgVal,"inputCharset",inputCharset);//字符集 1代表UTF-8; 2代表GBK; 3代表gb2312
            signMsgVal=appendParam(signMsgVal,"bgUrl",bgUrl);//服务器接受支付结果的后台地址
            signMsgVal=appendParam(signMsgVal,"pageUrl",pageUrl);//接收支付结果的页面地址
            signMsgVal=appendParam(signMsgVal,"version",version);//网关版本
            signMsgVal=appendParam(signMsgVal,"language",language);//语言种类
            signMsgVal=appendParam(signMsgVal,"signType",signType);//签名类型
            signMsgVal=appendParam(signMsgVal,"merchantAcctId",merchantAcctId);//商户账号
            signMsgVal=appendParam(signMsgVal,"payerName", URLEncoder.encode(payerName));//支付人姓名
            signMsgVal=appendParam(signMsgVal,"payerContactType",payerContactType);//支付人联系类型
            signMsgVal=appendParam(signMsgVal,"payerContact",payerContact);//支付人联系方式
            signMsgVal=appendParam(signMsgVal,"orderId",orderId);//商户订单号
            signMsgVal=appendParam(signMsgVal,"orderAmount",orderAmount);//订单金额
            signMsgVal=appendParam(signMsgVal,"payType",payType);//支付方式
            signMsgVal=appendParam(signMsgVal,"fullAmountFlag",fullAmountFlag);//全额标志
            signMsgVal=appendParam(signMsgVal,"orderTime",orderTime);//商户订单提交时间，格式：yyyyMMddHHmmss
            signMsgVal=appendParam(signMsgVal,"productName",URLEncoder.encode(productName));//商品名称
            signMsgVal=appendParam(signMsgVal,"productNum",productNum);//商品数量
            signMsgVal=appendParam(signMsgVal,"productId",productId);//商品编号
            signMsgVal=appendParam(signMsgVal,"productDesc",URLEncoder.encode(productDesc));//商品描述
            signMsgVal=appendParam(signMsgVal,"ext1",URLEncoder.encode(ext1));//扩展字段1
            signMsgVal=appendParam(signMsgVal,"ext2",URLEncoder.encode(ext2));//扩展字段2
            signMsgVal=appendParam(signMsgVal,"key", key);//网关密匙
            //签名
            String character ="gbk";
            if("1".equals(inputCharset)){
                character ="utf-8";
            }
            else if("2".equals(inputCharset)){
                character ="gbk";
            }
            else if("3".equals(inputCharset)){
                character ="gb2312";
            }
            // The MD5 digest is hex-encoded and uppercased; getFromBank later compares signatures
            // case-insensitively.
            signMsg= MD5Util.md5Hex(signMsgVal.getBytes(character)).toUpperCase();
            //支付表单
            html.append("<form id='payOrderForm' name='payOrderForm' target='_blank' method='post' action='"+payActionUrl+"'>");
            html.append("<input type='hidden' name='inputCharset' value='"+inputCharset+"'>");//字符集 1代表UTF-8; 2代表GBK; 3代表gb2312
            html.append("<input type='hidden' name='bgUrl' value='"+bgUrl+"'>");//服务器接受支付结果的后台地址
            html.append("<input type='hidden' name='pageUrl' value='"+pageUrl+"'>");//接收支付结果的页面地址
            html.append("<input type='hidden' name='version' value='"+version+"'>");//网关版本
            html.append("<input type='hidden' name='language' value='"+language+"'>");//语言种类
            html.append("<input type='hidden' name='signType' value='"+signType+"'>");//签名类型
            html.append("<input type='hidden' name='merchantAcctId' value='"+merchantAcctId+"'>");//商户账号
            html.append("<input type='hidden' name='orderId' value='"+orderId+"'>");//商户订单号
            html.append("<input type='hidden' name='orderAmount' value='"+orderAmount+"'>");//订单金额
            html.append("<input type='hidden' name='orderTime' value='"+orderTime+"'>");//商户订单提交时间，格式：yyyyMMddHHmmss
            html.append("<input type='hidden' name='ext2' value='"+ext2+"'>");//扩展字段2
            html.append("<input type='hidden' name='payType' value='"+payType+"'>");
            html.append("<input type='hidden' name='signMsg' value='"+signMsg+"'>");//签名字符串
            // Optional fields are added only when non-empty, so an empty value is absent both here
            // and from the signed string; redoFlag, bankId and pid are posted but never part of
            // the signature.
            if(StringUtils.isNotBlank(redoFlag))
                html.append("<input type='hidden' name='redoFlag' value='"+redoFlag+"'>");//同一订单禁止重复提交标志
            if(StringUtils.isNotEmpty(productName))
                html.append("<input type='hidden' name='productName' value='"+productName+"'>");//商品名称
            if(StringUtils.isNotEmpty(productNum))
                html.append("<input type='hidden' name='productNum' value='"+productNum+"'>");//商品数量
            if(StringUtils.isNotEmpty(productId))
                html.append("<input type='hidden' name='productId' value='"+productId+"'>");//商品编号
            if(StringUtils.isNotEmpty(productDesc))
                html.append("<input type='hidden' name='productDesc' value='"+productDesc+"'>");//商品描述
            if(StringUtils.isNotEmpty(payerName))
                html.append("<input type='hidden' name='payerName' value='"+StringEscapeUtils.escapeHtml(payerName).replace("'", "&#39;")+"'>");//支付人姓名
            if(StringUtils.isNotEmpty(payerContactType))
                html.append("<input type='hidden' name='payerContactType' value='"+payerContactType+"'>");//支付人联系类型
            if(StringUtils.isNotEmpty(payerContact))
                html.append("<input type='hidden' name='payerContact' value='"+payerContact+"'>");//支付人联系方式
            if(StringUtils.isNotEmpty(bankId))
                html.append("<input type='hidden' name='bankId' value='"+bankId+"'>");//银行代码
            if(StringUtils.isNotEmpty(ext1))
                html.append("<input type='hidden' name='ext1' value='"+ext1+"'>");//扩展字段1
            if(StringUtils.isNotEmpty(pid))
                html.append("<input type='hidden' name='pid' value='"+pid+"'>");//合作伙伴的账户号
            if(StringUtils.isNotBlank(fullAmountFlag))
                html.append("<input type='hidden' name='fullAmountFlag' value='"+fullAmountFlag+"'>");//全额标志
            // The submit button has no text and shows the configured icon as its background, at
            // the configured or default size.
            html.append("<input type='submit' value='' style='border:0px;background:url(../"+icon+");width:"+icon_width+"px;height:"+icon_height+"px;cursor:hand;'>");
            html.append("</form>");

        }
        catch(Exception e){
            e.printStackTrace();
            msg="参数有误，请与管理员联系";
            return msg;
        }

        return html.toString();
    }


    /**
     * Verifies the gateway's return request against the given pay record and, on success, records
     * the payment on the order; returns an empty string on success and a message otherwise.
     */
    @Override
    public String getFromBank(HttpServletRequest request,JSONObject payRec,String strMs,String signMs) throws Exception {
        String errorMsg="";
        try{
            // getString throws if the pay record has no orderId, and the catch below turns that
            // into the generic failure message.
            String strorderId=payRec.getString("orderId");
            JSONObject order=IsoneOrderEngine.orderService.getOrder(strorderId);
            if(order !=null ){
                //获取配置信息
                ConcurrentHashMapExt hm= IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(payRec.optString("paymentId"));
                if(hm.size()<=0){
                    errorMsg="支付接口参数没有配置，请与管理员联系";
                    return errorMsg;
                }
                // Reloads this payment's configuration so that key and inputCharset used for
                // verification match the settings used when the form was signed.
                String  ms=checkParamter(hm);
                if(StringUtils.isNotBlank(ms)) return ms;
                //返回处理
                String merchantAcctId = request.getParameter("merchantAcctId").trim();//商户号
                String version =request.getParameter("version").trim();//版本号
                String language = request.getParameter("language").trim();//语言种类
                String signType = request.getParameter("signType").trim(); //签名类型
                String payType = request.getParameter("payType").trim(); //支付方式
                request.getParameter("bankId").trim();//银行代码
                String orderId = request.getParameter("orderId").trim();//商户订单号
                String orderTime = request.getParameter("orderTime").trim();//商户订单提交时间
                String orderAmount = request.getParameter("orderAmount").trim();//商户订单金额
                String dealId = request.getParameter("dealId").trim();//快钱交易号
                request.getParameter("bankDealId").trim();//银行交易号
                request.getParameter("dealTime").trim();//快钱交易时间
                String payAmount = request.getParameter("payAmount").trim();//实际支付金额
                request.getParameter("fee").trim();
                String ext1 = request.getParameter("ext1").trim();//扩展字段1
                String ext2 = request.getParameter("ext2").trim();//扩展字段2
                String payResult = request.getParameter("payResult").trim();//支付结果
                request.getParameter("errCode").trim();//错误代码
                String signMsg = request.getParameter("signMsg").trim(); //签名字符串
                String cardNumber=request.getParameter("cardNumber").trim();//卡号
                String cardPwd=request.getParameter("cardPwd").trim();//卡密码
                String billOrderTime = request.getParameter("billOrderTime").trim();
                //签名
                String merchantSignMsgVal = "";
                merchantSignMsgVal = appendParam(merchantSignMsgVal, "merchantAcctId",merchantAcctId);
                merchantSignMsgVal = appendParam(merchantSignMsgVal, "version",version);
                merchantSignMsgVal = appendParam(merchantSignMsgVal, "language",language);
                merchantSignMsgVal = appendParam(merchantSignMsgVal, "payType",payType);
                merchantSignMsgVal = appendParam(merchantSignMsgVal, "cardNumber",cardNumber);
                merchantSignMsgVal = appendParam(merchantSignMsgVal, "cardPwd",cardPwd);
                merchantSignMsgVal = appendParam(merchantSignMsgVal, "orderId",orderId);
                merchantSignMsgVal = appendParam(merchantSignMsgVal, "orderAmount",orderAmount);
                merchantSignMsgVal = appendParam(merchantSignMsgVal, "dealId",dealId);
                merchantSignMsgVal = appendParam(merchantSignMsgVal, "orderTime",orderTime);
                merchantSignMsgVal = appendParam(merchantSignMsgVal, "ext1",ext1);
                merchantSignMsgVal = appendParam(merchantSignMsgVal, "ext2",ext2);
                merchantSignMsgVal = appendParam(merchantSignMsgVal, "payAmount",payAmount);
                merchantSignMsgVal = appendParam(merchantSignMsgVal, "billOrderTime",billOrderTime);
                merchantSignMsgVal = appendParam(merchantSignMsgVal, "payResult",payResult);
                merchantSignMsgVal = appendParam(merchantSignMsgVal, "signType",signType);
                merchantSignMsgVal = appendParam(merchantSignMsgVal, "key", key);

                String character ="gbk";
                if("1".equals(inputCharset)){
                    character ="utf-8";
                }
                else if("2".equals(inputCharset)){
                    character ="gbk";
                }
                else if("3".equals(inputCharset)){
                    character ="gb2312";
                }
                // Both sides are uppercased before comparing, so a lowercase hex signature from
                // the gateway still matches.
                String merchantSignMsg= MD5Util.md5Hex(merchantSignMsgVal.getBytes(character)).toUpperCase();
                //判断签名数据是否合法
                if(!signMsg.toUpperCase().equals(merchantSignMsg.toUpperCase())){
                    errorMsg="证书验证失败，请与管理员联系";
                    return errorMsg;
                }
                //返回的订单号必须与支付记录对应的订单一致
                if(!strorderId.equals(orderId)){
                    errorMsg="订单号不一致，请与管理员联系";
                    return errorMsg;
                }
                //支付结果为10表示支付成功
                if(Integer.parseInt(payResult)==PAY_STATUS_SUCCESS){

                    JSONObject jBuyInfo=OrderUtil.getBuyerInfo(order);
                    String userId=jBuyInfo.optString("userId");
                    String tranSerialNo=dealId;
                    // The gateway's paid amount, not the requested amount, is what gets recorded,
                    // converted by PriceUtil.multiply100 into the long price form that
                    // OrderPriceUtil stores.
                    long payMoneyAmount= PriceUtil.multiply100(payAmount);
                    JSONObject jPayInfo=OrderUtil.getPayRecsInfo(order);
                    // The pay record is looked up in the order by payRecId, marked state "1",
                    // given dealId as its serial number and left with nothing still to pay.
                    JSONObject newPayRec=jPayInfo.optJSONObject(payRec.optString("payRecId"));
                    OrderPriceUtil.setPriceLongValue(newPayRec,OrderPayPriceKey.payMoneyAmount,payMoneyAmount);
                    OrderPriceUtil.setPriceLongValue(newPayRec,OrderPayPriceKey.needPayMoneyAmount,0L);
                    newPayRec.put("tranSerialNo",tranSerialNo);
                    newPayRec.put("state", "1");
                    newPayRec.put("stateName", OrderHelper.getPayRecStateName("1"));
                    // A payment detail entry with the same amount, serial and state is attached to
                    // the pay record for the buyer, with createTime and payTime both set to the
                    // current time in milliseconds as a string.
                    JSONObject jPayDetails=new JSONObject();
                    jPayDetails.put("paymentId",payRec.optString("paymentId"));
                    jPayDetails.put("paymentName",payRec.optString("paymentName"));
                    jPayDetails.put("payInterfaceId",newPayRec.optString("payInterfaceId"));
                    OrderPriceUtil.setPriceLongValue(jPayDetails,OrderPayPriceKey.payMoneyAmount,payMoneyAmount);
                    jPayDetails.put("tranSerialNo",tranSerialNo);
                    jPayDetails.put("state", "1");
                    jPayDetails.put("stateName",OrderHelper.getPayRecStateName("1"));
                    String curTime = String.valueOf(System.currentTimeMillis());
                    jPayDetails.put("createTime",curTime);
                    jPayDetails.put("payTime",curTime);
                    OrderUtil.setPayDetails(newPayRec,jPayDetails,userId);
                    JSONObject jNewOrder= IsoneOrderEngine.orderService.getOrder(orderId);
                    // Order totals move by the paid amount; for example, need 5000 and paid 6000
                    // gives need -1000, clamped to 0, while the paid total rises by the full 6000.
                    JSONObject jPriceInfo =OrderUtil.getPriceInfo(order);
                    long totalOrderNeedPayPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderNeedPayPrice);
                    long totalOrderPayPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderPayPrice);
                    totalOrderNeedPayPrice -= payMoneyAmount;
                    if (totalOrderNeedPayPrice < 0)
                        totalOrderNeedPayPrice = 0;
                    totalOrderPayPrice += payMoneyAmount;
                    OrderPriceUtil.setPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderNeedPayPrice, totalOrderNeedPayPrice);
                    OrderPriceUtil.setPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderPayPrice, totalOrderPayPrice);
                    // The changed order is saved before paySuccess runs, and only a true result
                    // yields the empty success string.
                    IsoneOrderEngine.orderService.updateOrder(orderId, order, userId);
                    boolean isOk=paySuccess(request,orderId,userId);
                    if(isOk) return errorMsg;
                    else{
                        errorMsg="修改订单状态失败，请与管理员查正!";
                        return errorMsg;
                    }

                }
                else {
                    errorMsg="支付失败，请与管理员联系";
                    return  errorMsg;
                }

            }
            else{
                errorMsg="订单不存在，请与管理员联系";
                return errorMsg;
            }
        }
        catch(Exception e){
            errorMsg="返回处理失败，请与管理员联系";
            e.printStackTrace();
            return errorMsg;
        }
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
     * Builds a "name=value" string joined by "&", skipping empty values; "" plus a=1 gives "a=1",
     * adding b="" leaves "a=1", and adding c=2 gives "a=1&c=2".
     */
    public  String appendParam(String returnStr,String paramId,String paramValue) {
		if(!returnStr.equals("")){
                if(null!=paramValue && !paramValue.equals("")){
                    returnStr += "&" + paramId + "=" + paramValue;
                }
		}else{
			if(!paramValue.equals("")){
			returnStr = paramId + "=" + paramValue;
			}
		}
		return returnStr;
	}

    /**
     * Copies gateway settings from the configuration map into the instance fields; optional keys
     * that are absent keep their current values, and an empty string is returned when all required
     * settings are present.
     */
    private String checkParamter(ConcurrentHashMapExt hm) throws Exception {
        String erroeMsg="";
        // A missing actionUrl returns at once, before any other setting is copied.
        if(hm.containsKey("actionUrl")){
            payActionUrl=(String)hm.get("actionUrl");
        }else{
            erroeMsg="支付网关没有配置，请与管理员联系！";
            return erroeMsg;
        }
        if(hm.containsKey("inputCharset")) inputCharset=(String)hm.get("inputCharset");
        if(hm.containsKey("version")) version=(String)hm.get("version");
        if(hm.containsKey("language")) language=(String)hm.get("language");
        if(hm.containsKey("signType")) signType=(String)hm.get("signType");
        if(hm.containsKey("merchantAcctId")){
            merchantAcctId=(String)hm.get("merchantAcctId");
        }
        else{
            // A missing merchant account does not return here; its message is returned only if the
            // key check below passes, because a missing key returns its own message instead.
            erroeMsg="商户号没有配置，请与管理员联系";
        }
        if(hm.containsKey("ext1")) ext1=(String)hm.get("ext1");
        if(hm.containsKey("payType")) payType=(String)hm.get("payType");
        if(hm.containsKey("bankId")) bankId=(String)hm.get("bankId");
        if(hm.containsKey("redoFlag")) redoFlag=(String)hm.get("redoFlag");
        // The key is the last required setting and is appended at the end of every signed string.
        if(hm.containsKey("key")) key=(String)hm.get("key");
        else{
            erroeMsg="网关密匙没有配置，请与管理员联系";
            return erroeMsg;
        }
        return erroeMsg;
    }

}
