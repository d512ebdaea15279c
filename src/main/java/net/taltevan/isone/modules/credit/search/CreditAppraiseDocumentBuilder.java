/*
 * Turns appraisal ids into flat JSON documents for the APPRAISE search type. getDoc calls
 * getDocument for each id given to the constructor and keeps only the non-null results, while
 * getKeys returns that same id collection. getDocument reads the appraisal through the merchant
 * appraise service and copies its fields into the document. It uses buildAppraiseObjectInfo for
 * the fields that depend on the appraisal type and isWaitingCertify for the pending-review flag,
 * then looks up the merchant and any follow-up appraisal.
 */
package net.taltevan.isone.modules.credit.search;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.taltevan.discovery.search.client.services.DocumentBuilder;
import net.taltevan.discovery.search.client.services.SearchType;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.lucene.search.SearchTypes;
import net.taltevan.isone.modules.IsoneCreditEngine;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.credit.AppraiseUtil;
import net.taltevan.isone.modules.credit.CreditConstants;
import net.taltevan.isone.modules.credit.appraise.ReplyAppraiseUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class CreditAppraiseDocumentBuilder implements DocumentBuilder {
    /**
     * The same collection object feeds getDoc and is returned by getKeys.
     */
    private Collection<String> ids;

    @Override
    public SearchType getSearchType() {
        return SearchTypes.APPRAISE;
    }

    @Override
    public String getSearchTypeString() {
        return getSearchType().toString();
    }

    public CreditAppraiseDocumentBuilder(Collection<String> ids) {
        this.ids = ids;
    }

    @Override
    public Collection<JSONObject> getDoc() throws Exception {
        List<JSONObject> docs = new ArrayList<JSONObject>();
        for (String id : ids) {
            JSONObject doc = getDocument(id);
            if (doc != null)
                docs.add(doc);
        }
        return docs;
    }

    @Override
    public Collection<String> getKeys() throws Exception {
        return ids;
    }

    /**
     * Returns null for ids with the relAppr_ prefix and for ids the merchant appraise service
     * cannot find. Any exception is printed and swallowed. Because doc is assigned before its
     * fields are filled, a failure midway returns the document built up to that point rather than
     * null.
     */
    private JSONObject getDocument(final String id) {
        System.out.println("indexing appraise : " + id);
        JSONObject doc = null;
        try {
            if (id.startsWith("relAppr_")) {
                return null;
            } else {
                JSONObject jAppraise = IsoneCreditEngine.merchantAppraiseService.getAppraise(id);
                if (jAppraise == null) {
                    return null;
                } else {
                    doc = new JSONObject();
                    doc.put("id", id);
                    String merchantId = AppraiseUtil.getMerchantId(jAppraise);
                    if (StringUtils.isNotBlank(merchantId)) {
                        doc.put("merchantId", merchantId);
                    }
                    String createUserId = AppraiseUtil.getCreateUserId(jAppraise);
                    if (StringUtils.isNotBlank(createUserId)) {
                        doc.put("createUserId", createUserId);
                    }
                    //评价对象id，评价对象类型，评价对象名称
                    buildAppraiseObjectInfo(doc, jAppraise);

                    long createTime = AppraiseUtil.getCreateTime(jAppraise);
                    // filterByCreateTime in CreditAppraiseQueryBuilder formats its range bounds
                    // with the same DateUtil.getLongDate, so bounds and indexed values share one
                    // format.
                    doc.put("createTime", DateUtil.getLongDate(createTime));
                    doc.put("effect", String.valueOf(AppraiseUtil.isEffect(jAppraise)));
                    //该评价是否含有待审核内容         1含有   0不含有
                    if (isWaitingCertify(jAppraise)) {
                        doc.put("waitingCertifyState", CreditConstants.WAITING_CERTIFY_STATE_YES);
                    } else {
                        doc.put("waitingCertifyState", CreditConstants.WAITING_CERTIFY_STATE_NO);
                    }

                    doc.put("total", AppraiseUtil.getTotal(jAppraise));
                    doc.put("totalStar", AppraiseUtil.getTotalStar(jAppraise));

                    String comment = AppraiseUtil.getComment(jAppraise);
                    if (StringUtils.isNotBlank(comment)) {
                        doc.put("comment_text", comment);
                        doc.put("commentContentNullState", "N");
                    } else {
                        //默认评价内容为空
                        doc.put("commentContentNullState", "Y");
                    }
                    doc.put("orderId", AppraiseUtil.getOrderId(jAppraise));
                    doc.put("orderAliasCode", AppraiseUtil.getOrderAliasCode(jAppraise));
                    // A blank hasPic falls back to HAS_PICTURES_NO, so every document carries the
                    // field.
                    doc.put("hasPic", StringUtils.isBlank(AppraiseUtil.getHasPic(jAppraise)) ? CreditConstants.HAS_PICTURES_NO : AppraiseUtil.getHasPic(jAppraise));

                    if (StringUtils.isNotBlank(merchantId)) {
                        JSONObject jMerchant = IsoneModulesEngine.merchantService.getMerchant(merchantId);
                        if (jMerchant != null) {
                            // Joins id and name with a bar; for example, merchant m1 with name_cn
                            // ShopA gives m1|ShopA. Nothing is written when the lookup returns
                            // null.
                            String merchantKeyword = merchantId + "|" + jMerchant.optString("name_cn");
                            doc.put("merchant_text", merchantKeyword);
                        }
                    }

                    //检查是否有追评
                    String relApprId = IsoneCreditEngine.productAppraiseService.getRelAppraiseId(id);
                    // The follow-up id is found and loaded through the product appraise service,
                    // and hasRelAppraise is Y only when that load returns an object.
                    JSONObject jRelAppraise = IsoneCreditEngine.productAppraiseService.getAppraise(relApprId);
                    if (jRelAppraise != null) {
                        doc.put("hasRelAppraise", "Y");
                    } else {
                        doc.put("hasRelAppraise", "N");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return doc;
    }

    //评价对象id，评价对象类型，评价对象名称
    private void buildAppraiseObjectInfo(JSONObject doc, JSONObject jAppraise) throws Exception {
        // appraiseType is compared with equals below, so it must be non-null; any exception
        // reaches the catch in getDocument.
        String appraiseObjId = AppraiseUtil.getAppraiseObjId(jAppraise);
        if (StringUtils.isNotBlank(appraiseObjId)) {
            doc.put("appraiseObjId", appraiseObjId);
        }
        String appraiseType = AppraiseUtil.getAppraiseType(jAppraise);
        if (StringUtils.isNotBlank(appraiseType)) {
            doc.put("apprType", appraiseType);
        }
        // U2P adds the product objId and name joined by a bar. U2M adds five per-aspect star
        // ratings. M2U and any other type add nothing more.
        if (appraiseType.equals("U2P")) {

            JSONObject jProduct = IsoneModulesEngine.productService.getProduct(appraiseObjId, false);
            //appraiseObjName
            if (jProduct != null) {
                String productKeyword = jProduct.optString("objId");
                productKeyword += "|" + jProduct.optString("name");
                doc.put("appraiseObjName_text", productKeyword);
            }
        } else if (appraiseType.equals("U2M")) {
            doc.put("descStar", AppraiseUtil.getDescStar(jAppraise));
            doc.put("serviceStar", AppraiseUtil.getServiceStar(jAppraise));
            doc.put("rateStar", AppraiseUtil.getRateStar(jAppraise));
            doc.put("qualityStar", AppraiseUtil.getQualityStar(jAppraise));
            doc.put("afterServiceStar", AppraiseUtil.getAfterServiceStar(jAppraise));
        } else if (appraiseType.equals("M2U")) {
        }
    }

    /**
     * Returns true when the appraisal itself, or any of its replies scanned in order, has certify
     * state CERTIFY_STATE_NOT.
     */
    private boolean isWaitingCertify(JSONObject jAppraise) throws Exception {
        String appraiseCertifyState = AppraiseUtil.getCertifyState(jAppraise);
        if (appraiseCertifyState.equals(CreditConstants.CERTIFY_STATE_NOT)) {
            return true;
        }
        JSONArray jReplies = ReplyAppraiseUtil.getReplies(jAppraise);
        for (int k = 0; k < jReplies.length(); k++) {
            JSONObject jReply = jReplies.optJSONObject(k);
            String replyCertifyState = ReplyAppraiseUtil.getCertifyState(jReply);
            if (replyCertifyState.equals(CreditConstants.CERTIFY_STATE_NOT)) {
                return true;
            }
        }
        return false;
    }
}
