/*
 * Builds JSON search documents for trial records, whose ids start with "tri_". getDoc() calls
 * getDocument for each id given to the constructor and drops nulls. getDocument loads the trial
 * and its merchant and copies their fields. It joins the id, merchant name, title, product name
 * and product id into a keyword text, adds column-path prefixes and sku ids, and sets a report
 * state found by a separate message search. Any exception inside getDocument makes it return null,
 * so a failing id is skipped and does not abort the batch.
 */
package net.taltevan.isone.lucene.search.trialon;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.taltevan.discovery.search.client.services.SearchResults;
import net.taltevan.discovery.search.client.services.SearchType;
import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.AbstractDocumentBuilder;
import net.taltevan.isone.lucene.search.SearchTypes;
import net.taltevan.isone.lucene.search.message.MessageSearchArgs;
import net.taltevan.isone.lucene.util.FullIndexUtils;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.trialon.TrialOnUtil;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrialOnDocumentBuilder extends AbstractDocumentBuilder {

    public SearchType getSearchType() {
        return SearchTypes.TRIALON;
    }

    /**
     * The ids field is declared at the bottom of the class.
     */
    public TrialOnDocumentBuilder(Collection<String> ids) {
        this.ids = ids;
    }

    public Collection<JSONObject> getDoc() throws Exception {
        List<JSONObject> docs = new ArrayList<JSONObject>();
        for (String id : ids) {
            JSONObject doc = getDocument(id);
            if (doc != null) docs.add(doc);
        }
        return docs;
    }

    public Collection<String> getKeys() throws Exception {
        return ids;
    }

    private JSONObject getDocument(String id) {
        JSONObject doc = null;
        try {
            if (StringUtils.isBlank(id)) return null;
            // Blank ids and ids without the "tri_" prefix produce no document.
            if (!id.startsWith("tri_")) return null;

            JSONObject jTrialOn = IsoneModulesEngine.trialOnService.getTrialOn(id);
            if (jTrialOn == null) return null;

            String merchantId = jTrialOn.optString("merchantId");
            JSONObject jMerchant = IsoneModulesEngine.merchantService.getMerchant(merchantId);
            // A trial whose merchant cannot be loaded is not indexed at all.
            if (jMerchant == null) return null;

            // Each part is followed by "|", giving a value such as "tri_1|Shop|Title|" before any
            // product parts are added.
            StringBuilder keyword = new StringBuilder(512);

            doc = new JSONObject();
            doc.put("id", id);
            keyword.append(id).append("|");
            doc.put("merchantId", jTrialOn.optString("merchantId"));
            if (null != jMerchant) {
                keyword.append(jMerchant.optString("name_cn")).append("|");
            }
            doc.put("title_text", jTrialOn.optString("title"));
            keyword.append(jTrialOn.optString("title")).append("|");
            doc.put("columnId", jTrialOn.optString("columnId"));
            String trialonState = TrialOnUtil.getTrialOnStateByDay(jTrialOn);
            doc.put("trialonState", trialonState);

            String publishState = jTrialOn.optString("publishState");
            // A blank publishState is stored as "0", so every document carries this field.
            if (StringUtils.isBlank(publishState)) {
                publishState = "0";
            }
            doc.put("publishState", publishState);
            long lastModifyPublishStateTime = jTrialOn.optLong("lastModifyPublishStateTime");
            // Time fields are stored only when positive, so a missing time leaves the field out
            // instead of indexing a zero date.
            if (lastModifyPublishStateTime > 0) {
                doc.put("lastModifyPublishStateTime", DateUtil.getLongDate(lastModifyPublishStateTime));
            }

            // The trial's price in cents, padded as filterByPrice pads its bounds.
            if (StringUtils.isNotBlank(TrialOnUtil.getTrialOnPrice(jTrialOn))) {
                doc.put("price", FullIndexUtils.padInteger(TrialOnUtil.getTrialOnLPrice(jTrialOn)));
            }

            long createTime = jTrialOn.optLong("createTime");
            if (createTime > 0) {
                doc.put("createTime", DateUtil.getLongDate(createTime));
            }

            long lastModifyTime = jTrialOn.optLong("lastModifyTime");
            if (lastModifyTime > 0) {
                doc.put("lastModifyTime", DateUtil.getLongDate(lastModifyTime));
            }

            // Adds the trial's column path under "col_m_Promotional_012", together with all its
            // prefixes.
            buildMultiColumn(doc, id, jTrialOn);

            JSONArray skuIds = jTrialOn.optJSONArray("skuIds");
            // Null or empty entries and blank skuIds are skipped. The field is still written,
            // possibly as an empty array, whenever the skuIds array is non-empty.
            if(skuIds!=null && skuIds.length()>0){
                JSONArray jsonArray = new JSONArray();
                int length = skuIds.length();
                for (int i = 0; i < length; i++) {
                    JSONObject skuObj = skuIds.optJSONObject(i);
                    if (skuObj == null || skuObj.length() == 0) {
                        continue;
                    }
                    String skuId = skuObj.optString("skuId");
                    if(StringUtils.isNotBlank(skuId)){
                        jsonArray.put(skuId);
                    }
                }
                doc.put("skuId_multiValued", jsonArray);
            }

            String productId = jTrialOn.optString("productId");
            if(StringUtils.isNotBlank(productId)){
                doc.put("productId", productId);
                // The product name is appended only if the product loads. The product id is
                // appended either way.
                JSONObject jProduct = IsoneModulesEngine.productService.getProduct(productId);
                if (null != jProduct) {
                    keyword.append(jProduct.optString("name")).append("|");
                }
                keyword.append(productId).append("|");
                loadReportState(doc,productId);
            }
            
            // Placed after every keyword part has been appended, including the product parts
            // above.
            doc.put("keyword_text", keyword);
            // Adds the merchant's column path under "rootcolumn" with all its prefixes.
            buildOrganization(doc, jMerchant);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return doc;
    }

    /**
     * Sets reportState to "1" when the message search finds any "type_trialComment" message for
     * the product, and to "0" otherwise. If the search fails, the field is left out and the
     * document is still returned.
     */
    private void loadReportState(JSONObject jDoc,String productId){
        try{
            MessageSearchArgs searchArgs = new MessageSearchArgs();
            searchArgs.setMessageTypeId("type_trialComment");
            searchArgs.setObjTypeId(productId);
            SearchResults searchResult = IsoneFulltextSearchEngine.searchServices.search(searchArgs);
            int searchCount = searchResult.getTotal();
            if(searchCount>0){
                jDoc.put("reportState","1");
            }else{
                jDoc.put("reportState","0");
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }
    
    private void buildOrganization(JSONObject doc, JSONObject jMerchant) throws Exception {
        String columnId = jMerchant.optString("columnId");
        if (StringUtils.isNotBlank(columnId)) {
            addPathField(doc, "organizationPath_multiValued", 
                    IsoneBaseEngine.columnService.getColumnIdPath(columnId, "rootcolumn", "/"));
        }
    }

    private void buildMultiColumn(JSONObject doc, String objId, JSONObject jTrialOn) throws Exception {
        String columnId = jTrialOn.optString("columnId");
        if (StringUtils.isNotBlank(columnId)) {
            addPathField(doc, "path_multiValued", 
                    IsoneBaseEngine.columnService.getColumnIdPath(columnId,"col_m_Promotional_012", "/"));
        }
    }

    /**
     * Cuts the time from milliseconds to seconds. It then joins
     * CommonTools.getComparableString(pos, 5) and CommonTools.getRevertComparableString(seconds,
     * 11) with "_".
     */
    private String getOrderBy(int pos, long dateTime) throws Exception {
        dateTime = dateTime / 1000L;
        String key = CommonTools.getComparableString(pos, 5) + "_" + CommonTools.getRevertComparableString(dateTime, 11);
        return key;
    }

    /**
     * Stores the full path plus each prefix before a "/". For example, "x/y" gives ["x/y", "x"],
     * which lets a filter on an ancestor column match.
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
            fromIndex++;
        }
        doc.put(fieldName, jsonArray);
    }

    /**
     * Set by the constructor and read by getDoc and getKeys.
     */
    private Collection<String> ids;

}
