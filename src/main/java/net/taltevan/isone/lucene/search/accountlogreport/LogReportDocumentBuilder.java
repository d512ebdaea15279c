/*
 * Turns account log report ids into JSON documents for the ACCOUNTLOGREPORT search type. getDoc
 * walks the ids in order and asks getDocument to load each report through LogReportService. It
 * keeps only the documents that come back non-null, while getKeys hands back the same id
 * collection unchanged. Each document carries the id, the month when present, and a padded
 * period-end amount.
 */
package net.taltevan.isone.lucene.search.accountlogreport;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.taltevan.discovery.search.client.services.SearchType;
import net.taltevan.isone.lucene.search.AbstractDocumentBuilder;
import net.taltevan.isone.lucene.search.SearchTypes;
import net.taltevan.isone.lucene.util.FullIndexUtils;
import net.taltevan.isone.modules.account.logreport.LogReportService;
import net.taltevan.isone.modules.price.PriceUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class LogReportDocumentBuilder extends AbstractDocumentBuilder {
    /**
     * Supplied by the caller and shared by getDoc and getKeys. A null collection makes getDoc
     * throw, and an id that getDocument skips still appears in getKeys.
     */
    private Collection<String> ids;

    public LogReportDocumentBuilder(Collection<String> ids) {
        this.ids = ids;
    }

    @Override
    public SearchType getSearchType() {

        return SearchTypes.ACCOUNTLOGREPORT;
    }

    @Override
    public Collection<JSONObject> getDoc() throws Exception {
        List<JSONObject> docs = new ArrayList<JSONObject>();
        // Keeps the order of the ids, so a duplicate id yields a duplicate document.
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

    /**
     * Returns null for a blank id or a missing report, so getDoc drops it. An exception while
     * building the document also returns null.
     */
    private JSONObject getDocument(String id) {
        JSONObject doc = null;
        try {
            if (StringUtils.isBlank(id)) {
                return null;
            }
            JSONObject jLogReport = LogReportService.getLogReport(id);
            if (jLogReport == null) {
                return null;
            }
            doc = new JSONObject();
            // Stored under the same key that LogReportQueryBuilder uses for its id term, so a
            // query by id finds this document.
            doc.put(LogReportSearchFields.Keyword.LOGREPORTID, id);
            String theMonth = jLogReport.optString("theMonth");
            if (StringUtils.isNotBlank(theMonth)) {
                doc.put(LogReportSearchFields.Keyword.THEMONTH, theMonth);
            }
            String endTransAmount = jLogReport.optString("periodEndTransAmount");
            // Defaults to 0, so a report with a blank amount is still indexed, holding the padded
            // form of 0 rather than having the field left out.
            long LongEndTransAmount = 0;
            if (StringUtils.isNotBlank(endTransAmount)) {
                LongEndTransAmount = PriceUtil.multiply100(endTransAmount);
            }
            doc.put(LogReportSearchFields.Numeric.PERIODENDTRANSAMOUNT, FullIndexUtils.padInteger(LongEndTransAmount));

        } catch (Exception e) {
            e.printStackTrace();
            doc = null;
        }
        return doc;

    }

}
