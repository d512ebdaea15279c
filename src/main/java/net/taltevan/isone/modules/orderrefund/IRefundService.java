/*
 * Declares refund document operations: adding, reading, listing and updating refunds by type and
 * approval state, tracking whether a refund record has been generated, and looking up a refund
 * document id from a refund record id. The constants hold the string codes for refund type,
 * generated flag, refund progress, approval and close state.
 */
package net.taltevan.isone.modules.orderrefund;

import java.util.List;

import net.taltevan.pigeon.list.ISortList;

import org.json.JSONObject;

public interface IRefundService {

    String TYPE_CANCEL = "cancel";
    String TYPE_CHANGE = "change";
    String TYPE_RETURN = "return";
    String TYPE_REASON = "reason";

    String GENERATED_Y="1";
    String GENERATED_N="0";
    /**
     * Refund progress codes are the strings "0" through "5", compared as text rather than numbers.
     */
    String REFUND_NO="0";
    String REFUND_OK="1";
    String REFUND_PROCESSING="2";
    String REFUND_FAIL="3";
    String REFUND_NOT_NEED="4";
    String REFUND_PART="5";
    /**
     * Approval codes are digits while close codes are letters, so one set cannot stand in for the
     * other.
     */
    String APPROVESTATE_N = "0";
    String APPROVESTATE_Y = "1";
    String CLOSE_STATE_N = "N";
    String CLOSE_STATE_Y = "Y";

    String addRefund(JSONObject jRefund, String refundType, String approveState) throws Exception;

    JSONObject getRefund(String refundDocId) throws Exception;

    ISortList getList(String refundType, String approvestate) throws Exception;

    List<JSONObject> getListDataByIds(List<String> refundDocIdList, boolean isIncludeStoreInfo) throws Exception;

    String getIsGenerated(String type, String refundReid) throws Exception;

    String getNewRefundRecId() throws Exception;

    void addIsGenerated(String type, String refundRecId) throws Exception;

    void updateRefundOrder(String refundDocId, JSONObject ja, String approvestate) throws Exception;

    void addIndexingQue(String refundDocId) throws Exception;

    String getRefundDocIdByRefundRecId(String refundRecId) throws Exception;
}
