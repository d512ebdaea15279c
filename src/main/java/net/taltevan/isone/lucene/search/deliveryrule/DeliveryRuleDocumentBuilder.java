/*
 * Turns delivery rule records, fetched by id from the delivery service, into flat JSON documents
 * for the search index. getDoc walks the id collection given to the constructor, calls getDocument
 * for each id and keeps only the non-null results; getKeys returns that same collection.
 * getDocument reads the rule, looks up the merchant name and the region column paths, then passes
 * order types, creator and modifier fields to helper methods that each write into the same doc
 * object. Exceptions inside getDocument or a helper are logged at info level and swallowed, so a
 * failing rule gives null or a partly filled document and the rest of the batch still runs.
 */
package net.taltevan.isone.lucene.search.deliveryrule;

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
import net.taltevan.isone.modules.user.UserUtil;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 配送规则搜索引擎数据提供者
 */
public class DeliveryRuleDocumentBuilder implements DocumentBuilder {
    /**
     * Keys of the rules to index; getDoc iterates them in order and getKeys hands back this same
     * reference.
     */
    private Collection<String> ids;

    @Override
    public SearchType getSearchType() {
        return SearchTypes.DELIVERYRULE;
    }

    /**
     * Derived from getSearchType, so both methods report the same search type.
     */
    @Override
    public String getSearchTypeString() {
        return getSearchType().toString();
    }

    private Log log = LogFactory.getLog(DeliveryRuleDocumentBuilder.class);

    /**
     * The collection is stored as given, not copied, so changes the caller makes to it before
     * getDoc or getKeys run change what is indexed.
     */
    public DeliveryRuleDocumentBuilder(Collection<String> ids) {
        this.ids = ids;
    }

    /**
     * 获取SearchFacade所需的对象，需要注意的是这边获取的是JSONObject
     *
     * @return
     * @throws Exception
     */
    @Override
    public List<JSONObject> getDoc() throws Exception {
        // The result can be shorter than ids: with three ids where one rule is flagged deleted,
        // two documents come back.
        List<JSONObject> docs = new ArrayList<JSONObject>();
        for (String id : ids) {
            JSONObject doc = getDocument(id);
            if (doc != null) {
                docs.add(doc);
            }
        }
        return docs;
    }

    /**
     * Returns null when the rule is missing, is flagged deleted, or an exception is thrown before
     * the doc object is created.
     */
    public JSONObject getDocument(String id) {
        JSONObject doc = null;
        try {
            JSONObject jDelRule = IsoneModulesEngine.deliveryService.getDeliveryRule(id);
            if (jDelRule == null) {
                return doc;
            }
            // optBoolean gives false for an absent key, so only an explicit deleted=true drops the
            // rule.
            if (jDelRule.optBoolean("deleted")) {
                return doc;
            }
            String pos = jDelRule.optString("pos");
            String name = jDelRule.optString("name");
            String remark = jDelRule.optString("remark");
            String delWayId = jDelRule.optString("deliveryWayId");
            String delWayName = jDelRule.optString("deliveryWayName");
            String enableState = jDelRule.optString("enableState");
            String enableCOD = jDelRule.optString("enableCOD");
            String merId = jDelRule.optString("merchantId");
            String calcDesc = jDelRule.optString("calculateDescription");
            String deliveryTemplateId = jDelRule.optString("deliveryTemplateId");
            // optString yields an empty string for absent keys, so isBlank also catches missing
            // fields; blank pos becomes "100", blank enableState "0" and blank enableCOD "1",
            // which means these three fields always get a value.
            if (StringUtils.isBlank(pos)) {
                pos = "100";
            }
            if (StringUtils.isBlank(enableState)) {
                enableState = "0";
            }
            if (StringUtils.isBlank(enableCOD)) {
                enableCOD = "1";
            }
            JSONObject jMerchant = IsoneModulesEngine.merchantService.getMerchant(merId);
            String merName;
            {
                //这边需要把他的merName_text给添加进去
                merName = jMerchant.optString("name_cn");
            }
            // The document is created only after the rule and merchant lookups above have
            // succeeded.
            doc = new JSONObject();
            doc.put(DeliveryRuleSearchFields.Keyword.ID, id);
            doc.put(DeliveryRuleSearchFields.Keyword.NAME, name);
            doc.put(DeliveryRuleSearchFields.Keyword.MER_ID, merId);
            if (StringUtils.isNotBlank(merName)) {
                doc.put(DeliveryRuleSearchFields.Keyword.MER_NAME, merName);
            }
            doc.put(DeliveryRuleSearchFields.Keyword.POS, pos);
            doc.put(DeliveryRuleSearchFields.Keyword.CALC_DESC, calcDesc);
            doc.put(DeliveryRuleSearchFields.Keyword.REMARK, remark);
            // includedRegions is read as an array of arrays of region objects; each region id is
            // turned into its column id path in col_region, and a trailing comma is added so the
            // paths can be concatenated. If the two lookups return "a,b" and "a,c", path becomes
            // "a,b,a,c,".
            if (jDelRule.optJSONArray("includedRegions") != null) {
                JSONArray includeRegions = jDelRule.optJSONArray("includedRegions");
                String path = "";
                String regionName = "";
                for (int i = 0; i < includeRegions.length(); i++) {
                    JSONArray jsonArray = includeRegions.optJSONArray(i);
                    if (jsonArray != null) {
                        for (int k = 0; k < jsonArray.length(); k++) {
                            JSONObject includeRegion = jsonArray.optJSONObject(k);
                            if (includeRegion != null) {
                                path += IsoneBaseEngine.columnService.getColumnIdPath(includeRegion.optString("id"), "col_region", ",") + ",";
                            }
                        }
                    }
                }
                // The same accumulated string goes in as both path and regionId, so
                // REGION_ID_ITSELF gets the raw comma string while REGION_ID gets the split
                // values.
                addPathField(doc, DeliveryRuleSearchFields.Keyword.REGION_ID, path, path);
            }
            doc.put(DeliveryRuleSearchFields.Keyword.DELIVERY_WAY_ID, delWayId);
            doc.put(DeliveryRuleSearchFields.Keyword.DELIVERY_WAY_NAME, delWayName);
            doc.put(DeliveryRuleSearchFields.Keyword.ENABLE_STATE, enableState);
            doc.put(DeliveryRuleSearchFields.Keyword.ENABLE_COD, enableCOD);

            // Each helper catches its own exceptions, so a failure in one, such as an unparsable
            // createTime, leaves the fields already written by the others in place.
            addOrderTypes(doc, jDelRule);
            addCreateInfo(doc, jDelRule);
            addModifyInfo(doc, jDelRule);
            // The template id is indexed only for rules whose merchant id is exactly
            // "head_merchant" and that carry a non-blank template id.
            if ("head_merchant".equals(merId) && StringUtils.isNotBlank(deliveryTemplateId)) {
                doc.put(DeliveryRuleSearchFields.Keyword.DELIVERYTEMPLATE_ID, deliveryTemplateId);
            }
        } catch (Exception ex) {
            log.info(ex);
        }
        return doc;
    }

    @Override
    public Collection<String> getKeys() throws Exception {
        return ids;
    }

    /**
     * Each order type's name is accumulated under ORDER_TYPE, which JSONObject.accumulate stores
     * as a single value first and turns into an array once a second value arrives; the descs are
     * joined without a separator. Names A and B with descs "x" and "y" give orderType ["A","B"]
     * and orderTypeName "xy".
     */
    private void addOrderTypes(JSONObject doc, JSONObject jDelRule) {
        try {
            JSONArray jOrderTypeArray = jDelRule.optJSONArray("orderTypes");
            // A missing or empty array leaves both order type fields absent.
            if (jOrderTypeArray == null || jOrderTypeArray.length() == 0) {
                return;
            }
            JSONObject jOrderType = null;
            StringBuilder sb = new StringBuilder(128);
            int length = jOrderTypeArray.length();
            for (int i = 0; i < length; i++) {
                jOrderType = jOrderTypeArray.optJSONObject(i);
                if (jOrderType != null) {
                    doc.accumulate(DeliveryRuleSearchFields.Keyword.ORDER_TYPE, jOrderType.optString("name"));
                    sb.append(jOrderType.optString("desc"));
                }
            }
            doc.put(DeliveryRuleSearchFields.Keyword.ORDER_TYPE_NAME, sb);
        } catch (Exception ex) {
            log.info(ex);
        }

    }

    /**
     * When creatorId is blank, the id and real name are resolved from the creator login key;
     * otherwise the stored values are used as they are.
     */
    public void addCreateInfo(JSONObject doc, JSONObject jDelRule) {
        try {
            String creatorId = jDelRule.optString("creatorId");
            String creatorLoginId = jDelRule.optString("creator");
            String creatorName = jDelRule.optString("creatorName");
            String createTime = jDelRule.optString("createTime");
            //如果创建者id为空，那么就用老的数据作为兼容
            if (StringUtils.isBlank(creatorId)) {
                JSONObject jUser = IsoneModulesEngine.userService.getUserByKey(creatorLoginId);
                if (jUser != null) {
                    creatorId = jUser.optString("id");
                    creatorName = UserUtil.getRealName(jUser);
                }
            }
            doc.put(DeliveryRuleSearchFields.Keyword.CREATOR_ID, creatorId);
            doc.put(DeliveryRuleSearchFields.Keyword.CREATOR_LOGIN_ID, creatorLoginId);
            doc.put(DeliveryRuleSearchFields.Keyword.CREATOR_NAME, creatorName);
            // Timestamp.valueOf needs the yyyy-mm-dd hh:mm:ss[.f] form; a blank or other value
            // throws, the exception is caught, and only CREATE_TIME is missing. The stored string
            // comes from DateUtil.getLongDate, the same call the query builder uses for range
            // bounds, so both sides share one format.
            doc.put(DeliveryRuleSearchFields.Numeric.CREATE_TIME, DateUtil.getLongDate(Timestamp.valueOf(createTime)));
        } catch (Exception ex) {
            log.info(ex);
        }
    }

    /**
     * Same pattern as addCreateInfo, reading the lastModifier keys and filling the modifier fields
     * and MODIFY_TIME.
     */
    public void addModifyInfo(JSONObject doc, JSONObject jDelRule) {
        try {
            String modifierId = jDelRule.optString("lastModifierId");
            String modifierLoginId = jDelRule.optString("lastModifier");
            String modifierName = jDelRule.optString("lastModifierName");
            String modifyTime = jDelRule.optString("lastModifyTime");
            //如果修改者id为空，那么就用老的数据作为兼容
            if (StringUtils.isBlank(modifierId)) {
                JSONObject jUser = IsoneModulesEngine.userService.getUserByKey(modifierLoginId);
                if (jUser != null) {
                    modifierId = jUser.optString("id");
                    modifierName = UserUtil.getRealName(jUser);
                }
            }
            doc.put(DeliveryRuleSearchFields.Keyword.MODIFIER_ID, modifierId);
            doc.put(DeliveryRuleSearchFields.Keyword.MODIFIER_LOGIN_ID, modifierLoginId);
            doc.put(DeliveryRuleSearchFields.Keyword.MODIFIER_NAME, modifierName);
            doc.put(DeliveryRuleSearchFields.Numeric.MODIFY_TIME, DateUtil.getLongDate(Timestamp.valueOf(modifyTime)));
        } catch (Exception ex) {
            log.info(ex);
        }
    }

    /**
     * Writes regionId as it is to REGION_ID_ITSELF and the non-blank comma-separated pieces of
     * path as a JSON array under fieldName. "a,b,a,c," gives ["a","b","a","c"]; duplicates are
     * kept.
     */
    private void addPathField(JSONObject doc, String fieldName, String path, String regionId) throws Exception {
        doc.put(DeliveryRuleSearchFields.Keyword.REGION_ID_ITSELF, regionId);
        //这边构造withParent字段所需余字段
        String withParent = fieldName;
        // String.split drops trailing empty strings, and the isNotBlank check below skips inner
        // empty pieces such as those from ",,".
        String[] withParentRegionIds = path.split(",");
        JSONArray jsonArray = new JSONArray();
        for (String regionIdTemp : withParentRegionIds) {
            if (StringUtils.isNotBlank(regionIdTemp)) {
                jsonArray.put(regionIdTemp);
            }
        }
        doc.put(withParent, jsonArray);
    }
}
