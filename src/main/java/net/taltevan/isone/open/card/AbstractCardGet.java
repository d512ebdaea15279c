/*
 * Shared helpers that turn a caller's comma-separated field list into a set of column names, then
 * copy only those fields from a stored card record into a smaller response object.
 * getReturnColumns builds the set and getSmallCard tests each known field name against it. Plain
 * values are read straight from the card and timestamps go through DateUtil.getLongDate. Only the
 * batch name and creator name need extra service lookups. The helpers keep no state, so a caller
 * can build the column set once and reuse it for every card in a result page.
 */
package net.taltevan.isone.open.card;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.user.UserUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * 抽象卡get类
 *
 */
public abstract class AbstractCardGet {


    /**
     * 获取返回参数的指定属性
     *
     * @param fields
     * @return
     * @throws Exception
     */
    static JSONObject getReturnColumns(String fields) throws Exception {
        // Each requested field becomes a key mapped to "1"; only the keys matter, so a name
        // repeated in the list collapses into one entry.
        JSONObject returnColumns = new JSONObject();

        // A blank or null field list falls back to returning just the card number and amount.
        if (StringUtils.isBlank(fields)) {
            fields = "cardNumber,amount";
        }

        // Entries are not trimmed, so "id, amount" yields the key " amount", which matches no
        // known field and is silently dropped by getSmallCard.
        String[] fieldList = fields.split("[,]");

        for (String field : fieldList) {
            // Empty pieces from doubled or trailing commas are skipped; for example ",,," produces
            // an empty set, and getSmallCard then returns an empty object.
            if (!StringUtils.isBlank(field)) {
                returnColumns.put(field, "1");
            }
        }

        return returnColumns;
    }

    /**
     * 根据指定的列获取
     *
     * @param jCard
     * @param returnColumns
     * @return
     * @throws Exception
     */
    static JSONObject getSmallCard(JSONObject jCard, JSONObject returnColumns)
            throws Exception {
        // Names present in returnColumns but not among the fields tested below add nothing to the
        // result.
        JSONObject smallCard = new JSONObject();

        if (jCard == null || returnColumns == null || returnColumns.length() == 0) {
            return smallCard;
        }

        // isNull is true when the key is absent, so a field is copied only when it was requested;
        // a value missing from the card comes out as an empty string through optString.
        if (!returnColumns.isNull("id")) {
            smallCard.put("id", jCard.optString("id"));
        }

        if (!returnColumns.isNull("merchantId")) {
            smallCard.put("merchantId", jCard.optString("merchantId"));
        }

        if (!returnColumns.isNull("cardNumber")) {
            smallCard.put("cardNumber", jCard.optString("cardNumber"));
        }

        if (!returnColumns.isNull("cardTypeId")) {
            smallCard.put("cardTypeId", jCard.optString("cardTypeId"));
        }

        if (!returnColumns.isNull("amount")) {
            smallCard.put("amount", jCard.optString("amount"));
        }

        if (!returnColumns.isNull("remainAmount")) {
            smallCard.put("remainAmount", jCard.optString("remainAmount"));
        }

        if (!returnColumns.isNull("activatedBegin")) {
            // A missing timestamp reads as 0 through optLong before conversion, so a requested
            // date is still emitted even when the card has none.
            smallCard.put("activatedBegin", DateUtil.getLongDate(jCard.optLong("activatedBegin")));
        }

        if (!returnColumns.isNull("activatedEnd")) {
            smallCard.put("activatedEnd", DateUtil.getLongDate(jCard.optLong("activatedEnd")));
        }
        if (!returnColumns.isNull("effectedBegin")) {
            smallCard.put("effectedBegin", DateUtil.getLongDate(jCard.optLong("effectedBegin")));
        }
        if (!returnColumns.isNull("effectedEnd")) {
            smallCard.put("effectedEnd", DateUtil.getLongDate(jCard.optLong("effectedEnd")));
        }
        if (!returnColumns.isNull("activated")) {
            smallCard.put("activated", jCard.optString("activated"));
        }
        if (!returnColumns.isNull("frozen")) {
            smallCard.put("frozen", jCard.optString("frozen"));
        }
        if (!returnColumns.isNull("canceled")) {
            smallCard.put("canceled", jCard.optString("canceled"));
        }
        if (!returnColumns.isNull("isVirtual")) {
            smallCard.put("isVirtual", jCard.optString("isVirtual"));
        }
        if (!returnColumns.isNull("isMultipleUse")) {
            smallCard.put("isMultipleUse", jCard.optString("isMultipleUse"));
        }
        if (!returnColumns.isNull("saleStatus")) {
            smallCard.put("saleStatus", jCard.optString("saleStatus"));
        }
        if (!returnColumns.isNull("bound")) {
            smallCard.put("bound", jCard.optString("bound"));
        }
        if (!returnColumns.isNull("boundUserId")) {
            smallCard.put("boundUserId", jCard.optString("boundUserId"));
        }
        if (!returnColumns.isNull("createTime")) {
            smallCard.put("createTime", DateUtil.getLongDate(jCard.optLong("createTime")));
        }
        if (!returnColumns.isNull("cardBatchId")) {
            smallCard.put("cardBatchId", jCard.optString("cardBatchId"));
        }
        if (!returnColumns.isNull("cardBatchCode")) {
            smallCard.put("cardBatchCode", jCard.optString("cardBatchCode"));
        }
        if (!returnColumns.isNull("cardBatchName")) {
            // Requesting the batch name costs one cardBatchService lookup per card, keyed by the
            // card's cardBatchId even when cardBatchId itself was not requested.
            JSONObject jCardBatch = IsoneModulesEngine.cardBatchService.getCardBatch(jCard.optString("cardBatchId"));
            // Placeholder kept when no batch record is found for the id.
            String cardBatchName = "未知";
            if (jCardBatch != null) {
                cardBatchName = jCardBatch.optString("outerName");
            }
            smallCard.put("cardBatchName", cardBatchName);
        }

        if (!returnColumns.isNull("cardTypeCode")) {
            smallCard.put("cardTypeCode", jCard.optString("cardTypeCode"));
        }

        if (!returnColumns.isNull("cardBarcode")) {
            smallCard.put("cardBarcode", jCard.optString("cardBarcode"));
        }

        if (!returnColumns.isNull("createUserId")) {
            smallCard.put("createUserId", jCard.optString("createUserId"));
        }

        if (!returnColumns.isNull("createUserName")) {
            // The name is resolved from the card's createUserId whether or not createUserId was
            // also requested.
            smallCard.put("createUserName", getCreateUserName(jCard.optString("createUserId")));
        }

        if (!returnColumns.isNull("activatedTime")) {
            smallCard.put("activatedTime", DateUtil.getLongDate(jCard.optLong("activatedTime")));
        }

        return smallCard;
    }

    /**
     * Returns the creator's real name via UserUtil, or an empty string when the id is blank or
     * adminService finds no such user.
     */
    public static String getCreateUserName(String userId) throws Exception {
        if (StringUtils.isBlank(userId)) {
            return "";
        }
        JSONObject jUser = IsoneModulesEngine.adminService.getUser(userId, false);
        if (jUser == null) {
            return "";
        }

        return UserUtil.getRealName(jUser);
    }

}
