/*
 * Rule that moves customers between groups. upToUserGroupId is the upgrade target; validityNumber
 * and validity give the period length, and buyBehavior names which purchase progress counts.
 * ranges lists DownGradeRange bands, each with its own target group. It declares no getType of its
 * own.
 */
package net.taltevan.isone.modules.businessruleEx.rule.bean;

import java.util.List;

/**
 *  客户升级降级组
 *
 */
public class GeneralUserUpOrDownGradeRule extends BusinessRule {

    String upToUserGroupId;        //将升级到这个组
    int validityNumber;   //周期数
    String validity;      //周期      秒 天  月 年 无限
    //购物进度类型
    String buyBehavior;      //目前为  成功  等待、配货出库、确认收货 
    
    //购物金额中是否包含运费
    boolean includeDeliveryPrice;

    /**
     * Each band carries its own downToUserGroupId, so one rule can send customers to different
     * groups according to their spend.
     */
    List<DownGradeRange> ranges;

	public String getUpToUserGroupId() {
		return upToUserGroupId;
	}

	public void setUpToUserGroupId(String upToUserGroupId) {
		this.upToUserGroupId = upToUserGroupId;
	}

	public int getValidityNumber() {
		return validityNumber;
	}

	public void setValidityNumber(int validityNumber) {
		this.validityNumber = validityNumber;
	}

	public String getValidity() {
		return validity;
	}

	public void setValidity(String validity) {
		this.validity = validity;
	}

	public String getBuyBehavior() {
		return buyBehavior;
	}

	public void setBuyBehavior(String buyBehavior) {
		this.buyBehavior = buyBehavior;
	}

	public boolean isIncludeDeliveryPrice() {
		return includeDeliveryPrice;
	}

	public void setIncludeDeliveryPrice(boolean includeDeliveryPrice) {
		this.includeDeliveryPrice = includeDeliveryPrice;
	}

	public List<DownGradeRange> getRanges() {
		return ranges;
	}

	public void setRanges(List<DownGradeRange> ranges) {
		this.ranges = ranges;
	}
    

}
