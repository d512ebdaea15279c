/*
 * Builds search-index documents for cards of the SYSTEMCARD type. getDoc feeds each stored id
 * through getDocument, which loads the card, its merchant and its card type from the module
 * services and copies the non-blank values into a flat JSON object; ids that are blank, lack the
 * card_ prefix, find no card or throw are left out. buildOrganization adds the merchant's column
 * id path as a multi-valued field. The field names written here are the ones CardQueryBuilder
 * searches on, so renaming one side means renaming the other.
 */
package net.taltevan.isone.lucene.search.card.card;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.taltevan.discovery.search.client.services.DocumentBuilder;
import net.taltevan.discovery.search.client.services.SearchType;
import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.lucene.search.SearchTypes;
import net.taltevan.isone.modules.IsoneModulesEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <p>
 * 此类使用索引字段：
 * </p>
 * <ul>
 * <li>merchantId:所属商户标识</li>
 * <li>organization_multiValued:所属组织ID</li>
 * <li>cardTypeId:卡类型</li>
 * <li>innerTypeId:卡内部编码</li>
 * <li>cardBatchId:卡批次标识</li>
 * <li>amount:卡账面额</li>
 * <li>useStatus:使用状态</li>
 * <li>isVirtual:是否为虚拟</li>
 * <li>activated:是否已激活</li>
 * <li>frozen:是否冻结</li>
 * <li>canceled:是否作废</li>
 * <li>cardNumber:卡外部号码</li>
 * <li>bound:是否绑定</li>
 * <li>userId:卡拥有者</li>
 * <li>isMultipleUse:是否为可多次使用</li>
 * <li>{aliasCode}_orderId:关联订单</li>
 * <li>saleStatus:卡发售状态</li>
 * <li>effectedBegin:卡生效时间_开始</li>
 * <li>effectedEnd:卡生效时间_结束</li>
 * <li>createTime:创建时间</li>
 * </ul>
 */
public class CardDocumentBuilder implements DocumentBuilder {


    /**
     * Kept by reference; getKeys returns this same collection, including ids that getDoc skipped.
     */
    private Collection<String> ids;


    public CardDocumentBuilder(Collection<String> ids) {
        this.ids = ids;
    }


    @Override
    public SearchType getSearchType() {
        return SearchTypes.SYSTEMCARD;
    }


    @Override
    public String getSearchTypeString() {
        return this.getSearchType().toString();
    }


    /**
     * The result keeps the order of ids, but skipped ids leave no placeholder, so positions need
     * not line up with getKeys.
     */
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


    /**
     * Returns null instead of throwing, so getDoc can drop the id and go on with the rest.
     */
    private JSONObject getDocument(String id) {
        JSONObject doc = null;
        try {
            // Only ids with the card_ prefix are looked up; anything else, e.g. "merchant_7", is
            // skipped without a service call.
            if (StringUtils.isBlank(id) || (!id.startsWith("card_"))) {
                return null;
            }
            JSONObject jCard = IsoneModulesEngine.cardService.getCard(id);
            if (jCard == null) {
                return null;
            }
            doc = new JSONObject();
            doc.put("id", id);
            //所属商户标识
            String merchantId = jCard.optString("merchantId");
            if (StringUtils.isNotBlank(merchantId)) {
                doc.put("merchantId", merchantId);
            }
            // Looked up even when merchantId is blank; a null merchant simply leaves the
            // organization field out.
            JSONObject jMerchant = IsoneModulesEngine.merchantService.getMerchant(merchantId);
            //所属组织ID
            buildOrganization(doc, jMerchant);

            //卡类型
            String cardTypeId = jCard.optString("cardTypeId");
            if (StringUtils.isNotBlank(cardTypeId)) {
                doc.put("cardTypeId", cardTypeId);
            }

            // Likewise looked up with a possibly blank cardTypeId; innerTypeId is written only
            // when a card type came back.
            JSONObject jCardType = IsoneModulesEngine.cardTypeService.getCardType(cardTypeId);
            //卡内部编码
            String innerTypeId = jCardType != null ? jCardType.optString("innerTypeId") : null;
            if (jCardType != null && StringUtils.isNotBlank(innerTypeId)) {
                doc.put("innerTypeId", innerTypeId);
            }

            //卡批次标识
            String cardBatchId = jCard.optString("cardBatchId");
            if (StringUtils.isNotBlank(cardBatchId)) {
                doc.put("cardBatchId", cardBatchId);
            }

            //卡账面额
            String amount = jCard.optString("amount");
            if (StringUtils.isNotBlank(amount)) {
                doc.put("amount", amount);
            }

            // optLong gives 0 for a missing or unparsable value, so both numbers default to 0
            // here.
            long remainAmount = jCard.optLong("remainAmount");
            long lAmount = jCard.optLong("amount");
            String useStatus = "0";
            // A card counts as used (1) once it has no balance or any of its face amount is spent:
            // amount 100, remain 40 gives 100-40=60>0, so 1; amount 100, remain 100 gives 0. A
            // card missing both values has remain 0 and is marked 1.
            if (remainAmount == 0 || ((lAmount - remainAmount) > 0)) {
                useStatus = "1";
            }
            doc.put("useStatus", useStatus);

            ////是否为虚拟
            String isVirtual = jCard.optString("isVirtual");
            if (StringUtils.isNotBlank(isVirtual)) {
                doc.put("isVirtual", isVirtual);
            }

            //是否已激活
            String activated = jCard.optString("activated");
            if (StringUtils.isNotBlank(activated)) {
                doc.put("activated", activated);
            }
            //冻结
            String frozen = jCard.optString("frozen");
            if (StringUtils.isNotBlank(frozen)) {
                doc.put("frozen", frozen);
            }
            //作废
            String canceled = jCard.optString("canceled");
            if (StringUtils.isNotBlank(canceled)) {
                doc.put("canceled", canceled);
            }
            ////卡外部号码
            String cardNumber = jCard.optString("cardNumber");
            if (StringUtils.isNotBlank(cardNumber)) {
                doc.put("cardNumber", cardNumber);
            }
            //是否绑定
            String bound = jCard.optString("bound");
            if (StringUtils.isNotBlank(bound)) {
                doc.put("bound", bound);
            }
            //卡拥有者
            String userId = jCard.optString("boundUserId");
            if (StringUtils.isNotBlank(userId)) {
                doc.put("userId", userId);
            }
            ////是否为可多次使用
            String isMultipleUse = jCard.optString("isMultipleUse");
            if (StringUtils.isNotBlank(isMultipleUse)) {
                doc.put("isMultipleUse", isMultipleUse);
            }
            //关联订单ID
            JSONArray relationOrder = jCard.optJSONArray("relationOrder");
            // Each alias code becomes both the field name and its value, e.g. alias "abc" gives
            // "abc_orderId":"abc"; a repeated alias just rewrites the same field.
            if (relationOrder != null && relationOrder.length() > 0) {
                for (int i = 0; i < relationOrder.length(); i++) {
                    String aliasCode = relationOrder.optString(i);
                    if (StringUtils.isNotBlank(aliasCode)) {
                        String key = aliasCode + "_orderId";
                        doc.put(key, aliasCode);
                    }
                }
            }

            //发售状态
            String saleStatus = jCard.optString("saleStatus");
            if (StringUtils.isNotBlank(saleStatus)) {
                doc.put("saleStatus", saleStatus);
            }
            /**生效时间*/
            long effectedTime_start = jCard.optLong("effectedBegin");
            // Times are written only when positive, formatted by DateUtil.getLongDate;
            // CardQueryBuilder formats its range bounds with the same call so stored and searched
            // values have the same form.
            if (effectedTime_start > 0) {
                doc.put("effectedBegin", net.taltevan.isone.commons.DateUtil.getLongDate(new Timestamp(effectedTime_start)));
            }

            long effectedTime_stop = jCard.optLong("effectedEnd");
            if (effectedTime_stop > 0) {
                doc.put("effectedEnd", net.taltevan.isone.commons.DateUtil.getLongDate(new Timestamp(effectedTime_stop)));
            }

            /**创建时间*/
            long createTime = jCard.optLong("createTime");
            if (createTime > 0) {
                doc.put("createTime", net.taltevan.isone.commons.DateUtil.getLongDate(new Timestamp(createTime)));
            }

        } catch (Exception e) {
            // The exception is only printed. The partly filled doc is discarded, so getDoc drops
            // this id.
            e.printStackTrace();
            doc = null;
        }
        return doc;
    }

    /**
     * 所属组织ID，all code
     */
    private void buildOrganization(JSONObject jDoc, JSONObject jMerchant) throws Exception {
        // The path string from the column service is split on pipes; "[|]" is needed because a
        // bare | is regex alternation. For example "a|b|c" gives three entries; an empty path
        // gives one empty entry, and a null path throws, which getDocument catches.
        JSONArray jsonArray = new JSONArray();
        if (jMerchant != null) {
            String columnId = jMerchant.optString("columnId");
            if (StringUtils.isNotBlank(columnId)) {
                String ids = IsoneBaseEngine.columnService.getColumnIdPath(columnId, "col_merchant_all", "|");
                String[] ogIds = ids.split("[|]");
                for (int i = 0; i < ogIds.length; i++) {
                    jsonArray.put(ogIds[i]);
                }
            }
        }
        // The field is added only when at least one entry exists, so cards with no merchant or
        // column carry no organization field.
        if (jsonArray.length() > 0) {
            jDoc.put("organization_multiValued", jsonArray);
        }
    }
}
