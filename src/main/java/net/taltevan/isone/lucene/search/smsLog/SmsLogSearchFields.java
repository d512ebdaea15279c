/*
 * Field names shared by SmsLogDocumentBuilder, which writes them, and SmsLogQueryBuilder, which
 * filters on them, so renaming a constant changes both sides.
 */
package net.taltevan.isone.lucene.search.smsLog;

public class SmsLogSearchFields {

    public static final class Keyword {
        public static final String ID = "id";
        public static final String PHONE = "phone";
        /**
         * Fields ending in _text are the ones queried with LuceneTextQuery.
         */
        public static final String LOGIN_ID = "loginId_text";
        public static final String SMS_TYPE = "smsType_text";
        public static final String STATUS = "status";
        /**
         * Holds "1" or "0" derived from the status text, not the status itself.
         */
        public static final String STATUS_IS_SUCCESS = "isSuccess";
        public static final String TASK_ID = "taskId";
        public static final String SEND_TIME ="sendTime";
        public static final String MERCHANT_ID ="merchantId";
        public static final String INTERFACE_API ="interfaceAPI";
    }

    public static final class Indexed {
        /**
         * Combined phone and loginId text.
         */
        public static final String KEYWORD = "keyword_text";
    }

}
