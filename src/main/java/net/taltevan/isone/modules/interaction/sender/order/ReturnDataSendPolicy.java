/*
 * Sends queued return documents to each merchant's ERP and removes them from the send queue. This
 * runs only when the queue for objType is not empty. For each merchant id, sendMsg peeks up to
 * patchCount entries and has the interaction service turn them into return JSON. It then posts
 * that JSON with the merchant's ERP URL and account set id. A response whose success is "false" is
 * written to the interaction log together with the returnIds. After any answer except 502, the
 * queue entries that match the sent documents are deleted. objType and patchCount come from their
 * setters and must be set before sendMsg runs.
 */
package net.taltevan.isone.modules.interaction.sender.order;

import java.util.List;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.commons.UTF8PostMethod;
import net.taltevan.isone.modules.IsoneInteractionEngine;
import net.taltevan.isone.modules.interaction.bean.InteractionLogAction;
import net.taltevan.isone.modules.interaction.bean.InteractionLogType;
import net.taltevan.isone.modules.interaction.bean.InteractionObjectType;
import net.taltevan.isone.modules.interaction.sender.IMsgSendPolicy;
import net.taltevan.isone.modules.interaction.service.ExtAfterService;
import net.taltevan.isone.modules.interaction.service.InteractionLogService;
import net.taltevan.isone.modules.interaction.service.InteractionSysArgumentUtils;
import net.taltevan.isone.modules.interaction.service.InteractionUtils;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ReturnDataSendPolicy implements IMsgSendPolicy {
	private String objType;
	private int patchCount;
	private ExtAfterService extAfterService;
	private InteractionLogService interactionLogService;

	public void sendMsg() throws Exception {
		// The whole pass is skipped when nothing is queued for objType, so no merchant list is
		// fetched and no connection is made.
		if (!IsoneInteractionEngine.dataSendQueueService.isQueEmpty(objType)) {
			UTF8PostMethod post = null;
			try {
				List<String> mIds = InteractionUtils.getAllMerchandiseIds();
				if (mIds != null && mIds.size() > 0) {
					// 循环处理每个商家的退货单
					for (String mid : mIds) {
						// Each merchant has its own try block, so an exception for one merchant is
						// printed and the loop goes on to the next.
						try {
							// 获取指定商家的退货单
							List<SortListObject> sortListObjects = IsoneInteractionEngine.dataSendQueueService
									.peek(patchCount, objType, mid);
							if (sortListObjects.size() == 0)
								continue;

							JSONArray jReturns = IsoneInteractionEngine.interactionService
									.getReturnProductOrder(sortListObjects, mid);

							// When no return JSON comes back for the peeked entries, nothing is
							// sent and nothing is deleted, so the entries stay queued.
							if (jReturns.length() > 0) {
								String sysArgumentKey="erpUrlAddReturnPost";
								String url = InteractionSysArgumentUtils.getERPUrl(mid,sysArgumentKey);
								if (StringUtils.isBlank(url))
									// 系统参数中没有ERP地址相关信息
									continue;
								
								// 获取账套号
								String acId = InteractionSysArgumentUtils.getERPAcId(mid);
								if (StringUtils.isBlank(acId)) {
									// 系统参数中账套号为空
									String errorInfo = "商家 " + mid + " 的系统参数acId未设置";
									System.out.println(errorInfo);
									continue;
								}

								post = new UTF8PostMethod(url);
								// 退货单发送ERP
								int code = InteractionUtils.sendURL(jReturns, acId, "jReturnDocs", post);

								// 判断发送结果
								if (code != 502) {
									// 成功后，解析反馈结果，失败则记录日志
									String strResponse = post.getResponseBodyAsString();
									// Reached for any status except 502; on 502 nothing is deleted
									// and the entries stay queued for a later call. A response
									// without a success key makes getString throw, which lands in
									// the merchant's catch with the entries still queued.
									JSONObject jsonObject = new JSONObject(strResponse);
									String success = jsonObject.getString("success");

									if (success.equals("false")) {
										// 退货单同步失败
										// 退货单接口发送状态日志
										int length = jReturns.length();
										StringBuilder sb = new StringBuilder(length * 10);
										JSONObject jObj = null;
										for (int i = 0; i < length; i++) {
											jObj = jReturns.optJSONObject(i);
											if (jObj != null) {
												sb.append(jObj.optString("returnId"));
												sb.append(",");
											}
										}
										// Trims the trailing comma of the joined ids, e.g. returns
										// R1 and R2 give "R1,R2," which becomes "R1,R2".
										if (sb.length() > 0) {
											sb.delete(sb.length() - 1, sb.length());
										}
										// 获取交互日志内容
										JSONObject content = IsoneInteractionEngine.interactionService
												.getInteractionLogContent("0", InteractionObjectType.returnDocType
														.name(), InteractionLogType.returnDoc.name(),
														InteractionLogAction.r_data_send.name(), DateUtil.getNowTime(),
														jsonObject.toString(), sb.toString(), "0", "系统", "");
										// 退货单交互日志
										IsoneInteractionEngine.interactionService.addInteractionLog("interactionLog",
												IsoneInteractionEngine.interactionService.getSubListName(
														"interactionLog", "yyyyMMdd"), content.toString());
									}

									// Entries are removed whether or not the ERP reported success,
									// so a failed batch is logged above rather than sent again. A
									// return matches an entry when its id equals the entry's
									// objid, e.g. ids A and B against entries A, B and C remove A
									// and B and leave C.
									for (int i = 0; i < jReturns.length(); i++) {
										for (SortListObject list : sortListObjects) {
											if (list.getObjid().equals(((JSONObject) jReturns.get(i)).optString("id"))) {
												IsoneInteractionEngine.dataSendQueueService.deleteQueue(list, objType);
											}
										}
									}
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							// Runs after each merchant and releases the connection of the last
							// post created.
							if (post != null) {
								try {
									post.releaseConnection();

								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public int getPatchCount() {
		return patchCount;
	}

	public void setPatchCount(int patchCount) {
		this.patchCount = patchCount;
	}

	public String getObjType() {
		return objType;
	}

	public void setObjType(String objType) {
		this.objType = objType;
	}

	public void setExtAfterService(ExtAfterService extAfterService) {
		this.extAfterService = extAfterService;
	}

	public ExtAfterService getExtAfterService() {
		return extAfterService;
	}

	public void setInteractionLogService(InteractionLogService interactionLogService) {
		this.interactionLogService = interactionLogService;
	}
}
