/*
 * Builds an arrival-reminder email for one user and one product and puts it on the email service
 * queue. sendEmail reads the product name and the user, then loads notice notice_51100. It picks
 * an email template id from the notice's template map by merchant, fills the template with the
 * user and product names, and queues the mail tagged with a merchant id. run has an empty body,
 * and sendEmail is private, so only code in this class can call it.
 */
package net.taltevan.isone.modules.product.process;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.email.bean.Email;
import net.taltevan.isone.modules.merchant.MerchantSysArgumentUtil;
import net.taltevan.isone.modules.noticeTrigger.NoticeTemplateUtil;
import net.taltevan.isone.modules.product.tools.ProductValueUtil;
import net.taltevan.isone.modules.user.UserUtil;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;

/**
 * 商品到货提醒
 */
public class ProductNotifyProcess {

    public static boolean isRunning = false;

    public static final String LOCK_KEY = "ProductNotifyProcess";

    private static Log log = LogFactory.getLog(ProductNotifyProcess.class);

    public static void run(String[] args) throws Exception {
    }

    //发送邮件提醒
    private static void sendEmail(String merchantId, String userId, JSONObject jProduct, String email) {
        // Every early return and any exception end the call quietly: nothing is queued and the
        // caller gets no signal either way.
        try {
            String productName = ProductValueUtil.getProductName(jProduct);
            if (StringUtils.isBlank(productName)) return;

            JSONObject jUser = IsoneModulesEngine.memberService.getUser(userId);
            if (null == jUser) return;
            String realName = UserUtil.getRealName(jUser);

            JSONObject jNotice = IsoneModulesEngine.noticeService.getNotice("notice_51100");
            if (jNotice == null) return;

            JSONObject jLabel = new JSONObject();
            // The label keys keep their square brackets backslash-escaped; the two values fill the
            // user and product name placeholders when the template content is built below.
            jLabel.put("\\[user:name\\]", realName);
            jLabel.put("\\[product:name\\]", productName);

            String noticeType = jNotice.optString("type");
            JSONObject jNoticeTemplate = jNotice.optJSONObject("template");

            // The template type is resolved with the caller's merchant id before that id may be
            // replaced. In single-merchant mode the lookup still uses the original id, but the
            // queued mail is tagged head_merchant. Only in multi-merchant mode does a blank
            // template id fall back to head_merchant's template type.
            String templateType = NoticeTemplateUtil.getMerchantTemplateType("emailTemplate", merchantId);
            String templateId = jNoticeTemplate.optString(templateType);
            boolean isMulMerchant = MerchantSysArgumentUtil.isAppMulMerchant();
            if (!isMulMerchant) {
                merchantId = "head_merchant";
            }
            if (isMulMerchant && StringUtils.isBlank(templateId)) {
                templateType = NoticeTemplateUtil.getMerchantTemplateType("emailTemplate", "head_merchant");
                templateId = jNoticeTemplate.optString(templateType);
            }

            JSONObject jTemplate = IsoneModulesEngine.noticeService.getTemplate(templateId);
            if (jTemplate == null) return;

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

            IsoneModulesEngine.emailService.sendEmailQue(jSendMail);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
