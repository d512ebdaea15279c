/*
 * Dispatches tree filtering by range type. The product tree goes to the merchant filter. The info
 * tree goes to the organisation filter for ids starting with "og_" and to the merchant filter
 * otherwise. Any other range type, and the "head_merchant" id, leave the list unchanged.
 */
package net.taltevan.isone.modules.businessrange;

import java.util.List;

import org.json.JSONObject;

public class BusinessRangeHelper {
    /**
     * 根据商户的业务范围，过滤出merchantId支持的children树节点信息。如果merchantId拥有的业务范围不影响该树，则不过滤。
     *
     * @param merchantId - 商户ID
     * @param children   - 原始树节点信息。
     * @param rangeType  - 业务范围类型
     * @return
     * @throws Exception
     */
    public static List<JSONObject> filterByBusinessRange(String merchantId,
                                                         List<JSONObject> children, String rangeType) throws Exception {
        // merchantId and rangeType must be non-null, since equals is called on both.
        if (merchantId.equals("head_merchant")) {
            return children;
        }
        if (rangeType.equals(BusinessRangeConstants.RANGE_TYPE_PRODUCT_TREE)) {
            // 商品树，如果不是平台，那么过滤此树
            children = MerchantBusinessRangeUtil.filterByBusinessRange(merchantId, children);
        } else if (rangeType.equals(BusinessRangeConstants.RANGE_TYPE_INFO_TREE)) {// 信息树
            if (merchantId.startsWith("og_")) {
                children = OrganizationBusinessRangeUtil.filterByInfoBusinessRange(merchantId, children);
            } else {
                children = MerchantBusinessRangeUtil.filterByInfoBusinessRange(merchantId, children);
            }
        }
        return children;
    }
}
