/*
 * Keeps an alias record that maps a refund record id to its refund document id in the flex object
 * store of the order engine's pigeon instance. The record is a JSON object with one refundDocId
 * field under the key from buildRefundRecId2RefundIdKey. The add method writes it, the delete
 * method writes null content, and the get method reads it back.
 */
package net.taltevan.isone.modules.orderrefund;

import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.pigeon.adapter.IPigeonEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class RefundRecUtil {

    /**
     * Looked up on every call through the static orderService, which must already hold its pigeon
     * engine.
     */
    private static IPigeonEngine getPigeonEngine() {
        return IsoneOrderEngine.orderService.getPigeon();
    }

    private static String buildRefundRecId2RefundIdKey(String refundRecId) {
        // For example, record id R1 gives the key R1_2RefundRec.
        return refundRecId + "_2RefundRec";
    }

    public static void addRefundRecId2RefundDocId(String refundRecId, String refundDocId) throws Exception {
        JSONObject aliasMap = new JSONObject();
        aliasMap.put("refundDocId", refundDocId);
        getPigeonEngine().getFlexObjectFactory().saveContent(buildRefundRecId2RefundIdKey(refundRecId), aliasMap.toString());
    }

    public static void deleteRefundRecId2RefundDocId(String refundRecId) throws Exception {
        getPigeonEngine().getFlexObjectFactory().saveContent(buildRefundRecId2RefundIdKey(refundRecId), null);
    }

    public static String getRefundDocIdByRefundRecId(String refundRecId) throws Exception {
        String sAliasCode2IdObj = getPigeonEngine().getFlexObjectFactory().getContent(buildRefundRecId2RefundIdKey(refundRecId));
        if (StringUtils.isBlank(sAliasCode2IdObj)) {
            return null;
        }
        JSONObject jOrderIdObj = new JSONObject(sAliasCode2IdObj);
        // optString gives an empty string if the field is absent, so a record without refundDocId
        // returns "" while a missing record returns null.
        return jOrderIdObj.optString("refundDocId");
    }
}
