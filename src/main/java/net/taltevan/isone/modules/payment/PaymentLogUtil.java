/*
 * Builds payment log records as JSON objects and saves them through paymentLogService.addLog,
 * returning the new log's id. The entry points differ only in where the fields come from: passed
 * directly, read from a pay record, or read from a refund record and its refund document. The
 * variants that take an id look the record up and then delegate to the matching record-based
 * method. Blank or unresolved inputs return null without logging, except
 * addAccountFileDownloadLog, which returns "". getLogTypeName maps a log type to its display name
 * through a shared content entry.
 */
package net.taltevan.isone.modules.payment;

import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.orderrefund.RefundRecUtil;
import net.taltevan.isone.modules.orderrefund.RefundUtil;
import net.taltevan.isone.modules.orderrefund.tools.RefundOrderValueUtil;
import net.taltevan.isone.modules.payment.bean.RealPayRecord;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class PaymentLogUtil {

    /**
     * 添加一个支付流水对象
     *
     * @param jLog
     * @return 支付流水的Id
     */
    public static String addLog(JSONObject jLog) throws Exception {
        return IsoneModulesEngine.paymentLogService.addLog(jLog);
    }

    /**
     * 添加一个支付流水对象
     *
     * @param orderAliasCode 订单别名
     * @param realPayRecId   在线支付中的流水操作Id
     * @param payInterfaceId 支付接口Id
     * @param docId          订单或退款单的Id,也可为多个
     * @param userId         用户Id
     * @param type           支付流水类型,具体参考PayLog
     * @param merchantId     商家Id
     * @param logContent     支付流水内容
     * @return 支付流水的Id
     */
    public static String addLog(String orderAliasCode, String realPayRecId, String payInterfaceId, String docId,
                                String userId, String type, String merchantId, String logContent) throws Exception {
        // Every argument is copied under a key of the same name, so the log has the same eight
        // keys as the record-based variants.
        JSONObject jLog = new JSONObject();
        jLog.put("orderAliasCode", orderAliasCode);
        jLog.put("docId", docId);
        jLog.put("userId", userId);
        jLog.put("type", type);
        jLog.put("merchantId", merchantId);
        jLog.put("logContent", logContent);
        jLog.put("realPayRecId", realPayRecId);
        jLog.put("payInterfaceId", payInterfaceId);
        return addLog(jLog);
    }

    /**
     * 根据支付流水添加对应的支付流水日志
     *
     * @param realPayRec 支付流水
     * @param type       支付流水类型,具体参考PayLog
     * @param logContent 支付流水内容
     * @return 支付流水的Id
     * @throws Exception
     */
    public static String addLogByRealPayRec(JSONObject realPayRec, String type, String logContent) throws Exception {
        if (realPayRec == null) {
            return null;
        }
        //订单别名
        String orderAliasCode = realPayRec.optString("orderAliasCodes");
        //支付平台流水号
        String outerId = realPayRec.optString("outerId");
        //支付接口ID
        String payInterfaceId = realPayRec.optString("payInterfaceId");
        //订单IDs
        String orderIds = realPayRec.optString("orderIds");
        //用户Id
        String userId = realPayRec.optString("userId");
        //商家Id
        String merchantId = realPayRec.optString("merchantId");
        JSONObject jLog = new JSONObject();
        jLog.put("orderAliasCode", orderAliasCode);
        jLog.put("payInterfaceId", payInterfaceId);
        jLog.put("docId", orderIds);
        jLog.put("userId", userId);
        jLog.put("type", type);
        jLog.put("merchantId", merchantId);
        jLog.put("logContent", logContent);
        // The platform's outer id is what gets stored as realPayRecId, not the pay record's own
        // id.
        jLog.put("realPayRecId", outerId);
        return IsoneModulesEngine.paymentLogService.addLog(jLog);
    }

    /**
     * 根据支付流水号添加对应的支付流水日志
     *
     * @param outerId    为支付平台流水号
     * @param type       支付流水类型,具体参考PayLog
     * @param logContent 支付流水内容
     * @return 支付流水的Id
     * @throws Exception
     */
    public static String addLogByRealPayRecId(String outerId, String type, String logContent) throws Exception {
        if (StringUtils.isBlank(outerId)) {
            return null;
        }
        // The outer id is trimmed and resolved through the order service to a pay record id; a
        // lookup that finds no record returns null and writes no log.
        String realPayRecId = IsoneOrderEngine.orderService.getOrderIdByOrderPayRecId(outerId.trim());
        RealPayRecord rpr = IsoneModulesEngine.realPayRecordService.get(realPayRecId);
        if (rpr == null) {
            return null;
        }
        // The bean is serialized to UTF-8 JSON and parsed again, so addLogByRealPayRec can read
        // its fields by name.
        JSONObject realPayRec = new JSONObject(new String(Util.beanToJson(rpr), "utf-8"));
        return addLogByRealPayRec(realPayRec, type, logContent);
    }

    /**
     * 根据退款支付流水添加对应的支付流水日志
     *
     * @param refundRec  退款支付流水
     * @param type       支付流水类型,具体参考PayLog
     * @param logContent 支付流水内容
     * @return 支付流水的Id
     * @throws Exception
     */
    public static String addLogByRefundRec(JSONObject refundRec, String type, String logContent) throws Exception {
        if (refundRec == null) {
            return null;
        }
        //支付平台交易流水号
        String outerId = refundRec.optString("realPayRecId");
        //支付接口ID
        String payInterfaceId = refundRec.optString("refundInterfaceId");
        //退款流水Id
        String refundRecId = refundRec.optString("id");
        //退款单Id
        String refundDocId = RefundRecUtil.getRefundDocIdByRefundRecId(refundRecId);
        JSONObject jRefundDoc = IsoneModulesEngine.refundService.getRefund(refundDocId);
        //用户ID
        String userId = jRefundDoc.optString("refundUserId");
        JSONObject jLog = new JSONObject();
        jLog.put("orderAliasCode", RefundOrderValueUtil.getOrderAliasCode(jRefundDoc));
        jLog.put("payInterfaceId", payInterfaceId);
        jLog.put("docId", RefundOrderValueUtil.getId(jRefundDoc));
        jLog.put("userId", userId);
        jLog.put("type", type);
        jLog.put("merchantId", RefundOrderValueUtil.getMerchantId(jRefundDoc));
        jLog.put("logContent", logContent);
        jLog.put("realPayRecId", outerId);
        return IsoneModulesEngine.paymentLogService.addLog(jLog);
    }

    /**
     * 根据退款支付流水Id添加对应的支付流水日志
     *
     * @param refundRecId 退款支付流水Id
     * @param type        支付流水类型,具体参考PayLog
     * @param logContent  支付流水内容
     * @return 支付流水的Id
     * @throws Exception
     */
    public static String addLogByRefundRecId(String refundRecId, String type, String logContent) throws Exception {
        // A blank id, a missing refund document or a record id not found in that document's refund
        // info each return null without logging.
        if (StringUtils.isBlank(refundRecId)) {
            return null;
        }
        //退款单Id
        String refundDocId = RefundRecUtil.getRefundDocIdByRefundRecId(refundRecId);
        JSONObject jRefundDoc = IsoneModulesEngine.refundService.getRefund(refundDocId);
        if (jRefundDoc == null) {
            return null;
        }
        JSONArray jRefundInfo = RefundUtil.getRefundInfo(jRefundDoc);
        //退款流水对象
        JSONObject refundRec = RefundUtil.getRefundRecById(jRefundInfo, refundRecId);
        if (refundRec == null) {
            return null;
        }
        return addLogByRefundRec(refundRec, type, logContent);
    }

    /**
     * 添加账单下载记录
     *
     * @param payInterfaceId
     * @param merchantId
     * @param logContent
     * @return
     */
    public static String addAccountFileDownloadLog(String payInterfaceId, String merchantId, String logContent)
            throws Exception {
        // A blank interface id returns "" rather than null, and nothing is saved.
        if (StringUtils.isBlank(payInterfaceId)) {
            return "";
        }
        JSONObject jLog = new JSONObject();
        jLog.put("payInterfaceId", payInterfaceId);
        jLog.put("merchantId", merchantId);
        jLog.put("logContent", logContent);
        // The type is fixed, and no order, document or user fields are set.
        jLog.put("type", "accountFileDownload");
        return IsoneModulesEngine.paymentLogService.addLog(jLog);
    }

    /**
     * 获取LogType对于的中文意思
     *
     * @param logType
     * @return
     */
    public static String getLogTypeName(String logType) throws Exception {
        if (StringUtils.isBlank(logType)) {
            return "";
        }
        // The content is expected to be a JSON object whose "values" array holds objects with "id"
        // and "name". The first id equal to logType wins, and blank content, a missing array or no
        // match gives "".
        String s = StaticPigeonEngine.pigeon.getFlexObjectFactory().getContent("PaymentLogType");
        if (StringUtils.isNotBlank(s)) {
            JSONObject jObj = new JSONObject(s);
            JSONArray jResult = jObj.optJSONArray("values");
            if (jResult != null) {
                for (int i = 0; i < jResult.length(); i++) {
                    JSONObject jType = jResult.optJSONObject(i);
                    String id = jType.optString("id");
                    if (StringUtils.equals(id, logType)) {
                        return jType.optString("name");
                    }
                }
            }
        }
        return "";
    }
}
