/*
 * Pushes queued refund documents to merchants' ERP endpoints. Instead of listing all merchants,
 * sendMsg reads the sorted list named objType plus "_MerchantIdQueueList" in pages. Merchants
 * whose ERP flag is off are skipped. Merchants that have no queued refunds left are removed from
 * that list. For the rest it peeks up to patchCount entries, builds refund documents through
 * extRefundService, posts them under jRefundDocs, logs replies with success false, and dequeues
 * every entry whose id matches a returned refundId. objType, patchCount, extRefundService and
 * interactionLogService must be set before sendMsg runs.
 */
package net.taltevan.isone.modules.interaction.sender.order;

import java.util.List;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.commons.UTF8PostMethod;
import net.taltevan.isone.modules.IsoneInteractionEngine;
import net.taltevan.isone.modules.interaction.bean.InteractionLogAction;
import net.taltevan.isone.modules.interaction.bean.InteractionLogType;
import net.taltevan.isone.modules.interaction.sender.IMsgSendPolicy;
import net.taltevan.isone.modules.interaction.service.ExtRefundService;
import net.taltevan.isone.modules.interaction.service.InteractionLogService;
import net.taltevan.isone.modules.interaction.service.InteractionSysArgumentUtils;
import net.taltevan.isone.modules.interaction.service.InteractionUtils;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class RefundDataSendPolicy implements IMsgSendPolicy {

    private String objType;

    @Override
    public void sendMsg() throws Exception {
        // The outer catch covers reading the merchant list and paging; an exception for a single
        // merchant is caught inside the loop, so the other merchants still get processed.
        try {
            UTF8PostMethod post = null;
            if (IsoneInteractionEngine.dataSendQueueService.isQueEmpty(objType)) {
                return;
            }
            // The merchant list's name is derived from objType, so each object type keeps its own
            // list of merchants with pending data.
            String listName = objType + "_MerchantIdQueueList";
            ISortList isortlistMid = IsoneInteractionEngine.dataSendQueueService.getList(listName, true);
            long allMerSize = isortlistMid.getSize();
            if (allMerSize == 0) {
                return;
            }
            // limit is the smaller of 20 and the list size when the run starts; for example, 12
            // merchants give one page of 12, and 45 give pages of 20.
            int start = 0;
            int limit = 20;
            if (allMerSize < limit) {
                limit = (int) allMerSize;
            }
            int midListSize = 0;
            // Pages are read until a range comes back empty; start moves forward by the size of
            // each page.
            do {
                List<SortListObject> midList = isortlistMid.getRange(start, limit);
                midListSize = midList.size();
                if (midListSize == 0) {
                    break;
                }
                start = start + midListSize;
                for (SortListObject midObject : midList) {
                    try {
                        String mid = midObject.getObjid();
                        // A merchant not working with the ERP keeps both its queued entries and
                        // its place in the merchant list.
                        boolean isErp = InteractionSysArgumentUtils.getWorkWithERP(mid);
                        if (!isErp) {
                            System.out.print("系统参数isErp的值为false");
                            continue;
                        }
                        List<SortListObject> sortListObjects = IsoneInteractionEngine.dataSendQueueService.peek(patchCount, objType, mid);
                        // A merchant with nothing left to peek is removed from the merchant list.
                        // Because later merchants shift one position down, start is lowered by one
                        // so that the next page does not skip a merchant.
                        if (sortListObjects.size() == 0) {
                            // 该商家已无待推送数据，移出商家队列
                            isortlistMid.delete(midObject);
                            start = start - 1;
                            continue;
                        }
                        // An empty document array leaves the merchant and its entries in place for
                        // a later run.
                        JSONArray jRefunds = extRefundService.getRefundDocs(sortListObjects, mid);
                        if (jRefunds.length() <= 0) {
                            continue;
                        }

                        String sysArgumentKey = "erpUrlAddRefundPost";
                        String url = InteractionSysArgumentUtils.getERPUrl(mid, sysArgumentKey);
                        if (StringUtils.isBlank(url)) {
                            continue;
                        }

                        String acId = InteractionSysArgumentUtils.getERPAcId(mid);
                        if (StringUtils.isBlank(acId)) {
                            String errorInfo = "商家 " + mid + " 的系统参数acId未设置";
                            System.out.println(errorInfo);
                            continue;
                        }
                        post = new UTF8PostMethod(url);
                        // The documents go out under the parameter name jRefundDocs; only a status
                        // other than 502 leads to parsing the reply and dequeuing.
                        int code = InteractionUtils.sendURL(jRefunds, acId, "jRefundDocs", post);
                        if (code != 502) {
                            String strResponse = post.getResponseBodyAsString();
                            JSONObject jsonObject = new JSONObject(strResponse);
                            // getString throws if success is missing, which skips dequeuing
                            // through the catch below; a false value is logged with the whole
                            // reply and the comma-separated id fields of the documents, and the
                            // batch is still dequeued afterwards.
                            if (jsonObject.getString("success").equals("false")) {
                                // 记录日志
                                int length = jRefunds.length();
                                StringBuilder sb = new StringBuilder(length * 22);
                                JSONObject jObj = null;
                                for (int i = 0; i < length; i++) {
                                    jObj = jRefunds.optJSONObject(i);
                                    if (jObj != null) {
                                        sb.append(jObj.optString("id"));
                                        sb.append(",");
                                    }
                                }
                                if (sb.length() > 0) {
                                    sb.delete(sb.length() - 1, sb.length());
                                }
                                JSONObject content = interactionLogService.getInteractionLogContent("0", objType, InteractionLogType.refundDoc.name(), InteractionLogAction.refund_data_send.name(), DateUtil.getNowTime(), jsonObject.toString(), sb.toString(), "0", "系统", "");
                                interactionLogService.addInteractionLog("interactionLog", interactionLogService.getSubListName("interactionLog", "yyyyMMdd"), content.toString());
                            }
                            // Matching uses the documents' refundId rather than their id field, so
                            // a queued entry is deleted only when a document carrying its objid as
                            // refundId was built.
                            for (int i = 0; i < jRefunds.length(); i++) {
                                for (SortListObject list : sortListObjects) {
                                    String id = list.getObjid();
                                    String refundId = ((JSONObject) jRefunds.get(i)).optString("refundId");
                                    if (id.equals(refundId)) {
                                        IsoneInteractionEngine.dataSendQueueService.deleteQueue(list, objType);
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // Runs for every merchant iteration, including those that end early
                        // through continue.
                        if (post != null) {
                            try {
                                post.releaseConnection();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            } while (midListSize > 0);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The batch size passed to peek for each merchant.
     */
    private int patchCount;
    private ExtRefundService extRefundService;

    private InteractionLogService interactionLogService;

    public int getPatchCount() {
        return patchCount;
    }


    public void setPatchCount(int patchCount) {

        this.patchCount = patchCount;

    }


    @Override
    public String getObjType() {
        return objType;
    }

    public void setObjType(String objType) {
        this.objType = objType;
    }

    public void setExtRefundService(ExtRefundService extRefundService) {
        this.extRefundService = extRefundService;
    }


    public void setInteractionLogService(InteractionLogService interactionLogService) {
        this.interactionLogService = interactionLogService;
    }
}
