/*
 * Describes one downgrade band: total spend between beginAmount and endAmount sends the customer
 * to downToUserGroupId. orderAmount holds an order count, and orderTimeType says whether any
 * orders count or only orders on different dates. GeneralUserUpOrDownGradeRule keeps a list of
 * these bands. Neither the bounds nor orderTimeType are checked here.
 */
package net.taltevan.isone.modules.businessruleEx.rule.bean;

import java.math.BigDecimal;

public class DownGradeRange {
    BigDecimal beginAmount;    //起始总金额 在 beginAmount 到endAmount之间，降级为downToUserGroupId
    BigDecimal endAmount;      //终止总金额 在 beginAmount 到endAmount之间，降级为downToUserGroupId
    int orderAmount;           //订单笔数
    String orderTimeType;
    String downToUserGroupId;


    /**
     * The two values meant for orderTimeType. The setter accepts any string, so callers must pass
     * one of these themselves.
     */
    public static final String OrderTimeType_unlimited="unlimited";   //不限
    public static final String OrderTimeType_differentDate="differentDate";  //不同日期的


    public BigDecimal getBeginAmount() {
        return beginAmount;
    }

    public void setBeginAmount(BigDecimal beginAmount) {
        this.beginAmount = beginAmount;
    }

    public BigDecimal getEndAmount() {
        return endAmount;
    }

    public void setEndAmount(BigDecimal endAmount) {
        this.endAmount = endAmount;
    }

    /**
     * This is a count of orders, not money, despite its name; it is an int and reads 0 when unset.
     */
    public int getOrderAmount() {
        return orderAmount;
    }

    public void setOrderAmount(int orderAmount) {
        this.orderAmount = orderAmount;
    }

    public String getOrderTimeType() {
        return orderTimeType;
    }

    public void setOrderTimeType(String orderTimeType) {
        this.orderTimeType = orderTimeType;
    }

	public String getDownToUserGroupId() {
		return downToUserGroupId;
	}

	public void setDownToUserGroupId(String downToUserGroupId) {
		this.downToUserGroupId = downToUserGroupId;
	}
    
}
