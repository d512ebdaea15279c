/*
 * Builds the hidden-field HTML form that sends an order to an external web payment gateway, and
 * handles the gateway's notification once the buyer has paid. getPayHTML reads the merchant's
 * gateway settings by paymentId, fills the instance fields with order, buyer and amount data,
 * optionally signs them with MD5, and writes them into a form with a styled submit button.
 * getFromBank reads the same settings, checks the MD5 signature of the returned parameters, and on
 * a success code marks the pay record paid, adjusts the order totals, saves the order and may call
 * paySuccess. Both methods write the same instance fields, so those fields hold whatever the
 * latest call on the instance left. A static flag makes every getPayHTML call after the first in
 * the class's lifetime swap the pay record for a freshly numbered copy through resetPayRecId.
 */
package net.taltevan.isone.modules.payment.applyimpl;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.OrderHelper;
import net.taltevan.isone.modules.order.OrderPayRecUtil;
import net.taltevan.isone.modules.order.OrderPriceUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.PayRecKeyGeneratorUtil;
import net.taltevan.isone.modules.order.bean.OrderPayPriceKey;
import net.taltevan.isone.modules.order.bean.OrderPriceKey;
import net.taltevan.isone.modules.payment.PaymentUtil;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.bestpayutil.CryptTool;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class Bestpay extends AbstractPayInterface {

    /**
     * Static, so one value is shared by every instance in the class loader: 0 until the first
     * getPayHTML call gets past the reset check, then 1 for good.
     */
    private static int isInitialize = 0;
    
    // 支付网关
    String paygateway = "https://webpaywg.bestpay.com.cn/payWebDirect.action?";
    // 商户号
    String merchantId = "";
    // 子商户号
    String submerchantId = "";
    // 币种，默认为人民币
    String curType = "RMB";
    // 数据签名加密方式，1=md5
    String encodeType = "0";
    // 页面返回地址
    String merchantUrl = "";
    // 后台通知返回地址
    String backMerchantUrl = "";
    // 附件
    String attach = "";
    // 商品所属服务类型，默认为0001
    String busiCode = "0001";
    // 支付方式，默认为08
    String productId = "08";
    // 消息认证码
    String mac = "0";
    // 安全校验码
    String key = "";
    // 自定义订单号
    String orderSeq = "";
    // 流水号
    String orderSeqTranSeq = "";
    // 订单发送时间
    String orderDate = "";
    // 订单的总支付金额
    String orderAmount = "";
    // 商品的金额
    String productAmount = "";
    // 额外金额
    String attachAmount = "";
    // 手机号码
    String tmnum = "";
    // 用户系统中的标识符
    String customerId = "";
    // 提示给买家的信息
    String productIdEsc = "";
    // 分账信息
    String divdetails = "";
    // 分帐条数
    String pedcnt = "";
    // 客户端IP
    String clientIp = "";
    // 支付的超期时间
    String gmtOverTime = "";
    /**
     * These four fields are posted as GOODPAYTYPE, GOODSCODE, GOODSNAME and GOODSNUM hidden inputs
     * with whatever values they hold.
     */
    String goodPayType = "";
    String goodsCode = "";
    String goodsName = "";
    String goodsNum = "";
    // 支付按钮
    String icon = "images/btn_pay.gif";
    // 支付按钮宽度
    int icon_width = 162;
    // 支付按钮高度
    int icon_height = 36;
    
    /**
     * Returns either the form markup or a plain error message. Both are Strings, so a caller can
     * tell them apart only by content.
     */
    @Override
    public String getPayHTML(JSONObject payRec) throws Exception {
        StringBuffer html = new StringBuffer();
        String msg = "";
        try {
            // A null order is not checked here; it fails at order.optString further down and ends
            // in the generic message in the catch block.
            JSONObject order = IsoneOrderEngine.orderService.getOrder(payRec.optString("orderId"));
            ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService .getParameterByPaymentId(payRec.optString("paymentId"));
            // Every required setting is checked in turn, and the first missing one returns its own
            // message before any HTML is built.
            if (hm.size() <= 0) {
                msg = "支付接口参数没有配置，请与管理员联系";
                return msg;
            }
            // 支付网关
            if (!hm.containsKey("paygateway")) {
                msg = "翼支付参数paygateway没有配置，请与管理员联系！";
                return msg;
            }
            // Settings are cast to String, so a non-String value throws ClassCastException, which
            // the catch block turns into the generic error.
            paygateway = (String) hm.get("paygateway");
            // 商户ID
            if (!hm.containsKey("merchantId")) {
                msg = "翼支付商家Id参数没有配置，请与管理员联系！";
                return msg;
            }
            merchantId = (String) hm.get("merchantId");
            // 数据签名加密方式
            if (!hm.containsKey("encodeType")) {
                msg = "翼支付参数encodeType没有配置，请与管理员联系！";
                return msg;
            }
            encodeType = (String) hm.get("encodeType");
            // The key is required only when encodeType is 1, because it is used only to build the
            // MD5 MAC.
            if ("1".equals(encodeType)) {
                if (!hm.containsKey("key")) {
                    msg = "翼支付参数key没有配置，请与管理员联系！";
                    return msg;
                }
                key = (String) hm.get("key");
            }
            // 支付币种
            if (hm.containsKey("curType")) {
                // A blank or absent curType keeps the field's current value, which starts as RMB.
                if (hm.get("curType") != null && StringUtils.isNotBlank(hm.get("curType").toString())) {
                    curType = (String) hm.get("curType");
                }
            }
            // 银行代码
            if (hm.containsKey("bankId")) {
                // defaultbank keeps its earlier value when bankId is absent or blank, and BANKID
                // is posted only when defaultbank is non-blank.
                if (hm.get("bankId") != null && StringUtils.isNotBlank(hm.get("bankId").toString())) {
                    defaultbank = (String) hm.get("bankId");
                }
            }
            // 页面返回URL
            merchantUrl = "";
            // Both URLs are cleared first, so a value from an earlier call on this instance never
            // stands in for a missing key.
            if (hm.containsKey("merchantUrl")) {
                merchantUrl = (String) hm.get("merchantUrl");
            }
            // 后台通知URL
            backMerchantUrl = "";
            if (hm.containsKey("backMerchantUrl")) {
                backMerchantUrl = (String) hm.get("backMerchantUrl");
            }
            // Only one of the two URLs has to be configured to pass this check.
            if (StringUtils.isBlank(merchantUrl) && StringUtils.isBlank(backMerchantUrl)) {
                msg = "支付完成返回URL参数merchantUrl或backMerchantUrl没有配置，请与管理员联系！";
                return msg;
            }
            // Each URL goes through getHttpUrl with /payment, including one left empty above, and
            // a blank result rejects the request.
            merchantUrl = PaymentUtil.getHttpUrl(merchantUrl, "/payment");
            if (StringUtils.isBlank(merchantUrl)) {
                msg = "参数merchantUrl配置不正确，请与管理员联系！";
                return msg;
            }
            backMerchantUrl = PaymentUtil.getHttpUrl(backMerchantUrl, "/payment");
            if (StringUtils.isBlank(backMerchantUrl)) {
                msg = "参数backMerchantUrl配置不正确，请与管理员联系！";
                return msg;
            }
            // 支付按钮Img图片
            if (!hm.containsKey("icon")) {
                msg = "支付按扭图标url没有配置，请与管理员联系";
                return msg;
            }
            // A non-blank icon on the pay record itself later overrides this configured one.
            icon = (String) hm.get("icon");
            // 支付按扭宽度
            if (hm.containsKey("icon_width")) {
                String strIcon_width = (String) hm.get("icon_width");
                // A parsed value of zero or less keeps the current size, which starts at 162 by
                // 36.
                int icon_widthTmp = Util.parseInt(strIcon_width);
                if (icon_widthTmp > 0) {
                    icon_width = icon_widthTmp;
                }
            }
            // 支付按扭高度
            if (hm.containsKey("icon_height")) {
                String strIcon_height = (String) hm.get("icon_height");
                int icon_heightTmp = Util.parseInt(strIcon_height);
                if (icon_heightTmp > 0) {
                    icon_height = icon_heightTmp;
                }
            }
            // 支付方式
            productId="";
            // productId is cleared first, so without the setting PRODUCTID is posted empty rather
            // than as its initial 08.
            if (hm.containsKey("productId")) {
                productId = (String) hm.get("productId");
            }
            // 商户自定义订单号
            orderSeq = order.optString("aliasCode");
            // 客户端IP
            clientIp = payRec.optString("ip");
            // 非首次调用时重新生成支付单号
            if(isInitialize!=0){
            	// Every call after the first replaces the pay record with a re-keyed copy, so
            	// ORDERREQTRANSEQ differs on each repeat. The first call keeps the incoming
            	// record.
            	String oldPayRecId = payRec.optString("payRecId");
            	payRec = resetPayRecId(order, oldPayRecId, clientIp);
            }
            // The flag is set before the rest of the form is built, so it stays 1 even if a later
            // step throws.
            isInitialize = 1;
            // 流水号
            orderSeqTranSeq = payRec.optString("payRecId");
            // 订单的总支付金额
            orderAmount = payRec.optLong("needPayMoneyAmount")
                    + "";
            // 商品的金额
            productAmount = payRec.optLong("needPayMoneyAmount")
                    + "";
            // 额外金额
            attachAmount = "0";
            // 订单发送时间(YYYYMMDD)
            orderDate = DateUtil.getStringDate(System.currentTimeMillis(), "yyyyMMdd");
            // Without buyer info, tmnum, customerId and productIdEsc keep the values this instance
            // last held.
            JSONObject jBuyerInfo = OrderUtil.getBuyerInfo(order);
            if (jBuyerInfo != null) {
                tmnum = jBuyerInfo.optString("mobilePhone");
                // A null user would throw at buyerUser.optString and end in the generic message.
                JSONObject buyerUser = IsoneModulesEngine.memberService.getUser(jBuyerInfo.optString("userId"), false);
                // customerId falls back from the login id to the buyer's userId.
                customerId = buyerUser.optString("loginId");
                if (StringUtils.isBlank(customerId))
                    customerId = buyerUser.optString("loginId");
                if (StringUtils.isBlank(customerId))
                    customerId = jBuyerInfo.optString("userId");
                // The phone falls back from the buyer info's mobilePhone to the user record's
                // mobilPhone key.
                if (StringUtils.isBlank(tmnum))
                    tmnum = buyerUser.optString("mobilPhone");
                // The buyer's phone number is what gets posted as PRODUCTDESC.
                productIdEsc = tmnum;
            }
            if ("1".equals(encodeType)) {
                // Example: merchant M1, alias A1, amount 1999 and key k give
                // MERCHANTID=M1&ORDERSEQ=A1&ORDERDATE=<yyyyMMdd>&ORDERAMOUNT=1999&CLIENTIP=<ip>&KEY=k.
                // The field order is fixed.
                String signData = "MERCHANTID=" + merchantId + "&ORDERSEQ=" + orderSeq + "&ORDERDATE=" + orderDate + "&ORDERAMOUNT=" + orderAmount + "&CLIENTIP=" + clientIp + "&KEY=" + key;
                // With any other encodeType, MAC is posted with the field's current value, which
                // starts as 0.
                mac = CryptTool.md5Digest(signData);
            }
            // A per-record icon takes precedence over the configured one.
            String iconPath = payRec.optString("icon");
            if (StringUtils.isNotBlank(iconPath)) {
                icon = iconPath;
            }
            // The charset parameter is appended straight onto paygateway, so the configured
            // gateway must end in ? or & (the default ends in ?) for this to form a query string.
            html.append("<form name='payOrderForm' id=\"payOrderForm\" target='_top' method='post' action='" + paygateway + "_input_charset=utf-8'>");
            html.append("<input name='MERCHANTID' type='hidden' value='" + merchantId + "'>");
            html.append("<input name='SUBMERCHANTID' type='hidden' value='" + submerchantId + "'>");
            html.append("<input name='ORDERSEQ' type='hidden' value='" + orderSeq + "'>");
            html.append("<input name='ORDERREQTRANSEQ' type='hidden' value='" + orderSeqTranSeq + "'>");
            html.append("<input name='ORDERDATE' type='hidden' value='" + orderDate + "'>");
            html.append("<input name='ORDERAMOUNT' type='hidden' value='" + orderAmount + "'>");
            html.append("<input name='PRODUCTAMOUNT' type='hidden' value='" + productAmount + "'>");
            html.append("<input name='ATTACHAMOUNT' type='hidden' value='" + attachAmount + "'>");
            html.append("<input name='CURTYPE' type='hidden' value='" + curType + "'>");
            html.append("<input name='ENCODETYPE' type='hidden' value='" + encodeType + "'>");
            html.append("<input name='MERCHANTURL' type='hidden' value='" + merchantUrl + "'>");
            html.append("<input name='BACKMERCHANTURL' type='hidden' value='" + backMerchantUrl + "'>");
            // BANKID is the only optional input; every other field is always emitted, even when
            // empty.
            if (StringUtils.isNotBlank(defaultbank))
                html.append("<input name='BANKID' type='hidden' value='" + defaultbank + "'>");
            html.append("<input name='ATTACH' type='hidden' value='" + attach + "'>");
            html.append("<input name='BUSICODE' type='hidden' value='" + busiCode + "'>");
            html.append("<input name='PRODUCTID' type='hidden' value='" + productId + "'>");
            html.append("<input name='TMNUM' type='hidden' value='" + tmnum + "'>");
            html.append("<input name='CUSTOMERID' type='hidden' value='" + customerId + "'>");
            html.append("<input name='PRODUCTDESC' type='hidden' value='" + productIdEsc + "'>");
            html.append("<input name='MAC' type='hidden' value='" + mac + "'>");
            html.append("<input name='DIVDETAILS' type='hidden' value='" + divdetails + "'>");
            html.append("<input name='PEDCNT' type='hidden' value='" + pedcnt + "'>");
            html.append("<input name='CLIENTIP' type='hidden' value='" + clientIp + "'>");
            html.append("<input name='GMTOVERTIME' type='hidden' value='" + gmtOverTime + "'>");
            html.append("<input name='GOODPAYTYPE' type='hidden' value='" + goodPayType + "'>");
            html.append("<input name='GOODSCODE' type='hidden' value='" + goodsCode + "'>");
            html.append("<input name='GOODSNAME' type='hidden' value='" + goodsName + "'>");

            html.append("<input name='GOODSNUM' type='hidden' value='" + goodsNum + "'>");
            // The icon is loaded relative to the parent of the current page path, with the
            // configured or per-record width and height in pixels.
            html = html.append("<input type='submit' value='' style='border:0px;background:url(../" + icon
                            + "); width:" + icon_width + "px;height:" + icon_height + "px;cursor:pointer;'>");
            html.append("</form>");

        } catch (Exception e) {
            // Any exception, whether a null lookup, a bad cast or a failure in resetPayRecId, ends
            // up as this one generic message.
            msg = "支付接口参数有误，请与管理员联系";
            e.printStackTrace();
            return msg;
        }
        return html.toString();
    }
    
	/**
	 * Returns the still-empty errorMsg on success, on a partial payment, or when the record is
	 * already paid, and a coded error message otherwise.
	 */
	@Override
	public String getFromBank(HttpServletRequest request, JSONObject jPayRec,String strMs,String signMs) throws Exception {
        String errorMsg = "";
        try {
        	// getString throws if orderId or paymentId is missing, which surfaces as ERROR15.
        	String orderId = jPayRec.getString("orderId");
			JSONObject order = IsoneOrderEngine.orderService
					.getOrder(orderId);
			if (order != null) {
				// 根据paymentId，查询商家支付接口的配置信息
				ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService
						.getParameterByPaymentId(jPayRec.getString("paymentId"));
				if (hm.size() > 0) {
                    if (hm.containsKey("paygateway")) {
                        paygateway = (String) hm.get("paygateway");
                        if (hm.containsKey("merchantId")) {
                            merchantId = (String) hm.get("merchantId");
                            // key is cleared and then required here regardless of encodeType,
                            // because the notification is always verified with MD5.
                            key="";
                            if (hm.containsKey("key")) {
                                key = (String) hm.get("key");
                                // The gateway's transaction number must be present before the
                                // signature is looked at.
                                String uptranseq = request.getParameter("UPTRANSEQ");
                                if(!StringUtils.isBlank(uptranseq)){
                                    mac = request.getParameter("SIGN");
                                    if(!StringUtils.isBlank(mac)){
                                    	// These overwrite the same instance fields getPayHTML uses
                                    	// to build its form.
                                    	orderAmount = request.getParameter("ORDERAMOUNT");
                                    	orderSeq = request.getParameter("ORDERSEQ");
                                    	orderDate= request.getParameter("TRANDATE");
                                        String retncode = request.getParameter("RETNCODE");
                                        String retninfo = request.getParameter("RETNINFO");
                                        // Example:
                                        // UPTRANSEQ=U9&MERCHANTID=M1&ORDERID=A1&PAYMENT=1999&RETNCODE=0000&RETNINFO=<info>&PAYDATE=<trandate>&KEY=k.
                                        // A missing request parameter is concatenated as the text
                                        // null.
                                        sign="UPTRANSEQ="+uptranseq+"&MERCHANTID="+merchantId+"&ORDERID="+orderSeq+"&PAYMENT="+orderAmount
                                        +"&RETNCODE="+retncode+"&RETNINFO="+retninfo+"&PAYDATE="+orderDate+"&KEY="+key;
                                        String MAC = CryptTool.md5Digest(sign);
                                        // The comparison ignores case, so an upper- or lower-case
                                        // hex digest from the gateway both match.
                                        if(!mac.equalsIgnoreCase(MAC)){
                                            errorMsg = "ERROR11，翼支付SIGN签名匹配失败，请与管理员联系！";
                                            return errorMsg;
                                        }
                                        // Only the code 0000 counts as paid. A null RETNCODE that
                                        // got past the signature check throws here and becomes
                                        // ERROR15.
                                        if(retncode.equals("0000")){
                                            JSONObject jBuyInfo = OrderUtil.getBuyerInfo(order);
                                            String userId = jBuyInfo.optString("userId");
                                            String tranSerialNo = uptranseq;
                                            String amt = orderAmount;
                                            // The credited amount comes from the gateway's
                                            // ORDERAMOUNT, not from the record's own amount. A
                                            // non-numeric value throws and becomes ERROR15.
                                            long payMoneyAmount = Long.parseLong(amt);
                                            JSONObject jPayInfo = OrderUtil.getPayRecsInfo(order);
                                            // The record is looked up in the stored order by the
                                            // incoming payRecId; if it is missing, newPayRec is
                                            // null and the next line throws.
                                            JSONObject newPayRec = jPayInfo.optJSONObject(jPayRec.optString("payRecId"));
                                            // Returning early on state 1 keeps a repeated
                                            // notification for a paid record from counting the
                                            // amount twice.
                                            if ("1".equals(newPayRec.optString("state"))) {
                                                return errorMsg;
                                            }
                                            OrderPriceUtil.setPriceLongValue(newPayRec, OrderPayPriceKey.payMoneyAmount, payMoneyAmount);
                                            OrderPriceUtil.setPriceLongValue(newPayRec, OrderPayPriceKey.needPayMoneyAmount, 0L);
                                            newPayRec.put("tranSerialNo", tranSerialNo);
                                            newPayRec.put("state", "1");
                                            newPayRec.put("stateName", OrderHelper.getPayRecStateName("1"));
                                            // One detail entry is added per notification, with
                                            // createTime and payTime set to the same timestamp.
                                            JSONObject jPayDetails = new JSONObject();
                                            String curTime = String.valueOf(System.currentTimeMillis());
                                            OrderPriceUtil.setPriceLongValue(jPayDetails, OrderPayPriceKey.payMoneyAmount, payMoneyAmount);
                                            jPayDetails.put("paymentId", newPayRec.optString("paymentId"));
                                            jPayDetails.put("paymentName", newPayRec.optString("paymentName"));
                                            jPayDetails.put("payInterfaceId", newPayRec.optString("payInterfaceId"));
                                            jPayDetails.put("tranSerialNo", tranSerialNo);
                                            jPayDetails.put("state", "1");
                                            jPayDetails.put("stateName", OrderHelper.getPayRecStateName("1"));
                                            jPayDetails.put("createTime", curTime);
                                            jPayDetails.put("payTime", curTime);
                                            OrderUtil.setPayDetails(newPayRec, jPayDetails, userId);
                                            // 更新订单的totalOrderNeedPayPrice totalOrderPayPrice
                                            JSONObject jPriceInfo = OrderUtil.getPriceInfo(order);
                                            long totalOrderNeedPayPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderNeedPayPrice);
                                            long totalOrderPayPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderPayPrice);
                                            // Example: need 5000, paid 1000, incoming 3000 gives
                                            // need 2000 and paid 4000. With an incoming 6000 the
                                            // need would be -1000, so it is clamped to 0.
                                            totalOrderNeedPayPrice = totalOrderNeedPayPrice - payMoneyAmount;
                                            if (totalOrderNeedPayPrice < 0) {
                                                totalOrderNeedPayPrice = 0;
                                            }
                                            totalOrderPayPrice = totalOrderPayPrice + payMoneyAmount;
                                            OrderPriceUtil.setPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderNeedPayPrice, totalOrderNeedPayPrice);
                                            OrderPriceUtil.setPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderPayPrice, totalOrderPayPrice);
                                            // 更新订单支付信息
                                            IsoneOrderEngine.orderService.updateOrder(orderId, order, userId);
                            				// 已付清或可取消支付时修改订单状态
                            				if (totalOrderNeedPayPrice == 0 || PaymentUtil.checkCancelPay(orderId)) {
                            					// Runs only when the order is now fully paid or
                            					// checkCancelPay allows it; a false result from
                            					// paySuccess is reported as a failure.
                            					boolean isOk = paySuccess(request, orderId, userId);
                            					if (isOk) {
                            						return errorMsg;
                            					} else {
                            						errorMsg = "修改订单状态失败，请与管理员查正!";
                            						return errorMsg;
                            					}

                            				}
                            				// A partial payment is still reported as success, with
                            				// the pay record and totals saved but the order state
                            				// unchanged.
                            				return errorMsg;
                                        } else {
                                        	// Any non-0000 code after a valid signature leaves the
                                        	// order untouched.
                                        	errorMsg = "ERROR13，订单支付失败";
                                            return errorMsg;
                                        }
                                    }else{
                                    	errorMsg = "ERROR9，翼支付签名SIGN返回为空，请与管理员联系！";
                                        return errorMsg;
                                    }
                                }else{
                                	errorMsg = "ERROR7，翼支付翼支付网关平台交易流水号UPTRANSEQ返回为空，请与管理员联系！";
                                    return errorMsg;
                                }
                            } else {
                            	errorMsg = "ERROR5，翼支付安全校验码参数key没有配置，请与管理员联系！";
                                return errorMsg;
                            }
                        } else {
                        	errorMsg = "ERROR4，翼支付商家id参数merchantId没有配置，请与管理员联系！";
                            return errorMsg;
                        }
                    } else {
                    	errorMsg = "ERROR3，翼支付参数paygateway没有配置，请与管理员联系！";
                        return errorMsg;
                    }
				} else {
					errorMsg = "ERROR2，支付接口参数没有配置，请与管理员联系";
					return errorMsg;
				}
			} else {
				// The nesting checks order, settings, gateway, merchant, key, transaction number
				// and signature in that order, so only the first missing item is reported.
				errorMsg = "ERROR1，订单不存在，请与管理员联系";
				return errorMsg;
			}
		} catch (Exception e) {
			// Any exception inside the processing, including a failure while saving the order, is
			// reported as ERROR15.
			e.printStackTrace();
			errorMsg = "ERROR15，通知处理失败，请与管理员联系";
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
	
	// 为订单重新生成支付单号，替换旧支付记录并保存订单
	private JSONObject resetPayRecId( JSONObject jOrder, String oldPayRecId,  String clientIp) throws Exception {
		// 生成新的支付单号
		List<String> newPayRecIdList = PayRecKeyGeneratorUtil.getPayRecKeyListForUpdateOrder(jOrder, 1);
		// The pay records are handled as one JSON object keyed by payRecId.
		JSONObject jPayRecs = OrderUtil.getPayRecsInfo(jOrder);
		// Parsing the old record's text builds a separate object, which then gets the new id. If
		// no record exists under oldPayRecId, the parse throws back to getPayHTML.
		JSONObject jOnePayRec = new JSONObject(jPayRecs.optString(oldPayRecId));
		// 删除旧支付
		jPayRecs.remove(oldPayRecId);
		// 处理新支付
		String userId = OrderUtil.getBuyerId(jOrder);
		// Exactly one key was requested above, so index 0 is the only entry.
		String newPayRecId = newPayRecIdList.get(0);
		OrderUtil.setOrderPayRecId(jOnePayRec, newPayRecId);
		jOnePayRec.put("lastModifyUserId", userId);
		jOnePayRec.put("lastModifyTime", String.valueOf(System.currentTimeMillis()));
		jOnePayRec.put("ip", clientIp);
		// The copy is stored under the new id after the old key was removed, so the order keeps
		// one record, not two.
		jPayRecs.put(newPayRecId, jOnePayRec);
		OrderUtil.setPayRecsInfo(jOrder, jPayRecs);
		// The order is saved before the new id is linked to the order in the pay-record index.
		IsoneOrderEngine.orderService.updateOrder(jOrder.optString("id"), jOrder, userId);
		// 新的支付记录id插入到orderPayRec
		OrderPayRecUtil.addOrderPayRecId2OrderId(newPayRecId, OrderUtil.getOrderId(jOrder));
		// getPayHTML uses the returned record for ORDERREQTRANSEQ and the amounts.
		return jOnePayRec;
	}
}
