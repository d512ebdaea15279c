/*
 * Checks that a CKTemplate can be stored. It returns true only for a non-null bean that has a
 * non-blank merchant id and a non-null type; any other input gives false, and nothing is thrown.
 */
package net.taltevan.isone.modules.cktemplate;

import net.taltevan.isone.modules.cktemplate.bean.CKTemplate;

import org.apache.commons.lang.StringUtils;

public class CKTemplateUtil {

    public static boolean validateCKTemplate(CKTemplate bean) {
        if(bean == null) {
            return false;
        }
        String merchantId = bean.getMerchantId();
        CKTemplate.Type type = bean.getType();
        if(!validateMerchantId(merchantId)) {
            return false;
        }
        if(type == null) {
            return false;
        }

        return true;
    }

    public static boolean validateMerchantId(String merchantId) {
        if(StringUtils.isBlank(merchantId)) {
            return false;
        }
        return true;
    }
}
