package net.taltevan.isone.modules.businessruleEx.rule.bean;

/**
 *会员购物行为
 *    所谓金额，包括 直接金额  所有产品的所有金额   一级分类  二级分类  三级分类的金额
 *     所谓积分，包括 所有产品的所有积分   一级分类  二级分类  三级分类的积分
 */
public class BuyBehavior {

    /**
     * Names a purchase measure by money amount; POINT_AMOUNT names one by points.
     */
    public static final String BUY_AMOUNT = "buy_amount";

    public static final String POINT_AMOUNT = "point_amount";

}
