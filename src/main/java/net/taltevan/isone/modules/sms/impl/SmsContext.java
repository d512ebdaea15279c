/*
 * Routes SMS requests to a carrier interface that SmsInterfaceFactory picks from the phone number.
 * There are two paths: a quick path for a single number, and a general path that also splits
 * comma-separated batches. Both paths validate numbers with checkMobilePhone, strip a leading
 * zero, cap the message at 500 characters, call the interface's send, and turn the returned code
 * into status text with sendStatus. Every outcome, success or failure, is written through
 * sendSmsLog to IsoneModulesEngine.sms, which also updates a linked task. getSms merges the lists
 * supplied by the factory's get-list interfaces.
 */
package net.taltevan.isone.modules.sms.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.order.ordereventbus.impl.AdvancedEventBus;
import net.taltevan.isone.modules.sms.ISmsContext;
import net.taltevan.isone.modules.sms.ISmsInterface;
import net.taltevan.isone.modules.sms.SmsBlackListService;
import net.taltevan.isone.modules.sms.SmsInterfaceFactory;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SmsContext implements ISmsContext {
    /**
     * Reassigned by every quickSendSms and sendSms call, so it holds the interface chosen by the
     * most recent send; in batch mode it comes from the first phone in the list.
     */
    public ISmsInterface iSmsInterface;

    /**
     * Refilled from the factory each time getSms runs.
     */
    public List<ISmsInterface> smsInterfaceList;

    /**
     * 通过快速通道发送短信
     *
     * @return 是否已提交发送
     */
    @Override
    public boolean quickSendSms(JSONObject jMsg) throws Exception {
        // 获得短信内容
        String noticeId=jMsg.optString("noticeId");
        String mobile = jMsg.optString("phone");
        String message = jMsg.optString("message");

        // 以防混入空格
        mobile = mobile.trim();
        // The check reads jMsg's own phone. The leading-zero strip below is written back to
        // jMsg, so lookup, event data and send(jMsg) all use the 11-digit phone.
        if (!checkMobilePhone(jMsg)) return false;
        // 将前导0去掉
        if (Util.isMatcher(mobile, "^(013|014|015|016|017|018|019)\\d{9}$")) {
            // For example, 013812345678 (12 characters) becomes 13812345678.
            mobile = mobile.substring(1);
            jMsg.put("phone", mobile);
        }
        // 状态码
        int stateCode = -1;

        // Over-long messages are refused before any interface lookup, and the rejection is logged.
        if (message.length() > 500) {
            sendSmsLog(jMsg.toString(), "发送失败：字数大于500字");
            return false;
        }

        // 获取接口
        iSmsInterface = SmsInterfaceFactory.getSmsInterface(SmsInterfaceFactory.quickPassT, mobile);

        // 判空
        if (iSmsInterface == null) {
            sendSmsLog(jMsg.toString(), "发送失败：号码段没有找到相应的接口");
            return false;
        }

        //触发短信发送前的通知
        try {
            // Fired before sending; if a listener throws, the send is abandoned and false is
            // returned without writing a log entry.
            Map ctx =new HashMap();
            ctx.put("noticeId", noticeId);
            ctx.put("mobile", mobile);
            ctx.put("message", message);
            AdvancedEventBus.fire("smsSendAfter", ctx);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }


        try {
            // When send throws, the exception text is stored under errorObjectMessage so the log
            // entry carries it.
            stateCode = iSmsInterface.send(jMsg);
            jMsg.put("stateCode", stateCode);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                System.out.println("net.taltevan.isone.modules.sms.impl.SmsContext 发送失败：程序异常" + e.getMessage());
                JSONObject jError = new JSONObject();
                jError.put("state", "请求中异常");
                jError.put("message", e.getMessage());
                jMsg.put("errorObjectMessage", jError);
                sendSmsLog(jMsg.toString(), "发送失败：程序异常");
            } catch (Exception ePut) {
                ePut.printStackTrace();
            }
            return false;
        }


        // sendStatus translates the interface's code; only the text 提交成功 counts as accepted and
        // triggers the smsRealSendAfter event.
        String status = iSmsInterface.sendStatus(stateCode);

        if ("提交成功".equals(status)) {
            //真实短信发送后通知
            HashMap ctxA =new HashMap();
            ctxA.put("noticeId", noticeId);
            ctxA.put("mobile", mobile);
            ctxA.put("message", message);
            AdvancedEventBus.fire("smsRealSendAfter", ctxA);

        }

        sendSmsLog(jMsg.toString(),status);

        // True whenever send returned normally, whatever the status text; the actual status
        // reaches only the log.
        return true;
    }

    /**
     * 发送短信，号码串较长时按群发处理
     *
     * @return 是否已提交发送
     */
    @Override
    public boolean sendSms(JSONObject jMsg) {
        // 获得短信内容
        String mobile = jMsg.optString("phone");
        // 以防混入空格
        mobile = mobile.trim();
        // 取得电话列表长度 一旦大于12 认定为群发
        if (mobile.length() > 12) {
            StringBuffer elsePhone = new StringBuffer();
            // A single zero-prefixed number is 12 characters, so this branch is reached by lists
            // such as two numbers joined by a comma (23 characters).
            String[] phones = mobile.split(",");
            // The shared batch interface is chosen from the first raw entry, before that entry is
            // validated or stripped.
            iSmsInterface = SmsInterfaceFactory.getSmsInterface(SmsInterfaceFactory.batchPassT, phones[0]);
            if (iSmsInterface == null) {
                return false;
            }
            for (int i = 0; i < phones.length; i++) {
                // Each phone is checked on its own copy of jMsg, so checkMobilePhone validates and
                // logs just that number; an invalid phone is skipped after being logged.
                String str = jMsg.toString();
                JSONObject jms = null;
                try {
                    jms = new JSONObject(str);
                    jms.put("phone", phones[i]);
                    if (!checkMobilePhone(jms)) continue;
                    if (Util.isMatcher(phones[i], "^(013|014|015|017|018)\\d{9}$")) {
                        phones[i] = phones[i].substring(1);
                    }
                } catch (JSONException e) {
                    sendSmsLog(jMsg.toString(),  "发送失败：手机号码验证出现异常");
                    return false;
                }
                // A phone with no matching interface aborts the whole call, including phones not
                // yet handled.
                ISmsInterface iSmsInterfaceTwo = SmsInterfaceFactory.getSmsInterface(SmsInterfaceFactory.batchPassT, phones[i]);
                if (iSmsInterfaceTwo == null) {
                    sendSmsLog(jMsg.toString(), "发送失败：号码段没有找到相应的接口");
                    return false;
                }
                // A phone served by a different interface class is sent alone through its own
                // interface and left out of the batch; later phones in the list are still
                // processed.
                if (!iSmsInterfaceTwo.getClass().getName().equals(iSmsInterface.getClass().getName())) {
                    int stateCode = -1;
                    try {
                        // jMsg itself carries this single send; its phone field is replaced by the
                        // batch list after the loop.
                        jMsg.put("phone", phones[i]);
                    } catch (JSONException e) {
                        sendSmsLog(jMsg.toString(), "发送失败：程序异常.");
                        return false;
                    }
                    try {
                        String message = jMsg.optString("message");
                        if (message.length() > 500) {
                            sendSmsLog(jMsg.toString(), "发送失败：字数大于500字");
                            return false;
                        }

                        stateCode = iSmsInterfaceTwo.send(jMsg);
                        String status = iSmsInterfaceTwo.sendStatus(stateCode);
                        jMsg.put("stateCode", stateCode);
                        sendSmsLog(jMsg.toString(), status);

                    } catch (Exception e) {
                        sendSmsLog(jMsg.toString(),
                                "发送失败：程序异常，可能是连接到运营商时出现网络超时或者连接失败");
                        return false;
                    }
                    continue;
                }
                // Joins without a trailing comma after the final phone, e.g.
                // 13800000000,13900000000.
                if (i >= phones.length - 1) {
                    elsePhone.append(phones[i]);
                } else {
                    elsePhone.append(phones[i] + ",");
                }
            }
            try {
                jMsg.put("phone", elsePhone.toString());
            } catch (JSONException e) {
                sendSmsLog(jMsg.toString(), "发送失败：程序异常..");
                return false;
            }
        } else {
            // Single-number path: validate, strip the leading zero inside jMsg, then look up the
            // interface from the stripped number.
            if (!checkMobilePhone(jMsg))
                return false;
            try {
                if (Util.isMatcher(jMsg.optString("phone"), "^(013|014|015|017|018)\\d{9}$")) {
                    jMsg.put("phone", jMsg.optString("phone").substring(1));
                }
            } catch (JSONException e) {
                sendSmsLog(jMsg.toString(), "发送失败：手机号码验证出现错误");
                return false;
            }
            iSmsInterface = SmsInterfaceFactory.getSmsInterface(SmsInterfaceFactory.batchPassT, jMsg.optString("phone").trim());
        }
        // 状态码
        int stateCode = -1;

        try {
            String message = jMsg.optString("message");
            if (message.length() > 500) {
                sendSmsLog(jMsg.toString(), "发送失败：字数大于500字");
                return false;
            }

            // 判空
            if (iSmsInterface == null) {
                sendSmsLog(jMsg.toString(), "发送失败：号码段没有找到相应的接口");
                return false;
            }
            // Interfaces whose class name contains SMScatService get one send per phone; any other
            // interface receives the whole comma list in one send.
            if (iSmsInterface.getClass().getName().contains("SMScatService")) {
                String[] phonesToMsg = jMsg.optString("phone").split(",");
                if (phonesToMsg.length > 1) {
                    for (String phone : phonesToMsg) {
                        jMsg.put("phone", phone);
                        stateCode = iSmsInterface.send(jMsg);
                        String status = iSmsInterface.sendStatus(stateCode);
                        jMsg.put("stateCode", stateCode);
                        // allids maps a record id to its phone; each key whose phone matches
                        // becomes the id of its own log entry, e.g. {"7":"13800000000"} logs phone
                        // 13800000000 as id 7.
                        JSONObject allids = jMsg.optJSONObject("allids");
                        Iterator it = allids.keys();
                        while (it.hasNext()) {
                            String key = it.next().toString();
                            String idPhone = allids.optString(key);
                            if (phone.equals(idPhone)) {
                                jMsg.put("id", key);
                                sendSmsLog(jMsg.toString(), status);
                            }
                        }
                    }
                } else {
                    // Single phone: one send and one log entry with jMsg as it stands.
                    stateCode = iSmsInterface.send(jMsg);
                    String status = iSmsInterface.sendStatus(stateCode);
                    jMsg.put("stateCode", stateCode);
                    sendSmsLog(jMsg.toString(), status);
                }
            } else {
                stateCode = iSmsInterface.send(jMsg);
                String status = iSmsInterface.sendStatus(stateCode);
                jMsg.put("stateCode", stateCode);
                // The status of the single batch send is logged once per phone, each entry under
                // that phone's allids id.
                String[] phonesToMsg = jMsg.optString("phone").split(",");
                if (phonesToMsg.length > 1) {
                    JSONObject allids = jMsg.optJSONObject("allids");
                    Iterator it = allids.keys();
                    while (it.hasNext()) {
                        String key = it.next().toString();
                        String idPhone = allids.optString(key);
                        for (String phone : phonesToMsg) {
                            if (phone.equals(idPhone)) {
                                jMsg.put("id", key);
                                jMsg.put("phone", phone);
                                sendSmsLog(jMsg.toString(), status);
                            }
                        }
                    }
                } else {
                    sendSmsLog(jMsg.toString(), status);
                }
            }
            return true;
        } catch (Exception e) {
            sendSmsLog(jMsg.toString(),
                    "发送失败：程序异常，可能是连接到运营商时出现网络超时或者连失败");
            return false;
        }
    }


    /**
     * Concatenates the getSms results of each interface in the factory's get list; null interfaces
     * and null results are skipped, so the result is empty when nothing is supplied.
     */
    @Override
    public List<Map> getSms() {
        List<Map> smsList = new ArrayList<Map>();
        smsInterfaceList = SmsInterfaceFactory.getInterfaceGetList();
        for (int i = 0; i < smsInterfaceList.size(); i++) {
            ISmsInterface smsInterface = smsInterfaceList.get(i);
            if (smsInterface != null) {
                List<Map> tempList = smsInterface.getSms();
                if (tempList != null) {
                    smsList.addAll(tempList);
                }
            }
        }
        return smsList;
    }

    /**
     * 发送日志信息
     *
     * @param jMsg   短信内容
     * @param status 短信状态
     */
    public void sendSmsLog(String jMsg, String status) {
        // The message arrives as a JSON string and is reparsed, so status and smId are added to a
        // new object rather than to the caller's jMsg.
        try {
            JSONObject jSendSms = new JSONObject(jMsg);
            jSendSms.put("status", status);
            String taskId = jSendSms.optString("taskId");
            // When a taskId is present, the task is marked status 1 and its per-task SMS record is
            // updated before the general log entry is written.
            if (StringUtils.isNotBlank(taskId)) {
                JSONObject jTask = IsoneModulesEngine.sms.getTask(taskId);
                jTask.put("status", "1");
                IsoneModulesEngine.sms.updateTask(jTask);
                IsoneModulesEngine.sms.updateTaskSms(jSendSms);
            }
            String smId = jSendSms.optString("id");
            // The message id is copied to smId, which is empty when jMsg has no id.
            jSendSms.put("smId", smId);
            IsoneModulesEngine.sms.sendSmsLog(jSendSms);
        } catch (Exception e) {
            // Logging errors are printed and swallowed, so they never change a send result.
            e.printStackTrace();
        }
    }

    // 验证手机号规则
    public boolean checkMobilePhone(JSONObject jMsg) {

        try {
            // Works on a local copy of the number; the stripped form is never written back, so
            // callers strip it themselves.
            String mobile = jMsg.optString("phone");
            mobile = mobile.trim();
            if (mobile == null) {
                sendSmsLog(jMsg.toString(), "手机号码为空");
                return false;
            }
            // e.g. 013812345678 becomes 13812345678 and passes the length check, while a
            // zero-prefixed number outside this pattern stays 12 characters and is rejected.
            if (Util.isMatcher(mobile, "^(013|014|015|017|018)\\d{9}$")) {
                mobile = mobile.substring(1);
            }
            if (mobile.length() != 11) {
                sendSmsLog(jMsg.toString(), "手机号码不为11位");
                return false;
            }
            // 验证手机
            if (!Util.isMatcher(mobile, "^(13|14|15|17|18)\\d{9}$")) {
                sendSmsLog(jMsg.toString(), "手机号码不合法");
                return false;
            }
            //验证Blacklist
            if (SmsBlackListService.isBlackList(mobile)) {
                sendSmsLog(jMsg.toString(), "手机号码为黑名单");
                return false;
            }
            return true;
        } catch (Exception e) {
            // Every rejection, including an unexpected exception, is logged with its reason before
            // false is returned.
            e.printStackTrace();
            sendSmsLog(jMsg.toString(), "发送失败：手机号码验证出现异常");
            return false;

        }
    }

}
