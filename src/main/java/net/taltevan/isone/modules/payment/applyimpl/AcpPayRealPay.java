/*
 * Connects the payment module to the UnionPay full-channel gateway: it builds signed payment
 * forms, checks signed bank notifications, submits refunds and queues follow-up status queries.
 * getPayHTML loads merchant parameters into the instance fields through getPaymentParam, signs a
 * request map, returns an auto-posting HTML form and hands the record to query. getFromBank
 * verifies the bank's signed reply and marks the payment record paid through updateOrderHandler.
 * refund checks the stored refund record, sends a signed back-end request built by
 * getRefundReqData, marks the record as in progress and queues a refund-result query. The merchant
 * fields are overwritten on each call and read by later steps, so each call loads them before it
 * signs anything.
 */
package net.taltevan.isone.modules.payment.applyimpl;

import com.unionpay.acp.sdk.SDKConfig;
import com.unionpay.acp.sdk.SDKUtil;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.orderrefund.RefundRecUtil;
import net.taltevan.isone.modules.orderrefund.RefundUtil;
import net.taltevan.isone.modules.orderrefund.tools.RefundOrderUpdateUtil;
import net.taltevan.isone.modules.payment.PaymentLogUtil;
import net.taltevan.isone.modules.payment.PaymentUtil;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.acpsdkutil.AcpUtil;
import net.taltevan.isone.modules.payment.bean.RealPayRecord;
import net.taltevan.isone.modules.payment.tradequerytask.AcpPayQueryTask;
import net.taltevan.isone.modules.payment.tradequerytask.AcpPayRefundQueryTask;
import net.taltevan.isone.modules.payment.tradequerytask.utils.QueryHelper;
import net.taltevan.isone.modules.payment.tradequerytask.utils.RelationIdPrefix;
import net.taltevan.isone.modules.payment.tradequerytask.utils.RelationUtil;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * merId, channelType and the notification URLs are per-merchant values that are reassigned from
 * the configuration on every payment, query or refund call, not only at construction.
 */
public class AcpPayRealPay extends AbstractPayInterface {
	/**
	 * The initial "07" only holds until some call reads a configured channelType; getPaymentParam
	 * keeps the current value when the key is absent instead of resetting it.
	 */
	private String channelType = "07";//渠道类型，07 - pc, 08 - phone
	private String frontUrl;// 前台通知地址
	private String backUrl;// 后台通知地址
	private String merId;// 商户号
	private String refundNotifyUrl;// 退款结果通知服务地址

	/**
	 * 获取支付接口
	 */
	@Override
	public String getPayHTML(JSONObject jRealPayRec) throws Exception {
		// An empty msg means success; any non-blank text is returned to the caller in place of the
		// HTML form.
		String msg = "";	
		StringBuffer html = new StringBuffer();
		//记录日志
		StringBuffer bufferLogs = new StringBuffer("【^-^】全渠道银联支付提交表单开始:\n");
		// The finally block writes the log on every exit, including the early return for bad
		// parameters and the catch path.
		try {
			String paymentId = jRealPayRec.optString("paymentId");// 获取商户信息
			// getPaymentParam sets the instance fields and initialises the SDK configuration, so
			// it must run before the map is built and before SDKConfig is read.
			msg = getPaymentParam(paymentId);// 获取商户信息参数
			if (StringUtils.isNotBlank(msg)) {
				bufferLogs.append("【^-^】" + msg + "\n");// 记录日志
				return msg;
			}
			String payRecId = jRealPayRec.optString("outerId");// 商户订单号
			// The amount is sent unchanged, in fen per the existing comment, so "1250" means 12.50
			// yuan; getFromBank later compares the bank's txnAmt with this same field.
			String txnAmt = jRealPayRec.optString("needPayMoneyAmount");// 交易金额
			//封装报文
			Map<String, String> data = new HashMap<String, String>();
			/*** 银联全渠道系统，产品参数 ***/
			data.put("version", "5.0.0"); // 版本号
			data.put("encoding", "UTF-8"); // 字符集编码 可以使用UTF-8,GBK两种方式
			data.put("signMethod", "01"); // 签名方法
			data.put("txnType", "01"); // 交易类型
			data.put("txnSubType", "01"); // 交易子类
			data.put("bizType", "000201"); // 业务类型
			data.put("channelType", channelType); // 渠道类型，07-PC，08-手机
			/*** 商户接入参数 ***/
			data.put("frontUrl", frontUrl);
			data.put("backUrl", backUrl);
			data.put("accessType", "0"); // 接入类型，商户接入填0
			data.put("merId", merId); // 商户号码
			data.put("orderId", payRecId); // 商户订单号
			// txnTime is generated once and reused for both the request and the stored record,
			// because the query task needs exactly the timestamp that was sent.
			String txnTime = DateUtil.getStringDate(System.currentTimeMillis(),
					"yyyyMMddHHmmss");
			data.put("txnTime", txnTime); // 订单发送时间，格式为YYYYMMDDhhmmss
			data.put("txnAmt", txnAmt); // 交易金额，单位分
			data.put("currencyCode", "156"); // 交易币种（境内商户一般是156 人民币）
			/*** 请求报文数据map签名后的结果 ***/
			Map<String, String> submitFromData = AcpUtil.signData(data, "UTF-8");
			String requestFrontUrl = SDKConfig.getConfig().getFrontRequestUrl();// 获取请求银联的前台地址
			String submitPost= AcpUtil.createHtml(requestFrontUrl, submitFromData);// 生成提交给银联的表单
			html.append(submitPost);
			bufferLogs.append("【^-^】提交的表单数据为："+html.toString()+"\n");
			//将txnTime记录下来，这是因为查询时需要该参数
			jRealPayRec.put("txnTime", txnTime);
			// query catches its own exceptions and reports failure through its JSON result, which
			// is ignored here, so the form is still returned if queuing fails.
			query(jRealPayRec);// 加入支付状态查询队列
		} catch (Exception e) {
			e.printStackTrace();
			msg = "支付接口参数有误，请与管理员联系" + e.getMessage();
			bufferLogs.append("【^-^】" + msg + "\n");// 记录日志
			return msg;
		} finally {
			PaymentLogUtil.addLogByRealPayRec(jRealPayRec, "pay", bufferLogs.toString());// 记录日志
		}
		return html.toString();
	}

	/**
	 * 获取支付接口，商户号等参数
	 * 
	 * @throws Exception
	 */
	private String getPaymentParam(String paymentId) throws Exception {
		// The merchant's configured parameters for this payment interface; an empty map stops the
		// payment before anything is built.
		ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(paymentId);
		if (hm.size() <= 0) {
			return "支付接口参数没有配置，请与管理员联系";
		}
		if (hm.containsKey("merId")) {
			// merId is the only key that is strictly required; the URLs are validated after
			// getHttpUrl processes them, whether or not they were configured.
			merId = (String) hm.get("merId");
		} else {
			return "参数merId没有配置，请与管理员联系！";
		}
		if (hm.containsKey("channelType")) {
			channelType = (String) hm.get("channelType");
		}
		if (hm.containsKey("frontUrl")) {
			frontUrl = (String) hm.get("frontUrl");
		}
		// Each URL is passed through PaymentUtil.getHttpUrl with "/payment", and a blank result
		// rejects the configuration.
		frontUrl=PaymentUtil.getHttpUrl(frontUrl, "/payment");// 前台通知地址
		if (StringUtils.isBlank(frontUrl)) {
			return "参数frontUrl配置不正确，请与管理员联系！";
		}
		if (hm.containsKey("backUrl")) {
			backUrl = (String) hm.get("backUrl");
		}
		backUrl=PaymentUtil.getHttpUrl(backUrl, "/payment");// 后台通知地址
		if (StringUtils.isBlank(backUrl)) {
			return "参数backUrl配置不正确，请与管理员联系！";
		}
		// The refund notification URL is required even for a payment, so a merchant without it
		// cannot produce a payment form.
		if (hm.containsKey("refundNotifyUrl")) {
			refundNotifyUrl = (String) hm.get("refundNotifyUrl");
		}
		refundNotifyUrl=PaymentUtil.getHttpUrl(refundNotifyUrl, "/payment");// 退款结果通知地址
		if (StringUtils.isBlank(refundNotifyUrl)) {
			return "参数refundNotifyUrl配置不正确，请与管理员联系！";
		}
		//初始化参数
		String iniMsg = AcpUtil.initConfig(hm);
		if (StringUtils.isNotBlank(iniMsg)) {
			return iniMsg;
		}
		return "";
	}

	/**
	 * 支付成功后，支付接口返回的处理页面及方式
	 */
	@Override
	public String getFromBank(HttpServletRequest request,
			JSONObject jRealPayRec, String strMs, String signMs)
			throws Exception {
		String errorMsg = "";
		String paymentId = jRealPayRec.optString("paymentId");// 获取商户信息
		// This uses the paymentId overload of initConfig, so the notification path needs only the
		// stored record, not the instance fields.
		errorMsg = AcpUtil.initConfig(paymentId);// 初始化参数
		if (StringUtils.isNotBlank(errorMsg)) {
			return errorMsg;
		}
		String encoding="utf-8";
		try {
			// The record is looked up by its internal id; the bank's orderId is checked against
			// its outerId further down.
			String realPayRecId = jRealPayRec.optString("id");// 获取支付ID
			RealPayRecord rpr = IsoneModulesEngine.realPayRecordService
					.get(realPayRecId);
			if (rpr != null) {
				// 获取应答数据
				Map<String, String> respParam = AcpUtil.getAllRequestParam(request);
				// 复制应答数据，并把值中的空格还原为“+”
				Map<String, String> validData = null;
				// Form decoding turns '+' into a space, which corrupts Base64 values such as the
				// signature, so spaces are turned back into '+' before validation.
				if (null != respParam && !respParam.isEmpty()) {
					Iterator<Map.Entry<String, String>> it = respParam.entrySet()
							.iterator();
					validData = new HashMap<String, String>(respParam.size());
					while (it.hasNext()) {
						Map.Entry<String, String> e = it.next();
						String key = e.getKey();
						String value = e.getValue();
						value = StringUtils.replace(value, " ", "+");
						validData.put(key, value);
					}
				}
				if (!SDKUtil.validate(validData, encoding)) {
					errorMsg = "验证签名结果失败";
				} else {
					String respCode = validData.get("respCode");// 交易应答码
					String orderId = validData.get("orderId");// 商户订单号
					String needPayAmt = jRealPayRec.optString("needPayMoneyAmount");// 应付金额
					// Only response codes "00" and "A6" count as paid; any other code is returned
					// in the error text.
					if (!StringUtils.equals("00", respCode)
							&& !StringUtils.equals("A6", respCode)) {
						errorMsg = "交易未成功，应答码为" + respCode;
					} else if (!StringUtils.equals(orderId, rpr.getOuterId())) {
						errorMsg = "订单号与支付记录不一致";
					} else {
						String transaction_id = validData.get("queryId");
						// compareTo ignores scale, so "100" and "100.00" match; a blank
						// needPayMoneyAmount skips the check, and a missing txnAmt throws and is
						// reported through the catch block.
						BigDecimal bigDecAmt = new BigDecimal(
								validData.get("txnAmt"));
						if (StringUtils.isNotBlank(needPayAmt)
								&& bigDecAmt.compareTo(new BigDecimal(needPayAmt)) != 0) {
							errorMsg = "支付金额与应付金额不一致";
						} else {
							// Returns "" on success, and getFromBank passes that on as its own
							// success value.
							errorMsg = updateOrderHandler(rpr, transaction_id,
									bigDecAmt.longValue());// 对数据库进行写入等，与数据库相关处理由该方法完成
						}
					}
				}
				return errorMsg;
			}
		} catch (Exception e) {
			e.printStackTrace();
			errorMsg = "数据通知处理失败，请与管理员联系" + e.getMessage();
			return errorMsg;
		}
		// Reached only when no record exists for the id; the other paths return inside the try
		// block.
		errorMsg = "支付记录不存在，请与管理员联系！";
		return errorMsg;
	}
	
	/**
	 * 将支付记录加入支付状态查询队列
	 */
	@Override
	public JSONObject query(JSONObject jPayRec) throws Exception {
		try {
			String paymentId = jPayRec.optString("paymentId");// 获取商户信息id
			ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(paymentId);// 获取账户信息
			// Unlike getPaymentParam, a blank channelType falls back to "07" here rather than
			// keeping the previous value.
			merId = (String) hm.get("merId");
			channelType = (String) hm.get("channelType");
			channelType = StringUtils.isBlank(channelType) ? "07" : channelType;
			JSONObject jParam =new JSONObject();
			jParam.put("payInterfaceId", jPayRec.optString("payInterfaceId"));
			jParam.put("payRecId", jPayRec.optString("outerId"));
			jParam.put("merId", merId);
			jParam.put("channelType", channelType);
			jParam.put("orderId", jPayRec.optString("outerId"));
			jParam.put("out_trade_no", jPayRec.optString("outerId"));
			// optString gives "" when getPayHTML has not stored txnTime on this record.
			jParam.put("txnTime", jPayRec.optString("txnTime"));//在支付时写入
			jParam.put("paymentId", paymentId);
			AcpPayQueryTask.addTaskQueue(jParam.toString());
		} catch(Exception e)
		{
			e.printStackTrace();
			// Failures are reported as a JSON result rather than thrown, which is why getPayHTML
			// can ignore them.
			return QueryHelper.getReturnInfo(false,"查询出现异常,请联系管理员.异常信息:"+e.getMessage());
		}
		return QueryHelper.getReturnInfo(true,"加入查询队列成功");
	}

	/**
	 * 向银联发起退款请求，并加入退款结果查询队列
	 */
	@Override
	public JSONObject refund(JSONObject jRefundRec) throws Exception {
		// 记录退款的日志
		StringBuffer bufferLogs = new StringBuffer();
		// Only the successful submission fills jResult; every failure returns its own result
		// early.
		JSONObject jResult = new JSONObject();
		try {
			String realPayRecId = jRefundRec.optString("realPayRecId");// 获取支付ID
			bufferLogs.append("【^-^】全渠道银联退款开始,支付Id为" + realPayRecId + "\n");
			// 判断参数
			if (StringUtils.isBlank(realPayRecId)) {
				bufferLogs.append("【^-^】退款信息参数realPayRecId不存在\n");
				return QueryHelper.getReturnInfo(false,"退款信息缺少参数 realPayRecId ，请与管理员联系！");
			}
			// The order-side pay record id is mapped to the internal id that realPayRecordService
			// uses.
			String realPayRecInnerId = IsoneOrderEngine.orderService.getOrderIdByOrderPayRecId(realPayRecId);// 获取支付列表联系字段
			if (StringUtils.isBlank(realPayRecInnerId)) {
				bufferLogs.append("【^-^】找不到对应的支付记录ID\n");
				return QueryHelper.getReturnInfo(false,"找不到 realPayRecId:" + realPayRecId + "对应的支付记录，请与管理员联系！");
			}
			RealPayRecord rpr = IsoneModulesEngine.realPayRecordService.get(realPayRecInnerId);
			if (rpr == null) {
				bufferLogs.append("【^-^】支付记录不存在\n");
				return QueryHelper.getReturnInfo(false,"找不到支付记录ID是:" + realPayRecInnerId + "对应的支付记录，请与管理员联系！");
			}
			// optLong gives 0 when money is missing, so an absent amount is rejected as
			// non-positive.
			long refundMoney = jRefundRec.optLong("money");// 获取退款金额
			if (refundMoney <= 0) {
				bufferLogs.append("【^-^】退款金额不能小于或等于零\n");
				return QueryHelper.getReturnInfo(false,"退款金额不能小于或等于零！");
			}
			String refundRecId = jRefundRec.optString("id");// 退款记录
			String refundDocId = RefundRecUtil.getRefundDocIdByRefundRecId(refundRecId);// 退款单
			bufferLogs.append("【^-^】退款记录refundRecId为" + refundRecId + "\n");
			bufferLogs.append("【^-^】退款单refundDocId为" + refundDocId + "\n");
			JSONObject jRefundDoc = IsoneModulesEngine.refundService.getRefund(refundDocId);//获取退款单信息
			if (jRefundDoc == null) {
				bufferLogs.append("【^-^】退款单不存在\n");
				return QueryHelper.getReturnInfo(false,"退款失败,找不到退款单ID是:" + refundDocId + "的退款单");
			}
			JSONArray jRefundInfo = RefundUtil.getRefundInfo(jRefundDoc);//获取退款信息
			// jRefundRec now points at the stored record inside the refund document, so the state
			// checks, the updates and the finally log all use that object, which can be null.
			jRefundRec = RefundUtil.getRefundRecById(jRefundInfo, refundRecId);//根据id获取对应的退款记录
			if (jRefundRec == null) {
				bufferLogs.append("【^-^】退款记录不存在\n");
				return QueryHelper.getReturnInfo(false,"退款记录不存在，id为" + refundRecId);
			}
			String state = jRefundRec.optString("state");// 获取退款状态
			// States "1" (refunded) and "2" (in progress) return success without contacting the
			// bank, which prevents a duplicate submission.
			if (StringUtils.equals("1", state)) {
				bufferLogs.append("【^-^】已退款成功过\n");
				return QueryHelper.getReturnInfo(true,"已退款成功，不需要再次发起退款请求");
			}
			if (StringUtils.equals("2", state)) {
				bufferLogs.append("【^-^】退款处理中\n");
				return QueryHelper.getReturnInfo(true,"退款处理中，不需要再次发起退款请求");
			}
			//以下是银联退款代码
			String tranSerialNo = rpr.getBankSN();//获取银联的交易流水号
			String paymentId = rpr.getPaymentId();// 获取商户信息id
			ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(paymentId);// 获取商户信息
			merId = (String) hm.get("merId");
			refundNotifyUrl=PaymentUtil.getHttpUrl((String)hm.get("refundNotifyUrl"), "/payment");// 退款结果通知地址
			if (StringUtils.isBlank(refundNotifyUrl)) {
				return QueryHelper.getReturnInfo(false,"参数refundNotifyUrl配置不正确，请与管理员联系！");
			}
			// merId, refundNotifyUrl and channelType must be assigned before getRefundReqData,
			// which reads them from the fields.
			channelType = (String) hm.get("channelType");
			channelType = StringUtils.isBlank(channelType) ? "07" : channelType;
			String errorMsg = AcpUtil.initConfig(hm);// 初始化参数
			if (StringUtils.isNotBlank(errorMsg)) {
				return QueryHelper.getReturnInfo(false,errorMsg);
			}
			String encoding="utf-8";
			Map<String, String> data = getRefundReqData(tranSerialNo, String.valueOf(refundMoney),encoding);
			String url = SDKConfig.getConfig().getBackRequestUrl();// 后台请求地址
			bufferLogs.append("【^-^】退款请求提交报文为:"+data.toString()+"\n");
			// 发送请求并获取返回值
			Map<String, String> resultMap = AcpUtil.submitUrl(data, url,encoding);
			bufferLogs.append("【^-^】退款请求返回报文为:"+resultMap.toString()+"\n");
			String respCode=resultMap.get("respCode");// 交易应答码
			// "00" and the accepted-for-processing codes "03", "04" and "05" all continue; the
			// final outcome arrives through the queued refund query.
			if (StringUtils.equals("00", respCode)//00：成功
					|| StringUtils.equals("03", respCode)//03: 交易已受理，请稍后查询交易结果
					|| StringUtils.equals("04", respCode)//04：交易已受理，请稍后查询交易结果
					|| StringUtils.equals("05", respCode)){// 05：交易已受理，请稍后查询交易结果
				//请求返回信息没有问题后，检查验签结果
				String signState=resultMap.get("state");
				// "0" in the result's state entry is treated as a passed signature check; anything
				// else fails the refund.
				if(StringUtils.equals("0", signState)){
					//说明请求退款成功了
					jRefundRec.put("refundOrderTime", System.currentTimeMillis());// 退款提交申请时间
					jRefundRec.put("state", "2");// 退款中状态
					if (jRefundInfo.length() == 0) {
						jRefundInfo.put(jRefundRec);
					}
					jRefundDoc.put("refundInfo", jRefundInfo);
					// The document state is recalculated before the document is persisted.
					RefundOrderUpdateUtil.setRefundState(jRefundDoc, "u_sys");//修改订单状态
					IsoneModulesEngine.refundService.updateRefundOrder(jRefundDoc.optString("id"), jRefundDoc, "u_sys");//更新退款单信息
					String refundNo = resultMap.get("orderId");// 退款申请退款单号
					// The bank-side refund orderId generated in getRefundReqData is linked to the
					// refund record under the relAcpPay prefix.
					RelationUtil.saveRefundRecIdRelation(RelationIdPrefix.relAcpPay.name(), refundNo, refundRecId);// 保存关联信息
					bufferLogs.append("【^-^】退款提交申请成功!\n");
					// The queued query uses the txnTime and orderId echoed by the bank, not values
					// kept from the request map.
					String txnTime = resultMap.get("txnTime");//获取返回值的退款交易时间
					JSONObject jParam =new JSONObject();
					jParam.put("payInterfaceId", rpr.getPayInterfaceId());
					jParam.put("payRecId", rpr.getOuterId());
					jParam.put("merId", merId);
					jParam.put("refundNo", refundNo);
					jParam.put("txnTime", txnTime);
					jParam.put("refundRecId", refundRecId);
					jParam.put("paymentId", paymentId);
					AcpPayRefundQueryTask.addTaskQueue(jParam.toString());
					jResult.put("success", true);
					jResult.put("msg", "退款成功");
				}
				else{
					bufferLogs.append("【^-^】验证签名失败!\n");
					return QueryHelper.getReturnInfo(false,"验证签名失败！");
				}
			}else{
				bufferLogs.append("【^-^】退款请求失败!原因为:"+resultMap.get("respMsg")+"\n");
				return QueryHelper.getReturnInfo(false,"退款请求失败！");
			}
		} catch (Exception e) {
			String error="请求退款异常,原因为："+e.getMessage();
			bufferLogs.append(error + "\n");
			e.printStackTrace();
			return QueryHelper.getReturnInfo(false,error);
		} finally {
			//记录日志
			try {
				bufferLogs.append("^_^：系统处理数据结束\n");
				PaymentLogUtil.addLogByRefundRec(jRefundRec, "refund", bufferLogs.toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return jResult;
	}
	
	/**
	 * 组装请求数据报文
	 * @param origQryId 原交易流水号 
	 * @param refundMoney 退款金额
	 * @param encoding 编码格式
	 * @return 签名后的请求报文
	 * @throws Exception
	 */
	private Map<String, String> getRefundReqData(String origQryId,String refundMoney,String encoding)throws Exception
	{
		Map<String, String> data = new HashMap<String, String>();
		/*** 银联全渠道系统,产品参数 ***/
		data.put("version", "5.0.0"); // 版本号
		data.put("encoding", "UTF-8"); // 字符集编码 可以使用UTF-8,GBK两种方式
		data.put("signMethod", "01"); // 签名方法 目前只支持01：RSA方式证书加密
		// Type "04" with subtype "00" marks this as a refund, where payment uses "01"/"01".
		data.put("txnType", "04"); // 交易类型
		data.put("txnSubType", "00"); // 交易子类
		data.put("bizType", "000201"); // 业务类型  000201：B2C网关支付，手机wap支付
		data.put("channelType", channelType); // 渠道类型，这个字段区分B2C网关支付和手机wap支付；07：PC,平板  08：手机
		/*** 商户接入参数 ***/
		data.put("backUrl", refundNotifyUrl); // 后台通知地址
		data.put("accessType", "0"); // 接入类型，商户接入固定填0
		data.put("merId", merId); // 商户号码
		data.put("origQryId", origQryId); // 原消费的queryId（原交易流水号）
		String dateTime=DateUtil.getStringDate(System.currentTimeMillis(),"yyyyMMddHHmmss");//通过当前的毫秒数来生成日期格式
		// The 14-digit timestamp plus 4 random digits gives an 18-digit refund number; two refunds
		// in the same second collide only if the random digits match, 1 in 10000.
		String refundNo=dateTime+RandomStringUtils.randomNumeric(4);
		data.put("orderId", refundNo); // 商户订单号
		// The same dateTime is used here as in the orderId prefix, so the two stay consistent.
		data.put("txnTime", dateTime); // 订单发送时间，格式为YYYYMMDDHHmmss
		data.put("txnAmt", refundMoney); // 交易金额，单位分
		data.put("currencyCode", "156"); // 交易币种（境内商户一般是156 人民币）
		/*** 签名数据 ***/
		data = AcpUtil.signData(data,encoding);
		return data;
	}
	
	/**
	 * 更新支付状态
	 * 
	 * @param rpr
	 *            支付记录实例
	 * @param transaction_id
	 *            支付接口交易流水号
	 * @param total_fee
	 *            支付金额
	 */
	public String updateOrderHandler(RealPayRecord rpr, String transaction_id,
			long total_fee) throws Exception {
		// queryId from the notification is stored as the bank serial number, which refund later
		// sends as origQryId.
		rpr.setBankSN(transaction_id);
		rpr.setPaidMoneyAmount(new BigDecimal(total_fee));
		rpr.setPayState("paid");
		rpr.setPaidTime(System.currentTimeMillis());
		// Exceptions from the update propagate to getFromBank's catch block; otherwise "" is
		// returned as success.
		IsoneModulesEngine.realPayRecordService.updateRealPayRecord(
				rpr.getId(), rpr);
		return "";
	}
	
	
}
