/*
 * Holds the field names that log documents are indexed under and queried by, shared by
 * LogDocumentBuilder and LogQueryBuilder; the Numeric group declares none.
 */
package net.taltevan.isone.lucene.search.log;

public class LogSearchFields {

    public static final class Keyword {
        public static final String ID = "id";
        public static final String LOGINID = "loginId";
        /**
         * Names are matched exactly, so this one keeps its capital L on both the write and the
         * query side.
         */
        public static final String LOGMODULE = "LogModule";
        public static final String LOGTYPE = "logType";
        public static final String LOGACTION = "logAction";
        public static final String KEYWORD = "keyWord_multiValued";
        public static final String ACTIONTIME = "actionTime";
        public static final String MERCHANTID = "merchantId";
        public static final String COLUMNID = "columnId";
        public static final String USERIP = "userIp";
    }

    public static final class Numeric {
    }

}
