/*
 * Polls a payment platform for the outcome of one payment record and applies a paid result to
 * either a real pay record or an order. addTaskQueue checks a JSON parameter string, fills in
 * realPayRecInnerId, and submits a new task instance to the jobs runner at a time QueryHelper
 * derives from how many queries were already made for that record. exec skips records already
 * settled, signs an XML query, posts it, verifies and parses the signed reply with
 * getReturnDataInfo, and passes the fields to updateOrderState. The status that method returns
 * decides whether exec calls addTaskQueue again, and each run's log buffer is written in a finally
 * block.
 */
package net.taltevan.isone.modules.payment.tradequerytask;

import com.crbank.netpay.query.XmlSignSecurity;

import java.io.StringReader;
import java.math.BigDecimal;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.commons.HttpUtil;
import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.jobs.ITask;
import net.taltevan.isone.modules.jobs.IsoneJobsEngine;
import net.taltevan.isone.modules.order.OrderHelper;
import net.taltevan.isone.modules.order.OrderPriceUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderPayPriceKey;
import net.taltevan.isone.modules.order.bean.OrderPriceKey;
import net.taltevan.isone.modules.order.bean.OrderState;
import net.taltevan.isone.modules.payment.PaymentLogUtil;
import net.taltevan.isone.modules.payment.PaymentUtil;
import net.taltevan.isone.modules.payment.RealPayRecordUtil;
import net.taltevan.isone.modules.payment.applyimpl.HuaRunEPay;
import net.taltevan.isone.modules.payment.bean.RealPayRecord;
import net.taltevan.isone.modules.payment.tradequerytask.utils.QueryHelper;
import net.taltevan.isone.modules.price.PriceUtil;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.json.JSONObject;

/**
 * Instances carry only the JSON parameter string; all per-run state lives in locals of exec, and
 * one new instance is scheduled for each query attempt.
 */
public class HuaRunEPayQueryTask implements ITask {

	/**
	 * JSON text holding payInterfaceId, payRecId, realPayRecInnerId and the merchant, order, key
	 * and URL fields read in exec; privateKeyPwd is among them, which is why exec strips it from
	 * the logged copy.
	 */
	private String params;
	
	@Override
	public void init(String params) throws Exception {
		
		this.params = params;
	}

	@Override
	public String getParams() throws Exception {
		
		return this.params;
	}
	
	/**
	 * Returns without scheduling when params is blank or lacks payInterfaceId or payRecId. The
	 * count is read before it is bumped, so each scheduled attempt adds one; when getExecTime
	 * gives -1 nothing is submitted and the count is left unchanged.
	 */
	public static void addTaskQueue(String params) throws Exception {
		
		if (StringUtils.isBlank(params)) {
			
			return;
		}
		
		JSONObject jParams = new JSONObject(params);
		String payInterfaceId = jParams.optString("payInterfaceId");
		String payRecId = jParams.optString("payRecId");
		if (StringUtils.isBlank(payInterfaceId) || StringUtils.isBlank(payRecId)) {
			
			return;
		}
		
		// The inner id is derived once and written back into params, so this task and every later
		// requeue from exec carry it and keep using the same count key.
		String realPayRecInnerId = jParams.optString("realPayRecInnerId");
		if (StringUtils.isBlank(realPayRecInnerId)) {
			
			realPayRecInnerId = QueryHelper.getInnerId(payRecId);
			
			jParams.put("realPayRecInnerId", realPayRecInnerId);
			
			params = jParams.toString();
		}
		
		int times = QueryHelper.getQueryTimes(payInterfaceId, realPayRecInnerId);
		
		long when = QueryHelper.getExecTime(times);
		
		if (when != -1) {
			
			HuaRunEPayQueryTask task = new HuaRunEPayQueryTask();
			
			task.init(params);
			
			// Submission happens before the count is bumped; if submit throws, the count stays as
			// it was.
			IsoneJobsEngine.taskRunner.submit(task, when);
			
			QueryHelper.updateQueryTimes(payInterfaceId, realPayRecInnerId, 1);
		}
	}
	
	/**
	 * Exceptions from parsing, order lookups, signing or posting are not caught here; they
	 * propagate to the caller after the finally block has written the log.
	 */
	@Override
	public void exec() throws Exception {
		
		if (StringUtils.isBlank(this.params)) {
			
			return;
		}
		
		// -6:表示支付平台查无此订单
		// -4:表示程序运行异常
		// -3:表示修改订单状态失败
		// -1:表示未找到对应的支付记录
		StringBuffer bufferLogs = new StringBuffer();
		String outerId = null;
		
		try {
			
			JSONObject jParam = new JSONObject(this.params);
			
			// 判断是否为实际支付记录查询 
			
			outerId = jParam.optString("payRecId");
			
			// Two kinds of payRecId are handled: a real pay record is skipped once its state is
			// "paid"; any other id is resolved to an order and skipped when the process state is
			// p111 or the pay state is p201. The p111 return appends nothing, yet the finally
			// block still writes the buffer.
			if (RealPayRecordUtil.isRealPayRec(outerId)) {
				
				String realPayRecId = IsoneOrderEngine.orderService.getOrderIdByOrderPayRecId(outerId);
				
				RealPayRecord rpr = IsoneModulesEngine.realPayRecordService.get(realPayRecId);
				if (rpr != null && "paid".equals(rpr.getPayState())) {
					//订单已经付款成功 推出
					bufferLogs.append(outerId).append(",支付记录已支付成功，不需要再查询\n");
					return;
				}
			} else {
				//判断订单是否存在该支付记录 或 订单是否已经处理 若是则退出 无须进行下面查询等一系列事宜
				String realPayRecId = IsoneOrderEngine.orderService.getOrderIdByOrderPayRecId(outerId);
				JSONObject jOrder = IsoneOrderEngine.orderService.getOrder(realPayRecId);
				JSONObject jStates = OrderUtil.getStates(jOrder);
				
				OrderState processState = OrderUtil.getProcessStateValue(jStates);
				OrderState payState = OrderUtil.getPayStateValue(jStates);
				
				if (StringUtils.equals("p111", processState.name())) {
					return;
				}
				
				if (StringUtils.equals("p201", payState.name()) ) {
					bufferLogs.append(outerId).append(",支付记录已支付成功，不需要再查询\n");
					return;
				}
			}
			
			// 提交华润订单支付 查询
			long currTime = System.currentTimeMillis();
			
			// 私钥密码不写入日志
			JSONObject jLogParam = new JSONObject(this.params);
			jLogParam.remove("privateKeyPwd");
			
			bufferLogs.append("【^_^】" + DateUtil.getLongDate(currTime)).append(" 华润E付支付查询开始\n");
			bufferLogs.append("【^_^】所需参数为:").append(jLogParam.toString() + "\n");
			
			String orderId = jParam.optString("payRecId");
			String merCode = jParam.optString("merCode");//注册商户号
			String remark1 = jParam.optString("remark1");//备注信息 选填
			String transType = "01";//交易类型
			String orderType = "03";//订单类型 是支付请求查询
			String messageId = Util.getUUID();//报文ID
			String orderNo = jParam.optString("orderNo");//银行E支付订单号
			String orderDate = jParam.optString("orderDate");//订单时间
			String privateKeyPath = jParam.optString("privateKeyPath");//私钥路径
			String privateKeyPwd = jParam.optString("privateKeyPwd");//私钥密码
			String publicKeyPath = jParam.optString("publicKeyPath");//公钥路径
			String queryUrl = jParam.optString("queryUrl");
			
			// The request mirrors the shape getReturnDataInfo reads from the reply: a root, a
			// Message with a fresh UUID id, and one inner element with the record id, platform
			// order number, order date, merchant code and the fixed type codes.
			StringBuilder srcData = new StringBuilder();
			srcData.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>");	
			srcData.append("<CRBank>");
			srcData.append("<Message id=\"").append(messageId).append("\">");
			srcData.append("<SPQEpq id=\"SPQEpq\">");
			srcData.append("<orderId>").append(orderId).append("</orderId>");
			srcData.append("<orderNo>").append(orderNo).append("</orderNo>");
			srcData.append("<date>").append(orderDate).append("</date>");
			srcData.append("<merCode>").append(merCode).append("</merCode>");
			srcData.append("<transType>").append(transType).append("</transType>");
			srcData.append("<orderType>").append(orderType).append("</orderType>");
			srcData.append("<remark1>").append("").append("</remark1>");
			srcData.append("</SPQEpq>");
			srcData.append("</Message>");
			srcData.append("</CRBank>");
			
			//对交易进行签名
			XmlSignSecurity xmlSign = new XmlSignSecurity();  
			// netPaySign receives the whole XML plus the PKCS12 key path, its password and the
			// public key path; the same key material is reused below to verify the reply.
			String signDataSec = xmlSign.netPaySign(srcData.toString(), "utf-8", "PKCS12", privateKeyPath, privateKeyPwd, publicKeyPath);
			
			bufferLogs.append("【^_^】请求的报文数据为：").append(signDataSec + "\n");
			
			String result = HttpUtil.soapPost(queryUrl, signDataSec);
			// A blank reply, a failed verification and an unparseable reply all requeue through
			// addTaskQueue, so each counts as one more attempt toward the QueryHelper limit.
			if (StringUtils.isBlank(result)) {
				
				bufferLogs.append("【^_^】返回的报文数据为空\n");
				
				addTaskQueue(jParam.toString());
				
				System.out.println("1-------------查询返回结果为空");
				
				return;
			}
			
			bufferLogs.append("【^_^】返回数据报文为:").append(result + "\n");
			
			// 对返回的数据进行验签签名
			boolean isOk = xmlSign.netPayValidate(result, "utf-8", "PKCS12", privateKeyPath, privateKeyPwd, publicKeyPath);
			if (!isOk) {
				
				bufferLogs.append("【^_^】返回数据验签不通过\n");
				
				addTaskQueue(jParam.toString());
				
				System.out.println("2-------------返回数据验签不通过");
				
				return;
			}
			
			// 对返回的数据进行解析
			JSONObject jResult = getReturnDataInfo(result);
			if (jResult == null) {
				
				bufferLogs.append("【^_^】返回查询结果为空\n");
				
				addTaskQueue(jParam.toString());
				
				System.out.println("3-------------分析查询结果数据异常");
				
				return;
			}
			
			// 返回查询结果
			bufferLogs.append("【^_^】返回查询结果为:").append(jResult.toString() + "\n");
			
			// 根据交易状态进行业务处理
			JSONObject jStatus = updateOrderState(jResult);
			bufferLogs.append("【^_^】处理结果为:").append(jStatus.toString() + "\n");
			
			// Status routing: "0" (updated or nothing to do), "-5" (transState 99) and "-6"
			// (transState 60) end polling; "-7" (transState 50 or 80), "-3", "-4", "-1" and any
			// other value fall through to another addTaskQueue.
			String status = jStatus.optString("status");
			if (StringUtils.equals("0", status)) {
				
				// 操作结果：修改订单状态成功 这时系统做完一切操作
				return;
			}
			
			if (StringUtils.equals("-5", status) || StringUtils.equals("-6", status)) {
				
				// 操作结果：说明订单操作失败 或 查无此订单结果记 此刻查询结束 不进行之后的查询
				return;
			}
			
			//操作结果：没有进行任何更改 或者 订单还在处理中 
			//操作结果：任何其它未知原因 上述说明情况下 均继续进行查询
			addTaskQueue(jParam.toString());

		} finally {
			try {
				bufferLogs.append("【^_^】：系统处理数据结束\n");
	
				// outerId stays null only when the params JSON failed to parse before it was read;
				// optString returns "" for a missing payRecId, which also goes to the system log.
				if (StringUtils.isBlank(outerId)) {
					IsoneModulesEngine.logService.log(null, "u_sys", "LogAction_payments_payQueryLog",
							bufferLogs.toString());
				} else {
					PaymentLogUtil.addLogByRealPayRecId(outerId, "payQuery", bufferLogs.toString());
				}
			} catch (Exception e) {
				// Logging failures are printed and swallowed so they never replace the return or
				// the exception coming from the try block.
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Turns a parsed reply into a {status, msg} object built by setResultInfo. Only transState 90
	 * changes stored data; any exception inside becomes status "-4", so exec requeues rather than
	 * failing.
	 */
	private JSONObject updateOrderState(JSONObject jResult) throws Exception {
		
		String transState = jResult.optString("transState");//交易状态
		/*
		 90:交易成功
		 80:交易不明，需再次查询确认
		 99:交易失败
		 50:代表交易处理中，需异步通知返回结果
		 60:支付平台查无此订单
		 */
		
		try {
			
			String payRecId = jResult.optString("payRecId");//订单ID
			
			if (StringUtils.equals(transState, "90")) {
				
				// 支付成功 根据支付记录是否是实际的支付记录发出请求
				
				//要考虑已经支付成功的情况
				// 判断是否为实际支付记录查询 
				if (RealPayRecordUtil.isRealPayRec(payRecId)) {
					
					String realPayRecId = IsoneOrderEngine.orderService.getOrderIdByOrderPayRecId(payRecId);
					
					RealPayRecord rpr = IsoneModulesEngine.realPayRecordService.get(realPayRecId);
				
					if (rpr == null) {
						
						return setResultInfo("-1", "找不到支付记录ID是" + payRecId + "的支付记录,查询失败");
					}
					
					if ("paid".equals(rpr.getPayState())) {
						
						return setResultInfo("0", "支付记录" + payRecId + "已支付,不需要再查询");
					}
					
					// Rebinds the record to the interface this task was queued for, read back from
					// its own params through QueryHelper.
					RealPayRecordUtil.resetInterface(rpr, QueryHelper.getPayInterfaceId(this.getParams()));
					
					String amount = jResult.optString("amount");// 交易金额，单位为元
					
                    String bankTime = jResult.optString("bankTime");// 银行完成时间
                    
                    String bankSerialNo = jResult.optString("bankSerialNo");// 银行交易流水号
					
					long LAmount = PriceUtil.multiply100(amount);
					
					// A null stored amount counts as zero; for example a record holding 500 with
					// LAmount 1234 ends up holding 1734.
					BigDecimal paidAmount = rpr.getPaidMoneyAmount() == null ? BigDecimal.ZERO : rpr.getPaidMoneyAmount();
					BigDecimal paidMoneyAmount = paidAmount.add(new BigDecimal(LAmount));
					
					// bankTime must follow the yyyyMMddHHmmss pattern, the same one used for the
					// order path below.
					long transferTimeL = DateUtil.getDateTimeFormatByString(bankTime, "yyyyMMddHHmmss").getTime();
					
					rpr.setBankSN(bankSerialNo);//银行交易流水号
					rpr.setPaidMoneyAmount(paidMoneyAmount); // 实际支付相关
					rpr.setPayState("paid");
					rpr.setPaidTime(transferTimeL);
					
					IsoneModulesEngine.realPayRecordService.updateRealPayRecord(rpr.getId(), rpr);
					
					return setResultInfo("0", "查询修改支付记录成功,支付记录ID是:" + payRecId + "\n");
				}
				
				//订单ID
				String orderId = IsoneOrderEngine.orderService.getOrderIdByOrderPayRecId(payRecId);
				
				JSONObject jOrder = IsoneOrderEngine.orderService.getOrder(orderId);
				
				OrderState orderPayState = OrderUtil.getPayStateValue(OrderUtil.getStates(jOrder));
				if (OrderState.p201.equals(orderPayState)) {
					
					return setResultInfo("0", "订单已支付成功,不需要再查询");
				}
				
				JSONObject jPayRecs = OrderUtil.getPayRecsInfo(jOrder);
				JSONObject oldPayRec = jPayRecs.optJSONObject(payRecId);
				
				// State "1" on the order's pay record means it was already credited; then the
				// order is only moved to paid through paySuccess when nothing remains to pay or
				// checkCancelPay holds, and "0" is returned otherwise, so the amount is never
				// added twice.
				String payState = oldPayRec.optString("state");
				if ("1".equals(payState)) {
					
					long needPayPrice = OrderPriceUtil.getPriceLongValue(OrderUtil.getPriceInfo(jOrder), OrderPriceKey.totalOrderNeedPayPrice);
					if ((needPayPrice == 0 || PaymentUtil.checkCancelPay(orderId))
							&& !new HuaRunEPay().paySuccess(null, orderId, "u_0")) {
						
						return setResultInfo("-3", "修改订单状态失败，请与管理员联系！");
					}
					
					return setResultInfo("0", "支付记录:" + payRecId + "已支付成功,不需要再查询");
				}
				
				String amount = jResult.optString("amount");// 交易金额，单位为元
				String bankSerialNo = jResult.optString("bankSerialNo");// 交易流水号
				String bankTime = jResult.optString("bankTime");
				String bankDate = jResult.optString("bankDate");// 记账时间，格式yyyymmdd
				
				String userId = "u_0";
				
				long LAmount = PriceUtil.multiply100(amount);
				
				// The pay record is marked fully paid with the reported amount, and a separate
				// detail entry records the same amount, bank serial, creation time, bank time and
				// bank date.
				OrderPriceUtil.setPriceLongValue(oldPayRec, OrderPayPriceKey.payMoneyAmount, LAmount);
				OrderPriceUtil.setPriceLongValue(oldPayRec, OrderPayPriceKey.needPayMoneyAmount, 0L);
				
				oldPayRec.put("tranSerialNo", bankSerialNo);
				oldPayRec.put("state", "1");
				oldPayRec.put("stateName", OrderHelper.getPayRecStateName("1"));
				
				JSONObject jPayDetails = new JSONObject();
				jPayDetails.put("paymentId", oldPayRec.optString("paymentId"));
				jPayDetails.put("paymentName", oldPayRec.optString("paymentName"));
				OrderPriceUtil.setPriceLongValue(jPayDetails, OrderPayPriceKey.payMoneyAmount, LAmount);
				jPayDetails.put("tranSerialNo", bankSerialNo);
				jPayDetails.put("state", "1");
				jPayDetails.put("stateName", OrderHelper.getPayRecStateName("1"));
				
				String curTime = String.valueOf(System.currentTimeMillis());
				jPayDetails.put("createTime", curTime);
				
				long transferTimeL = DateUtil.getDateTimeFormatByString(bankTime, "yyyyMMddHHmmss").getTime();
				jPayDetails.put("payTime", String.valueOf(transferTimeL));
				
				jPayDetails.put("bankDate", bankDate);
				
				OrderUtil.setPayDetails(oldPayRec, jPayDetails, userId);
				
				JSONObject jPriceInfo = OrderUtil.getPriceInfo(jOrder);
				long totalOrderNeedPayPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderNeedPayPrice);
				long totalOrderPayPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderPayPrice);
				
				// Example: need 5000, paid 2000 and a reply amount of 3000 give need 2000 and paid
				// 5000; a reply larger than the need clamps need at 0 rather than going negative,
				// while paid still grows by the full amount.
				totalOrderNeedPayPrice -= LAmount;
				if (totalOrderNeedPayPrice < 0) {

					totalOrderNeedPayPrice = 0;
				}
				totalOrderPayPrice += LAmount;
				
				OrderPriceUtil.setPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderNeedPayPrice, totalOrderNeedPayPrice);
				OrderPriceUtil.setPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderPayPrice, totalOrderPayPrice);
				
				// do update order
				IsoneOrderEngine.orderService.updateOrder(orderId, jOrder, userId);
				
				// When a partial payment leaves something due and checkCancelPay is false, no
				// state change is tried and the 90 path falls through to the final "0", which ends
				// polling.
				if (totalOrderNeedPayPrice == 0 || PaymentUtil.checkCancelPay(orderId)) {
					
					HuaRunEPay huaRunEPay = new HuaRunEPay();
					
					boolean isOk1 = huaRunEPay.paySuccess(null, orderId, userId);
					if (!isOk1) {
						
						return setResultInfo("-3", "修改订单状态失败，请与管理员联系！");
					}
				}
			} else if (StringUtils.equals(transState, "99")) { 
				
				return setResultInfo("-5", "返回状态支付失败,状态码为" + transState);
			} else if (StringUtils.equals(transState, "60")) { 
				
				return setResultInfo("-6", "支付平台查无此订单,状态码为" + transState);
			} else if (StringUtils.equals(transState, "50")) { 
				
				// 50 and 80 share "-7", which exec does not treat as final and so queries again.
				return setResultInfo("-7", "支付平台处理中单,状态码为" + transState);
			} else if (StringUtils.equals(transState, "80")) { 
				
				return setResultInfo("-7", "交易不明，需再次查询确认,状态码为" + transState);
			}
			
			// Every transState other than 90, 99, 60, 80 and 50, including a blank value,
			// reaches this line and returns "0", which makes exec stop querying.
			return setResultInfo("0", "修改订单状态成功！");
		} catch (Exception e) {
			e.printStackTrace();
			return setResultInfo("-4", "修改订单状态异常，请与管理员联系！" + e.getMessage());
		}
	}
	
	/**
	 * Returns null for a blank reply, a reply without an SPQEps element under Message, or any
	 * parse or lookup error, since a missing Message element or id attribute throws and is caught;
	 * exec requeues on null. Every field read is stored, with blank or absent ones as "".
	 */
	private JSONObject getReturnDataInfo(String result) {
		
		JSONObject jResult = null;

		try {

			if (StringUtils.isBlank(result)) {
				
				return jResult;
			}
			
			// Newlines and tabs are stripped before parsing, so any such characters inside element
			// text are removed too.
			result = result.replaceAll("\n", "").replaceAll("\t", "");
			
			// 将字符串转化为XML，不解析外部实体
			SAXReader reader = new SAXReader();
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document doc = reader.read(new StringReader(result));
			Element rootEl = doc.getRootElement();//获取根节点 
			Element messageEl = rootEl.element("Message");
			String messageId = messageEl.attribute("id").getValue();//报文ID
			Element spqEpsEl = getSubElement(messageEl, "SPQEps");
			
			if (spqEpsEl == null) {
				
				return jResult;
			}
			
			String bankId = getSubElementText(spqEpsEl, "bankId");//银行机构代码 N4
			String tranCode = getSubElementText(spqEpsEl, "tranCode");//银行交易代码 C1 固定传1
			String orderId = getSubElementText(spqEpsEl, "orderId");//订单ID C20
			String orderNo = getSubElementText(spqEpsEl, "orderNo");//平台订单标识号 C30
			String date = getSubElementText(spqEpsEl, "date");//设备时间 C24
			String merCode = getSubElementText(spqEpsEl, "merCode");//注册商户 C9
			String orderDate = getSubElementText(spqEpsEl, "orderDate");//订单时间 C8
			String cardType = getSubElementText(spqEpsEl, "cardType");//卡类型 C2	可空
			String bankDate = getSubElementText(spqEpsEl, "bankDate");//银行日期 C8
			String bankSerialNo = getSubElementText(spqEpsEl, "bankSerialNo");//银行交易流水号 C30
			String bankTime = getSubElementText(spqEpsEl, "bankTime");//银行交易时间 C20
			String amount = getSubElementText(spqEpsEl, "amount");//交易金额 C10 单位为元
			String charge = getSubElementText(spqEpsEl, "charge");//手续费 C10	单位元
			String transState = getSubElementText(spqEpsEl, "transState");//交易状态 N2
			String affirmState = getSubElementText(spqEpsEl, "affirmState");//交易确认状态 N2 1:未确认 2：已确认
			String remark1 = getSubElementText(spqEpsEl, "remark1");//备注 C200 可空
			
			jResult = new JSONObject();
			jResult.put("messageId", StringUtils.isBlank(messageId) ? "" : messageId);
			// orderId is copied under payRecId as well because updateOrderState reads the record
			// id from that key.
			jResult.put("payRecId", StringUtils.isBlank(orderId) ? "" : orderId);
			
			jResult.put("bankId", StringUtils.isBlank(bankId) ? "" : bankId);
			jResult.put("tranCode", StringUtils.isBlank(tranCode) ? "" : tranCode);
			jResult.put("orderId", StringUtils.isBlank(orderId) ? "" : orderId);
			jResult.put("orderNo", StringUtils.isBlank(orderNo) ? "" : orderNo);
			jResult.put("date", StringUtils.isBlank(date) ? "" : date);
			jResult.put("merCode", StringUtils.isBlank(merCode) ? "" : merCode);
			jResult.put("orderDate", StringUtils.isBlank(orderDate) ? "" : orderDate);
			jResult.put("cardType", StringUtils.isBlank(cardType) ? "" : cardType);
			jResult.put("bankDate", StringUtils.isBlank(bankDate) ? "" : bankDate);
			jResult.put("bankSerialNo", StringUtils.isBlank(bankSerialNo) ? "" : bankSerialNo);
			jResult.put("bankTime", StringUtils.isBlank(bankTime) ? "" : bankTime);
			jResult.put("amount", StringUtils.isBlank(amount) ? "" : amount);
			jResult.put("charge", StringUtils.isBlank(charge) ? "" : charge);
			jResult.put("transState", StringUtils.isBlank(transState) ? "" : transState);
			jResult.put("affirmState", StringUtils.isBlank(affirmState) ? "" : affirmState);
			jResult.put("remark1", StringUtils.isBlank(remark1) ? "" : remark1);

		} catch (Exception e) {

			e.printStackTrace();
		}
		
		return jResult;
	}
	
	/**
	 * Returns null rather than throwing when the tag is absent, which lets getReturnDataInfo
	 * default missing fields to "".
	 */
	private String getSubElementText(Element parentEl, String tag) throws Exception {
		
		Element subEl = getSubElement(parentEl, tag);
		if (subEl == null) {
			
			return null;
		}
		
		return subEl.getText();
	}
	
	private Element getSubElement(Element element, String tag) throws Exception {
		
		if (element == null || StringUtils.isBlank(tag)) {
			
			return null;
		}
		
		// dom4j element(name) returns the first direct child with that name, or null when there is
		// none.
		return element.element(tag);
	}
	
	/**
	 * status is one of the codes exec routes on; msg only reaches the log through the result's
	 * toString.
	 */
	private JSONObject setResultInfo(String status, String msg) throws Exception {
		
		JSONObject jResult = new JSONObject();
		
		jResult.put("status", status);
		jResult.put("msg", msg);
		
		return jResult;
	}
}
