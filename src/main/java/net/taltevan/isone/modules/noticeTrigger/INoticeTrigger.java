package net.taltevan.isone.modules.noticeTrigger;

import org.json.JSONObject;

public interface INoticeTrigger {


    /**
     * 发送通知
     *
     * @param noticeId
     * @param merchantId
     * @param userId
     * @param params
     * @return
     * @throws Exception
     */
    int sendNotice(String noticeId, String merchantId, String userId, JSONObject params) throws Exception;

    /**
     * 发送通知
     *
     * @param noticeId
     * @param merchantId
     * @param userId
     * @param extra
     * @param params
     * @return
     * @throws Exception
     */
    int sendNotice(String noticeId, String merchantId, String userId, String extra, JSONObject params) throws Exception;


    /**
     * Takes an int code, the same type that sendNotice and sendNoticeToMerchant return.
     */
    String getStatus(int code);


    /**
     * Has no userId parameter, unlike sendNotice.
     */
    int sendNoticeToMerchant(String noticeId, String merchantId, JSONObject params) throws Exception;


    /**
     * 得到消息模板的内容
     *
     * @param template
     * @param params
     * @return
     * @throws Exception
     */
    public String getNoticeTemplateContent(JSONObject template, JSONObject params) throws Exception;

    /**
     * Returns a JSONObject instead of an int code. The parameters follow the five-argument
     * sendNotice.
     */
    JSONObject sendNoticeEx(String noticeid, String merchantId, String userId, String extra, JSONObject param) throws Exception;

}
