/*
 * Turns WeiXin log records into flat JSON search documents. The constructor takes the ids to index
 * and getKeys hands the same collection back. getDoc walks it, and for each id getDocument fetches
 * the record from IsoneModulesEngine.weiXinService and copies its fields under the names in
 * WeiXinLogSearchFields. Ids whose record is not found are left out, so getDoc can return fewer
 * documents than there are keys.
 */
package net.taltevan.isone.lucene.search.weixinlog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.taltevan.discovery.search.client.services.DocumentBuilder;
import net.taltevan.discovery.search.client.services.SearchType;
import net.taltevan.isone.lucene.search.SearchTypes;
import net.taltevan.isone.modules.IsoneModulesEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class WeiXinLogDocumentBuilder implements DocumentBuilder {

    /**
     * Reports SearchTypes.SMSLOG; getSearchTypeString is derived from this, so both stay in step.
     */
    @Override
    public SearchType getSearchType() {
        return SearchTypes.SMSLOG;
    }

    @Override
    public String getSearchTypeString() {
        return getSearchType().toString();
    }

    /**
     * The ids given at construction; the same reference is returned by getKeys and iterated by
     * getDoc.
     */
    private Collection<String> ids;

    public WeiXinLogDocumentBuilder(Collection<String> ids) {
        this.ids = ids;
    }

    @Override
    public Collection<String> getKeys() throws Exception {
        return this.ids;
    }

    @Override
    public Collection<JSONObject> getDoc() throws Exception {
        // Builds documents in the iteration order of ids and drops null results, so a missing
        // record costs one document rather than the batch.
        List<JSONObject> docs = new ArrayList<JSONObject>();
        for (String id : ids) {
            JSONObject doc = getDocument(id);
            if (doc != null) {
                docs.add(doc);
            }
        }
        return docs;
    }

    /**
     * Returns null when the service has no record. If an exception is thrown after the document
     * was created, the trace is printed and the partly filled document is still returned.
     */
    private JSONObject getDocument(String id) {
        System.out.println("indexing smsLog : " + id);
        //最后返回类型，给客户端
        JSONObject doc = null;
        try {
            JSONObject smsLog = IsoneModulesEngine.weiXinService.getWeiXinLog(id);
            if (smsLog == null) {
                return null;
            }
            doc = new JSONObject();
            StringBuffer keyword = new StringBuffer();
            doc.put(WeiXinLogSearchFields.Keyword.ID, smsLog.optString("id"));//存储
            String merchantId = smsLog.optString(WeiXinLogSearchFields.Keyword.MERCHANT_ID);
            doc.put(WeiXinLogSearchFields.Keyword.MERCHANT_ID, merchantId); //商户ID
            doc.put(WeiXinLogSearchFields.Keyword.PHONE, smsLog.optString("phone")); //存储
            doc.put(WeiXinLogSearchFields.Keyword.LOGIN_ID, smsLog.optString("loginId")); //存储
            doc.put(WeiXinLogSearchFields.Keyword.SMS_TYPE, smsLog.optString("smsType")); //微信消息类型
            doc.put(WeiXinLogSearchFields.Keyword.STATUS, smsLog.optString("status"));  ///发送状态
            String interfaceAPI = smsLog.optString("interfaceAPI");  //接口名字
            doc.put(WeiXinLogSearchFields.Keyword.INTERFACE_API, interfaceAPI);
            // taskId is written only when non-blank, so logs without a task have no taskId field
            // and taskId filters never match them.
            if (StringUtils.isNotBlank(smsLog.optString("taskId"))) {
                doc.put(WeiXinLogSearchFields.Keyword.TASK_ID, smsLog.optString("taskId")); //存储
            }
            //用一个字段表示短信发送的状态
            if (StringUtils.contains(smsLog.optString("status"), "发送成功")) {
                // Collapses the free-text status into the isSuccess flag. A status containing 发送成功
                // gives "1"; anything else, including an empty status, gives "0". This is the
                // value filterByStatusId matches.
                doc.put(WeiXinLogSearchFields.Keyword.STATUS_IS_SUCCESS, String.valueOf(1));
            } else {
                doc.put(WeiXinLogSearchFields.Keyword.STATUS_IS_SUCCESS, String.valueOf(0));
            }
            doc.put(WeiXinLogSearchFields.Keyword.SEND_TIME, smsLog.optString("sendTime"));

            //分词查询
            keyword.append(smsLog.optString("phone")).append("|");
            keyword.append(smsLog.optString("loginId")).append("|");
            // The keyword text puts a bar after phone and after loginId; phone 13800000000 and
            // loginId u100 give "13800000000|u100|", and two missing values give "||".
            doc.put(WeiXinLogSearchFields.Indexed.KEYWORD, keyword.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return doc;
    }

}
