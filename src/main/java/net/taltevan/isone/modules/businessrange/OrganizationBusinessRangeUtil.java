/*
 * Filters info-tree nodes by the business range set attached to an organisation record.
 * filterByInfoBusinessRange checks the platform id and the info-range switch, then loads the
 * organisation. It reads the organisation's info range set id and hands the set to the shared
 * doFilterByBusinessRange.
 */
package net.taltevan.isone.modules.businessrange;

import java.util.List;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.merchant.MerchantSysArgumentUtil;
import net.taltevan.isone.modules.organization.OrganizationUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * 机构业务范围描述方面的实用方法。
 * 任意商户 M 都可以有多个机构。用不同的机构分管M的不同的分类商品。
 * 当前机构管理需要创建一些机构名，并不断了解这些机构可以负责的商品分类以及不能负责的商品分类
 */
public class OrganizationBusinessRangeUtil extends BusinessRangeUtil {
    /**
     * Only the info-tree type is mapped. Any other type, or a blank range id on the organisation,
     * returns null and no range applies. There is no grade fallback as in the merchant version.
     */
    private static JSONObject getBusinessRangeByRangeType(JSONObject jOrganization,
                                                          String rangeType) throws Exception {
        if (jOrganization != null) {
            String rangeId = "";
            if (rangeType.equals(BusinessRangeConstants.RANGE_TYPE_INFO_TREE)) {
                rangeId = OrganizationUtil.getOrganizationInfoBusinessRange(jOrganization);
            }
            if (StringUtils.isNotBlank(rangeId)) {
                return IsoneModulesEngine.businessRangeSetService.getBusinessRangeSet(rangeId);
            }
        }
        return null;
    }

    /**
     * 根据organizationId的机构信息，过滤出该机构支持的children树节点 信息树 信息
     * 点击信息树checkbox，显示哪些标签属性(根据这个显示，标签属性有哪些)
     *
     * @param organizationId - 登录机构
     * @param children       - 原始树节点信息。
     * @return
     * @throws Exception
     */
    public static List<JSONObject> filterByInfoBusinessRange(String organizationId,
                                                             List<JSONObject> children) throws Exception {
        if (organizationId.equals("head_merchant")) {
            return children;
        }
        // This is the same merchant system argument that gates the merchant info-tree filter, so
        // one setting controls both.
        boolean isEnableBusinessRange = MerchantSysArgumentUtil.isEnableInfoBusinessRange();
        if (!isEnableBusinessRange) {
            return children;
        }
        JSONObject jOrganization = IsoneModulesEngine.organizationService
                .getOrganization(organizationId);
        JSONObject jRange = getBusinessRangeByRangeType(jOrganization,
                BusinessRangeConstants.RANGE_TYPE_INFO_TREE);
        // A missing organisation or a missing range set gives a null range, and the tree is
        // returned unfiltered.
        return doFilterByBusinessRange(jRange, children);
    }
}
