/*
 * Turns log record ids into search documents of the LOG type. getDoc walks the ids given to the
 * constructor, loads each record through the module engine's log service, and copies its fields
 * under the LogSearchFields keyword names. A record that is missing, or that throws while its
 * document is built, is left out of the result, and the rest of the batch goes on. getKeys hands
 * back the same id collection, including ids that produced no document.
 */
package net.taltevan.isone.lucene.search.log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.taltevan.discovery.search.client.services.SearchType;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.lucene.search.AbstractDocumentBuilder;
import net.taltevan.isone.lucene.search.SearchTypes;
import net.taltevan.isone.modules.IsoneModulesEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class LogDocumentBuilder extends AbstractDocumentBuilder{

    /**
     * Held as passed in and read by both getDoc and getKeys.
     */
    private Collection<String> ids;

    @Override
    public SearchType getSearchType() {
        return SearchTypes.LOG;
    }

    public LogDocumentBuilder(Collection<String> ids) {
        this.ids = ids;
    }

    @Override
    public Collection<JSONObject> getDoc() throws Exception {
        List<JSONObject> docs = new ArrayList<JSONObject>();
        // Only non-null documents are kept, so the result can be shorter than getKeys().
        for (String id : ids) {
            JSONObject doc = getDocument(id);
            if (doc != null) docs.add(doc);
        }
        return docs;
    }

    @Override
    public Collection<String> getKeys() throws Exception {
        return ids;
    }

    /**
     * Returns null when the log service has no record for the id, or when any step throws; in the
     * second case the stack trace is printed.
     */
    private JSONObject getDocument(String id){
        System.out.println("indexing log  : "+id);
        JSONObject doc = null;
        try {
            JSONObject jLog = IsoneModulesEngine.logService.getLog(id);
            if(jLog == null){
                return null;
            }
            doc = new JSONObject();
            doc.put(LogSearchFields.Keyword.ID,id);
            // optString gives "" for an absent key, so loginId, logType and logAction are always
            // written, possibly empty, while merchantId, columnId and U_IP are written only when
            // non-blank.
            String LoginId = jLog.optString("loginId");
            doc.put(LogSearchFields.Keyword.LOGINID,LoginId);
            String logType = jLog.optString("logType");
            doc.put(LogSearchFields.Keyword.LOGTYPE,logType);
            // Takes the text between the first and last underscore, e.g. "x_order_add" gives
            // "order"; with fewer than two underscores the module is empty.
            int firstUnderscore = logType.indexOf("_");
            int lastUnderscore = logType.lastIndexOf("_");
            String logModule = firstUnderscore < lastUnderscore ? logType.substring(firstUnderscore+1, lastUnderscore) : "";
            doc.put(LogSearchFields.Keyword.LOGMODULE,logModule);
            String logAction = jLog.optString("logAction");
            doc.put(LogSearchFields.Keyword.LOGACTION,logAction);
            String merchantId = jLog.optString("merchantId");
            if(StringUtils.isNotBlank(merchantId)){
               doc.put(LogSearchFields.Keyword.MERCHANTID,merchantId);
            }
            String columnId = jLog.optString("columnId");
            if(StringUtils.isNotBlank(columnId)){
               doc.put(LogSearchFields.Keyword.COLUMNID,columnId);
            }
            String userIP = jLog.optString("U_IP");
            if(StringUtils.isNotBlank(userIP)){
               doc.put(LogSearchFields.Keyword.USERIP,userIP);
            }
            // optLong gives 0 for an absent key, so actionTime is always written, converted from 0
            // in that case.
            long actionTime = jLog.optLong("actionTime");
            doc.put(LogSearchFields.Keyword.ACTIONTIME,DateUtil.getLongDate(actionTime));
            String logInfo = jLog.optString("logInfo");
            
            if(StringUtils.isNotBlank(logInfo)){
            	 JSONArray jsonArray = new JSONArray();
                // StringUtils.split drops empty tokens, so "a\n\nb" yields the two values "a" and
                // "b", each a separate entry of the multi-valued keyword field.
                String[] infos = StringUtils.split(logInfo, "\n");
                for(int i=0;i<infos.length;i++){
                    jsonArray.put(infos[i]);
                }
                doc.put(LogSearchFields.Keyword.KEYWORD,jsonArray);
            }
           buildDynaAttrs(doc,jLog);
        } catch (Exception e) {
            e.printStackTrace();
            // Discards the partly built document so that a failure leaves out the whole record.
            doc = null;
        }
        return doc;
    }
}
