/*
 * Implements the stored-card payment method. It refunds by rolling back stored-card usage on the
 * original order, and handles reconciliation files when the configured stored-card source is
 * "huarun". The refund path looks up the payment record, refund document and order, then checks
 * that the stored-card amount covers the refund and that the refund record is not already paid. It
 * then calls the rollback and saves the updated refund document only on success. Reconciliation
 * either queues a download task or reads the first .txt entry from a zipped stored file. The
 * payment page and bank-callback methods return null.
 */
package net.taltevan.isone.modules.payment.applyimpl;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.servlet.http.HttpServletRequest;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.filemanagement.util.FileReaderUtil;
import net.taltevan.isone.modules.order.OrderCardUtil;
import net.taltevan.isone.modules.order.OrderPriceUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderPriceKey;
import net.taltevan.isone.modules.orderrefund.RefundRecUtil;
import net.taltevan.isone.modules.orderrefund.RefundUtil;
import net.taltevan.isone.modules.orderrefund.tools.RefundOrderUpdateUtil;
import net.taltevan.isone.modules.payment.PaymentLogUtil;
import net.taltevan.isone.modules.payment.PaymentUtil;
import net.taltevan.isone.modules.payment.bean.RealPayRecord;
import net.taltevan.isone.modules.payment.tradequerytask.ChinaloyaltyAccountFileDownloadTask;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.isone.modules.storedcard.service.utils.StoredCardHandler;
import net.taltevan.isone.modules.storedcard.service.utils.StoredCardSysArgConfig;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class StoreCardPay extends AbstractPayInterface {
	/**
	 * refund：退款接口(退款给消费者的)
	 * 功能：退款到原ID
	 * 退款记录状态为1（已退款）时，不再发起退款
	 * */
	@Override
	public JSONObject refund(JSONObject jRefundRec)throws Exception{
		// Only the success path assigns jResult; every failure returns a fresh getReturnInfo
		// result directly.
		JSONObject jResult=new JSONObject();
		// Collects a trace of the request and its outcome; the finally block writes it to the
		// payment log whether the refund succeeds, fails or throws.
		StringBuffer bufferLogs=new StringBuffer(" 储值卡退款接口开始:\n");
		try{
			String realPayRecId=jRefundRec.optString("realPayRecId");
			if (StringUtils.isBlank(realPayRecId)) {
				bufferLogs.append("退款信息缺少参数 realPayRecId ，请与管理员联系！\n");
				return getReturnInfo(Boolean.FALSE, "退款信息缺少参数 realPayRecId ，请与管理员联系！");
			}
			// The external payment number is first mapped to an internal id, which is then used to
			// load the record; rpr is loaded only to confirm it exists.
			String realPayRecInnerId=IsoneOrderEngine.orderService.getOrderIdByOrderPayRecId(realPayRecId);
			if (StringUtils.isBlank(realPayRecInnerId)) {
				bufferLogs.append("找不到 realPayRecId:"+realPayRecId+"对应的支付记录，请与管理员联系！\n");
				return getReturnInfo(Boolean.FALSE, "找不到 realPayRecId:"+realPayRecId+"对应的支付记录，请与管理员联系！");
			}
			RealPayRecord rpr=IsoneModulesEngine.realPayRecordService.get(realPayRecInnerId);
			if (rpr==null) {
				bufferLogs.append("找不到 realPayRecId:"+realPayRecId+"对应的支付记录对象，请与管理员联系！\n");
				return getReturnInfo(Boolean.FALSE, "找不到 realPayRecId:"+realPayRecId+"对应的支付记录对象，请与管理员联系！");
			}
			String paymentId=jRefundRec.optString("paymentId");
			if (StringUtils.isBlank(paymentId)) {
				bufferLogs.append("退款信息中缺少 paymentId 参数\n");
				return getReturnInfo(Boolean.FALSE, "退款信息中缺少 paymentId 参数，请与管理员联系！");
			}
			// refundRecId is not checked for blank; a missing id flows into the refund-document
			// lookup, and a null document ends the refund below.
			String refundRecId=jRefundRec.optString("id");//退款记录ID，等同于退款子单ID
			String refundDocId=RefundRecUtil.getRefundDocIdByRefundRecId(refundRecId);
			JSONObject jRefundDoc=IsoneModulesEngine.refundService.getRefund(refundDocId);
			if (jRefundDoc==null) {
				return getReturnInfo(Boolean.FALSE, "退款失败，找不到退款单ID是:"+refundDocId+"的退款单！");
			}
			// optLong gives 0 when "money" is missing or not numeric, so a missing amount passes
			// the coverage check.
			long refundAmount=jRefundRec.optLong("money");//退款金额
			String orderAliasCode= RefundUtil.getOrderAliasCode(jRefundDoc);
			JSONObject jOrder=IsoneOrderEngine.orderService.getOrderByAliasCode(orderAliasCode);
			if (jOrder==null) {
				return getReturnInfo(Boolean.FALSE, "退款失败，订单:"+orderAliasCode+"找不到储值卡支付信息！");
			}	
			JSONArray storedCardInfo=OrderCardUtil.getStoredCardInfo(jOrder);
			if (storedCardInfo==null || storedCardInfo.length()==0) {
				return getReturnInfo(Boolean.FALSE, "退款失败，订单:"+orderAliasCode+"找不到储值卡支付信息！");
			}
			//检查订单使用的储值卡金额是否够退款
			JSONArray refundCardInfo=new JSONArray();
			long totalStoreCardPayAmount=
					OrderPriceUtil.getPriceLongValue(OrderUtil.getPriceInfo(jOrder), OrderPriceKey.storedCardPayPrice);
			// The check is strictly less-than, so a refund equal to the stored-card amount is
			// allowed. For example, a stored-card payment of 5000 against a refund of 6000 is
			// rejected, while 5000 against 5000 passes.
			if (totalStoreCardPayAmount<refundAmount) {
				return getReturnInfo(Boolean.FALSE, 
						"退款失败，订单:"+orderAliasCode+
						"使用的储值卡金额"+PriceUtil.divide100(totalStoreCardPayAmount)+
						"小于退款金额"+PriceUtil.divide100(refundAmount));
			}
			JSONObject jRefundStoreCard=new JSONObject();
			jRefundStoreCard.put("usedAmount", refundAmount);
			// The card to credit comes from the refund record's bankAccount field; a single entry
			// carries the whole refund amount.
			jRefundStoreCard.put("cardNumber", jRefundRec.optString("bankAccount"));
			refundCardInfo.put(jRefundStoreCard);
			//这里为了调回滚接口，应变一下。把真实订单号改为真实支付号
			jOrder.put("aliasCode", realPayRecId);
			bufferLogs.append("订单号是:"+orderAliasCode+",支付单号是:"+realPayRecId+",退款单号是:"+refundDocId+",退款记录ID是:"+refundRecId+"\n");

			//回滚储值卡
			bufferLogs.append("请求参数是:"+refundCardInfo.toString()+"\n");
			JSONArray jRefundInfo=RefundUtil.getRefundInfo(jRefundDoc);
			// The matching entry inside the refund document's refundInfo array is reused when
			// found. Otherwise one is built from the incoming record and appended, so the document
			// saved on success includes it.
			JSONObject newRefundRec=RefundUtil.getRefundRecById(jRefundInfo, refundRecId);
			if (newRefundRec==null) {
				newRefundRec=new JSONObject();
				newRefundRec.put("refundInterfaceId", jRefundRec.optString("refundInterfaceId"));
				newRefundRec.put("refundWayId", jRefundRec.optString("refundWayId"));//退款方式Id
				newRefundRec.put("id", jRefundRec.optString("id"));//退款单子单ID
				newRefundRec.put("refundRecId", jRefundRec.optString("refundRecId"));
				newRefundRec.put("operatorName", jRefundRec.optString("operatorName"));//退款操作者名称
				newRefundRec.put("refundWay", jRefundRec.optString("refundWay"));//退款方式
				newRefundRec.put("openBank", jRefundRec.optString("openBank"));//银行卡开户行名称
				newRefundRec.put("operatorId", jRefundRec.optString("operatorId"));//退款操作者Id
				newRefundRec.put("remarks", jRefundRec.optString("remarks"));//备注
				newRefundRec.put("operator", jRefundRec.optString("operator"));//退款操作者
				newRefundRec.put("accountName", jRefundRec.optString("accountName"));//银行卡开户名
				newRefundRec.put("operatorName", jRefundRec.optString("operatorName"));//退款操作者名称
				newRefundRec.put("money", jRefundRec.optString("money"));//退款金额
				newRefundRec.put("state", jRefundRec.optString("state"));//0=未退款，1=退款成功，2=退款受理失败
				jRefundInfo.put(newRefundRec);
			}
			// For a newly built entry, the state comes from the incoming record, so a caller
			// passing "1" is refused here.
			String state=newRefundRec.optString("state");
			//0=未退款，1=退款成功(已退款)，2=退款受理失败。只有 0，2 状态才能发起退款请求，
			//即已经提交退款成功的，不能再次发起退款请求
			if ("1".equals(state)) {
				return getReturnInfo(Boolean.FALSE, "退款失败，该退款记录"+refundRecId+"已退款成功,不需要再次发起退款请求");
			}
			// The rollback is issued with a fixed loopback address and a remark naming the refund
			// document.
			JSONObject refundResult=StoredCardHandler.rollbackStoredCardPay(
					refundCardInfo, jOrder, 
					"127.0.0.1","退款单"+refundDocId+"自动退款");
			String status=refundResult.optString("status");
			bufferLogs.append("返回值是:"+refundResult.toString()+"\n");
			// Only status "0" counts as success; on any other status nothing is saved and the raw
			// response goes back in the message.
			if (StringUtils.equals(status, "0")) {
				//退款成功,设置退款成功标志位
				newRefundRec.put("state", "1");
				// The refund is marked done by editing the entry in place. This works because
				// newRefundRec is either an element of jRefundInfo or was just appended to it, and
				// jRefundInfo is written back to the document next.
				newRefundRec.put("factRefundPrice", refundAmount);
				newRefundRec.put("refundOrderTime", System.currentTimeMillis());
				jResult=getReturnInfo(Boolean.TRUE, "退款成功,流水号是:"+refundResult.optString("msg"));
				jRefundDoc.put("refundInfo", jRefundInfo);
				// The overall refund state is recomputed from the updated refundInfo before the
				// document is saved under the system user.
				RefundOrderUpdateUtil.setRefundState(jRefundDoc,"u_sys");
				IsoneModulesEngine.refundService.updateRefundOrder(jRefundDoc.optString("id"), jRefundDoc, "u_sys");
				bufferLogs.append(jResult.optString("msg")+"\n");
				return jResult;
			} else {
				return getReturnInfo(false, "退款失败，返回值是:"+refundResult.toString());
			}
			
		}catch(Exception e){
			e.printStackTrace();
			String error="请求退款异常,请与管理员联系,原因为："+e.getMessage();
			bufferLogs.append(error+"\n");
			e.printStackTrace();
			return getReturnInfo(Boolean.FALSE,error);
		}finally{
			// Logging has its own try so that a logging failure cannot replace the value already
			// being returned.
			try {
				bufferLogs.append("^_^："+"系统处理数据结束"+"\n");
				PaymentLogUtil.addLogByRefundRec(jRefundRec, "refund", bufferLogs.toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	// 支付接口（原路支付返回到消费者的页面）
	@Override
	public String getPayHTML(JSONObject payRec) throws Exception {
		return null;
	}
	// 支付成功后原路通知该支付接口（成功还是失败有订单信息中有变化）
	@Override
	public String getFromBank(HttpServletRequest request, JSONObject payRec, String strMs, String signMs) throws Exception {
		return null;
	}
	@Override
	public void downloadAccountFile(String paymentId, String date)throws Exception{
		// Only queues a download task, and only when both arguments are non-blank and the source
		// is "huarun"; otherwise the call does nothing.
		String sourceType=StoredCardSysArgConfig.getStoredCardSource();
		if (StringUtils.isNotBlank(paymentId) && StringUtils.isNotBlank(date) &&
				StringUtils.equals("huarun", sourceType)) {
			//加入对账文件下载任务队列
			JSONObject jParam = new JSONObject();
			jParam.put("date",date);
			jParam.put("paymentId",paymentId);
			ChinaloyaltyAccountFileDownloadTask.addTaskQueue(jParam.toString());
		}
	}
	@Override
	public List<String> getAccountFileContent(String payInterfaceId,String date,String type,
			String merchantId,String encoding)throws Exception{
		String sourceType=StoredCardSysArgConfig.getStoredCardSource();
		if (StringUtils.equals("huarun", sourceType)) {
			// Each missing step returns null: no account-file record, a blank fileId, or no stored
			// bytes.
			JSONObject jAccountFile=PaymentUtil.getAccountFile(payInterfaceId, date, type, merchantId);
			if (jAccountFile==null)return null;
			String fileId=jAccountFile.optString("fileId");
			if(StringUtils.isBlank(fileId)) return null;
			byte[] bytes = StaticPigeonEngine.pigeon.getFlexObjectFactory().getBytes(fileId);
			if(bytes==null || bytes.length == 0) return null;
			InputStream inStreamFile = null;
			InputStream inputStream = new ByteArrayInputStream(bytes);
			ZipInputStream zis = new ZipInputStream(new BufferedInputStream(inputStream));
			ZipEntry entry = zis.getNextEntry();
			// Entries whose names do not end in .txt are skipped. Only the first .txt entry is
			// read, and the loop then stops.
			while(entry != null){
				if(!StringUtils.endsWithAny(entry.getName(), new String[]{".txt" })){
					entry = zis.getNextEntry();
					continue;
				}
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] buffer = new byte[2048];
				int n = 0;
				// On a ZipInputStream, read returns -1 at the end of the current entry, so this
				// copies just that entry into memory.
				while ((n = zis.read(buffer)) != -1){
					bos.write(buffer, 0, n);
				}
				// If no .txt entry exists, inStreamFile stays null and is still passed to the
				// reader.
				inStreamFile = new ByteArrayInputStream(bos.toByteArray());
				break;
			}
			// The zip stream is closed before reading because the entry was already copied into a
			// separate in-memory stream.
			zis.close();
			return FileReaderUtil.readTextFromStream(inStreamFile, encoding);
		} else {
			return null;
		}
	}
	/**
	 * Builds the {success, msg} result returned by refund; the msg text is shown to the operator.
	 */
	private JSONObject getReturnInfo(boolean success,String msg)throws Exception{
		JSONObject jResult=new JSONObject();
		jResult.put("success", success);//退款是否成功
		jResult.put("msg", msg);//退款提示文字
		return jResult;
	}
}
