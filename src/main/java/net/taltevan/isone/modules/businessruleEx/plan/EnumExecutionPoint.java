/*
 * String codes for the points in the business processes where a rule plan can run, one code per
 * process such as buying, login, registration, referral, order completion and member grade change.
 */
package net.taltevan.isone.modules.businessruleEx.plan;

public class EnumExecutionPoint {

    /**买家购物流程**/
    public static String BUY_FLOW = "bf";
    /**其他登录地点**/
    public static String LOGIN = "lgn";
    /**注册流程**/
    public static String REGISTER = "RGT";
    /**会员推荐流程**/
    public static String RECOMMEND_MEMBER = "rmdmemb";
    /**订单状态达到指定状态时**/
    public static String ORDER_COMPLETION = "ODCOMP";
    /**会员升/降级流程**/
    public static String USER_UP_OR_DOWN_GRADE = "UUODG";
}
