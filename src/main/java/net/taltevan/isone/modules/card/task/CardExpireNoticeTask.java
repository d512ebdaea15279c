/*
 * Schedules and later sends an expiry reminder for a single card under the notice id
 * "notice_55500". addTaskQueue only schedules when the card exists, has a bound user, the card's
 * merchant has at least one of the WeChat, SMS, email or in-site letter channels enabled, and the
 * noticeTime setting is numeric. It submits the task to the slow runner at effectedEnd minus
 * noticeTime. When the task fires, exec reloads the card by the id held in params and sends the
 * notice only if the card is still in a usable state.
 */
package net.taltevan.isone.modules.card.task;

import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.card.utils.CardStatusUtils;
import net.taltevan.isone.modules.jobs.ITask;
import net.taltevan.isone.modules.jobs.IsoneJobsEngine;
import net.taltevan.isone.modules.noticeTrigger.NoticeTemplateUtil;
import net.taltevan.isone.modules.noticeTrigger.impl.NoticeTrigger;
import net.taltevan.isone.modules.payment.applyimpl.AlipayMobile.util.StringUtil;
import net.taltevan.isone.modules.sysargument.SysArgumentUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class CardExpireNoticeTask implements ITask {

    /**
     * Card id passed through init; addTaskQueue sets it and exec reads it back when the task runs.
     */
    private String params;

    @Override
    public void init(String params) throws Exception {
        this.params = params;
    }

    @Override
    public String getParams() throws Exception {
        return params;
    }

    public static void addTaskQueue(String cardId) throws Exception {
        if (StringUtils.isBlank(cardId)) {
            return;
        }
        CardExpireNoticeTask task = new CardExpireNoticeTask();
        task.init(cardId);
        JSONObject jCard = IsoneModulesEngine.cardService.getCard(cardId);
        if (jCard == null) {
            return;
        }
        String bindUserId = jCard.optString("boundUserId");
        if(StringUtil.isBlank(bindUserId)){
            return;
        }
        String merchantId = jCard.optString("merchantId");
        //判断是否应该发送通（微信、短信、邮件、站内信）。
        JSONObject jNotice = new JSONObject();
        jNotice.put("id", "notice_55500");
        // If every channel check is false for this merchant, nothing is scheduled.
        if (!NoticeTrigger.isSendWeiXin(jNotice, merchantId) && !NoticeTrigger.isSendSms(jNotice, merchantId) && !NoticeTrigger.isSendEmail(jNotice, merchantId) && !NoticeTrigger.isSendLetter(jNotice, merchantId)) {
            return;
        }

        //判断系统配置
        String noticeTime = SysArgumentUtil.getSysArgumentStringValue("head_merchant", "col_card_sysargument", "noticeTime");
        long effectedEnd = jCard.optLong("effectedEnd");
        long now = System.currentTimeMillis();
        // A blank or non-numeric noticeTime means no reminder is scheduled.
        if (StringUtils.isBlank(noticeTime) || !Util.isNumb(noticeTime)) {
            return;
        }
        long noticeTimeL = Long.parseLong(noticeTime);
        // noticeTime is multiplied by 1000 against millisecond times, so it is read as seconds;
        // with noticeTime "86400" and a card ending three days from now, the task runs two days
        // from now, while a card ending within one day is skipped.
        if ((effectedEnd - now) < noticeTimeL * 1000) {
            //有效期 小于 提醒到期时间
            return;
        }
        long when = effectedEnd - noticeTimeL * 1000;
        IsoneJobsEngine.slowTaskRunner.submit(task, when);
    }

    @Override
    public void exec() throws Exception {
        if (StringUtils.isBlank(params)) {
            return;
        }
        // Status is checked again at run time because the card may have been used, canceled,
        // frozen or unbound since it was scheduled.
        JSONObject jCard = IsoneModulesEngine.cardService.getCard(params.trim());
        if (CardStatusUtils.isActivated(jCard) && !CardStatusUtils.isCanceled(jCard) && !CardStatusUtils.isUsed(jCard) && !CardStatusUtils.isExpire(jCard) && !CardStatusUtils.isFrozen(jCard)) {
            String bindUserId = jCard.optString("boundUserId");
            if(StringUtil.isBlank(bindUserId)){
                return;
            }
            JSONObject jLabel = NoticeTemplateUtil.getCouponLabel(jCard,bindUserId);
            IsoneModulesEngine.noticeTrigger.sendNotice(bindUserId,"notice_55500", jCard.optString("merchantId"), jLabel);
        }
    }
}
