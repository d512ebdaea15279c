/*
 * Declares the pay-interface registry. It holds a string id for every payment channel in the form
 * payi_N and flag values for parameter type and online payment. Its methods add, update, delete
 * and fetch interface records as JSON, together with their parameter definitions. getList gives
 * the global sorted list, and getAllPaymentByPayInterfaceId gives the payment methods bound to one
 * interface. The constants are compared as plain strings, so two names that share a value cannot
 * be told apart.
 */
package net.taltevan.isone.modules.payment;

import java.util.List;

import net.taltevan.pigeon.list.ISortList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 支付接口
 */

public interface IPayInterfaceService {
	
    /**
     * The two parameter-type codes are the strings "0" and "1", not numbers, so they must be
     * compared with equals.
     */
    public static final String PARAMETER_TYPE_SYSTEM = "0";

    public static final String PARAMETER_TYPE_BUSINESS = "1";

    /**
     * PAY_ONLINE_N and PAY_ONLINE_Y are the letters "N" and "Y", the same letters as the
     * merchant-side inherit flags, so a stored value alone does not show which field it belongs
     * to.
     */
    public static final String PAY_ONLINE_N = "N";

    public static final String PAY_ONLINE_Y = "Y";

    /**
     * Each id is a String made of payi_ and a number, and lookups match the whole string, so
     * "payi_1" and "payi_10" are distinct keys.
     */
    public static final String PAY_ID_COD_PAY = "payi_0";
    /**
     * Written final static rather than static final; the order of these modifiers has no effect.
     */
    public final static String PAY_ID_ONLINE_PAY = "payi_1";
    public static final String PAY_ID_COUPONS_PAY = "payi_2";
    public static final String PAY_ID_STORAGE_PAY = "payi_3";
    public static final String PAY_ID_INTEGRAL_PAY = "payi_4";
    public static final String PAY_ID_PRE_DEPOSIT_PAY = "payi_5";
    /**
     * The only id with a second numeric segment, so the part after the prefix cannot be read as a
     * single integer.
     */
    public static final String PAY_ID_MY_WALLET_PAY = "payi_5_1";
    public static final String PAY_ID_UNIONPAY = "payi_6";
    public static final String PAY_ID_FANILYCARD = "payi_7";
    public static final String PAY_ID_TENPAY = "payi_8";
    public static final String PAY_ID_VOUCHERS = "payi_9";
    public static final String PAY_ID_STOREDCARD_PAY = "payi_10";
    public static final String PAY_ID_INTEGRAL_GIVE = "payi_11";
    public static final String PAY_ID_BANK_REMIT = "payi_17";
    public final static String PAY_ID_mobi = "payi_19";
    public static final String PAY_ID_COD_POS_PAY = "payi_20";
    public static final String PAY_ID_COD_CASH_PAY = "payi_21";
    /**
     * From here the ids run upward from payi_100 with gaps; payi_140 and payi_141 are not assigned
     * in this interface.
     */
    public static final String PAY_ID_ALI_PAY = "payi_100";
    public static final String PAY_ID_YEE_PAY = "payi_101";
    public static final String PAY_ID_ASIA_PAY = "payi_102";
    public static final String PAY_ID_CHINA_PAY = "payi_103";
    public static final String PAY_ID_CCB_PAY = "payi_104";
    public static final String PAY_ID_TEL_PAY = "payi_105";
    public static final String PAY_ID_DIANXINYI_PAY = "payi_106";
    public static final String PAY_ID_ALITRADE_PAY = "payi_107";
    public static final String PAY_ID_ALIDB_PAY = "payi_108";
    public static final String PAY_ID_QUICK_PAY = "payi_109";
    public static final String PAY_ID_EVERBRIGHT_PAY = "payi_110";
    public static final String PAY_ID_ALLQ_PAY = "payi_111";
    public static final String PAY_ID_BOC_PAY = "payi_112";
    public static final String PAY_ID_PAYPAL_NVP_PAY = "payi_113";
    public static final String PAY_ID_PAYPAL_WPS_PAY = "payi_114";
    public final static String PAY_ID_BARCODE_PAY = "payi_115";
    public final static String PAY_ID_ABC_PAY = "payi_116";
    public final static String PAY_ID_BOCOM_PAY = "payi_117";
    public final static String PAY_ID_ECITIC_PAY = "payi_118";
    public final static String PAY_ID_CFCA_PAY = "payi_119";
    public final static String PAY_ID_ALIMOBILEPAY_PAY = "payi_120";
    /**
     * payi_121 is also the value of PAY_ID_Mobile_PAY on the next line.
     */
    public final static String PAY_ID_UPMP_PAY = "payi_121";
    /**
     * Same string as PAY_ID_UPMP_PAY, so an equals check against either constant accepts both, and
     * one switch cannot list both as separate case labels.
     */
    public final static String PAY_ID_Mobile_PAY = "payi_121";
    public final static String PAY_ID_CMBC_PAY = "payi_122";
    public final static String PAY_ID_BEST_PAY = "payi_123";
    public final static String PAY_ID_CHINABANK_PAY = "payi_124";
    public final static String PAY_ID_ONECARD_PAY = "payi_125";
    /**
     * Distinct from PAY_ID_ICBC_B2B_PAY ("payi_145") and PAY_ID_ICBC_PAY_421 ("payi_421"); none of
     * the three matches another.
     */
    public final static String PAY_ID_ICBC_PAY = "payi_126";
    public final static String PAY_ID_TENTRADE_PAY = "payi_127";
    public static final String PAY_ID_ALLIN_PAY = "payi_128";
    public static final String PAY_ID_WEIXIN_PAY_MOBILE = "payi_129";
    public static final String PAY_ID_MICROMALL_PAY = "payi_130";
    public static final String PAY_ID_WEIBO_PAY = "payi_131";
    public static final String PAY_ID_ALISDK_PAY = "payi_132";
    public static final String PAY_ID_WXNATIVE_PAY = "payi_133";
    public static final String PAY_ID_BESTWEB_PAY = "payi_134";
    public static final String PAY_ID_CHINALOYALTY_PAY = "payi_135";
    public static final String PAY_ID_INTEGRAL_BUY_PAY = "payi_136";
    //华润银行会员支付
    public static final String PAY_ID_HUARUNBANK_PAY = "payi_137";
    public static final String PAY_ID_HUARUN_EPAY = "payi_138";
    public static final String PAY_ID_BDMULTICARD_EPAY = "payi_139";
    public static final String PAY_ID_CHINA_POS_EPAY = "payi_142";
    public static final String PAY_ID_CFCA_V2_PAY = "payi_143";
    public static final String PAY_ID_CMBCHINA_PAY = "payi_144";
    public static final String PAY_ID_ICBC_B2B_PAY="payi_145";
    ///API接口
    public static final String PAY_ID_BAIFUBAO_PC_PAY = "payi_146";
    public static final String PAY_ID_BAIFUBAO_H5_PAY = "payi_147";
    public static final String PAY_ID_YIJIFU_WX_PAY = "payi_148";
    public static final String PAY_ID_SWIFTPASS_WX_PAY = "payi_149";
    public static final String PAY_ID_SWIFTPASSJS_WX_PAY = "payi_150";
    public static final String PAY_ID_YIJIFU_COMMON_PAY = "payi_151";
    public static final String PAY_ID_BANKCOMMSHORTCUT_PAY = "payi_152";
    public static final String PAY_ID_YIJIFU_WCHATPUBLICPAY_JS_PAY = "payi_153";
    public static final String PAY_ID_YIJIFU_WCHATPUBLICPAY_APP_PAY = "payi_154";
    
    /*新接入的支付 以200为起点*/
    public final static String PAY_ID_ISONE_PAY = "payi_200";
    
    /**
     * Nine consecutive ids, payi_210 to payi_218, that differ only in their numeric suffix.
     */
    public static final String PAY_ID_JINGDONG_PAY_210 = "payi_210";
    public static final String PAY_ID_JINGDONG_PAY_211 = "payi_211";
    public static final String PAY_ID_JINGDONG_PAY_212 = "payi_212";
    public static final String PAY_ID_JINGDONG_PAY_213 = "payi_213";
    public static final String PAY_ID_JINGDONG_PAY_214 = "payi_214";
    public static final String PAY_ID_JINGDONG_PAY_215 = "payi_215";
    public static final String PAY_ID_JINGDONG_PAY_216 = "payi_216";
    public static final String PAY_ID_JINGDONG_PAY_217 = "payi_217";
    public static final String PAY_ID_JINGDONG_PAY_218 = "payi_218";
    /**
     * 银联后台版
     */
    public static final String PAY_ID_ACPSDKPAY_PAY = "payi_220";
    
    /**
     * 微信公众号支付  JS支付
     */
    public static final String PAY_ID_WEIXINJSPAY_PAY = "payi_221";
    
    /**
     * 中国银行手机支付
     */
    public static final String PAY_ID_BOCAPP_PAY = "payi_222";
    
    /**
     * 农业银行手机支付
     */
    public static final String PAY_ID_ABCAPP_PAY = "payi_223";
    
    /**
     * 工商银行手机支付
     */
    public static final String PAY_ID_ICBCAPP_PAY = "payi_224";
    
    /**
     * 建设银行手机支付
     */
    public static final String PAY_ID_CCBAPP_PAY = "payi_225";
    
    /**
     * 交通银行手机支付
     */
    public static final String PAY_ID_BOCOMAPP_PAY = "payi_226";
    
    /**
     * 银联商务支付
     */
    public static final String PAY_ID_CHINAUMS_PAY = "payi_227";
    /**
     * 交通银行支付
     */
    public static final String PAY_ID_BANKCOMM_PAY = "payi_228";
    /**
     * 货到付款
     */
    public static final String PAY_ID_COD_7 = "payi_229";
    /**
     * Together with PAY_ID_COD_7 above, these form three consecutive ids, payi_229 to payi_231.
     */
    public static final String PAY_ID_COD_15 = "payi_230";
    public static final String PAY_ID_COD_30 = "payi_231";

    /**
     * payi_233 is skipped between this id and PAY_ID_ALLIN_B2B_PAY.
     */
    public static final String PAY_ID_MTD = "payi_232";

    /**
     * 通联B2B支付
     */
    public static final String PAY_ID_ALLIN_B2B_PAY = "payi_234";

    
    /**
     * 票务系统退取币时的回滚
     */
    public static final String PAY_ID_TICKET_ROLLBACK_INTEGRAL = "payi_300";



    /**
     * Declared without public, yet every field of an interface is implicitly public, static and
     * final, so these three are as visible as the others.
     */
    static final String PAY_ID_SUNING_PAY_410 = "payi_410";

    static final String PAY_ID_CCBSHANRONG_PAY_420 = "payi_420";

    static final String PAY_ID_ICBC_PAY_421 = "payi_421";


    /**
     * 更新订单的状态（已发货、已退货.....）
     */
    public static final String PAY_ID_UPDATE_ORDER_PAY="payi_1000";
    /**
     * 增加PayInterface
     * 
     * @param jPayInterface
     * @return
     * @throws Exception
     */
    public String addPayInterface(JSONObject jPayInterface) throws Exception;

    /**
     * 增加支付接口参数
     * 
     * @param payInterfaceId
     * @param jParameters
     * @throws Exception
     */
    public void addParameters(String payInterfaceId, JSONArray jParameters)
                                                                           throws Exception;

    /**
     * 删除payInterface参数
     * 
     * @param payInterfaceId
     * @param parameterNames
     * @throws Exception
     */
    public void deleteParameters(String payInterfaceId, String parameterNames)
                                                                              throws Exception;

    /**
     * 删除PayInterface
     * 
     * @param paymentId
     * @throws Exception
     */
    public void deletePayInterface(String paymentId) throws Exception;

    /**
     * 更新PayInterface
     * 
     * @param jPayInterface
     * @throws Exception
     */
    public void updatePayInterface(JSONObject jPayInterface) throws Exception;

    /**
     * Single-record fetch; getPayInterfaces takes a list of ids for the batch case.
     */
    public JSONObject getPayInterface(String paymentId) throws Exception;

    public List<JSONObject> getPayInterfaces(List<String> paymentId)
                                                                    throws Exception;

    /**
     * Takes no merchant argument, unlike the merchant-side getList, so the returned list is not
     * scoped to one merchant.
     */
    public ISortList getList() throws Exception;

    /**
     * 通过payInterfaceId找到所有已经使用了该支付接口的支付方式
     * 
     * @param payInterfaceId
     * @return
     * @throws Exception
     */
    public ISortList getAllPaymentByPayInterfaceId(String payInterfaceId)
                                                                         throws Exception;

    /**
     * 查询所有支付接口
     * 
     * @return
     * @throws Exception
     */
    public List<JSONObject> getAllPayInterfaces() throws Exception;
    
}
