/*
 * Builds search documents for order verification codes from a given set of ids. getDoc walks the
 * ids in order. For each id, getDocument loads the verification code and its merchant through
 * IsoneModulesEngine, copies the non-blank values into a JSONObject and joins them into one
 * keyword string. Ids that fail the checks are dropped from the result, but getKeys still returns
 * every id passed in, so the count of keys and the count of docs can differ.
 */
package net.taltevan.isone.lucene.search.orderVerificationCode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.taltevan.discovery.search.client.services.SearchType;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.lucene.search.AbstractDocumentBuilder;
import net.taltevan.isone.lucene.search.SearchTypes;
import net.taltevan.isone.modules.IsoneModulesEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * 订单验证码信息索引 VerificationCodeDocumentBuilder
 */
public class VerificationCodeDocumentBuilder extends AbstractDocumentBuilder {
    /**
     * Shared with the caller: the constructor keeps the reference, so later changes to the
     * collection show up in getDoc and getKeys.
     */
    private Collection<String> ids;

    @Override
    public SearchType getSearchType() {
        return SearchTypes.VERIFICATIONCODE;
    }

    public VerificationCodeDocumentBuilder(Collection<String> ids) {
        this.ids = ids;
    }

    @Override
    public List<JSONObject> getDoc() throws Exception {
        List<JSONObject> docs = new ArrayList<JSONObject>();
        // A null ids collection throws here. A RuntimeException from getDocument stops the loop,
        // so no docs are returned for the batch.
        for (String id : ids) {
            JSONObject doc = getDocument(id);
            // Null means the id was skipped. With ids ovc_1 and x1, only the ovc_1 doc is added,
            // and only if it is found.
            if (doc != null) {
                docs.add(doc);
            }
        }
        return docs;
    }

    @Override
    public Collection<String> getKeys() throws Exception {
        // Returns the ids as given, including any that getDoc skipped.
        return ids;
    }

    /**
     * Returns null for a blank id, an id without the "ovc_" prefix, or a missing code or merchant.
     * Any exception is printed and rethrown wrapped in a RuntimeException, so no partly filled
     * doc is returned.
     */
    private JSONObject getDocument(String id) {
        JSONObject doc = null;
        try {
            if (StringUtils.isBlank(id) || !id.startsWith("ovc_")) {
                return null;
            }

            JSONObject jVerificationCode = IsoneModulesEngine.verificationCodeService.getVerificationCode(id);
            if (jVerificationCode == null) {
                return null;
            }

            // optString gives an empty string when merchantId is absent, and that value is still
            // passed to getMerchant.
            String merchantId = jVerificationCode.optString("merchantId");
            JSONObject jMerchant = IsoneModulesEngine.merchantService.getMerchant(merchantId);
            if (jMerchant == null) {
                return null;
            }

            String type = jVerificationCode.optString("type");
            // Each appended value is followed by "|", so id ovc_1, type T and merchant name M give
            // "ovc_1|T|M|" before the later values.
            StringBuilder keyword = new StringBuilder(512);
            doc = new JSONObject();
            doc.put("id", id);
            keyword.append(id).append("|");

            // Optional values are put and appended only when non-blank, so a missing value leaves
            // no empty segment in the keyword.
            if (StringUtils.isNotBlank(type)) {
                doc.put("type", type);
                keyword.append(type).append("|");
            }
            // merchantId, columnId and whetherHaveUsed are put even when empty, because optString
            // then returns an empty string.
            doc.put("merchantId", jVerificationCode.optString("merchantId"));
            if (null != jMerchant) {
                // The merchant name is appended without a blank check, so a merchant with no
                // name_cn adds an empty segment, giving "||".
                keyword.append(jMerchant.optString("name_cn")).append("|");
            }
            String title = jVerificationCode.optString("title");
            if (StringUtils.isNotBlank(title)) {
                doc.put("title", title);
                keyword.append(title).append("|");
            }
            doc.put("columnId", jVerificationCode.optString("columnId"));
            String productId = jVerificationCode.optString("productId");
            if (StringUtils.isNotBlank(productId)) {
                doc.put("productId", productId);
                keyword.append(productId).append("|");
            }
            String productName = jVerificationCode.optString("productName");
            if (StringUtils.isNotBlank(productName)) {
                doc.put("productName", productName);
                keyword.append(productName).append("|");
            }
            String validateCodeValue = jVerificationCode.optString("validateCodeValue");
            if (StringUtils.isNotBlank(validateCodeValue)) {
                doc.put("validateCodeValue", validateCodeValue);
                keyword.append(validateCodeValue).append("|");
            }
            String aliasCode = jVerificationCode.optString("aliasCode");
            if (StringUtils.isNotBlank(aliasCode)) {
                doc.put("aliasCode", aliasCode);
                keyword.append(aliasCode).append("|");
            }
            String itemId = jVerificationCode.optString("itemId");
            if (StringUtils.isNotBlank(itemId)) {
                doc.put("itemId", itemId);
                keyword.append(itemId).append("|");
            }
            String phone = jVerificationCode.optString("phone");
            if (StringUtils.isNotBlank(phone)) {
                doc.put("phone", phone);
                keyword.append(phone).append("|");
            }
            String userName = jVerificationCode.optString("userName");
            if (StringUtils.isNotBlank(userName)) {
                doc.put("userName", userName);
                keyword.append(userName).append("|");
            }
            String loginId = jVerificationCode.optString("loginId");
            if (StringUtils.isNotBlank(loginId)) {
                doc.put("loginId", loginId);
                keyword.append(loginId).append("|");
            }
            String whetherHaveUsed = jVerificationCode.optString("whetherHaveUsed");
            doc.put("whetherHaveUsed", whetherHaveUsed);

            long createTime = jVerificationCode.optLong("createTime");
            // optLong returns 0 for an absent or non-numeric value, so such times are left out of
            // the doc.
            if (createTime > 0) {
                doc.put("createTime", DateUtil.getLongDate(createTime));
            }
            long lastModifyTime = jVerificationCode.optLong("lastModifyTime");
            if (lastModifyTime > 0) {
                doc.put("lastModifyTime", DateUtil.getLongDate(lastModifyTime));
            }
            // Puts the StringBuilder object itself under keyword_text. The keyword ends with a
            // trailing "|".
            doc.put("keyword_text", keyword);
        } catch (Exception e) {
            e.printStackTrace();
            // Wrapping turns checked exceptions from the service or JSON calls into an unchecked
            // one, which getDoc lets through.
            throw new RuntimeException(e);
        }
        return doc;
    }
}
