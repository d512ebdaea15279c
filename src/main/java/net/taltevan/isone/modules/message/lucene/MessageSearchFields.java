/*
 * Names of the index fields used for message documents, as string constants. The constants are
 * grouped into three nested classes: Keyword, Indexed (the two keyword text fields) and Numeric
 * (createTime).
 */
package net.taltevan.isone.modules.message.lucene;

public class MessageSearchFields {

    public static final class Keyword {

        public static final String MESSAGE_ID = "id";

        public static final String MESSAGE_TYPE = "messageType";
        
        public static final String MESSAGE_SUBTYPE = "messageSubType";

        public static final String FROM_OBJECT_ID = "fromObjId";

        public static final String TO_OBJECT_ID = "toObjId";

        public static final String TO_OBJECT_TYPE = "toObjType";

        public static final String TARGET_OBJECT_ID = "targetObjId";
 
        /**
         * The constant name is HAS_REPLAY, but the field it names is hasReply.
         */
        public static final String HAS_REPLAY = "hasReply";
        
        /**
         * Sits in Keyword, although its field name carries the _text suffix, as CONTENT does.
         */
        public static final String TITLE = "title_text";
        
        public static final String CONTENT = "content_text";

        public static final String CERTIFY_STATE = "certifyState";

        public static final String WAITING_CERTIFY_STATE = "waitingCertifyState";
        
        /**
         * Unlike the other fields, its name carries a _multiValued suffix.
         */
        public static final String READ_STATE = "readState_multiValued";
        
    }

    public static final class Indexed {

        public static final String KEYWORD = "keyword_text";
        
        public static final String TARGET_KEYWORD = "targetKeyword_text";

    }

    public static final class Numeric {

        public static final String CREATE_TIME = "createTime";

    }

}
