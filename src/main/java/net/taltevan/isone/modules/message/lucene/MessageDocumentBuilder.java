/*
 * Builds search-index documents of the message search type for a fixed collection of ids. getDoc
 * loads each message through the message service and flattens it into a JSON document: title,
 * content, type, parties, reply flag, certify states, per-recipient read states and combined
 * keyword texts. Ids that are blank, lack the "msg_" prefix or have no stored message yield no
 * document. An exception during building is printed, and the partly filled document is still
 * returned. getKeys hands back the same ids given to the constructor.
 */
package net.taltevan.isone.modules.message.lucene;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.taltevan.discovery.search.client.services.DocumentBuilder;
import net.taltevan.discovery.search.client.services.SearchType;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.lucene.search.SearchTypes;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.message.MessageStateUtil;
import net.taltevan.isone.modules.message.bean.MessageType;
import net.taltevan.isone.modules.message.tools.CommonMessageValueUtil;
import net.taltevan.isone.modules.message.tools.ReplyMessageUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.product.tools.ProductValueUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class MessageDocumentBuilder implements DocumentBuilder {

    /**
     * Kept as passed in; getDoc iterates it and getKeys returns it unchanged.
     */
    private Collection<String> ids;

    public MessageDocumentBuilder(Collection<String> ids) {
        this.ids = ids;
    }

    @Override
    public SearchType getSearchType() {
        return SearchTypes.MESSAGE;
    }

    @Override
    public String getSearchTypeString() {
        return getSearchType().toString();
    }

    @Override
    public Collection<JSONObject> getDoc() throws Exception {
        List<JSONObject> docs = new ArrayList<JSONObject>();
        for (String id : ids) {
            JSONObject doc = getDocument(id);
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

    private JSONObject getDocument(String id) {
        // doc stays null until the id and message checks pass. After that, any exception leaves
        // doc holding whatever fields were already put.
        System.out.println("indexing message : " + id);
        JSONObject doc = null;
        try {
            if (StringUtils.isBlank(id) || !id.startsWith("msg_")) {
                return null;
            }
            JSONObject jMessage = IsoneModulesEngine.exMessageService.getMessage(id);
            if (jMessage == null) {
                return null;
            }
            doc = new JSONObject();
            doc.put("id", id);
            // Keyword text is pipe-joined from id, title, content, then booking mobile and real
            // name, skipping blanks. For example, id "msg_1", title "Hi", blank content and mobile
            // "555" give "msg_1|Hi|555".
            StringBuilder keyword = new StringBuilder();
            keyword.append(id);
            String title = CommonMessageValueUtil.getTitle(jMessage);
            if (StringUtils.isNotBlank(title)) {
                keyword.append("|").append(title);
                doc.put("title_text", title);
            }
            String content = CommonMessageValueUtil.getContent(jMessage);
            if (StringUtils.isNotBlank(content)) {
                keyword.append("|").append(content);
                doc.put("content_text", content);
            }
            MessageType messageType = CommonMessageValueUtil.getMessageType(jMessage);
            if (messageType != null) {
                doc.put("messageType", messageType.name());
            }
            String messageSubTypeId = CommonMessageValueUtil.getMessageSubTypeId(jMessage);
            if (StringUtils.isNotBlank(messageSubTypeId)) {
                doc.put("messageSubType", messageSubTypeId);
            }
            String fromObjId = CommonMessageValueUtil.getFromObjId(jMessage);
            if (StringUtils.isNotBlank(fromObjId)) {
                doc.put("fromObjId", fromObjId);
            }
            String toObjId = CommonMessageValueUtil.getToObjId(jMessage);
            if (StringUtils.isNotBlank(toObjId)) {
                doc.put("toObjId", toObjId);
            }
            String targetObjId = CommonMessageValueUtil.getTargetObjId(jMessage);
            if (StringUtils.isNotBlank(targetObjId)) {
                doc.put("targetObjId", targetObjId);
            }
            // toObjType is "p" for "head_merchant", "m" for ids starting with "m_", and "u" for
            // anything else. A null toObjId throws here and ends building through the catch below.
            if (toObjId.equals("head_merchant")) {
                doc.put("toObjType", "p");
            } else if (toObjId.startsWith("m_")) {
                doc.put("toObjType", "m");
            } else {
                doc.put("toObjType", "u");
            }

            JSONArray jReplies = ReplyMessageUtil.getReplies(jMessage);
            if (jReplies != null && jReplies.length() > 0) {
                doc.put("hasReply", "Y");
            } else {
                doc.put("hasReply", "N");
            }
            // buildBookingInfo appends to and returns the same builder, so keyword_text must be
            // put only after this call.
            keyword = buildBookingInfo(keyword, jMessage);
            doc.put("keyword_text", keyword.toString());
            buildTargetObjInfo(doc, jMessage);
            doc.put("certifyState", CommonMessageValueUtil.getCertifyState(jMessage));
            // "1" when the message or any of its replies has certify state "0"; see
            // isWaitingCertify.
            if (isWaitingCertify(jMessage)) {
                doc.put("waitingCertifyState", "1");
            } else {
                doc.put("waitingCertifyState", "0");
            }
            buildReadState(doc, jMessage);
            // optLong yields 0 when createTime is missing, and that 0 is still converted and
            // stored.
            long createTime = jMessage.optLong("createTime");
            doc.put("createTime", DateUtil.getLongDate(createTime));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return doc;
    }

    /**
     * Puts targetKeyword_text: the target id, then for complain messages the seller id and name of
     * the order found by alias code, and for productEnquiry the product id and name. Other types
     * get the target id alone. Its own catch keeps a failed lookup from aborting the main
     * document.
     */
    private void buildTargetObjInfo(JSONObject doc, JSONObject jMessage) {
        try {
            String targetObjId = CommonMessageValueUtil.getTargetObjId(jMessage);
            if (StringUtils.isBlank(targetObjId)) {
                return;
            }
            StringBuilder keyword = new StringBuilder();
            keyword.append(targetObjId);
            MessageType messageType = CommonMessageValueUtil.getMessageType(jMessage);
            if (MessageType.complain.equals(messageType)) {
                JSONObject jOrder = IsoneOrderEngine.orderService.getOrderByAliasCode(targetObjId);
                if (jOrder != null) {
                    keyword.append("|").append(OrderUtil.getSellerId(jOrder));
                    keyword.append("|").append(OrderUtil.getSellerName(jOrder));
                }
            } else if (MessageType.productEnquiry.equals(messageType)) {
                JSONObject jProduct = IsoneModulesEngine.productService.getProduct(targetObjId, false);
                if (jProduct != null) {
                    keyword.append("|").append(ProductValueUtil.getProductId(jProduct));
                    keyword.append("|").append(ProductValueUtil.getProductName(jProduct));
                }
            }
            doc.put("targetKeyword_text", keyword.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean isWaitingCertify(JSONObject jMessage) throws Exception {
        // Returns true on the first "0" found, checking the message's own state before walking the
        // replies in order.
        String certifyState = CommonMessageValueUtil.getCertifyState(jMessage);
        if (certifyState.equals("0")) {
            return true;
        }

        JSONArray jReplies = ReplyMessageUtil.getReplies(jMessage);
        for (int k = 0; k < jReplies.length(); k++) {
            JSONObject jReply = jReplies.optJSONObject(k);
            String replyCertifyState = ReplyMessageUtil.getCertifyState(jReply);
            if (replyCertifyState.equals("0")) {
                return true;
            }
        }
        return false;
    }

    private void buildReadState(JSONObject doc, JSONObject jMessage) throws Exception {
        // Collects recipients: for messages not sent to "user" or "userGroup", the sender and the
        // to id; for those two targets, the comma-separated toObjIds of the batch sendee record,
        // or none if it is missing or blank.
        List<String> toObjIds = new ArrayList<String>();
        String messId = CommonMessageValueUtil.getMessageId(jMessage);
        String toId = CommonMessageValueUtil.getToObjId(jMessage);
        if (!toId.equals("user") && !toId.equals("userGroup")) {
            toObjIds.add(CommonMessageValueUtil.getFromObjId(jMessage));
            toObjIds.add(toId);
            if (!toId.equals("head_merchant")) {
                toObjIds.add(toId);
            }
        } else {
            JSONObject jBatchSendee = IsoneModulesEngine.exMessageService.getBatchSendee(messId);
            if (jBatchSendee != null) {
                String sendeeIds = jBatchSendee.optString("toObjIds");
                if (StringUtils.isNotBlank(sendeeIds)) {
                    String[] sIds = sendeeIds.split(",");
                    for (int i = 0; i < sIds.length; i++) {
                        toObjIds.add(sIds[i]);
                    }
                }
            }
        }

        JSONArray jState = new JSONArray();
        // Each value is the object id, "_", then that object's read state; a state R for "m_5"
        // gives "m_5_R", so a search can match one recipient's state.
        for (String objId : toObjIds) {
            String readState = objId + "_" + MessageStateUtil.getReadState(objId, jMessage);
            jState.put(readState);
        }
        doc.put("readState_multiValued", jState);
    }

    private StringBuilder buildBookingInfo(StringBuilder keyword, JSONObject jMessage) {
        // Appends mobile, then real name, each only if not blank. On an exception it prints the
        // trace and returns the builder with whatever was appended.
        try {
            JSONObject jBooking = CommonMessageValueUtil.getBookingInfo(jMessage);
            if (jBooking == null) {
                return keyword;
            }
            String mobile = jBooking.optString("mobile");
            String realName = jBooking.optString("realName");
            if (StringUtils.isNotBlank(mobile)) {
                keyword.append("|").append(mobile);
            }
            if (StringUtils.isNotBlank(realName)) {
                keyword.append("|").append(realName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return keyword;
    }
}
