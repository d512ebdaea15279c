/*
 * Sends queued member integral transaction records to each merchant's ERP endpoint. The injected
 * objType names both the merchant queue and the per-merchant record queues. sendMsg pages the
 * merchant queue 20 at a time. For each ERP-enabled merchant it peeks one batch sized by
 * patchCount, turns the entries into records through extIntegralRecordService, and posts them with
 * InteractionUtils.sendURL. Queue entries are deleted only when a merchant has none left, when no
 * records match, or after a 200 reply. Errors for one merchant are printed and skipped; errors
 * outside the merchant loop are logged through interactionLogService.
 */
package net.taltevan.isone.modules.interaction.sender.integral;

import java.util.List;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.commons.UTF8PostMethod;
import net.taltevan.isone.modules.IsoneInteractionEngine;
import net.taltevan.isone.modules.interaction.bean.InteractionLogAction;
import net.taltevan.isone.modules.interaction.bean.InteractionLogType;
import net.taltevan.isone.modules.interaction.sender.IMsgSendPolicy;
import net.taltevan.isone.modules.interaction.service.ExtIntegralRecordService;
import net.taltevan.isone.modules.interaction.service.InteractionLogService;
import net.taltevan.isone.modules.interaction.service.InteractionSysArgumentUtils;
import net.taltevan.isone.modules.interaction.service.InteractionUtils;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 会员积分交易记录发送接口
 *
 *
 */
public class IntegralRecordDataSendPolicy implements IMsgSendPolicy {
    private String objType; //消息类型
    /**
     * Batch size passed to peek; each sendMsg call makes at most one peek per merchant.
     */
    private int patchCount; //每次发送条数
    private ExtIntegralRecordService extIntegralRecordService; //交易记录接口
    private InteractionLogService interactionLogService;//错误日志服务接口


    @Override
    public void sendMsg() throws Exception {
        UTF8PostMethod post = null;
        try {
            // An empty queue for objType ends the run before the merchant list is read.
            if (IsoneInteractionEngine.dataSendQueueService.isQueEmpty(objType)) return;

            String listName = objType + "_MerchantIdQueueList";
            ISortList isortlistMid = IsoneInteractionEngine.dataSendQueueService.getList(listName, true);
            long allMerSize = isortlistMid.getSize();
            if (allMerSize==0) {
                return;
            }
            int start = 0;
            int limit = 20;
            // With fewer than 20 merchants, the page size shrinks to the merchant count.
            if (allMerSize<limit) {
                limit = (int)allMerSize;
            }
            int midListSize = 0;
            do {
                List<SortListObject> midList = isortlistMid.getRange(start, limit);
                midListSize = midList.size();
                // The loop ends on the first empty page. Otherwise start advances by the number of
                // merchants returned.
                if (midListSize == 0) break;
                start = start + midListSize;
                for (SortListObject midObject : midList) {
                    try {
                        String mid = midObject.getObjid();
                        boolean  isErp = InteractionSysArgumentUtils.getWorkWithERP(mid);
                        // Merchants not working with ERP are skipped and stay in the merchant
                        // queue.
                        if(!isErp){
                            System.out.println("系统参数isErp的值为false");
                            continue;
                        }
                        List<SortListObject> sortListObjects = IsoneInteractionEngine.dataSendQueueService.peek(patchCount, objType, mid);
                        // A merchant with nothing queued is removed from the merchant queue. start
                        // is stepped back one because the next unread merchant has moved down an
                        // index: a page covering 0 to 19 leaves start at 20, and one removal makes
                        // it 19.
                        if (sortListObjects.size()==0){
                            isortlistMid.delete(midObject);
                            start--;
                            continue;
                        }
                        // peek does not remove entries. Records leave the queue only after a 200
                        // reply below, or when none of the peeked entries has a matching record.
                        JSONArray jIntegralRecords=extIntegralRecordService.getIntegralRecords(sortListObjects,mid);
                        // When none of the peeked entries yields a record, they are deleted so
                        // they are not peeked again on later runs.
                        if (jIntegralRecords.length() <= 0) {
                            for (SortListObject list : sortListObjects) {
                                IsoneInteractionEngine.dataSendQueueService.deleteQueue(list, objType);
                            }
                            continue;
                        }
                        //积分交易记录对接地址
                        String sysArgumentKey = "erpUrlIntegralRecord";
                        String url = InteractionSysArgumentUtils.getERPUrl(mid, sysArgumentKey);
                        // A blank URL or acId skips the merchant with its entries still queued.
                        if (StringUtils.isBlank(url)) {
                            continue;
                        }
                        //ERP账号Id
                        String acId = InteractionSysArgumentUtils.getERPAcId(mid);
                        if (StringUtils.isBlank(acId)) {
                            String errorInfo = "商家 " + mid + " 的系统参数acId未设置";
                            System.out.println(errorInfo);
                            continue;
                        }
                        post = new UTF8PostMethod(url);
                        int code = InteractionUtils.sendURL(jIntegralRecords, acId, "jIntegralRecords", post);
                        // On 404 nothing is deleted and the next merchant is tried. Codes other
                        // than 200 and 404 also delete nothing.
                        if (code == 404) {//404 找不到
                            String errorInfo = "连接不上，URL： " + url;
                            System.out.println(errorInfo);
                            continue;
                        } else if (code == 200) {
                            String strResponse = post.getResponseBodyAsString();
                            JSONObject jsonObject = new JSONObject(strResponse);
                            //对接返回失败,将错误日志记录至数据库
                            if (jsonObject.getString("success").equals("false")) {
                                // Joins the record ids with a trailing comma, for example "a,b,",
                                // as the detail of the log entry. The builder capacity is only a
                                // size hint.
                                int length = jIntegralRecords.length();
                                StringBuilder sb = new StringBuilder(length * 22);
                                JSONObject jObj = null;
                                for (int i = 0; i < length; i++) {
                                    jObj = jIntegralRecords.optJSONObject(i);
                                    if (jObj != null) {
                                        sb.append(jObj.optString("id"));
                                        sb.append(",");
                                    }
                                }
                                JSONObject content = IsoneInteractionEngine.interactionService.getInteractionLogContent("0", objType, InteractionLogType.member.name(), InteractionLogAction.m_pointRecord_send.name(), DateUtil.getNowTime(), jsonObject.toString(), sb.toString(), "0", "系统", "");
                                IsoneInteractionEngine.interactionService.addInteractionLog("interactionLog", IsoneInteractionEngine.interactionService.getSubListName("interactionLog", "yyyyMMdd"), content.toString());
                            }
                            // Runs for any 200 reply, so records are dequeued even when success is
                            // false, after that failure has been logged. Only entries whose objid
                            // equals a sent record's id are deleted; the rest stay for the next
                            // run.
                            for (int i = 0; i < jIntegralRecords.length(); i++) {
                                for (SortListObject list : sortListObjects) {
                                    if (list.getObjid().equals(((JSONObject) jIntegralRecords.get(i)).optString("id"))) {
                                        IsoneInteractionEngine.dataSendQueueService.deleteQueue(list, objType);
                                    }
                                }
                            }
                        }
                        post.releaseConnection();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }finally {
                        // Also releases the connection when an exception or a continue skips the
                        // release above.
                        if(post!=null){
                            try {post.releaseConnection(); } catch (Exception ex){ex.printStackTrace();}
                        }
                    }
                }
            } while (midListSize > 0);
        } catch (Exception e) {
            // Errors outside the per-merchant try, such as reading the merchant queue, end the
            // run. They are logged through the injected interactionLogService rather than the
            // engine's service.
            e.printStackTrace();
            String errorInfo = "会员积分交易记录发送异常";
            //将远程通信错误记录但数据库中
            JSONObject content = interactionLogService.getInteractionLogContent("0", objType, InteractionLogType.member.name(), InteractionLogAction.m_pointRecord_send.name(), DateUtil.getNowTime(), errorInfo, InteractionUtils.getExceptionLog(e), "0", "系统", "");
            interactionLogService.addInteractionLog("interactionLog", interactionLogService.getSubListName("interactionLog", "yyyyMMdd"), content.toString());
        }
    }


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

    public ExtIntegralRecordService getExtIntegralRecordService() {
        return extIntegralRecordService;
    }

    public void setExtIntegralRecordService(ExtIntegralRecordService extIntegralRecordService) {
        this.extIntegralRecordService = extIntegralRecordService;
    }

    public void setInteractionLogService(InteractionLogService interactionLogService) {
        this.interactionLogService = interactionLogService;
    }

}
