/*
 * Builds search-index JSON documents for IP-library records. getDoc walks the ids given to the
 * constructor, calls getDocument for each and keeps the non-null results, while getKeys returns
 * the same collection. getDocument loads the record from IsoneModulesEngine.ipLibraryService and
 * copies the address range and address text. It pads the numeric range bounds with
 * FullIndexUtils.padInteger so IPLibraryQueryBuilder can compare them as strings. It also stores
 * the region path as a list of ids.
 */
package net.taltevan.isone.lucene.search.ipLibrary;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.taltevan.discovery.search.client.services.SearchType;
import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.lucene.search.AbstractDocumentBuilder;
import net.taltevan.isone.lucene.search.SearchTypes;
import net.taltevan.isone.lucene.util.FullIndexUtils;
import net.taltevan.isone.modules.IsoneModulesEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class IPLibraryDocumentBuilder extends AbstractDocumentBuilder {

    private Collection<String> ids;

    public IPLibraryDocumentBuilder(Collection<String> ids) {
        this.ids = ids;
    }

    @Override
    public SearchType getSearchType() {
        return SearchTypes.IPLIBRARY;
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
        System.out.println("indexing ipLibrary : " + id);
        JSONObject doc = null;

        try {
            // Only ids with the "ip_" prefix are looked up. Any other id, or a blank one, gives
            // null and is skipped.
            if (StringUtils.isBlank(id) || !id.startsWith("ip_")) {
                return null;
            }
            JSONObject ipLibrary = IsoneModulesEngine.ipLibraryService.getIpLibrary(id);
            if (ipLibrary == null) {
                return null;
            }
            doc = new JSONObject();
            doc.put(IPLibrarySearchFields.Keyword.ID, ipLibrary.optString("id"));
			doc.put(IPLibrarySearchFields.Keyword.BEGINIP, ipLibrary.optString("beginIp"));
            doc.put(IPLibrarySearchFields.Keyword.ENDIP, ipLibrary.optString("endIp"));
			// Padding makes string order follow numeric order. IPLibraryQueryBuilder pads its
			// bounds the same way, so the two must stay in step.
			doc.put(IPLibrarySearchFields.Numeric.BEGINIP_LONG, FullIndexUtils.padInteger(ipLibrary.optString("beginIp_long")));
			doc.put(IPLibrarySearchFields.Numeric.ENDIP_LONG, FullIndexUtils.padInteger(ipLibrary.optString("endIp_long")));
			doc.put(IPLibrarySearchFields.Indexed.ADDRESS, ipLibrary.optString("address"));
			String regionId = ipLibrary.optString("regionId");
            // The path is requested with "," as separator, which is the separator addPathField
            // splits on.
            String path = IsoneBaseEngine.columnService.getColumnIdPath(regionId,"col_region", ",");
            addPathField(doc, IPLibrarySearchFields.Indexed.REGION_PATH, path);

        } catch (Exception e) {
            // A failure after doc is created still returns the partly filled doc, which getDoc
            // then indexes.
            e.printStackTrace();
        }
        return doc;
    }
	
	/**
	 * Splits the comma path into a JSON array, so "a,b,c" becomes ["a","b","c"]. A term query on
	 * any one of those ids then finds the record. A null path throws, which getDocument catches.
	 */
	private void addPathField(JSONObject doc, String fieldName, String path) throws Exception {
        String withParent = fieldName;
        //get region's ancestor regions
        String[] withParentRegionIds = path.split(",");
        JSONArray jsonArray = new JSONArray();
        for(String regionIdTemp : withParentRegionIds){
            jsonArray.put(regionIdTemp);
        }
        doc.put(withParent, jsonArray);
    }
}
