/*
 * Names the user lifecycle and login events, and the keys under which event payloads carry the
 * affected user, ids, request and registration details.
 */
package net.taltevan.isone.modules.user.admin;

public class UserEventConstants {
    public static final String USER_REGISTER_BEFORE = "userRegisterBefore"; // 用户注册前触发
    public static final String USER_REGISTER_AFTER = "userRegisterAfter"; // 用户注册触发
    public static final String USER_VALIDATE_MOBILE_PHONE_AFTER = "userValidateMobilePhoneAfter"; // 用户验证手机后触发
    public static final String USER_UPDATED = "userUpdated";    // 用户更新触发
    public static final String USER_DELETED = "userDeleted";    // 用户删除触发
    public static final String USER_VALIDATE_EMAIL_AFTER = "userValidateEmailAfter"; // 用户验证Email后触发
    public static final String USER_VALIDATE_PHONE = "userValidatePhone"; 		//用户登陆手机验证码
    /**
     * Login events come in before/after pairs for the frontend and the backend login paths.
     */
    public static final String USER_LOGIN_FRONTEND_BEFORE = "userLoginFrontendBefore";
    public static final String USER_LOGIN_FRONTEND_AFTER = "userLoginFrontendAfter";
    public static final String USER_LOGIN_BACKEND_BEFORE = "userLoginBackendBefore";
    public static final String USER_LOGIN_BACKEND_AFTER = "userLoginBackendAfter";

    /**
     * The constants below name payload fields rather than events.
     */
    public static final String USER_OBJECT = "user_object";// 被操作的用户
    public static final String USER_ID = "user_id"; // 用户id
    public static final String OPERATOR_USER_ID = "operator_user_id"; // 执行操作的用户id
    public static final String REGISTER_IP = "register_ip";
    public static final String REGISTER_TIME = "register_time";
    /**
     * Key for the request object itself, kept separate from the user object under USER_OBJECT.
     */
    public static final String REQUEST_OBJECT = "request";
}
