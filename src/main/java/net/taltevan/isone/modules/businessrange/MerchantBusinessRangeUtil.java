/*
 * Resolves a merchant's business range set and filters tree nodes with it through the shared
 * doFilterByBusinessRange. The merchant's own set id for the requested type is tried first, then
 * the set configured for its main column and grade. If both are missing the range is null and the
 * tree comes back unfiltered. Product-tree and info-tree filtering each have their own system
 * switch in MerchantSysArgumentUtil.
 */
package net.taltevan.isone.modules.businessrange;

import java.util.List;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.merchant.MerchantSysArgumentUtil;
import net.taltevan.isone.modules.merchant.tools.MerchantValueUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * 商户业务范围描述方面的工具类：任意商户可以拥有多名子商户，形成多个子树。子商户对商品分类拥有不同的不同的“业务范围设置”，并依此自主选择自己能够负责的商品分类购买服务。
 * <p/>
 * 业务范围描述：一个“业务范围设置”由多个“单项商品分类业务范围”组成；一个“单项商品分类业务范围”用于表示对一个商品分类有/无业务管理能力。
 * <p/>
 * 任意username都可以看到平台上所有的商品分类。这些商品分类列表中的任意一项，都因为对应的“业务范围设置”编码为空而被支持。
 * 当username的上级商户拥有“商品业务范围设置”时，那么这些商品列表（商品树或者商品名树）将根据这个“单项商品分类业务范围”提供过滤服务，只显示username所支持的商品。
 * 当username拥有“商品业务范围设置”时，那么username及其下级商户的上架商品将受根据这个“单项商品分类业务范围”影响。
 * <p/>
 * 任意username都可以将增设一些“商品业务信息设置”。这些“商品业务信息设置”用于表示除了商品分类业务范围之外"针对username可以看到哪些商品分类以及可以看到多少个商品的特殊描述规则"。
 * 比如，商品分类不只有编码和名字，它还可能额外保存一个地区码。于是我们可以针对username的地区码，设置一条针对这个地区码的“商品业务信息设置”......
 * 当username的上级商户拥有“商品业务信息设置”时，那么这些“商品业务信息设置”描述提供信息过滤服务，username不会看到不符合要求的商品数据。
 */
public class MerchantBusinessRangeUtil extends BusinessRangeUtil {

    /**
     * 获取商户ma的业务范围描述
     *
     * @param jMerchant - 商户ma的记录
     * @param rangeType - 业务范围类型
     * @return
     * @throws Exception
     */
    public static JSONObject getBusinessRange(JSONObject jMerchant, String rangeType) throws Exception {
        if (jMerchant != null) {
            JSONObject jRange = getBusinessRangeByRangeType(jMerchant, rangeType);
            // The grade-level set is consulted only when the merchant has no set of its own for
            // this range type. A null jMerchant returns null.
            if (jRange == null) {
                String mainColumnId = MerchantValueUtil.getMerchantMainColumnId(jMerchant);
                String gradeId = MerchantValueUtil.getMerchantGradeId(jMerchant);
                return getMerchantGradeBusinessRange(mainColumnId, gradeId, rangeType);
            } else {
                return jRange;
            }
        }
        return null;
    }

    /**
     * Only the product-tree and info-tree types map to a range id on the merchant. Any other type,
     * or a blank id, returns null.
     */
    private static JSONObject getBusinessRangeByRangeType(JSONObject jMerchant, String rangeType) throws Exception {
        if (jMerchant != null) {
            String rangeId = "";
            if (rangeType.equals(BusinessRangeConstants.RANGE_TYPE_PRODUCT_TREE)) {
                rangeId = MerchantValueUtil.getMerchantBusinessRange(jMerchant);
            } else if (rangeType.equals(BusinessRangeConstants.RANGE_TYPE_INFO_TREE)) {
                rangeId = MerchantValueUtil.getMerchantInfoBusinessRange(jMerchant);
            }
            if (StringUtils.isNotBlank(rangeId)) {
                return IsoneModulesEngine.businessRangeSetService.getBusinessRangeSet(rangeId);
            }
        }
        return null;

    }

    /**
     * 获取商户所在分组的业务范围
     *
     * @param mainColumnId - 商户分类
     * @param gradeId      - 分组编码
     * @param rangeType    - 业务范围类型
     * @return
     * @throws Exception
     */
    public static JSONObject getMerchantGradeBusinessRange(String mainColumnId, String gradeId, String rangeType)
            throws Exception {
        // The merchant service resolves the set id from main column, grade and range type, and a
        // blank id means no grade-level range.
        String rangeId = IsoneModulesEngine.merchantService
                .getMerchantGradeBusinessRange(mainColumnId, gradeId, rangeType);
        if (StringUtils.isNotBlank(rangeId)) {
            return IsoneModulesEngine.businessRangeSetService.getBusinessRangeSet(rangeId);
        } else {
            return null;
        }// end:if(StringUtils.isNotBlank(rangeId))
    }


    /**
     * 根据当前登录商户的业务范围，过滤出该商户支持的children树节点信息
     *
     * @param merchantId - 当前登录的商户
     * @param children   - 原始树节点信息。
     * @return
     * @throws Exception
     */
    public static List<JSONObject> filterByBusinessRange(String merchantId, List<JSONObject> children)
            throws Exception {
        // The platform and "og_" organisation ids are never filtered on the product tree, and
        // nobody is filtered while the switch is off.
        if (merchantId.equals("head_merchant") || merchantId.startsWith("og_")) {
            return children;
        }
        boolean isEnableBusinessRange = MerchantSysArgumentUtil.isEnableBusinessRange();
        if (!isEnableBusinessRange) {
            return children;
        }
        // The merchant is loaded only after both checks pass, so a disabled switch costs no
        // lookup.
        JSONObject jMerchant = IsoneModulesEngine.merchantService.getMerchant(merchantId);
        JSONObject jRange = getBusinessRange(jMerchant, BusinessRangeConstants.RANGE_TYPE_PRODUCT_TREE);
        // If neither the merchant nor its grade has a range set, doFilterByBusinessRange returns
        // the tree unfiltered.
        return doFilterByBusinessRange(jRange, children);
    }

    /**
     * 根据当前登录商户的业务范围，过滤出该商户支持的children树节点 信息树 信息
     * 点击信息树checkbox，显示哪些标签属性(根据这个显示，标签属性有哪些)
     *
     * @param merchantId - 登录商户
     * @param children   - 原始树节点信息。
     * @return
     * @throws Exception
     */
    public static List<JSONObject> filterByInfoBusinessRange(String merchantId,
                                                             List<JSONObject> children) throws Exception {
        // This filter does not exempt "og_" ids. BusinessRangeHelper routes those to the
        // organisation filter, but a direct caller with such an id gets a merchant lookup.
        if (merchantId.equals("head_merchant")) {
            return children;
        }
        // Uses the info-tree switch, which is independent of the product-tree switch.
        boolean isEnableBusinessRange = MerchantSysArgumentUtil.isEnableInfoBusinessRange();
        if (!isEnableBusinessRange) {
            return children;
        }
        JSONObject jMerchant = IsoneModulesEngine.merchantService
                .getMerchant(merchantId);
        JSONObject jRange = getBusinessRange(jMerchant, BusinessRangeConstants.RANGE_TYPE_INFO_TREE);
        return doFilterByBusinessRange(jRange, children);
    }

}
