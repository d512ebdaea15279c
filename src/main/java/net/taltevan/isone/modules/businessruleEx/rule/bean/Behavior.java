package net.taltevan.isone.modules.businessruleEx.rule.bean;

/**
 * 会员的行为
 */
public class Behavior {
    //注册
    public static String register = "register";
    //邮箱激活
    public static String email_activation = "email_activation";
    //短信激活
    public static String sms_activation = "sms_activation";
    //购物(success ,waiting confirm until delivered)
    public static String shopping = "shopping";
}
