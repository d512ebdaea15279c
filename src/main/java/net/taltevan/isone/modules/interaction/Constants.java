/*
 * Holds shared constants for the interaction module: key names for logs and accounts, a date
 * pattern, card type codes, member group ids, small sentinel strings and numbers, and
 * online/offline tags.
 */
package net.taltevan.isone.modules.interaction;

public class Constants {

    public static String INTERACTION_MEMBER_POINT_LOG = "interactionMemberPointLog";

    public static String INTERACTION_ACCOUNT = "interactionAccount";
    public static String INTERACTION_ACCOUNT_LOG = "interactionAccountLog";

    public static final String ALL = "-1";

    public static final String INTERACTION_LOG = "interactionLog";

    /**
     * The pattern formats a day as eight digits: four for the year, then two for the month, then
     * two for the day.
     */
    public static final String DATE_FORMAT = "yyyyMMdd";

    public static final String STR_ZERO = "0";
    public static final String STR_ONE = "1";

    public static final String STR_SPACE = "";

    public static final String OP_SYSTEM = "系统";

    /**
     * The codes fall as the tier rises (five-star 1, three-star 2, common 3), so numeric
     * comparisons run opposite to tier rank.
     */
    public static final int CARD_TYPE_COMMON = 3; //普通套餐

    public static final int CARD_TYPE_THREE_STAR = 2; //三星套餐

    public static final int CARD_TYPE_FIVE_STAR = 1; //五星套餐

    // 普通用户组ID
    public static final String MEMBERGROUP_COMMON = "c_101";
    // 三星用户ID
    public static final String MEMBERGROUP_THREE_STAR = "c_102";
    // 五星用户ID
    public static final String MEMBERGROUP_FIVE_STAR = "c_103";

    public static final int INT_ZERO = 0;

    public static final int INT_ONE = 1;

    public static final String WAREHOUSE_ROOT = "c_warehouse_root";

    // 线上
    public static final String TO_ONLINE = "to_online";

    // 线下
    public static final String TO_OFFLINE = "to_offline";

}
