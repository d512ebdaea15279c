/*
 * Builds search-index JSON documents for interaction-log records, one for each id that can be
 * loaded. getDoc walks the ids given to the constructor and calls getDocument for each, dropping
 * any null result. getKeys returns that same collection, so it can hold ids that produced no
 * document. getDocument loads the record from IsoneInteractionEngine.interactionService and copies
 * its fields under the names in InteractionLogSearchFields, turning the action time into the form
 * made by DateUtil.getLongDate so range queries can compare it.
 */
package net.taltevan.isone.lucene.search.interactionLog;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import net.taltevan.discovery.search.client.services.SearchType;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.lucene.search.AbstractDocumentBuilder;
import net.taltevan.isone.lucene.search.SearchTypes;
import net.taltevan.isone.modules.IsoneInteractionEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class InteractionLogDocumentBuilder extends AbstractDocumentBuilder {

    /**
     * The keys to index. The collection is kept by reference and handed back as-is by getKeys.
     */
    private Collection<String> ids;

    public InteractionLogDocumentBuilder(Collection<String> ids) {
        this.ids = ids;
    }

    @Override
    public SearchType getSearchType() {
        return SearchTypes.INTERACTIONLOG;
    }

    @Override
    public Collection<JSONObject> getDoc() throws Exception {
        List<JSONObject> docs = new ArrayList<JSONObject>();
        for (String id : ids) {
            JSONObject doc = getDocument(id);
            if (doc != null) {
                docs.add(doc);
            }
        }
        return docs;
    }

    @Override
    public Collection<String> getKeys() throws Exception {
        return ids;
    }

    private JSONObject getDocument(String id) {
        System.out.println("indexing interactionLog : " + id);
        JSONObject doc = null;

        try {
            // Only ids with the "interactionLog_" prefix are looked up. A blank or differently
            // prefixed id gives null, which getDoc skips.
            if (StringUtils.isBlank(id) || !id.startsWith("interactionLog_")) {
                return null;
            }
            JSONObject interactionLog = IsoneInteractionEngine.interactionService.getInteractionLog(id);
            if (interactionLog == null) {
                return null;
            }
            doc = new JSONObject();
            // optString returns an empty string for a missing key, so each of these fields is
            // written even when the record lacks it.
            doc.put(InteractionLogSearchFields.LOG_ID, id);
            doc.put(InteractionLogSearchFields.OBJ_ID, interactionLog.optString("objId"));
            doc.put(InteractionLogSearchFields.OBJ_TYPE, interactionLog.optString("objType"));
            doc.put(InteractionLogSearchFields.LOG_TYPE, interactionLog.optString("logType"));
            doc.put(InteractionLogSearchFields.LOG_ACTION, interactionLog.optString("logAction"));
            doc.put(InteractionLogSearchFields.INFO, interactionLog.optString("info"));
            doc.put(InteractionLogSearchFields.EXCEPTION, interactionLog.optString("exception"));
            String info=interactionLog.optString("info");
            String exception=interactionLog.optString("exception");
            StringBuilder sb=new StringBuilder();
            sb.append(info);
            if(StringUtils.isNotBlank(exception)){
                sb.append(exception);
            }
            // This put replaces the INFO value set above, so INFO holds info and exception joined
            // by "|". For example, "timeout" with no exception gives "timeout|", and a text search
            // on INFO also matches words from the exception.
            doc.put(InteractionLogSearchFields.INFO, info+"|"+exception);
            doc.put(InteractionLogSearchFields.EXCEPTION, exception);
            String actionTime = interactionLog.optString("actionTime");
            long lActionTime = 0l;
            if (StringUtils.isNotBlank(actionTime)) {
                // A string that does not fit "yyyy-MM-dd HH:mm:ss" throws ParseException. The
                // catch below then returns the document with only the fields already put.
                SimpleDateFormat dateFormat=new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
                Date dActionTime=dateFormat.parse(actionTime);
                if(dActionTime!=null){
                    lActionTime=dActionTime.getTime();
                }

            }
            // lActionTime stays 0 when actionTime is blank, so no ACTION_TIME field is written and
            // such records fall outside every action-time range.
            if (lActionTime > 0) {
                doc.put(InteractionLogSearchFields.ACTION_TIME, DateUtil.getLongDate(new Timestamp(lActionTime)));
            }
            doc.put(InteractionLogSearchFields.STATE, interactionLog.optString("state"));
            String loginId = interactionLog.optString("loginId");
            // LOGIN_ID is written only for a non-blank login id, unlike the fields above.
            if (StringUtils.isNotBlank(loginId)) {
                doc.put(InteractionLogSearchFields.LOGIN_ID, interactionLog.optString("loginId"));
            }

        } catch (Exception e) {
            // A failure after doc is created still returns the partly filled doc rather than null,
            // so getDoc indexes it.
            e.printStackTrace();
        }
        return doc;
    }
}
