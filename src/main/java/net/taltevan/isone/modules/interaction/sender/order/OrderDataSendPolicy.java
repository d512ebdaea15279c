/*
 * Pushes queued order records to each merchant's ERP endpoint in batches. sendMsg runs only while
 * the queue for objType is non-empty, then walks every merchant id. For each one it peeks up to
 * patchCount queued entries, builds a JSON order array through the interaction service and posts
 * it with the merchant's acId. After any reply other than status 502, the entries that were sent
 * are removed from the queue, and a reply reporting success false is also written to the
 * interaction log. objType, patchCount and interactionLogService must be set before sendMsg runs.
 */
package net.taltevan.isone.modules.interaction.sender.order;

import java.util.List;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.commons.UTF8PostMethod;
import net.taltevan.isone.modules.IsoneInteractionEngine;
import net.taltevan.isone.modules.interaction.bean.InteractionLogAction;
import net.taltevan.isone.modules.interaction.bean.InteractionLogType;
import net.taltevan.isone.modules.interaction.sender.IMsgSendPolicy;
import net.taltevan.isone.modules.interaction.service.ExtOrderService;
import net.taltevan.isone.modules.interaction.service.InteractionLogService;
import net.taltevan.isone.modules.interaction.service.InteractionSysArgumentUtils;
import net.taltevan.isone.modules.interaction.service.InteractionUtils;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class OrderDataSendPolicy implements IMsgSendPolicy {

    private String objType;

    /**
     * Failures are handled per merchant: an exception inside one merchant's iteration is printed
     * and the loop goes on to the next merchant, while a failure fetching the merchant ids ends
     * the whole run.
     */
    @Override
    public void sendMsg() throws Exception {
        //队列不为空时才推送
        if (!IsoneInteractionEngine.dataSendQueueService.isQueEmpty(objType)) {
            UTF8PostMethod post = null;
            try {

                List<String> mIds = InteractionUtils.getAllMerchandiseIds();
                if (null == mIds || mIds.size() <= 0) {
                    return;
                }
                for (String mid : mIds) {
                    try {
                        // Peeking leaves the entries in the queue and they are removed only after
                        // a reply has been read, so entries passed over by any continue below stay
                        // queued for the next run.
                        List<SortListObject> sortListObjects = IsoneInteractionEngine.dataSendQueueService.peek(patchCount, objType, mid);
                        if (sortListObjects.size() == 0) {
                            continue;
                        }
                        JSONArray jOrders = IsoneInteractionEngine.interactionService.getOrders(sortListObjects, mid);

                        if (jOrders.length() <= 0) {
                            continue;
                        }

                        //发送数据
                        String sysArgumentKey = "erpUrlOrderInfos";
                        String url = InteractionSysArgumentUtils.getERPUrl(mid, sysArgumentKey);
                        // Merchants with no order URL configured are skipped without a message,
                        // and their entries stay queued.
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
                        // The order array is sent under the parameter name jOrders, and the
                        // returned status decides whether the reply body is parsed at all.
                        int code = InteractionUtils.sendURL(jOrders, acId, "jOrders", post);
                        if (code != 502) {
                            String strResponse = post.getResponseBodyAsString();
                            JSONObject jsonObject = new JSONObject(strResponse);
                            // getString throws if the reply has no success field, which falls to
                            // the catch below and leaves the batch queued; a success of false is
                            // logged with the reply's error text, but the batch is still dequeued
                            // afterwards.
                            if (jsonObject.getString("success").equals("false")) {
                                String error = jsonObject.getString("error");
                                JSONObject content = interactionLogService.getInteractionLogContent("0", objType, InteractionLogType.order.name(), InteractionLogAction.o_data_send.name(), DateUtil.getNowTime(), error, "", "0", "系统", "");
                                interactionLogService.addInteractionLog("interactionLog", interactionLogService.getSubListName("interactionLog", "yyyyMMdd"), content.toString());
                            }
                            // Each peeked entry is matched against the id of every returned order,
                            // so only entries the interaction service built an order for are
                            // deleted; for example, peeked ids 7, 8 and 9 with orders returned for
                            // 7 and 9 leave 8 queued.
                            for (int i = 0; i < jOrders.length(); i++) {
                                for (SortListObject list : sortListObjects) {
                                    if (list.getObjid().equals(((JSONObject) jOrders.get(i)).optString("id"))) {
                                        IsoneInteractionEngine.dataSendQueueService.deleteQueue(list, objType);
                                    }
                                }
                            }
                        }
                        post.releaseConnection();

                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (post != null) {
                            try {
                                post.releaseConnection();
                            } catch (Exception e2) {
                                e2.printStackTrace();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Passed as the first argument of peek, so it bounds how many entries one merchant sends per
     * run.
     */
    private int patchCount;
    private ExtOrderService extOrderService;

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

    public ExtOrderService getExtOrderService() {
        return extOrderService;
    }

    public void setExtOrderService(ExtOrderService extOrderService) {
        this.extOrderService = extOrderService;
    }

    public void setInteractionLogService(InteractionLogService interactionLogService) {
        this.interactionLogService = interactionLogService;
    }
}
