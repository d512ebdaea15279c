/*
 * Turns a collection of brand ids into JSON documents for the brand index. getDoc walks the ids
 * and calls getDocument for each; that loads the brand through IsoneModulesEngine.brandService,
 * writes its name, id, optional code and column data, and returns null for ids it rejects or when
 * anything throws. Null results are dropped, so getDoc can return fewer documents than getKeys
 * returns ids.
 */
package net.taltevan.isone.lucene.search.brand;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.taltevan.discovery.search.client.services.DocumentBuilder;
import net.taltevan.discovery.search.client.services.SearchType;
import net.taltevan.isone.lucene.search.SearchTypes;
import net.taltevan.isone.lucene.util.FullIndexUtils;
import net.taltevan.isone.modules.IsoneModulesEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class BrandDocumentBuilder implements DocumentBuilder {
    /**
     * Read both by getDoc and by getKeys, so both reflect the same collection passed to the
     * constructor.
     */
    private Collection<String> ids;

    public SearchType getSearchType() {
        return SearchTypes.BRAND;
    }

    public String getSearchTypeString() {
        return getSearchType().toString();
    }

    public BrandDocumentBuilder(Collection<String> ids) {
        this.ids = ids;
    }

    public Collection<JSONObject> getDoc() throws Exception {
        List<JSONObject> docs = new ArrayList<JSONObject>();

        for (String id : ids) {
            JSONObject doc = getDocument(id);
            if (doc != null) {
                docs.add(doc);
            }
        }
        // Documents come out in the iteration order of ids, with skipped ids leaving no gap.
        return docs;
    }

    public Collection<String> getKeys() throws Exception {
        // Returns every id given, including ones that produced no document.
        return ids;
    }

    private JSONObject getDocument(String id) {
        // Printed before validation, so rejected ids are logged too.
        System.out.println("indexing Brand : " + id);
        JSONObject jDoc = null;
        try {
            // Only ids with the brand_ prefix are loaded; for example brand_42 passes, while 42 or
            // a blank id returns null at once.
            if (StringUtils.isBlank(id) || !id.startsWith("brand_")) return null;
            JSONObject jBrand = IsoneModulesEngine.brandService.getBrand(id);
            if (jBrand == null) return null;


            String name = jBrand.optString("name");
            jDoc = new JSONObject();

            // The same name is stored twice: under NAME for LuceneTextQuery matching and under
            // EXACTNAME for TermQuery matching in BrandQueryBuilder.
            jDoc.put(BrandSearchFields.Keyword.NAME, name);
            jDoc.put(BrandSearchFields.Keyword.ID, id);
            jDoc.put(BrandSearchFields.Keyword.EXACTNAME, name);//完全匹配

            String code = jBrand.optString("code");
            // A blank code is left out, so such documents have no CODE field at all.
            if (StringUtils.isNotBlank(code)) {
                jDoc.put(BrandSearchFields.Keyword.CODE, code);
            }
            buildBrandColumn(jDoc, jBrand);
        } catch (Exception e) {
            e.printStackTrace();
            // Clearing jDoc drops a partly built document when a later step, such as the column
            // lookup, throws.
            jDoc = null;
        }
        return jDoc;
    }

    private void buildBrandColumn(JSONObject jDoc, JSONObject jBrand) throws Exception {
        String columnIds = jBrand.optString("columnSortId");
        JSONArray jsonArray = new JSONArray();
        // For example a columnSortId of c1;c2 gives the array [c1, c2] and the fields c1_PosOrder
        // and c2_PosOrder.
        for (String columnId : columnIds.split(";")) {
            jsonArray.put(columnId);

            // position of the brand within the column
            String orderKey = columnId + "_PosOrder";
            // The lookup uses the id field read from the loaded brand, not the id argument,
            // together with the fixed value head_merchant.
            long pos = IsoneModulesEngine.brandService.getPos(jBrand.optString("id"), columnId, "head_merchant");
            jDoc.put(orderKey, FullIndexUtils.padInteger(pos));
        }

        jDoc.put(BrandSearchFields.Keyword.COLUMNSORTID, jsonArray);
    }
}
