/*
 * Turns a collection of supplier ids into JSON search documents, one per id. getDoc() walks the
 * ids given to the constructor, calls getDoc(id) for each, and keeps only the non-null results.
 * getDoc(id) loads the supplier from the supplier service and copies its names into tokenized
 * fields and exact-match fields. It also joins names, id and contact details into one keyword
 * string, formats the create time and expands the region path into its prefixes. The field names
 * come from SupplierSearchFields, which SupplierQueryBuilder uses when it searches, so both
 * classes must agree on them.
 */
package net.taltevan.isone.lucene.search.supplier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.taltevan.discovery.search.client.services.SearchType;
import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.base.column.IColumnService;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.lucene.search.AbstractDocumentBuilder;
import net.taltevan.isone.lucene.search.SearchTypes;
import net.taltevan.isone.modules.IsoneModulesEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SupplierDocumentBuilder extends AbstractDocumentBuilder {
    /**
     * Kept exactly as passed in; getKeys returns this same collection.
     */
    private Collection<String> ids;

    public SupplierDocumentBuilder(Collection<String> ids) {
        this.ids = ids;
    }

    public JSONObject getDoc(String id) throws Exception {
        System.out.println("indexing supplier : " + id);
        JSONObject doc = null;
        IColumnService columnService = IsoneBaseEngine.columnService;
        try {
            // Blank ids and ids without the "supplier_" prefix yield null, which getDoc() drops
            // rather than indexing.
            if (StringUtils.isBlank(id)) return null;
            if (!id.startsWith("supplier_")) return null;

            JSONObject jSupplier = IsoneModulesEngine.supplierService.getSupplier(id);
            if (jSupplier == null) return null;

            doc = new JSONObject();

            String name_cn = jSupplier.optString("name_cn");
            String name_en = jSupplier.optString("name_en");

            String contact = jSupplier.optString("contact");
            String tel = jSupplier.optString("tel");
            String mobile = jSupplier.optString("mobile");
            String email = jSupplier.optString("email");
            // Parts are joined with "|", and optString gives "" for missing keys, so a supplier
            // without contact details still gives a value like "A|B|supplier_1||||".
            String keyword = name_cn + "|" + name_en + "|" + id + "|" + contact + "|" + tel + "|" + mobile + "|" + email;

            doc.put(SupplierSearchFields.Indexed.NAME_CN, name_cn);
            doc.put(SupplierSearchFields.Indexed.NAME_EN, name_en);

            // The same names are stored again as whole values, so filterByExistName_cn and
            // filterByExistName_en can match an entire name with a TermQuery.
            doc.put(SupplierSearchFields.Keyword.EXISTNAME_CN, name_cn);
            doc.put(SupplierSearchFields.Keyword.EXISTNAME_EN, name_en);
            
            doc.put(SupplierSearchFields.Indexed.KEYWORD, keyword);
            doc.put(SupplierSearchFields.Keyword.ID, id);

            long createTime = jSupplier.optLong("createTime");
            // optLong yields 0 when createTime is absent, so 0 is still formatted and stored. The
            // same DateUtil.getLongDate format is used for the bounds in filterByCreateTime.
            doc.put(SupplierSearchFields.Numeric.CREATE_TIME, DateUtil.getLongDate(createTime));

            // isNull is true both for a missing key and for a JSON null, so such suppliers get no
            // region field.
            if (!jSupplier.isNull("region")) {
                String path = columnService.getColumnIdPath(jSupplier.optString("region"), "col_region", "/");
                addPathField(doc, SupplierSearchFields.Keyword.REGION, path);
            }

            buildDynaAttrs(doc, jSupplier);

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        return doc;
    }

    /**
     * Stores the full path plus every prefix that ends before a "/". For example, "a/b/c" gives
     * ["a/b/c", "a", "a/b"]: the slash at 1 adds "a", the slash at 3 adds "a/b", then indexOf
     * returns -1. A leading "/" adds an empty prefix.
     */
    private void addPathField(JSONObject doc, String fieldName, String path) throws JSONException {
        JSONArray jsonArray = new JSONArray();
        jsonArray.put(path);
        for (int fromIndex = 0; fromIndex >= 0;) {
            fromIndex = path.indexOf("/", fromIndex);
            if(fromIndex<0) {
                break;
            }
            String subpath = path.substring(0, fromIndex);
            jsonArray.put(subpath);
            // Steps past the slash just found; without this, indexOf would keep returning the same
            // position.
            fromIndex++;
        }
        doc.put(fieldName, jsonArray);
    }

    public SearchType getSearchType() {
        return SearchTypes.SUPPLIER;
    }

    public Collection<JSONObject> getDoc() throws Exception {
        List<JSONObject> docs = new ArrayList<JSONObject>();
        for (String id : ids) {
            JSONObject doc = getDoc(id);
            if (doc != null) docs.add(doc);
        }
        return docs;
    }

    public Collection<String> getKeys() throws Exception {
        return ids;
    }
}
