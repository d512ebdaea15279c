/*
 * Wraps the after-sales and refund-application query calls of the JD open platform SDK and turns
 * each typed response into an org.json JSONObject. Every method gets a JdClient from JdUtils,
 * fills one request object and executes it. Where a filter is optional, a 0 number, a null date or
 * a blank string is left unset. The method then copies selected getters, field by field, into
 * nested JSON objects and arrays. A response code equal to the string "0" leads to the copied
 * payload; any other code yields that code plus the response message under "error"; any caught
 * exception yields code "-111" with its message.
 */
package net.taltevan.thirdinterface.jingdong.impl;

import com.jd.open.api.sdk.JdClient;
import com.jd.open.api.sdk.domain.service.AfsServiceConfFacade.AfsCategoryOut;
import com.jd.open.api.sdk.domain.service.AfsServiceConfFacade.AfsCategoryOutMajor;
import com.jd.open.api.sdk.domain.service.AfsServiceConfFacade.PublicResultObjectAfsCategory;
import com.jd.open.api.sdk.domain.service.AfsServiceConfFacade.PublicResultObjectMajorCategory;
import com.jd.open.api.sdk.domain.service.AfsServiceManagerFacade.AfsApplyWaitAudit;
import com.jd.open.api.sdk.domain.service.AfsServiceManagerFacade.AfsApplyWaitFetch;
import com.jd.open.api.sdk.domain.service.AfsServiceManagerFacade.AfsPopApplyFetchWaitAudit;
import com.jd.open.api.sdk.domain.service.AfsServiceManagerFacade.AfsPopApplyFetchWaitFetch;
import com.jd.open.api.sdk.domain.service.AfsServiceManagerFacade.AfsServiceWaitAudit;
import com.jd.open.api.sdk.domain.service.AfsServiceManagerFacade.AfsServiceWaitFetch;
import com.jd.open.api.sdk.domain.service.AfsServiceManagerFacade.PageWaitAuditTask;
import com.jd.open.api.sdk.domain.service.AfsServiceManagerFacade.PageWaitFetch;
import com.jd.open.api.sdk.domain.service.AfsServiceManagerFacade.PublicResultObjectWaitAuditTask;
import com.jd.open.api.sdk.domain.service.AfsServiceManagerFacade.PublicResultObjectWaitFetch;
import com.jd.open.api.sdk.domain.service.AfsServiceProcessFacade.AfsFinanceDetailOut;
import com.jd.open.api.sdk.domain.service.AfsServiceProcessFacade.AfsFinanceOut;
import com.jd.open.api.sdk.domain.service.AfsServiceProcessFacade.AfsMessageOut;
import com.jd.open.api.sdk.domain.service.AfsServiceProcessFacade.AfsRefundInfoOut;
import com.jd.open.api.sdk.domain.service.AfsServiceProcessFacade.AfsRefundOut;
import com.jd.open.api.sdk.domain.service.AfsServiceProcessFacade.AfsServiceHistory;
import com.jd.open.api.sdk.domain.service.AfsServiceProcessFacade.AfsSignatureOut;
import com.jd.open.api.sdk.domain.service.AfsServiceProcessFacade.PartReceiveOut;
import com.jd.open.api.sdk.domain.service.AfsServiceProcessFacade.PublicResultListAfsServiceHistory;
import com.jd.open.api.sdk.domain.service.AfsServiceProcessFacade.PublicResultListMessageSystemInfo;
import com.jd.open.api.sdk.domain.service.AfsServiceProcessFacade.PublicResultObjectRefundInfo;
import com.jd.open.api.sdk.domain.service.AfsServiceProcessFacade.PublicResultObjectUnpackingInfo;
import com.jd.open.api.sdk.domain.service.RefundapplySaf.QueryMap;
import com.jd.open.api.sdk.domain.service.RefundapplySaf.RefundapplyResponse;
import com.jd.open.api.sdk.request.service.AfsserviceAlltaskGetRequest;
import com.jd.open.api.sdk.request.service.AfsserviceCategoryGetRequest;
import com.jd.open.api.sdk.request.service.AfsserviceFinishedtaskGetRequest;
import com.jd.open.api.sdk.request.service.AfsserviceFreightmessageGetRequest;
import com.jd.open.api.sdk.request.service.AfsserviceHistoryGetRequest;
import com.jd.open.api.sdk.request.service.AfsserviceMajorcategoryGetRequest;
import com.jd.open.api.sdk.request.service.AfsserviceMessagesystemGetRequest;
import com.jd.open.api.sdk.request.service.AfsserviceOriginalorderidGetRequest;
import com.jd.open.api.sdk.request.service.AfsserviceReceivetaskGetRequest;
import com.jd.open.api.sdk.request.service.AfsserviceRefundinfoGetRequest;
import com.jd.open.api.sdk.request.service.AfsserviceServicedetailListRequest;
import com.jd.open.api.sdk.request.service.AfsserviceServiceinfoGetRequest;
import com.jd.open.api.sdk.request.service.AfsserviceServicelogGetRequest;
import com.jd.open.api.sdk.request.service.AfsserviceUnpackinginfoGetRequest;
import com.jd.open.api.sdk.request.service.AfsserviceUnresolvedtaskGetRequest;
import com.jd.open.api.sdk.request.service.AfsserviceWaitauditGetRequest;
import com.jd.open.api.sdk.request.service.AfsserviceWaitfetchGetRequest;
import com.jd.open.api.sdk.request.service.AfsserviceWaitprocesstaskGetRequest;
import com.jd.open.api.sdk.request.service.PopAfsRefundapplyQuerybyidRequest;
import com.jd.open.api.sdk.request.service.PopAfsRefundapplyQuerylistRequest;
import com.jd.open.api.sdk.response.service.AfsFreightOut;
import com.jd.open.api.sdk.response.service.AfsLog;
import com.jd.open.api.sdk.response.service.AfsServiceDetail;
import com.jd.open.api.sdk.response.service.AfsServiceMessage;
import com.jd.open.api.sdk.response.service.AfsServiceOut;
import com.jd.open.api.sdk.response.service.AfsserviceAlltaskGetResponse;
import com.jd.open.api.sdk.response.service.AfsserviceCategoryGetResponse;
import com.jd.open.api.sdk.response.service.AfsserviceFinishedtaskGetResponse;
import com.jd.open.api.sdk.response.service.AfsserviceFreightmessageGetResponse;
import com.jd.open.api.sdk.response.service.AfsserviceHistoryGetResponse;
import com.jd.open.api.sdk.response.service.AfsserviceMajorcategoryGetResponse;
import com.jd.open.api.sdk.response.service.AfsserviceMessagesystemGetResponse;
import com.jd.open.api.sdk.response.service.AfsserviceOriginalorderidGetResponse;
import com.jd.open.api.sdk.response.service.AfsserviceReceivetaskGetResponse;
import com.jd.open.api.sdk.response.service.AfsserviceRefundinfoGetResponse;
import com.jd.open.api.sdk.response.service.AfsserviceServicedetailListResponse;
import com.jd.open.api.sdk.response.service.AfsserviceServiceinfoGetResponse;
import com.jd.open.api.sdk.response.service.AfsserviceServicelogGetResponse;
import com.jd.open.api.sdk.response.service.AfsserviceUnpackinginfoGetResponse;
import com.jd.open.api.sdk.response.service.AfsserviceUnresolvedtaskGetResponse;
import com.jd.open.api.sdk.response.service.AfsserviceWaitauditGetResponse;
import com.jd.open.api.sdk.response.service.AfsserviceWaitfetchGetResponse;
import com.jd.open.api.sdk.response.service.AfsserviceWaitprocesstaskGetResponse;
import com.jd.open.api.sdk.response.service.PageAfsLog;
import com.jd.open.api.sdk.response.service.PageAllTask;
import com.jd.open.api.sdk.response.service.PageFinishedTask;
import com.jd.open.api.sdk.response.service.PageReceiveTask;
import com.jd.open.api.sdk.response.service.PageUnresolvedTask;
import com.jd.open.api.sdk.response.service.PageWaitProcessTask;
import com.jd.open.api.sdk.response.service.PopAfsRefundapplyQuerybyidResponse;
import com.jd.open.api.sdk.response.service.PopAfsRefundapplyQuerylistResponse;
import com.jd.open.api.sdk.response.service.PublicResultListAfsServiceDetail;
import com.jd.open.api.sdk.response.service.PublicResultObjectAfsFreight;
import com.jd.open.api.sdk.response.service.PublicResultObjectAfsLog;
import com.jd.open.api.sdk.response.service.PublicResultObjectAfsService;
import com.jd.open.api.sdk.response.service.PublicResultObjectAllTask;
import com.jd.open.api.sdk.response.service.PublicResultObjectFinishedTask;
import com.jd.open.api.sdk.response.service.PublicResultObjectOrderId;
import com.jd.open.api.sdk.response.service.PublicResultObjectReceiveTask;
import com.jd.open.api.sdk.response.service.PublicResultObjectUnresolvedTask;
import com.jd.open.api.sdk.response.service.PublicResultObjectWaitProcessTask;

import java.util.Date;
import java.util.List;

import net.taltevan.thirdinterface.jingdong.IJdAfsserviceWaitfetchService;
import net.taltevan.thirdinterface.jingdong.util.JdUtils;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The class has no fields. Each call asks JdUtils for a client and builds its own request and
 * result objects, so nothing carries over from one method call to the next.
 */
public class JdAfsserviceWaitfetchService implements
		IJdAfsserviceWaitfetchService {

	/**
	 * Lists after-sales applications from the wait-fetch call, one page at a time. On success the
	 * result holds code, resultCode, resultErrorMsg, totalCount and waitFetchList. Each
	 * waitFetchList entry carries the ware fields, an afsServiceList array of id and apply time,
	 * and, when present, an afsApplyWaitFetch object with the applicant's details. For example,
	 * page_number 2 and page_size 20 are passed through unchanged, and totalCount is copied as
	 * returned.
	 */
	@Override
	public JSONObject waitFetchlist(int afsServiceId, String customerPin,
			long orderId, Date afsApplyTimeBegin, Date afsApplyTimeEnd,
			int page_number, int page_size) throws Exception {
		// Built up in place and returned on every path, so callers always get an object, never
		// null. Keys are added only as each nested part proves non-null.
		JSONObject jResult = new JSONObject();
		try {
			// A client is requested on each call. If JdUtils throws, the catch below turns that
			// into code -111.
			JdClient client = JdUtils.jdclient();
			AfsserviceWaitfetchGetRequest request = new AfsserviceWaitfetchGetRequest();
			// 0 means no id filter, so a service id of 0 cannot be searched for. Any non-zero
			// value is sent, negative values included.
			if (afsServiceId != 0)
				request.setAfsServiceId(afsServiceId);
			// Same 0-as-unset rule for the long order id. Passing orderId 0 leaves the order
			// filter off the request, while 123 sends it.
			if (orderId != 0)
				request.setOrderId(orderId);
			// The two date bounds are independent. Passing only afsApplyTimeBegin sends a start
			// with no end, and nothing here checks that begin comes before end.
			if (afsApplyTimeBegin != null)
				request.setAfsApplyTimeBegin(afsApplyTimeBegin);
			if (afsApplyTimeEnd != null)
				request.setAfsApplyTimeEnd(afsApplyTimeEnd);
			// isNotBlank treats null, "" and whitespace-only text alike, so a pin of "  " is not
			// sent at all.
			if (StringUtils.isNotBlank(customerPin)) {
				request.setCustomerPin(customerPin);
			}
			// Paging values are always sent, with no default and no range check. The caller must
			// supply values the platform accepts.
			request.setPageNumber(page_number);
			request.setPageSize(page_size);

			// execute makes the remote call. SDK or network failures surface as exceptions and end
			// in the catch below.
			AfsserviceWaitfetchGetResponse response = client.execute(request);
			String code = response.getCode();
			// The literal comes first, so a null code does not throw. It falls into the else
			// branch instead.
			if ("0".equals(code)) {
				// code is put only after the check, so on this path the result carries the string
				// "0".
				jResult.put("code", code);
				PublicResultObjectWaitFetch publicResultObjectWaitFetch = response
						.getPublicResultObject();
				// A null payload leaves the result with only code "0" and no list key. Callers
				// must tell that apart from an empty list.
				if (publicResultObjectWaitFetch != null) {
					// ------------返回码------------------
					jResult.put("resultCode",
							publicResultObjectWaitFetch.getResultCode());
					jResult.put("resultErrorMsg",
							publicResultObjectWaitFetch.getResultErrorMsg());
					// ------------AfsWaitfetch------------
					PageWaitFetch pageWaitFetch = publicResultObjectWaitFetch
							.getWaitFetch();

					// Without a page object, totalCount and waitFetchList are both absent,
					// although resultCode and resultErrorMsg were already copied.
					if (pageWaitFetch != null) {
						jResult.put("totalCount", pageWaitFetch.getTotalCount());
						// ------------getResult()------------
						JSONArray jsonArray = new JSONArray();
						// The list itself is not null-checked. A null list makes the for-each
						// throw; the catch then sets code to -111, while totalCount and the keys
						// added before it stay in the result.
						List<AfsPopApplyFetchWaitFetch> list = pageWaitFetch
								.getResult();

						for (AfsPopApplyFetchWaitFetch afsPopApplyFetchWaitFetch : list) {
							// Null entries are dropped, so the output array can be shorter than
							// the page returned. Three entries with the middle one null give an
							// array of two.
							if (afsPopApplyFetchWaitFetch == null) {
								continue;
							}
							// One JSON object per application. Its keys are what callers read, so
							// renaming a key here changes the contract for every caller.
							JSONObject json = new JSONObject();

							json.put("afsApplyId",
									afsPopApplyFetchWaitFetch.getAfsApplyId());
							json.put("afsCategoryId",
									afsPopApplyFetchWaitFetch
											.getAfsCategoryId());
							json.put("wareId",
									afsPopApplyFetchWaitFetch.getWareId());
							json.put("wareName",
									afsPopApplyFetchWaitFetch.getWareName());

							// -----------getAfsServiceList()----------
							JSONArray jsonArrayafsServiceList = new JSONArray();

							// Same rule as the outer loop: a null afsServiceList aborts the whole
							// call into the catch, not just this entry.
							List<AfsServiceWaitFetch> afsServiceList = afsPopApplyFetchWaitFetch
									.getAfsServiceList();
							// Each service becomes a two-field object of id and apply time, and
							// null services are skipped.
							for (AfsServiceWaitFetch afsServiceWaitFetch : afsServiceList) {
								if (afsServiceWaitFetch == null) {
									continue;
								}
								JSONObject jsonObject = new JSONObject();

								jsonObject.put(
										"afsServiceId",
										afsServiceWaitFetch.getAfsServiceId());
								jsonObject.put("afsApplyTime",
										afsServiceWaitFetch.getAfsApplyTime());

								jsonArrayafsServiceList.put(jsonObject);
							}
							// Put even when every service was null, so each entry always has this
							// key, possibly as an empty array.
							json.put("afsServiceList", jsonArrayafsServiceList);

							// -----------getAfsApply()---------------
							AfsApplyWaitFetch afsApplyWaitFetch = afsPopApplyFetchWaitFetch
									.getAfsApply();
							// The applicant block is optional. When getAfsApply returns null, the
							// entry simply has no afsApplyWaitFetch key.
							if (afsApplyWaitFetch != null) {
								JSONObject jsonObject = new JSONObject();

								jsonObject.put("afsApplyId",
										afsApplyWaitFetch.getAfsApplyId());
								jsonObject.put("customerPin",
										afsApplyWaitFetch.getCustomerPin());
								jsonObject.put("customerName",
										afsApplyWaitFetch.getCustomerName());
								jsonObject.put("customerMobilePhone",
										afsApplyWaitFetch
												.getCustomerMobilePhone());
								jsonObject.put("pickwareAddress",
										afsApplyWaitFetch.getPickwareAddress());
								jsonObject.put("afsApplyTime",
										afsApplyWaitFetch.getAfsApplyTime());
								jsonObject.put("orderId",
										afsApplyWaitFetch.getOrderId());

								// Nested under its own key rather than merged into json, so
								// afsApplyId appears both on the entry and inside this object
								// without one overwriting the other.
								json.put("afsApplyWaitFetch", jsonObject);
							}
							jsonArray.put(json);
						}

						// The array is attached only after the loop finishes. A failure inside the
						// loop therefore leaves no waitFetchList key, rather than a partial one.
						jResult.put("waitFetchList", jsonArray);

					}

				}
			} else {
				// Platform-level failure: the non-"0" code is passed through unchanged, getMsg
				// fills error, and no payload keys are added.
				jResult.put("code", code);
				jResult.put("error", response.getMsg());
			}

		} catch (Exception e) {
			// -111 is the code every method here uses for a caught exception. It overwrites a "0"
			// already put, but payload keys put before the throw remain, so callers must check
			// code first.
			jResult.put("code", "-111");
			// A fixed prefix is joined to the exception message. A null message gives the prefix
			// followed by the text "null".
			jResult.put("error", "出现异常信息:" + e.getMessage());
			// The trace goes to standard error only, and the exception is not rethrown, so the
			// caller sees the failure only through code and error.
			e.printStackTrace();
		}
		return jResult;
	}

	/**
	 * Lists applications from the wait-audit call. It takes the same filters as waitFetchlist plus
	 * fetchPin and builds the same result shape, with the applicant block under afsApplyWaitAudit.
	 * The list is stored under waitFetchList, the key waitFetchlist also uses, so a caller reads
	 * both results with one key.
	 */
	@Override
	public JSONObject waitauditlist(int afsServiceId, String fetchPin,
			String customerPin, long orderId, Date afsApplyTimeBegin,
			Date afsApplyTimeEnd, int page_number, int page_size)
			throws Exception {
		JSONObject jResult = new JSONObject();
		try {
			JdClient client = JdUtils.jdclient();
			AfsserviceWaitauditGetRequest request = new AfsserviceWaitauditGetRequest();
			// 0 leaves the service id filter unset, as in the other list methods.
			if (afsServiceId != 0)
				request.setAfsServiceId(afsServiceId);
			// Unlike customerPin, fetchPin is sent without a blank check, so null or "" reaches
			// the request as given.
			request.setFetchPin(fetchPin);
			if (orderId != 0)
				request.setOrderId(orderId);
			if (afsApplyTimeBegin != null)
				request.setAfsApplyTimeBegin(afsApplyTimeBegin);
			if (afsApplyTimeEnd != null)
				request.setAfsApplyTimeEnd(afsApplyTimeEnd);
			// customerPin keeps the blank check: "  " is dropped here, while the same value in
			// fetchPin would be sent.
			if (StringUtils.isNotBlank(customerPin)) {
				request.setCustomerPin(customerPin);
			}
			request.setPageNumber(page_number);
			request.setPageSize(page_size);

			// The call and the success check below follow the same code-"0" rule as waitFetchlist.
			AfsserviceWaitauditGetResponse response = client.execute(request);
			String code = response.getCode();
			if ("0".equals(code)) {
				jResult.put("code", code);
				PublicResultObjectWaitAuditTask publicResultObjectWaitAuditTask = response
						.getPublicResultObject();
				// A null payload leaves only code "0". A non-null one always contributes
				// resultCode and resultErrorMsg, even when the page below is missing.
				if (publicResultObjectWaitAuditTask != null) {
					// ---------------返回码-------------
					jResult.put("resultCode",
							publicResultObjectWaitAuditTask.getResultCode());
					jResult.put("resultErrorMsg",
							publicResultObjectWaitAuditTask.getResultErrorMsg());
					// --------------AfsWaitAudit--------------
					PageWaitAuditTask pageWaitAuditTask = publicResultObjectWaitAuditTask
							.getWaitAudit();
					// No page object means no totalCount and no list key, only the codes copied
					// above.
					if (pageWaitAuditTask != null) {
						jResult.put("totalCount",
								pageWaitAuditTask.getTotalCount());
						// ------------getResult()-----------------
						JSONArray jsonArray = new JSONArray();
						List<AfsPopApplyFetchWaitAudit> list = pageWaitAuditTask
								.getResult();

						// A null result list throws here and ends in the catch, which replaces
						// code "0" with -111.
						for (AfsPopApplyFetchWaitAudit afsPopApplyFetchWaitAudit : list) {
							if (afsPopApplyFetchWaitAudit == null) {
								continue;
							}
							JSONObject json = new JSONObject();

							json.put("afsApplyId",
									afsPopApplyFetchWaitAudit.getAfsApplyId());
							json.put("afsCategoryId",
									afsPopApplyFetchWaitAudit
											.getAfsCategoryId());
							json.put("wareId",
									afsPopApplyFetchWaitAudit.getWareId());
							json.put("wareName",
									afsPopApplyFetchWaitAudit.getWareName());
							// ---------------getAfsServiceList()--------------
							JSONArray jsonArrayafsServiceList = new JSONArray();

							// The inner service list is not null-checked either, so one entry with
							// a null list fails the whole call.
							List<AfsServiceWaitAudit> afsServiceList = afsPopApplyFetchWaitAudit
									.getAfsServiceList();
							for (AfsServiceWaitAudit afsServiceWaitAudit : afsServiceList) {
								if (afsServiceWaitAudit == null) {
									continue;
								}
								JSONObject jsonObject = new JSONObject();

								jsonObject
										.put("afsServiceId",
												afsServiceWaitAudit
														.getAfsServiceId());
								jsonObject.put("afsApplyTime",
										afsServiceWaitAudit.getAfsApplyTime());

								jsonArrayafsServiceList.put(jsonObject);
							}
							json.put("afsServiceList", jsonArrayafsServiceList);
							// --------------getAfsApply()----------------
							AfsApplyWaitAudit afsApplyWaitAudit = afsPopApplyFetchWaitAudit
									.getAfsApply();
							// Applicant details are added only when present. The key
							// afsApplyWaitAudit differs from the afsApplyWaitFetch key in
							// waitFetchlist entries.
							if (afsApplyWaitAudit != null) {
								JSONObject jsonObject = new JSONObject();

								jsonObject.put("afsApplyId",
										afsApplyWaitAudit.getAfsApplyId());
								jsonObject.put("customerPin",
										afsApplyWaitAudit.getCustomerPin());
								jsonObject.put("customerName",
										afsApplyWaitAudit.getCustomerName());
								jsonObject.put("customerMobilePhone",
										afsApplyWaitAudit
												.getCustomerMobilePhone());
								jsonObject.put("pickwareAddress",
										afsApplyWaitAudit.getPickwareAddress());
								jsonObject.put("afsApplyTime",
										afsApplyWaitAudit.getAfsApplyTime());
								jsonObject.put("orderId",
										afsApplyWaitAudit.getOrderId());

								json.put("afsApplyWaitAudit", jsonObject);
							}
							jsonArray.put(json);
						}

						// Same key as the wait-fetch array, not a separate audit key. Changing it
						// changes what callers of this method must read.
						jResult.put("waitFetchList", jsonArray);
					}
				}
			} else {
				jResult.put("code", code);
				jResult.put("error", response.getMsg());
			}

		} catch (Exception e) {
			// Exception path, identical to the other methods: code -111 plus the prefixed message.
			jResult.put("code", "-111");
			jResult.put("error", "出现异常信息:" + e.getMessage());
			e.printStackTrace();
		}
		return jResult;
	}

	/**
	 * Fetches one page from the receive-task call and flattens each AfsServiceMessage into a
	 * single-level object of eleven fields. On success the result holds code, resultCode,
	 * totalCount and receivetaskList. Unlike the wait-fetch and wait-audit lists, no
	 * resultErrorMsg is copied, and there are no nested service or applicant parts.
	 */
	@Override
	public JSONObject getReceivetask(int afsServiceId, String customerPin,
			long orderId, Date afsApplyTimeBegin, Date afsApplyTimeEnd,
			int page_number, int page_size) throws Exception {
		JSONObject jResult = new JSONObject();
		try {
			JdClient client = JdUtils.jdclient();
			AfsserviceReceivetaskGetRequest request = new AfsserviceReceivetaskGetRequest();
			// Filters follow the shared rule: 0 ids, null dates and blank pins are not sent.
			if (afsServiceId != 0)
				request.setAfsServiceId(afsServiceId);
			if (orderId != 0)
				request.setOrderId(orderId);
			if (afsApplyTimeBegin != null)
				request.setAfsApplyTimeBegin(afsApplyTimeBegin);
			if (afsApplyTimeEnd != null)
				request.setAfsApplyTimeEnd(afsApplyTimeEnd);
			if (StringUtils.isNotBlank(customerPin)) {
				request.setCustomerPin(customerPin);
			}
			// Page number and size are sent as given, with no default.
			request.setPageNumber(page_number);
			request.setPageSize(page_size);

			AfsserviceReceivetaskGetResponse response = client.execute(request);
			String code = response.getCode();
			// Only the string "0" counts as success. Any other value, null included, takes the
			// else branch.
			if ("0".equals(code)) {
				jResult.put("code", code);
				PublicResultObjectReceiveTask publicResultObjectReceiveTask = response
						.getPublicResultObject();
				// Only resultCode is copied here, not resultErrorMsg, so an inner failure reaches
				// callers as its code alone.
				if (publicResultObjectReceiveTask != null) {
					// ---------------返回码-------------
					jResult.put("resultCode",
							publicResultObjectReceiveTask.getResultCode());
					// ----------------WaitReceiveAfsService---------------
					PageReceiveTask pageReceiveTask = publicResultObjectReceiveTask
							.getWaitReceiveAfsService();
					// The page comes from getWaitReceiveAfsService. When it is null, neither
					// totalCount nor receivetaskList is added.
					if (pageReceiveTask != null) {
						jResult.put("totalCount", pageReceiveTask
								.getTotalCount());
						// --------------getResult()-----------------------
						JSONArray jsonArray = new JSONArray();
						List<AfsServiceMessage> list = pageReceiveTask
								.getResult();

						// A null list throws into the catch, and null entries are skipped one by
						// one.
						for (AfsServiceMessage afsServiceMessage : list) {
							if (afsServiceMessage == null) {
								continue;
							}
							// Entries are flat: customer and approval fields sit beside the ware
							// fields, not in a nested object.
							JSONObject json = new JSONObject();

							json.put("afsApplyId",
									afsServiceMessage.getAfsApplyId());
							json.put("afsCategoryId",
									afsServiceMessage.getAfsCategoryId());
							json.put("wareId", afsServiceMessage.getWareId());
							json.put("wareName", afsServiceMessage.getWareName());
							json.put("afsServiceId",
									afsServiceMessage.getAfsServiceId());
							json.put("orderId", afsServiceMessage.getOrderId());
							json.put("customerName",
									afsServiceMessage.getCustomerName());
							json.put("customerMobilePhone", afsServiceMessage
									.getCustomerMobilePhone());
							json.put("approveName",
									afsServiceMessage.getApproveName());
							json.put("afsApplyTime",
									afsServiceMessage.getAfsApplyTime());
							json.put("approvedDate",
									afsServiceMessage.getApprovedDate());

							jsonArray.put(json);
						}
						// Attached after the loop, so a throw inside it leaves no receivetaskList
						// key.
						jResult.put("receivetaskList", jsonArray);
					}
				}
			} else {
				// Non-"0" code: the code and the platform message, nothing else.
				jResult.put("code", code);
				jResult.put("error", response.getMsg());
			}

		} catch (Exception e) {
			jResult.put("code", "-111");
			jResult.put("error", "出现异常信息:" + e.getMessage());
			e.printStackTrace();
		}
		return jResult;
	}

	/**
	 * Fetches one page from the wait-process call. It adds an approved-date range and an express
	 * code to the usual filters. Entries have the same eleven flat fields as getReceivetask, and
	 * the result holds code, resultCode, totalCount and waitprocesstaskList.
	 */
	@Override
	public JSONObject getWaitprocesstask(int afsServiceId, String customerPin,
			long orderId, Date afsApplyTimeBegin, Date afsApplyTimeEnd,
			Date approvedDateBegin, Date approvedDateEnd, String expressCode,
			int page_number, int page_size) throws Exception {
		JSONObject jResult = new JSONObject();
		try {
			JdClient client = JdUtils.jdclient();
			AfsserviceWaitprocesstaskGetRequest request = new AfsserviceWaitprocesstaskGetRequest();
			// 0 ids are treated as unset; non-zero values are sent.
			if (afsServiceId != 0)
				request.setAfsServiceId(afsServiceId);
			if (orderId != 0)
				request.setOrderId(orderId);
			if (afsApplyTimeBegin != null)
				request.setAfsApplyTimeBegin(afsApplyTimeBegin);
			if (afsApplyTimeEnd != null)
				request.setAfsApplyTimeEnd(afsApplyTimeEnd);
			if (StringUtils.isNotBlank(customerPin)) {
				request.setCustomerPin(customerPin);
			}
			// The approval bounds are independent of the apply bounds and of each other. Setting
			// only approvedDateEnd sends an upper bound alone.
			if (approvedDateBegin != null)
				request.setApprovedDateBegin(approvedDateBegin);
			if (approvedDateEnd != null)
				request.setApprovedDateEnd(approvedDateEnd);
			// A blank express code is not sent, so "" and "  " both mean no express filter.
			if (StringUtils.isNotBlank(expressCode)) {
				request.setExpressCode(expressCode);
			}
			// Paging is always sent.
			request.setPageNumber(page_number);
			request.setPageSize(page_size);

			// Failures of the remote call are caught below.
			AfsserviceWaitprocesstaskGetResponse response = client
					.execute(request);
			String code = response.getCode();
			if ("0".equals(code)) {
				jResult.put("code", code);
				PublicResultObjectWaitProcessTask publicResultObjectWaitProcessTask = response
						.getPublicResultObject();
				// A null payload stops here, leaving only code "0".
				if (publicResultObjectWaitProcessTask != null) {
					// -----------返回码-----------------
					jResult.put("resultCode",
							publicResultObjectWaitProcessTask.getResultCode());
					// ----------WaitProcessAfsService----------
					PageWaitProcessTask pageWaitProcessTask = publicResultObjectWaitProcessTask
							.getWaitProcessAfsService();
					// The page comes from getWaitProcessAfsService. Without it, totalCount and the
					// list key are absent.
					if (pageWaitProcessTask != null) {
						jResult.put("totalCount",
								pageWaitProcessTask.getTotalCount());
						// -----------getResult()------------------
						JSONArray jsonArray = new JSONArray();
						List<AfsServiceMessage> list = pageWaitProcessTask
								.getResult();

						// A null list ends in the catch; null entries are skipped.
						for (AfsServiceMessage afsServiceMessage : list) {
							if (afsServiceMessage == null) {
								continue;
							}
							JSONObject json = new JSONObject();

							json.put("afsApplyId",
									afsServiceMessage.getAfsApplyId());
							json.put("afsCategoryId",
									afsServiceMessage.getAfsCategoryId());
							json.put("wareId", afsServiceMessage.getWareId());
							json.put("wareName", afsServiceMessage.getWareName());
							json.put("afsServiceId",
									afsServiceMessage.getAfsServiceId());
							json.put("orderId", afsServiceMessage.getOrderId());
							json.put("customerName",
									afsServiceMessage.getCustomerName());
							json.put("customerMobilePhone", afsServiceMessage
									.getCustomerMobilePhone());
							json.put("approveName",
									afsServiceMessage.getApproveName());
							json.put("afsApplyTime",
									afsServiceMessage.getAfsApplyTime());
							json.put("approvedDate",
									afsServiceMessage.getApprovedDate());

							jsonArray.put(json);
						}
						// Key waitprocesstaskList, set only after every entry has been converted.
						jResult.put("waitprocesstaskList", jsonArray);
					}
				}
			} else {
				// Platform error path: code and message only.
				jResult.put("code", code);
				jResult.put("error", response.getMsg());
			}

		} catch (Exception e) {
			jResult.put("code", "-111");
			jResult.put("error", "出现异常信息:" + e.getMessage());
			e.printStackTrace();
		}
		return jResult;
	}

	/**
	 * Fetches one page from the finished-task call with the common filters: service id, order id,
	 * apply date range and customer pin. Entries have the same eleven flat fields as the other
	 * task lists, and the array goes under finishedtaskList next to code, resultCode and
	 * totalCount.
	 */
	@Override
	public JSONObject getFinishedtask(int afsServiceId, String customerPin,
			long orderId, Date afsApplyTimeBegin, Date afsApplyTimeEnd,
			int page_number, int page_size) throws Exception {
		JSONObject jResult = new JSONObject();
		try {
			JdClient client = JdUtils.jdclient();
			AfsserviceFinishedtaskGetRequest request = new AfsserviceFinishedtaskGetRequest();
			
			// 0 service id and 0 order id are not sent.
			if (afsServiceId != 0)
				request.setAfsServiceId(afsServiceId);
			if (orderId != 0)
				request.setOrderId(orderId);
			if (afsApplyTimeBegin != null)
				request.setAfsApplyTimeBegin(afsApplyTimeBegin);
			if (afsApplyTimeEnd != null)
				request.setAfsApplyTimeEnd(afsApplyTimeEnd);
			// A blank customer pin is not sent.
			if (StringUtils.isNotBlank(customerPin)) {
				request.setCustomerPin(customerPin);
			}
			request.setPageNumber(page_number);
			request.setPageSize(page_size);

			// The remote call; exceptions go to the catch below.
			AfsserviceFinishedtaskGetResponse response = client.execute(request);
			String code = response.getCode();
			if ("0".equals(code)) {
				jResult.put("code", code);
				PublicResultObjectFinishedTask publicResultObjectFinishedTask = response
						.getPublicResultObject();
				// Only resultCode is taken from the payload header.
				if (publicResultObjectFinishedTask != null) {
					// -----------返回码-----------------
					jResult.put("resultCode",
							publicResultObjectFinishedTask.getResultCode());
		
					// ----------FinishedAfsService----------
					PageFinishedTask pageFinishedTask = publicResultObjectFinishedTask
							.getFinishedAfsService();
					
					// The page comes from getFinishedAfsService; a null page omits totalCount and
					// finishedtaskList.
					if (pageFinishedTask != null) {
						jResult.put("totalCount", pageFinishedTask.getTotalCount());
						
						// -----------getResult()------------------
						JSONArray jsonArray = new JSONArray();
						List<AfsServiceMessage> list = pageFinishedTask.getResult();

						// A null list throws into the catch; null entries are skipped.
						for (AfsServiceMessage afsServiceMessage : list) {
							if (afsServiceMessage == null) {
								continue;
							}
							JSONObject json = new JSONObject();

							json.put("afsApplyId",
									afsServiceMessage.getAfsApplyId());
							json.put("afsCategoryId",
									afsServiceMessage.getAfsCategoryId());
							json.put("wareId", afsServiceMessage.getWareId());
							json.put("wareName", afsServiceMessage.getWareName());
							json.put("afsServiceId",
									afsServiceMessage.getAfsServiceId());
							json.put("orderId", afsServiceMessage.getOrderId());
							json.put("customerName",
									afsServiceMessage.getCustomerName());
							json.put("customerMobilePhone", afsServiceMessage
									.getCustomerMobilePhone());
							json.put("approveName",
									afsServiceMessage.getApproveName());
							json.put("afsApplyTime",
									afsServiceMessage.getAfsApplyTime());
							json.put("approvedDate",
									afsServiceMessage.getApprovedDate());

							jsonArray.put(json);
						}
						// The array is placed only after the loop finishes.
						jResult.put("finishedtaskList", jsonArray);
					}
				}
			} else {
				// Non-"0" code: code and message only.
				jResult.put("code", code);
				jResult.put("error", response.getMsg());
			}
		} catch (Exception e) {
			jResult.put("code", "-111");
			jResult.put("error", "出现异常信息:" + e.getMessage());
			e.printStackTrace();
		}
		return jResult;
	}

	/**
	 * Fetches one page from the unresolved-task call with the common filters. Its result has the
	 * same shape as getFinishedtask, except that the list key is unresolvedtaskList.
	 */
	@Override
	public JSONObject getUnresolvedtask(int afsServiceId, String customerPin,
			long orderId, Date afsApplyTimeBegin, Date afsApplyTimeEnd,
			int page_number, int page_size) throws Exception {
		JSONObject jResult = new JSONObject();
		try {
			JdClient client = JdUtils.jdclient();
			AfsserviceUnresolvedtaskGetRequest request = new AfsserviceUnresolvedtaskGetRequest();
			
			// Unset filters follow the shared 0, null and blank rule.
			if (afsServiceId != 0)
				request.setAfsServiceId(afsServiceId);
			if (orderId != 0)
				request.setOrderId(orderId);
			if (afsApplyTimeBegin != null)
				request.setAfsApplyTimeBegin(afsApplyTimeBegin);
			if (afsApplyTimeEnd != null)
				request.setAfsApplyTimeEnd(afsApplyTimeEnd);
			if (StringUtils.isNotBlank(customerPin)) {
				request.setCustomerPin(customerPin);
			}
			request.setPageNumber(page_number);
			request.setPageSize(page_size);

			// Any exception from the call ends in the catch below.
			AfsserviceUnresolvedtaskGetResponse response = client.execute(request);
			
			String code = response.getCode();
			if ("0".equals(code)) {
				jResult.put("code", code);
				
				PublicResultObjectUnresolvedTask publicResultObjectUnresolvedTask = response
						.getPublicResultObject();
				// A null payload leaves code "0" alone in the result.
				if (publicResultObjectUnresolvedTask != null) {
					// -----------返回码-----------------
					jResult.put("resultCode",publicResultObjectUnresolvedTask.getResultCode());
	
					// ----------UnresolvedAfsService----------
					PageUnresolvedTask pageUnresolvedTask = publicResultObjectUnresolvedTask
							.getUnresolvedAfsService();
					
					// The page comes from getUnresolvedAfsService; without it no totalCount or
					// list is added.
					if (pageUnresolvedTask != null) {
						jResult.put("totalCount", pageUnresolvedTask.getTotalCount());
						
						// -----------getResult()------------------
						JSONArray jsonArray = new JSONArray();
						List<AfsServiceMessage> list = pageUnresolvedTask.getResult();

						// A null list ends in the catch, and null entries are skipped.
						for (AfsServiceMessage afsServiceMessage : list) {
							if (afsServiceMessage == null) {
								continue;
							}
							JSONObject json = new JSONObject();

							json.put("afsApplyId",
									afsServiceMessage.getAfsApplyId());
							json.put("afsCategoryId",
									afsServiceMessage.getAfsCategoryId());
							json.put("wareId", afsServiceMessage.getWareId());
							json.put("wareName", afsServiceMessage.getWareName());
							json.put("afsServiceId",
									afsServiceMessage.getAfsServiceId());
							json.put("orderId", afsServiceMessage.getOrderId());
							json.put("customerName",
									afsServiceMessage.getCustomerName());
							json.put("customerMobilePhone", afsServiceMessage
									.getCustomerMobilePhone());
							json.put("approveName",
									afsServiceMessage.getApproveName());
							json.put("afsApplyTime",
									afsServiceMessage.getAfsApplyTime());
							json.put("approvedDate",
									afsServiceMessage.getApprovedDate());

							jsonArray.put(json);
						}
						// Key unresolvedtaskList.
						jResult.put("unresolvedtaskList", jsonArray);
					}
				}
			} else {
				// Platform error path.
				jResult.put("code", code);
				jResult.put("error", response.getMsg());
			}
		} catch (Exception e) {
			jResult.put("code", "-111");
			jResult.put("error", "出现异常信息:" + e.getMessage());
			e.printStackTrace();
		}
		return jResult;
	}

	/**
	 * Fetches one page from the all-task call. It filters by the apply and approved date ranges as
	 * well as the common fields, but takes no express code, unlike getWaitprocesstask. Entries
	 * have the eleven flat fields, and the result key is alltaskList.
	 */
	@Override
	public JSONObject getAlltask(int afsServiceId, String customerPin,
			long orderId, Date afsApplyTimeBegin, Date afsApplyTimeEnd,
			Date approvedDateBegin, Date approvedDateEnd, int page_number, int page_size)
			throws Exception {
		JSONObject jResult = new JSONObject();
		try {
			JdClient client = JdUtils.jdclient();
			AfsserviceAlltaskGetRequest request = new AfsserviceAlltaskGetRequest();
			
			if (afsServiceId != 0)
				request.setAfsServiceId(afsServiceId);
			if (orderId != 0)
				request.setOrderId(orderId);
			if (afsApplyTimeBegin != null)
				request.setAfsApplyTimeBegin(afsApplyTimeBegin);
			if (afsApplyTimeEnd != null)
				request.setAfsApplyTimeEnd(afsApplyTimeEnd);
			if (StringUtils.isNotBlank(customerPin)) {
				request.setCustomerPin(customerPin);
			}
			// Approval bounds are sent independently: either one may be null.
			if (approvedDateBegin != null)
				request.setApprovedDateBegin(approvedDateBegin);
			if (approvedDateEnd != null)
				request.setApprovedDateEnd(approvedDateEnd);
			// Paging is always sent.
			request.setPageNumber(page_number);
			request.setPageSize(page_size);

			// Exceptions from the call end in the catch below.
			AfsserviceAlltaskGetResponse response = client.execute(request);
			
			String code = response.getCode();
			if ("0".equals(code)) {
				jResult.put("code", code);
				
				PublicResultObjectAllTask publicResultObjectAllTask = response.getPublicResultObject();
				// A null payload leaves only code "0".
				if (publicResultObjectAllTask != null) {
					// -----------返回码-----------------
					jResult.put("resultCode",publicResultObjectAllTask.getResultCode());
	
					// ----------AllAfsService----------
					PageAllTask pageAllTask = publicResultObjectAllTask.getAllAfsService();
					
					// The page comes from getAllAfsService; a null page omits totalCount and
					// alltaskList.
					if (pageAllTask != null) {
						jResult.put("totalCount", pageAllTask.getTotalCount());
						
						// -----------getResult()------------------
						JSONArray jsonArray = new JSONArray();
						List<AfsServiceMessage> list = pageAllTask.getResult();

						// A null list throws into the catch, and null entries are skipped.
						for (AfsServiceMessage afsServiceMessage : list) {
							if (afsServiceMessage == null) {
								continue;
							}
							JSONObject json = new JSONObject();

							json.put("afsApplyId",
									afsServiceMessage.getAfsApplyId());
							json.put("afsCategoryId",
									afsServiceMessage.getAfsCategoryId());
							json.put("wareId", afsServiceMessage.getWareId());
							json.put("wareName", afsServiceMessage.getWareName());
							json.put("afsServiceId",
									afsServiceMessage.getAfsServiceId());
							json.put("orderId", afsServiceMessage.getOrderId());
							json.put("customerName",
									afsServiceMessage.getCustomerName());
							json.put("customerMobilePhone", afsServiceMessage
									.getCustomerMobilePhone());
							json.put("approveName",
									afsServiceMessage.getApproveName());
							json.put("afsApplyTime",
									afsServiceMessage.getAfsApplyTime());
							json.put("approvedDate",
									afsServiceMessage.getApprovedDate());

							jsonArray.put(json);
						}
						// Key alltaskList.
						jResult.put("alltaskList", jsonArray);
					}
				}
			} else {
				// Platform error path.
				jResult.put("code", code);
				jResult.put("error", response.getMsg());
			}
		} catch (Exception e) {
			jResult.put("code", "-111");
			jResult.put("error", "出现异常信息:" + e.getMessage());
			e.printStackTrace();
		}
		return jResult;
	}

	/**
	 * Looks up one after-sales service by id and copies its single AfsServiceOut into a flat
	 * afsServiceOut object. That object includes the pickup and return addresses, each split into
	 * province, city, county, village and address.
	 */
	@Override
	public JSONObject getServiceinfo(int afsServiceId) throws Exception {
		JSONObject jResult = new JSONObject();
		try {
			JdClient client = JdUtils.jdclient();
			AfsserviceServiceinfoGetRequest request = new AfsserviceServiceinfoGetRequest();
			// No 0 check here, unlike the list methods: an id of 0 is sent as 0.
			request.setAfsServiceId(afsServiceId);
			AfsserviceServiceinfoGetResponse response = client
					.execute(request);

			String code = response.getCode();
			if ("0".equals(code)) {
				jResult.put("code", code);
				
				PublicResultObjectAfsService publicResultObjectAfsService = response.getPublicResultObject();
				// A null payload leaves only code "0"; otherwise resultCode is copied.
				if (publicResultObjectAfsService != null) {
					//-------------返回码--------------------
					jResult.put("resultCode", publicResultObjectAfsService.getResultCode());
					
					//-------------AfsServiceOut-------------
					AfsServiceOut afsServiceOut = publicResultObjectAfsService.getAfsServiceOut();
					
					// When the service object is null the afsServiceOut key is absent, which is
					// the caller's sign that nothing came back.
					if (afsServiceOut != null) {
						JSONObject json = new JSONObject();
						
						json.put("afsApplyId", afsServiceOut.getAfsApplyId());
						json.put("afsCategoryId", afsServiceOut.getAfsCategoryId());
						json.put("wareId", afsServiceOut.getWareId());
						json.put("wareName", afsServiceOut.getWareName());
						json.put("afsServiceId", afsServiceOut.getAfsServiceId());
						json.put("orderId", afsServiceOut.getOrderId());
						json.put("customerName", afsServiceOut.getCustomerName());
						json.put("customerMobilePhone", afsServiceOut.getCustomerMobilePhone());
						json.put("approveName", afsServiceOut.getApproveName());
						json.put("afsApplyTime", afsServiceOut.getAfsApplyTime());
						json.put("approvedDate", afsServiceOut.getApprovedDate());
						// processedDate and the later fields appear only in this single-service
						// view, not in the task-list entries.
						json.put("processedDate", afsServiceOut.getProcessedDate());
						json.put("orderRemark", afsServiceOut.getOrderRemark());
						json.put("pickwareProvince", afsServiceOut.getPickwareProvince());
						json.put("pickwareCity", afsServiceOut.getPickwareCity());
						json.put("pickwareCounty", afsServiceOut.getPickwareCounty());
						json.put("pickwareVillage", afsServiceOut.getPickwareVillage());
						json.put("pickwareAddress", afsServiceOut.getPickwareAddress());
						json.put("returnwareProvince", afsServiceOut.getReturnwareProvince());
						json.put("returnwareCity", afsServiceOut.getReturnwareCity());
						json.put("returnwareCounty", afsServiceOut.getReturnwareCounty());
						json.put("returnwareVillage", afsServiceOut.getReturnwareVillage());
						json.put("returnwareAddress", afsServiceOut.getReturnwareAddress());
						json.put("customerExpect", afsServiceOut.getCustomerExpect());
						json.put("questionDesc", afsServiceOut.getQuestionDesc());
						json.put("customerEmail", afsServiceOut.getCustomerEmail());
						json.put("receiveDate", afsServiceOut.getReceiveDate());
						json.put("createName", afsServiceOut.getCreateName());
						json.put("createDate", afsServiceOut.getCreateDate());
						
						// Nested under afsServiceOut, so its resultCode-free fields never clash
						// with top-level keys.
						jResult.put("afsServiceOut", json);
					}
				}
			} else {
				// Platform error path.
				jResult.put("code", code);
				jResult.put("error", response.getMsg());
			}
		} catch (Exception e) {
			jResult.put("code", "-111");
			jResult.put("error", "出现异常信息:" + e.getMessage());
			e.printStackTrace();
		}
		return jResult;
	}

	/**
	 * Sends an order id to the original-order-id call and copies back resultCode and the returned
	 * orderId. The orderId key holds the value from the payload, not the argument passed in.
	 */
	@Override
	public JSONObject getOriginalorderid(long orderId) throws Exception {
		JSONObject jResult = new JSONObject();
		try {
			JdClient client = JdUtils.jdclient();
			AfsserviceOriginalorderidGetRequest request = new AfsserviceOriginalorderidGetRequest();
			// Sent unconditionally, 0 included.
			request.setOrderId(orderId);
			AfsserviceOriginalorderidGetResponse response = client
					.execute(request);

			String code = response.getCode();
			if ("0".equals(code)) {
				jResult.put("code", code);
				
				PublicResultObjectOrderId publicResultObjectOrderId = response.getPublicResultObject();
				
				// A null payload leaves only code "0", with no orderId key.
				if (publicResultObjectOrderId != null) {
					//---------返回码----------
					jResult.put("resultCode", publicResultObjectOrderId.getResultCode());
					//---------orderId-----------
					jResult.put("orderId", publicResultObjectOrderId.getOrderId());
				}
			} else {
				// Platform error path.
				jResult.put("code", code);
				jResult.put("error", response.getMsg());
			}

		} catch (Exception e) {
			jResult.put("code", "-111");
			jResult.put("error", "出现异常信息:" + e.getMessage());
			e.printStackTrace();
		}
		return jResult;
	}

	/**
	 * Lists the detail records of one after-sales service under modelList. Each record carries
	 * ware data, three category ids, and creator and updater names with dates. The payload is a
	 * list result, read through getPublicResultList rather than getPublicResultObject.
	 */
	@Override
	public JSONObject getServicedetail(int afsServiceId) throws Exception {
		JSONObject jResult = new JSONObject();
		try {
			JdClient client = JdUtils.jdclient();
			AfsserviceServicedetailListRequest request = new AfsserviceServicedetailListRequest();
			// The id is sent as given, with no 0 check.
			request.setAfsServiceId(afsServiceId);
			
			AfsserviceServicedetailListResponse response = client
					.execute(request);

			String code = response.getCode();
			if ("0".equals(code)) {
				jResult.put("code", code);
				
				PublicResultListAfsServiceDetail publicResultListAfsServiceDetail = response.getPublicResultList();
				// A null payload leaves only code "0".
				if (publicResultListAfsServiceDetail != null) {
					// -----------返回码-----------------
					jResult.put("resultCode",publicResultListAfsServiceDetail.getResultCode());
					//------------modelList-----------
					JSONArray jsonArray = new JSONArray();
					
					// A null model list makes the loop throw into the catch after resultCode was
					// already put.
					List<AfsServiceDetail> list = publicResultListAfsServiceDetail.getModelList();
					
					// Null records are skipped, so modelList can be shorter than the returned
					// list.
					for (AfsServiceDetail afsServiceDetail : list) {
						if (afsServiceDetail == null) {
							continue;
						}
						JSONObject json = new JSONObject();

						json.put("afsServiceDetailId",afsServiceDetail.getAfsServiceDetailId());
						json.put("afsServiceId", afsServiceDetail.getAfsServiceId());
						json.put("wareId", afsServiceDetail.getWareId());
						json.put("wareName", afsServiceDetail.getWareName());
						json.put("afsServiceId", afsServiceDetail.getAfsServiceId());
						json.put("wareDescribe", afsServiceDetail.getWareDescribe());
						json.put("wareBrand", afsServiceDetail.getWareBrand());
						json.put("wareCid1", afsServiceDetail.getWareCid1());
						json.put("wareCid2", afsServiceDetail.getWareCid2());
						json.put("wareCid3", afsServiceDetail.getWareCid3());
						json.put("createName", afsServiceDetail.getCreateName());
						json.put("updateName", afsServiceDetail.getUpdateName());
						json.put("createDate", afsServiceDetail.getCreateDate());
						json.put("updateDate", afsServiceDetail.getUpdateDate());

						jsonArray.put(json);
					}
					// Put even when every record was null, giving an empty array rather than no
					// key.
					jResult.put("modelList", jsonArray);
					
				}
			} else {
				// Platform error path.
				jResult.put("code", code);
				jResult.put("error", response.getMsg());
			}

		} catch (Exception e) {
			jResult.put("code", "-111");
			jResult.put("error", "出现异常信息:" + e.getMessage());
			e.printStackTrace();
		}
		return jResult;
	}

	/**
	 * Reads the freight record of one after-sales service and copies it into freightOut. The
	 * record covers freight and express codes, the freight amount and modified amount, the express
	 * company and a remark.
	 */
	@Override
	public JSONObject getFreightmessage(int afsServiceId) throws Exception {
		JSONObject jResult = new JSONObject();
		try {
			JdClient client = JdUtils.jdclient();
			AfsserviceFreightmessageGetRequest request = new AfsserviceFreightmessageGetRequest();
			// The id is sent as given, with no 0 check.
			request.setAfsServiceId(afsServiceId);
			
			AfsserviceFreightmessageGetResponse response = client
					.execute(request);

			String code = response.getCode();
			if ("0".equals(code)) {
				jResult.put("code", code);
				
				PublicResultObjectAfsFreight publicResultObjectAfsFreight = response.getPublicResultObject();
				// A null payload leaves only code "0".
				if (publicResultObjectAfsFreight != null) {
					// -----------返回码-----------------
					jResult.put("resultCode",publicResultObjectAfsFreight.getResultCode());
					//------------result-----------
					AfsFreightOut afsFreightOut = publicResultObjectAfsFreight.getResult();
					
					// A null record omits freightOut while resultCode stays in the result.
					if (afsFreightOut != null) {
						JSONObject json = new JSONObject();
						
						json.put("afsFreightId", afsFreightOut.getAfsFreightId());
						json.put("afsServiceId", afsFreightOut.getAfsServiceId());
						json.put("partReceiveId", afsFreightOut.getPartReceiveId());
						json.put("freightCode", afsFreightOut.getFreightCode());
						json.put("expressCode", afsFreightOut.getExpressCode());
						json.put("freightMoney", afsFreightOut.getFreightMoney());
						json.put("modifiedMoney", afsFreightOut.getModifiedMoney());
						json.put("expressCompany", afsFreightOut.getExpressCompany());
						json.put("remark", afsFreightOut.getRemark());
						
						// Nested under freightOut.
						jResult.put("freightOut", json);
					}
				}
			} else {
				// Platform error path.
				jResult.put("code", code);
				jResult.put("error", response.getMsg());
			}

		} catch (Exception e) {
			jResult.put("code", "-111");
			jResult.put("error", "出现异常信息:" + e.getMessage());
			e.printStackTrace();
		}
		return jResult;
	}

	/**
	 * Reads the unpacking record of one after-sales service. It copies resultCode, resultErrorMsg
	 * and, when present, a partReceiveOut object with receiver, waybill, judgment, quality, ware,
	 * serial, attachment and appearance fields.
	 */
	@Override
	public JSONObject getUnpackinginfo(int afsServiceId) throws Exception {
		JSONObject jResult = new JSONObject();
		try {
			JdClient client = JdUtils.jdclient();
			AfsserviceUnpackinginfoGetRequest request = new AfsserviceUnpackinginfoGetRequest();
			// The id is sent as given.
			request.setAfsServiceId(afsServiceId);
			
			AfsserviceUnpackinginfoGetResponse response = client
					.execute(request);

			String code = response.getCode();
			if ("0".equals(code)) {
				jResult.put("code", code);
				
				PublicResultObjectUnpackingInfo publicResultObjectAfsFreight = response.getPublicResultObject();
				// The payload variable is checked for null before any header field is read; a null
				// payload leaves only code "0".
				if (publicResultObjectAfsFreight != null) {
					// -----------返回码-----------------
					jResult.put("resultCode",publicResultObjectAfsFreight.getResultCode());
					
					// resultErrorMsg is copied here, unlike the freight and service-info calls.
					jResult.put("resultErrorMsg", publicResultObjectAfsFreight.getResultErrorMsg());
					
					//------------PartReceiveOut-----------
					PartReceiveOut partReceiveOut = publicResultObjectAfsFreight.getPartReceiveOut();
					
					// A missing receive record omits partReceiveOut but keeps both header fields.
					if (partReceiveOut != null) {
						JSONObject json = new JSONObject();
						
						json.put("receivePin", partReceiveOut.getReceivePin());
						json.put("afsServiceId", partReceiveOut.getAfsServiceId());
						json.put("partReceiveId", partReceiveOut.getPartReceiveId());
						json.put("receiveName", partReceiveOut.getReceiveName());
						json.put("waybill", partReceiveOut.getWaybill());
						json.put("receiveJudgment", partReceiveOut.getReceiveJudgment());
						json.put("partQuality", partReceiveOut.getPartQuality());
						json.put("wareId", partReceiveOut.getWareId());
						json.put("wareName", partReceiveOut.getWareName());
						json.put("wareSn", partReceiveOut.getWareSn());
						json.put("wareAttachment", partReceiveOut.getWareAttachment());
						json.put("partAppearance", partReceiveOut.getPartAppearance());
						json.put("remark", partReceiveOut.getRemark());
						json.put("createName", partReceiveOut.getCreateName());
						json.put("createDate", partReceiveOut.getCreateDate());
						
						jResult.put("partReceiveOut", json);
					}
				}
			} else {
				// Platform error path.
				jResult.put("code", code);
				jResult.put("error", response.getMsg());
			}

		} catch (Exception e) {
			jResult.put("code", "-111");
			jResult.put("error", "出现异常信息:" + e.getMessage());
			e.printStackTrace();
		}
		return jResult;
	}

	/**
	 * Fetches one page of log records for an after-sales service and lists them under afsLogList
	 * with operator and time fields. Unlike the task lists, no totalCount is copied, so callers
	 * cannot learn the total from this result.
	 */
	@Override
	public JSONObject getServicelog(int afsServiceId, int pageNumber, int pageSize)
			throws Exception {
		JSONObject jResult = new JSONObject();
		try {
			JdClient client = JdUtils.jdclient();
			AfsserviceServicelogGetRequest request = new AfsserviceServicelogGetRequest();
			// The id and both paging values are sent unconditionally, 0 included.
			request.setAfsServiceId(afsServiceId);
			request.setPageNumber(pageNumber);
			request.setPageSize(pageSize);
			
			AfsserviceServicelogGetResponse response = client
					.execute(request);

			String code = response.getCode();
			if ("0".equals(code)) {
				jResult.put("code", code);
				
				PublicResultObjectAfsLog publicResultObjectAfsLog = response.getPublicResultObject();
				
				// A null payload leaves only code "0".
				if (publicResultObjectAfsLog != null) {
					//---------------返回码----------------
					jResult.put("resultCode", publicResultObjectAfsLog.getResultCode());
					
					//---------------AfsLog--------------
					PageAfsLog pageAfsLog = publicResultObjectAfsLog.getAfsLog();
					
					// A null log page omits afsLogList but keeps resultCode.
					if (pageAfsLog != null) 
					{
						JSONArray jsonArray = new JSONArray();
						List<AfsLog> list = pageAfsLog.getResult();
						
						// A null record list throws into the catch; null records are skipped.
						for (AfsLog afsLog : list) 
						{
							if (afsLog == null) {
								continue;
							}
							JSONObject json = new JSONObject();

							json.put("afsLogId",afsLog.getAfsLogId());
							json.put("relationId", afsLog.getRelationId());
							json.put("operateRemark", afsLog.getOperateRemark());
							json.put("operatePin", afsLog.getOperatePin());
							json.put("operateName", afsLog.getOperateName());
							json.put("operateDate", afsLog.getOperateDate());

							jsonArray.put(json);
						}
						// Attached only after all records are converted.
						jResult.put("afsLogList", jsonArray);
					}	
				}
			} else {
				// Platform error path.
				jResult.put("code", code);
				jResult.put("error", response.getMsg());
			}

		} catch (Exception e) {
			jResult.put("code", "-111");
			jResult.put("error", "出现异常信息:" + e.getMessage());
			e.printStackTrace();
		}
		return jResult;
	}

	/**
	 * Lists the after-sales history of one order under afsServiceHistoryList, with six fields per
	 * record including approved and processed dates. The payload is a list result, so there is no
	 * page object or totalCount.
	 */
	@Override
	public JSONObject afsServiceHistoryList(long orderId) throws Exception {
		JSONObject jResult = new JSONObject();
		try {
			JdClient client = JdUtils.jdclient();
			AfsserviceHistoryGetRequest request = new AfsserviceHistoryGetRequest();
			// The order id is sent as given.
			request.setOrderId(orderId);
			
			AfsserviceHistoryGetResponse response = client
					.execute(request);

			String code = response.getCode();
			if ("0".equals(code)) {
				jResult.put("code", code);
				
				PublicResultListAfsServiceHistory publicResultListAfsServiceHistory = response.getPublicResultList();
				
				// A null payload leaves only code "0"; otherwise both resultCode and
				// resultErrorMsg are copied before the list.
				if (publicResultListAfsServiceHistory != null) 
				{
					// -----------返回码-----------------
					jResult.put("resultCode",publicResultListAfsServiceHistory.getResultCode());
					// -----------resultErrorMsg-----------------
					jResult.put("resultErrorMsg",publicResultListAfsServiceHistory.getResultErrorMsg());
					
					JSONArray jsonArray = new JSONArray();
					List<AfsServiceHistory> list = publicResultListAfsServiceHistory.getAfsServiceHistoryList();
					
					// A null history list throws into the catch after the header fields were put;
					// null records are skipped.
					for (AfsServiceHistory afsServiceHistory : list) {
						if (afsServiceHistory == null) {
							continue;
						}
						JSONObject json = new JSONObject();

						json.put("customerName",afsServiceHistory.getCustomerName());
						json.put("afsApplyTime", afsServiceHistory.getAfsApplyTime());
						json.put("afsServiceId", afsServiceHistory.getAfsServiceId());
						json.put("approvedDate", afsServiceHistory.getApprovedDate());
						json.put("processedDate", afsServiceHistory.getProcessedDate());
						json.put("orderId", afsServiceHistory.getOrderId());

						jsonArray.put(json);
					}
					// Put even when empty.
					jResult.put("afsServiceHistoryList", jsonArray);
				}
			} else {
				// Platform error path.
				jResult.put("code", code);
				jResult.put("error", response.getMsg());
			}

		} catch (Exception e) {
			jResult.put("code", "-111");
			jResult.put("error", "出现异常信息:" + e.getMessage());
			e.printStackTrace();
		}
		return jResult;
	}

	/**
	 * Lists the system messages of one after-sales service under messageSystemList. Each message
	 * carries its id, the service id, a title and a context.
	 */
	@Override
	public JSONObject getMessagesystem(int afsServiceId) throws Exception {
		JSONObject jResult = new JSONObject();
		try {
			JdClient client = JdUtils.jdclient();
			AfsserviceMessagesystemGetRequest request = new AfsserviceMessagesystemGetRequest();
			// The id is sent unconditionally.
			request.setAfsServiceId(afsServiceId);
			
			AfsserviceMessagesystemGetResponse response = client
					.execute(request);

			String code = response.getCode();
			if ("0".equals(code)) {
				jResult.put("code", code);
				
				PublicResultListMessageSystemInfo publicResultListMessageSystemInfo = response.getPublicResultList();
				
				// A null payload leaves only code "0"; otherwise resultCode and resultErrorMsg
				// come first.
				if (publicResultListMessageSystemInfo != null) 
				{
					// ----------------返回码----------------
					jResult.put("resultCode",publicResultListMessageSystemInfo.getResultCode());
					// ----------------resultErrorMsg-------------
					jResult.put("resultErrorMsg",publicResultListMessageSystemInfo.getResultErrorMsg());
					
					JSONArray jsonArray = new JSONArray();
					List<AfsMessageOut> list = publicResultListMessageSystemInfo.getMessageSystem();
					
					// A null message list ends in the catch; null messages are skipped.
					for (AfsMessageOut afsMessageOut : list) {
						if (afsMessageOut == null) {
							continue;
						}
						JSONObject json = new JSONObject();

						json.put("afsMessageId",afsMessageOut.getAfsMessageId());
						json.put("afsServiceId", afsMessageOut.getAfsServiceId());
						json.put("title", afsMessageOut.getTitle());
						json.put("context", afsMessageOut.getContext());
						

						jsonArray.put(json);
					}
					// Key messageSystemList, present even when empty.
					jResult.put("messageSystemList", jsonArray);
				}
			} else {
				// Platform error path.
				jResult.put("code", code);
				jResult.put("error", response.getMsg());
			}

		} catch (Exception e) {
			jResult.put("code", "-111");
			jResult.put("error", "出现异常信息:" + e.getMessage());
			e.printStackTrace();
		}
		return jResult;
	}

	/**
	 * Reads the refund information of one after-sales service. When present, it builds an
	 * afsRefundInfoOut object from four parts: the finance detail list, the signature list, one
	 * finance record and one refund record. The two lists are always added once the refund info
	 * exists; the two single records are added only when non-null.
	 */
	@Override
	public JSONObject getRefundinfo(int afsServiceId) throws Exception {
		JSONObject jResult = new JSONObject();
		try {
			JdClient client = JdUtils.jdclient();
			AfsserviceRefundinfoGetRequest request = new AfsserviceRefundinfoGetRequest();
			// The id is sent as given.
			request.setAfsServiceId(afsServiceId);
			
			AfsserviceRefundinfoGetResponse response = client
					.execute(request);

			String code = response.getCode();
			if ("0".equals(code)) {
				jResult.put("code", code);
				
				PublicResultObjectRefundInfo publicResultObjectRefundInfo = response.getPublicResultObject();
				
				// A null payload leaves only code "0".
				if (publicResultObjectRefundInfo != null) 
				{
					// -----------返回码-----------------
					jResult.put("resultCode",publicResultObjectRefundInfo.getResultCode());
					jResult.put("resultErrorMsg",publicResultObjectRefundInfo.getResultErrorMsg());
					
					// Created before the null check, so when the refund info is null this array is
					// simply discarded and no afsRefundInfoOut key appears.
					JSONArray jsonArray = new JSONArray();
					
					AfsRefundInfoOut afsRefundInfoOut = publicResultObjectRefundInfo.getAfsRefundInfoOut();
					
					if (afsRefundInfoOut != null) 
					{
						// A null detail list throws into the catch, with resultCode and
						// resultErrorMsg already in the result.
						List<AfsFinanceDetailOut> list = afsRefundInfoOut.getAfsFinanceDetailOuts();
						
						// Null detail rows are skipped; each row keeps money, count, account and
						// bank fields.
						for (AfsFinanceDetailOut afsFinanceDetailOut : list) {
							if (afsFinanceDetailOut == null) {
								continue;
							}
							JSONObject json = new JSONObject();
		
							json.put("id",afsFinanceDetailOut.getId());
							json.put("orderId", afsFinanceDetailOut.getOrderId());
							json.put("wareId", afsFinanceDetailOut.getWareId());
							json.put("financeId", afsFinanceDetailOut.getFinanceId());
							json.put("refundMoney", afsFinanceDetailOut.getRefundMoney());
							json.put("payMoney", afsFinanceDetailOut.getPayMoney());
							json.put("refundNum", afsFinanceDetailOut.getRefundNum());
							json.put("account", afsFinanceDetailOut.getAccount());
							json.put("bank", afsFinanceDetailOut.getBank());
							json.put("createdDate", afsFinanceDetailOut.getCreatedDate());

							jsonArray.put(json);
						}
						// Collects all four parts, so they reach callers together under one key
						// instead of at the top level.
						JSONObject jsonObject = new JSONObject();
						jsonObject.put("afsFinanceDetailOutList", jsonArray);
						
						//--------------getAfsSignatureOut()
						JSONArray jsonArraySignature = new JSONArray();
						// This list is read only after the detail loop has finished. A null
						// signature list still aborts the whole call into the catch, and the
						// finished detail array is lost with it.
						List<AfsSignatureOut> afsSignatureOutList = afsRefundInfoOut.getAfsSignatureOut();
						
						// Null signatures are skipped; each keeps operator name, remark and time.
						for (AfsSignatureOut afsSignatureOut : afsSignatureOutList) {
							if (afsSignatureOut == null) {
								continue;
							}
							JSONObject json = new JSONObject();
		
							json.put("opName",afsSignatureOut.getOpName());
							json.put("remark", afsSignatureOut.getRemark());
							json.put("opTime", afsSignatureOut.getOpTime());
		
							jsonArraySignature.put(json);
						}
						jsonObject.put("afsSignatureOutList", jsonArraySignature);
						
						//----------AfsFinanceOut------------
						AfsFinanceOut afsFinanceOut = afsRefundInfoOut.getAfsFinanceOut();
						// The finance record is optional; without it the afsFinanceOut key is
						// absent.
						if (afsFinanceOut != null) 
						{
							JSONObject json = new JSONObject();
		
							json.put("userName",afsFinanceOut.getUserName());
							json.put("userId", afsFinanceOut.getUserId());
							json.put("serviceId", afsFinanceOut.getServiceId());
							json.put("idFinance", afsFinanceOut.getIdFinance());
							json.put("orderId", afsFinanceOut.getOrderId());
							json.put("reason", afsFinanceOut.getReason());
							json.put("bilv", afsFinanceOut.getBilv());
							json.put("price", afsFinanceOut.getPrice());
							json.put("margReason", afsFinanceOut.getMargReason());
							json.put("refundment", afsFinanceOut.getRefundment());
							json.put("carriage", afsFinanceOut.getCarriage());
							json.put("rebate", afsFinanceOut.getRebate());
							json.put("type", afsFinanceOut.getType());
							json.put("bank", afsFinanceOut.getBank());
							json.put("wareId", afsFinanceOut.getWareId());
							json.put("wareName", afsFinanceOut.getWareName());
							json.put("memberPhone", afsFinanceOut.getMemberPhone());
							json.put("opPin", afsFinanceOut.getOpPin());
							json.put("opName", afsFinanceOut.getOpName());
							json.put("opTime", afsFinanceOut.getOpTime());
							json.put("account", afsFinanceOut.getAccount());
							json.put("codeAccount", afsFinanceOut.getCodeAccount());
							json.put("notes", afsFinanceOut.getNotes());
		
							jsonObject.put("afsFinanceOut", json);
						}
						
						//----------AfsRefundOut----------------
						AfsRefundOut afsRefundOut = afsRefundInfoOut.getAfsRefundOut();
						// The refund record is optional in the same way.
						if (afsRefundOut != null) 
						{
							JSONObject json = new JSONObject();
		
							json.put("afsRefundId",afsRefundOut.getAfsRefundId());
							json.put("afsServiceId", afsRefundOut.getAfsServiceId());
							json.put("suggestAmount", afsRefundOut.getSuggestAmount());
							json.put("mark", afsRefundOut.getMark());
							json.put("reason", afsRefundOut.getReason());
							json.put("payInfo", afsRefundOut.getPayInfo());
		
							jsonObject.put("afsRefundOut", json);
						}
						
						// Added last, so a throw in any part above leaves no afsRefundInfoOut key
						// at all.
						jResult.put("afsRefundInfoOut", jsonObject);
						
					}
						
				}
			} else {
				// Platform error path.
				jResult.put("code", code);
				jResult.put("error", response.getMsg());
			}
		} catch (Exception e) {
			jResult.put("code", "-111");
			jResult.put("error", "出现异常信息:" + e.getMessage());
			e.printStackTrace();
		}
		return jResult;
	}

	/**
	 * Lists the major after-sales categories as id and name pairs under majorCategoryList. The
	 * request takes no parameters, so every call sends the same empty request.
	 */
	@Override
	public JSONObject majorCategoryList() throws Exception {
		JSONObject jResult = new JSONObject();
		try {
			JdClient client = JdUtils.jdclient();
			AfsserviceMajorcategoryGetRequest request = new AfsserviceMajorcategoryGetRequest();
			
			AfsserviceMajorcategoryGetResponse response = client
					.execute(request);

			String code = response.getCode();
			
			if ("0".equals(code)) {
				jResult.put("code", code);
				
				PublicResultObjectMajorCategory publicResultObjectMajorCategory = response.getPublicResultObject();
				// A null payload leaves only code "0".
				if (publicResultObjectMajorCategory != null) {
					// -----------返回码-----------------
					jResult.put("resultCode",publicResultObjectMajorCategory.getResultCode());
					
					//-----------MajorCategoryList()-------------------
					JSONArray jsonArray = new JSONArray();
					List<AfsCategoryOutMajor> list = publicResultObjectMajorCategory.getMajorCategoryList();
					
					// A null category list throws into the catch; null categories are skipped.
					for (AfsCategoryOutMajor afsCategoryOutMajor : list) {
						if (afsCategoryOutMajor == null) {
							continue;
						}
						JSONObject json = new JSONObject();

						json.put("afsCategoryId",afsCategoryOutMajor.getAfsCategoryId());
						json.put("afsCategoryName", afsCategoryOutMajor.getAfsCategoryName());

						jsonArray.put(json);
					}
					// Present even when empty.
					jResult.put("majorCategoryList", jsonArray);
				}
			} else {
				// Platform error path.
				jResult.put("code", code);
				jResult.put("error", response.getMsg());
			}

		} catch (Exception e) {
			jResult.put("code", "-111");
			jResult.put("error", "出现异常信息:" + e.getMessage());
			e.printStackTrace();
		}
		return jResult;
	}

	/**
	 * Overload of the parameterless method that calls a different request type, the category call
	 * with a category id, and stores id and name pairs under afsCategoryList rather than
	 * majorCategoryList. Callers choose between the two only by the argument count.
	 */
	@Override
	public JSONObject majorCategoryList(int afsCategoryId) throws Exception {
		JSONObject jResult = new JSONObject();
		try {
			JdClient client = JdUtils.jdclient();
			AfsserviceCategoryGetRequest request = new AfsserviceCategoryGetRequest();
			// The id is sent unconditionally, 0 included.
			request.setAfsCategoryId(afsCategoryId);
			
			AfsserviceCategoryGetResponse response = client
					.execute(request);

			String code = response.getCode();
			
			if ("0".equals(code)) {
				jResult.put("code", code);
				
				PublicResultObjectAfsCategory publicResultObjectAfsCategory = response.getPublicResultObject();
				// A null payload leaves only code "0".
				if (publicResultObjectAfsCategory != null) {
					// -----------返回码-----------------
					jResult.put("resultCode",publicResultObjectAfsCategory.getResultCode());
					
					//-----------afsCategoryList-------------------
					JSONArray jsonArray = new JSONArray();
					List<AfsCategoryOut> list = publicResultObjectAfsCategory.getAfsCategoryList();
					
					// A null list throws into the catch; null entries are skipped.
					for (AfsCategoryOut afsCategoryOut : list) {
						if (afsCategoryOut == null) {
							continue;
						}
						JSONObject json = new JSONObject();

						json.put("afsCategoryId",afsCategoryOut.getAfsCategoryId());
						json.put("afsCategoryName", afsCategoryOut.getAfsCategoryName());

						jsonArray.put(json);
					}
					// Key afsCategoryList.
					jResult.put("afsCategoryList", jsonArray);
				}
			} else {
				// Platform error path.
				jResult.put("code", code);
				jResult.put("error", response.getMsg());
			}

		} catch (Exception e) {
			jResult.put("code", "-111");
			jResult.put("error", "出现异常信息:" + e.getMessage());
			e.printStackTrace();
		}
		return jResult;
	}

	/**
	 * Queries refund applications by status, id, order, buyer and two time ranges, one page at a
	 * time. Every filter is a string, so times and ids are passed through without parsing or
	 * format checks. The result uses snake_case keys: count, result_info and resultsList.
	 */
	@Override
	public JSONObject refundapplyQuerylist(String status, String id,
			String order_id, String buyer_id, String buyer_name,
			String apply_time_start, String apply_time_end,
			String check_time_start, String check_time_end, int page_index,
			int page_size) throws Exception {
		JSONObject jResult = new JSONObject();
		try {
			JdClient client = JdUtils.jdclient();
			PopAfsRefundapplyQuerylistRequest request = new PopAfsRefundapplyQuerylistRequest();
			
			// Each filter is sent only when non-blank. A call with every string blank sends paging
			// alone.
			if (StringUtils.isNotBlank(status)) 
				request.setStatus(status);
			if (StringUtils.isNotBlank(id)) 
				request.setId(id);
			if (StringUtils.isNotBlank(order_id)) 
				request.setOrderId(order_id);
			if (StringUtils.isNotBlank(buyer_id)) 
				request.setBuyerId(buyer_id);
			if (StringUtils.isNotBlank(buyer_name)) 
				request.setBuyerName(buyer_name);
			// Time bounds are plain strings, independent of each other. A start without an end is
			// sent as is.
			if (StringUtils.isNotBlank(apply_time_start)) 
				request.setApplyTimeStart(apply_time_start);
			if (StringUtils.isNotBlank(apply_time_end)) 
				request.setApplyTimeEnd(apply_time_end);
			if (StringUtils.isNotBlank(check_time_start)) 
				request.setCheckTimeStart(check_time_start);
			if (StringUtils.isNotBlank(check_time_end)) 
				request.setCheckTimeEnd(check_time_end);
			
			// Paging here uses an index, not a page number, and both values are sent as given.
			request.setPageIndex(page_index);
			request.setPageSize(page_size);
			
			PopAfsRefundapplyQuerylistResponse response = client
					.execute(request);

			String code = response.getCode();
			
			// Success still depends only on the code "0".
			if ("0".equals(code)) {
				jResult.put("code", code);
				
				RefundapplyResponse refundapplyResponse = response.getRefundApplyResponse();
				// A null body leaves only code "0".
				if (refundapplyResponse != null) {
					// -----------count / result_info-----------------
					jResult.put("count",refundapplyResponse.getCount());
					jResult.put("result_info",refundapplyResponse.getResultInfo());
					
					//-----------resultsList-------------------
					JSONArray jsonArray = new JSONArray();
					List<QueryMap> list = refundapplyResponse.getResults();
					
					// A null results list ends in the catch; null rows are skipped.
					for (QueryMap aueryMap : list) {
						if (aueryMap == null) {
							continue;
						}
						JSONObject json = new JSONObject();

						json.put("id",aueryMap.getId());
						json.put("buyer_id", aueryMap.getBuyerId());
						json.put("buyer_name", aueryMap.getBuyerName());
						json.put("check_time", aueryMap.getCheckTime());
						json.put("apply_time", aueryMap.getApplyTime());
						json.put("apply_refund_sum", aueryMap.getApplyRefundSum());
						json.put("status", aueryMap.getStatus());
						json.put("check_username", aueryMap.getCheckUsername());
						json.put("order_id", aueryMap.getOrderId());

						jsonArray.put(json);
					}
					// Present even when empty.
					jResult.put("resultsList", jsonArray);
				}
			} else {
				// Platform error path.
				jResult.put("code", code);
				jResult.put("error", response.getMsg());
			}

		} catch (Exception e) {
			jResult.put("code", "-111");
			jResult.put("error", "出现异常信息:" + e.getMessage());
			e.printStackTrace();
		}
		return jResult;
	}

	/**
	 * Looks up refund applications by one id and returns the same shape as refundapplyQuerylist:
	 * count, result_info and resultsList with nine snake_case fields per row. Callers can
	 * therefore parse both results with one routine.
	 */
	@Override
	public JSONObject getRefundapply(long ra_id) throws Exception {
		JSONObject jResult = new JSONObject();
		try {
			JdClient client = JdUtils.jdclient();
			PopAfsRefundapplyQuerybyidRequest request = new PopAfsRefundapplyQuerybyidRequest();
			
			// Sent without a 0 check.
			request.setRaId(ra_id);

			
			PopAfsRefundapplyQuerybyidResponse response = client
					.execute(request);

			String code = response.getCode();
			
			if ("0".equals(code)) {
				jResult.put("code", code);
				
				// Read through getRefundapplyResponse; a null body leaves only code "0".
				RefundapplyResponse refundapplyResponse = response.getRefundapplyResponse();
				if (refundapplyResponse != null) {
					// -----------count / result_info-----------------
					jResult.put("count",refundapplyResponse.getCount());
					jResult.put("result_info",refundapplyResponse.getResultInfo());
					
					//-----------resultsList-------------------
					JSONArray jsonArray = new JSONArray();
					List<QueryMap> list = refundapplyResponse.getResults();
					
					// A null results list throws into the catch; null rows are skipped.
					for (QueryMap aueryMap : list) {
						if (aueryMap == null) {
							continue;
						}
						JSONObject json = new JSONObject();

						json.put("id",aueryMap.getId());
						json.put("buyer_id", aueryMap.getBuyerId());
						json.put("buyer_name", aueryMap.getBuyerName());
						json.put("check_time", aueryMap.getCheckTime());
						json.put("apply_time", aueryMap.getApplyTime());
						json.put("apply_refund_sum", aueryMap.getApplyRefundSum());
						json.put("status", aueryMap.getStatus());
						json.put("check_username", aueryMap.getCheckUsername());
						json.put("order_id", aueryMap.getOrderId());

						jsonArray.put(json);
					}
					// Present even when empty.
					jResult.put("resultsList", jsonArray);
				}
			} else {
				// Platform error path.
				jResult.put("code", code);
				jResult.put("error", response.getMsg());
			}

		} catch (Exception e) {
			jResult.put("code", "-111");
			jResult.put("error", "出现异常信息:" + e.getMessage());
			e.printStackTrace();
		}
		return jResult;
	}

}
