/*
 * Names the fields of WeiXin log search documents, which WeiXinLogDocumentBuilder writes and
 * WeiXinLogQueryBuilder mostly filters on. Only LOGIN_ID, SMS_TYPE and KEYWORD end in _text, and
 * those are the ones queried with LuceneTextQuery.
 */
package net.taltevan.isone.lucene.search.weixinlog;

public class WeiXinLogSearchFields {
    public static final class Keyword {
        public static final String ID = "id";
        public static final String PHONE = "phone";
        public static final String LOGIN_ID = "loginId_text";
        public static final String SMS_TYPE = "smsType_text";
        public static final String STATUS = "status";
        public static final String STATUS_IS_SUCCESS = "isSuccess";       //短信是否发送成功 1成功，0失败
        public static final String TASK_ID = "taskId";
        public static final String SEND_TIME = "sendTime";
        public static final String MERCHANT_ID = "merchantId";
        public static final String INTERFACE_API = "interfaceAPI";                //对应的接口名字
    }

    public static final class Indexed {
        public static final String KEYWORD = "keyword_text";
    }
}
