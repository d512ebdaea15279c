/*
 * Client calls to a remote user-centre service for member-field checks, registration, login, user
 * lookup and last-login logging. Each call reads its endpoint URL from system arguments, and most
 * also read the ucAppId and ucAppKey credentials. Most calls wrap their payload as JSON, encrypt
 * it with encSign under a fresh random IV, and send code, ucAppId and iv through execute. A reply
 * counts only when its success flag is true; encrypted replies carry result plus their own iv,
 * which decSign turns back into JSON. Failures are logged and mapped to a default: "-1", null or
 * false.
 */
package net.taltevan.isone.modules.exchangeapi.client;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.json.JSONObject;

/**
 * 提供外界的功能通道
 *
 */
public class LoginHttpHandler extends BaseHttpHandler {

    private static Logger logger = Logger.getLogger(LoginHttpHandler.class);

    /**
     * One shared source for every IV made in this class.
     */
    private static final SecureRandom IV_RANDOM = new SecureRandom();

    private static String randomIv() {
        // Draws 8 characters from letters and digits only (start and end of 0 select the default
        // printable range, then the letter and digit filters apply), so each character is ASCII
        // and iv.getBytes("utf-8") in encSign gives exactly 8 bytes.
        return RandomStringUtils.random(8, 0, 0, true, true, null, IV_RANDOM);
    }

    /**
     * 验证会员字段
     *
     * @param fieldValue 字段值
     * @param flag
     * @return
     */
    public static String judgeMemberField(String fieldValue, String flag) {
        // "-1" is returned whenever the URL is blank, the call throws, success is false or msg is
        // blank; otherwise the server's msg string is returned as it stands.
        String result = "-1";
        try {
            // Unlike the calls below, this one needs no ucAppId or ucAppKey, since nothing is
            // encrypted.
            String goUrl = getSysArgumentValue("judgeMemberFieldUrl");
            if (StringUtils.isBlank(goUrl)) {
                logger.warn("---------judgeMemberFieldUrl is null");
                return result;
            }
            Map<String, String> paramMap = new HashMap<String, String>();
            paramMap.put("fieldValue", fieldValue);
            paramMap.put("flag", flag);
            // fieldValue and flag are sent as plain parameters; a null flag from the one-argument
            // overload goes into the map as a null value.
            String strResult = execute(paramMap, goUrl);
            if (StringUtils.isNotBlank(strResult)) {
                // A body that is not JSON throws here and is caught below; optBoolean reads a
                // missing success as false.
                JSONObject jValue = new JSONObject(strResult);
                boolean success = jValue.optBoolean("success");
                if (success && StringUtils.isNotBlank(jValue.optString("msg"))) {
                    result = jValue.optString("msg");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error(e);
        }
        return result;
    }

    /**
     * 验证会员字段（flag 为 null）
     *
     * @param fieldValue
     * @return
     */
    public static String judgeMemberField(String fieldValue) {
        // Delegates with a null flag, so the flag entry in the request map holds null.
        return judgeMemberField(fieldValue, null);
    }

    /**
     * 保存会员注册信息
     */
    public static JSONObject toRegister(JSONObject jUser) {
        // null is the result for a null user, a blank URL, any exception, an unsuccessful reply, a
        // blank result, or a result that decrypts to blank.
        JSONObject jResult = null;
        try {
            if (jUser == null) {
                return jResult;
            }
            // Credentials are read before the URL check, so these lookups run even when the call
            // ends early for a blank URL.
            String ucAppId = getSysArgumentValue("ucAppId");
            String ucAppKey = getSysArgumentValue("ucAppKey");
            String goUrl = getSysArgumentValue("getToRegisterUrl");
            if (StringUtils.isBlank(goUrl)) {
                logger.warn("---------getToRegisterUrl is null");
                return jResult;
            }
            // The user is nested under the jUser key, so the plaintext has the form
            // {"jUser":{...}}.
            JSONObject jCode = new JSONObject();
            jCode.put("jUser", jUser);
            // A new IV is drawn for each request; it is sent in clear as the iv parameter, and
            // with ucAppKey it is needed to decrypt code.
            String iv = randomIv();
            String code = encSign(ucAppKey, jCode.toString(), iv);
            Map<String, String> paramMap = new HashMap<String, String>();
            paramMap.put("code", code);
            paramMap.put("ucAppId", ucAppId);
            paramMap.put("iv", iv);
            String strResult = execute(paramMap, goUrl);
            if (StringUtils.isNotBlank(strResult)) {
                JSONObject jValue = new JSONObject(strResult);
                boolean success = jValue.optBoolean("success");
                if (success && StringUtils.isNotBlank(jValue.optString("result"))) {
                    // The reply's own iv, not the request IV, decrypts result; if decryption
                    // fails, decSign returns "" and the method ends with null.
                    String result = decSign(ucAppKey, jValue.optString("result"), jValue.optString("iv"));
                    if (StringUtils.isNotBlank(result)) {
                        // A decrypted string that is not JSON throws here and is caught below,
                        // which also leaves null.
                        jResult = new JSONObject(result);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error(e);
        }
        return jResult;
    }

    /**
     * 第三方注册
     * 与 toRegister 相同，仅请求地址不同
     */
    public static JSONObject toThirdRegister(JSONObject jUser) {
        // Same flow and payload as toRegister, reading only a different URL key, so changes to the
        // payload or to reply handling need making in both.
        JSONObject jResult = null;
        try {
            if (jUser == null) {
                return jResult;
            }
            String ucAppId = getSysArgumentValue("ucAppId");
            String ucAppKey = getSysArgumentValue("ucAppKey");
            String goUrl = getSysArgumentValue("getToThirdRegisterUrl");
            if (StringUtils.isBlank(goUrl)) {
                logger.warn("---------getToThirdRegisterUrl is null");
                return jResult;
            }
            JSONObject jCode = new JSONObject();
            jCode.put("jUser", jUser);
            String iv = randomIv();
            String code = encSign(ucAppKey, jCode.toString(), iv);
            Map<String, String> paramMap = new HashMap<String, String>();
            paramMap.put("code", code);
            paramMap.put("ucAppId", ucAppId);
            paramMap.put("iv", iv);
            String strResult = execute(paramMap, goUrl);
            if (StringUtils.isNotBlank(strResult)) {
                JSONObject jValue = new JSONObject(strResult);
                boolean success = jValue.optBoolean("success");
                if (success && StringUtils.isNotBlank(jValue.optString("result"))) {
                    String result = decSign(ucAppKey, jValue.optString("result"), jValue.optString("iv"));
                    if (StringUtils.isNotBlank(result)) {
                        jResult = new JSONObject(result);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error(e);
        }
        return jResult;
    }

    /**
     * 通过会员卡号进行登录
     * 参数：memberCardNo
     * 密文信息：（后台解析字段）
     * cardNum：会员卡号
     */
    public static JSONObject toLoginBymCard(String memberCardNo) {
        JSONObject jResult = null;
        try {
            // A blank card number returns null before any settings are read or any request is
            // sent.
            if (StringUtils.isBlank(memberCardNo)) {
                return jResult;
            }
            String ucAppId = getSysArgumentValue("ucAppId");
            String ucAppKey = getSysArgumentValue("ucAppKey");
            String goUrl = getSysArgumentValue("getToLoginBymCardUrl");
            if (StringUtils.isBlank(goUrl)) {
                logger.warn("---------getToLoginBymCardUrl is null");
                return jResult;
            }
            JSONObject jCode = new JSONObject();
            // Plaintext has the form {"cardNum":"..."}; the card number travels only inside the
            // encrypted code.
            jCode.put("cardNum", memberCardNo);
            String iv = randomIv();
            String code = encSign(ucAppKey, jCode.toString(), iv);
            Map<String, String> paramMap = new HashMap<String, String>();
            paramMap.put("code", code);
            paramMap.put("ucAppId", ucAppId);
            paramMap.put("iv", iv);
            String strResult = execute(paramMap, goUrl);
            if (StringUtils.isNotBlank(strResult)) {
                JSONObject jValue = new JSONObject(strResult);
                boolean success = jValue.optBoolean("success");
                // Both conditions must hold; a successful reply with an empty result still yields
                // null.
                if (success && StringUtils.isNotBlank(jValue.optString("result"))) {
                    String result = decSign(ucAppKey, jValue.optString("result"), jValue.optString("iv"));
                    if (StringUtils.isNotBlank(result)) {
                        jResult = new JSONObject(result);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error(e);
        }
        return jResult;
    }

    /**
     * 登录 (返回用户信息)
     * 参数：key、password、target
     * 密文信息：（后台解析字段）
     * key：用户登录名
     * password:密码
     * target:登录渠道标识
     */
    public static JSONObject toLogin(String key, String password, String target) {
        JSONObject jResult = null;
        try {
            // All three inputs must be non-blank; otherwise null is returned without reading
            // settings or sending a request.
            if (StringUtils.isBlank(key) || StringUtils.isBlank(password) || StringUtils.isBlank(target)) {
                return jResult;
            }
            String ucAppId = getSysArgumentValue("ucAppId");
            String ucAppKey = getSysArgumentValue("ucAppKey");
            String goUrl = getSysArgumentValue("getToLoginUrl");
            if (StringUtils.isBlank(goUrl)) {
                logger.warn("---------getToLoginUrl is null");
                return jResult;
            }
            // key, password and target are sent only inside the encrypted code, never as plain
            // parameters.
            JSONObject jCode = new JSONObject();
            jCode.put("key", key);
            jCode.put("password", password);
            jCode.put("target", target);
            String iv = randomIv();
            String code = encSign(ucAppKey, jCode.toString(), iv);
            Map<String, String> paramMap = new HashMap<String, String>();
            paramMap.put("code", code);
            paramMap.put("ucAppId", ucAppId);
            paramMap.put("iv", iv);
            String strResult = execute(paramMap, goUrl);
            if (StringUtils.isNotBlank(strResult)) {
                JSONObject jValue = new JSONObject(strResult);
                boolean success = jValue.optBoolean("success");
                if (success && StringUtils.isNotBlank(jValue.optString("result"))) {
                    String result = decSign(ucAppKey, jValue.optString("result"), jValue.optString("iv"));
                    if (StringUtils.isNotBlank(result)) {
                        jResult = new JSONObject(result);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error(e);
        }
        return jResult;
    }

    /**
     * 查询用户（委托认证中心查询用户信息）
     * 参数：ucAppId、objId（用户ID）
     */
    public static JSONObject getUser(String userId) {
        JSONObject jUser = null;
        try {
            // userId is not checked for blank here, so an empty or null id is still sent to the
            // server.
            String ucAppId = getSysArgumentValue("ucAppId");
            String ucAppKey = getSysArgumentValue("ucAppKey");
            String goUrl = getSysArgumentValue("getUserInfoUrl");
            if (StringUtils.isBlank(goUrl)) {
                logger.warn("---------getUserInfoUrl is null");
                return jUser;
            }
            // The request is not encrypted: ucAppId and objId go as plain parameters. Only the
            // reply is decrypted, using ucAppKey and the iv the reply carries.
            Map<String, String> paramMap = new HashMap<String, String>();
            paramMap.put("ucAppId", ucAppId);
            paramMap.put("objId", userId);
            String strResult = execute(paramMap, goUrl);
            if (StringUtils.isNotBlank(strResult)) {
                JSONObject jResult = new JSONObject(strResult);
                boolean success = jResult.optBoolean("success");
                if (success && StringUtils.isNotBlank(jResult.optString("result"))) {
                    String result = decSign(ucAppKey, jResult.optString("result"), jResult.optString("iv"));
                    if (StringUtils.isNotBlank(result)) {
                        jUser = new JSONObject(result);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error(e);
        }
        return jUser;
    }

    /**
     * 保存最后登录日志
     *
     * @param userId
     * @param ip
     * @param userAgent
     * @return
     */
    public static boolean saveLastLoginLog(String userId, String ip, String userAgent) {
        // Stays false unless the server replies with success true; this reply carries no result to
        // decrypt.
        boolean saveOk = false;
        try {
            if (StringUtils.isBlank(userId)) {
                return saveOk;
            }
            // Blank ip or userAgent become "" so the JSON payload always has both keys; org.json
            // drops a key whose value is put as null.
            ip = StringUtils.isBlank(ip) ? "" : ip;
            userAgent = StringUtils.isBlank(userAgent) ? "" : userAgent;
            String ucAppId = getSysArgumentValue("ucAppId");
            String ucAppKey = getSysArgumentValue("ucAppKey");
            String goUrl = getSysArgumentValue("saveLastLoginLogUrl");
            if (StringUtils.isBlank(goUrl)) {
                logger.warn("---------saveLastLoginLogUrl is null");
                return saveOk;
            }
            JSONObject jCode = new JSONObject();
            jCode.put("userId", userId);
            jCode.put("ip", ip);
            jCode.put("userAgent", userAgent);
            String iv = randomIv();
            String code = encSign(ucAppKey, jCode.toString(), iv);
            Map<String, String> paramMap = new HashMap<String, String>();
            paramMap.put("code", code);
            paramMap.put("ucAppId", ucAppId);
            paramMap.put("iv", iv);
            String strResult = execute(paramMap, goUrl);
            if (StringUtils.isNotBlank(strResult)) {
                JSONObject jValue = new JSONObject(strResult);
                boolean success = jValue.optBoolean("success");
                // saveOk takes the success flag directly, and a missing or non-boolean flag reads
                // as false.
                saveOk = success;
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error(e);
        }
        return saveOk;
    }

}
