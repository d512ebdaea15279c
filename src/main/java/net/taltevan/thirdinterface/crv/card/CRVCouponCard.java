/*
 * Builds coupon requests for an ESB service, sends them and turns the reply into one uniform
 * result object. Each of the three static methods follows the same steps. It packs its arguments
 * into a JSON parameter object and tags the call with a fresh serial number from ESBUtil. It wraps
 * both into request XML, posts it, then checks the reply in a fixed order: empty reply, malformed
 * RESPONSE, non-success RETURN_CODE, and finally RETURN_DATA parsed as a JSON object. Callers get
 * code "ok" with returnData, or code "err" with msg. The class keeps no state of its own, so the
 * methods can be called in any order.
 */
package net.taltevan.thirdinterface.crv.card;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.order.ExceptionUtil;
import net.taltevan.thirdinterface.crc.ESBUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * 优惠券接口逻辑
 */
public class CRVCouponCard {

    /**
     * 根据入参创建券号
     * @param esb_service_id 接口名称
     * @param jArgs 创建券的参数
     * @return 调用结果，成功时returnData为接口返回数据
     * @throws Exception
     */
    public static JSONObject createCouponCard(String esb_service_id,JSONObject jArgs) throws Exception {

        // jResult is returned on each handled path, including the catch block, so ESB and parsing
        // failures reach the caller as code "err" instead of as an exception.
        JSONObject jResult = new JSONObject();
        try {
            JSONObject jParam = new JSONObject();
            jParam.put("shopID", jArgs.optString("shopID"));
            // optString uses its default only when the key is missing or JSON null. For example,
            // jArgs without posID sends "P111", while an explicit empty posID is sent as empty.
            jParam.put("posID", jArgs.optString("posID","P111"));
            jParam.put("cashierId", jArgs.optString("cashierId","1111"));
            jParam.put("listNo", jArgs.optString("listNo", "1"));
            // Keys with no default, such as rollType, are sent as an empty string when they are
            // absent from jArgs.
            jParam.put("rollType", jArgs.optString("rollType"));
            jParam.put("rollFaceVal", jArgs.optString("rollFaceVal"));
            jParam.put("cardNo", jArgs.optString("cardNo"));
            jParam.put("payVal", jArgs.optString("payVal", "0"));
            // sysDate is taken from the caller here, unlike consumeCouponCard, which stamps the
            // current date itself.
            jParam.put("sysDate", jArgs.optString("sysDate"));
            jParam.put("rollCount", jArgs.optString("rollCount", "1"));
            String sn = ESBUtil.getSerialNumber();
            // The serial number is stored before the call, so every result from here on, success
            // or error, carries the sn used in the request.
            jResult.put("sn", sn);
            String mac = "";
            String xmlData = ESBUtil.getRequestXml(sn, mac, esb_service_id, jParam.toString());
            JSONObject jResultEOMS = ESBUtil.soapPostToESB(xmlData);
            // A null reply and a reply without a usable RESPONSE part get separate messages, so
            // the two cases can be told apart.
            if (null == jResultEOMS) {
                jResult.put("code", "err");
                jResult.put("msg", "esb返回报文为空");
                return jResult;
            }
            JSONObject jEsbResponse = ESBUtil.getEsbResponse(jResultEOMS);
            if(null == jEsbResponse ){
                jResult.put("code", "err");
                jResult.put("msg", "RESPONSE数据返回格式异常");
                return jResult;
            }
            String returnCode = jEsbResponse.optString("RETURN_CODE");
            // Only the exact RETURN_CODE "S000A000" counts as success. Any other value, including
            // a missing code read as an empty string, returns the service's RETURN_DESC as msg.
            if(!StringUtils.equals("S000A000",returnCode)){
                jResult.put("code", "err");
                jResult.put("msg", jEsbResponse.optString("RETURN_DESC"));
                return jResult;
            }
            String returnData = jEsbResponse.optString("RETURN_DATA");
            // RETURN_DATA must be the text of a JSON object. If it is absent (read as an empty
            // string) or is not an object, the constructor throws and the catch block turns that
            // into an "err" result.
            JSONObject jReturnData = new JSONObject(returnData);
            jResult.put("code", "ok");
            jResult.put("returnData", jReturnData);
            jResult.put("msg", "");
        } catch (Exception e) {
            e.printStackTrace();
            jResult.put("code", "err");
            // The catch block overwrites any code set earlier, and msg carries the stack text from
            // ExceptionUtil.
            jResult.put("msg", "调用接口异常:" + ExceptionUtil.getStackMsg(e));
        }
        return jResult;
    }

    /**
     * 校验优惠券号
     * @param esb_service_id 接口名称
     * @param shopID 商场号
     * @param rollNo 优惠券卷号
     * @param cardNo 卡号
     * @return 验证优惠券结果
     * @throws Exception
     */

    public static JSONObject validateCouponCard(String esb_service_id,String shopID,String rollNo,String cardNo) throws Exception {

        JSONObject jResult = new JSONObject();
        try {
            JSONObject jParam = new JSONObject();
            // A null shopID, rollNo or cardNo leaves that key out of the request, because org.json
            // removes a key that is put with a null value.
            jParam.put("shopID", shopID);
            jParam.put("rollNo", rollNo);
            jParam.put("cardNo", cardNo);
            String sn = ESBUtil.getSerialNumber();
            jResult.put("sn", sn);
            String mac = "";
            String xmlData = ESBUtil.getRequestXml(sn, mac, esb_service_id, jParam.toString());
            JSONObject jResultEOMS = ESBUtil.soapPostToESB(xmlData);
            if (null == jResultEOMS) {
                jResult.put("code", "err");
                jResult.put("msg", "esb返回报文为空");
                return jResult;
            }
            JSONObject jEsbResponse = ESBUtil.getEsbResponse(jResultEOMS);
            if(null == jEsbResponse ){
                jResult.put("code", "err");
                jResult.put("msg", "RESPONSE数据返回格式异常");
                return jResult;
            }
            String returnCode = jEsbResponse.optString("RETURN_CODE");
            // This uses the same success rule as createCouponCard: anything other than "S000A000"
            // becomes an error carrying RETURN_DESC.
            if(!StringUtils.equals("S000A000",returnCode)){
                jResult.put("code", "err");
                jResult.put("msg", jEsbResponse.optString("RETURN_DESC"));
                return jResult;
            }
            String returnData = jEsbResponse.optString("RETURN_DATA");
            JSONObject jReturnData = new JSONObject(returnData);

            jResult.put("code", "ok");
            jResult.put("returnData", jReturnData);
            jResult.put("msg", "");
        } catch (Exception e) {
            e.printStackTrace();
            jResult.put("code", "err");
            jResult.put("msg", "调用接口异常:" + ExceptionUtil.getStackMsg(e));
        }
        return jResult;
    }

    /**
     * 根据优惠券号和订单信息，消费优惠券
     * @param esb_service_id
     * @param jArgs
     * @return
     * @throws Exception
     */

    public static JSONObject consumeCouponCard(String esb_service_id,JSONObject jArgs) throws Exception {

        JSONObject jResult = new JSONObject();

        try {
            JSONObject jParam = new JSONObject();
            jParam.put("shopID", jArgs.optString("shopID"));
            jParam.put("posID", jArgs.optString("posID","P111"));
            jParam.put("cashierId", jArgs.optString("cashierId","1111"));
            jParam.put("listNo", jArgs.optString("listNo", "1"));
            // rollPayVal, rollNo and payVal have no defaults, so missing values go out as empty
            // strings. Unlike createCouponCard, payVal here has no "0" fallback.
            jParam.put("rollPayVal", jArgs.optString("rollPayVal"));
            jParam.put("rollNo", jArgs.optString("rollNo"));
            jParam.put("cardNo", jArgs.optString("cardNo"));
            // The request date always comes from the system clock in yyyyMMdd form, so any sysDate
            // in jArgs is ignored.
            jParam.put("sysDate", DateUtil.getStringDate(System.currentTimeMillis(), "yyyyMMdd"));
            jParam.put("payVal", jArgs.optString("payVal"));

            String sn = ESBUtil.getSerialNumber();
            jResult.put("sn", sn);
            String mac = "";
            String xmlData = ESBUtil.getRequestXml(sn, mac, esb_service_id, jParam.toString());
            JSONObject jResultEOMS = ESBUtil.soapPostToESB(xmlData);

            if (null == jResultEOMS) {
                jResult.put("code", "err");
                jResult.put("msg", "esb返回报文为空");
                return jResult;
            }
            JSONObject jEsbResponse = ESBUtil.getEsbResponse(jResultEOMS);
            if(null == jEsbResponse ){
                jResult.put("code", "err");
                jResult.put("msg", "RESPONSE数据返回格式异常");
                return jResult;
            }
            String returnCode = jEsbResponse.optString("RETURN_CODE");
            if(!StringUtils.equals("S000A000",returnCode)){
                jResult.put("code", "err");
                jResult.put("msg", jEsbResponse.optString("RETURN_DESC"));
                return jResult;
            }
            String returnData = jEsbResponse.optString("RETURN_DATA");
            // As in the other methods, a RETURN_DATA that does not parse is reported through the
            // catch block.
            JSONObject jReturnData = new JSONObject(returnData);
            jResult.put("code", "ok");
            jResult.put("returnData", jReturnData);
            jResult.put("msg", "");
        } catch (Exception e) {
            e.printStackTrace();
            jResult.put("code", "err");
            jResult.put("msg", "调用接口异常:" + ExceptionUtil.getStackMsg(e));
        }
        return jResult;
    }
}
