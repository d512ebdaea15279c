/*
 * Forwards queued return orders to each merchant's ERP and records ERP rejections in the
 * interaction log. It pages through the merchant id list 20 at a time. Each merchant must work
 * with ERP and have a URL and acId set. For such a merchant, it loads the queued return orders,
 * posts them and removes the sent ones from the merchant's queue. When the reply's success is
 * "false", it writes a log entry listing their returnIds. One UTF8PostMethod is reused, released
 * before each new post and in the finally block.
 */
package net.taltevan.isone.modules.interaction.process;

import java.util.List;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.commons.UTF8PostMethod;
import net.taltevan.isone.modules.IsoneInteractionEngine;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.interaction.bean.InteractionLogAction;
import net.taltevan.isone.modules.interaction.bean.InteractionLogType;
import net.taltevan.isone.modules.interaction.bean.InteractionObjectType;
import net.taltevan.isone.modules.interaction.service.InteractionSysArgumentUtils;
import net.taltevan.isone.modules.interaction.service.InteractionUtils;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONObject;

public class ExchangeReturnProductOrderDataProcess {

    public static boolean isRunning = false;
    public final static String LOCK_KEY = "ExchangeReturnProductOrderDataProcess";
    private static Log log = LogFactory.getLog(ExchangeReturnProductOrderDataProcess.class);

    public static void run(String[] args)
            throws Exception {
        synchronized (LOCK_KEY) {
            if (isRunning) {
                return;
            }
            isRunning = true;
        }
        UTF8PostMethod post = null;
        try {
            //循环取ISortList，一次从中取出20条商家id
            ISortList isortlistMid = IsoneInteractionEngine.interactionService.getList("exchangeReturnProductOrderDataLog_midList");
            long allMerSize = isortlistMid.getSize();
            // Returning here still passes through finally, which clears isRunning.
            if (allMerSize == 0) return;
            int start = 0;
            int limit = 20;
            // With fewer than 20 merchants the page size shrinks to that count, so 7 merchants
            // give pages of 7; the loop ends when a page comes back empty.
            if (allMerSize < limit) limit =(int) allMerSize;
            List<SortListObject> midList = null;
            int midListSize = 0;
            do {
                midList = isortlistMid.getRange(start, limit);
                midListSize = midList.size();
                if (midListSize == 0)
                    break;
                // start moves past the whole page up front, and each merchant deleted below pulls
                // it back by one, since the entries after it shift down.
                start += midListSize;
                String mid = null;
                ISortList sortList = null;
                
                for (SortListObject midObject : midList) {
                    mid = midObject.getObjid();

                    boolean isErp = InteractionSysArgumentUtils.getWorkWithERP(mid);
                    // Merchants not working with ERP are skipped but stay in the merchant list, so
                    // they are checked again on every run.
                    if(!isErp){
                        System.out.println("系统参数isErp的值为false");
                        continue;
                    }

                    sortList = IsoneModulesEngine.productService.getList(mid + "exchangeReturnProductOrderDataLog_List");
                    List<SortListObject> lists = sortList.getRange(0, -1);

                    if (lists == null || lists.size() <= 0) {
                        isortlistMid.delete(midObject);
                        // Example: a page of 20 read at start 0 leaves start at 20; if 3 of those
                        // merchants have empty queues and are deleted, start ends at 17, the index
                        // of the first merchant not yet read.
                        start --;
                        continue;
                    }
                    JSONArray jReturns = IsoneInteractionEngine.interactionService.getReturnProductOrder(lists, mid);

                    // When no return data is built for the queued ids, the merchant and its queue
                    // are left as they are for a later run.
                    if(jReturns == null || jReturns.length() <= 0) continue;

                    String sysArgumentKey = "erpUrlAddReturnPost";
                    String url = InteractionSysArgumentUtils.getERPUrl( mid , sysArgumentKey);
                    if(StringUtils.isBlank(url)){
                        System.out.println("系统参数" + sysArgumentKey + "没有设置...");
                        continue;
                    }
                    String acId = InteractionSysArgumentUtils.getERPAcId(mid);
                    if(StringUtils.isBlank(acId)){
                        System.out.println(" 商家 " + mid + " 的系统参数acId未设置....  " );
                        continue;
                    }

                    // Releases the connection held by the previous merchant's post before a new
                    // one is made.
                    if (post != null) post.releaseConnection();
                    post = new UTF8PostMethod(url);
                    int code = InteractionUtils.sendURL(jReturns, acId, "jReturnDocs", post);
                    // Only status 502 keeps the whole queue for another try; any other status, 200
                    // or not, removes the sent entries.
                    if (code != 502) {
                        //删除已发送的退货单对象
                        for (int i = 0; i < jReturns.length(); i++) {
                            for (SortListObject list : lists) {
                                // Only queue entries whose id matches a returnId in the sent data
                                // are removed, so ids for which no return data came back stay
                                // queued.
                                if(list.getObjid().equals(((JSONObject) jReturns.get(i)).optString( "returnId" ))) {
                                    sortList.delete(list);
                                }
                            }
                        }
                    }
                    // The body is parsed as JSON whatever the status; a body that is not JSON is
                    // logged and the merchant passed over, one lacking "success" ends the whole run.
                    String strResponse = post.getResponseBodyAsString();
                    JSONObject jResult = null;
                    try {
                        jResult = new JSONObject(strResponse);
                    } catch (Exception e) {
                        log.error("商家 " + mid + " 响应无法解析, code=" + code + ": " + strResponse, e);
                        continue;
                    }
                    if (jResult.getString("success").equals("false")) {
                        // The returnIds of the rejected batch are joined with commas, so r1 and r2
                        // give r1,r2 in the log entry.
                        int length = jReturns.length();
                        StringBuilder sb = new StringBuilder(length * 22);
                        JSONObject jObj = null;
                        for (int i = 0; i < length; i++) {
                            jObj = jReturns.optJSONObject(i);
                            if (jObj != null) {
                                sb.append(jObj.optString("returnId"));
                                sb.append(",");
                            }
                        }
                        // Drops the trailing comma; skipped only when the array held no JSON
                        // objects.
                        if (sb.length() > 0) sb.delete(sb.length() - 1, sb.length());

                        JSONObject content = IsoneInteractionEngine.interactionService.getInteractionLogContent("0",
                                InteractionObjectType.returnDocType.name(),
                                InteractionLogType.returnDoc.name(),
                                InteractionLogAction.r_data_send.name(),
                                DateUtil.getNowTime(),
                                jResult.toString(),
                                sb.toString(),
                                "0",
                                "系统",
                                "");
                        // The entry goes into the interactionLog list under a sub-list name built
                        // from the yyyyMMdd pattern.
                        IsoneInteractionEngine.interactionService.addInteractionLog("interactionLog",
                                IsoneInteractionEngine.interactionService.getSubListName("interactionLog", "yyyyMMdd"),
                                content.toString());
                    }
                }
            } while (midListSize > 0);

        } catch (Exception e) {
            e.printStackTrace();
            log.error(e);
        } finally {
            try {
                // The nested finally clears isRunning even if releasing the connection throws.
                if(post != null) post.releaseConnection();
            } finally {
                synchronized (LOCK_KEY) {
                    isRunning = false;
                }
            }
        }
    }
}
