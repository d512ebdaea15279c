/*
 * Puts a stored message into per-object inbox and outbox lists, and removes it from them, all
 * through IsoneModulesEngine.exMessageService. Each method first loads the message by id and
 * returns quietly if none is found. The message type decides which lists are touched, and the list
 * key is the type name or type id. The additions also copy the message into a shared
 * "head_merchant" inbox under "type_all".
 */
package net.taltevan.isone.modules.message.impl;

import java.util.List;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.message.IMessageListDispatch;
import net.taltevan.isone.modules.message.MessageStateUtil;
import net.taltevan.isone.modules.message.bean.MessageType;
import net.taltevan.isone.modules.message.tools.CommonMessageValueUtil;
import net.taltevan.isone.modules.payment.applyimpl.AlipayMobile.util.StringUtil;

import org.json.JSONObject;

public class NormalMessageListDispatch implements IMessageListDispatch {

    /**
     * 负责把一个消息添加到各个列表
     * <br/> 1 对于投诉 留言 建议 预约  添加到 from 的发件箱 添加到 to 的收件箱 添加到 总收件箱list:all
     * <br/> 2 对于询价 添加到 from 的发件箱 添加到 to 的收件箱 total* 总收件箱list
     *
     * @param messId
     * @throws Exception
     */
    @Override
    public void doAdd2ListByMessageType(String messId) throws Exception {
        JSONObject jMessage = IsoneModulesEngine.exMessageService.getMessage(messId);
        if (jMessage == null) {
            return;
        }
        MessageType messageType = CommonMessageValueUtil.getMessageType(jMessage);
        String fromObjId = CommonMessageValueUtil.getFromObjId(jMessage);
        String toObjId = CommonMessageValueUtil.getToObjId(jMessage);
        // complain, letter, suggestion and productBooking share this branch, and productEnquiry
        // takes the next one with the same three calls. Lists are keyed by the enum constant name.
        if (messageType.equals(MessageType.complain) || messageType.equals(MessageType.letter) || messageType.equals(MessageType.suggestion) || messageType.equals(MessageType.productBooking)) {
            // 1
            IsoneModulesEngine.exMessageService.add2OutboxList(fromObjId, messageType.name(), jMessage);
            IsoneModulesEngine.exMessageService.add2InboxList(toObjId, messageType.name(), jMessage);
            // The head_merchant inbox under type_all collects every message that either branch
            // handles, whatever its type.
            IsoneModulesEngine.exMessageService.add2InboxList("head_merchant", "type_all", jMessage);
        } else if (messageType.equals(MessageType.productEnquiry)) {
            // 2
            IsoneModulesEngine.exMessageService.add2OutboxList(fromObjId, messageType.name(), jMessage);
            IsoneModulesEngine.exMessageService.add2InboxList(toObjId, messageType.name(), jMessage);
            IsoneModulesEngine.exMessageService.add2InboxList("head_merchant", "type_all", jMessage);
        }
        //把这个信息标记为未读
        MessageStateUtil.updateToUnRead("head_merchant", messId, false);
    }

    /**
     * 发送信息时，往一群人的收件箱发送
     *
     * @param messId
     * @throws Exception
     */
    @Override
    public void doAdd2ListForBatchAddMessage(String fromObjId, String messId, List<String> toObjIds) throws Exception {
        JSONObject jMessage = IsoneModulesEngine.exMessageService.getMessage(messId);
        if (jMessage == null) {
            return;
        }
        // Lists here are keyed by the message's type id, not by a MessageType constant name as in
        // the other methods.
        String messageType = CommonMessageValueUtil.getMessageTypeId(jMessage);
        // Each recipient gets the message in its inbox plus a state update. Duplicate ids are
        // handled once per occurrence. An empty list still adds the outbox and head_merchant
        // entries below.
        for (String objId : toObjIds) {
            IsoneModulesEngine.exMessageService.add2InboxList(objId, messageType, jMessage);
            MessageStateUtil.updateToUnRead(objId, messId, false);
        }
        // The outbox and head_merchant entries are added once, after all recipients.
        IsoneModulesEngine.exMessageService.add2OutboxList(fromObjId, messageType, jMessage);
        IsoneModulesEngine.exMessageService.add2InboxList("head_merchant", "type_all", jMessage);
    }

    /**
     * <br/>对于投诉 留言 建议 预约  从 to 的收件箱删除
     *
     * @param toObjId
     * @param messId
     * @throws Exception
     */
    @Override
    public void doDeleteFromInboxListByMessageType(String toObjId, String messId) throws Exception {
        JSONObject jMessage = IsoneModulesEngine.exMessageService.getMessage(messId);
        if (jMessage == null) {
            return;
        }
        MessageType messageType = CommonMessageValueUtil.getMessageType(jMessage);
        // Other types, productEnquiry included, stay in the inbox unchanged.
        if (messageType.equals(MessageType.complain) || messageType.equals(MessageType.letter) || messageType.equals(MessageType.suggestion) || messageType.equals(MessageType.productBooking)) {
            IsoneModulesEngine.exMessageService.deleteFromInboxList(toObjId, messageType.name(), jMessage);
        }
    }


    /**
     * <br/>对于投诉 留言 建议 预约  只有 from 为填入参数的时候 才会 从 from 的发件箱删除
     *
     * @param fromObjId
     * @param messId
     * @throws Exception
     */
    @Override
    public void doDeleteFromOutboxListByMessageType(String fromObjId, String messId) throws Exception {
        JSONObject jMessage = IsoneModulesEngine.exMessageService.getMessage(messId);
        if (jMessage == null) {
            return;
        }
        MessageType messageType = CommonMessageValueUtil.getMessageType(jMessage);
        String tempFromObjId = CommonMessageValueUtil.getFromObjId(jMessage);
        // Only the message's stored sender may remove it from an outbox. A fromObjId that differs
        // from it under StringUtil.equals returns with no change.
        if (!StringUtil.equals(fromObjId, tempFromObjId)) {
            return;
        }
        // After the sender check, only the same four types are removed. An enquiry stays in the
        // sender's outbox.
        if (messageType.equals(MessageType.complain) || messageType.equals(MessageType.letter) || messageType.equals(MessageType.suggestion) || messageType.equals(MessageType.productBooking)) {
            IsoneModulesEngine.exMessageService.deleteFromOutboxList(fromObjId, messageType.name(), jMessage);
        }
    }

}
