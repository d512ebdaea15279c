/*
 * Wraps calls to a remote delivery-ticket service. Each static method checks its inputs, builds a
 * signature and sends a parameter map through the inherited execute to a URL read by
 * getSysArgumentVale. The signature is the MD5 of the request values joined in a fixed order,
 * followed by the value getSysArgumentVale returns for "ticketSignKey". The text reply is turned
 * into beans, JSON or a setResultInfo status, and a blank reply yields null, an empty result or a
 * negative status code. Nothing is kept between calls, and a few methods build on others, such as
 * getTicketInfoById on getTicketInfo and getTicketTypeInfo(s) on getDeliveryTicketType(s).
 */
package net.taltevan.isone.modules.deliveryticket.httputils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.deliveryticket.bean.BindProductBean;
import net.taltevan.isone.modules.deliveryticket.bean.DeliveryTicket;
import net.taltevan.isone.modules.deliveryticket.bean.DeliveryTicketType;
import net.taltevan.isone.security.Md5Service;
import net.taltevan.thirdinterface.jfshare.service.MD5;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no fields and every method is static, so each call rereads the sign key and target URL and
 * shares no state with other calls.
 */
public class HttpMallHandler extends HttpHandler {

    /**
     * Returns the service reply as raw text, or "-1" with no remote call when the ticket number or
     * password is blank.
     */
    public static String checkDeliveryTicketValid(String objType, String ticketNumber, String pwd) throws Exception {
        String checkResult = "-1";
        // The default is applied before signing, so a blank objType is signed and sent as
        // "objType_general", and both sides see the same value.
        objType = StringUtils.isBlank(objType) ? "objType_general" : objType;
        if (StringUtils.isBlank(ticketNumber) || StringUtils.isBlank(pwd)) {
            return checkResult;
        }
        //得到key值
        String key = getSysArgumentVale("ticketSignKey");
        StringBuffer paramBuf = new StringBuffer();
        // Sign order is objType, ticketNumber, pwd, key; for objType "A", number "100" and pwd "x"
        // the hashed text is "A100x" followed by the key, and any change in order gives a
        // different hash.
        paramBuf.append(objType).append(ticketNumber).append(pwd).append(key);
        MD5 md5 = new MD5();
        String sign = md5.getMD5ofStr(paramBuf.toString());
        Map<String, String> paramMap = new HashMap<String, String>();
        // The same mdKey is passed to Md5Service.encString for both the ticket number and the
        // password.
        String mdKey = "TICKET_ENC_KEY_PLACEHOLDER";
        paramMap.put("objType", objType);
        // The map carries the encoded number and password, while the sign above was computed from
        // the plain values.
        paramMap.put("ticketNumber", Md5Service.encString(ticketNumber, mdKey));
        paramMap.put("pwd", Md5Service.encString(pwd, mdKey));
        paramMap.put("sign", sign);
        String goUrl = getSysArgumentVale("checkTicketValidUrl");
        return execute(paramMap, goUrl);
    }

    /**
     * Returns null without a remote call when either argument is blank, and null again when the
     * reply is blank.
     */
    public static DeliveryTicket getTicketByTicketNumber(String objType, String ticketNumber) throws Exception {
        DeliveryTicket ticket = null;
        if (StringUtils.isBlank(objType) || StringUtils.isBlank(ticketNumber)) {
            return ticket;
        }
        //得到key值
        String key = getSysArgumentVale("ticketSignKey");
        StringBuffer paramBuf = new StringBuffer();
        // Unlike checkDeliveryTicketValid, the ticket number is both signed and sent as plain
        // text.
        paramBuf.append(objType).append(ticketNumber).append(key);
        MD5 md5 = new MD5();
        String sign = md5.getMD5ofStr(paramBuf.toString());
        Map<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("objType", objType);
        paramMap.put("ticketNumber", ticketNumber);
        paramMap.put("sign", sign);
        String goUrl = getSysArgumentVale("getTicketInfoUrl");
        String strResult = execute(paramMap, goUrl);
        if (StringUtils.isNotBlank(strResult)) {
            // The reply text is turned into UTF-8 bytes and mapped onto a DeliveryTicket by
            // Util.bytesToBean.
            ticket = (DeliveryTicket) Util.bytesToBean(strResult.getBytes("utf-8"), DeliveryTicket.class);
        }
        return ticket;
    }

    /**
     * Signs just the id plus key; returns null for a blank id or a blank reply, otherwise the
     * parsed DeliveryTicketType.
     */
    public static DeliveryTicketType getDeliveryTicketType(String id) throws Exception {
        DeliveryTicketType ticketType = null;
        if (StringUtils.isBlank(id)) {
            return ticketType;
        }

        //得到key值
        String key = getSysArgumentVale("ticketSignKey");
        StringBuffer paramBuf = new StringBuffer();
        paramBuf.append(id).append(key);
        MD5 md5 = new MD5();
        String sign = md5.getMD5ofStr(paramBuf.toString());
        Map<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("id", id);
        paramMap.put("sign", sign);
        String goUrl = getSysArgumentVale("getTicketTypeUrl");
        String strResult = execute(paramMap, goUrl);
        if (StringUtils.isNotBlank(strResult)) {
            ticketType = (DeliveryTicketType) Util.bytesToBean(strResult.getBytes("utf-8"), DeliveryTicketType.class);
        }
        return ticketType;
    }

    /**
     * Returns an empty JSONObject, not null, for a blank objType or an empty or null list, and
     * also when the reply is blank.
     */
    public static JSONObject checkDeliveryTicketNumbsValid(String objType, List<String> ticketNumbList) throws Exception {
        JSONObject jResult = new JSONObject();
        if (StringUtils.isBlank(objType) || ticketNumbList == null || ticketNumbList.size() == 0) {
            return jResult;
        }
        //组装ticketNube
        JSONArray ticketNumArray = new JSONArray();
        int length = ticketNumbList.size();
        for (int i = 0; i < length; i++) {
            ticketNumArray.put(ticketNumbList.get(i));
        }

        //得到key值
        String key = getSysArgumentVale("ticketSignKey");
        StringBuffer paramBuf = new StringBuffer();
        // For objType "A" and numbers a and b the hashed text is A["a","b"] followed by the key.
        paramBuf.append(objType).append(ticketNumArray.toString()).append(key);
        MD5 md5 = new MD5();
        String sign = md5.getMD5ofStr(paramBuf.toString());
        Map<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("objType", objType);
        paramMap.put("ticketNumbList", ticketNumArray.toString());
        paramMap.put("sign", sign);
        String goUrl = getSysArgumentVale("checkTicketNumbsValidUrl");
        String strResult = execute(paramMap, goUrl);
        if (StringUtils.isNotBlank(strResult)) {
            // A non-blank reply replaces the empty default; a reply that is not a JSON object
            // makes the constructor throw out of the method.
            jResult = null;
            jResult = new JSONObject(strResult);
        }
        return jResult;
    }

    /**
     * Returns an empty JSONObject for a null or empty list or a blank reply; no objType takes part
     * in this request.
     */
    public static JSONObject checkDeliveryTicketsValid(List<DeliveryTicket> deliveryTicketList) throws Exception {
        JSONObject jResult = new JSONObject();

        if (deliveryTicketList == null || deliveryTicketList.size() == 0) {
            return jResult;
        }
        //组装ticketNube
        JSONArray array = new JSONArray();
        for (DeliveryTicket ticket : deliveryTicketList) {
            // Each element is whatever Util.bean2String produces for the ticket, and the array's
            // text is what gets signed and sent.
            array.put(Util.bean2String(ticket));
        }

        //得到key值
        String key = getSysArgumentVale("ticketSignKey");
        StringBuffer paramBuf = new StringBuffer();

        // Signature here is the serialized ticket array plus key only.
        paramBuf.append(array.toString()).append(key);
        MD5 md5 = new MD5();
        String sign = md5.getMD5ofStr(paramBuf.toString());
        Map<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("ticketList", array.toString());
        paramMap.put("sign", sign);
        String goUrl = getSysArgumentVale("checkTicketsValidUrl");
        String strResult = execute(paramMap, goUrl);
        if (StringUtils.isNotBlank(strResult)) {
            jResult = null;
            jResult = new JSONObject(strResult);
        }
        return jResult;
    }

    /**
     * Returns null for a null or empty array and also for a blank reply; objType is not checked,
     * and a null objType is appended to the sign as the text "null".
     */
    public static List<DeliveryTicket> getTicketByTicketNumbers(String objType, String[] ticketNumbers) throws Exception {
        if (ticketNumbers == null || ticketNumbers.length == 0) {
            return null;
        }
        //组装ticketNube
        JSONArray numbers = new JSONArray();
        int length = ticketNumbers.length;
        for (int i = 0; i < length; i++) {
            numbers.put(ticketNumbers[i]);
        }
        //得到key值
        String key = getSysArgumentVale("ticketSignKey");
        StringBuffer paramBuf = new StringBuffer();
        paramBuf.append(objType).append(numbers.toString()).append(key);
        MD5 md5 = new MD5();
        String sign = md5.getMD5ofStr(paramBuf.toString());
        Map<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("objType", objType);
        paramMap.put("ticketNumbers", numbers.toString());
        paramMap.put("sign", sign);
        // This array overload uses "getTicketByTicketNumbersUrl", while the list overload below
        // uses "getTicketByNumberListUrl".
        String goUrl = getSysArgumentVale("getTicketByTicketNumbersUrl");
        String strResult = execute(paramMap, goUrl);
        if (StringUtils.isNotBlank(strResult)) {
            // The reply must be a JSON array; each element is turned back into text with
            // String.valueOf and parsed into a DeliveryTicket, keeping the reply's order.
            JSONArray jResult = new JSONArray(strResult);
            List<DeliveryTicket> ticketList = new ArrayList<DeliveryTicket>(jResult.length());
            length = jResult.length();
            for (int i = 0; i < length; i++) {
                ticketList.add((DeliveryTicket) Util.bytesToBean(String.valueOf(jResult.get(i)).getBytes("utf-8"), DeliveryTicket.class));
            }
            return ticketList;
        }
        return null;
    }

    /**
     * Same request shape as the array overload, but a blank reply yields an empty list instead of
     * null; an empty or null input list still returns null.
     */
    public static List<DeliveryTicket> getTicketByTicketNumbers(String objType, List<String> ticketNumbers) throws Exception {
        if (ticketNumbers == null || ticketNumbers.size() == 0) {
            return null;
        }
        //组装ticketNube
        JSONArray ticketNumArray = new JSONArray();
        int length = ticketNumbers.size();
        for (int i = 0; i < length; i++) {
            ticketNumArray.put(ticketNumbers.get(i));
        }
        //得到key值
        String key = getSysArgumentVale("ticketSignKey");
        StringBuffer paramBuf = new StringBuffer();
        paramBuf.append(objType).append(ticketNumArray.toString()).append(key);
        MD5 md5 = new MD5();
        String sign = md5.getMD5ofStr(paramBuf.toString());
        Map<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("objType", objType);
        paramMap.put("ticketNumbers", ticketNumArray.toString());
        paramMap.put("sign", sign);
        String goUrl = getSysArgumentVale("getTicketByNumberListUrl");
        String strResult =  execute(paramMap, goUrl);
        // Created before the reply check so that a blank reply returns this empty list.
        List<DeliveryTicket> ticketList = new ArrayList<DeliveryTicket>();
        if (StringUtils.isNotBlank(strResult)) {
            JSONArray jResult = new JSONArray(strResult);
            length = jResult.length();
            for (int i = 0; i < length; i++) {
                ticketList.add((DeliveryTicket) Util.bytesToBean(String.valueOf(jResult.get(i)).getBytes("utf-8"), DeliveryTicket.class));
            }
        }
        return ticketList;
    }

    /**
     * Returns null for a null or empty id list and for a blank reply, otherwise one
     * DeliveryTicketType per array element in reply order.
     */
    public static List<DeliveryTicketType> getDeliveryTicketTypes(List<String> ids) throws Exception {
        if (ids == null || ids.size() == 0) {
            return null;
        }
        //得到key值
        String key = getSysArgumentVale("ticketSignKey");
        StringBuffer paramBuf = new StringBuffer();
        // ids is serialized with List.toString, not as JSON: ids 1 and 2 become "[1, 2]", and that
        // same text is sent under "ids".
        paramBuf.append(ids.toString()).append(key);
        MD5 md5 = new MD5();
        String sign = md5.getMD5ofStr(paramBuf.toString());
        Map<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("ids", ids.toString());
        paramMap.put("sign", sign);
        String goUrl = getSysArgumentVale("getTicketTypesUrl");
        String strResult = execute(paramMap, goUrl);
        if (StringUtils.isNotBlank(strResult)) {
            JSONArray jResult = new JSONArray(strResult);
            List<DeliveryTicketType> ticketTypeList = new ArrayList<DeliveryTicketType>(jResult.length());
            int length = jResult.length();
            for (int i = 0; i < length; i++) {
                ticketTypeList.add((DeliveryTicketType) Util.bytesToBean(String.valueOf(jResult.get(i)).getBytes("utf-8"), DeliveryTicketType.class));
            }
            return ticketTypeList;
        }
        return null;
    }

    /**
     * Returns status "-1" when no ids are given and "-3" when the reply is blank; otherwise the
     * parsed reply object is returned as is.
     */
    public static JSONObject freezeDeliveryTicket(List<String> ids, String operatorId, String reason) throws Exception {
        if (ids == null || ids.size() == 0) return setResultInfo("-1", "提货券不存在");
        // Blank operatorId and reason become "", so a null is never appended to the sign as "null"
        // and the map never holds null.
        operatorId = StringUtils.isBlank(operatorId) ? "" : operatorId;
        reason = StringUtils.isBlank(reason) ? "" : reason;
        //得到key值
        String key = getSysArgumentVale("ticketSignKey");
        StringBuffer paramBuf = new StringBuffer();
        // For ids [7], operator "u1" and no reason, the hashed text is "[7]u1" followed by the
        // key.
        paramBuf.append(ids.toString()).append(operatorId).append(reason).append(key);
        MD5 md5 = new MD5();
        String sign = md5.getMD5ofStr(paramBuf.toString());
        Map<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("ids", ids.toString());
        paramMap.put("operatorId", operatorId);
        paramMap.put("reason", reason);
        paramMap.put("sign", sign);
        String goUrl = getSysArgumentVale("freezeTicketsUrl");
        String strResult = execute(paramMap, goUrl);
        if (StringUtils.isNotBlank(strResult)) {
            return new JSONObject(strResult);
        } else {
            return setResultInfo("-3", "系统异常");
        }
    }

    /**
     * Same flow and sign order as freezeDeliveryTicket; only the URL setting differs.
     */
    public static JSONObject unFreezeDeliveryTicket(List<String> ids, String operatorId, String reason) throws Exception {
        if (ids == null || ids.size() == 0) return setResultInfo("-1", "提货券不存在");
        operatorId = StringUtils.isBlank(operatorId) ? "" : operatorId;
        reason = StringUtils.isBlank(reason) ? "" : reason;
        //得到key值
        String key = getSysArgumentVale("ticketSignKey");
        StringBuffer paramBuf = new StringBuffer();
        paramBuf.append(ids.toString()).append(operatorId).append(reason).append(key);
        MD5 md5 = new MD5();
        String sign = md5.getMD5ofStr(paramBuf.toString());
        Map<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("ids", ids.toString());
        paramMap.put("operatorId", operatorId);
        paramMap.put("reason", reason);
        paramMap.put("sign", sign);
        String goUrl = getSysArgumentVale("unFreezeTicketsUrl");
        String strResult =  execute(paramMap, goUrl);
        if (StringUtils.isNotBlank(strResult)) {
            return new JSONObject(strResult);
        } else {
            return setResultInfo("-3", "系统异常");
        }
    }

    /**
     * Same flow as freezeDeliveryTicket, with isInvalid appended to the sign as "true" or "false"
     * after the reason and sent as the same text.
     */
    public static JSONObject exchangeDeliveryTicket(List<String> ids, String operatorId, String reason, boolean isInvalid) throws Exception {
        if (ids == null || ids.size() == 0) return setResultInfo("-1", "提货券不存在");
        operatorId = StringUtils.isBlank(operatorId) ? "" : operatorId;
        reason = StringUtils.isBlank(reason) ? "" : reason;
        //得到key值
        String key = getSysArgumentVale("ticketSignKey");
        StringBuffer paramBuf = new StringBuffer();
        // The boolean goes into the sign and the map through String.valueOf, so both carry the
        // same text.
        paramBuf.append(ids.toString()).append(operatorId).append(reason).append(String.valueOf(isInvalid)).append(key);
        MD5 md5 = new MD5();
        String sign = md5.getMD5ofStr(paramBuf.toString());
        Map<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("ids", ids.toString());
        paramMap.put("operatorId", operatorId);
        paramMap.put("reason", reason);
        paramMap.put("isInvalid", String.valueOf(isInvalid));
        paramMap.put("sign", sign);
        String goUrl = getSysArgumentVale("exchangeTicketsUrl");
        String strResult = execute(paramMap, goUrl);
        if (StringUtils.isNotBlank(strResult)) {
            return new JSONObject(strResult);
        } else {
            return setResultInfo("-3", "系统异常");
        }

    }

    /**
     * Same flow and sign order as freezeDeliveryTicket, with its own empty-ids message and URL
     * setting.
     */
    public static JSONObject activatedDeliveryTicket(List<String> ids, String operatorId, String reason) throws Exception {
        if (ids == null || ids.size() == 0) return setResultInfo("-1", "酒卡不存在");
        operatorId = StringUtils.isBlank(operatorId) ? "" : operatorId;
        reason = StringUtils.isBlank(reason) ? "" : reason;
        //得到key值
        String key = getSysArgumentVale("ticketSignKey");
        StringBuffer paramBuf = new StringBuffer();
        paramBuf.append(ids.toString()).append(operatorId).append(reason).append(key);
        MD5 md5 = new MD5();
        String sign = md5.getMD5ofStr(paramBuf.toString());
        Map<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("ids", ids.toString());
        paramMap.put("operatorId", operatorId);
        paramMap.put("reason", reason);
        paramMap.put("sign", sign);
        String goUrl = getSysArgumentVale("activatedTicketsUrl");
        String strResult =  execute(paramMap, goUrl);
        if (StringUtils.isNotBlank(strResult)) {
            return new JSONObject(strResult);
        } else {
            return setResultInfo("-3", "系统异常");
        }
    }

    /**
     * Returns null for a null or empty search object; otherwise the paging fields and "records" of
     * the reply are copied into a new object under currPage, total, pageCount and lists.
     */
    public static JSONObject searchTicket(JSONObject jSearchArgs) throws Exception {
        if (jSearchArgs == null || jSearchArgs.length() == 0) {
            return null;
        }
        //得到key值
        String key = getSysArgumentVale("ticketSignKey");
        StringBuffer paramBuf = new StringBuffer();
        // The whole search object's JSON text is signed and sent, so the same toString result is
        // used for both.
        paramBuf.append(jSearchArgs.toString()).append(key);
        MD5 md5 = new MD5();
        String sign = md5.getMD5ofStr(paramBuf.toString());
        Map<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("searchArgs", jSearchArgs.toString());
        paramMap.put("sign", sign);
        String goUrl = getSysArgumentVale("searchTicketUrl");
        String strResult = execute(paramMap, goUrl);
        JSONObject jResult = new JSONObject();
        if (StringUtils.isNotBlank(strResult)) {
            JSONObject jExecResult = new JSONObject(strResult);
            // optInt gives 0 for missing paging fields; a missing "records" gives null, and
            // org.json's put with a null value leaves "lists" out.
            JSONArray jArray = jExecResult.optJSONArray("records");
            int currPage = jExecResult.optInt("currPage");
            int total = jExecResult.optInt("total");
            int pageCount = jExecResult.optInt("pageCount");

            jResult.put("currPage", currPage);
            jResult.put("total", total);
            jResult.put("pageCount", pageCount);
            jResult.put("lists", jArray);
        } else {
            // A blank reply yields page 1 with no records, but these defaults are strings while
            // the parsed branch stores ints.
            jResult.put("currPage", "1");
            jResult.put("total", "0");
            jResult.put("pageCount", "0");
            jResult.put("lists", new JSONArray());
        }
        return jResult;
    }

    /**
     * Returns null for a null or empty search object; a non-blank reply must be a JSON array,
     * which is wrapped under "ids", and a blank reply gives an empty "ids" array.
     */
    public static JSONObject searchTicketIds(JSONObject jSearchArgs) throws Exception {
        if (jSearchArgs == null || jSearchArgs.length() == 0) {
            return null;
        }
        //得到key值
        String key = getSysArgumentVale("ticketSignKey");
        StringBuffer paramBuf = new StringBuffer();
        paramBuf.append(jSearchArgs.toString()).append(key);
        MD5 md5 = new MD5();
        String sign = md5.getMD5ofStr(paramBuf.toString());
        Map<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("searchArgs", jSearchArgs.toString());
        paramMap.put("sign", sign);
        String goUrl = getSysArgumentVale("searchTicketIdsUrl");
        String strResult = execute(paramMap, goUrl);
        JSONObject jResult = new JSONObject();
        if (StringUtils.isNotBlank(strResult)) {
            JSONArray jArray = new JSONArray(strResult);
            jResult.put("ids", jArray);
        } else {
            jResult.put("ids", new JSONArray());
        }
        return jResult;
    }

    /**
     * Returns "-1" for a blank card id and "-7" for a blank reply; the card id is sent under the
     * name "objId".
     */
    public static JSONObject exchangeOneTicket(String cardId, String rootShopId, String shopId, String reason) throws Exception {
        if (StringUtils.isBlank(cardId)) {
            return setResultInfo("-1", "卡号不能为空");
        }
        // Blank optional values become "" so the sign text and map hold no nulls.
        reason = StringUtils.isBlank(reason) ? "" : reason;
        rootShopId = StringUtils.isBlank(rootShopId) ? "" : rootShopId;
        shopId = StringUtils.isBlank(shopId) ? "" : shopId;
        //得到key值
        String key = getSysArgumentVale("ticketSignKey");
        StringBuffer paramBuf = new StringBuffer();
        // Sign order is cardId, rootShopId, shopId, reason, key; for card "C9" with shop ids "R"
        // and "S" and no reason the hashed text is "C9RS" followed by the key.
        paramBuf.append(cardId).append(rootShopId).append(shopId).append(reason).append(key);
        MD5 md5 = new MD5();
        String sign = md5.getMD5ofStr(paramBuf.toString());
        Map<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("objId", cardId);
        paramMap.put("rootShopId", rootShopId);
        paramMap.put("shopId", shopId);
        paramMap.put("reason", reason);
        paramMap.put("sign", sign);
        String goUrl = getSysArgumentVale("exchangeOneTicketUrl");
        String strResult = execute(paramMap, goUrl);
        if (StringUtils.isNotBlank(strResult)) {
            return new JSONObject(strResult);
        } else {
            return setResultInfo("-7", "系统异常");
        }
    }

    /**
     * Returns null for a blank typeId, a count of 0 or a blank reply; any other count, including a
     * negative one, is signed and sent as its decimal text.
     */
    public static List<JSONObject> getAbleTicketsByTypeId(String typeId, int count) throws Exception {
        List<JSONObject> resultList = new Vector<JSONObject>();
        if (StringUtils.isBlank(typeId) || count == 0) {
            return null;
        }
        //得到key值
        String key = getSysArgumentVale("ticketSignKey");
        StringBuffer paramBuf = new StringBuffer();
        // For type "T1" and count 5 the hashed text is "T15" followed by the key.
        paramBuf.append(typeId).append(String.valueOf(count)).append(key);
        MD5 md5 = new MD5();
        String sign = md5.getMD5ofStr(paramBuf.toString());
        Map<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("typeId", typeId);
        paramMap.put("count", String.valueOf(count));
        paramMap.put("sign", sign);
        String goUrl = getSysArgumentVale("getAbleTicketsByTypeIdUrl");
        String strResult =  execute(paramMap, goUrl);
        if (StringUtils.isNotBlank(strResult)) {
            JSONArray jResult = new JSONArray(strResult);
            int l = jResult.length();
            for (int i = 0; i < l; i++) {
                // optJSONObject gives null for elements that are not JSON objects, and the Vector
                // keeps those nulls in place.
                resultList.add(jResult.optJSONObject(i));
            }
            return resultList;
        }
        return null;
    }

    /**
     * Returns 0 for a blank typeId, a blank reply, or a reply without "totalCount".
     */
    public static int getAbleTicketCount(String typeId) throws Exception {
        if (StringUtils.isBlank(typeId)) {
            return 0;
        }
        //得到key值
        String key = getSysArgumentVale("ticketSignKey");
        StringBuffer paramBuf = new StringBuffer();
        paramBuf.append(typeId).append(key);
        MD5 md5 = new MD5();
        String sign = md5.getMD5ofStr(paramBuf.toString());
        Map<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("typeId", typeId);
        paramMap.put("sign", sign);
        String goUrl = getSysArgumentVale("getAbleTicketCountUrl");
        String strResult = execute(paramMap, goUrl);
        if (StringUtils.isNotBlank(strResult)) {
            JSONObject jResult = new JSONObject(strResult);
            return jResult.optInt("totalCount");
        }
        return 0;
    }

    /**
     * Returns "-1" for a blank card number and "-4" for a blank reply; otherwise the reply object
     * is returned unchanged.
     */
    public static JSONObject getTicketInfo(String cardNumber) throws Exception {
        if (StringUtils.isBlank(cardNumber)) {
            return setResultInfo("-1", "卡号不能为空");
        }
        //得到key值
        String key = getSysArgumentVale("ticketSignKey");
        StringBuffer paramBuf = new StringBuffer();
        paramBuf.append(cardNumber).append(key);
        MD5 md5 = new MD5();
        String sign = md5.getMD5ofStr(paramBuf.toString());
        Map<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("cardNumber", cardNumber);
        paramMap.put("sign", sign);
        String goUrl = getSysArgumentVale("getTicketByCardNoUrl");
        String strResult = execute(paramMap, goUrl);
        if (StringUtils.isNotBlank(strResult)) {
            return new JSONObject(strResult);
        }
        return setResultInfo("-4", "系统异常");
    }

    public static JSONObject getTicketInfoById(String ticketId) throws Exception {
        if (StringUtils.isBlank(ticketId)) {
            return setResultInfo("-1", "卡号不能为空");
        }
        // The card number is the text after the last underscore: "shop_12_3456" gives "3456", an
        // id without "_" is used whole, and "abc_" gives "abc" because split drops trailing empty
        // strings.
        String[] array = ticketId.split("_");
        String cardNumber = array[array.length - 1];
        return getTicketInfo(cardNumber);
    }

    /**
     * Returns an empty JSONArray for no ids or a blank reply; ids go out under "ticketIds" in
     * List.toString form.
     */
    public static JSONArray getTicketInfoByIds(List<String> ids) throws Exception {
        if (ids == null || ids.size() == 0) return new JSONArray();
        //得到key值
        String key = getSysArgumentVale("ticketSignKey");
        StringBuffer paramBuf = new StringBuffer();
        paramBuf.append(ids.toString()).append(key);
        MD5 md5 = new MD5();
        String sign = md5.getMD5ofStr(paramBuf.toString());
        Map<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("ticketIds", ids.toString());
        paramMap.put("sign", sign);
        String goUrl = getSysArgumentVale("getTicketInfoByIdsUrl");
        String strResult = execute(paramMap, goUrl);
        if (StringUtils.isNotBlank(strResult)) {
            return new JSONArray(strResult);
        } else {
            return new JSONArray();
        }
    }

    /**
     * All four arguments are required; any missing one returns "-1" before the sign key is read.
     */
    public static JSONObject setTicketSalesInfo(List<String> ids, String rootBankId, String bankId, String clientId) throws Exception {
        if (ids == null || ids.size() == 0 ||
                StringUtils.isBlank(rootBankId) ||
                StringUtils.isBlank(bankId) ||
                StringUtils.isBlank(clientId)) return setResultInfo("-1", "参数不能为空");

        //得到key值
        String key = getSysArgumentVale("ticketSignKey");
        StringBuffer paramBuf = new StringBuffer();
        // Sign order is ids, rootBankId, bankId, clientId, key, and the map sends the ids under
        // "ticketIds".
        paramBuf.append(ids.toString()).append(rootBankId).append(bankId).append(clientId).append(key);
        MD5 md5 = new MD5();
        String sign = md5.getMD5ofStr(paramBuf.toString());
        Map<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("ticketIds", ids.toString());
        paramMap.put("rootBankId", rootBankId);
        paramMap.put("bankId", bankId);
        paramMap.put("clientId", clientId);
        paramMap.put("sign", sign);
        String goUrl = getSysArgumentVale("setTicketSalesInfoUrl");
        String strResult =  execute(paramMap, goUrl);
        if (StringUtils.isNotBlank(strResult)) {
            return new JSONObject(strResult);
        } else {
            return setResultInfo("-3", "系统异常");
        }
    }

    /**
     * Builds on getDeliveryTicketType, which returns null both for a blank id and for a blank
     * reply, and both cases map to status "-1".
     */
    public static JSONObject getTicketTypeInfo(String typeId) throws Exception {
        DeliveryTicketType ticketType = getDeliveryTicketType(typeId);
        if (ticketType == null) {
            return setResultInfo("-1", "类型不存在");
        }
        // Only the first bound product is read, so the type must have at least one bound product.
        BindProductBean productBean = ticketType.getBindProduct().get(0);
        String productName = "";
        JSONObject jProduct = IsoneModulesEngine.productService.getProduct(productBean.getProductId());
        // productName stays "" when the product service returns null for this product id.
        if (jProduct != null) {
            productName = jProduct.optString("name");
        }
        JSONObject jTicketType = new JSONObject();
        jTicketType.put("cardName", ticketType.getName());
        jTicketType.put("productName", productName);
        jTicketType.put("amount", productBean.getQuantity());

        JSONObject jResult = new JSONObject();
        // The success object has status "0", the summary under "result" and a fixed message.
        jResult.put("status", "0");
        jResult.put("result", jTicketType);
        jResult.put("msg", "获取成功");
        return jResult;
    }

    /**
     * Uses getDeliveryTicketTypes, so an empty id list or blank reply yields an empty array; each
     * entry also carries the type id, unlike getTicketTypeInfo.
     */
    public static JSONArray getTicketTypeInfos(List<String> typeIds) throws Exception {
        List<DeliveryTicketType> ticketTypeList = getDeliveryTicketTypes(typeIds);
        if (ticketTypeList == null) return new JSONArray();
        JSONArray jArray = new JSONArray();
        for (DeliveryTicketType ticketType : ticketTypeList) {
            // Each type must have at least one bound product, and only the first is used for name
            // and quantity.
            BindProductBean productBean = ticketType.getBindProduct().get(0);
            String productName = "";
            JSONObject jProduct = IsoneModulesEngine.productService.getProduct(productBean.getProductId());
            if (jProduct != null) {
                productName = jProduct.optString("name");
            }
            JSONObject jTicketType = new JSONObject();
            jTicketType.put("id", ticketType.getId());
            jTicketType.put("cardName", ticketType.getName());
            jTicketType.put("productName", productName);
            jTicketType.put("amount", productBean.getQuantity());
            jArray.put(jTicketType);
        }
        return jArray;
    }

    /**
     * 提货券分佣接口
     */
    public static JSONObject distributionDeliveryTicket(List<String> ids, String operatorId, String reason) throws Exception {
        // Same flow and sign order as freezeDeliveryTicket: "-1" for no ids, blank optional values
        // become "", "-3" for a blank reply.
        if (ids == null || ids.size() == 0) return setResultInfo("-1", "酒卡不存在");
        operatorId = StringUtils.isBlank(operatorId) ? "" : operatorId;
        reason = StringUtils.isBlank(reason) ? "" : reason;
        //得到key值
        String key = getSysArgumentVale("ticketSignKey");
        StringBuffer paramBuf = new StringBuffer();
        paramBuf.append(ids.toString()).append(operatorId).append(reason).append(key);
        MD5 md5 = new MD5();
        String sign = md5.getMD5ofStr(paramBuf.toString());
        Map<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("ids", ids.toString());
        paramMap.put("operatorId", operatorId);
        paramMap.put("reason", reason);
        paramMap.put("sign", sign);
        String goUrl = getSysArgumentVale("distributionTicketsUrl");
        String strResult =  execute(paramMap, goUrl);
        if (StringUtils.isNotBlank(strResult)) {
            return new JSONObject(strResult);
        } else {
            return setResultInfo("-3", "系统异常");
        }
    }

    /**
     * 撤销提货券分佣接口
     */
    public static JSONObject unDistributionDeliveryTicket(List<String> ids, String operatorId, String reason) throws Exception {
        // Mirrors distributionDeliveryTicket with its own URL setting, using the same sign order
        // of ids, operator, reason and key.
        if (ids == null || ids.size() == 0) return setResultInfo("-1", "酒卡不存在");
        operatorId = StringUtils.isBlank(operatorId) ? "" : operatorId;
        reason = StringUtils.isBlank(reason) ? "" : reason;
        //得到key值
        String key = getSysArgumentVale("ticketSignKey");
        StringBuffer paramBuf = new StringBuffer();
        paramBuf.append(ids.toString()).append(operatorId).append(reason).append(key);
        MD5 md5 = new MD5();
        String sign = md5.getMD5ofStr(paramBuf.toString());
        Map<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("ids", ids.toString());
        paramMap.put("operatorId", operatorId);
        paramMap.put("reason", reason);
        paramMap.put("sign", sign);
        String goUrl = getSysArgumentVale("unDistributionTicketsUrl");
        String strResult =  execute(paramMap, goUrl);
        if (StringUtils.isNotBlank(strResult)) {
            return new JSONObject(strResult);
        } else {
            return setResultInfo("-3", "系统异常");
        }
    }

    /**
     * Sign order matches freezeDeliveryTicket, but the ids are sent under "ticketIds" and a blank
     * reply gives "-4".
     */
    public static JSONObject removeTicketStatus(List<String> ids, String operatorId, String reason) throws Exception {
        if (ids == null || ids.size() == 0) return setResultInfo("-1", "酒卡不存在");
        operatorId = StringUtils.isBlank(operatorId) ? "" : operatorId;
        reason = StringUtils.isBlank(reason) ? "" : reason;
        //得到key值
        String key = getSysArgumentVale("ticketSignKey");
        StringBuffer paramBuf = new StringBuffer();
        paramBuf.append(ids.toString()).append(operatorId).append(reason).append(key);
        MD5 md5 = new MD5();
        String sign = md5.getMD5ofStr(paramBuf.toString());
        Map<String, String> paramMap = new HashMap<String, String>();
        // The parameter name is "ticketIds" here although the sign is built in the same order as
        // the "ids" methods.
        paramMap.put("ticketIds", ids.toString());
        paramMap.put("operatorId", operatorId);
        paramMap.put("reason", reason);
        paramMap.put("sign", sign);
        String goUrl = getSysArgumentVale("removeTicketStatusUrl");
        String strResult =  execute(paramMap, goUrl);
        if (StringUtils.isNotBlank(strResult)) {
            return new JSONObject(strResult);
        } else {
            return setResultInfo("-4", "系统异常");
        }
    }

    /**
     * 换卡下处理接口
     */
    public static JSONObject replaceTicket(String cardNumber) throws Exception {
        // Returns "-1" for a blank card number; the number is signed with the key and sent under
        // "ticketNumber".
        if (StringUtils.isBlank(cardNumber)) {
            return setResultInfo("-1", "参数不能为空");
        }
        //得到key值
        String key = getSysArgumentVale("ticketSignKey");
        StringBuffer paramBuf = new StringBuffer();
        paramBuf.append(cardNumber).append(key);
        MD5 md5 = new MD5();
        String sign = md5.getMD5ofStr(paramBuf.toString());
        Map<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("ticketNumber", cardNumber);
        paramMap.put("sign", sign);
        String goUrl = getSysArgumentVale("replaceTicketUrl");
        String strResult =  execute(paramMap, goUrl);
        if (StringUtils.isNotBlank(strResult)) {
            JSONObject jResult = new JSONObject(strResult);
            // optBoolean treats a missing "state" as false, so such a reply becomes "-2" carrying
            // the reply's "msg".
            boolean state = jResult.optBoolean("state");
            if (!state) {
                return setResultInfo("-2", jResult.optString("msg"));
            } else {
                // On success, cardNo and cardId from the reply's "result" object are added to a
                // "0" status object.
                JSONObject jValue = jResult.optJSONObject("result");
                JSONObject jStatus = setResultInfo("0", "");
                jStatus.put("cardNo", jValue.optString("cardNo"));
                jStatus.put("cardId", jValue.optString("cardId"));
                return jStatus;
            }
        } else {
            // A blank reply maps to "-3".
            return setResultInfo("-3", "出错异常");
        }
    }

    /**
     * 改原卡号为新卡号
     */
    public static JSONObject cloneTicket(String oldCardNum, String newCardNum) throws Exception {
        // Both card numbers are required; a blank one returns "-1" before any remote call.
        if (StringUtils.isBlank(oldCardNum) || StringUtils.isBlank(newCardNum)) {
            return setResultInfo("-1", "参数不能为空");
        }
        //得到key值
        String key = getSysArgumentVale("ticketSignKey");
        StringBuffer paramBuf = new StringBuffer();
        // The sign takes the old number first, then the new one, whatever order the map entries
        // are added in.
        paramBuf.append(oldCardNum).append(newCardNum).append(key);
        MD5 md5 = new MD5();
        String sign = md5.getMD5ofStr(paramBuf.toString());
        Map<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("newTicketNum", newCardNum);
        paramMap.put("oldTicketNum", oldCardNum);
        paramMap.put("sign", sign);
        String goUrl = getSysArgumentVale("cloneTicketUrl");
        String strResult =  execute(paramMap, goUrl);
        if (StringUtils.isNotBlank(strResult)) {
            JSONObject jResult = new JSONObject(strResult);
            // The reply's message is passed on for a false or missing state; a true state gives
            // "0" with a fixed message.
            boolean state = jResult.optBoolean("state");
            if (!state) {
                return setResultInfo("-2", jResult.optString("msg"));
            } else {
                return setResultInfo("0", "修改成功");
            }

        } else {
            return setResultInfo("-3", "出错异常");
        }
    }
}
