/*
 * Declares string keys for export categories (orders, users, SMS, delivery tickets and their
 * import, brokerage, refund, return and barter orders, account logs, batch cards, merchants, SMS
 * totals). It also declares four operations on per-user export records carried as org.json
 * objects: add one under a type, remove one by type and int id, fetch all of a user's records, and
 * pick out one type's array.
 */
package net.taltevan.isone.modules.filemanagement;

import org.json.JSONArray;
import org.json.JSONObject;

public interface IExportFileService {
	public final static String EXPORT_FILE_TYPE_ORDER = "order";// 订单
	public final static String EXPORT_FILE_TYPE_USER = "user";
	public final static String EXPORT_FILE_TYPE_SMS = "sms";
	public final static String EXPORT_FILE_TYPE_TICKET = "deliveryTicket";// 配送单
	public final static String EXPORT_FILE_TYPE_TICKET_IMPORT = "deliveryTicket_import";// 配送单导入
	public final static String EXPORT_FILE_TYPE_BROKERAGE = "brokerage";// 佣金
	public final static String EXPORT_FILE_TYPE_REFUND_ORDER = "refundOrder";// 退款单导出
	public final static String EXPORT_FILE_TYPE_RETURN_ORDER = "returnOrder";// 退货单导出
	public final static String EXPORT_FILE_TYPE_BARTER_ORDER = "barterOrder";// 换货单导出
	public final static String EXPORT_FILE_TYPE_ACCOUNTLOG="accountLog";//商户账单
	public final static String EXPORT_FILE_TYPE_BATCHCARD = "batchCard";// 批量购卡
	public final static String EXPORT_FILE_TYPE_MERCHANT = "merchant";// 商户
	public final static String EXPORT_FILE_TYPE_SMS_TOTAL = "smsTotal";//群发短信统计

	public void addExportFile(String userId, String exportFileType, JSONObject exportFile) throws Exception;

	public boolean removeExportFile(String userId, String exportFileType, int exportFileId) throws Exception;

	public JSONObject getExportFiles(String userId) throws Exception;

	/**
	 * Takes an object the caller already holds, such as the result of getExportFiles, instead of a
	 * user id, and returns the JSONArray kept under the given type.
	 */
	public JSONArray getExportFilesByType(JSONObject exportFiles, String exportFileType) throws Exception;
}
