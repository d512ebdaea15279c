/*
 * Turns delivery template records, fetched by id from the modules engine's template service, into
 * flat JSON search documents. getDoc walks the id collection given to the constructor and calls
 * getDocument for each id. It drops any null result, so absent, deleted or failing templates are
 * simply left out. Each document holds the raw id, name, isApp flag and description, plus one
 * combined keyword field for free-text matching. getKeys returns the same collection that getDoc
 * iterates.
 */
package net.taltevan.isone.lucene.search.deliverytemplate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.taltevan.discovery.search.client.services.DocumentBuilder;
import net.taltevan.discovery.search.client.services.SearchType;
import net.taltevan.isone.lucene.search.SearchTypes;
import net.taltevan.isone.modules.IsoneModulesEngine;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;

public class DeliveryTemplateDocumentBuilder implements DocumentBuilder {

    /**
     * Held exactly as passed to the constructor and shared by getDoc and getKeys, so both see the
     * same ids in the same order.
     */
    private Collection<String> ids;
    private Log log = LogFactory.getLog(DeliveryTemplateDocumentBuilder.class);

    public SearchType getSearchType() {
        return SearchTypes.DELIVERYTEMPLATE;
    }

    public String getSearchTypeString() {
        return getSearchType().toString();
    }

    public DeliveryTemplateDocumentBuilder(Collection<String> ids) {
        this.ids = ids;
    }

    @Override
    public List<JSONObject> getDoc() throws Exception {
        // A failed lookup returns null rather than throwing, so one bad id never stops the others
        // from being collected.
        List<JSONObject> docs = new ArrayList<JSONObject>();
        JSONObject doc;
        for (String id : ids) {
            doc = getDocument(id);
            if (doc != null)
                docs.add(doc);
        }
        return docs;
    }

    public JSONObject getDocument(String id) {
        JSONObject doc = null;
        try {
            // Returns null for an absent template or one whose deleted flag is true. optBoolean
            // yields false when the key is missing, so records without that key are still indexed.
            JSONObject jDelTemplate = IsoneModulesEngine.delTempService.getDeliveryTemplate(id);
            if (jDelTemplate == null) {
                return doc;
            } else if (jDelTemplate.optBoolean("deleted")) {
                return doc;
            }
            StringBuffer keyword = new StringBuffer();
            // optString gives "" for a missing key, so none of these three values is ever null
            // when put into the document.
            String name = jDelTemplate.optString("templateName");
            String isApp = jDelTemplate.optString("isApp");
            String description = jDelTemplate.optString("description");
            doc = new JSONObject();
            doc.put(DeliveryTemplateSearchFields.Keyword.ID,id);
            // The keyword text is built as pipe-terminated segments. For example, id "t1", name
            // "Box", isApp "0" and a missing description give "t1|Box|" followed by the first
            // fixed phrase, "|" and a trailing "|".
            keyword.append(id).append("|");
            doc.put(DeliveryTemplateSearchFields.Keyword.NAME,name);
            keyword.append(name).append("|");
            doc.put(DeliveryTemplateSearchFields.Keyword.ISAPP,isApp);
            // Only the exact string "0" selects the first phrase. Any other value, including ""
            // from a missing key, appends the second phrase.
            if ("0".equals(isApp)){
                keyword.append("不可以使用").append("|");
            }else {
                keyword.append("可以使用").append("|");
            }
            doc.put(DeliveryTemplateSearchFields.Keyword.DELIVERY_DESCRIPTION,description);
            keyword.append(description).append("|");
            doc.put(DeliveryTemplateSearchFields.Indexed.KEYWORD,keyword.toString());
        } catch (Exception ex) {
            // The exception is logged at info level and swallowed, and whatever doc holds at that
            // point is returned.
            log.info(ex);
        }
        return doc;
    }

    @Override
    public Collection<String> getKeys() throws Exception {
        return ids;
    }
}
