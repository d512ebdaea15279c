/*
 * Builds search-index documents for standard products. getDoc passes each id to getDocument, which
 * loads the product and checks that its merchant exists. It then writes name, category, brand,
 * creator and modifier details, the category id path, a picture flag and a combined keyword_text,
 * and calls the inherited buildDynaAttrs last. Ids that are blank, lack the "sp_" prefix, have no
 * product or merchant, or fail while building yield null and are left out. The field names are the
 * string literals that StandardProductQueryBuilder searches.
 */
package net.taltevan.isone.lucene.search.standardproduct;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.taltevan.discovery.search.client.services.SearchType;
import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.lucene.search.AbstractDocumentBuilder;
import net.taltevan.isone.lucene.search.SearchTypes;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.product.ProductUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class StandardProductDocumentBuilder extends AbstractDocumentBuilder {

    private Collection<String> ids;

    public SearchType getSearchType() {
        return SearchTypes.STANDARDPRODUCT;
    }

    public StandardProductDocumentBuilder(Collection<String> ids) {
        this.ids = ids;
    }

    /**
     * A failure on one id only drops that id, since getDocument returns null instead of throwing,
     * so the batch continues.
     */
    public List<JSONObject> getDoc() throws Exception {
        List docs = new ArrayList();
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

    /**
     * Returns null for skipped ids. If an exception is thrown after the document is created, null
     * is returned instead of the partly filled document.
     */
    private JSONObject getDocument(String id) {
        System.out.println("indexing standardProduct : " + id);
        JSONObject doc = null;
        try {
            // The prefix check runs before any lookup, so ids of other kinds cost no service
            // calls.
            if (StringUtils.isBlank(id)  || !id.startsWith("sp_")) {
                return null ;
            }
            JSONObject headProduct=IsoneModulesEngine.standardProductService.getStandardProduct(id);
            if(headProduct==null){
                return null;
            }
            String merchantId = headProduct.optString("merchantId");
            // The merchant is only checked for existence; none of its fields go into the document.
            JSONObject jMerchant = IsoneModulesEngine.merchantService.getMerchant(merchantId);
            if (jMerchant == null) {
                return null;
            }

            doc = new JSONObject();
            // The id is stored as passed in, not read back from the product.
            doc.put("id", id);
            doc.put("name_text", headProduct.optString("name"));
            StringBuilder keyword = new StringBuilder();
            // keyword_text collects id, name, brand name and category names, each followed by a
            // bar: for example "sp_1|Tea|BrandA|Food|Drinks|" when the category name path is
            // "Food|Drinks".
            keyword.append(id).append("|");
            keyword.append(headProduct.optString("name")).append("|");
            String productCategoryId = headProduct.optString("columnId");
            doc.put("columnId", productCategoryId);
            buildCreateAndModifyInfo(doc,headProduct);
            String brandId = headProduct.optString("brandColumnId");
            // A brand whose column is missing or has a blank name keeps only brandId, with no
            // brand field and nothing added to the keyword.
            if (StringUtils.isNotBlank(brandId)) {
                doc.put("brandId", brandId);
                String brandName = "";
                JSONObject jBrand = IsoneBaseEngine.columnService.getColumn(brandId);
                if (null != jBrand) {
                    brandName = jBrand.optString("name");
                }
                // The brand's name, when it has one, is indexed under "brand"; brandId keeps the
                // id that filterByBrandId matches.
                if (StringUtils.isNotBlank(brandName)) {
                    doc.put("brand", brandName);
                    keyword.append(brandName).append("|");
                }
            }

            // With "|" as the separator, each category name in the path becomes its own
            // bar-delimited segment of keyword_text.
            String categoryNamePath = IsoneBaseEngine.columnService.getColumnNamePath(productCategoryId, "rootcolumn", "|");
            if (null != categoryNamePath && categoryNamePath.length() > 0) {
                keyword.append(categoryNamePath).append("|");
            }
            doc.put("keyword_text", keyword.toString());
            buildMultiColumnAll(doc, headProduct);
            boolean isExistPic = ProductUtil.isExistProductPic(headProduct);
            if (isExistPic) {
                doc.put("existPicState", "Y");
            } else {
                doc.put("existPicState", "N");
            }
            // keyword_text is already stored by this point, so nothing buildDynaAttrs adds reaches
            // it.
            buildDynaAttrs(doc, headProduct);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return doc;
    }

    /**
     * column_path is a one-element array holding the id path of the product's column joined with
     * "/"; filterByPath builds its term with the same call, so the two strings agree for the same
     * column.
     */
    private void buildMultiColumnAll(JSONObject doc, JSONObject headProduct) throws Exception {
        JSONArray jPath = new JSONArray();
        String columnId = headProduct.optString("columnId");
        String path = IsoneBaseEngine.columnService.getColumnIdPath(columnId, "rootcolumn", "/");
        jPath.put(path);
        doc.put("column_path", jPath);
    }


    private void buildCreateAndModifyInfo(JSONObject doc, JSONObject jProduct) throws Exception{
        long createTime = jProduct.optLong("createTime");
        // A missing or zero createTime (optLong gives 0) leaves the field out, so such products
        // never match a createTime range; the same holds for lastModifyTime below.
        if(createTime>0){
            doc.put("createTime", DateUtil.getLongDate(createTime));
        }
        String createUserId =ProductUtil.getCreateUserId(jProduct);
        if (StringUtils.isNotBlank(createUserId)) {
            JSONArray createValues =getUserInfo(createUserId);
            doc.put("createUserKeyword_multiValued", createValues);
        }

        long modifyTime = jProduct.optLong("lastModifyTime");
        if(modifyTime>0){
            doc.put("lastModifyTime", DateUtil.getLongDate(modifyTime));
        }
        String modifyUserId =ProductUtil.getLastModifyUserId(jProduct);
        if (StringUtils.isNotBlank(modifyUserId)) {
            JSONArray modifyValues =getUserInfo(modifyUserId);
            doc.put("modifyUserKeyword_multiValued", modifyValues);
        }
    }

    /**
     * The array always starts with the user id, then adds the login id and real name when the user
     * is found and they are non-blank, e.g. ["u1", "login1", "Real Name"]; a missing user gives
     * just ["u1"].
     */
    private JSONArray getUserInfo(String userId) throws Exception{
        JSONArray createValues = new JSONArray();
        createValues.put(userId);
        if (StringUtils.isNotBlank(userId)) {
            JSONObject jCreateUser = IsoneModulesEngine.memberService.getUser(userId, false);
            if (jCreateUser != null) {
                String loginId = jCreateUser.optString("loginId");
                String realName = jCreateUser.optString("realName");
                if (StringUtils.isNotBlank(loginId)) {
                    createValues.put(loginId);
                }
                if (StringUtils.isNotBlank(realName)) {
                    createValues.put(realName);
                }
            }
        }
        return createValues;
    }
}
