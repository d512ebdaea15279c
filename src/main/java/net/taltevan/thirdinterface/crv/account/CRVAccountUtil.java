/*
 * Moves points on a user's bound offline member card and reads its point balance by calling an ESB
 * service over SOAP. updateCRVMemberCard routes to an order-based or an order-less points change,
 * and getMemberCardBalance goes through getMemberCardInfo. Each public path reads the user's
 * wjCardInfo (shop, card number, member id) and takes shop, rate and channel from CRVHelper. A
 * private method then builds a JSON payload and wraps it in request XML with a fresh serial
 * number. It posts the request, checks the reply in layers and writes the outcome through
 * addToLog. Results travel as JSONObjects with a string code ("0" on success) and a msg.
 */
package net.taltevan.thirdinterface.crv.account;

import java.util.HashMap;
import java.util.Map;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.appmarket.Is1AppMarketEngine;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.thirdinterface.crc.ESBTranslateTableUtil;
import net.taltevan.thirdinterface.crc.ESBUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * Has no fields; every method is static and all data passes through arguments and returned
 * JSONObjects, so the methods need no call order.
 */
public class CRVAccountUtil {

    /**
     * 调用接口修改会员积分
     *
     * @param userId       用户id
     * @param upMemberId   上级会员编号
     * @param cardNo       会员卡号
     * @param direction    积分增减标志(-1=扣减   1=增加)
     * @param integral     积分交易积分数
     * @param orderNo      交易单号（前端的订单id）
     * @param orderAmount  消费总金额
     * @param deductAmt    扣款金额
     * @param shopId       店铺编号
     * @param occurShopId  发生渠道
     * @param channel      渠道
     * @return  retJson["code"] = "调用结果"
     *          retJson["msg"] = "调用错误详细说明"
     * @throws Exception
     */
    private static JSONObject crvPointsDeduction(String userId, String upMemberId, String cardNo, String direction,
                                                 String integral, String orderNo, String orderAmount, String deductAmt,
                                                 String shopId, String occurShopId, String channel) throws Exception {
        // Codes returned here are -1 for a missing argument, -2 for an empty SOAP reply, -3 for an
        // unreadable RESPONSE, -4 when RETURN_CODE is not S000A000, -5 when the business flag is
        // not "0", and -6 for an exception; "0" means the change was accepted.
        JSONObject jResult = new JSONObject();
        // shopId, occurShopId and channel are not checked because they get defaults just below; a
        // blank direction, which getDirection returns for zero points, stops the call here with
        // -1.
        if (StringUtils.isBlank(userId) || StringUtils.isBlank(upMemberId) || StringUtils.isBlank(cardNo)
                || StringUtils.isBlank(direction) || StringUtils.isBlank(integral)
                || StringUtils.isBlank(orderNo) || StringUtils.isBlank(orderAmount)
                || StringUtils.isBlank(deductAmt)) {
            jResult.put("code", "-1");
            jResult.put("msg", "参数不能为空");
            return jResult;
        }
        // Blank values are turned into empty strings because org.json's put drops a key whose
        // value is null, so the payload always carries these keys.
        if (StringUtils.isBlank(shopId)) {
            shopId = "";
        }
        if (StringUtils.isBlank(occurShopId)) {
            occurShopId = "";
        }
        // A blank channel, which CRVHelper.getChannel returns when the stored setting lacks a
        // channel key, falls back to "3".
        if (StringUtils.isBlank(channel)) {
            channel = "3"; //默认传入渠道3
        }
        JSONObject jParam = new JSONObject();
        jParam.put("thirdid", userId);
        jParam.put("memberid", upMemberId);
        jParam.put("cardNo", cardNo);
        jParam.put("directflag", direction);
        jParam.put("points", integral);
        // sheetid receives the order alias code chosen by pointsDeduction, salevalue the order's
        // real total price, and payvalue the amount derived from points and exchange rate.
        jParam.put("sheetid", orderNo);
        jParam.put("salevalue", orderAmount);
        jParam.put("payvalue", deductAmt);
        jParam.put("shopId", shopId);
        jParam.put("saleshopid", occurShopId);
        jParam.put("channel", channel);
        //参数名必须Lower Case启动，进行一个转换
        JSONObject requestData = ESBTranslateTableUtil.translateToLowerCaseJSON(jParam);
        //接口，方法的编号，必须
        String esb_service_id = "2E060000000010";
        //流水号，必须
        String sn = ESBUtil.getSerialNumber();
        //基于requestdata和其他参数，拼接成xml字符串
        String mac = "";
        // Only the remote exchange sits inside the try; a failure while building the payload or
        // the serial number above propagates to the caller instead of becoming -6.
        try {
            String xmlData = ESBUtil.getRequestXml(sn, mac, esb_service_id, requestData.toString());
            JSONObject jResultEOMS = ESBUtil.soapPostToESB(xmlData);
            if (jResultEOMS == null) {
                jResult.put("code", "-2");
                jResult.put("msg", "esb返回报文为空");
                // Empty and malformed replies are logged with a fixed message because there is no
                // response body to record.
                addToLog(userId, esb_service_id, sn, "esb返回报文为空");
                return jResult;
            }
            JSONObject jEsbResponse = ESBUtil.getEsbResponse(jResultEOMS);
            if (jEsbResponse == null) {
                jResult.put("code", "-3");
                jResult.put("msg", "RESPONSE数据返回格式异常");
                addToLog(userId, esb_service_id, sn, "RESPONSE数据返回格式异常");
                return jResult;
            }
            // Every parsed reply is logged here before its codes are checked, so the -4 and -5
            // exits below need no log call of their own.
            String logContent = "接口调用返回数据为：" + jEsbResponse;
            addToLog(userId, esb_service_id, sn, logContent);
            String returnCode = jEsbResponse.optString("RETURN_CODE");
            // Any RETURN_CODE other than S000A000 yields -4 with the ESB description; a missing
            // RETURN_CODE reads as an empty string and takes the same path.
            if (!StringUtils.equals("S000A000", returnCode)) {
                jResult.put("code", "-4");
                jResult.put("msg", jEsbResponse.optString("RETURN_DESC"));
                return jResult;
            }
            String returnData = jEsbResponse.optString("RETURN_DATA");
            // RETURN_DATA is itself a JSON string; if it is missing, optString gives an empty
            // string, the constructor throws, and the catch returns -6.
            JSONObject jReturnData = new JSONObject(returnData);
            String statusFlag = jReturnData.optString("flag");
            // The flag inside RETURN_DATA is the service's own success marker; on failure the
            // message comes from the outer RETURN_DESC, not from RETURN_DATA.
            if (!StringUtils.equals(statusFlag, "0")) {
                jResult.put("code", "-5");
                jResult.put("msg", jEsbResponse.optString("RETURN_DESC"));
                return jResult;
            }
            jResult.put("code", "0");
            jResult.put("msg", "");
        } catch (Exception e) {
            e.printStackTrace();

            // Exceptions from the remote exchange are converted to -6 and logged with their
            // message instead of being rethrown.
            jResult.put("code", "-6");
            jResult.put("msg", "调用接口异常");
            addToLog(userId, esb_service_id, sn, "调用接口异常,原因为:" + e.getMessage());
        }
        return jResult;
    }

    /**
     * 根据订单使用会员积分
     * 1使用会员积分
     *
     * @param userId   用户id
     * @param orderId  订单id
     * @param integral 积分交易积分数(正数增加，负数扣减)
     *                 <p>
     *                 return
     *                 retJson["code"] = "调用结果"
     *                 retJson["msg"] = "调用错误详细说明"
     *                 retJson["realAmount"] = "实际操作金额"
     * @throws Exception
     */
    public static JSONObject pointsDeduction(String userId, String orderId, long integral) throws Exception {
        //1、获取会员信息
        JSONObject jResult = new JSONObject();
        // Codes returned here are -1 for no user, -2 for an incomplete card binding, -3 when the
        // order is not found by id or by alias, and -4 for any failure inside crvPointsDeduction,
        // whose msg is passed on; only "0" carries realAmount.
        JSONObject jUser = IsoneModulesEngine.userService.getUser(userId);
        if (jUser == null) {
            jResult.put("code", "-1");
            jResult.put("msg", "会员不存在");
            return jResult;
        }
        JSONObject jCardInfo = jUser.optJSONObject("wjCardInfo");
        if (jCardInfo == null) {
            jResult.put("code", "-2");
            jResult.put("msg", "会员还未绑定线下会员卡");
            return jResult;
        }
        String shopId = jCardInfo.optString("wjShopId");
        String cardNo = jCardInfo.optString("wjCardNo");
        String upMemberId = jCardInfo.optString("wjMemberId");
        // All three card fields are required here, while crvPointsDeduction itself insists only on
        // the card number and member id.
        if (StringUtils.isBlank(shopId) || StringUtils.isBlank(cardNo) || StringUtils.isBlank(upMemberId)) {
            jResult.put("code", "-2");
            jResult.put("msg", "会员还未绑定线下会员卡");
            return jResult;
        }
        // The sign is read before integral is made positive below: -200 gives "-1", 200 gives "1",
        // and 0 gives "", which crvPointsDeduction rejects, so the caller gets -4.
        String direction = getDirection(integral);
        //2、获取订单信息
        JSONObject jOrder = IsoneOrderEngine.orderService.getOrder(orderId);
        // orderId may hold either an order id or an order alias code, so a second lookup by alias
        // is tried when the first finds nothing.
        if (jOrder == null) {
            //也可能传入的是订单别名
            jOrder = IsoneOrderEngine.orderService.getOrderByAliasCode(orderId);
        }
        if (jOrder == null) {
            jResult.put("code", "-3");
            jResult.put("msg", "订单对象不存在");
            return jResult;
        }
        // The alias code of the found order is sent as the sheet id, so a lookup by id and a
        // lookup by alias send the same number.
        String orderNo = OrderUtil.getOrderAliasCode(jOrder);
        JSONObject jPriceInfo = OrderUtil.getPriceInfo(jOrder);
        // If the price info has no fFotalOrderRealPrice value, optString yields an empty string
        // and crvPointsDeduction refuses the call with -1.
        String fTotalOrderRealPrice = jPriceInfo.optString("fTotalOrderRealPrice");
        //3、获取公用参数，发生渠道,交易汇率，渠道
        String occurShopId = CRVHelper.getShopId();
        String exchangeRate = CRVHelper.getExchangeRate();
        String channel = CRVHelper.getChannel();
        // The remote call takes a non-negative points value plus a separate direction flag, so
        // -200 and 200 send the same points string and differ only in directflag.
        integral = (integral > 0) ? integral : -integral;
        String integralStr = PriceUtil.getMoneyValue(integral);
        // deductAmt is derived from the points string and the exchange rate by
        // PriceUtil.mulString2; the rate is 0.01 when no system argument is set.
        String deductAmt = PriceUtil.mulString2(integralStr, exchangeRate);
        //4、调用接口操作
        JSONObject jStatus = crvPointsDeduction(userId, upMemberId, cardNo, direction, integralStr, orderNo,
                fTotalOrderRealPrice, deductAmt, shopId, occurShopId, channel);
        // The inner code is folded into -4, so only the passed-on msg tells the inner causes
        // apart.
        if (!StringUtils.equals("0", jStatus.optString("code"))) {
            jResult.put("code", "-4");
            jResult.put("msg", jStatus.optString("msg"));
            return jResult;
        }
        jResult.put("code", "0");
        jResult.put("msg", "");
        // realAmount is computed locally from deductAmt through PriceUtil.multiply100; it is not a
        // value read back from the ESB.
        jResult.put("realAmount", PriceUtil.multiply100(deductAmt));
        return jResult;
    }

    /**
     * 调用接口修改会员积分
     *
     * @param userId      用户id
     * @param upMemberId  上级会员编号
     * @param cardNo      会员卡号
     * @param direction   积分增减标志(-1=扣减   1=增加)
     * @param integral    积分交易积分数
     * @param deductAmt   扣款金额
     * @param shopId      店铺编号
     * @param occurShopId 发生渠道
     * @param channel     渠道
     * @return retJson["code"] = "调用结果"
     * retJson["msg"] = "调用错误详细说明"
     * @throws Exception
     */
    private static JSONObject crvPointsTrading(String userId, String upMemberId, String cardNo,
                                               String direction, String integral, String deductAmt, String shopId,
                                               String occurShopId, String channel) throws Exception {
        JSONObject jResult = new JSONObject();
        // Same mandatory fields as the order-based call, minus the order number and amount. Here
        // upMemberId is optional, since a bound card may have no member id.
        if (StringUtils.isBlank(userId) || StringUtils.isBlank(cardNo)
                || StringUtils.isBlank(direction) || StringUtils.isBlank(integral) || StringUtils.isBlank(deductAmt)) {
            jResult.put("code", "-1");
            jResult.put("msg", "参数不能为空");
            return jResult;
        }
        if (StringUtils.isBlank(shopId)) {
            shopId = "";
        }
        if (StringUtils.isBlank(occurShopId)) {
            occurShopId = "";
        }
        if (StringUtils.isBlank(channel)) {
            channel = "3";   //默认传入渠道3
        }

        //当前时间
        long currTime = System.currentTimeMillis();
        // Both the date and the time are formatted from one timestamp, so sdate and stime always
        // describe the same instant, even around midnight.
        String yyyyMMdd = DateUtil.getShortDate(currTime);
        String hhMMss = DateUtil.getStringDate(currTime, "HHmmss");
        JSONObject jParam = new JSONObject();
        jParam.put("thirdid", userId);
        jParam.put("memberid", upMemberId);
        jParam.put("cardNo", cardNo);
        jParam.put("directflag", direction);
        jParam.put("points", integral);
        // This service takes the amount as paymoney and has no sheetid or salevalue, because there
        // is no order behind the change.
        jParam.put("paymoney", deductAmt);
        jParam.put("shopId", shopId);
        jParam.put("saleshopid", occurShopId);
        jParam.put("channel", channel);
        jParam.put("sdate", yyyyMMdd); //当前交易日期
        jParam.put("stime", hhMMss); //当前交易时间
        //参数名必须Lower Case启动，进行一个转换
        JSONObject requestData = ESBTranslateTableUtil.translateToLowerCaseJSON(jParam);
        //接口，方法的编号，必须
        String esb_service_id = "2E060000000009";
        //流水号，必须
        String sn = ESBUtil.getSerialNumber();
        //基于requestdata和其他参数，拼接成xml字符串
        String mac = "";
        // Reply handling and codes -2 to -6 match crvPointsDeduction, with log entries tagged by
        // this service id and serial number.
        try {
            String xmlData = ESBUtil.getRequestXml(sn, mac, esb_service_id, requestData.toString());
            JSONObject jResultEOMS = ESBUtil.soapPostToESB(xmlData);
            if (jResultEOMS == null) {
                jResult.put("code", "-2");
                jResult.put("msg", "esb返回报文为空");
                addToLog(userId, esb_service_id, sn, "esb返回报文为空");
                return jResult;
            }
            JSONObject jEsbResponse = ESBUtil.getEsbResponse(jResultEOMS);
            if (jEsbResponse == null) {
                jResult.put("code", "-3");
                jResult.put("msg", "RESPONSE数据返回格式异常");
                addToLog(userId, esb_service_id, sn, "RESPONSE数据返回格式异常");
                return jResult;
            }
            String logContent = "接口调用返回数据为：" + jEsbResponse;
            addToLog(userId, esb_service_id, sn, logContent);
            String returnCode = jEsbResponse.optString("RETURN_CODE");
            if (!StringUtils.equals("S000A000", returnCode)) {
                jResult.put("code", "-4");
                jResult.put("msg", jEsbResponse.optString("RETURN_DESC"));
                return jResult;
            }
            String returnData = jEsbResponse.optString("RETURN_DATA");
            JSONObject jReturnData = new JSONObject(returnData);
            String statusFlag = jReturnData.optString("flag");
            if (!StringUtils.equals(statusFlag, "0")) {
                jResult.put("code", "-5");
                jResult.put("msg", jEsbResponse.optString("RETURN_DESC"));
                return jResult;
            }
            jResult.put("code", "0");
            jResult.put("msg", "");
        } catch (Exception e) {
            e.printStackTrace();

            jResult.put("code", "-6");
            jResult.put("msg", "调用接口异常");
            addToLog(userId, esb_service_id, sn, "调用接口异常,原因为:" + e.getMessage());
        }
        return jResult;
    }

    /**
     * 使用会员积分
     * <p>
     * 2使用会员积分
     *
     * @param userId   用户id
     * @param integral 积分交易积分数(正数增加，负数扣减)
     * @return msg：
     * retJson["code"] = "调用结果"
     * retJson["msg"] = "调用错误详细说明"
     * retJson["realAmount"] = "实际操作金额"
     * @throws Exception
     */
    public static JSONObject pointsTrading(String userId, long integral) throws Exception {
        //1、获取会员信息
        JSONObject jResult = new JSONObject();
        // Follows the same flow as pointsDeduction but skips the order step; codes are -1 for no
        // user, -2 for a missing shop or card, and -4 for any remote failure.
        JSONObject jUser = IsoneModulesEngine.userService.getUser(userId);
        if (jUser == null) {
            jResult.put("code", "-1");
            jResult.put("msg", "会员不存在");
            return jResult;
        }
        JSONObject jCardInfo = jUser.optJSONObject("wjCardInfo");
        if (jCardInfo == null) {
            jResult.put("code", "-2");
            jResult.put("msg", "会员还未绑定线下会员卡");
            return jResult;
        }
        String shopId = jCardInfo.optString("wjShopId");
        String cardNo = jCardInfo.optString("wjCardNo");
        String upMemberId = jCardInfo.optString("wjMemberId");
        if (StringUtils.isBlank(shopId) || StringUtils.isBlank(cardNo)) {  //upMemberId可能为空
            jResult.put("code", "-2");
            jResult.put("msg", "会员还未绑定线下会员卡");
            return jResult;
        }
        String direction = getDirection(integral);
        //2、获取公用参数，发生渠道,交易汇率，渠道
        String occurShopId = CRVHelper.getShopId();
        String exchangeRate = CRVHelper.getExchangeRate();
        String channel = CRVHelper.getChannel();
        // As in pointsDeduction, the direction is taken before the magnitude; zero points gives a
        // blank direction, so crvPointsTrading returns -1 and this method returns -4 carrying that
        // message.
        integral = (integral > 0) ? integral : -integral;
        String integralStr = PriceUtil.getMoneyValue(integral);
        String deductAmt = PriceUtil.mulString2(integralStr, exchangeRate);
        //3、调用接口操作
        JSONObject jStatus = crvPointsTrading(userId, upMemberId, cardNo, direction, integralStr, deductAmt, shopId,
                occurShopId, channel);
        if (!StringUtils.equals("0", jStatus.optString("code"))) {
            jResult.put("code", "-4");
            jResult.put("msg", jStatus.optString("msg"));
            return jResult;
        }
        jResult.put("code", "0");
        jResult.put("msg", "");
        jResult.put("realAmount", PriceUtil.multiply100(deductAmt));
        return jResult;
    }

    /**
     * 调用接口查询会员卡
     *
     * @param userId:用户id
     * @param upMemberId:上级会员编号
     * @param cardNo:会员卡号
     * @param shopId：店铺编号
     * @param channel:渠道
     * @return retJson["code"] = "调用结果"
     * retJson["msg"] = "调用错误详细说明"
     * retJson["userInfo"] = "会员信息"
     * @throws Exception
     */
    private static JSONObject getMemberCardInfo(String userId, String upMemberId, String cardNo,
                                                String shopId, String channel) throws Exception {
        // Codes returned here are -1 to -4 as in the points calls and -5 for an exception. On "0",
        // userInfo holds the parsed RETURN_DATA, and no flag inside it is checked.
        JSONObject jResult = new JSONObject();
        // The member id is required here, so a caller that skips its own member-id check still
        // ends with -1 when that id is blank.
        if (StringUtils.isBlank(userId) || StringUtils.isBlank(cardNo) || StringUtils.isBlank(shopId)
                || StringUtils.isBlank(upMemberId)) {
            jResult.put("code", "-1");
            jResult.put("msg", "参数不能为空");
            return jResult;
        }
        if (StringUtils.isBlank(channel)) {
            channel = "3";   //默认传入渠道3
        }
        JSONObject jParam = new JSONObject();
        jParam.put("thirdid", userId);
        jParam.put("cardNo", cardNo);
        jParam.put("memberid", upMemberId);
        jParam.put("shopid", shopId);
        jParam.put("channel", channel);
        //参数名必须Lower Case启动，进行一个转换
        JSONObject requestData = ESBTranslateTableUtil.translateToLowerCaseJSON(jParam);
        //接口，方法的编号，必须
        String esb_service_id = "2E060000000001";
        //流水号，必须
        String sn = ESBUtil.getSerialNumber();
        //基于requestdata和其他参数，拼接成xml字符串
        String mac = "";
        try {
            String xmlData = ESBUtil.getRequestXml(sn, mac, esb_service_id, requestData.toString());
            JSONObject jResultEOMS = ESBUtil.soapPostToESB(xmlData);
            if (jResultEOMS == null) {
                jResult.put("code", "-2");
                jResult.put("msg", "esb返回报文为空");
                addToLog(userId, esb_service_id, sn, "esb返回报文为空");
                return jResult;
            }
            JSONObject jEsbResponse = ESBUtil.getEsbResponse(jResultEOMS);
            if (jEsbResponse == null) {
                jResult.put("code", "-3");
                jResult.put("msg", "RESPONSE数据返回格式异常");
                addToLog(userId, esb_service_id, sn, "RESPONSE数据返回格式异常");
                return jResult;
            }
            String logContent = "接口调用返回数据为：" + jEsbResponse;
            addToLog(userId, esb_service_id, sn, logContent);
            String returnCode = jEsbResponse.optString("RETURN_CODE");
            if (!StringUtils.equals("S000A000", returnCode)) {
                jResult.put("code", "-4");
                jResult.put("msg", jEsbResponse.optString("RETURN_DESC"));
                return jResult;
            }
            String returnData = jEsbResponse.optString("RETURN_DATA");
            // If RETURN_DATA is missing or not JSON, the constructor throws and the catch returns
            // -5.
            JSONObject jReturnData = new JSONObject(returnData);
            jResult.put("code", "0");
            jResult.put("userInfo", jReturnData);
            jResult.put("msg", "");
        } catch (Exception e) {
            e.printStackTrace();
            jResult.put("code", "-5");
            jResult.put("msg", "调用接口异常");
            addToLog(userId, esb_service_id, sn, "调用接口异常,原因为:" + e.getMessage());
        }
        return jResult;
    }

    /**
     * 获取会员余额，返回保留2位小数
     *
     * @param userId isone的会员编号
     **/
    public static long getMemberCardBalance(String userId) {
        // Every failure returns 0, the same value as a card with no points: an unknown user, a
        // missing card or shop, a blank member id rejected by getMemberCardInfo, a remote error,
        // or an exception.
        long balance = 0;
        try {
            JSONObject jUser = IsoneModulesEngine.userService.getUser(userId);
            if (jUser == null) {
                return balance;
            }
            JSONObject jCardInfo = jUser.optJSONObject("wjCardInfo");
            if (jCardInfo == null) {
                return balance;
            }
            String shopId = jCardInfo.optString("wjShopId");
            String cardNo = jCardInfo.optString("wjCardNo");
            String upMemberId = jCardInfo.optString("wjMemberId");
            if (StringUtils.isBlank(shopId) || StringUtils.isBlank(cardNo)) {
                return balance;
            }
            String channel = CRVHelper.getChannel();
            JSONObject jResult = getMemberCardInfo(userId, upMemberId, cardNo, shopId, channel);
            if (!StringUtils.equals("0", jResult.optString("code"))) {
                return balance;
            }
            JSONObject jUserInfo = jResult.optJSONObject("userInfo");
            // The points value is read as a string and scaled by PriceUtil.multiply100 into the
            // long that is returned.
            String point = jUserInfo.optString("points");
            balance = PriceUtil.multiply100(point);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return balance;
    }

    /**
     * 修改会员卡积分余额
     *
     * @param userId    会员编号
     * @param amount    记录的赠积分或者消费积分，[系统赠送积分]传入的正数，[消费扣除积分]传入负数
     * @param orderId   业务对象编号，[系统赠送积分],orderId传null或""
     *                  <p>
     *                  return :
     *                  retJson["status"] = "操作结果 true 或 false"
     *                  retJson["msg"] = "错误描述信息"
     *                  retJson["realAmount"] = "真实更改积分数"
     * @throws Exception
     */
    public static JSONObject updateCRVMemberCard(String userId, long amount, String orderId) throws Exception {
        // The order lookup here only chooses the route. A non-blank orderId that resolves by id or
        // by alias goes to pointsDeduction, which looks the order up again. A blank or unknown
        // orderId goes to pointsTrading, which uses no order.
        JSONObject jResult = null;
        if (StringUtils.isNotBlank(orderId)) {
            JSONObject jOrder = IsoneOrderEngine.orderService.getOrder(orderId);
            if (jOrder == null) {
                jOrder = IsoneOrderEngine.orderService.getOrderByAliasCode(orderId);
            }
            if (jOrder != null) {
                jResult = pointsDeduction(userId, orderId, amount);
            } else {
                jResult = pointsTrading(userId, amount);
            }
        } else {
            jResult = pointsTrading(userId, amount);
        }
        // The inner code and msg are mapped to a boolean status; realAmount is copied only on
        // success, so it is absent when status is false.
        JSONObject jStatus = new JSONObject();
        if (StringUtils.equals("0", jResult.optString("code"))) {
            jStatus.put("status", true);
            jStatus.put("realAmount", jResult.optLong("realAmount"));
            jStatus.put("msg", "操作成功");
        } else {
            jStatus.put("status", false);
            jStatus.put("msg", jResult.optString("msg"));
        }
        return jStatus;
    }

    /**
     * 根据增加积分还是扣减积分,获取合理值
     *
     * @param integral 积分
     * @return
     */
    private static String getDirection(long integral) {
        // Zero gives an empty string, which both remote calls treat as a missing argument.
        String direction = "";
        if (integral < 0) {
            //扣减
            direction = "-1";
        } else if (integral > 0) {
            //增加
            direction = "1";
        }
        return direction;
    }

    /**
     * 日志记录接口调用结果
     *
     * @param objId
     * @param serviceId
     * @param serialNumber
     * @param logContent
     * @return
     */
    private static boolean addToLog(String objId, String serviceId, String serialNumber, String logContent) {
        // The entry goes as a JSON string in logBean to the internal page addToLogProcess.jsx of
        // app esb_memberCard, and the page reports its result in output.isOk.
        boolean boo = false;
        try {
            JSONObject jParam = new JSONObject();
            jParam.put("objId", objId);
            jParam.put("serviceId", serviceId);
            jParam.put("serialNumber", serialNumber);
            jParam.put("logContent", logContent);
            Map params = new HashMap();
            Map output = new HashMap();
            params.put("logBean", jParam.toString());
            params.put("appId", "esb_memberCard");
            Is1AppMarketEngine.pageExecutor.execInternalPage("esb_memberCard", "jspInterface/addToLogProcess.jsx",
                    "jspInterface/addToLogProcess.jsx", params, output);
            // If the page leaves isOk unset, unboxing null throws and the catch returns false; no
            // caller in this class reads the result.
            boo = (Boolean) output.get("isOk");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return boo;
    }
}
