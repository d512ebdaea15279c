/*
 * Stores payment-level financial records for orders in the pigeon flex-object store as JSON. Each
 * record is keyed by its payment record id and seller id, and its id is listed in one global sort
 * list and in a per-seller sort list. saveOrderFinancialFromOrder walks an order's payment
 * records: paid ones become FinancialRecord beans through change2PaymentRecord and go to
 * saveOrderFinancial, while unpaid ones flagged for removal go to removeOrderFinancial. Saves and
 * removals push ids onto the build and remove queues of
 * IsoneOrderEngine.financialCacheDataBuilder, and every save also queues the id for full-text
 * indexing. setPigeon must be called before any storage method.
 */
package net.taltevan.isone.modules.orderfinancial.impl;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.commons.Util;
import net.taltevan.isone.lucene.task.OrderFinancialIndexingTask;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.OrderPriceUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderPayPriceKey;
import net.taltevan.isone.modules.orderfinancial.IOrderFinancialService;
import net.taltevan.isone.modules.orderfinancial.bean.FinancialRecord;
import net.taltevan.isone.modules.user.UserUtil;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.flexobject.FlexObjectEntry;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class NormalOrderFinancialService implements IOrderFinancialService {
	/**
	 * Engine that supplies both the sort lists and the flex-object content store; it stays null
	 * until setPigeon is called.
	 */
	private IPigeonEngine pigeon;

	/**
	 * Name of the sort list that receives the id of every saved record, whatever the seller.
	 */
	private final static String ALL_FINANCIAL_LIST = "orderFinancialDate_all_list";
	/**
	 * Per-seller list names are prefix + seller id + suffix, so seller s1 gives
	 * orderFinancialDate_s1_list.
	 */
	private final static String FINANCIAL_LIST_PREFIX = "orderFinancialDate_";
	private final static String FINANCIAL_LIST_SUFFIX = "_list";

	@Override
	public ISortList getAllFinancialSortList() throws Exception {
		return pigeon.getListFactory().getList(ALL_FINANCIAL_LIST, true);
	}

	@Override
	public boolean clearAllFinancialSortList() throws Exception {
		return clearSortList(getAllFinancialSortList());
	}

	@Override
	public boolean clearFinancialSortList(String merId) throws Exception {
		return clearSortList(getFinancialSortList(merId));
	}

	/**
	 * Empties the stored content of every entry in the list and removes the
	 * entries from it, page by page.
	 */
	private boolean clearSortList(ISortList sortList) throws Exception {
		// The size is read once up front and bounds the loop, together with the empty-page check
		// below.
		long size = sortList.getSize();
		if (0 == size) {
			return true;
		}
		int start = 0;
		int limit = 100;
		if (size < limit) {
			limit = (int) size;
		}
		do {
			// Reads from position 0 every time, because each pass deletes the entries it just read
			// and the next ones move to the front.
			List<SortListObject> sortListObjectList = sortList.getRange(0,
					limit);
			if (null == sortListObjectList || sortListObjectList.size() == 0) {
				return true;
			}
			// start counts entries handled so far; for size 250 and limit 100 it goes 100, 200,
			// 300, so three pages run and the last returns 50 entries.
			start += limit;
			for (SortListObject sortListObject : sortListObjectList) {
				// The stored content for the entry's object id is overwritten with null before the
				// entry is taken out of the list.
				pigeon.getFlexObjectFactory().saveContent(
						sortListObject.getObjid(), null);
				sortList.delete(sortListObject);
			}
		} while (start < size);
		return true;
	}

	@Override
	public ISortList getFinancialSortList(String merId) throws Exception {
		return pigeon.getListFactory().getList(
				FINANCIAL_LIST_PREFIX + merId + FINANCIAL_LIST_SUFFIX, true);
	}

	@Override
	public String getOrderFinancialId(String payRecId, String sellerId) {
		// For payRecId p1 and sellerId s1 this gives p1@OF@s1, so a payment record has one
		// financial record per seller.
		return payRecId + "@OF@" + sellerId;
	}

	public String getOldOrderFinancialId(String orderFinancialId){
		// Key for the snapshot of a record's previous version; the same key is reused each time
		// that record changes.
		return orderFinancialId+"_v_o";
	}
	
	public void addToBuildCacheQueue(String financialRecordId) throws Exception {
		IsoneOrderEngine.financialCacheDataBuilder
				.getAddToBuildCacheQueueService().addQueue(financialRecordId);
	}

	public void addToRemoveCacheQueue(String financialRecordId)
			throws Exception {
		IsoneOrderEngine.financialCacheDataBuilder
				.getAddToRemoveCacheQueueService().addQueue(financialRecordId);
	}

	@Override
	public void saveOrderFinancial(FinancialRecord financialRecord)
			throws Exception {
		// payRecId@OF@sellerId
		String id = this.getOrderFinancialId(financialRecord.getPayRecId(),
				financialRecord.getSellerId());
		financialRecord.setId(id);
		// judge is existed
		FinancialRecord oldFinancialRecord = getOrderFinancial(id);
		// Stays false only when a stored record exists and equals the incoming one; the write,
		// cache build and list adds are then skipped.
		boolean needAddNew = false;
		if (null != oldFinancialRecord) {
			if (! oldFinancialRecord.equals(financialRecord)){
				// Keeps the stored version under the _v_o key and queues that key for cache
				// removal, so the cache can drop the old amounts before the new ones are built.
				String oldId = getOldOrderFinancialId(id);
				pigeon.getFlexObjectFactory().addContent(oldId, Util.beanToJson(oldFinancialRecord));
				addToRemoveCacheQueue(oldId);
				needAddNew = true;
			}
		} else {
			needAddNew = true;
		}
		
		
		// save finanicialRecord
		if (needAddNew) {
			pigeon.getFlexObjectFactory().addContent(id,
					Util.beanToJson(financialRecord));
			addToBuildCacheQueue(id);

			// One entry object with key and objid both set to the record id is added to both the
			// global and the seller list.
			SortListObject sortListObject = new SortListObject();
			sortListObject.setKey(id);
			sortListObject.setObjid(id);
			// add the objectId to the list of all records
			this.getAllFinancialSortList().add(sortListObject);
			// add the objectId to the merchant's sort list
			this.getFinancialSortList(financialRecord.getSellerId()).add(
					sortListObject);
		}
		// Indexing is queued on every call, including when the record was unchanged and nothing
		// was written.
		OrderFinancialIndexingTask.addTaskQueue(id);
	}

	@Override
	public void removeOrderFinancial(FinancialRecord financialRecord)
			throws Exception {
		String id = getOrderFinancialId(financialRecord.getPayRecId(),
				financialRecord.getSellerId());
		FinancialRecord oldFinancialRecord = getOrderFinancial(id);
		// Removing requires a stored record for the computed id; otherwise an unchecked exception
		// is thrown.
		if (null == oldFinancialRecord) {
			throw new RuntimeException(
					"There is no valid record is not allowed to remove.");
		}
		// Only queues the id for cache removal; the stored content and the sort list entries are
		// left in place.
		addToRemoveCacheQueue(id);
	}

	@Override
	public void saveOrderFinancialFromOrder(JSONObject jOrder) throws Exception {
		JSONArray jPayArray = OrderUtil.getPayRecArrayInfo(jOrder);
		if (jPayArray != null) {
			boolean needUpdateOrder = false;
			JSONObject jPayment = null;
			// optString returns an empty string for a missing state, so the equals check below
			// never meets null.
			String state = "0";
			int length = jPayArray.length();
			for (int i = 0; i < length; i++) {
				jPayment = (JSONObject) jPayArray.get(i);
				if (jPayment != null) {
					state = jPayment.optString("state");
					if (state.equals("1")) {// paymented
						// A failure on one paid record is printed and the loop moves on to the
						// next payment.
						try {
							FinancialRecord financialRecord = change2PaymentRecord(
									jPayment, jOrder);
							if (null != financialRecord) {
								this.saveOrderFinancial(financialRecord);
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}else {
						boolean needRemoveCache = jPayment
								.optBoolean("removeFinancialCache");
						if (needRemoveCache) {
							FinancialRecord financialRecord = change2PaymentRecord(
									jPayment, jOrder);
							if (null != financialRecord) {
								this.removeOrderFinancial(financialRecord);
								// Clears the flag in the order JSON so that a later pass does not
								// remove the same record again.
								jPayment.put("removeFinancialCache", false);
								jPayment.put("removeFinancialCacheInfo",
										"remove at time =="
												+ System.currentTimeMillis());
								// Only a removal changes the order JSON, so the order is saved
								// just when at least one removal happened.
								needUpdateOrder = true;
							}
						}
					}
				}
			}
			if (needUpdateOrder) {
				// The order is written back once, after all payments are handled; the u_0 argument
				// is passed through as it stands.
				IsoneOrderEngine.orderService.updateOrder(OrderUtil
						.getOrderId(jOrder), jOrder,
						"u_0");
			}
		}
	}

	@Override
	public FinancialRecord getOrderFinancial(String id) throws Exception {
		// Missing or zero-length content yields null, which saveOrderFinancial and
		// removeOrderFinancial read as no stored record.
		byte[] bytes = pigeon.getFlexObjectFactory().getBytes(id);
		if (null != bytes && bytes.length != 0) {
			return (FinancialRecord) Util.bytesToBean(bytes,
					FinancialRecord.class);
		}
		return null;
	}

	@Override
	public List<FinancialRecord> getOrderFinancials(List<String> ids)
			throws Exception {
		if (ids == null || ids.size() == 0) {
			return new ArrayList<FinancialRecord>();
		}
		List<FlexObjectEntry> flexObjects = pigeon.getFlexObjectFactory()
				.getFlexObjects(ids);
		if (null == flexObjects || flexObjects.size() == 0) {
			return new ArrayList<FinancialRecord>();
		}
		List<FinancialRecord> objectList = new ArrayList<FinancialRecord>(
				flexObjects.size());
		FinancialRecord object = null;
		// Null and empty entries are skipped, so the result can be shorter than ids and positions
		// need not match.
		for (FlexObjectEntry flexObjectEntry : flexObjects) {
			if (null == flexObjectEntry
					|| FlexObjectEntry.isEmpty(flexObjectEntry)) {
				continue;
			}
			object = (FinancialRecord) Util.bytesToBean(flexObjectEntry
					.getBytes(), FinancialRecord.class);
			objectList.add(object);
		}
		return objectList;
	}

	private FinancialRecord change2PaymentRecord(JSONObject jPayRec,
			JSONObject jOrder) throws Exception {
		FinancialRecord paymentRecord = new FinancialRecord();
		// The three loaders write extra keys into jPayRec that the reads below depend on: times,
		// interface name and the last modifier's name and login id.
		jPayRec = this.loadPayTimeAndCreateTime(jPayRec);
		jPayRec = this.loadPayInterface(jPayRec);
		jPayRec = this.loadPayUserInfo(jPayRec);

		// optLong returns 0 when the key is absent, so a payment with no details gets 0 for both
		// times before formatting.
		long createTime = jPayRec.optLong("createTime");
		long payTime = jPayRec.optLong("payTime");
		String sCreateTime = DateUtil.getLongDate(new Timestamp(createTime));
		String sPayTime = DateUtil.getLongDate(new Timestamp(payTime));

		paymentRecord.setPayRecId(jPayRec.optString("payRecId"));
		paymentRecord.setPayState(jPayRec.optString("state"));
		paymentRecord.setBuyerId(OrderUtil.getBuyerId(jOrder));
		paymentRecord.setBuyerName(OrderUtil.getBuyerName(jOrder));
		paymentRecord.setBuyerLoginId(OrderUtil.getBuyerLoginId(jOrder));
		paymentRecord.setSellerId(OrderUtil.getSellerId(jOrder));
		paymentRecord.setSellerName(OrderUtil.getSellerName(jOrder));
		paymentRecord.setCreateTime(sCreateTime);
		paymentRecord.setPayTime(sPayTime);
		paymentRecord.setLpayTime(payTime);
		paymentRecord.setLcreateTime(createTime);
		paymentRecord.setOrderId(OrderUtil.getOrderId(jOrder));
		paymentRecord.setOrderAliasCode(OrderUtil.getOrderAliasCode(jOrder));
		paymentRecord.setPayInterfaceId(jPayRec.optString("payInterfaceId"));
		paymentRecord.setPayInterfaceName(jPayRec.optString("payInterfaceName"));
		paymentRecord.setPaymentId(jPayRec.optString("paymentId"));
		paymentRecord.setPaymentName(jPayRec.optString("paymentName"));

		// The long value and the formatted value are both taken from the payMoneyAmount price key
		// of the payment.
		paymentRecord.setPayMoneyAmount(OrderPriceUtil.getPriceLongValue(jPayRec,
				OrderPayPriceKey.payMoneyAmount));
		paymentRecord.setFpayMoneyAmount(OrderPriceUtil.getPriceFormatValue(
				jPayRec, OrderPayPriceKey.payMoneyAmount));
		paymentRecord.setPayNo(jPayRec.optString("tranSerialNo"));
		// These keys are filled in by loadPayUserInfo; when the user id is blank or no user is
		// found, the name and login id come out as empty strings.
		paymentRecord.setPayUserId(jPayRec
				.optString("lastModifyUserId"));
		paymentRecord.setPayUserName(jPayRec
				.optString("lastModifyUserName"));
		paymentRecord.setPayUserLoginId(jPayRec
				.optString("lastModifyUserLoginId"));
		return paymentRecord;
	}

	/**
	 * for setting jPayRec field
	 */
	private JSONObject loadPayUserInfo(JSONObject jPayRec) throws Exception {

		String userId = jPayRec.optString("lastModifyUserId");
		// A blank user id leaves jPayRec unchanged; a found user is also stored whole under
		// userInfo.
		if (StringUtils.isNotBlank(userId)) {
			JSONObject jUser = IsoneModulesEngine.userService.getUser(userId);
			if (null != jUser) {
				jPayRec.put("lastModifyUserName", UserUtil
						.getRealName(jUser));
				jPayRec.put("lastModifyUserLoginId", UserUtil
						.getLoginId(jUser));
				jPayRec.put("userInfo", jUser);
			}
		}
		return jPayRec;
	}

	private JSONObject loadPayInterface(JSONObject jPayRec) throws Exception {
		String payInterfaceId = jPayRec
				.optString("payInterfaceId");
		// With a non-blank id, the interface's name and the whole interface object are copied into
		// jPayRec.
		if (StringUtils.isNotBlank(payInterfaceId)) {
			JSONObject jPayInterface = IsoneModulesEngine.payInterfaceService
					.getPayInterface(payInterfaceId);
			String payInterfaceName = jPayInterface
					.optString("payInterfaceName");

			jPayRec.put("payInterfaceName", payInterfaceName);
			jPayRec.put("payInterface", jPayInterface);
		}
		return jPayRec;
	}

	private JSONObject loadPayTimeAndCreateTime(JSONObject jPayRec)
			throws Exception {
		JSONObject jDetail = null;

		JSONArray jPayRecDetailArray = jPayRec
				.optJSONArray("payDetails");
		if (null != jPayRecDetailArray) {
			int length = jPayRecDetailArray.length();
			// Each non-null detail overwrites both times, so the last non-null entry wins; with
			// three details where the third is null, the second's times remain.
			for (int i = 0; i < length; i++) {
				jDetail = jPayRecDetailArray.optJSONObject(i);
				if (null != jDetail) {
					jPayRec.put("createTime", jDetail
							.optLong("createTime"));
					jPayRec.put("payTime", jDetail
							.optLong("payTime"));
				}
			}
		}
		return jPayRec;
	}

	/**
	 * Returns the payment in the order whose payRecId matches, or null when there is none or the
	 * order has no payment array.
	 */
	private JSONObject getPayRecInfo(JSONObject jOrder,
			String searchResultPayRecId) throws Exception {
		JSONArray jPayArray = OrderUtil.getPayRecArrayInfo(jOrder);
		if (jPayArray != null) {
			String payRecId;
			JSONObject jPayment = null;
			int length = jPayArray.length();
			for (int i = 0; i < length; i++) {
				jPayment = (JSONObject) jPayArray.get(i);
				if (jPayment != null) {
					payRecId = jPayment
							.optString("payRecId");
					if (searchResultPayRecId.equals(payRecId)) {
						return jPayment;
					}
				}
			}
		}
		return null;
	}

	public IPigeonEngine getPigeon() {
		return pigeon;
	}

	/**
	 * Must be called before any method that reads or writes storage.
	 */
	public void setPigeon(IPigeonEngine pigeon) {
		this.pigeon = pigeon;
	}
	
}
