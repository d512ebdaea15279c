/*
 * String constants for the message module: mailbox names, the catch-all message type, recipient
 * kinds for batch letters, review states and read states. Every state is a string such as "0" or
 * "1", so callers compare with equals.
 */
package net.taltevan.isone.modules.message;

public class ExMessageConstants {

    public static final String BOX_TYPE_INBOX = "inbox";
    public static final String BOX_TYPE_OUTBOX = "outbox";

    public static final String MESSAGE_TYPE_All = "type_all";// 所有消息类型

    // 发送信件批量消息对象类型-- 用户批量 user 用户组批量 userGroup 店铺批量 merchant
    public static final String LETTER_BATCH_OBJTYPE_USER = "user";
    public static final String LETTER_BATCH_OBJTYPE_USERGROUP = "userGroup";
    public static final String LETTER_BATCH_OBJTYPE_MERCHANT = "merchant";

    /**
     * The certify and waiting-for-review values share strings, so a value's meaning depends on
     * which field holds it.
     */
    public static final String CERTIFY_STATE_NOT = "0"; // 未处理
    public static final String CERTIFY_STATE_PASS = "1"; // 已通过
    public static final String CERTIFY_STATE_NOTPASS = "2"; // 未通过
    public static final String WAITING_CERTIFY_STATE_NO = "0"; // 不等待审核
    public static final String WAITING_CERTIFY_STATE_YES = "1"; // 等待审核

    public static final String READSTATE_HAVEREAD = "1";//已读
    public static final String READSTATE_UNREAD = "0";//未读
}
