/*
 * Builds, sends and checks bank card messages for a shortcut card payment channel: requesting an
 * SMS verify code, paying, refunding, querying a transaction, and terminal sign-in and sign-out.
 * Each operation fills a map keyed by field number, packs it with a freshly configured
 * IsoMsgFactory, converts it with EncodeUtil.bcd, and sends it over a new TCP connection in
 * sendToBank. It then unpacks the reply, checks its MAC, and treats response field 39 equal to
 * "00" as success. The verify-code call stores a serial number and invoice per card through
 * CommonRelationUtil, which the pay call reads back, and pay stores its invoice per order for the
 * refund call, so these three depend on running in that order. Failed pay and refund replies queue
 * a follow-up task whose parameters use the same keys transQuery reads.
 */
package net.taltevan.isone.modules.payment.applyimpl.encrypt.bankcommShortcutUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import net.taltevan.isone.commons.DESEncryptUtil;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.common.CommonRelationUtil;
import net.taltevan.isone.modules.payment.PaymentLogUtil;
import net.taltevan.isone.modules.payment.applyimpl.BankcommShortcutPay;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.bankcommShortcutUtil.model.IsoMsgFactory;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.bankcommShortcutUtil.util.CreditCardHelper;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.bankcommShortcutUtil.util.EncodeUtil;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.bankcommShortcutUtil.util.ParseUtil;
import net.taltevan.isone.modules.payment.tradequerytask.BankcommShortcutPayQueryTask;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * 与银行签到签退交易 支付交易 获取校验码（短信验证码） 等
 */
public class CreditCardService {

    /**
     * Charset shared by every method: it is handed to each IsoMsgFactory, used to count the byte
     * length of names placed in field 61, and used to turn reply text into bytes before unpacking.
     * It is public and not final, so changing it changes all of these at once.
     */
    public static String character = "gb2312";

    /**
     * 获取校验码
     */
    public static JSONObject getMobileVerifyCode(JSONObject jParam) throws Exception {
        // Stays null until the decrypted pay record parses, so the finally block can tell whether
        // to write the log against the payment record or to the general system log.
        JSONObject jRealPayRec = null;
        JSONObject jResult = new JSONObject();
        // Collects every step of this request and is written out once in the finally block,
        // including on each early return below.
        StringBuffer bufferLogs = new StringBuffer("【^-^】获取验证码请求开始\n");
        try {
            String cardName = jParam.optString("cardName");
            String cardNo = jParam.optString("cardNo");
            String selMonth = jParam.optString("selMonth");
            String selYear = jParam.optString("selYear");

            String signData = jParam.optString("signData");
            String iv = jParam.optString("iv");
            // Both encrypted inputs are decrypted with this same key and the same iv from the
            // request: signData yields the bank connection settings and payData yields the payment
            // record.
            String desKey = "DES_KEY_PLACEHOLDER";
            String sysArgs = DESEncryptUtil.decSign(desKey, iv, signData);
            String payData = jParam.optString("payData");
            String realPayRec = DESEncryptUtil.decSign(desKey, iv, payData);

            // sysArgs must be JSON text; a parse failure here jumps to the catch block while
            // jRealPayRec is still null, so the log goes to the system log.
            JSONObject jSysArgs = new JSONObject(sysArgs);
            String bankIp = jSysArgs.optString("bankIp");
            String bankPort = jSysArgs.optString("bankPort");
            String merID = jSysArgs.optString("merID");
            String merName = jSysArgs.optString("merName");
            String operatorNo = jSysArgs.optString("operatorNo");
            String operatorPwd = jSysArgs.optString("operatorPwd");
            String macKey = jSysArgs.optString("macKey");
            String macVector = jSysArgs.optString("macVector");
            // optString with a default returns the given terminal number only when the key is
            // absent; the other settings fall back to an empty string.
            String terminalNum = jSysArgs.optString("terminalNum", "88881153");
            jRealPayRec = new JSONObject(realPayRec);

            long currTime = System.currentTimeMillis();
            String dateTimeStr = DateUtil.getStringDate(currTime, "yyyyMMddHHmmss");
            // randomNumeric keeps leading zeros, so the trace is always six characters, such as
            // "004217", and it also forms the tail of the invoice number.
            String traceNo = RandomStringUtils.randomNumeric(6);
            // Expiry is the year text followed by the month text exactly as posted, with no
            // padding or checks; year "26" and month "09" give "2609".
            String validDate = selYear + selMonth;
            // Field 60 carries operator number and password joined with no separator; maskForLog
            // hides it in the logs.
            String operator = operatorNo + operatorPwd;
            //构造61域
            String cardNameLength = String.valueOf(cardName.getBytes(character).length);
            // Lengths are counted in bytes of the shared charset, not in characters: a name of two
            // Chinese characters, 2 bytes each in gb2312, gives "4", which leftPad turns into
            // "04".
            String merNameLength = String.valueOf(merName.getBytes(character).length);
            StringBuffer addDataBuf = new StringBuffer();
            // Field 61 here is "00", type "W", tag "N" with a two-digit byte length and the
            // cardholder name, then tag "M" with a two-digit byte length and the merchant name;
            // with lengths 4 and 10 it reads 00WN04<name>M10<merchant>, no separators.
            addDataBuf.append("00")
                    .append("W")//信息类型
                    .append("N")//客户称谓
                    .append(StringUtils.leftPad(cardNameLength, 2, "0"))//客户称谓长度
                    .append(cardName)//客户称谓

                    .append("M")//商户称谓
                    .append(StringUtils.leftPad(merNameLength, 2, "0"))//商户称谓长度
                    .append(merName);//商户称谓


            // The batch prefix ParseUtil derives from the timestamp followed by the six-digit
            // trace; on success it is saved with the serial number so the pay call can send it
            // back as the original batch and trace.
            String invoiceNo = ParseUtil.getBatchBill(dateTimeStr) + traceNo;
            // The amount is the record's text value as stored, placed into field 4 without
            // conversion.
            String payAmount = jRealPayRec.optString("needPayMoneyAmount");

            Map<String, String> requestMap = new HashMap<String, String>();
            requestMap.put("0", "0200");//消息类型
            requestMap.put("2", cardNo);//主账号
            requestMap.put("3", "999100");//处理码
            requestMap.put("4", payAmount);//交易金额
            requestMap.put("11", traceNo);//POS流水号
            // Fields 12 and 13 slice the same yyyyMMddHHmmss string: from index 8 gives HHmmss and
            // indexes 4 to 8 give MMdd, so both describe one instant.
            requestMap.put("12", StringUtils.substring(dateTimeStr, 8));//受卡方所在地时间
            requestMap.put("13", StringUtils.substring(dateTimeStr, 4, 8));//受卡方所在地日期
            requestMap.put("14", validDate);//卡有效期
            requestMap.put("22", "012");//POS输入方式
            requestMap.put("25", "00");//POS条件代码
            requestMap.put("41", terminalNum);//受卡方终端代码
            requestMap.put("42", merID);//受卡方代码
            requestMap.put("49", "156");//交易货币代码
            requestMap.put("60", operator);//自定义域
            requestMap.put("61", addDataBuf.toString());//自定义域
            requestMap.put("62", invoiceNo);//自定义域

            // Only the logged copy has field 60 masked; the map that gets packed is left
            // unchanged.
            bufferLogs.append("【^-^】请求参数为:" + maskForLog(requestMap).toString() + "\n");

            // A new factory per call holds this request's charset, MAC key and optional vector;
            // the same instance later unpacks and verifies the reply, so both directions use the
            // same key settings.
            IsoMsgFactory msgFactory = new IsoMsgFactory();
            msgFactory.setCharacter(character);
            msgFactory.setMacKey(macKey);
            // optString gives an empty string for a missing vector, so the vector is set only when
            // the settings supply a non-blank one; otherwise the factory is left as constructed.
            if (StringUtils.isNotBlank(macVector)) {
                msgFactory.setMacVector(macVector);
            }
            // packetContent is text; EncodeUtil.bcd turns it into the bytes written to the socket,
            // and the logged length is the character count of that text.
            String packetContent = msgFactory.pack(requestMap);
            bufferLogs.append("【^-^】请求报文长度为:" + packetContent.length() + "\n");

            //调用公共模块与银行通信
            String responseMessage = sendToBank(bankIp, bankPort, EncodeUtil.bcd(packetContent));
            // sendToBank returns the reply bytes as hex text, so this logs the raw reply in hex
            // before any parsing.
            bufferLogs.append("【^-^】返回的报文为" + responseMessage + "\n");

            // A blank reply ends the call with a retry message, and nothing is stored for the
            // card.
            if (StringUtils.isBlank(responseMessage)) {
                jResult.put("state", "err");
                jResult.put("msg", "获取校验码失败,请重试");
                return jResult;
            }

            //解析返回数据
            byte[] responseMessageBytes = responseMessage.getBytes(character);
            // unpack receives the charset bytes of the hex text from sendToBank, and the parsed
            // fields are logged before the MAC is checked.
            Map<String, String> responseDataMap = msgFactory.unpack(responseMessageBytes);
            bufferLogs.append("【^-^】解析的报文为" + responseDataMap.toString() + "\n");
            //验证返回报文
            boolean verifyOk = msgFactory.verifyMacValue(responseMessageBytes);
            // A MAC mismatch returns an error even if field 39 reports success, so no serial
            // number is saved from an unverified reply.
            if (!verifyOk) {
                String error = "返回报文校验不通过";
                bufferLogs.append("【^-^】" + error);
                jResult.put("state", "err");
                jResult.put("msg", error);
                return jResult;
            }
            // Field 39 holds the response code; only the exact text "00" counts as success, and a
            // field missing from the map gives null, which also fails.
            String state = responseDataMap.get("39");
            if (!StringUtils.equals("00", state)) {
                //获取失败
                bufferLogs.append("【^-^】获取校验码错误:" + state + "\n");
                jResult.put("state", "err");
                jResult.put("msg", "获取校验码错误[" + state + "],请重试");
                return jResult;
            } else {
                // A reply with no field 61 makes the length call below throw, which the catch
                // block reports as an exception.
                String field61 = responseDataMap.get("61");
                // The serial number is the last two characters of reply field 61; with a field 61
                // ending in "37" and invoice X the stored text is "37|X".
                String serialNO = StringUtils.substring(field61, field61.length() - 2);
                String relateData = serialNO + "|" + invoiceNo;
                // Stored under the card number, so a newer code request for the same card replaces
                // the older serial and invoice; goToPay reads the entry back by the same card
                // number.
                CommonRelationUtil.saveObjIdRelation("creditCardSerialNOPrefix", cardNo, relateData);
            }

            //返回结果
            jResult.put("state", "ok");
            // Reached only after a verified "00" reply and a saved relation.
            jResult.put("msg", "获取成功");
            bufferLogs.append("【^-^】获取成功\n");
        } catch (Exception e) {
            // Decryption and JSON errors, network errors from sendToBank and malformed replies all
            // become an "err" result carrying the exception message instead of propagating.
            e.printStackTrace();
            String error = "获取异常:" + e.getMessage();
            jResult.put("state", "err");
            jResult.put("msg", error);
            bufferLogs.append("【^-^】" + error + "\n");
        } finally {
            // Runs on every exit, early returns included; if decryption or parsing failed before
            // the pay record was set, the log goes to the general system log instead.
            if (jRealPayRec == null) {
                IsoneModulesEngine.logService.log(null, "u_sys", "LogAction_payments_requestLog", bufferLogs.toString());
            } else {
                PaymentLogUtil.addLogByRealPayRec(jRealPayRec, "pay", bufferLogs.toString());
            }
        }
        return jResult;
    }

    /**
     * 支付
     */
    public static JSONObject goToPay(JSONObject jParam) throws Exception {
        // Set only after the pay record decrypts and parses, which decides in finally which log
        // receives the buffer.
        JSONObject jRealPayRec = null;
        JSONObject jResult = new JSONObject();
        StringBuffer bufferLogs = new StringBuffer("【^-^】快捷支付请求开始\n");
        try {
            String desKey = "DES_KEY_PLACEHOLDER";
            String signData = jParam.optString("signData");
            String iv = jParam.optString("iv");
            String sysArgs = DESEncryptUtil.decSign(desKey, iv, signData);
            String payData = jParam.optString("payData");
            String realPayRec = DESEncryptUtil.decSign(desKey, iv, payData);
            String cardNo = jParam.optString("cardNo");

            JSONObject jSysArgs = new JSONObject(sysArgs);
            String merName = jSysArgs.optString("merName");
            String terminalNum = jSysArgs.optString("terminalNum", "88881153");
            String bankIp = jSysArgs.optString("bankIp");
            String bankPort = jSysArgs.optString("bankPort");
            String merID = jSysArgs.optString("merID");
            jRealPayRec = new JSONObject(realPayRec);
            String outerId = jRealPayRec.optString("outerId");
            String payAmount = jRealPayRec.optString("needPayMoneyAmount");

            long currTime = System.currentTimeMillis();
            String dateTimeStr = DateUtil.getStringDate(currTime, "yyyyMMddHHmmss");
            String traceNo = RandomStringUtils.randomNumeric(6);
            String validDate = jParam.optString("selYear") + jParam.optString("selMonth");
            String operator = jSysArgs.optString("operatorNo") + jSysArgs.optString("operatorPwd");
            // This invoice is the one saved against the order, queued for a follow-up query on
            // failure, and passed to getFromBank on success.
            String invoiceNo = ParseUtil.getBatchBill(dateTimeStr) + traceNo;
            // Reads back the "serial|invoice" text saved by getMobileVerifyCode for this card; a
            // null value would make lastIndexOf throw, which the catch turns into a payment error.
            String serialData = CommonRelationUtil.getRelationId("creditCardSerialNOPrefix", cardNo);
            // Splitting at the last "|" gives the text before it as the serial number and the text
            // after as the original invoice: "37|ABC123" gives "37" and "ABC123".
            String serialNO = StringUtils.substring(serialData, 0, serialData.lastIndexOf("|"));
            String serialNOInvoiceNo = StringUtils.substring(serialData, serialData.lastIndexOf("|") + 1);
            //构造61域
            String merNameLength = String.valueOf(merName.getBytes(character).length);
            // Field 61 here is "00", type "Z", tag "M" with the two-digit merchant name byte
            // length and name, tag "O" with the order id left-padded with spaces to 20 ("12345"
            // becomes 15 spaces then "12345"), then tag "P" followed by serial number, the code
            // the user typed and the original invoice, joined with no separators.
            StringBuffer addDataBuf = new StringBuffer();
            addDataBuf.append("00")
                    .append("Z")//信息类型
                    .append("M")//商户称谓
                    .append(StringUtils.leftPad(merNameLength, 2, "0"))//商户称谓长度
                    .append(merName)//商户称谓

                    .append("O")//商户订单号
                    .append(StringUtils.leftPad(outerId, 20, " "))//商户订单号

                    .append("P")//客户校验数据
                    .append(serialNO)//SerialNO
                    .append(jParam.optString("verifyCode"))//客户校验码Password
                    .append(serialNOInvoiceNo);//原批次号+原POS流水


            Map<String, String> requestMap = new HashMap<String, String>();
            requestMap.put("0", "0200");//消息类型
            requestMap.put("2", cardNo);//主账号
            // Same field layout as the verify-code request; only the processing code and field 61
            // content differ.
            requestMap.put("3", "180002");//处理码
            requestMap.put("4", payAmount);//交易金额
            requestMap.put("11", traceNo);//POS流水号
            requestMap.put("12", StringUtils.substring(dateTimeStr, 8));//受卡方所在地时间
            requestMap.put("13", StringUtils.substring(dateTimeStr, 4, 8));//受卡方所在地日期
            requestMap.put("14", validDate);//卡有效期
            requestMap.put("22", "012");//POS输入方式
            requestMap.put("25", "00");//POS条件代码
            requestMap.put("41", terminalNum);//受卡方终端代码
            requestMap.put("42", merID);//受卡方代码
            requestMap.put("49", "156");//交易货币代码
            requestMap.put("60", operator);//自定义域
            requestMap.put("61", addDataBuf.toString());//自定义域
            requestMap.put("62", invoiceNo);//自定义域


            bufferLogs.append("【^-^】请求参数为" + maskForLog(requestMap).toString() + "\n");

            IsoMsgFactory msgFactory = new IsoMsgFactory();
            msgFactory.setCharacter(character);
            // MAC key and vector come straight from the decrypted settings but follow the same
            // rule as elsewhere: the vector is set only when non-blank.
            msgFactory.setMacKey(jSysArgs.optString("macKey"));
            if (StringUtils.isNotBlank(jSysArgs.optString("macVector"))) {
                msgFactory.setMacVector(jSysArgs.optString("macVector"));
            }

            String packetContent = msgFactory.pack(requestMap);
            bufferLogs.append("【^-^】请求报文长度为:" + packetContent.length() + "\n");

            //调用公共模块与银行通信
            String responseMessage = sendToBank(bankIp, bankPort, EncodeUtil.bcd(packetContent));
            bufferLogs.append("【^-^】返回报文为" + responseMessage + "\n");

            // A blank reply returns before the order relation below is saved.
            if (StringUtils.isBlank(responseMessage)) {
                jResult.put("state", "err");
                jResult.put("msg", "支付失败,请重试");
                return jResult;
            }
            //存储支付对象
            CommonRelationUtil.saveObjIdRelation("bankcommCreditCardPrefix", outerId, invoiceNo);

            //解析返回数据
            byte[] responseMessageBytes = responseMessage.getBytes(character);
            // The order-to-invoice relation above is saved as soon as any reply arrives, before
            // the MAC and response code are checked, so toRefund can find this invoice even when
            // the payment did not succeed.
            Map<String, String> responseDataMap = msgFactory.unpack(responseMessageBytes);
            bufferLogs.append("【^-^】解析的报文为" + responseDataMap.toString() + "\n");
            //验证返回报文
            boolean verifyOk = msgFactory.verifyMacValue(responseMessageBytes);
            // A MAC mismatch returns without queuing a follow-up query, unlike a verified non-"00"
            // code.
            if (!verifyOk) {
                String error = "返回报文校验不通过";
                bufferLogs.append("【^-^】" + error);
                jResult.put("state", "err");
                jResult.put("msg", error);
                return jResult;
            }
            String state = responseDataMap.get("39");
            if (!StringUtils.equals("00", state)) {
                //支付失败
                JSONObject jQueryParam = new JSONObject();
                // On a verified non-"00" code the outcome is left to a queued task: the JSON holds
                // the bank settings, card data and this request's invoice as orgInvoiceNo under
                // the same keys transQuery reads, plus payInterfaceId and the order id as
                // payRecId.
                jQueryParam.put("payInterfaceId", jRealPayRec.optString("payInterfaceId"));
                jQueryParam.put("payRecId", outerId);
                // payTime is the millisecond timestamp from which this request's time fields and
                // invoice were built.
                jQueryParam.put("payTime", currTime);
                jQueryParam.put("bankIp", bankIp);
                jQueryParam.put("bankPort", bankPort);
                jQueryParam.put("merID", merID);
                jQueryParam.put("cardNo", cardNo);
                jQueryParam.put("validDate", validDate);
                jQueryParam.put("operatorNo", jSysArgs.optString("operatorNo"));
                jQueryParam.put("operatorPwd", jSysArgs.optString("operatorPwd"));
                jQueryParam.put("macKey", jSysArgs.optString("macKey"));
                jQueryParam.put("macVector", jSysArgs.optString("macVector"));
                jQueryParam.put("terminalNum", terminalNum);
                jQueryParam.put("orgInvoiceNo", invoiceNo);
                BankcommShortcutPayQueryTask.addTaskQueue(jQueryParam.toString());
                bufferLogs.append("【^-^】支付错误返回状态为码:" + state + "\n");
                jResult.put("state", "err");
                jResult.put("msg", "支付错误[" + state + "],请重试");
                return jResult;
            }
            // Stays empty when the order update succeeds, so the success message gets no suffix.
            String updateMsg = "";
            //支付成功
            BankcommShortcutPay shortcutPay = new BankcommShortcutPay();
            // A non-blank return is treated as an error text; the payment is still reported as
            // succeeded when the order update fails, and only the message changes.
            String result = shortcutPay.getFromBank(null, jRealPayRec, invoiceNo, payAmount);
            if (StringUtils.isNotBlank(result)) {
                bufferLogs.append("【^-^】更改订单状态异常:" + result + "\n");
                updateMsg = ",但更改订单状态失败,请与管理员联系";
            }
            //保存信用卡
            CreditCardHelper.saveCreditCard(jParam.optString("userId"), jParam);
            // The card is saved from the whole request JSON keyed by userId; toRefund later takes
            // cardNo and validDate from the card info CreditCardHelper returns for the same
            // userId.
            jResult.put("state", "ok");
            jResult.put("outerId", outerId);
            jResult.put("payState", "succ");
            jResult.put("msg", "支付成功" + updateMsg);
            bufferLogs.append("【^-^】支付成功");
        } catch (Exception e) {
            // Exceptions from any step, including saving the card after a successful bank reply,
            // end here and turn the result into "err".
            e.printStackTrace();
            String error = "支付异常:" + e.getMessage();
            jResult.put("state", "err");
            jResult.put("msg", error);
            bufferLogs.append("【^-^】" + error + "\n");
        } finally {
            // Runs on every exit; without a parsed pay record the buffer goes to the general
            // system log.
            if (jRealPayRec == null) {
                IsoneModulesEngine.logService.log(null, "u_sys", "LogAction_payments_requestLog", bufferLogs.toString());
            } else {
                PaymentLogUtil.addLogByRealPayRec(jRealPayRec, "pay", bufferLogs.toString());
            }
        }
        return jResult;
    }

    /**
     * 退款
     */
    public static JSONObject toRefund(JSONObject jParam, StringBuffer bufferLogs) throws Exception {
        // Unlike pay, refund takes its settings as plain JSON and writes into the caller's log
        // buffer, leaving the caller to persist the log.
        JSONObject jResult = new JSONObject();
        try {
            //查询信用卡
            JSONObject jCreditCardInfo = CreditCardHelper.getCreditCardInfo(jParam.optString("userId"));
            // Card number and expiry come from the card saved at payment for this user, not from
            // the request; with no saved card the refund stops before any network call.
            if (jCreditCardInfo == null) {
                String errorMsg = "信用卡参数不存在";
                bufferLogs.append("【^-^】" + errorMsg + "\n");
                jResult.put("state", "err");
                jResult.put("msg", errorMsg);
                return jResult;
            }
            String cardNo = jCreditCardInfo.optString("cardNo");
            String validDate = jCreditCardInfo.optString("validDate");

            String bankIp = jParam.optString("bankIp");
            String bankPort = jParam.optString("bankPort");
            String merID = jParam.optString("merID");
            String operatorNo = jParam.optString("operatorNo");
            String operatorPwd = jParam.optString("operatorPwd");

            String macKey = jParam.optString("macKey");
            String macVector = jParam.optString("macVector");
            String terminalNum = jParam.optString("terminalNum", "88881153");
            String outerId = jParam.optString("outerId");

            long currTime = System.currentTimeMillis();
            String dateTimeStr = DateUtil.getStringDate(currTime, "yyyyMMddHHmmss");
            String traceNo = RandomStringUtils.randomNumeric(6);
            String operator = operatorNo + operatorPwd;
            //构造61域
            StringBuffer addDataBuf = new StringBuffer();
            // Field 61 here is "00", "ZM", a merchant name length of "00" with no name after it,
            // then "O" and the order id padded with spaces to 20, the same padding goToPay used.
            addDataBuf.append("00")
                    .append("ZM")//信息类型,商户称谓
                    .append("00")//商户称谓长度,填空
                    .append("O")//商户订单号,沿用快捷支付的订单号
                    .append(StringUtils.leftPad(outerId, 20, " "));//商户订单号,沿用快捷支付的订单号

            //批次号:原批次号+原POS流水号
            String orgInvoiceNo = CommonRelationUtil.getRelationId("bankcommCreditCardPrefix", outerId);
            // The refund gets its own batch and trace from the current time, independent of the
            // original payment.
            String invoiceNo = ParseUtil.getBatchBill(dateTimeStr) + traceNo;


            Map<String, String> requestMap = new HashMap<String, String>();
            requestMap.put("0", "0220");//消息类型
            requestMap.put("2", cardNo);//主账号
            requestMap.put("3", "999001");//处理码
            requestMap.put("4", jParam.optString("refundAmount"));//交易金额
            requestMap.put("11", traceNo);//POS流水号
            requestMap.put("12", StringUtils.substring(dateTimeStr, 8));//受卡方所在地时间
            requestMap.put("13", StringUtils.substring(dateTimeStr, 4, 8));//受卡方所在地日期
            requestMap.put("14", validDate);//卡有效期
            requestMap.put("22", "012");//POS输入方式
            requestMap.put("25", "00");//POS条件代码
            requestMap.put("41", terminalNum);//受卡方终端代码
            requestMap.put("42", merID);//受卡方代码
            requestMap.put("49", "156");//交易货币代码
            requestMap.put("60", operator);//自定义域
            requestMap.put("61", addDataBuf.toString());//自定义域
            // Field 62 is this refund's batch and trace followed directly by the original pay
            // invoice, with no separator.
            requestMap.put("62", invoiceNo + orgInvoiceNo);//自定义域

            bufferLogs.append("【^-^】请求参数为:" + maskForLog(requestMap).toString() + "\n");

            IsoMsgFactory msgFactory = new IsoMsgFactory();
            msgFactory.setCharacter(character);
            msgFactory.setMacKey(macKey);
            if (StringUtils.isNotBlank(macVector)) {
                msgFactory.setMacVector(macVector);
            }

            String packetContent = msgFactory.pack(requestMap);
            bufferLogs.append("【^-^】请求报文长度为:" + packetContent.length() + "\n");

            //调用公共模块与银行通信
            String responseMessage = sendToBank(bankIp, bankPort, EncodeUtil.bcd(packetContent));
            bufferLogs.append("【^-^】返回的报文为" + responseMessage + "\n");

            if (StringUtils.isBlank(responseMessage)) {
                jResult.put("state", "err");
                jResult.put("msg", "退款失败,请重试");
                return jResult;
            }

            //解析返回数据
            byte[] responseMessageBytes = responseMessage.getBytes(character);
            Map<String, String> responseDataMap = msgFactory.unpack(responseMessageBytes);
            bufferLogs.append("【^-^】解析的报文为" + responseDataMap.toString() + "\n");
            //验证返回报文
            boolean verifyOk = msgFactory.verifyMacValue(responseMessageBytes);
            if (!verifyOk) {
                String error = "返回报文校验不通过";
                bufferLogs.append("【^-^】" + error);
                jResult.put("state", "err");
                jResult.put("msg", error);
                return jResult;
            }
            String state = responseDataMap.get("39");
            if (!StringUtils.equals("00", state)) {
                //退款失败
                JSONObject jQueryParam = new JSONObject();
                // Same follow-up keys as for a failed payment plus refundRecId; orgInvoiceNo here
                // is the refund's own invoice, so a transQuery built from it sends the refund's
                // invoice as the original.
                jQueryParam.put("payInterfaceId", jParam.optString("payInterfaceId"));
                jQueryParam.put("payRecId", outerId);
                jQueryParam.put("payTime", currTime);
                jQueryParam.put("bankIp", bankIp);
                jQueryParam.put("bankPort", bankPort);
                jQueryParam.put("merID", merID);
                jQueryParam.put("cardNo", cardNo);
                jQueryParam.put("validDate", validDate);
                jQueryParam.put("operatorNo", operatorNo);
                jQueryParam.put("operatorPwd", operatorPwd);
                jQueryParam.put("macKey", macKey);
                jQueryParam.put("macVector", macVector);
                jQueryParam.put("terminalNum", terminalNum);
                jQueryParam.put("orgInvoiceNo", invoiceNo);
                jQueryParam.put("refundRecId", jParam.optString("refundRecId"));
                BankcommShortcutPayQueryTask.addTaskQueue(jQueryParam.toString());
                bufferLogs.append("【^-^】退款错误:" + state + "\n");
                jResult.put("state", "err");
                jResult.put("msg", "退款错误[" + state + "],请重试");
                return jResult;
            }
            jResult.put("state", "ok");
            // tradeNo is the refund's locally built batch and trace, not a value read from the
            // reply.
            jResult.put("tradeNo", invoiceNo);
            jResult.put("msg", "退款成功");
            bufferLogs.append("【^-^】退款成功\n");
        } catch (Exception e) {
            e.printStackTrace();
            String error = "退款异常:" + e.getMessage();
            jResult.put("state", "err");
            jResult.put("msg", error);
            bufferLogs.append("【^-^】" + error + "\n");
        }

        return jResult;
    }


    /**
     * 交易查询
     */
    public static JSONObject transQuery(JSONObject jParam, StringBuffer bufferLogs) throws Exception {
        // Takes plain JSON with the keys the failed pay and refund paths queue, and writes only
        // into the caller's log buffer.
        JSONObject jResult = new JSONObject();
        try {

            String bankIp = jParam.optString("bankIp");
            String bankPort = jParam.optString("bankPort");
            String merID = jParam.optString("merID");
            String cardNo = jParam.optString("cardNo");
            String validDate = jParam.optString("validDate");
            String operatorNo = jParam.optString("operatorNo");
            String operatorPwd = jParam.optString("operatorPwd");
            String macKey = jParam.optString("macKey");
            String macVector = jParam.optString("macVector");
            String terminalNum = jParam.optString("terminalNum", "88881153");
            // The invoice of the message being looked up; it is appended after this query's own
            // invoice in field 62.
            String orgInvoiceNo = jParam.optString("orgInvoiceNo");

            long currTime = System.currentTimeMillis();
            String dateTimeStr = DateUtil.getStringDate(currTime, "yyyyMMddHHmmss");
            String traceNo = RandomStringUtils.randomNumeric(6);
            String operator = operatorNo + operatorPwd;
            String invoiceNo = ParseUtil.getBatchBill(dateTimeStr) + traceNo;

            Map<String, String> requestMap = new HashMap<String, String>();
            requestMap.put("0", "0200");//消息类型
            requestMap.put("2", cardNo);//主账号
            // No amount field 4 is sent, and field 61 is only "00Z" with no merchant or order
            // data.
            requestMap.put("3", "300005");//处理码
            requestMap.put("11", traceNo);//POS流水号
            requestMap.put("12", StringUtils.substring(dateTimeStr, 8));//受卡方所在地时间
            requestMap.put("13", StringUtils.substring(dateTimeStr, 4, 8));//受卡方所在地日期
            requestMap.put("14", validDate);//卡有效期
            requestMap.put("22", "012");//POS输入方式
            requestMap.put("25", "00");//POS条件代码
            requestMap.put("41", terminalNum);//受卡方终端代码
            requestMap.put("42", merID);//受卡方代码
            requestMap.put("49", "156");//交易货币代码
            requestMap.put("60", operator);//自定义域
            requestMap.put("61", "00Z");//自定义域
            requestMap.put("62", invoiceNo + orgInvoiceNo);//自定义域

            bufferLogs.append("【^-^】请求参数为:" + maskForLog(requestMap).toString() + "\n");
            IsoMsgFactory msgFactory = new IsoMsgFactory();
            msgFactory.setCharacter(character);
            msgFactory.setMacKey(macKey);
            if (StringUtils.isNotBlank(macVector)) {
                msgFactory.setMacVector(macVector);
            }
            String packetContent = msgFactory.pack(requestMap);
            bufferLogs.append("【^-^】请求报文长度为:" + packetContent.length() + "\n");

            //调用公共模块与银行通信
            String responseMessage = sendToBank(bankIp, bankPort, EncodeUtil.bcd(packetContent));
            bufferLogs.append("【^-^】返回的报文为" + responseMessage + "\n");

            if (StringUtils.isBlank(responseMessage)) {
                jResult.put("state", "err");
                jResult.put("msg", "查询失败,请重试");
                return jResult;
            }

            //解析返回数据
            byte[] responseMessageBytes = responseMessage.getBytes(character);
            Map<String, String> responseDataMap = msgFactory.unpack(responseMessageBytes);
            bufferLogs.append("【^-^】解析的报文为" + responseDataMap.toString() + "\n");
            //验证返回报文
            boolean verifyOk = msgFactory.verifyMacValue(responseMessageBytes);
            if (!verifyOk) {
                String error = "返回报文校验不通过";
                bufferLogs.append("【^-^】" + error);
                jResult.put("state", "err");
                jResult.put("msg", error);
                return jResult;
            }
            String state = responseDataMap.get("39");
            if (!StringUtils.equals("00", state)) {
                //查询失败
                bufferLogs.append("【^-^】查询错误:" + state + "\n");
                jResult.put("state", "err");
                jResult.put("msg", "查询错误[" + state + "],请重试");
                return jResult;
            }

            jResult.put("state", "ok");
            // Returns raw reply fields 61, 4 and 62; a field missing from the reply leaves its key
            // out of the result, since JSONObject.put with a null value removes the key.
            jResult.put("addDataMsg", responseDataMap.get("61"));
            jResult.put("amount", responseDataMap.get("4"));
            jResult.put("invoiceNo", responseDataMap.get("62"));
            jResult.put("msg", "查询成功");
            bufferLogs.append("【^-^】查询成功\n");
        } catch (Exception e) {
            e.printStackTrace();
            String error = "查询异常:" + e.getMessage();
            jResult.put("state", "err");
            jResult.put("msg", error);
            bufferLogs.append("【^-^】" + error + "\n");
        }

        return jResult;
    }

    /**
     * 签到
     */
    public static JSONObject signIn(JSONObject jParam) throws Exception {
        // Starts empty, and is always written to the general system log in finally since there is
        // no payment record.
        StringBuffer bufferLogs = new StringBuffer();
        JSONObject jResult = new JSONObject();
        try {
            String bankIp = jParam.optString("bankIp");
            String bankPort = jParam.optString("bankPort");
            String merID = jParam.optString("merID");
            String operatorNo = jParam.optString("operatorNo");
            String operatorPwd = jParam.optString("operatorPwd");
            String macKey = jParam.optString("macKey");
            String macVector = jParam.optString("macVector");
            String terminalNum = jParam.optString("terminalNum", "88881153");

            long currTime = System.currentTimeMillis();
            String dateTimeStr = DateUtil.getStringDate(currTime, "yyyyMMddHHmmss");
            String traceNo = RandomStringUtils.randomNumeric(6);
            String operator = operatorNo + operatorPwd;

            Map<String, String> requestMap = new HashMap<String, String>();
            // Sign-in sends only the header, trace, time, terminal, merchant and operator fields:
            // no card, amount, field 61 or field 62.
            requestMap.put("0", "0820");//消息类型
            requestMap.put("3", "910000");//处理码
            requestMap.put("11", traceNo);//POS流水号
            requestMap.put("12", StringUtils.substring(dateTimeStr, 8));//受卡方所在地时间
            requestMap.put("13", StringUtils.substring(dateTimeStr, 4, 8));//受卡方所在地日期
            requestMap.put("25", "00");//POS条件代码
            requestMap.put("41", terminalNum);//受卡方终端代码
            requestMap.put("42", merID);//受卡方代码
            requestMap.put("60", operator);//自定义域

            bufferLogs.append("【^-^】请求参数为:" + maskForLog(requestMap).toString() + "\n");

            IsoMsgFactory msgFactory = new IsoMsgFactory();
            msgFactory.setCharacter(character);
            msgFactory.setMacKey(macKey);
            if (StringUtils.isNotBlank(macVector)) {
                msgFactory.setMacVector(macVector);
            }

            String packetContent = msgFactory.pack(requestMap);
            bufferLogs.append("【^-^】请求报文长度为:" + packetContent.length() + "\n");

            //调用公共模块与银行通信
            String responseMessage = sendToBank(bankIp, bankPort, EncodeUtil.bcd(packetContent));
            bufferLogs.append("【^-^】返回的报文为" + responseMessage + "\n");

            if (StringUtils.isBlank(responseMessage)) {
                jResult.put("state", "err");
                jResult.put("msg", "签到失败,请重试");
                return jResult;
            }

            //解析返回数据
            byte[] responseMessageBytes = responseMessage.getBytes(character);
            Map<String, String> responseDataMap = msgFactory.unpack(responseMessageBytes);
            bufferLogs.append("【^-^】解析的报文为" + responseDataMap.toString() + "\n");
            //验证返回报文
            boolean verifyOk = msgFactory.verifyMacValue(responseMessageBytes);
            if (!verifyOk) {
                String error = "返回报文校验不通过";
                bufferLogs.append("【^-^】" + error);
                jResult.put("state", "err");
                jResult.put("msg", error);
                return jResult;
            }
            String state = responseDataMap.get("39");
            if (!StringUtils.equals("00", state)) {
                //签到失败
                bufferLogs.append("【^-^】签到错误:" + state + "\n");
                jResult.put("state", "err");
                jResult.put("msg", "签到错误[" + state + "],请重试");
                return jResult;
            }

            jResult.put("state", "ok");
            jResult.put("msg", "签到成功");
            bufferLogs.append("【^-^】签到成功\n");
        } catch (Exception e) {
            e.printStackTrace();
            String error = "签到异常:" + e.getMessage();
            jResult.put("state", "err");
            jResult.put("msg", error);
            bufferLogs.append("【^-^】" + error + "\n");
        } finally {
            IsoneModulesEngine.logService.log(null, "u_sys", "LogAction_payments_requestLog", bufferLogs.toString());
        }

        return jResult;
    }

    /**
     * 签退
     */
    public static JSONObject signOut(JSONObject jParam) throws Exception {
        StringBuffer bufferLogs = new StringBuffer();
        JSONObject jResult = new JSONObject();
        try {
            String bankIp = jParam.optString("bankIp");
            String bankPort = jParam.optString("bankPort");
            String merID = jParam.optString("merID");
            String operatorNo = jParam.optString("operatorNo");
            String operatorPwd = jParam.optString("operatorPwd");
            String macKey = jParam.optString("macKey");
            String macVector = jParam.optString("macVector");
            String terminalNum = jParam.optString("terminalNum", "88881153");

            long currTime = System.currentTimeMillis();
            String dateTimeStr = DateUtil.getStringDate(currTime, "yyyyMMddHHmmss");
            String traceNo = RandomStringUtils.randomNumeric(6);
            String operator = operatorNo + operatorPwd;
            // Sign-out, unlike sign-in, carries a fresh invoice in field 62.
            String invoiceNo = ParseUtil.getBatchBill(dateTimeStr) + traceNo;

            Map<String, String> requestMap = new HashMap<String, String>();
            requestMap.put("0", "0820");//消息类型
            requestMap.put("3", "920000");//处理码
            requestMap.put("11", traceNo);//POS流水号
            requestMap.put("12", StringUtils.substring(dateTimeStr, 8));//受卡方所在地时间
            requestMap.put("13", StringUtils.substring(dateTimeStr, 4, 8));//受卡方所在地日期
            requestMap.put("25", "00");//POS条件代码
            requestMap.put("41", terminalNum);//受卡方终端代码
            requestMap.put("42", merID);//受卡方代码
            requestMap.put("60", operator);//自定义域
            requestMap.put("62", invoiceNo);//自定义域

            bufferLogs.append("【^-^】请求参数为:" + maskForLog(requestMap).toString() + "\n");

            IsoMsgFactory msgFactory = new IsoMsgFactory();
            msgFactory.setCharacter(character);
            msgFactory.setMacKey(macKey);
            if (StringUtils.isNotBlank(macVector)) {
                msgFactory.setMacVector(macVector);
            }
            String packetContent = msgFactory.pack(requestMap);
            bufferLogs.append("【^-^】请求报文长度为:" + packetContent.length() + "\n");

            //调用公共模块与银行通信
            String responseMessage = sendToBank(bankIp, bankPort, EncodeUtil.bcd(packetContent));
            bufferLogs.append("【^-^】返回的报文为" + responseMessage + "\n");

            if (StringUtils.isBlank(responseMessage)) {
                jResult.put("state", "err");
                jResult.put("msg", "签退失败,请重试");
                return jResult;
            }

            //解析返回数据
            byte[] responseMessageBytes = responseMessage.getBytes(character);
            Map<String, String> responseDataMap = msgFactory.unpack(responseMessageBytes);
            bufferLogs.append("【^-^】解析的报文为" + responseDataMap.toString() + "\n");
            //验证返回报文
            boolean verifyOk = msgFactory.verifyMacValue(responseMessageBytes);
            if (!verifyOk) {
                String error = "返回报文校验不通过";
                bufferLogs.append("【^-^】" + error);
                jResult.put("state", "err");
                jResult.put("msg", error);
                return jResult;
            }
            String state = responseDataMap.get("39");
            if (!StringUtils.equals("00", state)) {
                //签退失败
                bufferLogs.append("【^-^】签退错误:" + state + "\n");
                jResult.put("state", "err");
                jResult.put("msg", "签退错误[" + state + "],请重试");
                return jResult;
            }

            jResult.put("state", "ok");
            jResult.put("msg", "签退成功");
            bufferLogs.append("【^-^】退到成功\n");
        } catch (Exception e) {
            e.printStackTrace();
            String error = "签退异常:" + e.getMessage();
            jResult.put("state", "err");
            jResult.put("msg", error);
            bufferLogs.append("【^-^】" + error + "\n");
        } finally {
            IsoneModulesEngine.logService.log(null, "u_sys", "LogAction_payments_requestLog", bufferLogs.toString());
        }

        return jResult;
    }

    /**
     * 日志用的请求参数副本,操作员密码所在的60域不输出
     */
    private static Map<String, String> maskForLog(Map<String, String> requestMap) {
        // The copy is a new HashMap, so the masked value never reaches the map that is packed; a
        // map without field 60 comes back as an unmasked copy.
        Map<String, String> logMap = new HashMap<String, String>(requestMap);
        if (logMap.containsKey("60")) {
            logMap.put("60", "******");
        }
        return logMap;
    }

    /**
     * 与银行Tcp通信之发送报文
     *
     * @param bankIp         银行通讯IP
     * @param bankPort       银行主机通讯端口
     * @param messageContent 发送的报文内容(以byte[]的形式传送不是String类型)
     * @return 返回的报文以十六进制String类型返回
     */
    public static String sendToBank(String bankIp, String bankPort, byte[] messageContent) throws Exception {

        String receiveData = "";
        // Created before the try so the finally block can close it even when name resolution or
        // connect throws.
        Socket socket = new Socket();
        try {
            InetAddress inetAddress = InetAddress.getByName(bankIp);
            // Integer.parseInt throws NumberFormatException for a blank or non-numeric port; that
            // is not an IOException, so it passes the catch below unwrapped.
            InetSocketAddress address = new InetSocketAddress(inetAddress, Integer.parseInt(bankPort));
            socket.setReuseAddress(true);
            // connect is called without a timeout argument, and the 15-second read timeout is set
            // only afterwards, so it covers reading the reply but not connecting.
            socket.connect(address);
            socket.setSoTimeout(15000);//设置超时时间15秒
            //发送报文
            socket.getOutputStream().write(messageContent);
            socket.getOutputStream().flush();

            byte[] buf = null;
            // 接收银行返回报文
            if (socket != null && socket.isConnected()) {
                // The reply is read one byte at a time until read returns -1, which happens only
                // when the bank closes its side; if no byte arrives for 15 seconds, read throws
                // SocketTimeoutException, reported as a read failure.
                try {
                    InputStream inStream = socket.getInputStream();

                    ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
                    for (int byteData = 0; (byteData = inStream.read()) != -1; ) {
                        byteArray.write(byteData);
                    }
                    inStream.close();
                    byte[] bytes = byteArray.toByteArray();
                    byteArray.close();
                    socket.close();
                    // EncodeUtil.hex turns the received bytes into hex text, which every caller
                    // then converts back to bytes and unpacks.
                    receiveData = EncodeUtil.hex(bytes);
                } catch (IOException ee) {
                    // This wrapped Exception is not an IOException, so the outer catch does not
                    // rewrap it and callers see the read-failure text.
                    throw new Exception("读取返回数据失败" + ee.getMessage());
                }
            }
            return receiveData;
        } catch (IOException e) {
            // Resolution, connect and write failures arrive here and are rethrown with the
            // communication-error prefix.
            throw new Exception("通讯异常:" + e.getMessage());
        } finally {
            // Also runs after the inner close; closing an already closed Socket has no effect.
            socket.close();
        }
    }
}
