/*
 * Scopes an order search to the caller's merchant id: "head_merchant" may search any seller, an
 * "og_" id searches within its organization, and any other id searches only its own seller id.
 */
package net.taltevan.isone.lucene.search.order;

import org.apache.commons.lang.StringUtils;

public class OrderSearchArgsUtil {
    public static void setSellerId(OrderSearchArgs searchArgs, String merchantId, String searchMerchantId) {
        // A null merchantId throws here, because equals is called on it.
        if (merchantId.equals("head_merchant")) {
            if (StringUtils.isNotBlank(searchMerchantId)) {
                searchArgs.setSellerId(searchMerchantId);
            }
        } else if (merchantId.startsWith("og_")) {
            searchArgs.setOrganization(merchantId);
            if (StringUtils.isNotBlank(searchMerchantId)) {
                searchArgs.setSellerId(searchMerchantId);
            }
        } else {
            searchArgs.setSellerId(merchantId);
        }
    }
}
