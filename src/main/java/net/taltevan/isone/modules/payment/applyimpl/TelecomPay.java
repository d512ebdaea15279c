/*
 * Builds an encrypted, signed redirect for paying an order with points, and processes the
 * encrypted reply that reports the outcome. getPayHTML finds the order's pay record with interface
 * id "payi_106" and loads that payment's SPID, key, desKey and paygateway parameters into instance
 * fields. It then decrypts the caller's strParm into nine positional fields, works out how much of
 * the total the points cover, and returns the gateway URL in a result map. getFromBank repeats the
 * parameter lookup for the unpaid record and decrypts the reply; on success it marks the record
 * paid, adds a pending record for any remainder and updates the order totals. Both methods keep
 * configuration and parsed values in instance fields, so an instance carries the state of its last
 * call.
 */
package net.taltevan.isone.modules.payment.applyimpl;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.servlet.http.HttpServletRequest;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.OrderHelper;
import net.taltevan.isone.modules.order.OrderPriceUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderPayPriceKey;
import net.taltevan.isone.modules.order.bean.OrderPriceKey;
import net.taltevan.isone.modules.order.orderrule.OrderStateAutoDealHelper;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.isone.security.Md5Service;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class TelecomPay {
    /**
     * Default SPID, replaced by the configured value in both methods before use. In getFromBank it
     * is then overwritten again by the whole first reply token, which is not split on '='.
     */
    String SPID = "17912";// SP方发放的ID号
    String key = "";    //MD5加密密钥key
    String desKey = "";   //DES加密密钥key

    /**
     * The fields from partnerCode to userLoginType are filled by position from the decrypted
     * strParm in getPayHTML. A token without a value leaves the field holding whatever an earlier
     * call left there. point is also put into every result map, including early error returns,
     * where it still has its previous value (initially empty).
     */
    String partnerCode = "";
    String custid = "";
    String truename = "";
    String point = "";
    String userAccount = "";
    String procustID = "";
    String outerID = "";
    String userLoginId = "";
    String userLoginType = "";
    String Voucher = "";
    String intergral = "";
    /**
     * The fields from sporderId to jfOrderId are set from the decrypted reply in getFromBank.
     * result is the message that getFromBank returns.
     */
    String sporderId = "";
    String payStatus = "";
    String msg = "";
    String jfOrderId = "";
    String result = "";
    /**
     * This default is replaced by the configured paygateway before use. The returned URL is this
     * value followed directly by "strParm=", so the configured value must already end in a query
     * separator.
     */
    String paygateway = "http://jf.ct10000.com/preview2010/CommonPage/PayPWD.aspx?";
    /**
     * 功能描述： 天翼支付
     *
     * @param orderId
     * @param strParm
     * @param selectPaymentId
     * @return
     * @throws Exception
     */
    public ConcurrentHashMapExt getPayHTML(String orderId, String strParm, String selectPaymentId) throws Exception {
        // Every return puts resultValue ("1" success, "0" failure) and result (the gateway URL on
        // success, a message on failure) into the map. Most returns also add intergral, hasFullPay
        // and point.
        ConcurrentHashMapExt model=new ConcurrentHashMapExt();
        StringBuffer html = new StringBuffer();
        String msg = "";
        String paymentId = "";
        String intergralValue = "";//支付使用积分数
        String hasFullPay = "0";//支付积分是否够支付全部
        try {
            // If the order is null, the next line throws, and the catch block returns the generic
            // fault message.
            JSONObject jOrder = IsoneOrderEngine.orderService.getOrder(orderId);
            JSONObject payRecs = jOrder.optJSONObject("payRecs");
            Map payRecsMap = payRecs.getObjectMap();
            Collection payColl = payRecsMap.values();
            Iterator it = payColl.iterator();
            // Takes the paymentId of the first "payi_106" record that the iterator yields. If
            // there is none, paymentId stays "" and the parameter lookup receives an empty id.
            while (it.hasNext()) {
                JSONObject jPayRec = (JSONObject) it.next();
                if (jPayRec.optString("payInterfaceId").equals("payi_106")) {
                    paymentId = jPayRec.optString("paymentId");
                    break;
                }
            }
            ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(paymentId);
            // An empty parameter map means the payment has no configuration, so the method returns
            // failure before any decryption.
            if (hm.size() <= 0) {
                msg = "支付接口参数没有配置，请与管理员联系";
                model.put("resultValue", "0");
                model.put("result", msg);
                model.put("intergral", intergralValue);
                model.put("hasFullPay", hasFullPay);
                model.put("point", point);
                return model;
            }
            // Each required parameter must be present and non-blank. If one is not, the method
            // returns resultValue "0" with a message naming the missing parameter, and parameters
            // after it are not read.
            if(!hm.containsKey("SPID") || !StringUtils.isNotBlank(hm.get("SPID").toString())){
                msg="电信方发放的ID号SPID没有配置，请与管理员联系！";
                model.put("resultValue", "0");
                model.put("result", msg);
                model.put("intergral", intergralValue);
                model.put("hasFullPay", hasFullPay);
                model.put("point", point);
                return model;
            }
            // Configured values go into instance fields rather than locals, so they stay on the
            // instance after this call.
            SPID = (String)hm.get("SPID");
            if(!hm.containsKey("key") || !StringUtils.isNotBlank(hm.get("key").toString())){
                msg="MD5加密解密key没有配置，请与管理员联系！";
                model.put("resultValue", "0");
                model.put("result", msg);
                model.put("intergral", intergralValue);
                model.put("hasFullPay", hasFullPay);
                model.put("point", point);
                return model;
            }
            key = (String)hm.get("key");
            if(!hm.containsKey("desKey") || !StringUtils.isNotBlank(hm.get("desKey").toString())){
                msg="DES加密解密key没有配置，请与管理员联系！";
                model.put("resultValue", "0");
                model.put("result", msg);
                model.put("intergral", intergralValue);
                model.put("point", point);
                return model;
            }
            desKey = (String)hm.get("desKey");
            if(!hm.containsKey("paygateway") || !StringUtils.isNotBlank(hm.get("paygateway").toString())){
                msg="电信积分支付服务类型参数paygateway没有配置，请与管理员联系！";
                model.put("resultValue", "0");
                model.put("result", msg);
                model.put("intergral", intergralValue);
                model.put("hasFullPay", hasFullPay);
                model.put("point", point);
                return model;
            }
            paygateway = (String)hm.get("paygateway");
            // If strParm is blank, nothing is appended. The method then returns resultValue "1"
            // with an empty result string.
            if (StringUtils.isNotBlank(strParm)) {
                // strParm is URL-decoded here and URL-decoded once more inside NewDecryptAsDoNet
                // after decryption, so the caller's value must be URL-encoded on top of the
                // encrypted text.
                strParm = java.net.URLDecoder.decode(strParm, "UTF-8");
                strParm = NewDecryptAsDoNet(strParm, desKey);
                String productName = "";
                // At least nine '&'-separated tokens are needed, because the code reads indexes 0
                // to 8. With fewer, an ArrayIndexOutOfBoundsException lands in the catch block.
                String[] strParms = strParm.split("&");
                if (StringUtils.isNotEmpty(orderId) && jOrder!=null) {

                    JSONObject jBuyInfo = OrderUtil.getBuyerInfo(jOrder);
                    String userId=jBuyInfo.optString("userId");
                    // 获取订单号
                    String aliasCode = jOrder.optString("aliasCode");
                    // 日期
                    String orderTime = "";
                    // The same formatted creation time goes into both the signature string and the
                    // sent message, so both must use this one value.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Date newDate = new Date(jOrder.optLong("createTime"));
                    orderTime = dateFormat.format(newDate);

                    // 获取总价格
                    JSONObject priceInfo = jOrder.optJSONObject("priceInfo");
                    // totalPrice is parsed as a Long further down. A blank or decimal value throws
                    // NumberFormatException, which is caught as a system fault.
                    String totalPrice = priceInfo.optString("totalOrderRealPrice");
                    JSONObject items = (JSONObject) jOrder.getObjectMap().get("items");
                    Map proItemMap = items.getObjectMap();
                    Collection proItemColl = proItemMap.values();
                    Iterator it1 = proItemColl.iterator();
                    while (it1.hasNext()) {
                        JSONObject productItem = (JSONObject) it1.next();
                        productName = productName + productItem.optString("name");
                    }

                    // Each token is read as name=value, and the text after the first '=' is kept,
                    // so "custid=123" gives "123". A value containing another '=' is cut off
                    // there. Because split drops trailing empty strings, "custid=" has length 1
                    // and leaves the field unchanged.
                    if (strParms[0].trim().split("=").length > 1) {
                        partnerCode = strParms[0].trim().split("=")[1];
                    }
                    if (strParms[1].trim().split("=").length > 1) {
                        custid = strParms[1].trim().split("=")[1];
                    }
                    if (strParms[2].trim().split("=").length > 1) {
                        truename = strParms[2].trim().split("=")[1];
                    }
                    if (strParms[3].trim().split("=").length > 1) {
                        point = strParms[3].trim().split("=")[1];
                    }
                    if (strParms[4].trim().split("=").length > 1) {
                        userAccount = strParms[4].trim().split("=")[1];
                    }
                    if (strParms[5].trim().split("=").length > 1) {
                        procustID = strParms[5].trim().split("=")[1];
                    }
                    if (strParms[6].trim().split("=").length > 1) {
                        outerID = strParms[6].trim().split("=")[1];
                    }
                    if (strParms[7].trim().split("=").length > 1) {
                        userLoginId = strParms[7].trim().split("=")[1];
                    }
                    if (strParms[8].trim().split("=").length > 1) {
                        userLoginType = strParms[8].trim().split("=")[1];
                    }


                    // point must be an integer string. If the token was missing, point keeps its
                    // previous value, possibly "", which makes parseLong throw.
                    Long pointLong=Long.parseLong(point);
                    Long totalPriceLong=Long.parseLong(totalPrice);
                    // With point 500 and total 800, intergralValue becomes "500", and hasFullPay
                    // becomes "1" only if no other payment was selected. With point 1000, or
                    // exactly 800, intergralValue becomes the total "800" and hasFullPay stays
                    // "0".
                    if(pointLong<totalPriceLong){
                        intergralValue=point;
                        if(StringUtils.isBlank(selectPaymentId)){
                            hasFullPay="1";//积分不够支付，须切换支付方式
                        }
                    }else{
                        intergralValue=totalPrice;
                    }

                    // The signature input uses the same fields and order as sendMsg below, except
                    // that the MD5 key is appended after GOODSNAME=. The sent message instead
                    // carries an empty GOODSNAME and the signature in upper case.
                    String sign = "SPID=" + SPID + "&SPORDERID=" + aliasCode + "&ORDERCHARGE="
                            + intergralValue + "&REQUESTTIME=" + orderTime + "&CUSTID=" + custid
                            + "&BLANCECHARGE=" + totalPrice + "&GOODSNAME=" + key;
                    sign = Md5EnString(sign);
                    String sendMsg = "SPID=" + SPID + "&SPORDERID=" + aliasCode + "&ORDERCHARGE="
                            + intergralValue + "&REQUESTTIME=" + orderTime + "&CUSTID=" + custid
                            + "&BLANCECHARGE=" + totalPrice + "&GOODSNAME=&SIGN=" + sign.toUpperCase();
                    // The plain (non-URL-encoding) encrypt variant is used here. Its Base64 output
                    // can contain '+', '/' and '=', which is why it is URL-encoded before being
                    // appended to the query.
                    sendMsg = EncryptAsDoNet(sendMsg, desKey);

                    String encodeMsg = java.net.URLEncoder.encode(sendMsg, "UTF-8");

                    html.append(paygateway + "strParm=" + encodeMsg);
                }
            }
        } catch (Exception e) {
            msg = "系统故障，请与管理员联系";
            e.printStackTrace();
            System.out.println(e.getMessage());
            model.put("resultValue", "0");
            model.put("result", msg);
            model.put("intergral", intergralValue);
            model.put("hasFullPay", hasFullPay);
            model.put("point", point);
            return model;
        }
        model.put("resultValue", "1");
        model.put("result", html.toString());
        model.put("intergral", intergralValue);
        model.put("hasFullPay", hasFullPay);
        model.put("point", point);
        return model;
    }

    /**
     * 功能描述： 天翼支付成功后返回参数
     *
     * @param strParm
     * @param orderId
     * @param paymentId
     * @param intergral
     * @return
     * @throws Exception
     */
    public String getFromBank(String strParm, String orderId, String paymentId, String intergral, HttpServletRequest request) throws Exception {
        // curpamentId picks the payment used for a remainder record. tianyiPay is the paymentId of
        // the unpaid "payi_106" record and is used only for the parameter lookup.
        String curpamentId = "";
        String tianyiPay ="";
        JSONObject jPayRecs = null;
        JSONObject jPayRec = null;
        try {
            // When strParm is blank, the method skips everything and returns the result field as
            // left by an earlier call (initially empty).
            if (StringUtils.isNotBlank(strParm)) {
                JSONObject jOrder = IsoneOrderEngine.orderService.getOrder(orderId);
                if(jOrder==null){
                    result = "ERROR1，订单不存在，请与管理员联系";
                    return result;
                }
                jPayRecs = jOrder.optJSONObject("payRecs");
                Map payRecsMap = jPayRecs.getObjectMap();
                Collection payColl = payRecsMap.values();
                Iterator it = payColl.iterator();
                while (it.hasNext()) {
                    JSONObject payRec = (JSONObject) it.next();
                    // Only a "payi_106" record still in state "0" qualifies. Once a success has
                    // set it to "1", a repeated reply finds none and returns the already-paid
                    // message without changing the order.
                    if (payRec.optString("payInterfaceId").equals("payi_106") && payRec.optString("state").equals("0")) {
                        jPayRec = payRec;
                        tianyiPay =  jPayRec.optString("paymentId");
                        break;
                    }
                }
                if(jPayRec==null){
                    result="该订单已使用天翼积分支付完成";
                    return result;
                }
                // A non-blank paymentId argument takes priority. Otherwise the remainder would go
                // to the same payment as the paid record.
                if(paymentId!=null && !paymentId.equals("")){
                    curpamentId = paymentId;
                }else{
                    curpamentId = jPayRec.optString("paymentId");
                }
                // Parameters come from the unpaid record's payment, not from curpamentId, so a
                // different caller-supplied payment does not change the keys used.
                ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(tianyiPay);
                if (hm.size() <= 0) {
                    result="支付接口参数没有配置，请与管理员联系";
                    return result;
                }
                if(!hm.containsKey("SPID") || !StringUtils.isNotBlank(hm.get("SPID").toString())){
                    result="电信方发放的ID号SPID没有配置，请与管理员联系！";
                    return result;
                }
                SPID = (String)hm.get("SPID");
                if(!hm.containsKey("key") || !StringUtils.isNotBlank(hm.get("key").toString())){
                    result="MD5加密解密key没有配置，请与管理员联系！";
                    return result;
                }
                key = (String)hm.get("key");
                if(!hm.containsKey("desKey") || !StringUtils.isNotBlank(hm.get("desKey").toString())){
                    result="DES加密解密key没有配置，请与管理员联系！";
                    return result;
                }
                desKey = (String)hm.get("desKey");
                if(!hm.containsKey("paygateway") || !StringUtils.isNotBlank(hm.get("paygateway").toString())){
                    result="电信积分支付服务类型参数paygateway没有配置，请与管理员联系！";
                    return result;
                }
                paygateway = (String)hm.get("paygateway");
                // Reply tokens are taken whole by position. Fewer than five tokens throws, and the
                // catch block returns the ERROR15 message.
                strParm = java.net.URLDecoder.decode(strParm, "utf-8");
                strParm = NewDecryptAsDoNet(strParm, desKey);
                String[] strParms = strParm.split("&");
                SPID = strParms[0].trim();
                sporderId = strParms[1].trim();
                payStatus = strParms[2].trim();
                msg = strParms[3].trim();
                jfOrderId = strParms[4].trim();
                // The status token is compared as a whole string. An empty status and the codes
                // "0", "01" to "04" each give a failure message, and the order is left untouched.
                if (payStatus.equals("")) {
                    result = "支付异常，请联系管理员。";
                }
                // 订单支付状态验证
                // 订单支付状态：0:参数不正确，01账户余额不足，02订单支付失败，03订单创建失败，04订单状态错误，其他:订单支付成功
                else if (payStatus.equals("0")) {
                    result = "参数不正确，请联系管理员。";
                } else if (payStatus.equals("01")) {
                    result = "账户余额不足。";
                } else if (payStatus.equals("02")) {
                    result = "订单支付失败。";
                } else if (payStatus.equals("03")) {
                    result = "订单创建失败。";
                } else if (payStatus.equals("04")) {
                    result = "订单状态错误。";
                } else if (!sporderId.substring(sporderId.indexOf('=') + 1).equals(jOrder.optString("aliasCode"))) {
                    result = "订单号不匹配，请联系管理员。";
                } else {
                    result = "订单支付成功。";
                    JSONObject jBuyInfo = OrderUtil.getBuyerInfo(jOrder);
                    String userId=jBuyInfo.optString("userId");
                    // The amount credited comes from the intergral request argument, not from the
                    // decrypted reply. It is passed through PriceUtil.multiply100 and then divided
                    // by 100 in long arithmetic.
                    String amt = intergral;
                    JSONObject priceInfo = jOrder.optJSONObject("priceInfo");
                    long needTotalPrice = priceInfo.optLong("totalOrderNeedPayPrice"); //订单需要支付总金额
                    long payMoneyAmount = PriceUtil.multiply100(amt) / 100; //支付金额
                    long needPrice = 0L;  //剩余待支付金额
                    JSONObject jPayInfo = OrderUtil.getPayRecsInfo(jOrder);
                    JSONObject newPayRec = jPayInfo.optJSONObject(jPayRec.optString("payRecId"));//获取该支付记录
                    // With 800 still owed and 500 paid, needPrice is 300 and a pending record is
                    // added below. If the payment covers the whole amount, needPrice stays 0 and
                    // no extra record is created.
                    if (needTotalPrice > payMoneyAmount) { //需要支付金额大于支付金额，存在未完成支付的金额
                        needPrice = needTotalPrice - payMoneyAmount;  //待创建支付方式的支付金额
                    }
                    // The points record is closed as fully settled. It stores the paid amount, a
                    // zero outstanding amount, and the reply's points order id as the serial
                    // number.
                    OrderPriceUtil.setPriceLongValue(newPayRec, OrderPayPriceKey.payMoneyAmount,payMoneyAmount );//设置支付金额
                    OrderPriceUtil.setPriceLongValue(newPayRec, OrderPayPriceKey.needPayMoneyAmount, 0L);//需要支付金额为0
                    newPayRec.put("tranSerialNo", jfOrderId);//交易流水号
                    newPayRec.put("state", "1");
                    newPayRec.put("stateName", OrderHelper.getPayRecStateName("1"));//设置支付状态
                    // 原来的支付方式 处理
                    JSONObject jPayDetails = new JSONObject();
                    String curTime = String.valueOf(System.currentTimeMillis());
                    OrderPriceUtil.setPriceLongValue(jPayDetails, OrderPayPriceKey.payMoneyAmount,payMoneyAmount );
                    jPayDetails.put("paymentId", newPayRec.optString("paymentId"));
                    jPayDetails.put("paymentName", newPayRec.optString("paymentName"));
                    jPayDetails.put("tranSerialNo", jfOrderId);
                    jPayDetails.put("state","1");
                    jPayDetails.put("stateName", OrderHelper.getPayRecStateName("1"));
                    jPayDetails.put("createTime", curTime);
                    jPayDetails.put("payTime", curTime);

                    OrderUtil.setPayDetails(newPayRec, jPayDetails, userId);  //添加支付情况信息

                    // 创建另一种支付方式订单,如果有的话
                    JSONArray jrecs = new JSONArray();
                    // The payment for curpamentId is read every time on this path, but only the
                    // remainder branch uses it.
                    JSONObject jPayment = IsoneModulesEngine.merchantPaymentService.getMerchantPayment(curpamentId);
                    // For a remainder, a new record in state "0" is added whose owed and
                    // outstanding amounts equal needPrice and whose paid amount is zero. The
                    // result message changes to the partial-payment text.
                    if(needPrice>0){//待支付金额大于0
                        result = "订单部分支付成功，余下部分请到商城继续完成支付";
                        String currentTime = String.valueOf(System.currentTimeMillis());//支付时间
                        JSONObject jPayInfo_two = new JSONObject();
                        jPayInfo_two.put("paymentId", curpamentId);  //支付id
                        jPayInfo_two.put("paymentName", jPayment.optString("paymentName"));  //支付名称
                        jPayInfo_two.put("payInterfaceId", jPayment.optString("payInterfaceId"));
                        jPayInfo_two.put("state", "0"); //付款状态
                        jPayInfo_two.put("stateName", OrderHelper.getPayRecStateName("0"));  //订单支付状态名
                        jPayInfo_two.put("lastModifyTime", currentTime);  //订单修改时间
                        jPayInfo_two.put("lastModifyUserId", userId); //最后修改人ID
                        OrderPriceUtil.setPriceLongValue(jPayInfo_two, OrderPayPriceKey.moneyAmount, needPrice); //应支付金额
                        OrderPriceUtil.setPriceLongValue(jPayInfo_two, OrderPayPriceKey.payMoneyAmount, 0L); //支付金额
                        OrderPriceUtil.setPriceLongValue(jPayInfo_two, OrderPayPriceKey.needPayMoneyAmount, needPrice); //需支付金额

                        OrderUtil.addPayRecInfo(jOrder, jPayRecs, jPayInfo_two, OrderUtil.getOrderType(jOrder) ,userId);//添加支付记录
                    }
                    // 计算订单支付情况
                    OrderHelper.redoOrderPayType(jOrder);

                    // 修改订单价格
                    JSONObject jPriceInfo = OrderUtil.getPriceInfo(jOrder);
                    // Order totals move by the paid amount: 800 owed and 500 paid gives 300 owed,
                    // and the paid total rises by 500. The owed total is clamped at zero if
                    // payMoneyAmount exceeds it.
                    long totalOrderNeedPayPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo,
                            OrderPriceKey.totalOrderNeedPayPrice);
                    long totalOrderPayPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderPayPrice);
                    totalOrderNeedPayPrice = totalOrderNeedPayPrice - payMoneyAmount; //未支付金额=未支付金额-支付金额
                    if (totalOrderNeedPayPrice < 0) {
                        totalOrderNeedPayPrice = 0;
                    }
                    totalOrderPayPrice = totalOrderPayPrice + payMoneyAmount;//所有支付金额=所有支付金额+支付金额
                    OrderPriceUtil.setPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderNeedPayPrice, totalOrderNeedPayPrice);
                    OrderPriceUtil.setPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderPayPrice, totalOrderPayPrice);

                    // 判断是否全款支付
                    OrderStateAutoDealHelper.doOrderStateAutoDeal(request, jOrder, userId,"电信天翼积分支付全额支付。");
                    IsoneOrderEngine.orderService.updateOrder(orderId, jOrder,userId);

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println(e.getMessage());
            result = "ERROR15，电信积分支付通知处理失败，请与管理员联系";
            return result;
        }
        return result;
    }

    /**
     * 功能描述：DES加密
     *
     * @param message
     * @param key
     * @return
     * @throws Exception
     */
    public static String EncryptAsDoNet(String message, String key) throws Exception {

        // Pipeline: the message bytes in the platform default charset are Base64-encoded, then
        // DES/CBC-encrypted, then Base64-encoded again.
        byte[] baseMsg = Base64.encodeBase64(message.getBytes());
        Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
        // The UTF-8 key bytes serve as both the DES key and the IV. DESKeySpec needs at least 8
        // bytes, and a CBC IV must be exactly 8, so desKey must encode to exactly 8 bytes or a
        // crypto exception is thrown.
        DESKeySpec desKeySpec = new DESKeySpec(key.getBytes("UTF-8"));
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
        SecretKey secretKey = keyFactory.generateSecret(desKeySpec);
        IvParameterSpec iv = new IvParameterSpec(key.getBytes("UTF-8"));
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, iv);
        byte[] encryptbyte = cipher.doFinal(baseMsg);
        encryptbyte = Base64.encodeBase64(encryptbyte);
        return new String(encryptbyte);

    }

    /**
     * 功能描述： DES解密
     *
     * @param message
     * @param key
     * @return
     * @throws Exception
     */
    public static String DecryptAsDoNet(String message, String key) throws Exception {
        // Undoes EncryptAsDoNet step by step (Base64 decode, DES decrypt, Base64 decode), then
        // URL-decodes the text as GBK.
        byte[] byteSrc = Base64.decodeBase64(message.getBytes());
        Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
        DESKeySpec desKeySpec = new DESKeySpec(key.getBytes("UTF-8"));
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
        SecretKey secretKey = keyFactory.generateSecret(desKeySpec);
        IvParameterSpec iv = new IvParameterSpec(key.getBytes("UTF-8"));
        cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);
        byte[] decryptbyte = cipher.doFinal(byteSrc);
        decryptbyte = Base64.decodeBase64(decryptbyte);
        return java.net.URLDecoder.decode(new String(decryptbyte), "GBK");
    }

    /**
     * 功能描述： DES加密（使用URLEncoder）
     *
     * @param message
     * @param key
     * @return
     * @throws Exception
     */
    public static String NewEncryptAsDoNet(String message, String key) throws Exception {
        // URL-encodes the message as UTF-8 first, then follows the same Base64, DES and Base64
        // steps as EncryptAsDoNet. NewDecryptAsDoNet reverses this.
        message = java.net.URLEncoder.encode(new String(message), "UTF-8");
        byte[] baseMsg = Base64.encodeBase64(message.getBytes());
        Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
        DESKeySpec desKeySpec = new DESKeySpec(key.getBytes("UTF-8"));
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
        SecretKey secretKey = keyFactory.generateSecret(desKeySpec);
        IvParameterSpec iv = new IvParameterSpec(key.getBytes("UTF-8"));
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, iv);
        byte[] encryptbyte = cipher.doFinal(baseMsg);
        encryptbyte = Base64.encodeBase64(encryptbyte);
        return new String(encryptbyte);
    }

    /**
     * 功能描述： DES解密（使用URLDecoder）
     *
     * @param message
     * @param key
     * @return
     * @throws Exception
     */
    public static String NewDecryptAsDoNet(String message, String key) throws Exception {
        // Same steps as DecryptAsDoNet except that the final URL-decode uses UTF-8. As with any
        // URL-decode, a '+' in the decrypted text becomes a space.
        byte[] byteSrc = Base64.decodeBase64(message.getBytes());
        Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
        DESKeySpec desKeySpec = new DESKeySpec(key.getBytes("UTF-8"));
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
        SecretKey secretKey = keyFactory.generateSecret(desKeySpec);
        IvParameterSpec iv = new IvParameterSpec(key.getBytes("UTF-8"));
        cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);
        byte[] decryptbyte = cipher.doFinal(byteSrc);
        decryptbyte = Base64.decodeBase64(decryptbyte);
        return java.net.URLDecoder.decode(new String(decryptbyte), "UTF-8");
    }

    /**
     * 功能描述： MD5加密
     *
     * @param content
     * @return
     * @throws Exception
     */
    public static String Md5EnString(String content) throws Exception {
        // Hashes the UTF-8 bytes of content with MD5 and turns the digest into text with
        // Md5Service.byte2hex. Callers in this class upper-case the result before sending it.
        String mac = "";
        MessageDigest md = MessageDigest.getInstance("MD5");
        md.reset();
        mac = Md5Service.byte2hex(md.digest(content.getBytes("UTF-8")));
        return mac;
    }
}
