/*
 * Sends restock text messages once a day for requests that ProductNotifyTask moved to the SMS
 * notify queue. Scheduling uses the same version scheme: addTaskQueue stores a fresh id under its
 * own key and schedules a task for 09:30 on the following day. exec goes on only while its id is
 * still the stored one, and it queues the next day's task before working. Each run drains the
 * whole queue, sends a message for each request with a phone number, and deletes each request's
 * notify record.
 */
package net.taltevan.isone.modules.product.tasks;

import java.util.List;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneProductEngine;
import net.taltevan.isone.modules.jobs.ITask;
import net.taltevan.isone.modules.jobs.IsoneJobsEngine;
import net.taltevan.isone.modules.merchant.MerchantSysArgumentUtil;
import net.taltevan.isone.modules.noticeTrigger.NoticeTemplateUtil;
import net.taltevan.isone.modules.product.tools.ProductValueUtil;
import net.taltevan.isone.modules.queue.IQueueService;
import net.taltevan.isone.modules.sms.bean.SmsBean;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * 商品到货短信通知Task
 */
public class ProductSMSNotifyTask implements ITask {

    private String params;

    @Override
    public void init(String params) throws Exception {
        this.params = params;
    }

    @Override
    public String getParams() throws Exception {
        return params;
    }

    public static void addTaskQueue() throws Exception {
        String versionId = getNewVersion();
        saveCurVersion(versionId);
        // 设置到下一天9:30执行
        long execTime = DateUtil.getLongTime(DateUtil.getShortDate(System.currentTimeMillis() + (24 * 60 * 60 * 1000)) + " 09:30:00");
        ProductSMSNotifyTask task = new ProductSMSNotifyTask();
        task.init(versionId);
        IsoneJobsEngine.slowTaskRunner.submit(task, execTime);
    }

    @Override
    public void exec() throws Exception {
        // A task whose id was replaced by a later addTaskQueue call returns without rescheduling,
        // so only the newest chain stays alive.
        String versionId = getCurVersion();
        if (!StringUtils.equals(versionId, params)) {
            return;
        }
        // 添加下一天的执行Task
        addTaskQueue();
        // 执行具体的业务逻辑
        doNotifyAll();
    }

    /**
     * 处理短信通知队列，发送到货短信
     *
     * @throws Exception
     */
    private void doNotifyAll() throws Exception {
        try {
            IQueueService queueService = IsoneProductEngine.productNotifyService.getSmsNotifyQueService();
            if (queueService.isQueEmpty()) {
                return;
            }
            JSONObject jNotice = IsoneModulesEngine.noticeService.getNotice("notice_51100");
            if (jNotice == null) {
                return;
            }
            boolean isMulMerchant = MerchantSysArgumentUtil.isAppMulMerchant();
            // Each round peeks up to 50 entries and deletes every one before handling it. The
            // queue therefore shrinks each round, and the loop ends once it is empty, even for
            // requests that fail.
            while (!queueService.isQueEmpty()) {
                List<SortListObject> ques = queueService.peek(50);
                for (SortListObject que : ques) {
                    String notifyId = que.getObjid();
                    queueService.deleteQueue(que);
                    JSONObject jProductNotify = IsoneProductEngine.productNotifyService.getProductNotify(notifyId);
                    if (jProductNotify == null) {
                        continue;
                    }
                    String merchantId = jProductNotify.optString("merchantId");
                    String productId = jProductNotify.optString("productId");
                    String userId = jProductNotify.optString("userId");
                    String phone = jProductNotify.optString("phone");
                    if (StringUtils.isNotBlank((phone))) {
                        sendSms(merchantId, userId, productId, phone, jNotice, isMulMerchant);
                    }
                    // The notify record is deleted whether or not a message went out, including
                    // when the phone is blank.
                    IsoneProductEngine.productNotifyService.deleteProductNotify(notifyId);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike the email path, the product is looked up here. A product of another merchant, a blank
     * product name or an unknown user stops the send. The name shown is realName, or loginId when
     * realName is blank.
     */
    private static void sendSms(String merchantId, String userId, String productId, String phone, JSONObject jNotice, boolean isMulMerchant) {
        try {
            JSONObject jProduct = IsoneModulesEngine.productService.getProduct(productId);
            String merchantIdByProduct = ProductValueUtil.getMerchantId(jProduct);
            if (!merchantIdByProduct.equals(merchantId)) {
                return;
            }
            String productName = ProductValueUtil.getProductName(jProduct);
            if (StringUtils.isBlank((productName))) {
                return;
            }
            JSONObject user = IsoneModulesEngine.memberService.getUser(userId);
            if (null == user) {
                return;
            }
            String realName = user.optString("realName");
            if (StringUtils.isBlank(realName)) {
                realName = user.optString("loginId");
            }
            JSONObject jLabel = new JSONObject();
            jLabel.put("\\[user:name\\]", realName);
            jLabel.put("\\[product:name\\]", productName);
            String noticeType = jNotice.optString("type");
            JSONObject jNoticeTemplate = jNotice.optJSONObject("template");
            // Template choice mirrors the email path but uses smsTemplate. A blank multi-merchant
            // id falls back to the head merchant's type, and single-merchant messages are tagged
            // head_merchant.
            String templateType = NoticeTemplateUtil.getMerchantTemplateType("smsTemplate", merchantId);
            String templateId = jNoticeTemplate.optString(templateType);
            if (!isMulMerchant) {
                merchantId = "head_merchant";
            }
            if ((isMulMerchant) && StringUtils.isBlank(templateId)) {
                templateType = NoticeTemplateUtil.getMerchantTemplateType("smsTemplate", "head_merchant");
                templateId = jNoticeTemplate.optString(templateType);
            }
            JSONObject jTemplate = IsoneModulesEngine.noticeService.getTemplate(templateId);
            if (jTemplate == null) {
                return;
            }
            String content = IsoneModulesEngine.noticeTrigger.getNoticeTemplateContent(jTemplate, jLabel);
            SmsBean smsBean = new SmsBean();
            smsBean.setPhone(phone);
            smsBean.setMessage(content);
            smsBean.setLoginId("");
            smsBean.setSmsType(noticeType);
            JSONObject jSendMessage = smsBean.toJSON();
            jSendMessage.put("merchantId", merchantId);
            IsoneModulesEngine.sms.sendSmsQue(jSendMessage);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String getCurVersion() throws Exception {
        String id = "JavaProductSMSNotifyTask_CurVersion";
        return StaticPigeonEngine.pigeon.getFlexObjectFactory().getContent(id);
    }

    private static void saveCurVersion(String versionId) throws Exception {
        String id = "JavaProductSMSNotifyTask_CurVersion";
        StaticPigeonEngine.pigeon.getFlexObjectFactory().saveContent(id, versionId);
    }

    /**
     * Ids come from the same generator key as in ProductNotifyTask, so both tasks draw from one
     * sequence while storing their current ids under separate keys.
     */
    public static String getNewVersion() throws Exception {
        return StaticPigeonEngine.pigeon.getIdGenerator().getId("JavaProductNotifyTask") + "";
    }
}
