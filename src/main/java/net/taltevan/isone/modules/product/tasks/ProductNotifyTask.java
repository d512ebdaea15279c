/*
 * Sends restock emails once a day. addTaskQueue draws a new version id, stores it as the current
 * version, and schedules a task carrying that id for 03:00 on the following day. When a task runs,
 * exec compares its id with the stored one, so only the latest scheduled task does any work. That
 * task first schedules its successor and then walks the normal notify queue. Each request whose
 * SKU has stock above its security level gets an email and leaves the queue, and when it has a
 * phone number it is passed to the SMS notify queue.
 */
package net.taltevan.isone.modules.product.tasks;

import java.util.List;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneProductEngine;
import net.taltevan.isone.modules.email.bean.Email;
import net.taltevan.isone.modules.jobs.ITask;
import net.taltevan.isone.modules.jobs.IsoneJobsEngine;
import net.taltevan.isone.modules.merchant.MerchantSysArgumentUtil;
import net.taltevan.isone.modules.noticeTrigger.NoticeTemplateUtil;
import net.taltevan.isone.modules.price.SkuUtil;
import net.taltevan.isone.modules.product.inventory.ProductInventoryHelper;
import net.taltevan.isone.modules.product.tools.ProductValueUtil;
import net.taltevan.isone.modules.queue.IQueueService;
import net.taltevan.isone.modules.user.UserUtil;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * 商品通知Task
 */
public class ProductNotifyTask implements ITask {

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
        // Saving the new id before submitting makes any earlier task stale: with task A pending, a
        // second call stores B, and A returns without work when it fires.
        String versionId = getNewVersion();
        saveCurVersion(versionId);
        // 设置到下一天凌晨3:00执行
        long execTime = DateUtil.getLongTime(DateUtil.getShortDate(System.currentTimeMillis() + (24 * 60 * 60 * 1000)) + " 03:00:00");
        ProductNotifyTask task = new ProductNotifyTask();
        task.init(versionId);
        IsoneJobsEngine.slowTaskRunner.submit(task, execTime);
    }

    @Override
    public void exec() throws Exception {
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
     * 对已有库存的商品发送到货通知
     *
     * @throws Exception
     */
    private void doNotifyAll() throws Exception {
        try {
            IQueueService queueService = IsoneProductEngine.productNotifyService.getNormalNotifyQueService();
            if (queueService.isQueEmpty()) {
                return;
            }
            // The queue size is read once. The loop runs one 50-entry peek per 50 entries: 120
            // entries give 3 rounds. Out-of-stock entries stay queued, so each round reads past
            // those kept so far.
            long total = queueService.getList().getSize();
            // Without this notice definition nothing is sent and the queue is left as it is.
            JSONObject jNotice = IsoneModulesEngine.noticeService.getNotice("notice_51100");
            if (jNotice != null) {
                boolean isMulMerchant = MerchantSysArgumentUtil.isAppMulMerchant();
                int oneLimit = 50, kept = 0;
                while (total > 0) {
                    total = total - oneLimit;
                    // Deleted entries shift later ones forward, so starting at kept skips exactly
                    // the out-of-stock entries left in place earlier in this run.
                    List<SortListObject> ques = queueService.getList().getRange(kept, oneLimit);
                    for (SortListObject que : ques) {
                        String notifyId = que.getObjid();
                        JSONObject jProductNotify = IsoneProductEngine.productNotifyService.getProductNotify(notifyId);
                        // A request whose notify record, product, owning merchant, SKU list or SKU
                        // is missing or does not match is dropped from the queue without a notice.
                        if (jProductNotify == null) {
                            queueService.deleteQueue(que);
                            continue;
                        }
                        String merchantId = jProductNotify.optString("merchantId");
                        String productId = jProductNotify.optString("productId");
                        String skuId = jProductNotify.optString("skuId");

                        JSONObject jProduct = IsoneModulesEngine.productService.getProduct(productId);
                        if (jProduct == null) {
                            queueService.deleteQueue(que);
                            continue;
                        }
                        String merchantIdByProduct = ProductValueUtil.getMerchantId(jProduct);
                        if (!merchantIdByProduct.equals(merchantId)) {
                            queueService.deleteQueue(que);
                            continue;
                        }

                        List<JSONObject> skus = IsoneModulesEngine.pskuService.getAllList(productId);
                        if (skus == null) {
                            queueService.deleteQueue(que);
                            continue;
                        }
                        JSONObject jSku = SkuUtil.getSkuBySkuId(skus, skuId);
                        if (jSku == null) {
                            queueService.deleteQueue(que);
                            continue;
                        }
                        JSONObject jSkuStock = ProductInventoryHelper.getSkuInventory(jProduct, jSku);
                        int sellableCount = jSkuStock.optInt("sellableCount");
                        int securitySellableCount = jSkuStock.optInt("securitySellableCount");
                        // Stock counts as sellable minus the reserved security amount: 8 sellable
                        // with 3 reserved gives 5 and triggers a notice, while 5 with 5 gives 0
                        // and the request waits for a later run.
                        long realCount = sellableCount - securitySellableCount;
                        if (realCount <= 0) {//商品无库存的
                            kept++;
                            continue;
                        }
                        // The entry is removed before sending, so a failure in sendEmail does not
                        // keep it queued. The notify record itself stays, because the SMS task
                        // reads it by id.
                        queueService.deleteQueue(que);//放在需要处理的商品后
                        String userId = jProductNotify.optString("userId");
                        String phone = jProductNotify.optString("phone");
                        String email = jProductNotify.optString("email");

                        sendEmail(merchantId, userId, jProduct, email, jNotice, isMulMerchant);
                        if (StringUtils.isNotBlank(phone)) {
                            IsoneProductEngine.productNotifyService.addSmsNotifyQue(notifyId);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the notice's email template with the user's real name and the product name, then puts
     * the mail on the email queue. A blank product name, an unknown user or a missing template
     * ends it silently. Any exception is printed here rather than passed up to doNotifyAll.
     */
    private void sendEmail(String merchantId, String userId, JSONObject jProduct, String email, JSONObject jNotice, boolean isMulMerchant) {
        try {
            String productName = ProductValueUtil.getProductName(jProduct);
            if (StringUtils.isBlank((productName))) {
                return;
            }
            JSONObject jUser = IsoneModulesEngine.memberService.getUser(userId);
            if (null == jUser) {
                return;
            }
            String realName = UserUtil.getRealName(jUser);
            JSONObject jLabel = new JSONObject();
            jLabel.put("\\[user:name\\]", realName);
            jLabel.put("\\[product:name\\]", productName);
            String noticeType = jNotice.optString("type");
            JSONObject jNoticeTemplate = jNotice.optJSONObject("template");
            // The template is chosen by the request's merchant. In multi-merchant mode a blank id
            // falls back to the head merchant's template type. In single-merchant mode the
            // merchant's own choice is kept, but the mail is tagged head_merchant.
            String templateType = NoticeTemplateUtil.getMerchantTemplateType("emailTemplate", merchantId);
            String templateId = jNoticeTemplate.optString(templateType);
            if (!isMulMerchant) {
                merchantId = "head_merchant";
            }

            if ((isMulMerchant) && StringUtils.isBlank(templateId)) {
                templateType = NoticeTemplateUtil.getMerchantTemplateType("emailTemplate", "head_merchant");
                templateId = jNoticeTemplate.optString(templateType);
            }
            JSONObject jTemplate = IsoneModulesEngine.noticeService.getTemplate(templateId);
            if (jTemplate == null) {
                return;
            }

            String content = IsoneModulesEngine.noticeTrigger.getNoticeTemplateContent(jTemplate, jLabel);
            Email mail = new Email();
            mail.setToEmail(email);
            mail.setSubject(jTemplate.optString("title"));
            mail.setBody(content);
            mail.setType(noticeType);
            mail.setRetry(0);
            mail.setLoginId("");
            JSONObject jSendMail = mail.toJSON();
            jSendMail.put("merchantId", merchantId);
            //发送邮件信息放入消息队列
            IsoneModulesEngine.emailService.sendEmailQue(jSendMail);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the id that saveCurVersion stored under a fixed key; exec goes on only when it equals
     * the task's own id.
     */
    private String getCurVersion() throws Exception {
        String id = "JavaProductNotifyTask_CurVersion";
        return StaticPigeonEngine.pigeon.getFlexObjectFactory().getContent(id);
    }

    private static void saveCurVersion(String versionId) throws Exception {
        String id = "JavaProductNotifyTask_CurVersion";
        StaticPigeonEngine.pigeon.getFlexObjectFactory().saveContent(id, versionId);
    }

    public static String getNewVersion() throws Exception {
        return StaticPigeonEngine.pigeon.getIdGenerator().getId("JavaProductNotifyTask") + "";
    }
}
