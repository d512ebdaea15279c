/*
 * A first-purchase promotion rule with type code FBR. applyType chooses which orders count, and
 * includeDeliveryPrice decides whether shipping joins the spend. ranges lists BuyUserPromoteRange
 * conditions such as the examples in the class note. It adds only data and its type code to
 * BusinessRule.
 */
package net.taltevan.isone.modules.businessruleEx.rule.bean;

import java.util.List;

/**
 *  首购晋升
 *    包含多项
 *    例如： 结盟商个人产品金额满1000+运费，立即升级为店主A
 *              或 结盟商总订单金额满300+运费，立即升为店主A
 *                或 结盟商个人产品金额<1000+运费，最近1月总订单金额满800+运费，连续3月每月单笔个人产品金额满100+运费，立即升级为店主A
 *
 */
public class FirstBuyRule  extends BusinessRule {

    //统计订单的适用范围
     String applyType;
    //applyType 可以有 全部，包含未完成，未完成

    //购物金额中是否包含运费
    boolean includeDeliveryPrice;

    //购买金额的条件列表
    List<BuyUserPromoteRange> ranges;   //结盟商个人金额满 1000 or  最近1月 总订单金额800   连续3个月，单笔个人产品金额满100  晋升店主A



    /**
     * The allowed values for applyType. The field has no default, so it stays null until set.
     */
    public static final  String ApplyType_All_Not ="all_not_applyType";  //全部，包含未完成
    public static final  String ApplyType_Before_Not ="before_not_applyType";  //之前的，未完成的
    public static final  String ApplyType_All ="all_applyType";  //全部

    public String getApplyType() {
        return applyType;
    }

    public void setApplyType(String applyType) {
        this.applyType = applyType;
    }

    public boolean isIncludeDeliveryPrice() {
        return includeDeliveryPrice;
    }

    public void setIncludeDeliveryPrice(boolean includeDeliveryPrice) {
        this.includeDeliveryPrice = includeDeliveryPrice;
    }



    public List<BuyUserPromoteRange> getRanges() {
        return ranges;
    }

    public void setRanges(List<BuyUserPromoteRange> ranges) {
        this.ranges = ranges;
    }

    @Override
    public String getType() {
        // FBR is the code that identifies this rule among BusinessRule subclasses.
        return "FBR";
    }
}
