/*
 * Stores and reads one string per refund number in the flex-object store of the static pigeon
 * engine. Each entry is keyed by the caller's prefix joined to the refund number, so the same
 * prefix must be used to save and to read.
 */
package net.taltevan.isone.modules.payment.tradequerytask.utils;

import net.taltevan.pigeon.adapter.StaticPigeonEngine;

import org.apache.commons.lang.StringUtils;

public class RelationUtil {
    /**
     * Builds the store key, e.g. prefix "pay" and refund number "R1" give "pay_R1".
     */
    private static String getId(String prefix, String refundNo) throws Exception {
        return prefix + "_" + refundNo;
    }

    public static void saveRefundRecIdRelation(String prefix, String refundNo, String refundRecId) throws Exception {
        if ( StringUtils.isBlank(refundNo) ) {
            return ;
        }

        String id = getId(prefix, refundNo);
        // A blank id is saved as "" rather than null, so a key always exists once a refund number
        // has been saved.
        refundRecId = StringUtils.isBlank(refundRecId) ? "" : refundRecId;

        StaticPigeonEngine.pigeon.getFlexObjectFactory().saveContent(id, refundRecId);
    }

    public static String getRefundRecId(String prefix, String refundNo) throws Exception {
        if ( StringUtils.isBlank(refundNo) ) {
            return "";
        }

        String id = getId(prefix, refundNo);
        String value = StaticPigeonEngine.pigeon.getFlexObjectFactory().getContent(id);
        // A missing or blank stored value both come back as "", so callers test for "" and never
        // for null.
        if ( StringUtils.isBlank(value) ) {
            return "";
        }

        return value;
    }
}
