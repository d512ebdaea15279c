/*
 * Turns a collection of ids into JSON index documents: getDoc passes each id to getDocument and
 * keeps only the non-null results, and getKeys returns the very collection given to the
 * constructor.
 */
package net.taltevan.isone.lucene.search.businessrule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Vector;

import net.taltevan.discovery.search.client.services.SearchType;
import net.taltevan.isone.lucene.search.AbstractDocumentBuilder;
import net.taltevan.isone.lucene.search.SearchTypes;
import net.taltevan.pigeon.util.CommonTools;

import org.json.JSONObject;

public class BusinessRuleDocumentBuilder extends AbstractDocumentBuilder {


    /**
     * Held by reference, so getDoc and getKeys both see whatever the caller's collection holds at
     * the time they run.
     */
    private Collection<String> ids;


    public BusinessRuleDocumentBuilder(Collection<String> ids) {
        this.ids = ids;
    }


    @Override
    public SearchType getSearchType() {
        return SearchTypes.INFO;
    }


    @Override
    public Collection<JSONObject> getDoc() throws Exception {
        List<JSONObject> docs = new ArrayList<JSONObject>();
        for (String id : ids) {
            JSONObject doc = this.getDocument(id);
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


    private JSONObject getDocument(final String id) {
        System.out.println("indexing info : " + id);
        JSONObject jDoc = null;

        // TODO需要实现

        return jDoc;
    }

    private Collection<String> getPaths(final String objId, final JSONObject headInfo) throws Exception {
        Vector<String> result = new Vector<String>();

        // TODO需要实现

        return result;
    }


    /**
     * Builds a sort key from a position and a millisecond time: the time is first cut to whole
     * seconds, then the position (width 5) and the seconds (width 11, in the reversed comparable
     * form) are joined with an underscore.
     */
    private String getOrderBy(final int pos, long dateTime) throws Exception {
        dateTime = dateTime / 1000;
        String key = CommonTools.getComparableString(pos, 5) + "_" + CommonTools.getRevertComparableString(dateTime, 11);
        return key;
    }
}
