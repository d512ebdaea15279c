package net.taltevan.isone.modules.payment.applyimpl.encrypt.upmputil;

/**
 * 银联手机支付（UPMP）的设置，调用方在每次请求前按支付参数设置
 */
public class UpmpConfig {

    /** 版本号 */
    public static String VERSION = "1.0.0";

    /** 编码 */
    public static String CHARSET = "UTF-8";

    /** 交易地址 */
    public static String TRADE_URL = "";

    /** 查询地址 */
    public static String QUERY_URL = "";

    /** 商户代码 */
    public static String MER_ID = "";

    /** 商户密钥 */
    public static String SECURITY_KEY = "";

    /** 后台通知地址 */
    public static String MER_BACK_END_URL = "";

    /** 前台通知地址 */
    public static String MER_FRONT_END_URL = "";

    /** 商户前台执行结果地址 */
    public static String MER_FRONT_RETURN_URL = "";

    /** 是否使用测试环境 */
    public static String USETESTMODE = "false";

    /** 签名方式 */
    public static final String SIGN_METHOD = "MD5";
}
