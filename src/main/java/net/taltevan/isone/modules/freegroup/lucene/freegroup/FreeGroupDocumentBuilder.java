/*
 * Builds search documents for free groups from a collection of ids. getDoc walks the ids in
 * iteration order and hands each one to getDocument, keeping only the documents that are not null.
 * getKeys returns that same collection. For each id, getDocument loads the free group record and
 * then its merchant. It writes the fields id, name_text and keyword_text, which are the names
 * listed in FreeGroupSearchFields.Keyword. A blank id, an id without the "fgroup_" prefix, a
 * missing free group or a missing merchant yields no document.
 */
package net.taltevan.isone.modules.freegroup.lucene.freegroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.taltevan.discovery.search.client.services.SearchType;
import net.taltevan.isone.lucene.search.AbstractDocumentBuilder;
import net.taltevan.isone.lucene.search.SearchTypes;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneProductEngine;
import net.taltevan.isone.modules.freegroup.tools.FreeGroupValueUtil;
import net.taltevan.isone.modules.merchant.tools.MerchantValueUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/*
 * 构建团购的document
 * @param ids like ['fgroup_xxxx1','fgroup_xxxx2','fgroup_xxxx3']
 */
public class FreeGroupDocumentBuilder extends AbstractDocumentBuilder {


    /**
     * Holds the caller's collection by reference and serves as both the input for getDoc and the
     * result of getKeys.
     */
    private Collection<String> ids;

    public SearchType getSearchType() {
        return SearchTypes.FREEGROUP;
    }

    public FreeGroupDocumentBuilder(Collection<String> ids) {
        this.ids = ids;
    }

    /**
     * Output order follows the iteration order of ids; skipped ids leave no gap, so the list can
     * be shorter than ids.
     */
    public List<JSONObject> getDoc() throws Exception {
        List<JSONObject> docs = new ArrayList<JSONObject>();

        for (String id : ids) {

            JSONObject doc = getDocument(id);

            if (doc != null) {
                docs.add(doc);
            }
        }

        return docs;
    }

    public Collection<String> getKeys() throws Exception {
        return ids;
    }

    /*
     * 返回null时，该id不生成document
     */
    private JSONObject getDocument(String id) {
        System.out.println("indexing freeGroup : " + id);
        JSONObject doc = null;

        try {
            // Only ids beginning with "fgroup_" are looked up; for example "fgpart_1" or "   "
            // return null at once.
            if (StringUtils.isBlank(id) || !id.startsWith("fgroup_"))
                return null;
            JSONObject jFreeGroup = IsoneProductEngine.normalFreeGroupService.getFreeGroup(id);
            if (jFreeGroup == null)
                return null;

            String merchantId = FreeGroupValueUtil.getMerchantId(jFreeGroup);
            JSONObject jMerchant = IsoneModulesEngine.merchantService.getMerchant(merchantId);
            if (jMerchant == null)
                return null;

            // An exception thrown before this point leaves doc null, so no document is produced.
            // One thrown after it returns the document with only the fields set so far.
            doc = new JSONObject();

            String name = FreeGroupValueUtil.getFreeGroupName(jFreeGroup);
            // The keyword joins id, group name and merchant name with "|". For example, id
            // fgroup_7, name "Lunch set" and merchant "Cafe" give "fgroup_7|Lunch set|Cafe".
            StringBuilder keyword = new StringBuilder();
            keyword.append(id);
            keyword.append("|").append(name);
            keyword.append("|").append(MerchantValueUtil.getMerchantName_cn(jMerchant));
            doc.put("id", id);
            doc.put("name_text", name);
            doc.put("keyword_text", keyword.toString());

        } catch (Exception e) {
            e.printStackTrace();
        }

        return doc;
    }


}
