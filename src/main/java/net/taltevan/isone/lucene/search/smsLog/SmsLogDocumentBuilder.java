/*
 * Builds search-index documents for SMS log records. getDoc walks the ids given to the
 * constructor, has getDocument load each log from IsoneModulesEngine.sms and copy its fields into
 * a JSONObject under SmsLogSearchFields names, and collects the non-null results in iteration
 * order. getKeys returns that same id collection, and SmsLogQueryBuilder filters on the field
 * values written here.
 */
package net.taltevan.isone.lucene.search.smsLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.taltevan.discovery.search.client.services.DocumentBuilder;
import net.taltevan.discovery.search.client.services.SearchType;
import net.taltevan.isone.lucene.search.SearchTypes;
import net.taltevan.isone.modules.IsoneModulesEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class SmsLogDocumentBuilder implements DocumentBuilder{

    /**
     * Held by reference as passed in; getKeys and every getDoc call read it, and a null collection
     * makes getDoc throw a NullPointerException.
     */
    private Collection<String> ids;

    public SearchType getSearchType() {
        return SearchTypes.SMSLOG;
    }

    public String getSearchTypeString() {
        return getSearchType().toString();
    }

    public SmsLogDocumentBuilder(Collection<String> ids){
        this.ids = ids;
    }

    public Collection<String> getKeys() throws Exception {
        return ids;
    }

    public Collection<JSONObject> getDoc() throws Exception {
        List docs = new ArrayList();
        // Because getDocument rethrows as a RuntimeException, one failing id stops the whole loop,
        // and the documents built for earlier ids are lost with it.
        for (String id : ids){
            JSONObject doc = getDocument(id);
            if (doc != null){
                docs.add(doc);
            }
        }
        return docs;
    }

    /**
     * Returns null when the log does not exist. If the lookup or building the document throws,
     * the failure is passed on to the caller and no document is returned.
     */
    private JSONObject getDocument(String id) {
        System.out.println("indexing smsLog : " + id);
        JSONObject doc = null;
        try {
            JSONObject smsLog = IsoneModulesEngine.sms.getSmsLog(id);
            if (smsLog == null) {
                return null;
            }
            doc = new JSONObject();
            StringBuffer keyword = new StringBuffer();
            doc.put("id", smsLog.optString("id"));
            String  merchantId = smsLog.optString("merchantId");
            doc.put(SmsLogSearchFields.Keyword.MERCHANT_ID, merchantId);
            doc.put(SmsLogSearchFields.Keyword.PHONE, smsLog.optString("phone"));
            doc.put(SmsLogSearchFields.Keyword.LOGIN_ID, smsLog.optString("loginId"));
            doc.put(SmsLogSearchFields.Keyword.SMS_TYPE, smsLog.optString("smsType"));
            doc.put(SmsLogSearchFields.Keyword.STATUS, smsLog.optString("status"));
            String interfaceAPI = smsLog.optString("interfaceAPI");
            doc.put(SmsLogSearchFields.Keyword.INTERFACE_API, interfaceAPI);
            // taskId is written only when non-blank, whereas the other fields are put even when
            // missing, as the empty string optString returns.
            if(StringUtils.isNotBlank(smsLog.optString("taskId"))){
                doc.put(SmsLogSearchFields.Keyword.TASK_ID,smsLog.optString("taskId"));
            }
            // isSuccess is "1" when status contains the success text and "0" otherwise, including
            // when status is missing; filterByStatusId matches these exact strings.
            if(StringUtils.contains(smsLog.optString("status"),"发送成功")){
                 doc.put(SmsLogSearchFields.Keyword.STATUS_IS_SUCCESS, String.valueOf(1));
            }else{
                 doc.put(SmsLogSearchFields.Keyword.STATUS_IS_SUCCESS, String.valueOf(0));
            }
            doc.put(SmsLogSearchFields.Keyword.SEND_TIME, smsLog.optString("sendTime"));
            // keyword_text joins phone and loginId, each followed by a bar: phone p1 and loginId
            // u1 give "p1|u1|".
            keyword.append(smsLog.optString("phone")).append("|");
            keyword.append(smsLog.optString("loginId")).append("|");
            doc.put(SmsLogSearchFields.Indexed.KEYWORD, keyword.toString());
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException("failed to index smsLog : " + id, e);
        }
        return doc;
    }

}
