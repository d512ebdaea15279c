/*
 * Holds the index field names that the prepaid upgrade member query builder matches terms and
 * ranges against.
 */
package net.taltevan.isone.modules.prepaidupgrademember.search;

public class PrepaidUpgradeMemberSearchFields {

    /**
     * Each value must equal the field name used in the search index, or its filter matches
     * nothing.
     */
    public static final class Indexed {

        public static final String ID = "id";
        public static final String LOGIN_ID = "loginId";
        public static final String STATE = "state";
        public static final String BEGIN_USER_GROUP_ID = "beginUserGroupId_multiValued";
        public static final String END_USER_GROUP_ID = "endUserGroupId_multiValued";
        /**
         * Queried as an inclusive range over date strings formatted by DateUtil.getLongDate.
         */
        public static final String CREATE_TIME = "createTime";
        public static final String OT = "ot";
    }
}
