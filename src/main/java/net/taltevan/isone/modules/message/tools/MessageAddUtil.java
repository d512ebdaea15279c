/*
 * Creates messages of several kinds from a JSON request and returns a JSON result whose "state" is
 * "0" with the new "messId" on success, "10" when the request object is null, or "11" (or "12" in
 * the batch handler) when required values are blank. Each add method reads fields with optString,
 * so a missing key becomes an empty string. It copies the fields into a fresh message object and
 * passes it to IsoneModulesEngine.exMessageService.addMessage with a MessageType name and an
 * optional subtype. Complaints are also indexed by order through code2MessageService, which
 * MessageBusinessRuleUtil reads to see whether an order already has a complaint. Batch letters
 * enter through batchAddLetterMessage, which expands user groups into user ids before the shared
 * handler sends them.
 */
package net.taltevan.isone.modules.message.tools;

import java.util.ArrayList;
import java.util.List;

import net.taltevan.discovery.search.client.services.SearchResults;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.message.bean.MessageSubType;
import net.taltevan.isone.modules.message.bean.MessageType;
import net.taltevan.isone.modules.user.tools.UserSearchUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class MessageAddUtil {
    //添加投诉信息
    //fromObjId：投诉人(u_)、toObjId：投诉对象(mg_)、targetObjId：订单号、title：主题、content：内容、relFiles：[]
    public static JSONObject addComplainMessage(JSONObject jMessageInfo) throws Exception {
        JSONObject jResult = new JSONObject();

        if (jMessageInfo == null) {
            jResult.put("state", "10");
            jResult.put("msg", "消息对象为空");
            return jResult;
        }

        // Missing keys come back as empty strings, so absent fields are stored as "" rather than
        // left out; email is copied but never checked.
        String fromObjId = jMessageInfo.optString("fromObjId");
        String toObjId = jMessageInfo.optString("toObjId");
        String targetObjId = jMessageInfo.optString("targetObjId");
        String title = jMessageInfo.optString("title");
        String email = jMessageInfo.optString("email");
        String content = jMessageInfo.optString("content");
        JSONArray relFiles = jMessageInfo.optJSONArray("relFiles");

        // targetObjId is required only for complaints because it is the order key used for the
        // index written after the message is added.
        if (StringUtils.isBlank(fromObjId) ||
                StringUtils.isBlank(toObjId) ||
                StringUtils.isBlank(targetObjId)) {
            jResult.put("state", "11");
            jResult.put("msg", "必要的发送人、接收人、消息针对的对象为空");
            return jResult;
        }

        // Defaulting to an empty array means the stored message always carries relFiles as an
        // array, even when the caller omitted it.
        if (relFiles == null) relFiles = new JSONArray();

        JSONObject jMessage = new JSONObject();
        jMessage.put("fromObjId", fromObjId);
        jMessage.put("toObjId", toObjId);
        jMessage.put("targetObjId", targetObjId);
        jMessage.put("title", title);
        jMessage.put("email", email);
        jMessage.put("content", content);
        jMessage.put("relFiles", relFiles);

        // The subtype argument is null for complaints; the returned id is both reported to the
        // caller and used as the index value below.
        String messId = IsoneModulesEngine.exMessageService.addMessage(fromObjId, toObjId, targetObjId, MessageType.complain.name(), null, jMessage);

        // isCanComplain and hasComplain look the message up with the same "order" key and order
        // id, so changing the key here would make them stop seeing complaints.
        IsoneModulesEngine.code2MessageService.saveObjId2MessageId("order", targetObjId, messId);


        jResult.put("state", "0");
        jResult.put("msg", "添加成功");

        jResult.put("messId", messId);

        return jResult;
    }

    //添加建议信息
    //fromObjId：发送方(u_)、toObjId：接收方、title：主题、content：内容、relFiles：[]
    public static JSONObject addSuggestionMessage(JSONObject jMessageInfo) throws Exception {
        JSONObject jResult = new JSONObject();

        if (jMessageInfo == null) {
            jResult.put("state", "10");
            jResult.put("msg", "消息对象为空");
            return jResult;
        }

        String fromObjId = jMessageInfo.optString("fromObjId");
        String toObjId = jMessageInfo.optString("toObjId");
        String title = jMessageInfo.optString("title");
        String content = jMessageInfo.optString("content");
        JSONArray relFiles = jMessageInfo.optJSONArray("relFiles");

        if (StringUtils.isBlank(fromObjId) ||
                StringUtils.isBlank(toObjId)) {
            jResult.put("state", "11");
            jResult.put("msg", "必要的发送人、接收人为空");
            return jResult;
        }

        if (relFiles == null) relFiles = new JSONArray();

        JSONObject jMessage = new JSONObject();
        jMessage.put("fromObjId", fromObjId);
        jMessage.put("toObjId", toObjId);
        jMessage.put("title", title);
        jMessage.put("content", content);
        jMessage.put("relFiles", relFiles);

        // Suggestions have no target, so an empty string is passed, and no order index is written,
        // so they never affect complaint checks.
        String messId = IsoneModulesEngine.exMessageService.addMessage(fromObjId, toObjId,"", MessageType.suggestion.name(), null, jMessage);

        jResult.put("state", "0");
        jResult.put("msg", "添加成功");

        jResult.put("messId", messId);

        return jResult;
    }

    //添加普通站内信
    public static JSONObject addLetterMessage(JSONObject jMessageInfo) throws Exception {

        JSONObject jResult = new JSONObject();

        if (jMessageInfo == null) {
            jResult.put("state", "10");
            jResult.put("msg", "消息对象为空");
            return jResult;
        }

        String fromObjId = jMessageInfo.optString("fromObjId");
        String toObjId = jMessageInfo.optString("toObjId");
        String title = jMessageInfo.optString("title");
        String content = jMessageInfo.optString("content");
        JSONArray relFiles = jMessageInfo.optJSONArray("relFiles");

        if (StringUtils.isBlank(fromObjId) ||
                StringUtils.isBlank(toObjId)) {
            jResult.put("state", "11");
            jResult.put("msg", "必要的发送人、接收人为空");
            return jResult;
        }

        if (relFiles == null) relFiles = new JSONArray();

        JSONObject jMessage = new JSONObject();
        jMessage.put("fromObjId", fromObjId);
        jMessage.put("toObjId", toObjId);
        jMessage.put("title", title);
        jMessage.put("content", content);
        jMessage.put("relFiles", relFiles);

        // Same flow as addSuggestionMessage, differing only in the MessageType passed.
        String messId = IsoneModulesEngine.exMessageService.addMessage(fromObjId, toObjId,"", MessageType.letter.name(), null, jMessage);

        jResult.put("state", "0");
        jResult.put("msg", "添加成功");

        jResult.put("messId", messId);

        return jResult;
    }

    //添加普通站内信
    public static JSONObject addLetterMessageEx(JSONObject jMessageInfo) throws Exception {

        JSONObject jResult = new JSONObject();

        if (jMessageInfo == null) {
            jResult.put("state", "10");
            jResult.put("msg", "消息对象为空");
            return jResult;
        }

        // Unlike addLetterMessage, this variant carries messageSubType and targetObjId into the
        // message and stores no relFiles key; the subtype is passed through as given, so a missing
        // one reaches addMessage as "" rather than null.
        String messageSubType = jMessageInfo.optString("messageSubType");
        String fromObjId = jMessageInfo.optString("fromObjId");
        String toObjId = jMessageInfo.optString("toObjId");
        String targetObjId = jMessageInfo.optString("targetObjId");
        String title = jMessageInfo.optString("title");
        String content = jMessageInfo.optString("content");

        if (StringUtils.isBlank(fromObjId) ||
                StringUtils.isBlank(toObjId)) {
            jResult.put("state", "11");
            jResult.put("msg", "必要的发送人、接收人为空");
            return jResult;
        }

        JSONObject jMessage = new JSONObject();
        jMessage.put("messageSubType", messageSubType);
        jMessage.put("fromObjId", fromObjId);
        jMessage.put("toObjId", toObjId);
        jMessage.put("targetObjId", targetObjId);
        jMessage.put("title", title);
        jMessage.put("content", content);

        // targetObjId is kept only inside the message body; the target argument to addMessage is
        // still an empty string.
        String messId = IsoneModulesEngine.exMessageService.addMessage(fromObjId, toObjId,"", MessageType.letter.name(), messageSubType, jMessage);

        jResult.put("state", "0");
        jResult.put("msg", "添加成功");

        jResult.put("messId", messId);

        return jResult;
    }


    public static JSONObject batchAddLetterMessage(String fromObjId, String toObjType, List<String> toObjIds, JSONObject jMessageInfo) throws Exception {

        // A null toObjType throws NullPointerException here, so it never reaches the handler's
        // blank check that would return state "12".
        if(toObjType.equals("userGroup")){
            return batchAddLetterMessageToUserGroup(fromObjId,toObjIds,jMessageInfo);
        }
        else{
            // Any type other than "userGroup" passes the ids straight to the handler without
            // expansion.
            return batchAddLetterMessageHander(fromObjId,toObjType,toObjIds,jMessageInfo);
        }
    }

    //查出各用户组的全部用户，再批量发送
    public static JSONObject batchAddLetterMessageToUserGroup(String fromObjId, List<String> toGroupIds, JSONObject jMessageInfo) throws Exception {
        // Ids from all groups are appended into one list, so a user in two groups appears twice
        // and is passed on twice.
        List<String> ids=new ArrayList<String>();

        if(toGroupIds!=null) {
            for (String groupId : toGroupIds) {
                JSONObject jSearchArgs=new JSONObject();
                jSearchArgs.put("page","1");
                // The very large page size makes page 1 hold the whole group, so a single search
                // per group collects every member.
                jSearchArgs.put("page_size","10000000");
                jSearchArgs.put("userGroupId",groupId);

                SearchResults searchResults= UserSearchUtil.doSearchUser(jSearchArgs);

                // Groups with no results add nothing; if every group is empty, the handler
                // receives an empty list and returns state "11".
                if(searchResults.getTotal()>0){
                    ids.addAll(searchResults.getLists());
                }
            }
        }
        // The type stays "userGroup" although the list now holds the member ids gathered above.
        return batchAddLetterMessageHander(fromObjId,"userGroup",ids,jMessageInfo);
    }

    public static JSONObject batchAddLetterMessageHander(String fromObjId, String toObjType, List<String> toObjIds, JSONObject jMessageInfo)  throws Exception {

        JSONObject jResult = new JSONObject();

        if (jMessageInfo == null) {
            jResult.put("state", "10");
            jResult.put("msg", "消息对象为空");
            return jResult;
        }

        // The receiver list is checked before the sender and type, so when both are missing the
        // result is "11", not "12".
        if (toObjIds == null || toObjIds.size() == 0) {
            jResult.put("state", "11");
            jResult.put("msg", "接收人为空");
            return jResult;
        }

        String title = jMessageInfo.optString("title");
        String content = jMessageInfo.optString("content");
        JSONArray relFiles = jMessageInfo.optJSONArray("relFiles");

        if (StringUtils.isBlank(fromObjId) ||
                StringUtils.isBlank(toObjType)) {
            jResult.put("state", "12");
            jResult.put("msg", "必要的发送人、接收人类型为空");
            return jResult;
        }

        if (relFiles == null) relFiles = new JSONArray();

        JSONObject jMessage = new JSONObject();
        jMessage.put("fromObjId", fromObjId);
        // toObjId in the body holds the receiver type, not an id; the individual receivers travel
        // separately as toObjIds.
        jMessage.put("toObjId", toObjType);
        jMessage.put("title", title);
        jMessage.put("content", content);
        jMessage.put("relFiles", relFiles);

        // A single messId comes back for the whole batch, and that one value is what the caller
        // receives.
        String messId = IsoneModulesEngine.exMessageService.batchAddMessage(fromObjId,toObjType,toObjIds, MessageType.letter.name(), jMessage);

        jResult.put("state", "0");
        jResult.put("msg", "添加成功");

        jResult.put("messId", messId);

        return jResult;
    }

    //询价、团购咨询、预订咨询
    //fromObjId：发送人、toObjId：接收人、targetObjId：频道或者商品id、content：站内信内容
    public static JSONObject addProductEnquiryMessage(JSONObject jMessageInfo) throws Exception {
        JSONObject jResult = new JSONObject();

        if (jMessageInfo == null) {
            jResult.put("state", "10");
            jResult.put("msg", "消息对象为空");
            return jResult;
        }

        String messageSubType = jMessageInfo.optString("messageSubType");
        String fromObjId = jMessageInfo.optString("fromObjId");
        String toObjId = jMessageInfo.optString("toObjId");
        String targetObjId = jMessageInfo.optString("targetObjId");
        String title = jMessageInfo.optString("title");
        String content = jMessageInfo.optString("content");
        if (StringUtils.isBlank(fromObjId) ||
                StringUtils.isBlank(toObjId)) {
            jResult.put("state", "11");
            jResult.put("msg", "必要的发送人、接收人为空");
            return jResult;
        }

        // A blank or unknown messageSubType also returns state "11".
        MessageSubType productEnquiryType;
        try {
            // optString yields "" for a missing key, which valueOf rejects like any name that is
            // not a MessageSubType constant.
            productEnquiryType = MessageSubType.valueOf(messageSubType);
        } catch (IllegalArgumentException e) {
            jResult.put("state", "11");
            jResult.put("msg", "消息子类型为空或无效");
            return jResult;
        }

        if (StringUtils.isBlank(title)) { //如果为空，根据类型直接赋值
            // A blank title falls back to the chosen subtype's description, so the stored title
            // differs per enquiry kind.
            title = productEnquiryType.getDesc();
        }

        JSONObject jMessage = new JSONObject();
        // Storing name() keeps the exact enum constant name, the same value passed as the subtype
        // argument below.
        jMessage.put("messageSubType", productEnquiryType.name());
        jMessage.put("fromObjId", fromObjId);
        jMessage.put("toObjId", toObjId);
        jMessage.put("targetObjId", targetObjId);
        jMessage.put("title", title);
        jMessage.put("content", content);

        // Both the MessageType and the validated subtype name are passed, unlike the other single
        // adds, which pass null or an unchecked string.
        String messId = IsoneModulesEngine.exMessageService.addMessage(fromObjId, toObjId, "", MessageType.productEnquiry.name(), productEnquiryType.name(), jMessage);

        jResult.put("state", "0");
        jResult.put("msg", "添加成功");

        jResult.put("messId", messId);

        return jResult;
    }

    //预约
    public static JSONObject addProductBookingMessage(JSONObject jMessageInfo) throws Exception {
        JSONObject jResult = new JSONObject();

        if (jMessageInfo == null) {
            jResult.put("state", "10");
            jResult.put("msg", "消息对象为空");
            return jResult;
        }

        String fromObjId = jMessageInfo.optString("fromObjId");
        String toObjId = jMessageInfo.optString("toObjId");
        String targetObjId = jMessageInfo.optString("targetObjId");
        String title = jMessageInfo.optString("title");
        String content = jMessageInfo.optString("content");

        JSONObject jBookingInfo = jMessageInfo.optJSONObject("bookingInfo");

        // An empty object keeps bookingInfo present in the stored message even when the caller
        // sent none.
        if (jBookingInfo == null) jBookingInfo = new JSONObject();

        if(StringUtils.isBlank(fromObjId)){//添加的时候如果 发送人为空 则设定为sys系统
            fromObjId = "u_sys";
        }

        // Because of the default above, only a blank toObjId can lead to state "11" here.
        if (StringUtils.isBlank(fromObjId) ||   //发送人
                StringUtils.isBlank(toObjId)) {//接收人
            jResult.put("state", "11");
            jResult.put("msg", "必要的发送人、接收人为空");
            return jResult;
        }

        if (StringUtils.isBlank(title)) { //如果为空，根据类型直接赋值

            // The fallback title comes from MessageType, not from a subtype, since bookings carry
            // no subtype.
            title = MessageType.productBooking.getDesc();
        }

        JSONObject jMessage = new JSONObject();
        jMessage.put("fromObjId", fromObjId);   //发送人
        jMessage.put("toObjId", toObjId);//接收人
        jMessage.put("targetObjId", targetObjId);//针对的商品code
        jMessage.put("title", title);//标题，可以为空，空的话默认为预约商品
        jMessage.put("content", content);//内容，可为空
        jMessage.put("bookingInfo", jBookingInfo);//预定信息

        String messId = IsoneModulesEngine.exMessageService.addMessage(fromObjId, toObjId,"", MessageType.productBooking.name(), null, jMessage);

        jResult.put("state", "0");
        jResult.put("msg", "添加成功");

        jResult.put("messId", messId);

        return jResult;
    }

}
