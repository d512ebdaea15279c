/*
 * Restricts the merchant filter on refund search arguments according to the caller's own merchant
 * ID.
 */
package net.taltevan.isone.lucene.search.orderrefund;

import org.apache.commons.lang.StringUtils;

public class RefundSearchArgsUtil
{
    public static void setMerchantId(RefundSearchArgs searchArgs, String merchantId, String searchMerchantId)
    {
        // There are three cases. "head_merchant" copies searchMerchantId only when it is
        // non-blank, otherwise the filter stays unchanged. IDs starting with "og_" leave it
        // untouched. Any other ID is forced in as the filter, so merchantId "m1" with
        // searchMerchantId "m2" still filters on "m1".
        if (merchantId.equals("head_merchant"))
        {
            // 总部：可以查全部退货单，也可以按门店查指定门店的退货单
            if (StringUtils.isNotBlank(searchMerchantId))
            {
                searchArgs.setMerchantId(searchMerchantId);
            }
        }
        else if (!merchantId.startsWith("og_"))
        {
            // 门店：只能查自己门店的退货单
            searchArgs.setMerchantId(merchantId);
        }
    }
}
