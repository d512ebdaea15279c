/*
 * Narrows a search by merchant: "head_merchant" applies searchMerchantId if given, ids starting
 * with "og_" add no merchant filter, and any other id filters to itself.
 */
package net.taltevan.isone.lucene.search.retrunproduct;

import org.apache.commons.lang.StringUtils;

public class AfterServiceSearchArgsUtil {

    public static void setMerchantId(AfterServiceSearchArgs searchArgs, String merchantId, String searchMerchantId) {
        if (merchantId.equals("head_merchant")) {
            if (StringUtils.isNotBlank(searchMerchantId)) {
                searchArgs.setMerchantId(searchMerchantId);
            }
        } else if (!merchantId.startsWith("og_")) {
            searchArgs.setMerchantId(merchantId);
        }
    }
}
