/*
 * Builds an arrival-reminder SMS for one user and one product and puts it on the SMS service
 * queue. sendSms loads the product by id and stops unless the product's merchant matches the given
 * merchant. It then resolves a display name for the user, loads notice notice_51100, and picks an
 * SMS template id by merchant. Finally it fills the template with the user and product names and
 * queues the message tagged with a merchant id. run has an empty body, and sendSms is private.
 */
package net.taltevan.isone.modules.product.process;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.merchant.MerchantSysArgumentUtil;
import net.taltevan.isone.modules.noticeTrigger.NoticeTemplateUtil;
import net.taltevan.isone.modules.product.tools.ProductValueUtil;
import net.taltevan.isone.modules.sms.bean.SmsBean;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;

/**
 * 商品到货短信提醒
 */
public class ProductSmsNotifyProcess {

    public static boolean isRunning = false;

    public static final String LOCK_KEY = "ProductSmsNotifyProcess";

    private static Log log = LogFactory.getLog(ProductSmsNotifyProcess.class);

    public static void run(String[] args) throws Exception {
    }

    private static void sendSms(String merchantId, String userId, String productId, String phone) {
        // All early returns and any exception end the call without queuing anything or telling the
        // caller.
        try {
            JSONObject jProduct = IsoneModulesEngine.productService.getProduct(productId);
            String merchantIdByProduct = ProductValueUtil.getMerchantId(jProduct);
            // The product's merchant id must equal the argument exactly; for a product of another
            // merchant, nothing is sent.
            if (!merchantIdByProduct.equals(merchantId)) return;
            String productName = ProductValueUtil.getProductName(jProduct);
            if (StringUtils.isBlank(productName)) return;

            JSONObject user = IsoneModulesEngine.memberService.getUser(userId);
            if (null == user) return;
            String realName = user.optString("realName");
            // A blank realName falls back to the loginId, so the name placeholder is still filled.
            if (StringUtils.isBlank(realName)) {
                realName = user.optString("loginId");
            }

            JSONObject jNotice = IsoneModulesEngine.noticeService.getNotice("notice_51100");
            if (jNotice == null) return;

            JSONObject jLabel = new JSONObject();
            jLabel.put("\\[user:name\\]", realName);
            jLabel.put("\\[product:name\\]", productName);

            String noticeType = jNotice.optString("type");
            JSONObject jNoticeTemplate = jNotice.optJSONObject("template");

            // As in the email path, the template type uses the caller's merchant id even in
            // single-merchant mode, where the queued message is then tagged head_merchant. The
            // head_merchant template type is tried only in multi-merchant mode, when the
            // merchant's template id is blank.
            String templateType = NoticeTemplateUtil.getMerchantTemplateType("smsTemplate", merchantId);
            String templateId = jNoticeTemplate.optString(templateType);
            boolean isMulMerchant = MerchantSysArgumentUtil.isAppMulMerchant();
            if (!isMulMerchant) {
                merchantId = "head_merchant";
            }
            if (isMulMerchant && StringUtils.isBlank(templateId)) {
                templateType = NoticeTemplateUtil.getMerchantTemplateType("smsTemplate", "head_merchant");
                templateId = jNoticeTemplate.optString(templateType);
            }

            JSONObject jTemplate = IsoneModulesEngine.noticeService.getTemplate(templateId);
            if (jTemplate == null) return;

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
}
