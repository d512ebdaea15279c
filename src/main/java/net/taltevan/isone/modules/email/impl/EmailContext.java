/*
 * Validates a message's recipient address, sends it through the service from EmailFactory, and
 * records the outcome as a log entry and, for task-linked messages, as task progress. sendEmail
 * runs checkEmail first; each failed check writes its own log entry and stops the send. Exceptions
 * while logging are printed and swallowed, so they do not change sendEmail's result.
 */
package net.taltevan.isone.modules.email.impl;

import java.sql.Timestamp;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.email.EmailFactory;
import net.taltevan.isone.modules.email.IEmailContext;
import net.taltevan.isone.modules.email.ISendEmail;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class EmailContext implements IEmailContext {
    public ISendEmail iEmailService;

    public boolean sendEmail(JSONObject jMsg) {
        // Fetched anew on every call, so the field holds the service used by the most recent send.
        iEmailService = EmailFactory.getEmailService();
        /**
         * 检测邮箱格式
         */
        if (!checkEmail(jMsg)) {
            return false;
        }
        try {
            JSONObject jStatus = iEmailService.send(jMsg);
            String status = iEmailService.sendStatus(jStatus);
            sendEmailLog(jMsg.toString(), status);
            // true means the service returned a status, not that delivery succeeded;
            // DefaultEmailService, for one, reports SMTP failures only in the status text.
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 发送邮件日志。
     * @param jEmail 邮件日志对象。
     * @param status 邮件状态。
     */
    public void sendEmailLog(String jEmail, String status) {
        try {
            // Works on a copy parsed from the JSON string, so the caller's object is left
            // unchanged.
            JSONObject jSendEmail = new JSONObject(jEmail);
            jSendEmail.put("status", status);

            String taskId = jSendEmail.optString("taskId");
            if (StringUtils.isNotBlank(taskId)) {
                //更新邮件任务。
                JSONObject jTask = IsoneModulesEngine.emailService.getTask(taskId);
                jTask.put("status", "1");
                IsoneModulesEngine.emailService.updateTask(jTask);
                //更新邮件任务中间表。
                jSendEmail.put("sendTime", DateUtil.getStringDate(new Timestamp(System.currentTimeMillis()), "yyyy-MM-dd HH:mm:ss"));
                // This runs before the log write, which in EmailService replaces id and sendTime
                // on the same object; updateTaskEmail saves under id, so swapping the order would
                // store the task record under the new log id.
                IsoneModulesEngine.emailService.updateTaskEmail(jSendEmail);
            }
            IsoneModulesEngine.emailService.sendEmailLog(jSendEmail);
        } catch (Exception e) {
            //TODO:记log,处理异常
            e.printStackTrace();
        }
    }

    public boolean checkEmail(JSONObject jMsg) {
        try {
            String email = jMsg.optString("toEmail");
            if (email == null) {
                sendEmailLog(jMsg.toString(), "邮箱为空");
                return false;
            }
            if (Util.isMatcher(email, "[一-龥]")) {
                sendEmailLog(jMsg.toString(), "邮箱格式有中文字符");
                return false;
            }
            if (Util.isMatcher(email, "^(.+)@(.+)$")) {
                return true;
            } else {
                sendEmailLog(jMsg.toString(), "邮箱格式不合法");
                return false;
            }

        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
    }
}
