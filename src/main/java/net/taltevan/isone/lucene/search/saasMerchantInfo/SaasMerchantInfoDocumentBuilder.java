/*
 * Builds JSON index documents for SaaS merchants. getDoc walks the ids given to the constructor,
 * loads each merchant through IsoneModulesEngine.saasMerchantService and copies its fields into a
 * JSONObject keyed by SaasMerchantInfoSearchFields constants. Ids that are blank, lack the
 * "saasm_" prefix or find no merchant yield no document, so getDoc can return fewer entries than
 * getKeys, which hands back the same id collection unchanged.
 */
package net.taltevan.isone.lucene.search.saasMerchantInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import net.taltevan.discovery.search.client.services.SearchType;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.lucene.search.AbstractDocumentBuilder;
import net.taltevan.isone.lucene.search.SearchTypes;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.saasMerchant.bean.SaasMerchant;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class SaasMerchantInfoDocumentBuilder extends AbstractDocumentBuilder {
    /**
     * The collection passed to the constructor is kept as given and read by both getDoc and
     * getKeys, so changes made to it by the caller show up in both.
     */
    private Collection<String> ids;
    public SaasMerchantInfoDocumentBuilder(Collection<String> ids){
        this.ids = ids;
    }
    /**
     * 描述：重写父类返回办法
     */
    @Override
    public SearchType getSearchType() {
        return SearchTypes.SAASMERCHANTINFO;
    }
    public Collection<JSONObject> getDoc() throws Exception {
        // Only non-null documents are added, so a skipped id leaves no gap or placeholder in the
        // result.
        List docs = new ArrayList();
        for (String id : ids) {
            JSONObject doc = getDocument(id);
            if (doc != null)
                docs.add(doc);
        }

        return docs;
    }
    public Collection<String> getKeys() throws Exception {
        return ids;
    }

    /**
     * Returns null for ids that must not be indexed; otherwise returns the document built so far,
     * even when the try block stops early on an exception.
     */
    private JSONObject getDocument(String id){
        System.out.println("indexing saasMerchantInfo : " + id);
        JSONObject doc = null;
        try {
            // Checks the id before any service call, e.g. "saasm_12" goes on to the lookup while
            // "12" or "" returns null at once.
            if(StringUtils.isBlank(id) || !id.startsWith("saasm_")){
                return null;
            }
            /**
             * 第一个参数可以为null，直接传null
             */
            SaasMerchant saasM = IsoneModulesEngine.saasMerchantService.getSaasM(null,id);
            if(saasM == null){
                return null;
            }
            doc = new JSONObject();
            doc.put(SaasMerchantInfoSearchFields.Keyword.ID,saasM.getId());
            doc.put(SaasMerchantInfoSearchFields.Keyword.COMPANYNAME,saasM.getCompanyName());
            doc.put(SaasMerchantInfoSearchFields.Keyword.BUSINESSAREA,saasM.getBusinessArea());
            doc.put(SaasMerchantInfoSearchFields.Keyword.CERTIFYSTATE,saasM.getCertifyState());
            doc.put(SaasMerchantInfoSearchFields.Keyword.CREATEUID,saasM.getCreateUserId());
            doc.put(SaasMerchantInfoSearchFields.Keyword.CREATEUNAME,saasM.getCreateUserName());

            // A missing create time falls back to the current time, so every document carries a
            // createTime value for the range filter in SaasMerchantInfoQueryBuilder.
            Date createDate = saasM.getCreateTime();
            long createTime = 0;
            if(null != createDate){
                createTime = createDate.getTime();
            }else {
                createTime = new Date().getTime();
            }
            // Stored through DateUtil.getLongDate, the same helper the query builder uses to
            // format its range bounds, so stored and queried values share one format.
            doc.put(SaasMerchantInfoSearchFields.Numeric.CREATETIME, DateUtil.getLongDate(createTime));
            doc.put(SaasMerchantInfoSearchFields.Indexed.COMPANYADDR,saasM.getCompanyAddr());
            doc.put(SaasMerchantInfoSearchFields.Indexed.REGIONALISM,saasM.getRegionalism());

        }catch (Exception e) {
            // Errors are printed and not rethrown, so one bad merchant does not stop the rest of
            // the batch in getDoc.
            e.printStackTrace();
        }
        return doc;
    }
    /**
     * Splits a comma-separated path into a JSON array under fieldName, e.g. "1,12,123" becomes
     * ["1","12","123"].
     */
    private void addPathField(JSONObject doc, String fieldName, String path) throws Exception {
        String withParent = fieldName;
        String[] withParentRegionIds = path.split(",");
        JSONArray jsonArray = new JSONArray();
        for (String regionIdTemp : withParentRegionIds) {
            jsonArray.put(regionIdTemp);
        }
        doc.put(withParent, jsonArray);
    }
}
